// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl): the lights and the
// vibrator are a device, so this only keeps their state.
package com.nokia.mid.ui;

public class DeviceControl {

	// level of the lights, 0 = off
	public static int lights;
	// how many times the vibrator was started, and the time it runs until
	public static int vibraCount;
	public static long vibraUntil;

	public static void setLights(int num, int level) {
		lights = level;
	}

	public static void startVibra(int freq, long duration) {
		vibraCount++;
		vibraUntil = System.currentTimeMillis() + duration;
	}
}
