/*
 * Builds and shows a popup menu over the current view. computeLayout sizes a box from the BaseView
 * items and the soft-key labels, anchoring it near the bottom of the view. rebuildView turns that
 * box into an XML design for a ScreenView list and records which item each row stands for. The
 * MenuListener made in the constructor forwards drawing, keys and actions to that view only while
 * active is set. show opens the listener, which saves the labels and builds the view, and hide
 * closes it, restoring them.
 */
package app.game.engine.screens;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import app.game.engine.view.ScreenView;
import app.xml.parser.XmlDocument;
import app.xml.parser.XmlParser;

public final class MenuView extends BaseView {
	/**
	 * Lokalni View listener.
	 */
	private Screen listener;

	/**
	 * Consstructor. Inicializuje membery.
	 */
	public MenuView() {
		this.listener = new MenuListener(this);

		this.active = false;
		this.visible = false;
	}

	/**
	 * Indikator viditelnosti menu.
	 */
	private boolean visible;

	/**
	 * Indikator aktivniho menu.
	 */
	boolean active;

	/**
	 * Indexy polozek zobrazenych v listu.
	 */
	Vector itemIndexes = new Vector();

	/**
	 * View objekt.
	 */
	ScreenView view;

	/**
	 * Margin X.
	 */
	private static int marginX = 4;

	/**
	 * Margin Y.
	 */
	private static int marginY = 4;

	/**
	 * Spocita rozlozeni menu. Vraci int pole [x,y,w,h,itemH].
	 * 
	 * @return
	 */
	private int[] computeLayout() { 
		// Counts rows. Type 0 always counts and type 1 never does. Type 2 counts only with a
		// non-empty left label, and any other type counts only with a non-empty right label.
		int selectableItems = 0;
		for (int i = 0; i < items.size(); i++) {
			if (getItemType(i) == 1)
				continue; // This is separator.
			if (getItemType(i) == 0)
				selectableItems++;
			else if (getItemType(i) == 2) {
				String extra = AppContext.getLeftLabel();
				if (extra != null && extra.length() > 0)
					selectableItems++;
			} else {
				String extra = AppContext.getRightLabel();
				if (extra != null && extra.length() > 0)
					selectableItems++;
			}
		}
		// Row height is 1.5 times the font height, using integer division: a 16 px font gives 24.
		Font f = AppContext.getFont("");
		int itemHeight = f.getHeight();
		itemHeight += itemHeight / 2;

		// Width starts at a third of the screen and grows to the widest text. Type 1 items measure
		// "" and null labels are skipped.
		int w = AppContext.screenWidth / 3;
		String s;
		for (int i = 0; i < items.size(); i++) {
			s = "";
			if (getItemType(i) == 0)
				s = getItemText(i);
			if (getItemType(i) == 2)
				s = AppContext.getLeftLabel();
			if (getItemType(i) == 3)
				s = AppContext.getRightLabel();
			if (s != null) {
				int sw = f.stringWidth(s);
				if (sw > w)
					w = sw;
			}
		}
		// The padded width is later capped at the screen width minus both X margins.
		w += 20; // Plus something for string offsets
		MenuView.marginY = 4;
		// The result is [x, y, w, h, itemH], starting as the whole view inside 4 px margins.
		int[] result = new int[] {MenuView.marginX, MenuView.marginY,
				AppContext.screenWidth - (MenuView.marginX << 1),
				AppContext.viewHeight - (MenuView.marginY << 1), itemHeight };
		int lh = itemHeight * selectableItems;
		// When the rows fit, the list is pushed to the bottom. For viewHeight 200, h is 192; with
		// 5 rows of 24 px, y = 72 + 4 = 76 and h = 120, so the list ends at 196, 4 px above the
		// bottom. Otherwise marginY becomes 14 and the list fills the view inside those margins.
		if (lh <= result[3]) {
			result[1] = (result[3] - lh) + (MenuView.marginY);
			result[3] = lh;
		} else {
			// Menu part height is more than avail height
			MenuView.marginY = 14;
			result[1] = MenuView.marginY;
			result[3] = AppContext.viewHeight - (MenuView.marginY << 1);
		}

		if (w < result[2])
			result[2] = w;
		return result;
	}

