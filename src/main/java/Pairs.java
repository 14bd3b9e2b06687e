/*
 * Handles the MIDlet lifecycle for the game. The first startApp builds the canvas and loop thread,
 * and later calls resume the canvas instead. destroyApp rewrites the "Pairs" record store with
 * prefixed settings records and high scores, then stops the loop. exitGame relies on the static
 * instance set in the first startApp, so it needs startApp to have run.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Pairs extends MIDlet {
    private GameThread game;
    private PairsCanvas canvas;
    static private Pairs instance;

    public void startApp() {
	if (canvas == null) {
	    instance = this;
	    canvas = new PairsCanvas();
	    game = new GameThread(canvas);
	    Display.getDisplay(this).setCurrent(canvas);
	    
	    // The title is built from the application descriptor's name and version properties.
	    String appName = getAppProperty("MIDlet-Name");
	    String appVersion = getAppProperty("MIDlet-Version");
	    Resources.title = appName.toUpperCase() + " " + appVersion;
	    Display.getDisplay(this).numAlphaLevels();
	    Display.getDisplay(this).numColors();
	} else {
	    canvas.resume();
	}
    }

    public void pauseApp() {
	canvas.pause();
    }
    
    public void destroyApp(boolean unconditional) {
	try {
	    // prepare save data
	    String value = "";
	    
	    //  game mode:
	    RecordStore.deleteRecordStore("Pairs");
	    // Deleting and then opening with create enabled lets this save start from an empty store.
	    canvas.recordStore = RecordStore.openRecordStore("Pairs", true);
	    value = "P:" + Resources.gameMode;
	    canvas.recordStore.addRecord(value.getBytes(), 0, value.length());

	    //  music enabled:
	    value = "M:" + (Resources.musicOn ? 1 : 0);
	    canvas.recordStore.addRecord(value.getBytes(), 0, value.length());

	    //  volume:
	    value = "V:" + Resources.volume;
	    canvas.recordStore.addRecord(value.getBytes(), 0, value.length());

	    //  language:
	    value = "L:" + Resources.languages[Resources.language];
	    canvas.recordStore.addRecord(value.getBytes(), 0, value.length());

	    //  computer memory:
	    value = "C:" + Resources.aiMemory;
	    canvas.recordStore.addRecord(value.getBytes(), 0, value.length());

	    //  player name:
	    value = "N:" + canvas.playerName;
	    canvas.recordStore.addRecord(value.getBytes(), 0, value.length());

	    for (int i = 0; i < canvas.highScores.length; i++) {
		// The index is zero-padded below ten: entry 3 gives "H:03" followed by both score fields.
		value = "H:" + (i < 10 ? "0" : "") + i +
		    canvas.highScores[i][0] + canvas.highScores[i][1];
		canvas.recordStore.addRecord(value.getBytes(), 0, value.length());
	    }
	    
	    canvas.recordStore.closeRecordStore();
	} catch (Exception e) { }
	game.stop();
	Display.getDisplay(this).setCurrent(null);
    }
    
    static public void exitGame() {
	instance.destroyApp(true);
	instance.notifyDestroyed();
    }
}
