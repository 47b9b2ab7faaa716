/*
 * Creates the canvas, prepares its tables, disables menu entry 10, shows the canvas and starts its
 * thread; on destroy, settings are saved before the platform is notified.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

	public RMCanvas canvas;
	
	public GameMIDlet()
	{
		canvas = new RMCanvas(this);
		canvas.initTables();
		canvas.menuEnabled[10] = 0;
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startThread();
	}
	
	public final void destroyApp( boolean unconditional ) 
	{
		// Settings are written before notifyDestroyed, because the MIDlet may be torn down once
		// the platform is notified.
		MenuUtil.saveSettings();
		notifyDestroyed();
	}

	public final void pauseApp() {}
	
	public final void startApp() {}

	/**
	 * Processes call to start vibra.
	 */
	public final void startVibra(int time) {
		if (!MenuUtil.sfxEnabled || MenuUtil.soundEnabled) return;
		try {
			Display.getDisplay(this).vibrate(time);
		} catch (Exception e) {
		}
	}
	

}
