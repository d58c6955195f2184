/*
 * Runs a timed word-unscrambling game: each round takes a word from the store, uppercases it,
 * shuffles its letters while keeping spaces in place, and takes typed guesses through a TextInput
 * for up to 60 seconds. phase moves from intro (3) to guessing (0), and from there either to
 * solved (1), which starts a new word 2 s after the face text ends, or to round over (2), which
 * leads to game over (4). A solve adds points by 10-second band to a run total. A total above the
 * stat-1 best is saved and, if the player quit, a bonus dialog is shown through static flags for
 * up to 6 s. update drives the timers and random face animations, and paint draws the timer bar,
 * shuffled word and scores using the shared dirty flags.
 */
import javax.microedition.lcdui.Graphics;

public final class WordScrambleScreen {
    private final GameMIDlet game;

    private String word = null;
    private String shuffledWord = null;

    private TextInput input = null;

    private int phase; // 0 guessing, 1 solved, 2 round over, 3 intro, 4 game over
    /**
     * Time spent in the current phase. It is reset on each phase change, and in phases 1 and 2
     * while the face text is showing.
     */
    private long elapsedMs;
    /**
     * Points summed over every word solved in this run. It is cleared when the game-over dialog
     * appears.
     */
    private int roundScore;
    private int bestScore;
    /**
     * Set by startRound. Guesses are ignored until then.
     */
    private boolean roundReady = false;

    // Bonus mode (high score)
    public static int bonusTimerMs = 0;
    public static boolean bonusActive = false;
    public static boolean bonusRunning = false;
    public static boolean exitRequested = false;
    /**
     * Multiplies every value scoreForTime returns.
     */
    public static int pointMultiplier = 1;

    /**
     * Last time-band score painted; a change triggers a text redraw.
     */
    private static int lastScoreShown = -1;
    public int lastPercentShown = -1;

    public WordScrambleScreen(GameMIDlet midlet) {
        game = midlet;
    }

    /**
     * Prepares a fresh session at the intro phase with the stat-1 best loaded. The one-character
     * TextInput keeps input non-null before the first round.
     */
    public void reset() {
        roundReady = false;
        game.setClipSize(0, GameMIDlet.screenHeight);
        lastPercentShown = -1;

        input = new TextInput(game, 1);

        roundScore = 0;
        bestScore = game.insultStore.getStat(1);
        phase = 3; // prompt screen
        elapsedMs = 0;

        bonusTimerMs = 0;
        bonusActive = false;
        bonusRunning = false;
        exitRequested = false;
        GameMIDlet.markAllDirty();
    }

    public void handleKey(int key) {
        // Every key marks the text area for redraw.
        GameMIDlet.dirtyList = true;
        // While the bonus dialog runs, any key only asks update to leave.
        if (bonusActive && bonusRunning) {
            exitRequested = true;
            return;
        }
        switch (phase) {
            case 3:
                // CLR leaves the screen; any other key starts the first word.
                if (key == 1002) {
                    game.soundManager.playWithDefaults(2, "", 1, 1);
                    game.endState(6);
                    return;
                }
                // Any other key starts
                startRound();
                break;

            case 4:
                // CLR leaves and OK starts a new run; roundScore was already cleared when this
                // phase began.
                if (key == 1002) {
                    game.soundManager.playWithDefaults(2, "", 1, 1);
                    game.endState(6);
                    return;
                } else if (key == 1000) {
                    startRound();
                }
                break;

            default:
                // In phases 0, 1 and 2, CLR ends the round as a quit, FIRE submits, and other keys
                // edit the input. onSubmitGuess ignores FIRE outside phase 0.
                switch (key) {
                    case 1002: // CLR
                        game.soundManager.playWithDefaults(2, "", 1, 1);
                        endRound(true);
                        break;
                    default:
                        input.handleKey(key);
                        break;
                    case 1000: // FIRE
                        onSubmitGuess();
                        break;
                }
                break;
        }
    }

