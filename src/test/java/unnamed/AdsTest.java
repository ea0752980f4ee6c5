package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import testsupport.App;

/**
 * Leaving the game for the main view shows an ad first.
 */
class AdsTest {

    @Test
    void leavingTheGameShowsTheAdThenMain() {
        App.start();
        App.keys(App.FIRE);
        App.await("view.game");
        // SOFT_R in the game view leaves for main, and the ad view comes first.
        App.keys(App.SOFT_R);
        App.await("view.ad");
        assertTrue(App.texts().contains("Advertisement"));
        // SOFT_L on the ad continues to main.
        App.keys(App.SOFT_L);
        App.await("view.main");
    }
}
