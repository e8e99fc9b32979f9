/*
 * Starts the game: the first startApp creates the display and an OthelloCanvas and shows it, and
 * later calls return early; pause hides the canvas, and destroy syncs its record store before
 * hiding it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet {

	public static GMIDlet instance;
	public static OthelloCanvas canvas;
	public static Display display;

	public GMIDlet () {
		instance = this;
	}
	
	public final void startApp() {
		if(display != null) {
			return;
		}
		
		display = Display.getDisplay(this);
		canvas = new OthelloCanvas();
		display.setCurrent(canvas);
	}

	public final void pauseApp() {
      canvas.hideNotify();
	}

	public final void destroyApp(boolean unconditional) {
      canvas.syncRecordStore(true);
		canvas.hideNotify();
	}

	public static final void shutdown() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	
}
