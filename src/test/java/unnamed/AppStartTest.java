package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import app.game.engine.screens.AppContext;
import game.Board;
import testsupport.App;

/**
 * The app starts to its main view, the options menu opens, Play shows the 8x8 board.
 */
class AppStartTest {

    @Test
    void startsToMainAndPlayShowsTheBoard() {
        App.start();
        // The splash view is the start view.
        assertEquals(AppContext.findView("view.lc.start"), AppContext.splashView);
        App.keys(App.SOFT_L);
        assertEquals("Cancel", AppContext.getRightLabel());
        // SOFT_R cancels the options menu, then FIRE on the first row opens the game.
        App.keys(App.SOFT_R, App.FIRE);
        App.await("view.game");
        assertEquals(64, Board.current.cellCount());
    }
}
