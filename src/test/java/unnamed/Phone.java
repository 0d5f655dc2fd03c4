package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.Gamelet;

/**
 * Test helper: boots MicroEmulator's device once, with the game that Gamelet starts, and plays
 * fresh GameCanvas games frame by frame through their paint, keeping the text each frame shows.
 */
public class Phone extends Graphics {

	// the canvas Gamelet built, on its own loop, and the title states it went through
	static GameCanvas live;
	static String titleStates = "";

	public final GameCanvas canvas;
	public final GameScreen game;
	private final StringBuilder text = new StringBuilder();
	private int lastY;

	public Phone() {
		boot();
		canvas = new GameCanvas();
		game = (GameScreen) get(canvas, "scene");
		frame();
	}

	static synchronized void boot() {
		if (live != null) return;
		new Thread() {
			public void run() {
				org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
						"--resizableDevice", "128", "128", "game.Gamelet"});
			}
		}.start();
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			Gamelet midlet = Gamelet.instance;
			if (live == null && midlet != null) live = midlet.canvas;
			if (live != null) {
				String state = " " + ((GameScreen) get(live, "scene")).state;
				if (!titleStates.endsWith(state)) titleStates += state;
				if (state.equals(" 0")) {
					watchPressAnyKey();
					return;
				}
			}
			Thread.yield();
		}
		throw new AssertionError("the game did not reach the press-any-key screen: " + titleStates);
	}

	// seen on the press-any-key screen of the live game, before any other game changes the lights
	static boolean lightsBlinked, tunePlaying;

	private static void watchPressAnyKey() {
		boolean on = false, off = false;
		com.nokia.mid.sound.Sound tune = (com.nokia.mid.sound.Sound) get(((GameScreen) get(live, "scene")).tuneSound, "sound");
		for (long end = System.currentTimeMillis() + 2000; !(on && off && tunePlaying) && System.currentTimeMillis() < end; ) {
			on |= com.nokia.mid.ui.DeviceControl.lights > 0;
			off |= com.nokia.mid.ui.DeviceControl.lights == 0;
			tunePlaying = tune.getState() == com.nokia.mid.sound.Sound.SOUND_PLAYING;
			Thread.yield();
		}
		lightsBlinked = on && off;
	}

	/** Runs one frame and returns the text it drew. */
	public String frame() {
		text.setLength(0);
		lastY = Integer.MIN_VALUE;
		canvas.paint(this);
		return text.toString();
	}

	public String key(int... keys) {
		String shown = "";
		for (int k : keys) {
			canvas.keyPressed(k);
			shown = frame();
		}
		return shown;
	}

	/** Runs frames until the game is in state, or fails after 2000 frames. */
	public String frames(int state) {
		for (int i = 0; i < 2000; i++) {
			String shown = frame();
			if (game.state == state && game.nextState < 0) return shown;
		}
		throw new AssertionError("never reached state " + state + ", stays in " + game.state);
	}

	public static Object get(Object o, String name) {
		try {
			Class c = o instanceof Class ? (Class) o : o.getClass();
			while (!hasField(c, name)) c = c.getSuperclass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o instanceof Class ? null : o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static boolean hasField(Class c, String name) {
		for (Field f : c.getDeclaredFields())
			if (f.getName().equals(name)) return true;
		return false;
	}

	// text is kept, line by line; nothing else is drawn
	public void drawString(String s, int x, int y, int anchor) {
		if (y != lastY && text.length() > 0) text.append('\n');
		lastY = y;
		text.append(s);
	}
	public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
		drawString(s.substring(offset, offset + len), x, y, anchor);
	}
	public void drawImage(Image img, int x, int y, int anchor) { }
	public void drawLine(int x1, int y1, int x2, int y2) { }
	public void drawRect(int x, int y, int w, int h) { }
	public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { }
	public void fillRect(int x, int y, int w, int h) { }
	public void fillArc(int x, int y, int w, int h, int start, int arc) { }
	public void setClip(int x, int y, int w, int h) { }
	public void setColor(int rgb) { }
	public void setFont(Font font) { }
}
