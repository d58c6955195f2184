/*
 * Tests the insult generator and training through the menu, and WordBank's matching, unlocking,
 * composing and saving rules directly. The menu tests share one started MIDlet and its live word
 * table. The rule tests work on a table freshly loaded from the record store and reset, so their
 * unlocks stay out of the live table. Tests that change the live table save its state first and
 * load it back at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The insult generator, training, and the word table's rules that they rest on. */
public class InsultIT extends GameHarness {
	@BeforeClass
	public static void start() throws Exception {
		startToMenu();
	}

	@Test
	public void insultGeneratorShowsAnOpeningAndUnlockedWords() throws Exception {
		WordBank words = game.insultStore;
		Set known = new HashSet();
		// Collects every upper-cased word of the unlocked lines, fields 1 to 11, with field 6 read
		// through getWord instead of getField; the insult's words after its opening must all come
		// from this set.
		for (int line = 0; words.getField(line, 0) != null; line++) {
			if (!words.isDone(line)) continue;
			for (int f = 1; f < 12; f++) {
				String field = f == 6 ? words.getWord(line) : words.getField(line, f);
				if (field != null) known.addAll(java.util.Arrays.asList(field.toUpperCase().split(" ")));
			}
		}
		// Openings are the strings.bin texts from offset 1305 to 1357.
		List openings = entries(1305, 1357);
		key('1');
		key('5');
		for (int n = 0; n < 2; n++) {
			command(GameScreen.okCommand);
			String insult = balloon();
			// The test expects white on the bottom screen row at textX plus 6 per balloon line
			// beyond the first, so with lineCount 4 the pixel is 12 to the right of textX.
			int lastRow = (Integer) get(game.face, "lineCount") - 2;
			assertEquals(0xFFFFFF, pixel((Integer) get(game.face, "textX") + 6 * lastRow, GameMIDlet.screenHeight - 1));
			String opening = null;
			for (int i = 0; i < openings.size(); i++) {
				if (insult.startsWith((String) openings.get(i))) opening = (String) openings.get(i);
			}
			assertTrue(insult, opening != null);
			// Everything after the opening must split into known words.
			String[] rest = insult.substring(opening.length()).split(" ");
			for (int i = 0; i < rest.length; i++) assertTrue(insult, known.contains(rest[i]));
			// Eight seconds of frames pass before the next OK asks for another insult.
			run(8000);
		}
		command(GameScreen.backCommand);
		assertEquals(6, game.menuItemCount);
	}

	@Test
	public void trainingRejectsUnknownAndKnownWordsAndLearnsANewOne() throws Exception {
		WordBank words = game.insultStore;
		int progress = words.getProgress();
		key('2');
		key('5');
		assertEquals(0, GameController.state);
		// Both cursor keys are only buffered until the next frame, as codes 1004 and 1005; step(1)
		// then consumes them.
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		assertEquals(1004, GameScreen.keyBuffer[0]);
		assertEquals(1005, GameScreen.keyBuffer[1]);
		step(1);
		// A word that is not in the table gets a reply from the texts at 201 to 407 and state 1,
		// and the state goes back to 0 once twelve seconds of frames have passed.
		type("qwerty");
		command(GameScreen.enterCommand);
		assertEquals(1, GameController.state);
		assertTrue(entries(201, 407).contains(balloon()));
		run(12000);
		assertEquals(0, GameController.state);
		// Six deletes clear the six typed letters before the next word.
		for (int i = 0; i < 6; i++) command(GameScreen.deleteCommand);
		// A word that is already known gets a reply from the texts at 512 to 660 instead.
		type("numpty");
		command(GameScreen.enterCommand);
		assertTrue(entries(512, 660).contains(balloon()));
		run(12000);
		for (int i = 0; i < 6; i++) command(GameScreen.deleteCommand);
		// A new word shows its line's sentence, raises progress, and is also saved, since a table
		// loaded from the store has its line done.
		type("slimy");
		command(GameScreen.enterCommand);
		assertEquals("YOUR UNCLE... SLIMY... WITH... FINGERS... ", balloon());
		assertTrue(words.getProgress() > progress);
		WordBank stored = storedProfile();
		assertTrue(stored.isDone(stored.findMatch("slimy".getBytes())));
		run(12000);
		command(GameScreen.backCommand);
		assertEquals(6, game.menuItemCount);
	}

