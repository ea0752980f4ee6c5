package app.game.engine.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.xml.parser.XmlParser;
import testsupport.App;

/**
 * The options menu opens, moves, selects and cancels, restoring the soft keys; a row for
 * a soft key is shown with the others.
 */
class OptionsMenuTest {

    @Test
    void menuOpensMovesSelectsAndCancels() {
        App.start();
        App.keys(App.SOFT_L);
        // While the menu is open, the left label is empty and the right one is Cancel.
        assertTrue(App.texts().contains("Main menu"));
        assertEquals("", AppContext.getLeftLabel());
        assertEquals("Cancel", AppContext.getRightLabel());
        App.keys(App.DOWN);
        // One DOWN hovers row 1, "Sound off".
        assertEquals(1, AppContext.getInt("sys.menu.hover"));
        App.keys(App.FIRE); // "Sound off"
        assertEquals("off", AppContext.getString("sys.sound"));
        assertClosed();

        // SOFT_R cancels, so the hovered row is not applied.
        App.keys(App.SOFT_L, App.DOWN, App.SOFT_R);
        assertEquals("off", AppContext.getString("sys.sound"));
        assertClosed();
    }

    @Test
    void aRowForTheRightSoftKeyGetsRoomInTheMenu() {
        App.start();
        App.keys(App.SOFT_L); // the app's menu is open, so no view puts its labels back
        MenuView menu = new MenuView();
        // An item of type "right" stands for the right soft key, and its row shows that key's
        // label.
        menu.setItems(new XmlParser().parse("<menu><item text=\"Main menu\"/><item type=\"right\"/></menu>").getChild(0));
        menu.show();
        assertEquals("[Main menu, Cancel]", App.texts(menu.getListener()).toString());
        // The menu is hidden so the soft keys are put back.
        menu.hide();
    }

    private static void assertClosed() {
        assertFalse(App.texts().contains("Main menu"));
        assertEquals("Options", AppContext.getLeftLabel());
        assertEquals("", AppContext.getRightLabel());
    }
}
