package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import app.game.engine.screens.AppContext;
import app.menu.pharo.PharoClient;
import testsupport.App;

/**
 * The ads-off purchase grants nothing unpaid; paid, it sets sys.adsoff and saves.
 */
class PurchaseTest {

    @Test
    void unpaidGrantsNothingPaidTurnsAdsOff() {
        App.start();
        buy();
        assertEquals("", AppContext.getString("sys.adsoff"));
        // Unpaid, nothing is written to the inventory store.
        assertNull(AppContext.readBytes("sys_lc_inventory", 1));

        // This switch is static and stays set for the rest of the JVM.
        PharoClient.setPaidForTests(true);
        buy();
        assertEquals("true", AppContext.getString("sys.adsoff"));
        assertNotNull(AppContext.readBytes("sys_lc_inventory", 1));
    }

    /** The main menu's "Remove ads" row; the purchase returns to main. */
    private static void buy() {
        // Five DOWN presses reach the "Remove ads" row.
        App.keys(App.DOWN, App.DOWN, App.DOWN, App.DOWN, App.DOWN, App.FIRE);
        App.await("view.main");
    }
}