	/**
	 * Sestavi view menu podle spocitaneho rozlozeni.
	 */
	final void rebuildView() {
		try {
			int[] rect = computeLayout();
			// The background box is the list box grown by the margins. It reads the static marginY
			// as the last computeLayout left it (4 or 14), so that call must come first.
			rect[0] -= MenuView.marginX;
			rect[1] -= MenuView.marginY;
			rect[2] += MenuView.marginX << 1;
			rect[3] += MenuView.marginY << 1;

			// Layout is computed again because rect was changed in place.
			int[] rc = computeLayout();
			int lh = rc[3];
			int lw = rc[2];
			int ih = rc[4];
			int iw = rc[2];

			// Create view
			view = new ScreenView();

			// Create design
			String design = "<design>";
			design += "<item class=\"rect\" round=\"10\" color=\"0\" x=\""
					+ rect[0] + "\" y=\"" + rect[1] + "\" width=\""
					+ rect[2] + "\" height=\"" + rect[3] + "\"></item>";
			// Draws a second rect over the lower half of the background, from its midline, with
			// height half plus one.
			design += "<item class=\"rect\" color=\"0\" x=\""
					+ rect[0] + "\" y=\"" + (rect[1] + (rect[3] / 2))
					+ "\" width=\"" + rect[2] + "\" height=\""
					+ (1 + (rect[3] / 2)) + "\"></item>";
			design += "<item class=\"list\" select-mode=\"manuel\" valign=\"bottom\" x=\""
					+ rc[0]
					+ "\" y=\""
					+ rc[1]
					+ "\" "
					+ " width=\""
					+ lw
					+ "\" height=\""
					+ lh
					+ "\" item-width=\"" + iw + "\" item-height=\"" + ih + "\">";
			// Reset index helper
			itemIndexes.removeAllElements();
			// Build list items
			String s;
			// Only items with non-empty text get a row. itemIndexes maps row position to item
			// index, which MenuListener.onAction reads through "sys.menu.select". For example,
			// items [A, separator, B] give [0, 2].
			for (int i = 0; i < items.size(); i++) {
				s = "";
				if (getItemType(i) == 0)
					s = getItemText(i);
				if (getItemType(i) == 2)
					s = AppContext.getLeftLabel();
				if (getItemType(i) == 3)
					s = AppContext.getRightLabel();
				if (s != null && s.length() > 0) {
					design += "<list-item><design>";
					design += "<item class=\"rect\" fill=\"false\" color=\""
							+ 0x00606060 + "\" round=\"10\" x=\"0\" y=\"0\" "
							+ "width=\"" + iw + "\" height=\"" + (ih - 1)
							+ "\"/>";
					design += "<item class=\"text\" scroll-mode=\"auto\" "
							+ "scroll-direction=\"horizontal\" "
							+ "color=\"-1\" x=\"1\" y=\"1\" "
							+ "width=\"" + (iw - 2) + "\" "
							+ "height=\"" + (ih - 2) + "\" halign=\"center\" "
							+ "valign=\"center\">" + s + "</item>";
					design += "</design></list-item>";
					itemIndexes.addElement(new Integer(i));
				}
			}
			// Appends a last list item marked display hover on the top layer, holding only an
			// outline of item size.
			design += "<list-item display=\"hover\" layer=\"top\"><design>";
			design += "<item class=\"rect\" fill=\"false\" color=\"-1\" round=\"10\" "
					+ "x=\"0\" y=\"0\" width=\"" + iw + "\" height=\""
					+ (ih - 1) + "\"/>";
			design += "</design></list-item>";
			design += "</item></design>";

			// Parse design
			XmlDocument xDoc = new XmlParser().parse(design);

			view.setBounds(0, 0, AppContext.screenWidth, AppContext.viewHeight);
			view.onOpen(AppContext.getActiveViewId(), -1, xDoc, false);
		} catch (Exception e) {
		}
	}

	/**
	 * Zjisti jestli je v menu nejaka klikatelna polozka drive nez
	 * polozka labelu s platnym cilem.
	 * 
	 * @return
	 */
	public final boolean hasSelectableItems() {
		// Returns true only when a type 0 item comes before any type 2 or 3 item that has both a
		// non-empty label and a target. Such a label item ends the scan with false. An empty item
		// list also gives false.
		boolean e = false;
		for (int i = 0; i < items.size(); i++) {
			int t = getItemType(i);
			if (t == 0) {
				e = true;
				break;
			}
			String s;
			if (t == 3) {
				s = AppContext.getRightLabel();
				if (s != null && s.length() > 0
						&& (AppContext.getRightTarget() != AppContext.NO_TARGET)) {
					break;
				}
			} else if (t == 2) {
				s = AppContext.getLeftLabel();
				if (s != null && s.length() > 0
						&& AppContext.getLeftTarget() != AppContext.NO_TARGET) {
					break;
				}
			}
		}
		return e;
	}

	/**
	 * Vraci listener pro menu view.
	 * 
	 * @return
	 */
	final Screen getListener() {
		return this.listener;
	}

	/**
	 * Ukazuje menu.
	 */
	public final void show() {
		// active is cleared before onOpen, and MenuListener.onOpen sets it again only after the
		// view is rebuilt. This way input is ignored during the build.
		super.show();
		this.active = false;
		this.visible = true;
		this.listener.setBounds(0, 0, AppContext.screenWidth, AppContext.viewHeight);
		listener.onOpen(AppContext.getActiveViewId(), -1, null, false);
	}

	/**
	 * Indikator zda je menu viditelne.
	 * 
	 * @return
	 */
	public final boolean isVisible() {
		return this.visible;
	}

	/**
	 * Skryje menu.
	 */
	public final void hide() {
		// onHidden runs before active is cleared, because MenuListener.onHidden does nothing
		// unless active, and it is what restores the labels.
		if (listener != null)
			listener.onHidden(false);
		this.visible = false;
		this.active = false;
	}
	
	/*
	 * Helpers pro ulozeni stavu textovych labelu
	 */

	/**
	 * Pomocna promenna pro ulozeni stavu leveho textoveho labelu
	 */
	private String savedLeftLabel;

	/**
	 * Pomocna promenna pro ulozeni stavu praveho textoveho labelu
	 */
	private String savedRightLabel;
	
	/**
	 * Pomocna promenna pro ulozeni priznaku leveho labelu
	 */
	private boolean savedFlag;

	/**
	 * Uloz stav textovych labelu
	 */
	final void saveState() {
		// Must run before MenuListener.onOpen replaces the labels with "" and the cancel text.
		savedFlag = AppContext.leftLabelFlag;
		savedLeftLabel = AppContext.getLeftLabel();
		savedRightLabel = AppContext.getRightLabel();
	}

	/**
	 * Obnov stav textovych labelu
	 */
	final void restoreState() {
		// Reset
		AppContext.setLeftLabel("");
		// Both labels are cleared, then only the non-empty saved ones are put back, the left one
		// with its saved flag.
		AppContext.setRightLabel("");

		// Restore
		if (savedLeftLabel != null && savedLeftLabel.length() > 0) {
			AppContext.setLeftLabel(savedLeftLabel, savedFlag);
		}
		if (savedRightLabel != null && savedRightLabel.length() > 0) {
			AppContext.setRightLabel(savedRightLabel);
		}
	}
}
