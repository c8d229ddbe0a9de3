/*
 * MIDlet entry point: the constructor records the instance and creates the GameController,
 * startApp starts or resumes it, destroyApp stops playing, and pausing does nothing.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Mid extends MIDlet {
	private static GameController game;
	public static Mid instance;
	
	public Mid() {
		instance = this;
		Mid.game = new GameController();
	}

	public final void startApp() {
		game.startOrResume();
	}

	public final void pauseApp() {
	}

	public final void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
		game.stopPlaying(unconditional);
	}
}
