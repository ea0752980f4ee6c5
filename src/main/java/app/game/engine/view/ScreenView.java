/*
 * Turns a design element into parallel vectors of item elements and their screens, then paints and
 * forwards input through them. onOpen must run before paint or input, as it builds both vectors.
 * Rect and text items are drawn straight from their attributes, offset by the view's origin. List
 * items and other classes get a screen that paints itself and receives the ticks, keys, drags and
 * close calls. Lists nest a ScreenView per row and publish the hovered and chosen row through the
 * settings sys.menu.hover and sys.menu.select, which row designs can read as "$name" values.
 */
package app.game.engine.view;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.game.engine.screens.AppContext;
import app.game.engine.screens.Screen;
import app.xml.parser.XmlDocument;

/**
 * Renders a design document: rect, text and list items, and screens made by the MIDlet for any
 * other item class. A list keeps its hovered row in sys.menu.hover.
 */
public final class ScreenView implements Screen {
	private int x, y;

	/**
	 * Item elements, and for each its screen (a list is one too) or null.
	 */
	private Vector items = new Vector();
	/**
	 * onOpen adds to both vectors together, so index i in items and in parts names the same item;
	 * a list's row container fills only parts.
	 */
	private Vector parts = new Vector();

	/**
	 * Places the design; its items give their own sizes.
	 */
	public final void setBounds(int x, int y, int w, int h) {
		// Width and height are dropped; each item's own width and height attributes size it.
		this.x = x;
		this.y = y;
	}

	/**
	 * Opens the design (a design element, or a document holding one).
	 */
	public final void onOpen(int px, int py, XmlDocument doc, boolean b) {
		// Taking the outer element as well lets a list row, whose design is its child, open the
		// same way as a view's design.
		if (!doc.getName().equals("design"))
			doc = doc.getChild("design");
		items.removeAllElements();
		parts.removeAllElements();
		for (int i = 0; i < doc.getChildCount(); i++) {
			XmlDocument item = doc.getChild(i);
			String cls = item.getAttribute("class");
			Screen part = null;
			// A list item gets a ListPart; rect and text stay null and are drawn in paint; any
			// other class goes to the MIDlet's createScreen.
			if ("list".equals(cls))
				part = new ListPart();
			else if (!"rect".equals(cls) && !"text".equals(cls))
				part = AppContext.midlet.createScreen(cls);
			if (part != null) {
				// Position is the view origin plus the item's x and y, fixed now; a later drag
				// reaches the screen through onPointerDragged.
				part.setBounds(x + num(item, "x"), y + num(item, "y"), num(item, "width"), num(item, "height"));
				part.onOpen(x + num(item, "x"), y + num(item, "y"), item, b);
			}
			items.addElement(item);
			parts.addElement(part);
		}
	}

	private static int num(XmlDocument item, String name) {
		// A value may be a number, "$name" for a setting, or a name whose setting holds a number,
		// such as a view id; anything else gives 0.
		return AppContext.getParam(item, name, 0);
	}

	/**
	 * The first screen of the design, or null.
	 */
	public final Screen getScreen() {
		for (int i = 0; i < parts.size(); i++) {
			// List parts are skipped, so a view holding a list and a board returns the board.
			if (parts.elementAt(i) != null && !(parts.elementAt(i) instanceof ListPart))
				return (Screen) parts.elementAt(i);
		}
		return null;
	}

	public final void paint(Graphics g) {
		for (int i = 0; i < items.size(); i++) {
			XmlDocument item = (XmlDocument) items.elementAt(i);
			Object part = parts.elementAt(i);
			int ix = x + num(item, "x"), iy = y + num(item, "y");
			int iw = num(item, "width"), ih = num(item, "height");
			g.setColor(num(item, "color"));
			// Screens paint at their own bounds; ix and iy serve only rect and text.
			if (part != null) {
				((Screen) part).paint(g);
			} else if ("rect".equals(item.getAttribute("class"))) {
				int r = num(item, "round");
				// The outline is drawn one pixel smaller because drawRoundRect covers width+1 by
				// height+1 pixels, so it fills the same box as the filled form.
				if ("false".equals(item.getAttribute("fill")))
					g.drawRoundRect(ix, iy, iw - 1, ih - 1, r, r);
				else
					g.fillRoundRect(ix, iy, iw, ih, r, r);
			} else {
				// Reached by text items and by any item whose screen came back null.
				paintText(g, item, ix, iy, iw, ih);
			}
		}
	}

