/*
 * Canvas that runs the game loop on its own thread. Each pass drains queued input, updates a
 * smoothed frame rate, calls midlet.tick with the elapsed milliseconds, paints synchronously, then
 * sleeps so passes start at least 50 ms apart. showNotify and hideNotify start and stop that
 * thread. keyPressed translates and buffers up to 10 keys, commandAction turns soft-key commands
 * into one pending action code, and processInput hands both to midlet.dispatchKey once per frame
 * unless idleFrames holds them back. Static fields also hold a shared text view: configureText
 * sets metrics, wrapText splits text into lines, and paintText draws the scrolled lines with a
 * scrollbar. A loading bar replaces the game while loading is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable, CommandListener
{
	/**
	 * Volatile so run sees a stopThread or a new startThread at its next loop check.
	 */
	private volatile Thread workerThread = null;
	private long lastTickTime;
	public static int fps = 0;
	private final GameMIDlet midlet;

	public static boolean reloadPending = false;
	public static boolean upHeld = false;
	public static boolean downHeld = false;
	public static int pendingAction = 999;
	public static int threadCount = 0;
	public static Command okCommand = null;
	public static Command backCommand = null;
	public static Command playCommand = null;
	public static Command selectCommand = null;
	public static Command quitCommand = null;
	public static Command deleteCommand = null;
	public static Command enterCommand = null;
	public static Command startCommand = null;
	public static Command softKey1Command = null;
	public static Command softKey2Command = null;
	public static int softKey1Code = -1;
	public static int softKey2Code = -1;
	public static int keyCount = 0;
	public static boolean keysLocked = false;
	public static int[] keyBuffer = new int[10];
	public static int idleFrames = 0;
	public static boolean loading = false;
	public static int loadTotal = 0;
	public static int loadedCount = 0;
	public static Vector lines = null;
	public static int scrollOffset = 0;
	public static int scrollMax = 10;
	public static Font font = null;
	public static boolean painted = false;
	public static int lineSpacing = 20;
	public static int fontHeight = 10;
	public static boolean textShadow = false;
	public static int wrapWidth = 100;
	public static int viewHeight = 100;
	public static int scrollbarWidth = 4;

	public GameScreen(GameMIDlet midlet)
	{
		this.midlet = midlet;
		lastTickTime = System.currentTimeMillis();
		okCommand = new Command("Ok", Command.OK, 1);
		backCommand = new Command("Back", Command.SCREEN, 0);
		playCommand = new Command("Play", Command.OK, 1);
		selectCommand = new Command("Select", Command.OK, 1);
		quitCommand = new Command("Quit", Command.SCREEN, 0);
		deleteCommand = new Command("Delete", Command.SCREEN, 0);
		enterCommand = new Command("Enter", Command.OK, 1);
		startCommand = new Command("Start", Command.OK, 1);
	}

	/**
	 * Synchronized with stopThread so two show events cannot each create a loop; a second call
	 * while one runs only logs.
	 */
	public final synchronized void startThread()
	{
		log("starting paint thread");
		if (workerThread == null)
		{
			workerThread = new Thread(this);
			workerThread.start();
		}
		else
		{
			log("again ?");
		}
	}

	public static final void showCommands(int leftCode, int rightCode)
	{
		GameMIDlet.gameCanvas.setSoftKeys(leftCode, rightCode);
	}

	/**
	 * Same pair of codes is a no-op. Otherwise old commands are removed, the new codes mapped, and
	 * any code commandForKey does not know (such as 4) leaves that soft key empty.
	 */
	public final void setSoftKeys(int leftCode, int rightCode)
	{
		if (leftCode == softKey1Code && rightCode == softKey2Code)
		{
			return;
		}
		// The next five processInput calls discard buffered keys instead of dispatching them.
		idleFrames = 5;
		if (softKey1Code != -1 && softKey1Command != null)
		{
			removeCommand(softKey1Command);
			softKey1Code = -1;
		}
		if (softKey2Code != -1 && softKey2Command != null)
		{
			removeCommand(softKey2Command);
			softKey2Code = -1;
		}
		softKey1Code = leftCode;
		softKey2Code = rightCode;
		softKey1Command = commandForKey(softKey1Code);
		softKey2Command = commandForKey(softKey2Code);
		if (softKey1Command != null)
		{
			addCommand(softKey1Command);
		}
		if (softKey2Command != null)
		{
			addCommand(softKey2Command);
		}
	}

	public final Command commandForKey(int code)
	{
		if (code == 0)
		{
			return okCommand;
		}
		if (code == 1)
		{
			return backCommand;
		}
		if (code == 2)
		{
			return playCommand;
		}
		if (code == 3)
		{
			return selectCommand;
		}
		if (code == 5)
		{
			return quitCommand;
		}
		if (code == 6)
		{
			return deleteCommand;
		}
		if (code == 7)
		{
			return enterCommand;
		}
		if (code == 8)
		{
			return startCommand;
		}
		return null;
	}

	public final synchronized void stopThread()
	{
		// The thread is not interrupted. run exits at its next loop check because its thread no
		// longer equals workerThread.
		workerThread = null;
	}

	/**
	 * threadCount counts loops currently inside run; it drops when the loop exits normally or by
	 * exception.
	 */
	public final void run()
	{
		threadCount++;
		try
		{
			while (Thread.currentThread() == workerThread)
			{
				long frameStart = System.currentTimeMillis();
				long delta = frameStart - lastTickTime;
				processInput();
				// fps is kept in hundredths: a 50 ms frame gives 100000/50 = 2000, i.e. 20.00
				// frames per second; a delta of 0 or 1 ms leaves fps unchanged.
				if (delta > 1L)
				{
					// smoothed frame rate: 80% previous value, 20% current frame
					fps = (int)((fps * 80) + ((100000L / delta) * 20L)) / 100;
				}
				lastTickTime = frameStart;
				midlet.tick(delta);
				repaintNow();
				long frameTime = System.currentTimeMillis() - frameStart;
				// Frames faster than 50 ms sleep off the rest, capping the loop near 20 passes per
				// second; slower frames only yield.
				if (frameTime < 50L)
				{
					try
					{
						Thread.sleep(50L - frameTime);
					}
					catch (Exception ex)
					{
					}
				}
				else
				{
					Thread.yield();
				}
				// While the canvas is hidden every pass marks everything dirty, so the next
				// visible paint redraws it all.
				if (!isShown())
				{
					GameMIDlet.markAllDirty();
				}
			}
		}
		catch (Exception ex2)
		{
			log("run ex " + ex2.toString());
		}
		threadCount--;
	}

	/**
	 * Ok, Play, Select, Enter, Start and any unlisted command all post 1000; only the last command
	 * before the next frame is kept.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == null)
		{
			return;
		}
		if (command == quitCommand)
		{
			pendingAction = 1003;
		}
		else if (command == backCommand)
		{
			pendingAction = 1002;
		}
		else if (command == deleteCommand)
		{
			pendingAction = 1001;
		}
		else
		{
			pendingAction = 1000;
		}
	}

	public static final void resetInput()
	{
		idleFrames = 5;
		keyCount = 0;
	}

	/**
	 * Clears the buffer first so the action is its only entry, then locks it so real key presses
	 * in the same frame are dropped until processInput unlocks.
	 */
	public final void handleKeyInput(int key)
	{
		keyCount = 0;
		keyPressed(key);
		keysLocked = true;
	}

	/**
	 * A pending action lands in the buffer like a key, so it is also discarded while idleFrames is
	 * counting down.
	 */
	public final void processInput()
	{
		if (pendingAction != 999)
		{
			handleKeyInput(pendingAction);
		}
		pendingAction = 999;
		if (idleFrames > 0)
		{
			idleFrames--;
		}
		else
		{
			for (int i = 0; i < keyCount; i++)
			{
				midlet.dispatchKey(keyBuffer[i]);
			}
		}
		keyCount = 0;
		keysLocked = false;
	}

	/**
	 * A total of zero or less falls back to 20 steps.
	 */
	public static final void beginLoading(int total)
	{
		loading = true;
		if (total > 0)
		{
			loadTotal = total;
		}
		else
		{
			loadTotal = 20;
		}
		loadedCount = 0;
	}

	public final void repaintNow()
	{
		repaint();
		serviceRepaints();
	}

	public final void tickLoading()
	{
		if (loading)
		{
			loadedCount++;
			repaintNow();
			Thread.yield();
		}
	}

	public static final void endLoading()
	{
		loading = false;
		GameMIDlet.gameCanvas.repaintNow();
	}

	public final void paint(Graphics g)
	{
		try
		{
			if (reloadPending)
			{
				GameMIDlet.markAllDirty();
				reloadPending = false;
			}
			if (loading)
			{
				paintLoading(g);
			}
			else
			{
				paintGame(g);
			}
			painted = true;
		}
		catch (Exception ex)
		{
			System.out.println("Exception in paint ");
			ex.printStackTrace();
		}
	}

	public final void paintLoading(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		g.setColor(0xffffff);
		g.drawString("Loading...", GameMIDlet.screenWidth / 2, (GameMIDlet.screenHeight / 2) - 10, Graphics.HCENTER | Graphics.BOTTOM);
		// Bar width is 90% of the screen when loadedCount reaches loadTotal; with width 176, total
		// 20 and 10 loaded it is 176*90*10/2000 = 79 px, centred.
		int progress = (GameMIDlet.screenWidth * 90 * loadedCount) / (100 * loadTotal);
		g.fillRect((GameMIDlet.screenWidth - progress) / 2, (GameMIDlet.screenHeight / 2) + 5, progress, 10);
	}

	/**
	 * Dirty flags are cleared even when paintScreen throws.
	 */
	public final void paintGame(Graphics graphics)
	{
		try
		{
			midlet.paintScreen(graphics);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		GameMIDlet.clearDirty();
	}

	public final void hideNotify()
	{
		stopThread();
	}

	public final void showNotify()
	{
		startThread();
	}

	// maps a raw key code to one of the game's own codes, throws if there is none
	public final int translateKeyCode(int keyCode) throws Exception
	{
		int mappedKey = 0;
		// Codes 48 to 57 skip the getGameAction lookup and go straight to the fixed table below.
		if ((keyCode < KEY_NUM0) || ((keyCode != KEY_NUM4) && (keyCode != KEY_NUM6) && (keyCode > KEY_NUM9)))
		{
			try
			{
				mappedKey = getGameAction(keyCode);
				// If getGameAction throws, or gives an action other than LEFT or RIGHT, the
				// raw code falls through to the table.
				switch (mappedKey)
				{
					case LEFT:
					{
						return 1004;
					}
					case RIGHT:
					{
						return 1005;
					}
				}
			}
			catch (Exception ex)
			{
			}
		}
		// Codes with no entry here throw, and keyPressed then stores the raw code.
		switch (keyCode)
		{
			case -8:
			{
				return 1001;
			}
			case 2:
			{
				return 1004;
			}
			case 5:
			{
				return 1005;
			}
			case KEY_POUND:
			{
				return KEY_NUM0;
			}
		}
		throw new Exception("Key has no key code");
	}

	/**
	 * Any press ends a held up or down repeat; a press is dropped while the buffer is locked or
	 * already holds 10 keys.
	 */
	public final void keyPressed(int keyCode)
	{
		upHeld = false;
		downHeld = false;
		if (!keysLocked && (keyCount < 10))
		{
			try
			{
				// If translation throws, keyCode still holds the raw value that the catch stores.
				keyCode = translateKeyCode(keyCode);
				keyBuffer[keyCount] = keyCode;
			}
			catch (Exception ex)
			{
				keyBuffer[keyCount] = keyCode;
			}
			keyCount++;
		}
	}

	public final void keyReleased(int keyCode)
	{
		upHeld = false;
		downHeld = false;
	}

	public final void keyRepeated(int keyCode)
	{
		int gameAction = GameMIDlet.gameCanvas.getGameAction(keyCode);
		// Repeats of any action other than UP and DOWN are ignored.
		switch (gameAction)
		{
			case UP:
			{
				upHeld = true;
				return;
			}
			case DOWN:
			{
				downHeld = true;
			}
		}
	}

	/**
	 * A font 12 px high gives fontHeight 16 and lineSpacing 12; wrapW 100 gives a scrollbar
	 * (100+31)/32 = 4 px wide.
	 */
	public static final void configureText(Font f, int wrapW, int viewH)
	{
		font = f;
		fontHeight = ((f.getHeight() * 5) / 4) + 1;
		lineSpacing = (fontHeight * 3) / 4;
		wrapWidth = wrapW;
		viewHeight = viewH;
		scrollbarWidth = (wrapW + 31) / 32;
	}

	/**
	 * Passing null makes wrapText use the built-in help text.
	 */
	public static final void rebuildText()
	{
		clearLines();
		wrapText(null);
		clampScroll();
	}

	public static final void clearLines()
	{
		lines = new Vector();
		scrollOffset = 0;
	}

	/**
	 * Lets the last line scroll up to mid-view: with spacing 12, 30 lines and viewHeight 100,
	 * scrollMax is 360-50 = 310. When scrollMax is negative the second check pins the offset to 0.
	 */
	public static final void clampScroll()
	{
		scrollMax = (lineSpacing * lines.size()) - (viewHeight / 2);
		if (scrollOffset > scrollMax)
		{
			scrollOffset = scrollMax;
		}
		if (scrollOffset < 0)
		{
			scrollOffset = 0;
		}
	}

	public static final void scrollBy(int steps)
	{
		scrollOffset += steps * lineSpacing;
		clampScroll();
	}

	/**
	 * Appends to the existing line list; if lines is still null it only creates the list and
	 * returns, so that text is not added. Any exception ends wrapping silently with the lines
	 * built so far kept.
	 */
	public static final void wrapText(String text)
	{
		if (text == null)
		{
			text = " \nHow to Play\n\nInsult Generator\nOK - Generate insult.\nBack - Exit.\n\nTraining\nTeach new words to use.\nEnter - Enter word.\nDelete - Delete letter.\nBack - Exit.\n\nGames\nUnlock new insult words by beating hi-scores.\n\nAng-Man\nYou have 10 guesses to solve the word.\nEnter - Guess letter.\nDelete - Delete letter\nBack - Exit.\n\nAngry-Agram\nTime limit to unscramble word.\nEnter - Enter word.\nDelete - Delete letter.\nBack - Exit\n\nOne-Harm-Bandit\nOk - Spin reels.\n1,2 or 3 - Hold Reel.\nBack - Exit.\n\nPress Back to exit Help";
		}
		StringBuffer lineBuffer = new StringBuffer();
		int len = text.length();
		int i = 0;
		int lastPct = 0;
		if (font == null)
		{
			return;
		}
		char[] chars = text.toCharArray();
		if (lines == null)
		{
			clearLines();
			return;
		}
		try
		{
			for (i = 0; i < len; i++)
			{
				char ch = chars[i];
				// Every sixteenth of the text advances the loading bar once; tickLoading does
				// nothing unless loading is set.
				int pct = (i * 16) / len;
				if (pct > lastPct)
				{
					lastPct = pct;
					if (GameMIDlet.gameCanvas != null)
					{
						GameMIDlet.gameCanvas.tickLoading();
					}
				}
				if (ch != '\r')
				{
					// An empty buffer at a newline still adds a " " line, so blank lines keep
					// their height.
					if (ch == '\n')
					{
						int bufLen = lineBuffer.length();
						if (bufLen > 0)
						{
							lines.addElement(lineBuffer.toString());
							lineBuffer = new StringBuffer();
						}
						else
						{
							lines.addElement(" ");
						}
					}
					else
					{
						int bufLen = lineBuffer.length();
						// Spaces at the start of a line are dropped.
						if ((bufLen != 0) || (ch != ' '))
						{
							lineBuffer.append(ch);
							// Width is measured only once the buffer holds at least 7 characters,
							// so shorter lines never wrap.
							if (bufLen >= 6)
							{
								String candidate = lineBuffer.toString();
								if ((candidate != null) && (font.stringWidth(candidate) >= wrapWidth))
								{
									// break at the last space, or hyphenate if the line has none
									int wrapAt = candidate.lastIndexOf(32);
									// The part before the space is emitted and the buffer keeps
									// what follows it; with no space, the whole buffer is emitted
									// with "-" and cleared.
									if (wrapAt > 0)
									{
										lines.addElement(candidate.substring(0, wrapAt));
										wrapAt++;
									}
									else
									{
										wrapAt = lineBuffer.length();
										lines.addElement(candidate + "-");
									}
									lineBuffer.delete(0, wrapAt);
								}
							}
						}
					}
				}
			}
			if (lineBuffer.length() > 0)
			{
				lines.addElement(lineBuffer.toString());
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Draws only lines overlapping 0 to viewHeight after subtracting scrollOffset, centred on
	 * wrapWidth/2, with a clip left set to the view.
	 */
	public static final void paintText(Graphics g)
	{
		int y = 0;
		int trackHeight = 0;
		int scrollbarH = 0;
		int sbSize = 0;
		int i = 0;
		int lineY = 0;
		if (lines == null)
		{
			return;
		}
		int numLines = lines.size();
		g.setFont(font);
		g.setColor(0xff, 0xff, 0xff);
		g.setClip(0, 0, GameMIDlet.screenWidth, viewHeight);
		try
		{
			for (i = 0; i < numLines; i++)
			{
				lineY = lineSpacing * i;
				lineY -= scrollOffset;
				if ((lineY > -fontHeight) && (lineY < viewHeight))
				{
					if (textShadow)
					{
						g.setColor(0);
						// The text is centred in the wrap width and the shadow is offset by 1 px.
						g.drawString((String)lines.elementAt(i), (wrapWidth / 2) + 1, lineY + 1, Graphics.HCENTER | Graphics.TOP);
						g.setColor(0xff, 0xff, 0xff);
					}
					g.drawString((String)lines.elementAt(i), wrapWidth / 2, lineY, Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
		catch (Exception ex)
		{
		}
		// The bar is drawn only while painted is false; paint sets it true after each frame and
		// the end of this method clears it, along with textShadow.
		if (!painted)
		{
			// scrollbar track and thumb to the right of the text
			g.setColor(0);
			trackHeight = viewHeight;
			trackHeight++;
			scrollbarH = trackHeight;
			scrollbarH *= trackHeight;
			// Thumb height is track squared over track plus scrollMax: viewHeight 100 and
			// scrollMax 310 give 10201/411 = 24 px, and offset 155 puts its top at 155*101/411 =
			// 38.
			scrollbarH /= (trackHeight + scrollMax);
			y = scrollOffset;
			y *= trackHeight;
			y /= (trackHeight + scrollMax);
			g.fillRect(wrapWidth, 0, scrollbarWidth, trackHeight);
			g.setColor(0xffffff);
			// Inset per side is a quarter of the bar less one: a 4-px bar gets no inset, a 9-px
			// bar gets 2 px leaving a 5-px thumb.
			int sbPadding = (scrollbarWidth - 1) / 4;
			if (sbPadding < 0)
			{
				sbPadding = 0;
			}
			int sbX = wrapWidth + sbPadding;
			sbSize = scrollbarWidth - (2 * sbPadding);
			g.fillRect(sbX, y, sbSize, scrollbarH);
		}
		painted = false;
		textShadow = false;
	}

	/**
	 * Messages go into the shared line list through wrapText rather than to the console.
	 */
	public static final void log(String msg)
	{
		wrapText(msg);
	}
}
