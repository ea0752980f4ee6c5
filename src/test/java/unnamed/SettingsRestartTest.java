package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import app.game.engine.screens.AppContext;
import testsupport.App;

/**
 * Sound turned off on the settings screen is stored and read back by a new start.
 */
class SettingsRestartTest {

    @Test
    void soundOffIsKeptAcrossARestart() {
        App.start();
        // This depends on the settings entry being four steps down the main menu.
        App.keys(App.DOWN, App.DOWN, App.DOWN, App.DOWN, App.FIRE);
        App.await("view.settings");
        App.keys(App.DOWN, App.FIRE); // "Sound off"
        assertEquals("off", AppContext.getString("sys.sound"));
        AppContext.midlet.initSettings(); // reads app.xml (sound on), then the stored settings
        // The stored value must win over the app.xml default that initSettings reads first.
        assertEquals("off", AppContext.getString("sys.sound"));
    }
}
