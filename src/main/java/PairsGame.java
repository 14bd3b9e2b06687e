/*
 * Runs a 6 x 6 pairs memory game on a 176 x 220 canvas, together with its start-up sequence,
 * menus, options, name pickers, a high-score table, a text list and a picture fetched over HTTP.
 * Each update call advances the screen held in state, using the held-key flags that keyPressed and
 * keyReleased maintain. Each paint call draws that screen and also advances its animation
 * counters. Screen changes go through setState, which queues pendingState, and drawMaskFade
 * switches to it in the middle of a 32-frame transition. The board array stores each cell's pair
 * value, face state and a memory count that steers the computer player, while network play
 * exchanges the deal, the names and per-frame cursor packets through a MatchLink session.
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

/**
 * Holds both the game model and its drawing, so one frame is an update call plus a paint call. The
 * game rules and all input run in update, while tile flips, sparkles, confetti, panel animation
 * and the transition run in paint. All cooldowns and animation lengths below are counted in these
 * calls.
 */
public final class PairsGame extends Canvas {
   /**
    * Width in pixels of the start-up progress bar. loadImages sets it to timer * 101 / 11, so it
    * reaches 101 at step 11 inside the 104 px frame whose fill starts at x 38.
    */
   private byte loadingProgress;
   /**
    * Matches made by the first mover, the side that acts while player1Turn is true. In timed play
    * it counts every match made, and the end-of-game comparisons read it against player2Score.
    */
   private int player1Score;
   /**
    * Matches made by the second mover. In timed play each mismatched pair adds one instead, and
    * the total becomes missCount when the board is cleared.
    */
   private int player2Score;
   /**
    * Mismatches carried onto the timed result screen. They are counted down one per frame there,
    * each adding 10 to score, and shown as two digits.
    */
   private int missCount;
   /**
    * Screen run by update and drawn by paint: 0 turn play, 1 result, 2 main menu, 4 high-score
    * name entry, 5 high-score table, 6 dealing, 7 timed play, 8 options, 9 picture download, 10
    * title and names page, 11 start-up, 12 name edit, 13 downloaded picture, 14 scrolling text
    * list.
    */
   private byte state;
   /**
    * Target screen queued by setState. drawMaskFade copies it into state once fadeCounter passes
    * 15, halfway through the transition.
    */
   private byte pendingState;
   /**
    * True from setState until the 32nd transition frame. Most handlers refuse fire while it is
    * set, so one press cannot act on both the old screen and the new one.
    */
   private boolean loading;
   /**
    * Whether the running transition draws the shading masks. A transition without them still lasts
    * 32 frames and still switches screens at frame 16.
    */
   private boolean fadeEnabled;
   /**
    * Second half of a tile flip, in which the black bars shrink back. update returns early while
    * this flag or flipping is set, so the rules wait for the flip. During a timed deal the flag
    * instead marks the second pass, which lays the tile backs.
    */
   private boolean hiding;
   /**
    * First half of a tile flip: paint widens black bars over selectedCell by 2 px a frame and,
    * once they pass 15, writes the new face state and hands over to hiding.
    */
   private boolean flipping;
   /**
    * Set when the two picks share a value. For 30 frames the two faces blink on odd frameCounter
    * values, then both cells become 2 (removed).
    */
   private boolean matching;
   /**
    * Width of the flip bars. Frames draw it as 0, 2, ... 14 while flipping and as 16, 14, ... 0
    * while hiding, so one flip lasts 17 painted frames.
    */
   private int flipStep;
   /**
    * Frames counted during network play. linkTicks / 18 % 2 blinks the session label, 18 frames on
    * and 18 frames off.
    */
   private int linkTicks;
   /**
    * Cell index (col * 6 + row) being flipped. A value of -1 comes from a pick lost to the clock;
    * the flip then runs its timing without drawing or changing any cell.
    */
   private byte selectedCell;
   /**
    * Face state written at the middle of a flip: true writes 1, turning a mismatched tile face
    * down again.
    */
   private boolean coverAfterFlip;
   /**
    * True while the first mover acts. It changes only through turnSwitch after a mismatch or a
    * timeout, so a player who makes a match moves again.
    */
   private boolean player1Turn;
   /**
    * Whether this device controls the first mover. setState(6) resets it to false; single-device
    * modes then set it true and network play sets it from the session role.
    */
   private boolean localIsPlayer1;
   /**
    * Set once the network deal and the names have been exchanged. Until then the HUD shows only
    * neutral panels.
    */
   private boolean synced;
   /**
    * Turn change requested after a mismatch or a timeout. It takes effect on the first frame with
    * selectCount 0, which resets the cursor, the clock and every input.
    */
   private boolean turnSwitch;
   /**
    * Clock base in milliseconds, or -1 when the clock must restart. updateTimer and timed play set
    * it on first use, and a pick is accepted only while it is not -1.
    */
   private long turnStartTime;
   /**
    * Clock shown in the HUD. It counts down from 12 in turn play and during the timed preview, but
    * in timed play it holds the seconds elapsed since play started.
    */
   private int secondsLeft;
   /**
    * Has two uses. In network play it is the clock value last sent, so a change forces a new
    * packet. In timed play it is the finishing time, turned into 5 points per second on the result
    * screen.
    */
   private int savedSeconds;
   /**
    * Second byte of each packet: -1 before the first send after a deal, 1 for the send that
    * follows a local pick, 0 afterwards. The peer copies it into opponentFire.
    */
   private byte pickFlag;
   /**
    * Position in animPattern while a mismatch is on show, -1 otherwise. Cursor movement runs only
    * at -1, so the cursor blinks in place until the pair is turned back.
    */
   private int animIndex;
   /**
    * Cursor blink sequence after a mismatch, where 1 draws the cursor and 0 hides it. The index
    * stops on the last entry, which is 0, so the cursor stays hidden until animIndex returns to
    * -1.
    */
   private int[] animPattern;
   /**
    * Cells dealt so far in state 6, one per update call, up to 36.
    */
   private int dealtCount;
   /**
    * Deal order of cell indices (col * 6 + row): along row 0 to column 5, down column 5, back
    * along row 5, up column 0, then spiralling inward to end on cell 15 (column 2, row 3).
    */
   private int[] cellOrder;
   /**
    * The turn's first and second picked cells. A -1 marks a pick that never came because the clock
    * ran out.
    */
   private byte[] selectedIndices;
   /**
    * Counts 0 and 1 while picking; at 2 the pair is judged. After a mismatch it keeps rising once
    * per frame: at 41 the first cell flips back, at 42 the second, and then it returns to 0. The
    * picks therefore stay face up for 39 frames.
    */
   private int selectCount;
   /**
    * Blink frame during a match, 0 to 30. paint hides the matched faces on odd values.
    */
   private int frameCounter;
   /**
    * Settled highlighted row for each menu slot: 0 main menu, 1 options, 2 the small prompts that
    * share a slot, 3 exit confirm.
    */
   private byte[] menuRow;
   /**
    * Highlight position in pixels, 8 per row, for each menu slot. Writing it directly preselects a
    * row; for example 8 selects row 1.
    */
   private int[] menuOffset;
   /**
    * Direction of the highlight move in progress for each slot: 1 up, -1 down, 0 at rest. The main
    * menu and options accept fire only at rest.
    */
   private byte[] menuScroll;
   /**
    * Update calls to skip before input is read again. This gives key repeat: 6 after most actions,
    * 3 or 1 where a value is being adjusted.
    */
   private byte cooldown;
   /**
    * Volume control of the current tune. The volume option writes to it directly.
    */
   private VolumeControl volumeControl;
   private Player midiPlayer;
   /**
    * Settings store. loadRecords opens and closes it.
    */
   RecordStore recordStore;
   /**
    * Frame counter for the current screen. setState(1) and start-up transitions zero it. update
    * counts it on the start-up and result screens, and paint counts it on the list and download
    * screens, where it drives blinking and arrow motion.
    */
   private int timer;
   /**
    * Input applied this frame. It is copied from the held keys on the local player's turn and from
    * the opponent fields otherwise.
    */
   private byte queuedFire;
   private byte queuedX;
   private byte queuedY;
   /**
    * Held-key state. keyPressed sets it, and keyReleased or setState clears it: fire 1 while down,
    * x -1 or 1 for left or right, y 1 or -1 for up or down.
    */
   private byte fireHeld;
   private byte xHeld;
   private byte yHeld;
   /**
    * Input for the side this device does not control. The computer steering writes it in mode 1,
    * and in network play opponentFire comes from the received packet.
    */
   private byte opponentFire;
   private byte opponentX;
   private byte opponentY;
   /**
    * board[col][row][k] for cell index col * 6 + row. k 0 is the pair value 1 to 18. k 1 is the
    * face state: 0 face up and drawn, 1 face down and pickable, 2 removed. k 2 is the number of
    * picks for which the computer still remembers the cell.
    */
   private byte[][][] board;
   /**
    * Cursor pixel position in the last packet sent. It is -1 after a deal, so the first check
    * always sends.
    */
   private int lastSentX;
   private int lastSentY;
   /**
    * Cursor offset in pixels from the board origin at (10, 10): 26 per column and 28 per row. On
    * the name screens it holds the letter cursor position instead, 14 per column and 16 per row.
    */
   private int cursorX;
   private int cursorY;
   /**
    * Direction of the slide in progress, or 0 at rest. The sign runs against the pixel axis: a
    * positive value lowers the coordinate and a negative one raises it, so dxMove -1 moves right.
    */
   private byte dxMove;
   private byte dyMove;
   /**
    * Cell the cursor last settled on, recomputed from the pixel position when a slide ends. The
    * constructor's 7 and 3 put the letter cursor on the delete key.
    */
   private byte cursorCol;
   private byte cursorRow;
   /**
    * Local name, at most 8 characters when entered through the pickers. The default "PLAYER1"
    * sends start-up into name entry.
    */
   String playerName;
   /**
    * Name received from the peer, with the 8-byte padding trimmed.
    */
   private String opponentName;
   /**
    * Name being edited on the high-score entry screen. It starts as playerName.
    */
   private String enteredName;
   /**
    * Dots that fill out the 8-character name field: "........" minus one dot per character, with
    * one dot added back for each delete.
    */
   private String nameSuffix;
   /**
    * Score as six digits with leading zeros, capped at 999999.
    */
   private String scoreText;
   /**
    * Fifteen rows of {8-character name, six-digit score}, best first. A lower score ranks higher.
    */
   String[][] highScores;
   /**
    * Top line of the text list on screen 14, or the table row where a new entry goes on screen 4.
    */
   private int listIndex;
   /**
    * Timed-play result: 5 for each second taken plus 10 for each mismatch, built up on the result
    * screen.
    */
   private int score;
   /**
    * Share of a cell, in percent, covered after each frame of a cursor slide. Example of a move up
    * from row 3 (cursorY 84): 84 - 8 * 28 / 100 = 82, then 79, 75, 70, 66, 62, 59 and 56, eight
    * frames in all.
    */
   private byte[] slideStepsY;
   /**
    * Next entry of slideStepsY for the vertical slide in progress.
    */
   private byte slideIndexY;
   /**
    * Same easing table for columns, applied to 26 px.
    */
   private byte[] slideStepsX;
   private byte slideIndexX;
   /**
    * Cell the computer is steering to, or -1 when it must choose a new target. It is reset to -1
    * as soon as it fires on that cell.
    */
   private byte aimCell;
   /**
    * Pair value the computer believes it can complete, or -1.
    */
   private byte aimValue;
   /**
    * Network session. It is null outside network play and until a role is chosen, and it is closed
    * and dropped when play ends or is left.
    */
   private MatchLink session;
   /**
    * Number of cells with face state 2, recounted every play frame. 36 ends the game.
    */
   private int matchedCount;
   /**
    * Scratch values reused by many methods as loop counters and temporary positions, so a call to
    * another method can overwrite them.
    */
   private int scratchIndex;
   private int scratchY;
   /**
    * Set to this object at the end of the constructor.
    */
   public static PairsGame instance;
   /**
    * Opens on any key without a game action except star. While open, play input is held back and
    * the panel in slot 6 shows two rows.
    */
   private boolean inGameMenuOpen;
   /**
    * Set by pause while the canvas is hidden. paint then shows a black screen, and update does
    * nothing.
    */
   private boolean paused;
   /**
    * In-game menu row, copied from menuRow[2] each painted frame: 1 leaves to the main menu, 0
    * resumes.
    */
   private byte inGameMenuChoice;
   /**
    * Network prompt row, copied from menuRow[2] each painted frame.
    */
   private byte networkChoice;
   /**
    * -1 while the high-score reset prompt is closed; any other value keeps the prompt open.
    */
   private byte resetChoice;
   /**
    * Keeps the exit prompt open over the main menu, where it takes the arrow keys through slot 3.
    */
   private boolean exitConfirmOpen;
   /**
    * Tile-back image for each cell index: 0 for the outer ring, 1 for the next ring, 2 for the
    * four centre cells.
    */
   private byte[] cellImageMap;
   /**
    * Four-byte packet: the clock, pickFlag, and then a column byte and a row byte. Each of those
    * has the cell in the high nibble, the slide step in the low nibble, and bit 7 set for a move
    * toward larger pixels.
    */
   private byte[] netMessage;
   /**
    * Vertical offsets for the active HUD panel, stepped every 2 painted frames through its 8
    * entries.
    */
   private byte[] bounceTable;
   /**
    * Frames painted in play, used to pace bounceTable.
    */
   private int frameTick;
   /**
    * Set when the picture fetch throws; the download screen then shows its failure label and stops
    * retrying.
    */
   private boolean connectionFailed;
   /**
    * Turn-indicator cycle of 108 painted frames: 36 at one spot, 36 at another, and 36 hidden.
    */
   private int animCounter;
   /**
    * Match sparkle frame from 0 to 16, or -1 when idle. starFrame * 2 / 3 chooses one of the 11
    * star images.
    */
   private int starFrame;
   /**
    * Transition frame from 0 to 31, or -1 when idle.
    */
   private int fadeCounter;
   /**
    * Start-up step: 1 a wait, 2 the splash, 3 loading, 4 language, 5 music, 6 name. It advances in
    * the middle of each start-up transition.
    */
   private byte initStep;
   /**
    * x of each row label in the panel being drawn. It is filled before drawSliderBar reads it.
    */
   private int[] labelX;
   /**
    * Turns on the HUD confetti after a win for the local player.
    */
   private boolean confetti;
   /**
    * Frames left in each of the four confetti bursts; 0 means the burst is idle.
    */
   private int[] confettiTimer;
   /**
    * Sixteen particles for each burst, each holding x, y, x speed, y speed (speeds in sixths of a
    * pixel) and star size.
    */
   private int[][][] confettiParticles;
   private boolean resultShown;
   /**
    * Glyph indices of the end-of-game text.
    */
   private byte[] resultGlyphs;
   /**
    * y position and speed of each result glyph, the speed in sixths of a pixel per frame.
    */
   private int[][] resultMotion;
   /**
    * Left edge, top edge and animation step of each panel id, as drawAnimatedPanel keeps them.
    */
   private int[] animX;
   private int[] animY;
   int[] animTimers;
   /**
    * Last panel drawn. Input handlers and transitions close whichever panel is on screen through
    * it.
    */
   private int currentAnim;
   /**
    * For each panel id, true makes the panel close and false makes it open.
    */
   boolean[] panelClosing;
   private int gameAction;
   /**
    * Wobble offsets applied after a panel finishes opening. They sum to 0, so the panel settles
    * where it opened.
    */
   private int[] animOffsets;
   /**
    * Logo y during start-up. It falls by 10 per painted frame from 674 until it drops below -7.
    * The logo is drawn at 58 while the value is above 58, so it waits about 62 frames, then rises
    * and ends up drawn at -12.
    */
   private int introY;
   /**
    * Eight sparkle paths, each 11 (x, y) offsets from the matched cell's corner, one point per
    * star frame.
    */
   private byte[][][] starOffsets;
   /**
    * Progress marker inside paint. If an exception is thrown, paint prints it in place of the
    * frame.
    */
   private int debugStep;

