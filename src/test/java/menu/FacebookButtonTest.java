package menu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import app.game.engine.screens.AppContext;
import testsupport.App;

/**
 * The hovered facebook button labels the left soft key, which opens its url.
 */
class FacebookButtonTest {

    @Test
    void hoveredButtonLabelsTheLeftKeyWhichOpensTheUrl() {
        App.start();
        List<String> requests = new ArrayList<>();
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        // The proxy records every platformRequest url and passes each call on to the real
        // emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MicroEmulator.class }, (p, m, args) -> {
                    if (m.getName().equals("platformRequest"))
                        requests.add((String) args[0]);
                    return m.invoke(host, args);
                }));
        // Six DOWN presses hover the facebook button.
        App.keys(App.DOWN, App.DOWN, App.DOWN, App.DOWN, App.DOWN, App.DOWN);
        App.texts(); // a paint: the hovered button labels the key as it paints
        assertEquals("Facebook", AppContext.getLeftLabel());
        App.keys(App.SOFT_L);
        assertEquals("[http://www.facebook.com/]", requests.toString());
        // The left key opened the url and not the options menu.
        assertEquals("", AppContext.getRightLabel()); // no options menu opened
    }
}
