/*
 * Plays one sound through a single MMAPI Player loaded from a class resource. prepare builds,
 * realizes and prefetches the player and applies the stored volume; startAtVolume restarts it at a
 * new level; stop closes it and clears both fields. A successful prepare must come before
 * startAtVolume, which uses player directly.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	public Player player = null;
	private VolumeControl volumeControl = null;
	/**
	 * Level on VolumeControl's 0–100 scale, applied on each prepare and each start.
	 */
	public int volume = 60;
        

	public final boolean prepare(PlayerListener listener,int index1,String resource,String contentType) {
		// Cleared first so a failed load leaves player null.
		player = null;
		volumeControl = null;
                boolean result=true;
                try {
                        InputStream stream = getClass().getResourceAsStream(resource);
                        if (stream != null) {
                            player = Manager.createPlayer(stream,contentType);
                            player.realize();
                            player.prefetch();
                            // A failed volume setup is logged only: the player stays prepared and
                            // result stays true.
                            try {
                                initVolume(volume);
                            } catch (Exception e) {
                                 System.out.println("Couldn't create volume control");
                                 System.out.println(e.toString());
                            }
                        }
                        else
                            result=false;
                        

		} catch (IOException e) {
			System.out.println("SoundPlayer::CreatePlayer()-ERROR IOException - can't play file, " + resource);
                        System.out.println(e.toString());
			// The error tone is 4000 ms for IOException and 500 ms for MediaException.
			playTone(100,4000);
			result=false;
		} catch (MediaException e) {
			System.out.println("SoundPlayer::CreatePlayer()-ERROR MediaException - can't play file " + resource);
                        System.out.println(e.toString());
			playTone(127,500);
			result=false;
		} catch (Exception e) {
                   	System.out.println("Some other exception");
                        System.out.println(e.toString());
		}
		
		return result;
	}
	
	public final void startAtVolume(int soundLevel,int index1) {
		// Stored so the next prepare applies the same level.
		volume = soundLevel;
		try {
                    // Any failure from stop is swallowed so the start below is still attempted.
                    player.stop();
		} catch (Exception e) {};
		try {
                    if ((volumeControl != null))
                        volumeControl.setLevel(volume);
                    player.start();
                } catch (MediaException e1) {};
	}
	
	private final void closePlayer() throws MediaException {
		if (player != null) {
			// After stop the player is PREFETCHED, so the next check also deallocates it before
			// close.
			if (player.getState() == Player.STARTED) {
                            player.stop();
			}
			if (player.getState() == Player.PREFETCHED) {
                            player.deallocate();
			}
			player.close();
                }
                player = null;
		return;
	}


	private final void clearFields() {
		player = null;
            	volumeControl = null;
		return;
	}

	private final void releasePlayer() {
		try {
                    closePlayer();
		} catch (MediaException e) {};
		clearFields();
		return;
	}

	public final void stop(PlayerListener listener) {
		if (player != null) {
                    releasePlayer();
		}
		return;
	}
	
	private final boolean hasVolumeControl() {
		boolean result = false;
		if ((player != null)) {
			Control[] cos = player.getControls();
			if ((cos.length > 0)) {
				for (int i = 0;i<cos.length;i++) {
					if ((cos[i] instanceof VolumeControl)) {
						result = true;
					}
				}
			}
		}
		return result;
	}
	
	private final void initVolume(int soundLevel) {
		if ((player != null)) {
                    if ((hasVolumeControl())) {
			// The short name is resolved within javax.microedition.media.control.
			volumeControl = (VolumeControl)player.getControl("VolumeControl");
				
			if ((volumeControl != null)) {
                            volumeControl.setLevel(soundLevel);
			}
                    }
           	}
	}
	
	/**
	 * Always plays MIDI note 60 at volume 100. The note argument is ignored, and the second
	 * argument is the tone's duration in ms.
	 */
	private final void playTone(int note,int duration) {
		try {
                    Manager.playTone(60,duration,100);
		} catch (MediaException e) {
		}
		return;
	}
}