   /**
    * Starts on start-up screen 11 with full-screen drawing, the built-in high-score table, saved
    * settings and the chosen language's text. instance is assigned only after all of these.
    */
   public PairsGame() {
      this.state = 11;
      this.pendingState = -1;
      this.loading = false;
      this.fadeEnabled = false;
      this.hiding = false;
      this.flipping = false;
      this.matching = false;
      this.flipStep = 0;
      this.linkTicks = 0;
      this.selectedCell = 0;
      this.coverAfterFlip = true;
      this.player1Turn = true;
      this.localIsPlayer1 = false;
      this.synced = false;
      this.turnSwitch = false;
      this.turnStartTime = -1L;
      this.secondsLeft = 12;
      this.savedSeconds = -1;
      this.pickFlag = -1;
      this.animIndex = -1;
      this.animPattern = new int[]{0, 1, 0, 1, 0, 1, 0, 0, 1, 1, 0, 0, 0, 1, 1, 1, 0};
      this.dealtCount = 0;
      this.cellOrder = new int[]{0, 6, 12, 18, 24, 30, 31, 32, 33, 34, 35, 29, 23, 17, 11, 5, 4, 3, 2, 1, 7, 13, 19, 25, 26, 27, 28, 22, 16, 10, 9, 8, 14, 20, 21, 15};
      this.selectedIndices = new byte[]{-1, -1};
      this.selectCount = 0;
      this.frameCounter = 0;
      this.menuRow = new byte[4];
      this.menuOffset = new int[4];
      this.menuScroll = new byte[4];
      this.cooldown = 0;
      this.queuedFire = 0;
      this.queuedX = 0;
      this.queuedY = 0;
      this.fireHeld = 0;
      this.xHeld = 0;
      this.yHeld = 0;
      this.opponentFire = 0;
      this.opponentX = 0;
      this.opponentY = 0;
      this.board = new byte[6][6][3];
      this.lastSentX = -1;
      this.lastSentY = -1;
      this.dxMove = 0;
      this.dyMove = 0;
      this.cursorCol = 7;
      this.cursorRow = 3;
      this.playerName = "PLAYER1";
      this.opponentName = "";
      this.score = 0;
      this.slideStepsY = new byte[]{8, 19, 33, 50, 67, 81, 92, 100};
      this.slideIndexY = 0;
      this.slideStepsX = new byte[]{8, 19, 33, 50, 67, 81, 92, 100};
      this.slideIndexX = 0;
      this.aimCell = -1;
      this.aimValue = -1;
      this.session = null;
      this.inGameMenuOpen = false;
      this.paused = false;
      this.inGameMenuChoice = 0;
      this.networkChoice = 0;
      this.resetChoice = -1;
      this.exitConfirmOpen = false;
      this.cellImageMap = new byte[]{0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 1, 2, 2, 1, 0, 0, 1, 2, 2, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
      this.netMessage = new byte[4];
      this.bounceTable = new byte[]{0, 1, 2, 1, 0, -1, -2, -1};
      this.frameTick = 0;
      this.connectionFailed = false;
      this.animCounter = 0;
      this.starFrame = -1;
      this.fadeCounter = 0;
      this.initStep = 1;
      this.labelX = new int[9];
      this.confetti = false;
      this.confettiTimer = new int[4];
      this.confettiParticles = new int[4][16][5];
      this.resultShown = true;
      this.animX = new int[20];
      this.animY = new int[20];
      this.animTimers = new int[20];
      this.panelClosing = new boolean[20];
      this.animOffsets = new int[]{3, 2, 1, -1, -2, -3, -3, -2, -1, 1, 2, 3, 2, 1, -1, -2, -2, -1, 1, 2, 1, -1};
      this.introY = 674;
      this.starOffsets = new byte[][][]{
              {
                      {-5, -1},
                      {-8, -2},
                      {-10, -4},
                      {-13, -6},
                      {-17, -6},
                      {-21, -9},
                      {-25, -10},
                      {-30, -11},
                      {-35, -11},
                      {-40, -8},
                      {-43, -8}
              },
              {
                      {8, 0},
                      {12, -4},
                      {16, -6},
                      {22, -7},
                      {29, -8},
                      {35, -6},
                      {42, -4},
                      {48, -1},
                      {53, 2},
                      {57, 7},
                      {59, 11}
              },
              {
                      {8, 11},
                      {12, 9},
                      {15, 10},
                      {18, 9},
                      {22, 11},
                      {26, 13},
                      {30, 15},
                      {33, 19},
                      {36, 23},
                      {38, 26},
                      {39, 29}
              },
              {
                      {-1, 11},
                      {-4, 11},
                      {-8, 12},
                      {-13, 15},
                      {-19, 16},
                      {-24, 21},
                      {-27, 25},
                      {-31, 30},
                      {-33, 36},
                      {-38, 43},
                      {-39, 48}
              },
              {
                      {-2, -2},
                      {-3, -6},
                      {-5, -9},
                      {-9, -13},
                      {-14, -17},
                      {-19, -20},
                      {-24, -22},
                      {-28, -24},
                      {-33, -27},
                      {-38, -28},
                      {-43, -30}
              },
              {
                      {11, 0},
                      {12, -3},
                      {14, -6},
                      {18, -8},
                      {22, -11},
                      {26, -12},
                      {30, -13},
                      {34, -13},
                      {39, -14},
                      {44, -13},
                      {47, -10}
              },
              {
                      {7, 8},
                      {11, 11},
                      {16, 13},
                      {20, 15},
                      {22, 20},
                      {24, 26},
                      {27, 31},
                      {28, 35},
                      {30, 41},
                      {30, 46},
                      {31, 52}
              },
              {
                      {-2, 13},
                      {-2, 15},
                      {-4, 17},
                      {-6, 22},
                      {-6, 24},
                      {-6, 28},
                      {-5, 33},
                      {-5, 37},
                      {-3, 41},
                      {-2, 45},
                      {0, 50}
              }
      };
      this.debugStep = 0;
      // Full-screen mode comes before any drawing, since every layout here uses fixed coordinates
      // on the 176 x 220 area.
      this.setFullScreenMode(true);
      this.initHighScores();
      // Table defaults come first so saved records can overwrite them. Records load before the
      // text because they choose the language file and settings that the text and panel sizes depend
      // on.
      this.loadRecords();
      this.loadTexts();
      instance = this;
   }

   /**
    * Replaces the current tune with one that loops forever (setLoopCount(-1)) at Resources.volume.
    * Does nothing while sound is off; errors are printed and the tune is dropped.
    */
   private void playMidi(String midiFile) {
      try {
         if (!Resources.musicOn) {
            return;
         }

         if (this.midiPlayer != null) {
            // The previous player is released before a new one is made, so only one tune plays at
            // a time.
            this.midiPlayer.deallocate();
         }

         this.midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(midiFile), "audio/midi");
         this.midiPlayer.realize();
         this.midiPlayer.prefetch();
         this.midiPlayer.setLoopCount(-1);
         // The volume is applied before start, so the tune begins at the saved level.
         this.volumeControl = (VolumeControl)this.midiPlayer.getControl("VolumeControl");
         this.volumeControl.setLevel(Resources.volume);
         this.midiPlayer.start();
      } catch (Exception e) {
         System.err.println(e);
      }

   }

   /**
    * yHeld carries UP (1) and DOWN (-1); xHeld carries LEFT (-1) and RIGHT (1). Digit keys 1-9 are
    * checked only when getGameAction gives none of the five actions; 1, 3, 7 and 9 set both axes.
    */
   public final void keyPressed(int keyCode) {
      // The action is kept in gameAction. Keys without an action fall through to the keypad
      // digits.
      this.gameAction = this.getGameAction(keyCode);
      switch(this.gameAction) {
         case UP:
            this.yHeld = 1;
            break;
         case LEFT:
            this.xHeld = -1;
            break;
         case RIGHT:
            this.xHeld = 1;
            break;
         case DOWN:
            this.yHeld = -1;
            break;
         case FIRE:
            this.fireHeld = 1;
            break;
         default:
            // Star is ignored. The keypad gives eight directions, with 5 as fire.
            switch(keyCode) {
               case KEY_STAR:
                  break;
               case KEY_NUM1:
                  this.yHeld = 1;
                  this.xHeld = -1;
                  break;
               case KEY_NUM2:
                  this.yHeld = 1;
                  break;
               case KEY_NUM3:
                  this.yHeld = 1;
                  this.xHeld = 1;
                  break;
               case KEY_NUM4:
                  this.xHeld = -1;
                  break;
               case KEY_NUM5:
                  this.fireHeld = 1;
                  break;
               case KEY_NUM6:
                  this.xHeld = 1;
                  break;
               case KEY_NUM7:
                  this.yHeld = -1;
                  this.xHeld = -1;
                  break;
               case KEY_NUM8:
                  this.yHeld = -1;
                  break;
               case KEY_NUM9:
                  this.yHeld = -1;
                  this.xHeld = 1;
                  break;
               // Any other key except star opens the in-game menu. inGameMenuOpen holds play,
               // menuOffset[2] highlights row 0, and panelClosing[6] false starts panel 6 opening.
               default:
                  this.inGameMenuOpen = true;
                  this.menuOffset[2] = 0;
                  this.panelClosing[6] = false;
            }
      }

   }

   /**
    * An axis is cleared only while it still holds the value the released key set, so releasing
    * LEFT after RIGHT was pressed keeps RIGHT held. Fire is always cleared, and a diagonal digit
    * clears both of its axes.
    */
   public final void keyReleased(int keyCode) {
      this.gameAction = this.getGameAction(keyCode);
      switch(this.gameAction) {
         case UP:
            if (this.yHeld == 1) {
               this.yHeld = 0;
               return;
            }
            break;
         case LEFT:
            if (this.xHeld == -1) {
               this.xHeld = 0;
               return;
            }
            break;
         case RIGHT:
            if (this.xHeld == 1) {
               this.xHeld = 0;
               return;
            }
            break;
         case DOWN:
            if (this.yHeld == -1) {
               this.yHeld = 0;
               return;
            }
            break;
         case FIRE:
            this.fireHeld = 0;
            break;
         default:
            switch(keyCode) {
               case KEY_NUM1:
                  if (this.yHeld == 1) {
                     this.yHeld = 0;
                  }

                  if (this.xHeld == -1) {
                     this.xHeld = 0;
                     return;
                  }
                  break;
               case KEY_NUM2:
                  if (this.yHeld == 1) {
                     this.yHeld = 0;
                     return;
                  }
                  break;
               case KEY_NUM3:
                  if (this.yHeld == 1) {
                     this.yHeld = 0;
                  }

                  if (this.xHeld == 1) {
                     this.xHeld = 0;
                     return;
                  }
                  break;
               case KEY_NUM4:
                  if (this.xHeld == -1) {
                     this.xHeld = 0;
                     return;
                  }
                  break;
               case KEY_NUM5:
                  this.fireHeld = 0;
                  break;
               case KEY_NUM6:
                  if (this.xHeld == 1) {
                     this.xHeld = 0;
                     return;
                  }
                  break;
               case KEY_NUM7:
                  if (this.yHeld == -1) {
                     this.yHeld = 0;
                  }

                  if (this.xHeld == -1) {
                     this.xHeld = 0;
                     return;
                  }
                  break;
               case KEY_NUM8:
                  if (this.yHeld == -1) {
                     this.yHeld = 0;
                     return;
                  }
                  break;
               case KEY_NUM9:
                  if (this.yHeld == -1) {
                     this.yHeld = 0;
                  }

                  if (this.xHeld == 1) {
                     this.xHeld = 0;
                  }
               default:
            }
      }

   }

   /**
    * The off-screen board image holds the dealt tile backs, the erased matched cells and, on some
    * screens, the high-score table.
    */
   private static void drawBackground(Graphics graphics) {
      graphics.drawImage(Resources.boardImage, 0, 0, 0);
   }

   /**
    * Draws the bottom bar and the effects layered over the board: score panels, clock, names,
    * match sparkles, confetti and the bouncing result text. It advances the sparkle, confetti,
    * turn-indicator and result-text animations, so it must run once per painted frame.
    */
   private void drawHud(Graphics graphics) {
      byte curBob = 0;
      byte oppBob = 0;
      // Until the network handshake finishes, only neutral panels are drawn; names, scores and
      // effects wait.
      if (Resources.gameMode == 2 && !this.synced) {
         graphics.drawImage(Resources.hudPanels[1], 0, 177, 0);
         graphics.drawImage(Resources.hudPanels[3], 103, 177, 0);
         return;
      }

      if (Resources.gameMode == 3) {
         graphics.drawImage(Resources.hudPanels[0], 0, 177, 0);
         graphics.drawImage(Resources.hudPanels[3], 103, 177, 0);
         // Timed play shows elapsed time as mm:ss. For example, 75 seconds gives 01:15.
         int min = this.secondsLeft / 60;
         int sec = this.secondsLeft % 60;
         String timeStr = (new StringBuffer()).append(min > 9 ? "" : "0").append(min).append(":").append(sec > 9 ? "" : "0").append(sec).toString();
         drawText(timeStr, 71, 206, graphics);
      } else {
         if (this.state == 0) {
            // The active player's panel bobs through bounceTable, one entry every 2 frames. The
            // turn indicator cycles its 12 images, 3 frames each.
            byte bob = this.bounceTable[this.frameTick / 2 % 8];
            int frame = this.animCounter / 3 % 12;
            if (this.player1Turn) {
               graphics.drawImage(Resources.hudPanels[0], 0, bob + 177, 0);
               graphics.drawImage(Resources.hudPanels[3], 103, 177, 0);
               // animCounter 0 to 35 places the indicator above the panel, 36 to 71 beside the
               // score, and 72 to 107 hides it.
               if (this.animCounter < 36) {
                  graphics.drawImage(Resources.turnAnim[frame], 49, bob + 165, 0);
               } else if (this.animCounter < 72) {
                  graphics.drawImage(Resources.turnAnim[frame], 40, bob + 191, 0);
               }

               curBob = bob;
               oppBob = 0;
            } else {
               graphics.drawImage(Resources.hudPanels[1], 0, 177, 0);
               graphics.drawImage(Resources.hudPanels[2], 103, bob + 177, 0);
               if (this.animCounter < 36) {
                  graphics.drawImage(Resources.turnAnim[frame], 90, bob + 165, 0);
               } else if (this.animCounter < 72) {
                  graphics.drawImage(Resources.turnAnim[frame], 100, bob + 191, 0);
               }

               curBob = 0;
               oppBob = bob;
            }

            ++this.animCounter;
            this.animCounter %= 108;
         } else if (this.state == 1) {
            graphics.drawImage(Resources.hudPanels[1], 0, 177, 0);
            graphics.drawImage(Resources.hudPanels[3], 103, 177, 0);
         }

         // A negative clock is shown as 00.
         int disp = this.secondsLeft < 0 ? 0 : this.secondsLeft;
         String timeStr = (new StringBuffer()).append(disp > 9 ? "" : "0").append(disp).toString();
         drawText(timeStr, 81, 206, graphics);
      }

      int leftPoints = this.player1Score;
      drawText((new StringBuffer()).append(leftPoints > 9 ? "" : "0").append(leftPoints).toString(), 21, curBob + 196, graphics);
      if (Resources.gameMode == 1) {
         // Names are centred on x 28 and x 148 at 7 px per character. For example, "PLAYER1"
         // starts at 28 - 49 / 2 = 4.
         drawText(this.playerName, 28 - this.playerName.length() * 7 / 2, curBob + 186, graphics);
         // Label 33 is right-aligned at the screen edge when it is longer than 8 glyphs and
         // centred on x 148 otherwise.
         if (widthUnits((short)33) > 800) {
            drawLabel((short)33, 176 - textWidth((short)33), oppBob + 186, graphics);
         } else {
            drawLabel((short)33, 148 - textHalfWidth((short)33), oppBob + 186, graphics);
         }
      } else if (Resources.gameMode == 2) {
         // The first mover's name always goes in the left panel, whichever device is local.
         if (this.localIsPlayer1) {
            drawText(this.playerName, 28 - this.playerName.length() * 7 / 2, curBob + 186, graphics);
            drawText(this.opponentName, 148 - this.opponentName.length() * 7 / 2, oppBob + 186, graphics);
         } else {
            drawText(this.playerName, 148 - this.playerName.length() * 7 / 2, oppBob + 186, graphics);
            drawText(this.opponentName, 28 - this.opponentName.length() * 7 / 2, curBob + 186, graphics);
         }
      } else if (Resources.gameMode == 3) {
         drawText(this.playerName, 28 - this.playerName.length() * 7 / 2, 186, graphics);
         drawLabel((short)22, 148 - textHalfWidth((short)22), 186, graphics);
      }

      int rightPoints = this.player2Score;
      drawText((new StringBuffer()).append(rightPoints > 9 ? "" : "0").append(rightPoints).toString(), 141, oppBob + 196, graphics);
      // Sparkles run for 17 frames after a match and are drawn at both matched cells, each cell's
      // corner being at 10 + 26 * column, 10 + 28 * row. From starFrame 2 a second set two frames
      // behind forms a trail. Example: starFrame 7 draws star frames 4 and 3.
      if (this.starFrame != -1) {
         this.debugStep = 100;
         int baseX = 10 + 26 * (this.selectedIndices[0] / 6);
         int baseY = 10 + 28 * (this.selectedIndices[0] % 6);
         this.debugStep = 110;
         if (this.starFrame > 1) {
            int frame = (this.starFrame - 2 << 1) / 3;
            graphics.drawImage(Resources.smallStars[frame], this.starOffsets[0][frame][0] + baseX, this.starOffsets[0][frame][1] + baseY, 0);
            graphics.drawImage(Resources.bigStars[frame], this.starOffsets[1][frame][0] + baseX, this.starOffsets[1][frame][1] + baseY, 0);
            graphics.drawImage(Resources.smallStars[frame], this.starOffsets[2][frame][0] + baseX, this.starOffsets[2][frame][1] + baseY, 0);
            graphics.drawImage(Resources.bigStars[frame], this.starOffsets[3][frame][0] + baseX, this.starOffsets[3][frame][1] + baseY, 0);
            graphics.drawImage(Resources.bigStars[frame], this.starOffsets[4][frame][0] + baseX, this.starOffsets[0][frame][1] + baseY, 0);
            graphics.drawImage(Resources.smallStars[frame], this.starOffsets[5][frame][0] + baseX, this.starOffsets[1][frame][1] + baseY, 0);
            graphics.drawImage(Resources.bigStars[frame], this.starOffsets[6][frame][0] + baseX, this.starOffsets[2][frame][1] + baseY, 0);
            graphics.drawImage(Resources.smallStars[frame], this.starOffsets[7][frame][0] + baseX, this.starOffsets[3][frame][1] + baseY, 0);
         }

         int frame = (this.starFrame << 1) / 3;
         this.debugStep = 120;
         graphics.drawImage(Resources.smallStars[frame], this.starOffsets[0][frame][0] + baseX, this.starOffsets[0][frame][1] + baseY, 0);
         graphics.drawImage(Resources.bigStars[frame], this.starOffsets[1][frame][0] + baseX, this.starOffsets[1][frame][1] + baseY, 0);
         graphics.drawImage(Resources.smallStars[frame], this.starOffsets[2][frame][0] + baseX, this.starOffsets[2][frame][1] + baseY, 0);
         graphics.drawImage(Resources.bigStars[frame], this.starOffsets[3][frame][0] + baseX, this.starOffsets[3][frame][1] + baseY, 0);
         graphics.drawImage(Resources.bigStars[frame], this.starOffsets[4][frame][0] + baseX, this.starOffsets[0][frame][1] + baseY, 0);
         graphics.drawImage(Resources.smallStars[frame], this.starOffsets[5][frame][0] + baseX, this.starOffsets[1][frame][1] + baseY, 0);
         graphics.drawImage(Resources.bigStars[frame], this.starOffsets[6][frame][0] + baseX, this.starOffsets[2][frame][1] + baseY, 0);
         graphics.drawImage(Resources.smallStars[frame], this.starOffsets[7][frame][0] + baseX, this.starOffsets[3][frame][1] + baseY, 0);
         this.debugStep = 130;
         int secondX = 10 + 26 * (this.selectedIndices[1] / 6);
         int secondY = 10 + 28 * (this.selectedIndices[1] % 6);
         if (this.starFrame > 1) {
            int prevFrame = (this.starFrame - 2 << 1) / 3;
            this.debugStep = 140;
            graphics.drawImage(Resources.smallStars[prevFrame], this.starOffsets[0][prevFrame][0] + secondX, this.starOffsets[0][prevFrame][1] + secondY, 0);
            graphics.drawImage(Resources.bigStars[prevFrame], this.starOffsets[1][prevFrame][0] + secondX, this.starOffsets[1][prevFrame][1] + secondY, 0);
            graphics.drawImage(Resources.smallStars[prevFrame], this.starOffsets[2][prevFrame][0] + secondX, this.starOffsets[2][prevFrame][1] + secondY, 0);
            graphics.drawImage(Resources.bigStars[prevFrame], this.starOffsets[3][prevFrame][0] + secondX, this.starOffsets[3][prevFrame][1] + secondY, 0);
            graphics.drawImage(Resources.bigStars[prevFrame], this.starOffsets[4][prevFrame][0] + secondX, this.starOffsets[0][prevFrame][1] + secondY, 0);
            graphics.drawImage(Resources.smallStars[prevFrame], this.starOffsets[5][prevFrame][0] + secondX, this.starOffsets[1][prevFrame][1] + secondY, 0);
            graphics.drawImage(Resources.bigStars[prevFrame], this.starOffsets[6][prevFrame][0] + secondX, this.starOffsets[2][prevFrame][1] + secondY, 0);
            graphics.drawImage(Resources.smallStars[prevFrame], this.starOffsets[7][prevFrame][0] + secondX, this.starOffsets[3][prevFrame][1] + secondY, 0);
         }

         this.debugStep = 150;
         int curFrame = (this.starFrame << 1) / 3;
         graphics.drawImage(Resources.smallStars[curFrame], this.starOffsets[0][curFrame][0] + secondX, this.starOffsets[0][curFrame][1] + secondY, 0);
         graphics.drawImage(Resources.bigStars[curFrame], this.starOffsets[1][curFrame][0] + secondX, this.starOffsets[1][curFrame][1] + secondY, 0);
         graphics.drawImage(Resources.smallStars[curFrame], this.starOffsets[2][curFrame][0] + secondX, this.starOffsets[2][curFrame][1] + secondY, 0);
         graphics.drawImage(Resources.bigStars[curFrame], this.starOffsets[3][curFrame][0] + secondX, this.starOffsets[3][curFrame][1] + secondY, 0);
         graphics.drawImage(Resources.bigStars[curFrame], this.starOffsets[4][curFrame][0] + secondX, this.starOffsets[0][curFrame][1] + secondY, 0);
         graphics.drawImage(Resources.smallStars[curFrame], this.starOffsets[5][curFrame][0] + secondX, this.starOffsets[1][curFrame][1] + secondY, 0);
         graphics.drawImage(Resources.bigStars[curFrame], this.starOffsets[6][curFrame][0] + secondX, this.starOffsets[2][curFrame][1] + secondY, 0);
         graphics.drawImage(Resources.smallStars[curFrame], this.starOffsets[7][curFrame][0] + secondX, this.starOffsets[3][curFrame][1] + secondY, 0);
         this.debugStep = 160;
         // The counter stops at -1 after frame 16, whose image index is 16 * 2 / 3 = 10, the last
         // of 11.
         ++this.starFrame;
         if (this.starFrame > 16) {
            this.starFrame = -1;
         }
      }

      // An idle burst restarts at random. A live one draws its 16 particles and moves them by a
      // sixth of their speed each frame, adding 2 to the y speed per frame, for 42 frames.
      if (this.confetti) {
         for(int burst = 0; burst < this.confettiTimer.length; ++burst) {
            if (this.confettiTimer[burst] == 0) {
               if (Resources.random.nextInt() % 3 == 1) {
                  this.confettiTimer[burst] = 42;

                  for(int particle = 0; particle < this.confettiParticles[burst].length; ++particle) {
                     if (particle == 0) {
                        // Every particle of a burst starts at the same point, x 10 to 160 and y 10
                        // to 172.
                        this.confettiParticles[burst][particle][0] = 10 + Math.abs(Resources.random.nextInt() % 26 * 6);
                        this.confettiParticles[burst][particle][1] = 10 + Math.abs(Resources.random.nextInt() % 28 * 6);
                     } else {
                        this.confettiParticles[burst][particle][0] = this.confettiParticles[burst][0][0];
                        this.confettiParticles[burst][particle][1] = this.confettiParticles[burst][0][1];
                     }

                     // x speed from -28 to 28 and y speed from -13 to -39 (upward), with kind 0
                     // for a big star and 1 for a small one.
                     this.confettiParticles[burst][particle][2] = Resources.random.nextInt() % 29;
                     this.confettiParticles[burst][particle][3] = -13 - Math.abs(Resources.random.nextInt() % 27);
                     this.confettiParticles[burst][particle][4] = Math.abs(Resources.random.nextInt() % 2);
                  }
               }
            } else {
               for(int particle = 0; particle < this.confettiParticles[burst].length; ++particle) {
                  // The image index timer / 4 runs from 10 down to 0, so each burst steps backward
                  // through the 11 star images.
                  int frame = this.confettiTimer[burst] / 4;
                  if (this.confettiParticles[burst][particle][4] == 0) {
                     graphics.drawImage(Resources.bigStars[frame], this.confettiParticles[burst][particle][0], this.confettiParticles[burst][particle][1], 0);
                  } else {
                     graphics.drawImage(Resources.smallStars[frame], this.confettiParticles[burst][particle][0], this.confettiParticles[burst][particle][1], 0);
                  }

                  this.confettiParticles[burst][particle][0] += this.confettiParticles[burst][particle][2] / 6;
                  this.confettiParticles[burst][particle][1] += this.confettiParticles[burst][particle][3] / 6;
                  this.confettiParticles[burst][particle][3] += 2;
               }

               --this.confettiTimer[burst];
            }
         }
      }

      // Result glyphs fall from y -20. Each starts with its slot number as speed, so later glyphs
      // fall faster. At the floor, y 82, a speed above 15 bounces back at 70 percent and lower
      // speeds stop. Example: speed 30 at the floor becomes -21.
      if (this.resultShown) {
         boolean show = true;
         // The panel behind the text opens only after 100 frames. Before that the glyphs fall over
         // the bare board.
         if (this.timer > 100) {
            show = this.drawAnimatedPanel(graphics, 13, 88, 94);
         }

         if (show && this.panelClosing[13] || !this.panelClosing[13]) {
            for(int n = 0; n < this.resultGlyphs.length; ++n) {
               graphics.drawImage(Resources.glyphs[this.resultGlyphs[n]], 88 - this.resultGlyphs.length * 7 / 2 + n * 7, this.resultMotion[n][0], 0);
               this.resultMotion[n][0] += this.resultMotion[n][1] / 6;
               this.resultMotion[n][1] += 2;
               if (this.resultMotion[n][0] > 82) {
                  this.resultMotion[n][0] = 82;
                  if (this.resultMotion[n][1] > 15) {
                     this.resultMotion[n][1] = -(7 * this.resultMotion[n][1]) / 10;
                  } else {
                     this.resultMotion[n][1] = 0;
                  }
               }
            }

            // After 220 frames label 25 blinks, 20 frames on and 20 off.
            if (this.timer > 220 && this.timer / 20 % 2 == 1) {
               drawLabel((short)25, textCenterX((short)25), 98, graphics);
            }
         }
      }

   }

