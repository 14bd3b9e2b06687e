import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameThread implements Runnable {
    public static String appTitle;
    static final int[] delays = {1000,800,600,500, 1400,600,400,300, 1400,500,600,1400, 500,500,800};
    static final short[][] tileCodes = {
	    {1600,2100,1300,1700,2000,1600,1800,2100,1800,2300,1600,2400,2000,1300,2400},
	    {1600,2100,1300,1700,2000,1600,1800,2100,1800,2300,1600,2400,2000,1300,2400},
	    {1600,2100,1300,1700,2000,1600,1800,2100,1800,2300,1600,2400,2000,1300,2400},
	    {1600,2100,1300,1700,2000,1600,1800,2100,1800,2300,1600,2400,2000,1300,2400},
	    {1600,2100,1300,1700,2000,1600,1800,2100,1800,2300,1600,2400,2000,1300,2400},
	    {1600,2100,1300,1700,2000,1600,1800,2100,1800,2300,1600,2400,2000,1300,2400},
    };
    static Image backImage,
	borderImage,cardImage, fontSheet, iconImage;
    static Image[] 
	cardImages, faceImages, cardSetImages,
	fontGlyphs, digitImages, letterImages, symbolImages,
	bonusImages;
    static Image buttonImage;
    static Image[] glowFrames;
    static Image titleImage, logoImage, arrowImage,
	pointerImage, cursorImage;
    static Image[] effectImages;
    static Image menuImage;
    static Random random = new Random();
    private PairsCanvas canvas;
    static byte languageIndex = 0;
    static byte[] byteBuffer;
    static int[] intBuffer;
    static byte progress = 1;
    static boolean bluetoothSupported = true;
    static final short[] speeds = { 1, 2, 9 };
    static final String[] languageCodes = 
    { "EN", "DE", "ES", "FR", "IT", "PL" };
    public static byte volume = 30;
    public static boolean musicEnabled = true;
    public static byte comboCount = 10;
    
    private boolean stopped;
    
    public static byte difficulty = 1;

    private long frameStart;
    private int frameTime;
    private int sleepTime;

    static {
	try {
	    int i;
	    fontGlyphs= new Image[79];
	    fontSheet = Image.createImage("/f.png");
	    // Glyphs are 5x7 cells side by side in one strip, so glyph 10 starts at x=50 and the sheet
	    // must be at least 395 pixels wide.
	    for (i = 0; i < fontGlyphs.length; i++)
		fontGlyphs[i] = Image.createImage(fontSheet, i * 5, 0, 5, 7, 0);
	    
	    menuImage = Image.createImage("/m.png");

	    // Alpha steps for a white fade. Adding 0xFFFFFF fills the empty colour bits, so 0x4F000000
	    // becomes 0x4FFFFFFF.
	    int[] colors = { 0x4F000000,0x8F000000,0xCF000000,0xFF000000 }; 
	    
	    glowFrames = new Image[colors.length];
	    int[] image = new int[128 * 8];
	    for (i = 0; i < colors.length; i++) {
		int j; 
		for (j = 0; j < image.length; j++) {
		    image[j] = colors[i] + 0xFFFFFF;
		}
		glowFrames[i] = Image.createRGBImage(image, 128, 8, true);
	    }
	} catch (IOException e) { }

    }

    public GameThread(PairsCanvas canvas) {
	this.canvas = canvas;
	
	try {
	    // Probing by name lets the game run on devices without the Bluetooth API.
	    Class.forName("javax.bluetooth.LocalDevice");
	} catch (Exception e) {
	    bluetoothSupported = false;
	}
	
	Thread thread = new Thread(this);
	thread.start();
    }

    public final void stop() { stopped = true; }
    
    public final void run() {
	
	while (!stopped) {

	    frameStart = System.currentTimeMillis();

	    try {
		// Errors are swallowed so one bad frame does not end the loop.
		canvas.update();
		((Canvas) canvas).repaint();
	    } catch (Exception e) {
	    }

	    frameTime = (int)(System.currentTimeMillis() - frameStart);
	    // Frames aim at 80 ms, so 30 ms of work sleeps 50 ms. An overrun still sleeps 1 ms to
	    // yield the CPU.
	    sleepTime = 80 - frameTime;
		
	    if (sleepTime < 1) {
		sleepTime = 1;
	    }
	    if (sleepTime > 0) {
		try {
		    Thread.sleep(sleepTime);
		} catch (Exception e) {
		}
	    }

	}
    }

}
