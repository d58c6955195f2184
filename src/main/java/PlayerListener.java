import javax.microedition.media.Manager;

/**
 * Plays the tunes through a SoundPlayer and the short effects as tones, both at the level kept by
 * setLevel (0-100). Nothing is thrown out of it: with no audio output the host throws from the
 * MIDI player and from playTone, and a key handler that plays a sound would then be lost.
 */
public final class PlayerListener {
	private final SoundPlayer soundPlayer = new SoundPlayer();
	private int level = 60;

	public PlayerListener(GameMIDlet midlet) {
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Stops the tune that is playing, then prepares path and starts it at the level.
	 */
	public final void play(int loops, String path) {
		try {
			// The old tune is stopped before the new one is prepared. When prepare returns false,
			// nothing is started and no tune plays.
			soundPlayer.stop(this);
			if (soundPlayer.prepare(this, loops, path, "audio/midi")) {
				soundPlayer.startAtVolume(level, loops);
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * A short tone: the note rises with index and value1, and value2 counts 100 ms steps.
	 */
	public final void playSound(int index, int value1, int value2) {
		try {
			// The note is 60 + index + value1 and the length is 100 ms per value2 step: index 2,
			// value1 3 and value2 4 give note 65 for 400 ms.
			Manager.playTone(60 + index + value1, 100 * value2, level);
		} catch (Throwable e) {
		}
	}
}
