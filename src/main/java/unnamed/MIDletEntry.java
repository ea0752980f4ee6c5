/*
 * Application entry that customises the shared AppContext. It diverts view changes into an ad view
 * before returning to the main view, and loads images from a style folder. It also maps screen ids
 * to screen classes and derives layout sizes from the screen dimensions. The nickname and resume
 * flag are persisted through byte stores, and setting changes are turned into menu feedback
 * values. lastView carries the deferred view across two calls of onViewChange.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import framework.app.base.core.AdManager;
import app.game.engine.screens.AppContext;
import framework.app.base.core.GameView;
import app.game.engine.screens.Inventory;
import app.game.engine.screens.Screen;
import app.game.engine.screens.TextInputScreen;
import game.ScoreBoard;
import menu.FacebookButton;
import menu.GroupSelector;
import menu.MenuBackground;

public class MIDletEntry extends AppContext
{
	protected final void onViewChange(int curView, int prevView)
	{
		if (curView == getInt("view.update-highscore", 0))
		{
			ScoreBoard.clearScores();
			putSetting("dyn.view.update-highscore", getString("view.update-highscore"), true);
		}
		if (curView == getInt("view.submit-highscore", 0))
		{
			ScoreBoard.storeHash();
			putSetting("dyn.view.update-highscore", getString("view.update-highscore"), true);
		}

		// tempViewId is the view actually passed to super, which may differ from curView when an
		// ad is inserted.
		int tempViewId = curView;
		if (isReady())
		{
			// A deferred view exists, so this change returns to it instead of curView. Without ads
			// the splash view is shown directly.
			if (lastView != NO_VIEW)
			{
				tempViewId = lastView;
				lastView = NO_VIEW;

				if (!AdManager.isEnabled()) // if ads are not enabled show the splash view right away
				{
					showView(splashView);
				}
			}
			else
			{
				lastView = NO_VIEW;
				if (curView == getInt("view.main", 0))
				{
					prepareMain();
					// The main view is deferred behind an ad, except when arriving from the start
					// view with its item owned or from the purchase or score-submit views.
					if ((!Inventory.has("sys.lc.start") || prevView != getInt("view.lc.start", NO_VIEW)) &&
							(prevView != getInt("view.lc.iap", NO_VIEW)) && (prevView != getInt("view.lc.submitscore", NO_VIEW)))
					{
						lastView = curView;
					}
				}
				if (curView == splashView)
				{
					if (prevView == getInt("view.splash", 0) ||
						prevView == getInt("view.promo", 0) ||
						prevView == getInt("view.askbuy", 0) ||
						prevView == getInt("view.buy", NO_VIEW))
					{
					}
				}

				if (lastView != NO_VIEW)
				{
					tempViewId = getInt("view.ad", 0);
					
					AdManager.show();
					// The calling thread waits 2500 ms whenever the ad manager is not in state 2.
					if (AdManager.state() != 2)
					{
						try { Thread.sleep(2500); } catch (Exception e) {}
					}
				}
			}
		}
		super.onViewChange(tempViewId, prevView);
	}

	protected final Image createImage(String path)
	{
		// With a style folder set, the prefixed path is tried first; a failure falls through to
		// super with the same path. With no folder, super receives the bare path.
		if (getStringOr("style.folder", "").length() > 0)
		{
			try
			{
				return Image.createImage(getStringOr("style.folder", "") + path);
			}
			catch (Exception e)
			{
			}
		}
		return super.createImage(getStringOr("style.folder", "") + path);
	}

	public final Screen createScreen(String id)
	{
		Screen s = null;
		if (id.compareTo("app.menu-item") == 0)
		{
			s = new GroupSelector();
		}
		else if (id.compareTo("app.menu-bg") == 0)
		{
			s = new MenuBackground();
		}
		else if (id.compareTo("pharo.ex.textinput") == 0)
		{
			s = new TextInputScreen();
		}
		else if (id.compareTo("app.result") == 0)
		{
			s = new ScoreBoard();
		}
		else if (id.compareTo("app.game") == 0)
		{
			s = new ScoreBoard();
		}
		else if (id.compareTo("app.facebook") == 0)
		{
			s = new FacebookButton();
		}
		else
		{
			s = super.createScreen(id);
		}

		// Unknown ids that super cannot build fall back to ScoreBoard.create().
		if (s == null)
		{
			s = ScoreBoard.create();
		}

		return s;
	}

	public final void initSettings()
	{
		super.initSettings();

		String styleFolder = "/style-old";
		putSetting("style.folder", styleFolder, true);

		final int w = screenWidth;
		final int h = viewHeight;

		// Percentage sizes use integer division: with a width of 240, szw-50 is 120 and szw-30 is
		// 72.
		for (int i = 10; i <= 100; i+=10) // from 10% to 100%
		{
			putSetting("szw-" + i, "" + (w*i)/100, false);
		}
		for (int i = 10; i <= 100; i+=10) // from 10% to 100%
		{
			putSetting("szh-" + i, "" + (h*i)/100, false);
		}
		
		putSetting("sz-full-h", "" + (screenHeight), false);
		Image image = loadImage("/top_header.png");
		putSetting("sz-header-w", "" + (image.getWidth()), false);
		putSetting("sz-header-h", "" + (image.getHeight()), false);

		int bodyX = 4;
		putSetting("sz-body-x", "" + bodyX, false);
		// Body width keeps a 4-pixel margin on each side, so 240 becomes 232.
		putSetting("sz-body-w", "" + (screenWidth-(getInt("sz-body-x", 0)<<1)), false);

		putSetting("sz-body-y", "" + (image.getHeight()+1), false);
		putSetting("sz-body-h", "" + (viewHeight-getInt("sz-body-y", 0)-1), false);
		
		putSetting("sz-menu-y", "" + (image.getHeight()+statusBarHeight()), false);
		image = loadImage("/menu_bg.png");
		// Menu x centres the menu image on the screen.
		putSetting("sz-menu-x", "" + (screenWidth/2-image.getWidth()/2), false);
		putSetting("sz-menu-w", "" + (image.getWidth()), false);
		putSetting("sz-menu-h", "" + (image.getHeight()), false);
		
		putSetting("sz-menubottom", "" + (getInt("sz-menu-h", 0)-2), false);
		putSetting("sz-menufull-h", "" + (viewHeight-getInt("sz-menu-y", 0)-statusBarHeight()), false);

		putSetting("sz-menumain-y", "" + (statusBarHeight()), false);
		putSetting("sz-menumainfull-h", "" + (viewHeight-getInt("sz-menumain-y", 0)-statusBarHeight()), false);

		putSetting("sz-ad-x", "" + (0), false);
		putSetting("sz-ad-h", "" + (loadImage("/menu_bg.png").getHeight()), false);
		putSetting("sz-ad-w", "" + (screenWidth), false);
		putSetting("sz-ad-y", "" + (getInt("szh-100", 0)-getInt("sz-ad-h", 0)), false);

		putSetting("sz-hs-h", "" + (getInt("sz-body-h", 0)-getInt("sz-ad-h", 0)), false);

		//Overwrite top bar parameters
		int tx = 30;
		// Example for the top bar: on a 240×320 screen tx is 10. With a 30-pixel menu image, the
		// height is 320 − 20 − 60 = 240.
		if (screenWidth <= 240)
		{
			tx = 10;
		}
		putSetting("sz-tb-x", "" + (tx), false);
		putSetting("sz-tb-y", "" + (10), false);
		putSetting("sz-tb-h", "" + ((screenHeight-(tx<<1))-(loadImage("/menu_bg.png").getHeight()<<1)), false);
		putSetting("sz-tb-w", "" + (screenWidth-(tx<<1)), false);

		//Load settings from persisted memory
		String storeKey = storeName + "_settings";
		// The stored record holds only the nickname as UTF; when it is absent, an empty nickname
		// is written so later reads find a record.
		byte[] settings = readBytes(storeKey, 1);
		if (settings == null)
		{
			putSetting("hs.nickname", "", false);
			saveNickname();
		}
		else
		{
			ByteArrayInputStream is = new ByteArrayInputStream(settings);
			DataInputStream input = new DataInputStream(is);
			try
			{
				putSetting("hs.nickname", input.readUTF(), false);
			}
			catch (Exception e)
			{
			}
		}

		try
		{
			// Any cached game enables the resume option.
			if (readBytes("game_cache", 1) != null)
			{
				putSetting("game.resume", "true", true);
				putSetting("game.no-resume", "", true);
			}
		}
		catch (Exception e)
		{
		}

		putSetting("buynow.url", buyNowUrl, true);
		putSetting("promo.url", promoUrl, true);

		prepareMain();
		if (!Inventory.has("sys.lc.start"))
		{
			AdManager.show();
		}

		if (!isReady())
		{
			putSetting("dyn.view-askbuy", getString("view.main"), true);
		}

		putSetting("dyn.view-askbuy", getString("view.main"), true);

		putSetting("str.submitscore", getString("str.submitscore-pfp"), true);
	}

	protected final void onSettingChanged(String name, String val)
	{
		// Vibration and sound map to item-select value 1 when on and 2 when off, and a vibration
		// of 1000 confirms switching on. Each handled setting is persisted through saveNickname,
		// and every setting still reaches super.
		if (name.compareTo("sys.vibration") == 0)
		{
			putSetting(name, val, false);
			saveNickname();
			if (val.compareTo("on") == 0)
			{
				putSetting("vibration.item-select", "1", false);
				vibrate(1000);
			}
			else
			{
				putSetting("vibration.item-select", "2", false);
			}
		}
		else if (name.compareTo("sys.sound") == 0)
		{
			putSetting(name, val, false);
			saveNickname();
			if (val.compareTo("on") == 0)
			{
				putSetting("sound.item-select", "1", false);
			}
			else
			{
				putSetting("sound.item-select", "2", false);
			}
		}
		else if (name.compareTo("hs.nickname") == 0)
		{
			putSetting(name, val, false);
			saveNickname();
		}
		super.onSettingChanged(name, val);
	}

	private static void saveNickname()
	{
		// Settings are flushed first; the record then holds one UTF string, matching the readUTF
		// in initSettings. Write errors are ignored.
		flushSettings();
		// using an output stream class
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(os);
		try
		{
			output.writeUTF(getStringOr("hs.nickname", ""));
			String storeKey = storeName + "_settings";
			writeBytes(storeKey, os.toByteArray());
		}
		catch (Exception e)
		{
		}
	}

	protected final void paintMenu(Graphics g)
	{
		// On 320-wide screens up to 240 high, and 240-wide screens up to 297 high, the game view
		// paints the menu only while it is animating. The level view never paints it.
		if ((screenWidth == 320 && screenHeight <= 240) || (screenWidth == 240 && screenHeight <= 297))
		{
			if (getActiveViewId() == getInt("view.game", 0))
			{
				GameView s = (GameView)getCurrentScreen();
				if (s != null)
				{
					if (!s.isAnimating())
					{
						return;
					}
				}
			}
		}

		if (getActiveViewId() == getInt("view.level", NO_VIEW))
		{
			return;
		}

		super.paintMenu(g);
	}

	/**
	 * View id held back while an ad view is shown; NO_VIEW when nothing is pending.
	 */
	private int lastView = NO_VIEW;

	private static String buyNowUrl = "";
	private static String promoUrl = "%PROMO_URL%";
}
