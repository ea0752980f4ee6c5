/*
 * Plays one scoring swap and hides the screen so the game is saved. It then opens a new screen
 * with resume kept and checks that the saved bytes, board, score, level, moves and kills come back
 * unchanged.
 */
package app.cube;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;

import app.game.engine.screens.AppContext;

/**
 * A hidden game is saved and comes back as it was.
 */
class SaveLoadTest {

    @Test
    void leavingTheGameSavesItAndOpeningItAgainRestoresIt() throws Exception {
        GameScreen g = Play.board(8, 0, 9, 0);
        Play.swap(g, 10, 11);
        Play.settle(g);
        // Set to a level other than the one a new game has, so the restore can be seen.
        g.level = 3;
        Play.screen.onHidden(true);
        assertEquals("true", AppContext.getString("game.resume"));
        byte[] saved = Play.bytes(g);

        GameScreen h = Play.open(true);
        assertNotSame(g, h);
        assertArrayEquals(saved, Play.bytes(h));
        assertArrayEquals(Play.types(g), Play.types(h));
        assertEquals(6, h.getScore());
        assertEquals(3, h.level);
        assertEquals(1, h.movesUsed);
        assertEquals(3, Play.tail(h)[2]);
    }
}
