/*
 * Runs a three-slot letter game in which each round costs a life, draws three letters from a
 * weighted pool and stops the slots left to right on a timer, then turns pairs and triples into
 * bonus lives that are paid out gradually. handleKey moves through the intro, slot holds, starting
 * the next round, or trying to record the remaining lives as a best score. update advances the
 * drop, score-sound, bonus-payout and blink timers each frame. nextRound sets lettersLeft to 3,
 * update counts it down to 0 and then calls scoreRound. paint redraws the lives counter, slots and
 * best-score box only when the static dirty flags or the cached last values say they changed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LetterBoard {
    private final GameMIDlet midlet;
    /**
     * Remaining lives, which are also the score that submitScore saves. nextRound takes one away
     * when above 0, and bonus payouts add them back.
     */
    public int lives;
    private int elapsedMs;

    public boolean ready;
    public boolean won;
    public int bestScore;

    // Animation / timing
    public int screenWidth;
    public int screenHeight;
    /**
     * Counts down once per update call, even after a win. submitScore sets it to 10, and handleKey
     * ignores keys in the won state until it reaches 0.
     */
    public int keyLockFrames = 0;
    public int animTick;
    /**
     * Number of slots still spinning. nextRound sets it to 3, and each drop step lowers it by one.
     * The next round can start only when it is 0.
     */
    public int lettersLeft;
    /**
     * Countdown to the next slot stop: 1200 ms before the first stop, then 350 ms between stops.
     */
    public int dropTimerMs;
    /**
     * Lives earned by scoreRound but not yet added. update moves one into lives every 100 ms.
     */
    public int pendingBonuses;
    public boolean gameOver;
    public int bonusTimerMs;
    public int scoreTimerMs;

    // Rounds / visuals
    public int roundCounter;

    public int flashTimerMs;
    /**
     * Blink step count started at 5 by startBonus and lowered each 500 ms. It is odd at 5, 3 and
     * 1, so the matched letter hides for three of the five half-second steps.
     */
    public int roundPhase;
    /**
     * Sprite frame for each letter index 0 to 5.
     */
    public byte[] letterIconIds;
    /**
     * Letters are drawn from a prefix of this pool whose length is set by bannedWordCount. A
     * prefix of 5 holds only letters 0, 1 and 2, a prefix of 9 adds letter 5, and only the full 15
     * can give letters 3 and 4.
     */
    public byte[] letterPool;
    public int[] letters;
    public boolean[] stoppedSlots;
    /**
     * Letter of the most recent bonus, which paint blinks.
     */
    public int selectedLetter;
    /**
     * Slots the player holds. nextRound keeps their letters, and scoreRound clears every hold.
     */
    public boolean[] selectedFlags;

    // UI flags
    public boolean introShown;
    /**
     * 0, 1 or 2, from countBannedWords. It picks the pool prefix length in nextRound.
     */
    public int bannedWordCount;

    // Dirty tracking
    public static int lastLives = -1;
    public static int lastBest = -1;

    public static int rotation = 0;

    public LetterBoard(GameMIDlet midlet) {
        this.midlet = midlet;
        letterPool = new byte[]{0, 0, 2, 2, 1, 0, 2, 1, 5, 0, 2, 1, 5, 3, 4};
        letterIconIds = new byte[]{52, 53, 54, 55, 60, 61};
        screenWidth = GameMIDlet.screenWidth;
        screenHeight = GameMIDlet.screenHeight;

        letters = new int[3];
        stoppedSlots = new boolean[3];
        selectedFlags = new boolean[3];
        introShown = true;

        countBannedWords();
        // Stat 2 of the store holds the best lives score.
        bestScore = this.midlet.insultStore.getStat(2);
    }

    /**
     * Counts how many of the two words the store reports as done for, giving 0, 1 or 2. It is
     * called again in resetBoard so a new game sees progress made since construction.
     */
    public void countBannedWords() {
        int total = 0;
        int storeId = midlet.insultStore.findMatch("turd".getBytes());
        if (midlet.insultStore.isDone(storeId)) {
            total++;
        }
        storeId = midlet.insultStore.findMatch("arse".getBytes());
        if (midlet.insultStore.isDone(storeId)) {
            total++;
        }
        bannedWordCount = total;
    }

    /**
     * Starts a new game with 10 lives, the intro dialog and no spinning slots. Because lettersLeft
     * is 0 and pendingBonuses is 0, OK is accepted to start the first round. A scoreTimerMs of -1
     * keeps the score sound off.
     */
    public void resetBoard() {
        GameScreen.showCommands(0, 1);
        lettersLeft = 0;
        lives = 10;
        pendingBonuses = 0;
        bonusTimerMs = 0;
        elapsedMs = 0;
        animTick = 0;
        scoreTimerMs = -1;
        introShown = true;

        countBannedWords();
        bestScore = midlet.insultStore.getStat(2);

        ready = false;
        keyLockFrames = 0;
        gameOver = false;
        won = false;
        selectedLetter = 1;
        roundPhase = 0;
        flashTimerMs = 0;
        // Rounds left before the oldest face is removed. Each triple adds 3 to it.
        roundCounter = 8;

        for (int i = 0; i < 3; ++i) {
            selectedFlags[i] = false;
        }
        midlet.face.reset();
    }

    public void handleKey(int key) {
        // At game over only OK (play again) and CLR (leave) count, and the key goes no further.
        if (gameOver) {
            if (key == 1000) {
                resetBoard();
            } else if (key == 1002) {
                midlet.endState(5);
            }
            return;
        }

        if (won) {
            // keyLockFrames drops by 1 per frame, so for about 10 frames after a win keys are
            // ignored.
            if (keyLockFrames > 0) {
                return;
            }
            if (key != 0) {
                midlet.endState(5);
            }
        } else if (introShown) {
            introShown = false;
            GameMIDlet.markAllDirty();
        } else {
            switch (key) {
                // KEY_NUM1 to KEY_NUM3 are consecutive key codes, so key minus KEY_NUM1 gives slot
                // 0, 1 or 2. Holds toggle only after scoreRound has set ready.
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM1:
                    if (!ready) break;
                    selectedFlags[key - Canvas.KEY_NUM1] = !selectedFlags[key - Canvas.KEY_NUM1];
                    break;
                case 1002:
                    // CLR tries to save lives as a new best. If lives do not beat bestScore, it
                    // leaves with endState(5).
                    midlet.soundManager.playWithDefaults(2, "", 1, 1);
                    if (submitScore()) break;
                    midlet.endState(5);
                    break;
                case 1000:
                    // OK starts the next round only once every slot has stopped and all bonus
                    // lives are paid out.
                    if (lettersLeft != 0 || pendingBonuses != 0) break;
                    midlet.soundManager.playWithDefaults(2, "", 12, 1);
                    nextRound();
            }
        }
    }

    public void update(long dtMs) {
        boolean slotStopped = false;
        // Decremented before the won/gameOver return, so the key lock still runs out while
        // everything else is frozen.
        if (keyLockFrames > 0) {
            --keyLockFrames;
        }

        if (won || gameOver) {
            return;
        }

        elapsedMs = (int)(elapsedMs + dtMs);
        midlet.face.update(dtMs);

        dropTimerMs = (int)(dropTimerMs - dtMs);
        // Stops the leftmost slot that is not yet stopped, since slot i is skipped while
        // lettersLeft is greater than 3 minus i. With lettersLeft 3, only slot 0 passes; with 2,
        // only slot 1. A held slot is already stopped, so it plays no sound but still uses up a
        // drop step.
        if (dropTimerMs < 0 && lettersLeft > 0) {
            for (int i = 0; i < 3; ++i) {
                if (lettersLeft > 3 - i || stoppedSlots[i]) continue;
                stoppedSlots[i] = true;

                midlet.soundManager.playWithDefaults(2, "", 11, 1);
                slotStopped = true;

            }
            dropTimerMs = 350;
            lettersLeft--;
            if (lettersLeft == 0) {
                scoreRound();

                // The score sound is armed only when scoring started a blink, meaning some bonus
                // was won. It then plays 350 ms after the last stop.
                if (flashTimerMs > 0) {
                    scoreTimerMs = 350;
                }
            }
        }


        if (scoreTimerMs >= 0) {
            scoreTimerMs = (int)(scoreTimerMs - dtMs);
            // The sound plays once, on the frame the timer first goes below zero, and is skipped
            // if a slot stopped that same frame. After that the outer check no longer passes.
            if (!slotStopped && scoreTimerMs < 0) {
                midlet.soundManager.playTrack("/positive1.mid", 1);
            }
        }

        if (pendingBonuses > 0) {
            bonusTimerMs = (int)(bonusTimerMs - dtMs);
            // One life every 100 ms; for example, a bonus of 6 takes about 600 ms to pay out.
            if (bonusTimerMs < 0) {
                --pendingBonuses;
                ++lives;
                bonusTimerMs = 100;
            }
        }

        if (flashTimerMs > 0) {
            flashTimerMs = (int)(flashTimerMs - dtMs);
            // At phase 5 the blink restarts after each expiry until the phase reaches 0, giving
            // five expiries over about 2.5 s.
            if (flashTimerMs <= 0) {
                --roundPhase;
                if (roundPhase > 0) {
                    flashTimerMs = 500;
                }
            }
        }
    }

    public void paint(Graphics g) {
        // Buffer for four ASCII digits, used for both lives and best score.
        byte[] livesB = new byte[4];
        this.animTick++;

        if (lastLives != lives) {
            lastLives = lives;
            GameMIDlet.dirtyList = true;
            GameMIDlet.dirtyHud = true;
        }

        midlet.face.render(g);

        // Lives
        int x = screenWidth - 30 + (24 - midlet.sprites.getWidth(57)) / 2;
        int y = screenHeight - 3 * midlet.sprites.getHeight(57) / 2;

        int lifeValue = lives;
        if (lifeValue < 0) {
            lifeValue = 0;
        }

        if (GameMIDlet.dirtyHud) {
            writeDigits(lifeValue, livesB, 0);
            midlet.setClipSize(0, screenHeight);
            GameMIDlet.drawTextRange(livesB, screenWidth - 30, y - 8 - 2, g, 1, 4);
        }

        if (pendingBonuses > 0) {
            // While bonuses are being paid out, the icon bobs 2 pixels on alternate frames.
            y += 2 * (animTick & 1);
        }
        if (GameMIDlet.dirtyList) {
            SpriteSheet.drawFrame(g, x, y, 57);
        }

        // Slot row starts at the smaller of 16 and screenWidth minus 120, and slots are 29 pixels
        // apart.
        int startX = GameMIDlet.screenWidth - 120;
        if (startX > 16) {
            startX = 16;
        }
        x = startX + midlet.sprites.getWidth(56) / 2;
        y = screenHeight - 6 * midlet.sprites.getHeight(56) / 10;

        for (int i = 0; i < 3; ++i) {

            boolean drawLetter = true;

            midlet.sprites.drawFrameClipped(g, x, y, 56);


            // A slot shows its letter once it has stopped (lettersLeft at or below 2 minus i) or
            // while held; otherwise it alternates frames 58 and 59. Since + binds tighter than &,
            // neighbouring slots spin out of step.
            if (this.lettersLeft <= 2 - i || this.selectedFlags[i]) {
                // blink the letter of a matched set
                if ((this.roundPhase & 1) == 1 && this.selectedLetter == this.letters[i]) {
                    drawLetter = false;
                }
                if (drawLetter) {
                    midlet.sprites.drawFrameClipped(g, x, y, this.letterIconIds[this.letters[i]]);
                }
            } else {
                midlet.sprites.drawFrameClipped(g, x, y, 58 + (i + this.animTick & 1));
            }
            if (this.selectedFlags[i]) {
                // Frame 64 marks a held slot, and frame 63 shows that slots can be held.
                midlet.sprites.drawFrameClipped(g, x, y + midlet.sprites.getHeight(56) / 2 - 1, 64);
            } else if (this.ready) {
                midlet.sprites.drawFrameClipped(g, x, y + midlet.sprites.getHeight(56) / 2 - 1, 63);
            }
            x += 29;
        }

        if (bestScore != lastBest) {
            lastBest = bestScore;
            GameMIDlet.dirtyTitle = true;
        }
        if (GameMIDlet.dirtyTitle) {
            // White box with a black border holding the best-score label and four digits.
            int backdrop = 16777215;
            g.setColor(backdrop);
            g.setClip(0, 0, screenWidth, screenHeight);

            x = GameMIDlet.screenWidth - 58;
            y = 4;
            g.fillRect(x, y, 54, 9);

            int border = 0;
            g.setColor(border);
            g.drawRect(x - 1, y - 1, 55, 10);
            writeDigits(bestScore, livesB, 0);
            GameMIDlet.drawStringAt(195, x + 6, y + 1, g, 0);

            GameMIDlet.drawTextRange(livesB, x + 24, y + 1, g, 1, 4);
        }

        if (introShown) {
            paintIntro(g);
        }

        if (won) {
            paintWon(g);
        }

        if (gameOver) {
            paintGameOver(g);
        }
    }

    /**
     * Writes value as four zero-padded ASCII digits, from thousands down to ones. For example, 305
     * gives 0, 3, 0, 5, as "0305". Values from 0 to 9999 fit, and it always returns 4.
     */
    public int writeDigits(int value, byte[] out, int offset) {
        int divisor = 1000;
        for (int i = 4; i > 0; --i) {
            int chunk = value - value % divisor;
            value -= chunk;

            int digit = chunk / divisor;
            out[offset++] = (byte)(digit + 48);
            divisor /= 10;
        }
        return 4;
    }

    public void nextRound() {
        // Number of pool entries that can be drawn: 5, 9 or 15 depending on bannedWordCount.
        int maxOffset;

        if (bannedWordCount == 0) {
            maxOffset = 5;
        } else if (bannedWordCount == 1) {
            maxOffset = 9;
        } else {
            maxOffset = 15;
        }

        for (int i = 0; i < 3; ++i) {
            // Held slots keep their letter and stay stopped. Other slots get a new letter and
            // start spinning.
            if (selectedFlags[i]) {
                continue;
            }
            letters[i] = letterPool[GameMIDlet.randomInt(maxOffset)];
            stoppedSlots[i] = false;
        }
        roundPhase = 0;
        flashTimerMs = 0;
        scoreTimerMs = -1;
        rotation = (rotation + 1) % letterPool.length;
        // The first stop comes after 1200 ms, and later stops after 350 ms each.
        dropTimerMs = 1200;
        lettersLeft = 3;

        // Each round costs one life, and lives never go below 0 here.
        if (lives > 0) {
            --lives;
        }

        ready = false;
        --roundCounter;
        if (roundCounter <= 0) {
            roundCounter = 8;
            midlet.face.removeOldestFace();
        }
    }

    /**
     * Tallies each letter over the three slots, then gives a bonus for a triple or a pair of
     * letters 1 to 5; letter 0 never scores. Only one pair or triple can occur among three slots.
     * Each pair adds 20 to a percent chance of making slots holdable next round; for example, 1,
     * 1, 0 gives startBonus(1, 3) and a chance of 30.
     */
    public void scoreRound() {
        byte[] count = new byte[15];
        int chance = 10;

        for (int i = 0; i < count.length; ++i) {
            count[i] = 0;
        }

        for (int i = 0; i < 3; ++i) {
            ++count[letters[i]];
        }
        // Triples of letters 2, 1, 5 and 3 show a prompt and add 3 rounds before the next face is
        // removed. A triple of letter 4 only pays 20 lives.
        if (count[2] == 3) {
            midlet.face.showPrompt(2);
            roundCounter += 3;
            startBonus(2, 4);
        } else if (count[2] == 2) {
            startBonus(2, 2);
            chance += 20;
        }
        if (count[1] == 3) {
            midlet.face.showPrompt(3);
            roundCounter += 3;
            startBonus(1, 6);
        } else if (count[1] == 2) {
            startBonus(1, 3);
            chance += 20;
        }
        if (count[5] == 3) {
            midlet.face.showPrompt(1);
            roundCounter += 3;
            startBonus(5, 8);
        } else if (count[5] == 2) {
            startBonus(5, 5);
            chance += 20;
        }
        if (count[3] == 3) {
            midlet.face.showPrompt(0);
            roundCounter += 3;
            startBonus(3, 10);
        } else if (count[3] == 2) {
            startBonus(3, 7);
            chance += 20;
        }
        if (count[4] == 3) {
            startBonus(4, 20);
        } else if (count[4] == 2) {
            startBonus(4, 10);
            chance += 20;
        }
        // The game ends only when lives are 0 and no bonus is waiting, so a pair that pays lives
        // saves the player.
        if (pendingBonuses == 0 && lives == 0) {
            midlet.soundManager.playTrack("/negative2.mid", 1);
            gameOver = true;
            GameScreen.showCommands(8, 1);
        }
        if (GameMIDlet.randomInt(100) < chance) {
            ready = true;
        }
        // Holds last a single round.
        for (int i = 0; i < 3; ++i) {
            selectedFlags[i] = false;
        }
    }

    /**
     * Draws the game-over dialog: a centred box with three text lines taken from fixed string ids.
     */
    public void paintGameOver(Graphics g) {
        int boxWidth = 114;
        int boxHeight = 48;
        int boxX = 0;
        int boxY = (screenHeight - boxHeight) / 2;
        midlet.drawDialog(g, boxWidth, boxHeight);

        int lineY = boxY + 8;
        GameMIDlet.drawStringAt(855, boxX, lineY, g, 2);
        lineY += 16;
        GameMIDlet.drawStringAt(1508, boxX, lineY, g, 2);
        lineY += 8;
        GameMIDlet.drawStringAt(1527, boxX, lineY, g, 2);
    }

    /**
     * Intro dialog with five string lines spaced 12 pixels apart.
     */
    public void paintIntro(Graphics g) {
        int boxWidth = 117;
        int boxHeight = 72;
        int boxX = 0;
        int boxY = (screenHeight - boxHeight) / 2;
        midlet.drawDialog(g, boxWidth, boxHeight);

        int lineY = boxY + 8;
        GameMIDlet.drawStringAt(685, boxX, lineY, g, 2);
        lineY += 12;
        GameMIDlet.drawStringAt(752, boxX, lineY, g, 2);
        lineY += 12;
        GameMIDlet.drawStringAt(1261, boxX, lineY, g, 2);
        lineY += 12;
        GameMIDlet.drawStringAt(737, boxX, lineY, g, 2);
        lineY += 12;
        GameMIDlet.drawStringAt(835, boxX, lineY, g, 2);
    }

    /**
     * Dialog for a new best score, with three lines spaced 16 pixels apart.
     */
    public void paintWon(Graphics g) {
        int boxWidth = 117;
        int boxHeight = 56;
        int boxX = 0;
        int boxY = (screenHeight - boxHeight) / 2;
        midlet.drawDialog(g, boxWidth, boxHeight);

        int lineY = boxY + 8;
        GameMIDlet.drawStringAt(800, boxX, lineY, g, 2);
        lineY += 16;
        GameMIDlet.drawStringAt(815, boxX, lineY, g, 2);
        lineY += 16;
        GameMIDlet.drawStringAt(835, boxX, lineY, g, 2);
    }

    /**
     * Adds to the lives already owed and restarts the blink for this letter, with its first payout
     * 100 ms away.
     */
    public void startBonus(int letter, int bonus) {
        selectedLetter = letter;
        roundPhase = 5;
        flashTimerMs = 500;
        pendingBonuses += bonus;
        bonusTimerMs = 100;
    }

    /**
     * Records lives as the stat-2 best only when it is strictly greater. It then saves the
     * profile, shows the won dialog and locks keys for 10 frames. A false result means nothing was
     * saved.
     */
    public boolean submitScore() {
        if (lives > bestScore) {
            midlet.soundManager.playTrack("/positive2.mid", 1);

            bestScore = lives;
            midlet.insultStore.markFirstDigit();
            midlet.insultStore.setStat(2, lives);
            midlet.insultStore.saveProfile();
            won = true;
            keyLockFrames = 10;
            return true;
        }
        return false;
    }
}
