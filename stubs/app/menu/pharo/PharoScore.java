// STAND-IN for one leaderboard of the online leaderboard service.
package app.menu.pharo;

public final class PharoScore {
	private final String title;
	private final String[] ranks, names, scores;

	PharoScore(String title, String[] ranks, String[] names, String[] scores) {
		this.title = title;
		this.ranks = ranks;
		this.names = names;
		this.scores = scores;
	}

	public String getTitle() {
		return title;
	}

	public int getCount() {
		return ranks.length;
	}

	public String[] getRanks() {
		return ranks;
	}

	public String[] getNames() {
		return names;
	}

	public String[] getScores() {
		return scores;
	}
}
