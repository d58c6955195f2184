/*
 * Runs a word-entry screen: the typed text is lower-cased and looked up in midlet.insultStore. A
 * word not yet done is marked, saved and read out by the face; a done word or a miss shows a
 * random record with a negative sound. The public static state drives the flow: beginSession sets
 * 2, an info panel that lasts 8 s or until any command. State 0 accepts text. State 1 shows the
 * face's reply and returns to 0 two seconds after the face stops showing text. handleCommand takes
 * action codes, update advances the timer by dt and render draws according to state.
 */
import javax.microedition.lcdui.Graphics;

public final class GameController
{
	private TextInput inputPanel = null;
	private final GameMIDlet midlet;
	public static int state;
	private long stateTimer;
	public static boolean showNegative = false;

	public GameController(GameMIDlet midlet)
	{
		this.midlet = midlet;
		inputPanel = new TextInput(midlet, 16);
	}

	public final void beginSession()
	{
		state = 2;
		stateTimer = 0L;
		midlet.setClipSize(0, GameMIDlet.screenHeight);
		GameScreen.showCommands(0, 1);
		GameMIDlet.markAllDirty();
		showNegative = false;
	}

	public final void handleCommand(int action)
	{
		if (state == 2)
		{
			// Any command during the panel jumps the timer to its limit; the next update adds dt
			// and, for any positive dt, passes 8000 and moves to state 0.
			stateTimer = 8000L;
			return;
		}
		// The footer is flagged for redraw on every command outside the panel, including ones that
		// end up ignored.
		GameMIDlet.dirtyFooter = true;
		switch (action)
		{
			case 1000:
			{
				if (state == 0)
				{
					midlet.soundManager.playWithDefaults(2, "", 1, 1);
					submitInput();
				}
				return;
			}
			case 1002:
			{
				midlet.soundManager.playWithDefaults(2, "", 1, 1);
				midlet.endState(2);
				return;
			}
		}
		// Codes not handled above reach the text panel only in input state; 1000 outside state 0
		// is consumed with no effect.
		if (state == 0)
		{
			inputPanel.handleKey(action);
		}
	}

	public final void update(long dt)
	{
		if (state == 0)
		{
			// Left soft key is 7 (Enter); right is 1 (Back) while the text is empty and 6 (Delete)
			// once it holds letters, per GameScreen.commandForKey.
			if (inputPanel.cursor == 0)
			{
				GameScreen.showCommands(7, 1);
			}
			else
			{
				GameScreen.showCommands(7, 6);
			}
			GameScreen.idleFrames = 0;
		}
		// Copied every frame so the face's update sees whether the last reply was negative.
		FaceDisplay.skipNextSound = showNegative;
		midlet.face.update(dt);
		stateTimer += dt;
		switch (state)
		{
			case 0:
			{
				return;
			}
			case 1:
			{
				// While the face talks the timer stays at 0, so the result remains 2 s after the
				// face goes quiet.
				if (midlet.face.isTextVisible())
				{
					stateTimer = 0L;
				}
				if (stateTimer > 2000L)
				{
					midlet.face.reset();
					state = 0;
					stateTimer = 0L;
					GameMIDlet.markAllDirty();
				}
				break;
			}
			case 2:
			{
				if (stateTimer > 8000L)
				{
					state = 0;
					stateTimer = 0L;
					GameMIDlet.markAllDirty();
					return;
				}
				break;
			}
		}
	}

	public final void render(Graphics g)
	{
		midlet.face.render(g);
		if (state == 2)
		{
			renderPanel(g);
		}
		if (state == 0)
		{
			inputPanel.draw(g, GameMIDlet.screenWidth / 2, GameMIDlet.screenHeight - 16, 1, false);
		}
	}

	public final void renderPanel(Graphics g)
	{
		// y starts at the top of an 88-px dialog centred vertically, then steps down row by row.
		int y = (GameMIDlet.screenHeight - 88) / 2;
		midlet.drawDialog(g, 126, 88);
		y += 8;
		GameMIDlet.drawStringAt(1123, 0, y, g, 2);
		y += 12;
		GameMIDlet.drawStringAt(1134, 0, y, g, 2);
		y += 8;
		String countStr = midlet.insultStore.getProgress() + "$";
		byte[] countBytes = GameMIDlet.toByteArray(countStr);
		GameMIDlet.drawTextRange(countBytes, 0, y, g, 2, countBytes.length);
		y += 12;
		GameMIDlet.drawStringAt(1154, 0, y, g, 2);
		y += 8;
		GameMIDlet.drawStringAt(1198, 0, y, g, 2);
		y = y + 8;
		GameMIDlet.drawStringAt(1261, 0, y, g, 2);
		y = y + 16;
		GameMIDlet.drawStringAt(835, 0, y, g, 2);
	}

	public final void submitInput()
	{
		String insultText = inputPanel.text.toString();
		String insultLower = insultText.toLowerCase();
		// getBytes uses the platform's default encoding, so matching is on those bytes of the
		// lower-cased text.
		byte[] insultBytes = insultLower.getBytes();
		showNegative = false;
		int wordIndex = midlet.insultStore.findMatch(insultBytes);
		// Three outcomes: found and already done, found and new, or not found (the code after this
		// block).
		if (wordIndex != -1)
		{
			if (midlet.insultStore.isDone(wordIndex))
			{
				midlet.soundManager.playTrack("/negative1.mid", 1);
				showNegative = true;
				FaceDisplay.skipNextSound = true;
				state = 1;
				midlet.face.reset();
				byte[] doubtInsult = midlet.randomRecord(512, 660);
				midlet.face.showText(doubtInsult, 0, 0);
				GameMIDlet.markAllDirty();
				return;
			}
			midlet.soundManager.playTrack("/positive2.mid", 1);
			// Marking comes before saveProfile so the saved profile includes this word; the input
			// is then cleared for the next entry.
			midlet.insultStore.markDone(wordIndex, false);
			midlet.insultStore.markLowDigits();
			midlet.insultStore.saveProfile();
			inputPanel.clear();
			StringBuffer insultDisplay = new StringBuffer();
			// Joins fields 1 to 11 except 6, skipping nulls, each followed by "... "; with only
			// fields 1 and 3 set as "a" and "b" the face shows "A... B... ".
			for (int i = 1; i < 12; i = i + 1)
			{
				if (i != 6)
				{
					String wordData = midlet.insultStore.getField(wordIndex, i);
					if (wordData != null)
					{
						insultDisplay.append(wordData);
						insultDisplay.append("... ");
					}
				}
			}
			state = 1;
			midlet.face.reset();
			midlet.face.showText(GameMIDlet.toByteArray(insultDisplay.toString().toUpperCase()), 0, 0);
			GameMIDlet.markAllDirty();
			return;
		}
		midlet.soundManager.playTrack("/negative1.mid", 1);
		showNegative = true;
		FaceDisplay.skipNextSound = true;
		state = 1;
		midlet.face.reset();
		byte[] noMatch = midlet.randomRecord(201, 407);
		midlet.face.showText(noMatch, 0, 0);
		GameMIDlet.markAllDirty();
	}
}
