// STAND-IN for the online leaderboard/purchase service's action events.
package app.menu.pharo;

public interface PharoEventListener {
	void onStart();

	void onEnd();

	void onCancel();
}