    public void update(long dtMs) {
        if (bonusActive && bonusRunning) {
            // The bonus dialog closes after 6000 ms or after a key, whichever comes first.
            bonusTimerMs = (int) (bonusTimerMs + dtMs);
            if (bonusTimerMs > 6000 || exitRequested) {
                game.endState(6);
            }
            return;
        }
        if (phase == 0) {
            // The command set depends on whether anything has been typed yet.
            if (input.cursor == 0) {
                GameScreen.showCommands(7, 1);
            } else {
                GameScreen.showCommands(7, 6);
            }

            GameScreen.idleFrames = 0;
        } else {
            GameScreen.showCommands(8, 1);
        }

        if (phase == 2 || phase == 1) FaceDisplay.skipNextSound = true;

        game.face.update(dtMs);
        elapsedMs += dtMs;

        switch (phase) {
            case 1:
                // The 2 s wait restarts while face text is visible, so it counts from when the
                // text ends.
                if (game.face.isTextVisible()) {
                    elapsedMs = 0;
                }

                if (elapsedMs > 2000) {
                    startRound();
                }
                break;
            case 2:
                if (game.face.isTextVisible()) {
                    elapsedMs = 0;
                }

                if (elapsedMs > 2000) {
                    game.face.stopText();
                    roundScore = 0;
                    phase = 4;
                    GameMIDlet.markAllDirty();
                }
                break;
            case 3:
                // The intro starts a round by itself after 8 s.
                if (elapsedMs > 8000) {
                    startRound();
                }
                break;
            case 0:
                // After 60 s the round ends as not quit. scoreForTime then adds 0, since elapsed
                // time is past 60000.
                if (elapsedMs > 60000) {
                    FaceDisplay.skipNextSound = true;
                    endRound(false);
                    break;
                } else if ((elapsedMs / 1000) == ((elapsedMs - dtMs) / 1000) || game.face.hasQueuedFace(23) || game.face.hasQueuedFace(24) || game.face.hasQueuedFace(25)) {
                    break;
                }

                // The chance rises from 20 to 95 percent, by 15 points for each 10-second band.
                int last10Sec = GameMIDlet.randomInt(100);
                boolean triggerEvent = false;

                if (elapsedMs < 10000) {
                    triggerEvent = last10Sec < 20; // 20% chance
                } else if (elapsedMs < 20000) {
                    triggerEvent = last10Sec < 35; // 35% chance
                } else if (elapsedMs < 30000) {
                    triggerEvent = last10Sec < 50; // 50% chance
                } else if (elapsedMs < 40000) {
                    triggerEvent = last10Sec < 65; // 65% chance
                } else if (elapsedMs < 50000) {
                    triggerEvent = last10Sec < 80; // 80% chance
                } else if (elapsedMs < 60000) {
                    triggerEvent = last10Sec < 95; // 95% chance
                }

                if (!triggerEvent) {
                    return;
                }

                // Picks one of four face sequences, each of which ends on face 25.
                switch (GameMIDlet.randomInt(4)) {
                    case 0:
                        game.face.enqueueFace(23, 500); // 0.5s
                        game.face.enqueueFace(24, 500); // 0.5s
                        game.face.enqueueFace(25, 500); // 0.5s
                        break;
                    case 1:
                        game.face.enqueueFace(23, 500); // 0.5s
                        game.face.enqueueFace(24, 1000); // 1s
                        game.face.enqueueFace(25, 500); // 0.5s
                        break;
                    case 2:
                        game.face.enqueueFace(23, 500); // 0.5s
                        game.face.enqueueFace(24, 1000); // 1s
                        game.face.enqueueFace(25, 500); // 0.5s
                        game.face.enqueueFace(24, 500); // 0.5s
                        game.face.enqueueFace(25, 500); // 0.5s
                        break;
                    case 3:
                        game.face.enqueueFace(23, 500); // 0.5s
                        game.face.enqueueFace(24, 500); // 0.5s
                        game.face.enqueueFace(25, 500); // 0.5s
                        game.face.enqueueFace(24, 500); // 0.5s
                        game.face.enqueueFace(25, 500); // 0.5s
                        break;
                }
        }
    }

