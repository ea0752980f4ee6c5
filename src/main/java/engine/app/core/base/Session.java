package engine.app.core.base;

import app.game.engine.screens.AppContext;

/**
 * The play session.
 */
public final class Session {

    /**
     * Never instantiated; finish is called statically.
     */
    private Session() {
    }

    /**
     * Ends the play session: stores the settings that the game's end changed.
     */
    public static void finish() {
        AppContext.flushSettings();
    }
}
