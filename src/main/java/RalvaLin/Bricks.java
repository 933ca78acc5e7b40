package RalvaLin;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts; it shows one BricksMain for its whole life.
 */
public class Bricks extends MIDlet {

	protected BricksMain main;

	protected void startApp() {
		if (main == null) {
			main = new BricksMain(this);
		}
		Display.getDisplay(this).setCurrent(main);
	}

	protected void pauseApp() {
	}

	/**
	 * Stops the game thread; its run() ends on the interrupt.
	 */
	protected void destroyApp(boolean unconditional) {
		if (main != null) {
			main.thread.interrupt();
		}
	}
}
