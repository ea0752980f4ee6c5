package app.game.engine.screens;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import testsupport.App;

/**
 * The leaderboard from the main menu with no scores submitted.
 */
class LeaderboardTest {

    @Test
    void emptyLeaderboardSaysNoScoresFound() {
        App.start();
        // Three DOWN presses from the start of the main view reach the leaderboard row.
        App.keys(App.DOWN, App.DOWN, App.DOWN, App.FIRE);
        App.await("view.tqp.lbimpl");
        assertTrue(App.texts().contains("No scores found."), App.texts().toString());
    }
}
