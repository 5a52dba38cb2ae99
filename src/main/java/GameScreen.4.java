/*
 * Runs the game's screen and state logic on top of GameCanvas: it loads settings and media,
 * switches between screens, spawns actors for a level, builds help dialogs and draws colour
 * gradients. The field lastKey holds the current state; setState and changeScreen write it, and
 * startLevel, openDialog and showHelp branch on it. Actors live in parallel int arrays indexed by
 * the slot that allocNode returns, so every per-actor array must share the length entityCount.
 * loadSettings must run before any dialog, because it creates the sound players, flagValues and
 * hintsShown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {

	public static int stage2 = 2;
	public int[] hitboxes = new int[] {
	/* 0 */43,
	/* 1 */8,
	/* 2 */7,
	/* 3 */44 };
	public int[] bonusIds = new int[] {
	22, 23, 24, 25, 26, 27, 28, 29, 30, 3, 4, 6, 36, 16, 20 };
	public int[] frameCounts = new int[] {
	3, 4, 6, 16, 15, 22, 12, 17, 10, 13, 9, 19, 11, 14, 18 };
	public int[] buttonMap = new int[] {
	16, 7, 42, 25, 21, 18, 6, 1 };

	/**
	 * Language names; an index into this array is also the row of textTable that becomes texts.
	 */
	public static final String[] labels;

	public String[] texts = textTable[0];

	public static final String[][] textTable;

	public String[] musicFiles = new String[] { "ingame.mid", "intro.amr", "", "" };

	/**
	 * Parallel per-actor arrays, reallocated together in startLevel; positions are scaled by 256
	 * (shifted left by 8).
	 */
	public int[] actorKind;
	public int[] actorSubtype;
	public int[] actorPhase;
	public int[] enemyX;
	public int[] actorFrame;
	public int[] actorTimer;
	public int[] actorTarget;
	public int[] actorX;
	public int[] actorY;
	public int[] effectX;
	public int[] effectY;
	public int[] actorVelX;
	public int[] actorVelY;
	public int[] actorLimitX;
	public int[] actorDelay;
	public int[] cameraX;
	public int[] cameraY;
	public int[] flagValues;
	public int[] hintsShown;
	public int[] colX;
	public static int entityCount;
	public static int entityCount2;

	public static final int[] angleOffsets;
	public static final int[] damageTable;

	public int difficulty2;

	public int score;
	public int activeMenu;

	public int floorY;
	public int baseYPos;
	public int fpsCounter;

	public int phase;

	public int introStart;
	public int goodIconFrame;
	public int badIconFrame;
	public int continuesLeft;
	public int item;
	public int medalTier;

	public int panelTop;
	public int boxLeft;
	public int boxRight;
	public int boxX;
	public int endY;
	public int boxWidth;
	public int boxContentWidth;
	public int animLength;

	public int bonusX;
	public int bonusY;

	public int alphaLimit;

	public boolean alternate;
	public boolean firstRun;
	public boolean introPending;

	public static boolean debugMode;
	public boolean failed;

	public int backgroundColor;
	public int[] activeFlags;

	public int framesDrawn;
	public int lastDrawnX;
	public int lastDrawnY;
	public Sprite fontData;

	public SoundPlayer[] effects = new SoundPlayer[4];

	public int charHeight = 8;
	public int charWidth = 8;

	public int[][] collisionRects = new int[3][4];
	public String[] dialogLines = new String[100];
	public short[] gradientFrom = new short[3];
	public short[] gradientTo = new short[3];
	public short[] gradientOut = new short[3];
	public short[] gradientError = new short[3];

	/**
	 * Shows a hint once. Hints 14 and 16 to 19 are never marked as seen, so they can be opened
	 * again; the others return early once hintsShown holds 1.
	 */
	private void showHelp(int mode, int bonusId) {
		int limit = 0;
		if (hintsShown[bonusId] == 1)
			return;
		if (bonusId != 14 && bonusId != 16 && bonusId != 19) {
			if (bonusId != 17 && bonusId != 18) {
				hintsShown[bonusId] = 1;
			}
		}
		item = bonusId;
		int angleBase = angleOffsets[bonusId];
		String collisionData = texts[angleBase];
		// Hints 16 and 19 append two labelled texts (64, 65) and the closing text 67; hint 17
		// appends 62, 63 and 67 and passes the text to replaceChar with the current difficulty.
		if (bonusId == 16 || bonusId == 19) {
			collisionData = String.valueOf(collisionData)
					+ "\n\n\u2538:"
					+ texts[64]
					+ "  "
					+ '\u2539'
					+ ":"
					+ texts[65]
					+ "\n\n"
					+ texts[67];
		}
		if (bonusId == 17) {
			collisionData = String.valueOf(collisionData)
					+ "\n\n\u2538:"
					+ texts[62]
					+ "  "
					+ '\u2539'
					+ ":"
					+ texts[63]
					+ "\n\n"
					+ texts[67];
			collisionData = replaceChar(9502, collisionData,
					Integer.toString(difficulty2));
		}
		// With labels of lengths 7 and 8, the shorter one gets one extra space, so every row is
		// limit plus two spaces wide after its marker char.
		if (bonusId == 18) {
			// lists every language, each padded to the longest name
			for (angleBase = 0; angleBase < labels.length; angleBase++) {
				if (labels[angleBase].length() > limit)
					limit = labels[angleBase].length();
			}
			collisionData = "";
			for (angleBase = 0; angleBase < labels.length; angleBase++) {
				// Only the first ten languages get a marker character; later rows start with just
				// the space.
				switch (angleBase) {
					case 0:
						collisionData = String.valueOf(collisionData)
								+ (char) 9486;
						break;
					case 1:
						collisionData = String.valueOf(collisionData)
								+ (char) 9487;
						break;
					case 2:
						collisionData = String.valueOf(collisionData)
								+ (char) 9488;
						break;
					case 3:
						collisionData = String.valueOf(collisionData)
								+ (char) 9489;
						break;
					case 4:
						collisionData = String.valueOf(collisionData)
								+ (char) 9490;
						break;
					case 5:
						collisionData = String.valueOf(collisionData)
								+ (char) 9491;
						break;
					case 6:
						collisionData = String.valueOf(collisionData)
								+ (char) 9492;
						break;
					case 7:
						collisionData = String.valueOf(collisionData)
								+ (char) 9493;
						break;
					case 8:
						collisionData = String.valueOf(collisionData)
								+ (char) 9494;
						break;
					case 9:
						collisionData = String.valueOf(collisionData)
								+ (char) 9495;
						break;
					default:
						break;
				}
				collisionData += " ";
				collisionData += labels[angleBase];
				for (int i = 0; i < limit - labels[angleBase].length(); i++) {
					collisionData += " ";
				}
				collisionData += " ";
				if (angleBase < labels.length - 1)
					collisionData += "\n";
			}
			if (lastKey != 9)
				collisionData += "\n\n" + texts[67];
		}
		openDialog(mode, collisionData);
		// Called after hintsShown may have changed above.
		saveSettings();
	}

	private void showMessage(String msg) {
		// An item of -1 matches none of the hint ids, so openDialog adds its padding line; a mode
		// of -1 centres the box vertically.
		item = -1;
		openDialog(-1, msg);
	}

	/**
	 * Wraps text into lines and fills data: [1] is the line count, [3] the summed line heights,
	 * [0] is reset to 0; lines must have room for every wrapped line.
	 */
	private int layoutText(String text, int width, String[] lines, int[] data) {
		data[0] = 0;
		data[3] = 0; // h
		data[1] = wrapText(text, lines, width);
		for (int i = 0; i < data[1]; i++) {
			data[3] += measureHeight(lines[i]);
		}
		return data[1];
	}

	private void openDialog(int yOffset, String text) {
		int popY = 0;
		// Dialogs other than the language list and hints 16 and 17 get a trailing blank line, and
		// none does in state 9.
		if (lastKey != 9 && item != 17 && item != 16 && item != 19
				&& item != 18)
			text += "\n ";
		boxWidth = screenWidth - 4;
		layoutText(text, boxWidth, dialogLines, collisionRects[0]);
		int margin = 40;
		// A non-negative yOffset reserves 65 px below the box instead of 40.
		if (yOffset >= 0) {
			margin += 25;
		}
		// The box is the text height plus 20. It is capped to fit above the margin with its top at
		// 5, and otherwise centred. With screenHeight 320 and text height 100: height 120, top
		// 100; with yOffset 0 the top is 320-120-65=135.
		boxContentWidth = collisionRects[0][3] + 20;
		if (boxContentWidth > screenHeight - margin - 5) {
			boxContentWidth = screenHeight - margin - 5;
			panelTop = 5;
		} else {
			panelTop = (screenHeight - boxContentWidth) / 2;
		}
		if (yOffset >= 0) {
			panelTop = screenHeight - boxContentWidth - margin;
		}
		boxLeft = 40;
		boxRight = screenHeight - 40;
		boxX = screenWidth / 2 - boxWidth / 2;
		endY = panelTop;
		animLength = 5;
		// -2 flips continuesLeft between 0 and 1; any other value is stored as given.
		if (yOffset == -2) {
			continuesLeft = (continuesLeft + 1) % 2;
		} else {
			continuesLeft = yOffset;
		}
		// The dialog is an actor of kind 4; activeMenu keeps its slot. Its phase is 2 for an
		// anchored box and 0 for a centred one.
		popY = allocNode(4, 0, 0, 0);
		activeMenu = popY;
		boxLeft = (randomBelow(screenWidth - 15));
		boxRight = (randomBelow(screenHeight - 15));
		actorTimer[popY] = 0;
		actorPhase[popY] = continuesLeft >= 0 ? 2 : 0;
	}

	/**
	 * Frees all actors and reallocates every per-actor array at entityCount, so actors from the
	 * previous level are lost.
	 */
	private void startLevel() {
		releaseNodes();
		actorKind = new int[entityCount];

		actorSubtype = new int[entityCount];
		actorPhase = new int[entityCount];
		enemyX = new int[entityCount];
		actorFrame = new int[entityCount];
		actorTimer = new int[entityCount];
		actorTarget = new int[entityCount];
		actorX = new int[entityCount];
		actorY = new int[entityCount];
		actorVelX = new int[entityCount];
		actorVelY = new int[entityCount];
		effectX = new int[entityCount];
		effectY = new int[entityCount];
		actorLimitX = new int[entityCount];
		actorDelay = new int[entityCount];
		int x, i, spawnY;
		// The state picks how many actors to spawn. State -1 adds 1+cameraY for each entry whose
		// cameraX is 2: two such entries with cameraY 0 and 3 give 1+4=5. State -2 spawns 16;
		// other states spawn none.
		if (lastKey == -1) {
			fpsCounter = 0;
			spawnY = floorY;
			for (i = 0; i < entityCount2; ++i) {
				if (cameraX[i] == 2) {
					fpsCounter += (1 + cameraY[i]);
				}
			}
		} else if (lastKey == -2) {
			fpsCounter = 16;
			spawnY = floorY;
		} else if (lastKey == 1) {
			fpsCounter = 0;
			spawnY = floorY;
		} else {
			fpsCounter = 0;
			spawnY = baseYPos;
		}
		alphaLimit = 256;
		// Spawning stops at entityCount even when fpsCounter asks for more.
		for (i = 0; i < entityCount && i < fpsCounter; ++i) {
			x = allocNode(1, randomBelow(2), randomBelow(screenWidth),
					spawnY);
			// A random sign sends each actor left or right at the same speed.
			if (randomBelow(2) == 0) {
				actorVelX[x] = (actorSubtype[i] == 2) ? colX[16] : colX[2];
			} else {
				actorVelX[x] = -((actorSubtype[i] == 2) ? colX[16] : colX[2]);
			}
			actorTimer[x] = 0;
			actorPhase[x] = 6;
		}
		switch (lastKey) {
			case -1: {
				// Every 9 difficulty levels raise colX[2] and colX[6] by one. medalTier is 3 for
				// levels 1 to 9, 2 for 10 to 18, and 1 above that.
				colX[2] += (difficulty2 - 1) / 9;
				colX[6] += (difficulty2 - 1) / 9;
				switch ((difficulty2 - 1) / 9) {
					case 0:
						medalTier = 3;
						break;
					case 1:
						medalTier = 2;
						break;
					case 2:
					default:
						medalTier = 1;
						break;
				}
				break;
			}
			// Fills slots 0, 4 and 5 directly with kind-5 actors; velocities of -256 and 256 are
			// one whole unit per step in the shifted scale.
			case 2: {
				actorKind[0] = 5;
				actorSubtype[0] = 1;
				actorX[0] = bonusX << 8;
				actorY[0] = bonusY << 8;
				actorVelX[0] = 0;

				actorKind[4] = 5;
				actorSubtype[4] = 2;
				actorX[4] = (screenWidth / 2) << 8;
				actorY[4] = 0;
				actorVelX[4] = -256;

				actorKind[5] = 5;
				actorSubtype[5] = 3;
				actorX[5] = (screenWidth / 2) << 8;
				actorY[5] = 0;
				actorVelX[5] = 256;
				break;
			}
			case 5: {
				spawnPlayer();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Creates the sound players, then sets defaults in flagValues before loadInts reads stored
	 * values into the same array.
	 */
	private void loadSettings() {
		for (int i = 0; i < effects.length; i++) {
			effects[i] = new SoundPlayer();
		}
		flagValues = new int[19];
		hintsShown = new int[20];
		flagValues[12] = -1;
		flagValues[14] = -1;
		flagValues[10] = -1;
		flagValues[8] = -1;
		flagValues[6] = -1;
		flagValues[2] = 1;
		flagValues[16] = 1;
		flagValues[17] = 1;
		flagValues[18] = -1;
		loadInts("mgcinchvillesettings", flagValues);
		loadInts("mgcinchvillehints", hintsShown);
		String s = "";
		// If the Language property is missing, the exception is swallowed and s stays empty, so no
		// language is picked here.
		try {
			s = ((MIDlet) GameMidlet.midlet)
					.getAppProperty("Language").toLowerCase();
		} catch (Exception expnul) {
		}
		int b = 0;
		String lang = "";
		if (s.equals("eng")) {
			lang = "english";
		}
		if (s.equals("ger")) {
			lang = "deutsch";
		}
		if (s.equals("fra")) {
			lang = "français";
		}
		if (s.equals("spa")) {
			lang = "español";
		}
		// flagValues[18] becomes the index of the label that matches the property; with no match
		// it keeps the value loadInts left there.
		for (b = 0; b < labels.length; b++) {
			if (labels[b].equals(lang)) {
				flagValues[18] = b;
				break;
			}
		}
		if (flagValues[18] >= 0) {
			texts = textTable[flagValues[18]];
		}
		// Hint 2 is cleared on every launch, and flagValues[0] counts launches and is saved at
		// once.
		hintsShown[2] = 0;
		++flagValues[0];
		saveSettings();
		if (flagValues[8] != 1) {
			introPending = true;
		}
		failed = false;

		introStart = 0;
		difficulty2 = 1;
		badIconFrame = 3;
		goodIconFrame = 3;
		badIconFrame = 0;
		score = 0;
		bonusX = screenWidth / 2;
		bonusY = screenHeight - 31;
		// Both results are thrown away; the calls only advance the random generator.
		randomBelow(16777215);
		randomBelow(8355711);
		backgroundColor = 16777215;
	}

	/**
	 * Fills rows y to max-1 with a vertical blend from c1 to c2, channel by channel, and draws
	 * nothing when max is not above y.
	 */
	private void drawGradient(Graphics g, int w, int y, int max, int c1, int c2) {
		for (int i = 0; i < 3; ++i) {
			// Byte 0 of each colour is blue and byte 2 is red, hence the reversed order in
			// setColor.
			gradientFrom[i] = (short) ((c1 >> i * 8) & 255);
			gradientTo[i] = (short) ((c2 >> i * 8) & 255);
			gradientError[i] = 0;
		}
		for (int i = 0; i < max - y; ++i) {
			for (int j = 0; j < 3; ++j) {
				// Linear blend over n=max-y rows: with c1 channel 0, c2 channel 255 and n=4, rows
				// give 0, 63, 127 and 191.
				gradientOut[j] = (short) ((gradientFrom[j] * (max - y - 1 - i) + gradientTo[j]
					* i) / (max - y));
				// Low nibbles are added up; each time the sum passes 16, the channel gets 16 more
				// and 255 caps it.
				gradientError[j] += gradientOut[j] & 15;
				if (gradientError[j] > 16) {
					gradientOut[j] += 16;
					gradientError[j] -= 16;
				}
				if (gradientOut[j] > 255) {
					gradientOut[j] = 255;
				}
			}
			g.setColor(gradientOut[2], gradientOut[1], gradientOut[0]);
			g.drawLine(0, i + y, w - 1, i + y);
		}
	}

	/**
	 * State -1 sets phase to 1 and starts the looping music only when it is not already playing
	 * and flag 2 is 1.
	 */
	private void setState(int kind) {
		if (kind == -1)
			phase = 1;
		if (kind == -1 && !effects[0].playing && flagValues[2] == 1)
			effects[0].play();
		frameCount = 0;
		lastKey = kind;

	}

	private void loadMedia(int kind) {
		if (kind == 0) {
			ImageLoader.getFrames(1);
			imageSets[1].frameTotal = 0;
		}
		if (kind == 1) {
			for (int i = 0; i < hitboxes.length; ++i)
				ImageLoader.getFrames(hitboxes[i]);

		}
		// Volume defaults to 40; a numeric MusicVol or IntroVol app property overrides it, and a
		// missing or bad one keeps 40.
		if (kind == 5) {
			effects[0].loadTrack(musicFiles[0]);
			effects[0].looping = true;
			effects[0].setVolume(40);
			String s = null;
			try {
				s = (((MIDlet) GameMidlet.midlet)
					.getAppProperty("MusicVol")).toLowerCase();
				effects[0].setVolume(Integer.parseInt(s));
			} catch (Exception expnul) {
			}
			effects[2].loadTrack(musicFiles[2]);
			effects[3].loadTrack(musicFiles[3]);
		}
		if (kind == 4) {
			effects[1].loadTrack(musicFiles[1]);
			effects[1].setVolume(40);
			String s = null;
			try {
				s = (((MIDlet) GameMidlet.midlet)
					.getAppProperty("IntroVol")).toLowerCase();
				effects[1].setVolume(Integer.parseInt(s));
			} catch (Exception expnul) {
			}
		}
		if (kind == 6) {
			GameCanvas.sprites[1] = Sprite.loadSprite("foobar");
			GameCanvas.sprites[2] = Sprite.loadSprite("font");
			// the font sheet holds 16 glyphs per line, as many lines as the glyphs need
			String glyphs = "0123456789abcdefghijklmnopqrstuvwxyz-+.:!?TC%@\"#'(),* =P>\u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017a\u017c\u00e0\u00e2\u00e7\u00e9\u00e8\u00ea\u00eb\u00ee\u00ef\u00f4\u00fb\u00f9\u00fc\u00ff\u00e1\u00f6\u00ed\u00fa\u00f1\u00df\u00e4\u00bf";
			// rows is the glyph count divided by 16, rounded up. Glyph height is the sheet height
			// over 16, and glyph width is the sheet width over rows.
			int rows = glyphs.length() / 16 + (glyphs.length() % 16 == 0 ? 0 : 1);
			charHeight = GameCanvas.sprites[2].getHeight() / 16;
			charWidth = GameCanvas.sprites[2].getWidth() / rows;
			int[][] frames_to_rect = new int[GameCanvas.sprites[2].getWidth()
				/ charWidth * GameCanvas.sprites[2].getHeight() / charHeight][4];
			int k = 0;
			// Frames run down each column before moving right, so frame k is at column k /
			// (height/charHeight).
			for (int i = 0; i < sprites[2].getWidth(); i += charWidth) {
				for (int j = 0; j < sprites[2].getHeight(); j += charHeight) {
					frames_to_rect[k][0] = i;
					frames_to_rect[k][1] = j;
					frames_to_rect[k][2] = charWidth;
					frames_to_rect[k][3] = charHeight;
					++k;
				}
			}
			fontData = (GameCanvas.sprites[3] = Sprite.withFrames(
				GameCanvas.sprites[2], frames_to_rect));
		}
	}

	private void changeScreen(int kind) {
		int i;
		if (kind == -2) {
			// Entering state -2 sets firstRun only when the run has not failed. This needs state
			// -1 or 6 past difficulty 1, or state 3 with alternate set; the last case also calls
			// advanceTurn.
			if (!failed && ((lastKey == -1 && difficulty2 > 1)
				|| (lastKey == 6 && difficulty2 > 1) || (lastKey == 3 && alternate))) {
				if (lastKey == 3 && alternate) {
						advanceTurn();
				}
				firstRun = true;
			}
		}
		// Sounds are stopped unless the new state is -1, and effects[1] is released unless the new
		// state is 2.
		if (kind != -1) {
			for (i = 0; i < effects.length; i++) {
				effects[i].stop();
			}
		}
		if (kind != 2) {
			effects[1].release();
		}
		activeMenu = 0;
		if (kind != -2) {
			GameCanvas.imageSets[41].unload();
		}
		if (lastKey == -2) {
			introPending = false;
		}
		// States -2, -1 and 1 each need a fixed list of image sets; framesDrawn counts how many
		// are not loaded yet.
		if (kind == -2 || kind == -1 || kind == 1) {

			if (kind == -2) {
				activeFlags = bonusIds;
			} else if (kind == -1) {
				activeFlags = frameCounts;
			}
			if (kind == 1) {
				activeFlags = buttonMap;
			}
			framesDrawn = 0;
			for (i = 0; i < activeFlags.length; ++i) {
				if (!GameCanvas.imageSets[activeFlags[i]].loaded) {
					++framesDrawn;
				}
			}
			// image sets still missing: go to the loading state first
			if (framesDrawn > 0) {
				// The state to show after loading is kept in lastDrawnY, with lastDrawnX as the
				// progress starting at 0, and lastKey becomes 8.
				lastDrawnY = kind;
				lastDrawnX = 0;
				lastKey = 8;
				debugMode = false;

				return;
			}
		}

		showScreen(kind);
	}

}
