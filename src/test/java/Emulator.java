import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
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

import static org.junit.Assert.assertEquals;

// Test helper: MicroEmulator without a display, and the frames, keys and state reads that
// GameThread and a player would give the game
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OTHER = 48;
    private static Common common;
    private static Graphics screen;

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
        // The MIDlet attributes come from the JAD, as with the start command's --propertiesjad.
        common = new Common(context) {
            {
                jad.read(new FileInputStream("Pairs.jad"));
            }
        };
        DeviceImpl device = DeviceImpl.create(context, Emulator.class.getClassLoader(), "org/microemu/device/resizable/device.xml", J2SEDevice.class);
        common.setDevice(device);
        ((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        // Images and texts load through the current MIDlet's class.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDletBridge.setCurrentMIDlet(new Pairs());
        screen = Image.createImage(240, 320).getGraphics();
    }

    // The splash as a new start has it: the loading of an earlier canvas in this JVM dropped it
    static void splash() throws Exception {
        if (Resources.splash == null) {
            Resources.splash = Image.createImage("/m.png");
        }
    }

    // Pairs started by the host; its 80-ms loop is stopped so that the test gives the frames
    static Pairs midlet() throws Exception {
        splash();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        Pairs pairs = new Pairs();
        MIDletBridge.setCurrentMIDlet(pairs);
        pairs.startApp();
        ((GameThread) get(pairs, "game")).stop();
        Thread.sleep(200);
        return pairs;
    }

    static void clearRecords() throws Exception {
        try {
            RecordStore.deleteRecordStore("Pairs");
        } catch (Exception e) {
            // none yet
        }
    }

    // One frame of GameThread: update, then paint
    static void frame(PairsCanvas canvas) {
        canvas.update();
        canvas.paint(screen);
    }

    static void frames(PairsCanvas canvas, int count) {
        for (int i = 0; i < count; i++) {
            frame(canvas);
        }
    }

    // Frames until the fade between two screens is over and the panel is open
    static void settle(PairsCanvas canvas) {
        for (int i = 0; i < 100 && (Boolean) get(canvas, "fading"); i++) {
            frame(canvas);
        }
        frames(canvas, 30);
    }

    // A key held for a few frames, as a player presses it
    static void press(PairsCanvas canvas, int key) {
        canvas.keyPressed(key);
        frames(canvas, 3);
        canvas.keyReleased(key);
        frames(canvas, 14);
    }

    static void press(PairsCanvas canvas, int key, int times) {
        for (int i = 0; i < times; i++) {
            press(canvas, key);
        }
    }

    // From the first frames to the main menu: language, music question, and the name entry
    // when the name is the default one
    static PairsCanvas toMenu(PairsCanvas canvas) {
        for (int i = 0; i < 600 && step(canvas) < 4; i++) {
            frame(canvas);
        }
        settle(canvas);
        assertEquals("language choice", 4, step(canvas));
        press(canvas, FIRE);
        settle(canvas);
        assertEquals("music question", 5, step(canvas));
        press(canvas, FIRE);
        settle(canvas);
        if (state(canvas) == 11) {
            assertEquals("name entry", 6, step(canvas));
            press(canvas, DOWN);
            press(canvas, FIRE);
            settle(canvas);
        }
        assertEquals("main menu", 2, state(canvas));
        return canvas;
    }

    // Main menu row, then fire
    static void choose(PairsCanvas canvas, int row) {
        press(canvas, DOWN, row);
        press(canvas, FIRE);
        settle(canvas);
    }

    // The player on turn at this device is free to pick
    static boolean ready(PairsCanvas canvas) {
        return (state(canvas) == 0 || state(canvas) == 7) && !flag(canvas, "fading")
            && (state(canvas) == 7 || flag(canvas, "player1Turn") == flag(canvas, "localIsPlayer1"))
            && !flag(canvas, "tileOpening") && !flag(canvas, "tileClosing") && !flag(canvas, "matched")
            && !flag(canvas, "turnSwitching") && integer(canvas, "pickCount") == 0
            && integer(canvas, "slideDirX") == 0 && integer(canvas, "slideDirY") == 0;
    }

    // Two covered tiles: a pair (same true), or a miss
    static int[] tiles(byte[][][] board, boolean same) {
        for (int a = 0; a < 36; a++) {
            for (int b = a + 1; b < 36; b++) {
                if (board[a / 6][a % 6][1] == 1 && board[b / 6][b % 6][1] == 1 && (board[a / 6][a % 6][0] == board[b / 6][b % 6][0]) == same) {
                    return new int[] { a, b };
                }
            }
        }
        throw new AssertionError("no such tiles");
    }

    static byte[][][] board(PairsCanvas canvas) {
        return (byte[][][]) get(canvas, "board");
    }

    // The cursor moved onto the tile with the direction keys, then fire
    static void pick(PairsCanvas canvas, int tile) {
        for (int i = 0; i < 40 && (integer(canvas, "cellX") != tile / 6 || integer(canvas, "cellY") != tile % 6); i++) {
            int x = integer(canvas, "cellX"), y = integer(canvas, "cellY");
            int key = x < tile / 6 ? RIGHT : x > tile / 6 ? LEFT : y < tile % 6 ? DOWN : UP;
            canvas.keyPressed(key);
            frame(canvas);
            canvas.keyReleased(key);
            for (int j = 0; j < 20 && (integer(canvas, "slideDirX") != 0 || integer(canvas, "slideDirY") != 0); j++) {
                frame(canvas);
            }
            frame(canvas);
        }
        canvas.keyPressed(FIRE);
        frame(canvas);
        canvas.keyReleased(FIRE);
        for (int i = 0; i < 30 && (flag(canvas, "tileOpening") || flag(canvas, "tileClosing")); i++) {
            frame(canvas);
        }
    }

    static Object get(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object target, String name) {
        try {
            Method method = target.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Exception e) {
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
    }

    static int state(PairsCanvas canvas) {
        return ((Byte) get(canvas, "state")).intValue();
    }

    static int step(PairsCanvas canvas) {
        return ((Byte) get(canvas, "initStep")).intValue();
    }

    static int integer(PairsCanvas canvas, String name) {
        return ((Number) get(canvas, name)).intValue();
    }

    static boolean flag(PairsCanvas canvas, String name) {
        return ((Boolean) get(canvas, name)).booleanValue();
    }
}
