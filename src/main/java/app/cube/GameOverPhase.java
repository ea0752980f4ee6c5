package app.cube;

import game.Countdown;
import app.game.engine.screens.AppContext;

import javax.microedition.lcdui.Graphics;

/**
 * Game over phase.
 */
final class GameOverPhase extends Countdown {

	/** The game screen. */
	private final GameScreen owner;

	/**
	 * Creates a new instance of the dispatcher.
	 */
	GameOverPhase(GameScreen screen) {
		this.owner = screen;
	}

	/**
	 * Starts this phase.
	 */
	void enter() {
		setDuration(4000);
		setModal(true);
		owner.startPhase(this);

		owner.endImage = AppContext
				.loadImage("/gameover.png");
		owner.effectImage = AppContext
				.loadImage("/fadeblack.png");
		owner.hideEndImage = true;
		// The count starts at 1 and paint raises it by one per frame up to 3.
		owner.effectCount = 1;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean finish() {
		boolean f = super.finish();
		if (f) {
			// show the game over screen
			AppContext.setNextViewId(AppContext
					.getInt("view.gameover"));
		}

		return f;
	}

	/**
	 * {@inheritDoc}
	 */
	public void paint(Graphics g) {
		// each frame, raise the effect count up to 3
		owner.effectCount++;
		if (owner.effectCount > 3) {
			owner.effectCount = 3;
		}
	}

}
