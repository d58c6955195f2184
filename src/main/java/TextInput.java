import javax.microedition.lcdui.Graphics;

/**
 * Multi-tap text input field.
 */
public final class TextInput {
	private final GameMIDlet midlet;
	private long lastKeyTime;
	private int lastKey;
	public StringBuffer text;
	private int maxLength;
	private int repeatCount;
	public int cursor;
	private long blinkTime;
	private boolean cursorVisible;
	public boolean replaceLast;
	public static int ticksSinceTap = 0;
	private static byte[] keyData = null;
	private static int[] keyOffsets = null;
	
	/**
	 * @param maxLength Maximum number of characters to accept.
	 */
	public TextInput(GameMIDlet midlet, int maxLength) {
		this.midlet = midlet;
		lastKeyTime = 0;
		lastKey = 0;
		repeatCount = 0;
		cursor = 0;
		blinkTime = 0;
		cursorVisible = false;
		text = new StringBuffer();
		this.maxLength = maxLength;
		replaceLast = false;
		// The table is loaded once; later instances reuse keyData and keyOffsets.
		if (keyData == null || keyOffsets == null) {
			int len = midlet.resourceLoader.skipResourceBytes("/keycode.bin");
			keyData = new byte[len];
			midlet.resourceLoader.readResource("/keycode.bin", keyData, len);
			// Each of the 12 entries is a key code followed by its characters, zero-terminated
			keyOffsets = new int[12];
			int index = 0;
			// keyOffsets[i] ends up pointing at entry i's key-code byte, and index lands on the
			// next entry just past the zero terminator.
			for (int i = 0; i < 12; i++) {
				keyOffsets[i] = index++;
				while (keyData[index++] != 0) {
				}
			}
		}
	}
	
	public final void clear() {
		text.delete(0, text.length());
		cursor = 0;
	}
	
	/**
	 * @param centered Bit flags: {@link Graphics#HCENTER} centers horizontally, {@link Graphics#VCENTER} vertically; when 0 aligns to left/top.
	 */
	public final void draw(Graphics g, int x, int y, int centered, boolean cursorOnly) {
		int left = midlet.sprites.getWidth(48);
		int mid = midlet.sprites.getWidth(49);
		int right = midlet.sprites.getWidth(50);
		int sh = midlet.sprites.getHeight(49);
		if ((centered & 1) != 0) {
			// Shifts left by half the frame width: left cap, one middle glyph per allowed
			// character, right cap.
			x -= (left + mid * maxLength + right) / 2;
		}
		if ((centered & 2) != 0) {
			y -= sh / 2;
		}
		long now = System.currentTimeMillis();
		if (blinkTime == 0) {
			blinkTime = now;
		}
		// The cursor flips visibility every 750 ms; the first draw only sets the reference time.
		if (now - blinkTime >= 750) {
			blinkTime = now;
			cursorVisible = !cursorVisible;
		}
		// Vertically centres the text in an 8-pixel row, plus one pixel.
		int offsetY = (8 - sh) / 2 + 1;
		int tx = x + (left - 3);
		int ty = y + offsetY;
		int charCount = maxLength;
		if (!cursorOnly) {
			if (GameMIDlet.dirtyList) {
				midlet.sprites.drawFrame(g, x, y, 48);
				for (int i = 0; i < charCount; i++) {
					midlet.sprites.drawFrame(g, x + left + mid * i, y, 49);
				}
				midlet.sprites.drawFrame(g, x + left + mid * charCount - 1, y, 50);
			}
			if (GameMIDlet.dirtyList || GameMIDlet.dirtyLogo || GameMIDlet.dirtyFooter) {
				String content = text.toString();
				g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				if (content != null) {
					byte[] bytes = GameMIDlet.toByteArray(content);
					// On a footer-only redraw the frame is not redrawn, so the old text is blanked
					// first, 6 pixels per character and 8 high.
					if (!GameMIDlet.dirtyList && GameMIDlet.dirtyFooter) {
						g.setColor(0xFFFFFF);
						g.fillRect(tx, ty, 6 * charCount, 8);
					}
					if (content.length() > 0) {
						GameMIDlet.drawTextRange(bytes, tx, ty, g, 1, bytes.length);
					}
				}
			}
		}
		// Characters are 6 pixels wide, so the cursor sits cursor*6 pixels into the text.
		int cursorX = tx + cursor * 6;
		drawCursor(g, cursorX, ty);
	}

