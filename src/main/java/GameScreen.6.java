import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int gameMode = 2;
    public static final int[][] mapLayouts;
    public static final int[] bounceTable;
    public int[] bonusIds = {};
    public int[] frameCounts = {};
    public int[] buttonMap = {};
    public static final String[] texts;
    public static final int[][][] lineOffsets;
    public static final int[] blockSpeeds;
    public static int entityCount;
    public static int entityCount2;
    public EntitySprite[] entities = new EntitySprite[10];
    public int[] entityFlags = new int[10];
    public int[][] grid;
    public int[][] collisionGrid;
    public char[] messageChars = {};
    public int[] actorKind;
    public int[] actorSubtype;
    public int[] actorPhase;
    public int[] actorFrame;
    public int[] actorTimer;
    public int[] actorTarget;
    public int[] actorX;
    public int[] actorY;
    public int[] effectX;
    public int[] effectY;
    public int[] actorVelX;
    public int[] actorLimitX;
    public int[] actorDelay;
    public int[] cameraX;
    public int[] cameraY;
    public int[] attackPower;
    public int[] defense;
    public int[] entityAngles;
    public int[] entityHeights;
    public int[] entityRadii;
    public int[] entityLabels;
    public int[] nodeCodes;
    public int[] entityBadges;
    public int[] dirSin;
    public int[] alphaTable;
    public int[] colX;
    public int score;
    public int filledLives;
    public int maxLives;
    public int activeMenu;
    public int dialogIndex;
    public int aimAngle;
    public int flashCount;
    public int cursorX;
    public int minX;
    public int endX;
    public int phase;
    public int goodIconFrame;
    public int badIconFrame;
    public int gravity;
    public int animTick;
    public int cursorY2;
    public int alertTimer;
    public int continuesLeft;
    public int bonusScore;
    public int panelTop;
    public int boxContentWidth;
    public int animLength;
    public boolean paused;
    public static boolean debugMode;
    public Image backBuffer;
    public Graphics canvasGraphics;
    public String scoreText;           // score digits shown in the HUD
    public SpriteSheet fontData;       // bitmap font glyphs
    public int charWidth = 8;
    // Paging state per text box: [firstLine, endLine, linesShown]
    public int[][] collisionRects = new int[3][4];
    public String[] dialogLines = new String[100];

    /**
     * Renders a paged text box with scroll arrows.
     */
    private void drawWrappedText(Graphics graphics, int centerX, int startY, int maxWidth, int lineHeight, String[] lines, int[] rect, boolean drawArrows) {
        int currentY = startY + 7;
        int totalOffset = 0;
        int side = maxWidth - 14;
        int i = rect[0];
        while (i < rect[1]) {
            if (currentY + totalOffset >= 0 && currentY <= screenHeight) {
                drawText(graphics, lines[i], centerX, currentY + totalOffset, lineHeight);
            }
            totalOffset += measureHeight(lines[i]);
            i++;
            // Stop before a line that would overflow the box
            if (lines[i] != null && i < rect[1] - 1 && totalOffset + measureHeight(lines[i]) > side) {
                break;
            }
        }
        rect[2] = i - rect[0];
        if (drawArrows) {
            if (rect[0] > 0) {
                int upArrowX = screenWidth / 2;
                int upArrowY = startY - 2;
                int upArrowAnchor = 17;
                imageSets[42].drawFrame(graphics, upArrowX, upArrowY, upArrowAnchor, 0, 0);
            }
            if (rect[0] + rect[2] < rect[1]) {
                int downArrowX = screenWidth / 2;
                int downArrowY = startY + maxWidth + 3;
                int downArrowAnchor = 33;
                imageSets[42].drawFrame(graphics, downArrowX, downArrowY, downArrowAnchor, 0, 1);
            }
            if ((activeMenu == 0 || activeMenu != 0 && bonusScore != 16
                    && bonusScore != 17 && bonusScore != 19
                    && bonusScore != 18) && super.lastKey != 9 && rect[0] + rect[2] >= rect[1]) {
                int arrowX = screenWidth / 2;
                int arrowY = startY + maxWidth + 3;
                int arrowAnchor = 33;
                imageSets[42].drawFrame(graphics, arrowX, arrowY, arrowAnchor, 0, 3);
            }
        }
    }

    /**
     * Renders a single line of text from font glyphs and tile images.
     */
    private int drawText(Graphics graphics, String text, int x, int y, int blockBits) {
        int textWidth = measureText(text);
        int textHeight = measureHeight(text);
        int drawY = y + (textHeight >> 1);
        if ((blockBits & Graphics.VCENTER) != 0) {
            drawY -= textHeight >> 1;
        } else if ((blockBits & Graphics.BOTTOM) != 0) {
            drawY -= textHeight;
        }
        int drawX;
        if ((blockBits & Graphics.HCENTER) != 0) {
            drawX = x - (textWidth >> 1);
        } else if ((blockBits & Graphics.RIGHT) != 0) {
            drawX = x - textWidth;
        } else {
            drawX = x;
        }
        for (int i = 0; i < text.length(); i++) {
            char currentChar = text.charAt(i);
            int charIndex;
            if ((charIndex = "".indexOf(currentChar)) != -1) {
                // Draw the font frame only when the line is vertically on screen.
                if (drawY >= -textHeight && drawY <= screenHeight) {
                    fontData.drawSprite(graphics, drawX, drawY, Graphics.VCENTER | Graphics.LEFT, charIndex);
                }
                drawX += charWidth;
            } else {
                Image tileImage = getTileImage(currentChar);
                graphics.drawImage(tileImage, drawX, drawY, Graphics.VCENTER | Graphics.LEFT);
                drawX += tileImage.getWidth();
            }
        }
        return textHeight;
    }

    /**
     * Draws a rounded panel with background and border.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0xEEEEEE);
        graphics.fillRoundRect(x, y, width, height, 15, 15);
        graphics.setColor(0x000000);
        graphics.drawRoundRect(x, y, width, height, 15, 15);
    }

    private void drawUnitStatus(Graphics graphics) {
        int actorIndex = activeMenu;
        boolean isPlayerSide;
        if (paused) {
            isPlayerSide = true;
        } else if (continuesLeft == 0) {
            isPlayerSide = false;
        } else if (continuesLeft == 1) {
            isPlayerSide = true;
        } else {
            isPlayerSide = false;
        }
        int panelX;
        int panelAnchor;
        if (!isPlayerSide) {
            panelX = 0;
            panelAnchor = Graphics.BOTTOM | Graphics.LEFT;
        } else {
            panelX = screenWidth;
            panelAnchor = Graphics.BOTTOM | Graphics.RIGHT;
        }
        switch (actorPhase[actorIndex]) {
            case 0:
            case 1:
                drawPanel(graphics, actorX[actorIndex] >> 8, actorY[actorIndex] >> 8, effectX[actorIndex] >> 8, effectY[actorIndex] >> 8);
                if (actorTimer[actorIndex] > animLength) {
                    if (!debugMode) {
                        drawWrappedText(graphics, screenWidth / 2, panelTop + 4, boxContentWidth - 8, 17, dialogLines, collisionRects[0], true);
                    }
                    if (continuesLeft >= 0) {
                        int faceX = screenWidth / 2;
                        int faceY = panelTop + boxContentWidth;
                        int faceAnchor = 17;
                        imageSets[5].drawFrame(graphics, faceX, faceY, faceAnchor, 0, isPlayerSide ? 1 : 0);
                    }
                }
                if (actorPhase[actorIndex] == 0 && continuesLeft >= 0) {
                    int iconFrameIdx = continuesLeft;
                    imageSets[2].drawFrame(graphics, panelX, screenHeight, panelAnchor, 0, iconFrameIdx);
                }
                break;
            case 2:
                int panelHideY;
                if ((panelHideY = actorTimer[actorIndex] * colX[3]) >= 0) {
                    int clipHeight = screenHeight - imageSets[2].getFrameHeight(continuesLeft) + panelHideY;
                    graphics.setClip(0, -36, screenWidth, clipHeight);
                    imageSets[2].drawFrame(graphics, panelX, screenHeight, panelAnchor, 0, continuesLeft);
                    for (int revealLine = 1; revealLine <= 6; revealLine++) {
                        graphics.setClip(0, -36 + clipHeight + 36 - 6 * revealLine, screenWidth, revealLine);
                        imageSets[2].drawFrame(graphics, panelX, screenHeight, panelAnchor, 0, continuesLeft);
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        if (bonusScore == 16 || bonusScore == 19) {
            drawSoftKeys(graphics, 0, 1);
        } else if (bonusScore == 17) {
            drawSoftKeys(graphics, 0, 1);
        }
    }

    private void drawAimer(Graphics graphics) {
        int actorIndex = dialogIndex;
        boolean isAiming = score > 0 || super.lastKey != -1;
        int attackerX = actorX[actorIndex];
        int attackerY = actorY[actorIndex];
        imageSets[12].drawFrame(graphics, attackerX, attackerY, Graphics.BOTTOM | Graphics.HCENTER, 0, isAiming ? 1 : 2);
        if (isAiming) {
            int trajectoryX = actorX[actorIndex] + (((GameCanvas) this).cos(aimAngle) * 8 >> 12);
            int trajectoryY = actorY[actorIndex] - (((GameCanvas) this).sin(aimAngle) * 8 >> 12);
            graphics.setColor(0xFF0000);
            graphics.drawLine(actorX[actorIndex], actorY[actorIndex], trajectoryX, trajectoryY);
            graphics.drawLine(actorX[actorIndex] + 1, actorY[actorIndex], trajectoryX + 1, trajectoryY);
        }
    }

    private void drawSprites(Graphics graphics, int layerIndex) {
        boolean clipApplied = false;
        for (int i = 0; i < entityCount; i++) {
            if (actorDelay[i] == layerIndex && actorY[i] >= 0) {
                switch (actorKind[i]) {
                    case 1:
                        if (super.lastKey == -1 || super.lastKey == 3) {
                            if (actorX[i] >= screenWidth / 2 - 10
                                    && actorX[i] <= screenWidth / 2 + 10) {
                                if (actorY[i] <= 22 && actorPhase[i] != 7) {
                                    graphics.setClip(0, 10, screenWidth, screenHeight);
                                    clipApplied = true;
                                }
                            } else if (actorY[i] <= 30 && actorPhase[i] != 7) {
                                graphics.setClip(0, 18, screenWidth, screenHeight);
                                clipApplied = true;
                            }
                        }
                        if (actorPhase[i] == 8) {
                            int targetIndex = actorTarget[i];
                            graphics.setClip(0, defense[targetIndex] + readTileAlt(cameraY[targetIndex]), screenWidth, screenHeight);
                            clipApplied = true;
                        }
                        switch (actorSubtype[i]) {
                            case 0:
                                imageSets[3].drawFrame(graphics, actorX[i], actorY[i], Graphics.BOTTOM | Graphics.HCENTER, actorVelX[i] < 0 ? 2 : 0, actorFrame[i]);
                                break;
                            case 1:
                                imageSets[4].drawFrame(graphics, actorX[i], actorY[i], Graphics.BOTTOM | Graphics.HCENTER, actorVelX[i] < 0 ? 2 : 0, actorFrame[i]);
                                break;
                            case 2:
                                imageSets[15].drawFrame(graphics, actorX[i], actorY[i], Graphics.BOTTOM | Graphics.HCENTER, actorVelX[i] < 0 ? 2 : 0, actorFrame[i]);
                                break;
                        }
                        if (clipApplied) {
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                        break;
                    case 2:
                        int trajColor = actorLimitX[i];
                        graphics.setColor(trajColor);
                        int tipX = actorX[i] >> 8;
                        int tipY = actorY[i] >> 8;
                        int origX = effectX[i] >> 8;
                        int origY = effectY[i] >> 8;
                        if (actorSubtype[i] == -1) {
                            graphics.drawLine(tipX, tipY, origX, origY);
                        } else if (actorSubtype[i] == -2) {
                            graphics.drawLine(tipX, tipY, origX, origY);
                            graphics.drawLine(tipX + 1, tipY, origX + 1, origY);
                        } else {
                            if (actorSubtype[i] >= 0) {
                                int explosionX = actorX[i] >> 8;
                                int explosionY = actorY[i] >> 8;
                                graphics.fillRect(explosionX, explosionY, 2, 2);
                            }
                        }
                        break;
                    case 3:
                        imageSets[22].drawFrame(graphics, actorX[i] >> 8, actorY[i] >> 8, Graphics.BOTTOM | Graphics.HCENTER, 0, actorFrame[i]);
                        break;
                    case 5:
                        switch (actorSubtype[i]) {
                            case 1:
                                imageSets[43].drawFrame(graphics, actorX[i] >> 8, actorY[i] >> 8, Graphics.BOTTOM | Graphics.HCENTER, 0, 1);
                                break;
                            case 2:
                                int panX = actorX[i] >> 8;
                                final int overlayY = 0;
                                imageSets[43].drawFrame(graphics, panX, overlayY, Graphics.TOP | Graphics.LEFT, 0, 2);
                                graphics.setColor(0x000000);
                                graphics.fillRect(panX - screenWidth / 2, 0, screenWidth / 2, screenHeight);
                                break;
                            case 3:
                                int wipeX = actorX[i] >> 8;
                                int wipeY = actorY[i] >> 8;
                                imageSets[43].drawFrame(graphics, wipeX, wipeY, Graphics.TOP | Graphics.RIGHT, 0, 3);
                                graphics.setColor(0x000000);
                                graphics.fillRect(wipeX, 0, screenWidth / 2, screenHeight);
                                break;
                            case 10:
                                imageSets[43].drawFrame(graphics, actorX[i] >> 8, actorY[i] >> 8, Graphics.BOTTOM | Graphics.HCENTER, 0, 4);
                                break;
                            case 11:
                                imageSets[43].drawFrame(graphics, actorX[i] >> 8, actorY[i] >> 8, Graphics.BOTTOM | Graphics.HCENTER, 0, 5);
                                break;
                        }
                        break;
                    case 7:
                        fontData.drawSprite(graphics, actorX[i] >> 8, actorY[i] >> 8, Graphics.BOTTOM | Graphics.HCENTER, ("".indexOf(actorSubtype[i])));
                        break;
                }
            }
        }
    }

    private void drawBoard(Graphics graphics) {
        for (int j = 0; j < entityCount2; j++) {
            int gridX = attackPower[j];
            int gridY = defense[j];
            switch (cameraX[j]) {
                case 1:
                    int dx = -entityRadii[j];
                    int dy = -entityRadii[j];
                    int lxOff1 = dx * alphaTable[j];
                    int lyOff1 = dy * dirSin[j];
                    int lxOff2 = -lxOff1 >> 12;
                    int lyOff2 = -lyOff1 >> 12;
                    lxOff1 = lxOff1 >> 12;
                    lyOff1 = lyOff1 >> 12;
                    int lineX1 = gridX + lxOff1;
                    int lineY1 = gridY + lyOff1;
                    int lineX2 = gridX + lxOff2;
                    int lineY2 = gridY + lyOff2;
                    graphics.setColor(0x404040);
                    graphics.drawRect(gridX, gridY - entityHeights[j] + 2, 0, entityHeights[j] - 2);
                    graphics.setColor(cursorY2 > 0 ? (super.frameCount % 2 == 0 ? 0xBB0000 : 0xFF0000)
                            : 0xFFFFFF);
                    if (super.lastKey != -1 && super.lastKey != 3) {
                        graphics.fillRect(lineX1, lineY1 - 1, lineX2 - lineX1 + 1,
                                3);
                    } else {
                        graphics.drawLine(lineX1, lineY1, lineX2, lineY2);
                        graphics.drawLine(lineX1, lineY1 + 1, lineX2, lineY2 + 1);
                        graphics.drawLine(lineX1, lineY1 - 1, lineX2, lineY2 - 1);
                    }
                    imageSets[6].drawFrame(graphics, gridX, gridY,
                            Graphics.VCENTER | Graphics.HCENTER, 0, flashCount == j ? entityLabels[j] + 4 : entityLabels[j]);
                    break;
                case 2:
                    graphics.setColor(0x404040);
                    graphics.drawRect(gridX, gridY - entityHeights[j] + 2, 0, entityHeights[j] - 2);
                    int mapId = cameraY[j];
                    int tileWidth = readTile(mapId);
                    int tileHeight = readTileAlt(mapId);
                    int dxV = gridX - (tileWidth >> 1);
                    int dyV = gridY;
                    if (mapId < 6) {
                        int angleFrame = entityAngles[j] >> 8;
                        imageSets[10].drawFrame(graphics, dxV, dyV, Graphics.TOP | Graphics.LEFT, 0, mapId);
                        imageSets[13].drawFrame(graphics, dxV + mapLayouts[mapId][0], dyV + mapLayouts[mapId][1],
                                Graphics.TOP | Graphics.LEFT, 0, blockSpeeds[mapId] + angleFrame);
                        if (entityBadges[j] > 0) {
                            imageSets[17].drawFrame(graphics, gridX, gridY + tileHeight - 1, Graphics.TOP | Graphics.HCENTER,
                                    0, 0);
                        }
                    } else if (mapId < 100) {
                        if (entityFlags[mapId - 6] == 1) {
                            imageSets[37].drawFrame(graphics, gridX, gridY + readTileAlt(mapId) / 2 - 2,
                                    Graphics.VCENTER | Graphics.HCENTER, 0, (super.frameCount >> 2) % 2);
                        }
                        entities[mapId - 6].drawFrame(graphics, dxV, dyV, Graphics.TOP | Graphics.LEFT, 0,
                                entities[mapId - 6].frameTotal);
                    } else if (mapId < 128) {
                        if (mapId == 113) {
                            gridX -= 10;
                        }
                        int startLine0 = collisionGrid[mapId - 100][0];
                        int numLines0 = collisionGrid[mapId - 100][1];
                        // The horizontal shift keeping lines on screen carries over to the following lines
                        int currentDrawX = gridX;
                        int currentDrawY = gridY;
                        for (int i = 0; i < numLines0; i++) {
                            int textHeight0 = measureHeight(dialogLines[startLine0 + i]);
                            if (currentDrawY + textHeight0 >= 0 && currentDrawY <= screenHeight) {
                                int textWidth0 = measureText(dialogLines[startLine0 + i]) / 2;
                                if (gridX - textWidth0 < 0) {
                                    currentDrawX += 0 - (gridX - textWidth0);
                                }
                                if (gridX + textWidth0 > screenWidth) {
                                    currentDrawX += screenWidth - (gridX + textWidth0);
                                }
                                drawText(graphics, dialogLines[startLine0 + i], currentDrawX, currentDrawY, 17);
                            }
                            currentDrawY += textHeight0;
                        }
                    }
                    break;
            }
        }
        if (super.lastKey == -1) {
            for (int statTypeIdx = 0; statTypeIdx < grid.length; statTypeIdx++) {
                if (grid[statTypeIdx][0] != 0) {
                    char indicatorFrame = messageChars[grid[statTypeIdx][1]];
                    int indicatorX = attackPower[grid[statTypeIdx][0]];
                    int indicatorY = defense[grid[statTypeIdx][0]] + 7;
                    imageSets[16].drawFrame(graphics, indicatorX, indicatorY, Graphics.TOP | Graphics.HCENTER, 0, indicatorFrame);
                }
            }
        }
        if (super.lastKey == -2) {
            for (int statTypeIdx = 0; statTypeIdx < grid.length; statTypeIdx++) {
                if (grid[statTypeIdx][0] != 0) {
                    char indicatorFrame = messageChars[grid[statTypeIdx][1]];
                    int indicatorX = attackPower[grid[statTypeIdx][0]];
                    int indicatorY = defense[grid[statTypeIdx][0]] + readTileAlt(cameraY[grid[statTypeIdx][0]]) + 2;
                    imageSets[16].drawFrame(graphics, indicatorX, indicatorY, Graphics.TOP | Graphics.HCENTER, 0, indicatorFrame);
                }
            }
        }
    }

    // Draws two joined line segments from the shape table; yOffset mirrors them horizontally (1 or -1)
    private static void drawCross(Graphics graphics, int centerX, int innerYOffset, int outerYOffset, int shape, int layerColor,
                                  int yOffset) {
        graphics.setColor(layerColor);
        graphics.drawLine(centerX + lineOffsets[1][shape][0] * yOffset, outerYOffset + lineOffsets[1][shape][1], centerX + lineOffsets[1][shape][2] * yOffset, outerYOffset + lineOffsets[1][shape][3]);
        graphics.drawLine(centerX + lineOffsets[0][shape][2] * yOffset, innerYOffset + lineOffsets[0][shape][3], centerX + lineOffsets[1][shape][0] * yOffset, outerYOffset + lineOffsets[1][shape][1]);
    }

    private void drawScreenEdges(Graphics graphics) {
        int leftEdgeCenter = minX - 6 + 2;
        int rightEdgeCenter = endX + 6 - 1 - 2;
        int topEdgeY;
        if (super.lastKey == -1 || super.lastKey == 3) {
            topEdgeY = imageSets[9].getFrameHeight(0);
        } else {
            topEdgeY = 0;
        }
        int bottomEdgeY = screenHeight - 44;
        int outerPhase = (Integer.MAX_VALUE - animTick) % 6;
        int innerPhase = (Integer.MAX_VALUE - animTick - 4) % 2;
        int xOffSetInner = 4;
        int xOffSetOuter = 13;
        if (super.lastKey != 1) {
            drawCross(graphics, leftEdgeCenter, topEdgeY, bottomEdgeY, innerPhase, 0xC0C0C0, 1);
            drawCross(graphics, leftEdgeCenter + 1, topEdgeY, bottomEdgeY, innerPhase, 0x7E7C7C, 1);
            drawCross(graphics, leftEdgeCenter - xOffSetOuter + xOffSetInner, topEdgeY, bottomEdgeY, outerPhase, 0xC0C0C0, 1);
            drawCross(graphics, leftEdgeCenter + 1 - xOffSetOuter + xOffSetInner, topEdgeY, bottomEdgeY, outerPhase, 0x7E7C7C, 1);
            drawCross(graphics, rightEdgeCenter, topEdgeY, bottomEdgeY, innerPhase, 0x7E7C7C, -1);
            drawCross(graphics, rightEdgeCenter + 1, topEdgeY, bottomEdgeY, innerPhase, 0xC0C0C0, -1);
            drawCross(graphics, rightEdgeCenter + xOffSetOuter - xOffSetInner, topEdgeY, bottomEdgeY, outerPhase, 0x7E7C7C, -1);
            drawCross(graphics, rightEdgeCenter + 1 + xOffSetOuter - xOffSetInner, topEdgeY, bottomEdgeY, outerPhase, 0xC0C0C0, -1);
            imageSets[18].drawFrame(graphics, 0, screenHeight + 0, Graphics.BOTTOM | Graphics.LEFT, 0, (animTick >> 1) % 2);
            imageSets[18].drawFrame(graphics, screenWidth, screenHeight + 0, Graphics.BOTTOM | Graphics.RIGHT, 1,
                    (animTick >> 1) % 2);
        } else {
            drawCross(graphics, leftEdgeCenter - xOffSetOuter + xOffSetInner, topEdgeY, bottomEdgeY, outerPhase, 0x404040, 1);
            imageSets[18].drawFrame(graphics, 0, screenHeight + 0, Graphics.BOTTOM | Graphics.LEFT, 0, (animTick >> 1) % 2);
        }
    }

    private void drawWorld(Graphics graphics) {
        drawSprites(graphics, 1);
        drawBoard(graphics);
        drawSprites(graphics, 0);
        drawSprites(graphics, -1);
    }

    private void drawHud(Graphics graphics) {
        imageSets[9].drawFrame(graphics, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER, 0, 0);
        if (graphics == canvasGraphics) {
            if (alertTimer == 0) {
                int tileFrame = goodIconFrame - 1;
                int tileY = 2;
                imageSets[19].drawFrame(graphics, screenWidth / 2, tileY, Graphics.TOP | Graphics.HCENTER, 0, tileFrame);
            }
        } else if (alertTimer > 0 && super.frameCount % 2 == 0) {
            int tileFrame = alertTimer > 15 ? goodIconFrame - 1 : badIconFrame - 1;
            int tileY = 2;
            imageSets[19].drawFrame(graphics, screenWidth / 2, tileY, Graphics.TOP | Graphics.HCENTER, 0, tileFrame);
        } else {
            int tileFrame = goodIconFrame - 1;
            int tileY = 2;
            imageSets[19].drawFrame(graphics, screenWidth / 2, tileY, Graphics.TOP | Graphics.HCENTER, 0, tileFrame);
        }
        int livesDrawX = screenWidth - 3;
        final int livesDrawY = 2;
        final int livesStep = 0;
        for (int heartIdx = 0; heartIdx < maxLives; heartIdx++) {
            int heartFrame = heartIdx < filledLives ? 1 : 0;
            imageSets[11].drawFrame(graphics, livesDrawX, livesDrawY, Graphics.TOP | Graphics.RIGHT, 0, heartFrame);
            livesDrawX -= imageSets[11].getFrameWidth(heartFrame) + livesStep;
        }
        int numberDrawX = 3;
        for (int scoreIdx = 0; scoreIdx < scoreText.length(); scoreIdx++) {
            int digit = scoreText.charAt(scoreIdx) - '0';
            imageSets[14].drawFrame(graphics, numberDrawX, 2, Graphics.TOP | Graphics.LEFT, 0, digit);
            numberDrawX += imageSets[14].getFrameWidth(digit) + 1;
        }
    }

    private void render(Graphics graphics) {
        if (phase == 1) {
            graphics.drawImage(backBuffer, 0, 0, 20);
            drawScreenEdges(graphics);
            drawSprites(graphics, 0);
            if (alertTimer > 0 && super.frameCount % 2 == 0) {
                int tileFrame = alertTimer > 15 ? goodIconFrame - 1 : badIconFrame - 1;
                int tileY = 2;
                imageSets[19].drawFrame(graphics, screenWidth / 2, tileY, Graphics.TOP | Graphics.HCENTER, 0, tileFrame);
            }
            if (activeMenu != 0 || dialogIndex != 0) {
                drawSprites(graphics, -1);
            }
        } else {
            if (sprites[1].image != GameMidlet.blankImage) {
                sprites[1].drawSprite(graphics, 0, 0, 20, 0);
            }
            drawScreenEdges(graphics);
            drawWorld(graphics);
            drawHud(graphics);
        }
        int topEdgeY = imageSets[9].getFrameHeight(0);
        imageSets[9].drawFrame(graphics, 0, topEdgeY, Graphics.TOP | Graphics.LEFT, 0, 4);
        imageSets[9].drawFrame(graphics, screenWidth, topEdgeY, Graphics.TOP | Graphics.RIGHT, 0, 5);
        int indicatorX = 25 * (nodeCodes[cursorX] / gravity) / 4 >> 8;
        if (indicatorX < -25) {
            indicatorX = -25;
        }
        if (indicatorX > 25) {
            indicatorX = 25;
        }
        short indicatorY = 0;
        imageSets[9].drawFrame(graphics, screenWidth / 2 + indicatorX, indicatorY, Graphics.TOP | Graphics.HCENTER, 0, 2);
        if (dialogIndex != 0) {
            drawAimer(graphics);
        }
        if (activeMenu != 0) {
            drawUnitStatus(graphics);
        }
        if (!debugMode) {
            if (activeMenu == 0 || bonusScore != 19) {
                int logoX = screenWidth - 2;
                int logoY = screenHeight - 1;
                int logoAnchor = Graphics.BOTTOM | Graphics.RIGHT;
                imageSets[42].drawFrame(graphics, logoX, logoY, logoAnchor, 0, 2);
            }
        }
    }

}
