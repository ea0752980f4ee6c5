package app.game.engine.view;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.game.engine.screens.AppContext;
import app.game.engine.screens.Screen;
import app.xml.parser.XmlDocument;

/**
 * Holds the leaderboard document of the tqp.data-handler and shows each board's title and rows
 * (design item class tqp.lb in view.tqp.lbimpl); UP and DOWN scroll.
 */
public final class TqpLeaderboard implements Screen {
	/**
	 * Shared by all leaderboards, and kept after they close.
	 */
	private static XmlDocument document;
	/**
	 * The last leaderboard opened, until it is hidden.
	 */
	private static TqpLeaderboard shown;

	private final Vector lines = new Vector();
	private int x, y, w, h, top;

	public static void clear() {
		document = null;
	}

	/**
	 * Asks the data handler for the board and keeps its document.
	 */
	public static void load(String id, DataCallback cb) {
		DataHandler handler = AppContext.getDataHandler("tqp.data-handler");
		handler.request(id, cb);
		// The document is built straight after the request.
		document = handler.buildDocument();
	}

	/**
	 * Shows the kept document in the open leaderboard.
	 */
	public static void refresh() {
		if (shown != null)
			shown.readLines();
	}

	private void readLines() {
		lines.removeAllElements();
		top = 0;
		for (int i = 0; document != null && i < document.getChildCount(); i++) {
			XmlDocument board = document.getChild(i);
			lines.addElement(board.getAttribute("title"));
			String rows = board.getText();
			// Rows are split at '|': "a|b" gives "a" and "b". A trailing '|' adds no empty line,
			// and empty text adds no rows.
			for (int from = 0, at; from < rows.length(); from = at + 1) {
				at = rows.indexOf('|', from);
				if (at < 0)
					at = rows.length();
				lines.addElement(rows.substring(from, at));
			}
		}
	}

	public final void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public final void onOpen(int px, int py, XmlDocument doc, boolean b) {
		shown = this;
		readLines();
	}

	public final void paint(Graphics g) {
		Font f = AppContext.getFont("");
		g.setFont(f);
		g.setColor(0xffffff);
		AppContext.pushClip(g, x, y, w, h);
		for (int i = top; i < lines.size(); i++)
			g.drawString((String) lines.elementAt(i), x + 2, y + (i - top) * f.getHeight(), Graphics.TOP | Graphics.LEFT);
		AppContext.popClip(g);
	}

	public final void onKeyPressed(int code, int gameAction) {
		if (gameAction == 1 && top > 0)
			top--;
		// Scrolling stops at the last line, so at least one line stays shown.
		if (gameAction == 6 && top < lines.size() - 1)
			top++;
	}

	public final void onHidden(boolean b) {
		shown = null;
	}

	public final void onAction() {
		// nop: the board is still
	}

	public final void onKeyReleased(int code, int gameAction) {
		// nop: the board is still
	}

	public final void onPointerDragged(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public final void onTerminate() {
		// nop: the board is still
	}

	public final void onForceClose() {
		// nop: the board is still
	}
}
