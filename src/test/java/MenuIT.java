/*
 * Tests GameMIDlet's main menu: cursor wrapping, picking by digit, the help text and the sound
 * level. The class starts the MIDlet once, so the tests depend on each one ending on the main
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameMIDlet's own menus; each test starts and ends on the main menu. */
public class MenuIT extends GameHarness {
	@BeforeClass
	public static void start() throws Exception {
		startToMenu();
	}

	@Test
	public void cursorWrapsAndADigitPicksOnlyAListedItem() {
		// UP from the first item wraps to the last, index 5; three DOWNs then go 5, 0, 1, 2 and
		// select the games menu.
		key(canvas.getKeyCode(Canvas.UP));
		assertEquals(5, game.menuSelection);
		key(canvas.getKeyCode(Canvas.DOWN));
		key(canvas.getKeyCode(Canvas.DOWN));
		key(canvas.getKeyCode(Canvas.DOWN));
		command(GameScreen.selectCommand);
		assertEquals(4, game.menuItemCount);
		assertEquals(133, game.menuItems[0]);
		// The games menu lists four items, so 5 and 6 pick nothing and the menu stays.
		key('5');
		key('6');
		assertEquals(4, game.menuItemCount);
		assertFalse(game.showingHelp);
		assertEquals(0, game.phase);
		command(GameScreen.backCommand);
		assertEquals(6, game.menuItemCount);
	}

	@Test
	public void helpIsWrappedAndScrollsUntilBack() {
		key('5');
		assertTrue(game.showingHelp);
		assertTrue(GameScreen.lines.size() > 20);
		for (int i = 0; i < GameScreen.lines.size(); i++) {
			assertTrue(GameScreen.font.stringWidth((String) GameScreen.lines.elementAt(i)) < GameScreen.wrapWidth);
		}
		key(canvas.getKeyCode(Canvas.DOWN));
		key(canvas.getKeyCode(Canvas.DOWN));
		key(canvas.getKeyCode(Canvas.UP));
		// Two lines down and one up leave one line of scroll.
		assertEquals(GameScreen.lineSpacing, GameScreen.scrollOffset);
		command(GameScreen.backCommand);
		assertFalse(game.showingHelp);
		assertEquals(6, game.menuItemCount);
	}

	@Test
	public void soundLevelCyclesAndIsSavedInTheProfile() {
		// Each press of 4 changes the sound label and saves the level as stat 3; from SOUND MED at
		// 60 it goes 95, 0, 40 and back to 60.
		int[] items = { 90, 39, 56, 73 };
		int[] levels = { 95, 0, 40, 60 };
		for (int i = 0; i < 4; i++) {
			key('4');
			assertEquals(items[i], game.menuItems[3]);
			assertEquals(levels[i], storedProfile().getStat(3));
		}
		assertEquals("SOUND OFF", text(game.readString(39)));
	}
}
