/*
 * Presses 6 on the main menu, runs the overlay's frames with the MIDlet still current, then checks
 * that one more frame ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitIT extends GameHarness {
	@Test
	public void exitShowsTheCreditsThenDestroysTheMIDlet() throws Exception {
		startToMenu();
		key('6');
		assertEquals(1, game.phase);
		assertNotNull(game.overlayFrame);
		run(4800);
		assertEquals(game, MIDletBridge.getCurrentMIDlet());
		step(300);
		// Gives the emulator time to switch away from the destroyed MIDlet.
		Thread.sleep(500);
		assertNotSame(game, MIDletBridge.getCurrentMIDlet());
	}
}
