package app.game.engine.view;

/**
 * Hears how far a data request has come.
 */
public interface DataCallback {
	/**
	 * Progress in percent.
	 */
	void setProgress(int percent);
}
