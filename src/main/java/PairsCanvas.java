/*
 * Runs a 6x6 pairs game on a fixed 240x320 MIDP canvas, together with its loading sequence, menus,
 * options, help, credits, high-score entry and a downloaded image screen. keyPressed and
 * keyReleased only record direction and fire flags, and each update call reads those flags and
 * advances the byte state machine by one step. paint draws the current state and then calls
 * drawTransition, which is where a change requested through setState actually takes effect,
 * halfway through the fade. Images, texts, mode, volume and language live in static Resources
 * fields, while board, cursor, timers and panel animations are fields here shared by update and
 * paint. Game modes are vs computer (1), network play through a MatchLink session (2) and a solo
 * time trial (3).
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Game canvas: state machine, input handling and drawing of the board, menus and panels
public final class PairsCanvas extends Canvas {

    /**
     * Width in pixels of the loading-bar fill; loadImages sets it to frameCounter * 101 / 11, so
     * it grows with each loaded group and reaches 101 on the eleventh loading frame.
     */
    private byte loadProgress;
    /**
     * Pairs found by player 1; in the time trial it counts every pair found by the single player.
     */
    private int score1;
    /**
     * Pairs found by player 2 in two-player modes; in the time trial it counts failed attempts
     * instead and is copied into missCount when the run ends.
     */
    private int score2;
    /**
     * Misses carried into the time-trial result; the result screen drains it by one per update
     * after finishTime is used up, adding 10 points each time.
     */
    private int missCount;
    /**
     * Changed mostly by drawTransition once a fade passes its middle; setState(1), the end of
     * dealing and the network choice step in update assign it directly with no fade.
     */
    private byte state;
    private byte nextState;
    /**
     * While true, fire presses in most screens are ignored, so a second setState cannot start
     * before the running fade ends.
     */
    private boolean fading;
    /**
     * When false, a fade still runs all 32 steps and swaps the state and panels, but draws no
     * black stripes over the screen.
     */
    private boolean transitionMask;
    /**
     * Also marks the second pass of time-trial dealing, in which backs are painted over the faces
     * shown for memorising.
     */
    private boolean tileClosing;
    private boolean tileOpening;
    /**
     * Set when the two picked faces agree; for the next 30 updates the shown faces blink and
     * picking is blocked, then both tiles become matched and are scored.
     */
    private boolean matched;
    /**
     * Width of the black border drawn inward over the flipping tile; rises by 4 per frame to 24,
     * then falls back until it goes below 0.
     */
    private int flipWidth;
    /**
     * Counts updates in network play, including those before the session is ready; drawWaitingSign
     * blinks the status text every 18 of them.
     */
    private int linkTicks;
    /**
     * Tile index (column * 6 + row) whose flip paint animates; -1 makes paint skip the black
     * border but the flip timing still runs.
     */
    private byte selectedTile;
    /**
     * Chosen when a flip starts: true turns the tile face down at the middle of the flip (board
     * state 1), false turns it face up (state 0).
     */
    private boolean coverAfterFlip;
    /**
     * True when the left-hand player (player 1) is on turn. score1 counts for that player and the
     * left HUD panel bobs. It starts true and flips at every turn switch.
     */
    private boolean player1Turn;
    /**
     * True when this device controls player 1: the host in network play, and every game outside
     * network play. So player1Turn == localIsPlayer1 means the player at this device is on turn.
     * Any other combination means the computer or the remote player is on turn.
     */
    private boolean localIsPlayer1;
    /**
     * Set once the board and both names have been exchanged with the remote side; until then
     * drawHud shows neutral panels without names or scores.
     */
    private boolean syncedWithRemote;
    /**
     * Set after both missed tiles are turned back; the next update that sees pickCount 0 hands the
     * turn to the other player and clears it.
     */
    private boolean turnSwitching;
    /**
     * Clock start in milliseconds; -1 means not started, and a tile can only be picked after
     * tickClock or the time-trial step has set it.
     */
    private long turnStartTime;
    /**
     * Seconds left in the current turn, counting down from 12; in time-trial state 7 it instead
     * holds the seconds elapsed since the run began.
     */
    private int timeLeft;
    /**
     * In network play the last timeLeft sent to the remote side; in the time trial the elapsed
     * seconds at the end of the run, which the result screen drains into points.
     */
    private int finishTime;
    /**
     * Set to 1 when the local player picks a tile in network play and sent once in the next
     * message, after which it is 0; the receiver uses it as the opponent's fire press.
     */
    private byte pickFlag;
    /**
     * Index into flashPattern while the cursor blinks after a miss; -1 means a steady cursor, and
     * cursor movement is only processed while it is -1.
     */
    private int flashStep;
    private int[] flashPattern;
    private int dealIndex;
    private int[] dealOrder;
    /**
     * Tile indices of the first and second pick of the turn; -1 in a slot means that pick never
     * happened because the time ran out.
     */
    private byte[] pickedTiles;
    /**
     * Number of picks made in this turn, 0..2. After a miss it keeps rising by one per update as a
     * delay: at 41 the first tile is turned back, at 42 the second, and it then returns to 0.
     */
    private int pickCount;
    /**
     * Updates since a match was found; the match completes at 30, and on odd values paint leaves
     * out every shown face so they blink.
     */
    private int matchTimer;
    /**
     * Selected item per selector slot: 0 main menu, 1 options, 2 shared by the network choice, the
     * in-game menu, the reset question and the music question, 3 exit question.
     */
    private byte[] menuIndex;
    /**
     * Selector position in pixels, 12 per item; updateSlider moves it toward the target item and
     * re-reads menuIndex as offset / 12 once it rests.
     */
    private int[] menuOffset;
    /**
     * Direction each selector is moving: 1 toward a lower index (up), -1 toward a higher one
     * (down), 0 at rest; the main and options menus act on fire only while it is 0.
     */
    private byte[] menuVelocity;
    /**
     * Updates of input to ignore after an action, so a held key repeats at a fixed pace instead of
     * on every update.
     */
    private byte inputDelay;
    /**
     * Volume control of the current music player; only playMusic assigns it.
     */
    private VolumeControl volumeControl;
    private Player musicPlayer;
    /**
     * Opened, read and closed inside loadRecords.
     */
    RecordStore recordStore;
    /**
     * Per-state update counter used by the loading steps, blinking labels and the result screen;
     * reset when a loading step advances and by setState(1).
     */
    private int frameCounter;
    private byte moveFire;
    private byte moveX;
    private byte moveY;
    private byte inputFire;
    private byte inputX;
    private byte inputY;
    private byte opponentFire;
    private byte opponentX;
    private byte opponentY;
    /**
     * Indexed [column][row][field]; a tile index i maps to [i / 6][i % 6], so indices run down
     * each column before moving right, with pixel x 12 + 36 * column and y 12 + 41 * row.
     */
    private byte[][][] board = new byte[6][6][3];
    private int lastPosX;
    private int lastPosY;
    /**
     * Cursor offset in pixels: on the board from the top-left tile (36 per column, 41 per row), on
     * the letter grid from the first letter (20 per column, 24 per row).
     */
    private int cursorPixelX;
    private int cursorPixelY;
    private byte slideDirX;
    private byte slideDirY;
    /**
     * Cursor column: a board column 0..5 or a letter-grid column 0..7; re-read from the pixels
     * only when the cursor comes to rest.
     */
    private byte cellX;
    /**
     * Board row 0..5, or letter-grid row 0..4, where row 4 is the confirm row.
     */
    private byte cellY;
    /**
     * Local player's name, at most 8 characters; while it is still PLAYER1 the loading sequence
     * asks for a name.
     */
    String playerName;
    private String remoteName;
    /**
     * Name being typed on the high-score entry screen, started from playerName.
     */
    private String nameEntry;
    /**
     * Dots drawn after the typed name, one per free character, so name plus dots always covers 8
     * characters.
     */
    private String nameCursor;
    /**
     * Points as six zero-padded digits, stored in the high-score table when the entry is
     * confirmed.
     */
    private String scoreText;
    /**
     * Rows of {8-character name, 6-digit score} kept in ascending score order, so lower time-trial
     * points rank higher.
     */
    String[][] highScores;
    /**
     * Help scroll position past string 50; also reused as the high-score row where a new entry
     * will be inserted.
     */
    private int scrollIndex;
    /**
     * Time-trial points, built on the result screen from 5 per elapsed second and 10 per miss.
     */
    private int points;
    /**
     * Percent of one cell covered after each of the eight slide steps; a slide lasts eight updates
     * and ends exactly on the next cell at 100.
     */
    private byte[] slideTableY;
    private byte slideStepY;
    private byte[] slideTableX;
    private byte slideStepX;
    /**
     * Tile index the computer cursor is steered toward; -1 when none is pending, and seekTarget
     * resets it after firing on it.
     */
    private byte targetTile;
    private byte targetFace;
    private MatchLink session;
    /**
     * Tiles in state 2, recounted every update; 36 means every pair is found and the round ends.
     */
    private int matchedCount;
    /**
     * Scratch values shared by loops, the selector bar, the network message code and the waiting
     * sign; they carry no meaning between calls.
     */
    private int scratchIndex;
    private int scratchPos;
    /**
     * Set to this canvas at the end of construction, after records and texts are loaded.
     */
    public static PairsCanvas instance;
    private boolean inGameMenu;
    private boolean paused;
    /**
     * Copied from menuIndex[2] each frame the in-game menu is drawn; 1 leaves to the main menu,
     * any other value just closes the menu.
     */
    private byte inGameMenuChoice;
    /**
     * Copied from menuIndex[2] while the network panel is drawn: 0 and 1 create a session, 2
     * returns to the main menu.
     */
    private byte networkChoice;
    private byte resetChoice;
    private boolean exitConfirmOpen;
    /**
     * Chooses one of three back images per tile in tile-index order: 0 on the outer ring, 1 on the
     * next ring, 2 on the centre 2x2 block.
     */
    private byte[] tileBackIndex;
    private byte[] netMessage;
    private byte[] bobOffsets;
    private int bobTick;
    /**
     * Set when the image download fails; it stops further attempts until the main menu clears it
     * before the next visit.
     */
    private boolean netFailed;
    private int animFrame;
    private int starCounter;
    /**
     * 0..31 during a fade: the stripes darken over 0..15, the state switches once it passes 15,
     * and the stripes clear over 16..31; -1 when no fade runs.
     */
    private int fadeStep;
    /**
     * Loading step: 1 pause, 2 splash, 3 logo and image loading, 4 language, 5 music question, 6
     * name entry; drawTransition advances it in the middle of each fade while state is 11.
     */
    private byte initStep;
    /**
     * Left x of each visible menu line, filled by paint before drawSlider uses it to place the
     * selector bar.
     */
    private int[] labelX;
    private boolean confettiOn;
    private int[] confettiTimer;
    private int[][][] confettiParticles;
    private boolean resultVisible;
    /**
     * Glyph indices of the result text, copied from the chosen string when a two-player round
     * ends; resultPhysics holds each glyph's y and y speed.
     */
    private byte[] resultGlyphs;
    private int[][] resultPhysics;
    /**
     * Top-left corner of each panel; the panel is mirrored around x 120 and its centre y, so this
     * corner alone fixes its size.
     */
    private int[] panelX;
    private int[] panelY;
    /**
     * Animation step per panel: 0 closed, 1..5 growing, 6..27 bouncing, 28 fully open and idle;
     * content is drawn once it is above 4.
     */
    int[] panelTimer;
    /**
     * Last panel passed to animatePanel; drawTransition and the in-game menu close or reopen
     * whichever panel that is.
     */
    private int panelIndex;
    /**
     * True makes animatePanel count the timer down; closers also set the timer to 10, since a
     * fully open timer of 28 is never changed by animatePanel.
     */
    boolean[] panelClosing;
    /**
     * Game action of the last key pressed or released.
     */
    private int actionCode;
    /**
     * Per-step bounce offsets in pixels; the entries add up to 0, so after the bounce the panel is
     * back at its full size.
     */
    private int[] panelSlide;
    /**
     * Counts down by 10 per frame from 674 on the loading screen; the logo stays at y 84 until the
     * counter passes that, then rises with it and parks at -16.
     */
    private int bannerY;
    /**
     * Offsets from a tile's corner for eight star trails, eleven frames each, one per star image
     * frame.
     */
    private byte[][][] starOffsets;
    private int paintStage;

    /**
     * Sets field defaults, switches to full-screen mode, installs the default high scores, lets
     * saved records override them and loads the texts of the chosen language; images are loaded
     * later by the loading sequence in update.
     */
    public PairsCanvas() {
        this.state = 11;    // Current game state (11=loading)
        this.nextState = -1; // State to switch to when the fade reaches its middle
        this.fading = false; // True during fade transition
        this.transitionMask = false;
        this.tileClosing = false; // Tile flip-closing animation
        this.tileOpening = false; // Tile flip-opening animation
        this.matched = false; // True when a pair matches
        this.flipWidth = 0;
        this.linkTicks = 0;
        this.selectedTile = 0; // Currently flipping tile index
        this.coverAfterFlip = true;
        this.player1Turn = true;
        this.localIsPlayer1 = false;
        this.syncedWithRemote = false;
        this.turnSwitching = false; // True when switching turns
        this.turnStartTime = -1L; // Time turn started
        this.timeLeft = 12;
        this.finishTime = -1;
        this.pickFlag = -1; // Pick flag of the next network message
        this.flashStep = -1; // Cursor blink step
        this.flashPattern = new int[] { 0, 1, 0, 1, 0, 1, 0, 0, 1, 1, 0, 0, 0, 1, 1, 1, 0 }; // Cursor blink pattern
        this.dealIndex = 0; // Current tile being dealt
        this.dealOrder = new int[] { 0, 6, 12, 18, 24, 30, 31, 32, 33, 34, 35, 29, 23, 17, 11, 5, 4, 3, 2, 1, 7, 13, 19, 25, 26, 27, 28, 22, 16, 10, 9, 8, 14, 20, 21, 15 }; // Spiral deal order
        this.pickedTiles = new byte[] { -1, -1 }; // Currently picked tile indices (-1 = none)
        this.pickCount = 0;
        this.matchTimer = 0;
        this.menuIndex = new byte[4]; // Menu selection indices
        this.menuOffset = new int[4]; // Menu selector offsets
        this.menuVelocity = new byte[4]; // Menu selector directions
        this.inputDelay = 0;    // Input debounce counter
        this.frameCounter = 0;  // General frame counter
        this.moveFire = 0;      // Fire input of the player on turn
        this.moveX = 0;         // X movement of the player on turn
        this.moveY = 0;         // Y movement of the player on turn
        this.inputFire = 0;     // Local fire input
        this.inputX = 0;        // Local X input
        this.inputY = 0;        // Local Y input
        this.opponentFire = 0;  // Opponent fire input
        this.opponentX = 0;     // Opponent X movement
        this.opponentY = 0;     // Opponent Y movement
        this.lastPosX = -1;     // Previous X for change detection
        this.lastPosY = -1;     // Previous Y for change detection
        this.slideDirX = 0;     // Cursor X slide direction
        this.slideDirY = 0;     // Cursor Y slide direction
        this.cellX = 7;         // Cursor grid X position
        this.cellY = 3;         // Cursor grid Y position
        this.playerName = "PLAYER1"; // Player name (up to 8 chars)
        this.remoteName = "";   // Remote player name
        this.points = 0;        // Time-trial points
        this.slideTableY = new byte[] { 8, 19, 33, 50, 67, 81, 92, 100 };   // Cursor Y slide easing table
        this.slideStepY = 0;    // Y slide step index
        this.slideTableX = new byte[] { 8, 19, 33, 50, 67, 81, 92, 100 };   // Cursor X slide easing table
        this.slideStepX = 0;    // X slide step index
        this.targetTile = -1;   // Computer target tile index
        this.targetFace = -1;   // Computer target face value
        this.session = null;    // Network session
        this.inGameMenu = false; // In-game menu overlay active
        this.paused = false;    // Game is paused
        this.inGameMenuChoice = 0; // In-game menu selection
        this.networkChoice = 0;    // Network mode selection
        this.resetChoice = -1; // Reset-scores confirmation open when not -1
        this.exitConfirmOpen = false; // Exit confirmation open
        this.tileBackIndex = new byte[] { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 1, 2, 2, 1, 0, 0, 1, 2, 2, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 }; // Tile back image per board position
        this.netMessage = new byte[4]; // Network message buffer
        this.bobOffsets = new byte[] { 0, 1, 2, 1, 0, -1, -2, -1 }; // Active player panel bob offsets
        this.bobTick = 0;       // Bob animation counter
        this.netFailed = false; // Network failure flag
        this.animFrame = 0;     // Turn indicator animation frame
        this.starCounter = -1;  // Match star animation
        this.fadeStep = 0;      // Fade transition step
        this.initStep = 1;      // Loading sequence step
        this.labelX = new int[9];   // Menu label X positions
        this.confettiOn = false;    // Confetti particle animation
        this.confettiTimer = new int[4];    // Confetti per-burst timers
        this.confettiParticles = new int[4][16][5]; // [burst][particle]{x,y,vx,vy,type}
        this.resultVisible = true;  // Result text visible
        this.panelX = new int[20];  // Panel X positions
        this.panelY = new int[20];  // Panel Y positions
        this.panelTimer = new int[20];  // Panel animation timers
        this.panelClosing = new boolean[20];   // Panel closing state
        this.panelSlide = new int[] { 3, 2, 1, -1, -2, -3, -3, -2, -1, 1, 2, 3, 2, 1, -1, -2, -2, -1, 1, 2, 1, -1 }; // Panel bounce table
        this.bannerY = 674; // Logo banner Y position
        this.starOffsets = new byte[][][] { { { -7, -2 }, { -11, -4 }, { -14, -7 }, { -19, -9 }, { -24, -10 }, { -29, -14 }, { -35, -15 }, { -42, -17 }, { -49, -16 }, { -55, -13 }, { -59, -12 } }, { { 11, -1 }, { 17, -7 }, { 23, -10 }, { 31, -11 }, { 40, -12 }, { 48, -10 }, { 58, -7 }, { 66, -2 }, { 73, 4 }, { 78, 11 }, { 81, 17 } }, { { 11, 16 }, { 17, 14 }, { 21, 15 }, { 25, 14 }, { 31, 17 }, { 36, 20 }, { 41, 22 }, { 46, 28 }, { 50, 34 }, { 53, 39 }, { 54, 43 } }, { { -2, 16 }, { -6, 17 }, { -12, 18 }, { -19, 22 }, { -27, 24 }, { -33, 31 }, { -38, 37 }, { -43, 45 }, { -46, 53 }, { -52, 63 }, { -54, 70 } }, { { -4, -4 }, { -5, -9 }, { -8, -14 }, { -13, -20 }, { -20, -25 }, { -27, -30 }, { -33, -33 }, { -39, -36 }, { -46, -40 }, { -52, -42 }, { -59, -45 } }, { { 15, 0 }, { 17, -5 }, { 20, -10 }, { 25, -13 }, { 30, -16 }, { 36, -18 }, { 41, -19 }, { 47, -20 }, { 54, -21 }, { 60, -20 }, { 65, -15 } }, { { 10, 12 }, { 16, 16 }, { 23, 19 }, { 28, 23 }, { 31, 30 }, { 34, 38 }, { 37, 46 }, { 39, 52 }, { 41, 60 }, { 42, 68 }, { 43, 77 } }, { { -3, 19 }, { -4, 23 }, { -6, 26 }, { -9, 32 }, { -9, 36 }, { -9, 42 }, { -8, 48 }, { -7, 54 }, { -5, 61 }, { -3, 66 }, { 0, 73 } } }; // Star particle animation offsets
        this.paintStage = 0;    // Paint debug stage counter
        setFullScreenMode(true);
        // Defaults come first so any saved H: rows read by loadRecords overwrite them.
        initScores();
        // Records load before the texts so a saved language decides which file loadTexts reads.
        loadRecords();
        loadTexts();
        PairsCanvas.instance = this;
    }

    // Load and play looping background music
    private void playMusic(final String midiFile) {
        // Does nothing while music is off; otherwise replaces any existing player with a new
        // looping MIDI player at the saved volume. Any failure, including a missing resource, is
        // only printed.
        try {
            if (!Resources.musicOn) {
                return;
            }
            if (this.musicPlayer != null) {
                // The previous player is released first, so starting music again never leaves two
                // players running.
                this.musicPlayer.deallocate();
            }
            this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(midiFile), "audio/midi");
            this.musicPlayer.realize();
            this.musicPlayer.prefetch();
            // A loop count of -1 repeats the tune until the player is stopped or released.
            this.musicPlayer.setLoopCount(-1);
            this.volumeControl = (VolumeControl)this.musicPlayer.getControl("VolumeControl");
            // Resources.volume is kept in steps of 5 between 0 and 100, the same 0..100 scale
            // VolumeControl uses.
            this.volumeControl.setLevel(Resources.volume);
            this.musicPlayer.start();
        }
        catch (Exception ex) {
            System.err.println(ex);
        }
    }

    // Map game actions and number keys to input state
    public final void keyPressed(final int keyCode) {
        // Game actions are tried first. Number keys reach the inner switch only when the device
        // reports no game action for them. inputY +1 means up.
        this.actionCode = this.getGameAction(keyCode);
        switch (this.actionCode) {
            case UP: {
                this.inputY = 1;
                return;
            }
            case LEFT: {
                this.inputX = -1;
                return;
            }
            case RIGHT: {
                this.inputX = 1;
                return;
            }
            case DOWN: {
                this.inputY = -1;
                return;
            }
            case FIRE: {
                this.inputFire = 1;
                return;
            }
            default: {
                switch (keyCode) {
                    case KEY_STAR: {
                        return;
                    }
                    case KEY_NUM1: { // up-left
                        this.inputY = 1;
                        this.inputX = -1;
                        return;
                    }
                    case KEY_NUM2: { // up
                        this.inputY = 1;
                        return;
                    }
                    case KEY_NUM3: { // up-right
                        this.inputY = 1;
                        this.inputX = 1;
                        return;
                    }
                    case KEY_NUM4: { // left
                        this.inputX = -1;
                        return;
                    }
                    case KEY_NUM5: { // fire
                        this.inputFire = 1;
                        return;
                    }
                    case KEY_NUM6: { // right
                        this.inputX = 1;
                        return;
                    }
                    case KEY_NUM7: { // down-left
                        this.inputY = -1;
                        this.inputX = -1;
                        return;
                    }
                    case KEY_NUM8: { // down
                        this.inputY = -1;
                        return;
                    }
                    case KEY_NUM9: { // down-right
                        this.inputY = -1;
                        this.inputX = 1;
                        return;
                    }
                    default: { // Any other key opens the in-game menu
                        this.inGameMenu = true;
                        // The flag is set in any state, but only the board states draw or act on
                        // it. Offset 0 in the shared slot 2 starts the menu on its first item, and
                        // clearing panelClosing lets panel 6 grow open.
                        this.menuOffset[2] = 0;
                        this.panelClosing[6] = false;
                        return;
                    }
                }
            }
        }
    }

    // Clear input state for released directions/fire
    public final void keyReleased(final int keyCode) {
        this.actionCode = this.getGameAction(keyCode);
        // A release clears a direction only if it is still the one that key set, so releasing left
        // after pressing right leaves the right move in place.
        switch (this.actionCode) {
            case UP: {
                if (this.inputY == 1) {
                    this.inputY = 0;
                    return;
                }
                break;
            }
            case LEFT: {
                if (this.inputX == -1) {
                    this.inputX = 0;
                    return;
                }
                break;
            }
            case RIGHT: {
                if (this.inputX == 1) {
                    this.inputX = 0;
                    return;
                }
                break;
            }
            case DOWN: {
                if (this.inputY == -1) {
                    this.inputY = 0;
                    return;
                }
                break;
            }
            case FIRE: {
                // Fire is cleared without any check, so releasing either fire key ends a held
                // fire.
                this.inputFire = 0;
                return;
            }
            default: {
                switch (keyCode) {
                    case KEY_NUM1: {
                        if (this.inputY == 1) {
                            this.inputY = 0;
                        }
                        if (this.inputX == -1) {
                            this.inputX = 0;
                            return;
                        }
                        break;
                    }
                    case KEY_NUM2: {
                        if (this.inputY == 1) {
                            this.inputY = 0;
                            return;
                        }
                        break;
                    }
                    case KEY_NUM3: {
                        if (this.inputY == 1) {
                            this.inputY = 0;
                        }
                        if (this.inputX == 1) {
                            this.inputX = 0;
                            return;
                        }
                        break;
                    }
                    case KEY_NUM4: {
                        if (this.inputX == -1) {
                            this.inputX = 0;
                            return;
                        }
                        break;
                    }
                    case KEY_NUM5: {
                        this.inputFire = 0;
                        return;
                    }
                    case KEY_NUM6: {
                        if (this.inputX == 1) {
                            this.inputX = 0;
                            return;
                        }
                        break;
                    }
                    case KEY_NUM7: {
                        if (this.inputY == -1) {
                            this.inputY = 0;
                        }
                        if (this.inputX == -1) {
                            this.inputX = 0;
                            return;
                        }
                        break;
                    }
                    case KEY_NUM8: {
                        if (this.inputY == -1) {
                            this.inputY = 0;
                            return;
                        }
                        break;
                    }
                    case KEY_NUM9: {
                        if (this.inputY == -1) {
                            this.inputY = 0;
                        }
                        if (this.inputX == 1) {
                            this.inputX = 0;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
    }

    // Draw the board buffer
    private static void drawBackground(final Graphics graphics) {
        // boardImage is an off-screen buffer: it holds the dealt tile backs during play and the
        // rendered high-score table in state 5.
        graphics.drawImage(Resources.boardImage, 0, 0, 0);
    }

    // Draw HUD: player panels, timer, names, scores, match stars, confetti and result text
    private void drawHud(final Graphics graphics) {
        // Bob offsets of the two panels, so the name and score on the active panel move with it.
        byte leftBob = 0;
        byte rightBob = 0;
        // Until the network exchange is done only neutral panels are drawn, and the method returns
        // before names, scores, stars and result text.
        if (Resources.gameMode == 2 && !this.syncedWithRemote) {
            graphics.drawImage(Resources.hudPanels[1], 0, 257, 0);
            graphics.drawImage(Resources.hudPanels[3], 139, 257, 0);
            return;
        }
        if (Resources.gameMode == 3) {
            graphics.drawImage(Resources.hudPanels[0], 0, 257, 0);
            graphics.drawImage(Resources.hudPanels[3], 139, 257, 0);
            // Time-trial clock shown as mm:ss from elapsed seconds; e.g. 75 seconds is drawn as
            // 01:15.
            final int minutes = this.timeLeft / 60;
            final int seconds = this.timeLeft % 60;
            drawText(new StringBuffer().append((minutes > 9) ? "" : "0").append(minutes).append(":").append((seconds > 9) ? "" : "0").append(seconds).toString(), 95, 300, graphics);
        }
        else {
            if (this.state == 0) {
                // bobTick advances once per painted board frame, so each of the 8 offsets lasts 2
                // frames and the cycle repeats every 16.
                final byte bob = this.bobOffsets[this.bobTick / 2 % 8];
                // animFrame runs 0..107: frames 0..35 draw the turn animation above the active
                // panel, 36..71 lower down and 72..107 draw nothing; dividing by 3 shows each of
                // the 12 images for 3 frames.
                final int frame = this.animFrame / 3 % 12;
                if (this.player1Turn) {
                    graphics.drawImage(Resources.hudPanels[0], 0, bob + 257, 0);
                    graphics.drawImage(Resources.hudPanels[3], 139, 257, 0);
                    if (this.animFrame < 36) {
                        graphics.drawImage(Resources.turnAnim[frame], 67, bob + 240, 0);
                    }
                    else if (this.animFrame < 72) {
                        graphics.drawImage(Resources.turnAnim[frame], 54, bob + 278, 0);
                    }
                    leftBob = bob;
                    rightBob = 0;
                }
                else {
                    graphics.drawImage(Resources.hudPanels[1], 0, 257, 0);
                    graphics.drawImage(Resources.hudPanels[2], 139, bob + 257, 0);
                    if (this.animFrame < 36) {
                        graphics.drawImage(Resources.turnAnim[frame], 123, bob + 240, 0);
                    }
                    else if (this.animFrame < 72) {
                        graphics.drawImage(Resources.turnAnim[frame], 136, bob + 278, 0);
                    }
                    leftBob = 0;
                    rightBob = bob;
                }
                ++this.animFrame;
                this.animFrame %= 108;
            }
            else if (this.state == 1) {
                graphics.drawImage(Resources.hudPanels[1], 0, 257, 0);
                graphics.drawImage(Resources.hudPanels[3], 139, 257, 0);
            }
            // A negative time is drawn as 00.
            final int time = (this.timeLeft < 0) ? 0 : this.timeLeft;
            drawText(new StringBuffer().append((time > 9) ? "" : "0").append(time).toString(), 110, 300, graphics);
        }
        drawText(new StringBuffer().append((this.score1 > 9) ? "" : "0").append(this.score1).toString(), 30, leftBob + 285, graphics);
        if (Resources.gameMode == 1) { // vs computer
            drawText(this.playerName, 40 - this.playerName.length() * 10 / 2, leftBob + 270, graphics);
            // scaledWidth is characters times 100, so above 800 means more than 8 characters; such
            // a label is right-aligned to the screen edge instead of being centred at x 200.
            if (scaledWidth((short)33) > 800) {
                drawLabel((short)33, 240 - textWidth((short)33), rightBob + 270, graphics);
            }
            else {
                drawLabel((short)33, 200 - textHalfWidth((short)33), rightBob + 270, graphics);
            }
        }
        else if (Resources.gameMode == 2) { // network
            // On the host (localIsPlayer1 true) this device's name sits on the left as player 1; on
            // the guest it sits on the right.
            if (this.localIsPlayer1) {
                drawText(this.playerName, 40 - this.playerName.length() * 10 / 2, leftBob + 270, graphics);
                drawText(this.remoteName, 200 - this.remoteName.length() * 10 / 2, rightBob + 270, graphics);
            }
            else {
                drawText(this.playerName, 200 - this.playerName.length() * 10 / 2, rightBob + 270, graphics);
                drawText(this.remoteName, 40 - this.remoteName.length() * 10 / 2, leftBob + 270, graphics);
            }
        }
        else if (Resources.gameMode == 3) { // time trial
            drawText(this.playerName, 40 - this.playerName.length() * 10 / 2, 270, graphics);
            drawLabel((short)22, 200 - textHalfWidth((short)22), 270, graphics);
        }
        drawText(new StringBuffer().append((this.score2 > 9) ? "" : "0").append(this.score2).toString(), 190, rightBob + 285, graphics);
        // stars bursting from both matched tiles
        if (this.starCounter != -1) {
            this.paintStage = 100;
            // Pixel corner of the first picked tile: column from index / 6, row from index % 6, as
            // in board.
            final int tileX = 12 + 36 * (this.pickedTiles[0] / 6);
            final int tileY = 12 + 41 * (this.pickedTiles[0] % 6);
            this.paintStage = 110;
            if (this.starCounter > 1) {
                // starCounter runs 0..16 after a match; frame (starCounter * 2) / 3 picks one of
                // 11 star images and offsets, e.g. 16 gives frame 10. From 2 on, a second set
                // trails two counts behind.
                final int frame = (this.starCounter - 2 << 1) / 3;
                graphics.drawImage(Resources.smallStars[frame], this.starOffsets[0][frame][0] + tileX, this.starOffsets[0][frame][1] + tileY, 0);
                graphics.drawImage(Resources.bigStars[frame], this.starOffsets[1][frame][0] + tileX, this.starOffsets[1][frame][1] + tileY, 0);
                graphics.drawImage(Resources.smallStars[frame], this.starOffsets[2][frame][0] + tileX, this.starOffsets[2][frame][1] + tileY, 0);
                graphics.drawImage(Resources.bigStars[frame], this.starOffsets[3][frame][0] + tileX, this.starOffsets[3][frame][1] + tileY, 0);
                graphics.drawImage(Resources.bigStars[frame], this.starOffsets[4][frame][0] + tileX, this.starOffsets[0][frame][1] + tileY, 0);
                graphics.drawImage(Resources.smallStars[frame], this.starOffsets[5][frame][0] + tileX, this.starOffsets[1][frame][1] + tileY, 0);
                graphics.drawImage(Resources.bigStars[frame], this.starOffsets[6][frame][0] + tileX, this.starOffsets[2][frame][1] + tileY, 0);
                graphics.drawImage(Resources.smallStars[frame], this.starOffsets[7][frame][0] + tileX, this.starOffsets[3][frame][1] + tileY, 0);
            }
            final int frame1 = (this.starCounter << 1) / 3;
            this.paintStage = 120;
            graphics.drawImage(Resources.smallStars[frame1], this.starOffsets[0][frame1][0] + tileX, this.starOffsets[0][frame1][1] + tileY, 0);
            graphics.drawImage(Resources.bigStars[frame1], this.starOffsets[1][frame1][0] + tileX, this.starOffsets[1][frame1][1] + tileY, 0);
            graphics.drawImage(Resources.smallStars[frame1], this.starOffsets[2][frame1][0] + tileX, this.starOffsets[2][frame1][1] + tileY, 0);
            graphics.drawImage(Resources.bigStars[frame1], this.starOffsets[3][frame1][0] + tileX, this.starOffsets[3][frame1][1] + tileY, 0);
            graphics.drawImage(Resources.bigStars[frame1], this.starOffsets[4][frame1][0] + tileX, this.starOffsets[0][frame1][1] + tileY, 0);
            graphics.drawImage(Resources.smallStars[frame1], this.starOffsets[5][frame1][0] + tileX, this.starOffsets[1][frame1][1] + tileY, 0);
            graphics.drawImage(Resources.bigStars[frame1], this.starOffsets[6][frame1][0] + tileX, this.starOffsets[2][frame1][1] + tileY, 0);
            graphics.drawImage(Resources.smallStars[frame1], this.starOffsets[7][frame1][0] + tileX, this.starOffsets[3][frame1][1] + tileY, 0);
            this.paintStage = 130;
            final int tile2X = 12 + 36 * (this.pickedTiles[1] / 6);
            final int tile2Y = 12 + 41 * (this.pickedTiles[1] % 6);
            if (this.starCounter > 1) {
                final int frame = (this.starCounter - 2 << 1) / 3;
                this.paintStage = 140;
                graphics.drawImage(Resources.smallStars[frame], this.starOffsets[0][frame][0] + tile2X, this.starOffsets[0][frame][1] + tile2Y, 0);
                graphics.drawImage(Resources.bigStars[frame], this.starOffsets[1][frame][0] + tile2X, this.starOffsets[1][frame][1] + tile2Y, 0);
                graphics.drawImage(Resources.smallStars[frame], this.starOffsets[2][frame][0] + tile2X, this.starOffsets[2][frame][1] + tile2Y, 0);
                graphics.drawImage(Resources.bigStars[frame], this.starOffsets[3][frame][0] + tile2X, this.starOffsets[3][frame][1] + tile2Y, 0);
                graphics.drawImage(Resources.bigStars[frame], this.starOffsets[4][frame][0] + tile2X, this.starOffsets[0][frame][1] + tile2Y, 0);
                graphics.drawImage(Resources.smallStars[frame], this.starOffsets[5][frame][0] + tile2X, this.starOffsets[1][frame][1] + tile2Y, 0);
                graphics.drawImage(Resources.bigStars[frame], this.starOffsets[6][frame][0] + tile2X, this.starOffsets[2][frame][1] + tile2Y, 0);
                graphics.drawImage(Resources.smallStars[frame], this.starOffsets[7][frame][0] + tile2X, this.starOffsets[3][frame][1] + tile2Y, 0);
            }
            this.paintStage = 150;
            final int frame2 = (this.starCounter << 1) / 3;
            graphics.drawImage(Resources.smallStars[frame2], this.starOffsets[0][frame2][0] + tile2X, this.starOffsets[0][frame2][1] + tile2Y, 0);
            graphics.drawImage(Resources.bigStars[frame2], this.starOffsets[1][frame2][0] + tile2X, this.starOffsets[1][frame2][1] + tile2Y, 0);
            graphics.drawImage(Resources.smallStars[frame2], this.starOffsets[2][frame2][0] + tile2X, this.starOffsets[2][frame2][1] + tile2Y, 0);
            graphics.drawImage(Resources.bigStars[frame2], this.starOffsets[3][frame2][0] + tile2X, this.starOffsets[3][frame2][1] + tile2Y, 0);
            graphics.drawImage(Resources.bigStars[frame2], this.starOffsets[4][frame2][0] + tile2X, this.starOffsets[0][frame2][1] + tile2Y, 0);
            graphics.drawImage(Resources.smallStars[frame2], this.starOffsets[5][frame2][0] + tile2X, this.starOffsets[1][frame2][1] + tile2Y, 0);
            graphics.drawImage(Resources.bigStars[frame2], this.starOffsets[6][frame2][0] + tile2X, this.starOffsets[2][frame2][1] + tile2Y, 0);
            graphics.drawImage(Resources.smallStars[frame2], this.starOffsets[7][frame2][0] + tile2X, this.starOffsets[3][frame2][1] + tile2Y, 0);
            this.paintStage = 160;
            ++this.starCounter;
            // After count 16 the stars stop and the counter returns to -1, the idle value checked
            // above.
            if (this.starCounter > 16) {
                this.starCounter = -1;
            }
        }
        // confetti after a win
        if (this.confettiOn) {
            // Each of the four bursts idles at timer 0 and may restart on any frame after a random
            // check; a live burst draws its 16 particles for 42 frames.
            for (int i = 0; i < this.confettiTimer.length; ++i) {
                if (this.confettiTimer[i] == 0) {
                    if (Resources.random.nextInt() % 3 == 1) {
                        this.confettiTimer[i] = 42;
                        for (int j = 0; j < this.confettiParticles[i].length; ++j) {
                            if (j == 0) {
                                // The origin is a random point over the board, 12 plus a multiple
                                // of 6 up to 210 across and 240 down; the other particles of the
                                // burst start from it.
                                this.confettiParticles[i][j][0] = 12 + Math.abs(Resources.random.nextInt() % 36 * 6);
                                this.confettiParticles[i][j][1] = 12 + Math.abs(Resources.random.nextInt() % 41 * 6);
                            }
                            else {
                                this.confettiParticles[i][j][0] = this.confettiParticles[i][0][0];
                                this.confettiParticles[i][j][1] = this.confettiParticles[i][0][1];
                            }
                            // x speed -39..39 and an upward y speed of -20..-59, both in sixths of
                            // a pixel per frame; type 0 draws the big star and 1 the small one.
                            this.confettiParticles[i][j][2] = Resources.random.nextInt() % 40;
                            this.confettiParticles[i][j][3] = -20 - Math.abs(Resources.random.nextInt() % 40);
                            this.confettiParticles[i][j][4] = Math.abs(Resources.random.nextInt() % 2);
                        }
                    }
                }
                else {
                    for (int k = 0; k < this.confettiParticles[i].length; ++k) {
                        // Timer 42 gives star frame 10, stepping down toward frame 0 as the burst
                        // runs out.
                        final int frame = this.confettiTimer[i] / 4;
                        if (this.confettiParticles[i][k][4] == 0) {
                            graphics.drawImage(Resources.bigStars[frame], this.confettiParticles[i][k][0], this.confettiParticles[i][k][1], 0);
                        }
                        else {
                            graphics.drawImage(Resources.smallStars[frame], this.confettiParticles[i][k][0], this.confettiParticles[i][k][1], 0);
                        }
                        this.confettiParticles[i][k][0] += this.confettiParticles[i][k][2] / 6;
                        this.confettiParticles[i][k][1] += this.confettiParticles[i][k][3] / 6;
                        this.confettiParticles[i][k][3] += 2; // gravity
                    }
                    --this.confettiTimer[i];
                }
            }
        }
        // bouncing result text
        if (this.resultVisible) {
            boolean panelShown = true;
            // After 100 result frames panel 13 opens behind the text.
            if (this.frameCounter > 100) {
                panelShown = this.animatePanel(graphics, 13, 120, 135);
            }
            // The glyphs are drawn while the panel is not closing, or while it is closing but
            // still large enough to show content.
            if ((panelShown && this.panelClosing[13]) || !this.panelClosing[13]) {
                // Each glyph starts at y -20 with a speed equal to its index, so later letters
                // fall faster and the word lands in a ripple.
                for (int l = 0; l < this.resultGlyphs.length; ++l) {
                    graphics.drawImage(Resources.glyphs[this.resultGlyphs[l]], 120 - this.resultGlyphs.length * 10 / 2 + l * 10, this.resultPhysics[l][0], 0);
                    this.resultPhysics[l][0] += this.resultPhysics[l][1] / 6;
                    this.resultPhysics[l][1] += 2; // gravity
                    if (this.resultPhysics[l][0] > 117) {
                        this.resultPhysics[l][0] = 117;
                        if (this.resultPhysics[l][1] > 15) {
                            // A landing faster than 15 rebounds at 70 percent, e.g. 30 becomes
                            // -21; slower landings stop on the line at y 117.
                            this.resultPhysics[l][1] = -(7 * this.resultPhysics[l][1]) / 10; // bounce
                        }
                        else {
                            this.resultPhysics[l][1] = 0;
                        }
                    }
                }
                // From frame 220 on a prompt blinks, on for 20 frames and off for 20.
                if (this.frameCounter > 220 && this.frameCounter / 20 % 2 == 1) {
                    drawLabel((short)25, centeredX((short)25), 141, graphics);
                }
            }
        }
    }

    // Draw the fade mask and switch to the next state halfway through the fade
    private void drawTransition(final Graphics graphics) {
        // Runs on every painted frame but acts only while fading; the stripe image index rises
        // 0..15 and then falls back 15..0 as fadeStep goes from 0 to 31.
        if (this.fading) {
            if (this.transitionMask) {
                if (this.fadeStep < 16) {
                    this.scratchIndex = this.fadeStep % 16;
                }
                else {
                    this.scratchIndex = (31 - this.fadeStep) % 16;
                }
                this.scratchPos = 0;
                // Sixteen 240x20 stripes cover the whole 320-pixel-high screen.
                while (this.scratchPos < 16) {
                    graphics.drawImage(Resources.fadeMasks[this.scratchIndex], 0, this.scratchPos * 320 / 16, 0);
                    ++this.scratchPos;
                }
            }
            // At step 0 the panel last animated starts closing from timer 10; at step 16 the panel
            // of the new state, which paint animated just before this call, is reset to grow from
            // 0.
            if (this.fadeStep == 0) {
                this.panelTimer[this.panelIndex] = 10;
                this.panelClosing[this.panelIndex] = true;
            }
            else if (this.fadeStep == 16) {
                this.panelTimer[this.panelIndex] = 0;
                this.panelClosing[this.panelIndex] = false;
            }
            ++this.fadeStep;
            // From here on state equals nextState, so paint draws the new screen under the
            // clearing stripes.
            if (this.fadeStep > 15) {
                this.state = this.nextState;
            }
            // Keeps the logo on screen across the fade from the loading bar to the language
            // screen: during the darkening half in step 3 and the clearing half once step 4 has
            // begun.
            if ((this.initStep == 3 && this.fadeStep < 16) || (this.initStep == 4 && this.fadeStep > 15)) {
                graphics.drawImage(Resources.logo, 0, (this.bannerY > 84) ? 84 : ((this.bannerY > -7) ? this.bannerY : -16), 0);
            }
            if (this.fadeStep > 31) {
                this.fading = false;
                this.transitionMask = false;
                // -1 marks that no fade is running.
                this.fadeStep = -1;
            }
            // The loading step advances once per fade, on the frame where fadeStep becomes 15, and
            // frameCounter restarts so the new step counts from 0.
            if (this.state == 11 && this.fadeStep == 15 && this.frameCounter != 0) {
                ++this.initStep;
                this.frameCounter = 0;
            }
        }
    }

    // Draw the network mode selection panel
    private void drawNetworkPanel(final Graphics graphics) {
        // Shown while network mode has no session yet, and kept animating while its timer is
        // non-zero so the closing animation can finish after the session is created.
        if ((Resources.gameMode == 2 && this.session == null || this.panelTimer[3] != 0) && this.animatePanel(graphics, 3, 120, 135)) {
            this.labelX[0] = centeredX((short)34);
            this.labelX[1] = centeredX((short)35);
            this.labelX[2] = centeredX((short)18);
            // Selector slot 2 with items 0..2 feeds networkChoice; update acts on it when fire is
            // pressed at the end of dealing.
            this.drawSlider(graphics, 2, 2, 117);
            drawLabel((short)34, this.labelX[0], 117, graphics);
            drawLabel((short)35, this.labelX[1], 129, graphics);
            drawLabel((short)18, this.labelX[2], 141, graphics);
            this.updateSlider(2, (byte)2);
            this.networkChoice = this.menuIndex[2];
        }
    }

    // Draw name entry screen with letter grid and cursor
    private void drawNameEntry(final Graphics graphics) {
        // Shared by the loading name step and state 12; rows 0..3 of the cursor grid hold letters,
        // symbols and the backspace glyph, and row 4 is the confirm row.
        drawLabel((short)16, centeredX((short)16), 118, graphics);
        drawText(new StringBuffer().append(this.playerName).append(this.nameCursor).toString(), 80, 142, graphics);
        drawText("A B C D E F G H", 45, 166, graphics);
        drawText("I J K L M N O P", 45, 190, graphics);
        drawText("Q R S T U V W X", 45, 214, graphics);
        drawText("Y Z", 45, 238, graphics);
        // drawText maps 'd' to glyph 68, the arrow image, which marks the backspace key at column
        // 7 of row 3.
        drawText("+ - $ ! * d", 86, 238, graphics);
        drawLabel((short)48, 130 - textHalfWidth((short)48), 262, graphics);
        drawText("-", centeredX((short)48), 262, graphics);
        graphics.drawImage(Resources.glyphs[70], 110 - textHalfWidth((short)48), 262, 0);
        // The cursor image is offset to surround the key under cursorPixelX/Y; this grid starts 6
        // pixels higher than on the high-score screen, hence -24 there and -18 here.
        graphics.drawImage(Resources.letterCursor, this.cursorPixelX + 50 - 26, this.cursorPixelY + 196 - 24 - 26, 0);
        // Moving the cursor from paint ties its speed to the paint rate: 2 pixels per painted
        // frame.
        this.moveLetterCursor();
    }

    // Draw the network status message while waiting for the other player
    private void drawWaitingSign(final Graphics graphics) {
        // Shown in network play once the choice panel has closed and the session is not ready yet,
        // and afterwards while panel 7 is still closing.
        if (Resources.gameMode == 2 && (this.session != null && !this.session.ready && this.panelTimer[3] == 0 || this.panelTimer[7] != 0)) {
            if (this.linkTicks < 30) {
                this.scratchIndex = 135 - this.linkTicks;
                this.scratchPos = this.linkTicks << 1;
            }
            else {
                this.scratchIndex = 105;
                this.scratchPos = 60;
            }
            // The status label is supplied by the session object and blinks every 18 link ticks.
            if (this.animatePanel(graphics, 7, 120, 135) && this.session != null && this.linkTicks / 18 % 2 == 1) {
                drawLabel(this.session.label, centeredX(this.session.label), 129, graphics);
            }
        }
    }

    /**
     * Draws one frame for the current state and then the fade; while paused only a black screen
     * with one label is drawn.
     */
    public final void paint(final Graphics graphics) {
        if (this.paused) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 240, 320);
            drawLabel((short)25, centeredX((short)25), 154, graphics);
            return;
        }
        // Several drawing steps also advance animation counters, so those animations run at the
        // rate paint is called.
        try {
            switch (this.state) {
                case 0: // gameplay
                case 7: { // time trial gameplay
                    this.paintStage = 2;
                    drawBackground(graphics);
                    this.paintStage = 3;
                    for (int i = 0; i < 36; i++) {
                        final int column = i / 6;
                        final int row = i % 6;
                        // board[x][y]: {face, state (0=shown, 1=covered, 2=matched), memory time}
                        if (this.board[column][row][1] == 0 && (!this.matched || this.matchTimer % 2 != 1)) {
                            // Face values run 1..18 while tileFaces is 0-based, hence the -1.
                            graphics.drawImage(Resources.tileFaces[this.board[column][row][0] - 1], 12 + column * 36, 12 + row * 41, 0);
                        }
                    }
                    this.paintStage = 4;
                    this.paintStage = 5;
                    // A flip first grows a black border inward, 4 pixels per frame, until
                    // flipWidth passes 21; at that midpoint the tile's board state changes, then
                    // tileClosing shrinks the border again. Widths 0, 4, ..., 20 are drawn, the
                    // change happens at 24, then 24, 20, ..., 0 are drawn.
                    if (this.tileOpening) {
                        if (this.selectedTile > -1) {
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(this.selectedTile / 6 * 36 + 12, this.selectedTile % 6 * 41 + 12, 36, this.flipWidth);
                            graphics.fillRect(this.selectedTile / 6 * 36 + 12, this.selectedTile % 6 * 41 + 12 + 41 - this.flipWidth, 36, this.flipWidth);
                            graphics.fillRect(this.selectedTile / 6 * 36 + 12, this.selectedTile % 6 * 41 + 12, this.flipWidth, 41);
                            graphics.fillRect(this.selectedTile / 6 * 36 + 12 + 36 - this.flipWidth, this.selectedTile % 6 * 41 + 12, this.flipWidth, 41);
                        }
                        if ((this.flipWidth += 4) > 21) {
                            this.tileOpening = false;
                            this.tileClosing = true;
                            if (this.selectedTile > -1) {
                                // Covered tiles show the back stored in boardImage and shown tiles
                                // get their face from the loop above, so changing the state swaps
                                // the picture hidden under the full border.
                                this.board[this.selectedTile / 6][this.selectedTile % 6][1] = this.coverAfterFlip ? (byte)1 : (byte)0;
                            }
                        }
                    }
                    this.paintStage = 6;
                    if (this.tileClosing) {
                        if (this.selectedTile > -1) {
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(this.selectedTile / 6 * 36 + 12, this.selectedTile % 6 * 41 + 12, 36, this.flipWidth);
                            graphics.fillRect(this.selectedTile / 6 * 36 + 12, this.selectedTile % 6 * 41 + 12 + 41 - this.flipWidth, 36, this.flipWidth);
                            graphics.fillRect(this.selectedTile / 6 * 36 + 12, this.selectedTile % 6 * 41 + 12, this.flipWidth, 41);
                            graphics.fillRect(this.selectedTile / 6 * 36 + 12 + 36 - this.flipWidth, this.selectedTile % 6 * 41 + 12, this.flipWidth, 41);
                        }
                        if ((this.flipWidth -= 4) < 0) {
                            this.tileClosing = false;
                            this.tileOpening = false;
                        }
                    }
                    this.paintStage = 7;
                    // flashPattern advances one entry per painted frame after a miss and then
                    // holds its last entry, 0, so the cursor stays hidden until flashStep is reset
                    // to -1.
                    if (this.flashStep < 0) {
                        graphics.drawImage(Resources.cursors[this.player1Turn ? 0 : 1], this.cursorPixelX + 12, this.cursorPixelY + 12, 0);
                    }
                    else {
                        if (this.flashPattern[this.flashStep] == 1) {
                            graphics.drawImage(Resources.cursors[this.player1Turn ? 0 : 1], this.cursorPixelX + 12, this.cursorPixelY + 12, 0);
                        }
                        if (this.flashStep < this.flashPattern.length - 1) {
                            ++this.flashStep;
                        }
                    }
                    this.paintStage = 8;
                    graphics.setColor(0, 0, 255);
                    this.paintStage = 9;
                    this.paintStage = 10;
                    this.drawWaitingSign(graphics);
                    ++this.bobTick;
                    this.paintStage = 11;
                    this.drawHud(graphics);
                    this.paintStage = 12;
                    this.drawNetworkPanel(graphics);
                    // in-game menu
                    if (!this.inGameMenu && this.panelTimer[6] == 0 || !this.animatePanel(graphics, 6, 120, 135)) {
                        break;
                    }
                    // Reached while the in-game menu is open, or while panel 6 is still closing,
                    // and only once animatePanel reports it open enough for content.
                    this.labelX[0] = centeredX((short)42);
                    this.labelX[1] = centeredX((short)43);
                    this.drawSlider(graphics, 2, 2, 123);
                    drawLabel((short)42, this.labelX[0], 123, graphics);
                    drawLabel((short)43, this.labelX[1], 135, graphics);
                    this.updateSlider(2, (byte)1);
                    this.inGameMenuChoice = this.menuIndex[2];
                    break;
                }
                case 1: { // round result
                    drawBackground(graphics);
                    if (Resources.gameMode == 3 && this.animatePanel(graphics, 14, 120, 135)) {
                        // Left edge of the value column for the three time-trial result rows;
                        // labels are right-aligned to it and values start 20 pixels after the
                        // colon.
                        final int textX = 120 + textHalfWidth((short)23) - textHalfWidth((short)24) - 45;
                        drawLabel((short)21, textX - textWidth((short)21), 99, graphics);
                        drawText(":", textX, 99, graphics);
                        final int minutes = this.finishTime / 60;
                        final int seconds = this.finishTime % 60;
                        drawText(new StringBuffer().append((minutes > 9) ? "" : "0").append(minutes).append(":").append((seconds > 9) ? "" : "0").append(seconds).toString(), textX + 20, 99, graphics);
                        drawText("X5", textX + 90, 99, graphics);
                        drawLabel((short)22, textX - textWidth((short)22), 111, graphics);
                        drawText(":", textX, 111, graphics);
                        // Glyphs 26..35 are the digits, as in drawText, so 26 + d draws digit d.
                        graphics.drawImage(Resources.glyphs[26 + this.missCount / 10 % 10], textX + 20, 111, 0);
                        graphics.drawImage(Resources.glyphs[26 + this.missCount % 10], textX + 30, 111, 0);
                        drawText("X10", textX + 90, 111, graphics);
                        drawLabel((short)23, textX - textWidth((short)23), 135, graphics);
                        drawText(":", textX, 135, graphics);
                        graphics.drawImage(Resources.glyphs[26 + this.points / 100000 % 10], textX + 20, 135, 0);
                        graphics.drawImage(Resources.glyphs[26 + this.points / 10000 % 10], textX + 30, 135, 0);
                        graphics.drawImage(Resources.glyphs[26 + this.points / 1000 % 10], textX + 40, 135, 0);
                        graphics.drawImage(Resources.glyphs[26 + this.points / 100 % 10], textX + 50, 135, 0);
                        graphics.drawImage(Resources.glyphs[26 + this.points / 10 % 10], textX + 60, 135, 0);
                        graphics.drawImage(Resources.glyphs[26 + this.points % 10], textX + 70, 135, 0);
                        drawLabel((short)24, textX + 90, 135, graphics);
                        // The prompt blinks only once the time and the misses have both been
                        // drained into points.
                        if (this.finishTime == 0 && this.missCount == 0 && this.frameCounter / 18 % 2 == 1) {
                            drawLabel((short)25, centeredX((short)25), 159, graphics);
                        }
                    }
                    this.drawHud(graphics);
                    break;
                }
                case 2: { // main menu
                    graphics.drawImage(Resources.menuBackground, 0, 0, 0);
                    if (this.animatePanel(graphics, 0, 120, 196)) {
                        this.labelX[0] = centeredX((short)0);
                        this.labelX[1] = centeredX(Resources.modeLabels[Resources.gameMode - 1]);
                        // Shifts the memory line to leave room for its number, 5 pixels further
                        // when the number has one digit.
                        this.labelX[2] = centeredX((short)13) + ((Resources.aiMemory - 1 > 9) ? 0 : 5) - 10 + 1;
                        this.labelX[3] = centeredX((short)8);
                        this.labelX[4] = centeredX((short)17);
                        this.labelX[5] = centeredX((short)12);
                        this.labelX[6] = centeredX((short)14);
                        this.labelX[7] = centeredX((short)10);
                        this.drawSlider(graphics, 0, 7, 148);
                        drawLabel((short)0, this.labelX[0], 148, graphics);
                        drawLabel(Resources.modeLabels[Resources.gameMode - 1], this.labelX[1], 160, graphics);
                        drawLabel((short)13, this.labelX[2], 172, graphics);
                        // The number is drawn right after the label; string 13's length comes from
                        // the gap to the next offset, times 10 pixels.
                        drawText(new StringBuffer().append("").append(Resources.aiMemory - 1).toString(), this.labelX[2] + (Resources.stringOffsets[14] - Resources.stringOffsets[13]) * 10, 172, graphics);
                        drawLabel((short)8, this.labelX[3], 184, graphics);
                        drawLabel((short)17, this.labelX[4], 196, graphics);
                        drawLabel((short)12, this.labelX[5], 208, graphics);
                        drawLabel((short)14, this.labelX[6], 220, graphics);
                        drawLabel((short)10, this.labelX[7], 232, graphics);
                        // With no exit question open the main selector moves; otherwise slot 3
                        // moves inside the question panel instead.
                        if (!this.exitConfirmOpen && this.panelTimer[2] == 0) {
                            this.updateSlider(0, (byte)7);
                            break;
                        }
                        // exit confirmation
                        if (this.animatePanel(graphics, 2, 120, 196)) {
                            this.labelX[0] = centeredX((short)31);
                            this.labelX[1] = centeredX((short)32);
                            this.drawSlider(graphics, 3, 2, 196);
                            drawLabel((short)44, centeredX((short)44), 172, graphics);
                            drawLabel((short)31, this.labelX[0], 196, graphics);
                            drawLabel((short)32, this.labelX[1], 208, graphics);
                            this.updateSlider(3, (byte)1);
                        }
                    }
                    break;
                }
                case 4: { // high score name entry
                    graphics.drawImage(Resources.scoreBackground, 0, 0, 0);
                    drawLabel((short)16, centeredX((short)16), 112, graphics);
                    drawText(new StringBuffer().append(this.nameEntry).append(this.nameCursor).toString(), 45, 142, graphics);
                    drawText(this.scoreText, 135, 142, graphics);
                    drawText("A B C D E F G H", 45, 172, graphics);
                    drawText("I J K L M N O P", 45, 196, graphics);
                    drawText("Q R S T U V W X", 45, 220, graphics);
                    drawText("Y Z", 45, 244, graphics);
                    drawText("+ - $ ! * d", 86, 244, graphics);
                    drawLabel((short)48, 130 - textHalfWidth((short)48), 268, graphics);
                    drawText("-", centeredX((short)48), 268, graphics);
                    graphics.drawImage(Resources.glyphs[70], 110 - textHalfWidth((short)48), 268, 0);
                    graphics.drawImage(Resources.letterCursor, this.cursorPixelX + 50 - 26, this.cursorPixelY + 196 - 18 - 26, 0);
                    this.moveLetterCursor();
                    break;
                }
                case 5: { // high score table
                    graphics.drawImage(Resources.boardImage, 0, 0, 0);
                    break;
                }
                case 6: { // dealing
                    drawBackground(graphics);
                    this.drawHud(graphics);
                    this.drawNetworkPanel(graphics);
                    break;
                }
                case 8: { // options
                    graphics.drawImage(Resources.menuBackground, 0, 0, 0);
                    if (this.animatePanel(graphics, 1, 120, 196)) {
                        // Each options line is centred together with its value; the volume value
                        // has 2, 3 or 4 characters (5%, 50%, 100%), so 20, 30 or 40 pixels are
                        // added.
                        this.labelX[0] = 120 - (textHalfWidth((short)3) + textHalfWidth(Resources.musicOn ? (short)5 : (short)6));
                        this.labelX[1] = 120 - (textWidth((short)4) + ((Resources.volume < 10) ? 20 : ((Resources.volume < 100) ? 30 : 40))) / 2;
                        this.labelX[2] = 120 - textHalfWidth((short)7) - 10;
                        this.labelX[3] = centeredX((short)37);
                        this.labelX[4] = centeredX((short)38);
                        this.labelX[5] = centeredX((short)18);
                        this.drawSlider(graphics, 1, 5, 160);
                        drawLabel((short)3, this.labelX[0], 160, graphics);
                        drawLabel(Resources.musicOn ? (short)5 : (short)6, this.labelX[0] + textWidth((short)3), 160, graphics);
                        drawLabel((short)4, this.labelX[1], 172, graphics);
                        drawText(new StringBuffer().append("").append(Resources.volume).append("%").toString(), this.labelX[1] + textWidth((short)4), 172, graphics);
                        drawLabel((short)7, this.labelX[2], 184, graphics);
                        drawText(new StringBuffer().append("").append(Resources.languages[Resources.language]).toString(), this.labelX[2] + textWidth((short)7), 184, graphics);
                        drawLabel((short)37, this.labelX[3], 196, graphics);
                        drawLabel((short)38, this.labelX[4], 208, graphics);
                        drawLabel((short)18, this.labelX[5], 220, graphics);
                        // While the reset question is closed the options selector moves; otherwise
                        // slot 2 moves inside the two-item question panel.
                        if (this.resetChoice == -1 && this.panelTimer[5] == 0) {
                            this.updateSlider(1, (byte)5);
                            break;
                        }
                        // reset scores confirmation
                        if (this.animatePanel(graphics, 5, 120, 196)) {
                            this.labelX[0] = centeredX((short)31);
                            this.labelX[1] = centeredX((short)32);
                            this.drawSlider(graphics, 2, 1, 196);
                            drawLabel((short)36, centeredX((short)36), 172, graphics);
                            drawLabel((short)31, this.labelX[0], 196, graphics);
                            drawLabel((short)32, this.labelX[1], 208, graphics);
                            this.updateSlider(2, (byte)1);
                        }
                    }
                    break;
                }
                case 9: { // downloading the ad image
                    graphics.drawImage(Resources.menuBackground, 0, 0, 0);
                    if (this.animatePanel(graphics, 12, 120, 196)) {
                        // On failure a message and a blinking prompt replace the waiting text;
                        // frameCounter is advanced here because update does not count in this
                        // state.
                        if (this.netFailed) {
                            drawLabel((short)26, centeredX((short)26), 178, graphics);
                            if (this.frameCounter / 18 % 2 == 1) {
                                drawLabel((short)25, centeredX((short)25), 202, graphics);
                            }
                            ++this.frameCounter;
                            break;
                        }
                        drawLabel((short)20, centeredX((short)20), 190, graphics);
                    }
                    break;
                }
                case 10: { // credits
                    graphics.drawImage(Resources.menuBackground, 0, 0, 0);
                    if (this.animatePanel(graphics, 4, 120, 196)) {
                        drawText(Resources.title, 120 - Resources.title.length() * 10 / 2, 124, graphics);
                        drawLabel((short)27, centeredX((short)27), 148, graphics);
                        drawText("JOHN DOE", 120 - "JOHN DOE".length() * 10 / 2, 160, graphics);
                        drawLabel((short)28, centeredX((short)28), 184, graphics);
                        drawText("JANE DOE", 120 - "JANE DOE".length() * 10 / 2, 196, graphics);
                        drawLabel((short)49, centeredX((short)49), 220, graphics);
                        drawText("RICHARD ROE", 120 - "RICHARD ROE".length() * 10 / 2, 232, graphics);
                        drawText("WWW.STUDIO.EXAMPLE", 120 - "WWW.STUDIO.EXAMPLE".length() * 10 / 2, 256, graphics);
                    }
                    break;
                }
                case 11: { // loading sequence
                    switch (this.initStep) {
                        case 2: { // splash
                            graphics.setColor(255, 255, 255);
                            graphics.fillRect(0, 0, 240, 320);
                            graphics.drawImage(Resources.splash, 40, 80, 0);
                            break;
                        }
                        case 3: { // logo and loading bar
                            graphics.setColor(255, 255, 255);
                            graphics.fillRect(0, 0, 240, 320);
                            // The counter keeps falling while above -7; the drawn y holds at 84,
                            // then follows the counter up to -6 and finally stays at -16.
                            if (this.bannerY > -7) {
                                this.bannerY -= 10;
                            }
                            graphics.drawImage(Resources.logo, 0, (this.bannerY > 84) ? 84 : ((this.bannerY > -7) ? this.bannerY : -16), 0);
                            graphics.setColor(0, 0, 0);
                            graphics.drawRect(67, 303, 106, 14);
                            graphics.drawRect(68, 304, 104, 12);
                            graphics.setColor(154, 154, 154);
                            // loadProgress reaches 101 when every image group is loaded, filling
                            // most of the 104-pixel inner box.
                            graphics.fillRect(70, 306, this.loadProgress, 9);
                            break;
                        }
                        case 4: { // language selection
                            graphics.drawImage(Resources.menuBackground, 0, 0, 0);
                            if (this.animatePanel(graphics, 9, 120, 196)) {
                                drawLabel((short)29, centeredX((short)29), 178, graphics);
                                drawText(Resources.languages[Resources.language], 110, 202, graphics);
                                // The two arrows move 0..3 pixels outward, changing every 3
                                // frames, so the motion repeats every 12 frames.
                                final int shift = this.frameCounter / 3 % 4;
                                graphics.drawImage(Resources.glyphs[68], 90 - shift, 203, 0);
                                graphics.drawImage(Resources.arrows[1], shift + 140, 203, 0);
                            }
                            break;
                        }
                        case 5: { // music on/off question
                            graphics.drawImage(Resources.menuBackground, 0, 0, 0);
                            if (this.animatePanel(graphics, 10, 120, 196)) {
                                this.labelX[0] = centeredX((short)31);
                                this.labelX[1] = centeredX((short)32);
                                this.drawSlider(graphics, 2, 1, 196);
                                drawLabel((short)30, centeredX((short)30), 172, graphics);
                                drawLabel((short)31, this.labelX[0], 196, graphics);
                                drawLabel((short)32, this.labelX[1], 208, graphics);
                                this.updateSlider(2, (byte)1);
                            }
                            break;
                        }
                        case 6: { // player name entry
                            graphics.drawImage(Resources.menuBackground, 0, 0, 0);
                            if (this.animatePanel(graphics, 8, 120, 196)) {
                                this.drawNameEntry(graphics);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case 12: { // player name entry from options
                    graphics.drawImage(Resources.menuBackground, 0, 0, 0);
                    if (this.animatePanel(graphics, 8, 120, 196)) {
                        this.drawNameEntry(graphics);
                    }
                    break;
                }
                case 13: { // ad image
                    graphics.drawImage(Resources.adImage, 0, 0, 0);
                    break;
                }
                case 14: { // scrolling help text
                    graphics.drawImage(Resources.menuBackground, 0, 0, 0);
                    if (this.animatePanel(graphics, 11, 120, 196)) {
                        drawLabel((short)12, centeredX((short)12), 94, graphics);
                        final int shift = this.frameCounter / 3 % 4;
                        // Each arrow appears only when there is more to scroll in its direction;
                        // the lowest scrollIndex shows strings 50..60 and the highest ends on the
                        // last string.
                        if (this.scrollIndex != 0) {
                            graphics.drawImage(Resources.arrows[2], 115, 118 - shift, 0);
                        }
                        if (this.scrollIndex != Resources.stringOffsets.length - 12 - 50) {
                            graphics.drawImage(Resources.arrows[3], 115, shift + 286, 0);
                        }
                        ++this.frameCounter;
                        // Eleven help lines are drawn 12 pixels apart, starting at string 50 +
                        // scrollIndex.
                        for (short line = (short)(50 + this.scrollIndex); line < 61 + this.scrollIndex; line++) {
                            drawLabel(line, centeredX(line), 142 + (line - 50 - this.scrollIndex) * 12, graphics);
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // The fade is drawn over every state, and drawTransition is also where a pending state
            // change is applied.
            this.drawTransition(graphics);
        }
        catch (Exception ex) {
            // paintStage records how far the board drawing got, so the text shows which step
            // threw.
            graphics.drawString(new StringBuffer().append("Exception:").append(this.paintStage).toString(), 0, 0, 0);
        }
    }

    // Game loop update: input, computer opponent, network sync and state logic
    public final void update() {
        // While paused nothing advances here, and paint likewise shows only the pause screen.
        if (this.paused) {
            return;
        }
        try {
            if (this.state == 6) {
                // deal tiles one by one in spiral order
                if (this.dealIndex < 36) {
                    // Tiles go out in dealOrder, a clockwise spiral inward from the top-left
                    // corner; each is marked covered and its picture is painted into boardImage at
                    // its grid position.
                    final int tile = this.dealOrder[this.dealIndex];
                    this.board[tile / 6][tile % 6][1] = 1;
                    final Graphics graphics = Resources.boardImage.getGraphics();
                    // In the time trial the first pass paints faces so they can be memorised; once
                    // tileClosing marks the second pass, backs are painted over them.
                    if (Resources.timeTrial != 0 && !this.tileClosing) {
                        graphics.drawImage(Resources.tileFaces[this.board[tile / 6][tile % 6][0] - 1], 12 + tile / 6 * 36, 12 + tile % 6 * 41, 0);
                    }
                    else {
                        graphics.drawImage(Resources.tileBacks[this.tileBackIndex[tile]], 12 + tile / 6 * 36, 12 + tile % 6 * 41, 0);
                    }
                    ++this.dealIndex;
                }
                if (this.dealIndex == 36) {
                    if (Resources.timeTrial == 0) {
                        // Network play waits here with the board dealt until the player confirms a
                        // choice on the network panel.
                        if (Resources.gameMode == 2 && this.session == null) {
                            if (this.inputDelay != 0) {
                                --this.inputDelay;
                                return;
                            }
                            if (this.inputFire == 1) {
                                if (this.networkChoice == 2) {
                                    this.setState((byte)2);
                                    return;
                                }
                                // networkChoice 0 passes true and 1 passes false; 2 returned to the
                                // menu above. The state changes without a fade because the board
                                // is already on screen.
                                this.session = new MatchLink(this.networkChoice == 0);
                                this.state = 0;
                                this.inputFire = 0;
                                this.panelClosing[3] = true;
                                this.panelTimer[3] = 10;
                                this.panelClosing[7] = false;
                                return;
                            }
                            return;
                        }
                        this.state = 0;
                        return;
                    }
                    // time trial: tiles are shown face up, then covered again
                    this.tickClock();
                    if (this.timeLeft < 1) {
                        if (!this.tileClosing) {
                            this.tileClosing = true;
                            this.dealIndex = 0;
                            this.scratchIndex = 0;
                            while (this.scratchIndex < 36) {
                                this.board[this.scratchIndex / 6][this.scratchIndex % 6][1] = 0;
                                ++this.scratchIndex;
                            }
                            return;
                        }
                        // Second pass finished: the run clock restarts from 0 in state 7, where
                        // timeLeft counts elapsed seconds.
                        this.turnStartTime = -1L;
                        this.state = 7;
                        this.tileClosing = false;
                        this.timeLeft = 0;
                        return;
                    }
                }
                return;
            }
            if (this.state == 0) {
                // In-game menu during two-player play: the board logic waits while the menu takes
                // the input.
                if (this.inGameMenu) {
                    if (Resources.gameMode == 1) {
                        // Against the computer the local turn clock keeps running, but the
                        // computer's clock is frozen by moving turnStartTime so elapsed time stays
                        // at 12 - timeLeft seconds; e.g. with 7 left the start is set 5 s back and
                        // tickClock's 6 s threshold is never crossed.
                        if (this.player1Turn == this.localIsPlayer1) {
                            this.tickClock();
                        }
                        else {
                            this.turnStartTime = System.currentTimeMillis() - (12 - this.timeLeft) * 1000;
                        }
                    }
                    if (this.inputDelay != 0) {
                        --this.inputDelay;
                        return;
                    }
                    // Fire is acted on only while no direction is held; the selection itself moves
                    // in paint through updateSlider and is copied into inGameMenuChoice there.
                    if (this.inputX == 0 && this.inputY == 0) {
                        if (this.inputFire == 1 && !this.fading) {
                            this.inputFire = 0;
                            if (this.inGameMenuChoice == 1) {
                                if (this.session != null) {
                                    this.session.closed = true;
                                    this.session.close();
                                    this.session = null;
                                }
                                this.setState((byte)2);
                                this.panelClosing[7] = true;
                                this.panelTimer[7] = 10;
                            }
                            else {
                                this.inGameMenu = false;
                            }
                            // panelIndex names panel 6, the last panel paint animated in this
                            // state, so this closes the menu panel.
                            this.panelClosing[this.panelIndex] = true;
                            this.panelTimer[this.panelIndex] = 10;
                        }
                        return;
                    }
                    this.inGameMenuChoice = (byte)(this.inGameMenuChoice++ % 2);
                    this.inputDelay = 6;
                    return;
                }
                if (Resources.gameMode == 2) {
                    // linkTicks counts even before the session is ready, which drives the waiting
                    // sign's blink.
                    ++this.linkTicks;
                    // No board logic runs until the session reports ready.
                    if (!this.session.ready) {
                        return;
                    }
                    if (this.session.host) {
                        // The host is player 1 and moves first, since player1Turn starts true.
                        this.localIsPlayer1 = true;
                        if (!this.syncedWithRemote) {
                            // host sends the board and its name, then receives the guest name
                            final byte[] faces = new byte[36];
                            this.scratchIndex = 0;
                            while (this.scratchIndex < 36) {
                                faces[this.scratchIndex] = this.board[this.scratchIndex / 6][this.scratchIndex % 6][0];
                                ++this.scratchIndex;
                            }
                            // The exchange order must mirror the guest's: board faces, then the
                            // host name, then the guest's name back.
                            this.session.send(faces);
                            // Names travel as exactly 8 bytes, padded with spaces here and trimmed
                            // on receipt.
                            final byte[] nameBytes = "        ".getBytes();
                            final byte[] ownName = this.playerName.getBytes();
                            this.scratchIndex = 0;
                            while (this.scratchIndex < ownName.length) {
                                nameBytes[this.scratchIndex] = ownName[this.scratchIndex];
                                ++this.scratchIndex;
                            }
                            this.session.send(nameBytes);
                            final byte[] otherName = new byte[8];
                            this.session.receive(otherName);
                            this.remoteName = new String(otherName).trim();
                            this.syncedWithRemote = true;
                        }
                    }
                    else {
                        this.localIsPlayer1 = false;
                        if (!this.syncedWithRemote) {
                            // guest receives the board and host name, then sends its name
                            final byte[] faces = new byte[36];
                            this.session.receive(faces);
                            for (int i = 0; i < 36; ++i) {
                                this.board[i / 6][i % 6][0] = faces[i];
                            }
                            final byte[] otherName = new byte[8];
                            this.session.receive(otherName);
                            this.remoteName = new String(otherName).trim();
                            final byte[] nameBytes = "        ".getBytes();
                            final byte[] ownName = this.playerName.getBytes();
                            this.scratchIndex = 0;
                            while (this.scratchIndex < ownName.length) {
                                nameBytes[this.scratchIndex] = ownName[this.scratchIndex];
                                ++this.scratchIndex;
                            }
                            this.session.send(nameBytes);
                            this.syncedWithRemote = true;
                        }
                    }
                    // On the local turn a 4-byte message is sent only when the time, the pick flag
                    // or the cursor pixels changed since the last send.
                    if (this.player1Turn == this.localIsPlayer1) {
                        if (this.timeLeft != this.finishTime || this.pickFlag == 1 || this.cursorPixelX != this.lastPosX || this.cursorPixelY != this.lastPosY) {
                            // pack time, pick flag and cursor cell/slide state
                            this.netMessage[0] = (byte)this.timeLeft;
                            this.netMessage[1] = this.pickFlag;
                            // Byte 2 packs the column in bits 4..6, the slide step in bits 0..3 (0
                            // when not sliding) and bit 7 for a slide toward the right; e.g.
                            // column 2, moving right, step 3 gives 32 + 3 + 128 = 163.
                            this.netMessage[2] = (byte)((this.cellX << 4) + this.slideStepX * ((this.slideDirX == 0) ? 0 : 1) + ((this.slideDirX < 0) ? 128 : 0));
                            this.netMessage[3] = (byte)((this.cellY << 4) + this.slideStepY * ((this.slideDirY == 0) ? 0 : 1) + ((this.slideDirY < 0) ? 128 : 0));
                            // finishTime doubles as the last sent time in network play.
                            this.finishTime = (byte)this.timeLeft;
                            this.pickFlag = 0;
                            this.session.send(this.netMessage);
                            this.lastPosX = this.cursorPixelX;
                            this.lastPosY = this.cursorPixelY;
                        }
                    }
                    else if (this.session.exchange(this.netMessage) == 1) {
                        // unpack the opponent's time, pick flag and cursor position
                        this.timeLeft = this.netMessage[0];
                        this.opponentFire = this.netMessage[1];
                        this.scratchIndex = (this.netMessage[2] & 0x7F) % 16;
                        // Rebuilds pixels from the packed byte: the cell times 36 plus the eased
                        // share of the last step taken, toward higher pixels when bit 7 is set;
                        // 163 (read as -93) gives 2 * 36 + 33 * 36 / 100 = 83, the sender's own
                        // cursor x.
                        this.cursorPixelX = ((this.netMessage[2] & 0x7F) >> 4) * 36 + ((this.scratchIndex > 0) ? (this.slideTableX[this.scratchIndex - 1] * ((this.netMessage[2] > -1) ? -1 : 1) * 36 / 100) : 0);
                        this.scratchIndex = (this.netMessage[3] & 0x7F) % 16;
                        this.cursorPixelY = ((this.netMessage[3] & 0x7F) >> 4) * 41 + ((this.scratchIndex > 0) ? (this.slideTableY[this.scratchIndex - 1] * ((this.netMessage[3] > -1) ? -1 : 1) * 41 / 100) : 0);
                    }
                }
                // A match completes after 30 updates: both tiles become state 2, the player on
                // turn scores and gets a fresh 12 seconds, and the turn does not pass.
                if (this.matched) {
                    if (this.matchTimer < 30) {
                        ++this.matchTimer;
                    }
                    else {
                        this.matchTimer = 0;
                        this.matched = false;
                        this.board[this.pickedTiles[0] / 6][this.pickedTiles[0] % 6][1] = 2;
                        this.board[this.pickedTiles[1] / 6][this.pickedTiles[1] % 6][1] = 2;
                        this.timeLeft = 12;
                        this.turnStartTime = -1L;
                        if (this.player1Turn) {
                            ++this.score1;
                        }
                        else {
                            ++this.score2;
                        }
                    }
                }
                // matchedCount is recounted from the board every update instead of being kept
                // incrementally.
                this.matchedCount = 0;
                this.scratchIndex = 0;
                while (this.scratchIndex < 36) {
                    if (this.board[this.scratchIndex / 6][this.scratchIndex % 6][1] == 2) {
                        ++this.matchedCount;
                    }
                    ++this.scratchIndex;
                }
                // tickClock runs every update but counts down only for the local player's turn or
                // against the computer, so in network play the remote turn's time comes from its
                // messages.
                this.tickClock();
                // While a flip animates, turn logic, picking and cursor movement all wait.
                if (!this.tileOpening && !this.tileClosing) {
                    // Time ran out: missing picks become -1 and pickCount jumps to 2, so the miss
                    // path below turns any picked tile back and passes the turn. With one tile
                    // picked, it flips back at count 41 and the -1 slot at 42 flips nothing.
                    if (this.timeLeft < 1 && !this.turnSwitching) {
                        // time is up: end the turn
                        this.timeLeft = 0;
                        if (this.pickCount == 1) {
                            this.pickedTiles[1] = -1;
                            this.pickCount = 2;
                        }
                        else if (this.pickCount == 0 && !this.matched) {
                            this.pickedTiles[0] = -1;
                            this.pickedTiles[1] = -1;
                            this.pickCount = 2;
                        }
                        this.slideDirX = 0;
                        this.slideDirY = 0;
                    }
                    else if (this.pickCount == 0) {
                        this.flashStep = -1;
                        // pickCount 0 with turnSwitching set means both missed tiles are covered
                        // again: the turn passes, the cursor returns to the top-left tile and
                        // every held input is dropped.
                        if (this.turnSwitching) {
                            this.cursorPixelX = 0;
                            this.cursorPixelY = 0;
                            this.player1Turn = !this.player1Turn;
                            this.turnSwitching = false;
                            this.timeLeft = 12;
                            this.turnStartTime = -1L;
                            this.inputX = 0;
                            this.inputY = 0;
                            this.inputFire = 0;
                            this.opponentX = 0;
                            this.opponentY = 0;
                            this.opponentFire = 0;
                            this.cellX = 0;
                            this.cellY = 0;
                            this.animFrame = 0;
                        }
                    }
                    if (this.pickCount > 1) {
                        // A -1 slot never matches, so timed-out turns always take the miss path.
                        if (this.pickedTiles[0] != -1 && this.pickedTiles[1] != -1 && this.board[this.pickedTiles[0] / 6][this.pickedTiles[0] % 6][0] == this.board[this.pickedTiles[1] / 6][this.pickedTiles[1] % 6][0]) {
                            // pair found: erase both tiles from the board buffer
                            this.matched = true;
                            this.pickCount = 0;
                            this.starCounter = 0;
                            final Graphics graphics = Resources.boardImage.getGraphics();
                            // The clip limits the background redraw to one tile, erasing that
                            // tile's back from boardImage so the matched spot shows the plain
                            // board.
                            graphics.setClip(12 + this.pickedTiles[0] / 6 * 36, 12 + this.pickedTiles[0] % 6 * 41, 36, 41);
                            graphics.drawImage(Resources.boardBackground, 0, 0, 0);
                            graphics.setClip(12 + this.pickedTiles[1] / 6 * 36, 12 + this.pickedTiles[1] % 6 * 41, 36, 41);
                            graphics.drawImage(Resources.boardBackground, 0, 0, 0);
                        }
                        else {
                            // no pair: wait, then cover both tiles again and pass the turn
                            ++this.pickCount;
                            if (this.flashStep == -1) {
                                this.flashStep = 0;
                            }
                            // Counts 3..40 are a pause with the cursor blinking; 41 and 42 each
                            // start one flip back, and the cover happens at that flip's midpoint.
                            if (this.pickCount > 40) {
                                this.tileOpening = true;
                                this.coverAfterFlip = true;
                                // pickCount - 41 is 0 for the first picked tile and 1 for the
                                // second.
                                this.selectedTile = this.pickedTiles[this.pickCount - 41];
                                if (this.pickCount == 42) {
                                    this.pickCount = 0;
                                    this.turnSwitching = true;
                                    this.turnStartTime = -1L;
                                }
                            }
                        }
                    }
                    if (this.matchedCount == 36) {
                        // all pairs found: choose the result text
                        this.setState((byte)1);
                        if (Resources.gameMode != 3) {
                            // String 39 is chosen when the local side has more pairs and comes
                            // with confetti, 40 when it has fewer and 41 on a tie.
                            if (Resources.gameMode == 1) {
                                if (this.score1 > this.score2) {
                                    this.scratchPos = 39;
                                    this.confettiOn = true;
                                }
                                else if (this.score1 < this.score2) {
                                    this.scratchPos = 40;
                                }
                                else {
                                    this.scratchPos = 41;
                                }
                            }
                            else if (Resources.gameMode == 2) {
                                // The local side is player 1 on the host and player 2 on the
                                // guest, so the comparison is made from the local point of view.
                                if ((this.score1 > this.score2 && this.localIsPlayer1) || (this.score1 < this.score2 && !this.localIsPlayer1)) {
                                    this.scratchPos = 39;
                                    this.confettiOn = true;
                                }
                                else if ((this.score1 < this.score2 && this.localIsPlayer1) || (this.score1 > this.score2 && !this.localIsPlayer1)) {
                                    this.scratchPos = 40;
                                }
                                else {
                                    this.scratchPos = 41;
                                }
                            }
                            // Copies that string's glyph indices, sized from the difference
                            // between its offset and the next one.
                            this.resultGlyphs = new byte[Resources.stringOffsets[this.scratchPos + 1] - Resources.stringOffsets[this.scratchPos]];
                            this.resultPhysics = new int[this.resultGlyphs.length][2];
                            int index = 0;
                            this.scratchIndex = Resources.stringOffsets[this.scratchPos];
                            while (this.scratchIndex < Resources.stringOffsets[this.scratchPos + 1]) {
                                this.resultGlyphs[index] = Resources.stringChars[this.scratchIndex];
                                this.resultPhysics[index][0] = -20;
                                this.resultPhysics[index][1] = index;
                                ++this.scratchIndex;
                                ++index;
                            }
                            this.resultVisible = true;
                        }
                        return;
                    }
                    if (Resources.gameMode == 1 && this.player1Turn != this.localIsPlayer1 && !this.turnSwitching && !this.matched) {
                        // computer opponent: pick a remembered pair or a random covered tile
                        if (this.targetTile == -1 && this.pickCount < 2) {
                            // A new target is chosen only when none is pending: a face whose two
                            // tiles are both remembered if one exists, otherwise a random covered
                            // tile the computer does not remember.
                            this.targetFace = this.findKnownPairFace();
                            if (this.targetFace == -1) {
                                this.targetTile = (byte)Math.abs(Resources.random.nextInt() % 36);
                                while (!(this.board[this.targetTile / 6][this.targetTile % 6][1] == 1 && this.board[this.targetTile / 6][this.targetTile % 6][2] <= 0)) {
                                    this.targetTile = (byte)Math.abs(Resources.random.nextInt() % 36);
                                }
                            }
                            else {
                                // Takes the first covered, remembered tile with that face in index
                                // order.
                                for (byte tile = 0; tile < 36; tile++) {
                                    if (this.board[tile / 6][tile % 6][1] == 1 && this.board[tile / 6][tile % 6][2] > 0 && this.board[tile / 6][tile % 6][0] == this.targetFace) {
                                        this.targetTile = tile;
                                        break;
                                    }
                                }
                            }
                        }
                        this.seekTarget();
                    }
                    else if (Resources.gameMode == 2 && this.player1Turn != this.localIsPlayer1 && !this.turnSwitching && !this.matched && this.pickCount < 2 && this.targetTile != -1) {
                        this.seekTarget();
                    }
                    if (this.player1Turn == this.localIsPlayer1) {
                        // Moves come from the keys on the local turn, and from seekTarget or the
                        // network on the other turn.
                        this.moveX = this.inputX;
                        this.moveY = this.inputY;
                        this.moveFire = this.inputFire;
                    }
                    else {
                        this.moveX = this.opponentX;
                        this.moveY = this.opponentY;
                        this.moveFire = this.opponentFire;
                    }
                    // A pick needs fire with the cursor at rest on a covered tile, fewer than two
                    // picks, a started clock and no match in progress.
                    if (this.moveFire == 1 && this.slideDirY == 0 && this.slideDirX == 0 && this.board[this.cellX][this.cellY][1] == 1 && this.pickCount < 2 && this.turnStartTime != -1L && !this.matched) {
                        // The tile index is column * 6 + row, matching board[i / 6][i % 6].
                        this.selectedTile = this.pickedTiles[this.pickCount] = (byte)(this.cellX * 6 + this.cellY);
                        this.tileOpening = true;
                        this.coverAfterFlip = false;
                        ++this.pickCount;
                        // Every pick by either side is remembered: the tile gets aiMemory and then
                        // every remembered tile, this one included, loses 1. With aiMemory 4
                        // (shown as 3) the tile holds 3 after the pick and is forgotten after
                        // three more picks.
                        this.board[this.cellX][this.cellY][2] = Resources.aiMemory;
                        // Only a local pick sets the flag that makes the remote side fire.
                        if (Resources.gameMode == 2 && this.player1Turn == this.localIsPlayer1 && !this.turnSwitching) {
                            this.pickFlag = 1;
                        }
                        // the computer forgets tiles over time
                        for (int i = 0; i < 36; i++) {
                            if (this.board[i / 6][i % 6][2] > 0) {
                                --this.board[i / 6][i % 6][2];
                            }
                        }
                    }
                    if (this.flashStep == -1) {
                        // The cursor does not move while it blinks after a miss.
                        this.moveCursor();
                    }
                    return;
                }
                return;
            }
            if (this.state != 7) {
                // Main menu: the selection moves in paint; here fire acts on the selected item,
                // and left or right on item 2 changes the computer memory value.
                if (this.state == 2) {
                    if (this.inputDelay != 0) {
                        --this.inputDelay;
                        return;
                    }
                    if (this.exitConfirmOpen) {
                        if (this.inputFire == 1) {
                            // Item 0 of the exit question ends the application; item 1 closes the
                            // question.
                            if (this.menuIndex[3] == 0) {
                                Pairs.exitGame();
                            }
                            else {
                                this.exitConfirmOpen = false;
                                this.inputFire = 0;
                                this.panelClosing[2] = true;
                                this.panelTimer[2] = 10;
                            }
                        }
                    }
                    else if (this.inputFire == 1 && !this.fading && this.menuVelocity[0] == 0) {
                        if (this.menuIndex[0] == 0) { // start game
                            if (Resources.gameMode == 3) {
                                Resources.timeTrial = 1;
                                this.panelClosing[14] = false;
                                this.panelTimer[14] = 0;
                            }
                            else {
                                Resources.timeTrial = 0;
                            }
                            // setState(6) resets localIsPlayer1 to false, so it is set again after
                            // the call; outside network play the device always controls player 1.
                            this.setState((byte)6);
                            if (Resources.gameMode != 2) {
                                this.localIsPlayer1 = true;
                            }
                            else {
                                // The network panel reopens with the selector on the last choice,
                                // a previous back choice (2) turned into 0 first.
                                if (this.networkChoice == 2) {
                                    this.networkChoice = 0;
                                }
                                this.menuOffset[2] = this.networkChoice * 12;
                            }
                        }
                        else if (this.menuIndex[0] == 7) { // exit
                            this.inputDelay = 3;
                            this.exitConfirmOpen = true;
                            // Offset 12 starts the exit question on its second item.
                            this.menuOffset[3] = 12;
                            this.inputFire = 0;
                            this.panelClosing[2] = false;
                        }
                        else if (this.menuIndex[0] == 1) { // game mode
                            this.inputDelay = 6;
                            ++Resources.gameMode;
                            // Cycles the modes upward and wraps to 1 after the last mode label,
                            // skipping network play when no network is available.
                            if (!Resources.networkAvailable && Resources.gameMode == 2) {
                                ++Resources.gameMode;
                            }
                            if (Resources.gameMode > Resources.modeLabels.length) {
                                Resources.gameMode = 1;
                            }
                        }
                        else if (this.menuIndex[0] == 3) {
                            this.setState((byte)5);
                        }
                        else if (this.menuIndex[0] == 6) {
                            this.setState((byte)10);
                        }
                        else if (this.menuIndex[0] == -7) {
                            if (Resources.adImage != null) {
                                this.setState((byte)13);
                            }
                            else {
                                this.netFailed = false;
                                this.setState((byte)9);
                            }
                        }
                        else if (this.menuIndex[0] == 4) {
                            this.menuOffset[1] = 0;
                            this.menuIndex[1] = 0;
                            this.setState((byte)8);
                        }
                        else if (this.menuIndex[0] == 5) {
                            this.scrollIndex = 0;
                            this.setState((byte)14);
                        }
                    }
                    if (this.menuIndex[0] == 2 && this.inputX != 0) { // computer memory, 2..36
                        Resources.aiMemory += this.inputX;
                        this.inputDelay = 3;
                        // aiMemory holds the shown value plus 1, so it wraps between 3 and 37:
                        // right from 37 gives 3, left from 3 gives 37.
                        if (Resources.aiMemory == 38) {
                            Resources.aiMemory = 3;
                        }
                        if (Resources.aiMemory == 2) {
                            Resources.aiMemory = 37;
                            return;
                        }
                    }
                    return;
                }
                // Options: fire toggles music, cycles the language, opens name entry or the reset
                // question, or returns; left and right change the volume.
                if (this.state == 8) {
                    if (this.inputDelay != 0) {
                        --this.inputDelay;
                        return;
                    }
                    if (this.resetChoice != -1) {
                        if (this.inputFire == 1 && !this.fading) {
                            // Item 0 of the reset question restores the default table; either
                            // choice closes the question.
                            if (this.menuIndex[2] == 0) {
                                this.initScores();
                            }
                            this.resetChoice = -1;
                            this.inputFire = 0;
                            this.panelClosing[5] = true;
                            this.panelTimer[5] = 10;
                            this.resetChoice = -1;
                        }
                    }
                    else if (this.inputFire == 1 && !this.fading && this.menuVelocity[1] == 0) {
                        if (this.menuIndex[1] == 0) { // music on/off
                            Resources.musicOn = !Resources.musicOn;
                            this.inputDelay = 6;
                            if (!Resources.musicOn) {
                                this.musicPlayer.deallocate();
                            }
                            else {
                                this.playMusic("1.mid");
                            }
                        }
                        else if (this.menuIndex[1] == 2) { // language
                            this.inputDelay = 6;
                            // Wraps through the language list. loadTexts also resets all panel
                            // timers, so the options panel reopens.
                            if (++Resources.language == Resources.languages.length) {
                                Resources.language = 0;
                            }
                            this.loadTexts();
                        }
                        else if (this.menuIndex[1] == 5) {
                            this.setState((byte)2);
                        }
                        else if (this.menuIndex[1] == 3) { // player name
                            // Dots fill the name out to 8 characters on the entry screen.
                            this.nameCursor = "........".substring(this.playerName.length());
                            this.placeLetterCursor();
                            this.setState((byte)12);
                        }
                        else if (this.menuIndex[1] == 4) { // reset scores
                            this.resetChoice = 1;
                            // Offset 12 starts the reset question on its second item, matching
                            // resetChoice 1.
                            this.menuOffset[2] = this.resetChoice * 12;
                            this.inputDelay = 3;
                            this.inputFire = 0;
                            this.panelClosing[5] = false;
                        }
                    }
                    // Volume moves in steps of 5 and the move is refused if it would leave 0..100;
                    // the new level goes straight to the player.
                    if (this.menuIndex[1] == 1 && this.inputX != 0 && Resources.volume + this.inputX * 5 >= 0 && Resources.volume + this.inputX * 5 <= 100) {
                        Resources.volume += this.inputX * 5;
                        this.inputDelay = 3;
                        this.volumeControl.setLevel(Resources.volume);
                        return;
                    }
                    return;
                }
                if (this.state == 1) {
                    int found = 0;
                    // After 50 frames each update moves one second of finishTime into 5 points,
                    // then one miss into 10 points; e.g. 90 seconds and 4 misses give 490 points
                    // after 94 updates.
                    if (this.frameCounter > 50) {
                        // count the remaining time and bonus into points
                        if (this.finishTime > 0) {
                            --this.finishTime;
                            this.points += 5;
                        }
                        else if (this.missCount > 0) {
                            --this.missCount;
                            this.points += 10;
                        }
                        else if (this.inputFire == 1) {
                            if (Resources.timeTrial == 1) {
                                // The first row whose score is above points is where the new entry
                                // goes, because the table is in ascending order; e.g. 1150 points
                                // lands at row 2, before 001200.
                                for (int i = 0; i < this.highScores.length; i++) {
                                    if (this.points < Integer.parseInt(this.highScores[i][1])) {
                                        found = 1;
                                        this.scrollIndex = i;
                                        // Setting i to the length ends the loop at the first
                                        // qualifying row.
                                        i = this.highScores.length;
                                    }
                                }
                                if (found != 0) {
                                    this.setState((byte)4);
                                }
                                else {
                                    this.setState((byte)5);
                                }
                            }
                            else {
                                this.setState((byte)2);
                            }
                        }
                    }
                    ++this.frameCounter;
                    return;
                }
                if (this.state == 5) {
                    if (this.inputFire == 1 && !this.fading) {
                        this.setState((byte)2);
                        return;
                    }
                    return;
                }
                if (this.state == 10) {
                    if (this.inputFire == 1 && !this.fading) {
                        this.setState((byte)2);
                        return;
                    }
                    return;
                }
                if (this.state == 11) {
                    // Loading steps only advance while no fade runs; each setState(11) fades to
                    // the same state, and drawTransition bumps initStep in the middle of that
                    // fade.
                    if (!this.fading) {
                        if (this.initStep == 0) {
                            this.setState((byte)11);
                        }
                        else if (this.initStep == 1 && this.frameCounter == 30) {
                            this.setState((byte)11);
                        }
                        else if (this.initStep == 2 && this.frameCounter == 30) {
                            // Splash step: after 30 frames the logo and menu background are loaded
                            // before moving on.
                            Resources.logo = Image.createImage("/e.png");
                            Resources.menuBackground = Image.createImage("/a.png");
                            this.setState((byte)11);
                        }
                        else if (this.initStep == 3) {
                            // Frames 0..11 call loadImages, which loads one group per frame; the
                            // step ends at frame 40.
                            if (this.frameCounter < 12) {
                                this.loadImages();
                            }
                            if (this.frameCounter == 40) {
                                this.setState((byte)11);
                            }
                        }
                        else if (this.initStep == 4) { // language selection
                            if (this.inputDelay != 0) {
                                --this.inputDelay;
                            }
                            else {
                                // Left/right or up/down steps through the language list with
                                // wrap-around and reloads the texts each time.
                                if (this.inputX != 0 || this.inputY != 0) {
                                    this.inputDelay = 6;
                                    if (this.inputX != 0) {
                                        Resources.language += this.inputX;
                                    }
                                    else if (this.inputY != 0) {
                                        Resources.language += this.inputY;
                                    }
                                    if (Resources.language < 0) {
                                        Resources.language = (byte)(Resources.languages.length - 1);
                                    }
                                    if (Resources.language == Resources.languages.length) {
                                        Resources.language = 0;
                                    }
                                    this.loadTexts();
                                }
                                if (this.inputFire == 1) {
                                    // Confirming the language prepares the next two steps: the
                                    // music question starts on the current setting and the letter
                                    // cursor is placed for name entry.
                                    this.nameCursor = "........".substring(this.playerName.length());
                                    this.menuOffset[2] = Resources.musicOn ? 0 : 12;
                                    this.placeLetterCursor();
                                    this.setState((byte)11);
                                }
                            }
                        }
                        else if (this.initStep == 5) { // music question
                            if (this.inputDelay != 0) {
                                --this.inputDelay;
                            }
                            else {
                                // The music setting follows the selector on every update; item 0
                                // means on.
                                Resources.musicOn = this.menuIndex[2] == 0;
                                if (this.inputFire == 1) {
                                    // Name entry is only offered while the name is still the
                                    // default; a saved name goes straight to the main menu.
                                    if ("PLAYER1".equals(this.playerName)) {
                                        this.setState((byte)11);
                                    }
                                    else {
                                        this.setState((byte)2);
                                    }
                                }
                            }
                        }
                        else if (this.initStep == 6) {
                            this.handleNameInput();
                        }
                        ++this.frameCounter;
                    }
                    return;
                }
                if (this.state == 9) {
                    // download the ad image once
                    if (Resources.adImage == null && !this.fading && !this.netFailed) {
                        // Runs only while no image is cached, no fade runs and no attempt has
                        // failed; the request carries the language code and the 240x320 screen
                        // size, and this update waits until it returns.
                        StreamConnection connection = null;
                        InputStream input = null;
                        try {
                            connection = (StreamConnection)Connector.open(new StringBuffer().append("http://studio.example/pairs_adv.php?l=").append(Resources.languages[Resources.language]).append("&r=").append(240).append("x").append(320).toString());
                            input = connection.openInputStream();
                            Resources.adImage = Image.createImage(input);
                            this.setState((byte)13);
                        }
                        catch (Exception ex) {
                            this.netFailed = true;
                        }
                        finally {
                            if (input != null) {
                                try {
                                    input.close();
                                }
                                catch (Exception ex) {}
                            }
                            if (connection != null) {
                                try {
                                    connection.close();
                                }
                                catch (Exception ex) {
                                    this.netFailed = true;
                                }
                            }
                        }
                    }
                    // Fire leaves at any time, including after a failure.
                    if (this.inputFire == 1 && !this.fading) {
                        this.setState((byte)2);
                        return;
                    }
                    return;
                }
                if (this.state == 13) {
                    if (this.inputFire == 1 && !this.fading) {
                        this.setState((byte)2);
                        return;
                    }
                    return;
                }
                if (this.state == 14) {
                    if (this.inputDelay != 0) {
                        --this.inputDelay;
                        return;
                    }
                    if (this.inputFire == 1 && !this.fading) {
                        this.setState((byte)2);
                    }
                    if (this.inputY != 0) {
                        // Up (+1) scrolls toward string 50 and down toward the end; the clamp
                        // below keeps the last page ending on the last string. With 80 separators
                        // the strings are 0..78 and scrollIndex stops at 18, showing 68..78.
                        this.scrollIndex -= this.inputY;
                        this.inputDelay = 1;
                    }
                    if (this.scrollIndex < 0) {
                        this.scrollIndex = 0;
                    }
                    // The upper bound is checked after the lower one, so a list shorter than one
                    // page ends with a negative scrollIndex.
                    if (this.scrollIndex + 50 > Resources.stringOffsets.length - 12) {
                        this.scrollIndex = Resources.stringOffsets.length - 12 - 50;
                        return;
                    }
                    return;
                }
                if (this.state == 4) {
                    if (this.inputDelay != 0) {
                        --this.inputDelay;
                        return;
                    }
                    if (this.inputFire == 1) {
                        // The cursor cell becomes a key code row * 8 + column: 0..25 letters,
                        // 26..30 symbols, 31 backspace, 32 and above the confirm row.
                        final byte[] letter = { (byte)((this.cellY << 3) + this.cellX) };
                        // Confirm inserts at scrollIndex, the row found on the result screen,
                        // moving the rows between it and the last row down one place; the last
                        // row drops off.
                        if (letter[0] > 31) {
                            // confirm: insert the entry into the table
                            for (int i = this.highScores.length - 1; i > this.scrollIndex; i--) {
                                this.highScores[i][0] = this.highScores[i - 1][0];
                                this.highScores[i][1] = this.highScores[i - 1][1];
                            }
                            // Names are padded with spaces to 8 characters, as in the default
                            // table and the saved rows.
                            this.highScores[this.scrollIndex][0] = new StringBuffer().append(this.nameEntry).append("        ".substring(this.nameEntry.length())).toString();
                            this.highScores[this.scrollIndex][1] = this.scoreText;
                            this.setState((byte)5);
                            return;
                        }
                        if (letter[0] == 31) { // backspace
                            if (this.nameEntry.length() > 0) {
                                this.nameEntry = this.nameEntry.substring(0, this.nameEntry.length() - 1);
                                this.nameCursor = new StringBuffer().append(this.nameCursor).append(".").toString();
                                this.inputDelay = 6;
                                return;
                            }
                            return;
                        }
                        // Characters are added only while the name is shorter than 8.
                        if (this.nameEntry.length() < 8) {
                            if (letter[0] == 29) {
                                this.nameEntry = new StringBuffer().append(this.nameEntry).append("!").toString();
                            }
                            else if (letter[0] == 28) {
                                this.nameEntry = new StringBuffer().append(this.nameEntry).append("$").toString();
                            }
                            else if (letter[0] == 27) {
                                this.nameEntry = new StringBuffer().append(this.nameEntry).append("-").toString();
                            }
                            else if (letter[0] == 26) {
                                this.nameEntry = new StringBuffer().append(this.nameEntry).append("+").toString();
                            }
                            else if (letter[0] == 30) {
                                this.nameEntry = new StringBuffer().append(this.nameEntry).append("*").toString();
                            }
                            else {
                                // Adding 65 turns codes 0..25 into 'A'..'Z'.
                                letter[0] += 65;
                                this.nameEntry = new StringBuffer().append(this.nameEntry).append(new String(letter)).toString();
                            }
                            this.nameCursor = this.nameCursor.substring(0, this.nameCursor.length() - 1);
                            this.inputDelay = 6;
                        }
                        return;
                    }
                    return;
                }
                if (this.state == 12) {
                    this.handleNameInput();
                }
                return;
            }
            // state 7: time trial gameplay
            if (this.inGameMenu) {
                // Time-trial in-game menu; it does not stop the run, since timeLeft is recomputed
                // from turnStartTime once play resumes.
                if (this.inputDelay != 0) {
                    --this.inputDelay;
                    return;
                }
                if (this.inputX == 0 && this.inputY == 0) {
                    if (this.inputFire == 1 && !this.fading) {
                        this.inputFire = 0;
                        if (this.inGameMenuChoice == 1) {
                            this.setState((byte)2);
                        }
                        else {
                            this.inGameMenu = false;
                        }
                        this.panelClosing[this.panelIndex] = true;
                        this.panelTimer[this.panelIndex] = 10;
                    }
                    return;
                }
                this.inGameMenuChoice = (byte)(this.inGameMenuChoice++ % 2);
                this.inputDelay = 6;
                return;
            }
            if (this.matched) {
                // A completed match adds to score1 only; the time trial has no turns and no
                // per-turn time limit.
                if (this.matchTimer < 30) {
                    ++this.matchTimer;
                }
                else {
                    this.matchTimer = 0;
                    this.matched = false;
                    this.board[this.pickedTiles[0] / 6][this.pickedTiles[0] % 6][1] = 2;
                    this.board[this.pickedTiles[1] / 6][this.pickedTiles[1] % 6][1] = 2;
                    ++this.score1;
                }
            }
            this.matchedCount = 0;
            this.scratchIndex = 0;
            while (this.scratchIndex < 36) {
                if (this.board[this.scratchIndex / 6][this.scratchIndex % 6][1] == 2) {
                    ++this.matchedCount;
                }
                ++this.scratchIndex;
            }
            // timeLeft counts up here: whole seconds since the run started.
            if (this.turnStartTime == -1L) {
                this.turnStartTime = System.currentTimeMillis();
            }
            this.timeLeft = (int)((System.currentTimeMillis() - this.turnStartTime) / 1000L);
            if (this.tileOpening || this.tileClosing) {
                return;
            }
            if (this.pickCount == 0) {
                this.flashStep = -1;
            }
            if (this.pickCount > 1) {
                if (this.pickedTiles[0] != -1 && this.pickedTiles[1] != -1 && this.board[this.pickedTiles[0] / 6][this.pickedTiles[0] % 6][0] == this.board[this.pickedTiles[1] / 6][this.pickedTiles[1] % 6][0]) {
                    this.matched = true;
                    this.pickCount = 0;
                    this.starCounter = 0;
                    final Graphics graphics = Resources.boardImage.getGraphics();
                    graphics.setClip(12 + this.pickedTiles[0] / 6 * 36, 12 + this.pickedTiles[0] % 6 * 41, 36, 41);
                    graphics.drawImage(Resources.boardBackground, 0, 0, 0);
                    graphics.setClip(12 + this.pickedTiles[1] / 6 * 36, 12 + this.pickedTiles[1] % 6 * 41, 36, 41);
                    graphics.drawImage(Resources.boardBackground, 0, 0, 0);
                }
                else {
                    ++this.pickCount;
                    if (this.flashStep == -1) {
                        this.flashStep = 0;
                    }
                    if (this.pickCount > 40) {
                        this.tileOpening = true;
                        this.coverAfterFlip = true;
                        this.selectedTile = this.pickedTiles[this.pickCount - 41];
                        // After a miss the same player continues; only the miss counter and the
                        // turn animation are reset.
                        if (this.pickCount == 42) {
                            this.pickCount = 0;
                            ++this.score2; // counts misses
                            this.animFrame = 0;
                        }
                    }
                }
            }
            if (this.matchedCount != 36) {
                // Play continues until all 36 tiles are matched; only local keys drive the cursor.
                this.moveX = this.inputX;
                this.moveY = this.inputY;
                this.moveFire = this.inputFire;
                if (this.moveFire == 1 && this.slideDirY == 0 && this.slideDirX == 0 && this.board[this.cellX][this.cellY][1] == 1 && this.pickCount < 2 && this.turnStartTime != -1L && !this.matched) {
                    this.selectedTile = this.pickedTiles[this.pickCount] = (byte)(this.cellX * 6 + this.cellY);
                    this.tileOpening = true;
                    this.coverAfterFlip = false;
                    ++this.pickCount;
                    this.board[this.cellX][this.cellY][2] = Resources.aiMemory;
                    for (int i = 0; i < 36; i++) {
                        if (this.board[i / 6][i % 6][2] > 0) {
                            --this.board[i / 6][i % 6][2];
                        }
                    }
                }
                if (this.flashStep == -1) {
                    this.moveCursor();
                }
                return;
            }
            // Time trial ends: finishTime takes the elapsed seconds and missCount the misses.
            this.finishTime = this.timeLeft;
            this.missCount = this.score2;
            this.setState((byte)1);
        }
        catch (Exception ex) {}
    }

    // Steer the opponent cursor toward the target tile and press fire on arrival
    private void seekTarget() {
        // Steers only while the cursor is at rest, one cell per slide: columns first, then rows.
        // opponentY -1 heads to a higher row because moveY -1 means down.
        if (this.slideDirY == 0 && this.slideDirX == 0) {
            // Columns are targeted by tile index / 6 and rows by index % 6, as in board.
            if (this.targetTile / 6 > this.cellX) {
                this.opponentX = 1;
            }
            else if (this.targetTile / 6 < this.cellX) {
                this.opponentX = -1;
            }
            else {
                this.opponentX = 0;
                if (this.targetTile % 6 > this.cellY) {
                    this.opponentY = -1;
                }
                else if (this.targetTile % 6 < this.cellY) {
                    this.opponentY = 1;
                }
                else {
                    this.opponentY = 0;
                    this.opponentFire = 1;
                    this.targetTile = -1;
                }
            }
        }
        else {
            // While the cursor slides, all opponent inputs are cleared so each decision moves
            // exactly one cell.
            this.opponentX = 0;
            this.opponentY = 0;
            this.opponentFire = 0;
        }
    }

    // Slide the board cursor one step with easing
    private void moveCursor() {
        // Each axis eases from one cell to the next over eight steps, placing the cursor at the
        // start cell plus slideTable[step] percent of a cell. Moving up from row 3 (y 123) gives
        // 120, 116, 110, 103, 96, 90, 86 and finally 82.
        if (this.slideDirY != 0 && this.cursorPixelY != (this.cellY - this.slideDirY) * 41) {
            // The first term takes the value back to the start cell, the second applies the new
            // eased share in the slide direction.
            this.cursorPixelY -= ((this.slideDirY < 0) ? this.cursorPixelY % 41 : -(41 - this.cursorPixelY % 41) % 41) + this.slideTableY[this.slideStepY] * 41 / 100 * this.slideDirY;
            ++this.slideStepY;
            if (this.slideStepY > this.slideTableY.length) {
                this.slideStepY = 0;
            }
        }
        else {
            // At rest the row is re-read from the pixels, and a held direction starts a new slide
            // if the target row stays within 0..5; slideDirY takes moveY directly because +1 means
            // up, toward a lower row.
            this.slideStepY = 0;
            this.slideDirY = 0;
            this.cellY = (byte)(this.cursorPixelY / 41);
            if (this.cellY - this.moveY >= 0 && this.cellY - this.moveY <= 5) {
                this.slideDirY = this.moveY;
            }
        }
        if (this.slideDirX != 0 && this.cursorPixelX != (this.cellX - this.slideDirX) * 36) {
            this.cursorPixelX -= ((this.slideDirX < 0) ? this.cursorPixelX % 36 : -(36 - this.cursorPixelX % 36) % 36) + this.slideTableX[this.slideStepX] * 36 / 100 * this.slideDirX;
            ++this.slideStepX;
            if (this.slideStepX > this.slideTableX.length) {
                this.slideStepX = 0;
            }
            return;
        }
        this.slideStepX = 0;
        this.slideDirX = 0;
        // slideDirX is the negated move because the shared formula moves toward lower pixels for a
        // positive direction; right (+1) becomes -1.
        this.cellX = (byte)(this.cursorPixelX / 36);
        if (this.cellX + this.moveX >= 0 && this.cellX + this.moveX <= 5) {
            this.slideDirX = (byte)-this.moveX;
        }
    }

    // Player name entry: letter selection, backspace and confirm
    private void handleNameInput() {
        if (this.inputDelay != 0) {
            --this.inputDelay;
            return;
        }
        if (this.inputFire == 1 && !this.fading) {
            // Same key codes as the high-score entry; confirm returns to options from state 12 and
            // to the main menu from the loading sequence.
            final byte[] letter = { (byte)((this.cellY << 3) + this.cellX) };
            if (letter[0] > 31) {
                if (this.state == 12) {
                    this.setState((byte)8);
                    return;
                }
                this.setState((byte)2);
                return;
            }
            if (letter[0] == 31) { // backspace
                if (this.playerName.length() > 0) {
                    this.playerName = this.playerName.substring(0, this.playerName.length() - 1);
                    this.nameCursor = new StringBuffer().append(this.nameCursor).append(".").toString();
                    this.inputDelay = 6;
                    return;
                }
            }
            else if (this.playerName.length() < 8) {
                if (letter[0] == 29) {
                    this.playerName = new StringBuffer().append(this.playerName).append("!").toString();
                }
                else if (letter[0] == 28) {
                    this.playerName = new StringBuffer().append(this.playerName).append("$").toString();
                }
                else if (letter[0] == 27) {
                    this.playerName = new StringBuffer().append(this.playerName).append("-").toString();
                }
                else if (letter[0] == 26) {
                    this.playerName = new StringBuffer().append(this.playerName).append("+").toString();
                }
                else if (letter[0] == 30) {
                    this.playerName = new StringBuffer().append(this.playerName).append("*").toString();
                }
                else {
                    letter[0] += 65;
                    this.playerName = new StringBuffer().append(this.playerName).append(new String(letter)).toString();
                }
                this.nameCursor = this.nameCursor.substring(0, this.nameCursor.length() - 1);
                this.inputDelay = 6;
            }
        }
    }

    // Count the turn timer down once per second
    private void tickClock() {
        // The clock starts on first use; timeLeft drops once the elapsed time passes the next
        // whole second, e.g. with 12 left after 1 s and with 11 left after 2 s.
        if (this.turnStartTime == -1L) {
            this.turnStartTime = System.currentTimeMillis();
        }
        // Only the device that controls the turn counts it down, or both turns against the
        // computer.
        if (System.currentTimeMillis() - this.turnStartTime > (13 - this.timeLeft) * 1000 && (this.player1Turn == this.localIsPlayer1 || Resources.gameMode == 1)) {
            --this.timeLeft;
        }
    }

    // Face of a pair whose both tiles the computer still remembers, or -1
    private byte findKnownPairFace() {
        // Looks for two different unmatched tiles with the same face whose memory is still above
        // 0, shown tiles included, and returns the first such face in index order.
        for (byte b = 0; b < 36; ++b) {
            if (this.board[b / 6][b % 6][1] < 2 && this.board[b / 6][b % 6][2] > 0) {
                for (byte b2 = 0; b2 < 36; ++b2) {
                    if (this.board[b2 / 6][b2 % 6][1] < 2 && this.board[b2 / 6][b2 % 6][2] > 0 && this.board[b2 / 6][b2 % 6][0] == this.board[b / 6][b % 6][0] && b != b2) {
                        return this.board[b / 6][b % 6][0];
                    }
                }
            }
        }
        return -1;
    }

    // Start a fade to a new state and prepare it
    private void setState(final byte nextState) {
        // Prepares the target state and starts a 32-step fade; the state itself changes halfway,
        // in drawTransition, except for state 1.
        System.gc();
        if (nextState == 2) {
            // Going to the main menu drops the logo image and reopens the menu panel; music starts
            // when arriving from the loading sequence.
            Resources.logo = null;
            this.panelTimer[0] = 0;
            if (this.state == 11 && Resources.musicOn) {
                this.playMusic("1.mid");
            }
        }
        else {
            if (nextState == 1) {
                // The result screen is entered at once, without a fade or an input reset, and any
                // network session is closed.
                this.frameCounter = 0;
                this.state = nextState;
                if (this.session != null) {
                    this.session.closed = true;
                    this.session.close();
                    this.session = null;
                }
                this.panelClosing[13] = false;
                return;
            }
            if (nextState == 6) {
                // reset the round and shuffle 18 pairs onto the board
                this.score1 = 0;
                this.score2 = 0;
                this.fading = false;
                this.tileClosing = false;
                this.tileOpening = false;
                this.matched = false;
                this.flipWidth = 0;
                this.linkTicks = 0;
                this.selectedTile = 0;
                this.coverAfterFlip = true;
                this.player1Turn = true;
                // Set again by the main menu right after this call outside network play, and by
                // the network exchange per role.
                this.localIsPlayer1 = false;
                this.syncedWithRemote = false;
                this.turnSwitching = false;
                this.turnStartTime = -1L;
                this.timeLeft = 12;
                this.finishTime = -1;
                this.pickFlag = -1;
                this.flashStep = -1;
                this.dealIndex = 0;
                this.pickedTiles[0] = -1;
                this.pickedTiles[1] = -1;
                this.pickCount = 0;
                this.matchTimer = 0;
                this.lastPosX = -1;
                this.lastPosY = -1;
                this.cursorPixelX = 0;
                this.cursorPixelY = 0;
                this.slideDirX = 0;
                this.slideDirY = 0;
                this.cellX = 0;
                this.cellY = 0;
                this.slideStepY = 0;
                this.slideStepX = 0;
                this.targetTile = -1;
                this.targetFace = -1;
                this.session = null;
                this.inGameMenu = false;
                this.inGameMenuChoice = 0;
                this.bobTick = 0;
                this.animFrame = 0;
                this.starCounter = -1;
                this.points = 0;
                this.confettiOn = false;
                this.resultVisible = false;
                for (int i = 0; i < 36; i++) {
                    this.board[i / 6][i % 6][0] = 0;
                    this.board[i / 6][i % 6][1] = 0;
                    this.board[i / 6][i % 6][2] = 0;
                }
                // Each face 1..18 goes to two random empty tiles; an occupied pick is redrawn
                // until an empty one comes up, and 36 tiles hold exactly 18 pairs.
                for (byte face = 1; face < 19; face++) {
                    int first;
                    for (first = Math.abs(Resources.random.nextInt() % 36); this.board[first / 6][first % 6][0] != 0; first = Math.abs(Resources.random.nextInt() % 36)) {}
                    this.board[first / 6][first % 6][0] = face;
                    int second;
                    for (second = Math.abs(Resources.random.nextInt() % 36); this.board[second / 6][second % 6][0] != 0; second = Math.abs(Resources.random.nextInt() % 36)) {}
                    this.board[second / 6][second % 6][0] = face;
                }
                // boardImage is reset to the background with a black 216x246 play area (6 tiles of
                // 36 by 6 of 41) and one label below; dealing then paints the tiles over it.
                final Graphics graphics = Resources.boardImage.getGraphics();
                graphics.drawImage(Resources.boardBackground, 0, 0, 0);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(12, 12, 216, 246);
                drawLabel((short)21, centeredX((short)21), 287, graphics);
            }
            else if (nextState == 12) {
                // Cell (7, 3) matches the backspace key position set by placeLetterCursor.
                this.cellY = 3;
                this.cellX = 7;
            }
            else if (nextState == 4) {
                // Places the letter cursor and pads the entry with dots; placeLetterCursor reads
                // playerName, which nameEntry starts from.
                this.placeLetterCursor();
                this.cellY = 3;
                this.cellX = 7;
                this.slideDirX = 0;
                this.slideDirY = 0;
                this.nameCursor = "........".substring(this.playerName.length());
                this.nameEntry = this.playerName;
                // Points are capped at six digits and zero-padded, e.g. 490 becomes 000490.
                if (this.points > 999999) {
                    this.points = 999999;
                }
                this.scoreText = String.valueOf(this.points);
                this.scoreText = new StringBuffer().append("000000".substring(this.scoreText.length())).append(this.scoreText).toString();
            }
            else if (nextState == 5) {
                // render the high score table into the board buffer
                final Graphics graphics = Resources.boardImage.getGraphics();
                // The table is rendered once into boardImage, which state 5 then copies to the
                // screen every frame.
                graphics.drawImage(Resources.scoreBackground, 0, 0, 0);
                drawLabel((short)15, centeredX((short)15), 93, graphics);
                this.scratchIndex = 0;
                while (this.scratchIndex < this.highScores.length) {
                    // Row numbers below 10 get a leading space so the dots line up.
                    drawText(new StringBuffer().append((this.scratchIndex < 9) ? " " : "").append(this.scratchIndex + 1).append(".").toString(), 30, 117 + this.scratchIndex * 12, graphics);
                    drawText(this.highScores[this.scratchIndex][0], 60, 117 + this.scratchIndex * 12, graphics);
                    drawText(this.highScores[this.scratchIndex][1], 150, 117 + this.scratchIndex * 12, graphics);
                    ++this.scratchIndex;
                }
            }
        }
        // The stripes are left out when either side of the change is the help, download, options,
        // credits or name screen, or the loading language, music or name step; those screens only
        // swap panels.
        if (nextState != 14 && this.state != 14 && nextState != 9 && this.state != 9 && nextState != 8 && this.state != 8 && nextState != 10 && this.state != 10 && nextState != 12 && this.state != 12 && (this.state != 11 || this.initStep != 4 && this.initStep != 5 && this.initStep != 6)) {
            this.transitionMask = true;
        }
        this.fading = true;
        this.nextState = nextState;
        this.fadeStep = 0;
        // All held input is cleared so a key held when the change began does not act on the new
        // screen.
        this.moveFire = 0;
        this.moveX = 0;
        this.moveY = 0;
        this.inputFire = 0;
        this.inputX = 0;
        this.inputY = 0;
        this.opponentFire = 0;
        this.opponentX = 0;
        this.opponentY = 0;
    }

    // Draw a string with the bitmap font, 10px per character
    private static void drawText(final String s, final int x, final int y, final Graphics graphics) {
        // Maps each byte of the platform's default encoding to a glyph: '0'..'9' to 26..35,
        // 'A'..'Z' to 0..25, some punctuation and single byte values to fixed glyphs, and any
        // other byte, '-' among them, is used unchanged as its own index.
        final byte[] bytes = s.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            byte glyph;
            if ((glyph = bytes[i]) > 47 && glyph < 58) {
                glyph -= 22;
            }
            else if (glyph > 64 && glyph < 91) {
                glyph -= 65;
            }
            else if (glyph == -91) {
                glyph = 59;
            }
            else if (glyph == -58) {
                glyph = 60;
            }
            else if (glyph == -54) {
                glyph = 61;
            }
            else if (glyph == -116) {
                glyph = 64;
            }
            else if (glyph == -93) {
                glyph = 62;
            }
            else if (glyph == -45) {
                glyph = 63;
            }
            else if (glyph == -81) {
                glyph = 65;
            }
            else if (glyph == -113) {
                glyph = 66;
            }
            else if (glyph == -47) {
                glyph = 67;
            }
            else if (glyph == 32) {
                glyph = 53;
            }
            else if (glyph == 58) {
                glyph = 49;
            }
            else if (glyph == 46) {
                glyph = 47;
            }
            else if (glyph == 37) {
                glyph = 41;
            }
            else if (glyph == 63) {
                glyph = 39;
            }
            else if (glyph == 100) {
                glyph = 68;
            }
            else if (glyph == 101) {
                glyph = 69;
            }
            else if (glyph == 43) {
                glyph = 42;
            }
            else if (glyph == 36) {
                glyph = 50;
            }
            else if (glyph == 33) {
                glyph = 52;
            }
            else if (glyph == 42) {
                glyph = 58;
            }
            // Indices outside the glyph array are skipped but still take up their 10 pixels, so
            // the following characters keep their place.
            if (glyph < Resources.glyphs.length && glyph > -1) {
                graphics.drawImage(Resources.glyphs[glyph], i * 10 + x, y, 0);
            }
        }
    }

    // Pixel width of a text string
    private static int textWidth(final short n) {
        // A string's length is the gap between its offset and the next one; every glyph is 10
        // pixels wide.
        return (Resources.stringOffsets[n + 1] - Resources.stringOffsets[n]) * 10;
    }

    private static int textHalfWidth(final short n) {
        return (Resources.stringOffsets[n + 1] - Resources.stringOffsets[n]) * 10 / 2;
    }

    private static int centeredX(final short n) {
        // Centres on x 120; e.g. a 7-character string starts at 85.
        return 120 - (Resources.stringOffsets[n + 1] - Resources.stringOffsets[n]) * 10 / 2;
    }

    // Draw a text string from the language file
    private static void drawLabel(final short n, final int x, final int y, final Graphics graphics) {
        // stringChars already holds glyph indices, as loadTexts stored them.
        int column = 0;
        // No range check is made here, so every stored byte must already be a valid glyph index.
        for (int i = Resources.stringOffsets[n]; i < Resources.stringOffsets[n + 1]; ++i) {
            final byte glyph = Resources.stringChars[i];
            graphics.drawImage(Resources.glyphs[glyph], column * 10 + x, y, 0);
            ++column;
        }
    }

    // Load the texts of the current language; '|' separates strings
    private void loadTexts() {
        // Reads the language resource named by the language code into fixed 2000-entry buffers;
        // each '|' (byte 124) stores the current character count as the next offset, so string n
        // is the run between separators n and n+1.
        final byte[] chars = new byte[2000];
        final int[] offsets = new int[2000];
        int count = 0;
        int length = 0;
        final DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(Resources.languages[Resources.language]));
        try {
            while (stream.available() > 0) {
                final byte readByte;
                if ((readByte = stream.readByte()) == 124) {
                    offsets[count] = length;
                    count++;
                    continue;
                }
                final int position = length;
                byte b = readByte;
                // Characters are turned into glyph indices once here, so drawing needs no lookup;
                // one mapping serves all languages but RU, which has its own below, and unlisted
                // bytes are stored unchanged.
                if (Resources.languages[Resources.language] != "RU") {
                    if (b > 47 && b < 58) {
                        b -= 22;
                    }
                    else if (b > 64 && b < 91) {
                        b -= 65;
                    }
                    else if (b == -91) {
                        b = 59;
                    }
                    else if (b == -58) {
                        b = 60;
                    }
                    else if (b == -54) {
                        b = 61;
                    }
                    else if (b == -116) {
                        b = 64;
                    }
                    else if (b == -93) {
                        b = 62;
                    }
                    else if (b == -45) {
                        b = 63;
                    }
                    else if (b == -81) {
                        b = 65;
                    }
                    else if (b == -113) {
                        b = 66;
                    }
                    else if (b == -47) {
                        b = 67;
                    }
                    else if (b == 32) {
                        b = 53;
                    }
                    else if (b == 58) {
                        b = 49;
                    }
                    else if (b == 46) {
                        b = 47;
                    }
                    else if (b == 37) {
                        b = 41;
                    }
                    else if (b == 63) {
                        b = 39;
                    }
                    else if (b == 33) {
                        b = 52;
                    }
                    else if (b == 39) {
                        b = 51;
                    }
                    else if (b == 44) {
                        b = 40;
                    }
                    else if (b == 42) {
                        b = 58;
                    }
                    else if (b == -60) {
                        b = 76;
                    }
                    else if (b == -36) {
                        b = 78;
                    }
                    else if (b == -42) {
                        b = 77;
                    }
                    else if (b == -65) {
                        b = 72;
                    }
                    else if (b == -38) {
                        b = 75;
                    }
                    else if (b == -63) {
                        b = 73;
                    }
                    else if (b == -55) {
                        b = 74;
                    }
                    else if (b == -95) {
                        b = 71;
                    }
                    else if (b == -61) {
                        b = 80;
                    }
                    else if (b == -51) {
                        b = 81;
                    }
                    else if (b == -57) {
                        b = 79;
                    }
                    else if (b == -43) {
                        b = 82;
                    }
                }
                // Cyrillic letters
                else if (b > -75 && b < -48) {
                    b += 164;
                }
                else if (b > -81 && b < -74) {
                    b += 163;
                }
                else if (b > 64 && b < 91) {
                    b -= 65;
                }
                else if (b > 47 && b < 58) {
                    b -= 22;
                }
                else if (b == 32) {
                    b = 53;
                }
                else if (b == 58) {
                    b = 49;
                }
                else if (b == 46) {
                    b = 47;
                }
                else if (b == 37) {
                    b = 41;
                }
                else if (b == 63) {
                    b = 39;
                }
                else if (b == 33) {
                    b = 52;
                }
                else if (b == 39) {
                    b = 51;
                }
                else if (b == 44) {
                    b = 40;
                }
                else if (b == 42) {
                    b = 58;
                }
                chars[position] = b;
                length++;
            }
            // Only the used part of the buffers is copied into Resources; the offsets array holds
            // one entry per separator.
            Resources.stringChars = new byte[length];
            Resources.stringOffsets = new int[count];
            for (int i = 0; i < Resources.stringOffsets.length; i++) {
                Resources.stringOffsets[i] = offsets[i];
            }
            for (int i = 0; i < Resources.stringChars.length; i++) {
                Resources.stringChars[i] = chars[i];
            }
            stream.close();
        }
        catch (IOException ex) {}
        // Panel sizes depend on the text lengths, so they are recomputed after every load; that
        // also resets all panel timers.
        this.computePanelWidths();
    }

    // Text width scaled by 100
    private static short scaledWidth(final short n) {
        return (short)(100 * (Resources.stringOffsets[n + 1] - Resources.stringOffsets[n]));
    }

    private static short max(final int n, final int n2) {
        return (short)((n > n2) ? n : n2);
    }

    // Compute each panel's width from its widest text, clamped to the screen
    private void computePanelWidths() {
        // Widths are in tenths of a pixel: 100 per character, plus 600 for margins, capped at
        // 2400. E.g. a longest line of 12 characters gives 1800, a panel 180 pixels wide.
        short width = max(1000, scaledWidth((short)0));
        // The main panel also fits the current mode label and the memory line with its number.
        width = max(width, scaledWidth(Resources.modeLabels[Resources.gameMode - 1]));
        width = max(width, scaledWidth((short)13) + ((Resources.aiMemory - 1 > 9) ? 100 : 150));
        width = max(width, scaledWidth((short)8));
        width = max(width, scaledWidth((short)17));
        width = max(width, scaledWidth((short)12));
        width = max(width, scaledWidth((short)14));
        if ((width = max(width, scaledWidth((short)10))) + 600 > 2400) {
            width = 1800;
        }
        Resources.panelWidths[Resources.language][0] = (short)(width + 600);
        // Options lines are measured with their values: the music state, the volume with up to 4
        // characters and the language code.
        width = max(0, scaledWidth((short)3) + scaledWidth(Resources.musicOn ? (short)5 : (short)6));
        width = max(width, scaledWidth((short)4) + ((Resources.volume < 10) ? 200 : ((Resources.volume < 100) ? 300 : 400)));
        width = max(width, scaledWidth((short)7) + 200);
        width = max(width, scaledWidth((short)37));
        width = max(width, scaledWidth((short)38));
        if ((width = max(width, scaledWidth((short)18))) + 600 > 2400) {
            width = 1800;
        }
        Resources.panelWidths[Resources.language][1] = (short)(width + 600);
        width = max(max(0, scaledWidth((short)44)), scaledWidth((short)31));
        if ((width = max(width, scaledWidth((short)32))) + 600 > 2400) {
            width = 1800;
        }
        Resources.panelWidths[Resources.language][2] = (short)(width + 600);
        width = max(max(0, scaledWidth((short)34)), scaledWidth((short)35));
        if ((width = max(width, scaledWidth((short)18))) + 600 > 2400) {
            width = 1800;
        }
        Resources.panelWidths[Resources.language][3] = (short)(width + 600);
        width = max(max(0, scaledWidth((short)36)), scaledWidth((short)31));
        if ((width = max(width, scaledWidth((short)32))) + 600 > 2400) {
            width = 1800;
        }
        Resources.panelWidths[Resources.language][5] = (short)(width + 600);
        if ((width = max(max(0, scaledWidth((short)42)), scaledWidth((short)43))) + 600 > 2400) {
            width = 1800;
        }
        Resources.panelWidths[Resources.language][6] = (short)(width + 600);
        width = max(max(0, scaledWidth((short)46)), scaledWidth((short)47));
        if ((width = max(width, scaledWidth((short)45))) + 600 > 2400) {
            width = 1800;
        }
        Resources.panelWidths[Resources.language][7] = (short)(width + 600);
        if ((width = max(max(1500, scaledWidth((short)16)), scaledWidth((short)48) + 200)) + 600 > 2400) {
            width = 1800;
        }
        Resources.panelWidths[Resources.language][8] = (short)(width + 600);
        if ((width = max(600, scaledWidth((short)29))) + 600 > 2400) {
            width = 1800;
        }
        Resources.panelWidths[Resources.language][9] = (short)(width + 600);
        width = max(max(0, scaledWidth((short)30)), scaledWidth((short)31));
        if ((width = max(width, scaledWidth((short)32))) + 600 > 2400) {
            width = 1800;
        }
        Resources.panelWidths[Resources.language][10] = (short)(width + 600);
        // help text lines
        short helpWidth = 0;
        // The help panel fits the widest of all strings from 50 to the last one.
        for (short line = 50; line < Resources.stringOffsets.length - 1; line++) {
            helpWidth = max(helpWidth, scaledWidth(line));
        }
        if (helpWidth + 600 > 2400) {
            helpWidth = 1800;
        }
        Resources.panelWidths[Resources.language][11] = (short)(helpWidth + 600);
        width = max(max(max(0, scaledWidth((short)39)), scaledWidth((short)40)), scaledWidth((short)41));
        if ((width = max(width, scaledWidth((short)25))) + 600 > 2400) {
            width = 1800;
        }
        Resources.panelWidths[Resources.language][13] = (short)(width + 600);
        width = max(0, scaledWidth((short)25));
        // The time-trial result panel fits each label plus 80 pixels for the colon and value, and
        // the unit label after them.
        width = max(width, scaledWidth((short)23) + 800 + scaledWidth((short)24));
        width = max(width, scaledWidth((short)21) + 800 + scaledWidth((short)24));
        width = max(width, scaledWidth((short)22) + 800 + scaledWidth((short)24));
        if ((width = max(width, scaledWidth((short)41))) + 600 > 2400) {
            width = 1800;
        }
        Resources.panelWidths[Resources.language][14] = (short)(width + 600);
        // Resetting the timers makes every panel grow again at its new size.
        for (int i = 0; i < this.panelTimer.length; i++) {
            this.panelTimer[i] = 0;
        }
    }

    // Load saved settings, player name and high scores
    private void loadRecords() {
        try {
            // Opens the store, creating it if needed, and reads each record by its two-character
            // prefix: P: mode, M: music flag, V: volume, L: language code, C: computer memory, N:
            // name, H: a high-score row. A record that fails to parse ends the loop.
            this.recordStore = RecordStore.openRecordStore("Pairs", true);
            final RecordEnumeration enumeration = this.recordStore.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                final String record;
                if ((record = new String(enumeration.nextRecord())).substring(0, "P:".length()).equals("P:")) {
                    Resources.gameMode = Byte.parseByte(record.substring("P:".length()));
                    continue;
                }
                if (record.substring(0, "M:".length()).equals("M:")) {
                    Resources.musicOn = Byte.parseByte(record.substring("M:".length())) == 1;
                    continue;
                }
                if (record.substring(0, "V:".length()).equals("V:")) {
                    Resources.volume = Byte.parseByte(record.substring("V:".length()));
                    continue;
                }
                if (record.substring(0, "L:".length()).equals("L:")) {
                    final String language = record.substring("L:".length());
                    // An unknown language code leaves the language unchanged.
                    for (int i = 0; i < Resources.languages.length; ++i) {
                        if (Resources.languages[i].equals(language)) {
                            Resources.language = (byte)i;
                        }
                    }
                    continue;
                }
                if (record.substring(0, "C:".length()).equals("C:")) {
                    Resources.aiMemory = Byte.parseByte(record.substring("C:".length()));
                    continue;
                }
                if (record.substring(0, "N:".length()).equals("N:")) {
                    this.playerName = record.substring(2);
                    continue;
                }
                final int index;
                // H: rows hold a two-digit row index, an 8-character name and the score, e.g.
                // H:03PAIRS   001300 sets row 3; indices outside the table are ignored.
                if (record.substring(0, "H:".length()).equals("H:") && (index = Integer.parseInt(record.substring(2, 4))) >= 0 && index < this.highScores.length) {
                    this.highScores[index][0] = record.substring(4, 12);
                    this.highScores[index][1] = record.substring(12);
                }
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                this.recordStore.closeRecordStore();
            }
            catch (RecordStoreNotOpenException ex) {}
            catch (RecordStoreException ex) {}
        }
    }

    // Put the letter cursor on the confirm key, or after the current name
    private void placeLetterCursor() {
        // The default name puts the cursor on the backspace key (column 7, row 3, at 140, 72); any
        // other non-empty name puts it on the confirm row at y 96. With an empty name the cursor
        // stays where it was.
        if ("PLAYER1".equals(this.playerName)) {
            this.cursorPixelX = 140;
            this.cursorPixelY = 72;
            return;
        }
        if (this.playerName.length() > 0) {
            this.cursorPixelX = 75 - textHalfWidth((short)48) - 10;
            this.cursorPixelY = 96;
        }
    }

    // Move the cursor over the letter grid
    private void moveLetterCursor() {
        // Rows are 24 pixels apart and columns 20, and the cursor moves 2 pixels per frame;
        // horizontal moves are only possible in rows 0..3, so below y 72 any horizontal slide is
        // cancelled.
        if (this.cursorPixelY > 72) {
            this.slideDirX = 0;
        }
        if (this.slideDirY != 0 && this.cursorPixelY != (this.cellY - this.slideDirY << 1) * 12) {
            this.cursorPixelY -= 2 * this.slideDirY;
        }
        else {
            this.slideDirY = 0;
            this.cellY = (byte)(this.cursorPixelY / 24);
            // Rows 0..3 are always reachable; row 4, the confirm row, only when no horizontal
            // slide is running.
            if (this.cellY - this.inputY >= 0 && (this.cellY - this.inputY <= 3 || this.cellY - this.inputY <= 4 && this.slideDirX == 0)) {
                this.slideDirY = this.inputY;
            }
        }
        if (this.cursorPixelY >= 72 && this.slideDirX == 0 && this.slideDirY != 0) {
            // Between rows 3 and 4, x is blended from the letter column toward the confirm key as
            // y goes from 72 to 96, so the cursor slides diagonally; going back up returns it to
            // the same column, since cellX is unchanged.
            this.cursorPixelX = (this.cellX << 1) * 10 - (this.cursorPixelY - 72) * ((this.cellX << 1) * 10 - (75 - textHalfWidth((short)48) - 10)) / 24;
        }
        if (this.cursorPixelY <= 72) {
            if (this.slideDirX != 0 && this.cursorPixelX != (this.cellX - this.slideDirX << 1) * 10) {
                this.cursorPixelX -= 2 * this.slideDirX;
                return;
            }
            this.slideDirX = 0;
            this.cellX = (byte)(this.cursorPixelX / 20);
            if (this.cellX + this.inputX >= 0 && this.cellX + this.inputX <= 7) {
                // Same sign convention as the board cursor: right (+1) becomes a slide direction
                // of -1.
                this.slideDirX = (byte)-this.inputX;
            }
        }
    }

    // Default high score table
    private void initScores() {
        // Fifteen rows with names padded to 8 characters and scores rising from 001000 to 002400,
        // so lower time-trial points rank higher.
        this.highScores = new String[][] { { "PAIRS   ", "001000" }, { "PAIRS   ", "001100" }, { "PAIRS   ", "001200" }, { "PAIRS   ", "001300" }, { "PAIRS   ", "001400" }, { "PAIRS   ", "001500" }, { "PAIRS   ", "001600" }, { "PAIRS   ", "001700" }, { "PAIRS   ", "001800" }, { "PAIRS   ", "001900" }, { "PAIRS   ", "002000" }, { "PAIRS   ", "002100" }, { "PAIRS   ", "002200" }, { "PAIRS   ", "002300" }, { "PAIRS   ", "002400" } };
    }

    // Draw the menu selector bar under the selected item
    private void drawSlider(final Graphics graphics, final int slider, final int maxIndex, final int y) {
        // The bar's left edge follows the labels: while moving it is interpolated from the current
        // item's labelX toward the neighbour's by (1 + offset % 12) / 12, minus 20. The right copy
        // is placed so its right edge mirrors the left edge around x 120, which assumes a
        // 168-pixel-wide image.
        if (this.menuVelocity[slider] < 0) {
            // Moving down, the neighbour is the next item; otherwise it is offset / 12 plus the
            // velocity. Either way the index is clamped to 0..maxIndex.
            this.scratchIndex = -this.menuVelocity[slider] + this.menuOffset[slider] / 12;
            if (this.scratchIndex < 0) {
                this.scratchIndex = 0;
            }
            if (this.scratchIndex > maxIndex) {
                this.scratchIndex = maxIndex;
            }
            this.scratchPos = this.labelX[this.menuOffset[slider] / 12] - 20 - (this.labelX[this.menuOffset[slider] / 12] - this.labelX[this.scratchIndex]) * (1 + this.menuOffset[slider] % 12) / 12;
            graphics.setClip(this.scratchPos, this.menuOffset[slider] + y, 120 - this.scratchPos, 19);
            graphics.drawImage(Resources.selectorBar, this.scratchPos, this.menuOffset[slider] + y, 0);
            graphics.setClip(120, this.menuOffset[slider] + y, 120 - this.scratchPos, 19);
            graphics.drawImage(Resources.selectorBar, 240 - this.scratchPos - 168, this.menuOffset[slider] + y, 0);
        }
        else {
            this.scratchIndex = this.menuVelocity[slider] + this.menuOffset[slider] / 12;
            if (this.scratchIndex < 0) {
                this.scratchIndex = 0;
            }
            if (this.scratchIndex > maxIndex) {
                this.scratchIndex = maxIndex;
            }
            this.scratchPos = this.labelX[this.menuOffset[slider] / 12] - 20 - (this.labelX[this.menuOffset[slider] / 12] - this.labelX[this.scratchIndex]) * (1 + this.menuOffset[slider] % 12) / 12;
            graphics.setClip(this.scratchPos, this.menuOffset[slider] + y, 120 - this.scratchPos, 19);
            graphics.drawImage(Resources.selectorBar, this.scratchPos, this.menuOffset[slider] + y, 0);
            graphics.setClip(120, this.menuOffset[slider] + y, 120 - this.scratchPos, 19);
            graphics.drawImage(Resources.selectorBar, 240 - this.scratchPos - 168, this.menuOffset[slider] + y, 0);
        }
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    // Move a menu selection up or down
    private void updateSlider(final int slider, final byte maxIndex) {
        // While moving, the offset travels toward (menuIndex - velocity) * 12, 2 pixels per frame
        // while the new offset stays in the current item's span and 1 otherwise; moving down from
        // item 0 it goes 2, 4, 6, 8, 10, 11, 12. At rest a held up or down key starts a move if
        // the new index stays within 0..maxIndex.
        if (this.menuVelocity[slider] != 0 && this.menuOffset[slider] != (this.menuIndex[slider] - this.menuVelocity[slider]) * 12) {
            if (this.menuIndex[slider] + ((this.menuVelocity[slider] > 0) ? -1 : 0) == (this.menuOffset[slider] - 2 * this.menuVelocity[slider]) / 12) {
                this.menuOffset[slider] -= 2 * this.menuVelocity[slider];
            }
            else {
                this.menuOffset[slider] -= this.menuVelocity[slider];
            }
            if (this.menuOffset[slider] < 0) {
                this.menuOffset[slider] = 0;
            }
        }
        else {
            this.menuVelocity[slider] = 0;
            this.menuIndex[slider] = (byte)(this.menuOffset[slider] / 12);
            if (this.menuIndex[slider] - this.inputY >= 0 && this.menuIndex[slider] - this.inputY <= maxIndex) {
                this.menuVelocity[slider] = this.inputY;
            }
        }
    }

    // Animate a panel opening/closing; true once it is open enough to draw its content
    private boolean animatePanel(final Graphics graphics, final int panelIndex, final int x, final int centerY) {
        // Remembers the panel for drawTransition and the in-game menu. Timers 0..5 set the corner
        // as a share t/5 of the full size, e.g. width 1800 at timer 5 gives panelX 30, a 180-pixel
        // panel; timers 6..27 then nudge it by panelSlide.
        this.panelIndex = panelIndex;
        // Past 5 + panelSlide.length (27) the timer is left alone, so a fully open panel stays at
        // 28 and closes only after a caller lowers its timer.
        if (this.panelTimer[panelIndex] <= 5 + this.panelSlide.length) {
            if (this.panelTimer[panelIndex] < 6) {
                this.panelX[panelIndex] = 120 - this.panelTimer[panelIndex] * Resources.panelWidths[Resources.language][panelIndex] * 10 / 1000;
                this.panelY[panelIndex] = centerY - this.panelTimer[panelIndex] * Resources.panelHeights[panelIndex] * 12 / 1000;
            }
            else {
                this.panelX[panelIndex] -= this.panelSlide[this.panelTimer[panelIndex] - 6];
                this.panelY[panelIndex] -= this.panelSlide[this.panelTimer[panelIndex] - 6];
            }
            // panelClosing true counts the timer down, shrinking and then hiding the panel; false
            // counts it up.
            if (this.panelClosing[panelIndex]) {
                if (this.panelTimer[panelIndex] > 0) {
                    --this.panelTimer[panelIndex];
                }
            }
            else {
                ++this.panelTimer[panelIndex];
            }
        }
        // the panel image is drawn as four mirrored quarters
        graphics.setClip(this.panelX[panelIndex], this.panelY[panelIndex], 120 - this.panelX[panelIndex], centerY - this.panelY[panelIndex]);
        // centerY is the vertical centre, so the panel spans panelY to 2 * centerY - panelY. Each
        // quarter clips the same image so that one of its corners lands on the matching panel
        // corner; the offsets assume a 210x216 image.
        graphics.drawImage(Resources.panelImage, this.panelX[panelIndex], this.panelY[panelIndex], 0);
        graphics.setClip(120, this.panelY[panelIndex], 240 - this.panelX[panelIndex], centerY - this.panelY[panelIndex]);
        graphics.drawImage(Resources.panelImage, 240 - this.panelX[panelIndex] - 210, this.panelY[panelIndex], 0);
        graphics.setClip(this.panelX[panelIndex], centerY, 120 - this.panelX[panelIndex], (centerY << 1) - this.panelY[panelIndex]);
        graphics.drawImage(Resources.panelImage, this.panelX[panelIndex], (centerY << 1) - this.panelY[panelIndex] - 216, 0);
        graphics.setClip(120, centerY, 240 - this.panelX[panelIndex], (centerY << 1) - this.panelY[panelIndex]);
        graphics.drawImage(Resources.panelImage, 240 - this.panelX[panelIndex] - 210, (centerY << 1) - this.panelY[panelIndex] - 216, 0);
        graphics.setClip(0, 0, 240, 320);
        // Content is shown once the timer is above 4; a closing panel hides its content when the
        // timer drops to 4.
        return this.panelTimer[panelIndex] > 4;
    }

    // Load one group of images per loading frame
    private void loadImages() throws IOException {
        // Each loading frame loads one group, so the progress bar is redrawn between groups;
        // frames 1..11 cover them all and any other value loads nothing.
        switch (this.frameCounter) {
            case 1: {
                Resources.boardBackground = Image.createImage("/b.png");
                break;
            }
            case 2: {
                Resources.scoreBackground = Image.createImage("/h.png");
                break;
            }
            case 3: {
                Resources.panelImage = Image.createImage("/z.png");
                break;
            }
            case 4: {
                (Resources.hudPanels = new Image[4])[0] = Image.createImage("/w1.png");
                Resources.hudPanels[1] = Image.createImage("/w2.png");
                Resources.hudPanels[2] = Image.createImage("/w3.png");
                // The right-hand idle panel is the left one mirrored.
                Resources.hudPanels[3] = Image.createImage(Resources.hudPanels[1], 0, 0, Resources.hudPanels[1].getWidth(), Resources.hudPanels[1].getHeight(), Sprite.TRANS_MIRROR);
                break;
            }
            case 5: {
                // The tile sheet is one row of 36x41 cells: three backs, then the 18 faces, then
                // the two player cursors.
                Resources.tileSheet = Image.createImage("/c.png");
                (Resources.tileBacks = new Image[3])[0] = Image.createImage(Resources.tileSheet, 0, 0, 36, 41, 0);
                Resources.tileBacks[1] = Image.createImage(Resources.tileSheet, 36, 0, 36, 41, 0);
                Resources.tileBacks[2] = Image.createImage(Resources.tileSheet, 72, 0, 36, 41, 0);
                (Resources.tileFaces = new Image[18])[0] = Image.createImage(Resources.tileSheet, 108, 0, 36, 41, 0);
                Resources.tileFaces[1] = Image.createImage(Resources.tileSheet, 144, 0, 36, 41, 0);
                Resources.tileFaces[2] = Image.createImage(Resources.tileSheet, 180, 0, 36, 41, 0);
                Resources.tileFaces[3] = Image.createImage(Resources.tileSheet, 216, 0, 36, 41, 0);
                Resources.tileFaces[4] = Image.createImage(Resources.tileSheet, 252, 0, 36, 41, 0);
                Resources.tileFaces[5] = Image.createImage(Resources.tileSheet, 288, 0, 36, 41, 0);
                Resources.tileFaces[6] = Image.createImage(Resources.tileSheet, 324, 0, 36, 41, 0);
                Resources.tileFaces[7] = Image.createImage(Resources.tileSheet, 360, 0, 36, 41, 0);
                Resources.tileFaces[8] = Image.createImage(Resources.tileSheet, 396, 0, 36, 41, 0);
                Resources.tileFaces[9] = Image.createImage(Resources.tileSheet, 432, 0, 36, 41, 0);
                Resources.tileFaces[10] = Image.createImage(Resources.tileSheet, 468, 0, 36, 41, 0);
                Resources.tileFaces[11] = Image.createImage(Resources.tileSheet, 504, 0, 36, 41, 0);
                Resources.tileFaces[12] = Image.createImage(Resources.tileSheet, 540, 0, 36, 41, 0);
                Resources.tileFaces[13] = Image.createImage(Resources.tileSheet, 576, 0, 36, 41, 0);
                Resources.tileFaces[14] = Image.createImage(Resources.tileSheet, 612, 0, 36, 41, 0);
                Resources.tileFaces[15] = Image.createImage(Resources.tileSheet, 648, 0, 36, 41, 0);
                Resources.tileFaces[16] = Image.createImage(Resources.tileSheet, 684, 0, 36, 41, 0);
                Resources.tileFaces[17] = Image.createImage(Resources.tileSheet, 720, 0, 36, 41, 0);
                (Resources.cursors = new Image[2])[0] = Image.createImage(Resources.tileSheet, 756, 0, 36, 41, 0);
                Resources.cursors[1] = Image.createImage(Resources.tileSheet, 792, 0, 36, 41, 0);
                break;
            }
            case 6: {
                // arrows made by transforming the arrow glyph
                (Resources.arrows = new Image[4])[0] = Resources.glyphs[68];
                // The language screen uses [1] as its right arrow, and the help screen uses [2] and
                // [3].
                Resources.arrows[1] = Image.createImage(Resources.glyphs[68], 0, 0, 10, 12, Sprite.TRANS_MIRROR);
                Resources.arrows[2] = Image.createImage(Resources.glyphs[68], 0, 0, 10, 12, Sprite.TRANS_ROT90);
                Resources.arrows[3] = Image.createImage(Resources.glyphs[68], 0, 0, 10, 12, Sprite.TRANS_MIRROR_ROT90);
                break;
            }
            case 7: {
                Resources.sheet = Image.createImage("/sh.png");
                Resources.turnAnim = new Image[12];
                for (int i = 0; i < 12; i++) {
                    Resources.turnAnim[i] = Image.createImage(Resources.sheet, i * 50, 0, 50, 50, 0);
                }
                break;
            }
            case 8: {
                Resources.sheet = Image.createImage("/s1.png");
                Resources.bigStars = new Image[11];
                for (int i = 0; i < 11; i++) {
                    Resources.bigStars[i] = Image.createImage(Resources.sheet, i * 30, 0, 30, 30, 0);
                }
                break;
            }
            case 9: {
                Resources.sheet = Image.createImage("/s2.png");
                Resources.smallStars = new Image[11];
                for (int i = 0; i < 11; i++) {
                    Resources.smallStars[i] = Image.createImage(Resources.sheet, i * 15, 0, 15, 15, 0);
                }
                break;
            }
            case 10: {
                Resources.letterCursor = Image.createImage("/p.png");
                Resources.fadeMasks = new Image[16];
                // 16 black stripes of rising opacity
                final int[] pixels = new int[4800];
                // createRGBImage is called with alpha processing on, so drawing a mask darkens
                // what is beneath it rather than replacing it.
                final int[] colors = { 251658240, 520093696, 788529152, 1056964608, 1325400064, 1593835520, 1862270976, 2130706432, -1895825408, -1627389952, -1358954496, -1090519040, -822083584, -553648128, -285212672, -16777216 };
                for (int i = 0; i < 16; i++) {
                    for (int j = 0; j < pixels.length; j++) {
                        pixels[j] = colors[i];
                    }
                    Resources.fadeMasks[i] = Image.createRGBImage(pixels, 240, 20, true);
                }
                break;
            }
            case 11: {
                Resources.selectorBar = Image.createImage("/d.png");
                // A mutable 240x320 image serves as the off-screen board and score-table buffer;
                // the sheet references are dropped once all cuts are made.
                Resources.boardImage = Image.createImage(240, 320);
                Resources.sheet = null;
                Resources.tileSheet = null;
                Resources.splash = null;
                break;
            }
            default: {
                break;
            }
        }
        this.loadProgress = (byte)(this.frameCounter * 101 / 11);
    }

    public final void showNotify() {
        // The platform calls these when the canvas is shown or hidden, so the game pauses and
        // resumes with the display.
        this.resume();
    }

    public final void hideNotify() {
        this.pause();
    }

    // Pause: stop music and flag paused state
    public final synchronized void pause() {
        // Music is stopped only if it is actually playing; update and paint check the paused flag
        // on their next call.
        this.paused = true;
        if (Resources.musicOn && this.musicPlayer != null && this.musicPlayer.getState() == Player.STARTED) {
            try {
                this.musicPlayer.stop();
            }
            catch (MediaException ex) {}
        }
    }

    // Resume: restart music and clear paused state
    public final synchronized void resume() {
        // Music restarts only when it is switched on and a player exists.
        this.paused = false;
        if (Resources.musicOn && this.musicPlayer != null) {
            try {
                this.musicPlayer.start();
            }
            catch (MediaException ex) {}
        }
    }
}