    public void paint(Graphics g) {
        int timerS = scoreForTime(elapsedMs);
        // The live score changes when a 10-second band is crossed, so the text area is redrawn
        // then.
        if (lastScoreShown != timerS) {
            lastScoreShown = timerS;
            GameMIDlet.dirtyList = true;
        }

        game.face.render(g);
        if (phase == 3) {
            paintIntro(g);
        }
        if (phase == 4) {
            paintGameOver(g);
        }
        // The bonus dialog covers everything drawn after it.
        if (bonusActive && bonusRunning) {
            paintBonus(g);
            return;
        }
        if (phase == 2) {
            for (int i = 0; i < 4; ++i) {
                game.sprites.drawFrameClipped(g, GameMIDlet.screenWidth / 2, GameMIDlet.screenHeight / 2, 78 + i);
            }
        }

        if (phase != 0) {
            return;
        }

        // Percent of the 60 s used, from 0 to 100; timeW is the remaining bar width. At 30000 ms
        // the percent is 50 and the bar is half of screenWidth minus 2.
        int timerY = (int) (100 * elapsedMs / 60000L);

        int timeW = (GameMIDlet.screenWidth - 2) * (int) (60000 - elapsedMs) / 60000;

        // green fades to yellow, then yellow to red
        int timeC;
        // Red rises while green stays full up to 50 percent, giving green to yellow; then green
        // falls, giving yellow to red. At 25 percent red is 127, at 50 it is 0xFFFF00, and at 100
        // it is pure red.
        if (timerY < 50) {
            timeC = 255 * timerY / 50;
            timeC = (timeC << 16) | (0xFF << 8);
        } else {
            timeC = 255 * (100 - timerY) / 50;
            timeC = 0xFF0000 | (timeC << 8);
        }

        // round percent
        if (timerY != lastPercentShown) {
            GameMIDlet.dirtyScroll = true;
            lastPercentShown = timerY;
        }

        if (GameMIDlet.dirtyScroll || GameMIDlet.dirtyAll) {
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            g.setColor(0x000000);

            g.fillRect(0, 0, GameMIDlet.screenWidth, 8);
            g.setColor(timeC);
            g.fillRect(1, 1, timeW, 6);
        }

        boolean cursorOnly = true;
        // The field and its text are drawn on frames that redraw the text area or the input;
        // other frames draw only the cursor.
        if (GameMIDlet.dirtyList || GameMIDlet.dirtyLogo) {
            cursorOnly = false;
        }

        if (input != null) {
            input.draw(g, 6, GameMIDlet.screenHeight - 8, 0, cursorOnly);
        }

        if (GameMIDlet.dirtyList) {
            // The shuffled word sits 24 pixels above the bottom text line, and the run score is
            // right-aligned 8 pixels above the bottom, at 6 pixels per character.
            int pad = 2;
            int boxY = GameMIDlet.screenHeight - pad - 2;
            int x = 6;
            byte[] wordBytes = GameMIDlet.toByteArray(shuffledWord);
            GameMIDlet.drawTextRange(wordBytes, x, boxY - 24, g, 0, wordBytes.length);

            // current score
            int currentScore = roundScore;
            // Shows what the run total would be if the word were solved right now.
            if (phase == 0) {
                currentScore += scoreForTime(elapsedMs);
            }
            String scoreString = String.valueOf(currentScore);

            byte[] scoreStringB = GameMIDlet.toByteArray(scoreString);
            GameMIDlet.drawTextRange(scoreStringB, GameMIDlet.screenWidth - 6 * scoreStringB.length, boxY - 8, g, 0, scoreStringB.length);

            // best score
            scoreString = String.valueOf(bestScore);
            scoreStringB = GameMIDlet.toByteArray(scoreString);

            // The best-score label starts three character widths left of the right-aligned best
            // digits.
            GameMIDlet.drawStringAt(195, GameMIDlet.screenWidth - 6 * (scoreStringB.length + 3), boxY - 24, g, 0);

            GameMIDlet.drawTextRange(scoreStringB, GameMIDlet.screenWidth - 6 * scoreStringB.length, boxY - 24, g, 0, scoreStringB.length);
        }
    }

    private void startRound() {
        phase = 0;
        lastScoreShown = -1;
        GameMIDlet.markAllDirty();

        game.insultStore.pickRandom();

        word = game.insultStore.pickCompound();
        word = word.toUpperCase();

        // Input length matches the word, spaces included.
        input = new TextInput(game, word.length());

        // reshuffle until the letters differ from the word
        do {
            // Retries until the shuffle differs from the word.
            shuffledWord = shuffleLetters(word);
        } while (word.compareTo(shuffledWord) == 0);

        game.face.stopText();
        // Face text and queue are cleared so the new word starts without earlier events.
        game.face.reset();

        elapsedMs = 0;
        if (input != null) {
            roundReady = true;
        }
    }

    private void onCorrectGuess() {
        // Drops the last byte of the read string, then appends the solved word to make the face
        // message.
        byte[] formatBytes = game.readString(1614);
        String format = new String(formatBytes, 0, formatBytes.length - 1);
        format = format + word;
        game.face.showText(GameMIDlet.toByteArray(format), 0, 0);

        // Points come from the band the solve happened in; for example, a solve at 23500 ms adds
        // 60 times pointMultiplier.
        roundScore += scoreForTime(elapsedMs);
        phase = 1;
        elapsedMs = 0;
        GameMIDlet.markAllDirty();
        game.soundManager.playTrack("/positive2.mid", 1);
    }

    /**
     * userQuit is true for CLR and false for timeout. Only a timeout plays the negative track and
     * adds time points. A new best is saved to stat 1 either way, and text 997 replaces 988.
     */
    private void endRound(boolean userQuit) {
        int text = 988;
        phase = 2;
        GameMIDlet.markAllDirty();
        if (!userQuit) {
            game.soundManager.playTrack("/negative2.mid", 1);
            roundScore += scoreForTime(elapsedMs);
        }
        elapsedMs = 0;

        if (roundScore > bestScore) {
            game.insultStore.setStat(1, roundScore);
            game.insultStore.markFirstDigit();
            game.insultStore.saveProfile();
            text = 997;
            bestScore = roundScore;

            // Quitting with a new best opens the bonus dialog instead of leaving straight away.
            if (userQuit) {
                bonusActive = true;
                bonusRunning = true;
                bonusTimerMs = 0;
                exitRequested = false;
            }
        }

        // A timeout shows its text and stays in phase 2. A quit without a new best leaves at once.
        if (!userQuit) {
            FaceDisplay.skipNextSound = true;
            game.face.showText(game.readString(text), 0, 0);
        } else if (!bonusActive || !bonusRunning) {
            game.endState(6);
        }
    }

