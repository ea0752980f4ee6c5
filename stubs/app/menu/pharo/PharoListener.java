// STAND-IN for the online leaderboard/purchase service's result callback.
package app.menu.pharo;

public interface PharoListener {
	/** A purchase went through: the product is paid. */
	int RESULT_PAID = 1;
	/** A purchase did not go through: nothing is paid. */
	int RESULT_NOT_PAID = 2;

	void onResult(int code);
}