	private static void paintText(Graphics g, XmlDocument item, int ix, int iy, int iw, int ih) {
		String s = item.getText();
		if (s.startsWith("$"))
			s = AppContext.getString(s.substring(1));
		Font f = AppContext.getFont(item.getAttribute("font") == null ? "" : item.getAttribute("font"));
		g.setFont(f);
		int tx = ix, ty = iy, anchor = Graphics.TOP;
		if ("center".equals(item.getAttribute("halign"))) {
			// e.g. ix 10 and iw 100 centered give tx 60 with an HCENTER anchor.
			tx += iw / 2;
			anchor |= Graphics.HCENTER;
		} else if ("right".equals(item.getAttribute("halign"))) {
			tx += iw;
			anchor |= Graphics.RIGHT;
		} else {
			anchor |= Graphics.LEFT;
		}
		// The anchor stays TOP, so vertical placement is arithmetic: ih 20 and a 14-pixel font
		// centered give ty = iy + 3.
		if ("center".equals(item.getAttribute("valign")))
			ty += (ih - f.getHeight()) / 2;
		else if ("bottom".equals(item.getAttribute("valign")))
			ty += ih - f.getHeight();
		// Clipping to the item's box cuts long text there; popClip restores the clip for the next
		// item.
		AppContext.pushClip(g, ix, iy, iw, ih);
		g.drawString(s, tx, ty, anchor);
		AppContext.popClip(g);
	}

	private Screen part(int i) {
		return (Screen) parts.elementAt(i);
	}

	public final void onHidden(boolean b) {
		for (int i = 0; i < parts.size(); i++) {
			if (part(i) != null)
				part(i).onHidden(b);
		}
	}

	public final void onAction() {
		for (int i = 0; i < parts.size(); i++) {
			if (part(i) != null)
				part(i).onAction();
		}
	}

	public final void onKeyPressed(int code, int gameAction) {
		for (int i = 0; i < parts.size(); i++) {
			if (part(i) != null)
				part(i).onKeyPressed(code, gameAction);
		}
	}

	public final void onKeyReleased(int code, int gameAction) {
		for (int i = 0; i < parts.size(); i++) {
			if (part(i) != null)
				part(i).onKeyReleased(code, gameAction);
		}
	}

	/**
	 * Moves the view and its screens.
	 */
	public final void onPointerDragged(int dx, int dy) {
		// Moving the origin shifts rect and text items at the next paint; parts move themselves.
		x += dx;
		y += dy;
		for (int i = 0; i < parts.size(); i++) {
			if (part(i) != null)
				part(i).onPointerDragged(dx, dy);
		}
	}

	public final void onTerminate() {
		for (int i = 0; i < parts.size(); i++) {
			if (part(i) != null)
				part(i).onTerminate();
		}
	}

	public final void onForceClose() {
		for (int i = 0; i < parts.size(); i++) {
			if (part(i) != null)
				part(i).onForceClose();
		}
	}

	/**
	 * A list: rows with designs of their own, shown only when the setting their "if" names is set,
	 * a hovered row moved by UP and DOWN, and a hover frame.
	 */
	private static final class ListPart implements Screen {
		private XmlDocument list;
		private final Vector rows = new Vector();
		/**
		 * Holds one ScreenView per row in its parts only, parallel to rows, so its loops forward
		 * ticks, keys and close calls to every row while its own paint draws nothing.
		 */
		private final ScreenView views = new ScreenView();
		/**
		 * Drawn over the hovered row; with several hover rows the last one is kept.
		 */
		private ScreenView hoverView;
		private int hover, top, lx, ly, lw, lh;

		public void setBounds(int x, int y, int w, int h) {
			lx = x;
			ly = y;
			lw = w;
			lh = h;
		}

