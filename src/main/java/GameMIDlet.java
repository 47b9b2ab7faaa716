import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

	public RMCanvas canvas;
	
	public GameMIDlet()
	{
		canvas = new RMCanvas(this);
		canvas.a();
		canvas.f[10] = 0;
		Display.getDisplay(this).setCurrent(canvas);
		canvas.b();
	}
	
	public final void destroyApp( boolean unconditional ) 
	{
		e.d();
		notifyDestroyed();
	}

	public final void pauseApp() {}
	
	public final void startApp() {}

	/**
	 * Processes call to start vibra.
	 */
	public final void startVibra(int time) {
		if (!e.b_5 || e.a_8) return;
		try {
			Display.getDisplay(this).vibrate(time);
		} catch (Exception e) {
		}
	}
	

}
