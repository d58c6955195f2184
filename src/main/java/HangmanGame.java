/*
 * Runs hangman rounds as a state machine on the static state field: 0 is guessing, 1 is a
 * solved-word message, 2 is a lost-round message, 3 is the intro and 4 is game over. handleKey,
 * update and render each branch on that field, and update advances states 1, 2 and 3 by time.
 * Guesses flow from the one-character TextInput through processGuess, which reveals letters in
 * maskedWord or calls loseLife. Score adds pointsPerLetter for each solved word across rounds, and
 * a score above the stored best is saved; giving up with a new best shows a dialog through the
 * static won, newHighScore, pendingExit and elapsedTime flags.
 */
import javax.microedition.lcdui.Graphics;

/** Hangman gameplay driver, UI, and state machine. */
public final class HangmanGame {
	private final GameMIDlet midlet;
	private StringBuffer maskedWord = null;
	private String secretWord = null;
	private StringBuffer guessedLetters = null;
	private StringBuffer wrongLetters = null;
	private TextInput input = null;
	public static int state;
	private long stateTimer;
	private int livesLeft;
	private int score;
	/**
	 * Starts each round at 100 and drops by 10 per lost life, so after nine misses it is 10.
	 */
	private int pointsPerLetter;
	private int bestScore;
	private boolean wordLoaded = false;
	public static boolean won = false;
	public static boolean newHighScore = false;
	public static boolean pendingExit = false;
	public static int elapsedTime = 0;

	public HangmanGame(GameMIDlet midlet) {
		this.midlet = midlet;
	}

	public final void start() {
		wordLoaded = false;
		midlet.setClipSize(0, GameMIDlet.screenHeight);
		// The field holds one character; replaceLast makes a fresh key overwrite it instead of
		// being refused.
		input = new TextInput(midlet, 1);
		guessedLetters = new StringBuffer();
		maskedWord = new StringBuffer();
		wrongLetters = new StringBuffer();
		score = 0;
		// Best score is stat 0 of the store, and finishRound writes it back there.
		bestScore = midlet.insultStore.getStat(0);
		input.replaceLast = true;
		midlet.face.stopText();
		midlet.face.reset();
		midlet.face.sequenceMode = 0;
		state = 3;
		stateTimer = 0L;
		won = false;
		newHighScore = false;
		pendingExit = false;
		elapsedTime = 0;
		GameMIDlet.markAllDirty();
	}

	public final void handleKey(int keyCode) {
		GameMIDlet.dirtyList = true;
		// While the high-score dialog shows, a key only requests exit; update acts on it.
		if (won && newHighScore) {
			pendingExit = true;
			return;
		}
		if (state == 3) {
			if (keyCode == 1002) {
				midlet.endState(3);
			} else {
				startRound();
			}
			return;
		}
		if (state == 4) {
			switch (keyCode) {
			case 1000:
				startRound();
				return;
			case 1002:
				midlet.endState(3);
				return;
			default:
				return;
			}
		} else {
			// Reached in states 0, 1 and 2; keys other than 1000 and 1002 go to the text field.
			switch (keyCode) {
			case 1000:
				// processGuess ignores this outside state 0.
				processGuess();
				return;
			case 1002:
				midlet.soundManager.playWithDefaults(2, "", 1, 1);
				// Giving up goes through finishRound(true), which adds no points for the
				// unfinished word.
				finishRound(true);
				return;
			}
		}
		input.handleKey(keyCode);
	}

	public final void update(long delta) {
		if (state == 1) {
			FaceDisplay.skipNextSound = true;
		}
		midlet.face.update(delta);
		stateTimer += delta;
		// The dialog closes after 6000 ms of accumulated delta or after any key.
		if (won && newHighScore) {
			elapsedTime = (int)(elapsedTime + delta);
			if (elapsedTime > 6000 || pendingExit) {
				midlet.endState(3);
			}
			return;
		}
		switch (state) {
		case 0:
			break;
		case 1: 
			// The timer is held at 0 while the message is on screen, so the 2000 ms count starts
			// once the text is gone.
			if (midlet.face.isTextVisible()) {
				stateTimer = 0L;
			}
			if (stateTimer > 2000L) {
				startRound();
			}
			break;
		case 2: 
			if (midlet.face.isTextVisible()) {
				stateTimer = 0L;
			}
			if (stateTimer > 2000L) {
				midlet.face.stopText();
				// The score is cleared only after finishRound has compared it with the best.
				score = 0;
				state = 4;
				GameScreen.showCommands(8, 1);
				GameMIDlet.markAllDirty();
			}
			break;
		case 3: 
			if (stateTimer > 4000L) {
				startRound();
			}
			break;
		}
	}

