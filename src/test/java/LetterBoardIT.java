/*
 * Tests LetterBoard, started from the games menu with a seeded random generator and stat 2 set to
 * 4, and then its reel rules through direct calls on the same board. Each rule test resets the
 * board first; score sets fixed letters and scores them. Tests that unlock words save the live
 * word table and load it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** LetterBoard from the games menu, and the rules of its reels. */
public class LetterBoardIT extends GameHarness {
	static LetterBoard board;

	@BeforeClass
	public static void start() throws Exception {
		startToMenu();
		// Seed 5 makes the spins the same on every run.
		GameMIDlet.randomGen = new Random(5);
		key('3');
		// Stat 2 is set between opening the games menu and opening the board.
		game.insultStore.setStat(2, 4);
		key('3');
		board = (LetterBoard) get(game, "letterBoard");
	}

	@Test
	public void spinsPayAndCostLivesThenACashOutSavesTheBest() {
		board.resetBoard();
		assertTrue(board.introShown);
		key('5');
		boolean paid = false;
		for (int spin = 0; spin < 30 && !paid; spin++) {
			int before = board.lives;
			// Each spin costs one life before it is scored; five seconds of frames later a spin
			// that paid leaves more lives than that.
			command(GameScreen.okCommand);
			assertEquals(before - 1, board.lives);
			run(5000);
			paid = board.lives > before - 1;
		}
		assertTrue(paid);
		int lives = board.lives;
		assertTrue(lives > 4);
		// Back cashes out: the lives are saved as stat 2, turd is unlocked in the stored profile,
		// and the games menu (first item 133) shows again.
		command(GameScreen.backCommand);
		assertTrue(board.won);
		assertEquals(lives, storedProfile().getStat(2));
		assertTrue(storedProfile().isDone(game.insultStore.findMatch("turd".getBytes())));
		run(1000);
		key('5');
		assertEquals(133, game.menuItems[0]);
		key('3');
	}

	/**
	 * Scores three set reels from 5 lives and no bonuses, so pendingBonuses holds just this
	 * round's pay.
	 */
	private static void score(int a, int b, int c) {
		board.lives = 5;
		board.pendingBonuses = 0;
		board.letters = new int[] { a, b, c };
		board.scoreRound();
	}

	@Test
	public void eachPairAndTriplePaysItsLives() {
		board.resetBoard();
		// Each row is a letter, its pay for a pair and for three of a kind; letter 3 pays 7 for a
		// pair and 10 for a triple, letter 0 pays nothing. The odd reel is 1 for letter 0 and 0
		// otherwise.
		int[][] pays = { { 0, 0, 0 }, { 1, 3, 6 }, { 2, 2, 4 }, { 3, 7, 10 }, { 4, 10, 20 }, { 5, 5, 8 } };
		for (int i = 0; i < pays.length; i++) {
			int letter = pays[i][0], other = letter == 0 ? 1 : 0;
			score(letter, letter, other);
			assertEquals(pays[i][1], board.pendingBonuses);
			score(letter, letter, letter);
			assertEquals(pays[i][2], board.pendingBonuses);
		}
	}

	@Test
	public void aHeldReelKeepsItsLetterForOneSpin() {
		board.resetBoard();
		board.letters = new int[] { 4, 0, 1 };
		board.ready = true;
		board.introShown = false;
		// Key 1 holds the first reel, so the next spin keeps its letter 4; the hold is expected to
		// be cleared after three seconds of frames.
		key('1');
		assertTrue(board.selectedFlags[0]);
		board.nextRound();
		assertEquals(4, board.letters[0]);
		run(3000);
		assertFalse(board.selectedFlags[0]);
	}

	@Test
	public void theReelsDrawFromMoreLettersAsTurdAndArseAreUnlocked() {
		board.resetBoard();
		WordBank words = game.insultStore;
		byte[] kept = words.saveState();
		words.resetProfile();
		// The highest letter seen in 200 spins is 2 with nothing unlocked and 5 after turd and
		// after arse; letters 3 and 4 only both show once arse is unlocked too.
		int[] widest = { 2, 5, 5 };
		String[] unlock = { null, "turd", "arse" };
		for (int stage = 0; stage < 3; stage++) {
			if (unlock[stage] != null) words.markDone(words.findMatch(unlock[stage].getBytes()), true);
			board.countBannedWords();
			boolean[] seen = new boolean[6];
			for (int spin = 0; spin < 200; spin++) {
				board.nextRound();
				for (int r = 0; r < 3; r++) seen[board.letters[r]] = true;
			}
			int top = 0;
			for (int l = 0; l < 6; l++) if (seen[l]) top = l;
			assertEquals(widest[stage], top);
			assertEquals(stage == 2, seen[3] && seen[4]);
		}
		words.loadState(kept);
	}

	@Test
	public void theIdleEventTakesAMarkAwayEveryEightSpins() {
		board.resetBoard();
		game.face.pushRandomFace();
		// A face is pushed so there is a mark to take; seven spins leave the count alone and the
		// eighth lowers it by one.
		int marks = FaceDisplay.recentCount;
		for (int spin = 0; spin < 7; spin++) board.nextRound();
		assertEquals(marks, FaceDisplay.recentCount);
		board.nextRound();
		assertEquals(marks - 1, FaceDisplay.recentCount);
	}

	@Test
	public void gameIsOverAtNoLivesWithNoneToCome() {
		board.resetBoard();
		// A pair leaves bonuses to come, so zero lives is not yet game over; with no pair and no
		// bonuses it is.
		score(2, 2, 0);
		board.lives = 0;
		board.scoreRound();
		assertFalse(board.gameOver);
		score(0, 1, 2);
		board.lives = 0;
		board.pendingBonuses = 0;
		board.scoreRound();
		assertTrue(board.gameOver);
	}
}
