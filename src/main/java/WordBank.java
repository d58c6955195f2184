/**
 * Loads a comma-separated table from a resource, indexes where each line starts, and keeps one
 * "done" bit per line plus four int stats, saved to and restored from a record store. Each line
 * has twelve fields: field 0 is a tag whose first byte ('O', 'L' or a digit) drives the unlocking
 * rules, fields 1 to 5 are words that findMatch searches, field 6 is a marker byte ('*', '+', '%',
 * '-'), field 7 is a joiner, and fields 8 to 11 are extra words. The compose methods build
 * sentences only from done lines, using recentIndices to avoid repeating a line within one
 * sentence, and current to try a line chosen by markDone first. loadData must run before any other
 * method, since it fills csvData and lineStarts and then loads or creates the profile.
 */
public final class WordBank
{
	/**
	 * Raw bytes of the table; a field ends at ',', '#' or '\r', and every field lookup scans this
	 * array from a line start.
	 */
	private byte[] csvData = null;
	/**
	 * Byte offset of each line's first byte in csvData; its length is the line count that the
	 * bitmask size, the random picks and the progress percentage all depend on.
	 */
	private int[] lineStarts = null;
	/**
	 * Bit i%8 of byte i/8 is set when line i is done; stays null until loadState or resetProfile
	 * succeeds, and most queries return early while it is null.
	 */
	private byte[] doneBits = null;
	/**
	 * Lines already used in the sentence being built, -1 marking free slots; picks append to the
	 * first free slot, so after seven picks further lines are no longer recorded.
	 */
	private int[] recentIndices = null;
	private final GameMIDlet game;
	/**
	 * Line to try first on the next word pick, -1 when none; markDone sets it and isUsed resets it
	 * whenever it reports a line as used.
	 */
	private int current;

	/**
	 * Four stats read and written by index, stored after the bitmask in the saved state.
	 */
	private int[] scores = null;

	// -------------------------------------------------------------------------
	public WordBank(final GameMIDlet game)
	{
		this.game = game;
		recentIndices = new int[7];
		current = -1;
	}

	// -------------------------------------------------------------------------
	public final void clearRecent()
	{
		for (int i = 0; i < recentIndices.length; i++)
		{
			recentIndices[i] = -1;
		}
	}

	// -------------------------------------------------------------------------
	public final int getFieldOffset(final int lineIndex, final int fieldIndex)
	{
		// Only upper bounds are checked; twelve fields per line means field indices 0 to 11 are
		// valid.
		if ((lineIndex >= lineStarts.length) || (fieldIndex >= 12))
		{
			return -1;
		}

		// Walks from the line start past fieldIndex commas, e.g. on the line "a,bc,d" field 2
		// returns the offset of 'd'.
		int pos = lineStarts[lineIndex];
		int fieldsFound = 0;
		while (fieldsFound < fieldIndex)
		{
			if (csvData[pos] == ',')
			{
				fieldsFound++;
			}
			pos++;
		}
		return pos;
	}

	// -------------------------------------------------------------------------
	public final int getFieldLength(final int startOffset)
	{
		int length = 0;
		int pos = startOffset;
		// A field starting with '#' or ',' has length 0, and '#' also cuts a field short, so
		// "ab#x," gives 2.
		while ((csvData[pos] != ',') && (csvData[pos] != '#') && (csvData[pos] != '\r'))
		{
			pos++;
			length++;
		}
		return length;
	}

	// -------------------------------------------------------------------------
	public final String getField(final int lineIndex, final int fieldIndex)
	{
		int offset;
		if ((offset = getFieldOffset(lineIndex, fieldIndex)) == -1)
		{
			return null;
		}
		final int length;
		// Empty or out-of-range fields both come back as null, so callers treat null as "no such
		// word".
		if ((length = getFieldLength(offset)) > 0)
		{
			return new String(csvData, offset, length);
		}
		return null;
	}

