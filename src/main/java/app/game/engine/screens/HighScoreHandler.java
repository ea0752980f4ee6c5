/*
 * Supplies leaderboard data as an XML document built from the Pharo client's score tables. Both
 * request methods report progress 100 at once, and getData and getProgress return fixed values.
 * buildDocument makes one HIGHSCORE element per table, whose text is up to 200 "rank. name: score"
 * lines, each followed by "|". A null table becomes a "***" placeholder element. When no element
 * was produced at all, a single "---" placeholder is parsed instead.
 */
package app.game.engine.screens;

import app.game.engine.view.DataCallback;
import app.game.engine.view.DataHandler;
import app.menu.pharo.PharoScore;
import app.xml.parser.XmlDocument;
import app.xml.parser.XmlParser;

final class HighScoreHandler implements DataHandler {
	/**
	 * Constructor.
	 */
	HighScoreHandler(PharoScreen screen) {
	}

	public void prepare(String id) {
	}

	public void request(String id, DataCallback cb) {
		if (cb != null)
			cb.setProgress(100); //This is always
													//ready
	}

	public void request(String id, XmlDocument x, DataCallback cb) {
		if (cb != null)
			cb.setProgress(100);
	}

	public Object getData(String id) {
		return null;
	}

	/**
	 * Returns -1 for every id.
	 */
	public int getProgress(String id) {
		return -1;
	}
	
	/**
	 * Build xml.
	 */
	public final XmlDocument buildDocument() {
		//Get scores
		String xml = "";
		PharoScore[] scores;
		// A null leaderboard array leaves xml empty, so the "---" fallback below is used.
		if ((scores = PharoScreen.getPharoClient().getLeaderboards())!= null) {
			for (int i = 0; i < scores.length; i++) {
				PharoScore s;
				if ((s=scores[i]) != null) {
					xml += "<HIGHSCORE title=\"" + XmlParser.encode(s.getTitle()) + "\">";
					int ss;
					//Make sure it contains score
					if ((ss = s.getCount()) > 0) {
						String[] ranks = s.getRanks();
						String[] nicks = s.getNames();
						String[] scoreTexts = s.getScores();
						
						if (ranks != null && nicks != null && scoreTexts != null) {
							// getCount only decides whether any lines are written. The line count
							// comes from ranks.length, capped at 200: for 250 ranks, 200 lines are
							// written. nicks and scoreTexts are read at the same index, so they
							// must be at least as long.
							if ((ss = ranks.length) > 200)
								ss = 200;
							
							for (int j = 0; j < ss; j++) {
								xml += XmlParser.encode(ranks[j] + ". " + nicks[j] + ": " + scoreTexts[j]) + "|";
							}
						}
					}
					xml += "</HIGHSCORE>";
				} else {
					//Empty high score
					xml += "<HIGHSCORE title=\"***\">No scores found.</HIGHSCORE>";
				}
			}
		}
		if (xml.length() == 0)
			xml = "<HIGHSCORE title=\"---\">No scores found.</HIGHSCORE>";		
		
		return new XmlParser().parse(xml);
	}
}
