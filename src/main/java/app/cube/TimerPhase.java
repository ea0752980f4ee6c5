package app.cube;

import game.Countdown;

/**
 * Counting down.
 */
final class TimerPhase extends Countdown {

	int outcome;

	/** The owner grid. */
	private final GameScreen screen;

	/**
	 * Creates a new instance of the dispatcher.
	 */
	TimerPhase(GameScreen screen) {
		this.screen = screen;
	}

	/**
	 * Starts this phase.
	 */
	void enter() {
		setDuration(3000);
		screen.startPhase(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public void update() {
		super.update();

		// Copies the count each tick; -1 marks that the countdown has finished.
		screen.lastOutcome = outcome;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean finish() {
		if (super.finish()) {
			screen.lastOutcome = -1;
			return true;
		}
		return false;
	}
}