   /**
    * Runs the 32-frame transition that setState starts: masks forward for 16 frames, a switch to
    * pendingState, and masks backward for 16 frames. The timing and the switch happen whether or
    * not fadeEnabled draws the masks.
    */
   private void drawMaskFade(Graphics graphics) {
      if (this.loading) {
         if (this.fadeEnabled) {
            if (this.fadeCounter < 16) {
               // Example: fadeCounter 20 draws mask (31 - 20) % 16 = 11, on the way back.
               this.scratchIndex = this.fadeCounter % 16;
            } else {
               this.scratchIndex = (31 - this.fadeCounter) % 16;
            }

            // Ten strips of 22 px cover the 220 px screen.
            for(this.scratchY = 0; this.scratchY < 10; ++this.scratchY) {
               graphics.drawImage(Resources.fadeMasks[this.scratchIndex], 0, this.scratchY * 220 / 10, 0);
            }
         }

         // The panel on screen closes during the first half. At the switch, the panel of the newly
         // drawn screen restarts opening from step 0.
         if (this.fadeCounter == 0) {
            this.animTimers[this.currentAnim] = 10;
            this.panelClosing[this.currentAnim] = true;
         } else if (this.fadeCounter == 16) {
            this.animTimers[this.currentAnim] = 0;
            this.panelClosing[this.currentAnim] = false;
         }

         ++this.fadeCounter;
         if (this.fadeCounter > 15) {
            this.state = this.pendingState;
         }

         // The logo stays visible across the move from the loading step to the language step.
         if (this.initStep == 3 && this.fadeCounter < 16 || this.initStep == 4 && this.fadeCounter > 15) {
            graphics.drawImage(Resources.logo, 0, this.introY > 58 ? 58 : (this.introY > -7 ? this.introY : -12), 0);
         }

         if (this.fadeCounter > 31) {
            this.loading = false;
            this.fadeEnabled = false;
            this.fadeCounter = -1;
         }

         // Start-up steps advance here, in the middle of each start-up transition, and timer
         // starts again from 0.
         if (this.state == 11 && this.fadeCounter == 15 && this.timer != 0) {
            ++this.initStep;
            this.timer = 0;
         }
      }

   }

   /**
    * Shows the three-row network prompt (labels 34, 35 and 18) while a network game has no
    * session, and keeps drawing it while its panel closes. The highlighted row is copied into
    * networkChoice.
    */
   private void drawNetworkPanel(Graphics graphics) {
      if ((Resources.gameMode == 2 && this.session == null || this.animTimers[3] != 0) && this.drawAnimatedPanel(graphics, 3, 88, 94)) {
         this.labelX[0] = textCenterX((short)34);
         this.labelX[1] = textCenterX((short)35);
         this.labelX[2] = textCenterX((short)18);
         this.drawSliderBar(graphics, 2, 2, 82);
         drawLabel((short)34, this.labelX[0], 82, graphics);
         drawLabel((short)35, this.labelX[1], 90, graphics);
         drawLabel((short)18, this.labelX[2], 98, graphics);
         this.updateSlider(2, (byte)2);
         this.networkChoice = this.menuRow[2];
      }

   }

   /**
    * Draws the name picker: the current name with its dots, a 4-row grid of 8 keys per row and a
    * confirm row below. The key under the cursor is row * 8 + column: 0 to 25 are A to Z, 26 to 30
    * are + - $ ! *, 31 is delete, and 32 or more is the confirm row. Each call also moves the
    * cursor one step.
    */
   private void drawLetterPicker(Graphics graphics) {
      drawLabel((short)16, textCenterX((short)16), 83, graphics);
      String input = (new StringBuffer()).append(this.playerName).append(this.nameSuffix).toString();
      drawText(input, 60, 99, graphics);
      drawText("A B C D E F G H", 35, 115, graphics);
      drawText("I J K L M N O P", 35, 131, graphics);
      drawText("Q R S T U V W X", 35, 147, graphics);
      drawText("Y Z", 35, 163, graphics);
      drawText("+ - $ ! * d", 64, 163, graphics);
      drawLabel((short)48, 95 - textHalfWidth((short)48), 179, graphics);
      drawText("-", textCenterX((short)48), 179, graphics);
      graphics.drawImage(Resources.glyphs[70], 81 - textHalfWidth((short)48), 179, 0);
      // The cursor image sits 20 px up and left of its key's text, which starts at x 35 on the
      // grid.
      graphics.drawImage(Resources.letterCursor, this.cursorX + 39 - 20, this.cursorY + 135 - 16 - 20, 0);
      this.moveLetterCursor();
   }

