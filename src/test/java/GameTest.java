/*
 * Checks the single-device features: play against the computer, time trial and its high-score
 * entry, saved score rows, options, help, credits, the in-game menu, pausing and saving on exit.
 * Each test builds a canvas and walks it to the main menu, either directly or through a started
 * Pairs MIDlet whose own loop is stopped. It then feeds key presses and frames and reads private
 * fields by reflection. Resources keeps settings in statics that outlive a test, so host() resets
 * them and deletes the record store first. Tile t of the board sits at [t/6][t%6], with the face
 * in layer 0 and a cover flag, 1 while covered, in layer 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

// One test a job, played through the keys as a player plays it
public class GameTest {
    @Before
    public void host() throws Exception {
        Emulator.start();
        // Removes rows saved by earlier tests, such as the exit test's settings, which a new
        // canvas would otherwise load.
        Emulator.clearRecords();
        // These values match the field initialisers in Resources, so each test starts from the
        // same settings.
        Resources.gameMode = 1;
        Resources.language = 0;
        Resources.musicOn = true;
        Resources.volume = 30;
        Resources.aiMemory = 10;
    }

    /**
     * The splash is restored first because a new canvas begins with the splash frames.
     */
    private static PairsCanvas menu() throws Exception {
        Emulator.splash();
        return Emulator.toMenu(new PairsCanvas());
    }

    private static int face(byte[][][] board, int tile) {
        return board[tile / 6][tile % 6][0];
    }

    private static boolean covered(byte[][][] board, int tile) {
        return board[tile / 6][tile % 6][1] == 1;
    }

    // Fire leaves the screen for the main menu
    private static void backToMenu(PairsCanvas canvas) {
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.settle(canvas);
        assertEquals(2, Emulator.state(canvas));
    }

    /**
     * Reads one ARGB pixel; a scan length of 1 suits the one-element array.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void startReachesTheMainMenu() throws Exception {
        Pairs pairs = Emulator.midlet();
        PairsCanvas canvas = (PairsCanvas) Emulator.get(pairs, "canvas");
        Emulator.toMenu(canvas);
        // After toMenu answers every question with its default, the name is PLAYER1 and music
        // stays on.
        assertEquals("PLAYER1", canvas.playerName);
        assertTrue(Resources.musicOn);
    }

    @Test
    public void gameAgainstTheComputerEndsWithTheResultThatFitsTheScores() throws Exception {
        PairsCanvas canvas = menu();
        Emulator.choose(canvas, 0);
        byte[][][] board = Emulator.board(canvas);
        // Counts computer picks whose face was known beforehand, so the memory path is proven to
        // run at least once.
        int rememberedPairPicks = 0;
        // The cap makes a stuck game fail instead of hanging the build.
        for (int i = 0; i < 40000 && Emulator.state(canvas) == 0; i++) {
            if (Emulator.ready(canvas)) {
                // The player misses while two faces are left, so the computer gets its turns.
                int covered = 0;
                for (int tile = 0; tile < 36; tile++) {
                    covered += covered(board, tile) ? 1 : 0;
                }
                // With exactly two covered tiles left they must be a pair and no miss exists, so
                // same is true there; elsewhere a miss leaves faces for the computer.
                int[] tiles = Emulator.tiles(board, covered == 2);
                Emulator.pick(canvas, tiles[0]);
                Emulator.pick(canvas, tiles[1]);
                continue;
            }
            // Read before the frame and compared after it; -1 means no target or no known face.
            int target = Emulator.integer(canvas, "targetTile");
            int knownFace = Emulator.integer(canvas, "targetFace");
            int picks = Emulator.integer(canvas, "pickCount");
            Emulator.frame(canvas);
            // A pick happened in this frame exactly when pickCount grew by one, and pickedTiles at
            // the old count then holds that pick.
            if (target != -1 && Emulator.integer(canvas, "pickCount") == picks + 1) {
                // The computer picks its target; one from a remembered pair has that pair's face.
                assertEquals(target, ((byte[]) Emulator.get(canvas, "pickedTiles"))[picks]);
                if (knownFace != -1) {
                    assertEquals(knownFace, face(board, target));
                    rememberedPairPicks++;
                }
            }
        }
        assertEquals(1, Emulator.state(canvas));
        int player = Emulator.integer(canvas, "score1"), computer = Emulator.integer(canvas, "score2");
        assertEquals(18, player + computer);
        assertTrue(computer > 0);
        assertTrue(rememberedPairPicks > 0);
        // 18 pairs are split; for example 10 to 8 gives 39, 8 to 10 gives 40 and 9 to 9 gives 41.
        assertEquals(player > computer ? 39 : player < computer ? 40 : 41, Emulator.integer(canvas, "scratchPos"));
    }

    @Test
    public void timeTrialScoresAndEntersTheHighScoreTable() throws Exception {
        PairsCanvas canvas = menu();
        // DOWN moves to the mode row; each FIRE advances gameMode by one, 1 to 2 to 3; UP returns
        // to the row that starts the game.
        Emulator.press(canvas, Emulator.DOWN);
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.press(canvas, Emulator.FIRE);
        assertEquals(3, Resources.gameMode);
        Emulator.press(canvas, Emulator.UP);
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.settle(canvas);
        // The memorise deal shows every face; 12 seconds later the tiles are covered again.
        byte[][][] board = Emulator.board(canvas);
        assertEquals(6, Emulator.state(canvas));
        // Tile 21 is cell 3,3; faces count from 1, hence the index face-1, and the board pixel at
        // 125,135 matches pixel 5,5 of that face.
        assertEquals(pixel(Resources.tileFaces[face(board, 21) - 1], 5, 5), pixel(Resources.boardImage, 125, 135));
        // Moving turnStartTime 13 s back passes the 12-second memorise time without waiting; the
        // 80 frames let the switch to state 7 happen.
        Emulator.set(canvas, "turnStartTime", Long.valueOf(System.currentTimeMillis() - 13000));
        Emulator.frames(canvas, 80);
        assertEquals(7, Emulator.state(canvas));
        assertEquals(pixel(Resources.tileBacks[2], 5, 5), pixel(Resources.boardImage, 125, 135));
        // Starts false so the first turn is a miss and every later one a pair, giving exactly one
        // miss.
        boolean missed = false;
        for (int i = 0; i < 20000 && Emulator.state(canvas) == 7; i++) {
            if (!Emulator.ready(canvas)) {
                Emulator.frame(canvas);
                continue;
            }
            int[] tiles = Emulator.tiles(board, missed);
            missed = true;
            Emulator.pick(canvas, tiles[0]);
            Emulator.pick(canvas, tiles[1]);
        }
        assertEquals(1, Emulator.state(canvas));
        int seconds = Emulator.integer(canvas, "finishTime"), misses = Emulator.integer(canvas, "missCount");
        assertEquals(1, misses);
        // Enough frames for the points to finish counting; 70 seconds with 1 miss, for example,
        // give 70*5 + 1*10 = 360.
        Emulator.frames(canvas, 60 + seconds + misses);
        int points = Emulator.integer(canvas, "points");
        assertEquals(seconds * 5 + misses * 10, points);
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.settle(canvas);
        assertEquals(4, Emulator.state(canvas));
        // The cursor starts on the backspace key: one letter off, the letter above it (X) on.
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.press(canvas, Emulator.UP);
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.press(canvas, Emulator.DOWN, 2);
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.settle(canvas);
        assertEquals(5, Emulator.state(canvas));
        String[][] table = canvas.highScores;
        // PLAYER1 lost its last letter and gained X, padded to eight characters.
        assertEquals("PLAYERX ", table[0][0]);
        assertEquals(Integer.parseInt(table[0][1]), points);
        assertEquals("001000", table[1][1]);
        assertEquals("002300", table[14][1]);
        // The 176x220 canvas: confirming an entry for row 3 moves every row below it down one.
        PairsGame small = new PairsGame();
        // Builds the default table, then sets the fields of a name entry for row 3 with the cursor
        // on the confirm row and fire held, so one update confirms it.
        Emulator.call(small, "initHighScores");
        Emulator.set(small, "state", Byte.valueOf((byte) 4));
        Emulator.set(small, "listIndex", Integer.valueOf(3));
        Emulator.set(small, "enteredName", "ANNA");
        Emulator.set(small, "scoreText", "001250");
        Emulator.set(small, "cursorRow", Byte.valueOf((byte) 4));
        Emulator.set(small, "fireHeld", Byte.valueOf((byte) 1));
        small.update();
        // The name is padded to eight characters like the other rows.
        assertEquals("ANNA    ", small.highScores[3][0]);
        assertEquals("001300", small.highScores[4][1]);
        assertEquals("002000", small.highScores[11][1]);
        assertEquals("002300", small.highScores[14][1]);
    }

    @Test
    public void highScoreTableShowsTheSavedRows() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Pairs", true);
        // A record beginning H:01 carries an eight-character name and a six-digit score, and lands
        // in row 1.
        byte[] row = "H:01ANNA    000420".getBytes();
        store.addRecord(row, 0, row.length);
        store.closeRecordStore();
        PairsCanvas canvas = menu();
        Emulator.choose(canvas, 3);
        assertEquals(5, Emulator.state(canvas));
        assertEquals("ANNA    ", canvas.highScores[1][0]);
        assertEquals("000420", canvas.highScores[1][1]);
        backToMenu(canvas);
    }

    @Test
    public void optionsChangeMusicVolumeLanguageNameAndScores() throws Exception {
        PairsCanvas canvas = menu();
        // A marker name, so the reset below is seen to replace it.
        canvas.highScores[0][0] = "ANNA    ";
        Emulator.choose(canvas, 4);
        // State 8 is the options screen; each FIRE on the first row toggles music.
        assertEquals(8, Emulator.state(canvas));
        Emulator.press(canvas, Emulator.FIRE);
        assertFalse(Resources.musicOn);
        Emulator.press(canvas, Emulator.FIRE);
        assertTrue(Resources.musicOn);
        Emulator.press(canvas, Emulator.DOWN);
        Emulator.press(canvas, Emulator.RIGHT);
        // Volume moves by 5 a press and stops at the ends: 35 minus eight steps reaches 0, and 95
        // plus two steps stops at 100.
        assertEquals(35, Resources.volume);
        Emulator.press(canvas, Emulator.LEFT, 8);
        assertEquals(0, Resources.volume);
        Resources.volume = 95;
        Emulator.press(canvas, Emulator.RIGHT, 2);
        assertEquals(100, Resources.volume);
        // The next language's texts replace the current ones and the panel opens afresh.
        Emulator.press(canvas, Emulator.DOWN);
        byte[] english = Resources.stringChars;
        Emulator.press(canvas, Emulator.FIRE);
        assertEquals(1, Resources.language);
        assertNotEquals(english.length, Resources.stringChars.length);
        // Six languages wrap around, so five more presses from 1 lead back to 0, and the English
        // texts reload with their old length.
        Emulator.press(canvas, Emulator.FIRE, 5);
        assertEquals(0, Resources.language);
        assertEquals(english.length, Resources.stringChars.length);
        Emulator.press(canvas, Emulator.DOWN);
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.settle(canvas);
        assertEquals(12, Emulator.state(canvas));
        Emulator.press(canvas, Emulator.FIRE);
        // Fire on the name screen removes the last letter, since the cursor starts on the
        // backspace key.
        assertEquals("PLAYER", canvas.playerName);
        Emulator.press(canvas, Emulator.DOWN);
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.settle(canvas);
        assertEquals(8, Emulator.state(canvas));
        // Reset asks first, with NO preselected; YES restores the default table.
        Emulator.press(canvas, Emulator.DOWN);
        Emulator.press(canvas, Emulator.FIRE);
        // The second FIRE answers NO, so the marker name stays.
        Emulator.press(canvas, Emulator.FIRE);
        assertEquals("ANNA    ", canvas.highScores[0][0]);
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.press(canvas, Emulator.UP);
        Emulator.press(canvas, Emulator.FIRE);
        assertEquals("PAIRS   ", canvas.highScores[0][0]);
        Emulator.settle(canvas);
        Emulator.press(canvas, Emulator.DOWN);
        backToMenu(canvas);
    }

    @Test
    public void helpScrollsWithinItsLines() throws Exception {
        PairsCanvas canvas = menu();
        Emulator.choose(canvas, 5);
        assertEquals(14, Emulator.state(canvas));
        Emulator.press(canvas, Emulator.UP);
        assertEquals(0, Emulator.integer(canvas, "scrollIndex"));
        Emulator.press(canvas, Emulator.DOWN, 30);
        // The last screen ends on the last help line.
        assertEquals(Resources.stringOffsets.length - 62, Emulator.integer(canvas, "scrollIndex"));
        // A single frame with UP held scrolls by exactly one line.
        canvas.keyPressed(Emulator.UP);
        Emulator.frame(canvas);
        canvas.keyReleased(Emulator.UP);
        assertEquals(Resources.stringOffsets.length - 63, Emulator.integer(canvas, "scrollIndex"));
        backToMenu(canvas);
    }

    @Test
    public void creditsShowTheTitleFromTheMidletAttributes() throws Exception {
        // Only the MIDlet start path reads the JAD attributes into Resources.title, so this test
        // uses Emulator.midlet.
        PairsCanvas canvas = (PairsCanvas) Emulator.get(Emulator.midlet(), "canvas");
        Emulator.toMenu(canvas);
        Emulator.choose(canvas, 6);
        assertEquals(10, Emulator.state(canvas));
        assertEquals("PAIRS 1.0.0", Resources.title);
        backToMenu(canvas);
    }

    @Test
    public void inGameMenuContinuesAndQuits() throws Exception {
        PairsCanvas canvas = menu();
        Emulator.choose(canvas, 0);
        Emulator.frames(canvas, 40);
        assertEquals(0, Emulator.state(canvas));
        // OTHER opens the in-game menu; FIRE on its first row continues the same game.
        Emulator.press(canvas, Emulator.OTHER);
        assertTrue(Emulator.flag(canvas, "inGameMenu"));
        Emulator.press(canvas, Emulator.FIRE);
        assertFalse(Emulator.flag(canvas, "inGameMenu"));
        assertEquals(0, Emulator.state(canvas));
        // DOWN selects quit, and the FIRE in backToMenu carries it out.
        Emulator.press(canvas, Emulator.OTHER);
        Emulator.press(canvas, Emulator.DOWN);
        backToMenu(canvas);
    }

    @Test
    public void pauseStopsTheGameUntilItResumes() throws Exception {
        Pairs pairs = Emulator.midlet();
        PairsCanvas canvas = (PairsCanvas) Emulator.get(pairs, "canvas");
        Emulator.toMenu(canvas);
        Emulator.choose(canvas, 0);
        Emulator.frames(canvas, 40);
        // While paused, frames with RIGHT held leave the cursor at 0; after startApp the same key
        // moves it.
        pairs.pauseApp();
        canvas.keyPressed(Emulator.RIGHT);
        Emulator.frames(canvas, 20);
        assertEquals(0, Emulator.integer(canvas, "cursorPixelX"));
        pairs.startApp();
        Emulator.frames(canvas, 20);
        canvas.keyReleased(Emulator.RIGHT);
        assertTrue(Emulator.integer(canvas, "cursorPixelX") > 0);
    }

    @Test
    public void exitSavesSettingsNameAndScoresForTheNextStart() throws Exception {
        Pairs pairs = Emulator.midlet();
        PairsCanvas canvas = (PairsCanvas) Emulator.get(pairs, "canvas");
        Emulator.toMenu(canvas);
        Resources.gameMode = 3;
        Resources.musicOn = false;
        Resources.volume = 55;
        Resources.language = 5;
        Resources.aiMemory = 20;
        canvas.playerName = "ANNA";
        canvas.highScores[2] = new String[] { "BEN     ", "000350" };
        // destroyApp writes the settings, name and scores; the statics are then reset to the
        // defaults, so the values a new canvas shows can only come from the record store.
        pairs.destroyApp(true);
        Resources.gameMode = 1;
        Resources.musicOn = true;
        Resources.volume = 30;
        Resources.language = 0;
        Resources.aiMemory = 10;
        PairsCanvas next = new PairsCanvas();
        assertEquals(3, Resources.gameMode);
        assertFalse(Resources.musicOn);
        assertEquals(55, Resources.volume);
        assertEquals(5, Resources.language);
        assertEquals(20, Resources.aiMemory);
        assertEquals("ANNA", next.playerName);
        assertEquals("BEN     ", next.highScores[2][0]);
        assertEquals("000350", next.highScores[2][1]);
    }
}