	// -------------------------------------------------------------------------
	public final boolean matchesAt(final byte[] comparator, final int offset)
	{
		int index = 0;
		int pos = offset;
		// Succeeds only when the field equals comparator byte for byte: a '#' in the field fails,
		// and comparator "cat" against field "cats" fails at index 3.
		while (((csvData[pos]) != ',') && ((csvData[pos]) != '\r'))
		{
			if (index >= comparator.length)
			{
				return false;
			}
			if (csvData[pos] == '#')
			{
				return false;
			}
			if (csvData[pos] != comparator[index])
			{
				return false;
			}
			pos++;
			index++;
		}
		if (index == comparator.length)
		{
			return true;
		}
		return false;
	}

	// -------------------------------------------------------------------------
	public final int findMatch(final byte[] comparator)
	{
		final int lineCount = lineStarts.length;
		for (int i = 0; i < lineCount; i++)
		{
			// Each line is tested on field 5 and then fields 1 to 4, and the first line in table
			// order with any matching field wins.
			if (matchesAt(comparator, getFieldOffset(i, 5)))
			{
				return i;
			}
			if (matchesAt(comparator, getFieldOffset(i, 1)))
			{
				return i;
			}
			if (matchesAt(comparator, getFieldOffset(i, 2)))
			{
				return i;
			}
			if (matchesAt(comparator, getFieldOffset(i, 3)))
			{
				return i;
			}
			if (matchesAt(comparator, getFieldOffset(i, 4)))
			{
				return i;
			}
		}
		return -1;
	}

	// -------------------------------------------------------------------------
	public final void loadState(final byte[] stateData)
	{
		// One bit per line plus a spare byte, e.g. 20 lines give 3 bytes. The state layout is this
		// bitmask followed by four little-endian ints. doneBits is set only after the copy, so a
		// record shorter than the bitmask leaves it null and loadProfile makes a new profile.
		final int bitmaskSize = (lineStarts.length / 8) + 1;
		final byte[] bits = new byte[bitmaskSize];
		for (int i = 0; i < bitmaskSize; i++)
		{
			bits[i] = stateData[i];
		}
		// readInt returns 0 for offsets past the end, so a record holding the full bitmask but cut
		// short in the ints yields zero stats instead of an exception.
		scores = new int[4];
		scores[0] = readInt(stateData, bitmaskSize + (4 * 0));
		scores[1] = readInt(stateData, bitmaskSize + (4 * 1));
		scores[2] = readInt(stateData, bitmaskSize + (4 * 2));
		scores[3] = readInt(stateData, bitmaskSize + (4 * 3));
		doneBits = bits;
	}

	// -------------------------------------------------------------------------
	public final byte[] saveState()
	{
		final int bitmaskSize = (lineStarts.length / 8) + 1;
		// Same layout loadState reads; with 40 lines the bitmask is 6 bytes and the whole state 22
		// bytes.
		final byte[] saved = new byte[bitmaskSize + (4 * 4)];
		for (int i = 0; i < bitmaskSize; i++)
		{
			saved[i] = doneBits[i];
		}
		writeInt(scores[0], saved, bitmaskSize + (4 * 0));
		writeInt(scores[1], saved, bitmaskSize + (4 * 1));
		writeInt(scores[2], saved, bitmaskSize + (4 * 2));
		writeInt(scores[3], saved, bitmaskSize + (4 * 3));
		return saved;
	}

	// -------------------------------------------------------------------------
	public final void resetProfile()
	{
		final int lineCount = lineStarts.length;
		final int bitmaskSize = (lineCount / 8) + 1;
		doneBits = new byte[bitmaskSize];
		for (int i = 0; i < bitmaskSize; i++)
		{
			doneBits[i] = 0;
		}
		for (int i = 0; i < lineCount; i++)
		{
			final int fieldOffset;
			if ((fieldOffset = getFieldOffset(i, 0)) != -1)
			{
				// Lines whose tag starts with 'O' begin done; the bit is set directly rather than
				// through markDone, so no linked lines are marked and current is untouched.
				if ((getFieldLength(fieldOffset) > 0) && (csvData[fieldOffset] == 'O'))
				{
					final int byteIndex = (i / 8);
					final int bitPos = i % 8;
					doneBits[byteIndex] |= 1 << bitPos;
				}
			}
		}
		scores = new int[4];
		// Default values of the four stats for a fresh profile.
		scores[0] = 1000;
		scores[1] = 1000;
		scores[2] = 50;
		scores[3] = 60;
	}

