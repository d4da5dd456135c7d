/*
 * Binds the MIDlet's Display to a new Palette canvas and starts one repaint thread. The
 * constructor then polls every 100 ms until the display reports a current screen. repaint only
 * sets the thread's running flag.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainDisplay {
	public Display display;
	RepaintThread repaintThread;
	public Palette canvas;
	
	public MainDisplay(MIDlet midlet) {

		display = Display.getDisplay(midlet);
	
		canvas = new Palette(this);

		display.setCurrent(canvas);
		if (repaintThread == null) {
			repaintThread = new RepaintThread(this);
			repaintThread.start();
		}

		try {
			while (display.getCurrent() == null)
				Thread.sleep(100);
		} catch (InterruptedException e) {
			// passed on unchecked, the constructor declares no exceptions
			throw MainDisplay.<RuntimeException>rethrow(e);
		}
	}

	public final void repaint() {
		RepaintThread.setRunning(repaintThread, true);
	}

	/**
	 * Throws any Throwable unchecked: the cast to T is erased, so with T chosen as
	 * RuntimeException the caller needs no throws clause.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
