import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

// Test helper: the MicroEmulator host without a display, and the frame, key and field access
// that GameThread and a player would use
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OTHER = 48;
    private static Common common;

    static synchronized void start() throws Exception {
        if (common != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context);
        DeviceImpl device = DeviceImpl.create(context, Emulator.class.getClassLoader(), "org/microemu/device/resizable/device.xml", J2SEDevice.class);
        common.setDevice(device);
        ((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        common.setRecordStoreManager(new MemoryRecordStoreManager());
    }

    private static Graphics screen;

    // One 80-ms frame of GameThread: update, then paint
    static void frame(PairsCanvas canvas) {
        if (screen == null) {
            screen = Image.createImage(240, 320).getGraphics();
        }
        canvas.update();
        canvas.paint(screen);
    }

    static void frames(PairsCanvas canvas, int count) {
        for (int i = 0; i < count; i++) {
            frame(canvas);
        }
    }

    // Frames until the fade between two screens is over
    static void settle(PairsCanvas canvas) {
        for (int i = 0; i < 200 && (Boolean) get(canvas, "fading"); i++) {
            frame(canvas);
        }
        frames(canvas, 12);
    }

    // A key held for a few frames, as a player presses it
    static void press(PairsCanvas canvas, int key) {
        canvas.keyPressed(key);
        frames(canvas, 3);
        canvas.keyReleased(key);
        frames(canvas, 12);
    }

    static Object get(Object target, String name) {
        try {
            Field field = PairsCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field field = PairsCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object target, String name) {
        try {
            Method method = PairsCanvas.class.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int state(PairsCanvas canvas) {
        return ((Byte) get(canvas, "state")).intValue();
    }
}