		public void onOpen(int px, int py, XmlDocument list, boolean b) {
			this.list = list;
			AppContext.putSetting("sys.menu.select", "-1", false);
			for (int i = 0; i < list.getChildCount(); i++) {
				XmlDocument row = list.getChild(i);
				String cond = row.getAttribute("if");
				// A row whose if-setting is empty is left out entirely, so indexes in rows, hover
				// and select count shown rows only.
				if (cond != null && AppContext.getString(cond).length() == 0)
					continue;
				ScreenView view = new ScreenView();
				view.setBounds(0, 0, num(list, "item-width"), num(list, "item-height"));
				if ("hover".equals(row.getAttribute("display"))) {
					hoverView = view;
				} else {
					// Set before the row's design opens, so its screens can read their own index.
					AppContext.putSetting("sys.list.init", "" + rows.size(), false);
					rows.addElement(row);
					views.parts.addElement(view);
				}
				view.onOpen(0, 0, row, b);
			}
			AppContext.putSetting("sys.menu.hover", "0", false);
		}

		public void paint(Graphics g) {
			int ih = num(list, "item-height");
			// e.g. 7 rows, top 2, lh 100 and item-height 20 give min(5, 5) = 5 rows.
			int shown = Math.min(rows.size() - top, lh / ih);
			int y = ly;
			if ("bottom".equals(list.getAttribute("valign")))
				y += lh - shown * ih;
			AppContext.pushClip(g, lx, y, lw, lh);
			for (int i = 0; i < shown; i++)
				paintRow(g, (ScreenView) views.part(top + i), y + i * ih);
			// Painted after the rows so the frame lies on top, at the hovered row's slot.
			if (hoverView != null && rows.size() > 0)
				paintRow(g, hoverView, y + (hover - top) * ih);
			AppContext.popClip(g);
		}

		private void paintRow(Graphics g, ScreenView view, int ry) {
			// Row items are laid out from 0,0, so the translate places them at the list's left and
			// the row's top.
			g.translate(lx, ry);
			view.paint(g);
			g.translate(-lx, -ry);
		}

		public void onAction() {
			// Republished each tick because sys.menu.hover is one setting that every list writes.
			AppContext.putSetting("sys.menu.hover", "" + hover, false);
			views.onAction();
		}

		public void onHidden(boolean b) {
			AppContext.putSetting("sys.menu.select", "-1", false);
			views.onHidden(b);
		}

		/**
		 * UP and DOWN move the hover; the rows' screens get the key; FIRE then does the row's
		 * target, or in select-mode "manuel" puts the row in sys.menu.select.
		 */
		public void onKeyPressed(int code, int action) {
			if (rows.size() == 0)
				return;
			// Game actions 1, 6 and 8 are Canvas UP, DOWN and FIRE.
			if (action == 1 && hover > 0)
				hover--;
			if (action == 6 && hover < rows.size() - 1)
				hover++;
			int fit = Math.max(1, lh / num(list, "item-height"));
			if (hover < top)
				top = hover;
			// Keeps the hover in view: with 5 rows fitting and top 0, moving to hover 5 sets top
			// to 1.
			if (hover >= top + fit)
				top = hover - fit + 1;
			AppContext.putSetting("sys.menu.hover", "" + hover, false);
			// Every row gets the key, not only the hovered one, after the new hover is published.
			views.onKeyPressed(code, action);
			if (action == 8) {
				if ("manuel".equals(list.getAttribute("select-mode")))
					AppContext.putSetting("sys.menu.select", "" + hover, false);
				else
					AppContext.doAction((XmlDocument) rows.elementAt(hover));
			}
		}

		public void onKeyReleased(int code, int action) {
			views.onKeyReleased(code, action);
		}

		public void onPointerDragged(int dx, int dy) {
			// Rows are not told; paintRow's translate by lx and ly already moves them.
			lx += dx;
			ly += dy;
		}

		public void onTerminate() {
			views.onTerminate();
		}

		public void onForceClose() {
			views.onForceClose();
		}
	}
}
