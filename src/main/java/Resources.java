import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

// Static data of the game: settings, texts, images and tables that PairsCanvas reads
public final class Resources {
    public static String title;
    static final int[] panelHeights = {1000,800,600,500, 1400,600,400,300, 1400,500,600,1400, 500,500,800};
    static final short[][] panelWidths = {
	    {1600,2100,1300,1700,2000,1600,1800,2100,1800,2300,1600,2400,2000,1300,2400},
	    {1600,2100,1300,1700,2000,1600,1800,2100,1800,2300,1600,2400,2000,1300,2400},
	    {1600,2100,1300,1700,2000,1600,1800,2100,1800,2300,1600,2400,2000,1300,2400},
	    {1600,2100,1300,1700,2000,1600,1800,2100,1800,2300,1600,2400,2000,1300,2400},
	    {1600,2100,1300,1700,2000,1600,1800,2100,1800,2300,1600,2400,2000,1300,2400},
	    {1600,2100,1300,1700,2000,1600,1800,2100,1800,2300,1600,2400,2000,1300,2400},
    };
    static Image boardBackground,
	scoreBackground,panelImage, sheet, tileSheet;
    static Image[] 
	hudPanels, tileBacks, tileFaces,
	glyphs, cursors, arrows, turnAnim,
	bigStars;
    static Image letterCursor;
    static Image[] fadeMasks;
    static Image selectorBar, boardImage, logo,
	menuBackground, adImage;
    static Image[] smallStars;
    static Image splash;
    static Random random = new Random();
    static byte language = 0;
    static byte[] stringChars;
    static int[] stringOffsets;
    static byte gameMode = 1;
    static boolean networkAvailable = true;
    static final short[] modeLabels = { 1, 2, 9 };
    static final String[] languages = 
    { "EN", "DE", "ES", "FR", "IT", "PL" };
    public static byte volume = 30;
    public static boolean musicOn = true;
    public static byte aiMemory = 10;
    
    public static byte timeTrial = 1;

    static {
	try {
	    int i;
	    glyphs= new Image[79];
	    sheet = Image.createImage("/f.png");
	    // Glyphs are 10x12 cells side by side in one strip, so glyph 10 starts at x=100 and the
	    // sheet must be at least 790 pixels wide.
	    for (i = 0; i < glyphs.length; i++)
		glyphs[i] = Image.createImage(sheet, i * 10, 0, 10, 12, 0);
	    
	    splash = Image.createImage("/m.png");

	    // Alpha steps for a white fade, the ramp of the black masks in loadImages. Adding 0xFFFFFF
	    // fills the empty colour bits, so 0x0F000000 becomes 0x0FFFFFFF.
	    int[] colors = { 0x0F000000,0x1F000000,0x2F000000,0x3F000000,0x4F000000,0x5F000000,0x6F000000,0x7F000000,
			     0x8F000000,0x9F000000,0xAF000000,0xBF000000,0xCF000000,0xDF000000,0xEF000000,0xFF000000 }; 
	    
	    fadeMasks = new Image[colors.length];
	    int[] image = new int[240 * 20];
	    for (i = 0; i < colors.length; i++) {
		int j; 
		for (j = 0; j < image.length; j++) {
		    image[j] = colors[i] + 0xFFFFFF;
		}
		fadeMasks[i] = Image.createRGBImage(image, 240, 20, true);
	    }
	} catch (IOException e) { }

    }
}
