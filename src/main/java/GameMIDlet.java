/*
 * Runs a phone game as a MIDlet: it owns the app lifecycle and sends each tick, paint and key
 * event to one of several screens according to screenState. Start-up goes splash image, then title
 * image, then a one-time build of sprites, random source, string pool, face and sub-screens, then
 * the main menu. The menu, its help text and a closing sequence of full-screen images are run
 * here, while games hand control back through endState. The file also draws bitmap-font text from
 * a pool of length-prefixed byte strings. Static dirty flags are shared with the other screens,
 * and every change of screen sets them all.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {
    /**
     * Created once in startApp and reached statically by the other screens. Key mapping and screen
     * size both read from it, so neither works before startApp.
     */
    public static GameScreen gameCanvas = null;
    public WordBank insultStore;
    /**
     * Selects the active screen in tick, paintScreen and dispatchKey: 0 nothing, 1 letterBoard, 2
     * insultScreen, 3 trainingScreen, 4 hangmanGame, 5 and 6 the menu, 7 scrambleScreen, 8 splash,
     * 9 title image.
     */
    private int screenState;
    private LetterBoard letterBoard;
    private GameController trainingScreen;
    private IntroScene insultScreen;
    private HangmanGame hangmanGame;
    private WordScrambleScreen scrambleScreen;
    public static Font smallFont;
    /**
     * Guards the single allocation of menuItems in changeState. It is static, so it stays set for
     * the life of the class.
     */
    public static boolean appReady;
    public SpriteSheet sprites;
    public FaceDisplay face;
    /**
     * Stays null until the first full run of startGame, so randomInt and randomRecord throw
     * NullPointerException if called earlier.
     */
    public static Random randomGen;
    public RecordStoreHelper resourceLoader;
    public SoundManager soundManager;
    public static int screenWidth;
    public static int screenHeight;
    public boolean bPaused;
    private boolean gameStarted;
    /**
     * A one-shot sound request read by tick. A value of 0 plays a MIDI track, any other value
     * other than -1 is only cleared.
     */
    public static int selectedSound = -1;
    private Image splashImage;
    /**
     * Milliseconds shown so far on the current splash stage. It is added to by updateSplash and
     * zeroed by resetSplashTimer.
     */
    private long splashDuration;
    private boolean splashSkipped;
    public byte menuItemCount;
    /**
     * Each id is both the offset of the item's label in stringPool, which paintGame draws, and the
     * code that activateOption switches on.
     */
    public int[] menuItems;
    public byte menuSelection;
    /**
     * 0 shows the menu, 1 shows a full-screen overlay image, and reaching 2 quits the app.
     */
    public byte phase;
    /**
     * Milliseconds left for the current overlay image. updateGame counts it down.
     */
    public int overlayDuration;
    public Image overlayFrame;
    /**
     * Start at -1 so that the first paintGame sees a change and marks the list and cursor dirty.
     */
    public int lastPhase;
    public int lastMenuSelection;
    public boolean showingHelp;
    /**
     * Holds 1638 bytes read from /strings.bin. Each entry is a two-byte length followed by its
     * bytes.
     */
    private static byte[] stringPool;
    /**
     * fontTop and fontBottom clip glyphs vertically, and fontLeft and fontRight bound the span
     * used to centre text.
     */
    public static int fontTop;
    public static int fontBottom;
    public static int fontLeft;
    public static int fontRight;
    private static Image fontImage;
    /**
     * Repaint flags shared by all screens. paintScreen sets every one of them to true before each
     * paint, so when paintGame is reached through it, the menu list and cursor are always drawn.
     */
    public static boolean dirtyAll = true;
    public static boolean dirtyCursor = true;
    public static boolean dirtyList = true;
    public static boolean dirtyHud = true;
    public static boolean dirtyTitle = true;
    public static boolean dirtyInsult = true;
    public static boolean dirtyHelp = true;
    public static boolean dirtyPlay = true;
    public static boolean dirtyBar = true;
    public static boolean dirtyOptions = true;
    public static boolean dirtyScore = true;
    public static boolean dirtyFrame = true;
    public static boolean dirtyEnd = true;
    public static boolean dirtyMenu = true;
    public static boolean dirtyLogo = true;
    public static boolean dirtyScroll = true;
    public static boolean dirtyFooter = true;

    /**
     * loadImage returns null on failure, and drawSplash then paints nothing.
     */
    public final void loadSplashImage(String resourcePath) {
        this.splashImage = loadImage(resourcePath);
    }

    /**
     * Called at the start of both the splash stage and the title stage, so each stage gets its own
     * full 6000 ms.
     */
    public final void resetSplashTimer() {
        this.splashDuration = 0L;
        this.splashSkipped = false;
    }

    /**
     * Writes the same field as the splash image, so the splash image is no longer referenced once
     * the title image is loaded.
     */
    public final void loadTitleImage(String resourcePath) {
        this.splashImage = loadImage(resourcePath);
    }

    /**
     * Drops the image before startGame. From state 8 this leads to the title stage, and from state
     * 9 it leads to the full game build.
     */
    private void clearSplash() {
        this.splashImage = null;
        this.startGame();
    }

    /**
     * The key code is ignored, so any key ends the current splash stage on the next updateSplash.
     */
    public final void skipSplash(int key) {
        this.splashSkipped = true;
    }

    /**
     * The limit is strictly greater than 6000. With dt of 50 ms, 120 ticks reach exactly 6000 and
     * the 121st tick ends the stage.
     */
    public final void updateSplash(long dt) {
        this.splashDuration += dt;
        if (this.splashDuration > 6000L || this.splashSkipped) {
            this.clearSplash();
        }
    }

    /**
     * With no image, the screen is left as it was.
     */
    public final void drawSplash(Graphics g) {
        if (this.splashImage != null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(this.splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Six slots, matching the six digit shortcuts in handleKey.
     */
    public final void initMenuItems() {
        this.menuItems = new int[6];
    }

    /**
     * Rebuilds the menu for a mode: 0 is the six-item main menu, 2 is the scrolling help text, and
     * any other value is a four-item menu. It uses face, so it must run after startGame has
     * created it and before releaseGame drops it.
     */
    public final void resetMenu(int mode) {
        this.phase = 0;
        this.face.stopText();
        this.face.reset();
        this.lastPhase = -1;
        this.lastMenuSelection = -1;
        this.showingHelp = false;
        this.resetItems();
        if (mode == 0) {
            this.addItem(0);
            this.addItem(16);
            this.addItem(29);
            // The sound toggle label follows the current sound level. The cases below show that
            // each label advances to the next one when activated.
            switch(this.soundManager.getLevelIndex()) {
            case 0:
                this.addItem(39);
                break;
            case 1:
                this.addItem(56);
                break;
            case 2:
                this.addItem(73);
                break;
            case 3:
                this.addItem(90);
                break;
            default:
                break;
            }

            // Item 1605 opens the help view through changeState(2).
            this.addItem(1605);
            this.addItem(124);
            this.face.mood = 7;
            GameScreen.showCommands(3, 4);
            return;
        }

        // The help view adds no items. showingHelp makes paintScreen draw the text and makes
        // handleKey only scroll or leave.
        if (mode == 2) {
            GameScreen.beginLoading(16);
            gameCanvas.tickLoading();
            GameScreen.rebuildText();
            GameScreen.showCommands(4, 1);
            this.showingHelp = true;
            GameScreen.endLoading();
            return;
        }

        // This four-item menu is used for mode 1, and item 181 returns to the main menu.
        this.addItem(133);
        this.addItem(145);
        this.addItem(161);
        this.addItem(181);
        this.face.mood = 4;
        GameScreen.showCommands(3, 1);
    }

    /**
     * Order of handling: while an overlay shows, any key moves to the next phase. Then come digits
     * and code 1003, then codes 1000 and 1002, then game actions. In the help view, only 1002 and
     * the up and down actions do anything.
     */
    public final void handleKey(int keyCode) {
        boolean handled = false;
        dirtyList = true;
        if (!this.showingHelp) {
            if (this.phase != 0) {
                this.advancePhase();
                return;
            }

            switch(keyCode) {
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
                // The keys '1' to '6' select menu slots 0 to 5 directly. A digit past the listed
                // items does nothing.
                if (keyCode - Canvas.KEY_NUM1 < this.menuItemCount) {
                    this.activateItem(keyCode - Canvas.KEY_NUM1);
                }
                handled = true;
                break;
            // Code 1003 does the same as item 124 and starts the closing sequence.
            case 1003:
                this.activateOption(124, 0);
                handled = true;
                break;
            default:
                break;
            }
        }

        // In the help view, 1000 is not handled here, so it falls through to the game-action
        // mapping below.
        if (!handled) {
            switch(keyCode) {
            case 1000:
                if (!this.showingHelp) {
                    this.activateItem(this.menuSelection);
                    handled = true;
                }
                break;
            case 1002:
                this.activateOption(181, 0);
                handled = true;
                break;
            default:
                break;
            }

            if (!handled) {
                int gameKey = gameCanvas.getGameAction(keyCode);
                // In the help view, up and down only set the held flags. updateGame turns them
                // into one scroll step and then clears them.
                if (this.showingHelp) {
                    switch(gameKey) {
                    case Canvas.UP:
                        GameScreen.upHeld = true;
                        break;
                    case Canvas.DOWN:
                        GameScreen.downHeld = true;
                        break;
                    default:
                        break;
                    }
                    return;
                }

                switch(gameKey) {
                case Canvas.UP:
                    // Wraps from the top to the last item. With 6 items and selection 0, it goes
                    // to -1, then 6, then 5.
                    --this.menuSelection;
                    if (this.menuSelection < 0) {
                        this.menuSelection = this.menuItemCount;
                        --this.menuSelection;
                    }

                    dirtyList = true;
                    dirtyCursor = true;
                    return;
                case Canvas.DOWN:
                    ++this.menuSelection;
                    if (this.menuSelection >= this.menuItemCount) {
                        this.menuSelection = 0;
                    }

                    GameScreen.downHeld = true;
                    dirtyList = true;
                    dirtyCursor = true;
                    return;
                case Canvas.FIRE:
                    this.activateItem(this.menuSelection);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * No range check is made here. index must be below menuItemCount, or a slot left over from an
     * earlier menu is used.
     */
    public final void activateItem(int index) {
        this.activateOption(this.menuItems[index], index);
    }

    /**
     * itemIndex is used only by the sound cases, which replace that slot's id in place so the
     * label changes without rebuilding the menu.
     */
    public final void activateOption(int code, int itemIndex) {
        switch(code) {
        case 0:
            this.soundManager.playEffect(5, -1);
            this.switchScreen(1);
            return;
        case 16:
            this.soundManager.playEffect(5, -1);
            this.switchScreen(2);
            return;
        case 29:
            this.soundManager.playEffect(5, -1);
            this.changeState(1);
            return;
        // Sound cycles 39 → 56 → 73 → 90 → 39, setting levels 40, 60 and 95 and then muting. Each
        // step saves stat 3 to the profile.
        case 39:
            this.soundManager.unmute();
            this.menuItems[itemIndex] = 56;
            this.setSoundLevel(40);
            this.insultStore.setStat(3, 40);
            this.insultStore.saveProfile();
            this.soundManager.playWithDefaults(2, "", 1, 1);
            return;
        case 56:
            this.soundManager.unmute();
            this.menuItems[itemIndex] = 73;
            this.setSoundLevel(60);
            this.insultStore.setStat(3, 60);
            this.insultStore.saveProfile();
            this.soundManager.playWithDefaults(2, "", 1, 1);
            return;
        case 73:
            this.soundManager.unmute();
            this.menuItems[itemIndex] = 90;
            this.setSoundLevel(95);
            this.insultStore.setStat(3, 95);
            this.insultStore.saveProfile();
            this.soundManager.playWithDefaults(2, "", 1, 1);
            return;
        case 90:
            this.soundManager.mute();
            this.menuItems[itemIndex] = 39;
            // Setting the stored stat to 0 here disables sound for the next launch, because
            // initSound reads stat 3 back into setLevel.
            this.insultStore.setStat(3, 0);
            this.insultStore.saveProfile();
            this.soundManager.playWithDefaults(2, "", 1, 1);
            return;
        // releaseGame drops face and sprites, so from here phase only moves forward: 1 shows an
        // overlay, and 2 quits. Neither path touches face.
        case 124:
            this.releaseGame();
            this.advancePhase();
            return;
        case 133:
            this.soundManager.playEffect(5, -1);
            this.switchScreen(3);
            return;
        case 145:
            this.soundManager.playEffect(5, -1);
            this.switchScreen(6);
            return;
        case 161:
            this.soundManager.playEffect(5, -1);
            this.switchScreen(5);
            return;
        // Returns from the four-item menu or the help view to the main menu.
        case 181:
            this.soundManager.playWithDefaults(2, "", 1, 1);
            this.changeState(0);
            return;
        case 1605:
            this.soundManager.playWithDefaults(2, "", 1, 1);
            this.changeState(2);
            return;
        default:
        }
    }

    /**
     * Applies the level and saves it as stat 3, which is where initSound reads it on the next
     * launch.
     */
    public final void setSoundLevel(int level) {
        this.soundManager.setLevel(level);
        this.insultStore.setStat(3, level);
        this.insultStore.saveProfile();
    }

    /**
     * The selection is reset together with the count, so the cursor never points past a new,
     * shorter list.
     */
    private void resetItems() {
        this.menuItemCount = 0;
        this.menuSelection = 0;
    }

    private void addItem(int id) {
        // menuItems has 6 slots, set up by initMenuItems through changeState. A seventh addItem
        // before resetItems throws ArrayIndexOutOfBoundsException.
        this.menuItems[this.menuItemCount] = id;
        ++this.menuItemCount;
    }

    /**
     * In phase 0 only the face animates. Otherwise the overlay counts down: 5000 ms at a dt of 100
     * lasts 50 ticks before advancePhase runs.
     */
    public final void updateGame(long dt) {
        if (this.phase == 0) {
            this.face.update(dt);
        } else {
            this.overlayDuration = (int)(this.overlayDuration - dt);
            if (this.overlayDuration <= 0) {
                this.advancePhase();
            }
        }

        // The held flags are cleared every tick, so each key press gives one scroll step.
        if (this.showingHelp) {
            if (GameScreen.upHeld) {
                GameScreen.scrollBy(-1);
            }
            if (GameScreen.downHeld) {
                GameScreen.scrollBy(1);
            }
            GameScreen.upHeld = false;
            GameScreen.downHeld = false;
        }

    }

    /**
     * Called both when the overlay timer runs out and on any key while an overlay shows, so a key
     * skips the rest of the wait. phase 1 loads "/cr1_40.png". phase 2 quits without loading
     * anything.
     */
    public final void advancePhase() {
        ++this.phase;
        if (this.phase >= 2) {
            this.quit();
        } else {
            this.overlayDuration = 5000;
            GameScreen.showCommands(4, 4);
            // Sprite images are dropped first, so their memory and the overlay's are not held at
            // the same time.
            SpriteSheet.releaseImages();
            this.overlayFrame = loadImage("/cr" + this.phase + "_40.png");
        }
    }

    public final void paintGame(Graphics g) {
        if (this.phase != 0) {
            if (this.phase >= 1) {
                g.setColor(0);
            } else {
                g.setColor(0xFFFFFF);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (this.overlayFrame != null) {
                g.drawImage(this.overlayFrame, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

        } else {
            this.face.render(g);
            // menu items are stacked 8 pixels apart at the bottom of the screen
            int y = screenHeight - 8 * this.menuItemCount;
            if (this.phase != this.lastPhase || this.menuSelection != this.lastMenuSelection) {
                this.lastPhase = this.phase;
                this.lastMenuSelection = this.menuSelection;
                dirtyList = true;
                dirtyCursor = true;
            }

            if (dirtyList) {
                for(int i = 0; i < this.menuItemCount; ++i) {
                    drawStringAt(this.menuItems[i], 14, y + 1, g, 1);
                    y += 8;
                }

                // y is reset so that the cursor is measured from the first row and not from below
                // the list.
                y = screenHeight - 8 * this.menuItemCount;
            }

            if (dirtyList || dirtyCursor) {
                // The cursor frame sits 2 pixels above its row. With y 80 and selection 2, it is
                // drawn at 80 - 2 + 16 = 94.
                SpriteSheet.drawFrame(g, 11, y - 2 + this.menuSelection * 8, 51);
            }

        }
    }

    /**
     * A failed font load is swallowed, leaving fontImage as it was. The string pool is needed by
     * every drawStringAt call, including the menu labels.
     */
    public final void initResources(int top, int bottom, GameMIDlet owner) {
        try {
            fontImage = Image.createImage("/font.png");
        } catch (Exception e) {
        }

        stringPool = new byte[1638];
        this.resourceLoader.readResource("/strings.bin", stringPool, stringPool.length);
        fontTop = top;
        fontBottom = bottom;
    }

    public final void setClipBounds(int left, int right) {
        fontLeft = left;
        fontRight = right;
    }

    // each entry in the string pool starts with a two-byte length, low byte first
    public final byte[] readString(int index) {
        int length = stringPool[index] + (stringPool[index + 1] << 8);
        byte[] result = new byte[length + 1];

        int i;
        for(i = 0; i < length; ++i) {
            // index is advanced while 2 is added, so this reads the bytes after the length prefix
            // in order.
            result[i] = stringPool[2 + index++];
        }

        result[i] = 0;
        return result;
    }

    /**
     * Skips the two-byte length prefix and draws exactly the stored length.
     */
    public static final void drawStringAt(int index, int x, int y, Graphics g, int flags) {
        drawGlyphs(stringPool, x, y, g, flags, index + 2, stringPool[index] + (stringPool[index + 1] << 8));
    }

    /**
     * maxChars counts separators (space or '%'), not characters. Drawing stops after the byte that
     * uses the last one, or at a 0 byte, and that byte is included. For "AB CD" with maxChars 1,
     * the three bytes "AB " are drawn.
     */
    public final void drawTextLine(byte[] data, int x, int y, Graphics g, int maxChars) {
        int pos = 0;

        boolean done;
        for(done = false; !done; ++pos) {
            if (data[pos] == 32 || data[pos] == 37) {
                --maxChars;
            }

            if (maxChars == 0 || data[pos] == 0) {
                done = true;
            }
        }

        drawGlyphs(data, x, y, g, 0, 0, pos);
    }

    public static final void drawTextRange(byte[] data, int x, int y, Graphics g, int flags, int length) {
        drawGlyphs(data, x, y, g, flags, 0, length);
    }

    /**
     * Draws up to length bytes starting at offset, stopping early at a 0 byte. Each glyph is
     * clipped to the fontTop and fontBottom band, and nothing is drawn if the line lies wholly
     * below it.
     */
    public static final void drawGlyphs(byte[] data, int x, int y, Graphics g, int flags, int offset, int length) {
        // flag 2 centres the text between the left and right bounds
        if ((flags & 2) != 0) {
            // For example, bounds 0 to 128 and 10 characters give x = (128 - 60) / 2 = 34.
            x = fontLeft + (fontRight - fontLeft - (length * 6)) / 2;
        }

        int startX = x;
        int drawHeight = 8;
        int clipY = y;
        // A line starting above fontTop loses its top rows. With fontTop 10 and y 6, only 4 rows
        // are drawn, starting at row 10.
        if (fontTop > y) {
            drawHeight = 8 - (fontTop - y);
            clipY = fontTop;
        }

        if (drawHeight + clipY > fontBottom) {
            drawHeight = fontBottom - clipY;
        }

        if (drawHeight >= 0) {
            for(int i = length; i > 0 && data[offset] != 0; --i) {
                // Glyph indices count from the space character, so a space is glyph 0.
                int ch = data[offset++] - 32;
                // '%' starts a new line
                if (ch == 5) {
                    x = startX;
                    y += 8;
                    clipY = y;
                    // Each line starts from the full 8 rows and is clipped on its own.
                    drawHeight = 8;
                    if (fontTop > y) {
                        drawHeight -= fontTop - y;
                        clipY = fontTop;
                    }

                    if (drawHeight + clipY > fontBottom) {
                        drawHeight = fontBottom - clipY;
                    }
                } else {
                    int yOffset = 0;
                    // Glyph 62 is drawn and clipped 2 pixels lower than the others.
                    if (ch == 62) {
                        yOffset = 2;
                    }

                    // glyphs are 6x8 cells, 16 per row in the font image
                    g.setClip(x, clipY + yOffset, 6, drawHeight);
                    // Moves the whole font image so that the wanted cell lands at x. For a byte of
                    // 65, ch is 33, which is column 1 and row 2, so the image is drawn at x - 6
                    // and y - 16.
                    g.drawImage(fontImage, x - 6 * (ch & 15), y + yOffset - 8 * (ch >> 4), 0);
                    x += 6;
                }
            }

        }
    }

    /**
     * Sets the same vertical band as initResources, for text drawn later.
     */
    public final void setClipSize(int top, int bottom) {
        fontTop = top;
        fontBottom = bottom;
    }

    /**
     * The array has one more byte than the string's length, and that last byte stays 0 as the
     * terminator the text routines stop on.
     */
    public static final byte[] toByteArray(String text) {
        byte[] bytes = text.getBytes();
        byte[] result = new byte[text.length() + 1];

        for(int i = 0; i < text.length(); ++i) {
            result[i] = bytes[i];
        }

        return result;
    }

    /**
     * Picks one stored entry at random from those whose offset lies between start and end. It
     * walks the pool twice: first to count entries, then to reach the chosen one, which is
     * returned as a copy from readString.
     */
    public final byte[] randomRecord(int start, int end) {
        int count = 0;

        int i;
        // Each step skips the two-byte prefix, the text, and one more byte. For example, from
        // start 100 with end 110 and lengths 4 and 6, offsets 100 and 107 are counted, 116 stops
        // the walk, and the count is 2.
        for(i = start; i <= end; i = i + (stringPool[i] + (stringPool[i + 1] << 8)) + 3) {
            ++count;
        }

        // start must not exceed end. With no entries, randomInt(0) throws ArithmeticException.
        int target = randomInt(count);
        int current = 0;

        for(i = start; i <= end; i = i + (stringPool[i] + (stringPool[i + 1] << 8)) + 3) {
            if (current == target) {
                return this.readString(i);
            }
            ++current;
        }

        return null;
    }

    /**
     * The word bank is loaded before initSound, because initSound reads stat 3 from it.
     */
    public GameMIDlet() {
        this.bPaused = false;
        this.gameStarted = false;
        this.phase = 0;
        this.lastPhase = -1;
        this.lastMenuSelection = -1;
        this.showingHelp = false;
        this.resourceLoader = new RecordStoreHelper();
        this.soundManager = null;
        this.insultStore = new WordBank(this);
        this.insultStore.loadData("insult.bin");
        this.initSound();
    }

    public final void updateScreenSize() {
        screenWidth = gameCanvas.getWidth();
        screenHeight = gameCanvas.getHeight();
    }

    public final void startApp() throws MIDletStateChangeException {
        Display disp = Display.getDisplay(this);
        Displayable current = disp.getCurrent();
        // Both soft key codes are cleared on every start and resume.
        GameScreen.softKey1Code = -1;
        GameScreen.softKey2Code = -1;
        // getCurrent is null only on the first start. On a resume, the canvas is still current,
        // so it is not set again: the host would hide it, and hideNotify stops its thread.
        if (current == null) {
            gameCanvas = new GameScreen(this);
            gameCanvas.startThread();
            this.updateScreenSize();
            // Text is laid out 10 pixels narrower than the screen.
            smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            GameScreen.configureText(smallFont, screenWidth - 10, screenHeight);
            this.screenState = 8;
            this.loadSplashImage("/splash.png");
            disp.setCurrent(gameCanvas);
            gameCanvas.setCommandListener(gameCanvas);
            this.resetSplashTimer();
            // soundManager is built in the constructor, so it is already set at this point.
            this.soundManager.playIntro(1);
        } else {
            gameCanvas.setCommandListener(gameCanvas);
            this.bPaused = false;
        }

        // Every flag is set so that the first paint after a start or resume redraws everything.
        dirtyAll = true;
        dirtyCursor = true;
        dirtyList = true;
        dirtyHud = true;
        dirtyTitle = true;
        dirtyInsult = true;
        dirtyHelp = true;
        dirtyPlay = true;
        dirtyBar = true;
        dirtyOptions = true;
        dirtyScore = true;
        dirtyFrame = true;
        dirtyEnd = true;
        dirtyMenu = true;
        dirtyLogo = true;
        dirtyScroll = true;
        dirtyFooter = true;
    }

    /**
     * Stat 3 holds the saved level. A value of 0, as written when sound is muted, starts the app
     * silent.
     */
    public final void initSound() {
        this.soundManager = new SoundManager(this);
        this.soundManager.setLevel(this.insultStore.getStat(3));
    }

    /**
     * Called with the time since the last tick. TextInput.ticksSinceTap advances even while
     * paused, and nothing else runs then.
     */
    public final void tick(long dt) {
        ++TextInput.ticksSinceTap;
        if (!this.bPaused) {
            if (selectedSound != -1) {
                if (selectedSound == 0) {
                    this.soundManager.playTrack("/negative1.mid", 1);
                }

                selectedSound = -1;
            }

            switch(this.screenState) {
            case 0:
            default:
                break;
            case 1:
                if (this.letterBoard != null) {
                    this.letterBoard.update(dt);
                }
                break;
            case 2:
                if (this.insultScreen != null) {
                    this.insultScreen.update(dt);
                }
                break;
            case 3:
                if (this.trainingScreen != null) {
                    this.trainingScreen.update(dt);
                }
                break;
            case 4:
                if (this.hangmanGame != null) {
                    this.hangmanGame.update(dt);
                }
                break;
            case 5:
            case 6:
                // The menu states also request garbage collection on every tick.
                this.updateGame(dt);
                System.gc();
                break;
            case 7:
                if (this.scrambleScreen != null) {
                    this.scrambleScreen.update(dt);
                }
                break;
            case 8:
            case 9:
                this.updateSplash(dt);
            }

        }
    }

    /**
     * tick stops updating screens until startApp clears bPaused on resume.
     */
    public final void pauseApp() {
        this.bPaused = true;
        dirtyAll = true;
        dirtyCursor = true;
        dirtyList = true;
        dirtyHud = true;
        dirtyTitle = true;
        dirtyInsult = true;
        dirtyHelp = true;
        dirtyPlay = true;
        dirtyBar = true;
        dirtyOptions = true;
        dirtyScore = true;
        dirtyFrame = true;
        dirtyMenu = true;
        dirtyLogo = true;
        dirtyScroll = true;
        dirtyFooter = true;
        dirtyEnd = true;
    }

    /**
     * The null check covers a destroy that arrives before startApp has created the canvas.
     */
    public final void destroyApp(boolean unconditional) {
        if (gameCanvas != null) {
            gameCanvas.stopThread();
        }

    }

    /**
     * Runs twice from clearSplash. From state 8 it moves to the title stage. After that, it builds
     * the game exactly once, guarded by gameStarted, and then opens the main menu.
     */
    public final void startGame() {
        if (this.screenState == 8) {
            this.screenState = 9;
            dirtyAll = true;
            dirtyCursor = true;
            dirtyList = true;
            dirtyHud = true;
            dirtyTitle = true;
            dirtyInsult = true;
            dirtyHelp = true;
            dirtyPlay = true;
            dirtyBar = true;
            dirtyOptions = true;
            dirtyScore = true;
            dirtyFrame = true;
            dirtyMenu = true;
            dirtyLogo = true;
            dirtyScroll = true;
            dirtyFooter = true;
            dirtyEnd = true;
            this.loadTitleImage("/title_s40.png");
            System.gc();
            this.resetSplashTimer();
        } else {
            if (!this.gameStarted) {
                this.gameStarted = true;
                System.gc();
                this.sprites = new SpriteSheet();
                randomGen = new Random(System.currentTimeMillis());
                // The string pool and face must exist before changeState, because resetMenu uses
                // face and the menu labels are drawn from the pool.
                this.initResources(0, screenHeight, this);
                this.setClipBounds(0, screenWidth);
                this.face = new FaceDisplay(this);

                // If a constructor throws, the screens not yet built stay null. tick, paintScreen
                // and dispatchKey skip null screens, and switchScreen creates them when first
                // chosen.
                try {
                    if (this.insultScreen == null) {
                        this.insultScreen = new IntroScene(this);
                    }

                    if (this.trainingScreen == null) {
                        this.trainingScreen = new GameController(this);
                    }

                    if (this.hangmanGame == null) {
                        this.hangmanGame = new HangmanGame(this);
                    }

                    if (this.scrambleScreen == null) {
                        this.scrambleScreen = new WordScrambleScreen(this);
                    }

                    if (this.letterBoard == null) {
                        this.letterBoard = new LetterBoard(this);
                    }
                } catch (Exception e) {
                    e.toString();
                }

                this.changeState(0);
            }

        }
    }

    public final void quit() {
        this.destroyApp(false);
        this.notifyDestroyed();
    }

    /**
     * Mode 0 uses screenState 5, and every other mode uses 6. The mode is also passed to
     * resetMenu, so the four-item menu and the help view share state 6.
     */
    public final void changeState(int mode) {
        if (!appReady) {
            this.initMenuItems();
            appReady = true;
        }

        if (mode == 0) {
            this.screenState = 5;
        } else {
            this.screenState = 6;
        }

        dirtyAll = true;
        dirtyCursor = true;
        dirtyList = true;
        dirtyHud = true;
        dirtyTitle = true;
        dirtyInsult = true;
        dirtyHelp = true;
        dirtyPlay = true;
        dirtyBar = true;
        dirtyOptions = true;
        dirtyScore = true;
        dirtyFrame = true;
        dirtyMenu = true;
        dirtyLogo = true;
        dirtyScroll = true;
        dirtyFooter = true;
        dirtyEnd = true;
        this.resetMenu(mode);
    }

    /**
     * Maps a menu choice to a screen: 1 → 2, 2 → 3, 3 → 4, 5 → 1, 6 → 7. Any other id only resets
     * input and sets the face mood. face must be non-null.
     */
    public final void switchScreen(int transitionId) {
        GameScreen.resetInput();
        this.face.mood = transitionId;
        switch(transitionId) {
        case 1:
            if (this.insultScreen == null) {
                this.insultScreen = new IntroScene(this);
            }

            this.screenState = 2;

            dirtyAll = true;
            dirtyList = true;
            dirtyPlay = true;
            dirtyBar = true;
            dirtyOptions = true;
            dirtyScore = true;
            dirtyFrame = true;
            dirtyCursor = true;
            dirtyEnd = true;
            dirtyMenu = true;
            dirtyLogo = true;
            dirtyScroll = true;
            dirtyFooter = true;
            dirtyHud = true;
            dirtyTitle = true;
            dirtyInsult = true;
            dirtyHelp = true;
            this.insultScreen.start();
            break;
        case 2:
            this.screenState = 3;

            dirtyAll = true;
            dirtyCursor = true;
            dirtyList = true;
            dirtyHud = true;
            dirtyTitle = true;
            dirtyInsult = true;
            dirtyHelp = true;
            dirtyPlay = true;
            dirtyBar = true;
            dirtyOptions = true;
            dirtyScore = true;
            dirtyFrame = true;
            dirtyEnd = true;
            dirtyMenu = true;
            dirtyLogo = true;
            dirtyScroll = true;
            dirtyFooter = true;
            if (this.trainingScreen == null) {
                this.trainingScreen = new GameController(this);
            }

            this.trainingScreen.beginSession();
            break;
        case 3:
            this.screenState = 4;

            dirtyAll = true;
            dirtyCursor = true;
            dirtyList = true;
            dirtyHud = true;
            dirtyTitle = true;
            dirtyInsult = true;
            dirtyHelp = true;
            dirtyPlay = true;
            dirtyBar = true;
            dirtyOptions = true;
            dirtyScore = true;
            dirtyFrame = true;
            dirtyEnd = true;
            dirtyMenu = true;
            dirtyLogo = true;
            dirtyScroll = true;
            dirtyFooter = true;
            if (this.hangmanGame == null) {
                this.hangmanGame = new HangmanGame(this);
            }

            this.hangmanGame.start();
            break;
        case 5:
            this.screenState = 1;

            dirtyAll = true;
            dirtyCursor = true;
            dirtyList = true;
            dirtyHud = true;
            dirtyTitle = true;
            dirtyInsult = true;
            dirtyHelp = true;
            dirtyPlay = true;
            dirtyBar = true;
            dirtyOptions = true;
            dirtyScore = true;
            dirtyFrame = true;
            dirtyEnd = true;
            dirtyMenu = true;
            dirtyLogo = true;
            dirtyScroll = true;
            dirtyFooter = true;
            if (this.letterBoard == null) {
                this.letterBoard = new LetterBoard(this);
            }

            this.letterBoard.resetBoard();
            break;
        case 6:
            this.screenState = 7;

            dirtyAll = true;
            dirtyCursor = true;
            dirtyList = true;
            dirtyHud = true;
            dirtyTitle = true;
            dirtyInsult = true;
            dirtyHelp = true;
            dirtyPlay = true;
            dirtyBar = true;
            dirtyOptions = true;
            dirtyScore = true;
            dirtyFrame = true;
            dirtyMenu = true;
            dirtyLogo = true;
            dirtyScroll = true;
            dirtyFooter = true;
            dirtyEnd = true;
            if (this.scrambleScreen == null) {
                this.scrambleScreen = new WordScrambleScreen(this);
            }

            this.scrambleScreen.reset();
        }

    }

    /**
     * Every flag is set before painting, so each screen draws in full on every paint. Only
     * letterBoard's exceptions are caught here, and the other screens' exceptions reach the
     * caller.
     */
    public final void paintScreen(Graphics g) {
        dirtyAll = true;
        dirtyCursor = true;
        dirtyList = true;
        dirtyHud = true;
        dirtyTitle = true;
        dirtyInsult = true;
        dirtyHelp = true;
        dirtyPlay = true;
        dirtyBar = true;
        dirtyOptions = true;
        dirtyScore = true;
        dirtyFrame = true;
        dirtyEnd = true;
        dirtyMenu = true;
        dirtyLogo = true;
        dirtyScroll = true;
        dirtyFooter = true;
        switch(this.screenState) {
        case 0:
            return;
        case 1:
            if (this.letterBoard != null) {
                try {
                    this.letterBoard.paint(g);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        case 2:
            if (this.insultScreen != null) {
                this.insultScreen.render(g);
            }
            break;
        case 3:
            if (this.trainingScreen != null) {
                this.trainingScreen.render(g);
            }
            break;
        case 4:
            if (this.hangmanGame != null) {
                this.hangmanGame.render(g);
            }
            break;
        case 5:
        case 6:
            // The help view draws its own background and text and does not use paintGame.
            if (this.showingHelp) {
                FaceDisplay.drawBackground(g, screenHeight);
                GameScreen.paintText(g);
                return;
            }

            this.paintGame(g);
            return;
        case 7:
            if (this.scrambleScreen != null) {
                this.scrambleScreen.paint(g);
            }
            break;
        case 8:
        case 9:
            this.drawSplash(g);
        }

    }

    /**
     * Any exception from a screen's key handler is swallowed, and that key is dropped.
     */
    public final void dispatchKey(int keyCode) {
        try {
            switch(this.screenState) {
            case 0:
                return;
            case 1:
                if (this.letterBoard != null) {
                    this.letterBoard.handleKey(keyCode);
                    return;
                }
                break;
            case 2:
                if (this.insultScreen != null) {
                    this.insultScreen.onEvent(keyCode);
                    return;
                }
                break;
            case 3:
                if (this.trainingScreen != null) {
                    this.trainingScreen.handleCommand(keyCode);
                }
                break;
            case 4:
                if (this.hangmanGame != null) {
                    this.hangmanGame.handleKey(keyCode);
                }
                break;
            case 5:
            case 6:
                this.handleKey(keyCode);
                break;
            case 7:
                if (this.scrambleScreen != null) {
                    this.scrambleScreen.handleKey(keyCode);
                }
                break;
            case 8:
            case 9:
                this.skipSplash(keyCode);
            }
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Results 1 and 2 return to the main menu, and 3, 5 and 6 open the four-item menu. Any other
     * result only resets input and the face and leaves the current screen active. screenState 0 is
     * set first but is replaced at once by changeState.
     */
    public final void endState(int result) {
        GameScreen.resetInput();
        this.face.reset();
        if (result != 1 && result != 2) {
            if (result == 6 || result == 3 || result == 5) {
                this.screenState = 0;
                dirtyAll = true;
                dirtyCursor = true;
                dirtyList = true;
                dirtyHud = true;
                dirtyTitle = true;
                dirtyInsult = true;
                dirtyHelp = true;
                dirtyPlay = true;
                dirtyBar = true;
                dirtyOptions = true;
                dirtyScore = true;
                dirtyFrame = true;
                dirtyMenu = true;
                dirtyLogo = true;
                dirtyScroll = true;
                dirtyFooter = true;
                dirtyEnd = true;
                this.changeState(1);
            }

        } else {
            this.screenState = 0;
            dirtyAll = true;
            dirtyCursor = true;
            dirtyList = true;
            dirtyHud = true;
            dirtyTitle = true;
            dirtyInsult = true;
            dirtyHelp = true;
            dirtyPlay = true;
            dirtyBar = true;
            dirtyOptions = true;
            dirtyScore = true;
            dirtyFrame = true;
            dirtyMenu = true;
            dirtyLogo = true;
            dirtyScroll = true;
            dirtyFooter = true;
            dirtyEnd = true;
            this.changeState(0);
        }
    }

    /**
     * Returns null when the resource is missing or cannot be decoded, after printing its path.
     */
    public static final Image loadImage(String resourcePath) {
        Image image = null;

        try {
            image = Image.createImage(resourcePath);
        } catch (Exception e) {
            System.out.println("Failed to load image; " + resourcePath);
        }

        return image;
    }

    /**
     * Returns a value from 0 to bound - 1. For example, a nextInt of -17 with bound 5 gives -2,
     * which becomes 2. A bound of 0 throws ArithmeticException.
     */
    public static final int randomInt(int bound) {
        int result = 0;
        result = randomGen.nextInt() % bound;
        if (result < 0) {
            result = -result;
        }

        return result;
    }

    /**
     * Centres a white box outlined in black. A 128 by 128 screen with w 100 and h 40 puts it at x
     * 14, y 44. The clip is reset first so that an earlier glyph clip does not cut it off.
     */
    public final void drawDialog(Graphics g, int w, int h) {
        int x = (screenWidth - w) / 2;
        int y = (screenHeight - h) / 2;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w, h);
    }

    /**
     * After this, face is null, so resetMenu, switchScreen, endState and a phase-0 updateGame must
     * not run.
     */
    public final void releaseGame() {
        this.sprites = null;
        this.face = null;
        System.gc();
    }

    /**
     * Sets the same 17 flags as the inline blocks elsewhere in this class.
     */
    public static final void markAllDirty() {
        dirtyAll = true;
        dirtyCursor = true;
        dirtyList = true;
        dirtyHud = true;
        dirtyTitle = true;
        dirtyInsult = true;
        dirtyHelp = true;
        dirtyPlay = true;
        dirtyBar = true;
        dirtyOptions = true;
        dirtyScore = true;
        dirtyFrame = true;
        dirtyMenu = true;
        dirtyLogo = true;
        dirtyScroll = true;
        dirtyFooter = true;
        dirtyEnd = true;
    }

    public static final void clearDirty() {
        dirtyAll = false;
        dirtyCursor = false;
        dirtyList = false;
        dirtyHud = false;
        dirtyTitle = false;
        dirtyInsult = false;
        dirtyHelp = false;
        dirtyPlay = false;
        dirtyBar = false;
        dirtyOptions = false;
        dirtyScore = false;
        dirtyFrame = false;
        dirtyMenu = false;
        dirtyLogo = false;
        dirtyScroll = false;
        dirtyFooter = false;
        dirtyEnd = false;
    }

    /**
     * Sets 9 of the 17 flags. dirtyAll, dirtyList, dirtyHud, dirtyInsult, dirtyMenu, dirtyLogo,
     * dirtyScroll and dirtyFooter keep their values.
     */
    public static final void markSomeDirty() {
        dirtyPlay = true;
        dirtyBar = true;
        dirtyOptions = true;
        dirtyScore = true;
        dirtyFrame = true;
        dirtyEnd = true;
        markHudDirty();
    }

    public static final void markDirty() {
        markSomeDirty();
    }

    /**
     * Sets only dirtyHelp, dirtyTitle and dirtyCursor, and leaves dirtyHud unchanged.
     */
    public final static void markHudDirty() {
        dirtyHelp = true;
        dirtyTitle = true;
        dirtyCursor = true;
    }
}