	// -------------------------------------------------------------------------
	public final void loadProfile()
	{
		int recordID = -1;
		String STEP = "";
		byte recordData[] = null;

		GameScreen.log("Starting to read profile ");
		try {
			// If the lookup throws, recordID stays -1 and no read is attempted, which leads to
			// creating a new profile below.
			recordID = game.resourceLoader.findRecordId("Angry Kid Data", 0);
			GameScreen.log("recordID = "+recordID);
		} catch (Exception e) {
			GameScreen.log("except opening RMS");
		}
		try {
			if (recordID != -1)
			{
				GameScreen.log("alledged recordID = "+recordID);
				/* Open our RMS */
				recordData = game.resourceLoader.readRecord("Angry Kid Data", recordID);
				GameScreen.log("Read record store ");
				if (recordData != null)
				{
					GameScreen.log("data size = "+recordData.length);
					// If loadState throws partway, doneBits stays null and the catch below resets
					// recordID, so the new-profile branch runs.
					loadState(recordData);
				} else {
					GameScreen.log("recordData = null");
				}
			}
		} catch (Exception e) {
			GameScreen.log("except opening RMS");
			recordID = -1;
		}
		// A non-null doneBits is the only sign that stored data was loaded.
		if (doneBits != null)
		{
			/* We have read profile data, do nothing */
		} else {
			GameScreen.log("failed to read, create new");
			/* Create new profile */
			STEP = "except CreateProfile()";
			try
			{
				resetProfile();
				STEP = "except writeProfileData()";
				/* Write new records */
				byte[] data = saveState();
				try {
					game.resourceLoader.addRecord("Angry Kid Data",data);
					// Runs only when a record was found but its data failed to load: the fresh
					// state is also written over that record via saveProfile and read back into
					// memory.
					if (recordID != -1)
					{
						this.saveProfile();
						recordID = game.resourceLoader.findRecordId("Angry Kid Data", 0);
						recordData = game.resourceLoader.readRecord("Angry Kid Data", recordID);
						loadState(recordData);
					}
				} catch (Exception e) {
					GameScreen.log("except creating profile");
				}
			} catch (Exception e) {
				GameScreen.log("create "+STEP);
				GameScreen.log(e.toString());
			}
		}
	}

	// -------------------------------------------------------------------------
	public final void saveProfile()
	{
		// Writes into the record found under the same name and index 0 that loadProfile reads;
		// saveState needs doneBits and scores already set.
		int i = game.resourceLoader.findRecordId("Angry Kid Data", 0);

		/* Write into it (back) */
		byte[] data = saveState();
		game.resourceLoader.writeRecord("Angry Kid Data", i, data);
		GameScreen.log("Saved profile");
	}

	// -------------------------------------------------------------------------
	public final int getStat(final int stat)
	{
		return scores[stat];
	}

	// -------------------------------------------------------------------------
	public final void setStat(final int stat, final int value)
	{
		scores[stat] = value;
	}

