import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GTSMIDlet extends MIDlet {

	public static GTSMIDlet instance;
	/**
	 * The Displayable that the score table returns to: the game canvas.
	 */
	public static Displayable gameCanvas;
	private static GameView gameView;

	public GTSMIDlet() {
		instance = this;
	}

	public final void startApp() {
		// The first start creates the canvas, which shows itself and starts its thread; a start
		// after a pause shows it again.
		if (gameView == null) {
			gameCanvas = gameView = new GameView();
		} else {
			gameView.resume();
		}
	}

	public final void pauseApp() {
		GameView.markSuspended();
	}

	public final void destroyApp(boolean unconditional) {
		GameView.clearDisplay();
		notifyDestroyed();
	}
}
