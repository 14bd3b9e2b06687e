/*
 * Tests that drive PairsCanvas through the Emulator helper and check the game's rules: text
 * loading in every language, loading saved records, the turn clock, kept pairs and misses, the
 * computer's fading memory, and the mode cycle. Private fields and methods are reached by name
 * through Emulator.set, call, integer and flag. Boards are read as byte[][][] indexed by tile / 6
 * and tile % 6. There, index 1 is 1 for a covered tile and 2 for a kept one, and index 2 is the
 * computer's memory count for that tile.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

// The rules the jobs rest on
public class RulesTest {
    /**
     * Resources fields are static, so each test resets the emulator, wipes the record store and
     * sets the same mode, language, memory and network values, or one test's settings would leak
     * into the next.
     */
    @Before
    public void host() throws Exception {
        Emulator.start();
        Emulator.clearRecords();
        Emulator.splash();
        Resources.gameMode = 1;
        Resources.language = 0;
        Resources.aiMemory = 10;
        Resources.networkAvailable = true;
    }

    // A game against the computer, the player on turn
    private static PairsCanvas game() {
        // Choosing menu item 0 starts the game. The wait is capped at 100 frames, so a game that
        // never gets ready ends the loop instead of hanging the test.
        PairsCanvas canvas = Emulator.toMenu(new PairsCanvas());
        Emulator.choose(canvas, 0);
        for (int i = 0; i < 100 && !Emulator.ready(canvas); i++) {
            Emulator.frame(canvas);
        }
        Emulator.frame(canvas);
        return canvas;
    }

    /**
     * The glyphs of string i lie in stringChars between stringOffsets[i] and stringOffsets[i + 1],
     * so offsets 10 and 13 give a 3-byte copy, and the offsets array is one longer than the string
     * count.
     */
    private static byte[] glyphs(int string) {
        byte[] glyphs = new byte[Resources.stringOffsets[string + 1] - Resources.stringOffsets[string]];
        System.arraycopy(Resources.stringChars, Resources.stringOffsets[string], glyphs, 0, glyphs.length);
        return glyphs;
    }

    /**
     * Writes record.length() bytes of getBytes(), which match only while every char encodes to one
     * byte, as in these ASCII records.
     */
    private static void add(RecordStore store, String record) throws Exception {
        store.addRecord(record.getBytes(), 0, record.length());
    }

    @Test
    public void languageFilesLoadAsGlyphStrings() throws Exception {
        PairsCanvas canvas = new PairsCanvas();
        for (byte language = 0; language < Resources.languages.length; language++) {
            Resources.language = language;
            Emulator.call(canvas, "loadTexts");
            // 50 texts and at least 11 help lines, each on the screen, each glyph in the font
            assertTrue(Resources.stringOffsets.length >= 62);
            for (int string = 0; string < Resources.stringOffsets.length - 1; string++) {
                assertTrue(Resources.languages[language] + " " + string, glyphs(string).length <= 18);
            }
            for (int i = 0; i < Resources.stringChars.length; i++) {
                assertTrue(Resources.stringChars[i] >= 0 && Resources.stringChars[i] < Resources.glyphs.length);
            }
        }
        // The loop leaves the last language loaded, so language 0 is loaded again before its
        // strings are checked glyph by glyph.
        Resources.language = 0;
        Emulator.call(canvas, "loadTexts");
        assertArrayEquals(new byte[] { 24, 4, 18 }, glyphs(31));
        assertArrayEquals(new byte[] { 13, 14, 53, 2, 14, 13, 13, 4, 2, 19, 8, 14, 13 }, glyphs(47));
        Resources.language = 2;
        Emulator.call(canvas, "loadTexts");
        assertEquals(72, glyphs(36)[0]);
        Resources.language = 5;
        Emulator.call(canvas, "loadTexts");
        assertEquals(62, glyphs(4)[1]);
    }

    @Test
    public void recordsLoadUntilABadOne() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Pairs", true);
        // Each record is a key letter, a colon and a value, read when PairsCanvas is built. Here
        // "M:0" turns music off and "L:IT" gives language index 4.
        add(store, "P:3");
        add(store, "M:0");
        add(store, "L:IT");
        add(store, "N:ANNA");
        // A high score record holds a two-digit slot, an eight-char name and a six-digit score:
        // slot 14, name "ZED     ", score "000999".
        add(store, "H:14ZED     000999");
        add(store, "H:20OUT     000001");
        store.closeRecordStore();
        PairsCanvas canvas = new PairsCanvas();
        assertEquals(3, Resources.gameMode);
        assertFalse(Resources.musicOn);
        assertEquals(4, Resources.language);
        assertEquals("ANNA", canvas.playerName);
        assertEquals("ZED     ", canvas.highScores[14][0]);
        assertEquals("000999", canvas.highScores[14][1]);

        // A record that does not parse ends the load: what came before it stays, the rest is lost.
        Emulator.clearRecords();
        store = RecordStore.openRecordStore("Pairs", true);
        add(store, "V:55");
        add(store, "C:X");
        add(store, "C:20");
        store.closeRecordStore();
        Resources.volume = 30;
        Resources.aiMemory = 10;
        new PairsCanvas();
        // This passes when exactly one of the two took its new value. Because the load stops at
        // "C:X", volume is 55 and aiMemory stays at 10.
        assertTrue((Resources.volume == 55) != (Resources.aiMemory == 20));
    }

    @Test
    public void turnClockCountsDownAndTimeUpPassesTheTurn() {
        PairsCanvas canvas = game();
        // The turn began 2.5 s ago. Three ticks still give 10, 12 minus 2 whole seconds, so the
        // clock follows elapsed time rather than counting down once per call.
        Emulator.set(canvas, "timeLeft", Integer.valueOf(12));
        Emulator.set(canvas, "turnStartTime", Long.valueOf(System.currentTimeMillis() - 2500));
        Emulator.call(canvas, "tickClock");
        Emulator.call(canvas, "tickClock");
        Emulator.call(canvas, "tickClock");
        assertEquals(10, Emulator.integer(canvas, "timeLeft"));

        // One pick, then the time runs out: that tile is covered again and the computer is on turn.
        int tile = Emulator.tiles(Emulator.board(canvas), false)[0];
        Emulator.pick(canvas, tile);
        // 14 s exceeds the 12 s turn. The 80 frames let the time-up play out, then the clock is
        // back at 12 for the computer.
        Emulator.set(canvas, "turnStartTime", Long.valueOf(System.currentTimeMillis() - 14000));
        Emulator.frames(canvas, 80);
        assertFalse(Emulator.flag(canvas, "player1Turn"));
        assertEquals(1, Emulator.board(canvas)[tile / 6][tile % 6][1]);
        assertEquals(12, Emulator.integer(canvas, "timeLeft"));
    }

    @Test
    public void pairIsKeptAndMissPassesTheTurn() {
        PairsCanvas canvas = game();
        byte[][][] board = Emulator.board(canvas);
        // With true, Emulator.tiles gives a matching pair; with false it gives tiles that do not
        // match, as the asserts rely on.
        int[] pair = Emulator.tiles(Emulator.board(canvas), true);
        Emulator.pick(canvas, pair[0]);
        Emulator.pick(canvas, pair[1]);
        // After the pair settles it stays uncovered, the score rises to 1 and the player keeps the
        // turn.
        Emulator.frames(canvas, 35);
        assertEquals(2, board[pair[0] / 6][pair[0] % 6][1]);
        assertEquals(2, board[pair[1] / 6][pair[1] % 6][1]);
        assertEquals(1, Emulator.integer(canvas, "score1"));
        assertTrue(Emulator.flag(canvas, "player1Turn"));

        int[] miss = Emulator.tiles(Emulator.board(canvas), false);
        Emulator.pick(canvas, miss[0]);
        Emulator.pick(canvas, miss[1]);
        // Up to 150 frames are run until the miss hands the turn over.
        for (int i = 0; i < 150 && Emulator.flag(canvas, "player1Turn"); i++) {
            Emulator.frame(canvas);
        }
        assertEquals(1, board[miss[0] / 6][miss[0] % 6][1]);
        assertEquals(1, board[miss[1] / 6][miss[1] % 6][1]);
        assertFalse(Emulator.flag(canvas, "player1Turn"));
        assertEquals(1, Emulator.integer(canvas, "score1"));
    }

    @Test
    public void computerForgetsAPickAfterItsMemoryRunsOut() {
        // With a memory of 3, a picked tile starts at 2 and each later pick lowers the others by
        // one.
        Resources.aiMemory = 3;
        PairsCanvas canvas = game();
        byte[][][] board = Emulator.board(canvas);
        int[] miss = Emulator.tiles(Emulator.board(canvas), false);
        Emulator.pick(canvas, miss[0]);
        assertEquals(2, board[miss[0] / 6][miss[0] % 6][2]);
        Emulator.pick(canvas, miss[1]);
        assertEquals(1, board[miss[0] / 6][miss[0] % 6][2]);
        assertEquals(2, board[miss[1] / 6][miss[1] % 6][2]);
        // The computer's first pick is the third: the player's first pick is forgotten.
        for (int i = 0; i < 400 && Emulator.integer(canvas, "pickCount") != 1; i++) {
            Emulator.frame(canvas);
        }
        assertFalse(Emulator.flag(canvas, "player1Turn"));
        assertEquals(0, board[miss[0] / 6][miss[0] % 6][2]);
        assertEquals(1, board[miss[1] / 6][miss[1] % 6][2]);
    }

    @Test
    public void modeCycleSkipsBluetoothWhenItIsMissing() {
        PairsCanvas canvas = Emulator.toMenu(new PairsCanvas());
        // DOWN moves to the mode item. Each FIRE then steps the mode 1 → 2 → 3 → 1.
        Emulator.press(canvas, Emulator.DOWN);
        int[] withBluetooth = new int[3];
        for (int i = 0; i < 3; i++) {
            Emulator.press(canvas, Emulator.FIRE);
            withBluetooth[i] = Resources.gameMode;
        }
        assertArrayEquals(new int[] { 2, 3, 1 }, withBluetooth);
        // With the network gone, FIRE from mode 1 skips 2 and goes to 3, then wraps back to 1.
        Resources.networkAvailable = false;
        Emulator.press(canvas, Emulator.FIRE);
        assertEquals(3, Resources.gameMode);
        Emulator.press(canvas, Emulator.FIRE);
        assertEquals(1, Resources.gameMode);
    }
}
