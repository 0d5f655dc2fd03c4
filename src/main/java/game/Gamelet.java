package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.SoundPlayer;

public class Gamelet extends MIDlet {

	public static Gamelet instance = null;
	public GameCanvas canvas;
	
	public void startApp() {
		// startApp runs again on resume after pauseApp; the canvas and its thread keep running.
		if (canvas != null) return;
		// Set before the canvas thread starts, since that thread calls notifyDestroyed through
		// this field when its loop ends.
		instance = this;
		SoundPlayer.volume = SoundPlayer.defaultVolume;
		canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		(new Thread(canvas)).start();
	}
	public void destroyApp(boolean uncond) {
		instance = null;
	}
	public void pauseApp() {

	}
}
