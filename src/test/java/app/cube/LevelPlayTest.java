/*
 * Drives a seeded 8x8 board through Play to check swaps made by keys, by pointer and by direct
 * selection, the refusal of a swap that lines nothing up, how runs are read, and the score a chain
 * earns. Play.board's pattern has no alike neighbours, so every run comes only from the cells a
 * test overrides or the swap it makes.
 */
package app.cube;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import app.game.engine.screens.AppContext;
import game.Piece;

/**
 * A level's swaps, matches, scoring and refill.
 */
class LevelPlayTest {

    @Test
    void keysSwapARunThatClearsScoresAndRefills() throws Exception {
        // Row 1 reads 0 0 4 0: swapping cells 10 and 11 lines up three left arms.
        GameScreen g = Play.board(8, 0, 9, 0);
        // Row 0's pieces are kept by identity to check the refill: once cells 8 to 10 clear, these
        // three should fall into them while new pieces take cells 0 to 2.
        Piece[] top = { g.pieceAt(0), g.pieceAt(1), g.pieceAt(2) };
        // Down, right, right reaches cell 10, where FIRE selects it; one more right and FIRE picks
        // cell 11, as the pressedIndex check shows.
        Play.key(Canvas.DOWN);
        Play.key(Canvas.RIGHT);
        Play.key(Canvas.RIGHT);
        Play.key(Canvas.FIRE);
        Play.key(Canvas.RIGHT);
        Play.key(Canvas.FIRE);
        assertEquals(11, g.pressedIndex());
        assertEquals(1, g.movesUsed);

        Play.settle(g);
        // Each cleared piece scores 1 times the chain counter: 1 + 2 + 3.
        assertEquals(6, g.getScore());
        // Index 2 of the tail counts kills of type 0, the three cleared left arms.
        assertEquals(3, Play.tail(g)[2]);
        for (int c = 0; c < 3; c++) {
            assertSame(top[c], g.pieceAt(8 + c));
            assertNotSame(top[c], g.pieceAt(c));
        }
        for (int i = 0; i < g.cellCount(); i++) {
            assertFalse(g.pieceAt(i).isRemoved());
            assertTrue(g.pieceAt(i).getType() >= 0 && g.pieceAt(i).getType() < 5);
        }
    }

    @Test
    void pointerDragSwapsAndItsReleaseSelectsNothing() {
        GameScreen g = Play.board(8, 0, 9, 0);
        // Presses on 10 and then 11 make the swap; the release on 11 must select nothing, which
        // the state check after settling looks for.
        point(g, 10, true);
        point(g, 11, true);
        point(g, 11, false);
        assertEquals(1, g.movesUsed);

        Play.settle(g);
        assertEquals(6, g.getScore());
        for (int i = 0; i < g.cellCount(); i++) {
            assertNotEquals(8, g.pieceAt(i).state());
        }
    }

    @Test
    void swapMakingNoLineIsRefused() {
        GameScreen g = Play.board();
        int[] before = Play.types(g);
        // Row 7 holds types 3 and 4 in cells 60 and 61; once swapped, neither meets its own type
        // beside or above it, so the board goes back.
        Play.swap(g, 60, 61);
        Play.tick(Play.deadline());
        assertArrayEquals(before, Play.types(g));
        assertEquals(0, g.movesUsed);
        assertFalse(g.isLocked());
    }

    @Test
    void runsAreTheAlikeNeighboursInALine() {
        GameScreen g = Play.board(0, 4, 1, 4, 2, 4, 11, 3);
        // Cell 3 is type 3, so the run of 4s stops at cell 2; cell 9 is type 3, so cell 1 has no
        // vertical partner, while cell 11 matches cell 3 above it.
        assertArrayEquals(new int[] { 0, 1, 2 }, g.horizontalRun(1));
        assertArrayEquals(new int[] { 1 }, g.verticalRun(1));
        assertArrayEquals(new int[] { 3, 11 }, g.verticalRun(11));
        g.pieceAt(2).setType(5);
        assertArrayEquals(new int[] { 0, 1 }, g.horizontalRun(0));
    }

    @Test
    void aChainThatFormsWhileFallingScoresOnTheSameCounter() {
        // Column 0 gets three bodies; the left arm above falls onto row 3 beside two more.
        GameScreen g = Play.board(8, 3, 16, 3, 32, 3, 25, 0, 26, 0);
        Play.swap(g, 24, 32);
        Play.settle(g);
        // 1 + 2 + 3 for the bodies, then at least 4 + 5 + 6 for the arms.
        assertTrue(g.getScore() >= 21, "score " + g.getScore());
    }

    private static void point(GameScreen g, int cell, boolean down) {
        AppContext.pointerDown = down;
        g.onPointer(g.pieceAt(cell).getX(), g.pieceAt(cell).getY());
    }
}
