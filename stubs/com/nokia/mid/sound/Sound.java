// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound): the speaker is a device, so
// this keeps the tone data and the playing state and plays nothing.
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private byte[] data;
	private int state = SOUND_STOPPED;
	private int gain;
	private SoundListener listener;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public int getState() {
		return state;
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	// loop 0 repeats until stop; the state stays playing until stop in any case
	public void play(int loop) {
		setState(SOUND_PLAYING);
	}

	public void stop() {
		setState(SOUND_STOPPED);
	}

	private void setState(int newState) {
		state = newState;
		if (listener != null) listener.soundStateChanged(this, newState);
	}
}
