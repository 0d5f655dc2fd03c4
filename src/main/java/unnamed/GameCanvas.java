package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import game.Gamelet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Runs the frame loop on its own thread; the game is updated and rendered inside paint, which is
 * driven by repaint and serviceRepaints.
 */
public class GameCanvas extends FullCanvas implements Runnable {

	// the delay in ms to wait between rendering each frame
	private long frameDelay = 70;
	
	// width and height of the canvas
	public static int screenWidth, screenHeight;
	public int lastKey;
	
	/**
	 * Field initializers run before the constructor body, so GameScreen is built before the screen
	 * size and save data are set.
	 */
	private GameScreen scene = new GameScreen(this);
	private boolean stopped;
	
	// the time and millis since the led state started changing
	private static long effectStartTime;
	
	// the time and millis since to stop changing effect
	private static long effectEndTime;
	
	
	// whether lights are currently *ON*
	private static boolean lightsOn;
	
	/* the type of led animation currently being performed 
	(0) - no blinking
	(1) - blinking timed
	(2) - blinking pulse 1 per second */
	private static int lightMode;
	
	// whether or not to vibrate phone (disabled if vibration is not supported)
	public static boolean vibrationEnabled = true;
	
	// record id to save to/load from
	private int recordId;
	
	// whether this is the first time the user has run the game
	public boolean firstRun;
	
	// save data
	private byte[] saveData;
	
	public GameCanvas() {
		
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		
		// 93 bytes is the save size; readValue and writeValue bound their writes by the same
		// number.
		saveData = new byte[93];
		recordId = 1;
		firstRun = false;
		loadGame();
		// no key pressed
		lastKey = 0x0FFFFFFF;
		stopped = false;
	}
	
	public void stop() {
		stopped = true;
	}

	@Override
	public void run() {
		try {
			while (!stopped) {
				
				updateLights();
				
				// time just before rendering
				long t = System.currentTimeMillis() + frameDelay;
					this.repaint();
					this.serviceRepaints();
				
				// wait until the frame delay has passed
				while (t > System.currentTimeMillis()) {
					// Yields rather than sleeps, so the thread keeps polling the clock until the
					// deadline.
					Thread.yield();
				}
			}
		} catch (Exception exc) {
		}
		
		Gamelet.instance.notifyDestroyed();
	}
	
	private void updateGame() {
		// A negative loadState means the game is set up; until then each frame calls initGame
		// instead of updating.
		if (scene.loadState < 0) {
			// set the pending state as the current state
			scene.enterPendingState();
			
			// pass the pressed key to the scene
			dispatchKey();			
			scene.update();
			
		} else {
			scene.initGame();
		}
		System.gc();
	}

	private void dispatchKey() {
		scene.onKeyPressed(lastKey);
		// no key pressed
		lastKey = 0x0FFFFFFF;
	}

	@Override
	public void paint(Graphics g) {
		// do nothing until the screen is initialized correctly
		if (scene == null) {
			return;
		}

		// update game and compute map
		updateGame();
		
		// render the game
		if (scene.loadState < 0) {
			scene.render(g);
		}
		
	}
	
	public void keyPressed(int keyCode) {
		lastKey = keyCode; // store most recently pressed key
	}
	
	
	/**
	 * Turns on the lights for a specified amount of time
	 * @param duration The time for which the lights will be turned on
	 */
	public static void turnLightsOn(long duration) {
		// Reset starttime and endtime for lights
		effectStartTime = System.currentTimeMillis();
		effectEndTime = effectStartTime + duration;
		lightsOn = true;
		DeviceControl.setLights(0, 100);
	}
	