	public final void render(Graphics graphics) {
		midlet.face.render(graphics);
		if (state == 3) {
			drawIntroScreen(graphics);
		}
		if (state == 4) {
			drawGameOverScreen(graphics);
		}
		// Only state 0 draws the playing panel.
		if (state != 0) {
			if (won && newHighScore) {
				drawHighScoreScreen(graphics);
			}
			return;
		}
		int panelWidth = GameMIDlet.screenWidth - 2;
		graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, panelWidth + 2, 8);
		// Lives go from 9 to 0. The bar shades from red through yellow to green; for example, 4
		// lives gives 44%, so green is 255*44/50 = 224 and the bar is 0xFFE000.
		int fullPercent = (int)(100L * livesLeft / 9L);
		// Bar width scales with lives; for example, a 128-pixel screen gives a 126-pixel panel,
		// and 4 lives fill 126*4/9 = 56 pixels.
		int barFill = panelWidth * livesLeft / 9;
		int barColor;
		if (fullPercent < 50) {
			barColor = 0xFF0000 | 255 * fullPercent / 50 << 8;
		} else {
			// For example, 7 lives gives 77%, so red is 255*23/50 = 117 and green stays full.
			barColor = (255 * (100 - fullPercent) / 50 << 16) | 0xFF00;
		}
		graphics.setColor(barColor);
		graphics.fillRect(1, 1, barFill, 6);
		input.draw(graphics, 6, GameMIDlet.screenHeight, 2, false);
		// Text is redrawn only when dirtyList is set; handleKey sets it on every key.
		if (GameMIDlet.dirtyList) {
			int lineY = GameMIDlet.screenHeight - 4;
			String bottomText = maskedWord.toString();
			byte[] textBytes = GameMIDlet.toByteArray(bottomText);
			GameMIDlet.drawTextRange(textBytes, 6, lineY - 24, graphics, 0, textBytes.length);
			bottomText = wrongLetters.toString();
			textBytes = GameMIDlet.toByteArray(bottomText);
			GameMIDlet.drawTextRange(textBytes, 24, lineY - 8, graphics, 0, textBytes.length);
			// Shows the total the player would have if the word were solved now.
			bottomText = String.valueOf(score + pointsPerLetter);
			textBytes = GameMIDlet.toByteArray(bottomText);
			GameMIDlet.drawTextRange(textBytes, GameMIDlet.screenWidth - 6 * textBytes.length, lineY - 8, graphics, 0, textBytes.length);
			bottomText = String.valueOf(bestScore);
			textBytes = GameMIDlet.toByteArray(bottomText);
			// The best score is right-aligned, and its label starts three 6-pixel characters
			// before the digits.
			GameMIDlet.drawStringAt(195, GameMIDlet.screenWidth - 6 * (3 + textBytes.length), lineY - 24, graphics, 0);
			GameMIDlet.drawTextRange(textBytes, GameMIDlet.screenWidth - 6 * textBytes.length, lineY - 24, graphics, 0, textBytes.length);
		}
	}

	public final void drawHighScoreScreen(Graphics g) {
		int startY = (GameMIDlet.screenHeight - 56) / 2;
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		midlet.drawDialog(g, 117, 56);
		int line = startY + 8;
		GameMIDlet.drawStringAt(800, 0, line, g, 2);
		line += 16;
		GameMIDlet.drawStringAt(815, 0, line, g, 2);
		line += 16;
		GameMIDlet.drawStringAt(835, 0, line, g, 2);
	}

	public final void drawIntroScreen(Graphics graphics) {
		int dialogWidth = GameMIDlet.screenWidth - 6;
		int startY = (GameMIDlet.screenHeight - 56) / 2;
		midlet.drawDialog(graphics, dialogWidth, 56);
		int line = startY + 8;
		GameMIDlet.drawStringAt(867, 0, line, graphics, 2);
		line += 12;
		GameMIDlet.drawStringAt(911, 0, line, graphics, 2);
		line += 8;
		GameMIDlet.drawStringAt(1261, 0, line, graphics, 2);
		line += 16;
		GameMIDlet.drawStringAt(835, 0, line, graphics, 2);
	}

	public final void drawGameOverScreen(Graphics g) {
		int dialogWidth = GameMIDlet.screenWidth - 12;
		int startY = (GameMIDlet.screenHeight - 48) / 2;
		midlet.drawDialog(g, dialogWidth, 48);
		int line = startY + 8;
		GameMIDlet.drawStringAt(855, 0, line, g, 2);
		line += 12;
		GameMIDlet.drawStringAt(1508, 0, line, g, 2);
		line += 8;
		GameMIDlet.drawStringAt(1527, 0, line, g, 2);
	}

	private final void startRound() {
		midlet.face.stopText();
		midlet.face.reset();
		midlet.face.sequenceMode = 0;
		state = 0;
		GameScreen.showCommands(7, 1);
		GameMIDlet.markAllDirty();
		stateTimer = 0L;
		midlet.insultStore.clearRecent();
		secretWord = midlet.insultStore.pickCompound();
		if (secretWord == null) {
			return;
		}
		secretWord = secretWord.toUpperCase();
		maskedWord.setLength(0);
		guessedLetters.setLength(0);
		wrongLetters.setLength(0);
		pointsPerLetter = 100;
		livesLeft = 9;
		// Spaces stay visible and every other character becomes '^', which processGuess counts to
		// detect a solved word; for example, "BIG NOSE" becomes "^^^ ^^^^".
		for (int i = 0; i < secretWord.length(); i++) {
			if (secretWord.charAt(i) != ' ') {
				maskedWord.append('^');
			} else {
				maskedWord.append(' ');
			}
		}
		wordLoaded = true;
		GameMIDlet.markAllDirty();
	}

	private final void completeRound() {
		// The last byte of the resource text is dropped before the secret word is appended to it.
		byte[] bytes = midlet.readString(1614);
		String trimmed = new String(bytes, 0, bytes.length - 1);
		String full = trimmed + secretWord;
		FaceDisplay.skipNextSound = true;
		midlet.face.showText(GameMIDlet.toByteArray(full), 0, 0);
		score += pointsPerLetter;
		state = 1;
		GameScreen.showCommands(0, 1);
		stateTimer = 0L;
		GameMIDlet.markAllDirty();
	}

	/**
	 * gaveUp is true from key 1002 and false when loseLife reaches zero lives.
	 */
	private final void finishRound(boolean gaveUp) {
		int resId = 1459;
		state = 2;
		GameScreen.showCommands(0, 1);
		stateTimer = 0L;
		GameMIDlet.markAllDirty();
		if (!gaveUp) {
			// After running out of lives, the remaining pointsPerLetter (10 after nine misses) is
			// still added.
			score += pointsPerLetter;
		}
		// A new best is saved at once; resource 1468 replaces 1459 as the message shown after
		// losing.
		if (score > bestScore) {
			midlet.insultStore.setStat(0, score);
			midlet.insultStore.markFirstDigit();
			midlet.insultStore.saveProfile();
			bestScore = score;
			resId = 1468;
			if (gaveUp) {
				won = true;
				newHighScore = true;
				elapsedTime = 0;
				pendingExit = false;
			}
		}
		if (!gaveUp) {
			FaceDisplay.skipNextSound = true;
			midlet.face.showText(midlet.readString(resId), 4, 80);
		} else if (!won || !newHighScore) {
			midlet.endState(3);
		}
	}

	private final void processGuess() {
		// A guess counts only while the round runs, not while its end message shows.
		if (!wordLoaded || state != 0) {
			return;
		}
		if (input.text.length() == 0) {
			return;
		}
		char guess = input.text.charAt(0);
		input.clear();
		boolean alreadyGuessed = false;
		// A letter guessed before is not rechecked and falls through to loseLife below.
		for (int i = 0; i < guessedLetters.length(); i++) {
			if (guessedLetters.charAt(i) == guess) {
				alreadyGuessed = true;
			}
		}
		if (alreadyGuessed == false) {
			guessedLetters.append(guess);
			boolean hit = false;
			// Every occurrence is revealed; the comparison is case-sensitive against the
			// uppercased word.
			for (int i = 0; i < secretWord.length(); i++) {
				if (secretWord.charAt(i) == guess) {
					hit = true;
					maskedWord.setCharAt(i, guess);
				}
			}
			if (hit == false) {
				// The miss sound is skipped on the last life because loseLife then plays its own
				// track.
				if (livesLeft > 1) {
					midlet.soundManager.playTrack("/negative1.mid", 1);
				}
				wrongLetters.append(guess);
				loseLife();
				return;
			}
			// Counts masks still hidden; zero means the word is solved.
			int remaining = 0;
			for (int i = 0; i < secretWord.length(); i++) {
				if (maskedWord.charAt(i) == '^') {
					remaining++;
				}
			}
			if (remaining == 0) {
				midlet.soundManager.playTrack("/positive2.mid", 1);
				completeRound();
				return;
			}
			if (hit == true) {
				midlet.soundManager.playTrack("/positive1.mid", 1);
			}
			return;
		}
		loseLife();
	}

	public final void loseLife() {
		livesLeft--;
		pointsPerLetter -= 10;
		// Drives the face's hangman drawing from 0 to 9 as lives are lost.
		midlet.face.sequenceMode = 9 - livesLeft;
		if (livesLeft == 0) {
			midlet.soundManager.playTrack("/negative2.mid", 1);
			FaceDisplay.skipNextSound = true;
			finishRound(false);
		}
	}

}
