/*
 * Runs the canvas thread for real, pauses with a DOWN key waiting, and checks that the key only
 * scrolls the help once startApp resumes. Hiding and showing the canvas, or resuming, must leave
 * exactly one canvas thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Pause and resume as MicroEmulator makes them, with the canvas thread running. */
public class PauseIT extends GameHarness {
	@Test
	public void pauseStopsTheTicksAndResumeGoesOn() throws Exception {
		startToMenu();
		key('5');
		settle();
		canvas.startThread();
		// Waits up to a second for the thread to start.
		for (int i = 0; i < 20 && GameScreen.threadCount == 0; i++) Thread.sleep(50);
		game.pauseApp();
		canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		Thread.sleep(500);
		assertEquals(0, GameScreen.scrollOffset);
		game.startApp();
		for (int i = 0; i < 40 && GameScreen.scrollOffset == 0; i++) Thread.sleep(50);
		assertEquals(GameScreen.lineSpacing, GameScreen.scrollOffset);
		Thread.sleep(300);
		// Resuming leaves one thread running, and a hide then show keeps it at one.
		assertEquals(1, GameScreen.threadCount);
		canvas.hideNotify();
		canvas.showNotify();
		Thread.sleep(300);
		assertEquals(1, GameScreen.threadCount);
		canvas.commandAction(GameScreen.backCommand, canvas);
		for (int i = 0; i < 40 && game.showingHelp; i++) Thread.sleep(50);
		assertEquals(6, game.menuItemCount);
		assertTrue(!game.showingHelp);
	}
}