	/**
	 * Turns off the lights for a specified amount of time
	 * @param duration The time for which the lights will be turned off
	 */
	public static void turnLightsOff(long duration) {
		// Reset starttime and endtime for lights
		effectStartTime = System.currentTimeMillis();
		effectEndTime = effectStartTime + duration;
		lightsOn = false;
		DeviceControl.setLights(0, 0);
	}
	
	
	/**
	 * Update the state of the lights depending on the mode
	 */
	public static void updateLights() {
		switch(lightMode) {
		case 0:
			// Lights are off. Nothing to update.
			break;
		case 1:
			// Indefinite blink mode
			if (effectEndTime <= System.currentTimeMillis()) {
				// The same duration is reused for each phase, e.g. startBlink(500) gives 500 ms on
				// and then 500 ms off.
				if (lightsOn) turnLightsOff(effectEndTime - effectStartTime);
				else turnLightsOn(effectEndTime - effectStartTime);
			}
			break;
		case 2:
			// Pulse: lights on for 1 second, then off for 1 second
			if (effectEndTime <= System.currentTimeMillis()) {
				if (lightsOn) turnLightsOff(1000);
				else turnLightsOn(1000);
			}
			break;
		}
	}
	
	
	/**
	 * Start continuous blinking of the led.
	 * @param effectTime Blinking on and off duration
	 */
	public static void startBlink(long effectTime) {
		lightMode = 1;
		turnLightsOn(effectTime);
	}
	
	
	/**
	 * Pulses the notification light at regular 1 seconds intervals
	 */
	public static void startPulse() {
		lightMode = 2;
		turnLightsOn(1000);
	}
	
	
	/**
	 * Vibrates the phone
	 * @param vibDuration The duration for vibration in ms
	 * @param vibIntensity The vibration intensity
	 */
	public static void vibrate(int vibDuration, int vibIntensity) {
		if (vibrationEnabled) {
			try {
				DeviceControl.startVibra(vibDuration, vibIntensity);
			} catch (Exception e) {
				// Vibration not supported
				vibrationEnabled = false;
			}
		}
	}
	
	public void saveGame() {
		RecordStore record = null;
		
		try {
			record = RecordStore.openRecordStore("heroes_v7", true);
		} catch (Exception rmsE) {	}
		
		if (record == null) {
			return;
		}
		
		try {
			// Record 1 is created by loadGame on the first run; this overwrites it in place.
			record.setRecord(recordId, saveData, 0, saveData.length);
		} catch (Exception e) { }
		
		try {
			if (record != null) {
				record.closeRecordStore();
			}
		} catch (Exception exxc) {
			
		}
	}
	
	private void loadGame() {
		RecordStore record = null;

		try {
			record = RecordStore.openRecordStore("heroes_v7", true);
		} catch (Exception rmsE) {
		}

		if (record == null) {
			return;
		}

		try {
			// An empty store gets a zeroed 93-byte record, which becomes record id 1 as the first
			// one added.
			if (record.getNumRecords() == 0) {
				firstRun = true;
				saveData = new byte[93];
				record.addRecord(saveData, 0, saveData.length);				
			} else {
				// The stored record replaces the buffer, so its length is whatever was saved.
				saveData = record.getRecord(recordId);
				firstRun = false;
			}
		} catch (Exception e) {
		}

		try {
			if (record != null) {
				record.closeRecordStore();
			}
		} catch (Exception exxc) {

		}
	}
	
	public int readCount(int address) {
		// Keeps bits 16 to 27, e.g. 0x0ABC0123 gives 0xABC.
		return (address >> 16) & 0xfff;
	}
	
	public byte readByte(int address) {
		address = address & 0xffff;
		if (address < saveData.length)
			return saveData[address];
		return 0x0;
	}
	
	public int readValue(int address, int param) {
		int value = 0;
		
		// the number of bytes
		int count = (address >> 28) & 7;
		// location of the bytes + shift by the value
		int pos = (address & 0xffff) + (param * count);
		
		if (pos >= 93)
			return 0;
		
		// Bytes that would fall past offset 92 are not read.
		for (int i = 0; pos < 93 && i < count; i++, pos++) {
			// need to convert the signed byte to an unsigned byte
			value += ((saveData[pos] + 256) & 0xff) << (i << 3);//  * 8);
		}
		
		return value;
	}	
	
	public void writeByte(byte data, int address) {
		address &= 0xffff;
		if (address < 93)
			saveData[address] = data;
	}
	
	public void writeValue(int value, int address, int param) {
		// the number of bytes
		int count = (address >> 28) & 7;
		// location of the bytes + shift by the value
		int pos = (address & 0xffff) + (param * count);
		
		if (pos >= 93)
			return;
		
		for (int i = 0; pos < 93 && i < count; i++, pos++) {
			// set each byte
			saveData[pos] = (byte)(value & 0xff);
			// Low byte first, matching the order readValue uses.
			value >>= 8;
		}
	}
	
}
