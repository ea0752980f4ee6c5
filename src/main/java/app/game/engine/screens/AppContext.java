package app.game.engine.screens;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.game.engine.view.DataHandler;
import app.game.engine.view.TqpLeaderboard;
import app.xml.parser.XmlDocument;
import app.xml.parser.XmlParser;
import framework.app.base.core.GameView;
import game.Board;

/**
 * The MIDlet and its engine: one canvas, a loop that ticks the current view, a table of string
 * settings, the views and options menu of the app's XML, soft keys, record stores, images and sound.
 */
public abstract class AppContext extends MIDlet implements Runnable {
	/**
	 * View ids are indexes into the view table, so -1 never names a view.
	 */
	public static final int NO_VIEW = -1;
	public static final int NO_TARGET = -1;

	public static AppContext midlet;
	public static int screenWidth, screenHeight, viewHeight;
	/**
	 * Compared with the raw key code in onKeyLocked, not with a game action.
	 */
	public static int leftSoftKey = -6, rightSoftKey = -7;
	public static boolean leftLabelFlag;
	public static boolean pointerDown;
	public static String storeName = "zcubes";
	/**
	 * The view the app opens with.
	 */
	public static int splashView = NO_VIEW;

	/**
	 * Values are strings, except for menus, which are kept as their XML element; only string
	 * values are read by getString and stored by flushSettings.
	 */
	private static Hashtable settings = new Hashtable();
	private static Hashtable images = new Hashtable();
	private static Vector views = new Vector();
	private static Vector clips = new Vector();
	private static Random random = new Random();
	private static Player sound;
	private static Inventory store = new Inventory();
	private static String leftLabel = "", rightLabel = "";
	private static int leftTarget = NO_TARGET, rightTarget = NO_TARGET;
	private static String nextView = "";
	private static boolean nextUser = true;
	private static boolean screenActive, ready;
	private static BaseView current;
	private static int currentId = NO_VIEW;
	private static MenuView menu = new MenuView();
	private static int lastX, lastY;
	private static Screen pressedIn;
	private static final Object lock = new Object();

	private Canvas canvas;
	private Thread loop;

	protected void startApp() {
		// startApp runs again after pauseApp; the setup happens only the first time, and later
		// starts only restart the loop, which reopens the view that pauseApp queued.
		if (canvas == null) {
			midlet = this;
			canvas = new Canvas() {
				protected void paint(Graphics g) {
					paintView(g);
				}

				protected void keyPressed(int code) {
					onKey(code, true);
				}

				protected void keyReleased(int code) {
					onKey(code, false);
				}

				protected void pointerPressed(int x, int y) {
					onPointer(x, y, true, true);
				}

				protected void pointerDragged(int x, int y) {
					onPointer(x, y, true, false);
				}

				protected void pointerReleased(int x, int y) {
					onPointer(x, y, false, false);
				}
			};
			canvas.setFullScreenMode(true);
			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();
			viewHeight = screenHeight - statusBarHeight();
			// Must come before showView, since initSettings sets splashView and fills the view
			// table that the id is checked against.
			initSettings();
			showView(splashView);
			// The first view opens here, before the canvas is shown and the loop starts, so the
			// first paint already has a view.
			synchronized (lock) {
				switchView();
			}
			ready = true;
		}
		Display.getDisplay(this).setCurrent(canvas);
		// A new thread each start; the old one leaves run() once loop no longer names it.
		loop = new Thread(this);
		loop.start();
	}

	/**
	 * Suspends the game: the loop stops and the current view is hidden, which saves a running game;
	 * it opens again when the app starts again.
	 */
	protected void pauseApp() {
		synchronized (lock) {
			if (current != null)
				current.hide(false);
			// currentId is cleared so that switchView does not treat the queued id as the open
			// view and skip it. With no view open, the queued "#-1" is ignored.
			nextView = "#" + currentId;
			currentId = NO_VIEW;
			current = null;
		}
		loop = null;
	}

	protected void destroyApp(boolean unconditional) {
		loop = null;
		PharoScreen.shutdownPharo();
		flushSettings();
	}

