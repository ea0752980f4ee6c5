package app.cube;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.game.engine.screens.AppContext;

/**
 * A level's end leads to the next level; used-up moves end the game.
 */
class LevelEndTest {

    @Test
    void meetingEveryTargetStartsTheNextLevelEvenWhenTicksComeLate() throws Exception {
        GameScreen g = Play.board();
        // Row 0 holds one piece of each type; five kills of each meet level 1's target.
        for (int k = 0; k < 5; k++) {
            for (int t = 0; t < 5; t++) {
                g.onEvent(1, g.pieceAt(t));
            }
        }
        long end = Play.deadline();
        // The first tick starts the level's end; the next comes after its whole countdown.
        Play.tick(end);
        // A tick that comes after the countdown has fully run must still start the next level.
        AppContext.delay(5000);
        // Every tick checks the one deadline, so a level that never ends fails as "timed out" and
        // does not hang.
        while (g.level == 1) {
            Play.tick(end);
        }
        // Each of the 15 unused moves became 20 points.
        assertEquals(300, g.getScore());
        assertEquals(0, g.movesUsed);
        // Each type's kill count starts over at zero, and the kill target for level 2 is 10.
        assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 10 }, Play.tail(g));
    }

    @Test
    void usingUpTheMovesEndsTheGame() {
        GameScreen g = Play.board();
        g.saveGame();
        AppContext.putSetting("game.resume", "true", false);
        // With no moves left, the next tick ends the game.
        g.movesUsed = g.maxMoves;
        Play.tick(Play.deadline());
        // The game's end clears the resume flag, sets game.no-resume and deletes the saved record.
        assertEquals("", AppContext.getString("game.resume"));
        assertEquals("true", AppContext.getString("game.no-resume"));
        assertNull(AppContext.readBytes("game_cache", 1));
        assertTrue(g.isLocked());
        // A tick after the game has ended must still run without throwing.
        Play.tick(Play.deadline());
    }
}
