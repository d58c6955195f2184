import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet in MicroEmulator's headless emulator, stops the canvas thread and
 * then makes its frames by hand, as GameScreen.run does, so that no test waits on the clock.
 */
public abstract class GameHarness {
	static GameMIDlet game;
	static GameScreen canvas;
	static Image screen;
	static Graphics graphics;

	/** From startApp past the splash and the title to the main menu. */
	static void startToMenu() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
		long until = System.currentTimeMillis() + 20000;
		// Waits until the canvas is shown and softKey1Code has reached -1, and gives up after 20
		// seconds.
		while (GameScreen.softKey1Code != -1 || GameMIDlet.gameCanvas == null || !GameMIDlet.gameCanvas.isShown()) {
			if (System.currentTimeMillis() > until) throw new AssertionError("the MIDlet did not start");
			Thread.sleep(20);
		}
		canvas = GameMIDlet.gameCanvas;
		game = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		// Stopped before any frame is made here, so the canvas thread's ticks never run beside the
		// harness's own.
		stopCanvasThread();
		screen = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		graphics = screen.getGraphics();
		// The first 5 leaves the splash and the second leaves the title. The 50 ms frame then
		// paints the menu.
		key('5');
		key('5');
		step(50);
	}

	/** Stops the canvas thread, so that only the frames made here run the game. */
	static void stopCanvasThread() {
		canvas.stopThread();
		while (GameScreen.threadCount > 0) Thread.yield();
	}

	/**
	 * One frame: buffered keys, the game's tick, a paint. A canvas thread that runs again is
	 * stopped first, so that it takes no keys or ticks beside these frames.
	 */
	static void step(long ms) {
		if (GameScreen.threadCount > 0) stopCanvasThread();
		canvas.processInput();
		game.tick(ms);
		canvas.paint(graphics);
	}

	static void run(long ms) {
		// Only whole 50 ms frames are run: run(120) makes three frames, 150 ms of game time.
		for (long t = 0; t < ms; t += 50) step(50);
	}

	/** Steps past the frames that drop keys after a soft key change. */
	static void settle() {
		while (GameScreen.idleFrames > 0) step(50);
	}

	/** A key press, once the frames that follow a soft key change have passed. */
	static void key(int code) {
		press(code, 50);
	}

	static void command(Command c) {
		settle();
		canvas.commandAction(c, canvas);
		step(50);
	}

	/**
	 * Types a word by multi-tap: a letter's repeats follow within the second, and the cursor key
	 * (1005) before each letter ends the previous one's chain.
	 */
	static void type(String word) {
		// The array index is the digit key. 0 types a space, 1 types nothing, and 7 gives P, Q, R,
		// S on one to four presses.
		String[] pads = { " ", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };
		for (int i = 0; i < word.length(); i++) {
			char ch = Character.toUpperCase(word.charAt(i));
			for (int k = 0; k < 10; k++) {
				int at = pads[k].indexOf(ch);
				if (at < 0) continue;
				press(1005, 1);
				// The letter's place in its pad sets the number of presses: S is at 3 in PQRS, so
				// key 7 is pressed four times.
				for (int t = 0; t <= at; t++) press('0' + k, 1);
				break;
			}
		}
	}

	/** A key press followed by one frame of ms; typing uses 1 ms frames to keep games' clocks still. */
	private static void press(int code, long ms) {
		// Without settling first, the press could land in a frame that drops keys.
		settle();
		canvas.keyPressed(code);
		step(ms);
	}

	static String text(byte[] entry) {
		// The last byte of an entry is left out of its text.
		return new String(entry, 0, entry.length - 1);
	}

	/** The texts of a range of strings.bin, as randomRecord walks it. */
	static List entries(int first, int last) {
		List texts = new ArrayList();
		// Each entry takes its length plus 2 indexes, so a 5-byte entry at 1305 is followed by one
		// at 1312.
		for (int i = first; i <= last; i += game.readString(i).length + 2) {
			texts.add(text(game.readString(i)));
		}
		return texts;
	}

	/** A word table loaded as the next start would load it, from the record store. */
	static WordBank storedProfile() {
		WordBank words = new WordBank(game);
		words.loadData("insult.bin");
		return words;
	}

	/** The colour painted at x, y. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The alpha byte is masked off so results compare with 0xRRGGBB constants.
		return rgb[0] & 0xFFFFFF;
	}

	/** A private field of one of the game's objects. */
	static Object get(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		// Needed because the field is private.
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The speech balloon's text, with its line breaks back to spaces. */
	static String balloon() throws Exception {
		return text((byte[]) get(game.face, "textBytes")).replace('%', ' ');
	}
}
