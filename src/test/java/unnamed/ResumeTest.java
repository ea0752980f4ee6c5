package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.game.engine.screens.AppContext;
import game.Board;
import testsupport.App;

/**
 * A start that finds a saved game offers to continue it, and continuing restores it.
 */
class ResumeTest {

    @Test
    void startFindingASavedGameOffersContinue() {
        App.start();
        App.keys(App.FIRE);
        App.await("view.game");
        Board left = Board.current;
        // 777 marks the board so the restored score can be told apart from a fresh one.
        left.setScore(777);
        int[] types = types(left);
        App.keys(App.SOFT_R); // Back: the game view hides and saves game_cache
        App.adThenMain();

        // In-process restart: the resume flag as a fresh settings table has it, then the start.
        AppContext.putSetting("game.resume", "", false);
        // initSettings must turn this cleared flag into "true" once game_cache was saved, or the
        // main view offers no Continue.
        AppContext.midlet.initSettings();
        assertEquals("true", AppContext.getString("game.resume"));
        AppContext.showView(AppContext.splashView);
        App.await("view.main");
        assertTrue(App.texts().contains("Continue"));

        // The test relies on FIRE choosing Continue on this main view.
        App.keys(App.FIRE);
        App.await("view.game");
        assertNotSame(left, Board.current);
        assertEquals(777, Board.current.getScore());
        assertArrayEquals(types, types(Board.current));
    }

    /**
     * One piece type per cell index; every cell must hold a piece, or getType fails on null.
     */
    private static int[] types(Board b) {
        int[] t = new int[b.cellCount()];
        for (int i = 0; i < t.length; i++) {
            t[i] = b.pieceAt(i).getType();
        }
        return t;
    }
}
