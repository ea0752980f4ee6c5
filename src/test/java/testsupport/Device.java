/*
 * Builds a MicroEmulator device once per JVM, with a display that draws nowhere, J2SE input and
 * fonts, resources read from the test classpath and record stores in memory. Play.open calls setUp
 * before each screen it opens, so only the first call does the work.
 */
package testsupport;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * A MicroEmulator device with no window and record stores in memory, for tests.
 */
public class Device {

    private static boolean ready;

    /**
     * Sets the device up once; later calls do nothing.
     */
    public static synchronized void setUp() {
        // The flag is set only after every step succeeds, so a failed setup is tried again on the
        // next call; synchronized stops two threads from building the device at once.
        if (ready) {
            return;
        }
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            // The device display is given the context itself, whose getters hand back these same
            // instances on every call.
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return Device.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // Every platform request is reported as not handled.
                return false;
            }
        };
        try {
            DeviceFactory.setDevice(DeviceImpl.create(ctx, Device.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (Exception e) {
            // A device that fails to load is rethrown unchecked, so the calling test fails with
            // the cause.
            throw new IllegalStateException(e);
        }
        new Common(ctx).setRecordStoreManager(new MemoryRecordStoreManager());
        ready = true;
    }
}
