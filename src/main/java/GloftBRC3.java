/*
 * Creates one shared GameState canvas on first construction, shows it and runs it on its own
 * thread; startApp shows it again, and destroyApp clears GameState.running and drops the canvas
 * before signalling destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftBRC3 extends MIDlet {
	static GameState gameCanvas = null;
	private static Display display = null;
	
    public GloftBRC3()
    {
        if(display == null)
            display = Display.getDisplay(this);
        if(gameCanvas == null){
            gameCanvas = new GameState();
            // Assigned before the thread starts, so it is already set when run begins.
            GameState.midlet = this;
            display.setCurrent(gameCanvas);
            new Thread(gameCanvas).start();
        }
    }

    public final void startApp()
    {
        if(gameCanvas != null)
            display.setCurrent(gameCanvas);
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
        if(gameCanvas != null) {
        	GameState.running = false;
            gameCanvas =  null;
        }
        notifyDestroyed();
    }
}