	// -------------------------------------------------------------------------
	public final void markDone(final int lineIndex, final boolean suppressCurrentUpdate)
	{
		// Without a profile nothing is marked and current stays as it was.
		if (doneBits == null)
		{
			return;
		}

		final int byteIndex = (lineIndex / 8);
		final int bitPos = lineIndex % 8;
		doneBits[byteIndex] |= 1 << bitPos;

		// A '*' marker makes the line a group: each non-empty field 8 to 11 is looked up with
		// findMatch and the matching line is marked done recursively, the isDone check keeping the
		// recursion from revisiting lines, and current ends on the last newly marked line.
		final int offset = getFieldOffset(lineIndex, 6);
		if (csvData[offset] == '*')
		{
			for (int i = 0; i < 4; i++)
			{
				final String candidate;
				final int index;
				if ((candidate = getField(lineIndex, 8 + i)) != null)
				{
					if ((index = findMatch(candidate.getBytes())) != -1)
					{
						if (isDone(index) == false)
						{
							markDone(index, suppressCurrentUpdate);
							if (suppressCurrentUpdate == false)
							{
								current = index;
							}
						}
					}
				}
			}
		} else if (suppressCurrentUpdate == false)
		{
			current = lineIndex;
		}
	}

	// -------------------------------------------------------------------------
	public final boolean isDone(final int lineIndex)
	{
		if (doneBits == null)
		{
			return false;
		}
		final int byteIndex = (lineIndex / 8);
		final int bitPos = lineIndex % 8;
		if ((doneBits[byteIndex] & (1 << bitPos)) != 0)
		{
			return true;
		}
		return false;
	}

	// -------------------------------------------------------------------------
	public final int countLetterL()
	{
		int result = 0;
		if (doneBits == null)
		{
			return 0;
		}
		for (int i = 0; i < lineStarts.length; i++)
		{
			final int offset = getFieldOffset(i, 0);
			if (isDone(i))
			{
				// Counts done lines whose tag starts with 'L'; composeSentence uses the count to
				// choose sentence length and markLowDigits uses it as its digit limit.
				if (csvData[offset] == 'L')
				{
					result++;
				}
			}
		}
		return result;
	}

	// -------------------------------------------------------------------------
	public final int getProgress()
	{
		int result = 0;
		if (doneBits == null)
		{
			return 0;
		}
		for (int i = 0; i < lineStarts.length; i++)
		{
			if (isDone(i))
			{
				result++;
			}
		}
		// Integer percentage rounded down, e.g. 7 done of 30 lines gives 700/30 = 23.
		return (result * 100) / lineStarts.length;
	}

	// -------------------------------------------------------------------------
	public final void markFirstDigit()
	{
		int minLine = -1;
		int minDigit = -1;
		if (doneBits == null)
		{
			return;
		}
		for (int i = 0; i < lineStarts.length; i++)
		{
			final int offset = getFieldOffset(i, 0);
			if (isDone(i) == false)
			{
				if (Character.isDigit((char) csvData[offset]))
				{
					// Only a strictly smaller digit replaces the current choice, so among undone
					// lines tagged '3', '1', '1' the first '1' is marked.
					if (minLine != -1)
					{
						int digit;
						if ((digit = Character.digit((char) csvData[offset], 10)) < minDigit)
						{
							minLine = i;
							minDigit = digit;
						}
					} else
					{
						minLine = i;
						minDigit = Character.digit((char) csvData[offset], 10);
					}
				}
			}
		}
		// At this point we should have it
		if (minLine != -1)
		{
			// Passing true marks the line and its group links without moving current.
			markDone(minLine, true);
		}
	}

	// ------------------------------------------------------------------------
	public final void markLowDigits()
	{
		// The limit is taken once, before any marking, so lines this loop unlocks do not raise it.
		final int limit = countLetterL();
		if (doneBits == null)
		{
			return;
		}
		for (int i = 0; i < lineStarts.length; i++)
		{
			final int offset = getFieldOffset(i, 0);
			if (isDone(i) == false)
			{
				// Lines tagged 'L' or 'O' are skipped; other tags that are not digits count as 0
				// and are therefore always marked, e.g. with limit 2 a '2' line is marked and a
				// '3' line is not.
				if ((csvData[offset] != 'L') && (csvData[offset] != 'O'))
				{
					int digit = 0;
					if (Character.isDigit((char) csvData[offset]))
					{
						digit = Character.digit((char) csvData[offset], 10);
					}
					if (digit <= limit)
					{
						// markDone may mark later lines through group links; the loop rereads
						// isDone for each line, so those are then skipped.
						markDone(i, true);
					}
				}
			}
		}
	}

