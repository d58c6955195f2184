import javax.microedition.lcdui.Graphics;

/**
 * Intro screen. State 2 shows a popup panel, state 1 shows text until the face hides it, and state
 * 0 idles.
 */
public final class IntroScene
{
	private final GameMIDlet game;
	/* 0 = idle, 1 = showing text, 2 = popup shown */
	private int state;
	private long timer;

	public IntroScene(final GameMIDlet game)
	{
		this.game = game;
	}

	public final void start()
	{
		GameScreen.showCommands(0, 1);
		game.setClipSize(0, GameMIDlet.screenHeight);
		// Starts on the popup, which stays until timer passes 8000; update adds delta to timer
		// each call.
		state = 2;
		GameMIDlet.markAllDirty();
		timer = 0;
		/* Reset text canvases */
		game.face.stopText();
		game.face.reset();
	}

	public final void onEvent(final int menuEvent)
	{
		if (state == 2)
		{
			// While the popup is up, any event pushes timer to 8000. The popup closes on the next
			// update that adds a positive delta.
			timer = 8000;
			return;
		}
		switch(menuEvent)
		{
			case 1000:
			{
				/* Show intro text followed by a generated sentence */
				String text1;
				String text2;
				byte text1B[];
				/* Read the first text */
				text1B = game.randomRecord(1305, 1357);
				// The last byte of the record is left out of the text.
				text1 = new String(text1B,0,text1B.length-1);
				/* Now the 2nd text */
				text2 = game.insultStore.composeSentence();
				text2 = text2.toUpperCase();
				game.face.showText(GameMIDlet.toByteArray(text1+text2), 4, 80);
				state = 1;

				timer = 0;
				GameMIDlet.markAllDirty();
				return;
			}
			case 1002:
			{
				/* Just change back state */
				game.soundManager.playWithDefaults(2, "", 1,1);
				game.endState(1);
				break;
			}
		}
	}

	public final void update(final long delta)
	{
		game.face.update(delta);
		timer+=delta;
		switch (state)
		{
			case 0: {
				return;
			}
			case 1: {
				if (!game.face.isTextVisible()) {
					state = 0;
					timer = 0;
					GameMIDlet.markAllDirty();
				}
				break;
			}
			case 2: {
				if (timer > 8000)
				{
					state = 0;
					timer = 0;
					GameMIDlet.markAllDirty();
				}
				break;
			}
		}
	}

	public final void render(final Graphics target)
	{
		game.face.render(target);
		if (state == 2)
		{
			/* Display popup panel */
			renderPanel(target);
		}
	}

	public final void renderPanel(final Graphics target)
	{
		int boxX, boxY;
		int textY;
		final int boxW = 120, boxH = 60;

		// Centres the 60-pixel box vertically, e.g. a screen height of 208 gives 74. The text
		// starts 8 pixels lower.
		boxY = (GameMIDlet.screenHeight - boxH)/2;
		boxX = 0;
		game.drawDialog(target, boxW, boxH);

		boxY+=8;
		textY=boxY;
		// The four text lines are spaced 12, 8 and 12 pixels apart.
		GameMIDlet.drawStringAt(1367, boxX, boxY, target, 2);
		textY+=12;

		GameMIDlet.drawStringAt(1411, boxX, textY, target, 2);
		textY+=8;

		GameMIDlet.drawStringAt(1261, boxX, textY, target, 2);
		textY+=12;

		GameMIDlet.drawStringAt(835, boxX, textY, target, 2);
	}
}
