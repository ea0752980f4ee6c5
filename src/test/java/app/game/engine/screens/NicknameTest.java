/*
 * Walks the main menu to the nickname box. It checks that OK on an empty box keeps the box shown,
 * that BACK discards typed text and goes through the ad to main, and that OK with text stores it
 * in both the setting and the settings record.
 */
package app.game.engine.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.Test;

import testsupport.App;

/**
 * The nickname screen: OK on empty stays, Cancel leaves, OK with text stores it.
 */
class NicknameTest {

    @Test
    void okStoresTheNicknameEmptyStaysCancelLeaves() throws Exception {
        App.start();
        App.keys(App.DOWN, App.DOWN, App.FIRE);
        App.await("view.nickname");
        TextBox box = (TextBox) App.display().getCurrent();
        App.command(Command.OK);
        App.await("view.nickname");
        assertTrue(box.isShown());
        box.setString("zed");
        App.command(Command.BACK);
        App.adThenMain();
        assertEquals("", AppContext.getString("hs.nickname"));

        App.keys(App.DOWN, App.DOWN, App.FIRE);
        App.await("view.nickname");
        ((TextBox) App.display().getCurrent()).setString("zed");
        App.command(Command.OK);
        App.adThenMain();
        assertEquals("zed", AppContext.getString("hs.nickname"));
        // Record 1 of the settings store begins with the nickname written as a UTF string.
        byte[] rec = AppContext.readBytes(AppContext.storeName + "_settings", 1);
        assertEquals("zed", new DataInputStream(new ByteArrayInputStream(rec)).readUTF());
    }
}