	/** Draws the blinking cursor at the given coordinates. */
	public final void drawCursor(Graphics g, int x, int y) {
		if (!cursorVisible) {
			// When hidden, a single glyph is drawn in place of the cursor block.
			byte[] empty = new byte[2];
			empty[0] = 64;
			empty[1] = 0;
			GameMIDlet.drawTextRange(empty, x, y, g, 1, 2);
			return;
		}
		g.setColor(0xFFFFFF);
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		g.fillRect(x, y, 3, 7);
	}

	/**
	 * Handles a key press: delete, cursor right, or multi-tap character input.
	 */
	public final void handleKey(int keyCode) {
		boolean isFirst = true;
		long now = System.currentTimeMillis();
		if (lastKeyTime == 0) {
			lastKeyTime = now;
		}
		switch (keyCode) {
		case 1001: // Delete/Backspace - Remove character
			if (text.length() > 0) {
				// Deletes the character before the cursor; at cursor 0 it deletes the first
				// character instead.
				if (cursor > 0) cursor--;
				text.deleteCharAt(cursor);
			}
			break;
		case 1005: // Move cursor right
			// The cursor never moves past the end of the text.
			if (cursor <= maxLength && cursor < text.length()) {
				cursor++;
			}
			break;
			
		default:
			// Repeated presses of the same key cycle through its characters
			long interval = now - lastKeyTime;
			byte b;
			// The same key repeated within 1000 ms, or within 5 ticks, replaces the
			// last typed character with the next one in that key's cycle instead of inserting.
			if (keyCode == lastKey && (interval < 1000 || ticksSinceTap < 5)) {
				repeatCount++;
				b = pickChar(keyCode, repeatCount);
				// At cursor 0 there is no character to replace, so the repeat chain breaks.
				if (b != 0 && cursor > 0) {
					text.setCharAt(cursor - 1, (char) b);
				} else {
					isFirst = false;
				}
			} else {
				ticksSinceTap = 0;
				repeatCount = 0;
				b = pickChar(keyCode, repeatCount);
				if (b != 0 && text.length() < maxLength) {
					if (cursor > text.length()) {
						text.append((char) b);
					} else {
						text.insert(cursor, (char) b);
					}
					cursor++;
				} else {
					isFirst = false;
					// When the field is full and replaceLast is set, the last character is
					// overwritten, so a one-character field always holds the latest key.
					if (!replaceLast || b == 0) break;
					text.setCharAt(text.length() - 1, (char) b);
					isFirst = true;
				}
			}
			break;
		}
		if (isFirst) {
			lastKey = keyCode;
			lastKeyTime = now;
		} else {
			// Clearing lastKey means the next press of any key starts a new character.
			lastKey = 0;
		}
		GameMIDlet.dirtyLogo = true;
	}

	/**
	 * Returns the character for tap tapIndex on this key, cycling through its list; for
	 * example, with 3 characters, tap 4 gives the second one. Returns 0 for a key not in the
	 * table.
	 */
	private final byte pickChar(int key, int tapIndex) {
		for (int i = 0; i < 12; i++) {
			if (keyData[keyOffsets[i]] == key) {
				int len = 0;
				int index = keyOffsets[i] + 1;
				while (keyData[index++] != 0) {
					len++;
				}
				int idx;
				if (len > 0) {
					idx = tapIndex % len + 1;
				} else {
					idx = 1;
				}
				return keyData[keyOffsets[i] + idx];
			}
		}
		return 0;
	}
}
