/*
 * Relays Pharo client callbacks to the current PharoScreen, doing nothing when no instance is
 * registered. onStart and onEnd toggle its running flag. onEnd also reloads leaderboard data for
 * action 0 and shows the done view. Result codes are passed on, and cancel goes to AppContext.
 */
package app.game.engine.screens;

import app.game.engine.view.TqpLeaderboard;
import app.menu.pharo.PharoEventListener;
import app.menu.pharo.PharoListener;

final class PharoCallbacks implements PharoListener, PharoEventListener {

	/**
	 * Constructor.
	 */
	PharoCallbacks(PharoScreen screen) {
	}

	/**
	 * Posted result to PharoScreen
	 */
	public void onResult(int code) {
		if (PharoScreen.getInstance() != null) {
			PharoScreen.getInstance().handleResult(code);
		}
	}
	
	/**
	 * On end
	 */
	public void onEnd() {
		if (PharoScreen.getInstance() != null) {
			PharoScreen p = PharoScreen.getInstance();
			//The screen is not running
			p.running = false;
			
			// Action 0 is the leaderboard command set by PharoScreen.createScreen.
			if (p.actionType == 0) {
				//Nahrat aktivni scoreboard data
				TqpLeaderboard.load("tqp.lb", null);
				TqpLeaderboard.refresh();
			}
			
			AppContext.showView(p.doneViewId, true);
		}
		
	}

	/**
	 * On start.
	 */
	public void onStart() {
		if (PharoScreen.getInstance() != null) {
			PharoScreen p = PharoScreen.getInstance();
			p.running = true;
		}		
	}

	/**
	 * Cancel handler
	 */
	public void onCancel() {
		AppContext.handleCancel();
	}
}
