import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

// Two players over Bluetooth: two canvases in one JVM, each with its own device on BlueCove's
// emulated stack, each run by its own 80-ms loop as GameThread runs it
public class BluetoothTest {
    private volatile boolean running = true;

    interface Check {
        boolean done();
    }

    @After
    public void stop() {
        running = false;
    }

    private static Object device() throws Exception {
        final Object[] id = new Object[1];
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                try {
                    LocalDevice.getLocalDevice();
                    id[0] = BlueCoveImpl.getThreadBluetoothStackID();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).join();
        return id[0];
    }

    private void loop(final PairsCanvas canvas) {
        new Thread() {
            public void run() {
                Graphics screen = Image.createImage(240, 320).getGraphics();
                while (running) {
                    canvas.update();
                    canvas.paint(screen);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }.start();
    }

    private static void tap(PairsCanvas canvas, int key) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(100);
        canvas.keyReleased(key);
        Thread.sleep(1200);
    }

    private static void await(String what, Check check) throws Exception {
        for (int i = 0; i < 300 && !check.done(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, check.done());
    }

    private static MatchLink session(PairsCanvas canvas) {
        return (MatchLink) Emulator.get(canvas, "session");
    }

    @Test
    public void hostAndGuestPlayOneBoard() throws Exception {
        Emulator.start();
        EmulatorTestsHelper.startInProcessServer();
        Object hostDevice = device(), guestDevice = device();
        Emulator.splash();
        final PairsCanvas host = Emulator.toMenu(new PairsCanvas());
        Emulator.splash();
        final PairsCanvas guest = Emulator.toMenu(new PairsCanvas());
        host.playerName = "HOST";
        guest.playerName = "GUEST";
        Emulator.press(host, Emulator.DOWN);
        Emulator.press(host, Emulator.FIRE);
        assertEquals(2, Resources.gameMode);
        Emulator.press(host, Emulator.UP);
        Emulator.choose(host, 0);
        Emulator.choose(guest, 0);
        Emulator.frames(host, 40);
        Emulator.frames(guest, 40);
        loop(host);
        loop(guest);

        // The host's connecting thread takes the host's device, the guest's the guest's.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(hostDevice);
        tap(host, Emulator.FIRE);
        await("host waits", new Check() {
            public boolean done() {
                return session(host) != null && Emulator.get(session(host), "notifier") != null;
            }
        });
        assertTrue(session(host).host);
        assertEquals(45, session(host).label);
        BlueCoveImpl.setDefaultThreadBluetoothStackID(guestDevice);
        tap(guest, Emulator.DOWN);
        tap(guest, Emulator.FIRE);
        assertEquals(46, session(guest).label);
        await("both synced", new Check() {
            public boolean done() {
                return Emulator.flag(host, "syncedWithRemote") && Emulator.flag(guest, "syncedWithRemote");
            }
        });
        final byte[][][] hostBoard = Emulator.board(host), guestBoard = Emulator.board(guest);
        for (int tile = 0; tile < 36; tile++) {
            assertEquals(hostBoard[tile / 6][tile % 6][0], guestBoard[tile / 6][tile % 6][0]);
        }
        assertEquals("GUEST", Emulator.get(host, "remoteName"));
        assertEquals("HOST", Emulator.get(guest, "remoteName"));

        // The host moves first; its pick is turned on the guest's screen too.
        tap(host, Emulator.FIRE);
        await("pick reaches the guest", new Check() {
            public boolean done() {
                return guestBoard[0][0][1] == 0;
            }
        });

        // Quitting from the in-game menu leaves network play and closes the session.
        for (PairsCanvas canvas : new PairsCanvas[] { host, guest }) {
            tap(canvas, Emulator.OTHER);
            tap(canvas, Emulator.DOWN);
            tap(canvas, Emulator.FIRE);
            assertNull(session(canvas));
        }
        Thread.sleep(1500);
        assertEquals(2, Emulator.state(host));
        assertEquals(2, Emulator.state(guest));

        // A guest that finds no host shows the no-connection text.
        tap(guest, Emulator.FIRE);
        Thread.sleep(2000);
        tap(guest, Emulator.FIRE);
        assertEquals(false, session(guest).host);
        await("no connection", new Check() {
            public boolean done() {
                return session(guest).label == 47;
            }
        });
    }
}
