package app.game.engine.screens;

import javax.microedition.lcdui.Graphics;

import app.xml.parser.XmlDocument;

/**
 * Menu screen implementace.
 */
final class MenuListener implements Screen {
	/**
	 * Lokalni reference na objekt menu.
	 */
	private final MenuView menu;

	/**
	 * Constructor.
	 * 
	 * @param menu
	 */
	MenuListener(MenuView menu) {
		this.menu = menu;
	}

	/**
	 * Vykresli view menu.
	 */
	public final void paint(Graphics graphics) {
		// Every input and paint callback is ignored until onOpen has set menu.active.
		if (!menu.active)
			return;
		if (menu.view != null)
			menu.view.paint(graphics);
	}

	/**
	 * On hidden.
	 */
	public final void onHidden(boolean b) {
		if (!menu.active)
			return;
		if (menu.view != null)
			menu.view.onHidden(false);
		this.menu.restoreState();
	}

	/**
	 * On action.
	 */
	public final void onAction() {
		if (!menu.active)
			return;
		if (menu.view != null)
			menu.view.onAction();
		
		//Check on select marker
		int idx;
		// sys.menu.select holds a list row number; itemIndexes turns it into the menu item index.
		// hide runs first so the labels are restored before the item is handled.
		if ((idx = AppContext.getInt("sys.menu.select",-1)) >= 0) {
			menu.hide();
			Integer aIdx = (Integer)menu.itemIndexes.elementAt(idx);
			menu.selectItem(aIdx.intValue());
		}
	}

	/**
	 * On open.
	 */
	public final void onOpen(int px, int py, XmlDocument x, boolean b) {
		// Store current menu labels
		menu.saveState();
		
		// Set new label
		AppContext.setLeftLabel("");
		// Order matters: labels are saved before they are replaced, and the view is built after,
		// because the layout reads the current labels.
		AppContext.setRightLabel(AppContext.getString("sys.str.cancel"));
		// Build menu
		menu.rebuildView();
		menu.active = true;
	}

	/**
	 * Nastaveni velikosti displayable oblasti Menu Obrazovky 
	 */
	public final void setBounds(int x, int y, int w, int h) { 
		// Bounds are ignored; the menu lays itself out from the screen size.
		return;
	}

	/**
	 * Pressed.
	 */
	public final void onKeyPressed(int code, int type) {
		if (!menu.active)
			return;
		// The right soft key, labelled cancel, closes the menu; the key is still passed to the
		// view afterwards.
		if (AppContext.rightSoftKey == code)
			menu.hide();
		if (menu.view != null)
			menu.view.onKeyPressed(code, type);
	}

	/**
	 * Released.
	 */
	public final void onKeyReleased(int code, int type) {
		if (!menu.active)
			return;
		if (menu.view != null)
			menu.view.onKeyReleased(code, type);
	}

	/**
	 * Drag.
	 */
	public final void onPointerDragged(int x, int y) {
		if (!menu.active)
			return;
		if (menu.view != null)
			menu.view.onPointerDragged(x, y);
	}

	/**
	 * Terminate.
	 */
	public final void onTerminate() {
		menu.hide();
	}

	/**
	 * Force close.
	 */
	public final void onForceClose() {
	}
}
