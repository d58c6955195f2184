import java.util.Random;

/**
 * Sound manager exposing simplified playback APIs.
 * At level 0, no audio will be played by {@link #playTrack}.
 */
public final class SoundManager {
	private boolean enabled;
	private int level;
	private PlayerListener player;
	
	public SoundManager(GameMIDlet midlet) {
		this.enabled = true;
		this.level = 60;
		this.player = new PlayerListener(midlet);
		// This Random is created and not kept.
		new Random(System.currentTimeMillis());
		this.player.setLevel(60);
	}

	/** Plays the intro theme. */
	public final void playIntro(int duration) {
		playTrack("/intro.mid", duration);
	}

	/** Plays a music track by path. */
	public final void playTrack(String path, int loops) {
		if (level == 0) {
			return;
		}
		if (enabled) {
			player.play(loops, path);
		}
	}
	
	/**
	 * Plays with variant -1 and no alternate path.
	 */
	public final void playWithDefaults(int trackIndex, String path, int value1, int value2) {
		play(trackIndex, path, value1, value2, -1, null);
	}

	public final void play(int mode, String path, int value1, int value2, int variant, String altPath) {
		if (this.level == 0) {
			return;
		}
		if (enabled) {
			// This is a reference comparison, so only the literal "" takes the sound branch and an
			// equal string built at runtime does not.
			if (path != "") {
				if (variant == -1) {
					// Variant -1 plays the path built from the given one.
					player.play(mode, buildPath(mode, path));
					return;
				}
				if (variant == 0) {
					player.play(mode, altPath);
					return;
				}
			} else {
				player.playSound(mode, value1, value2);
			}
		}
	}

	/**
	 * Plays a quick effect by index.
	 * @param index effect index from data
	 */
	public final void playEffect(int index, int variant) {
		if (enabled) {
			player.playSound(index, 1, 1);
		}
	}

	public final void mute() {
		enabled = false;
	}

	public final void unmute() {
		enabled = true;
	}

	public final void setLevel(int level) {
		this.level = level;
		player.setLevel(level);
	}

	/**
	 * Maps the level 0/40/60/95 to an index 0..3; any other level, or muted, gives 0.
	 */
	public final int getLevelIndex() {
		int output = 0;
		if (enabled) {
			switch(level) {
			case 0:
				output = 0;
				break;
			case 40:
				output = 1;
				break;
			case 60:
				output = 2;
				break;
			case 95:
				output = 3;
				break;
			}
		}
		return output;
	}

	private final String buildPath(int variant, String form) {
		StringBuffer prefix = new StringBuffer();
		prefix.append("/");
		prefix.append(form);
		return prefix.toString();
	}

}
