/*
 * Checks that LEFT, RIGHT and FIRE step input.pack only once the selector is hovered, and that the
 * value wraps from 4 to 1 and back.
 */
package menu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import app.game.engine.screens.AppContext;
import testsupport.App;

/**
 * The hovered group selector steps input.pack through 1-4, wrapping both ways.
 */
class GroupSelectorTest {

    @Test
    void leftRightFireStepThePackWhileHovered() {
        App.start();
        App.keys(App.RIGHT);
        assertEquals("1", AppContext.getString("input.pack")); // not hovered yet
        // DOWN hovers the selector; then RIGHT, RIGHT and FIRE step the pack from 1 to 2, 3 and 4.
        App.keys(App.DOWN, App.RIGHT, App.RIGHT, App.FIRE);
        assertEquals("4", AppContext.getString("input.pack"));
        App.keys(App.RIGHT);
        assertEquals("1", AppContext.getString("input.pack"));
        App.keys(App.LEFT);
        assertEquals("4", AppContext.getString("input.pack"));
    }
}
