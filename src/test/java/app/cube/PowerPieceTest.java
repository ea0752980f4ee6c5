/*
 * Seeds boards with power pieces or a figure, makes one swap or combine, and checks the score that
 * fires and the cells it clears. Expected scores are 10 times a sum 1 + 2 + ... + k.
 */
package app.cube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Figures leave power pieces; the gun, the saw and the bomb fire where they land.
 */
class PowerPieceTest {

    @Test
    void figureWithBothArmsScores500AndLeavesAGun() {
        // Head 19 over legs 35; swapping 27 and 28 brings the body between, arms 26 and 28 beside.
        GameScreen g = Play.board(19, 4, 27, 2, 28, 3, 35, 1, 26, 0);
        Play.swap(g, 27, 28);
        // No move is counted at the swap itself, checked before any tick runs.
        assertEquals(0, g.movesUsed);
        fire(g);
        assertEquals(500, g.getScore());

        Play.settle(g);
        int guns = 0;
        for (int i = 0; i < g.cellCount(); i++) {
            guns += g.pieceAt(i).getType() == 5 ? 1 : 0;
        }
        assertEquals(1, guns);
    }

    @Test
    void gunClearsEveryPieceOfItsPartnersType() {
        // In the seeded pattern, type 1 appears twice in five rows and once in the other three, so
        // n is 13 and the expected score is 10 * 13 * 14 / 2 = 910.
        GameScreen g = Play.board(0, 5);
        int n = 0;
        for (int i = 0; i < g.cellCount(); i++) {
            n += g.pieceAt(i).getType() == 1 ? 1 : 0;
        }
        Play.swap(g, 0, 1);
        assertEquals(0, g.movesUsed);
        fire(g);
        assertEquals(10 * n * (n + 1) / 2, g.getScore());
        for (int i = 0; i < g.cellCount(); i++) {
            assertTrue(g.pieceAt(i).getType() != 1 || g.pieceAt(i).isRemoved());
        }
        assertTrue(g.pieceAt(1).isRemoved());
    }

    @Test
    void sawKillsThePartItDropsOnAndClearsTheRowAhead() throws Exception {
        GameScreen g = Play.board(0, 6);
        Play.swap(g, 0, 1);
        // The legs at cell 1 are killed and removed before the swap.
        assertTrue(g.pieceAt(1).isRemoved());
        assertEquals(1, Play.tail(g)[0]);
        fire(g);
        assertEquals(10 * (1 + 2 + 3 + 4 + 5 + 6), g.getScore());
        for (int c = 0; c < 8; c++) {
            assertTrue(g.pieceAt(c).isRemoved());
        }
        // Cell 8 starts row 1, which the saw leaves standing.
        assertTrue(!g.pieceAt(8).isRemoved());
    }

    @Test
    void sawThatMeetsABombTurnsAndSlidesDownItsColumn() {
        GameScreen g = Play.board(0, 6, 4, 7);
        game.Piece[] column = new game.Piece[8];
        for (int r = 0; r < 8; r++) {
            column[r] = g.pieceAt(1 + 8 * r);
        }
        Play.swap(g, 0, 1);
        Play.settle(g);
        // Every part of column 1 was cut; the column is refilled with new ones.
        for (int r = 0; r < 8; r++) {
            // Each old column piece must be gone from every cell, and once the board settles, no
            // cell may be left removed.
            for (int i = 0; i < g.cellCount(); i++) {
                assertTrue(g.pieceAt(i) != column[r] && !g.pieceAt(i).isRemoved());
            }
        }
    }

    @Test
    void sawCombinedWithABombFiresTheBombOnce() {
        GameScreen g = Play.board(0, 6, 36, 7);
        g.combine(g.pieceAt(0), g.pieceAt(36));
        assertEquals(10 * (1 + 2 + 3 + 4 + 5 + 6 + 7 + 8), g.getScore());
    }

    @Test
    void bombClearsUpToTwoCellsEachWay() {
        // The bomb swapped out of 27 lands on 28; the hit cells lie up to two away from 28 along
        // row 3 and column 4, while cells 31 and 4, three away, stay.
        GameScreen g = Play.board(27, 7);
        Play.swap(g, 27, 28);
        fire(g);
        assertEquals(10 * (1 + 2 + 3 + 4 + 5 + 6 + 7 + 8), g.getScore());
        int[] hit = { 12, 20, 26, 27, 28, 29, 30, 36, 44 };
        for (int j = 0; j < hit.length; j++) {
            assertTrue(g.pieceAt(hit[j]).isRemoved());
        }
        assertTrue(!g.pieceAt(31).isRemoved() && !g.pieceAt(4).isRemoved());
    }

    /** Ticks until the swapped piece has fired and scored. */
    private static void fire(GameScreen g) {
        long end = Play.deadline();
        // Relies on the score starting at 0: the first tick that scores ends the loop, before the
        // board settles.
        while (g.getScore() == 0) {
            Play.tick(end);
        }
    }
}
