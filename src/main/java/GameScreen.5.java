/*
 * Runs one game screen that keeps entities and a binary tree of nodes in parallel int arrays
 * indexed by slot, with slot 0 serving as the null link. startLevel stores the mode flag in
 * lastKey and uses it, difficulty2 and failed to load a level image, reset the play state and pick
 * the tree geometry. It then builds the tree and places it through layoutNode from the root at
 * cameraX3, cameraY3. Tree nodes come from a pool through allocateNode and findNode, are linked by
 * setChildren and are returned to the pool by clearSubtree. The text helpers measure and wrap
 * strings that mix font glyphs with inline tile images, where certain character codes select
 * images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Multiplies the first 18 colX entries and divides the rest when startLevel runs with lastKey
     * -1.
     */
    public static int scaleFactor = 2;
    public static int frameTimer;
    public static final int[][] levelTable;
    public static final int[] valueTable;
    public int[] imageSetIds = {22, 23, 24, 25, 26, 27, 28, 29, 30, 3, 4, 6, 36, 16, 20};
    public int[] iconSetIds = {16, 7, 42, 25, 21, 18, 6, 1};
    public static final String[] labels;
    public String[] texts = localizedTexts[0];
    public static final String[][] resourcePaths;
    public static final int[] offsetTable;
    public static int entityCapacity;
    public static int nodeCapacity;
    public static final int[] stepTable;
    public static final int[] limitTable;
    public Animation[] animations = new Animation[10];
    public int[] animationStates = new int[10];
    public static final int[] baseWidths;

    // Entity slots; a slot is free while entityKind is 0.
    public int[] entityKind;
    public int[] entityArg;
    public int[] entityFrame;
    public int[] entityTimer;
    public int[] entitySpeedX;
    public int[] entitySpeedY;
    public int[] entityState;
    public int[] entityX;
    public int[] entityY;
    public int[] entityTargetX;
    public int[] entityTargetY;
    public int[] entityWidth;
    public int[] entityHeight;
    public int[] entityFlags;
    public int[] entityLife;

    // Tree nodes; nodeType is 0 for a free node, 1 for a branch, 2 for a leaf, 4 for a fresh one.
    public int[] nodeType;
    public int[] nodeItem;
    public int[] nodeState;
    public int[] nodeLeft;
    public int[] nodeRight;
    public int[] nodeX;
    public int[] nodeY;
    public int[] nodeMass;
    public int[] nodeTint;
    public int[] nodeLength;
    public int[] nodeHalfWidth;
    public int[] nodeVelocity;
    public int[] nodeAcceleration;
    public int[] nodeTarget;
    public int[] nodeAngle;
    public int[] nodeSwing;
    public int[] nodeTimer;
    public int[] nodeSide;
    public int[] nodeSin;
    public int[] nodeCos;
    public int[] flagValues;
    public int[] colX;
    /**
     * Level number counted from 1; startLevel reduces it with (difficulty2 - 1) % 9, % 3 and
     * modulo the resourcePaths[0] length to pick settings and the level image.
     */
    public int difficulty2;
    public int levelScore;
    public int bestScore;
    public int cameraX2;
    public int cameraY2;
    public int cameraZ;
    public int leftCount;
    public int rightCount;
    public int downCount;
    public int bossHealth;
    public int lines;
    public int bossPhase;
    public int combo;
    public int activeMenu;
    public int dialogIndex;
    public int aimAngle;
    public int dragEntity;
    public int flashCount;
    /**
     * Holds the node index that setChildren treats as the root, whose left and right children get
     * nodeSide 0 and 1, and that startLevel passes to layoutNode.
     */
    public int cursorX;
    public int cursorX2;
    public int cursorY;
    public int redCount;
    public int blueCount;
    public int minX;
    public int endX;
    public int floorY;
    public int baseYPos;
    public int fpsCounter;
    public int collectedCount;
    public int phase;
    public int introStart;
    public int grabbedPlatform;
    public int goodIconFrame;
    public int badIconFrame;
    public int gravity;
    public int animTick;
    public int clipHeight;
    public int eventIndex;
    public int cursorX3;
    public int fadeTarget;
    public int cellX;
    public int cellY;
    public int resultIndex;
    public int alertTimer;
    public int continuesLeft;
    public int multiplier;
    public int bonusScore;
    /**
     * Half-width copied into every new branch by createBranch; startLevel sets it per mode and
     * sets 0 for modes it does not list.
     */
    public int hitStreak;
    /**
     * Length copied into every new branch's nodeLength by createBranch, paired with hitStreak in
     * startLevel.
     */
    public int missCount;
    /**
     * Length copied into every new leaf's nodeLength by createLeaf.
     */
    public int dropSpeed;
    public int gravity2;
    public int medalTier;
    /**
     * Set by startLevel from the difficulty cycle: levels 1 to 9 give 3, 3, 4, 4, 5, 5, 6, 6, 6,
     * and the cycle repeats from level 10.
     */
    public int fallDelay;
    public int bonusX;
    public int bonusY;
    public int cameraX3;
    public int cameraY3;
    public int lastMoveFrame;
    public int lastDropFrame;
    public int lastSpawnFrame;
    public int alphaLimit;
    public int textScroll;
    public int textLine;
    public int languageIndex;
    public long blinkUntil;
    public boolean isPaused;
    public boolean alternate;
    public boolean paused;
    public boolean dirty;
    public boolean isLoading;
    public boolean introPending;
    public static boolean debugMode;
    public boolean isGameOver;
    public boolean isGrounded;
    /**
     * While set, startLevel picks a random level image and random red and blue counts; a start
     * with flag -2 clears it.
     */
    public boolean failed;
    public boolean isHeld;
    public Graphics canvasGraphics;
    public String titleText;
    public String messageText;
    public String scoreText;
    public String cheatBuffer;
    public Sprite fontData;
    /**
     * Width counted for each font glyph by measureText, and the gap added after each word by
     * wrapText.
     */
    public int charHeight = 8;
    public int charWidth = 8;
    /**
     * Cleared at every level start; row 0 is handed to layoutText and drawWrappedText together
     * with dialogLines.
     */
    public int[][] collisionRects = new int[3][4];
    /**
     * Line buffer for wrapped text; wrapText writes as many entries as it produces lines and does
     * no bounds check, so long texts need this room.
     */
    public String[] dialogLines = new String[100];
    /**
     * Number of branches growBranch may still add; each call that reaches the check uses one, even
     * when the check then stops it.
     */
    public int growthBudget;

    /**
     * Resets all per-level state for the mode given by flag, then builds and places the tree;
     * isLoading is true for the whole call.
     */
    private void startLevel(int flag) {
        isLoading = true;
        // From here lastKey picks the mode for every branch below, and the intro branch later
        // changes it to 6.
        lastKey = flag;
        frameCount = 0;
        for (int i = 0; i < collisionRects.length; i++) {
            for (int k = 0; k < collisionRects[0].length; k++) {
                collisionRects[i][k] = 0;
            }
        }
        // Upper bound for the random pick among resourcePaths[1] images.
        int maxFrameId = flagValues[17];
        String levelSvg = null;
        // Modes -1 and 3 use the level's own image unless the last attempt failed; modes 5 and 1
        // always pick at random; mode 7 uses cellY as its index; other modes load nothing.
        if (lastKey == -1 || lastKey == 3) {
            if (!failed) {
                levelSvg = resourcePaths[0][(difficulty2 - 1) % resourcePaths[0].length];
            } else {
                levelSvg = resourcePaths[1][randomBelow(maxFrameId)];
            }
        } else if (lastKey == 5 || lastKey == 1) {
            levelSvg = resourcePaths[1][randomBelow(maxFrameId)];
        } else if (lastKey == 7) {
            levelSvg = resourcePaths[3][cellY];
        }

        // Blanked first so that a mode that loads no image shows nothing instead of the previous
        // level's image.
        GameCanvas.sprites[1].image = GameMidlet.blankImage;
        if (levelSvg != null) {
            GameCanvas.sprites[1] = Sprite.loadSprite(levelSvg);
            // A load that gives back blankImage counts as failed and falls back to the first level
            // image.
            if (GameCanvas.sprites[1].image == GameMidlet.blankImage) {
                GameCanvas.sprites[1] = Sprite.loadSprite(resourcePaths[0][0]);
            }
        }
        if (lastKey == -2) {
            failed = false;
        }

        alternate = paused = isGrounded = isGameOver = debugMode = false;
        dirty = true;
        isHeld = false;
        fadeTarget = 0;
        grabbedPlatform = 0;
        cellX = 0;
        alertTimer = 0;
        bossPhase = 0;
        flashCount = 0;
        cursorX = 0;
        cursorX2 = 0;
        cursorY = 0;
        fpsCounter = 0;
        collectedCount = 0;
        leftCount = 0;
        rightCount = 0;
        downCount = 0;
        bossHealth = 0;
        lines = 0;
        combo = 0;
        eventIndex = -1;
        cursorX3 = -1;
        redCount = 2;
        blueCount = 2;
        activeMenu = 0;
        dialogIndex = 0;
        dragEntity = 0;
        continuesLeft = 0;
        gravity2 = 0;
        medalTier = 1;
        multiplier = -1;
        bonusScore = -1;
        cameraX2 = 0;
        cameraY2 = 0;
        cameraZ = 0;
        aimAngle = 64;
        alphaLimit = 0;
        lastMoveFrame = frameCount;
        lastDropFrame = frameCount;
        lastSpawnFrame = frameCount;
        titleText = messageText = cheatBuffer = scoreText = "";
        textScroll = 0;
        textLine = 0;
        blinkUntil = 0L;
        // Example: a screen 176 pixels wide with charWidth 8 gives 22 glyphs per row, so
        // languageIndex becomes 19.
        languageIndex = GameCanvas.screenWidth / charWidth - 3;
        animTick = 0;
        clipHeight = 0;
        introStart = 0;
        isPaused = false;
        phase = 0;
        gravity = 4;

        // Maps any level onto 1 to 9; difficulty2 of 10 gives (9 % 9) + 1 = 1.
        int diff = (difficulty2 - 1) % 9 + 1;
        if (failed) {
            redCount = 1 + randomBelow(5);
            blueCount = 1 + randomBelow(5);
        } else if (diff % 1 == 0) {
            // Splits diff + 1 between the two colours with blue taking the extra one: diff 4 gives
            // red 2 and blue 3, and diff 5 gives 3 and 3.
            redCount = (diff + 1) / 2;
            blueCount = diff + 1 - (diff + 1) / 2;
        } else {
            redCount = diff + 1 - (diff + 1) / 2;
            blueCount = (diff + 1) / 2;
        }
        // Mode -1 uses a smaller branch shape once either colour count reaches 4.
        if (lastKey == -1) {
            if (redCount < 4 && blueCount < 4) {
                hitStreak = 15;
                missCount = 25;
            } else {
                hitStreak = 12;
                missCount = 22;
            }
        } else if (lastKey == -2) {
            hitStreak = 13;
            missCount = 25;
        } else if (lastKey == 1) {
            hitStreak = 21;
            missCount = 50;
        } else {
            hitStreak = missCount = 0;
        }
        if (lastKey == -1) {
            if (redCount < 4 && blueCount < 4) {
                dropSpeed = 15;
            } else {
                dropSpeed = 12;
            }
        } else if (lastKey == -2) {
            dropSpeed = 20;
        } else if (lastKey == 1) {
            dropSpeed = 20;
        } else {
            dropSpeed = 0;
        }
        // Horizontal limits and base line for the mode; modes -2 and the default let positions
        // reach 15 pixels past each screen edge.
        if (lastKey == -1) {
            minX = 12;
            endX = GameCanvas.screenWidth - 1 - 14 + 2;
            floorY = -20;
            baseYPos = GameCanvas.screenHeight;
        } else if (lastKey == 5) {
            minX = 12;
            endX = GameCanvas.screenWidth - 1 - 14 + 2;
            floorY = -20;
            baseYPos = GameCanvas.screenHeight;
        } else if (lastKey == 1) {
            minX = 14;
            endX = GameCanvas.screenWidth - 1 - 14;
            floorY = -20;
            baseYPos = GameCanvas.screenHeight;
        } else if (lastKey == -2) {
            minX = -15;
            endX = GameCanvas.screenWidth + 15;
            floorY = -20;
            baseYPos = GameCanvas.screenHeight - 3;
        } else {
            minX = -15;
            endX = GameCanvas.screenWidth + 15;
            floorY = -20;
            baseYPos = GameCanvas.screenHeight + 15;
        }
        switch ((difficulty2 - 1) % 9) {
            case 0:
                fallDelay = 3;
                break;
            case 1:
                fallDelay = 3;
                break;
            case 2:
                fallDelay = 4;
                break;
            case 3:
                fallDelay = 4;
                break;
            case 4:
                fallDelay = 5;
                break;
            case 5:
                fallDelay = 5;
                break;
            case 6:
                fallDelay = 6;
                break;
            case 7:
                fallDelay = 6;
                break;
            case 8:
                fallDelay = 6;
                break;
            default:
                fallDelay = 6;
                break;
        }
        // Works on a copy so that the shared static baseWidths keeps its original values for the
        // next level.
        colX = new int[baseWidths.length];
        System.arraycopy(baseWidths, 0, colX, 0, baseWidths.length);
        if (lastKey == -1) {
            for (int i = 0; i < colX.length; i++) {
                if (i < 18) {
                    colX[i] *= scaleFactor;
                } else {
                    // Integer division can reach 0, so the entry is raised to 1: a width of 1 with
                    // scaleFactor 2 gives 0 and then 1.
                    colX[i] /= scaleFactor;
                    if (colX[i] == 0) {
                        colX[i] = 1;
                    }
                }
            }
        }

        // hitStreak, missCount and dropSpeed, which createBranch and createLeaf copy into new
        // nodes, are all set before this point.
        initTree();
        startLevel();
        // Root anchor for layoutNode; in mode -2 its height depends on whether the intro is still
        // pending.
        if (lastKey == -1) {
            cameraX3 = GameCanvas.screenWidth / 2;
            cameraY3 = 0;
        } else if (lastKey == -2) {
            cameraX3 = GameCanvas.screenWidth / 2 + 2;
            if (introPending) {
                cameraY3 = GameCanvas.screenHeight / 2 + 5;
            } else {
                cameraY3 = 35 - GameCanvas.screenHeight / 2;
            }
        } else {
            cameraX3 = GameCanvas.screenWidth / 2;
            cameraY3 = 0;
        }
        addScore(0, 0);
        // Modes -2 and 1 place the tree right away from the root at cameraX3, cameraY3.
        if (lastKey == -2 || lastKey == 1) {
            updateAnimFrames();
            layoutNode(cursorX, cameraX3, cameraY3);
        }
        // Draws one frame with lastKey at -1, keeps in resultIndex the value of lastKey that
        // render leaves, and then moves to mode 6.
        if (lastKey == -1) {
            layoutNode(cursorX, cameraX3, cameraY3);
            lastKey = -1;
            paintBackground(canvasGraphics);
            render(canvasGraphics);
            resultIndex = lastKey;
            lastKey = 6;
            // Cycles by level in threes: levels 1, 2 and 3 give frames 3, 2 and 1.
            switch ((difficulty2 - 1) % 3) {
                case 0:
                    badIconFrame = 3;
                    break;
                case 1:
                    badIconFrame = 2;
                    break;
                case 2:
                    badIconFrame = 1;
                    break;
                default:
                    badIconFrame = 1;
                    break;
            }
            // Starts a 30 tick alert only when the two icon frames differ.
            alertTimer = goodIconFrame != badIconFrame ? 30 : 0;
        }
        // Mode 2 wraps texts[41] to the screen width minus a 4 pixel margin and draws it at the
        // bottom edge.
        if (lastKey == 2) {
            layoutText(texts[41], GameCanvas.screenWidth - 4, dialogLines, collisionRects[0]);
            GameCanvas.imageSets[43].drawFrame(canvasGraphics, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, 33, 0, 0);
            GameCanvas.imageSets[43].drawFrame(canvasGraphics, bonusX, bonusY, 33, 0, 1);
            drawWrappedText(canvasGraphics, GameCanvas.screenWidth / 2, frameTimer, GameCanvas.screenHeight - 4, 17, dialogLines, collisionRects[0], false);
        }
        isLoading = false;
    }

    // Grows new branches alternately on the left and right side while the budget lasts.
    private void growBranch(int node, boolean left) {
        if (node == 0) {
            return;
        }
        // Only forks with both children pass these checks, so a leaf or a half-linked node stops
        // the growth.
        if (nodeLeft[node] == 0) {
            return;
        }
        if (nodeRight[node] == 0) {
            return;
        }
        // The old value is tested before the decrement: a budget of 2 allows two branches, and the
        // third call stops with the budget at -1.
        if (growthBudget-- <= 0) {
            return;
        }
        if (left) {
            // The new branch replaces the existing child, and setChildren frees the whole old
            // subtree; growth then goes on from the new branch on the other side, giving a zigzag
            // chain.
            setChildren(node, createBranch(), 0);
            growBranch(nodeLeft[node], !left);
            return;
        }
        setChildren(node, 0, createBranch());
        growBranch(nodeRight[node], !left);
    }

    /**
     * Returns a slot to the pool as type 0; nodeSin and nodeCos stay as they were because
     * layoutNode rewrites them for every branch it places.
     */
    private void resetNode(int node) {
        nodeType[node] = 0;
        nodeItem[node] = 0;
        nodeX[node] = 0;
        nodeY[node] = 0;
        nodeLeft[node] = 0;
        nodeRight[node] = 0;
        nodeState[node] = 0;
        nodeMass[node] = 0;
        nodeTint[node] = 0;
        nodeLength[node] = 0;
        nodeHalfWidth[node] = 0;
        nodeVelocity[node] = 0;
        nodeAcceleration[node] = 0;
        nodeTarget[node] = 0;
        nodeAngle[node] = 0;
        nodeSwing[node] = 0;
        nodeTimer[node] = 0;
        nodeSide[node] = 0;
    }

    private void resetEntity(int slot) {
        entityKind[slot] = 0;
        entityArg[slot] = 0;
        entityFrame[slot] = 0;
        entityTimer[slot] = 0;
        entitySpeedX[slot] = 0;
        entitySpeedY[slot] = 0;
        entityState[slot] = 0;
        entityX[slot] = 0;
        entityY[slot] = 0;
        entityWidth[slot] = 0;
        entityHeight[slot] = 0;
        entityTargetX[slot] = 0;
        entityTargetY[slot] = 0;
        entityFlags[slot] = 0;
        entityLife[slot] = 0;
    }

    /**
     * After this, any entity access throws NullPointerException until the arrays are allocated
     * again.
     */
    private void freeEntityArrays() {
        entityKind = null;
        entityArg = null;
        entityFrame = null;
        entityTimer = null;
        entitySpeedX = null;
        entitySpeedY = null;
        entityState = null;
        entityX = null;
        entityY = null;
        entityWidth = null;
        entityHeight = null;
        entityTargetX = null;
        entityTargetY = null;
        entityFlags = null;
        entityLife = null;
    }

    private void freeNodeArrays() {
        nodeType = null;
        nodeItem = null;
        nodeX = null;
        nodeY = null;
        nodeLeft = null;
        nodeRight = null;
        nodeState = null;
        nodeMass = null;
        nodeTint = null;
        nodeLength = null;
        nodeHalfWidth = null;
        nodeVelocity = null;
        nodeAcceleration = null;
        nodeTarget = null;
        nodeAngle = null;
        nodeSwing = null;
        nodeTimer = null;
        nodeSide = null;
    }

    // Takes the first free entity slot, or the last one when all are in use.
    private int spawnEntity(int kind, int arg, int x, int y) {
        int slot = entityCapacity - 1;
        // The scan starts at 1 so slot 0 is never handed out; with a capacity of 4 and slots 1 to
        // 3 busy, slot 3 is reset and reused.
        for (int i = 1; i < entityCapacity; i++) {
            if (entityKind[i] == 0) {
                slot = i;
                break;
            }
        }
        resetEntity(slot);
        entityKind[slot] = kind;
        entityArg[slot] = arg;
        entityX[slot] = x;
        entityY[slot] = y;
        return slot;
    }

    /**
     * Each allocateNode marks its slot 4 before the next call, so the parent and both children get
     * different free slots while enough remain.
     */
    private int allocateFork() {
        int fork = allocateNode();
        setChildren(fork, allocateNode(), allocateNode());
        return fork;
    }

    /**
     * Items below 6 are frames of image set 10, items 6 to 99 use the current frame of
     * animations[item - 6], and larger items have no size.
     */
    private int itemWidth(int item) {
        if (item < 6) {
            return GameCanvas.imageSets[10].frameWidth(item);
        }
        if (item < 100) {
            return animations[item - 6].frameWidth(animations[item - 6].currentFrame);
        }
        if (item < 128) {
            return 0;
        }
        return 0;
    }

    private int itemHeight(int item) {
        if (item < 6) {
            return GameCanvas.imageSets[10].frameHeight(item);
        }
        if (item < 100) {
            return animations[item - 6].frameHeight(animations[item - 6].currentFrame);
        }
        if (item < 128) {
            return 0;
        }
        return 0;
    }

    private int createBranch() {
        int node = allocateFork();
        nodeType[node] = 1;
        nodeHalfWidth[node] = hitStreak;
        nodeLength[node] = missCount;
        // The mass is computed last, after type, half-width and length are in place.
        nodeMass[node] = computeNodeMass(node);
        return node;
    }

    private int createLeaf(int item) {
        int node = allocateFork();
        nodeType[node] = 2;
        nodeItem[node] = item;
        nodeLength[node] = dropSpeed;
        nodeMass[node] = computeNodeMass(node);
        if (item < 6) {
            // Tint keeps item + 1 in the second byte: item 2 gives 3 << 8 = 768.
            nodeTint[node] = (item + 1) << 8;
        }
        return node;
    }

    // Replaces the given children of a node; a child of 0 leaves that side as it is.
    private void setChildren(int node, int left, int right) {
        if (node == 0) {
            return;
        }
        int oldLeft = nodeLeft[node];
        int oldRight = nodeRight[node];
        if (left != 0) {
            // The old child is unlinked and its whole subtree freed before the new child is
            // linked, so replaced nodes go back to the pool.
            detachNode(oldLeft);
            clearSubtree(oldLeft);
            // Children of the root get a fixed side; deeper nodes inherit their parent's side, so
            // a node's side shows which root subtree it belongs to.
            nodeSide[left] = node == cursorX ? 0 : nodeSide[node];
            nodeLeft[node] = left;
            attachNode(left, node);
        }
        if (right != 0) {
            detachNode(oldRight);
            clearSubtree(oldRight);
            nodeSide[right] = node == cursorX ? 1 : nodeSide[node];
            nodeRight[node] = right;
            attachNode(right, node);
        }
    }

    /**
     * Linear scan that skips slot 0; with no match it returns the last slot, so callers always get
     * an index inside the arrays.
     */
    private int findNode(int type) {
        for (int i = 1; i < nodeCapacity; i++) {
            if (nodeType[i] == type) {
                return i;
            }
        }
        return nodeCapacity - 1;
    }

    /**
     * The new slot is marked 4 at once so that the next findNode(0) does not return it again.
     */
    private int allocateNode() {
        int node = findNode(0);
        resetNode(node);
        nodeType[node] = 4;
        return node;
    }

    /**
     * Visits children before the node itself, because resetNode clears the links needed to reach
     * them.
     */
    private void clearSubtree(int node) {
        if (node == 0) {
            return;
        }
        if (nodeLeft[node] != 0) {
            clearSubtree(nodeLeft[node]);
        }
        if (nodeRight[node] != 0) {
            clearSubtree(nodeRight[node]);
        }
        resetNode(node);
    }

    // Places a node and its subtree; sine and cosine are fixed point with 12 fraction bits.
    private void layoutNode(int node, int x, int y) {
        switch (nodeType[node]) {
            case 1:
                {
                    y += nodeLength[node];
                    // nodeAngle holds 8 fraction bits, which the shift drops before the table
                    // lookup.
                    int angle = nodeAngle[node] >> 8;
                    nodeCos[node] = cosine(angle);
                    nodeSin[node] = sine(angle);
                    // Children sit at the branch's lower end, half-width apart along the angle:
                    // half-width 15 with cos 4096 and sin 0 puts the left child 15 pixels left and
                    // the right child 15 pixels right.
                    int offset = -nodeHalfWidth[node];
                    int dx = offset * nodeCos[node];
                    int dy = offset * nodeSin[node];
                    layoutNode(nodeLeft[node], (dx >> 12) + x, (dy >> 12) + y);
                    // The shift rounds toward negative infinity, so small offsets can come out
                    // uneven: dx of -100 gives -1 on the left but 0 on the right.
                    layoutNode(nodeRight[node], (-dx >> 12) + x, (-dy >> 12) + y);
                    break;
                }
            case 2:
                y += nodeLength[node];
                break;
            default:
                break;
        }
        // A branch or leaf stores the point moved down by its length, and any other type stores
        // the given point unchanged.
        nodeX[node] = x;
        nodeY[node] = y;
    }

    /**
     * Maps character codes to frames of the image sets; two of them choose a frame from
     * flagValues, and any code not listed gives blankImage.
     */
    private Image getTileImage(int code) {
        switch (code) {
            case 9472:
                return GameCanvas.imageSets[26].frameImage(0);
            case 9473:
                return GameCanvas.imageSets[27].frameImage(0);
            case 9474:
                return GameCanvas.imageSets[28].frameImage(0);
            case 9475:
                return GameCanvas.imageSets[29].frameImage(0);
            case 9476:
                return GameCanvas.imageSets[30].frameImage(0);
            case 9477:
                return GameCanvas.imageSets[15].frameImage(0);
            case 9478:
                return GameCanvas.imageSets[3].frameImage(0);
            case 9479:
                return GameCanvas.imageSets[4].frameImage(0);
            case 9480:
                return GameCanvas.imageSets[1].frameImage(0);
            case 9481:
                return GameCanvas.imageSets[31].frameImage(2);
            case 9482:
                return GameCanvas.imageSets[33].frameImage(0);
            case 9483:
                return GameCanvas.imageSets[34].frameImage(0);
            case 9484:
                return GameCanvas.imageSets[32].frameImage(0);
            case 9485:
                return GameCanvas.imageSets[35].frameImage(2);
            case 9486:
                return GameCanvas.imageSets[16].frameImage(0);
            case 9487:
                return GameCanvas.imageSets[16].frameImage(1);
            case 9488:
                return GameCanvas.imageSets[16].frameImage(2);
            case 9489:
                return GameCanvas.imageSets[16].frameImage(3);
            case 9490:
                return GameCanvas.imageSets[16].frameImage(4);
            case 9491:
                return GameCanvas.imageSets[16].frameImage(5);
            case 9492:
                return GameCanvas.imageSets[16].frameImage(6);
            case 9493:
                return GameCanvas.imageSets[16].frameImage(7);
            case 9494:
                return GameCanvas.imageSets[16].frameImage(8);
            case 9495:
                return GameCanvas.imageSets[16].frameImage(9);
            case 9496:
                return GameCanvas.imageSets[16].frameImage(10);
            case 9497:
                return GameCanvas.imageSets[16].frameImage(11);
            case 9498:
                return GameCanvas.imageSets[15].frameImage(13);
            case 9499:
                return GameCanvas.imageSets[11].frameImage(1);
            case 9500:
                return GameCanvas.imageSets[3].frameImage(6);
            case 9501:
                return GameCanvas.imageSets[4].frameImage(6);
            case 9512:
                if (flagValues[2] == 0) {
                    return GameCanvas.imageSets[25].frameImage(3);
                }
                return GameCanvas.imageSets[25].frameImage(0);
            case 9513:
                if (flagValues[16] == 0) {
                    return GameCanvas.imageSets[21].frameImage(0);
                }
                return GameCanvas.imageSets[21].frameImage(1);
            case 9514:
                return GameCanvas.imageSets[37].frameImage(0);
            case 9515:
                return GameCanvas.imageSets[12].frameImage(1);
            case 9516:
                return GameCanvas.imageSets[12].frameImage(2);
            case 9517:
                return GameCanvas.imageSets[22].frameImage(0);
            case 9518:
                return GameCanvas.imageSets[10].frameImage(0);
            case 9519:
                return GameCanvas.imageSets[10].frameImage(1);
            case 9520:
                return GameCanvas.imageSets[10].frameImage(2);
            case 9521:
                return GameCanvas.imageSets[10].frameImage(3);
            case 9522:
                return GameCanvas.imageSets[10].frameImage(4);
            case 9523:
                return GameCanvas.imageSets[10].frameImage(5);
            case 9524:
                return GameCanvas.imageSets[6].frameImage(5);
            case 9525:
                return GameCanvas.imageSets[6].frameImage(4);
            case 9526:
                return GameCanvas.imageSets[14].frameImage(0);
            case 9528:
                return GameCanvas.imageSets[7].frameImage(0);
            case 9529:
                return GameCanvas.imageSets[7].frameImage(1);
            case 9530:
                return GameCanvas.imageSets[7].frameImage(2);
            default:
                return GameMidlet.blankImage;
        }
    }

    /**
     * Each character in the font charset, the space included, adds charWidth; any other character
     * adds the width of its tile image plus 2. With charWidth 8, "ab" measures 16, and an empty
     * string measures 0.
     */
    private int measureText(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            final String charset = "0123456789abcdefghijklmnopqrstuvwxyz-+.:!?TC%@\"#'(),* =P>\u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017a\u017c\u00e0\u00e2\u00e7\u00e9\u00e8\u00ea\u00eb\u00ee\u00ef\u00f4\u00fb\u00f9\u00fc\u00ff\u00e1\u00f6\u00ed\u00fa\u00f1\u00df\u00e4\u00bf";
            if (charset.indexOf(c) != -1) {
                w += charWidth;
            } else {
                Image img = getTileImage(c);
                w += img.getWidth() + 2;
            }
        }
        return w;
    }

    private int measureHeight(String text) {
        int h = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            final String charset = "0123456789abcdefghijklmnopqrstuvwxyz-+.:!?TC%@\"#'(),* =P>\u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017a\u017c\u00e0\u00e2\u00e7\u00e9\u00e8\u00ea\u00eb\u00ee\u00ef\u00f4\u00fb\u00f9\u00fc\u00ff\u00e1\u00f6\u00ed\u00fa\u00f1\u00df\u00e4\u00bf";
            if (charset.indexOf(c) != -1) {
                if (h < fontData.frameHeight(i)) {
                    h = charHeight;
                }
            } else {
                // Tile characters count as their image height plus 2, and the largest such height
                // is kept; an empty string gives 0.
                Image img = getTileImage(c);
                if (h < img.getHeight() + 2) {
                    h = img.getHeight() + 2;
                }
            }
        }
        return h;
    }

    // Splits text at newlines and wraps words to maxWidth; returns the number of lines.
    private int wrapText(String str, String[] lines, int maxWidth) {
        int lineIdx = 0;
        int pos = 0;
        int len = str.length();
        do {
            lines[lineIdx] = "";
            int endLine = str.indexOf('\n', pos);
            if (endLine == -1) {
                endLine = len;
            }
            String line = str.substring(pos, endLine);
            // A newline at the very end moves pos to the length, so no empty last line is
            // produced.
            pos = endLine + 1;
            int lineW2 = 0;
            int wordPos = 0;
            String line2 = line;
            int line2Len = line.length();
            do {
                int endWord = line2.indexOf(' ', wordPos);
                if (endWord == -1) {
                    endWord = line2Len;
                }
                String word = line2.substring(wordPos, endWord);
                int wordW = measureText(word);
                // A word wider than the whole width goes alone on the next line and is followed by
                // a fresh empty line.
                if (wordW > maxWidth) {
                    lines[++lineIdx] = word;
                    lines[++lineIdx] = "";
                    wordPos = endWord + 1;
                    lineW2 = 0;
                } else if (lineW2 + wordW > maxWidth) {
                    lines[++lineIdx] = "";
                    lineW2 = 0;
                } else {
                    lines[lineIdx] = new StringBuffer().append(lines[lineIdx]).append(word).append(' ').toString();
                    wordPos = endWord + 1;
                    lineW2 += wordW + charWidth;
                }
            } while (wordPos < line2Len);
            lineIdx++;
        } while (pos < len);
        for (int j = 0; j < lineIdx; j++) {
            // Drops each line's trailing space but keeps a line that is just one space; empty
            // input produces exactly such a line, " ", and returns 1.
            if (lines[j].length() > 0 && lines[j].charAt(lines[j].length() - 1) == ' ' && (lines[j].length() != 1 || lines[j].charAt(0) != ' ')) {
                lines[j] = lines[j].substring(0, lines[j].length() - 1);
            }
        }
        return lineIdx;
    }
}
