/**
 * Runs the game loop on its own thread, which the constructor starts, and also clears the network
 * flag when the Bluetooth class cannot be loaded. Each frame calls the canvas update and then
 * repaint, and the loop ends once stop is called.
 */
public final class GameThread implements Runnable {
    private PairsCanvas canvas;
    
    private boolean stopped;
    
    private long frameStart;
    private int frameTime;
    private int sleepTime;

    public GameThread(PairsCanvas canvas) {
	this.canvas = canvas;
	
	try {
	    Class.forName("javax.bluetooth.LocalDevice");
	} catch (Exception e) {
	    Resources.networkAvailable = false;
	}
	
	Thread thread = new Thread(this);
	thread.start();
    }

    public final void stop() { stopped = true; }
    
    public final void run() {
	
	while (!stopped) {

	    frameStart = System.currentTimeMillis();

	    try {
		canvas.update();
		canvas.repaint();
	    } catch (Exception e) {
	    }

	    frameTime = (int)(System.currentTimeMillis() - frameStart);
	    // Frames aim at 80 ms: a 30 ms frame sleeps 50 ms, and one that runs over is clamped to 1
	    // ms so the thread still pauses briefly.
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
