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
	static Graphics graphics;

	/** From startApp past the splash and the title to the main menu. */
	static void startToMenu() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
		long until = System.currentTimeMillis() + 20000;
		while (GameScreen.softKey1Code != -1 || GameMIDlet.gameCanvas == null || !GameMIDlet.gameCanvas.isShown()) {
			if (System.currentTimeMillis() > until) throw new AssertionError("the MIDlet did not start");
			Thread.sleep(20);
		}
		canvas = GameMIDlet.gameCanvas;
		game = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		canvas.stopThread();
		while (GameScreen.threadCount > 0) Thread.sleep(10);
		graphics = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight).getGraphics();
		key('5');
		key('5');
		step(50);
	}

	/** One frame: buffered keys, the game's tick, a paint. */
	static void step(long ms) {
		canvas.processInput();
		game.tick(ms);
		canvas.paint(graphics);
	}

	static void run(long ms) {
		for (long t = 0; t < ms; t += 50) step(50);
	}

	/** Steps past the frames that drop keys after a soft key change. */
	static void settle() {
		while (GameScreen.idleFrames > 0) step(50);
	}

	/** A key press, once the frames that follow a soft key change have passed. */
	static void key(int code) {
		settle();
		canvas.keyPressed(code);
		step(50);
	}

	static void command(Command c) {
		settle();
		canvas.commandAction(c, canvas);
		step(50);
	}

	/** Types a word by multi-tap; a letter's repeats follow within the second, a new key starts a letter. */
	static void type(String word) {
		String[] pads = { " ", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };
		int last = -1;
		for (int i = 0; i < word.length(); i++) {
			char ch = Character.toUpperCase(word.charAt(i));
			for (int k = 0; k < 10; k++) {
				int at = pads[k].indexOf(ch);
				if (at < 0) continue;
				if (k == last) pressDirect(1005);
				for (int t = 0; t <= at; t++) pressDirect('0' + k);
				last = k;
				break;
			}
		}
	}

	private static void pressDirect(int code) {
		settle();
		canvas.keyPressed(code);
		step(1);
	}

	static String text(byte[] entry) {
		return new String(entry, 0, entry.length - 1);
	}

	/** The texts of a range of strings.bin, as randomRecord walks it. */
	static List entries(int first, int last) {
		List texts = new ArrayList();
		for (int i = first; i <= last; i += game.readString(i).length + 2) {
			texts.add(text(game.readString(i)));
		}
		return texts;
	}

	/** The speech balloon's text, with its line breaks back to spaces. */
	static String balloon() throws Exception {
		Field field = FaceDisplay.class.getDeclaredField("textBytes");
		field.setAccessible(true);
		return text((byte[]) field.get(game.menu)).replace('%', ' ');
	}
}