	/**
	 * A table loaded as at start, with its profile reset, so that no test sees another's unlocks.
	 */
	private static WordBank freshProfile() {
		WordBank words = storedProfile();
		words.resetProfile();
		return words;
	}

	private static int line(WordBank words, String word) {
		return words.findMatch(word.getBytes());
	}

	@Test
	public void findMatchTakesTheWordOrAName() {
		WordBank words = freshProfile();
		// findMatch takes a line's word (field 5) or its name, so "your uncle" finds the slimy
		// line; a word found only in another field, or a prefix, gives -1.
		assertEquals("numpty", words.getField(line(words, "numpty"), 5));
		assertEquals("slimy", words.getField(line(words, "your uncle"), 5));
		assertEquals(-1, line(words, "fingers"));
		assertEquals(-1, line(words, "numpt"));
	}

	@Test
	public void aGroupLineUnlocksTheLinesItNames() {
		WordBank words = freshProfile();
		// Marking the animals line also unlocks the four lines it names, but not goblin.
		words.markDone(line(words, "animals"), false);
		String[] group = { "toad", "pig", "slug", "weasel" };
		for (int i = 0; i < group.length; i++) assertTrue(words.isDone(line(words, group[i])));
		assertFalse(words.isDone(line(words, "goblin")));
	}

	@Test
	public void digitLinesUnlockLowestFirstOrByTheLearnedCount() {
		WordBank words = freshProfile();
		// Each markFirstDigit unlocks the next digit line, lowest first: one call reaches turd,
		// three reach dingbat but not arse.
		words.markFirstDigit();
		assertTrue(words.isDone(line(words, "turd")));
		assertFalse(words.isDone(line(words, "stinker")));
		words.markFirstDigit();
		words.markFirstDigit();
		assertTrue(words.isDone(line(words, "dingbat")));
		assertFalse(words.isDone(line(words, "arse")));
		// After three more lines are learned, markLowDigits unlocks up to bonehead but still not
		// nincompoop.
		words.markDone(line(words, "slimy"), false);
		words.markDone(line(words, "warty"), false);
		words.markDone(line(words, "toad"), false);
		words.markLowDigits();
		assertTrue(words.isDone(line(words, "arse")));
		assertTrue(words.isDone(line(words, "bonehead")));
		assertFalse(words.isDone(line(words, "nincompoop")));
	}

	@Test
	public void insultsGrowWithTheLearnedCount() {
		WordBank words = game.insultStore;
		byte[] kept = words.saveState();
		// A fixed seed makes the forty composed insults repeat from run to run.
		GameMIDlet.randomGen = new java.util.Random(7);
		words.resetProfile();
		// A reset profile composes insults of at most three words; with every "L" line marked, at
		// least one reaches seven.
		assertTrue(longestInsult(words) <= 3);
		for (int i = 0; words.getField(i, 0) != null; i++) {
			if (words.getField(i, 0).equals("L")) words.markDone(i, true);
		}
		assertTrue(longestInsult(words) >= 7);
		words.loadState(kept);
	}

	private static int longestInsult(WordBank words) {
		int longest = 0;
		for (int i = 0; i < 40; i++) longest = Math.max(longest, words.composeSentence().split(" ").length);
		return longest;
	}

	@Test
	public void savedStateKeepsUnlockedLinesAndStats() {
		WordBank words = freshProfile();
		words.markDone(line(words, "goblin"), false);
		int[] stats = { 1234, 5678, 77, 95 };
		for (int i = 0; i < 4; i++) words.setStat(i, stats[i]);
		WordBank copy = freshProfile();
		copy.loadState(words.saveState());
		assertTrue(copy.isDone(line(copy, "goblin")));
		assertTrue(copy.isDone(line(copy, "numpty")));
		assertFalse(copy.isDone(line(copy, "warty")));
		for (int i = 0; i < 4; i++) assertEquals(stats[i], copy.getStat(i));
		RecordStoreHelper store = game.resourceLoader;
		// Overwrites the profile record with eight bytes; a load from it is expected to give 1000
		// for stat 0, and saveProfile then writes the live table back.
		store.writeRecord("Angry Kid Data", store.findRecordId("Angry Kid Data", 0), new byte[8]);
		assertEquals(1000, storedProfile().getStat(0));
		game.insultStore.saveProfile();
	}
}