	// -------------------------------------------------------------------------
	public final void loadData(final String filename)
	{
		/* Attempt to read resource */
		int pos = game.resourceLoader.skipResourceBytes(filename);
		// skipResourceBytes's result sizes the buffer, and readResource fills exactly that many
		// bytes.
		csvData = new byte[pos];
		game.resourceLoader.readResource(filename, csvData, pos);
		/* Do two passes */
		int fieldCount = 0;
		boolean fieldsComplete = false;
		boolean getStart = true;
		int numLines = 0;
		// The first pass only counts lines so the second can allocate lineStarts and record each
		// start at the same positions.
		for (int j = 0; j < 2; j++)
		{
			if (j == 1)
			{
				lineStarts = new int[numLines];
			}
			getStart = true;
			fieldsComplete = false;
			fieldCount = 1;
			numLines = 0;
			for (int i = 0; i < pos; i++)
			{
				if (getStart)
				{
					getStart = false;
					if (j == 1)
					{
						lineStarts[numLines] = i;
					}
					numLines++;
				}
				if (csvData[i] == ',')
				{
					fieldCount++;
					if (fieldCount >= 12)
					{
						fieldCount = 1;
						// A '\n' ends a line only once eleven commas have been seen;
						// fieldsComplete is not cleared again within a pass, so after that every
						// '\n' starts a new line, and a final '\n' starts none because a start is
						// recorded only on the next byte.
						fieldsComplete = true;
					}
				}
				if ((fieldsComplete == true) && (csvData[i] == '\n'))
				{
					getStart = true;
				}
			}
		}
		try
		{
			// Runs after parsing because the profile's bitmask size comes from the line count.
			loadProfile();
		} catch (Exception e)
		{
			GameScreen.log("Except outside RMS");
			GameScreen.log(e.toString());
		}
	}

	// -------------------------------------------------------------------------
	public final int pickRandom()
	{
		int candidate = GameMIDlet.randomInt(lineStarts.length);
		// Only lines that are done and whose marker is not '*' are returned; drawing repeats until
		// one is found.
		byte fr = csvData[getFieldOffset(candidate, 6)];
		/* Keep picking until the entry is done and its category is not '*' */
		while (isDone(candidate) == false || (fr == '*'))
		{
			candidate = GameMIDlet.randomInt(lineStarts.length);
			fr = csvData[getFieldOffset(candidate, 6)];
		}
		return candidate;
	}

	// -------------------------------------------------------------------------
	public final int countNonComment(final int lineIndex, final int startField, final int endField)
	{
		int totalInLine = 0;
		final int subsetSize = (endField - startField) + 1;
		for (int i = 0; i < subsetSize; i++)
		{
			final int fieldOffset = getFieldOffset(lineIndex, (startField + i));
			// Empty fields count here too, since only a leading '#' is excluded.
			if (csvData[fieldOffset] != '#')
			{
				totalInLine++;
			}
		}
		return totalInLine;
	}

	// -------------------------------------------------------------------------
	public final String getSubject(final int lineIndex)
	{
		final int fieldCount;
		if ((fieldCount = countNonComment(lineIndex, 1, 4)) == 0)
		{
			return null;
		}
		// Chooses among the first count fields of 1 to 4, e.g. fields 1 and 2 filled and 3 and 4
		// starting with '#' give count 2 and field 1 or 2.
		final int chosen = GameMIDlet.randomInt(fieldCount);
		return getField(lineIndex, (1 + chosen));
	}

	// -------------------------------------------------------------------------
	public final String getDetail(final int lineIndex)
	{
		final int fieldCount;
		if ((fieldCount = countNonComment(lineIndex, 8, 11)) == 0)
		{
			return null;
		}
		final int chosen = GameMIDlet.randomInt(fieldCount);
		return getField(lineIndex, (8 + chosen));
	}

