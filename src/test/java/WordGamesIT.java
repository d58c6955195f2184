/*
 * Tests Hangman and the word scramble from the games menu, which the class opens once, so each
 * test goes back to it with Back. Guesses and words are typed by multi-tap and sent with Enter;
 * secret words are read from private fields. The last test checks FaceDisplay's face queue on its
 * own new object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** HangmanGame and WordScrambleScreen from the games menu; each test starts and ends there. */
public class WordGamesIT extends GameHarness {
	@BeforeClass
	public static void start() throws Exception {
		startToMenu();
		key('3');
	}

	/**
	 * Key 1 opens Hangman and 5 gets past its first screen to state 0.
	 */
	private static HangmanGame startHangman() throws Exception {
		key('1');
		key('5');
		assertEquals(0, HangmanGame.state);
		return (HangmanGame) get(game, "hangmanGame");
	}

	private static void guess(char letter) {
		submit(String.valueOf(letter));
	}

	private static void submit(String word) {
		type(word);
		command(GameScreen.enterCommand);
	}

	private static String lettersNotIn(String word) {
		StringBuffer misses = new StringBuffer();
		for (char c = 'A'; c <= 'Z'; c++) if (word.indexOf(c) < 0) misses.append(c);
		return misses.toString();
	}

	@Test
	public void hangmanRoundSolvedThenRoundLostToGameOver() throws Exception {
		// Stat 0 is set to 105, so a later score of 110 is expected to be saved to the stored
		// profile.
		game.insultStore.setStat(0, 105);
		HangmanGame hangman = startHangman();
		String word = (String) get(hangman, "secretWord");
		// Guesses each different non-space letter once, at its first place in the word.
		for (int i = 0; i < word.length(); i++) if (word.charAt(i) != ' ' && word.indexOf(word.charAt(i)) == i) guess(word.charAt(i));
		assertEquals(100, get(hangman, "score"));
		assertEquals("YES! IT WAS " + word, balloon());
		// The test expects a guess after the solve to leave 9 lives.
		guess(word.charAt(0));
		assertEquals(9, get(hangman, "livesLeft"));
		run(20000);
		assertEquals(0, HangmanGame.state);
		// Twenty seconds of frames bring the next round; nine letters missing from its word raise
		// the score from 100 to 110 and show text 1468.
		String misses = lettersNotIn((String) get(hangman, "secretWord"));
		for (int i = 0; i < 9; i++) guess(misses.charAt(i));
		assertEquals(110, get(hangman, "score"));
		assertEquals(text(game.readString(1468)), balloon());
		assertEquals(110, storedProfile().getStat(0));
		// The tenth miss leaves no lives, and twenty seconds later the state is 4.
		guess(misses.charAt(9));
		assertEquals(0, get(hangman, "livesLeft"));
		run(20000);
		assertEquals(4, HangmanGame.state);
		command(GameScreen.backCommand);
		assertEquals(133, game.menuItems[0]);
	}

	@Test
	public void hangmanRepeatedGuessCostsALifeAndTheBarShadesToRed() throws Exception {
		HangmanGame hangman = startHangman();
		String word = (String) get(hangman, "secretWord");
		// The bar at (3, 3) is green at the start, yellow once the repeated guess and four misses
		// leave 4 lives, and red at 1 life.
		assertEquals(0x00FF00, pixel(3, 3));
		guess(word.charAt(0));
		guess(word.charAt(0));
		assertEquals(8, get(hangman, "livesLeft"));
		String misses = lettersNotIn(word);
		for (int i = 0; i < 4; i++) guess(misses.charAt(i));
		assertEquals(0xFFE000, pixel(3, 3));
		for (int i = 4; i < 7; i++) guess(misses.charAt(i));
		assertEquals(1, get(hangman, "livesLeft"));
		assertEquals(0xFF3800, pixel(3, 3));
		command(GameScreen.backCommand);
		assertEquals(133, game.menuItems[0]);
	}

