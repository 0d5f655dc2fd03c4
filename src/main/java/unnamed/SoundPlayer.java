package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.DataInputStream;

public class SoundPlayer implements SoundListener {

	public static int defaultVolume = 80;
	private static Sound playingSound;
	public static int volume = 80;
	private Sound sound;
	
	/**
	 * Reads a length-prefixed tone sequence from the shared stream, so players must be built in
	 * stream order; on failure sound stays null and the play calls do nothing.
	 */
	public SoundPlayer(int id) {
		// the sound data is read from the current position of the resource stream
		DataInputStream fs = GameScreen.resourceStream;		

		try {
			byte[] d = new byte[fs.readInt()];
			fs.readFully(d);
			sound = new Sound(d, Sound.FORMAT_TONE);
			sound.setSoundListener(this);
		} catch (Exception exc) {  
			sound = null;
		}
	}
	
	public static void stopPlaying() {
		if (playingSound == null) return;
		if (playingSound.getState() == Sound.SOUND_PLAYING) {
			try  {
				playingSound.stop();
			} catch (Exception e) {
				playingSound = null;
			}
		}
	}

	private boolean prepareSound() {
		if (sound == null) return false;
		if (sound.getState() != Sound.SOUND_STOPPED) return false;
		
		// Volume is capped at 255, and zero or below skips playback.
		if (SoundPlayer.volume > 255) SoundPlayer.volume = 255;
		if (SoundPlayer.volume <= 0) return false;
		
		// stop playing sounds
		SoundPlayer.stopPlaying();
		// set the volume
		sound.setGain(volume);
		return true;
	}
	
	public void playLooped() {
		// make sure we can play
		if (prepareSound() == false) return;
		
		// Loop count 0 repeats until stopped.
		try {
			sound.play(0);
		} catch (Exception exc) { }
	}
	
	public void soundStateChanged(Sound sound, int event) {
		switch (event) {
		case Sound.SOUND_PLAYING:
			playingSound = sound;
			break;
		case Sound.SOUND_STOPPED:
			playingSound = null;
			break;
		}
	}
	
	public void playOnce() {
		// prepare for sound to be played
		if (prepareSound() == false) return;
		
		// Loop count 1 plays once.
		try {
			sound.play(1);
		} catch (Exception exc) { }
	}
}
