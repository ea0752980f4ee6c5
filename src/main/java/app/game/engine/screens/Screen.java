package app.game.engine.screens;

import javax.microedition.lcdui.Graphics;

import app.xml.parser.XmlDocument;

/**
 * A part of a view: a design item that paints itself and takes the view's input.
 */
public interface Screen {
	void paint(Graphics g);

	void setBounds(int x, int y, int w, int h);

	/**
	 * Called when the view opens, with the item's design element.
	 */
	void onOpen(int x, int y, XmlDocument doc, boolean b);

	/**
	 * Called when the view closes.
	 */
	void onHidden(boolean b);

	/**
	 * Called on each tick of the loop.
	 */
	void onAction();

	void onKeyPressed(int code, int gameAction);

	void onKeyReleased(int code, int gameAction);

	void onPointerDragged(int dx, int dy);

	void onTerminate();

	void onForceClose();
}