	@Test
	public void scrambleRoundSolvedThenRoundTimedOut() throws Exception {
		// Key 2 opens the scramble and 5 starts a round in phase 0.
		key('2');
		key('5');
		WordScrambleScreen scramble = (WordScrambleScreen) get(game, "scrambleScreen");
		assertEquals(0, get(scramble, "phase"));
		String word = (String) get(scramble, "word");
		// A quick right answer pays 100, and sending it again does not change that.
		submit(word);
		assertEquals(100, get(scramble, "roundScore"));
		assertEquals("YES! IT WAS " + word, balloon());
		submit(word);
		assertEquals(100, get(scramble, "roundScore"));
		run(20000);
		assertEquals(0, get(scramble, "phase"));
		while (get(scramble, "phase").equals(0)) step(50);
		assertEquals(2, get(scramble, "phase"));
		submit((String) get(scramble, "word"));
		assertEquals(2, get(scramble, "phase"));
		assertEquals(100, get(scramble, "roundScore"));
		command(GameScreen.backCommand);
		assertEquals(133, game.menuItems[0]);
	}

	@Test
	public void scrambleKeepsSpacesChangesTheOrderAndPaysByTimeBand() throws Exception {
		WordBank words = game.insultStore;
		byte[] kept = words.saveState();
		byte[] onlyOne = (byte[]) kept.clone();
		// Clears every byte but the last 16, then sets bit line % 8 of byte line / 8, so only the
		// bogey eater line is unlocked and each round uses it.
		for (int i = 0; i < onlyOne.length - 16; i++) onlyOne[i] = 0;
		int line = words.findMatch("bogey eater".getBytes());
		onlyOne[line / 8] |= 1 << (line % 8);
		words.loadState(onlyOne);
		key('2');
		WordScrambleScreen scramble = (WordScrambleScreen) get(game, "scrambleScreen");
		Method startRound = WordScrambleScreen.class.getDeclaredMethod("startRound");
		startRound.setAccessible(true);
		for (int n = 0; n < 20; n++) {
			startRound.invoke(scramble);
			String shuffled = (String) get(scramble, "shuffledWord");
			assertNotEquals("BOGEY EATER", shuffled);
			// The space stays at index 5, the letters are the same multiset, and the result never
			// matches the word.
			assertEquals(5, shuffled.indexOf(' '));
			char[] a = shuffled.toCharArray(), b = "BOGEY EATER".toCharArray();
			java.util.Arrays.sort(a);
			java.util.Arrays.sort(b);
			assertEquals(new String(b), new String(a));
		}
		words.loadState(kept);
		Method points = WordScrambleScreen.class.getDeclaredMethod("scoreForTime", long.class);
		points.setAccessible(true);
		// Pay is 100 under 10 s, then 20 less each 10 s band: 10000 pays 80, 40000 pays 20, 59999
		// pays 10 and 60000 pays 0.
		long[] times = { 0, 9999, 10000, 20000, 30000, 40000, 59999, 60000 };
		int[] paid = { 100, 100, 80, 60, 40, 20, 10, 0 };
		for (int i = 0; i < times.length; i++) assertEquals(paid[i], points.invoke(scramble, times[i]));
		command(GameScreen.backCommand);
		assertEquals(133, game.menuItems[0]);
	}

	@Test
	public void queuedFacesAreFoundAfterTheRingBufferWraps() {
		FaceDisplay face = new FaceDisplay(game);
		// Queues eight faces of 10 ms each, lets six 100 ms updates go by, then queues three more;
		// face 9, still waiting, and 23 are found after the wrap, and 3 is not.
		for (int f = 2; f < 10; f++) face.enqueueFace(f, 10);
		for (int i = 0; i < 6; i++) face.update(100);
		face.enqueueFace(23, 500);
		face.enqueueFace(24, 500);
		face.enqueueFace(25, 500);
		assertTrue(face.hasQueuedFace(23));
		assertTrue(face.hasQueuedFace(9));
		assertFalse(face.hasQueuedFace(3));
	}
}
