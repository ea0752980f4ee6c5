// STAND-IN for the online leaderboard, purchase and start-screen service (no network). It keeps the
// scores submitted in this run in one local leaderboard; every action runs at once (onStart, then
// onEnd). A purchase answers RESULT_NOT_PAID unless a test called setPaidForTests(true).
package app.menu.pharo;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import app.game.engine.screens.AppContext;

public final class PharoClient {
	private static boolean paidForTests;

	private PharoListener listener;
	private PharoEventListener events;
	private int width, height;
	private String nickname = "Player";
	private String action = "";
	/** Submitted scores, highest first. */
	private final Vector<Entry> entries = new Vector<Entry>();

	private PharoClient() {
	}

	public static PharoClient create(MIDlet midlet, int mode) {
		return new PharoClient();
	}

	/** For tests only: makes purchases answer RESULT_PAID. */
	public static void setPaidForTests(boolean paid) {
		paidForTests = paid;
	}

	public void setListener(PharoListener l) {
		listener = l;
	}

	public void setEventListener(PharoEventListener l) {
		events = l;
	}

	public void removeListener(PharoListener l) {
		if (listener == l)
			listener = null;
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
	}

	public void setNickname(String name) {
		nickname = name;
	}

	public void showLeaderboard() {
		run("Leaderboard", -1);
	}

	public void showStart() {
		run("Start", -1);
	}

	public void showStore() {
		run("Store", -1);
	}

	public void submitScore(int score, int board) {
		int i = 0;
		while (i < entries.size() && entries.elementAt(i).score >= score)
			i++;
		entries.insertElementAt(new Entry(nickname, score), i);
		run("Submit score", -1);
	}

	public void purchase(PharoProduct product) {
		run("Purchase", paidForTests ? PharoListener.RESULT_PAID : PharoListener.RESULT_NOT_PAID);
	}

	/** The leaderboard of this run's scores; none before a score is submitted. */
	public PharoScore[] getLeaderboards() {
		int n = entries.size();
		if (n == 0)
			return new PharoScore[0];
		String[] ranks = new String[n], names = new String[n], scores = new String[n];
		for (int i = 0; i < n; i++) {
			Entry e = entries.elementAt(i);
			ranks[i] = String.valueOf(i + 1);
			names[i] = e.name;
			scores[i] = String.valueOf(e.score);
		}
		return new PharoScore[] { new PharoScore("Top scores", ranks, names, scores) };
	}

	/** The one product: the app's ads-off item. */
	public PharoProduct[] getProducts() {
		return new PharoProduct[] { new PharoProduct(AppContext.getStore().getProducts()[0].getId()) };
	}

	public void paint(Graphics g) {
		g.setColor(0x202020);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		g.drawRect(10, 10, width - 21, height - 21);
		g.drawString(action, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
	}

	public void keyPressed(int key) {
	}

	public void keyReleased() {
	}

	/** One action: onStart, the result if any (result >= 0), onEnd. */
	private void run(String name, int result) {
		action = name;
		if (events != null)
			events.onStart();
		if (result >= 0 && listener != null)
			listener.onResult(result);
		if (events != null)
			events.onEnd();
	}

	private static final class Entry {
		final String name;
		final int score;

		Entry(String name, int score) {
			this.name = name;
			this.score = score;
		}
	}
}
