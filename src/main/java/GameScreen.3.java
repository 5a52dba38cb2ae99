/*
 * Runs the game's main thread and screen logic on a MIDP canvas. run calls initCanvas once, then
 * loops: updateGame2 turns raw key bits into one-tick presses and sends the tick to per-screen
 * update code, flushFrame paints, and the thread sleeps out the rest of the frame time until
 * exitGame is set. Both updating and painting branch on super.lastKey, which serves as the current
 * screen selector: -1, -2, and -3 or 1 to 9. m_bTest marks the pause menu, which takes over input
 * and draws an overlay. initTree builds a binary tree of nodes held in parallel arrays, and the
 * actor arrays hold sprites placed into free slots.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int m_nCurrentStage = 2;
    public static int frmBoardY;
    public static final int[][] MapData;
    public static final int[] EnemySpeeds;
    public int[] orderTable = {3, 4, 6, 16, 15, 22, 12, 17, 10, 13, 9, 19, 11, 14, 18};
    public int[] arNumbersActionAnims = {16, 7, 42, 25, 21, 18, 6, 1};
    public String[] arTextDatas = ((GameScreen) null).stringDatas[0];
    public String[] arPakFileNames = {"ingame.mid", "intro.amr", "", ""};
    public static final int[] presetValues;
    public static int actorCount;
    public static int entityCount2;
    public static final int[] baseValues;
    public static final int[] creditString;
    public int[] OBJ_TYPES = new int[10];

    /**
     * Seeded from the clock when the canvas is constructed, so each launch draws a different
     * sequence; getRandom is the only reader shown.
     */
    public Random rand = new Random(System.currentTimeMillis());

    /**
     * Rows of [node index, slot number]. buildSlots fills rows 0 to 4 from the root's first child
     * chain and rows 5 onward from its second; the title screen then repoints some rows at leaves.
     * On screens other than -1 and -2 it becomes an empty array.
     */
    public int[][] grid;
    /**
     * One row per credit entry: the entry's first line offset within dialogLines, and its line
     * count, both filled by initTree on screen 1.
     */
    public int[][] m_strScrollAction;
    public static final int[] stepValues;
    public static final int[] extraValues;
    public int[] actorKind;
    public int[] actorSubtype;
    public int[] actorPhase;
    public int[] actorFlags;
    public int[] actorTimer;
    public int[] actorTarget;
    public int[] actorX;
    public int[] actorY;
    public int[] actorFrame;
    public int[] actorVelX;
    public int[] actorVelY;
    public int[] actorDelay;
    /**
     * Each node's kind, indexed by node number. The tree code treats 1 as an inner node and 2 as a
     * leaf whose label is in cameraY, counts 3 together with 2, and stops walking at kind 0. Node
     * index 0 stands for no node.
     */
    public int[] cameraX;
    public int[] cameraY;
    /**
     * Parent index of each node; 0 for the root or for a node that has been unlinked.
     */
    public int[] nodeEdges;
    /**
     * First child index of each node; baseY holds the second child, and 0 in either means that
     * slot is empty.
     */
    public int[] animTimers;
    public int[] baseY;
    public int[] attackPower;
    public int[] defense;
    /**
     * Running sum per node. appendPointerValue adds a change to a node and to every ancestor, so
     * each value includes those of the subtrees linked beneath it.
     */
    public int[] entityAngles;
    public int[] colorTable;
    public int[] entityHeights;
    public int[] entityRadii;
    public int[] entityLabels;
    public int[] landscape_table;
    public int[] landscape_Type;
    public int[] landscape_Line;
    public int[] Grass_Dir;
    public int[] Grass_Timer;
    public int[] Grass_Level;
    public int[] entityCounts;
    public int[] entityTimers;
    public int[] flagValues;
    public int[] hintsShown;
    /**
     * Speed values; entry 1 is the player's vertical speed and entry 16 the drag actor's
     * horizontal speed.
     */
    public int[] colX;
    public int m_nDifficulty2;
    public int filledLives;
    public int combo;
    public int bonusTimer;
    public int comboTimer;
    public int m_nAreaDev;
    public int m_nRandAdjust;
    public int bossPhase;
    public int enemyRedIndex;
    public int m_dwRandom;
    public int dragEntity;
    public int cursorX;
    public int cursorX2;
    public int cursorY;
    public int healthBar;
    public int rightBranchValue;
    public int floorY;
    public int fpsCounter;
    public int titleGlobalTimer;
    public int leftSoftKeyAction;
    public int cpMoveLeft;
    public int m_nCurRank;
    public int rWidth;
    public long splashEndTime;
    public boolean m_bLoadingDeCo;
    public boolean blackLock;
    public boolean exitGame;
    public boolean m_bInCall;
    public static boolean m_bTest;
    public static boolean hidden;
    public boolean roundOver;
    public int backgroundColor;
    public Image canvasImage;
    public Graphics canvasGraphics;
    public int frameParity;
    public int m_nFrmGlobalTimerSkip3;
    public String titleText;
    public SoundPlayer[] effects = new SoundPlayer[4];
    public int[][] collisionRects = new int[3][4];
    public String[] dialogLines = new String[100];
    public String[] menuItems = new String[5];
    public boolean m_bDebug;
    public long fps;
    public int saveCount;
    public int m_nFrmGlobalTimerSkip1;
    public int debugMark;
    public int m_nFrmGlobalTimerSkip2;
    /**
     * Value for the branch being built. It is set to healthBar and then to rightBranchValue just
     * before each buildBranch call.
     */
    public int entFlaf;

    //Runs when app is suspended
    public final void hideNotify() {
        // Only sets a flag: the next updateGame2 on the game thread clears keys and opens the
        // pause menu, so the menu is never built from the system callback.
        hidden = true;
    }

    //Runs when app is switching to resume
    public final void showNotify() {
    }

    /**
     * Called once from run before the loop starts; everything drawn afterwards depends on the
     * buffers and settings prepared here.
     */
    private void initCanvas() {
        setFullScreenMode(true);
        loadSettings(); //load settings to vars
        // With stopped set, paint copies super.backBuffer instead of drawing, so the buffer and
        // its Graphics must exist before flushFrame renders into them.
        if (GameCanvas.stopped) {
            super.backBuffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
            super.graphics = super.backBuffer.getGraphics();
        }
        // If this screen-sized image can't be created the exception is dropped and canvasImage
        // stays null.
        try {
            canvasImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
            canvasGraphics = canvasImage.getGraphics();
        } catch (Exception e) {
        }
        // Clears all 20 key slots so nothing held before start counts as a press on the first
        // tick.
        for (int i = 0; i < 20; i++) {
            this.keyStates[i] = 0x0;
        }

        // flagValues was just filled by loadSettings. A negative entry 18 loads tables and media
        // set 6 and jumps to screen 9, and the return keeps showSplash from running.
        if (flagValues[18] < 0) {
            buildTables(); //Load Tables
            loadMedia(6);
            changeScreen(9); //We skip intro screens
            return;
        }
        showSplash();
    }

    private void showSplash() {
        // lastKey is set to -3 before the first flush so renderFrame sends the splash frames to
        // paintState.
        loadMedia(0);
        super.frameCount = 0;
        super.lastKey = -3;
        flushFrame();

        try {
            // The splash background is read as hexadecimal text, so "FF0000" gives 0xFF0000. A
            // missing or malformed resource is ignored and backgroundColor keeps its earlier
            // value.
            backgroundColor = Integer.parseInt(new String(GameMidlet.loadResource("splashs/config.txt")).trim(), 16);
        } catch (Exception e) {
        }

        //Show each splash frame for one second
        while (GameCanvas.imageSets[1].frameCount < GameCanvas.imageSets[1].frames.length - 1) {
            flushFrame();

            splashEndTime = System.currentTimeMillis() + 1000L;
            while (System.currentTimeMillis() < splashEndTime) {
            }
            GameCanvas.imageSets[1].frameCount++;
        }

        //Our last splashscreen
        splashEndTime = System.currentTimeMillis() + 1000L;
        loadMedia(6);

        // When flagValues[8] is 1, text 40 is put before text 20. The result is laid out to screen
        // width into dialogLines, with its metrics in collisionRects[0].
        titleText = flagValues[8] == 1 ? new StringBuffer().append(arTextDatas[40]).append(arTextDatas[20]).toString() : arTextDatas[20];
        layoutText(titleText, GameCanvas.screenWidth, this.dialogLines, this.collisionRects[0]);

        flushFrame();

        //Fill in the game tables
        buildTables();

        // The same flagValues[8] that skips media sets 1 and 4 also makes the splash end by
        // calling startStage(1).
        if (flagValues[8] != 1) {
            loadMedia(1);
            loadMedia(4);
        }
        loadMedia(5);
        initTitle();

        while (System.currentTimeMillis() < splashEndTime) {
        }
        if (flagValues[8] == 1) {
            startStage(1);
        }
    }

    private void updateGame2() {
        for (int i = 0; i < 20; i++) {
            // Bit 0 is the pressed bit. A slot with bit 0 set now reads 4 or more, which passes
            // every "> lastKeyStatus" test for exactly this tick. For example, 1 becomes 5 and 3
            // becomes 7.
            this.keyStates[i] += (this.keyStates[i] & 0x1) << 2; //Copy the pressed bit into the 3rd bit
        }

        // A threshold of 3 means only slots with bit 2 set, the presses copied above, count as new
        // presses in this tick's handlers.
        super.lastKeyStatus = 3;
        super.eventMax = 1;
        // Keys are cleared before the menu opens so the input held when the app was suspended
        // can't pick a menu entry.
        if (hidden) {
            for (int i = 0; i < 20; i++) {
                this.keyStates[i] = 0x0;
            }
            openMenu();
            hidden = false;
        }

        // While paused only the soft-key and toggle handling runs; screen updates are skipped, and
        // run also stops advancing frameCount.
        if (m_bTest) { //Game paused
            handleKeyActions();
        } else {
            switch (super.lastKey) {
                case -3:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    updateState2();
                    updateState();
                    break;
                case -2:
                    handleMainInput();
                    updateIntro();
                    break;
                case -1:
                    updateSprites();
                    updateGame();
                    break;
                default:
                    break;
            }
        }

        // A new press of key 11 on the game screen ends the level only while m_bInCall is set and
        // no loading is in progress.
        if (m_bInCall && this.keyStates[11] > super.lastKeyStatus && super.lastKey == -1 && !m_bLoadingDeCo) {
            finishLevel(true);
        }

        // Slots at 4 or more lose bits 0 and 2, keeping bit 1; smaller slots keep bits 0 and 1.
        // Either way bit 2 is clear again before the next tick, so bit 0 is copied only once: 5
        // becomes 0, 7 becomes 2.
        for (int i = 0; i < 20; i++) {
            if (this.keyStates[i] > 3) {
                this.keyStates[i] &= 0x2;
            } else {
                this.keyStates[i] &= 0x3;
            }
        }
    }

    private void renderFrame(Graphics g) {
        // When drawing directly, the context paint passed in is stored so super.graphics always
        // names the context used for this frame.
        if (!GameCanvas.stopped && super.graphics != g) {
            super.graphics = g;
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        switch (super.lastKey) {
            case -3:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                paintState(g);
                break;
            case -2:
                paintBackdrop(g);
                break;
            case -1:
                render(g);
                break;
            default:
                break;
        }

        if (m_bTest) {
            // Image set 40 frame 0 is drawn centered when it is loaded, meaning it is not the
            // blank placeholder. Otherwise a 140x80 panel is drawn centered; on a 240x320 screen
            // its corner is at (50, 120).
            if (GameCanvas.imageSets[40].getFrame(0) != GameMidlet.blankImage) {
                GameCanvas.imageSets[40].drawFrame(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER, 0, 0);
            } else {
                drawPanel(g, (GameCanvas.screenWidth - 140) / 2, (GameCanvas.screenHeight - 80) / 2, 140, 80);
            }

            // collisionRects[1][1] is the line count from openMenu's layoutText call. Adding up
            // the line heights lets the text block be centered vertically.
            int menuy = 0;
            for (int k = 0; k < collisionRects[1][1]; k++) { //Item count to measure
                menuy += measureHeight(this.menuItems[k]);
            }

            drawWrappedText(g, GameCanvas.screenWidth / 2, (GameCanvas.screenHeight - menuy) / 2, 80, 3, this.menuItems, collisionRects[1], false);

            drawSoftKeys(g, leftSoftKeyAction, cpMoveLeft);
        }

        // The debug strip shows fps, fpsCounter, filledLives and combo at the left, and saveCount
        // and debugMark in a blue box at the right.
        if (m_bDebug) {
            g.setColor(0);
            g.fillRect(0, 0, 80, 20);
            g.setColor(0xFFFFFF);
            g.drawString(new StringBuffer().append("").append(fps).append("/").append(fpsCounter).append("/L").append(filledLives).append("/F").append(combo).toString(), 2, 2, 20);

            g.setColor(0x0000FF);
            g.fillRect(GameCanvas.screenWidth - 80, 0, 80, 20);
            g.setColor(0xFFFFFF);
            g.drawString(new StringBuffer("").append(saveCount).append(" ").append(debugMark).toString(), 2 + GameCanvas.screenWidth - 80, 2, 20);
        }
        g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public final void paint(Graphics g) {
        // blackLock blocks all drawing, so the display keeps whatever it last showed.
        if (blackLock) {
            return;
        }

        // In stopped mode the frame was already rendered into the back buffer by flushFrame, so
        // paint only copies it.
        if (GameCanvas.stopped) {
            if (super.backBuffer != null) {
                g.drawImage(super.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            renderFrame(g);
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so the frame is on screen before the caller
     * continues; the splash timing relies on this.
     */
    private void flushFrame() {
        if (GameCanvas.stopped) {
            if (super.graphics != null) {
                renderFrame(super.graphics);
            }
        }
        repaint();
        serviceRepaints();
    }

    public final void run() {
        long dwBegin;

        // Initialization, including the splash and its busy waits, runs on this thread before the
        // first tick.
        initCanvas();
        while (!exitGame) {

            dwBegin = System.currentTimeMillis();

            updateGame2();

            // When titleGlobalTimer is 1, frames are drawn only on ticks where frameParity is 1,
            // that is every other tick; otherwise every tick is drawn.
            if (titleGlobalTimer == 1 && frameParity == 1 || titleGlobalTimer != 1) {
                flushFrame();
            }

            // dwBegin now holds the tick's elapsed milliseconds. Every 32nd frame, fps = (256000 /
            // elapsed) >> 8, which is about 1000 / elapsed; a 40 ms tick gives 6400 >> 8 = 25.
            if ((dwBegin = System.currentTimeMillis() - dwBegin) > 0L) {
                //Every 0x20 iterations
                if ((super.frameCount & 0x1F) == 0) {
                    fps = 256000L / dwBegin >> 8;
                }
            }

            //Call time for next iteration minus the time taken to run the loop
            if (super.lastKey != 8 && dwBegin < super.frameRate) {
                try {
                    Thread.sleep(super.frameRate - dwBegin);
                } catch (Exception e) {
                }
            }

            // With titleGlobalTimer at 1, odd ticks advance frameCount and Skip1 and even ticks
            // advance Skip2; otherwise all of them advance every tick. frameCount is frozen while
            // paused.
            if (titleGlobalTimer == 1) {
                if (frameParity == 1) {
                    if (!m_bTest) {
                        super.frameCount++;
                    }
                    m_nFrmGlobalTimerSkip1++;
                } else {
                    m_nFrmGlobalTimerSkip2++;
                }
            } else {
                if (!m_bTest) {
                    super.frameCount++;
                }
                m_nFrmGlobalTimerSkip1++;
                m_nFrmGlobalTimerSkip2++;
            }

            // Toggles between 0 and 1 on every tick, whether or not it was drawn.
            frameParity = frameParity + 1 & 1;
            m_nFrmGlobalTimerSkip3++;
        }
        // Exiting the game loop
        for (int i = 0; i < effects.length; i++) {
            effects[i].release();
        }
        ((MIDlet) GameMidlet.midlet).notifyDestroyed();
    }

    //Get Random number
    private int getRandom(int i) {
        // Returns a value in 0 to i-1. A bound of 0 returns 0 instead of dividing by zero.
        if (i == 0) {
            return 0;
        }
        return Math.abs(rand.nextInt()) % i;
    }

    private int getEntitySize(int node) {
        if (node == 0) {
            return 0;
        }

        switch (cameraX[node]) {
        case 1:
            return 0;
        case 2:
            return 0;
        default:
            return 0;
        }
    }

    //Append value to entity pointer and all its parents
    private void appendPointerValue(int node, int addPointer) {
        if (node == 0) {
            return;
        }

        if (cameraX[node] == 0) {
            return;
        }

        entityAngles[node] += addPointer;
        appendPointerValue(nodeEdges[node], addPointer);
    }

    //Link a node to its parent and pass its value up
    private void appendNextPointer(int firstPointer, int addPointer) {
        if (firstPointer == 0) {
            return;
        }

        if (addPointer == 0) {
            return;
        }

        nodeEdges[firstPointer] = addPointer;
        appendPointerValue(addPointer, entityAngles[firstPointer]);
    }

    //Unlink a node from its parent
    private void resetPointerValue(int parent) {
        if (parent == 0) {
            return;
        }

        appendPointerValue(nodeEdges[parent], -entityAngles[parent]);

        if (animTimers[nodeEdges[parent]] == parent) {
            animTimers[nodeEdges[parent]] = 0;
        } else {
            baseY[nodeEdges[parent]] = 0;
        }
        nodeEdges[parent] = 0;
    }

    private void saveSettings() {
        // Settings and shown hints go under two separate record keys. handleKeyActions calls this
        // right after each toggle, so a change survives an exit.
        saveInts("mgcinchvillesettings", flagValues);
        saveInts("mgcinchvillehints", hintsShown);
    }

    private void releaseChannels() {
        // Only stops the sounds and raises exitGame; run finishes its current tick, then releases
        // the players and destroys the MIDlet.
        for (int i = 0; i < effects.length; i++) {
            effects[i].stop();
        }
        exitGame = true;
    }

    private void openMenu() {
        // Doing nothing when already paused keeps the menu state from being rebuilt. Screens -2, 8
        // and 9 never get this menu.
        if (m_bTest) {
            return;
        }
        if (super.lastKey == -2 || super.lastKey == 8 || super.lastKey == 9) {
            return;
        }
        for (int i = 0; i < effects.length; i++) {
            effects[i].stop();
        }

        // On the game screen with the round still running the heading is text 36, otherwise 35;
        // texts 55 and 56 follow after a blank line.
        String title = (super.lastKey == -1 && !roundOver) ? arTextDatas[36] : arTextDatas[35];
        String menuText = new StringBuffer().append(title).append("\n\n").append(arTextDatas[55]).append("  ").append(arTextDatas[56]).toString();

        if (super.lastKey == -1) {
            menuText = replaceChar(9502, menuText, Integer.toString(m_nDifficulty2));
        }

        // Laid out at width 140 to fit the 140-pixel panel renderFrame draws, with the line count
        // in collisionRects[1][1].
        layoutText(menuText, 140, this.menuItems, this.collisionRects[1]);

        // The left soft key always resumes (action 0). The right one starts at -1, which
        // handleMenuAction ignores, and only some screens give it an action.
        leftSoftKeyAction = 0;
        cpMoveLeft = -1;
        switch (super.lastKey) {
            case -1:
            case 3:
            case 6:
                cpMoveLeft = 1;
                break;
            case 2:
                // On screen 2 the right key gets action 2 when flagValues[0] is above 1, or when
                // it is 1 and m_nCurRank has reached screenHeight - frmBoardY - 12. For a
                // 320-pixel screen with frmBoardY 100 that is 208.
                if (flagValues[0] > 1 || (flagValues[0] == 1 && m_nCurRank >= GameCanvas.screenHeight - frmBoardY - 7 - 5)) {
                    cpMoveLeft = 2;
                    break;
                } else {
                    cpMoveLeft = -1;
                    break;
                }
            default:
                break;
        }
        m_bTest = true;
    }

    private void resetInput(boolean enableEffects) {
        // The resume sound effects[0] plays only when asked for, only on screens -1 and 3, and
        // only if flagValues[2], the setting key 7 toggles, is 1.
        if (enableEffects && (super.lastKey == -1 || super.lastKey == 3) && flagValues[2] == 1) {
            effects[0].play();
        }

        // Clearing keys keeps the press that closed the menu from also acting in the resumed
        // screen.
        for (int i = 0; i < 20; i++) {
            this.keyStates[i] = 0x0;
        }
        m_bTest = false;
    }

    //Game Paused
    private void handleKeyActions() {
        // Keys 4 and 6 are the soft keys and run the actions openMenu assigned. Keys 7 and 8 flip
        // flagValues[2] and [16] between 0 and 1 and save at once.
        if (this.keyStates[4] > super.lastKeyStatus) {
            handleMenuAction(leftSoftKeyAction);
        }
        if (this.keyStates[6] > super.lastKeyStatus) {
            handleMenuAction(cpMoveLeft);
        }
        if (this.keyStates[7] > super.lastKeyStatus) {
            flagValues[2] = (flagValues[2] + 1) % 2;
            saveSettings();
        }
        if (this.keyStates[8] > super.lastKeyStatus) {
            flagValues[16] = (flagValues[16] + 1) % 2;
            saveSettings();

            // Vibrating for 200 ms only when the setting turns on gives feedback that it took
            // effect.
            if (flagValues[16] == 1) {
                SoundPlayer.vibrate(200);
            }
        }
    }

    //This is when a menu key is pressed
    private void handleMenuAction(int buttonPressed) {
        // 0 resumes with the sound. 1 and 2 on screens -1, 3 and 6 resume silently and open help;
        // on other screens they go to screen -2. -1 and any other value do nothing.
        switch (buttonPressed) {
            case 0:
                resetInput(true);
                return;
            case 1:
            case 2:
                if (super.lastKey == -1 || super.lastKey == 3 || super.lastKey == 6) {
                    resetInput(false);
                    showHelp(1, 19);
                    break;
                } else {
                    changeScreen(-2);
                }
                break;
            default:
                break;
        }
    }

    //Collect the chains of type 1 nodes below both children of the root
    private void buildSlots() {
        // Each side starts at a child of the root cursorX, records node and slot, and then steps
        // down to the first child if it is kind 1, or else to the second child. Rows 0 to 4 take
        // the first side and rows 5 onward the second.
        grid = new int[10][2];

        int slot = 0;
        int indx = animTimers[cursorX];
        do {
            grid[slot][0] = indx;
            grid[slot][1] = slot;
            slot++;
            if (cameraX[animTimers[indx]] == 1) {
                indx = animTimers[indx];
                continue;
            }
            if (cameraX[baseY[indx]] == 1) {
                indx = baseY[indx];
                continue;
            }
            break;
        } while (true);

        slot = 5;
        indx = baseY[cursorX];
        while (true) {
            grid[slot][0] = indx;
            grid[slot][1] = slot;
            slot++;
            if (cameraX[animTimers[indx]] == 1) {
                indx = animTimers[indx];
                continue;
            }
            if (cameraX[baseY[indx]] == 1) {
                indx = baseY[indx];
                continue;
            }
            break;
        }
    }

    private void initTree() {
        // Fresh arrays are filled with zeros, so every node starts as kind 0, unlinked, with no
        // children and zero sums.
        resetNodes();
        cameraX = new int[entityCount2];
        cameraY = new int[entityCount2];
        animTimers = new int[entityCount2];
        baseY = new int[entityCount2];
        nodeEdges = new int[entityCount2];
        attackPower = new int[entityCount2];
        defense = new int[entityCount2];
        entityAngles = new int[entityCount2];
        colorTable = new int[entityCount2];
        entityHeights = new int[entityCount2];
        entityRadii = new int[entityCount2];
        entityLabels = new int[entityCount2];
        landscape_table = new int[entityCount2];
        landscape_Type = new int[entityCount2];
        landscape_Line = new int[entityCount2];
        Grass_Dir = new int[entityCount2];
        Grass_Timer = new int[entityCount2];
        Grass_Level = new int[entityCount2];
        entityCounts = new int[entityCount2];
        entityTimers = new int[entityCount2];

        cursorX = newPieceNode(); //root node

        // The root's size and height depend on the screen; the title screen centers it vertically
        // and screen 1 starts it 10 pixels below the bottom edge.
        if (super.lastKey == -1) {
            entityRadii[cursorX] = 40;
            entityHeights[cursorX] = 40;
        } else if (super.lastKey == -2) {
            entityRadii[cursorX] = 30;
            entityHeights[cursorX] = GameCanvas.screenHeight / 2;
        } else if (super.lastKey == 1) {
            entityRadii[cursorX] = 20;
            entityHeights[cursorX] = GameCanvas.screenHeight + 10;
        } else {
            entityRadii[cursorX] = 10;
            entityHeights[cursorX] = 20;
        }

        // Each buildBranch call reads entFlaf, so it is set to the value for that side just before
        // the call.
        if (super.lastKey == -1) {
            entFlaf = healthBar;
            buildBranch(cursorX, true);

            entFlaf = rightBranchValue;
            buildBranch(cursorX, false);

            //Attach random leaves until both sides hold the same total
            do {
                int countA = 0;
                int countB = 0;
                for (int indexA = 0; indexA < entityCount2; indexA++) {
                    if (cameraX[indexA] == 1) {
                        if (cameraX[animTimers[indexA]] == 4 || cameraX[animTimers[indexA]] == 2) {
                            int indexB = newKindNode(getRandom(rWidth));
                            buildTree(indexA, indexB, 0);

                            if (Grass_Level[indexB] == 0) {
                                countA += 1 + cameraY[indexB];
                            } else {
                                countB += 1 + cameraY[indexB];
                            }
                        }
                    }

                    if (cameraX[indexA] == 1) {
                        if (cameraX[baseY[indexA]] == 4 || cameraX[baseY[indexA]] == 2) {
                            int indexB = newKindNode(getRandom(rWidth));
                            buildTree(indexA, 0, indexB);

                            if (Grass_Level[indexB] == 0) {
                                countA += 1 + cameraY[indexB];
                            } else {
                                countB += 1 + cameraY[indexB];
                            }
                        }
                    }
                }
                if (countA == countB) {
                    break;
                }
            }
            while (true);

            // Adds 1 + cameraY of every leaf into one of two totals, chosen by Grass_Level.
            for (int indexA = 0; indexA < entityCount2; indexA++) {
                if (cameraX[indexA] == 2) {
                    if (Grass_Level[indexA] == 0) {
                        m_nAreaDev += 1 + cameraY[indexA];
                    } else {
                        m_nRandAdjust += 1 + cameraY[indexA];
                    }
                }
            }
        } else if (super.lastKey == -2) {
            // Two chains of three inner nodes: node 2 holds node 1 as its second child and node 1
            // holds node 0 as its first; nodes 3 to 5 repeat this, and the root takes 2 and 5.
            int[] arTmpNode = new int[32];

            arTmpNode[0] = newPieceNode();
            buildTree(arTmpNode[0], 0, 0);

            arTmpNode[1] = newPieceNode();
            buildTree(arTmpNode[1], arTmpNode[0], 0);

            arTmpNode[2] = newPieceNode();
            buildTree(arTmpNode[2], 0, arTmpNode[1]);

            arTmpNode[3] = newPieceNode();
            buildTree(arTmpNode[3], 0, 0);

            arTmpNode[4] = newPieceNode();
            buildTree(arTmpNode[4], arTmpNode[3], 0);

            arTmpNode[5] = newPieceNode();
            buildTree(arTmpNode[5], 0, arTmpNode[4]);

            buildTree(cursorX, arTmpNode[2], arTmpNode[5]);

        } else if (super.lastKey == 1) {
            int[] arTmpNode = new int[32];

            arTmpNode[0] = newPieceNode();
            arTmpNode[1] = newPieceNode();
            arTmpNode[2] = newPieceNode();
            arTmpNode[3] = newPieceNode();
            arTmpNode[4] = newPieceNode();
            arTmpNode[5] = newPieceNode();
            arTmpNode[6] = newPieceNode();
            arTmpNode[7] = newPieceNode();
            arTmpNode[8] = newPieceNode();
            arTmpNode[9] = newPieceNode();
            arTmpNode[10] = newPieceNode();
            arTmpNode[11] = newPieceNode();
            arTmpNode[12] = newPieceNode();
            arTmpNode[13] = newPieceNode();
            arTmpNode[14] = newPieceNode();
            arTmpNode[15] = newPieceNode();
            arTmpNode[16] = newPieceNode();

            // Seventeen inner nodes are chained, each holding the previous one on alternating
            // sides plus one leaf from newKindNode. bossPhase keeps the leaf made from 114 and
            // lifts it to screenHeight / 2 + 20.
            bossPhase = newKindNode(114);
            entityHeights[bossPhase] = 20 + GameCanvas.screenHeight / 2;

            buildTree(arTmpNode[0], bossPhase, newKindNode(111));
            buildTree(arTmpNode[1], newKindNode(105), arTmpNode[0]);
            buildTree(arTmpNode[2], arTmpNode[1], newKindNode(118));
            buildTree(arTmpNode[3], newKindNode(117), arTmpNode[2]);
            buildTree(arTmpNode[4], arTmpNode[3], newKindNode(116));
            buildTree(arTmpNode[5], newKindNode(115), arTmpNode[4]);
            buildTree(arTmpNode[6], arTmpNode[5], newKindNode(110));
            buildTree(arTmpNode[7], newKindNode(104), arTmpNode[6]);
            buildTree(arTmpNode[8], arTmpNode[7], newKindNode(109));
            buildTree(arTmpNode[9], newKindNode(103), arTmpNode[8]);
            buildTree(arTmpNode[10], arTmpNode[9], newKindNode(106));
            buildTree(arTmpNode[11], newKindNode(100), arTmpNode[10]);
            buildTree(arTmpNode[12], arTmpNode[11], newKindNode(108));
            buildTree(arTmpNode[13], newKindNode(102), arTmpNode[12]);
            buildTree(arTmpNode[14], arTmpNode[13], newKindNode(107));
            buildTree(arTmpNode[15], newKindNode(101), arTmpNode[14]);
            buildTree(arTmpNode[16], arTmpNode[15], newKindNode(112));
            buildTree(cursorX, newKindNode(113), arTmpNode[16]);

            //Line offset and line count of each credit text
            m_strScrollAction = new int[creditString.length][2];

            String text = "";
            int m_nRoundKeta = 0;
            // Each credit text is laid out alone only to learn its line count, and the offsets
            // accumulate. Counts 2, 3 and 1 give rows [0,2], [2,3] and [5,1].
            for (int count = 0; count < creditString.length; count++) {
                int index = layoutText(arTextDatas[creditString[count]], GameCanvas.screenWidth, dialogLines, this.collisionRects[0]);
                m_strScrollAction[count][0] = m_nRoundKeta;
                m_strScrollAction[count][1] = index;
                m_nRoundKeta += index;
                text = new StringBuffer().append(text).append(arTextDatas[creditString[count]]).append('\n').toString();
            }
            // The joined credits are laid out once more so dialogLines ends up holding every
            // credit line in order.
            layoutText(text, GameCanvas.screenWidth, dialogLines, this.collisionRects[0]);
        }

        // cursorY counts inner nodes and cursorX2 counts kind 2 and kind 3 nodes; both are added
        // to, not reset, here.
        for (int indexA = 0; indexA < entityCount2; indexA++) {
            if (cameraX[indexA] == 1) {
                cursorY++;
            }
            if (cameraX[indexA] == 2 || cameraX[indexA] == 3) {
                cursorX2++;
            }
        }

        // On the game screen every inner node, and the root, gets a random label of 0 or 1 before
        // the slots are collected.
        if (super.lastKey == -1) {
            for (int indexA = 0; indexA < entityCount2; indexA++) {
                if (cameraX[indexA] == 1) {
                    entityLabels[indexA] = getRandom(2);
                }
            }
            entityLabels[cursorX] = getRandom(2);
            buildSlots();
            return;
        }

        if (super.lastKey == -2) {
            for (int indexA = 0; indexA < entityCount2; indexA++) {
                if (cameraX[indexA] == 1) {
                    entityLabels[indexA] = 2;
                }
            }

            // Slots are collected before the leaves are attached, so grid rows 0 to 2 and 5 to 7
            // still name the inner nodes that receive them.
            buildSlots();

            buildTree(grid[0][0], newKindNode(9), 0);
            buildTree(grid[1][0], 0, newKindNode(7));
            buildTree(grid[2][0], newKindNode(8), newKindNode(6));
            buildTree(grid[5][0], newKindNode(13), 0);
            buildTree(grid[6][0], 0, newKindNode(11));
            buildTree(grid[7][0], newKindNode(10), newKindNode(12));

            // The grid rows are then pointed at leaves through findLeaf, with slot numbers 10 to
            // 17. Rows 3 to 7 are filled only when their flagValues entry is non-negative, and
            // otherwise hold 0 for no node.
            grid[0][0] = findLeaf(6);
            grid[0][1] = 10;

            grid[2][0] = findLeaf(8);
            grid[2][1] = 12;

            grid[1][0] = findLeaf(7);
            grid[1][1] = 11;

            if (flagValues[12] >= 0) {
                grid[4][0] = findLeaf(10);
                grid[4][1] = 14;
            } else {
                grid[4][0] = 0;
            }

            if (flagValues[14] >= 0) {
                grid[3][0] = findLeaf(9);
                grid[3][1] = 13;
            } else {
                grid[3][0] = 0;
            }

            if (flagValues[10] >= 0) {
                grid[7][0] = findLeaf(13);
                grid[7][1] = 17;
            } else {
                grid[7][0] = 0;
            }

            if (flagValues[8] >= 0) {
                grid[5][0] = findLeaf(11);
                grid[5][1] = 15;
            } else {
                grid[5][0] = 0;
            }

            if (flagValues[6] >= 0) {
                grid[6][0] = findLeaf(12);
                grid[6][1] = 16;
                return;
            }
            grid[6][0] = 0;
            return;
        }

        // Other screens get no slots, and all inner nodes are labeled 2.
        grid = new int[0][0];
        for (int indexA = 0; indexA < entityCount2; indexA++) {
            if (cameraX[indexA] == 1) {
                entityLabels[indexA] = 2;
            }
        }
    }

    private int findLeaf(int label) {
        // Returns the lowest-numbered kind-2 node whose cameraY equals label. If none matches it
        // returns the last index, not 0.
        for (int indexA = 0; indexA < entityCount2; indexA++) {
            if (cameraX[indexA] == 2 && cameraY[indexA] == label) {
                return indexA;
            }
        }
        return entityCount2 - 1; //Fallback index
    }

    private void spawnPlayer() {
        // Only one player actor is tracked, through enemyRedIndex. Slot 0 is never handed out
        // because 0 means none.
        if (enemyRedIndex != 0) {
            return;
        }
        m_dwRandom = 64;

        // The actor starts centered, just below the bottom edge by image set 12's frame height,
        // moving up at colX[1]. With no free slot, enemyRedIndex stays 0.
        for (int count_1 = 1; count_1 < actorCount; count_1++) {
            if (actorKind[count_1] == 0) { //Find a free actor slot
                actorKind[count_1] = 6;
                actorX[count_1] = GameCanvas.screenWidth / 2;
                actorY[count_1] = GameCanvas.screenHeight + GameCanvas.imageSets[12].getFrameHeight(0);
                actorVelX[count_1] = 0;
                actorVelY[count_1] = -this.colX[1];
                actorDelay[count_1] = -1;
                actorTimer[count_1] = 0;
                actorPhase[count_1] = 1;
                enemyRedIndex = count_1;
                return;
            }
        }
    }

    private void resetPlayer() {
        // The player keeps its slot; its vertical speed becomes +colX[1], the reverse of its spawn
        // direction, and its timer and phase restart.
        actorVelY[enemyRedIndex] = this.colX[1];
        actorTimer[enemyRedIndex] = 0;
        actorPhase[enemyRedIndex] = 1;
    }

    private void spawnDrag() {
        // Only one drag actor at a time; comboTimer counts successful spawns.
        if (dragEntity != 0) {
            return;
        }
        int count_1 = 1;
        while (count_1 < actorCount) {
            if (actorKind[count_1] != 0) {
                ++count_1;
                continue;
            }
            actorKind[count_1] = 1;
            actorSubtype[count_1] = 2;
            actorX[count_1] = GameCanvas.screenWidth / 2 - 1;
            actorVelX[count_1] = this.colX[16];
            actorY[count_1] = floorY;
            comboTimer++;
            dragEntity = count_1;
            break;
        }
        // The player spawn runs even when no free slot was found for the drag actor.
        spawnPlayer();
    }

    private void releaseDrag() {
        // The slot is freed and the handle cleared before the player is sent back, so a later
        // spawnDrag can reuse them.
        removeActor(dragEntity);
        dragEntity = 0;
        resetPlayer();
    }

    /**
     * Coordinates are stored shifted left 8 bits, as fixed point with 8 fraction bits, so x 120
     * becomes 30720. actorVelX keeps that starting x. The drag actor is stopped, loses its target,
     * and enters phase 7; bonusTimer counts calls.
     */
    private void randomCrit(int listHead) {
        bonusTimer++;
        actorTarget[listHead] = dragEntity;
        actorX[listHead] = actorX[dragEntity] << 8;
        actorY[listHead] = actorY[dragEntity] << 8;
        actorVelX[listHead] = actorX[listHead];
        actorVelY[listHead] = 0;
        actorTimer[listHead] = 0;
        actorPhase[listHead] = 0;
        actorVelX[dragEntity] = 0;
        actorVelY[dragEntity] = 0;
        actorTarget[dragEntity] = 0;
        actorPhase[dragEntity] = 7;
    }

}