	public final Canvas getCanvas() {
		return canvas;
	}

	/**
	 * The loop: a pending view switch, the current view's tick, a repaint.
	 */
	public void run() {
		// pauseApp and destroyApp end the loop by setting loop to null; the current tick still
		// finishes.
		while (loop == Thread.currentThread()) {
			long t = System.currentTimeMillis();
			try {
				synchronized (lock) {
					switchView();
					if (menu.isVisible())
						menu.getListener().onAction();
					else if (current != null)
						current.screens.onAction();
				}
				// Repaint happens outside the lock, because serviceRepaints waits for paint, which
				// takes the lock itself.
				canvas.repaint();
				canvas.serviceRepaints();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// Each tick takes about 40 ms, about 25 a second; a tick that ran longer is followed
			// by no sleep.
			delay((int) (40 - (System.currentTimeMillis() - t)));
		}
	}

	private void paintView(Graphics g) {
		synchronized (lock) {
			paintLocked(g);
		}
	}

	private void paintLocked(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (current != null) {
			// Every frame restores the view's own labels, unless the menu is open or a screen is
			// active and has set its own.
			if (!menu.isVisible() && !screenActive)
				current.applyLabels();
			current.screens.paint(g);
		}
		if (menu.isVisible())
			menu.getListener().paint(g);
		// Views may leave the clip narrowed, so it is reset before the soft-key bar is painted on
		// top.
		g.setClip(0, 0, screenWidth, screenHeight);
		paintMenu(g);
	}

	private void onKey(int code, boolean press) {
		synchronized (lock) {
			onKeyLocked(code, press);
		}
	}

	private void onKeyLocked(int code, boolean press) {
		int action = 0;
		try {
			// A code with no game action leaves the action at 0.
			action = canvas.getGameAction(code);
		} catch (Exception e) {
		}
		Screen target = menu.isVisible() ? menu.getListener() : current == null ? null : current.screens;
		// A release goes only where its press went, not to a view that opened in between.
		if (target == null || (!press && target != pressedIn))
			return;
		pressedIn = target;
		if (press)
			target.onKeyPressed(code, action);
		else
			target.onKeyReleased(code, action);
		// A non-null target that is not the menu is current.screens, so current is set here. Soft
		// keys act only after the view has had the key.
		if (press && !screenActive && !menu.isVisible() && target == current.screens) {
			if (code == leftSoftKey && leftLabelFlag) {
				if (leftTarget != NO_TARGET)
					showView(leftTarget);
				else if (current.menu != null)
					showMenu();
			} else if (code == rightSoftKey) {
				handleCancel();
			}
		}
	}

	private void onPointer(int x, int y, boolean down, boolean press) {
		synchronized (lock) {
			onPointerLocked(x, y, down, press);
		}
	}

	private void onPointerLocked(int x, int y, boolean down, boolean press) {
		// Drags and releases pass the move since the last point; a press only records where it
		// started.
		if (!press && current != null)
			current.screens.onPointerDragged(x - lastX, y - lastY);
		lastX = x;
		lastY = y;
		pointerDown = down;
		// The board gets the pointer only while its screen is shown and no menu covers it.
		if (Board.current != null && getCurrentScreen() instanceof GameView && !menu.isVisible())
			Board.current.onPointer(x, y);
	}

	/*
	 * Settings
	 */

	/**
	 * Loads the settings, views and menus of the app's XML, then the stored settings.
	 */
	public void initSettings() {
		XmlDocument app = new XmlParser().parse(readText("/app.xml")).getChild("app");
		views.removeAllElements();
		for (int i = 0; i < app.getChildCount(); i++) {
			XmlDocument e = app.getChild(i);
			if (e.getName().equals("set")) {
				settings.put(e.getAttribute("name"), e.getAttribute("value"));
			} else if (e.getName().equals("view")) {
				// A view's name maps to its index as a string, so findView and getInt resolve it.
				settings.put(e.getAttribute("name"), "" + views.size());
				views.addElement(new BaseView(e));
			} else if (e.getName().equals("menu")) {
				settings.put(e.getAttribute("name"), e);
			}
		}
		splashView = findView(app.getAttribute("start"));
		// Stored settings come after the XML, so they override the XML's set values. A failed read
		// keeps the pairs read before it.
		byte[] stored = readBytes(storeName + "_cfg", 1);
		if (stored != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(stored));
				for (int n = in.readInt(); n > 0; n--)
					settings.put(in.readUTF(), in.readUTF());
			} catch (Exception e) {
			}
		}
		// With notify set, this reaches onSettingChanged once at start.
		putSetting("sys.lc.vg", "", true);
	}

	private static String readText(String path) {
		try {
			InputStream in = AppContext.class.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A missing resource makes in null; the exception is caught and the text is empty.
			for (int c = in.read(); c >= 0; c = in.read())
				out.write(c);
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public static int getInt(String key) {
		return getInt(key, 0);
	}

	public static int getInt(String key, int def) {
		try {
			// Surrounding spaces are trimmed. A missing key, a non-number or a menu entry gives
			// def.
			return Integer.parseInt(getString(key).trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static String getString(String key) {
		return getStringOr(key, "");
	}

	public static String getStringOr(String key, String def) {
		Object v = settings.get(key);
		return v instanceof String ? (String) v : def;
	}

	/**
	 * Sets a setting; with notify the MIDlet's onSettingChanged hears of it.
	 */
	public static void putSetting(String key, String value, boolean notify) {
		settings.put(key, value);
		if (notify)
			midlet.onSettingChanged(key, value);
	}

	/**
	 * Hook for a changed setting: a store command (sys.lc.vg) goes to the inventory.
	 */
	protected void onSettingChanged(String name, String val) {
		store.handleCommand(name);
	}

	/**
	 * Stores the setting table, less the views and menus that the app's XML gives.
	 */
	public static void flushSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			Vector keys = new Vector();
			for (Enumeration e = settings.keys(); e.hasMoreElements();) {
				Object k = e.nextElement();
				// Menus and keys starting with "view." are skipped; the XML gives them again at
				// start.
				if (settings.get(k) instanceof String && !((String) k).startsWith("view."))
					keys.addElement(k);
			}
			// The count comes first, then key and value pairs; initSettings reads them back in the
			// same order.
			out.writeInt(keys.size());
			for (int i = 0; i < keys.size(); i++) {
				out.writeUTF((String) keys.elementAt(i));
				out.writeUTF((String) settings.get(keys.elementAt(i)));
			}
			writeBytes(storeName + "_cfg", bytes.toByteArray());
		} catch (Exception e) {
		}
	}

	/**
	 * An item's attribute; a value "$name" gives that setting.
	 */
	public static String getParam(XmlDocument x, String name) {
		String v = x == null ? null : x.getAttribute(name);
		if (v != null && v.startsWith("$"))
			return getString(v.substring(1));
		return v;
	}

	/**
	 * An item's attribute as a number, or as the id of the view or setting it names.
	 */
	public static int getParam(XmlDocument x, String name, int def) {
		String v = getParam(x, name);
		if (v == null)
			return def;
		try {
			// A literal number first, then a setting holding a number: with w set to "120", "$w"
			// or "w" both give 120, and a view's name gives its index.
			return Integer.parseInt(v);
		} catch (Exception e) {
			return getInt(v, def);
		}
	}

	/*
	 * Views
	 */

	public static int findView(String name) {
		return getInt(name, NO_VIEW);
	}

	public static void showView(int id) {
		showView(id, true);
	}

	/**
	 * Switches to the view on the next tick; user tells the closing view's screens whether the
	 * user asked for it.
	 */
	public static void showView(int id, boolean user) {
		setNextViewId(id);
		nextUser = user;
	}

	public static void setNextView(String name) {
		nextView = name;
	}

	public static void setNextViewId(int id) {
		// An id out of range is ignored and leaves any queued switch in place.
		if (id >= 0 && id < views.size())
			nextView = "#" + id;
	}

	public static String getNextView() {
		return nextView;
	}

	private void switchView() {
		String next = nextView;
		if (next.length() == 0)
			return;
		// The queue is cleared before acting, so a view that opens can queue another for the next
		// tick.
		nextView = "";
		if (next.equals("$menu")) {
			showMenu();
			return;
		}
		int id = next.startsWith("#") ? Integer.parseInt(next.substring(1)) : findView(next);
		// Any request closes the menu, even when it names the view already open.
		if (menu.isVisible())
			menu.hide();
		if (id == currentId || id < 0 || id >= views.size())
			return;
		int prev = currentId;
		if (current != null)
			current.hide(nextUser);
		// nextUser applies to one switch only; showView(int) sets it back to true.
		nextUser = true;
		current = null;
		onViewChange(id, prev);
	}

	/**
	 * Hook for a view change; the base opens the view.
	 */
	protected void onViewChange(int curView, int prevView) {
		currentId = curView;
		current = (BaseView) views.elementAt(curView);
		current.show();
	}

	public static boolean isReady() {
		return ready;
	}

	/**
	 * Sets the flags that main's items hang on: game.no-resume is the opposite of game.resume.
	 */
	public static void prepareMain() {
		// An empty game.resume gives "true"; a set one gives an empty string.
		settings.put("game.no-resume", getString("game.resume").length() > 0 ? "" : "true");
	}

	public static int getActiveViewId() {
		return currentId;
	}

	public static BaseView getCurrentView() {
		return current;
	}

	/**
	 * The current view's design screen, e.g. the board in the game view.
	 */
	public static Screen getCurrentScreen() {
		return current == null ? null : current.screens.getScreen();
	}

	/**
	 * Names the options menu of the current view.
	 */
	public static void setMenu(String name) {
		if (current != null)
			current.menu = name;
	}

	/**
	 * Sets the view the right soft key returns to.
	 */
	public static void setView(int id) {
		if (current != null)
			current.rightTarget = id;
		// The global target is updated as well, because applyLabels copies the view's target in on
		// the next frame.
		rightTarget = id;
	}

	private static void showMenu() {
		Object items = settings.get(current.menu);
		if (items instanceof XmlDocument) {
			menu.setItems((XmlDocument) items);
			// A menu with no selectable items is not shown.
			if (menu.hasSelectableItems())
				menu.show();
		}
	}

	/**
	 * Does what an item or list row names: a setting to set, a view or the menu to show.
	 */
	public static void doAction(XmlDocument item) {
		// The setting comes before the target, so the next view opens with the new value.
		if (item.getAttribute("set") != null)
			putSetting(item.getAttribute("set"), item.getAttribute("value"), true);
		String target = item.getAttribute("target");
		if (target != null)
			setNextView(target);
	}

	/**
	 * The right soft key: back to the right target.
	 */
	public static void handleCancel() {
		if (rightTarget != NO_TARGET)
			showView(rightTarget);
	}

	public static void setScreenActive(boolean active) {
		screenActive = active;
	}

	/*
	 * Soft keys
	 */

	public static String getLeftLabel() {
		return leftLabel;
	}

	public static String getRightLabel() {
		return rightLabel;
	}

	public static void setLeftLabel(String label) {
		setLeftLabel(label, true);
	}

	/**
	 * Sets the left label; flag tells whether the key does the view's left target or menu.
	 */
	public static void setLeftLabel(String label, boolean flag) {
		leftLabel = label;
		leftLabelFlag = flag;
	}

	public static void setRightLabel(String label) {
		rightLabel = label;
	}

	static void setTargets(int left, int right) {
		leftTarget = left;
		rightTarget = right;
	}

	public static int getLeftTarget() {
		return leftTarget;
	}

	public static int getRightTarget() {
		return rightTarget;
	}

	public int statusBarHeight() {
		// The height of the medium system font plus 4: a 16-pixel font gives a 20-pixel bar.
		return getFont("").getHeight() + 4;
	}

	/**
	 * Paints the soft-key bar.
	 */
	protected void paintMenu(Graphics g) {
		int h = statusBarHeight();
		g.setColor(0x202020);
		g.fillRect(0, screenHeight - h, screenWidth, h);
		g.setColor(0xffffff);
		g.setFont(getFont(""));
		g.drawString(leftLabel, 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString(rightLabel, screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}

	public static void paintOverlay(Graphics g) {
		midlet.paintMenu(g);
	}

	/*
	 * Screens of design items
	 */

	/**
	 * Makes the screen of a design item class: the engine's own pharo.lc.* and tqp.lb, else null.
	 */
	public Screen createScreen(String id) {
		if (id.equals("tqp.lb"))
			return new TqpLeaderboard();
		PharoScreen pharo = new PharoScreen();
		// A new PharoScreen is made for each item.
		pharo.initPharo();
		return pharo.createScreen(id);
	}

	public static DataHandler getDataHandler(String id) {
		return new PharoScreen().createDataHandler(id);
	}

	public static Inventory getStore() {
		return store;
	}

	/*
	 * Images, text, sound
	 */

	/**
	 * Image of the path, cached; null when there is none.
	 */
	public static Image loadImage(String path) {
		Image img = (Image) images.get(path);
		if (img == null) {
			img = midlet.createImage(path);
			// A failed load is not cached and is tried again on the next call.
			if (img != null)
				images.put(path, img);
		}
		return img;
	}

	/**
	 * Image hook: reads the image resource.
	 */
	protected Image createImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	public static Font getFont(String name) {
		int size = name.equals("small") ? Font.SIZE_SMALL : name.equals("large") ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
		// "bold" gives a medium bold font; "small" and "large" are plain.
		return Font.getFont(Font.FACE_SYSTEM, name.equals("bold") ? Font.STYLE_BOLD : Font.STYLE_PLAIN, size);
	}

	/**
	 * On and off by turns, about three times a second.
	 */
	public static boolean blink() {
		// The value changes every 300 ms, on for 300 ms and then off for 300 ms.
		return (System.currentTimeMillis() / 300) % 2 == 0;
	}

	public static void pushClip(Graphics g, int x, int y, int w, int h) {
		clips.addElement(new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
		// clipRect intersects, so a nested clip can only shrink. Every pushClip needs a popClip in
		// the same paint.
		g.clipRect(x, y, w, h);
	}

	public static void popClip(Graphics g) {
		int[] c = (int[]) clips.lastElement();
		clips.removeElementAt(clips.size() - 1);
		g.setClip(c[0], c[1], c[2], c[3]);
	}

	public static void delay(int ms) {
		try {
			if (ms > 0)
				Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static int randomInt(int n) {
		// n must be positive.
		return random.nextInt(n);
	}

	public static boolean isSoundOn() {
		return getString("sys.sound").equals("on");
	}

	/**
	 * Plays the WAV that the setting names, when sound is on, closing the one played before.
	 */
	public static void playSound(String name) {
		if (isSoundOn()) {
			try {
				// The previous player is closed first, so only one sound plays at a time.
				if (sound != null)
					sound.close();
				// The setting holds the resource path of the WAV.
				sound = Manager.createPlayer(AppContext.class.getResourceAsStream(getString(name)), "audio/x-wav");
				sound.start();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Vibrates for ms, when vibration is on.
	 */
	public static void vibrate(int ms) {
		if (getString("sys.vibration").equals("on"))
			Display.getDisplay(midlet).vibrate(ms);
	}

	public static void openUrl(String url) {
		try {
			midlet.platformRequest(url);
		} catch (Exception e) {
		}
	}

	/*
	 * Record stores
	 */

	public static byte[] readBytes(String name, int recordId) {
		try {
			// A store that does not exist is not created; it gives null.
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try {
				return rs.getRecord(recordId);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes the bytes as record 1 of the store.
	 */
	public static void writeBytes(String name, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			// The first record added to a new store gets id 1, so later writes replace record 1.
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}
}
