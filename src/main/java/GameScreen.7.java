/*
 * Draws and drives the game screen, choosing what to paint and how to read keys from the screen
 * state kept in the inherited lastKey field. paintState picks one drawing routine per state and
 * adds soft-key plates and overlays on top, and updateState2 sends key presses to the handler for
 * the same state. While activeMenu is nonzero a menu sits over the screen and all input goes to
 * handleMenuInput instead. A key counts as pressed when its keyStates count passes idleState, and
 * as held when it passes the larger stepSize. Settings live in flagValues and are written out
 * through saveSettings whenever an input handler changes them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas
    implements Runnable {

    public static int defaultMode = 2;
    public static int frameTimer;
    public static final int[] bounceTable;
    public int[] itemOrder = {3, 4, 6, 16, 15, 22, 12, 17, 10, 13, 9, 19, 11, 14, 18};
    public int[] iconOrder = {16, 7, 42, 25, 21, 18, 6, 1};
    public static final String[] labels;
    /**
     * Starts on the first language's strings; handleMenuInput swaps in another row of textTable
     * when a language is picked.
     */
    public String[] texts = textTable[0];
    public static final String[][] textTable;
    public static final String[][] resourcePaths;
    public static final int[] blockSpeeds;
    public static int entityCount;
    public static final int[] stageFlags;
    public static final int[] creditLines;
    public int[] counters = new int[10];
    public static final char[][] charTable;
    public static final int[] damageTable;
    public static final int[] angleOffsets;
    public int[] actorKind;
    public int[] actorPhase;
    public int[] actorTimer;
    public int[] actorTarget;
    public int[] actorLimitX;
    public int[] actorNext;
    public int[] actorPrev;
    public int[] effectX;
    public int[] effectY;
    public int[] entityHeights;
    public int[] actorX;
    public int[] actorY;
    public int[] actorVelX;
    /**
     * Persisted settings and progress: index 18 holds the language index, index 0 gates leaving
     * state 2, and several options use a pair in which index n enables the option (when >= 0) and
     * n+1 is a flag cleared on first use.
     */
    public int[] flagValues;
    public int[] colX;
    public int difficulty2;
    public int score;
    public int playerLives;
    public int perfectFlag;
    public int filledLives;
    public int maxLives;
    public int bonusScore;
    public int activeMenu;
    public int dialogIndex;
    public int cursorX;
    public int baseYPos;
    public int clipHeight;
    public int fillLevel;
    public int cellY;
    public int menuId;
    public int multiplier;
    public int animLength;
    public int bonusX;
    public int bonusY;
    public int cameraY3;
    public int difficulty;
    public int charRow;
    public int brightness;
    public int languageIndex;
    public long blinkUntil;
    public boolean isPaused;
    public boolean alternate;
    public boolean firstRun;
    public boolean dirty;
    public boolean canRetire;
    public static boolean debugMode;
    public boolean failed;
    public int backgroundColor;
    public boolean isHeld;
    public int[] activeFlags;
    public int lastDrawnX;
    public Image backBuffer;
    /**
     * Text-entry buffer for state 5; typeChar only appends while it is shorter than languageIndex,
     * so languageIndex is its length cap.
     */
    public String titleText;
    public String messageText;
    public String scoreText;
    /**
     * Collects '*' and '#' presses on the main screen; it is only emptied after one of the
     * sequences checked in handleMainInput matches.
     */
    public String cheatBuffer;
    public SoundEffect[] effects = new SoundEffect[4];
    public int charHeight = 8;
    public int charWidth = 8;
    /**
     * Row 0 is the scroll state for dialogLines (offset, limit, step, height), and row 2 holds the
     * number of menuIcons lines in index 1.
     */
    public int[][] collisionRects = new int[3][4];
    public String[] dialogLines = new String[100];
    public String[] menuIcons = new String[5];
    private static final int[] colorPalette;

    /**
     * Tiles frame 0 of imageSets[41] across the top, stepping by its own frame width, then layers
     * sprites and the board. The order matters because later draws cover earlier ones.
     */
    private void paintBackdrop(Graphics g) {
        int bonusHidden;
        for (int i = 0; i < GameCanvas.screenWidth; i += imageSets[41].getFrameWidth(0)) imageSets[41].drawFrame(g, i, 0, 20, 0, 0);
        drawSprites(g, 1);
        drawBoard(g);
        // The marker is drawn at the actor picked by cursorX, raised by that actor's actorVelX
        // value.
        imageSets[36].drawFrame(g, actorX[cursorX], actorY[cursorX] - actorVelX[cursorX], 3, 0, 0);
        drawSprites(g, 0);
        imageSets[20].drawFrame(g, GameCanvas.screenWidth / 2, 0, 17, 0, 0);
        imageSets[20].drawFrame(g, 0, GameCanvas.screenHeight, 36, 0, 1);
        if (activeMenu == 0 && !debugMode) drawSoftKeys(g, 0, 1);
        // The extra corner plate appears only while bonusScore is nonzero.
        if (bonusScore == 0) bonusHidden = 1;
        else bonusHidden = 0;
        if (bonusHidden == 0) {
            imageSets[8].drawFrame(g, GameCanvas.screenWidth, GameCanvas.screenHeight, 40, 0, 1);
        }
        drawSprites(g, -1);
        if (activeMenu != 0) drawUnitStatus(g);
    }

    private void paintState(Graphics g) {
        // lastKey works as the screen-state id here, so each case paints one whole screen.
        switch (super.lastKey) {
            case -3:
                // Uses a fixed colour when imageSets[1] has no frames, otherwise backgroundColor.
                g.setColor(imageSets[1].frameTotal == 0 ? 16777215 : backgroundColor);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                imageSets[1].drawFrame(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3, 0, imageSets[1].frameTotal);
                // Places the dialog text so that its height (collisionRects[0][3]) ends 9 pixels
                // above the bottom edge.
                drawWrappedText(g, GameCanvas.screenWidth / 2, ((GameCanvas.screenHeight - 2) - collisionRects[0][3]) - 7, GameCanvas.screenHeight, 17, dialogLines, collisionRects[0], false);
                break;
            case 3:
                render(g);
                if ((activeMenu == 0 || menuId != 19) && !alternate) {
                    // Falls back to a 140x80 panel centred on screen when the panel image is the
                    // shared blank image.
                    if (imageSets[39].getFrame(0) != GameMidlet.blankImage) imageSets[39].drawFrame(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3, 0, 0);
                    else drawPanel(g, (GameCanvas.screenWidth - 140) / 2, (GameCanvas.screenHeight - 80) / 2, 140, 80);
                    int totalHeight = 0;
                    // Adds up the heights of the menuIcons lines so the block can be centred; for
                    // example three 12-pixel lines give 36, which on a 208-pixel screen puts the
                    // text at y = 86.
                    for (int i = 0; i < collisionRects[2][1]; i++) {
                        totalHeight += measureHeight(menuIcons[i]);
                    }
                    drawWrappedText(g, GameCanvas.screenWidth / 2, (GameCanvas.screenHeight - totalHeight) / 2, 80, 3, menuIcons, collisionRects[2], false);
                }
                // Soft keys appear only once frameCount passes difficulty, the same delay that
                // gates confirming on this screen in updateState2 and handleMenuInput.
                if (super.frameCount <= difficulty || debugMode) break;
                drawSoftKeys(g, alternate ? 2 : 3, -1);
                break;
            case 1:
                if (sprites[1].image != GameMidlet.blankImage) sprites[1].drawSprite(g, 0, 0, 20, 0);
                drawScreenEdges(g);
                drawWorld(g);
                if (!debugMode) drawSoftKeys(g, -1, 1);
                break;
            case 2:
                imageSets[43].drawFrame(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, 33, 0, 0);
                drawSprites(g, 0);
                if (super.frameCount > 180) {
                    // wavy strips of the back buffer below the water line
                    for (int i = 0; i < GameCanvas.screenWidth; i += 4) {
                        // The sine term is multiplied by 5 and shifted right by 12 before being
                        // added to fillLevel, so each 4-pixel strip wobbles with its x position
                        // and the frame count. Negative heights are clamped because a clip height
                        // cannot be negative.
                        int stripHeight = (fillLevel + ((sin(i + (super.frameCount * 3)) * 5) >> 12));
                        if (stripHeight < 0) stripHeight = 0;
                        // Each strip clips a full redraw of backBuffer, starting 7 pixels below
                        // frameTimer.
                        g.setClip(i, frameTimer + 7, 4, stripHeight);
                        g.drawImage(backBuffer, 0, 0, 20);
                    }
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                // Shows the continue key under the same condition that updateState2 checks for
                // state 2. For example, with screenHeight 208 and frameTimer 40, flagValues[0] ==
                // 1 needs fillLevel >= 156.
                if (((flagValues[0] > 1) || ((flagValues[0] == 1) && (fillLevel >= ((GameCanvas.screenHeight - frameTimer - 7) - 5)))) && !debugMode) drawSoftKeys(g, 2, -1);
                break;
            case 7:
                {
                    g.drawImage(backBuffer, 0, 0, 20);
                    if (!debugMode) drawSoftKeys(g, 0, -1);
                    break;
                }
            case 8:
                {
                    final int left = 2;
                    final int top = 2;
                    imageSets[44].drawFrame(g, left, top, 20, 0, 0);
                    final int barHeight = imageSets[44].getFrameHeight(0);
                    // Fixed-point share of the bar: with barHeight 40, lastDrawnX 5 and 10
                    // activeFlags, (40*5<<8)/10 = 5120, and >>8 gives 20, half the bar.
                    final int fillHeight = ((barHeight * lastDrawnX << 8) / activeFlags.length) >> 8;
                    // Clips to the lower fillHeight rows so the second frame fills the bar from
                    // the bottom up.
                    g.setClip(left, top + (barHeight - fillHeight), GameCanvas.screenWidth, fillHeight);
                    imageSets[44].drawFrame(g, left, top, 20, 0, 1);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    break;
                }
            case 5:
                {
                    if (sprites[1].image != GameMidlet.blankImage) sprites[1].drawSprite(g, 0, 0, 20, 0);
                    drawSprites(g, 1);
                    drawSprites(g, 0);
                    drawSprites(g, -1);
                    String text;
                    // Shows the prompt string only when nothing has been typed and no character is
                    // pending.
                    if (titleText.length() == 0 && !isPaused) text = texts[47];
                    else text = titleText;
                    final int textWidth = text.length() * charWidth;
                    // Centres the text by character count; six 8-pixel characters on a 176-pixel
                    // screen start at x = 64.
                    final int textX = (GameCanvas.screenWidth - textWidth) / 2;
                    drawText(g, text, textX, 2, 20);
                    final int textEnd = textX + textWidth;
                    if (!isHeld) if (!isPaused) {
                        // blinking cursor
                        g.setColor(16711935);
                        // Blinks every 10 frames. The else belongs to the length test, so there is
                        // a tall bar while there is room to type and a small dot once the buffer
                        // reaches languageIndex.
                        if (((super.frameCount / 10) % 2) == 0) if (titleText.length() < languageIndex) g.fillRect(textEnd + 1, 2, 2, charHeight);
                        else g.fillRect(textEnd + 1 + 1, (2 + charHeight) - 3, 2, 2);
                    } else {
                        // highlighted character still being chosen
                        final char pending = charTable[charRow][brightness];
                        g.setColor(16711935);
                        g.fillRect(textEnd + 1, 1, charWidth + 2, charHeight + 2);
                        g.setColor(0);
                        drawText(g, "" + pending, textEnd + 1 + 1, 2, 20);
                    }
                    if (!isHeld && !debugMode) drawSoftKeys(g, -1, 1);
                    break;
                }
            case 6:
                {
                    // Draws backBuffer up to clipHeight, then redraws the 32 rows just above that
                    // edge one by one, each shifted by its damageTable entry. This needs at least
                    // 32 entries in damageTable.
                    g.setClip(0, 0, GameCanvas.screenWidth, clipHeight);
                    g.drawImage(backBuffer, 0, 0, 0);
                    for (int i = 0; i < 32; i++) {
                        g.setClip(0, ((clipHeight + i) - 32), GameCanvas.screenWidth, 1);
                        g.drawImage(backBuffer, 0, (i + damageTable[i]) - 48, 0);
                    }
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    break;
                }
            case 4:
                g.setColor(4766180);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Uses the plain frame when imageSets[43] has no image; otherwise draws the scene
                // plus a second frame at bonusX, bonusY.
                if (imageSets[43].getFrame(0) == GameMidlet.blankImage) imageSets[41].drawFrame(g, 0, 0, 20, 0, 0);
                else {
                    imageSets[43].drawFrame(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, 33, 0, 0);
                    imageSets[43].drawFrame(g, bonusX, bonusY, 33, 0, 1);
                }
                if (!debugMode) drawSoftKeys(g, -1, 1);
                break;
            case 9:
                g.setColor(4766180);
                drawGradient(g, GameCanvas.screenWidth, 0, GameCanvas.screenHeight, 12648447, 16744703);
                break;
        }
        if (super.lastKey != 3) {
            if (dialogIndex != 0) drawAimer(g);
            if (activeMenu != 0) drawUnitStatus(g);
        }
        // Corner overlay frame 2 of imageSets[42] is skipped on the listed states, on state 8,
        // while menu 19 is open, and on state 2 until its gate passes.
        if (super.lastKey != 8 && ((activeMenu == 0) || menuId != 19)) {
            if ((super.lastKey != 3 || !debugMode) && super.lastKey != -3 && super.lastKey != 6 && super.lastKey != 1 && super.lastKey != 4 && super.lastKey != 5 && super.lastKey != 9) {
                if (super.lastKey == 2 && flagValues[0] == 1) return;
                imageSets[42].drawFrame(g, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 1, 40, 0, 2);
            }
        }
    }

    /**
     * A negative frame index skips that side.
     */
    private void drawSoftKeys(Graphics g, int leftFrame, int rightFrame) {
        if (leftFrame >= 0) {
            // In state -2 the backing plates are drawn only while menu 16 or 17 is open; in every
            // other state they are always drawn.
            if (super.lastKey != -2 || activeMenu != 0 && (activeMenu == 0 || menuId == 16 || menuId == 17)) {
                imageSets[8].drawFrame(g, 0, GameCanvas.screenHeight, 36, 0, 0);
            }
            imageSets[7].drawFrame(g, 2, GameCanvas.screenHeight - 3, 36, 0, leftFrame);
        }
        if (rightFrame >= 0) {
            if (super.lastKey != -2 || activeMenu != 0 && (activeMenu == 0 || menuId == 16 || menuId == 17)) {
                imageSets[8].drawFrame(g, GameCanvas.screenWidth, GameCanvas.screenHeight, 40, 0, 1);
            }
            imageSets[7].drawFrame(g, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 3, 40, 0, rightFrame);
        }
    }

    /**
     * Mode 0 adds amount as given. Mode 1 scales it by ten times the level, so amount 3 at
     * difficulty2 4 adds 120. Other modes only clamp and reformat.
     */
    private void addScore(int mode, int amount) {
        switch (mode) {
            case 0:
                score += amount;
                break;
            case 1:
                score += (((amount * 10) * (difficulty2)));
                break;
        }
        if (score < 0) score = 0;
        // The clamp keeps the text at five digits, so the padding below always gives width 5; 42
        // becomes "00042".
        if (score > 99999) score = 99999;
        scoreText = Integer.toString(score);
        // pad to five digits
        if (score < 10) scoreText = "0000" + scoreText;
        else if (score < 100) scoreText = "000" + scoreText;
        else if (score < 1000) scoreText = "00" + scoreText;
        else if (score < 10000) scoreText = "0" + scoreText;
        // Marks the score text as changed.
        dirty = true;
    }

    /**
     * Level 1 is a fresh game with score 0 and three lives. Any other level keeps the current
     * score and lives, which advanceTurn has already updated.
     */
    private void startLevel2(int level) {
        cellY = 0;
        difficulty2 = level;
        if (level == 1) {
            firstRun = false;
            score = 0;
            filledLives = 3;
            maxLives = filledLives;
        }
        this.changeScreen(-1);
    }

    private void fireEffect() {
        // Plays effects[0] only in state -1 or 3, only when it is not already playing, and only
        // while setting flagValues[2] is 1.
        if (super.lastKey != -1 && super.lastKey != 3 || effects[0].playing || flagValues[2] != 1) return;
        effects[0].play();
    }

    private void resetEnemy() {
        // Restarts the actor slot indexed by activeMenu at phase 1; handleMenuInput only accepts a
        // confirm when this slot is back at phase 0 with its timer past animLength.
        actorTimer[activeMenu] = 0;
        actorPhase[activeMenu] = 1;
        fireEffect();
    }

    private void advanceTurn() {
        // Copies playerLives into score, adds perfectFlag to the lives, and raises maxLives to
        // match. It must run before startLevel2(difficulty2) so the next level is the incremented
        // one.
        score = playerLives;
        filledLives = (filledLives + perfectFlag);
        if (filledLives > maxLives) maxLives = filledLives;
        difficulty2++;
    }

    private void handleMenuInput() {
        // Scrolls the dialog back by one step, clamping at 0; offset 10 with step 16 goes to 0.
        if (super.keyStates[0] > super.idleState) if ((collisionRects[0][0] - collisionRects[0][2]) < 0) collisionRects[0][0] = 0;
        else collisionRects[0][0] -= collisionRects[0][2];
        // Moves forward only while the new offset stays under the limit; with limit 40 and step 16
        // the offset goes 0, 16, 32 and then stops.
        if (super.keyStates[1] > super.idleState) if ((collisionRects[0][0] + collisionRects[0][2]) < collisionRects[0][1]) collisionRects[0][0] += collisionRects[0][2];
        if (menuId == 18) {
            // language selection with the number keys
            int language = -1;
            // Number keys map to language 0 to 9 and a later key overrides an earlier one; the
            // range check below is what rejects indexes past the end of labels.
            if (super.keyStates[9] > super.idleState && labels.length >= 0) language = 0;
            if (super.keyStates[10] > super.idleState && labels.length >= 1) language = 1;
            if (super.keyStates[11] > super.idleState && labels.length >= 2) language = 2;
            if (super.keyStates[12] > super.idleState && labels.length >= 3) language = 3;
            if (super.keyStates[13] > super.idleState && labels.length >= 4) language = 4;
            if (super.keyStates[14] > super.idleState && labels.length >= 5) language = 5;
            if (super.keyStates[15] > super.idleState && labels.length >= 6) language = 6;
            if (super.keyStates[16] > super.idleState && labels.length >= 7) language = 7;
            if (super.keyStates[17] > super.idleState && labels.length >= 8) language = 8;
            if (super.keyStates[18] > super.idleState && labels.length >= 9) language = 9;
            if (language >= 0 && language <= labels.length - 1) {
                flagValues[18] = language;
                texts = textTable[language];
                this.saveSettings();
                int state;
                // In state 9 the state is set to -4 before resetEnemy, so the fireEffect inside it
                // plays no sound. The dialog is cleared and the splash shown instead of leaving
                // through changeScreen.
                if ((state = super.lastKey) == 9) {
                    super.lastKey = -4;
                    this.resetEnemy();
                    activeMenu = 0;
                    layoutText("", GameCanvas.screenWidth, dialogLines, collisionRects[0]);
                    this.showSplash();
                } else this.changeScreen(-2);
            }
        }
        // Confirm takes effect only after the menu's actor has finished its animation. Together
        // with keyStates[5] it exits from menu 16, restarts the current level from menu 17, or
        // leaves from menu 19.
        if (super.keyStates[4] > super.idleState && actorPhase[activeMenu] == 0 && actorTimer[activeMenu] > animLength) {
            if (menuId == 16 && super.keyStates[5] > super.idleState) {
                this.exitGame();
            } else if (menuId == 17 && super.keyStates[5] > super.idleState) {
                this.startLevel2(difficulty2);
            } else if (menuId == 19 && super.keyStates[5] > super.idleState) {
                this.changeScreen(-2);
            } else if (menuId != 18 || super.keyStates[5] <= super.idleState) {
                if (menuId == 19 && super.keyStates[14] > super.idleState) {
                    if (alternate) this.showStats();
                    else this.resetEnemy();
                } else if (multiplier >= 0) {
                    this.showMenu(difficulty2 % 2 == 0 ? 0 : 1, multiplier);
                    multiplier = -1;
                } else if (super.lastKey == 4) {
                    this.changeScreen(-2);
                } else if (super.lastKey != 9) if (super.lastKey == 3) {
                    // On the results screen confirm advances a level only when alternate is set,
                    // the delay has passed, and no menu is pending; in other states the menu is
                    // closed.
                    if (alternate) if (super.frameCount > difficulty) if (multiplier < 0) {
                        this.advanceTurn();
                        this.startLevel2(difficulty2);
                    }
                } else this.resetEnemy();
            }
        }
        // The second soft key closes menu 16, starts over from level 1 in menu 17, and in other
        // cases backs out or opens the in-game menu.
        if (super.keyStates[6] > super.idleState) {
            if (menuId == 16) this.resetEnemy();
            else if (menuId == 17) this.startLevel2(1);
            else if (menuId == 19) if (super.lastKey == 3) {
                this.fireEffect();
                if (alternate) this.showStats();
                else this.resetEnemy();
            } else this.resetEnemy();
            else if (super.lastKey == 4) this.changeScreen(-2);
            else {
                this.openMenu();
            }
        }
    }

    private void handleMainInput() {
        if (activeMenu != 0) {
            this.handleMenuInput();
            return;
        }
        // Starting a game asks through menu 17 first when firstRun is set; otherwise it goes
        // straight to level 1.
        if (super.keyStates[4] > super.idleState) if (firstRun) this.showMenu(1, 17);
        else this.startLevel2(1);
        if (super.keyStates[6] > super.idleState) this.showMenu(1, 16);
        if (super.keyStates[10] > super.idleState) {
            // Reads the version attribute from the application descriptor, leaving it empty if
            // that fails, and passes the template and version to replaceChar to build aboutText.
            final String template = new String(texts[1]);
            String version = "";
            try {
                final MIDlet midlet = (MIDlet)GameMidlet.midlet;
                version = midlet.getAppProperty("MIDlet-Version");
            } catch (Exception e) {
                version = "";
            }
            String aboutText = this.replaceChar(9527, template, version);
            // English shows only the about text; other languages put several help strings in front
            // of it.
            if (labels[flagValues[18]].equals("english")) this.showMessage(aboutText);

            else this.showMessage(texts[19] + "\n\n" + texts[21] + "\n\n" + texts[22] + "\n\n" + texts[23] + "\n\n" + texts[29] + "\n\n" + aboutText);
        }
        // Each option first checks that it is available (its flag >= 0), then clears its paired
        // flag one index up, which saves only on an actual change.
        if (super.keyStates[11] > super.idleState) if (flagValues[14] >= 0) {
            this.clearFlag(15);
            this.changeScreen(4);
        }
        if (super.keyStates[13] > super.idleState) if (flagValues[6] >= 0) {
            this.clearFlag(7);
            this.changeScreen(1);
        }
        if (super.keyStates[17] > super.idleState) this.showMenu(0, 18);
        if (super.keyStates[16] > super.idleState) if (flagValues[10] >= 0) {
            this.clearFlag(11);
            this.changeScreen(5);
        }
        if (super.keyStates[15] > super.idleState) if (flagValues[8] >= 0) {
            this.clearFlag(9);
            // Toggles setting 8 between 0 and 1 and saves it; menu 15 is shown only when it is
            // switched on.
            flagValues[8] = (flagValues[8] + 1) % 2;
            this.saveSettings();
            if (flagValues[8] == 1) this.showMenu(1, 15);
        }
        if (super.keyStates[12] > super.idleState) if (flagValues[12] >= 0) {
            this.clearFlag(13);
            failed = true;
            this.startLevel2(1);
        }
        // key sequences typed with * and #
        final int previousLength = cheatBuffer.length();
        if (super.keyStates[8] > super.idleState) cheatBuffer = cheatBuffer + '#';
        if (super.keyStates[7] > super.idleState) cheatBuffer = cheatBuffer + '*';
        if (cheatBuffer.length() > previousLength) {
            // The first match of "*##*" shows a message and sets canRetire; a later match unlocks
            // bonuses 0 to 9 and leaves the screen.
            if (cheatBuffer.indexOf("*##*") >= 0) {
                flagValues[17] = resourcePaths[1].length;
                if (!canRetire) this.showMessage("holy ketchup!");
                if (canRetire) {
                    for (int i = 0; i < 10; i++) {
                        this.unlockBonus(i);
                    }
                    multiplier = -1;
                    this.changeScreen(-2);
                }
                canRetire = true;
                cheatBuffer = "";
            }
            if (flagValues[4] <= 0) return;
            // Only when flagValues[4] is positive, three of one symbol shows a code: the hash of
            // its decimal string written in base 24.
            if (cheatBuffer.indexOf("***") >= 0 || cheatBuffer.indexOf("###") >= 0) {
                this.showMessage("magic key:\n" + Integer.toString(Integer.toString(flagValues[4]).hashCode(), 24));
                cheatBuffer = "";
            }
        }
    }

    private void clearFlag(int index) {
        // Saves only when the flag actually goes from 1 to 0, so repeated calls cost nothing.
        if (flagValues[index] == 1) {
            flagValues[index] = 0;
            this.saveSettings();
        }
    }

    private void updateState2() {
        // State 8 (the progress bar screen) ignores all input.
        if (super.lastKey == 8) {
            return;
        }
        if (activeMenu != 0) {
            this.handleMenuInput();
            return;
        }
        switch (super.lastKey) {
            case 1:
                // Scrolls only while a key is held past stepSize, then clamps cameraY3 at -2 or
                // below; -5 plus 10 becomes -2.
                if (super.keyStates[0] > super.stepSize) cameraY3 += 10;
                if (super.keyStates[1] > super.stepSize) cameraY3 -= 10;
                if (super.keyStates[6] > super.idleState) this.changeScreen(-2);
                if (this.cameraY3 > -2) {
                    this.cameraY3 = -2;
                }
                break;
            case 2:
                if (flagValues[0] > 1 || (flagValues[0] == 1) && (fillLevel >= (GameCanvas.screenHeight - frameTimer) - 7 - 5)) {
                    if (super.keyStates[4] > super.idleState) this.changeScreen(-2);
                }
                if (super.keyStates[6] > super.idleState) this.openMenu();
                break;
            case 3:
                // Retry restarts at level 1 when no lives are left; otherwise it replays the
                // current level. It only works when alternate is off and the delay has passed.
                if (super.keyStates[4] > super.idleState) if (!alternate) if (super.frameCount > difficulty) this.startLevel2(filledLives == 0 ? 1 : difficulty2);
                if (super.keyStates[6] > super.idleState) this.openMenu();
                break;
            case 4:
                break;
            case 9:
                break;
            case 5:
                {
                    if (super.keyStates[6] > super.idleState) this.changeScreen(-2);
                    if (this.isHeld) break;
                    if (super.keyStates[4] > super.idleState && super.keyStates[14] <= super.idleState) {
                        // Spawns at the bottom centre in coordinates shifted left by 8; a
                        // 176-pixel screen gives x = 88<<8 = 22528.
                        final int spawned = spawnEnemy(-2, (GameCanvas.screenWidth / 2) << 8, GameCanvas.screenHeight << 8, colorPalette[randomBelow(colorPalette.length)]);
                        actorPhase[spawned] = -1;
                    }
                    // multi-tap text entry: repeated presses of one key cycle through its characters
                    boolean rowPressed = false;
                    final int previousRow = charRow;
                    // '*' or '#' first cancels a pending character; with none pending it deletes
                    // the last typed one and restarts the 700 ms window.
                    if (super.keyStates[7] > super.idleState || super.keyStates[8] > super.idleState) if (isPaused) {
                        isPaused = false;
                    } else if (titleText.length() > 0) {
                        titleText = titleText.substring(0, titleText.length() - 1);
                        blinkUntil = System.currentTimeMillis() + 700;
                        isPaused = false;
                    }
                    // Holding past stepSize after the window has ended clears the whole buffer.
                    if (super.keyStates[7] > super.stepSize || super.keyStates[8] > super.stepSize) if (this.isDeadlinePassed()) {
                        titleText = "";
                    }
                    if (super.keyStates[9] > super.idleState) messageText = new String(titleText);
                    if (super.keyStates[10] > super.idleState) {
                        charRow = 1;
                        rowPressed = true;
                    }
                    if (super.keyStates[11] > super.idleState) {
                        charRow = 2;
                        rowPressed = true;
                    }
                    if (super.keyStates[12] > super.idleState) {
                        charRow = 3;
                        rowPressed = true;
                    }
                    if (super.keyStates[13] > super.idleState) {
                        charRow = 4;
                        rowPressed = true;
                    }
                    if (super.keyStates[14] > super.idleState) {
                        charRow = 5;
                        rowPressed = true;
                    }
                    if (super.keyStates[15] > super.idleState) {
                        charRow = 6;
                        rowPressed = true;
                    }
                    if (super.keyStates[16] > super.idleState) {
                        charRow = 7;
                        rowPressed = true;
                    }
                    if (super.keyStates[17] > super.idleState) {
                        charRow = 8;
                        rowPressed = true;
                    }
                    if (super.keyStates[18] > super.idleState) {
                        charRow = 9;
                        rowPressed = true;
                    }
                    if (rowPressed) {
                        // A press after the window ends starts a new pending character at index 0.
                        // At the cap, the last character is dropped first so the new one has a
                        // slot.
                        if (this.isDeadlinePassed()) {
                            if (titleText.length() == languageIndex) titleText = titleText.substring(0, titleText.length() - 1);
                            brightness = 0;
                            blinkUntil = System.currentTimeMillis() + 700;
                            isPaused = true;
                            return;
                        }
                        // Switching keys commits the previous key's pending character, but only
                        // while a slot is left for the new one (length < languageIndex - 1).
                        if (previousRow != charRow) {
                            if (titleText.length() < languageIndex - 1) this.typeChar(charTable[previousRow][brightness]);
                            brightness = 0;
                        } else brightness = (brightness + 1) % charTable[charRow].length;
                        blinkUntil = System.currentTimeMillis() + 700;
                        isPaused = true;
                        return;
                    }
                    break;
                }
            case 6:
                // Setting clipHeight to the full height makes the state-6 paint show the whole
                // image at once.
                if (super.keyStates[4] > super.idleState) clipHeight = GameCanvas.screenHeight;
                if (super.keyStates[6] > super.idleState) {
                    clipHeight = GameCanvas.screenHeight;
                    this.openMenu();
                }
                break;
            case 7:
                // Pages forward through resourcePaths[3] and leaves after the last page;
                // keyStates[3] pages back but stops at 0.
                if (super.keyStates[4] > super.idleState || super.keyStates[2] > super.idleState) if (cellY < resourcePaths[3].length - 1) {
                    cellY++;
                    this.changeScreen(7);
                } else this.changeScreen(-2);
                if (super.keyStates[3] > super.idleState) if (cellY > 0) {
                    cellY--;
                    this.changeScreen(7);
                }
                break;
        }
    }

    private void typeChar(char letter) {
        // Beyond the cap the letter is not added, but it still spawns and still ends the pending
        // state.
        if (titleText.length() < languageIndex) titleText = titleText + letter;
        isPaused = false;
        // This word sets isHeld, which blocks further entry and hides the cursor. It unlinks
        // actors of kind 7 or 1 and shows scroll text instead of spawning a letter.
        if (titleText.equals("greets")) {
            isHeld = true;
            for (int i = 0; i < entityCount; i++) {
                if (actorKind[i] == 7 || actorKind[i] == 1) this.clearNodeLinks(i);
            }
            this.resetPlayer();
            this.showScrollText("zeta orin mavu telk");
            return;
        }
        // The start x depends on frame parity: an even frameCount gives -10, and an odd one gives
        // -20, because Java's remainder keeps the sign of -frameCount.
        this.spawnLetter(letter, (-super.frameCount % 2) * 10 - 10, baseYPos, this.randomBelow(2), colX[5], (GameCanvas.screenWidth / 2) - 20);
    }
}