   /**
    * Draws the screen for state, advances the frame-driven animations that belong to it, and then
    * runs the transition overlay. Any exception thrown while drawing leaves the text "Exception:"
    * and the debugStep value on screen.
    */
   public final void paint(Graphics graphics) {
      if (this.paused) {
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, 176, 220);
         drawLabel((short)25, textCenterX((short)25), 106, graphics);
      } else {
         try {
            switch(this.state) {
               case 0:
               case 7:
                  this.debugStep = 2;
                  drawBackground(graphics);
                  this.debugStep = 3;

                  // Face-up cells (state 0) are drawn over the board image. During a match their
                  // faces are left out on odd frames, which makes them blink.
                  for(int cellIndex = 0; cellIndex < 36; ++cellIndex) {
                     int column = cellIndex / 6;
                     int row = cellIndex % 6;
                     if (this.board[column][row][1] == 0 && (!this.matching || this.frameCounter % 2 != 1)) {
                        graphics.drawImage(Resources.tileFaces[this.board[column][row][0] - 1], 10 + column * 26, 10 + row * 28, 0);
                     }
                  }

                  this.debugStep = 4;
                  this.debugStep = 5;
                  if (this.flipping) {
                     if (this.selectedCell > -1) {
                        graphics.setColor(0, 0, 0);
                        // Four black bars close in from the edges of the 26 x 28 cell by flipStep
                        // pixels. At 14 they meet and cover the whole cell.
                        graphics.fillRect(this.selectedCell / 6 * 26 + 10, this.selectedCell % 6 * 28 + 10, 26, this.flipStep);
                        graphics.fillRect(this.selectedCell / 6 * 26 + 10, this.selectedCell % 6 * 28 + 10 + 28 - this.flipStep, 26, this.flipStep);
                        graphics.fillRect(this.selectedCell / 6 * 26 + 10, this.selectedCell % 6 * 28 + 10, this.flipStep, 28);
                        graphics.fillRect(this.selectedCell / 6 * 26 + 10 + 26 - this.flipStep, this.selectedCell % 6 * 28 + 10, this.flipStep, 28);
                     }

                     // The face state is written only once the bars cover the cell, so the change
                     // of picture is hidden.
                     this.flipStep += 2;
                     if (this.flipStep > 15) {
                        this.flipping = false;
                        this.hiding = true;
                        if (this.selectedCell > -1) {
                           // A fresh pick sets coverAfterFlip false, making the cell face up (0)
                           // so the loop above draws its face.
                           this.board[this.selectedCell / 6][this.selectedCell % 6][1] = (byte)(this.coverAfterFlip ? 1 : 0);
                        }
                     }
                  }

                  this.debugStep = 6;
                  if (this.hiding) {
                     if (this.selectedCell > -1) {
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(this.selectedCell / 6 * 26 + 10, this.selectedCell % 6 * 28 + 10, 26, this.flipStep);
                        graphics.fillRect(this.selectedCell / 6 * 26 + 10, this.selectedCell % 6 * 28 + 10 + 28 - this.flipStep, 26, this.flipStep);
                        graphics.fillRect(this.selectedCell / 6 * 26 + 10, this.selectedCell % 6 * 28 + 10, this.flipStep, 28);
                        graphics.fillRect(this.selectedCell / 6 * 26 + 10 + 26 - this.flipStep, this.selectedCell % 6 * 28 + 10, this.flipStep, 28);
                     }

                     this.flipStep -= 2;
                     if (this.flipStep < 0) {
                        this.hiding = false;
                        this.flipping = false;
                     }
                  }

                  this.debugStep = 7;
                  // Outside a mismatch the cursor is drawn in the current player's image. During a
                  // mismatch it blinks by animPattern.
                  if (this.animIndex < 0) {
                     graphics.drawImage(Resources.cursors[this.player1Turn ? 0 : 1], this.cursorX + 10, this.cursorY + 10, 0);
                  } else {
                     if (this.animPattern[this.animIndex] == 1) {
                        graphics.drawImage(Resources.cursors[this.player1Turn ? 0 : 1], this.cursorX + 10, this.cursorY + 10, 0);
                     }

                     if (this.animIndex < this.animPattern.length - 1) {
                        ++this.animIndex;
                     }
                  }

                  this.debugStep = 8;
                  graphics.setColor(0, 0, 255);
                  this.debugStep = 9;
                  this.debugStep = 10;
                  // network status panel
                  if (Resources.gameMode == 2 && (this.session != null && !this.session.ready && this.animTimers[3] == 0 || this.animTimers[7] != 0)) {
                     if (this.linkTicks < 30) {
                        this.scratchIndex = 135 - this.linkTicks;
                        this.scratchY = this.linkTicks << 1;
                     } else {
                        this.scratchIndex = 105;
                        this.scratchY = 60;
                     }

                     if (this.drawAnimatedPanel(graphics, 7, 88, 94) && this.session != null && this.linkTicks / 18 % 2 == 1) {
                        drawLabel(this.session.label, textCenterX(this.session.label), 90, graphics);
                     }
                  }

                  ++this.frameTick;
                  this.debugStep = 11;
                  this.drawHud(graphics);
                  this.debugStep = 12;
                  this.drawNetworkPanel(graphics);
                  // in-game menu
                  if (!this.inGameMenuOpen && this.animTimers[6] == 0 || !this.drawAnimatedPanel(graphics, 6, 88, 94)) {
                     break;
                  }

                  this.labelX[0] = textCenterX((short)42);
                  this.labelX[1] = textCenterX((short)43);
                  this.drawSliderBar(graphics, 2, 2, 86);
                  drawLabel((short)42, this.labelX[0], 86, graphics);
                  drawLabel((short)43, this.labelX[1], 94, graphics);
                  this.updateSlider(2, (byte)1);
                  this.inGameMenuChoice = this.menuRow[2];
                  break;
               case 1:
                  drawBackground(graphics);
                  // Timed result panel: time taken at 5 points per second, mismatches at 10 each,
                  // and the six-digit score, all counted up by update.
                  if (Resources.gameMode == 3 && this.drawAnimatedPanel(graphics, 14, 88, 94)) {
                     // leftX is the colon column: labels end there, values start 14 px to its
                     // right and the multipliers 63 px to its right.
                     int leftX = 88 + textHalfWidth((short)23) - textHalfWidth((short)24) - 31;
                     drawLabel((short)21, leftX - textWidth((short)21), 70, graphics);
                     drawText(":", leftX, 70, graphics);

                     int minutes = this.savedSeconds / 60;
                     int seconds = this.savedSeconds % 60;
                     String timeString = (minutes > 9 ? "" : "0") + minutes + ":" + (seconds > 9 ? "" : "0") + seconds;
                     drawText(timeString, leftX + 14, 70, graphics);
                     drawText("X5", leftX + 63, 70, graphics);

                     drawLabel((short)22, leftX - textWidth((short)22), 78, graphics);
                     drawText(":", leftX, 78, graphics);
                     graphics.drawImage(Resources.glyphs[26 + this.missCount / 10 % 10], leftX + 14, 78, 0);
                     graphics.drawImage(Resources.glyphs[26 + this.missCount % 10], leftX + 21, 78, 0);
                     drawText("X10", leftX + 63, 78, graphics);

                     drawLabel((short)23, leftX - textWidth((short)23), 94, graphics);
                     drawText(":", leftX, 94, graphics);
                     graphics.drawImage(Resources.glyphs[26 + this.score / 100000 % 10], leftX + 14, 94, 0);
                     graphics.drawImage(Resources.glyphs[26 + this.score / 10000 % 10], leftX + 21, 94, 0);
                     graphics.drawImage(Resources.glyphs[26 + this.score / 1000 % 10], leftX + 28, 94, 0);
                     graphics.drawImage(Resources.glyphs[26 + this.score / 100 % 10], leftX + 35, 94, 0);
                     graphics.drawImage(Resources.glyphs[26 + this.score / 10 % 10], leftX + 42, 94, 0);
                     graphics.drawImage(Resources.glyphs[26 + this.score % 10], leftX + 49, 94, 0);
                     drawLabel((short)24, leftX + 63, 94, graphics);
                     // Once both counts reach zero, label 25 blinks, 18 frames on and 18 off.
                     if (this.savedSeconds == 0 && this.missCount == 0 && this.timer / 18 % 2 == 1) {
                        drawLabel((short)25, textCenterX((short)25), 110, graphics);
                     }
                  }

                  this.drawHud(graphics);
                  break;
               case 2:
                  graphics.drawImage(Resources.menuBackground, 0, 0, 0);
                  // Main menu rows 0 to 7. The memory row moves 3 px right when the shown number
                  // has one digit, keeping the label and number centred.
                  if (this.drawAnimatedPanel(graphics, 0, 88, 135)) {
                     this.labelX[0] = textCenterX((short)0);
                     this.labelX[1] = textCenterX(Resources.modeLabels[Resources.gameMode - 1]);
                     this.labelX[2] = textCenterX((short)13) + (Resources.aiMemory - 1 > 9 ? 0 : 3) - 7 + 1;
                     this.labelX[3] = textCenterX((short)8);
                     this.labelX[4] = textCenterX((short)17);
                     this.labelX[5] = textCenterX((short)12);
                     this.labelX[6] = textCenterX((short)14);
                     this.labelX[7] = textCenterX((short)10);
                     this.drawSliderBar(graphics, 0, 7, 103);
                     drawLabel((short)0, this.labelX[0], 103, graphics);
                     drawLabel(Resources.modeLabels[Resources.gameMode - 1], this.labelX[1], 111, graphics);
                     drawLabel((short)13, this.labelX[2], 119, graphics);
                     // The number is placed right after label 13, whose glyph count is
                     // stringOffsets[14] - stringOffsets[13].
                     drawText((new StringBuffer()).append("").append(Resources.aiMemory - 1).toString(), this.labelX[2] + (Resources.stringOffsets[14] - Resources.stringOffsets[13]) * 7, 119, graphics);
                     drawLabel((short)8, this.labelX[3], 127, graphics);
                     drawLabel((short)17, this.labelX[4], 135, graphics);
                     drawLabel((short)12, this.labelX[5], 143, graphics);
                     drawLabel((short)14, this.labelX[6], 151, graphics);
                     drawLabel((short)10, this.labelX[7], 159, graphics);
                     // While the exit prompt is open or closing it takes the arrow keys through
                     // slot 3, and the main menu highlight stays still.
                     if (this.exitConfirmOpen || this.animTimers[2] != 0) {
                        if (this.drawAnimatedPanel(graphics, 2, 88, 135)) {
                           this.labelX[0] = textCenterX((short)31);
                           this.labelX[1] = textCenterX((short)32);
                           this.drawSliderBar(graphics, 3, 2, 135);
                           drawLabel((short)44, textCenterX((short)44), 119, graphics);
                           drawLabel((short)31, this.labelX[0], 135, graphics);
                           drawLabel((short)32, this.labelX[1], 143, graphics);
                           this.updateSlider(3, (byte)1);
                        }
                     } else {
                        this.updateSlider(0, (byte)7);
                     }
                  }
                  break;
               case 3:
               default:
                  break;
               case 4:
                  // High-score name entry: the same layout as drawLetterPicker, but with the grid
                  // 4 px lower and the six-digit score beside the name.
                  graphics.drawImage(Resources.scoreBackground, 0, 0, 0);
                  drawLabel((short)16, textCenterX((short)16), 79, graphics);
                  drawText((new StringBuffer()).append(this.enteredName).append(this.nameSuffix).toString(), 36, 99, graphics);
                  drawText(this.scoreText, 98, 99, graphics);
                  drawText("A B C D E F G H", 35, 119, graphics);
                  drawText("I J K L M N O P", 35, 135, graphics);
                  drawText("Q R S T U V W X", 35, 151, graphics);
                  drawText("Y Z", 35, 167, graphics);
                  drawText("+ - $ ! * d", 64, 167, graphics);
                  drawLabel((short)48, 95 - textHalfWidth((short)48), 183, graphics);
                  drawText("-", textCenterX((short)48), 183, graphics);
                  graphics.drawImage(Resources.glyphs[70], 81 - textHalfWidth((short)48), 183, 0);
                  graphics.drawImage(Resources.letterCursor, this.cursorX + 39 - 20, this.cursorY + 135 - 12 - 20, 0);
                  this.moveLetterCursor();
                  break;
               case 5:
                  // The table was drawn into boardImage by setState(5).
                  graphics.drawImage(Resources.boardImage, 0, 0, 0);
                  break;
               case 6:
                  // While dealing, boardImage gains one tile per update. The HUD and the network
                  // prompt are drawn over it.
                  drawBackground(graphics);
                  this.drawHud(graphics);
                  this.drawNetworkPanel(graphics);
                  break;
               case 8:
                  graphics.drawImage(Resources.menuBackground, 0, 0, 0);
                  if (this.drawAnimatedPanel(graphics, 1, 88, 135)) {
                     // Rows that pair a label with a value centre the pair. Example: volume 50
                     // adds 21 px for the three characters "50%".
                     this.labelX[0] = 88 - (textHalfWidth((short)3) + textHalfWidth((short)(Resources.musicOn ? 5 : 6)));
                     this.labelX[1] = 88 - (textWidth((short)4) + (Resources.volume < 10 ? 14 : (Resources.volume < 100 ? 21 : 28))) / 2;
                     this.labelX[2] = 88 - textHalfWidth((short)7) - 7;
                     this.labelX[3] = textCenterX((short)37);
                     this.labelX[4] = textCenterX((short)38);
                     this.labelX[5] = textCenterX((short)18);
                     this.drawSliderBar(graphics, 1, 5, 111);
                     drawLabel((short)3, this.labelX[0], 111, graphics);
                     drawLabel((short)(Resources.musicOn ? 5 : 6), this.labelX[0] + textWidth((short)3), 111, graphics);
                     drawLabel((short)4, this.labelX[1], 119, graphics);
                     drawText((new StringBuffer()).append("").append(Resources.volume).append("%").toString(), this.labelX[1] + textWidth((short)4), 119, graphics);
                     drawLabel((short)7, this.labelX[2], 127, graphics);
                     drawText((new StringBuffer()).append("").append(Resources.languages[Resources.language]).toString(), this.labelX[2] + textWidth((short)7), 127, graphics);
                     drawLabel((short)37, this.labelX[3], 135, graphics);
                     drawLabel((short)38, this.labelX[4], 143, graphics);
                     drawLabel((short)18, this.labelX[5], 151, graphics);
                     // The reset prompt reuses menu slot 2 and panel 5; row 0 resets the table.
                     if (this.resetChoice != -1 || this.animTimers[5] != 0) {
                        if (this.drawAnimatedPanel(graphics, 5, 88, 135)) {
                           this.labelX[0] = textCenterX((short)31);
                           this.labelX[1] = textCenterX((short)32);
                           this.drawSliderBar(graphics, 2, 1, 135);
                           drawLabel((short)36, textCenterX((short)36), 119, graphics);
                           drawLabel((short)31, this.labelX[0], 135, graphics);
                           drawLabel((short)32, this.labelX[1], 143, graphics);
                           this.updateSlider(2, (byte)1);
                        }
                     } else {
                        this.updateSlider(1, (byte)5);
                     }
                  }
                  break;
               case 9:
                  graphics.drawImage(Resources.menuBackground, 0, 0, 0);
                  if (this.drawAnimatedPanel(graphics, 12, 88, 135)) {
                     // Label 20 shows while the fetch is pending. After a failure, label 26 shows
                     // with label 25 blinking, and timer is advanced here because update does not
                     // count it on this screen.
                     if (this.connectionFailed) {
                        drawLabel((short)26, textCenterX((short)26), 123, graphics);
                        if (this.timer / 18 % 2 == 1) {
                           drawLabel((short)25, textCenterX((short)25), 139, graphics);
                        }

                        ++this.timer;
                     } else {
                        drawLabel((short)20, textCenterX((short)20), 131, graphics);
                     }
                  }
                  break;
               case 10:
                  graphics.drawImage(Resources.menuBackground, 0, 0, 0);
                  if (this.drawAnimatedPanel(graphics, 4, 88, 135)) {
                     // Title and names page, every line centred at 7 px per character.
                     drawText(Resources.title, 88 - Resources.title.length() * 7 / 2, 87, graphics);
                     drawLabel((short)27, textCenterX((short)27), 103, graphics);
                     drawText("JOHN MILLER", 88 - "JOHN MILLER".length() * 7 / 2, 111, graphics);
                     drawLabel((short)28, textCenterX((short)28), 127, graphics);
                     drawText("MARK TAYLOR", 88 - "MARK TAYLOR".length() * 7 / 2, 135, graphics);
                     drawLabel((short)49, textCenterX((short)49), 151, graphics);
                     drawText("SAM CARTER", 88 - "SAM CARTER".length() * 7 / 2, 159, graphics);
                     drawText("WWW.GAMESTUDIO.EXAMPLE", 88 - "WWW.GAMESTUDIO.EXAMPLE".length() * 7 / 2, 175, graphics);
                  }
                  break;
               case 11:
                  // Start-up screens by initStep. Step 1 has nothing to draw.
                  switch(this.initStep) {
                     case 2:
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(0, 0, 176, 220);
                        graphics.drawImage(Resources.splash, 30, 52, 0);
                        break;
                     case 3:
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(0, 0, 176, 220);
                        if (this.introY > -7) {
                           this.introY -= 10;
                        }

                        graphics.drawImage(Resources.logo, 0, this.introY > 58 ? 58 : (this.introY > -7 ? this.introY : -12), 0);
                        graphics.setColor(0, 0, 0);
                        // The progress frame is 106 x 14 at (35, 203), and loadingProgress fills
                        // it from x 38.
                        graphics.drawRect(35, 203, 106, 14);
                        graphics.drawRect(36, 204, 104, 12);
                        graphics.setColor(154, 154, 154);
                        graphics.fillRect(38, 206, this.loadingProgress, 9);
                        break;
                     case 4:
                        graphics.drawImage(Resources.menuBackground, 0, 0, 0);
                        if (this.drawAnimatedPanel(graphics, 9, 88, 135)) {
                           drawLabel((short)29, textCenterX((short)29), 123, graphics);
                           drawText(Resources.languages[Resources.language], 81, 139, graphics);
                           // The arrows beside the language name move outward by 0 to 3 px, one
                           // step every 3 frames.
                           int arrowOffset = this.timer / 3 % 4;
                           graphics.drawImage(Resources.glyphs[68], 67 - arrowOffset, 140, 0);
                           graphics.drawImage(Resources.arrows[1], 102 + arrowOffset, 140, 0);
                        }
                        break;
                     case 5:
                        graphics.drawImage(Resources.menuBackground, 0, 0, 0);
                        // Music prompt. The highlighted row sets Resources.musicOn in update.
                        if (this.drawAnimatedPanel(graphics, 10, 88, 135)) {
                           this.labelX[0] = textCenterX((short)31);
                           this.labelX[1] = textCenterX((short)32);
                           this.drawSliderBar(graphics, 2, 1, 135);
                           drawLabel((short)30, textCenterX((short)30), 119, graphics);
                           drawLabel((short)31, this.labelX[0], 135, graphics);
                           drawLabel((short)32, this.labelX[1], 143, graphics);
                           this.updateSlider(2, (byte)1);
                        }
                        break;
                     case 6:
                        graphics.drawImage(Resources.menuBackground, 0, 0, 0);
                        if (this.drawAnimatedPanel(graphics, 8, 88, 135)) {
                           this.drawLetterPicker(graphics);
                        }
                  }
                  break;
               case 12:
                  graphics.drawImage(Resources.menuBackground, 0, 0, 0);
                  if (this.drawAnimatedPanel(graphics, 8, 88, 135)) {
                     this.drawLetterPicker(graphics);
                  }
                  break;
               case 13:
                  graphics.drawImage(Resources.adImage, 0, 0, 0);
                  break;
               case 14:
                  graphics.drawImage(Resources.menuBackground, 0, 0, 0);
                  if (this.drawAnimatedPanel(graphics, 11, 88, 135)) {
                     // Text list: a title and 11 lines starting at string 50 + listIndex, 8 px
                     // apart. The upper marker shows unless the list is at the top.
                     drawLabel((short)12, textCenterX((short)12), 67, graphics);
                     int arrowOffset = this.timer / 3 % 4;
                     if (this.listIndex != 0) {
                        graphics.drawImage(Resources.arrows[2], 84, 83 - arrowOffset, 0);
                     }

                     // The lower marker stays until the last page. listIndex at most
                     // stringOffsets.length - 62 puts line listIndex + 60 on the last string.
                     if (this.listIndex != Resources.stringOffsets.length - 12 - 50) {
                        graphics.drawImage(Resources.arrows[3], 84, 195 + arrowOffset, 0);
                     }

                     ++this.timer;

                     for(short line = (short)(50 + this.listIndex); line < 61 + this.listIndex; ++line) {
                        drawLabel(line, textCenterX(line), 99 + (line - 50 - this.listIndex << 3), graphics);
                     }
                  }
            }

            this.drawMaskFade(graphics);
         } catch (Exception e) {
            graphics.drawString((new StringBuffer()).append("Exception:").append(this.debugStep).toString(), 0, 0, 0);
         }
      }

   }

   /**
    * Advances the current screen by one frame: dealing, game rules, computer and network input,
    * picks, cursor slides and all menu input. Each screen returns as soon as its work is done. An
    * exception ends the call silently.
    */
   public final void update() {
      if (this.paused) {
         return;
      }

      try {
         if (this.state == 6) {
            // Dealing lays one cell per call in cellOrder and draws it straight into boardImage.
            if (this.dealtCount < 36) {
               int cell = this.cellOrder[this.dealtCount];
               this.board[cell / 6][cell % 6][1] = 1;
               Graphics graphics = Resources.boardImage.getGraphics();
               // A timed game first deals the faces for a 12-second preview, then deals the backs
               // over them.
               if (Resources.timeTrial != 0 && !this.hiding) {
                  graphics.drawImage(Resources.tileFaces[this.board[cell / 6][cell % 6][0] - 1], 10 + cell / 6 * 26, 10 + cell % 6 * 28, 0);
               } else {
                  graphics.drawImage(Resources.tileBacks[this.cellImageMap[cell]], 10 + cell / 6 * 26, 10 + cell % 6 * 28, 0);
               }

               ++this.dealtCount;
            }

            if (this.dealtCount == 36) {
               if (Resources.timeTrial == 0) {
                  // In network play the deal waits for the prompt choice. Row 0 creates
                  // MatchLink(true), row 1 MatchLink(false), row 2 returns to the main menu.
                  if (Resources.gameMode == 2 && this.session == null) {
                     if (this.cooldown != 0) {
                        --this.cooldown;
                        return;
                     }

                     if (this.fireHeld == 1) {
                        if (this.networkChoice == 2) {
                           this.setState((byte)2);
                           return;
                        }

                        this.session = new MatchLink(this.networkChoice == 0);
                        this.state = 0;
                        this.fireHeld = 0;
                        this.panelClosing[3] = true;
                        this.animTimers[3] = 10;
                        this.panelClosing[7] = false;
                        return;
                     }

                     return;
                  }

                  // Turn games start play as soon as the deal ends. The switch is direct, without
                  // a transition.
                  this.state = 0;
                  return;
               }

               // During the timed preview, updateTimer counts secondsLeft down from 12.
               this.updateTimer();
               if (this.secondsLeft < 1) {
                  // At first expiry the deal restarts in hiding mode, so backs cover the faces in
                  // the same spiral. The face states zeroed here are set back to 1 as each cell is
                  // dealt again.
                  if (!this.hiding) {
                     this.hiding = true;
                     this.dealtCount = 0;

                     for(this.scratchIndex = 0; this.scratchIndex < 36; ++this.scratchIndex) {
                        this.board[this.scratchIndex / 6][this.scratchIndex % 6][1] = 0;
                     }

                     return;
                  }

                  // At the end of the second deal, timed play starts with its clock cleared, so
                  // timing begins on the first play frame.
                  this.turnStartTime = -1L;
                  this.state = 7;
                  this.hiding = false;
                  this.secondsLeft = 0;
                  return;
               }
            }

            return;
         }

         if (this.state == 0) {
            if (this.inGameMenuOpen) {
               // With the menu open against the computer, the computer's clock is held by moving
               // turnStartTime so that the elapsed time stays at 12 - secondsLeft, below
               // updateTimer's threshold. On the local player's turn the clock keeps running.
               if (Resources.gameMode == 1) {
                  if (this.player1Turn == this.localIsPlayer1) {
                     this.updateTimer();
                  } else {
                     this.turnStartTime = System.currentTimeMillis() - (12 - this.secondsLeft) * 1000;
                  }
               }

               if (this.cooldown != 0) {
                  --this.cooldown;
                  return;
               }

               // Fire with no direction acts on the row. The row itself comes from the slider that
               // paint updates from yHeld.
               if (this.xHeld == 0 && this.yHeld == 0) {
                  if (this.fireHeld == 1 && !this.loading) {
                     this.fireHeld = 0;
                     if (this.inGameMenuChoice == 1) {
                        if (this.session != null) {
                           this.session.closed = true;
                           this.session.close();
                           this.session = null;
                        }

                        this.setState((byte)2);
                        this.panelClosing[7] = true;
                        this.animTimers[7] = 10;
                     } else {
                        this.inGameMenuOpen = false;
                     }

                     this.panelClosing[this.currentAnim] = true;
                     this.animTimers[this.currentAnim] = 10;
                  }

                  return;
               }

               this.inGameMenuChoice = (byte)(this.inGameMenuChoice++ % 2);
               this.cooldown = 6;
               return;
            }

            if (Resources.gameMode == 2) {
               ++this.linkTicks;
               // Play waits until the session reports connected; linkTicks keeps the status label
               // blinking meanwhile.
               if (!this.session.ready) {
                  return;
               }

               if (this.session.host) {
                  // localIsPlayer1 fixes which of the alternating turns belong to this device:
                  // true on the host, false on the joining side. The local player acts when
                  // player1Turn equals localIsPlayer1.
                  this.localIsPlayer1 = true;
                  if (!this.synced) {
                     // The host sends its 36 pair values, then its name padded to 8 bytes, and
                     // then reads the peer's name. The joiner mirrors this order (read board, read
                     // name, send name), so each read meets the other side's send.
                     byte[] boardBuf = new byte[36];

                     for(this.scratchIndex = 0; this.scratchIndex < 36; ++this.scratchIndex) {
                        boardBuf[this.scratchIndex] = this.board[this.scratchIndex / 6][this.scratchIndex % 6][0];
                     }

                     this.session.send(boardBuf);
                     byte[] nameBuf = "        ".getBytes();
                     byte[] nameBytes = this.playerName.getBytes();

                     for(this.scratchIndex = 0; this.scratchIndex < nameBytes.length; ++this.scratchIndex) {
                        nameBuf[this.scratchIndex] = nameBytes[this.scratchIndex];
                     }

                     this.session.send(nameBuf);
                     byte[] oppBuf = new byte[8];
                     this.session.receive(oppBuf);
                     this.opponentName = (new String(oppBuf)).trim();
                     this.synced = true;
                  }
               } else {
                  this.localIsPlayer1 = false;
                  if (!this.synced) {
                     byte[] boardBuf = new byte[36];
                     // The joiner takes the host's pair values in place of its own random deal, so
                     // both boards hold the same layout. The tile backs already drawn do not
                     // depend on the values.
                     this.session.receive(boardBuf);

                     for(int i = 0; i < 36; ++i) {
                        this.board[i / 6][i % 6][0] = boardBuf[i];
                     }

                     byte[] oppBuf = new byte[8];
                     this.session.receive(oppBuf);
                     this.opponentName = (new String(oppBuf)).trim();
                     byte[] nameBuf = "        ".getBytes();
                     byte[] nameBytes = this.playerName.getBytes();

                     for(this.scratchIndex = 0; this.scratchIndex < nameBytes.length; ++this.scratchIndex) {
                        nameBuf[this.scratchIndex] = nameBytes[this.scratchIndex];
                     }

                     this.session.send(nameBuf);
                     this.synced = true;
                  }
               }

               if (this.player1Turn == this.localIsPlayer1) {
                  // Sends only when the clock, the pick flag or the cursor pixel position changed
                  // since the last packet. savedSeconds and pickFlag start at -1 after each deal,
                  // so the first check always sends.
                  if (this.secondsLeft != this.savedSeconds || this.pickFlag == 1 || this.cursorX != this.lastSentX || this.cursorY != this.lastSentY) {
                     this.netMessage[0] = (byte)this.secondsLeft;
                     this.netMessage[1] = this.pickFlag;
                     // Example: column 2, sliding right (dxMove -1) at slideIndexX 3 gives 32 + 3
                     // + 128 = 163, sent as the byte -93.
                     this.netMessage[2] = (byte)((this.cursorCol << 4) + this.slideIndexX * (this.dxMove == 0 ? 0 : 1) + (this.dxMove < 0 ? 128 : 0));
                     this.netMessage[3] = (byte)((this.cursorRow << 4) + this.slideIndexY * (this.dyMove == 0 ? 0 : 1) + (this.dyMove < 0 ? 128 : 0));
                     this.savedSeconds = (byte)this.secondsLeft;
                     // pickFlag goes out as 1 once per pick and is cleared straight away, so the
                     // peer fires once for it.
                     this.pickFlag = 0;
                     this.session.send(this.netMessage);
                     this.lastSentX = this.cursorX;
                     this.lastSentY = this.cursorY;
                  }
               } else if (this.session.exchange(this.netMessage) == 1) {
                  this.secondsLeft = this.netMessage[0];
                  this.opponentFire = this.netMessage[1];
                  this.scratchIndex = (this.netMessage[2] & 127) % 16;
                  this.cursorX = ((this.netMessage[2] & 127) >> 4) * 26 + (this.scratchIndex > 0 ? this.slideStepsX[this.scratchIndex - 1] * (this.netMessage[2] > -1 ? -1 : 1) * 26 / 100 : 0);
                  this.scratchIndex = (this.netMessage[3] & 127) % 16;
                  this.cursorY = ((this.netMessage[3] & 127) >> 4) * 28 + (this.scratchIndex > 0 ? this.slideStepsY[this.scratchIndex - 1] * (this.netMessage[3] > -1 ? -1 : 1) * 28 / 100 : 0);
               }
            }

            // After 30 blink frames both cells are removed, and the scorer keeps the turn with a
            // fresh 12-second clock.
            if (this.matching) {
               if (this.frameCounter < 30) {
                  ++this.frameCounter;
               } else {
                  this.frameCounter = 0;
                  this.matching = false;
                  this.board[this.selectedIndices[0] / 6][this.selectedIndices[0] % 6][1] = 2;
                  this.board[this.selectedIndices[1] / 6][this.selectedIndices[1] % 6][1] = 2;
                  this.secondsLeft = 12;
                  this.turnStartTime = -1L;
                  if (this.player1Turn) {
                     ++this.player1Score;
                  } else {
                     ++this.player2Score;
                  }
               }
            }

            this.matchedCount = 0;

            for(this.scratchIndex = 0; this.scratchIndex < 36; ++this.scratchIndex) {
               if (this.board[this.scratchIndex / 6][this.scratchIndex % 6][1] == 2) {
                  ++this.matchedCount;
               }
            }

            // The clock is updated before the flip check, so it keeps counting during flips.
            this.updateTimer();
            if (this.flipping || this.hiding) {
               return;
            }

            // On timeout an unfinished pick counts as a mismatch, with -1 for each missing cell,
            // so only cells that were actually picked are turned back.
            if (this.secondsLeft < 1 && !this.turnSwitch) {
               this.secondsLeft = 0;
               if (this.selectCount == 1) {
                  this.selectedIndices[1] = -1;
                  this.selectCount = 2;
               } else if (this.selectCount == 0 && !this.matching) {
                  this.selectedIndices[0] = -1;
                  this.selectedIndices[1] = -1;
                  this.selectCount = 2;
               }

               this.dxMove = 0;
               this.dyMove = 0;
            } else if (this.selectCount == 0) {
               this.animIndex = -1;
               if (this.turnSwitch) {
                  this.cursorX = 0;
                  this.cursorY = 0;
                  this.player1Turn = !this.player1Turn;
                  this.turnSwitch = false;
                  this.secondsLeft = 12;
                  this.turnStartTime = -1L;
                  this.xHeld = 0;
                  this.yHeld = 0;
                  this.fireHeld = 0;
                  this.opponentX = 0;
                  this.opponentY = 0;
                  this.opponentFire = 0;
                  this.cursorCol = 0;
                  this.cursorRow = 0;
                  this.animCounter = 0;
               }
            }

            // With two picks, equal values start the match blink and erase both cells from
            // boardImage by repainting the background through 26 x 28 clips. Any other pair runs
            // the mismatch countdown described at selectCount.
            if (this.selectCount > 1) {
               if (this.selectedIndices[0] != -1 && this.selectedIndices[1] != -1 && this.board[this.selectedIndices[0] / 6][this.selectedIndices[0] % 6][0] == this.board[this.selectedIndices[1] / 6][this.selectedIndices[1] % 6][0]) {
                  this.matching = true;
                  this.selectCount = 0;
                  this.starFrame = 0;
                  Graphics g = Resources.boardImage.getGraphics();
                  g.setClip(10 + this.selectedIndices[0] / 6 * 26, 10 + this.selectedIndices[0] % 6 * 28, 26, 28);
                  g.drawImage(Resources.boardBackground, 0, 0, 0);
                  g.setClip(10 + this.selectedIndices[1] / 6 * 26, 10 + this.selectedIndices[1] % 6 * 28, 26, 28);
                  g.drawImage(Resources.boardBackground, 0, 0, 0);
               } else {
                  ++this.selectCount;
                  if (this.animIndex == -1) {
                     this.animIndex = 0;
                  }

                  if (this.selectCount > 40) {
                     this.flipping = true;
                     this.coverAfterFlip = true;
                     this.selectedCell = this.selectedIndices[this.selectCount - 41];
                     if (this.selectCount == 42) {
                        this.selectCount = 0;
                        this.turnSwitch = true;
                        this.turnStartTime = -1L;
                     }
                  }
               }
            }

            // With all 36 cells removed, the game switches to results and copies string 39, 40 or
            // 41 as the result text, for the local player ahead, behind or level.
            if (this.matchedCount == 36) {
               this.setState((byte)1);
               if (Resources.gameMode != 3) {
                  if (Resources.gameMode == 1) {
                     if (this.player1Score > this.player2Score) {
                        this.scratchY = 39;
                        this.confetti = true;
                     } else if (this.player1Score < this.player2Score) {
                        this.scratchY = 40;
                     } else {
                        this.scratchY = 41;
                     }
                  } else if (Resources.gameMode == 2) {
                     // player1Score always counts the first mover's matches and player2Score the
                     // second's. On the joining side (localIsPlayer1 false) the own score is
                     // player2Score, so the comparison is reversed.
                     if (this.player1Score > this.player2Score && this.localIsPlayer1 || this.player1Score < this.player2Score && !this.localIsPlayer1) {
                        this.scratchY = 39;
                        this.confetti = true;
                     } else if (this.player1Score < this.player2Score && this.localIsPlayer1 || this.player1Score > this.player2Score && !this.localIsPlayer1) {
                        this.scratchY = 40;
                     } else {
                        this.scratchY = 41;
                     }
                  }

                  // Each result glyph starts at y -20 with a speed equal to its position, so the
                  // glyphs land one after another.
                  this.resultGlyphs = new byte[Resources.stringOffsets[this.scratchY + 1] - Resources.stringOffsets[this.scratchY]];
                  this.resultMotion = new int[this.resultGlyphs.length][2];
                  int slot = 0;

                  for(this.scratchIndex = Resources.stringOffsets[this.scratchY]; this.scratchIndex < Resources.stringOffsets[this.scratchY + 1]; ++this.scratchIndex) {
                     this.resultGlyphs[slot] = Resources.stringChars[this.scratchIndex];
                     this.resultMotion[slot][0] = -20;
                     this.resultMotion[slot][1] = slot;
                     ++slot;
                  }

                  this.resultShown = true;
               }

               return;
            }

            // Computer's turn in mode 1, steered only while no turn change or match is pending.
            if (Resources.gameMode == 1 && this.player1Turn != this.localIsPlayer1 && !this.turnSwitch && !this.matching) {
               pickCell: {
                  // A new target is chosen when none is held and a pick is still due. It is a
                  // remembered cell whose partner is also remembered, or else a random face-down
                  // cell the computer does not remember.
                  if (this.aimCell == -1 && this.selectCount < 2) {
                     this.aimValue = this.findMatchableValue();
                     if (this.aimValue == -1) {
                        this.aimCell = (byte)Math.abs(Resources.random.nextInt() % 36);

                        while(true) {
                           if (this.board[this.aimCell / 6][this.aimCell % 6][1] == 1 && this.board[this.aimCell / 6][this.aimCell % 6][2] <= 0) {
                              break pickCell;
                           }

                           this.aimCell = (byte)Math.abs(Resources.random.nextInt() % 36);
                        }
                     }

                     // The first face-down remembered cell holding aimValue becomes the target.
                     // Its partner may already be face up from the first pick.
                     for(byte cell = 0; cell < 36; ++cell) {
                        if (this.board[cell / 6][cell % 6][1] == 1 && this.board[cell / 6][cell % 6][2] > 0 && this.board[cell / 6][cell % 6][0] == this.aimValue) {
                           this.aimCell = cell;
                           break;
                        }
                     }
                  }
               }

               // Steering gives one step for each settled cursor position: column first, then row,
               // then fire on arrival. opponentY -1 moves down, because it becomes dyMove -1.
               if (this.dyMove == 0 && this.dxMove == 0) {
                  // Columns are compared first.
                  if (this.aimCell / 6 > this.cursorCol) {
                     this.opponentX = 1;
                  } else if (this.aimCell / 6 < this.cursorCol) {
                     this.opponentX = -1;
                  } else {
                     this.opponentX = 0;
                     if (this.aimCell % 6 > this.cursorRow) {
                        this.opponentY = -1;
                     } else if (this.aimCell % 6 < this.cursorRow) {
                        this.opponentY = 1;
                     } else {
                        this.opponentY = 0;
                        this.opponentFire = 1;
                        this.aimCell = -1;
                     }
                  }
               } else {
                  // While a slide runs the opponent inputs stay zero, so no extra step is queued.
                  this.opponentX = 0;
                  this.opponentY = 0;
                  this.opponentFire = 0;
               }
            } else if (Resources.gameMode == 2 && this.player1Turn != this.localIsPlayer1 && !this.turnSwitch && !this.matching && this.selectCount < 2 && this.aimCell != -1) {
               if (this.dyMove == 0 && this.dxMove == 0) {
                  if (this.aimCell / 6 > this.cursorCol) {
                     this.opponentX = 1;
                  } else if (this.aimCell / 6 < this.cursorCol) {
                     this.opponentX = -1;
                  } else {
                     this.opponentX = 0;
                     if (this.aimCell % 6 > this.cursorRow) {
                        this.opponentY = -1;
                     } else if (this.aimCell % 6 < this.cursorRow) {
                        this.opponentY = 1;
                     } else {
                        this.opponentY = 0;
                        this.opponentFire = 1;
                        this.aimCell = -1;
                     }
                  }
               } else {
                  this.opponentX = 0;
                  this.opponentY = 0;
                  this.opponentFire = 0;
               }
            }

            // There is one input source per frame: local keys on the local player's turn and the
            // opponent fields otherwise.
            if (this.player1Turn == this.localIsPlayer1) {
               this.queuedX = this.xHeld;
               this.queuedY = this.yHeld;
               this.queuedFire = this.fireHeld;
            } else {
               this.queuedX = this.opponentX;
               this.queuedY = this.opponentY;
               this.queuedFire = this.opponentFire;
            }

            // A pick needs fire with the cursor at rest on a face-down cell, fewer than two picks,
            // a running clock and no match blinking.
            if (this.queuedFire == 1 && this.dyMove == 0 && this.dxMove == 0 && this.board[this.cursorCol][this.cursorRow][1] == 1 && this.selectCount < 2 && this.turnStartTime != -1L && !this.matching) {
               this.selectedCell = this.selectedIndices[this.selectCount] = (byte)(this.cursorCol * 6 + this.cursorRow);
               this.flipping = true;
               this.coverAfterFlip = false;
               ++this.selectCount;
               // The picked cell's memory count is set, then every count, this one included, drops
               // by one. So a cell stays remembered for aiMemory - 1 further picks, the
               // number the main menu shows.
               this.board[this.cursorCol][this.cursorRow][2] = Resources.aiMemory;
               // Only a local pick sets pickFlag, so a pick replayed from a packet is not sent
               // back.
               if (Resources.gameMode == 2 && this.player1Turn == this.localIsPlayer1 && !this.turnSwitch) {
                  this.pickFlag = 1;
               }

               for(int i = 0; i < 36; ++i) {
                  if (this.board[i / 6][i % 6][2] > 0) {
                     --this.board[i / 6][i % 6][2];
                  }
               }
            }

            // The cursor moves only when no mismatch is on show. A slide ends when the pixel
            // position reaches the neighbouring cell, and a new step can then start from the
            // queued input.
            if (this.animIndex == -1) {
               if (this.dyMove != 0 && this.cursorY != (this.cursorRow - this.dyMove) * 28) {
                  // Each frame first returns to the starting cell's edge, then moves by the share
                  // slideStepsY[slideIndexY] of 28 px.
                  this.cursorY -= (this.dyMove < 0 ? this.cursorY % 28 : -(28 - this.cursorY % 28) % 28) + this.slideStepsY[this.slideIndexY] * 28 / 100 * this.dyMove;
                  ++this.slideIndexY;
                  if (this.slideIndexY > this.slideStepsY.length) {
                     this.slideIndexY = 0;
                  }
               } else {
                  this.slideIndexY = 0;
                  this.dyMove = 0;
                  this.cursorRow = (byte)(this.cursorY / 28);
                  // A new row move starts only from rest and only if it stays inside rows 0..5. UP
                  // (yHeld 1) lowers cursorY.
                  if (this.cursorRow - this.queuedY >= 0 && this.cursorRow - this.queuedY <= 5) {
                     this.dyMove = this.queuedY;
                  }
               }

               // Columns follow the same rule with 26 px cells. RIGHT (xHeld 1) becomes dxMove
               // -1, which raises cursorX.
               if (this.dxMove != 0 && this.cursorX != (this.cursorCol - this.dxMove) * 26) {
                  this.cursorX -= (this.dxMove < 0 ? this.cursorX % 26 : -(26 - this.cursorX % 26) % 26) + this.slideStepsX[this.slideIndexX] * 26 / 100 * this.dxMove;
                  ++this.slideIndexX;
                  if (this.slideIndexX > this.slideStepsX.length) {
                     this.slideIndexX = 0;
                  }

                  // update returns here during a column slide; the final return is reached only at
                  // rest.
                  return;
               }

               this.slideIndexX = 0;
               this.dxMove = 0;
               this.cursorCol = (byte)(this.cursorX / 26);
               if (this.cursorCol + this.queuedX >= 0 && this.cursorCol + this.queuedX <= 5) {
                  this.dxMove = (byte)(-this.queuedX);
               }
            }

            return;
         }

         if (this.state != 7) {
            // Main menu input. Fire acts only when the highlight rests, and row 2 responds to left
            // and right instead of fire.
            if (this.state == 2) {
               if (this.cooldown != 0) {
                  --this.cooldown;
                  return;
               }

               if (this.exitConfirmOpen) {
                  if (this.fireHeld == 1) {
                     if (this.menuRow[3] == 0) {
                        Pairs.exitGame();
                     } else {
                        this.exitConfirmOpen = false;
                        this.fireHeld = 0;
                        this.panelClosing[2] = true;
                        this.animTimers[2] = 10;
                     }
                  }
               } else if (this.fireHeld == 1 && !this.loading && this.menuScroll[0] == 0) {
                  // Row 0 starts a timed game in mode 3 (timeTrial 1, with the timed result panel
                  // reset) or a turn game otherwise. Both go through the deal in state 6.
                  if (this.menuRow[0] == 0) {
                     if (Resources.gameMode == 3) {
                        Resources.timeTrial = 1;
                        this.panelClosing[14] = false;
                        this.animTimers[14] = 0;
                     } else {
                        Resources.timeTrial = 0;
                     }

                     this.setState((byte)6);
                     if (Resources.gameMode != 2) {
                        // Must follow setState(6), which resets localIsPlayer1 to false. Outside
                        // network play the player is the first mover.
                        this.localIsPlayer1 = true;
                     } else {
                        if (this.networkChoice == 2) {
                           this.networkChoice = 0;
                        }

                        this.menuOffset[2] = this.networkChoice << 3;
                     }
                  } else if (this.menuRow[0] == 7) {
                     // The exit prompt opens with row 1 preselected (menuOffset 8), and cooldown 3
                     // keeps the same press from answering it.
                     this.cooldown = 3;
                     this.exitConfirmOpen = true;
                     this.menuOffset[3] = 8;
                     this.fireHeld = 0;
                     this.panelClosing[2] = false;
                  } else if (this.menuRow[0] == 1) {
                     this.cooldown = 6;
                     // Modes cycle 1, 2, 3, skipping 2 when networkAvailable is false.
                     ++Resources.gameMode;
                     if (!Resources.networkAvailable && Resources.gameMode == 2) {
                        ++Resources.gameMode;
                     }

                     if (Resources.gameMode > Resources.modeLabels.length) {
                        Resources.gameMode = 1;
                     }
                  } else if (this.menuRow[0] == 3) {
                     this.setState((byte)5);
                  } else if (this.menuRow[0] == 6) {
                     this.setState((byte)10);
                  } else if (this.menuRow[0] == -7) {
                     if (Resources.adImage != null) {
                        this.setState((byte)13);
                     } else {
                        this.connectionFailed = false;
                        this.setState((byte)9);
                     }
                  } else if (this.menuRow[0] == 4) {
                     // Options open with row 0 highlighted.
                     this.menuOffset[1] = 0;
                     this.menuRow[1] = 0;
                     this.setState((byte)8);
                  } else if (this.menuRow[0] == 5) {
                     // The text list opens at its top.
                     this.listIndex = 0;
                     this.setState((byte)14);
                  }
               }

               if (this.menuRow[0] == 2 && this.xHeld != 0) {
                  // The stored value stays within 3..37 (shown as 2..36) and wraps at both ends.
                  Resources.aiMemory += this.xHeld;
                  this.cooldown = 3;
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

            // Options input. While the reset prompt is open it takes over.
            if (this.state == 8) {
               if (this.cooldown != 0) {
                  --this.cooldown;
                  return;
               }

               if (this.resetChoice != -1) {
                  if (this.fireHeld == 1 && !this.loading) {
                     if (this.menuRow[2] == 0) {
                        // Row 0 of the reset prompt restores the built-in table. Either row closes
                        // the prompt.
                        this.initHighScores();
                     }

                     this.resetChoice = -1;
                     this.fireHeld = 0;
                     this.panelClosing[5] = true;
                     this.animTimers[5] = 10;
                     this.resetChoice = -1;
                  }
               } else if (this.fireHeld == 1 && !this.loading && this.menuScroll[1] == 0) {
                  if (this.menuRow[1] == 0) {
                     // The music toggle frees the player when switched off and starts the menu
                     // tune when switched on.
                     Resources.musicOn = !Resources.musicOn;
                     this.cooldown = 6;
                     if (!Resources.musicOn) {
                        this.midiPlayer.deallocate();
                     } else {
                        this.playMidi("1.mid");
                     }
                  } else if (this.menuRow[1] == 2) {
                     this.cooldown = 6;
                     // The language cycles with wrap-around, and texts reload, which also resizes
                     // every panel.
                     if (++Resources.language == Resources.languages.length) {
                        Resources.language = 0;
                     }

                     this.loadTexts();
                  } else if (this.menuRow[1] == 5) {
                     this.setState((byte)2);
                  } else if (this.menuRow[1] == 3) {
                     // Name editing starts with the dot field sized to the current name.
                     this.nameSuffix = "........".substring(this.playerName.length());
                     this.placeLetterCursor();
                     this.setState((byte)12);
                  } else if (this.menuRow[1] == 4) {
                     this.resetChoice = 1;
                     this.menuOffset[2] = this.resetChoice << 3;
                     this.cooldown = 3;
                     this.fireHeld = 0;
                     this.panelClosing[5] = false;
                  }
               }

               // Volume moves 5 per step within 0 to 100. For example, 95 rises to 100, and a
               // further right press is refused.
               if (this.menuRow[1] == 1 && this.xHeld != 0 && Resources.volume + this.xHeld * 5 >= 0 && Resources.volume + this.xHeld * 5 <= 100) {
                  Resources.volume += this.xHeld * 5;
                  this.cooldown = 3;
                  this.volumeControl.setLevel(Resources.volume);
                  return;
               }

               return;
            }

            // Result screen. After 50 frames the finishing time turns into 5 points per frame,
            // then each mismatch into 10, one unit per frame. Fire then moves on.
            if (this.state == 1) {
               boolean shouldShowMenu = false;
               if (this.timer > 50) {
                  if (this.savedSeconds > 0) {
                     --this.savedSeconds;
                     this.score += 5;
                  } else if (this.missCount > 0) {
                     --this.missCount;
                     this.score += 10;
                  } else if (this.fireHeld == 1) {
                     if (Resources.timeTrial == 1) {
                        // The new score goes above the first table row whose score is higher
                        // (lower is better). Example: 1150 against 1000, 1100 and 1200 stops at
                        // row 2. If no row is beaten, the table is shown directly.
                        for(int entry = 0; entry < this.highScores.length; ++entry) {
                           if (this.score < Integer.parseInt(this.highScores[entry][1])) {
                              shouldShowMenu = true;
                              this.listIndex = entry;
                              entry = this.highScores.length;
                           }
                        }

                        if (shouldShowMenu) {
                           this.setState((byte)4);
                        } else {
                           this.setState((byte)5);
                        }
                     } else {
                        this.setState((byte)2);
                     }
                  }
               }

               ++this.timer;
               return;
            }

            if (this.state == 5) {
               // Fire returns from the table to the main menu.
               if (this.fireHeld == 1 && !this.loading) {
                  this.setState((byte)2);
                  return;
               }

               return;
            }

            if (this.state == 10) {
               // Fire returns from the title page to the main menu.
               if (this.fireHeld == 1 && !this.loading) {
                  this.setState((byte)2);
                  return;
               }

               return;
            }

            if (this.state == 11) {
               // Start-up steps run only between transitions. Each setState(11) replays screen 11,
               // and drawMaskFade moves initStep on at its midpoint.
               if (!this.loading) {
                  if (this.initStep == 0) {
                     this.setState((byte)11);
                  } else if (this.initStep == 1 && this.timer == 30) {
                     this.setState((byte)11);
                  } else if (this.initStep == 2 && this.timer == 30) {
                     // Step 2 loads the logo and the menu background before the loading step draws
                     // them.
                     Resources.logo = Image.createImage("/e.png");
                     Resources.menuBackground = Image.createImage("/a.png");
                     this.setState((byte)11);
                  } else if (this.initStep == 3) {
                     // Step 3 loads one asset group on each of timer values 1 to 11 (timer 0 loads
                     // nothing), then waits until 40.
                     if (this.timer < 12) {
                        this.loadImages();
                     }

                     if (this.timer == 40) {
                        this.setState((byte)11);
                     }
                  } else if (this.initStep == 4) {
                     // Language step: any direction cycles the languages with wrap-around and
                     // reloads the texts. Fire moves on to the music prompt, with its row preset
                     // from the saved setting.
                     if (this.cooldown != 0) {
                        --this.cooldown;
                     } else {
                        if (this.xHeld != 0 || this.yHeld != 0) {
                           this.cooldown = 6;
                           if (this.xHeld != 0) {
                              Resources.language += this.xHeld;
                           } else if (this.yHeld != 0) {
                              Resources.language += this.yHeld;
                           }

                           if (Resources.language < 0) {
                              Resources.language = (byte)(Resources.languages.length - 1);
                           }

                           if (Resources.language == Resources.languages.length) {
                              Resources.language = 0;
                           }

                           this.loadTexts();
                        }

                        if (this.fireHeld == 1) {
                           this.nameSuffix = "........".substring(this.playerName.length());
                           this.menuOffset[2] = Resources.musicOn ? 0 : 8;
                           this.placeLetterCursor();
                           this.setState((byte)11);
                        }
                     }
                  } else if (this.initStep == 5) {
                     if (this.cooldown != 0) {
                        --this.cooldown;
                     } else {
                        // The highlighted row sets music live, row 0 on and row 1 off. Fire goes
                        // to name entry only for the default name.
                        Resources.musicOn = this.menuRow[2] == 0;
                        if (this.fireHeld == 1) {
                           if ("PLAYER1".equals(this.playerName)) {
                              this.setState((byte)11);
                           } else {
                              this.setState((byte)2);
                           }
                        }
                     }
                  } else if (this.initStep == 6) {
                     this.handleNameInput();
                  }

                  ++this.timer;
               }

               return;
            }

            if (this.state == 9) {
               // The picture is fetched once and kept in Resources.adImage. The request names
               // the current language file and the 176 x 220 screen, and it blocks this update. Any
               // error sets connectionFailed, and the failure label stays until fire.
               if (Resources.adImage == null && !this.loading && !this.connectionFailed) {
                  StreamConnection connection = null;
                  InputStream input = null;

                  try {
                     connection = (StreamConnection)Connector.open((new StringBuffer()).append("http://pairs.example/pairs_adv.php?l=").append(Resources.languages[Resources.language]).append("&r=").append(176).append("x").append(220).toString());
                     input = connection.openInputStream();
                     Resources.adImage = Image.createImage(input);
                     this.setState((byte)13);
                  } catch (Exception e) {
                     this.connectionFailed = true;
                  } finally {
                     if (input != null) {
                        try {
                           input.close();
                        } catch (Exception e) {
                        }
                     }

                     if (connection != null) {
                        try {
                           connection.close();
                        } catch (Exception e) {
                           this.connectionFailed = true;
                        }
                     }

                  }
               }

               // Fire leaves the download screen at any time, including after a failure.
               if (this.fireHeld == 1 && !this.loading) {
                  this.setState((byte)2);
                  return;
               }

               return;
            }

            if (this.state == 13) {
               if (this.fireHeld == 1 && !this.loading) {
                  this.setState((byte)2);
                  return;
               }

               return;
            }

            if (this.state == 14) {
               // Up and down scroll one line per two calls (cooldown 1). The index is clamped to 0
               // through stringOffsets.length - 62.
               if (this.cooldown != 0) {
                  --this.cooldown;
                  return;
               }

               if (this.fireHeld == 1 && !this.loading) {
                  this.setState((byte)2);
               }

               if (this.yHeld != 0) {
                  this.listIndex -= this.yHeld;
                  this.cooldown = 1;
               }

               if (this.listIndex < 0) {
                  this.listIndex = 0;
               }

               if (this.listIndex + 50 > Resources.stringOffsets.length - 12) {
                  this.listIndex = Resources.stringOffsets.length - 12 - 50;
                  return;
               }

               return;
            }

            if (this.state == 4) {
               // High-score entry uses the same key layout as handleNameInput but edits
               // enteredName, and confirming stores the row.
               if (this.cooldown != 0) {
                  --this.cooldown;
                  return;
               }

               if (this.fireHeld == 1) {
                  byte[] btn = new byte[]{(byte)((this.cursorRow << 3) + this.cursorCol)};
                  if (btn[0] > 31) {
                     // Moves the entries from listIndex one place down; the last entry drops off.
                     for(int i = this.highScores.length - 1; i > this.listIndex; --i) {
                        this.highScores[i][0] = this.highScores[i - 1][0];
                        this.highScores[i][1] = this.highScores[i - 1][1];
                     }

                     // The name is padded with spaces to 8 characters so the table columns line
                     // up.
                     this.highScores[this.listIndex][0] = (new StringBuffer()).append(this.enteredName).append("        ".substring(this.enteredName.length())).toString();
                     this.highScores[this.listIndex][1] = this.scoreText;
                     this.setState((byte)5);
                     return;
                  }

                  if (btn[0] == 31) {
                     if (this.enteredName.length() > 0) {
                        this.enteredName = this.enteredName.substring(0, this.enteredName.length() - 1);
                        this.nameSuffix = (new StringBuffer()).append(this.nameSuffix).append(".").toString();
                        this.cooldown = 6;
                        return;
                     }

                     return;
                  }

                  if (this.enteredName.length() < 8) {
                     if (btn[0] == 29) {
                        this.enteredName = (new StringBuffer()).append(this.enteredName).append("!").toString();
                     } else if (btn[0] == 28) {
                        this.enteredName = (new StringBuffer()).append(this.enteredName).append("$").toString();
                     } else if (btn[0] == 27) {
                        this.enteredName = (new StringBuffer()).append(this.enteredName).append("-").toString();
                     } else if (btn[0] == 26) {
                        this.enteredName = (new StringBuffer()).append(this.enteredName).append("+").toString();
                     } else if (btn[0] == 30) {
                        this.enteredName = (new StringBuffer()).append(this.enteredName).append("*").toString();
                     } else {
                        btn[0] += 65;
                        this.enteredName = (new StringBuffer()).append(this.enteredName).append(new String(btn)).toString();
                     }

                     this.nameSuffix = this.nameSuffix.substring(0, this.nameSuffix.length() - 1);
                     this.cooldown = 6;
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

         // timed single-player mode
         if (this.inGameMenuOpen) {
            // The in-game menu works as in turn play, but the clock is not held: elapsed time is
            // recomputed from turnStartTime, so time spent in the menu counts.
            if (this.cooldown != 0) {
               --this.cooldown;
               return;
            }

            if (this.xHeld == 0 && this.yHeld == 0) {
               if (this.fireHeld == 1 && !this.loading) {
                  this.fireHeld = 0;
                  if (this.inGameMenuChoice == 1) {
                     this.setState((byte)2);
                  } else {
                     this.inGameMenuOpen = false;
                  }

                  this.panelClosing[this.currentAnim] = true;
                  this.animTimers[this.currentAnim] = 10;
               }

               return;
            }

            this.inGameMenuChoice = (byte)(this.inGameMenuChoice++ % 2);
            this.cooldown = 6;
            return;
         }

         // Same match handling as in play, except the clock keeps running and only player1Score
         // changes.
         if (this.matching) {
            if (this.frameCounter < 30) {
               ++this.frameCounter;
            } else {
               this.frameCounter = 0;
               this.matching = false;
               this.board[this.selectedIndices[0] / 6][this.selectedIndices[0] % 6][1] = 2;
               this.board[this.selectedIndices[1] / 6][this.selectedIndices[1] % 6][1] = 2;
               ++this.player1Score;
            }
         }

         this.matchedCount = 0;

         for(this.scratchIndex = 0; this.scratchIndex < 36; ++this.scratchIndex) {
            if (this.board[this.scratchIndex / 6][this.scratchIndex % 6][1] == 2) {
               ++this.matchedCount;
            }
         }

         if (this.turnStartTime == -1L) {
            this.turnStartTime = System.currentTimeMillis();
         }

         // secondsLeft holds whole seconds elapsed here. Example: 75 400 ms gives 75.
         this.secondsLeft = (int)((System.currentTimeMillis() - this.turnStartTime) / 1000L);
         if (this.flipping || this.hiding) {
            return;
         }

         if (this.selectCount == 0) {
            this.animIndex = -1;
         }

         if (this.selectCount > 1) {
            if (this.selectedIndices[0] != -1 && this.selectedIndices[1] != -1 && this.board[this.selectedIndices[0] / 6][this.selectedIndices[0] % 6][0] == this.board[this.selectedIndices[1] / 6][this.selectedIndices[1] % 6][0]) {
               this.matching = true;
               this.selectCount = 0;
               this.starFrame = 0;
               Graphics g = Resources.boardImage.getGraphics();
               g.setClip(10 + this.selectedIndices[0] / 6 * 26, 10 + this.selectedIndices[0] % 6 * 28, 26, 28);
               g.drawImage(Resources.boardBackground, 0, 0, 0);
               g.setClip(10 + this.selectedIndices[1] / 6 * 26, 10 + this.selectedIndices[1] % 6 * 28, 26, 28);
               g.drawImage(Resources.boardBackground, 0, 0, 0);
            } else {
               ++this.selectCount;
               if (this.animIndex == -1) {
                  this.animIndex = 0;
               }

               if (this.selectCount > 40) {
                  this.flipping = true;
                  this.coverAfterFlip = true;
                  this.selectedCell = this.selectedIndices[this.selectCount - 41];
                  if (this.selectCount == 42) {
                     this.selectCount = 0;
                     // In timed play player2Score counts mismatched pairs, not an opponent's
                     // matches.
                     ++this.player2Score;
                     this.animCounter = 0;
                  }
               }
            }
         }

         if (this.matchedCount != 36) {
            this.queuedX = this.xHeld;
            this.queuedY = this.yHeld;
            this.queuedFire = this.fireHeld;
            // Pick rules are the same as in turn play. turnStartTime was set just above, so it is
            // never -1 here.
            if (this.queuedFire == 1 && this.dyMove == 0 && this.dxMove == 0 && this.board[this.cursorCol][this.cursorRow][1] == 1 && this.selectCount < 2 && this.turnStartTime != -1L && !this.matching) {
               this.selectedCell = this.selectedIndices[this.selectCount] = (byte)(this.cursorCol * 6 + this.cursorRow);
               this.flipping = true;
               this.coverAfterFlip = false;
               ++this.selectCount;
               this.board[this.cursorCol][this.cursorRow][2] = Resources.aiMemory;

               for(int i = 0; i < 36; ++i) {
                  if (this.board[i / 6][i % 6][2] > 0) {
                     --this.board[i / 6][i % 6][2];
                  }
               }
            }

            if (this.animIndex == -1) {
               if (this.dyMove != 0 && this.cursorY != (this.cursorRow - this.dyMove) * 28) {
                  this.cursorY -= (this.dyMove < 0 ? this.cursorY % 28 : -(28 - this.cursorY % 28) % 28) + this.slideStepsY[this.slideIndexY] * 28 / 100 * this.dyMove;
                  ++this.slideIndexY;
                  if (this.slideIndexY > this.slideStepsY.length) {
                     this.slideIndexY = 0;
                  }
               } else {
                  this.slideIndexY = 0;
                  this.dyMove = 0;
                  this.cursorRow = (byte)(this.cursorY / 28);
                  if (this.cursorRow - this.queuedY >= 0 && this.cursorRow - this.queuedY <= 5) {
                     this.dyMove = this.queuedY;
                  }
               }

               if (this.dxMove != 0 && this.cursorX != (this.cursorCol - this.dxMove) * 26) {
                  this.cursorX -= (this.dxMove < 0 ? this.cursorX % 26 : -(26 - this.cursorX % 26) % 26) + this.slideStepsX[this.slideIndexX] * 26 / 100 * this.dxMove;
                  ++this.slideIndexX;
                  if (this.slideIndexX > this.slideStepsX.length) {
                     this.slideIndexX = 0;
                  }

                  return;
               }

               this.slideIndexX = 0;
               this.dxMove = 0;
               this.cursorCol = (byte)(this.cursorX / 26);
               if (this.cursorCol + this.queuedX >= 0 && this.cursorCol + this.queuedX <= 5) {
                  this.dxMove = (byte)(-this.queuedX);
               }
            }

            return;
         }

         // Board cleared: the finishing time and the mismatch count are kept for the result
         // screen's scoring.
         this.savedSeconds = this.secondsLeft;
         this.missCount = this.player2Score;
         this.setState((byte)1);
      } catch (Exception e) {
      }

   }

   /**
    * Applies one fire press on the name picker to playerName. Confirm returns to options when
    * editing from options (state 12) and goes to the main menu otherwise, which from start-up also
    * starts the tune. Delete removes the last character, and any other key appends while the name
    * is under 8 characters. Holding fire repeats every 7 calls, because fire is not cleared after
    * an edit.
    */
   private void handleNameInput() {
      if (this.cooldown != 0) {
         --this.cooldown;
      } else if (this.fireHeld == 1 && !this.loading) {
         // The key index is row * 8 + column, and letters are made by adding 65, so key 0 gives
         // 'A' and key 25 gives 'Z'.
         byte[] letter = new byte[]{(byte)((this.cursorRow << 3) + this.cursorCol)};
         if (letter[0] > 31) {
            if (this.state == 12) {
               this.setState((byte)8);
            } else {
               this.setState((byte)2);
            }

         } else if (letter[0] == 31) {
            if (this.playerName.length() > 0) {
               this.playerName = this.playerName.substring(0, this.playerName.length() - 1);
               this.nameSuffix = (new StringBuffer()).append(this.nameSuffix).append(".").toString();
               this.cooldown = 6;
            }

         } else {
            if (this.playerName.length() < 8) {
               if (letter[0] == 29) {
                  this.playerName = (new StringBuffer()).append(this.playerName).append("!").toString();
               } else if (letter[0] == 28) {
                  this.playerName = (new StringBuffer()).append(this.playerName).append("$").toString();
               } else if (letter[0] == 27) {
                  this.playerName = (new StringBuffer()).append(this.playerName).append("-").toString();
               } else if (letter[0] == 26) {
                  this.playerName = (new StringBuffer()).append(this.playerName).append("+").toString();
               } else if (letter[0] == 30) {
                  this.playerName = (new StringBuffer()).append(this.playerName).append("*").toString();
               } else {
                  letter[0] += 65;
                  this.playerName = (new StringBuffer()).append(this.playerName).append(new String(letter)).toString();
               }

               this.nameSuffix = this.nameSuffix.substring(0, this.nameSuffix.length() - 1);
               this.cooldown = 6;
            }

         }
      }
   }

   /**
    * Counts secondsLeft down by one once more than 13 - secondsLeft seconds have passed since
    * turnStartTime, at most one step per call. Example: 12 becomes 11 just after 1 s and 10 just
    * after 2 s. On the remote player's turn in network play only the start time is set, since the
    * packet carries that clock.
    */
   private void updateTimer() {
      if (this.turnStartTime == -1L) {
         this.turnStartTime = System.currentTimeMillis();
      }

      if (System.currentTimeMillis() - this.turnStartTime > (13 - this.secondsLeft) * 1000 && (this.player1Turn == this.localIsPlayer1 || Resources.gameMode == 1)) {
         --this.secondsLeft;
      }

   }

   /**
    * Returns the pair value of the first unremoved cell whose unremoved partner is also remembered
    * (both memory counts above 0), or -1. Face-up cells count, so after a first pick whose partner
    * is remembered this finds that pair.
    */
   private byte findMatchableValue() {
      for(byte a = 0; a < 36; ++a) {
         if (this.board[a / 6][a % 6][1] < 2 && this.board[a / 6][a % 6][2] > 0) {
            for(byte b = 0; b < 36; ++b) {
               if (this.board[b / 6][b % 6][1] < 2 && this.board[b / 6][b % 6][2] > 0 && this.board[b / 6][b % 6][0] == this.board[a / 6][a % 6][0] && a != b) {
                  return this.board[a / 6][a % 6][0];
               }
            }
         }
      }

      return -1;
   }

   /**
    * Changes screens. The result screen (1) takes effect at once, with no transition and no input
    * clearing. Every other target is queued in pendingState for drawMaskFade after its setup:
    * music, game reset and deal, picker cursor, score text or the table image. For queued targets,
    * held and queued inputs are cleared, so the press that caused the change does not reach the
    * new screen.
    */
   private void setState(byte newState) {
      System.gc();
      if (newState == 2) {
         // The logo image is dropped once the menu is reached.
         Resources.logo = null;
         this.animTimers[0] = 0;
         // The menu tune starts only when leaving start-up; other returns to the menu keep the
         // current tune.
         if (this.state == 11 && Resources.musicOn) {
            this.playMidi("1.mid");
         }
      } else {
         if (newState == 1) {
            this.timer = 0;
            this.state = newState;
            if (this.session != null) {
               this.session.closed = true;
               this.session.close();
               this.session = null;
            }

            this.panelClosing[13] = false;
            return;
         }

         if (newState == 6) {
            this.player1Score = 0;
            this.player2Score = 0;
            this.loading = false;
            this.hiding = false;
            this.flipping = false;
            this.matching = false;
            this.flipStep = 0;
            this.linkTicks = 0;
            this.selectedCell = 0;
            this.coverAfterFlip = true;
            this.player1Turn = true;
            this.localIsPlayer1 = false;
            this.synced = false;
            this.turnSwitch = false;
            this.turnStartTime = -1L;
            this.secondsLeft = 12;
            this.savedSeconds = -1;
            this.pickFlag = -1;
            this.animIndex = -1;
            this.dealtCount = 0;
            this.selectedIndices[0] = -1;
            this.selectedIndices[1] = -1;
            this.selectCount = 0;
            this.frameCounter = 0;
            this.lastSentX = -1;
            this.lastSentY = -1;
            this.cursorX = 0;
            this.cursorY = 0;
            this.dxMove = 0;
            this.dyMove = 0;
            this.cursorCol = 0;
            this.cursorRow = 0;
            this.slideIndexY = 0;
            this.slideIndexX = 0;
            this.aimCell = -1;
            this.aimValue = -1;
            this.session = null;
            this.inGameMenuOpen = false;
            this.inGameMenuChoice = 0;
            this.frameTick = 0;
            this.animCounter = 0;
            this.starFrame = -1;
            this.score = 0;
            this.confetti = false;
            this.resultShown = false;

            // All three layers of every cell are cleared before the new deal.
            for(int i = 0; i < 36; ++i) {
               this.board[i / 6][i % 6][0] = 0;
               this.board[i / 6][i % 6][1] = 0;
               this.board[i / 6][i % 6][2] = 0;
            }

            // place every pair on two random free cells
            for(byte pair = 1; pair < 19; ++pair) {
               // Random cells are retried until a free one turns up. The 18 pairs fill all 36
               // cells exactly, and Math.abs of the remainder keeps each index in 0 to 35.
               int first = Math.abs(Resources.random.nextInt() % 36);

               while(this.board[first / 6][first % 6][0] != 0) {
                  first = Math.abs(Resources.random.nextInt() % 36);
               }

               this.board[first / 6][first % 6][0] = pair;
               int second = Math.abs(Resources.random.nextInt() % 36);

               while(this.board[second / 6][second % 6][0] != 0) {
                  second = Math.abs(Resources.random.nextInt() % 36);
               }

               this.board[second / 6][second % 6][0] = pair;
            }

            // boardImage gets the background and a black 156 x 168 play area (6 x 26 by 6 x 28),
            // onto which the deal draws tiles.
            Graphics g1 = Resources.boardImage.getGraphics();
            g1.drawImage(Resources.boardBackground, 0, 0, 0);
            g1.setColor(0, 0, 0);
            g1.fillRect(10, 10, 156, 168);
            drawLabel((short)21, textCenterX((short)21), 197, g1);
         } else if (newState == 12) {
            // The picker cursor starts on the delete key, row 3, column 7.
            this.cursorRow = 3;
            this.cursorCol = 7;
         } else if (newState == 4) {
            this.placeLetterCursor();
            this.cursorRow = 3;
            this.cursorCol = 7;
            this.dxMove = 0;
            this.dyMove = 0;
            this.nameSuffix = "........".substring(this.playerName.length());
            this.enteredName = this.playerName;
            // The score is capped to six digits and padded with zeros. Example: 1150 becomes
            // "001150".
            if (this.score > 999999) {
               this.score = 999999;
            }

            this.scoreText = String.valueOf(this.score);
            this.scoreText = (new StringBuffer()).append("000000".substring(this.scoreText.length())).append(this.scoreText).toString();
         } else if (newState == 5) {
            // The table is drawn once into boardImage: rank, name and score per row, 8 px apart
            // from y 80. Ranks below 10 get a leading space.
            Graphics g2 = Resources.boardImage.getGraphics();
            g2.drawImage(Resources.scoreBackground, 0, 0, 0);
            drawLabel((short)15, textCenterX((short)15), 64, g2);

            for(this.scratchIndex = 0; this.scratchIndex < this.highScores.length; ++this.scratchIndex) {
               drawText((new StringBuffer()).append(this.scratchIndex < 9 ? " " : "").append(this.scratchIndex + 1).append(".").toString(), 25, 80 + (this.scratchIndex << 3), g2);
               drawText(this.highScores[this.scratchIndex][0], 46, 80 + (this.scratchIndex << 3), g2);
               drawText(this.highScores[this.scratchIndex][1], 109, 80 + (this.scratchIndex << 3), g2);
            }
         }
      }

      // Masks are drawn on most transitions. The exceptions are moves into or out of the list,
      // download, options, title and name-edit screens, and moves out of start-up steps 4 to 6.
      if (newState != 14 && this.state != 14 && newState != 9 && this.state != 9 && newState != 8 && this.state != 8 && newState != 10 && this.state != 10 && newState != 12 && this.state != 12 && (this.state != 11 || this.initStep != 4 && this.initStep != 5 && this.initStep != 6)) {
         this.fadeEnabled = true;
      }

      // These settings start the 32-frame transition. Inputs are cleared so the new screen starts
      // with no key held.
      this.loading = true;
      this.pendingState = newState;
      this.fadeCounter = 0;
      this.queuedFire = 0;
      this.queuedX = 0;
      this.queuedY = 0;
      this.fireHeld = 0;
      this.xHeld = 0;
      this.yHeld = 0;
      this.opponentFire = 0;
      this.opponentX = 0;
      this.opponentY = 0;
   }

   /**
    * Draws a string in 7 px fixed-width glyphs. Digits map to glyphs 26 to 35 and A to Z to glyphs
    * 0 to 25, and a fixed table maps some further byte values. Any other byte is used as the index
    * itself and skipped when it is out of range. The bytes come from the platform's default
    * encoding.
    */
   private static void drawText(String text, int x, int y, Graphics g) {
      byte[] textBytes = text.getBytes();

      for(int i = 0; i < textBytes.length; ++i) {
         byte b = textBytes[i];
         byte l;
         if (b > 47 && b < 58) {
            l = (byte)(b - 22);
         } else if (b > 64 && b < 91) {
            l = (byte)(b - 65);
         } else if (b == -91) {
            l = 59;
         } else if (b == -58) {
            l = 60;
         } else if (b == -54) {
            l = 61;
         } else if (b == -116) {
            l = 64;
         } else if (b == -93) {
            l = 62;
         } else if (b == -45) {
            l = 63;
         } else if (b == -81) {
            l = 65;
         } else if (b == -113) {
            l = 66;
         } else if (b == -47) {
            l = 67;
         } else if (b == 32) {
            l = 53;
         } else if (b == 58) {
            l = 49;
         } else if (b == 46) {
            l = 47;
         } else if (b == 37) {
            l = 41;
         } else if (b == 63) {
            l = 39;
         } else if (b == 100) {
            l = 68;
         } else if (b == 101) {
            l = 69;
         } else if (b == 43) {
            l = 42;
         } else if (b == 36) {
            l = 50;
         } else if (b == 33) {
            l = 52;
         } else if (b == 42) {
            l = 58;
         } else {
            l = b;
         }

         if (l < Resources.glyphs.length && l > -1) {
            g.drawImage(Resources.glyphs[l], x + i * 7, y, 0);
         }
      }

   }

   /**
    * Pixel width of string index at 7 px per glyph; 10 glyphs give 70.
    */
   private static int textWidth(short index) {
      return (Resources.stringOffsets[index + 1] - Resources.stringOffsets[index]) * 7;
   }

   /**
    * Half the pixel width, rounded down, for centring.
    */
   private static int textHalfWidth(short index) {
      return (Resources.stringOffsets[index + 1] - Resources.stringOffsets[index]) * 7 / 2;
   }

   /**
    * x that centres the string on the 176 px screen. Example: 10 glyphs give 88 - 35 = 53.
    */
   private static int textCenterX(short index) {
      return 88 - (Resources.stringOffsets[index + 1] - Resources.stringOffsets[index]) * 7 / 2;
   }

   /**
    * Draws string index from the loaded text. Its bytes are already glyph indices, so no mapping
    * is done here.
    */
   private static void drawLabel(short index, int x, int y, Graphics g) {
      int dx = 0;
      int i = Resources.stringOffsets[index];

      for(int imax = Resources.stringOffsets[index + 1]; i < imax; ++i) {
         byte letterIdx = Resources.stringChars[i];
         g.drawImage(Resources.glyphs[letterIdx], dx * 7 + x, y, 0);
         ++dx;
      }

   }

   /**
    * Loads the strings of the selected language file. '|' (byte 124) marks a boundary: string i runs
    * from stringOffsets[i] up to stringOffsets[i + 1], so a '|' must come before the first and after
    * the last string. Bytes become glyph indices here, so drawLabel can index Resources.glyphs
    * directly. More than 2000 bytes or boundaries overflow the buffers.
    */
   private void loadTexts() {
      byte[] tempBytes = new byte[2000];
      int[] tempOffsets = new int[2000];
      int offsetCount = 0;
      int byteCount = 0;
      // The resource name is the selected entry of Resources.languages.
      DataInputStream textStream = new DataInputStream(this.getClass().getResourceAsStream(Resources.languages[Resources.language]));

      try {
         // available() decides when the resource has been read to the end.
         while(textStream.available() > 0) {
            byte rawByte;
            if ((rawByte = textStream.readByte()) == 124) {
               tempOffsets[offsetCount] = byteCount;
               ++offsetCount;
            } else {
               byte glyph;
               // The language file named "RU" uses its own byte-to-glyph table.
               if (Resources.languages[Resources.language] != "RU") {
                  if (rawByte > 47 && rawByte < 58) {
                     glyph = (byte)(rawByte - 22);
                  } else if (rawByte > 64 && rawByte < 91) {
                     glyph = (byte)(rawByte - 65);
                  } else if (rawByte == -91) {
                     glyph = 59;
                  } else if (rawByte == -58) {
                     glyph = 60;
                  } else if (rawByte == -54) {
                     glyph = 61;
                  } else if (rawByte == -116) {
                     glyph = 64;
                  } else if (rawByte == -93) {
                     glyph = 62;
                  } else if (rawByte == -45) {
                     glyph = 63;
                  } else if (rawByte == -81) {
                     glyph = 65;
                  } else if (rawByte == -113) {
                     glyph = 66;
                  } else if (rawByte == -47) {
                     glyph = 67;
                  } else if (rawByte == 32) {
                     glyph = 53;
                  } else if (rawByte == 58) {
                     glyph = 49;
                  } else if (rawByte == 46) {
                     glyph = 47;
                  } else if (rawByte == 37) {
                     glyph = 41;
                  } else if (rawByte == 63) {
                     glyph = 39;
                  } else if (rawByte == 33) {
                     glyph = 52;
                  } else if (rawByte == 39) {
                     glyph = 51;
                  } else if (rawByte == 44) {
                     glyph = 40;
                  } else if (rawByte == 42) {
                     glyph = 58;
                  } else if (rawByte == -60) {
                     glyph = 76;
                  } else if (rawByte == -36) {
                     glyph = 78;
                  } else if (rawByte == -42) {
                     glyph = 77;
                  } else if (rawByte == -65) {
                     glyph = 72;
                  } else if (rawByte == -38) {
                     glyph = 75;
                  } else if (rawByte == -63) {
                     glyph = 73;
                  } else if (rawByte == -55) {
                     glyph = 74;
                  } else if (rawByte == -95) {
                     glyph = 71;
                  } else if (rawByte == -61) {
                     glyph = 80;
                  } else if (rawByte == -51) {
                     glyph = 81;
                  } else if (rawByte == -57) {
                     glyph = 79;
                  } else if (rawByte == -43) {
                     glyph = 82;
                  } else {
                     glyph = rawByte;
                  }
               } else if (rawByte > -75 && rawByte < -48) {
                  glyph = (byte)(rawByte + 164);
               } else if (rawByte > -81 && rawByte < -74) {
                  glyph = (byte)(rawByte + 163);
               } else if (rawByte > 64 && rawByte < 91) {
                  glyph = (byte)(rawByte - 65);
               } else if (rawByte > 47 && rawByte < 58) {
                  glyph = (byte)(rawByte - 22);
               } else if (rawByte == 32) {
                  glyph = 53;
               } else if (rawByte == 58) {
                  glyph = 49;
               } else if (rawByte == 46) {
                  glyph = 47;
               } else if (rawByte == 37) {
                  glyph = 41;
               } else if (rawByte == 63) {
                  glyph = 39;
               } else if (rawByte == 33) {
                  glyph = 52;
               } else if (rawByte == 39) {
                  glyph = 51;
               } else if (rawByte == 44) {
                  glyph = 40;
               } else if (rawByte == 42) {
                  glyph = 58;
               } else {
                  glyph = rawByte;
               }

               tempBytes[byteCount++] = glyph;
            }
         }

         // The arrays are replaced only after the whole file is read, so a read error keeps the
         // previous language's text.
         Resources.stringChars = new byte[byteCount];
         Resources.stringOffsets = new int[offsetCount];

         int i;
         for(i = 0; i < Resources.stringOffsets.length; ++i) {
            Resources.stringOffsets[i] = tempOffsets[i];
         }

         for(i = 0; i < Resources.stringChars.length; ++i) {
            Resources.stringChars[i] = tempBytes[i];
         }
         textStream.close();
      } catch (IOException e) {
      }

      // Panel sizes depend on the new strings, so they are recomputed on every load.
      this.computePanelWidths();
   }

   /**
    * Glyph count of a string times 100, the unit that panelWidths uses.
    */
   private static short widthUnits(short textIndex) {
      return (short)(100 * (Resources.stringOffsets[textIndex + 1] - Resources.stringOffsets[textIndex]));
   }

   private static short max(int a, int b) {
      return (short)(a > b ? a : b);
   }

   /**
    * Stores one width per panel id for the current language in Resources.panelWidths, based on the
    * labels each panel shows. It then resets every panel's animation so each reopens at its new
    * size. Widths that depend on mode, memory, music or volume use their values at the time of
    * this call.
    */
   private void computePanelWidths() {
      // Sizes each panel from its widest label. widthUnits gives 100 per glyph; a margin of 600 is
      // added and the total is capped at 2400, a half-width of 84 px at step 5 on the 88 px half
      // screen. Slot numbers are panel ids. Example: a 10-glyph widest label gives 1600.
      short slot0 = max(1000, widthUnits((short)0));
      slot0 = max(slot0, widthUnits(Resources.modeLabels[Resources.gameMode - 1]));
      slot0 = max(slot0, widthUnits((short)13) + (Resources.aiMemory - 1 > 9 ? 100 : 150));
      slot0 = max(slot0, widthUnits((short)8));
      slot0 = max(slot0, widthUnits((short)17));
      slot0 = max(slot0, widthUnits((short)12));
      slot0 = max(slot0, widthUnits((short)14));
      slot0 = max(slot0, widthUnits((short)10));
      if (slot0 + 600 > 2400) {
         slot0 = 1800;
      }

      Resources.panelWidths[Resources.language][0] = (short)(slot0 + 600);
      short slot1 = max(0, widthUnits((short)3) + widthUnits((short)(Resources.musicOn ? 5 : 6)));
      slot1 = max(slot1, widthUnits((short)4) + (Resources.volume < 10 ? 200 : (Resources.volume < 100 ? 300 : 400)));
      slot1 = max(slot1, widthUnits((short)7) + 200);
      slot1 = max(slot1, widthUnits((short)37));
      slot1 = max(slot1, widthUnits((short)38));
      slot1 = max(slot1, widthUnits((short)18));
      if (slot1 + 600 > 2400) {
         slot1 = 1800;
      }

      Resources.panelWidths[Resources.language][1] = (short)(slot1 + 600);
      short slot2 = max(0, widthUnits((short)44));
      slot2 = max(slot2, widthUnits((short)31));
      slot2 = max(slot2, widthUnits((short)32));
      if (slot2 + 600 > 2400) {
         slot2 = 1800;
      }

      Resources.panelWidths[Resources.language][2] = (short)(slot2 + 600);
      short slot3 = max(0, widthUnits((short)34));
      slot3 = max(slot3, widthUnits((short)35));
      slot3 = max(slot3, widthUnits((short)18));
      if (slot3 + 600 > 2400) {
         slot3 = 1800;
      }

      Resources.panelWidths[Resources.language][3] = (short)(slot3 + 600);
      short slot5 = max(0, widthUnits((short)36));
      slot5 = max(slot5, widthUnits((short)31));
      slot5 = max(slot5, widthUnits((short)32));
      if (slot5 + 600 > 2400) {
         slot5 = 1800;
      }

      Resources.panelWidths[Resources.language][5] = (short)(slot5 + 600);
      short slot6 = max(0, widthUnits((short)42));
      slot6 = max(slot6, widthUnits((short)43));
      if (slot6 + 600 > 2400) {
         slot6 = 1800;
      }

      Resources.panelWidths[Resources.language][6] = (short)(slot6 + 600);
      short slot7 = max(0, widthUnits((short)46));
      slot7 = max(slot7, widthUnits((short)47));
      slot7 = max(slot7, widthUnits((short)45));
      if (slot7 + 600 > 2400) {
         slot7 = 1800;
      }

      Resources.panelWidths[Resources.language][7] = (short)(slot7 + 600);
      short slot8 = max(1500, widthUnits((short)16));
      slot8 = max(slot8, widthUnits((short)48) + 200);
      if (slot8 + 600 > 2400) {
         slot8 = 1800;
      }

      Resources.panelWidths[Resources.language][8] = (short)(slot8 + 600);
      short slot9 = max(600, widthUnits((short)29));
      if (slot9 + 600 > 2400) {
         slot9 = 1800;
      }

      Resources.panelWidths[Resources.language][9] = (short)(slot9 + 600);
      short slot10 = max(0, widthUnits((short)30));
      slot10 = max(slot10, widthUnits((short)31));
      slot10 = max(slot10, widthUnits((short)32));
      if (slot10 + 600 > 2400) {
         slot10 = 1800;
      }

      Resources.panelWidths[Resources.language][10] = (short)(slot10 + 600);
      short slot11 = 0;

      // The text-list panel fits the widest string from 50 onward.
      for(short index = 50; index < Resources.stringOffsets.length - 1; ++index) {
         slot11 = max(slot11, widthUnits(index));
      }

      if (slot11 + 600 > 2400) {
         slot11 = 1800;
      }

      Resources.panelWidths[Resources.language][11] = (short)(slot11 + 600);
      short slot13 = max(0, widthUnits((short)39));
      slot13 = max(slot13, widthUnits((short)40));
      slot13 = max(slot13, widthUnits((short)41));
      slot13 = max(slot13, widthUnits((short)25));
      if (slot13 + 600 > 2400) {
         slot13 = 1800;
      }

      Resources.panelWidths[Resources.language][13] = (short)(slot13 + 600);
      short slot14 = max(0, widthUnits((short)25));
      slot14 = max(slot14, widthUnits((short)23) + 800 + widthUnits((short)24));
      slot14 = max(slot14, widthUnits((short)21) + 800 + widthUnits((short)24));
      slot14 = max(slot14, widthUnits((short)22) + 800 + widthUnits((short)24));
      slot14 = max(slot14, widthUnits((short)41));
      if (slot14 + 600 > 2400) {
         slot14 = 1800;
      }

      Resources.panelWidths[Resources.language][14] = (short)(slot14 + 600);

      for(int i = 0; i < this.animTimers.length; ++i) {
         this.animTimers[i] = 0;
      }

   }

   /**
    * Reads settings saved as records with a two-character prefix: P mode, M sound (1 on), V
    * volume, L language code, C aiMemory, N name. "H:" records hold a 2-digit table
    * index, an 8-character name and the score. Any parse error ends loading, keeping the values
    * read so far; the store is closed either way.
    */
   private void loadRecords() {
      try {
         // The store is created if it is missing.
         this.recordStore = RecordStore.openRecordStore("Pairs", true);
         RecordEnumeration enumeration = this.recordStore.enumerateRecords(null, null, false);

         while(enumeration.hasNextElement()) {
            String record = new String(enumeration.nextRecord());
            // A record shorter than 2 characters makes substring throw, which ends loading.
            if (record.substring(0, "P:".length()).equals("P:")) {
               Resources.gameMode = Byte.parseByte(record.substring("P:".length()));
            } else if (record.substring(0, "M:".length()).equals("M:")) {
               Resources.musicOn = Byte.parseByte(record.substring("M:".length())) == 1;
            } else if (record.substring(0, "V:".length()).equals("V:")) {
               Resources.volume = Byte.parseByte(record.substring("V:".length()));
            } else if (record.substring(0, "L:".length()).equals("L:")) {
               String fileName = record.substring("L:".length());

               // If several language names match, the last one is kept.
               for(int i = 0; i < Resources.languages.length; ++i) {
                  if (Resources.languages[i].equals(fileName)) {
                     Resources.language = (byte)i;
                  }
               }
            } else if (record.substring(0, "C:".length()).equals("C:")) {
               Resources.aiMemory = Byte.parseByte(record.substring("C:".length()));
            } else if (record.substring(0, "N:".length()).equals("N:")) {
               this.playerName = record.substring(2);
            } else {
               int id;
               if (record.substring(0, "H:".length()).equals("H:") && (id = Integer.parseInt(record.substring(2, 4))) >= 0 && id < this.highScores.length) {
                  this.highScores[id][0] = record.substring(4, 12);
                  this.highScores[id][1] = record.substring(12);
               }
            }
         }
      } catch (Exception e) {
      } finally {
         try {
            this.recordStore.closeRecordStore();
         } catch (RecordStoreNotOpenException e) {
         } catch (RecordStoreException e) {
         }

      }

   }

   /**
    * Puts the letter cursor on the delete key for the default name, so the first press starts
    * erasing it, or on the confirm row for any other non-empty name. An empty name leaves the
    * cursor where it was.
    */
   private void placeLetterCursor() {
      if ("PLAYER1".equals(this.playerName)) {
         this.cursorX = 98;
         this.cursorY = 48;
      } else if (this.playerName.length() > 0) {
         this.cursorX = 52 - textHalfWidth((short)48) - 7;
         this.cursorY = 64;
      }

   }

   /**
    * Moves the letter cursor 2 px per call over keys 14 px wide and 16 px high. Rows 0 to 3 hold 8
    * columns, and row 4 is the single confirm row, which can be entered only when no horizontal
    * move is under way. Between rows 3 and 4 the x slides between the column and the confirm key.
    * Example: column 7 at cursorY 56 lies halfway between x 98 and the confirm x.
    */
   private void moveLetterCursor() {
      // Below row 3 no horizontal move may continue.
      if (this.cursorY > 48) {
         this.dxMove = 0;
      }

      if (this.dyMove != 0 && this.cursorY != this.cursorRow - this.dyMove << 1 << 3) {
         this.cursorY -= 2 * this.dyMove;
      } else {
         this.dyMove = 0;
         this.cursorRow = (byte)(this.cursorY / 16);
         if (this.cursorRow - this.yHeld >= 0 && (this.cursorRow - this.yHeld <= 3 || this.cursorRow - this.yHeld <= 4 && this.dxMove == 0)) {
            this.dyMove = this.yHeld;
         }
      }

      if (this.cursorY >= 48 && this.dxMove == 0 && this.dyMove != 0) {
         // At cursorY 48 this gives column * 14, and at 64 the confirm key's x.
         this.cursorX = (this.cursorCol << 1) * 7 - (this.cursorY - 48) * ((this.cursorCol << 1) * 7 - (52 - textHalfWidth((short)48) - 7)) / 16;
      }

      if (this.cursorY <= 48) {
         if (this.dxMove != 0 && this.cursorX != (this.cursorCol - this.dxMove << 1) * 7) {
            this.cursorX -= 2 * this.dxMove;
         } else {
            this.dxMove = 0;
            this.cursorCol = (byte)(this.cursorX / 14);
            if (this.cursorCol + this.xHeld >= 0 && this.cursorCol + this.xHeld <= 7) {
               this.dxMove = (byte)(-this.xHeld);
            }
         }
      }

   }

   /**
    * Built-in table: 15 rows named "PAIRS" with scores 001000 to 002400 in steps of 100, best
    * first.
    */
   private void initHighScores() {
      this.highScores = new String[][]{{"PAIRS   ", "001000"}, {"PAIRS   ", "001100"}, {"PAIRS   ", "001200"}, {"PAIRS   ", "001300"}, {"PAIRS   ", "001400"}, {"PAIRS   ", "001500"}, {"PAIRS   ", "001600"}, {"PAIRS   ", "001700"}, {"PAIRS   ", "001800"}, {"PAIRS   ", "001900"}, {"PAIRS   ", "002000"}, {"PAIRS   ", "002100"}, {"PAIRS   ", "002200"}, {"PAIRS   ", "002300"}, {"PAIRS   ", "002400"}};
   }

   /**
    * Draws the highlight bar behind a menu row at yPos + menuOffset. Its left end sits 14 px left
    * of the row label, and while moving it is (1 + menuOffset % 8) / 8 of the way from row
    * menuOffset / 8 toward the next row down, clamped to 0 through lastRow. The image is drawn
    * clipped to the left half, then again with its right end at 176 - x on the right half, taking
    * 124 as its width.
    */
   private void drawSliderBar(Graphics graphics, int menuId, int lastRow, int yPos) {
      if (this.menuScroll[menuId] < 0) {
         this.scratchIndex = -this.menuScroll[menuId] + this.menuOffset[menuId] / 8;
         if (this.scratchIndex < 0) {
            this.scratchIndex = 0;
         }

         if (this.scratchIndex > lastRow) {
            this.scratchIndex = lastRow;
         }

         this.scratchY = this.labelX[this.menuOffset[menuId] / 8] - 14 - (this.labelX[this.menuOffset[menuId] / 8] - this.labelX[this.scratchIndex]) * (1 + this.menuOffset[menuId] % 8) / 8;
         graphics.setClip(this.scratchY, this.menuOffset[menuId] + yPos, 88 - this.scratchY, 14);
         graphics.drawImage(Resources.selectorBar, this.scratchY, this.menuOffset[menuId] + yPos, 0);
         graphics.setClip(88, this.menuOffset[menuId] + yPos, 88 - this.scratchY, 14);
         graphics.drawImage(Resources.selectorBar, 176 - this.scratchY - 124, this.menuOffset[menuId] + yPos, 0);
      } else {
         this.scratchIndex = this.menuScroll[menuId] + this.menuOffset[menuId] / 8;
         if (this.scratchIndex < 0) {
            this.scratchIndex = 0;
         }

         if (this.scratchIndex > lastRow) {
            this.scratchIndex = lastRow;
         }

         this.scratchY = this.labelX[this.menuOffset[menuId] / 8] - 14 - (this.labelX[this.menuOffset[menuId] / 8] - this.labelX[this.scratchIndex]) * (1 + this.menuOffset[menuId] % 8) / 8;
         graphics.setClip(this.scratchY, this.menuOffset[menuId] + yPos, 88 - this.scratchY, 14);
         graphics.drawImage(Resources.selectorBar, this.scratchY, this.menuOffset[menuId] + yPos, 0);
         graphics.setClip(88, this.menuOffset[menuId] + yPos, 88 - this.scratchY, 14);
         graphics.drawImage(Resources.selectorBar, 176 - this.scratchY - 124, this.menuOffset[menuId] + yPos, 0);
      }

      // The clip is reset to the whole canvas; later drawing would otherwise be cut to the bar.
      graphics.setClip(0, 0, this.getWidth(), this.getHeight());
   }

   /**
    * Moves the highlight 8 px per row, about 2 px per frame. A move starts only from rest and only
    * if the new row stays within 0..maxRow. menuRow is updated when the bar settles, and UP
    * (yHeld 1) moves to the row above.
    */
   private void updateSlider(int menuId, byte maxRow) {
      if (this.menuScroll[menuId] != 0 && this.menuOffset[menuId] != this.menuRow[menuId] - this.menuScroll[menuId] << 3) {
         // The bar steps 2 px while the next position stays on course and 1 px otherwise, so it
         // lands on the row's 8 px mark. Example: from row 2 (offset 16) up, it goes 14, 12, 10,
         // 8.
         if (this.menuRow[menuId] + (this.menuScroll[menuId] > 0 ? -1 : 0) == (this.menuOffset[menuId] - 2 * this.menuScroll[menuId]) / 8) {
            this.menuOffset[menuId] -= 2 * this.menuScroll[menuId];
         } else {
            this.menuOffset[menuId] -= this.menuScroll[menuId];
         }

         if (this.menuOffset[menuId] < 0) {
            this.menuOffset[menuId] = 0;
         }

      } else {
         this.menuScroll[menuId] = 0;
         this.menuRow[menuId] = (byte)(this.menuOffset[menuId] / 8);
         if (this.menuRow[menuId] - this.yHeld >= 0 && this.menuRow[menuId] - this.yHeld <= maxRow) {
            this.menuScroll[menuId] = this.yHeld;
         }

      }
   }

   /**
    * Draws a panel that grows from the centre. animTimers 0-5 scale it open, 6-27 add a wobble
    * from animOffsets, then updates stop. panelClosing false opens it (counts up); true closes it
    * (counts down to 0). A fully open panel sits at 28, outside the update range, so callers close
    * it by setting the timer to 10 as well as the target. Returns true once the panel is past step
    * 4, the signal to draw its content.
    */
   private boolean drawAnimatedPanel(Graphics graphics, int panelId, int centerX, int centerY) {
      this.currentAnim = panelId;
      if (this.animTimers[panelId] <= 5 + this.animOffsets.length) {
         if (this.animTimers[panelId] < 6) {
            // Half-width at step t is t * panelWidths * 7 / 1000. Example: panelWidths 1600 at t 5
            // gives 56 px, so the panel spans x 32..144.
            this.animX[panelId] = 88 - this.animTimers[panelId] * Resources.panelWidths[Resources.language][panelId] * 7 / 1000;
            this.animY[panelId] = centerY - (this.animTimers[panelId] * Resources.panelHeights[panelId] << 3) / 1000;
         } else {
            // During the wobble the left and top edges move by the same offset at each step.
            this.animX[panelId] -= this.animOffsets[this.animTimers[panelId] - 6];
            this.animY[panelId] -= this.animOffsets[this.animTimers[panelId] - 6];
         }

         if (this.panelClosing[panelId]) {
            if (this.animTimers[panelId] > 0) {
               --this.animTimers[panelId];
            }
         } else {
            ++this.animTimers[panelId];
         }
      }

      // The image is drawn four times through clips, mirrored around x 88 and around centerY, so
      // centerY is the panel's vertical centre. The offsets 154 and 158 take those as the image's
      // size.
      graphics.setClip(this.animX[panelId], this.animY[panelId], 88 - this.animX[panelId], centerY - this.animY[panelId]);
      graphics.drawImage(Resources.panelImage, this.animX[panelId], this.animY[panelId], 0);
      graphics.setClip(88, this.animY[panelId], 176 - this.animX[panelId], centerY - this.animY[panelId]);
      graphics.drawImage(Resources.panelImage, 176 - this.animX[panelId] - 154, this.animY[panelId], 0);
      graphics.setClip(this.animX[panelId], centerY, 88 - this.animX[panelId], (centerY << 1) - this.animY[panelId]);
      graphics.drawImage(Resources.panelImage, this.animX[panelId], (centerY << 1) - this.animY[panelId] - 158, 0);
      graphics.setClip(88, centerY, 176 - this.animX[panelId], (centerY << 1) - this.animY[panelId]);
      graphics.drawImage(Resources.panelImage, 176 - this.animX[panelId] - 154, (centerY << 1) - this.animY[panelId] - 158, 0);
      graphics.setClip(0, 0, 176, 220);
      return this.animTimers[panelId] > 4;
   }

   /**
    * Loads one asset group per start-up frame (timer 1-11) so the progress bar is redrawn between
    * loads. Case 6 needs Resources.glyphs to be present already.
    */
   private void loadImages() throws IOException {
      switch(this.timer) {
         case 1:
            Resources.boardBackground = Image.createImage("/b.png");
            break;
         case 2:
            Resources.scoreBackground = Image.createImage("/h.png");
            break;
         case 3:
            Resources.panelImage = Image.createImage("/z.png");
            break;
         case 4:
            Resources.hudPanels = new Image[4];
            Resources.hudPanels[0] = Image.createImage("/w1.png");
            Resources.hudPanels[1] = Image.createImage("/w2.png");
            Resources.hudPanels[2] = Image.createImage("/w3.png");
            // The fourth HUD image is the second one mirrored.
            Resources.hudPanels[3] = Image.createImage(Resources.hudPanels[1], 0, 0, Resources.hudPanels[1].getWidth(), Resources.hudPanels[1].getHeight(), Sprite.TRANS_MIRROR);
            break;
         case 5:
            Resources.tileSheet = Image.createImage("/c.png");
            Resources.tileBacks = new Image[3];
            // The tile sheet is one row of 26 x 28 frames: 3 backs at x 0 to 52, 18 faces with
            // face k at 78 + 26k, and 2 cursors from x 546.
            Resources.tileBacks[0] = Image.createImage(Resources.tileSheet, 0, 0, 26, 28, 0);
            Resources.tileBacks[1] = Image.createImage(Resources.tileSheet, 26, 0, 26, 28, 0);
            Resources.tileBacks[2] = Image.createImage(Resources.tileSheet, 52, 0, 26, 28, 0);
            Resources.tileFaces = new Image[18];
            Resources.tileFaces[0] = Image.createImage(Resources.tileSheet, 78, 0, 26, 28, 0);
            Resources.tileFaces[1] = Image.createImage(Resources.tileSheet, 104, 0, 26, 28, 0);
            Resources.tileFaces[2] = Image.createImage(Resources.tileSheet, 130, 0, 26, 28, 0);
            Resources.tileFaces[3] = Image.createImage(Resources.tileSheet, 156, 0, 26, 28, 0);
            Resources.tileFaces[4] = Image.createImage(Resources.tileSheet, 182, 0, 26, 28, 0);
            Resources.tileFaces[5] = Image.createImage(Resources.tileSheet, 208, 0, 26, 28, 0);
            Resources.tileFaces[6] = Image.createImage(Resources.tileSheet, 234, 0, 26, 28, 0);
            Resources.tileFaces[7] = Image.createImage(Resources.tileSheet, 260, 0, 26, 28, 0);
            Resources.tileFaces[8] = Image.createImage(Resources.tileSheet, 286, 0, 26, 28, 0);
            Resources.tileFaces[9] = Image.createImage(Resources.tileSheet, 312, 0, 26, 28, 0);
            Resources.tileFaces[10] = Image.createImage(Resources.tileSheet, 338, 0, 26, 28, 0);
            Resources.tileFaces[11] = Image.createImage(Resources.tileSheet, 364, 0, 26, 28, 0);
            Resources.tileFaces[12] = Image.createImage(Resources.tileSheet, 390, 0, 26, 28, 0);
            Resources.tileFaces[13] = Image.createImage(Resources.tileSheet, 416, 0, 26, 28, 0);
            Resources.tileFaces[14] = Image.createImage(Resources.tileSheet, 442, 0, 26, 28, 0);
            Resources.tileFaces[15] = Image.createImage(Resources.tileSheet, 468, 0, 26, 28, 0);
            Resources.tileFaces[16] = Image.createImage(Resources.tileSheet, 494, 0, 26, 28, 0);
            Resources.tileFaces[17] = Image.createImage(Resources.tileSheet, 520, 0, 26, 28, 0);
            Resources.cursors = new Image[2];
            Resources.cursors[0] = Image.createImage(Resources.tileSheet, 546, 0, 26, 28, 0);
            Resources.cursors[1] = Image.createImage(Resources.tileSheet, 572, 0, 26, 28, 0);
            break;
         case 6:
            Resources.arrows = new Image[4];
            Resources.arrows[0] = Resources.glyphs[68];
            // Glyph 68 turned into the right, upper and lower markers.
            Resources.arrows[1] = Image.createImage(Resources.glyphs[68], 0, 0, 7, 8, Sprite.TRANS_MIRROR);
            Resources.arrows[2] = Image.createImage(Resources.glyphs[68], 0, 0, 7, 8, Sprite.TRANS_ROT90);
            Resources.arrows[3] = Image.createImage(Resources.glyphs[68], 0, 0, 7, 8, Sprite.TRANS_MIRROR_ROT90);
            break;
         case 7:
            Resources.sheet = Image.createImage("/sh.png");
            Resources.turnAnim = new Image[12];

            for(int i = 0; i < 12; ++i) {
               // The turn indicator has 12 frames of 37 x 37 px cut from one strip.
               Resources.turnAnim[i] = Image.createImage(Resources.sheet, i * 37, 0, 37, 37, 0);
            }
            break;
         case 8:
            Resources.sheet = Image.createImage("/s1.png");
            Resources.bigStars = new Image[11];

            for(int i = 0; i < 11; ++i) {
               Resources.bigStars[i] = Image.createImage(Resources.sheet, i * 22, 0, 22, 22, 0);
            }
            break;
         case 9:
            Resources.sheet = Image.createImage("/s2.png");
            Resources.smallStars = new Image[11];

            for(int i = 0; i < 11; ++i) {
               Resources.smallStars[i] = Image.createImage(Resources.sheet, i * 11, 0, 11, 11, 0);
            }
            break;
         case 10:
            Resources.letterCursor = Image.createImage("/p.png");
            Resources.fadeMasks = new Image[16];
            // Each mask is one colour value repeated over 176 x 22 = 3872 pixels, with alpha kept.
            int[] pixels = new int[3872];
            int[] masks = new int[]{251658240, 520093696, 788529152, 1056964608, 1325400064, 1593835520, 1862270976, 2130706432, -1895825408, -1627389952, -1358954496, -1090519040, -822083584, -553648128, -285212672, -16777216};

            for(int i = 0; i < 16; ++i) {
               for(int j = 0; j < pixels.length; ++j) {
                  pixels[j] = masks[i];
               }

               Resources.fadeMasks[i] = Image.createRGBImage(pixels, 176, 22, true);
            }
            break;
         case 11:
            Resources.selectorBar = Image.createImage("/d.png");
            // boardImage is a mutable 176 x 220 off-screen image that the deal, the match erasing
            // and the table drawing write into.
            Resources.boardImage = Image.createImage(176, 220);
            // The source sheets and the splash are released once their sub-images exist.
            Resources.sheet = null;
            Resources.tileSheet = null;
            Resources.splash = null;
      }

      // Example: timer 5 gives 505 / 11 = 45 px.
      this.loadingProgress = (byte)(this.timer * 101 / 11);
   }

   /**
    * Resumes play and music whenever the canvas is shown again.
    */
   public final void showNotify() {
      this.resume();
   }

   /**
    * Pauses play and music whenever the canvas is hidden.
    */
   public final void hideNotify() {
      this.pause();
   }

   /**
    * Stops the tune only if music is on and the player is running. A failed stop is ignored.
    */
   public final synchronized void pause() {
      this.paused = true;
      if (Resources.musicOn && this.midiPlayer != null && this.midiPlayer.getState() == Player.STARTED) {
         try {
            this.midiPlayer.stop();
         } catch (MediaException e) {
         }
      }

   }

   /**
    * Clears paused, then restarts the tune if music is on and a player exists. paused stays
    * cleared even if starting fails.
    */
   public final synchronized void resume() {
      this.paused = false;
      if (Resources.musicOn && this.midiPlayer != null) {
         try {
            this.midiPlayer.start();
         } catch (MediaException e) {
         }
      }

   }
}