	// ------------------------------------------------------------------------
	public final boolean isSpecial(final int lineIndex)
	{
		final int offset = getFieldOffset(lineIndex, 6);
		// Lines marked '+' or '%' are the ones getWord and pickSpecialWord can use.
		if ((csvData[offset] != '+') && (csvData[offset] != '%'))
		{
			return false;
		}
		return true;
	}

	// -------------------------------------------------------------------------
	public final String getWord(final int lineIndex)
	{
		String result;
		final int offset = getFieldOffset(lineIndex, 6);
		if ((csvData[offset] == '+') || (csvData[offset] == '%'))
		{
			final int length;
			// A marker with more bytes appends them to field 5, e.g. marker "+s" with field 5
			// "dog" gives "dogs", while "+" alone gives "dog".
			if ((length = getFieldLength(offset)) == 1)
			{
				return (getField(lineIndex, 5));
			} else
			{
				result = new String(getField(lineIndex, 5));
				result = new String(result + new String(csvData, offset + 1, length - 1));
				return result;
			}
		}
		return null;
	}

	// ----------------------------------------
	public final String composeSubjectVerb()
	{
		String result;
		clearRecent();
		final String subject = pickSubject();
		final String verb = pickSpecialWord();
		// If current was used in this sentence, isUsed clears it, so the next sentence does not
		// start from the same line.
		isUsed(current);
		result = subject + " " + verb;
		return new String(result);
	}

	// ----------------------------------------
	public final String composeVerbObject()
	{
		String result;
		clearRecent();
		final String verb = pickPrimaryWord();
		final String detail = pickSuffix();
		isUsed(current);
		result = verb + " " + detail;
		return new String(result);
	}

	// ----------------------------------------
	public final String composeThreePart()
	{
		String result;
		clearRecent();
		final String subject = pickSubject();
		final String verb = pickPrimaryWord();
		final String detail = pickSuffix();
		isUsed(current);
		result = subject + " " + verb + " " + detail;
		return new String(result);
	}

	// ----------------------------------------
	public final String composeAdjectiveNoun()
	{
		String result;
		clearRecent();
		final String adjective = pickPrimaryWord();
		final String connector = pickField(7);
		final String noun = pickSpecialWord();
		isUsed(current);
		result = adjective + " " + connector + " " + noun;
		return new String(result);
	}

	// ----------------------------------------
	public final String composeFourPart()
	{
		String result;
		clearRecent();
		final String part1 = pickPrimaryWord();
		final String part2 = pickField(7);
		final String part3 = pickPrimaryWord();
		final String part4 = pickSuffix();
		isUsed(current);
		result = part1 + " " + part2 + " " + part3 + " " + part4;
		return new String(result);
	}

	// ----------------------------------------
	public final String composeFivePart()
	{
		String result;
		clearRecent();
		final String part1 = pickSubject();
		final String part2 = pickPrimaryWord();
		final String part3 = pickField(7);
		final String part4 = pickPrimaryWord();
		final String part5 = pickSuffix();
		isUsed(current);
		result = part1 + " " + part2 + " " + part3 + " " + part4 + " " + part5;
		return new String(result);
	}

	// ----------------------------------------
	public final String composeSevenPart()
	{
		String result;
		clearRecent();
		final String part1 = pickSubject();
		final String part2 = pickPrimaryWord();
		final String part3 = pickField(7);
		final String part4 = pickPrimaryWord();
		final String part5 = pickField(7);
		final String part6 = pickPrimaryWord();
		final String part7 = pickSuffix();
		isUsed(current);
		result = part1 + " " + part2 + " " + part3 + " " + part4 + " " + part5 + " " + part6 + " " + part7;
		return new String(result);
	}

