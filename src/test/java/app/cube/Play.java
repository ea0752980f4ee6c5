package app.cube;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.engine.screens.AppContext;
import game.Board;
import game.ScoreBoard;
import testsupport.Device;
import unnamed.MIDletEntry;

/**
 * Opens the game view's screen as the app does and drives it tick by tick.
 */
final class Play {

    static ScoreBoard screen;

    private static Graphics gfx;

    /**
     * Opens a ScoreBoard on a new game (or the saved one) and returns its board.
     */
    static GameScreen open(boolean resume) {
        Device.setUp();
        // This setup runs only on the first open in a JVM. Later opens reuse the MIDlet, its
        // settings and the graphics.
        if (AppContext.midlet == null) {
            AppContext.screenWidth = 360;
            AppContext.screenHeight = 640;
            AppContext.midlet = new MIDletEntry();
            AppContext.midlet.initSettings();
            AppContext.putSetting("sys.sound", "off", false);
            AppContext.putSetting("sys.vibration", "off", false);
            gfx = Image.createImage(360, 640).getGraphics();
        }
        if (!resume) {
            // An empty resume flag makes onOpen start a new game instead of loading the saved one.
            AppContext.putSetting("game.resume", "", false);
        }
        screen = new ScoreBoard();
        screen.setBounds(0, 0, 360, 640);
        screen.onOpen(0, 0, null, true);
        // The board the screen opened is reached through Board.current.
        return (GameScreen) Board.current;
    }

    /**
     * A new game whose board has no two alike side by side: type (column + 2 * row) % 5.
     */
    static GameScreen board(int... cellTypes) {
        GameScreen g = open(false);
        // Neighbours in a row differ in type by 1, and neighbours in a column differ by 2 mod 5.
        // Example: cell 10 is column 2, row 1, so (2 + 2) % 5 = 4.
        for (int i = 0; i < 64; i++) {
            g.pieceAt(i).setType((i % 8 + 2 * (i / 8)) % 5);
        }
        // Arguments come in pairs of cell index and type. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < cellTypes.length; i += 2) {
            g.pieceAt(cellTypes[i]).setType(cellTypes[i + 1]);
        }
        return g;
    }

    /** Selects one cell, then the other: the player's swap. */
    static void swap(GameScreen g, int a, int b) {
        g.onPress(g.pieceAt(a), false);
        g.onPress(g.pieceAt(b), false);
    }

    static void key(int action) {
        screen.onKeyPressed(0, action);
        screen.onKeyReleased(0, action);
    }

    static long deadline() {
        return System.currentTimeMillis() + 20000;
    }

    /** One tick of the loop: the action, then a paint. */
    static void tick(long end) {
        // Loops that wait on game state share one deadline, so a stuck state fails instead of
        // hanging.
        assertTrue(System.currentTimeMillis() < end, "timed out");
        screen.onAction();
        screen.paint(gfx);
        // The short pause lets time-based steps move on between ticks.
        AppContext.delay(5);
    }

    /** Ticks until the board is free again. */
    static void settle(GameScreen g) {
        long end = deadline();
        // The loop always ticks at least once, even if the board is not locked yet.
        do {
            tick(end);
        } while (g.isLocked());
    }

    static int[] types(GameScreen g) {
        int[] t = new int[g.cellCount()];
        for (int i = 0; i < t.length; i++) {
            t[i] = g.pieceAt(i).getType();
        }
        return t;
    }

    static byte[] bytes(GameScreen g) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        g.save(new DataOutputStream(out));
        return out.toByteArray();
    }

    /**
     * The last six ints of the saved game: kills of types 1, 4, 0, 2, 3, then the kill target.
     */
    static int[] tail(GameScreen g) throws IOException {
        byte[] b = bytes(g);
        // Six ints of 4 bytes each are the last 24 bytes of the save.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b, b.length - 24, 24));
        int[] t = new int[6];
        for (int i = 0; i < 6; i++) {
            t[i] = in.readInt();
        }
        return t;
    }
}
