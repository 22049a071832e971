import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: builds the one GameDevice and runs its loop.
 */
public final class GameMIDlet extends MIDlet {
	private GameDevice device;
	
	protected void startApp() {
		// A later start after pauseApp resumes the same device.
		if (device == null) {
			GameUtil.midlet = this;
			device = new GameDevice();
			new Thread(device).start();
		}
		Display.getDisplay(this).setCurrent(device);
	}
	
	protected void pauseApp() {
	}
	
	protected void destroyApp(boolean unconditional) {
		GameDevice.flush();
	}
}