	// -------------------------------------------------------------------------
	public final String composeSentence()
	{
		final int difficulty;
		// The count of done 'L' lines raises the longest allowed form, e.g. 15 gives difficulty 2,
		// so the pick is form 1 or 2.
		final int letterCount = countLetterL();
		if (letterCount > 28)
		{
			difficulty = 4; // Most complex
		} else if (letterCount > 19)
		{
			difficulty = 3;
		} else if (letterCount > 9)
		{
			difficulty = 2;
		} else
		{
			difficulty = 1;
		}
		// The pick is between 1 and difficulty inclusive.
		switch (GameMIDlet.randomInt(difficulty) + 1)
		{
			case 1: {
				if (GameMIDlet.randomInt(2) == 0)
				{
					return composeSubjectVerb();
				} else
				{
					return composeVerbObject();
				}
			}
			case 2: {
				if (GameMIDlet.randomInt(2) == 0)
				{
					return composeThreePart();
				} else
				{
					return composeAdjectiveNoun();
				}
			}
			case 3: {
				if (GameMIDlet.randomInt(2) == 0)
				{
					return composeFourPart();
				} else
				{
					return composeFivePart();
				}
			}
			case 4: {
				return composeSevenPart();
			}
		}
		return null;
	}

	// -------------------------------------------------------------------------
	public final String pickField(final int index)
	{
		int lineIndex;
		do
		{
			lineIndex = pickRandom();
		} while (isUsed(lineIndex) == true || getFieldLength(getFieldOffset(lineIndex, index)) == 0);

		if (recentIndices != null)
		{
			for (int k = 0; k < recentIndices.length; k++)
			{
				if (recentIndices[k] == -1)
				{
					recentIndices[k] = lineIndex;
					break;
				}
			}
		}
		return getField(lineIndex, index);
	}

	// -------------------------------------------------------------------------
	public final String pickCompound()
	{
		int lineIndex;
		do
		{
			boolean valid = true;
			lineIndex = pickRandom();
			final int offset = getFieldOffset(lineIndex, 6);
			// Lines marked '*' or '%' and lines with an empty field 5 are rejected, so the loop
			// repeats until pickRandom yields a usable one.
			if ((csvData[offset] == '*') || (csvData[offset] == '%'))
			{
				valid = false;
			}
			if (getField(lineIndex, 5) == null)
			{
				valid = false;
			}
			if (valid == true)
			{
				break;
			}
		} while (true);
		/* Check if special character */
		final int offset = getFieldOffset(lineIndex, 6);
		final int length = getFieldLength(offset);

		// Only '+' markers with extra bytes extend the word; '-' and a bare '+' return field 5 as
		// it is.
		if (csvData[offset] == '+' && (length > 1))
		{
			String pRetVal;

			pRetVal = new String(getField(lineIndex, 5));
			pRetVal = new String(pRetVal + new String(csvData, offset + 1, length - 1));
			return pRetVal;
		}
		return getField(lineIndex, 5);
	}

	// -------------------------------------------------------------------------
	public final boolean isPrimaryWord(final int lineIndex)
	{
		final int offset = getFieldOffset(lineIndex, 6);
		// Only '+' and '-' markers qualify; '*' and '%' lines are excluded explicitly, anything
		// else falls through to false.
		if ((csvData[offset] == '*') || (csvData[offset] == '%'))
		{
			return false;
		} else if ((csvData[offset] == '+') || (csvData[offset] == '-'))
		{
			return true;
		}
		return false;
	}

	// -------------------------------------------------------------------------
	public final String pickPrimaryWord()
	{
		int lineIndex = current;
		// Starts from current so a line just unlocked by markDone is used first; when current is
		// -1, isUsed reports it as used and a random line is drawn instead.
		while (isUsed(lineIndex) || (isPrimaryWord(lineIndex) == false))
		{
			lineIndex = pickRandom();
		}

		if (recentIndices != null)
		{
			for (int k = 0; k < recentIndices.length; k++)
			{
				if (recentIndices[k] == -1)
				{
					recentIndices[k] = lineIndex;
					break;
				}
			}
		}
		return getField(lineIndex, 5);
	}

