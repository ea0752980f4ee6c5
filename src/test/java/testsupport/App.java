package testsupport;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

import app.game.engine.screens.AppContext;
import app.game.engine.screens.Screen;

/**
 * The whole MIDlet started headless in the test's JVM, driven by keys and commands.
 */
public final class App {
    /**
     * These are raw key codes as the emulated device sends them, not Canvas game actions.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    private App() {
    }

    /** Starts the app and waits for its main view. */
    public static void start() {
        // With the system class loader the app runs on the test's own classes, so statics such as
        // AppContext are shared with the tests.
        Headless.main(new String[] { "--usesystemclassloader", "unnamed.MIDletEntry" });
        await("view.main");
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases each key, letting the loop run a few ticks after each. */
    public static void keys(int... codes) {
        for (int code : codes) {
            display().keyPressed(code);
            display().keyReleased(code);
            // The pause gives the app's loop time to handle each key before the next one.
            AppContext.delay(200);
        }
    }

    /** Fires the current screen's command of that type (Command.OK, Command.BACK). */
    public static void command(int type) {
        for (Object o : display().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) o).getCommand();
            if (c.getCommandType() == type) {
                display().commandAction(c, display().getCurrent());
                // The pause lets the app act on the command before the test goes on.
                AppContext.delay(200);
                return;
            }
        }
        // A screen with no command of that type fails the test.
        fail("no command of type " + type);
    }

    /** The strings one paint of the current screen draws. */
    public static List<String> texts() {
        return texts(null);
    }

    /** The strings one paint of that screen (null: the current screen) draws. */
    public static List<String> texts(Screen screen) {
        final List<String> out = new ArrayList<String>();
        // The paint goes to an offscreen image the size of the app's screen.
        J2SEMutableImage img = new J2SEMutableImage(AppContext.screenWidth, AppContext.screenHeight);
        Graphics2D g = (Graphics2D) ((BufferedImage) img.getImage()).getGraphics();
        g.setClip(0, 0, img.getWidth(), img.getHeight());
        // Each drawn string is recorded and still drawn.
        J2SEDisplayGraphics graphics = new J2SEDisplayGraphics(g, img) {
            public void drawString(String s, int x, int y, int anchor) {
                out.add(s);
                super.drawString(s, x, y, anchor);
            }
        };
        if (screen == null) {
            display().paint(graphics);
        } else {
            screen.paint(graphics);
        }
        return out;
    }

    /** Waits until the named view is shown and no switch is pending. */
    public static void await(String view) {
        // The check polls every 20 ms for up to 15 seconds.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; AppContext.delay(20)) {
            if (AppContext.isReady() && AppContext.getNextView().length() == 0
                    && AppContext.getActiveViewId() == AppContext.findView(view)) {
                // The extra pause lets the shown view run before the test acts on it.
                AppContext.delay(100);
                return;
            }
        }
        fail("not shown: " + view + ", active view " + AppContext.getActiveViewId());
    }

    /** Goes on to main the way the app joins it: the ad view first, then Continue. */
    public static void adThenMain() {
        await("view.ad");
        keys(SOFT_L);
        await("view.main");
    }
}
