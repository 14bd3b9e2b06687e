/*
 * Plays one game between two PairsCanvas instances over BlueCove's in-process emulated Bluetooth
 * stack. Each canvas gets its own device ID and a background loop that calls update and paint
 * every 20 ms. The test drives both sides only through key taps and reflection reads via Emulator,
 * and await polls each expected state until it holds or about 30 seconds pass. connect sets the
 * default stack ID just before each side's fire, so the connecting thread that tap starts binds to
 * that side's device. The host goes first, and the guest searches only once the host's notifier is
 * open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
// emulated stack, each run by its own loop as GameThread runs it
public class BluetoothTest {
    /**
     * Volatile because the loop threads read it while the JUnit thread clears it in stop; without
     * it a loop might never see the change.
     */
    private volatile boolean running = true;
    /**
     * Stack IDs from BlueCoveImpl.getThreadBluetoothStackID, kept as Object and passed back to
     * setDefaultThreadBluetoothStackID before each side connects.
     */
    private Object hostDevice, guestDevice;
    private PairsCanvas host, guest;

    /**
     * Polled repeatedly by await, up to 601 times, so it must only read state and never change it.
     */
    interface Check {
        boolean done();
    }

    /**
     * JUnit runs this after every test, failed ones included, so both frame threads end instead of
     * outliving the test.
     */
    @After
    public void stop() {
        running = false;
    }

    /**
     * Starts a fresh emulated stack on its own thread, initialises the local device there so the
     * stack gets an ID, joins that thread and returns the ID. The one-element array carries the
     * value out of the anonymous Runnable; if getLocalDevice throws, that thread dies and null is
     * returned.
     */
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
                // Each loop paints into its own off-screen 240x320 image, so the two threads never
                // share a Graphics.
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

    /**
     * The 60 ms gaps give the 20 ms loop about three frames with the key held and three after
     * release, so the canvas sees a full press.
     */
    private static void tap(PairsCanvas canvas, int key) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(60);
        canvas.keyReleased(key);
        Thread.sleep(60);
    }

    /**
     * 600 polls 50 ms apart give about 30 seconds; the final assert re-checks once more so the
     * failure message names what was awaited.
     */
    private static void await(String what, Check check) throws Exception {
        for (int i = 0; i < 600 && !check.done(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, check.done());
    }

    /**
     * Null while no network session exists, as the checks after quitting expect.
     */
    private static MatchLink session(PairsCanvas canvas) {
        return (MatchLink) Emulator.get(canvas, "session");
    }

    // The cursor moved onto the tile, then fire, on this device's own turn
    private static void pick(final PairsCanvas canvas, int tile) throws Exception {
        Check still = new Check() {
            public boolean done() {
                return Emulator.integer(canvas, "slideDirX") == 0 && Emulator.integer(canvas, "slideDirY") == 0;
            }
        };
        // Tile t lies at column t/6, row t%6; tile 8 is cellX 1, cellY 2. Each tap moves one cell,
        // columns first, and the cell is read again only after the slide has stopped.
        while (Emulator.integer(canvas, "cellX") != tile / 6 || Emulator.integer(canvas, "cellY") != tile % 6) {
            int x = Emulator.integer(canvas, "cellX"), y = Emulator.integer(canvas, "cellY");
            tap(canvas, x < tile / 6 ? Emulator.RIGHT : x > tile / 6 ? Emulator.LEFT : y < tile % 6 ? Emulator.DOWN : Emulator.UP);
            await("cursor at rest", still);
            Thread.sleep(60);
        }
        // Fire turns the tile; the pick counts as done once neither the opening nor the closing
        // animation is running.
        tap(canvas, Emulator.FIRE);
        await("tile turned", new Check() {
            public boolean done() {
                return !Emulator.flag(canvas, "tileOpening") && !Emulator.flag(canvas, "tileClosing");
            }
        });
    }

    /**
     * Waits until this device is on turn, meaning player1Turn matches localIsPlayer1 and
     * Emulator.ready holds. It then picks a pair when same is true and a miss otherwise, from this
     * side's own board copy.
     */
    private void play(final PairsCanvas canvas, boolean same) throws Exception {
        await("on turn", new Check() {
            public boolean done() {
                return Emulator.flag(canvas, "player1Turn") == Emulator.flag(canvas, "localIsPlayer1") && Emulator.ready(canvas);
            }
        });
        // Emulator.tiles only takes tiles whose cover flag is 1, so an uncovered tile is never
        // picked again.
        int[] tiles = Emulator.tiles(Emulator.board(canvas), same);
        pick(canvas, tiles[0]);
        pick(canvas, tiles[1]);
    }

    // Both start a game; the host offers it (network panel row 0), the guest joins it (row 1)
    private void connect(boolean chooseJoin) throws Exception {
        for (PairsCanvas canvas : new PairsCanvas[] { host, guest }) {
            tap(canvas, Emulator.FIRE);
        }
        // Lets both screens finish their transitions before the network panel is used.
        Thread.sleep(3500);
        // Each side's connecting thread takes that side's device.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(hostDevice);
        tap(host, Emulator.FIRE);
        // A non-null notifier means Connector.open returned and the host is about to block in
        // acceptAndOpen, so the guest's search can find the service.
        await("host waits", new Check() {
            public boolean done() {
                return session(host) != null && Emulator.get(session(host), "notifier") != null;
            }
        });
        assertTrue(session(host).host);
        // 45 is the label a hosting MatchLink sets in its constructor.
        assertEquals(45, session(host).label);
        BlueCoveImpl.setDefaultThreadBluetoothStackID(guestDevice);
        // In the second game fire alone makes the guest join, as the assertions after it check, so
        // DOWN is only tapped the first time.
        if (chooseJoin) {
            tap(guest, Emulator.DOWN);
            Thread.sleep(1000);
        }
        tap(guest, Emulator.FIRE);
        // The session must already exist right after the tap, and label 46 shows the guest is
        // still searching.
        assertFalse(session(guest).host);
        assertEquals(46, session(guest).label);
        // Both syncedWithRemote flags must hold before the board and names are compared.
        await("both synced", new Check() {
            public boolean done() {
                return Emulator.flag(host, "syncedWithRemote") && Emulator.flag(guest, "syncedWithRemote");
            }
        });
    }

    @Test
    public void hostAndGuestPlayOneBoard() throws Exception {
        Emulator.start();
        // Both devices come from the same in-process server, which is what lets the guest's search
        // reach the host.
        EmulatorTestsHelper.startInProcessServer();
        hostDevice = device();
        guestDevice = device();
        Emulator.splash();
        host = Emulator.toMenu(new PairsCanvas());
        Emulator.splash();
        guest = Emulator.toMenu(new PairsCanvas());
        // Set after the menu and before connecting, so these are the names the two sides exchange.
        host.playerName = "HOST";
        guest.playerName = "GUEST";
        // DOWN then FIRE on the main menu switches gameMode to 2; UP returns to the top row, where
        // connect's first FIRE starts the game.
        Emulator.press(host, Emulator.DOWN);
        Emulator.press(host, Emulator.FIRE);
        assertEquals(2, Resources.gameMode);
        Emulator.press(host, Emulator.UP);
        loop(host);
        loop(guest);

        connect(true);
        // Layer 0 of each cell holds the face, so equal faces on all 36 tiles show that both sides
        // play the same deal.
        final byte[][][] hostBoard = Emulator.board(host), guestBoard = Emulator.board(guest);
        for (int tile = 0; tile < 36; tile++) {
            assertEquals(hostBoard[tile / 6][tile % 6][0], guestBoard[tile / 6][tile % 6][0]);
        }
        assertEquals("GUEST", Emulator.get(host, "remoteName"));
        assertEquals("HOST", Emulator.get(guest, "remoteName"));

        // The host moves first; its pick is turned on the guest's screen too.
        tap(host, Emulator.FIRE);
        // Layer 1 drops from 1 (covered) to 0 once the host's first pick, the tile under its
        // starting cursor, arrives at the guest.
        await("pick reaches the guest", new Check() {
            public boolean done() {
                return guestBoard[0][0][1] == 0;
            }
        });

        // Quitting from the in-game menu leaves network play and closes the session.
        for (PairsCanvas canvas : new PairsCanvas[] { host, guest }) {
            // OTHER opens the in-game menu, DOWN moves to its quit row and FIRE quits, dropping
            // the session at once.
            tap(canvas, Emulator.OTHER);
            Thread.sleep(1000);
            tap(canvas, Emulator.DOWN);
            Thread.sleep(1000);
            tap(canvas, Emulator.FIRE);
            assertNull(session(canvas));
        }
        Thread.sleep(2000);
        // State 2 is the main menu, the value toMenu asserts.
        assertEquals(2, Emulator.state(host));
        assertEquals(2, Emulator.state(guest));

        // A new game: a miss passes the turn, a pair keeps it. The host ends with 17 pairs, the
        // guest with 1, and each side's result is told from that side.
        connect(false);
        // The host misses and the turn passes; the guest pairs and keeps it, then misses; the host
        // takes the other 17 pairs, 18 in all on 36 tiles.
        play(host, false);
        play(guest, true);
        play(guest, false);
        for (int pairs = 0; pairs < 17; pairs++) {
            play(host, true);
        }
        await("both results", new Check() {
            public boolean done() {
                return Emulator.state(host) == 1 && Emulator.state(guest) == 1;
            }
        });
        // Both sides keep the host's pairs in score1 and the guest's in score2. scratchPos follows
        // the mapping GameTest checks: 39 when the local player has more pairs, 40 when fewer.
        assertEquals(17, Emulator.integer(guest, "score1"));
        assertEquals(1, Emulator.integer(host, "score2"));
        assertEquals(39, Emulator.integer(host, "scratchPos"));
        assertEquals(40, Emulator.integer(guest, "scratchPos"));

        // A guest that finds no host shows the no-connection text.
        Thread.sleep(5000);
        tap(guest, Emulator.FIRE);
        Thread.sleep(2000);
        tap(guest, Emulator.FIRE);
        Thread.sleep(3500);
        tap(guest, Emulator.FIRE);
        assertFalse(session(guest).host);
        await("no connection", new Check() {
            public boolean done() {
                return session(guest).label == 47;
            }
        });
    }
}