	// ------------------------------------------------------------------------
	public final String pickSpecialWord()
	{
		int lineIndex = current;
		// Same pattern as pickPrimaryWord, but restricted to '+' and '%' lines and returning field
		// 5 with the marker suffix.
		while (isUsed(lineIndex) || isSpecial(lineIndex) == false)
		{
			lineIndex = pickRandom();
		}
		if (recentIndices != null)
		{
			for (int k = 0; k < recentIndices.length; k++)
			{
				if (recentIndices[k] == -1)
				{
					recentIndices[k] = lineIndex;
					break;
				}
			}
		}
		return getWord(lineIndex);
	}

	// -------------------------------------------------------------------------
	public final String pickSubject()
	{
		int lineIndex = current;
		// Needs a line with at least one field of 1 to 4 not starting with '#', so getSubject
		// below cannot return null for a lack of fields.
		while (isUsed(lineIndex) || (countNonComment(lineIndex, 1, 4) == 0))
		{
			lineIndex = pickRandom();
		}
		if (recentIndices != null)
		{
			for (int k = 0; k < recentIndices.length; k++)
			{
				if (recentIndices[k] == -1)
				{
					recentIndices[k] = lineIndex;
					break;
				}
			}
		}
		return getSubject(lineIndex);

	}

	// -------------------------------------------------------------------------
	public final String pickSuffix()
	{
		int lineIndex = -1;
		String details = null;
		final int lastEntry = (recentIndices.length - 1);
		// Start from last entry
		for (int k = lastEntry; k >= 0; k--)
		{
			if (recentIndices[k] != -1)
			{
				lineIndex = recentIndices[k];
				break;
			}
		}
		if (lineIndex == -1)
		{
			return null;
		}
		/* Find an entry with a detail in it */
		if (GameMIDlet.randomInt(2) == 0)
		{
			details = getDetail(lineIndex);
		}
		while (details == null)
		{
			lineIndex = pickRandom();
			details = getDetail(lineIndex);
		}
		if (recentIndices != null)
		{
			for (int k = 0; k < recentIndices.length; k++)
			{
				if (recentIndices[k] == -1)
				{
					recentIndices[k] = lineIndex;
					break;
				}
			}
		}
		return details;
	}

	// ------------------------------------------------------------------------
	public final boolean isUsed(final int index)
	{
		if (index == -1)
		{
			// Treating -1 as used makes every pick loop that starts from an unset current draw a
			// random line.
			return true;
		}
		if (recentIndices == null)
		{
			return false;
		}
		for (int k = 0; k < recentIndices.length; k++)
		{
			if (recentIndices[k] == index)
			{
				// Clearing current here makes a used line stop being the preferred start for later
				// picks.
				current = -1;
				return true;
			}
		}
		return false;
	}

	// -------------------------------------------------------------------------
	public static final int readInt(final byte[] data, final int start)
	{
		if (data.length >= start + 4)
		{
			int result = 0;
			for (int i = 0; i < 4; i++)
			{
				// Little-endian: bytes 0x10, 0x27, 0, 0 give 0x2710 = 10000; fewer than four bytes
				// left returns 0.
				result |= (data[i + start] & 0xFF) << (i * 8);
			}
			return result;
		}
		return 0;
	}

	// -------------------------------------------------------------------------
	public static final void writeInt(final int value, final byte[] data, final int start)
	{
		if (data.length >= start + 4)
		{
			for (int i = 0; i < 4; i++)
			{
				// The shift for the top byte sign-extends negative values, but the byte cast keeps
				// only the low eight bits, e.g. 1000 is stored as 0xE8, 0x03, 0, 0; when fewer
				// than four bytes fit, nothing is written.
				data[i + start] = (byte) ((value & (0xFF << (i * 8))) >> (i * 8));
			}
		}
	}
}