    /**
     * Points by 10-second band: 100, 80, 60, 40, 20, 10, and 0 from 60000 ms on.
     */
    private int scoreForTime(long elapsedMs) {
        if (elapsedMs < 10000) {
            return 100 * pointMultiplier;  // 0-10s
        } else if (elapsedMs < 20000) {
            return 80 * pointMultiplier;   // 10-20s
        } else if (elapsedMs < 30000) {
            return 60 * pointMultiplier;   // 20-30s
        } else if (elapsedMs < 40000) {
            return 40 * pointMultiplier;   // 30-40s
        } else if (elapsedMs < 50000) {
            return 20 * pointMultiplier;   // 40-50s
        } else if (elapsedMs < 60000) {
            return 10 * pointMultiplier;   // 50-60s
        }
        return 0;
    }

    private String shuffleLetters(String source) {
        // Moves letters out at random positions and drops spaces, then puts spaces back at their
        // source indices. For example, "AB CD" may give "DBCA" and then "DB CA". Working through
        // indices in ascending order keeps each space at its original position.
        StringBuffer remaining = new StringBuffer(source);
        StringBuffer shuffled = new StringBuffer();
        while (remaining.length() > 0) {
            int randomIndex = GameMIDlet.randomInt(remaining.length());
            if (remaining.charAt(randomIndex) != ' ') {
                shuffled.append(remaining.charAt(randomIndex));
            }
            remaining.deleteCharAt(randomIndex);
        }

        for (int i = 0; i < source.length(); ++i) {
            if (source.charAt(i) == ' ') {
                shuffled.insert(i, ' ');
            }
        }
        return shuffled.toString();
    }

    private void onSubmitGuess() {
        // A guess counts only while the round runs, not after it is solved or timed out.
        if (!roundReady || phase != 0) {
            return;
        }
        // Compares the exact text, case included, with the uppercased word.
        if (word.compareTo(input.text.toString()) == 0) {
            onCorrectGuess();
        } else {
            game.soundManager.playTrack("/negative1.mid", 1);
        }
        // The input is emptied after every counted guess, right or wrong.
        input.clear();
    }

    /**
     * Intro dialog nearly as wide as the screen, with four string lines.
     */
    public void paintIntro(Graphics g) {
        int boxWidth = GameMIDlet.screenWidth - 6;
        int boxHeight = 56;
        int boxX = 0;
        int boxY = (GameMIDlet.screenHeight - boxHeight) / 2;
        game.drawDialog(g, boxWidth, boxHeight);

        int lineY = boxY + 8;
        GameMIDlet.drawStringAt(974, boxX, lineY, g, 2);
        lineY += 12;
        GameMIDlet.drawStringAt(1060, boxX, lineY, g, 2);
        lineY += 8;
        GameMIDlet.drawStringAt(1261, boxX, lineY, g, 2);
        lineY += 16;
        GameMIDlet.drawStringAt(835, boxX, lineY, g, 2);
    }

    /**
     * Game-over dialog with three string lines.
     */
    public void paintGameOver(Graphics g) {
        int boxWidth = GameMIDlet.screenWidth - 12;
        int boxHeight = 48;
        int boxX = 0;
        int boxY = (GameMIDlet.screenHeight - boxHeight) / 2;
        game.drawDialog(g, boxWidth, boxHeight);

        int lineY = boxY + 8;
        GameMIDlet.drawStringAt(855, boxX, lineY, g, 2);
        lineY += 12;
        GameMIDlet.drawStringAt(1508, boxX, lineY, g, 2);
        lineY += 8;
        GameMIDlet.drawStringAt(1527, boxX, lineY, g, 2);
    }

    public void paintBonus(Graphics g) {
        int boxWidth = 117;
        int boxHeight = 56;
        int boxX = 0;
        int boxY = (GameMIDlet.screenHeight - boxHeight) / 2;
        // Resets the clip to the full screen before the bonus dialog is drawn.
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        game.drawDialog(g, boxWidth, boxHeight);

        int lineY = boxY + 8;
        GameMIDlet.drawStringAt(800, boxX, lineY, g, 2);
        lineY += 16;
        GameMIDlet.drawStringAt(815, boxX, lineY, g, 2);
        lineY += 16;
        GameMIDlet.drawStringAt(835, boxX, lineY, g, 2);
    }
}
