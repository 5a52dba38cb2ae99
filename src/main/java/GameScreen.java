import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Shared mutable value that starts at 2. The field initializer runs before the static block
     * because it appears earlier in the text, and the block never reassigns scaleFactor.
     *
     * Multiplies the first 18 tuningValues entries and divides the rest when buildScreen runs with currentScreen
     * -1.
     */
    public static int scaleFactor = 2;

    /**
     * Has no initializer of its own. The static block gives it its value, and after class
     * initialization it holds 0.
     */
    public static int introTextTop;

    /**
     * Six rows of exactly two ints each. The first column ranges from 0 to 3 and the second from 1
     * to 6, so a reader must pick a row in 0 to 5 and a column in 0 to 1.
     */
    public static final int[][] houseFillOffsets;

    /**
     * Thirteen entries, each 0 or 1, so a reader can treat an entry as a boolean test against
     * zero.
     */
    public static final int[] giftLevels;

    /**
     * Ten entries that take only the values 0, 1 and 2. Equal neighbouring values put several
     * indices under the same number, for example indices 4, 5, 8 and 9 all map to 1.
     */
    public static final int[] altFrames;

    /**
     * Eight entries in which each value from 0 to 3 appears exactly twice: 0 at indices 0 and 6, 1
     * at 1 and 4, 2 at 2 and 7, 3 at 3 and 5.
     */
    public static final int[] arrowDirections;
    public int[] preloadImageSets = new int[] {
        /* 0 */43,
        /* 1 */8,
        /* 2 */7,
        /* 3 */44 };
    public int[] titleImageSets = new int[] {
        22, 23, 24, 25, 26, 27, 28, 29, 30, 3, 4, 6, 36, 16, 20 };
    public int[] levelImageSets = new int[] {
        3, 4, 6, 16, 15, 22, 12, 17, 10, 13, 9, 19, 11, 14, 18 };
    public int[] creditsImageSets = new int[] {
        16, 7, 42, 25, 21, 18, 6, 1 };

    //Language
    /**
     * Language names; an index into this array is also the row of textTable that becomes texts.
     */
    public static final String[] languageNames;

    /**
     * Starts on the first language's strings; handleDialogInput swaps in another row of textTable
     * when a language is picked.
     */
    public String[] texts = textTable[0];

    //Texts
    public static final String[][] textTable;
    public String[] musicFiles = {"ingame.mid", "intro.amr", "", ""};

    /**
     * Jagged array whose rows hold 10, 6, 1 and 2 names. An index valid for one row can overrun
     * another, so each lookup has to be bounded by that row's own length.
     */
    public static final String[][] resourcePaths;

    /**
     * Two preset sets of six rows with four ints each. The last column is 0 in every row of the
     * first set and 36 in every row of the second set.
     */
    public static final int[][][] ropeSegments;

    /**
     * Ascending start positions whose gaps grow by one (2, 3, 4, 5, 6). Entry k equals k*(k+3)/2,
     * for example k = 4 gives 4*7/2 = 14.
     */
    public static final int[] houseFillFrames;

    /**
     * Non-final and set by the static block to 300, three times maxNodes, so any class may
     * later reassign it.
     *
     * Upper bound of the actor loop in updateActors and of the free-slot search when a box actor
     * ends.
     */
    public static int maxActors;

    /**
     * Non-final companion of maxActors, set by the static block to 100.
     *
     * Upper bound of the node loops in updateSwings and in the imbalance redistribution.
     */
    public static int maxNodes;

    /**
     * Twenty entries. The value 22 appears at indices 3 and 12 and the value 24 at indices 5 and
     * 14, so two positions can yield the same id.
     */
    public static final int[] hintTextIds;

    /**
     * Nineteen entries. The second group of six is the first group plus one, element by element:
     * 11 becomes 12, 7 becomes 8, 9 becomes 10, and so on up to 17 becoming 18.
     */
    public static final int[] creditTextIds;
    public FrameSet[] itemImageSets = new FrameSet[10];
    public int[] itemNewFlags = new int[10];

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
    public int[][] keySlots;

    /**
     * One row per credit entry: the entry's first line offset within dialogLines, and its line
     * count, both filled by initTree on screen 1.
     */
    public int[][] creditLineRanges;
    /**
     * Key icon (frame of imageSets[16]: 0 to 9 for the number keys, 10 for '*', 11 for '#') of
     * each key slot: slots 0 to 4 are the left switches of a level and 5 to 9 the right ones,
     * slots 10 to 17 the title's items (play, about, language, story, random, instant, credits,
     * fireworks). The same icon names the key that acts on the slot.
     */
    public char[] slotKeyIcons = {1, 4, 7, 10, 0, 3, 6, 9, 11, 8, 5, 1, 8, 2, 3, 6, 4, 7};

    // letters printed on the phone keypad keys 0-9
    public static final char[][] charTable;

    /**
     * Thirty-two entries that never decrease, running from -16 to 10 and staying at zero for
     * indices 13 to 19.
     */
    public static final int[] wipeEdgeOffsets;

    /**
     * Twenty-two unnamed ints read only by position. Inserting or removing an entry shifts the
     * meaning of every later index.
     */
    public static final int[] baseTuningValues;

    /**
     * Parallel per-actor arrays, reallocated together in initActors; positions are scaled by 256
     * (shifted left by 8).
     */
    // Entity slots; a slot is free while actorKind is 0.
    public int[] actorKind;
    public int[] actorSubtype;
    public int[] actorPhase;
    public int[] enemyX;
    public int[] actorFrame;
    public int[] actorTimer;
    public int[] actorTarget;
    public int[] actorX;
    public int[] actorY;
    public int[] actorAuxX;
    public int[] actorAuxY;
    public int[] actorVelX;
    public int[] actorVelY;
    public int[] actorLimitX;
    public int[] actorLayer;

    // Tree nodes; nodeType is 0 for a free node, 1 for a branch, 2 for a leaf, 4 for a fresh one.
    /**
     * Each node's kind, indexed by node number. The tree code treats 1 as an inner node and 2 as a
     * leaf whose label is in nodeItem, counts 3 together with 2, and stops walking at kind 0. Node
     * index 0 stands for no node.
     *
     * Node type as the code reads it: 1 has two children, nodeLeftChild[i] and nodeRightChild[i], and swings;
     * 2 is a platform that takes load from landing actors; any other value makes an arriving actor
     * fall.
     */
    public int[] nodeType;
    public int[] nodeItem;

    /**
     * Parent index of each node; 0 for the root or for a node that has been unlinked.
     *
     * Parent node of each node; landing and dropping actors pass their load change to addNodeLoad
     * with it, and the imbalance handler flips the label of the grabbed platform's parent.
     */
    public int[] nodeParent;

    /**
     * First child index of each node; nodeRightChild holds the second child, and 0 in either means that
     * slot is empty.
     */
    public int[] nodeLeftChild;
    public int[] nodeRightChild;
    public int[] nodeX;
    public int[] nodeY;

    /**
     * Running sum per node. addNodeLoad adds a change to a node and to every ancestor, so
     * each value includes those of the subtrees linked beneath it.
     *
     * Per-node load, where >> 8 gives whole units; a platform grows by loadPerActor for each actor
     * that settles on it and shrinks by loadPerActor when one drops off.
     */
    public int[] nodeLoad;
    public int[] nodeMaxLoad;
    public int[] nodeStemLength;
    public int[] nodeHalfWidth;
    public int[] nodeSwitchState;
    public int[] nodeBoundsB;
    public int[] nodeBoundsC;

    /**
     * Swing of each node, driven by updateSwings from its children's loads.
     */
    public int[] nodeAngle;
    public int[] angleVel;

    /**
     * Units of load on a node that are queued to drop; sitting actors (phase 4) leave one by one
     * while this is above zero.
     */
    public int[] nodePendingDrops;

    /**
     * Side flag of a node: 0 counts toward leftCount and any other value toward rightCount, and
     * the imbalance handler uses it to split the remaining loads.
     */
    public int[] nodeSide;
    public int[] nodeSine;
    public int[] nodeCosine;

    /**
     * Persisted settings and progress: index 18 holds the language index, index 0 gates leaving
     * state 2, and several options use a pair in which index n enables the option (when >= 0) and
     * n+1 is a flag cleared on first use.
     */
    public int[] flagValues;
    public int[] hintsShown;

    /**
     * Speed values; entry 1 is the machine's vertical speed and entry 16 the creature walker's
     * horizontal speed.
     *
     * Tuning values read by index throughout the actor update (speeds, cooldowns, frame divisors);
     * entries 16 and 17 are raised during play after certain falls.
     */
    public int[] tuningValues;
    public int rightSoftKeyAction;

    /**
     * Frames left during which imbalance checks are skipped; set to 15 after each imbalance.
     */
    public int imbalanceCooldown;
    public int introRevealHeight;
    public int pageIndex;
    public int screenAfterWipe;
    public int toleranceChangeTimer;
    public int dialogSpeaker;
    public int dialogHintId;
    public int pendingGiftHint;

    /**
     * Half-width copied into every new branch by createBranch; initActors sets it per mode and
     * sets 0 for modes it does not list.
     */
    public int branchHalfWidth;

    /**
     * Length copied into every new branch's nodeStemLength by createBranch, paired with branchHalfWidth in
     * initActors.
     */
    public int branchLength;

    /**
     * Length copied into every new leaf's nodeStemLength by createLeaf.
     */
    public int leafLength;

    /**
     * Frames left after an imbalance before sitting actors may start dropping off.
     */
    public int dropOffDelay;
    public int fallsPerCreature;

    /**
     * Set by initActors from the difficulty cycle: levels 1 to 9 give 3, 3, 4, 4, 5, 5, 6, 6, 6,
     * and the cycle repeats from level 10.
     */
    public int houseKindCount;
    public int panelTop;
    public int boxStartX;
    public int boxStartY;
    public int boxEndX;
    public int boxEndY;
    public int boxWidth;
    public int boxHeight;
    public int animLength;
    public int introFigureX;
    public int introFigureY;
    public int treeOriginX;
    public int treeOriginY;
    public int lastLeftJumpFrame;
    public int lastRightJumpFrame;
    public int lastRootDropFrame;
    public int loadPerActor;
    public int resultsKeyDelay;
    public int charRow;
    public int charColumn;
    public int maxTypedLength;
    public int topLaneY;
    public int groundY;
    public int walkerTotal;
    public int collectedCount;
    public int phase;
    public int introStart;

    /**
     * Swing of the root node from the previous frame, kept so that dirty is set only on a
     * change.
     */
    public int lastRootAngle;

    /**
     * Largest whole-unit difference between the root node's two children before an imbalance
     * fires; updateFrame resets it to nextTolerance when toleranceChangeTimer runs out.
     */
    public int imbalanceTolerance;
    public int nextTolerance;
    public int rootSwingGain;
    public int animTick;
    public int clipHeight;
    public int leftSoftKeyAction;

    /**
     * Level number counted from 1; initActors reduces it with (levelNumber - 1) % 9, % 3 and
     * modulo the resourcePaths[0] length to pick settings and the level image.
     */
    public int levelNumber;
    public int score;
    public int homePercent;
    public int lines;
    public int homePoints;
    public int catchPercent;
    public int catchPoints;
    public int menuCount;
    public int newScore;
    public int perfectFlag;
    public int filledLives;
    public int maxLives;
    public int fallCount;
    public int creaturesCaught;
    public int creaturesSpawned;
    public int leftCount;
    public int rightCount;
    public int leftCapacity;
    public int rightCapacity;

    /**
     * Node most recently landed on or grabbed; updateActors queues its whole load to drop when the
     * imbalance limit is crossed.
     */
    public int grabbedPlatform;
    public int lastCreditNode;
    public int bossHealth;
    public int dialogSlot;
    public int machineSlot;
    public int aimAngle;

    /**
     * Slot of the creature walker, 0 when there is none; several phases test this before touching
     * that slot's position.
     */
    public int creatureSlot;
    public int flippedSwitch;

    /**
     * Holds the node index that setChildren treats as the root, whose left and right children get
     * nodeSide 0 and 1, and that buildScreen passes to layoutNode.
     */
    public int rootNode;
    public int leafCount;
    public int branchCount;
    public int leftBranchCount;
    public int rightBranchCount;
    public int minX;
    public int maxX;
    public long splashEndTime;
    public long tapDeadline;
    public boolean charPending;
    public boolean levelWon;
    public boolean levelOver;
    public boolean canContinue;
    public boolean dirty;
    public boolean isLoading;
    public boolean introPending;
    public boolean exitGame;
    public boolean cheatMode;
    public static boolean pauseMenuOpen;
    public static boolean hidden;
    public boolean isGameOver;

    /**
     * Latched true when the imbalance limit is crossed and cleared once the difference is back
     * within imbalanceTolerance, so one crossing counts only once.
     */
    public boolean overTolerance;

    /**
     * While set, buildScreen picks a random level image and random red and blue counts; a start
     * with flag -2 clears it.
     */
    public boolean randomLevels;
    public int backgroundColor;
    public boolean typingLocked;
    public int[] requiredImageSets;
    public int missingImageSetCount;
    public int loadProgress;
    public int screenAfterLoad;
    public Image sceneBuffer;
    public Graphics sceneGraphics;
    public int frameParity;
    public int tickCount;

    /**
     * Text-entry buffer for state 5; typeChar only appends while it is shorter than maxTypedLength,
     * so maxTypedLength is its length cap.
     */
    public String titleText;

    /**
     * Text built up by kind 7 actors as they fall off the bottom of the screen.
     */
    public String fireworkQueue;

    // score digits shown in the HUD
    public String scoreText;

    /**
     * Collects '*' and '#' presses on the main screen; it is only emptied after one of the
     * sequences checked in handleMainInput matches.
     */
    public String cheatBuffer;

    // bitmap font glyphs
    public Sprite fontData;
    public SoundPlayer[] soundPlayers = new SoundPlayer[4];

    /**
     * Width counted for each font glyph by measureText, and the gap added after each word by
     * wrapText.
     */
    public int charHeight = 8;
    public int charWidth = 8;

    // Paging state per text box: [firstLine, endLine, linesShown]
    /**
     * Cleared at every level start; row 0 is handed to layoutText and drawWrappedText together
     * with dialogLines.
     *
     * Row 0 is the scroll state for dialogLines (offset, limit, step, height), and row 2 holds the
     * number of gameOverLines lines in index 1.
     */
    public int[][] textMetrics = new int[3][4];

    /**
     * Line buffer for wrapped text; wrapText writes as many entries as it produces lines and does
     * no bounds check, so long texts need this room.
     */
    public String[] dialogLines = new String[100];
    public String[] menuItems = new String[5];
    public String[] gameOverLines = new String[5];
    public boolean showDebugInfo;
    public long fps;
    public int saveCount;
    public int drawnTickCount;
    public int debugMark;
    public int m_nFrmGlobalTimerSkip2;
    public short[] gradientFrom = new short[3];
    public short[] gradientTo = new short[3];
    public short[] gradientOut = new short[3];
    public short[] gradientError = new short[3];

    /**
     * Value for the branch being built. It is set to leftBranchCount and then to rightBranchCount just
     * before each growBranch call.
     *
     * Number of branches growBranch may still add; each call that reaches the check uses one, even
     * when the check then stops it.
     */
    public int growthBudget;

    /**
     * Flat byte array read together with letterDotCounts. Every value in it lies between -2 and 2.
     */
    public static final byte[] letterDotOffsets;

    /**
     * Thirty-four short entries ranging from 7 to 19. Its order has to line up with the way
     * letterDotOffsets is laid out.
     */
    public static final short[] letterDotCounts;

    /**
     * Private, so only this class reads it. All eight values are below 2^24, for example the
     * largest, 16734721, is under 16777216, so no entry sets the top byte of its int.
     */
    private static final int[] colorPalette;

    // rising curve from 0 to 256
    public static final int[] easeOutCurve;

    /**
     * Holds the game's lookup data in static arrays that the static initializer fills once, when the
     * class is first initialized: per-language message tables, background image names, map presets,
     * numeric curves and coordinate tables. Every field is public and static except colorPalette, so other
     * classes read entries directly by index. The position of each entry is what identifies it, and
     * reordering any array changes what its readers get. The initializer also writes the inherited
     * GameCanvas.imageSetNames, so that list is only in place after GameScreen's class initialization
     * has run. The non-final fields scaleFactor, introTextTop, maxActors and maxNodes are shared by
     * every reader, and an assignment from any class is seen by all of them.
     */
    static {
        // A later statement in this same block sets introTextTop to 0, and that is the value left once
        // initialization completes.
        introTextTop = 35;
        // Final arrays assigned in a static block must be assigned exactly once on every path,
        // which is why each one gets a single statement here.
        houseFillOffsets = new int[][]{{2, 6}, {0, 6}, {1, 3}, {2, 6}, {2, 1}, {3, 3}};
        giftLevels = new int[]{0, 0, 1, 0, 1, 0, 0, 0, 1, 1, 1, 0, 0};
        altFrames = new int[]{0, 0, 0, 0, 1, 1, 2, 2, 1, 1};
        arrowDirections = new int[]{0, 1, 2, 3, 1, 3, 0, 2};
        // Final assignment of introTextTop during initialization, replacing the 35 set above.
        introTextTop = 0;
        // Four entries whose order matches the rows of textTable (English, French, German, Spanish), so
        // one language index can select both the name and its message row. Accented letters are
        // written as Unicode escapes, which keeps the source file plain ASCII.
        languageNames = new String[]{"english", "fran\u00e7ais", "deutsch", "espa\u00f1ol"};
        // One row per language, with messages lined up by slot position across rows: slots 0 and 3
        // hold "?" in every row, and slot 2 differs per language. Several messages embed
        // characters from the U+2500 range at matching places in every language, so a translation
        // edit has to keep those characters and the slot order intact. Reading a slot that exists
        // in one row but not in another would throw, so new messages must be appended to all four
        // rows.
        textTable = new String[][]{
                //EN
                {"?",
                "welcome to inchville!\n\nthe \u2506\u2507 need your help. in return they will open the:\n\u2500 \u2502 \u2503 \u2501 \u2504 \nfor you, one at a time. each box holds a surprise inside...\n\nhow to play:\n\nhelp all \u2506\u2507 get home.\ntell them which way to go like this:\n\nkey \u250f + \u2534 = \u2535\nkey \u250f + \u2535 = \u2534\n\ndon't let either side of the town get too heavy else you lose one:\n\u251b\nif you lose all of them, the game is over!\n\nremember: falling \u251d\u251c will wake up:\n\u2505\nbut don't panic, instead use the:\n\u252b\nwith key \u2513 to create:\n\u252d\nand get rid of him.you can also operate the bubble machine with the left softkey or the center key.\n\nhowever you cannot use the:\n\u252c\nif your score is:\n\u2536\u2536\u2536\u2536\u2536\n\n\nthat's everything you need to know.\n\ninchvilleT\nversion \u2537\nC2006 bluefin studio\nall rights reserved\n\nwww.bluefin-\nstudio.example\n\nfor more information or help please write to:\nhelp@bluefin-\nstudio.example",
                "\u2508", "?",
                "the story of inchville:\n\nthe inchvilles are born inside big purple flowers. they never sleep.\nwhen they are young, they would play all day long and when they grow up, they would build new cottages for the next generation.\nthey lived happily in small cottages on the ground.\nbut then came the heavy rains, so the inchvilles decided to build a town high above the ground, where they will be safe for the future.\nand build a town they did, on the biggest branch of the old black googol tree.\nbut little did they know that deep inside this tree lives a dark creature called darwin.\nhis dark color makes him blend in with the tree and if he's not moving, one would think it's just an ordinary small tree branch.\ndarwin likes to sleep all day long and doesn't like company.\nbut what gets him really angry is when someone disturbs his nap.",
                "inchvilleT \nbluefin \nstudio\nC2006", "game\ncredits:", "managing\ndirector:",
                "daniel\nkorver\n(dako)", "project\nmanager:", "martin\nselby\n(marsel)", "design\nand\ncode:",
                "simon\nrazek\n(s1mo)", "graphics:", "lukas\nbenn\n(lub)", "sound:",
                "adam\nkovner\n(adako)", "special\nthanks:", "robert\nhallan\n(robby)",
                "welcome to inchville!\n\nthe \u2506\u2507 need your help. in return they will open the:\n\u2500 \u2502 \u2503 \u2501 \u2504 \nfor you, one at a time. each box holds a surprise inside...",
                "loading..",
                "help all \u2506\u2507 get home.\ntell them which way to go like this:\n\nkey \u250f + \u2534 = \u2535\nkey \u250f + \u2535 = \u2534",
                "ouch!\ndon't let either side of the town get too heavy else you lose one:\n\u251b\nif you lose all of them, the game is over!",
                "oh no!\nthe falling \u251d\u251c have woken up:\n\u2505\nuse the:\n\u252b\nwith key \u2513 to create:\n\u252d\nand get rid of him.",
                "mate, the key you just pressed is totally useless in this game.\n\non this level you need only these keys:\n\n\u250f and \u2511",
                "\u252a\nyou have new presents. why not open them now?", "stage \u251e\nclear!", "random stage clear!",
                "the magic word is:",
                "you cannot use the:\n\u252c\nif your score is:\n\u2536\u2536\u2536\u2536\u2536\n",
                "\u250c\nyou activated\ninstant play.\n\nnext time the game will start automatically.", "?",
                "\u251d\u251c \u251f% = \u2520", "perfect!", "record:", "paused", "level \u251e\npaused",
                "press P to play", "\u251a \u2521% = \u2523\n", "perfect game bonus:\n\u251b", "\u250c",
                "long before the moon was round, there was a town called inchville, hanging seven feet above the ground.\nbuilt by the inchvilles, who were just one inch tall, on a branch of the googol tree, the oldest tree of all.\nwell, in a nutshell, that's the plot.\nbut remember: it still exists, i kid you not!",
                "congratulations!\nyou've acquired:\n\n\u2500 > \u2509\nthe story of inchville",
                "congratulations!\nyou've acquired:\n\n\u2502 > \u250a\nfireworks show",
                "congratulations!\nyou've acquired:\n\n\u2503 > \u250b\ngame credits",
                "congratulations!\nyou've acquired:\n\n\u2504 > \u250d\nrandom level feature",
                "congratulations!\nyou've acquired:\n\n\u2501 > \u250c\ninstant play feature", "type something..",
                "new record!", "narrator:", "niels\nostberg\n(nio)", "tester:", "oliver\ntamm\n(olli)",
                "game over", "game over\nlevel \u251e", "\u2518:\u2528", "\u2519:\u2529", "\u2522", "\u2524",
                "new score: \u2527", "do you really want to return to the real world?",
                "would you like to continue from\nlevel \u251e?", "continue", "new", "yes", "no", "really abort game?",
                "key \u2513: cancel"},
                //FR
                {"?",
                "inchville\nversion \u2537\n(c)2006 bluefin studio\nall rights reserved\nwww.bluefin-\nstudio.example\n\nhelp@bluefin-\nstudio.example",
                "merci de jouer!", "?",
                "l'histoire d'inchville:\n\nles inchviliens naissent dans de grandes fleurs violettes. ils ne dorment jamais quand ils sont jeunes, ils passent leur journ\u00e9e \u00e0 jouer, mais quand ils grandissent, ils construisent des maisons pour les g\u00e9nerations futurs. ils v\u00e9curent heureux dans leurs maisons sur terre. mais soudain, arriv\u00e9rent de fortes pluies, alors les inchviliens d\u00e9cid\u00e9rent de construire un village au dessus du sol o\u00f9 ils pourraient \u00eatre en s\u00e9curite pour toujours. ils construirent leur village sur la plus grande branche du vieil arbre noir googol. mais il s'averra qu'au profond de cet arbre vivait une sinistre cr\u00e9ature appell\u00e9 darwin. sa couleur noire lui servait de camouflage le rendant semblable \u00e0 une branche ordinaire. darwin aime dormir et n'appr\u00e9cie pas la compagnie. mais quand on d\u00e9range sa si\u00e9ste, il devient furieux.",
                "inchville\nbluefin\nstudio\n(c)2006", "jeu credits:", "managing\ndirector:",
                "daniel\nkorver\n(dako)", "project\nmanager:", "martin\nselby\n(marsel)", "design\nand\ncode:",
                "simon\nrazek\n(s1mo)", "graphics:", "lukas\nbenn\n(lub)", "sound:",
                "adam\nkovner\n(adako)", "special\nthanks:", "robert\nhallan\n(robby)",
                "bienvenue \u00e0 inchville!\n\nles inchviliens ont besoins de ton aide. en retour, ils t'ouvrirons des coffres plein de surprises. chaque coffre contient une surprise.",
                "chargement...",
                "aides tous les inchviliens \u00e0 rejoindre leurs maisons. dirige les en changant le sens des fl\u00e8ches gr\u00e2ce aux claviers du t\u00e9l\u00e8phone.",
                "ne laisse pas un c\u00f4te du village devenir trop lourd, sinon t'en perdra une partie. si tu les perds toutes, le jeu sera fini!",
                "en tombant, les inchviliens vont r\u00e9veiller darwin. utilise la machine aux bulles avec le clavier 5 pour faire des bulles et se d\u00e9barasser de lui.\ntu peut aussi manipuler la machine a bulles de savon avec le softkey gauche ou le bouton central.",
                "ami(e), le clavier que tu viens de pr\u00e9sser est sans utilit\u00e9 dans ce jeu, \u00e0 ce niveau t'as besoin que des claviers: 1 et 3",
                "t'as de nouveaux cadeaux, pourquoi ne pas les ouvrir maintenant?", "niveau \u251e termin\u00e9!",
                "niveau al\u00e9atoire termin\u00e9!", "le mot magique est:",
                "tu ne peux pas utiliser la machine \u00e0 bulles si tu as 00000 points",
                "lancer: jeu direct la prochaine fois, le jeu se lancera automatiquemant.", "?",
                "\u251d\u251c \u251f% = \u2520", "parfait!", "record:", "pause", "niveau \u251e\npause",
                "tape 5: jouer", "\u251a \u2521% = \u2523", "bonus pour jeu parfait:\u251b", "\u250c",
                "bien avant que la lune devienne ronde, il y avait un petit village appell\u00e9 inchville. construit par les inchviliens \u00e0 sept pas au dessus du sol sur une branche du plus vieil arbre du monde googol. cette legende existe bel et bien... je ne plaisante pas!",
                "f\u00e9licitation!\ncadeau:\nl'histoire d'inchville", "f\u00e9licitation!\ncadeau:\nfeux d'artifices",
                "f\u00e9licitation!\ncadeau:\ncr\u00e9dits jeu", "f\u00e9licitation!\ncadeau:\nniveau du chanceux",
                "f\u00e9licitation!\ncadeau:\noption jeu direct", "entrer texte", "nouveau record!", "narrator:",
                "niels\nostberg\n(nio)", "tester:", "oliver\ntamm\n(olli)", "jeu fini", "jeu fini",
                "\u2518:\u2528", "\u2519:\u2529", "\u2522", "\u2524", "nouveau score: \u2527",
                "veux-tu vraiment revenir \u00e0 la r\u00e9alit\u00e9?",
                "veux-tu continuer \u00e0 partir du\nniveau \u251e?", "continuer", "nouveau", "oui", "non",
                "la partie va \u00eatre perdue. continuez?", "bouton 5: annulation "},
                //DE
                {"?",
                "inchville\nversion \u2537\n(c)2006 bluefin studio\nalle rechte vorbehalten\nwww.bluefin-\nstudio.example\n\nhelp@bluefin-\nstudio.example",
                "danke\nf\u00fcrs spielen!", "?",
                "die geschichte von inchville:\n\ndie inchviller werden in gro\u00dfen violetten blumen geboren. sie schlafen nie. wenn sie jung sind, spielen sie den lieben langen tag und wenn sie \u00e4lter werden, bauen sie neue h\u00fctten f\u00fcr die n\u00e4chste generation. bislang lebten sie gl\u00fccklich in kleinen h\u00fctten am boden. dann aber begann es, heftig zu regnen und die inchviller beschlossen, eine stadt hoch \u00fcber dem boden zu errichten, wo sie in zukunft sicher sein w\u00fcrden. gesagt, getan: sie bauten eine neue stadt auf dem dicksten ast des alten, schwarzen gogolbaums. was sie jedoch nicht wussten: tief im innern des baums lebt eine d\u00fcstere kreatur namens darwin. aufgrund seiner dunklen farbe sieht er aus wie ein teil des baums und wenn er sich nicht bewegt, glaubt man, es handele sich nur um einen gew\u00f6hnlichen kleinen ast. darwin schl\u00e4ft gerne den ganzen tag und mag keine gesellschaft. was ihn aber wirklich \u00e4rgert, das ist, wenn jemand seinen schlaf st\u00f6rt.",
                "inchville\nbluefin\nstudio\n(c)2006", "vorspann:", "gesch\u00e4ftsf\u00fchrender\ndirektor:",
                "daniel\nkorver\n(dako)", "projekt-\nmanager:", "martin\nselby\n(marsel)", "design\nund\ncode:",
                "simon\nrazek\n(s1mo)", "grafiken:", "lukas\nbenn\n(lub)", "ton:", "adam\nkovner\n(adako)",
                "besonderer\ndank:", "robert\nhallan\n(robby)",
                "willkommen in inchville!\n\ndie inchviller brauchen deine hilfe. als dank \u00f6ffnen sie nacheinander ihre geschenkk\u00e4sten f\u00fcr dich. jeder kasten enth\u00e4lt eine \u00fcberraschung...",
                "laden...",
                "hilf allen inchvillern, nach hause zu finden.\nweise ihnen den weg, indem du mithilfe der telefontaste die wegweiser verschiebst.",
                "achte darauf, keine seite der stadt zu \u00fcberlasten, sonst verlierst du ein kleeblatt. wenn du alle verlierst, ist das spiel zu ende!",
                "durch herabfallende inchviller wird darwin geweckt.\nverwende taste 5, um mit der seifenblasen-\nmaschine\nblasen zu erzeugen und ihn loszuwerden.\ndu kannst die seifenblasen-\nmaschine auch mit der linken softkey-taste oder der mittlere softkey-taste bedienen.",
                "kumpel, die taste, die du soeben gedr\u00fcckt hast, wird in diesem spiel \u00fcberhaupt nicht gebraucht.\nauf diesem level brauchst du nur die tasten\n1 und 3",
                "du hast neue geschenke. m\u00f6chtest du sie nicht jetzt sofort \u00f6ffnen?",
                "level \u251e\ngel\u00f6scht!", "zufallslevel gel\u00f6scht!", "das zauberwort lautet:",
                "mit  00000 punkten kannst du die seifenblasen-\nmaschine nicht verwenden.",
                "du hast aktiviert:\nsofortspiel.\nn\u00e4chstes mal startet das spiel automatisch.", "?",
                "\u251d\u251c \u251f% = \u2520", "perfekt!", "rekord:", "pause", "level \u251e\npause",
                "start: dr\u00fccke 5", "\u251a \u2521% = \u2523", "bonus f\u00fcr perfektes spiel:\n\u251b", "\u250c",
                "lange bevor der mond war rund,\neinst eine stadt es gab: inchville, zwei meter entfernt vom grund.\nerbaut von seinen bewohnern, die nur zwei zentimeter klein\nauf einem ast des alten gogolbaums, so sollte es sein.\nkurz und gut, hiervon handelt die geschicht,\nund inchville gibt's heute noch, ich flunkere nicht!",
                "gl\u00fcckwunsch!\ndu hast\ndie geschichte von inchville erhalten.",
                "gl\u00fcckwunsch!\ndu hast\ndie feuerwerk-show erhalten.",
                "gl\u00fcckwunsch!\ndu hast\nden vorspann erhalten.",
                "gl\u00fcckwunsch!\ndu hast\ndie zufallslevel-\nfunktion erhalten.",
                "gl\u00fcckwunsch!\ndu hast\ndie sofortspiel-\nfunktion erhalten.", "gib irgendetwas ein",
                "neuer rekord!", "erz\u00e4hler:", "niels\nostberg\n(nio)", "tester:",
                "oliver\ntamm\n(olli)", "spiel aus", "spiel aus\nlevel \u251e", "\u2518:\u2528", "\u2519:\u2529",
                "\u2522", "\u2524", "neue punktzahl: \u2527",
                "m\u00f6chtest du wirklich in die reale welt zur\u00fcckkehren?",
                "m\u00f6chtest du bei\nlevel \u251e fortfahren?", "weiter", "neu", "ja", "nein",
                "das aktuelle spiel wird abgebrochen. weiter?", "taste 5: abbrechen"},
                //ES
                {"?",
                "inchville\nversi\u00f3n \u2537\n(c)2006 bluefin studio\ntodos los derechos reservados\nwww.bluefin-\nstudio.example\n\nhelp@bluefin-\nstudio.example",
                "gracias\npor jugar!", "?",
                "la historia de inchville:\n\nlos pulgarcitos nacen dentro de grandes flores violeta. nunca duermen.\ncuando son j\u00f3venes, juegan todo el d\u00eda y cuando crecen construyen caba\u00f1as para las pr\u00f3ximas generaciones.\nviv\u00edan felices en peque\u00f1as caba\u00f1as en la tierra.\npero entonces vinieron las lluvias, y los pulgarcitos decidieron construir un pueblo en las alturas\nlejos del piso, donde estar\u00e1n a salvo en el futuro.\ny un pueblo construyeron, en la rama m\u00e1s alta del viejo \u00e1rbol negro googol.\npero inocentes no sab\u00edan que dentro del \u00e1rbol vive una oscura criatura llamada darwin.\nsu oscuro color lo camufla con el \u00e1rbol y si no se moviera,\nuno pensar\u00eda que es s\u00f3lo otra rama m\u00e1s.\na darwin le gusta dormir todo el d\u00eda, y no le gusta la compa\u00f1\u00eda.\npero es cuando alguien interrumpe su siesta que de pone realmente furioso.\n",
                "inchville\nbluefin\nstudio\n(c)2006", "cr\u00e9ditos\ndel juego:", "director\nadministrativo:",
                "daniel\nkorver\n(dako)", "administrador\nde proyecto:", "martin\nselby\n(marsel)",
                "dise\u00f1o\ny\nc\u00f3digo:", "simon\nrazek\n(s1mo)", "gr\u00e1ficos:", "lukas\nbenn\n(lub)",
                "sonido:", "adam\nkovner\n(adako)", "agradecimientos\nespeciales:", "robert\nhallan\n(robby)",
                "bienvenido a inchville!\n\nlos pulgarcitos necesitan tu ayuda. como agradecimiento abrir\u00e1n sus\nregalos para ti, uno por vez. cada caja guarda una sorpresa dentro...\n",
                "cargando..",
                "ayuda a los pulgarcitos a volver a casa.\ndiles para que lado ir cambiando las flechas del camino,\nusando las teclas del tel\u00e9fono.",
                "no dejes que ninguno de los lados del pueblo se vuelvan pesados o perder\u00e1s un tr\u00e9bol.\nsi pierdes todos, el juego se termina!",
                "los pulgarcitos que caigan despertar\u00e1n a darwin.\nusa la m\u00e1quina de burbujas\ncon la tecla 5 para crear burbujas y deshacerte de \u00e9l.\ntambi\u00e9n puedes manejar la m\u00e1quina de burbujas con el bot\u00f3n izquierdo o con el bot\u00f3n central.",
                "la tecla que presionaste es totalmente inutil en este juego.\nen este nivel s\u00f3lo necesitas estas teclas:\n1 y 3",
                "\u00bftienes nuevos regalos. por qu\u00e9 no abrirlos ahora?", "level \u251e\ncompleto!",
                "nivel aleatorio completo!", "la palabra m\u00e1gica es:",
                "no puedes usar la m\u00e1quina de burbujas si tu puntajes es 00000.",
                "has activado:\njuego instantaneo..\n\nla pr\u00f3xima vez el juego comenzar\u00e1 autom\u00e1ticamente..",
                "?", "\u251d\u251c \u251f% = \u2520", "perfecto!", "record:", "pausado", "level \u251e\npausado",
                "bot\u00f3n 5: juego", "\u251a \u2521% = \u2523", "bonus por juego perfecto:\n\u251b", "\u250c",
                "mucho antes de que la luna fuera redonda, hab\u00eda un pueblo llamado inchville,\ncolgando a siete pulgadas del piso.\nconstruida por los pulgarcitos, que med\u00edan s\u00f3lo una pulgada de alto,\nen una rama del \u00e1rbol googol, el \u00e1rbol m\u00e1s viejo de todos.\nbueno, en esumen, esa es la historia.\npero recuerda: todav\u00eda existe, y no miento!",
                "felicitaciones!\nhas adquirido:\nla historia de inchville",
                "felicitaciones!\nhas adquirido:\ndespliegue de fuegos artificiales",
                "felicitaciones!\nhas adquirido:\ncr\u00e9ditos", "felicitaciones!\nhas adquirido:\nniveles aleatorios",
                "felicitaciones!\nhas adquirido:\njuego instant\u00e1neo", "escribe algo..", "nuevo record!",
                "narrador:", "niels\nostberg\n(nio)", "tester:", "oliver\ntamm\n(olli)",
                "juego terminado", "juego terminado\nnivel \u251e", "\u2518:\u2528", "\u2519:\u2529", "\u2522",
                "\u2524", "nuevo puntaje: \u2527", "\u00bfde verdad quieres volver al mundo real?",
                "\u00bfquieres continuar desde el\nnivel \u251e?", "continuar", "nuevo", "si", "no",
                "el juego actual se perder\u00e1. \u00bfcontinuar?", "bot\u00f3n 5: cancelar"}};
        // Row 0 alternates image names, with bg00 to bg04 at even indices and intro00 at every odd
        // index. The other rows are a plain bg00 to bg05 list, a single intro00, and two demo
        // backgrounds.
        resourcePaths = new String[][]{{"bg00", "intro00", "bg01", "intro00", "bg02", "intro00", "bg03", "intro00", "bg04",
                "intro00"}, {"bg00", "bg01", "bg02", "bg03", "bg04", "bg05"}, {"intro00"}, {"demobg00", "demobg01"}};
        // Declared three-dimensional as [set][row][column], so a reader indexes the set (0 or 1),
        // then the row (0 to 5), then the column (0 to 3).
        ropeSegments = new int[][][]{{{4, 4, 3, 0}, {4, 4, 4, 0}, {4, 4, 3, 0}, {4, 4, 3, 0}, {5, 4, 2, 0}, {5, 3, 2, 0}},
                {{3, 36, 4, 36}, {4, 36, 4, 36}, {3, 22, 4, 36}, {2, 16, 4, 36}, {2, 5, 4, 36}, {2, 0, 4, 36}}};
        int[] childrenData = {0, -1, 0, 1};
        // Trace: row 0 starts at 0 with 2 entries, row 1 at 2 with 3 entries, row 2 at 5 with 4
        // entries, and so on, up to row 5 at 20.
        houseFillFrames = new int[]{0, 2, 5, 9, 14, 20};
        // Assigned here, not at the declaration, and left non-final, so the block sets the
        // starting value while other code can still change it.
        maxActors = 300;
        maxNodes = 100;
        // Contains a 0 entry at index 18 next to much larger ids, so a reader cannot use 0 to mean
        // "no entry".
        hintTextIds = new int[]{19, 20, 21, 22, 23, 24, 42, 43, 46, 44, 45, 25, 22, 29, 24, 30, 60, 61, 0, 66};
        // The last four entries, 49 to 52, are consecutive, so an index into that tail can be
        // turned into an id by adding an offset.
        creditTextIds = new int[]{11, 7, 9, 13, 15, 17, 12, 8, 10, 14, 16, 18, 6, 5, 2, 49, 50, 51, 52};
        // Row index is the digit itself. Rows 0 and 1 hold only '?', while rows 7 and 9 hold four
        // letters and the others hold three. Any index that cycles through letters on repeated
        // presses must wrap at the row's own length, not at a fixed 3.
        charTable = new char[][]{{'?'}, {'?'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'},
                {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
        // Mirrored around index 16: wipeEdgeOffsets[32 - i] equals -wipeEdgeOffsets[i] for i from 1 to
        // 31. For example, index 2 holds -8 and index 30 holds 8. Index 0, holding -16, has no
        // partner, so a full cycle is not symmetric.
        wipeEdgeOffsets = new int[]{-16, -10, -8, -7, -5, -4, -4, -3, -2, -2, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 3, 4, 4,
                5, 7, 8, 10};
        // Index 13 holds 256, while every other entry stays at 76 or below.
        baseTuningValues = new int[]{0, 1, 1, 3, 6, 2, 1, 3, 2, 2, 2, 2, 4, 256, 76, 4, 4, 4, 4, 2, 20, 10};
        // Writes a static field that the superclass declares, so the list only exists once
        // GameScreen is initialized, and code that runs before that sees whatever GameCanvas held.
        // There are 46 entries, and one of them ("splashs/splash") includes a folder prefix.
        // Indices identify resources, so new names belong at the end, where existing positions
        // stay valid.
        GameCanvas.imageSetNames = new String[]{"", "splashs/splash", "villien", "guy", "gal", "thinkbub", "switch", "soft", "curl", "gui",
                "block", "clover", "machine", "win", "digit", "darwin", "key", "hatch", "wheel", "range", "overlay",
                "rumble", "bubble", "town", "help", "sound", "giftstory", "giftinstant", "giftfireworks", "giftcredits",
                "giftrandom", "story", "instant", "fireworks", "credits", "random", "title", "new", "demo", "gameover",
                "paused", "menubg", "arrow", "intro", "hourglass", "lang"};
        // Entries are consumed in order, so the i-th group starts where the groups counted by the
        // earlier letterDotCounts entries end. Changing one group's size shifts every later group.
        letterDotOffsets = new byte[]{0, 2, -1, 1, 1, 1, -2, 0, 2, 0, -2, -1, -1, -1, 0, -1, 1, -1, 2, -1, -2, -2, 2, -2, -2, 2, -1,
                2, 0, 2, 1, 2, -2, 1, 2, 1, -2, 0, -1, 0, 0, 0, 1, 0, -2, -1, 2, -1, -2, -2, -1, -2, 0, -2, 1, -2, -1,
                2, 0, 2, 1, 2, -2, 1, 2, 1, -2, 0, -2, -1, 2, -1, -1, -2, 0, -2, 1, -2, -2, 2, -1, 2, 0, 2, 1, 2, -1, 1,
                2, 1, -1, 0, 2, 0, -1, -1, 2, -1, -2, -2, -1, -2, 0, -2, 1, -2, -2, 2, -1, 2, 0, 2, 1, 2, 2, 2, -2, 1,
                -2, 0, -1, 0, 0, 0, -2, -1, -2, -2, -1, -2, 0, -2, 1, -2, 2, -2, -2, 2, -1, 2, 0, 2, 1, 2, 2, 2, -2, 1,
                -2, 0, -1, 0, 0, 0, -2, -1, -2, -2, -1, 2, 0, 2, 1, 2, 2, 2, -2, 1, -2, 0, 0, 0, 1, 0, 2, 0, -2, -1, 2,
                -1, -1, -2, 0, -2, 1, -2, -2, 2, 2, 2, -2, 1, 2, 1, -2, 0, -1, 0, 0, 0, 1, 0, 2, 0, -2, -1, 2, -1, -2,
                -2, 2, -2, -1, 2, 0, 2, 1, 2, 0, 1, 0, 0, 0, -1, -1, -2, 0, -2, 1, -2, 0, 2, 1, 2, 2, 2, 1, 1, 1, 0, -1,
                -1, 1, -1, -1, -2, 0, -2, 1, -2, -2, 2, 1, 2, -2, 1, 0, 1, -2, 0, -1, 0, -2, -1, 0, -1, -2, -2, 1, -2,
                -2, 2, -2, 1, -2, 0, -2, -1, -2, -2, -1, -2, 0, -2, 1, -2, 2, -2, -2, 2, 2, 2, -2, 1, -1, 1, 1, 1, 2, 1,
                -2, 0, 0, 0, 2, 0, -2, -1, 2, -1, -2, -2, 2, -2, -2, 2, 2, 2, -2, 1, -1, 1, 2, 1, -2, 0, 0, 0, 2, 0, -2,
                -1, 1, -1, 2, -1, -2, -2, 2, -2, -1, 2, 0, 2, 1, 2, -2, 1, 2, 1, -2, 0, 2, 0, -2, -1, 2, -1, -1, -2, 0,
                -2, 1, -2, -2, 2, -1, 2, 0, 2, 1, 2, -2, 1, 2, 1, -2, 0, -1, 0, 0, 0, 1, 0, -2, -1, -2, -2, -1, 2, 0, 2,
                1, 2, -2, 1, 2, 1, -2, 0, 2, 0, -2, -1, 1, -1, -1, -2, 0, -2, 2, -2, -2, 2, -1, 2, 0, 2, 1, 2, -2, 1, 2,
                1, -2, 0, -1, 0, 0, 0, 1, 0, -2, -1, 1, -1, -2, -2, 2, -2, -1, 2, 0, 2, 1, 2, -2, 1, -1, 0, 0, 0, 1, 0,
                2, -1, -1, -2, 0, -2, 1, -2, -2, 2, -1, 2, 0, 2, 1, 2, 2, 2, 0, 1, 0, 0, 0, -1, 0, -2, -2, 2, 2, 2, -2,
                1, 2, 1, -2, 0, 2, 0, -2, -1, 2, -1, -1, -2, 0, -2, 1, -2, -2, 2, 2, 2, -2, 1, 2, 1, -2, 0, 2, 0, -1,
                -1, 1, -1, 0, -2, -2, 2, 2, 2, -2, 1, 2, 1, -2, 0, 2, 0, -2, -1, 0, -1, 2, -1, -1, -2, 1, -2, -2, 2, 2,
                2, -1, 1, 1, 1, 0, 0, -1, -1, 1, -1, -2, -2, 2, -2, -2, 2, 2, 2, -1, 1, 1, 1, 0, 0, 0, -1, 0, -2, -2, 2,
                -1, 2, 0, 2, 1, 2, 2, 2, 1, 1, 0, 0, -1, -1, -2, -2, -1, -2, 0, -2, 1, -2, 2, -2, -1, 2, 0, 2, 1, 2, -2,
                1, 0, 1, 2, 1, -2, 0, -1, 0, 0, 0, 1, 0, 2, 0, -2, -1, -1, -1, 0, -1, 1, -1, 2, -1, -2, -2, 0, -2, 2,
                -2, -1, 2, 0, 2, 1, 2, 2, 2, -2, 1, 0, 1, 1, 1, -2, 0, -1, 0, 0, 0, -2, -1, -1, -1, 0, -1, 1, -1, -1,
                -2, 0, -2, 1, -2, 2, -2, -2, 2, 0, 2, 2, 2, -2, 1, -1, 1, 0, 1, 1, 1, 2, 1, -1, 0, 0, 0, 1, 0, -2, -1,
                2, -1, -1, -2, 1, -2, -2, 2, 0, 2, 2, 2, -2, 1, -1, 1, 0, 1, 1, 1, 2, 1, -2, 0, 0, 0, 2, 0, -2, -1, -1,
                -1, 0, -1, 1, -1, 2, -1, -1, -2, 0, -2, 1, -2, 0, 2, 2, 2, -1, 1, 1, 1, 2, 1, -2, 0, -1, 0, 0, 0, 1, 0,
                -1, -1, 1, -1, -2, -2, -1, -2, 0, -2, 1, -2, 2, -2, 0, 2, -1, 1, 1, 1, -1, 0, 0, 0, 1, 0, -2, -1, -1,
                -1, 0, -1, 1, -1, 2, -1, -2, -2, 2, -2, -1, 1, 1, 1, -2, -1, 2, -1, -1, -2, 0, -2, 1, -2, -1, 2, 1, 2,
                -2, 1, -1, 1, 0, 1, 1, 1, 2, 1, -2, 0, -1, 0, 0, 0, 1, 0, 2, 0, -1, -1, 0, -1, 1, -1, 0, -2};
        // One length per group of letterDotOffsets, in the same order as the groups are stored.
        // Editing a group therefore means updating its length here as well.
        letterDotCounts = new short[]{12, 16, 11, 14, 15, 11, 14, 13, 9, 10, 10, 9, 13, 13, 12, 12, 12, 14, 11, 9, 11, 9, 11, 9, 7,
                13, 19, 18, 15, 19, 16, 13, 7, 16};
        // The same eight values are visible only inside this class, because the field is private.
        colorPalette = new int[]{16711680, 114688, 14605056, 9240722, 31351, 43520, 16734721, 255};
        // The first entry is 0 and the last is 256, so index 0 gives the start of the curve and
        // index 9 gives its end.
        easeOutCurve = new int[]{0, 44, 88, 128, 165, 196, 222, 241, 252, 256};
    }

    /*
     * Runs the game's main thread and screen logic on a MIDP canvas. run calls initCanvas once, then
     * loops: updateTick turns raw key bits into one-tick presses and sends the tick to per-screen
     * update code, flushFrame paints, and the thread sleeps out the rest of the frame time until
     * exitGame is set. Both updating and painting branch on super.currentScreen, which serves as the current
     * screen selector: -1, -2, and -3 or 1 to 9. pauseMenuOpen marks the pause menu, which takes over input
     * and draws an overlay. initTree builds a binary tree of nodes held in parallel arrays, and the
     * actor arrays hold sprites placed into free slots.
     */

    //Runs when app is suspended
    public final void hideNotify() {
        // Only sets a flag: the next updateTick on the game thread clears keys and opens the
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
        // With manualDoubleBuffer set, paint copies super.backBuffer instead of drawing, so the buffer and
        // its Graphics must exist before flushFrame renders into them.
        if (GameCanvas.manualDoubleBuffer) {
            super.backBuffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
            super.graphics = super.backBuffer.getGraphics();
        }
        // If this screen-sized image can't be created the exception is dropped and sceneBuffer
        // stays null.
        try {
            sceneBuffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
            sceneGraphics = sceneBuffer.getGraphics();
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
        // currentScreen is set to -3 before the first flush so renderFrame sends the splash frames to
        // paintState.
        loadMedia(0);
        super.frameCount = 0;
        super.currentScreen = -3;
        flushFrame();

        try {
            // The splash background is read as hexadecimal text, so "FF0000" gives 0xFF0000. A
            // missing or malformed resource is ignored and backgroundColor keeps its earlier
            // value.
            backgroundColor = Integer.parseInt(new String(GameMidlet.loadResource("splashs/config.txt")).trim(), 16);
        } catch (Exception e) {
        }

        //Show each splash frame for one second
        while (GameCanvas.imageSets[1].shownFrame < GameCanvas.imageSets[1].frames.length - 1) {
            flushFrame();

            splashEndTime = System.currentTimeMillis() + 1000L;
            while (System.currentTimeMillis() < splashEndTime) {
            }
            GameCanvas.imageSets[1].shownFrame++;
        }

        //Our last splashscreen
        splashEndTime = System.currentTimeMillis() + 1000L;
        loadMedia(6);

        // When flagValues[8] is 1, text 40 is put before text 20. The result is laid out to screen
        // width into dialogLines, with its metrics in textMetrics[0].
        titleText = flagValues[8] == 1 ? new StringBuffer().append(texts[40]).append(texts[20]).toString() : texts[20];
        layoutText(titleText, GameCanvas.screenWidth, this.dialogLines, this.textMetrics[0]);

        flushFrame();

        //Fill in the game tables
        buildTables();

        // The same flagValues[8] that skips media sets 1 and 4 also makes the splash end by
        // calling enterLevel(1).
        if (flagValues[8] != 1) {
            loadMedia(1);
            loadMedia(4);
        }
        loadMedia(5);
        enterIntro();

        while (System.currentTimeMillis() < splashEndTime) {
        }
        if (flagValues[8] == 1) {
            enterLevel(1);
        }
    }

    private void updateTick() {
        for (int i = 0; i < 20; i++) {
            // Bit 0 is the pressed bit. A slot with bit 0 set now reads 4 or more, which passes
            // every "> pressThreshold" test for exactly this tick. For example, 1 becomes 5 and 3
            // becomes 7.
            this.keyStates[i] += (this.keyStates[i] & 0x1) << 2; //Copy the pressed bit into the 3rd bit
        }

        // A threshold of 3 means only slots with bit 2 set, the presses copied above, count as new
        // presses in this tick's handlers.
        super.pressThreshold = 3;
        super.holdThreshold = 1;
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
        if (pauseMenuOpen) { //Game paused
            handlePauseInput();
        } else {
            switch (super.currentScreen) {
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
                    handleScreenInput();
                    updateScreen();
                    break;
                case -2:
                    handleMainInput();
                    updateTitle();
                    break;
                case -1:
                    handleLevelInput();
                    updateGame();
                    break;
                default:
                    break;
            }
        }

        // A new press of key 11 on the game screen ends the level only while cheatMode is set and
        // the level has not finished yet.
        if (cheatMode && this.keyStates[11] > super.pressThreshold && super.currentScreen == -1 && !levelOver) {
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

    /**
     * After the splash: the intro (screen 2) follows unless instant play is on, in which case
     * showSplash starts level 1 itself.
     */
    private void enterIntro() {
        if (flagValues[8] != 1) {
            changeScreen(2);
        }
    }

    // Update step of screens -3 and 1 to 9; handleScreenInput has already read the keys.
    private void updateScreen() {
        switch (super.currentScreen) {
            case 8:
                // One image set per tick, so the bar moves; then the screen that asked for them.
                if (loadProgress < requiredImageSets.length) {
                    FrameSet.getFrames(requiredImageSets[loadProgress]);
                    loadProgress++;
                } else {
                    showScreen(screenAfterLoad);
                }
                break;
            case 6:
                // The level wipes in from the top; at full height it starts.
                clipHeight += 8;
                if (clipHeight >= GameCanvas.screenHeight) {
                    setState(screenAfterWipe);
                }
                break;
            case 2:
                // After the curtains the poem fills in from the top, one row per tick.
                updateFrame();
                if (super.frameCount > 180 && introRevealHeight < GameCanvas.screenHeight) {
                    introRevealHeight++;
                }
                break;
            case 1:
                // The credits scroll up until the last one has reached the middle of the screen.
                updateFrame();
                if (nodeY[lastCreditNode] > GameCanvas.screenHeight / 2) {
                    treeOriginY--;
                }
                break;
            case 3:
                updateGame();
                break;
            case 4:
            case 9:
                updateFrame();
                break;
            case 5:
                updateFrame();
                // A pending letter is typed once its 700 ms window is over.
                if (charPending && isDeadlinePassed()) {
                    typeChar(charTable[charRow][charColumn]);
                }
                // The letters that reached fireworkQueue go up one by one as rockets bursting into
                // their own shapes; a letter outside a to z bursts into one of the symbols.
                if (fireworkQueue.length() > 0 && super.frameCount % 8 == 0) {
                    int shape = fireworkQueue.charAt(0) - 'a';
                    if (shape < 0 || shape > 25) {
                        shape = 26 + getRandom(8);
                    }
                    fireworkQueue = fireworkQueue.substring(1);
                    int rocket = spawnParticle(-2, (GameCanvas.screenWidth / 4 + getRandom(GameCanvas.screenWidth / 2)) << 8, GameCanvas.screenHeight << 8, colorPalette[getRandom(colorPalette.length)]);
                    actorPhase[rocket] = shape;
                }
                break;
            default:
                break;
        }
    }

    // Update step of the title: the tree rises into place the first time the title is shown.
    private void updateTitle() {
        updateFrame();
        if (introPending) {
            int start = GameCanvas.screenHeight / 2 + 5;
            int step = super.frameCount >> 2;
            if (step > easeOutCurve.length - 1) {
                step = easeOutCurve.length - 1;
            }
            treeOriginY = start + (((35 - GameCanvas.screenHeight / 2 - start) * easeOutCurve[step]) >> 8);
        }
    }

    // Input step of a level.
    private void handleLevelInput() {
        if (dialogSlot != 0) {
            handleDialogInput();
            return;
        }
        if (this.keyStates[6] > super.pressThreshold) {
            openMenu();
            return;
        }
        // Each switch flips with the key whose icon is drawn under it: icons 0 to 9 are keyStates
        // 9 to 18, icon 10 ('*') is keyStates 7 and icon 11 ('#') keyStates 8.
        for (int i = 0; i < keySlots.length; i++) {
            int key = slotKeyIcons[keySlots[i][1]];
            key = key < 10 ? key + 9 : key - 3;
            if (keySlots[i][0] != 0 && this.keyStates[key] > super.pressThreshold) {
                nodeSwitchState[keySlots[i][0]] = (nodeSwitchState[keySlots[i][0]] + 1) % 2;
                flippedSwitch = keySlots[i][0];
                dirty = true;
            }
        }
        // Fire blows a bubble from the machine along aimAngle, once the score is above 0.
        if (this.keyStates[4] > super.pressThreshold && machineSlot != 0) {
            if (score > 0) {
                int bubble = spawnEntity(3, 0, actorX[machineSlot] << 8, actorY[machineSlot] << 8);
                actorVelX[bubble] = (cos(aimAngle) * tuningValues[13]) >> 9;
                actorVelY[bubble] = -((sin(aimAngle) * tuningValues[13]) >> 9);
                actorPhase[bubble] = 2;
            } else {
                showHelp(0, 13);
            }
        }
    }

    // Update step of a level: phase 1 paints the back buffer, so it is redrawn after a change.
    private void updateGame() {
        updateFrame();
        if (dirty) {
            dirty = false;
            paintBackground(sceneGraphics);
            drawBoard(sceneGraphics);
            drawHud(sceneGraphics);
        }
    }

    private void renderFrame(Graphics g) {
        // When drawing directly, the context paint passed in is stored so super.graphics always
        // names the context used for this frame.
        if (!GameCanvas.manualDoubleBuffer && super.graphics != g) {
            super.graphics = g;
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        switch (super.currentScreen) {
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
                paintTitle(g);
                break;
            case -1:
                render(g);
                break;
            default:
                break;
        }

        if (pauseMenuOpen) {
            // Image set 40 frame 0 is drawn centered when it is loaded, meaning it is not the
            // blank placeholder. Otherwise a 140x80 panel is drawn centered; on a 240x320 screen
            // its corner is at (50, 120).
            if (GameCanvas.imageSets[40].getFrame(0) != GameMidlet.blankImage) {
                GameCanvas.imageSets[40].drawFrame(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER, 0, 0);
            } else {
                drawPanel(g, (GameCanvas.screenWidth - 140) / 2, (GameCanvas.screenHeight - 80) / 2, 140, 80);
            }

            // textMetrics[1][1] is the line count from openMenu's layoutText call. Adding up
            // the line heights lets the text block be centered vertically.
            int menuy = 0;
            for (int k = 0; k < textMetrics[1][1]; k++) { //Item count to measure
                menuy += measureHeight(this.menuItems[k]);
            }

            drawWrappedText(g, GameCanvas.screenWidth / 2, (GameCanvas.screenHeight - menuy) / 2, 80, 3, this.menuItems, textMetrics[1], false);

            drawSoftKeys(g, leftSoftKeyAction, rightSoftKeyAction);
        }

        // The debug strip shows fps, walkerTotal, filledLives and fallCount at the left, and saveCount
        // and debugMark in a blue box at the right.
        if (showDebugInfo) {
            g.setColor(0);
            g.fillRect(0, 0, 80, 20);
            g.setColor(0xFFFFFF);
            g.drawString(new StringBuffer().append("").append(fps).append("/").append(walkerTotal).append("/L").append(filledLives).append("/F").append(fallCount).toString(), 2, 2, 20);

            g.setColor(0x0000FF);
            g.fillRect(GameCanvas.screenWidth - 80, 0, 80, 20);
            g.setColor(0xFFFFFF);
            g.drawString(new StringBuffer("").append(saveCount).append(" ").append(debugMark).toString(), 2 + GameCanvas.screenWidth - 80, 2, 20);
        }
        g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public final void paint(Graphics g) {
        // isLoading blocks all drawing, so the display keeps whatever it last showed.
        if (isLoading) {
            return;
        }

        // In manualDoubleBuffer mode the frame was already rendered into the back buffer by flushFrame, so
        // paint only copies it.
        if (GameCanvas.manualDoubleBuffer) {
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
        if (GameCanvas.manualDoubleBuffer) {
            if (super.graphics != null) {
                renderFrame(super.graphics);
            }
        }
        repaint();
        serviceRepaints();
    }

    public final void run() {
        long tickTime;

        // Initialization, including the splash and its busy waits, runs on this thread before the
        // first tick.
        initCanvas();
        while (!exitGame) {

            tickTime = System.currentTimeMillis();

            updateTick();

            // When phase is 1, frames are drawn only on ticks where frameParity is 1,
            // that is every other tick; otherwise every tick is drawn.
            if (phase == 1 && frameParity == 1 || phase != 1) {
                flushFrame();
            }

            // tickTime now holds the tick's elapsed milliseconds. Every 32nd frame, fps = (256000 /
            // elapsed) >> 8, which is about 1000 / elapsed; a 40 ms tick gives 6400 >> 8 = 25.
            if ((tickTime = System.currentTimeMillis() - tickTime) > 0L) {
                //Every 0x20 iterations
                if ((super.frameCount & 0x1F) == 0) {
                    fps = 256000L / tickTime >> 8;
                }
            }

            //Call time for next iteration minus the time taken to run the loop
            if (super.currentScreen != 8 && tickTime < super.frameRate) {
                try {
                    Thread.sleep(super.frameRate - tickTime);
                } catch (Exception e) {
                }
            }

            // With phase at 1, odd ticks advance frameCount and Skip1 and even ticks
            // advance Skip2; otherwise all of them advance every tick. frameCount is frozen while
            // paused.
            if (phase == 1) {
                if (frameParity == 1) {
                    if (!pauseMenuOpen) {
                        super.frameCount++;
                    }
                    drawnTickCount++;
                } else {
                    m_nFrmGlobalTimerSkip2++;
                }
            } else {
                if (!pauseMenuOpen) {
                    super.frameCount++;
                }
                drawnTickCount++;
                m_nFrmGlobalTimerSkip2++;
            }

            // Toggles between 0 and 1 on every tick, whether or not it was drawn.
            frameParity = frameParity + 1 & 1;
            tickCount++;
        }
        // Exiting the game loop
        for (int i = 0; i < soundPlayers.length; i++) {
            soundPlayers[i].release();
        }
        GameMidlet.midlet.notifyDestroyed();
    }

    //Get Random number
    private int getRandom(int i) {
        // Returns a value in 0 to i-1. A bound of 0 returns 0 instead of dividing by zero.
        if (i == 0) {
            return 0;
        }
        return Math.abs(rand.nextInt()) % i;
    }

    private int initialNodeLoad(int node) {
        if (node == 0) {
            return 0;
        }

        switch (nodeType[node]) {
        case 1:
            return 0;
        case 2:
            return 0;
        default:
            return 0;
        }
    }

    //Append value to entity pointer and all its parents
    private void addNodeLoad(int node, int addPointer) {
        if (node == 0) {
            return;
        }

        if (nodeType[node] == 0) {
            return;
        }

        nodeLoad[node] += addPointer;
        addNodeLoad(nodeParent[node], addPointer);
    }

    //Link a node to its parent and pass its value up
    private void attachToParent(int firstPointer, int addPointer) {
        if (firstPointer == 0) {
            return;
        }

        if (addPointer == 0) {
            return;
        }

        nodeParent[firstPointer] = addPointer;
        addNodeLoad(addPointer, nodeLoad[firstPointer]);
    }

    //Unlink a node from its parent
    private void detachFromParent(int parent) {
        if (parent == 0) {
            return;
        }

        addNodeLoad(nodeParent[parent], -nodeLoad[parent]);

        if (nodeLeftChild[nodeParent[parent]] == parent) {
            nodeLeftChild[nodeParent[parent]] = 0;
        } else {
            nodeRightChild[nodeParent[parent]] = 0;
        }
        nodeParent[parent] = 0;
    }

    private void saveSettings() {
        // Settings and shown hints go under two separate record keys. handlePauseInput calls this
        // right after each toggle, so a change survives an exit.
        saveInts("mgcinchvillesettings", flagValues);
        saveInts("mgcinchvillehints", hintsShown);
    }

    private void requestExit() {
        // Only stops the sounds and raises exitGame; run finishes its current tick, then releases
        // the players and destroys the MIDlet.
        for (int i = 0; i < soundPlayers.length; i++) {
            soundPlayers[i].stop();
        }
        exitGame = true;
    }

    private void openMenu() {
        // Doing nothing when already paused keeps the menu state from being rebuilt. Screens -2, 8
        // and 9 never get this menu.
        if (pauseMenuOpen) {
            return;
        }
        if (super.currentScreen == -2 || super.currentScreen == 8 || super.currentScreen == 9) {
            return;
        }
        for (int i = 0; i < soundPlayers.length; i++) {
            soundPlayers[i].stop();
        }

        // On the game screen with the round still running the heading is text 36, otherwise 35;
        // texts 55 and 56 follow after a blank line.
        String title = (super.currentScreen == -1 && !isGameOver) ? texts[36] : texts[35];
        String menuText = new StringBuffer().append(title).append("\n\n").append(texts[55]).append("  ").append(texts[56]).toString();

        if (super.currentScreen == -1) {
            menuText = replaceChar(9502, menuText, Integer.toString(levelNumber));
        }

        // Laid out at width 140 to fit the 140-pixel panel renderFrame draws, with the line count
        // in textMetrics[1][1].
        layoutText(menuText, 140, this.menuItems, this.textMetrics[1]);

        // The left soft key always resumes (action 0). The right one starts at -1, which
        // handleMenuAction ignores, and only some screens give it an action.
        leftSoftKeyAction = 0;
        rightSoftKeyAction = -1;
        switch (super.currentScreen) {
            case -1:
            case 3:
            case 6:
                rightSoftKeyAction = 1;
                break;
            case 2:
                // On screen 2 the right key gets action 2 when flagValues[0] is above 1, or when
                // it is 1 and introRevealHeight has reached screenHeight - introTextTop - 12. For a
                // 320-pixel screen with introTextTop 100 that is 208.
                if (flagValues[0] > 1 || (flagValues[0] == 1 && introRevealHeight >= GameCanvas.screenHeight - introTextTop - 7 - 5)) {
                    rightSoftKeyAction = 2;
                    break;
                } else {
                    rightSoftKeyAction = -1;
                    break;
                }
            default:
                break;
        }
        pauseMenuOpen = true;
    }

    private void closePauseMenu(boolean enableEffects) {
        // The resume sound soundPlayers[0] plays only when asked for, only on screens -1 and 3, and
        // only if flagValues[2], the setting key 7 toggles, is 1.
        if (enableEffects && (super.currentScreen == -1 || super.currentScreen == 3) && flagValues[2] == 1) {
            soundPlayers[0].play();
        }

        // Clearing keys keeps the press that closed the menu from also acting in the resumed
        // screen.
        for (int i = 0; i < 20; i++) {
            this.keyStates[i] = 0x0;
        }
        pauseMenuOpen = false;
    }

    //Game Paused
    private void handlePauseInput() {
        // Keys 4 and 6 are the soft keys and run the actions openMenu assigned. Keys 7 and 8 flip
        // flagValues[2] and [16] between 0 and 1 and save at once.
        if (this.keyStates[4] > super.pressThreshold) {
            handleMenuAction(leftSoftKeyAction);
        }
        if (this.keyStates[6] > super.pressThreshold) {
            handleMenuAction(rightSoftKeyAction);
        }
        if (this.keyStates[7] > super.pressThreshold) {
            flagValues[2] = (flagValues[2] + 1) % 2;
            saveSettings();
        }
        if (this.keyStates[8] > super.pressThreshold) {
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
                closePauseMenu(true);
                return;
            case 1:
            case 2:
                if (super.currentScreen == -1 || super.currentScreen == 3 || super.currentScreen == 6) {
                    closePauseMenu(false);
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
        // Each side starts at a child of the root node, records node and slot, and then steps
        // down to the first child if it is kind 1, or else to the second child. Rows 0 to 4 take
        // the first side and rows 5 onward the second.
        keySlots = new int[10][2];

        int slot = 0;
        int indx = nodeLeftChild[rootNode];
        do {
            keySlots[slot][0] = indx;
            keySlots[slot][1] = slot;
            slot++;
            if (nodeType[nodeLeftChild[indx]] == 1) {
                indx = nodeLeftChild[indx];
                continue;
            }
            if (nodeType[nodeRightChild[indx]] == 1) {
                indx = nodeRightChild[indx];
                continue;
            }
            break;
        } while (true);

        slot = 5;
        indx = nodeRightChild[rootNode];
        while (true) {
            keySlots[slot][0] = indx;
            keySlots[slot][1] = slot;
            slot++;
            if (nodeType[nodeLeftChild[indx]] == 1) {
                indx = nodeLeftChild[indx];
                continue;
            }
            if (nodeType[nodeRightChild[indx]] == 1) {
                indx = nodeRightChild[indx];
                continue;
            }
            break;
        }
    }

    private void initTree() {
        // Fresh arrays are filled with zeros, so every node starts as kind 0, unlinked, with no
        // children and zero sums.
        freeNodeArrays();
        nodeType = new int[maxNodes];
        nodeItem = new int[maxNodes];
        nodeLeftChild = new int[maxNodes];
        nodeRightChild = new int[maxNodes];
        nodeParent = new int[maxNodes];
        nodeX = new int[maxNodes];
        nodeY = new int[maxNodes];
        nodeLoad = new int[maxNodes];
        nodeMaxLoad = new int[maxNodes];
        nodeStemLength = new int[maxNodes];
        nodeHalfWidth = new int[maxNodes];
        nodeSwitchState = new int[maxNodes];
        nodeBoundsB = new int[maxNodes];
        nodeBoundsC = new int[maxNodes];
        nodeAngle = new int[maxNodes];
        angleVel = new int[maxNodes];
        nodePendingDrops = new int[maxNodes];
        nodeSide = new int[maxNodes];
        nodeSine = new int[maxNodes];
        nodeCosine = new int[maxNodes];

        rootNode = createBranch(); //root node

        // The root's size and height depend on the screen; the title screen centers it vertically
        // and screen 1 starts it 10 pixels below the bottom edge.
        if (super.currentScreen == -1) {
            nodeHalfWidth[rootNode] = 40;
            nodeStemLength[rootNode] = 40;
        } else if (super.currentScreen == -2) {
            nodeHalfWidth[rootNode] = 30;
            nodeStemLength[rootNode] = GameCanvas.screenHeight / 2;
        } else if (super.currentScreen == 1) {
            nodeHalfWidth[rootNode] = 20;
            nodeStemLength[rootNode] = GameCanvas.screenHeight + 10;
        } else {
            nodeHalfWidth[rootNode] = 10;
            nodeStemLength[rootNode] = 20;
        }

        // Each growBranch call reads growthBudget, so it is set to the value for that side just before
        // the call.
        if (super.currentScreen == -1) {
            growthBudget = leftBranchCount;
            growBranch(rootNode, true);

            growthBudget = rightBranchCount;
            growBranch(rootNode, false);

            //Attach random leaves until both sides hold the same total
            do {
                int countA = 0;
                int countB = 0;
                for (int indexA = 0; indexA < maxNodes; indexA++) {
                    if (nodeType[indexA] == 1) {
                        if (nodeType[nodeLeftChild[indexA]] == 4 || nodeType[nodeLeftChild[indexA]] == 2) {
                            int indexB = createLeaf(getRandom(houseKindCount));
                            setChildren(indexA, indexB, 0);

                            if (nodeSide[indexB] == 0) {
                                countA += 1 + nodeItem[indexB];
                            } else {
                                countB += 1 + nodeItem[indexB];
                            }
                        }
                    }

                    if (nodeType[indexA] == 1) {
                        if (nodeType[nodeRightChild[indexA]] == 4 || nodeType[nodeRightChild[indexA]] == 2) {
                            int indexB = createLeaf(getRandom(houseKindCount));
                            setChildren(indexA, 0, indexB);

                            if (nodeSide[indexB] == 0) {
                                countA += 1 + nodeItem[indexB];
                            } else {
                                countB += 1 + nodeItem[indexB];
                            }
                        }
                    }
                }
                if (countA == countB) {
                    break;
                }
            }
            while (true);

            // Adds 1 + nodeItem of every leaf into one of two totals, chosen by cooldowns.
            for (int indexA = 0; indexA < maxNodes; indexA++) {
                if (nodeType[indexA] == 2) {
                    if (nodeSide[indexA] == 0) {
                        leftCapacity += 1 + nodeItem[indexA];
                    } else {
                        rightCapacity += 1 + nodeItem[indexA];
                    }
                }
            }
        } else if (super.currentScreen == -2) {
            // Two chains of three inner nodes: node 2 holds node 1 as its second child and node 1
            // holds node 0 as its first; nodes 3 to 5 repeat this, and the root takes 2 and 5.
            int[] arTmpNode = new int[32];

            arTmpNode[0] = createBranch();
            setChildren(arTmpNode[0], 0, 0);

            arTmpNode[1] = createBranch();
            setChildren(arTmpNode[1], arTmpNode[0], 0);

            arTmpNode[2] = createBranch();
            setChildren(arTmpNode[2], 0, arTmpNode[1]);

            arTmpNode[3] = createBranch();
            setChildren(arTmpNode[3], 0, 0);

            arTmpNode[4] = createBranch();
            setChildren(arTmpNode[4], arTmpNode[3], 0);

            arTmpNode[5] = createBranch();
            setChildren(arTmpNode[5], 0, arTmpNode[4]);

            setChildren(rootNode, arTmpNode[2], arTmpNode[5]);

        } else if (super.currentScreen == 1) {
            int[] arTmpNode = new int[32];

            arTmpNode[0] = createBranch();
            arTmpNode[1] = createBranch();
            arTmpNode[2] = createBranch();
            arTmpNode[3] = createBranch();
            arTmpNode[4] = createBranch();
            arTmpNode[5] = createBranch();
            arTmpNode[6] = createBranch();
            arTmpNode[7] = createBranch();
            arTmpNode[8] = createBranch();
            arTmpNode[9] = createBranch();
            arTmpNode[10] = createBranch();
            arTmpNode[11] = createBranch();
            arTmpNode[12] = createBranch();
            arTmpNode[13] = createBranch();
            arTmpNode[14] = createBranch();
            arTmpNode[15] = createBranch();
            arTmpNode[16] = createBranch();

            // Seventeen inner nodes are chained, each holding the previous one on alternating
            // sides plus one leaf from createLeaf. lastCreditNode keeps the leaf made from 114 and
            // lifts it to screenHeight / 2 + 20.
            lastCreditNode = createLeaf(114);
            nodeStemLength[lastCreditNode] = 20 + GameCanvas.screenHeight / 2;

            setChildren(arTmpNode[0], lastCreditNode, createLeaf(111));
            setChildren(arTmpNode[1], createLeaf(105), arTmpNode[0]);
            setChildren(arTmpNode[2], arTmpNode[1], createLeaf(118));
            setChildren(arTmpNode[3], createLeaf(117), arTmpNode[2]);
            setChildren(arTmpNode[4], arTmpNode[3], createLeaf(116));
            setChildren(arTmpNode[5], createLeaf(115), arTmpNode[4]);
            setChildren(arTmpNode[6], arTmpNode[5], createLeaf(110));
            setChildren(arTmpNode[7], createLeaf(104), arTmpNode[6]);
            setChildren(arTmpNode[8], arTmpNode[7], createLeaf(109));
            setChildren(arTmpNode[9], createLeaf(103), arTmpNode[8]);
            setChildren(arTmpNode[10], arTmpNode[9], createLeaf(106));
            setChildren(arTmpNode[11], createLeaf(100), arTmpNode[10]);
            setChildren(arTmpNode[12], arTmpNode[11], createLeaf(108));
            setChildren(arTmpNode[13], createLeaf(102), arTmpNode[12]);
            setChildren(arTmpNode[14], arTmpNode[13], createLeaf(107));
            setChildren(arTmpNode[15], createLeaf(101), arTmpNode[14]);
            setChildren(arTmpNode[16], arTmpNode[15], createLeaf(112));
            setChildren(rootNode, createLeaf(113), arTmpNode[16]);

            //Line offset and line count of each credit text
            creditLineRanges = new int[creditTextIds.length][2];

            String text = "";
            int firstLine = 0;
            // Each credit text is laid out alone only to learn its line count, and the offsets
            // accumulate. Counts 2, 3 and 1 give rows [0,2], [2,3] and [5,1].
            for (int count = 0; count < creditTextIds.length; count++) {
                int index = layoutText(texts[creditTextIds[count]], GameCanvas.screenWidth, dialogLines, this.textMetrics[0]);
                creditLineRanges[count][0] = firstLine;
                creditLineRanges[count][1] = index;
                firstLine += index;
                text = new StringBuffer().append(text).append(texts[creditTextIds[count]]).append('\n').toString();
            }
            // The joined credits are laid out once more so dialogLines ends up holding every
            // credit line in order.
            layoutText(text, GameCanvas.screenWidth, dialogLines, this.textMetrics[0]);
        }

        // branchCount counts inner nodes and leafCount counts kind 2 and kind 3 nodes; both are added
        // to, not reset, here.
        for (int indexA = 0; indexA < maxNodes; indexA++) {
            if (nodeType[indexA] == 1) {
                branchCount++;
            }
            if (nodeType[indexA] == 2 || nodeType[indexA] == 3) {
                leafCount++;
            }
        }

        // On the game screen every inner node, and the root, gets a random label of 0 or 1 before
        // the slots are collected.
        if (super.currentScreen == -1) {
            for (int indexA = 0; indexA < maxNodes; indexA++) {
                if (nodeType[indexA] == 1) {
                    nodeSwitchState[indexA] = getRandom(2);
                }
            }
            nodeSwitchState[rootNode] = getRandom(2);
            buildSlots();
            return;
        }

        if (super.currentScreen == -2) {
            for (int indexA = 0; indexA < maxNodes; indexA++) {
                if (nodeType[indexA] == 1) {
                    nodeSwitchState[indexA] = 2;
                }
            }

            // Slots are collected before the leaves are attached, so keySlots rows 0 to 2 and 5 to 7
            // still name the inner nodes that receive them.
            buildSlots();

            setChildren(keySlots[0][0], createLeaf(9), 0);
            setChildren(keySlots[1][0], 0, createLeaf(7));
            setChildren(keySlots[2][0], createLeaf(8), createLeaf(6));
            setChildren(keySlots[5][0], createLeaf(13), 0);
            setChildren(keySlots[6][0], 0, createLeaf(11));
            setChildren(keySlots[7][0], createLeaf(10), createLeaf(12));

            // The keySlots rows are then pointed at leaves through findLeaf, with slot numbers 10 to
            // 17. Rows 3 to 7 are filled only when their flagValues entry is non-negative, and
            // otherwise hold 0 for no node.
            keySlots[0][0] = findLeaf(6);
            keySlots[0][1] = 10;

            keySlots[2][0] = findLeaf(8);
            keySlots[2][1] = 12;

            keySlots[1][0] = findLeaf(7);
            keySlots[1][1] = 11;

            if (flagValues[12] >= 0) {
                keySlots[4][0] = findLeaf(10);
                keySlots[4][1] = 14;
            } else {
                keySlots[4][0] = 0;
            }

            if (flagValues[14] >= 0) {
                keySlots[3][0] = findLeaf(9);
                keySlots[3][1] = 13;
            } else {
                keySlots[3][0] = 0;
            }

            if (flagValues[10] >= 0) {
                keySlots[7][0] = findLeaf(13);
                keySlots[7][1] = 17;
            } else {
                keySlots[7][0] = 0;
            }

            if (flagValues[8] >= 0) {
                keySlots[5][0] = findLeaf(11);
                keySlots[5][1] = 15;
            } else {
                keySlots[5][0] = 0;
            }

            if (flagValues[6] >= 0) {
                keySlots[6][0] = findLeaf(12);
                keySlots[6][1] = 16;
                return;
            }
            keySlots[6][0] = 0;
            return;
        }

        // Other screens get no slots, and all inner nodes are labeled 2.
        keySlots = new int[0][0];
        for (int indexA = 0; indexA < maxNodes; indexA++) {
            if (nodeType[indexA] == 1) {
                nodeSwitchState[indexA] = 2;
            }
        }
    }

    private int findLeaf(int label) {
        // Returns the lowest-numbered kind-2 node whose nodeItem equals label. If none matches it
        // returns the last index, not 0.
        for (int indexA = 0; indexA < maxNodes; indexA++) {
            if (nodeType[indexA] == 2 && nodeItem[indexA] == label) {
                return indexA;
            }
        }
        return maxNodes - 1; //Fallback index
    }

    private void spawnBubbleMachine() {
        // Only one player actor is tracked, through machineSlot. Slot 0 is never handed out
        // because 0 means none.
        if (machineSlot != 0) {
            return;
        }
        aimAngle = 64;

        // The actor starts centered, just below the bottom edge by image set 12's frame height,
        // moving up at tuningValues[1]. With no free slot, machineSlot stays 0.
        for (int slot = 1; slot < maxActors; slot++) {
            if (actorKind[slot] == 0) { //Find a free actor slot
                actorKind[slot] = 6;
                actorX[slot] = GameCanvas.screenWidth / 2;
                actorY[slot] = GameCanvas.screenHeight + GameCanvas.imageSets[12].getFrameHeight(0);
                actorVelX[slot] = 0;
                actorVelY[slot] = -this.tuningValues[1];
                actorLayer[slot] = -1;
                actorTimer[slot] = 0;
                actorPhase[slot] = 1;
                machineSlot = slot;
                return;
            }
        }
    }

    private void lowerBubbleMachine() {
        // The machine keeps its slot; its vertical speed becomes +tuningValues[1], the reverse of its spawn
        // direction, and its timer and phase restart.
        actorVelY[machineSlot] = this.tuningValues[1];
        actorTimer[machineSlot] = 0;
        actorPhase[machineSlot] = 1;
    }

    private void spawnCreature() {
        // Only one creature walker at a time; creaturesSpawned counts successful spawns.
        if (creatureSlot != 0) {
            return;
        }
        int slot = 1;
        while (slot < maxActors) {
            if (actorKind[slot] != 0) {
                ++slot;
                continue;
            }
            actorKind[slot] = 1;
            actorSubtype[slot] = 2;
            actorX[slot] = GameCanvas.screenWidth / 2 - 1;
            actorVelX[slot] = this.tuningValues[16];
            actorY[slot] = topLaneY;
            creaturesSpawned++;
            creatureSlot = slot;
            break;
        }
        // The machine spawn runs even when no free slot was found for the creature walker.
        spawnBubbleMachine();
    }

    private void removeCreature() {
        // The slot is freed and the handle cleared before the machine is sent back, so a later
        // spawnCreature can reuse them.
        resetEntity(creatureSlot);
        creatureSlot = 0;
        lowerBubbleMachine();
    }

    /**
     * Coordinates are stored shifted left 8 bits, as fixed point with 8 fraction bits, so x 120
     * becomes 30720. actorVelX keeps that starting x. The creature walker is stopped, loses its target,
     * and enters phase 7; creaturesCaught counts calls.
     */
    private void captureCreature(int listHead) {
        creaturesCaught++;
        actorTarget[listHead] = creatureSlot;
        actorX[listHead] = actorX[creatureSlot] << 8;
        actorY[listHead] = actorY[creatureSlot] << 8;
        actorVelX[listHead] = actorX[listHead];
        actorVelY[listHead] = 0;
        actorTimer[listHead] = 0;
        actorPhase[listHead] = 0;
        actorVelX[creatureSlot] = 0;
        actorVelY[creatureSlot] = 0;
        actorTarget[creatureSlot] = 0;
        actorPhase[creatureSlot] = 7;
    }

    /*
     * Runs the game's screen and state logic on top of GameCanvas: it loads settings and media,
     * switches between screens, spawns actors for a level, builds help dialogs and draws colour
     * gradients. The field currentScreen holds the current state; setState and changeScreen write it, and
     * buildScreen, openDialog and showHelp branch on it. Actors live in parallel int arrays indexed by
     * the slot that spawnEntity returns, so every per-actor array must share the length maxActors.
     * loadSettings must run before any dialog, because it creates the sound players, flagValues and
     * hintsShown.
     */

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
        dialogHintId = bonusId;
        int angleBase = hintTextIds[bonusId];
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
                    Integer.toString(levelNumber));
        }
        // With labels of lengths 7 and 8, the shorter one gets one extra space, so every row is
        // limit plus two spaces wide after its marker char.
        if (bonusId == 18) {
            // lists every language, each padded to the longest name
            for (angleBase = 0; angleBase < languageNames.length; angleBase++) {
                if (languageNames[angleBase].length() > limit)
                    limit = languageNames[angleBase].length();
            }
            collisionData = "";
            for (angleBase = 0; angleBase < languageNames.length; angleBase++) {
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
                collisionData += languageNames[angleBase];
                for (int i = 0; i < limit - languageNames[angleBase].length(); i++) {
                    collisionData += " ";
                }
                collisionData += " ";
                if (angleBase < languageNames.length - 1)
                    collisionData += "\n";
            }
            if (currentScreen != 9)
                collisionData += "\n\n" + texts[67];
        }
        openDialog(mode, collisionData);
        // Called after hintsShown may have changed above.
        saveSettings();
    }

    private void showMessage(String msg) {
        // An dialogHintId of -1 matches none of the hint ids, so openDialog adds its padding line; a mode
        // of -1 centres the box vertically.
        dialogHintId = -1;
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
        if (currentScreen != 9 && dialogHintId != 17 && dialogHintId != 16 && dialogHintId != 19
                && dialogHintId != 18)
            text += "\n ";
        boxWidth = screenWidth - 4;
        layoutText(text, boxWidth, dialogLines, textMetrics[0]);
        int margin = 40;
        // A non-negative yOffset reserves 65 px below the box instead of 40.
        if (yOffset >= 0) {
            margin += 25;
        }
        // The box is the text height plus 20. It is capped to fit above the margin with its top at
        // 5, and otherwise centred. With screenHeight 320 and text height 100: height 120, top
        // 100; with yOffset 0 the top is 320-120-65=135.
        boxHeight = textMetrics[0][3] + 20;
        if (boxHeight > screenHeight - margin - 5) {
            boxHeight = screenHeight - margin - 5;
            panelTop = 5;
        } else {
            panelTop = (screenHeight - boxHeight) / 2;
        }
        if (yOffset >= 0) {
            panelTop = screenHeight - boxHeight - margin;
        }
        boxStartX = 40;
        boxStartY = screenHeight - 40;
        boxEndX = screenWidth / 2 - boxWidth / 2;
        boxEndY = panelTop;
        animLength = 5;
        // -2 flips dialogSpeaker between 0 and 1; any other value is stored as given.
        if (yOffset == -2) {
            dialogSpeaker = (dialogSpeaker + 1) % 2;
        } else {
            dialogSpeaker = yOffset;
        }
        // The dialog is an actor of kind 4; dialogSlot keeps its slot. Its phase is 2 for an
        // anchored box and 0 for a centred one.
        popY = spawnEntity(4, 0, 0, 0);
        dialogSlot = popY;
        boxStartX = (getRandom(screenWidth - 15));
        boxStartY = (getRandom(screenHeight - 15));
        actorTimer[popY] = 0;
        actorPhase[popY] = dialogSpeaker >= 0 ? 2 : 0;
    }

    /**
     * Frees all actors and reallocates every per-actor array at maxActors, so actors from the
     * previous level are lost.
     */
    private void initActors() {
        freeEntityArrays();
        actorKind = new int[maxActors];

        actorSubtype = new int[maxActors];
        actorPhase = new int[maxActors];
        enemyX = new int[maxActors];
        actorFrame = new int[maxActors];
        actorTimer = new int[maxActors];
        actorTarget = new int[maxActors];
        actorX = new int[maxActors];
        actorY = new int[maxActors];
        actorVelX = new int[maxActors];
        actorVelY = new int[maxActors];
        actorAuxX = new int[maxActors];
        actorAuxY = new int[maxActors];
        actorLimitX = new int[maxActors];
        actorLayer = new int[maxActors];
        int x, i, spawnY;
        // The state picks how many actors to spawn. State -1 adds 1+nodeItem for each entry whose
        // nodeType is 2: two such entries with nodeItem 0 and 3 give 1+4=5. State -2 spawns 16;
        // other states spawn none.
        if (currentScreen == -1) {
            walkerTotal = 0;
            spawnY = topLaneY;
            for (i = 0; i < maxNodes; ++i) {
                if (nodeType[i] == 2) {
                    walkerTotal += (1 + nodeItem[i]);
                }
            }
        } else if (currentScreen == -2) {
            walkerTotal = 16;
            spawnY = topLaneY;
        } else if (currentScreen == 1) {
            walkerTotal = 0;
            spawnY = topLaneY;
        } else {
            walkerTotal = 0;
            spawnY = groundY;
        }
        loadPerActor = 256;
        // Spawning stops at maxActors even when walkerTotal asks for more.
        for (i = 0; i < maxActors && i < walkerTotal; ++i) {
            x = spawnEntity(1, getRandom(2), getRandom(screenWidth),
                    spawnY);
            // A random sign sends each actor left or right at the same speed.
            if (getRandom(2) == 0) {
                actorVelX[x] = (actorSubtype[i] == 2) ? tuningValues[16] : tuningValues[2];
            } else {
                actorVelX[x] = -((actorSubtype[i] == 2) ? tuningValues[16] : tuningValues[2]);
            }
            actorTimer[x] = 0;
            actorPhase[x] = 6;
        }
        switch (currentScreen) {
            case -1: {
                // Every 9 difficulty levels raise tuningValues[2] and tuningValues[6] by one. fallsPerCreature is 3 for
                // levels 1 to 9, 2 for 10 to 18, and 1 above that.
                tuningValues[2] += (levelNumber - 1) / 9;
                tuningValues[6] += (levelNumber - 1) / 9;
                switch ((levelNumber - 1) / 9) {
                    case 0:
                        fallsPerCreature = 3;
                        break;
                    case 1:
                        fallsPerCreature = 2;
                        break;
                    case 2:
                    default:
                        fallsPerCreature = 1;
                        break;
                }
                break;
            }
            // Fills slots 0, 4 and 5 directly with kind-5 actors; velocities of -256 and 256 are
            // one whole unit per step in the shifted scale.
            case 2: {
                actorKind[0] = 5;
                actorSubtype[0] = 1;
                actorX[0] = introFigureX << 8;
                actorY[0] = introFigureY << 8;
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
                spawnBubbleMachine();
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
        for (int i = 0; i < soundPlayers.length; i++) {
            soundPlayers[i] = new SoundPlayer();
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
            s = GameMidlet.midlet
                    .getAppProperty("Language").toLowerCase();
        } catch (Exception ignored) {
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
        for (b = 0; b < languageNames.length; b++) {
            if (languageNames[b].equals(lang)) {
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
        randomLevels = false;

        introStart = 0;
        levelNumber = 1;
        nextTolerance = 3;
        imbalanceTolerance = 3;
        nextTolerance = 0;
        score = 0;
        introFigureX = screenWidth / 2;
        introFigureY = screenHeight - 31;
        // Both results are thrown away; the calls only advance the random generator.
        getRandom(16777215);
        getRandom(8355711);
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
                gradientOut[j] = (short) ((gradientFrom[j] * (max - y - i) + gradientTo[j]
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
        if (kind == -1 && !soundPlayers[0].playing && flagValues[2] == 1)
            soundPlayers[0].play();
        frameCount = 0;
        currentScreen = kind;

    }

    private void loadMedia(int kind) {
        if (kind == 0) {
            FrameSet.getFrames(1);
            imageSets[1].shownFrame = 0;
        }
        if (kind == 1) {
            for (int i = 0; i < preloadImageSets.length; ++i)
                FrameSet.getFrames(preloadImageSets[i]);

        }
        // Volume defaults to 40; a numeric MusicVol or IntroVol app property overrides it, and a
        // missing or bad one keeps 40.
        if (kind == 5) {
            soundPlayers[0].loadTrack(musicFiles[0]);
            soundPlayers[0].looping = true;
            soundPlayers[0].setVolume(40);
            String s = null;
            try {
                s = (GameMidlet.midlet
                    .getAppProperty("MusicVol")).toLowerCase();
                soundPlayers[0].setVolume(Integer.parseInt(s));
            } catch (Exception ignored) {
            }
            soundPlayers[2].loadTrack(musicFiles[2]);
            soundPlayers[3].loadTrack(musicFiles[3]);
        }
        if (kind == 4) {
            soundPlayers[1].loadTrack(musicFiles[1]);
            soundPlayers[1].setVolume(40);
            String s = null;
            try {
                s = (GameMidlet.midlet
                    .getAppProperty("IntroVol")).toLowerCase();
                soundPlayers[1].setVolume(Integer.parseInt(s));
            } catch (Exception ignored) {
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
            int[][] glyphRects = new int[GameCanvas.sprites[2].getWidth()
                / charWidth * GameCanvas.sprites[2].getHeight() / charHeight][4];
            int k = 0;
            // Frames run down each column before moving right, so frame k is at column k /
            // (height/charHeight).
            for (int i = 0; i < sprites[2].getWidth(); i += charWidth) {
                for (int j = 0; j < sprites[2].getHeight(); j += charHeight) {
                    glyphRects[k][0] = i;
                    glyphRects[k][1] = j;
                    glyphRects[k][2] = charWidth;
                    glyphRects[k][3] = charHeight;
                    ++k;
                }
            }
            fontData = (GameCanvas.sprites[3] = Sprite.withFrames(
                GameCanvas.sprites[2], glyphRects));
        }
    }

    private void changeScreen(int kind) {
        int i;
        if (kind == -2) {
            // Entering state -2 sets canContinue only when the run has not failed. This needs state
            // -1 or 6 past difficulty 1, or state 3 with levelWon set; the last case also calls
            // advanceLevel.
            if (!randomLevels && ((currentScreen == -1 && levelNumber > 1)
                || (currentScreen == 6 && levelNumber > 1) || (currentScreen == 3 && levelWon))) {
                if (currentScreen == 3 && levelWon) {
                        advanceLevel();
                }
                canContinue = true;
            }
        }
        // Sounds are stopped unless the new state is -1, and soundPlayers[1] is released unless the new
        // state is 2.
        if (kind != -1) {
            for (i = 0; i < soundPlayers.length; i++) {
                soundPlayers[i].stop();
            }
        }
        if (kind != 2) {
            soundPlayers[1].release();
        }
        dialogSlot = 0;
        if (kind != -2) {
            GameCanvas.imageSets[41].unload();
        }
        if (currentScreen == -2) {
            introPending = false;
        }
        // States -2, -1 and 1 each need a fixed list of image sets; missingImageSetCount counts how many
        // are not loaded yet.
        if (kind == -2 || kind == -1 || kind == 1) {

            if (kind == -2) {
                requiredImageSets = titleImageSets;
            } else if (kind == -1) {
                requiredImageSets = levelImageSets;
            }
            if (kind == 1) {
                requiredImageSets = creditsImageSets;
            }
            missingImageSetCount = 0;
            for (i = 0; i < requiredImageSets.length; ++i) {
                if (!GameCanvas.imageSets[requiredImageSets[i]].loaded) {
                    ++missingImageSetCount;
                }
            }
            // image sets still missing: go to the loading state first
            if (missingImageSetCount > 0) {
                // The state to show after loading is kept in screenAfterLoad, with loadProgress as the
                // progress starting at 0, and currentScreen becomes 8.
                screenAfterLoad = kind;
                loadProgress = 0;
                currentScreen = 8;
                pauseMenuOpen = false;

                return;
            }
        }

        showScreen(kind);
    }

    /**
     * Builds screen kind once its image sets are loaded, through buildScreen, and adds what that
     * screen opens with: the language list on screen 9, the story on 4, the intro sound on 2 and
     * the page picture on 7.
     */
    private void showScreen(int kind) {
        buildScreen(kind);
        switch (kind) {
            case 9:
                showHelp(0, 18);
                break;
            case 4:
                showMessage(texts[4]);
                break;
            case 2:
                if (flagValues[2] == 1) {
                    soundPlayers[1].play();
                }
                break;
            case 7:
                sprites[1].drawSprite(sceneGraphics, 0, 0, 20, 0);
                break;
            default:
                break;
        }
    }

    /*
     * Runs one game screen that keeps entities and a binary tree of nodes in parallel int arrays
     * indexed by slot, with slot 0 serving as the null link. buildScreen stores the mode flag in
     * currentScreen and uses it, levelNumber and randomLevels to load a level image, reset the play state and pick
     * the tree geometry. It then builds the tree and places it through layoutNode from the root at
     * treeOriginX, treeOriginY. Tree nodes come from a pool through allocateNode and findNode, are linked by
     * setChildren and are returned to the pool by clearSubtree. The text helpers measure and wrap
     * strings that mix font glyphs with inline tile images, where certain character codes select
     * images.
     */

    /**
     * Resets all per-level state for the mode given by flag, then builds and places the tree;
     * isLoading is true for the whole call.
     */
    private void buildScreen(int flag) {
        isLoading = true;
        // From here currentScreen picks the mode for every branch below, and the intro branch later
        // changes it to 6.
        currentScreen = flag;
        frameCount = 0;
        for (int i = 0; i < textMetrics.length; i++) {
            for (int k = 0; k < textMetrics[0].length; k++) {
                textMetrics[i][k] = 0;
            }
        }
        // Upper bound for the random pick among resourcePaths[1] images.
        int maxFrameId = flagValues[17];
        String levelImage = null;
        // Modes -1 and 3 use the level's own image unless the last attempt failed; modes 5 and 1
        // always pick at random; mode 7 uses pageIndex as its index; other modes load nothing.
        if (currentScreen == -1 || currentScreen == 3) {
            if (!randomLevels) {
                levelImage = resourcePaths[0][(levelNumber - 1) % resourcePaths[0].length];
            } else {
                levelImage = resourcePaths[1][getRandom(maxFrameId)];
            }
        } else if (currentScreen == 5 || currentScreen == 1) {
            levelImage = resourcePaths[1][getRandom(maxFrameId)];
        } else if (currentScreen == 7) {
            levelImage = resourcePaths[3][pageIndex];
        }

        // Blanked first so that a mode that loads no image shows nothing instead of the previous
        // level's image.
        GameCanvas.sprites[1].image = GameMidlet.blankImage;
        if (levelImage != null) {
            GameCanvas.sprites[1] = Sprite.loadSprite(levelImage);
            // A load that gives back blankImage counts as failed and falls back to the first level
            // image.
            if (GameCanvas.sprites[1].image == GameMidlet.blankImage) {
                GameCanvas.sprites[1] = Sprite.loadSprite(resourcePaths[0][0]);
            }
        }
        if (currentScreen == -2) {
            randomLevels = false;
        }

        levelWon = levelOver = overTolerance = isGameOver = pauseMenuOpen = false;
        dirty = true;
        typingLocked = false;
        imbalanceCooldown = 0;
        lastRootAngle = 0;
        introRevealHeight = 0;
        toleranceChangeTimer = 0;
        lastCreditNode = 0;
        flippedSwitch = 0;
        rootNode = 0;
        leafCount = 0;
        branchCount = 0;
        walkerTotal = 0;
        collectedCount = 0;
        leftCount = 0;
        rightCount = 0;
        leftCapacity = 0;
        rightCapacity = 0;
        grabbedPlatform = 0;
        bossHealth = 0;
        leftSoftKeyAction = -1;
        rightSoftKeyAction = -1;
        leftBranchCount = 2;
        rightBranchCount = 2;
        dialogSlot = 0;
        machineSlot = 0;
        creatureSlot = 0;
        dialogSpeaker = 0;
        dropOffDelay = 0;
        fallsPerCreature = 1;
        dialogHintId = -1;
        pendingGiftHint = -1;
        fallCount = 0;
        creaturesCaught = 0;
        creaturesSpawned = 0;
        aimAngle = 64;
        loadPerActor = 0;
        lastLeftJumpFrame = frameCount;
        lastRightJumpFrame = frameCount;
        lastRootDropFrame = frameCount;
        titleText = fireworkQueue = cheatBuffer = scoreText = "";
        charRow = 0;
        charColumn = 0;
        tapDeadline = 0L;
        // Example: a screen 176 pixels wide with charWidth 8 gives 22 glyphs per row, so
        // maxTypedLength becomes 19.
        maxTypedLength = GameCanvas.screenWidth / charWidth - 3;
        animTick = 0;
        clipHeight = 0;
        introStart = 0;
        charPending = false;
        phase = 0;
        rootSwingGain = 4;

        // Maps any level onto 1 to 9; levelNumber of 10 gives (9 % 9) + 1 = 1.
        int diff = (levelNumber - 1) % 9 + 1;
        if (randomLevels) {
            leftBranchCount = 1 + getRandom(5);
            rightBranchCount = 1 + getRandom(5);
        } else if (diff % 1 == 0) {
            // Splits diff + 1 between the two colours with blue taking the extra one: diff 4 gives
            // red 2 and blue 3, and diff 5 gives 3 and 3.
            leftBranchCount = (diff + 1) / 2;
            rightBranchCount = diff + 1 - (diff + 1) / 2;
        } else {
            leftBranchCount = diff + 1 - (diff + 1) / 2;
            rightBranchCount = (diff + 1) / 2;
        }
        // Mode -1 uses a smaller branch shape once either colour count reaches 4.
        if (currentScreen == -1) {
            if (leftBranchCount < 4 && rightBranchCount < 4) {
                branchHalfWidth = 15;
                branchLength = 25;
            } else {
                branchHalfWidth = 12;
                branchLength = 22;
            }
        } else if (currentScreen == -2) {
            branchHalfWidth = 13;
            branchLength = 25;
        } else if (currentScreen == 1) {
            branchHalfWidth = 21;
            branchLength = 50;
        } else {
            branchHalfWidth = branchLength = 0;
        }
        if (currentScreen == -1) {
            if (leftBranchCount < 4 && rightBranchCount < 4) {
                leafLength = 15;
            } else {
                leafLength = 12;
            }
        } else if (currentScreen == -2) {
            leafLength = 20;
        } else if (currentScreen == 1) {
            leafLength = 20;
        } else {
            leafLength = 0;
        }
        // Horizontal limits and base line for the mode; modes -2 and the default let positions
        // reach 15 pixels past each screen edge.
        if (currentScreen == -1) {
            minX = 12;
            maxX = GameCanvas.screenWidth - 1 - 14 + 2;
            topLaneY = -20;
            groundY = GameCanvas.screenHeight;
        } else if (currentScreen == 5) {
            minX = 12;
            maxX = GameCanvas.screenWidth - 1 - 14 + 2;
            topLaneY = -20;
            groundY = GameCanvas.screenHeight;
        } else if (currentScreen == 1) {
            minX = 14;
            maxX = GameCanvas.screenWidth - 1 - 14;
            topLaneY = -20;
            groundY = GameCanvas.screenHeight;
        } else if (currentScreen == -2) {
            minX = -15;
            maxX = GameCanvas.screenWidth + 15;
            topLaneY = -20;
            groundY = GameCanvas.screenHeight - 3;
        } else {
            minX = -15;
            maxX = GameCanvas.screenWidth + 15;
            topLaneY = -20;
            groundY = GameCanvas.screenHeight + 15;
        }
        switch ((levelNumber - 1) % 9) {
            case 0:
                houseKindCount = 3;
                break;
            case 1:
                houseKindCount = 3;
                break;
            case 2:
                houseKindCount = 4;
                break;
            case 3:
                houseKindCount = 4;
                break;
            case 4:
                houseKindCount = 5;
                break;
            case 5:
                houseKindCount = 5;
                break;
            case 6:
                houseKindCount = 6;
                break;
            case 7:
                houseKindCount = 6;
                break;
            case 8:
                houseKindCount = 6;
                break;
            default:
                houseKindCount = 6;
                break;
        }
        // Works on a copy so that the shared static baseTuningValues keeps its original values for the
        // next level.
        tuningValues = new int[baseTuningValues.length];
        System.arraycopy(baseTuningValues, 0, tuningValues, 0, baseTuningValues.length);
        if (currentScreen == -1) {
            for (int i = 0; i < tuningValues.length; i++) {
                if (i < 18) {
                    tuningValues[i] *= scaleFactor;
                } else {
                    // Integer division can reach 0, so the entry is raised to 1: a width of 1 with
                    // scaleFactor 2 gives 0 and then 1.
                    tuningValues[i] /= scaleFactor;
                    if (tuningValues[i] == 0) {
                        tuningValues[i] = 1;
                    }
                }
            }
        }

        // branchHalfWidth, branchLength and leafLength, which createBranch and createLeaf copy into new
        // nodes, are all set before this point.
        initTree();
        initActors();
        // Root anchor for layoutNode; in mode -2 its height depends on whether the intro is still
        // pending.
        if (currentScreen == -1) {
            treeOriginX = GameCanvas.screenWidth / 2;
            treeOriginY = 0;
        } else if (currentScreen == -2) {
            treeOriginX = GameCanvas.screenWidth / 2 + 2;
            if (introPending) {
                treeOriginY = GameCanvas.screenHeight / 2 + 5;
            } else {
                treeOriginY = 35 - GameCanvas.screenHeight / 2;
            }
        } else {
            treeOriginX = GameCanvas.screenWidth / 2;
            treeOriginY = 0;
        }
        addScore(0, 0);
        // Modes -2 and 1 place the tree right away from the root at treeOriginX, treeOriginY.
        if (currentScreen == -2 || currentScreen == 1) {
            loadItemImages();
            layoutNode(rootNode, treeOriginX, treeOriginY);
        }
        // Draws one frame with currentScreen at -1, keeps in screenAfterWipe the value of currentScreen that
        // render leaves, and then moves to mode 6.
        if (currentScreen == -1) {
            layoutNode(rootNode, treeOriginX, treeOriginY);
            currentScreen = -1;
            paintBackground(sceneGraphics);
            render(sceneGraphics);
            screenAfterWipe = currentScreen;
            currentScreen = 6;
            // Cycles by level in threes: levels 1, 2 and 3 give frames 3, 2 and 1.
            switch ((levelNumber - 1) % 3) {
                case 0:
                    nextTolerance = 3;
                    break;
                case 1:
                    nextTolerance = 2;
                    break;
                case 2:
                    nextTolerance = 1;
                    break;
                default:
                    nextTolerance = 1;
                    break;
            }
            // Starts a 30 tick alert only when the two icon frames differ.
            toleranceChangeTimer = imbalanceTolerance != nextTolerance ? 30 : 0;
        }
        // Mode 2 wraps texts[41] to the screen width minus a 4 pixel margin and draws it at the
        // bottom edge.
        if (currentScreen == 2) {
            layoutText(texts[41], GameCanvas.screenWidth - 4, dialogLines, textMetrics[0]);
            GameCanvas.imageSets[43].drawFrame(sceneGraphics, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, 33, 0, 0);
            GameCanvas.imageSets[43].drawFrame(sceneGraphics, introFigureX, introFigureY, 33, 0, 1);
            drawWrappedText(sceneGraphics, GameCanvas.screenWidth / 2, introTextTop, GameCanvas.screenHeight - 4, 17, dialogLines, textMetrics[0], false);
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
        if (nodeLeftChild[node] == 0) {
            return;
        }
        if (nodeRightChild[node] == 0) {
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
            growBranch(nodeLeftChild[node], !left);
            return;
        }
        setChildren(node, 0, createBranch());
        growBranch(nodeRightChild[node], !left);
    }

    /**
     * Returns a slot to the pool as type 0; nodeSine and nodeCosine stay as they were because
     * layoutNode rewrites them for every branch it places.
     */
    private void resetNode(int node) {
        nodeType[node] = 0;
        nodeItem[node] = 0;
        nodeX[node] = 0;
        nodeY[node] = 0;
        nodeLeftChild[node] = 0;
        nodeRightChild[node] = 0;
        nodeParent[node] = 0;
        nodeLoad[node] = 0;
        nodeMaxLoad[node] = 0;
        nodeStemLength[node] = 0;
        nodeHalfWidth[node] = 0;
        nodeSwitchState[node] = 0;
        nodeBoundsB[node] = 0;
        nodeBoundsC[node] = 0;
        nodeAngle[node] = 0;
        angleVel[node] = 0;
        nodePendingDrops[node] = 0;
        nodeSide[node] = 0;
    }

    private void resetEntity(int slot) {
        actorKind[slot] = 0;
        actorSubtype[slot] = 0;
        actorPhase[slot] = 0;
        enemyX[slot] = 0;
        actorFrame[slot] = 0;
        actorTimer[slot] = 0;
        actorTarget[slot] = 0;
        actorX[slot] = 0;
        actorY[slot] = 0;
        actorVelX[slot] = 0;
        actorVelY[slot] = 0;
        actorAuxX[slot] = 0;
        actorAuxY[slot] = 0;
        actorLimitX[slot] = 0;
        actorLayer[slot] = 0;
    }

    /**
     * After this, any entity access throws NullPointerException until the arrays are allocated
     * again.
     */
    private void freeEntityArrays() {
        actorKind = null;
        actorSubtype = null;
        actorPhase = null;
        enemyX = null;
        actorFrame = null;
        actorTimer = null;
        actorTarget = null;
        actorX = null;
        actorY = null;
        actorVelX = null;
        actorVelY = null;
        actorAuxX = null;
        actorAuxY = null;
        actorLimitX = null;
        actorLayer = null;
    }

    private void freeNodeArrays() {
        nodeType = null;
        nodeItem = null;
        nodeX = null;
        nodeY = null;
        nodeLeftChild = null;
        nodeRightChild = null;
        nodeParent = null;
        nodeLoad = null;
        nodeMaxLoad = null;
        nodeStemLength = null;
        nodeHalfWidth = null;
        nodeSwitchState = null;
        nodeBoundsB = null;
        nodeBoundsC = null;
        nodeAngle = null;
        angleVel = null;
        nodePendingDrops = null;
        nodeSide = null;
    }

    // Takes the first free entity slot, or the last one when all are in use.
    private int spawnEntity(int kind, int arg, int x, int y) {
        int slot = maxActors - 1;
        // The scan starts at 1 so slot 0 is never handed out; with a capacity of 4 and slots 1 to
        // 3 busy, slot 3 is reset and reused.
        for (int i = 1; i < maxActors; i++) {
            if (actorKind[i] == 0) {
                slot = i;
                break;
            }
        }
        resetEntity(slot);
        actorKind[slot] = kind;
        actorSubtype[slot] = arg;
        actorX[slot] = x;
        actorY[slot] = y;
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
     * Gives the title's items 6 to 13 their image sets: play, about and language, then the gifts
     * story, random, instant play, credits and fireworks, each a closed box while locked
     * (flagValues[n] < 0) and opened afterwards, with the "new" badge while flagValues[n + 1] is 1.
     */
    private void loadItemImages() {
        final int[] sets = {23, 24, 25, 26, 30, 27, 29, 28};
        final int[] flags = {-1, -1, -1, 14, 12, 8, 6, 10};
        for (int k = 0; k < sets.length; k++) {
            int set = sets[k];
            itemNewFlags[k] = 0;
            if (flags[k] >= 0 && flagValues[flags[k]] >= 0) {
                // opened gifts are the sets five further on
                set += 5;
                itemNewFlags[k] = flagValues[flags[k] + 1];
            }
            FrameSet.getFrames(set);
            itemImageSets[k] = GameCanvas.imageSets[set];
            itemImageSets[k].shownFrame = 0;
        }
    }

    /**
     * Items below 6 are frames of image set 10, items 6 to 99 use the current frame of
     * itemImageSets[item - 6], and larger items have no size.
     */
    private int itemWidth(int item) {
        if (item < 6) {
            return GameCanvas.imageSets[10].getFrameWidth(item);
        }
        if (item < 100) {
            return itemImageSets[item - 6].getFrameWidth(itemImageSets[item - 6].shownFrame);
        }
        if (item < 128) {
            return 0;
        }
        return 0;
    }

    private int itemHeight(int item) {
        if (item < 6) {
            return GameCanvas.imageSets[10].getFrameHeight(item);
        }
        if (item < 100) {
            return itemImageSets[item - 6].getFrameHeight(itemImageSets[item - 6].shownFrame);
        }
        if (item < 128) {
            return 0;
        }
        return 0;
    }

    private int createBranch() {
        int node = allocateFork();
        nodeType[node] = 1;
        nodeHalfWidth[node] = branchHalfWidth;
        nodeStemLength[node] = branchLength;
        // The mass is computed last, after type, half-width and length are in place.
        nodeLoad[node] = initialNodeLoad(node);
        return node;
    }

    private int createLeaf(int item) {
        int node = allocateFork();
        nodeType[node] = 2;
        nodeItem[node] = item;
        nodeStemLength[node] = leafLength;
        nodeLoad[node] = initialNodeLoad(node);
        if (item < 6) {
            // Capacity holds item + 1 in the second byte: item 2 gives 3 << 8 = 768.
            nodeMaxLoad[node] = (item + 1) << 8;
        }
        return node;
    }

    // Replaces the given children of a node; a child of 0 leaves that side as it is.
    private void setChildren(int node, int left, int right) {
        if (node == 0) {
            return;
        }
        int oldLeft = nodeLeftChild[node];
        int oldRight = nodeRightChild[node];
        if (left != 0) {
            // The old child is unlinked and its whole subtree freed before the new child is
            // linked, so replaced nodes go back to the pool.
            detachFromParent(oldLeft);
            clearSubtree(oldLeft);
            // Children of the root get a fixed side; deeper nodes inherit their parent's side, so
            // a node's side shows which root subtree it belongs to.
            nodeSide[left] = node == rootNode ? 0 : nodeSide[node];
            nodeLeftChild[node] = left;
            attachToParent(left, node);
        }
        if (right != 0) {
            detachFromParent(oldRight);
            clearSubtree(oldRight);
            nodeSide[right] = node == rootNode ? 1 : nodeSide[node];
            nodeRightChild[node] = right;
            attachToParent(right, node);
        }
    }

    /**
     * Linear scan that skips slot 0; with no match it returns the last slot, so callers always get
     * an index inside the arrays.
     */
    private int findNode(int type) {
        for (int i = 1; i < maxNodes; i++) {
            if (nodeType[i] == type) {
                return i;
            }
        }
        return maxNodes - 1;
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
        if (nodeLeftChild[node] != 0) {
            clearSubtree(nodeLeftChild[node]);
        }
        if (nodeRightChild[node] != 0) {
            clearSubtree(nodeRightChild[node]);
        }
        resetNode(node);
    }

    // Places a node and its subtree; sine and cosine are fixed point with 12 fraction bits.
    private void layoutNode(int node, int x, int y) {
        switch (nodeType[node]) {
            case 1:
                {
                    y += nodeStemLength[node];
                    // nodeAngle holds 8 fraction bits, which the shift drops before the table
                    // lookup.
                    int angle = nodeAngle[node] >> 8;
                    nodeCosine[node] = cos(angle);
                    nodeSine[node] = sin(angle);
                    // Children sit at the branch's lower end, half-width apart along the angle:
                    // half-width 15 with cos 4096 and sin 0 puts the left child 15 pixels left and
                    // the right child 15 pixels right.
                    int offset = -nodeHalfWidth[node];
                    int dx = offset * nodeCosine[node];
                    int dy = offset * nodeSine[node];
                    layoutNode(nodeLeftChild[node], (dx >> 12) + x, (dy >> 12) + y);
                    // The shift rounds toward negative infinity, so small offsets can come out
                    // uneven: dx of -100 gives -1 on the left but 0 on the right.
                    layoutNode(nodeRightChild[node], (-dx >> 12) + x, (-dy >> 12) + y);
                    break;
                }
            case 2:
                y += nodeStemLength[node];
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
                return GameCanvas.imageSets[26].getFrame(0);
            case 9473:
                return GameCanvas.imageSets[27].getFrame(0);
            case 9474:
                return GameCanvas.imageSets[28].getFrame(0);
            case 9475:
                return GameCanvas.imageSets[29].getFrame(0);
            case 9476:
                return GameCanvas.imageSets[30].getFrame(0);
            case 9477:
                return GameCanvas.imageSets[15].getFrame(0);
            case 9478:
                return GameCanvas.imageSets[3].getFrame(0);
            case 9479:
                return GameCanvas.imageSets[4].getFrame(0);
            case 9480:
                return GameCanvas.imageSets[1].getFrame(0);
            case 9481:
                return GameCanvas.imageSets[31].getFrame(2);
            case 9482:
                return GameCanvas.imageSets[33].getFrame(0);
            case 9483:
                return GameCanvas.imageSets[34].getFrame(0);
            case 9484:
                return GameCanvas.imageSets[32].getFrame(0);
            case 9485:
                return GameCanvas.imageSets[35].getFrame(2);
            case 9486:
                return GameCanvas.imageSets[16].getFrame(0);
            case 9487:
                return GameCanvas.imageSets[16].getFrame(1);
            case 9488:
                return GameCanvas.imageSets[16].getFrame(2);
            case 9489:
                return GameCanvas.imageSets[16].getFrame(3);
            case 9490:
                return GameCanvas.imageSets[16].getFrame(4);
            case 9491:
                return GameCanvas.imageSets[16].getFrame(5);
            case 9492:
                return GameCanvas.imageSets[16].getFrame(6);
            case 9493:
                return GameCanvas.imageSets[16].getFrame(7);
            case 9494:
                return GameCanvas.imageSets[16].getFrame(8);
            case 9495:
                return GameCanvas.imageSets[16].getFrame(9);
            case 9496:
                return GameCanvas.imageSets[16].getFrame(10);
            case 9497:
                return GameCanvas.imageSets[16].getFrame(11);
            case 9498:
                return GameCanvas.imageSets[15].getFrame(13);
            case 9499:
                return GameCanvas.imageSets[11].getFrame(1);
            case 9500:
                return GameCanvas.imageSets[3].getFrame(6);
            case 9501:
                return GameCanvas.imageSets[4].getFrame(6);
            case 9512:
                if (flagValues[2] == 0) {
                    return GameCanvas.imageSets[25].getFrame(3);
                }
                return GameCanvas.imageSets[25].getFrame(0);
            case 9513:
                if (flagValues[16] == 0) {
                    return GameCanvas.imageSets[21].getFrame(0);
                }
                return GameCanvas.imageSets[21].getFrame(1);
            case 9514:
                return GameCanvas.imageSets[37].getFrame(0);
            case 9515:
                return GameCanvas.imageSets[12].getFrame(1);
            case 9516:
                return GameCanvas.imageSets[12].getFrame(2);
            case 9517:
                return GameCanvas.imageSets[22].getFrame(0);
            case 9518:
                return GameCanvas.imageSets[10].getFrame(0);
            case 9519:
                return GameCanvas.imageSets[10].getFrame(1);
            case 9520:
                return GameCanvas.imageSets[10].getFrame(2);
            case 9521:
                return GameCanvas.imageSets[10].getFrame(3);
            case 9522:
                return GameCanvas.imageSets[10].getFrame(4);
            case 9523:
                return GameCanvas.imageSets[10].getFrame(5);
            case 9524:
                return GameCanvas.imageSets[6].getFrame(5);
            case 9525:
                return GameCanvas.imageSets[6].getFrame(4);
            case 9526:
                return GameCanvas.imageSets[14].getFrame(0);
            case 9528:
                return GameCanvas.imageSets[7].getFrame(0);
            case 9529:
                return GameCanvas.imageSets[7].getFrame(1);
            case 9530:
                return GameCanvas.imageSets[7].getFrame(2);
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
            if ((dialogSlot == 0 || dialogSlot != 0 && dialogHintId != 16
                    && dialogHintId != 17 && dialogHintId != 19
                    && dialogHintId != 18) && super.currentScreen != 9 && rect[0] + rect[2] >= rect[1]) {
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
            if ((charIndex = "0123456789abcdefghijklmnopqrstuvwxyz-+.:!?TC%@\"#'(),* =P>\u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017a\u017c\u00e0\u00e2\u00e7\u00e9\u00e8\u00ea\u00eb\u00ee\u00ef\u00f4\u00fb\u00f9\u00fc\u00ff\u00e1\u00f6\u00ed\u00fa\u00f1\u00df\u00e4\u00bf".indexOf(currentChar)) != -1) {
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

    private void drawDialog(Graphics graphics) {
        int actorIndex = dialogSlot;
        boolean isPlayerSide;
        if (levelOver) {
            isPlayerSide = true;
        } else if (dialogSpeaker == 0) {
            isPlayerSide = false;
        } else if (dialogSpeaker == 1) {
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
                drawPanel(graphics, actorX[actorIndex] >> 8, actorY[actorIndex] >> 8, actorAuxX[actorIndex] >> 8, actorAuxY[actorIndex] >> 8);
                if (actorTimer[actorIndex] > animLength) {
                    if (!pauseMenuOpen) {
                        drawWrappedText(graphics, screenWidth / 2, panelTop + 4, boxHeight - 8, 17, dialogLines, textMetrics[0], true);
                    }
                    if (dialogSpeaker >= 0) {
                        int faceX = screenWidth / 2;
                        int faceY = panelTop + boxHeight;
                        int faceAnchor = 17;
                        imageSets[5].drawFrame(graphics, faceX, faceY, faceAnchor, 0, isPlayerSide ? 1 : 0);
                    }
                }
                if (actorPhase[actorIndex] == 0 && dialogSpeaker >= 0) {
                    int iconFrameIdx = dialogSpeaker;
                    imageSets[2].drawFrame(graphics, panelX, screenHeight, panelAnchor, 0, iconFrameIdx);
                }
                break;
            case 2:
                int panelHideY;
                if ((panelHideY = actorTimer[actorIndex] * tuningValues[3]) >= 0) {
                    int clipHeight = screenHeight - imageSets[2].getFrameHeight(dialogSpeaker) + panelHideY;
                    graphics.setClip(0, -36, screenWidth, clipHeight);
                    imageSets[2].drawFrame(graphics, panelX, screenHeight, panelAnchor, 0, dialogSpeaker);
                    for (int revealLine = 1; revealLine <= 6; revealLine++) {
                        graphics.setClip(0, -36 + clipHeight + 36 - 6 * revealLine, screenWidth, revealLine);
                        imageSets[2].drawFrame(graphics, panelX, screenHeight, panelAnchor, 0, dialogSpeaker);
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        if (dialogHintId == 16 || dialogHintId == 19) {
            drawSoftKeys(graphics, 0, 1);
        } else if (dialogHintId == 17) {
            drawSoftKeys(graphics, 0, 1);
        }
    }

    private void drawAimer(Graphics graphics) {
        int actorIndex = machineSlot;
        boolean isAiming = score > 0 || super.currentScreen != -1;
        int attackerX = actorX[actorIndex];
        int attackerY = actorY[actorIndex];
        imageSets[12].drawFrame(graphics, attackerX, attackerY, Graphics.BOTTOM | Graphics.HCENTER, 0, isAiming ? 1 : 2);
        if (isAiming) {
            int trajectoryX = actorX[actorIndex] + (cos(aimAngle) * 8 >> 12);
            int trajectoryY = actorY[actorIndex] - (sin(aimAngle) * 8 >> 12);
            graphics.setColor(0xFF0000);
            graphics.drawLine(actorX[actorIndex], actorY[actorIndex], trajectoryX, trajectoryY);
            graphics.drawLine(actorX[actorIndex] + 1, actorY[actorIndex], trajectoryX + 1, trajectoryY);
        }
    }

    private void drawSprites(Graphics graphics, int layerIndex) {
        boolean clipApplied = false;
        for (int i = 0; i < maxActors; i++) {
            if (actorLayer[i] == layerIndex && actorY[i] >= 0) {
                switch (actorKind[i]) {
                    case 1:
                        if (super.currentScreen == -1 || super.currentScreen == 3) {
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
                            graphics.setClip(0, nodeY[targetIndex] + itemHeight(nodeItem[targetIndex]), screenWidth, screenHeight);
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
                        int origX = actorAuxX[i] >> 8;
                        int origY = actorAuxY[i] >> 8;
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
                        fontData.drawSprite(graphics, actorX[i] >> 8, actorY[i] >> 8, Graphics.BOTTOM | Graphics.HCENTER, ("0123456789abcdefghijklmnopqrstuvwxyz-+.:!?TC%@\"#'(),* =P>\u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017a\u017c\u00e0\u00e2\u00e7\u00e9\u00e8\u00ea\u00eb\u00ee\u00ef\u00f4\u00fb\u00f9\u00fc\u00ff\u00e1\u00f6\u00ed\u00fa\u00f1\u00df\u00e4\u00bf".indexOf(actorSubtype[i])));
                        break;
                }
            }
        }
    }

    private void drawBoard(Graphics graphics) {
        for (int j = 0; j < maxNodes; j++) {
            int gridX = nodeX[j];
            int gridY = nodeY[j];
            switch (nodeType[j]) {
                case 1:
                    int dx = -nodeHalfWidth[j];
                    int dy = -nodeHalfWidth[j];
                    int lxOff1 = dx * nodeCosine[j];
                    int lyOff1 = dy * nodeSine[j];
                    int lxOff2 = -lxOff1 >> 12;
                    int lyOff2 = -lyOff1 >> 12;
                    lxOff1 = lxOff1 >> 12;
                    lyOff1 = lyOff1 >> 12;
                    int lineX1 = gridX + lxOff1;
                    int lineY1 = gridY + lyOff1;
                    int lineX2 = gridX + lxOff2;
                    int lineY2 = gridY + lyOff2;
                    graphics.setColor(0x404040);
                    graphics.drawRect(gridX, gridY - nodeStemLength[j] + 2, 0, nodeStemLength[j] - 2);
                    graphics.setColor(imbalanceCooldown > 0 ? (super.frameCount % 2 == 0 ? 0xBB0000 : 0xFF0000)
                            : 0xFFFFFF);
                    if (super.currentScreen != -1 && super.currentScreen != 3) {
                        graphics.fillRect(lineX1, lineY1 - 1, lineX2 - lineX1 + 1,
                                3);
                    } else {
                        graphics.drawLine(lineX1, lineY1, lineX2, lineY2);
                        graphics.drawLine(lineX1, lineY1 + 1, lineX2, lineY2 + 1);
                        graphics.drawLine(lineX1, lineY1 - 1, lineX2, lineY2 - 1);
                    }
                    imageSets[6].drawFrame(graphics, gridX, gridY,
                            Graphics.VCENTER | Graphics.HCENTER, 0, flippedSwitch == j ? nodeSwitchState[j] + 4 : nodeSwitchState[j]);
                    break;
                case 2:
                    graphics.setColor(0x404040);
                    graphics.drawRect(gridX, gridY - nodeStemLength[j] + 2, 0, nodeStemLength[j] - 2);
                    int mapId = nodeItem[j];
                    int tileWidth = itemWidth(mapId);
                    int tileHeight = itemHeight(mapId);
                    int dxV = gridX - (tileWidth >> 1);
                    int dyV = gridY;
                    if (mapId < 6) {
                        int angleFrame = nodeLoad[j] >> 8;
                        imageSets[10].drawFrame(graphics, dxV, dyV, Graphics.TOP | Graphics.LEFT, 0, mapId);
                        imageSets[13].drawFrame(graphics, dxV + houseFillOffsets[mapId][0], dyV + houseFillOffsets[mapId][1],
                                Graphics.TOP | Graphics.LEFT, 0, houseFillFrames[mapId] + angleFrame);
                        if (nodePendingDrops[j] > 0) {
                            imageSets[17].drawFrame(graphics, gridX, gridY + tileHeight - 1, Graphics.TOP | Graphics.HCENTER,
                                    0, 0);
                        }
                    } else if (mapId < 100) {
                        if (itemNewFlags[mapId - 6] == 1) {
                            imageSets[37].drawFrame(graphics, gridX, gridY + itemHeight(mapId) / 2 - 2,
                                    Graphics.VCENTER | Graphics.HCENTER, 0, (super.frameCount >> 2) % 2);
                        }
                        itemImageSets[mapId - 6].drawFrame(graphics, dxV, dyV, Graphics.TOP | Graphics.LEFT, 0,
                                itemImageSets[mapId - 6].shownFrame);
                    } else if (mapId < 128) {
                        if (mapId == 113) {
                            gridX -= 10;
                        }
                        int startLine0 = creditLineRanges[mapId - 100][0];
                        int numLines0 = creditLineRanges[mapId - 100][1];
                        // Each line is shifted on its own to keep it on screen
                        int currentDrawX = gridX;
                        int currentDrawY = gridY;
                        for (int i = 0; i < numLines0; i++) {
                            int textHeight0 = measureHeight(dialogLines[startLine0 + i]);
                            if (currentDrawY + textHeight0 >= 0 && currentDrawY <= screenHeight) {
                                int textWidth0 = measureText(dialogLines[startLine0 + i]) / 2;
                                currentDrawX = gridX;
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
        if (super.currentScreen == -1) {
            for (int statTypeIdx = 0; statTypeIdx < keySlots.length; statTypeIdx++) {
                if (keySlots[statTypeIdx][0] != 0) {
                    char indicatorFrame = slotKeyIcons[keySlots[statTypeIdx][1]];
                    int indicatorX = nodeX[keySlots[statTypeIdx][0]];
                    int indicatorY = nodeY[keySlots[statTypeIdx][0]] + 7;
                    imageSets[16].drawFrame(graphics, indicatorX, indicatorY, Graphics.TOP | Graphics.HCENTER, 0, indicatorFrame);
                }
            }
        }
        if (super.currentScreen == -2) {
            for (int statTypeIdx = 0; statTypeIdx < keySlots.length; statTypeIdx++) {
                if (keySlots[statTypeIdx][0] != 0) {
                    char indicatorFrame = slotKeyIcons[keySlots[statTypeIdx][1]];
                    int indicatorX = nodeX[keySlots[statTypeIdx][0]];
                    int indicatorY = nodeY[keySlots[statTypeIdx][0]] + itemHeight(nodeItem[keySlots[statTypeIdx][0]]) + 2;
                    imageSets[16].drawFrame(graphics, indicatorX, indicatorY, Graphics.TOP | Graphics.HCENTER, 0, indicatorFrame);
                }
            }
        }
    }

    // Draws two joined line segments from the shape table; yOffset mirrors them horizontally (1 or -1)
    private static void drawRope(Graphics graphics, int centerX, int innerYOffset, int outerYOffset, int shape, int layerColor,
                                  int yOffset) {
        graphics.setColor(layerColor);
        graphics.drawLine(centerX + ropeSegments[1][shape][0] * yOffset, outerYOffset + ropeSegments[1][shape][1], centerX + ropeSegments[1][shape][2] * yOffset, outerYOffset + ropeSegments[1][shape][3]);
        graphics.drawLine(centerX + ropeSegments[0][shape][2] * yOffset, innerYOffset + ropeSegments[0][shape][3], centerX + ropeSegments[1][shape][0] * yOffset, outerYOffset + ropeSegments[1][shape][1]);
    }

    private void drawScreenEdges(Graphics graphics) {
        int leftEdgeCenter = minX - 6 + 2;
        int rightEdgeCenter = maxX + 6 - 1 - 2;
        int topEdgeY;
        if (super.currentScreen == -1 || super.currentScreen == 3) {
            topEdgeY = imageSets[9].getFrameHeight(0);
        } else {
            topEdgeY = 0;
        }
        int bottomEdgeY = screenHeight - 44;
        int outerPhase = (Integer.MAX_VALUE - animTick) % 6;
        int innerPhase = (Integer.MAX_VALUE - animTick - 4) % 2;
        int xOffSetInner = 4;
        int xOffSetOuter = 13;
        if (super.currentScreen != 1) {
            drawRope(graphics, leftEdgeCenter, topEdgeY, bottomEdgeY, innerPhase, 0xC0C0C0, 1);
            drawRope(graphics, leftEdgeCenter + 1, topEdgeY, bottomEdgeY, innerPhase, 0x7E7C7C, 1);
            drawRope(graphics, leftEdgeCenter - xOffSetOuter + xOffSetInner, topEdgeY, bottomEdgeY, outerPhase, 0xC0C0C0, 1);
            drawRope(graphics, leftEdgeCenter + 1 - xOffSetOuter + xOffSetInner, topEdgeY, bottomEdgeY, outerPhase, 0x7E7C7C, 1);
            drawRope(graphics, rightEdgeCenter, topEdgeY, bottomEdgeY, innerPhase, 0x7E7C7C, -1);
            drawRope(graphics, rightEdgeCenter + 1, topEdgeY, bottomEdgeY, innerPhase, 0xC0C0C0, -1);
            drawRope(graphics, rightEdgeCenter + xOffSetOuter - xOffSetInner, topEdgeY, bottomEdgeY, outerPhase, 0x7E7C7C, -1);
            drawRope(graphics, rightEdgeCenter + 1 + xOffSetOuter - xOffSetInner, topEdgeY, bottomEdgeY, outerPhase, 0xC0C0C0, -1);
            imageSets[18].drawFrame(graphics, 0, screenHeight + 0, Graphics.BOTTOM | Graphics.LEFT, 0, (animTick >> 1) % 2);
            imageSets[18].drawFrame(graphics, screenWidth, screenHeight + 0, Graphics.BOTTOM | Graphics.RIGHT, 1,
                    (animTick >> 1) % 2);
        } else {
            drawRope(graphics, leftEdgeCenter - xOffSetOuter + xOffSetInner, topEdgeY, bottomEdgeY, outerPhase, 0x404040, 1);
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
        if (graphics == sceneGraphics) {
            if (toleranceChangeTimer == 0) {
                int tileFrame = imbalanceTolerance - 1;
                int tileY = 2;
                imageSets[19].drawFrame(graphics, screenWidth / 2, tileY, Graphics.TOP | Graphics.HCENTER, 0, tileFrame);
            }
        } else if (toleranceChangeTimer > 0 && super.frameCount % 2 == 0) {
            int tileFrame = toleranceChangeTimer > 15 ? imbalanceTolerance - 1 : nextTolerance - 1;
            int tileY = 2;
            imageSets[19].drawFrame(graphics, screenWidth / 2, tileY, Graphics.TOP | Graphics.HCENTER, 0, tileFrame);
        } else {
            int tileFrame = imbalanceTolerance - 1;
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

    // The level's background, into the back buffer before the board and the HUD.
    private void paintBackground(Graphics graphics) {
        graphics.setColor(4766180);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (sprites[1].image != GameMidlet.blankImage) {
            sprites[1].drawSprite(graphics, 0, 0, 20, 0);
        }
    }

    private void render(Graphics graphics) {
        if (phase == 1) {
            graphics.drawImage(sceneBuffer, 0, 0, 20);
            drawScreenEdges(graphics);
            drawSprites(graphics, 0);
            if (toleranceChangeTimer > 0 && super.frameCount % 2 == 0) {
                int tileFrame = toleranceChangeTimer > 15 ? imbalanceTolerance - 1 : nextTolerance - 1;
                int tileY = 2;
                imageSets[19].drawFrame(graphics, screenWidth / 2, tileY, Graphics.TOP | Graphics.HCENTER, 0, tileFrame);
            }
            if (dialogSlot != 0 || machineSlot != 0) {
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
        int indicatorX = 25 * (nodeAngle[rootNode] / rootSwingGain) / 4 >> 8;
        if (indicatorX < -25) {
            indicatorX = -25;
        }
        if (indicatorX > 25) {
            indicatorX = 25;
        }
        short indicatorY = 0;
        imageSets[9].drawFrame(graphics, screenWidth / 2 + indicatorX, indicatorY, Graphics.TOP | Graphics.HCENTER, 0, 2);
        if (machineSlot != 0) {
            drawAimer(graphics);
        }
        if (dialogSlot != 0) {
            drawDialog(graphics);
        }
        if (!pauseMenuOpen) {
            if (dialogSlot == 0 || dialogHintId != 19) {
                int logoX = screenWidth - 2;
                int logoY = screenHeight - 1;
                int logoAnchor = Graphics.BOTTOM | Graphics.RIGHT;
                imageSets[42].drawFrame(graphics, logoX, logoY, logoAnchor, 0, 2);
            }
        }
    }

    /*
     * Draws and drives the game screen, choosing what to paint and how to read keys from the screen
     * state kept in the inherited currentScreen field. paintState picks one drawing routine per state and
     * adds soft-key plates and overlays on top, and handleScreenInput sends key presses to the handler for
     * the same state. While dialogSlot is nonzero a menu sits over the screen and all input goes to
     * handleDialogInput instead. A key counts as pressed when its keyStates count passes pressThreshold, and
     * as held when it passes the larger holdThreshold. Settings live in flagValues and are written out
     * through saveSettings whenever an input handler changes them.
     */

    /**
     * Tiles frame 0 of imageSets[41] across the top, stepping by its own frame width, then layers
     * sprites and the board. The order matters because later draws cover earlier ones.
     */
    private void paintTitle(Graphics g) {
        int bonusHidden;
        for (int i = 0; i < GameCanvas.screenWidth; i += imageSets[41].getFrameWidth(0)) imageSets[41].drawFrame(g, i, 0, 20, 0, 0);
        drawSprites(g, 1);
        drawBoard(g);
        // The marker is drawn at the root node, raised by its nodeStemLength.
        imageSets[36].drawFrame(g, nodeX[rootNode], nodeY[rootNode] - nodeStemLength[rootNode], 3, 0, 0);
        drawSprites(g, 0);
        imageSets[20].drawFrame(g, GameCanvas.screenWidth / 2, 0, 17, 0, 0);
        imageSets[20].drawFrame(g, 0, GameCanvas.screenHeight, 36, 0, 1);
        if (dialogSlot == 0 && !pauseMenuOpen) drawSoftKeys(g, 0, 1);
        // The extra corner plate appears only while bossHealth is nonzero.
        if (bossHealth == 0) bonusHidden = 1;
        else bonusHidden = 0;
        if (bonusHidden == 0) {
            imageSets[8].drawFrame(g, GameCanvas.screenWidth, GameCanvas.screenHeight, 40, 0, 1);
        }
        drawSprites(g, -1);
        if (dialogSlot != 0) drawDialog(g);
    }

    private void paintState(Graphics g) {
        // currentScreen works as the screen-state id here, so each case paints one whole screen.
        switch (super.currentScreen) {
            case -3:
                // Uses a fixed colour when imageSets[1] has no frames, otherwise backgroundColor.
                g.setColor(imageSets[1].shownFrame == 0 ? 16777215 : backgroundColor);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                imageSets[1].drawFrame(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3, 0, imageSets[1].shownFrame);
                // Places the dialog text so that its height (textMetrics[0][3]) ends 9 pixels
                // above the bottom edge.
                drawWrappedText(g, GameCanvas.screenWidth / 2, ((GameCanvas.screenHeight - 2) - textMetrics[0][3]) - 7, GameCanvas.screenHeight, 17, dialogLines, textMetrics[0], false);
                break;
            case 3:
                render(g);
                if ((dialogSlot == 0 || dialogHintId != 19) && !levelWon) {
                    // Falls back to a 140x80 panel centred on screen when the panel image is the
                    // shared blank image.
                    if (imageSets[39].getFrame(0) != GameMidlet.blankImage) imageSets[39].drawFrame(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3, 0, 0);
                    else drawPanel(g, (GameCanvas.screenWidth - 140) / 2, (GameCanvas.screenHeight - 80) / 2, 140, 80);
                    int totalHeight = 0;
                    // Adds up the heights of the gameOverLines lines so the block can be centred; for
                    // example three 12-pixel lines give 36, which on a 208-pixel screen puts the
                    // text at y = 86.
                    for (int i = 0; i < textMetrics[2][1]; i++) {
                        totalHeight += measureHeight(gameOverLines[i]);
                    }
                    drawWrappedText(g, GameCanvas.screenWidth / 2, (GameCanvas.screenHeight - totalHeight) / 2, 80, 3, gameOverLines, textMetrics[2], false);
                }
                // Soft keys appear only once frameCount passes resultsKeyDelay, the same delay that
                // gates confirming on this screen in handleScreenInput and handleDialogInput.
                if (super.frameCount <= resultsKeyDelay || pauseMenuOpen) break;
                drawSoftKeys(g, levelWon ? 2 : 3, -1);
                break;
            case 1:
                if (sprites[1].image != GameMidlet.blankImage) sprites[1].drawSprite(g, 0, 0, 20, 0);
                drawScreenEdges(g);
                drawWorld(g);
                if (!pauseMenuOpen) drawSoftKeys(g, -1, 1);
                break;
            case 2:
                imageSets[43].drawFrame(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, 33, 0, 0);
                drawSprites(g, 0);
                if (super.frameCount > 180) {
                    // wavy strips of the back buffer below the water line
                    for (int i = 0; i < GameCanvas.screenWidth; i += 4) {
                        // The sine term is multiplied by 5 and shifted right by 12 before being
                        // added to introRevealHeight, so each 4-pixel strip wobbles with its x position
                        // and the frame count. Negative heights are clamped because a clip height
                        // cannot be negative.
                        int stripHeight = (introRevealHeight + ((sin(i + (super.frameCount * 3)) * 5) >> 12));
                        if (stripHeight < 0) stripHeight = 0;
                        // Each strip clips a full redraw of sceneBuffer, starting 7 pixels below
                        // introTextTop.
                        g.setClip(i, introTextTop + 7, 4, stripHeight);
                        g.drawImage(sceneBuffer, 0, 0, 20);
                    }
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                // Shows the continue key under the same condition that handleScreenInput checks for
                // state 2. For example, with screenHeight 208 and introTextTop 40, flagValues[0] ==
                // 1 needs introRevealHeight >= 156.
                if (((flagValues[0] > 1) || ((flagValues[0] == 1) && (introRevealHeight >= ((GameCanvas.screenHeight - introTextTop - 7) - 5)))) && !pauseMenuOpen) drawSoftKeys(g, 2, -1);
                break;
            case 7:
                {
                    g.drawImage(sceneBuffer, 0, 0, 20);
                    if (!pauseMenuOpen) drawSoftKeys(g, 0, -1);
                    break;
                }
            case 8:
                {
                    final int left = 2;
                    final int top = 2;
                    imageSets[44].drawFrame(g, left, top, 20, 0, 0);
                    final int barHeight = imageSets[44].getFrameHeight(0);
                    // Fixed-point share of the bar: with barHeight 40, loadProgress 5 and 10
                    // requiredImageSets, (40*5<<8)/10 = 5120, and >>8 gives 20, half the bar.
                    final int fillHeight = ((barHeight * loadProgress << 8) / requiredImageSets.length) >> 8;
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
                    if (titleText.length() == 0 && !charPending) text = texts[47];
                    else text = titleText;
                    final int textWidth = text.length() * charWidth;
                    // Centres the text by character count; six 8-pixel characters on a 176-pixel
                    // screen start at x = 64.
                    final int textX = (GameCanvas.screenWidth - textWidth) / 2;
                    drawText(g, text, textX, 2, 20);
                    final int textEnd = textX + textWidth;
                    if (!typingLocked) if (!charPending) {
                        // blinking cursor
                        g.setColor(16711935);
                        // Blinks every 10 frames. The else belongs to the length test, so there is
                        // a tall bar while there is room to type and a small dot once the buffer
                        // reaches maxTypedLength.
                        if (((super.frameCount / 10) % 2) == 0) if (titleText.length() < maxTypedLength) g.fillRect(textEnd + 1, 2, 2, charHeight);
                        else g.fillRect(textEnd + 1 + 1, (2 + charHeight) - 3, 2, 2);
                    } else {
                        // highlighted character still being chosen
                        final char pending = charTable[charRow][charColumn];
                        g.setColor(16711935);
                        g.fillRect(textEnd + 1, 1, charWidth + 2, charHeight + 2);
                        g.setColor(0);
                        drawText(g, "" + pending, textEnd + 1 + 1, 2, 20);
                    }
                    if (!typingLocked && !pauseMenuOpen) drawSoftKeys(g, -1, 1);
                    break;
                }
            case 6:
                {
                    // Draws sceneBuffer up to clipHeight, then redraws the 32 rows just above that
                    // edge one by one, each shifted by its wipeEdgeOffsets entry. This needs at least
                    // 32 entries in wipeEdgeOffsets.
                    g.setClip(0, 0, GameCanvas.screenWidth, clipHeight);
                    g.drawImage(sceneBuffer, 0, 0, 0);
                    for (int i = 0; i < 32; i++) {
                        g.setClip(0, ((clipHeight + i) - 32), GameCanvas.screenWidth, 1);
                        g.drawImage(sceneBuffer, 0, (i + wipeEdgeOffsets[i]) - 48, 0);
                    }
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    break;
                }
            case 4:
                g.setColor(4766180);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Uses the plain frame when imageSets[43] has no image; otherwise draws the scene
                // plus a second frame at introFigureX, introFigureY.
                if (imageSets[43].getFrame(0) == GameMidlet.blankImage) imageSets[41].drawFrame(g, 0, 0, 20, 0, 0);
                else {
                    imageSets[43].drawFrame(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, 33, 0, 0);
                    imageSets[43].drawFrame(g, introFigureX, introFigureY, 33, 0, 1);
                }
                if (!pauseMenuOpen) drawSoftKeys(g, -1, 1);
                break;
            case 9:
                g.setColor(4766180);
                drawGradient(g, GameCanvas.screenWidth, 0, GameCanvas.screenHeight, 12648447, 16744703);
                break;
        }
        if (super.currentScreen != 3) {
            if (machineSlot != 0) drawAimer(g);
            if (dialogSlot != 0) drawDialog(g);
        }
        // Corner overlay frame 2 of imageSets[42] is skipped on the listed states, on state 8,
        // while menu 19 is open, and on state 2 until its gate passes.
        if (super.currentScreen != 8 && ((dialogSlot == 0) || dialogHintId != 19)) {
            if ((super.currentScreen != 3 || !pauseMenuOpen) && super.currentScreen != -3 && super.currentScreen != 6 && super.currentScreen != 1 && super.currentScreen != 4 && super.currentScreen != 5 && super.currentScreen != 9) {
                if (super.currentScreen == 2 && flagValues[0] == 1) return;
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
            if (super.currentScreen != -2 || dialogSlot != 0 && (dialogSlot == 0 || dialogHintId == 16 || dialogHintId == 17)) {
                imageSets[8].drawFrame(g, 0, GameCanvas.screenHeight, 36, 0, 0);
            }
            imageSets[7].drawFrame(g, 2, GameCanvas.screenHeight - 3, 36, 0, leftFrame);
        }
        if (rightFrame >= 0) {
            if (super.currentScreen != -2 || dialogSlot != 0 && (dialogSlot == 0 || dialogHintId == 16 || dialogHintId == 17)) {
                imageSets[8].drawFrame(g, GameCanvas.screenWidth, GameCanvas.screenHeight, 40, 0, 1);
            }
            imageSets[7].drawFrame(g, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 3, 40, 0, rightFrame);
        }
    }

    /**
     * Mode 0 adds amount as given. Mode 1 scales it by ten times the level, so amount 3 at
     * levelNumber 4 adds 120. Other modes only clamp and reformat.
     */
    private void addScore(int mode, int amount) {
        switch (mode) {
            case 0:
                score += amount;
                break;
            case 1:
                score += (((amount * 10) * (levelNumber)));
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
     * score and lives, which advanceLevel has already updated.
     */
    private void enterLevel(int level) {
        pageIndex = 0;
        levelNumber = level;
        if (level == 1) {
            canContinue = false;
            score = 0;
            filledLives = 3;
            maxLives = filledLives;
        }
        this.changeScreen(-1);
    }

    private void resumeMusic() {
        // Plays soundPlayers[0] only in state -1 or 3, only when it is not already playing, and only
        // while setting flagValues[2] is 1.
        if (super.currentScreen != -1 && super.currentScreen != 3 || soundPlayers[0].playing || flagValues[2] != 1) return;
        soundPlayers[0].play();
    }

    private void closeDialog() {
        // Restarts the actor slot indexed by dialogSlot at phase 1; handleDialogInput only accepts a
        // confirm when this slot is back at phase 0 with its timer past animLength.
        actorTimer[dialogSlot] = 0;
        actorPhase[dialogSlot] = 1;
        resumeMusic();
    }

    private void advanceLevel() {
        // Copies newScore into score, adds perfectFlag to the lives, and raises maxLives to
        // match. It must run before enterLevel(levelNumber) so the next level is the incremented
        // one.
        score = newScore;
        filledLives = (filledLives + perfectFlag);
        if (filledLives > maxLives) maxLives = filledLives;
        levelNumber++;
    }

    /**
     * Ends the level once and shows screen 3 over it. A won level stores its result for showStats
     * and advanceLevel: homePercent and homePoints are the walkers home (percent and points),
     * catchPercent and catchPoints the creatures caught, newScore the new score and perfectFlag
     * the clover earned by having lost none. A gift level opens the next locked gift.
     */
    private void finishLevel(boolean won) {
        if (levelOver) {
            return;
        }
        levelOver = true;
        levelWon = won;
        setState(3);
        resultsKeyDelay = 30;
        if (!won) {
            layoutText(replaceChar(9502, texts[54], Integer.toString(levelNumber)), 140, gameOverLines, textMetrics[2]);
            return;
        }
        homePercent = walkerTotal > 0 ? collectedCount * 100 / walkerTotal : 100;
        homePoints = collectedCount * 10 * levelNumber;
        catchPercent = creaturesSpawned > 0 ? creaturesCaught * 100 / creaturesSpawned : 100;
        catchPoints = creaturesCaught * 50 * levelNumber;
        newScore = Math.min(score + homePoints + catchPoints, 99999);
        perfectFlag = filledLives == maxLives ? 1 : 0;
        if (!randomLevels && levelNumber <= giftLevels.length && giftLevels[levelNumber - 1] == 1) {
            for (int i = 0; pendingGiftHint < 0 && i < 5; i++) {
                unlockBonus(i);
            }
        }
        if (newScore > flagValues[4]) {
            flagValues[4] = newScore;
        }
        saveSettings();
        showStats();
    }

    // Opens the result of the won level that finishLevel stored.
    private void showStats() {
        String text = texts[randomLevels ? 27 : 26] + "\n\n" + texts[32] + "\n" + texts[38];
        if (perfectFlag == 1) {
            text += "\n" + texts[33] + "\n" + texts[39];
        }
        text += "\n" + texts[59] + "\n";
        // the score equals the record only when it has just set or matched it
        text += newScore >= flagValues[4] ? texts[48] : texts[34] + " " + flagValues[4];
        text = replaceChar(9502, text, Integer.toString(levelNumber));
        text = replaceChar(9503, text, Integer.toString(homePercent));
        text = replaceChar(9504, text, Integer.toString(homePoints));
        text = replaceChar(9505, text, Integer.toString(catchPercent));
        text = replaceChar(9507, text, Integer.toString(catchPoints));
        text = replaceChar(9511, text, Integer.toString(newScore));
        showMessage(text);
    }

    /**
     * Opens gift i (0 story, 1 fireworks, 2 instant play, 3 credits, 4 random level) if it is still
     * locked: its flag pair becomes enabled and new, and its congratulation hint 6 + i waits in
     * pendingGiftHint.
     */
    private void unlockBonus(int i) {
        final int[] flags = {14, 10, 8, 6, 12};
        if (i >= flags.length || flagValues[flags[i]] >= 0) {
            return;
        }
        flagValues[flags[i]] = 0;
        flagValues[flags[i] + 1] = 1;
        pendingGiftHint = 6 + i;
        saveSettings();
    }

    private void handleDialogInput() {
        // Scrolls the dialog back by one step, clamping at 0; offset 10 with step 16 goes to 0.
        if (super.keyStates[0] > super.pressThreshold) if ((textMetrics[0][0] - textMetrics[0][2]) < 0) textMetrics[0][0] = 0;
        else textMetrics[0][0] -= textMetrics[0][2];
        // Moves forward only while the new offset stays under the limit; with limit 40 and step 16
        // the offset goes 0, 16, 32 and then stops.
        if (super.keyStates[1] > super.pressThreshold) if ((textMetrics[0][0] + textMetrics[0][2]) < textMetrics[0][1]) textMetrics[0][0] += textMetrics[0][2];
        if (dialogHintId == 18) {
            // language selection with the number keys
            int language = -1;
            // Number keys map to language 0 to 9 and a later key overrides an earlier one; the
            // range check below is what rejects indexes past the end of languageNames.
            if (super.keyStates[9] > super.pressThreshold && languageNames.length >= 0) language = 0;
            if (super.keyStates[10] > super.pressThreshold && languageNames.length >= 1) language = 1;
            if (super.keyStates[11] > super.pressThreshold && languageNames.length >= 2) language = 2;
            if (super.keyStates[12] > super.pressThreshold && languageNames.length >= 3) language = 3;
            if (super.keyStates[13] > super.pressThreshold && languageNames.length >= 4) language = 4;
            if (super.keyStates[14] > super.pressThreshold && languageNames.length >= 5) language = 5;
            if (super.keyStates[15] > super.pressThreshold && languageNames.length >= 6) language = 6;
            if (super.keyStates[16] > super.pressThreshold && languageNames.length >= 7) language = 7;
            if (super.keyStates[17] > super.pressThreshold && languageNames.length >= 8) language = 8;
            if (super.keyStates[18] > super.pressThreshold && languageNames.length >= 9) language = 9;
            if (language >= 0 && language <= languageNames.length - 1) {
                flagValues[18] = language;
                texts = textTable[language];
                this.saveSettings();
                int state;
                // In state 9 the state is set to -4 before closeDialog, so the resumeMusic inside it
                // plays no sound. The dialog is cleared and the splash shown instead of leaving
                // through changeScreen.
                if ((state = super.currentScreen) == 9) {
                    super.currentScreen = -4;
                    this.closeDialog();
                    dialogSlot = 0;
                    layoutText("", GameCanvas.screenWidth, dialogLines, textMetrics[0]);
                    this.showSplash();
                } else this.changeScreen(-2);
            }
        }
        // Confirm takes effect only after the menu's actor has finished its animation. Together
        // with keyStates[5] it exits from menu 16, restarts the current level from menu 17, or
        // leaves from menu 19.
        if (super.keyStates[4] > super.pressThreshold && actorPhase[dialogSlot] == 0 && actorTimer[dialogSlot] > animLength) {
            if (dialogHintId == 16 && super.keyStates[5] > super.pressThreshold) {
                this.requestExit();
            } else if (dialogHintId == 17 && super.keyStates[5] > super.pressThreshold) {
                this.enterLevel(levelNumber);
            } else if (dialogHintId == 19 && super.keyStates[5] > super.pressThreshold) {
                this.changeScreen(-2);
            } else if (dialogHintId != 18 || super.keyStates[5] <= super.pressThreshold) {
                if (dialogHintId == 19 && super.keyStates[14] > super.pressThreshold) {
                    if (levelWon) this.showStats();
                    else this.closeDialog();
                } else if (pendingGiftHint >= 0) {
                    this.showHelp(levelNumber % 2 == 0 ? 0 : 1, pendingGiftHint);
                    pendingGiftHint = -1;
                } else if (super.currentScreen == 4) {
                    this.changeScreen(-2);
                } else if (super.currentScreen != 9) if (super.currentScreen == 3) {
                    // On the results screen confirm advances a level only when levelWon is set,
                    // the delay has passed, and no menu is pending; in other states the menu is
                    // closed.
                    if (levelWon) if (super.frameCount > resultsKeyDelay) if (pendingGiftHint < 0) {
                        this.advanceLevel();
                        this.enterLevel(levelNumber);
                    }
                } else this.closeDialog();
            }
        }
        // The second soft key closes menu 16, starts over from level 1 in menu 17, and in other
        // cases backs out or opens the in-game menu.
        if (super.keyStates[6] > super.pressThreshold) {
            if (dialogHintId == 16) this.closeDialog();
            else if (dialogHintId == 17) this.enterLevel(1);
            else if (dialogHintId == 19) if (super.currentScreen == 3) {
                this.resumeMusic();
                if (levelWon) this.showStats();
                else this.closeDialog();
            } else this.closeDialog();
            else if (super.currentScreen == 4) this.changeScreen(-2);
            else {
                this.openMenu();
            }
        }
    }

    private void handleMainInput() {
        if (dialogSlot != 0) {
            this.handleDialogInput();
            return;
        }
        // Starting a game asks through menu 17 first when canContinue is set; otherwise it goes
        // straight to level 1.
        if (super.keyStates[4] > super.pressThreshold) if (canContinue) this.showHelp(1, 17);
        else this.enterLevel(1);
        if (super.keyStates[6] > super.pressThreshold) this.showHelp(1, 16);
        if (super.keyStates[10] > super.pressThreshold) {
            // Reads the version attribute from the application descriptor, leaving it empty if
            // that fails, and passes the template and version to replaceChar to build aboutText.
            final String template = new String(texts[1]);
            String version = "";
            try {
                version = GameMidlet.midlet.getAppProperty("MIDlet-Version");
            } catch (Exception e) {
                version = "";
            }
            String aboutText = this.replaceChar(9527, template, version);
            // English shows only the about text; other languages put several help strings in front
            // of it.
            if (languageNames[flagValues[18]].equals("english")) this.showMessage(aboutText);

            else this.showMessage(texts[19] + "\n\n" + texts[21] + "\n\n" + texts[22] + "\n\n" + texts[23] + "\n\n" + texts[29] + "\n\n" + aboutText);
        }
        // Each option first checks that it is available (its flag >= 0), then clears its paired
        // flag one index up, which saves only on an actual change.
        if (super.keyStates[11] > super.pressThreshold) if (flagValues[14] >= 0) {
            this.clearFlag(15);
            this.changeScreen(4);
        }
        if (super.keyStates[13] > super.pressThreshold) if (flagValues[6] >= 0) {
            this.clearFlag(7);
            this.changeScreen(1);
        }
        if (super.keyStates[17] > super.pressThreshold) this.showHelp(0, 18);
        if (super.keyStates[16] > super.pressThreshold) if (flagValues[10] >= 0) {
            this.clearFlag(11);
            this.changeScreen(5);
        }
        if (super.keyStates[15] > super.pressThreshold) if (flagValues[8] >= 0) {
            this.clearFlag(9);
            // Toggles setting 8 between 0 and 1 and saves it; menu 15 is shown only when it is
            // switched on.
            flagValues[8] = (flagValues[8] + 1) % 2;
            this.saveSettings();
            if (flagValues[8] == 1) this.showHelp(1, 15);
        }
        if (super.keyStates[12] > super.pressThreshold) if (flagValues[12] >= 0) {
            this.clearFlag(13);
            randomLevels = true;
            this.enterLevel(1);
        }
        // key sequences typed with * and #
        final int previousLength = cheatBuffer.length();
        if (super.keyStates[8] > super.pressThreshold) cheatBuffer = cheatBuffer + '#';
        if (super.keyStates[7] > super.pressThreshold) cheatBuffer = cheatBuffer + '*';
        if (cheatBuffer.length() > previousLength) {
            // The first match of "*##*" shows a message and sets cheatMode; a later match unlocks
            // bonuses 0 to 9 and leaves the screen.
            if (cheatBuffer.indexOf("*##*") >= 0) {
                flagValues[17] = resourcePaths[1].length;
                if (!cheatMode) this.showMessage("holy ketchup!");
                if (cheatMode) {
                    for (int i = 0; i < 10; i++) {
                        this.unlockBonus(i);
                    }
                    pendingGiftHint = -1;
                    this.changeScreen(-2);
                }
                cheatMode = true;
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

    private void handleScreenInput() {
        // State 8 (the progress bar screen) ignores all input.
        if (super.currentScreen == 8) {
            return;
        }
        if (dialogSlot != 0) {
            this.handleDialogInput();
            return;
        }
        switch (super.currentScreen) {
            case 1:
                // Scrolls only while a key is held past holdThreshold, then clamps treeOriginY at -2 or
                // below; -5 plus 10 becomes -2.
                if (super.keyStates[0] > super.holdThreshold) treeOriginY += 10;
                if (super.keyStates[1] > super.holdThreshold) treeOriginY -= 10;
                if (super.keyStates[6] > super.pressThreshold) this.changeScreen(-2);
                if (this.treeOriginY > -2) {
                    this.treeOriginY = -2;
                }
                break;
            case 2:
                if (flagValues[0] > 1 || (flagValues[0] == 1) && (introRevealHeight >= (GameCanvas.screenHeight - introTextTop) - 7 - 5)) {
                    if (super.keyStates[4] > super.pressThreshold) this.changeScreen(-2);
                }
                if (super.keyStates[6] > super.pressThreshold) this.openMenu();
                break;
            case 3:
                // Retry restarts at level 1 when no lives are left; otherwise it replays the
                // current level. It only works when levelWon is off and the delay has passed.
                if (super.keyStates[4] > super.pressThreshold) if (!levelWon) if (super.frameCount > resultsKeyDelay) this.enterLevel(filledLives == 0 ? 1 : levelNumber);
                if (super.keyStates[6] > super.pressThreshold) this.openMenu();
                break;
            case 4:
                break;
            case 9:
                break;
            case 5:
                {
                    if (super.keyStates[6] > super.pressThreshold) this.changeScreen(-2);
                    if (this.typingLocked) break;
                    if (super.keyStates[4] > super.pressThreshold && super.keyStates[14] <= super.pressThreshold) {
                        // Spawns at the bottom centre in coordinates shifted left by 8; a
                        // 176-pixel screen gives x = 88<<8 = 22528.
                        final int spawned = spawnParticle(-2, (GameCanvas.screenWidth / 2) << 8, GameCanvas.screenHeight << 8, colorPalette[getRandom(colorPalette.length)]);
                        actorPhase[spawned] = -1;
                    }
                    // multi-tap text entry: repeated presses of one key cycle through its characters
                    boolean rowPressed = false;
                    final int previousRow = charRow;
                    // '*' or '#' first cancels a pending character; with none pending it deletes
                    // the last typed one and restarts the 700 ms window.
                    if (super.keyStates[7] > super.pressThreshold || super.keyStates[8] > super.pressThreshold) if (charPending) {
                        charPending = false;
                    } else if (titleText.length() > 0) {
                        titleText = titleText.substring(0, titleText.length() - 1);
                        tapDeadline = System.currentTimeMillis() + 700;
                        charPending = false;
                    }
                    // Holding past holdThreshold after the window has ended clears the whole buffer.
                    if (super.keyStates[7] > super.holdThreshold || super.keyStates[8] > super.holdThreshold) if (this.isDeadlinePassed()) {
                        titleText = "";
                    }
                    if (super.keyStates[9] > super.pressThreshold) fireworkQueue = new String(titleText);
                    if (super.keyStates[10] > super.pressThreshold) {
                        charRow = 1;
                        rowPressed = true;
                    }
                    if (super.keyStates[11] > super.pressThreshold) {
                        charRow = 2;
                        rowPressed = true;
                    }
                    if (super.keyStates[12] > super.pressThreshold) {
                        charRow = 3;
                        rowPressed = true;
                    }
                    if (super.keyStates[13] > super.pressThreshold) {
                        charRow = 4;
                        rowPressed = true;
                    }
                    if (super.keyStates[14] > super.pressThreshold) {
                        charRow = 5;
                        rowPressed = true;
                    }
                    if (super.keyStates[15] > super.pressThreshold) {
                        charRow = 6;
                        rowPressed = true;
                    }
                    if (super.keyStates[16] > super.pressThreshold) {
                        charRow = 7;
                        rowPressed = true;
                    }
                    if (super.keyStates[17] > super.pressThreshold) {
                        charRow = 8;
                        rowPressed = true;
                    }
                    if (super.keyStates[18] > super.pressThreshold) {
                        charRow = 9;
                        rowPressed = true;
                    }
                    if (rowPressed) {
                        // A press after the window ends starts a new pending character at index 0.
                        // At the cap, the last character is dropped first so the new one has a
                        // slot.
                        if (this.isDeadlinePassed()) {
                            if (titleText.length() == maxTypedLength) titleText = titleText.substring(0, titleText.length() - 1);
                            charColumn = 0;
                            tapDeadline = System.currentTimeMillis() + 700;
                            charPending = true;
                            return;
                        }
                        // Switching keys commits the previous key's pending character, but only
                        // while a slot is left for the new one (length < maxTypedLength - 1).
                        if (previousRow != charRow) {
                            if (titleText.length() < maxTypedLength - 1) this.typeChar(charTable[previousRow][charColumn]);
                            charColumn = 0;
                        } else charColumn = (charColumn + 1) % charTable[charRow].length;
                        tapDeadline = System.currentTimeMillis() + 700;
                        charPending = true;
                        return;
                    }
                    break;
                }
            case 6:
                // Setting clipHeight to the full height makes the state-6 paint show the whole
                // image at once.
                if (super.keyStates[4] > super.pressThreshold) clipHeight = GameCanvas.screenHeight;
                if (super.keyStates[6] > super.pressThreshold) {
                    clipHeight = GameCanvas.screenHeight;
                    this.openMenu();
                }
                break;
            case 7:
                // Pages forward through resourcePaths[3] and leaves after the last page;
                // keyStates[3] pages back but stops at 0.
                if (super.keyStates[4] > super.pressThreshold || super.keyStates[2] > super.pressThreshold) if (pageIndex < resourcePaths[3].length - 1) {
                    pageIndex++;
                    this.changeScreen(7);
                } else this.changeScreen(-2);
                if (super.keyStates[3] > super.pressThreshold) if (pageIndex > 0) {
                    pageIndex--;
                    this.changeScreen(7);
                }
                break;
        }
    }

    private void typeChar(char letter) {
        // Beyond the cap the letter is not added, but it still spawns and still ends the pending
        // state.
        if (titleText.length() < maxTypedLength) titleText = titleText + letter;
        charPending = false;
        // This word sets typingLocked, which blocks further entry and hides the cursor. It unlinks
        // actors of kind 7 or 1 and shows scroll text instead of spawning a letter.
        if (titleText.equals("greets")) {
            typingLocked = true;
            for (int i = 0; i < maxActors; i++) {
                if (actorKind[i] == 7 || actorKind[i] == 1) this.resetEntity(i);
            }
            this.lowerBubbleMachine();
            this.showScrollText("zeta orin mavu telk");
            return;
        }
        // The start x depends on frame parity: an even frameCount gives -10, and an odd one gives
        // -20, because Java's remainder keeps the sign of -frameCount.
        this.spawnLetter(letter, (-super.frameCount % 2) * 10 - 10, groundY, this.getRandom(2), tuningValues[5], (GameCanvas.screenWidth / 2) - 20);
    }

    // text with every character ch replaced by value
    private String replaceChar(int ch, String text, String value) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ch) {
                result.append(value);
            } else {
                result.append(text.charAt(i));
            }
        }
        return result.toString();
    }

    // Whether the 700 ms multi-tap window set in tapDeadline is over.
    private boolean isDeadlinePassed() {
        return System.currentTimeMillis() >= tapDeadline;
    }

    /**
     * A walker (kind 1, phase 10) that carries a letter (kind 7, subtype the character) in from
     * x, y at speed and throws it at limitX; the two point at each other through actorTarget.
     */
    private void spawnLetter(char c, int x, int y, int subtype, int speed, int limitX) {
        int walker = spawnEntity(1, subtype, x, y);
        int letter = spawnEntity(7, c, x << 8, y << 8);
        actorVelX[walker] = speed;
        actorLimitX[walker] = limitX;
        actorPhase[walker] = 10;
        actorTarget[walker] = letter;
        actorTarget[letter] = walker;
    }

    // The text as letters (kind 7) that drop in one after another and stay on the ground.
    private void showScrollText(String text) {
        int x = (GameCanvas.screenWidth - text.length() * charWidth + charWidth) / 2;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != ' ') {
                spawnEntity(7, text.charAt(i), (x + i * charWidth) << 8, -(i * 12) << 8);
            }
        }
    }

    /**
     * A particle (kind 2) at x, y in coordinates shifted left by 8, of colour color: subtype -2 is
     * a rocket that flies up and bursts at its peak, -1 a falling spark with a trail, 0 and above
     * a dot. The caller gives sparks and dots their speed. Returns the slot.
     */
    private int spawnParticle(int subtype, int x, int y, int color) {
        int slot = spawnEntity(2, subtype, x, y);
        actorAuxX[slot] = x;
        actorAuxY[slot] = y;
        actorLimitX[slot] = color;
        actorTimer[slot] = 30 + getRandom(30);
        if (subtype == -2) {
            actorVelX[slot] = getRandom(401) - 200;
            actorVelY[slot] = -(3000 + getRandom(1500));
            actorTimer[slot] = 100;
        }
        return slot;
    }

    /**
     * A burst at x, y: a ring of sparks for a negative shape, else the dots of letter shape 0 to 33
     * (a to z, then eight symbols), which drift apart into it from letterDotOffsets, whose groups are
     * letterDotCounts long.
     */
    private void spawnBurst(int shape, int x, int y, int color) {
        if (shape < 0) {
            for (int angle = 0; angle < 256; angle += 16) {
                int spark = spawnParticle(-1, x, y, color);
                actorVelX[spark] = (cos(angle) * 600) >> 12;
                actorVelY[spark] = -((sin(angle) * 600) >> 12);
            }
            return;
        }
        int first = 0;
        for (int i = 0; i < shape; i++) {
            first += letterDotCounts[i];
        }
        for (int i = first; i < first + letterDotCounts[shape]; i++) {
            int dot = spawnParticle(shape, x, y, color);
            // the shapes count y upward
            actorVelX[dot] = letterDotOffsets[2 * i] * 180;
            actorVelY[dot] = -letterDotOffsets[2 * i + 1] * 180;
        }
    }

    /*
     * Advances one frame of play for a structure of weighted, swinging nodes and the actors that move
     * over it. updateFrame runs updateSwings, which turns the load difference under each two-child
     * node into a damped swing. It then calls layoutNode, then updateActors, which checks the root
     * node's imbalance against a tolerance, costs a life and queues load to drop when the tolerance is
     * exceeded, and then steps every actor slot through a state machine chosen by actorKind and
     * actorPhase. State lives in parallel arrays indexed by slot: actor arrays run up to maxActors
     * and node arrays up to maxNodes, and actorTarget names a node, with 0 meaning none. Any
     * change to what is drawn sets dirty.
     */

    /**
     * Integrates every node's swing as a damped spring driven by the load difference between its
     * two children, then records whether the root node moved. The root node's drive is
     * scaled by rootSwingGain and other nodes' by 2. For example, with child loads 512 and 256, rootSwingGain
     * 3 and a resting swing of 0, angleVel becomes 768, nodeAngle moves by 96, and damping takes
     * 48 off angleVel, leaving 720.
     */
    private void updateSwings() {
        int ei = rootNode;
        int i = 0;

        // Swings freeze while a menu actor is active unless currentScreen is 3; the change check below
        // still runs.
        if (dialogSlot == 0 || super.currentScreen == 3) {
            // Update nodeAngle (swing angles)
            i = 0;
            for (; i < maxNodes; i++) {
                // Only type 1 nodes are driven; other nodes keep their old angleVel, so their
                // swing just relaxes toward zero through the next lines.
                if (nodeType[i] == 1) {
                    if (i == ei) angleVel[i] = (nodeLoad[nodeRightChild[i]] - nodeLoad[nodeLeftChild[i]]) * rootSwingGain;
                    else         angleVel[i] = (nodeLoad[nodeRightChild[i]] - nodeLoad[nodeLeftChild[i]]) * 2;
                }
                // Subtracting the current swing acts as the spring's pull back toward center;
                // without it the swing would keep growing for as long as one side is heavier.
                angleVel[i] -= nodeAngle[i];
                // Integer division drops any step when angleVel is below 8 in size, so a swing
                // settles instead of creeping on forever.
                nodeAngle[i] += angleVel[i] / 8;
                // About 6% damping per frame; Java's division truncates toward zero, so this term
                // vanishes once angleVel is below 16 in size.
                angleVel[i] -= angleVel[i] / 16;

                // The clamp keeps the swing within plus or minus 13056 however uneven the load is.
                if (nodeAngle[i] > 13056) nodeAngle[i] = 13056;
                if (nodeAngle[i] < -13056) nodeAngle[i] = -13056;
            }
        }

        // lastRootAngle holds last frame's value, so dirty is raised only when the root node
        // actually moved.
        if (nodeAngle[ei] != lastRootAngle) dirty = true;
        lastRootAngle = nodeAngle[ei];
    }

    /**
     * Checks the root node for imbalance, then runs one step for every actor slot. The
     * imbalance check compares the whole-unit loads of the node's nodeLeftChild child (i) and nodeRightChild
     * child (j). The local k first holds their difference and is then reused as the slot index of
     * the actor loop.
     */
    private void updateActors() {
        // Counts down the delay that is set to 6 on an imbalance; phase 4 actors wait for it to
        // reach 0.
        if (dropOffDelay > 0) dropOffDelay--;
        int ei = grabbedPlatform;
        // >> 8 turns both children's loads into whole units before they are compared.
        int i = nodeLoad[nodeLeftChild[rootNode]] >> 8;
        int j = nodeLoad[nodeRightChild[rootNode]] >> 8;
        int k = Math.abs(i - j);
        // The check is skipped while levelOver and during the 15 frames of imbalanceCooldown after the last
        // imbalance.
        if (!levelOver && imbalanceCooldown <= 0) {
            if (overTolerance) {
                if (k <= imbalanceTolerance) {
                    overTolerance = false;
                }
            } else if (k > imbalanceTolerance) {
                // Imbalance went over the limit
                overTolerance = true;
                // On the first frame over the limit the latch is set, so this branch does not
                // repeat until the loads are back within tolerance.
                dropOffDelay = 6;
                // Flips the label of the grabbed platform's parent, the value that sets the
                // walking direction of actors landing on that node, unless the parent is the
                // root node itself.
                if (nodeParent[ei] != rootNode) nodeSwitchState[nodeParent[ei]] = (nodeSwitchState[nodeParent[ei]] + 1) % 2;
                int a = nodeLoad[ei] >> 8;
                // Every whole unit on the grabbed platform is queued to drop.
                nodePendingDrops[ei] = a;
                int b;
                // Removes the units already queued on each side from that side's total, so that i
                // and j become the loads that will stay; cooldowns picks the side.
                for (b = 0; b < maxNodes; b++) {
                    if (nodePendingDrops[b] > 0) {
                        if (nodeSide[b] == 0) i -= nodePendingDrops[b];
                        else                   j -= nodePendingDrops[b];
                    }
                }
                // Shift load on the heavier side until both sides are equal
                int c = (i > j) ? 0 : 1;
                // Queues one more unit at a time on the heavier side c, each time taking the first
                // platform on that side that still has unqueued load, until the two remaining
                // totals match. For example, remaining totals i = 5 and j = 3 give c = 0, and two
                // units are queued on side 0 platforms, bringing i down to 3.
                while (i != j) {
                    for (b = 0; b < maxNodes; b++) {
                        if (nodeType[b] == 2) {
                            if (nodeSide[b] == c) {
                                int d = (nodeLoad[b] >> 8) - nodePendingDrops[b];
                                if (d > 0) {
                                    nodePendingDrops[b]++;
                                    if (c == 0) i--;
                                    else        j--;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Blocks the next check for 15 frames; updateFrame counts this down and sets dirty
                // when it ends.
                imbalanceCooldown = 15;
                filledLives--;
                if (flagValues[16] == 1) SoundPlayer.vibrate(500);
                // finishLevel(false) runs once lives reach zero; the actor update below still runs
                // this frame.
                if (filledLives <= 0) finishLevel(false);
            }
        }

        // Set once a phase 4 actor drops off, so at most one sitting actor leaves per call.
        int spatRiipponen = 0;
        int n, m;
        int l;
        for (k = 0; k < maxActors; k++) {
            // With a menu actor active and currentScreen not 3, only the dialogSlot slot moves and every
            // other actor is held still.
            if (dialogSlot != 0 && super.currentScreen != 3 && k != dialogSlot) continue;
            l = actorKind[k];
            switch (l) {
                case 0: break;
                case 1:
                    i = actorPhase[k];
                    switch (i) {
                    case 0:
                        // Walking, possibly along a platform
                        actorTimer[k]++;
                        // Walking cycles through frames 1 to 4.
                        actorFrame[k] = 1 + actorTimer[k] % 4;
                        // Target 0 means free walking; a non-zero target is the node the actor
                        // walks along. Subtype 2 moves at a quarter of its velocity here and in
                        // the other speed-scaled branches.
                        if (actorTarget[k] == 0) {
                            if (actorSubtype[k] == 2) {
                                actorX[k] += (actorVelX[k] >> 2);
                                actorY[k] += (actorVelY[k] >> 2);
                            } else {
                                actorX[k] += actorVelX[k];
                                actorY[k] += actorVelY[k];
                            }
                        } else {
                            n = actorTarget[k];
                            switch (nodeType[n]) {
                            case 1:
                                // Position on a type 1 node is rebuilt each frame from the
                                // distance walked, m = velocity times frames, rather than
                                // accumulated. nodeCosine and nodeSine scale m with 4096 meaning 1,
                                // so m = 40 with a factor of 2048 gives an offset of 20.
                                if (actorSubtype[k] == 2) m = (actorVelX[k] * actorTimer[k]) >> 2;
                                else         m = (actorVelX[k] * actorTimer[k]);
                                i = (nodeCosine[n] * m) >> 12;
                                l = (nodeSine[n] * m) >> 12;
                                actorX[k] = nodeX[n] + i;
                                actorY[k] = nodeY[n] + l;
                                // Reaching nodeHalfWidth from the node's center ends the walk.
                                // Leftward walkers move to the nodeLeftChild child and others to the
                                // nodeRightChild child, and each then drops onto that child (phase 1) if it
                                // is of type 1 or 2, or falls (phase 2) otherwise.
                                if (Math.abs(m) >= nodeHalfWidth[n]) {
                                    // Snapped to the end walked to, left or right.
                                    i = (nodeCosine[n] * (m < 0 ? -nodeHalfWidth[n] : nodeHalfWidth[n])) >> 12;
                                    actorX[k] = nodeX[n] + i;
                                    if (actorVelX[k] < 0) {
                                        actorTarget[k] = nodeLeftChild[n];
                                    } else {
                                        actorTarget[k] = nodeRightChild[n];
                                    }
                                    switch (nodeType[actorTarget[k]]) {
                                    case 1: case 2:
                                        actorVelX[k] = 0;
                                        actorVelY[k] = (actorSubtype[k] == 2) ? tuningValues[17] : tuningValues[6];
                                        actorX[k] = nodeX[actorTarget[k]];
                                        actorTimer[k] = 0;
                                        actorPhase[k] = 1;
                                        break;
                                    default:
                                        actorVelX[k] = 0;
                                        actorVelY[k] = tuningValues[7];
                                        actorTimer[k] = 0;
                                        actorPhase[k] = 2;
                                        break;
                                    }
                                }
                                break;
                            case 2:
                                if (actorSubtype[k] == 2) {
                                    actorX[k] += (actorVelX[k] >> 2);
                                    actorY[k] += (actorVelY[k] >> 2);
                                } else {
                                    actorX[k] += actorVelX[k];
                                    actorY[k] += actorVelY[k];
                                }
                                // Half of itemWidth's value for the platform sets how far from the
                                // platform's center an actor may walk before it steps off the
                                // edge, is snapped to that edge and falls.
                                i = itemWidth(nodeItem[n]) / 2;
                                if (actorSubtype[k] == 2) {
                                    m = (actorVelX[k] * actorTimer[k]) >> 2;
                                } else {
                                    m = actorVelX[k] * actorTimer[k];
                                }
                                if (Math.abs(m) >= i) {
                                    actorX[k] = (actorVelX[k] > 0) ? nodeX[n] + i : nodeX[n] - i;
                                    actorVelX[k] = 0;
                                    actorVelY[k] = tuningValues[7];
                                    actorTarget[k] = 0;
                                    actorTimer[k] = 0;
                                    actorPhase[k] = 2;
                                }
                                break;
                            }
                        }

                        // Bounce off the side walls
                        if (actorX[k] < minX) {
                            // Wall contact reverses the walk. If more than tuningValues[21] frames have
                            // passed since the last jump from this wall, the actor jumps up
                            // instead (phase 5); lastLeftJumpFrame times the left wall and lastRightJumpFrame the
                            // right one.
                            actorX[k] = minX;
                            actorVelX[k] = -actorVelX[k];
                            if (super.frameCount > lastLeftJumpFrame + tuningValues[21]) {
                                lastLeftJumpFrame = super.frameCount;
                                actorVelX[k] = 0;
                                actorVelY[k] = -tuningValues[8];
                                actorTimer[k] = 0;
                                actorPhase[k] = 5;
                            }
                        }

                        if (actorX[k] > maxX) {
                            actorX[k] = maxX;
                            actorVelX[k] = -actorVelX[k];
                            if (super.frameCount > lastRightJumpFrame + tuningValues[21]) {
                                lastRightJumpFrame = super.frameCount;
                                actorVelX[k] = 0;
                                actorVelY[k] = -tuningValues[8];
                                actorTimer[k] = 0;
                                actorPhase[k] = 5;
                            }
                        }

                        // Crossing the middle of the screen on the floor
                        if (actorY[k] == topLaneY && ((actorX[k] < GameCanvas.screenWidth / 2 && actorX[k] + actorVelX[k] >= GameCanvas.screenWidth / 2) || (actorX[k] > GameCanvas.screenWidth / 2 && actorX[k] + actorVelX[k] <= GameCanvas.screenWidth / 2))) {
                            // Triggers when a floor walker's next step would cross the screen's
                            // center. It applies after the tuningValues[20] cooldown shared through
                            // lastRootDropFrame, or at once for the creature walker, and sends the actor to
                            // drop onto the root node.
                            if (super.frameCount > lastRootDropFrame + tuningValues[20] || k == creatureSlot) {
                                lastRootDropFrame = super.frameCount;
                                actorTarget[k] = rootNode;
                                actorVelX[k] = 0;
                                actorVelY[k] = (actorSubtype[k] == 2) ? tuningValues[17] : tuningValues[6];
                                actorX[k] = nodeX[actorTarget[k]];
                                actorTimer[k] = 0;
                                actorPhase[k] = 1;
                            }
                        }
                        break;
                    case 1:
                        // Dropping down onto the target
                        actorTimer[k]++;
                        // Drop frames alternate between 9 and 10, and x stays locked to the
                        // target's center during the drop.
                        actorFrame[k] = 9 + actorTimer[k] % 2;
                        actorX[k] = nodeX[actorTarget[k]];
                        // l is the distance dropped from the target's top (nodeY minus
                        // nodeStemLength); once it covers nodeStemLength, the actor sits at nodeY.
                        if (actorSubtype[k] == 2) l = (actorTimer[k] * actorVelY[k]) >> 2;
                        else         l = actorTimer[k] * actorVelY[k];
                        actorY[k] = nodeY[actorTarget[k]] - nodeStemLength[actorTarget[k]] + l;
                        if (l >= nodeStemLength[actorTarget[k]]) {
                            actorY[k] = nodeY[actorTarget[k]];
                            switch (nodeType[actorTarget[k]]) {
                            case 1:
                                actorVelX[k] = (actorSubtype[k] == 2) ? tuningValues[16] : tuningValues[2];
                                actorVelY[k] = 0;
                                actorY[k] = nodeY[actorTarget[k]];
                                // The node's label sets the walking direction: 0 keeps the
                                // positive speed, 1 reverses it, and 2 picks at random.
                                switch (nodeSwitchState[actorTarget[k]]) {
                                    case 0: break;
                                    case 1: actorVelX[k] = -actorVelX[k]; break;
                                    case 2: if (getRandom(2) == 0) actorVelX[k] = -actorVelX[k]; break;
                                }
                                actorTimer[k] = 0;
                                actorPhase[k] = 0;
                                // Until either side has reached its target count, each arrival on
                                // the root node flips its label, so arrivals alternate between
                                // its two children; the sprite is redrawn at once to show the new
                                // label.
                                if (actorTarget[k] == rootNode && leftCapacity != leftCount && rightCapacity != rightCount) {
                                    nodeSwitchState[rootNode] = (nodeSwitchState[rootNode] + 1) % 2;
                                    imageSets[6].drawFrame(sceneGraphics, nodeX[rootNode], nodeY[rootNode], 3, 0, nodeSwitchState[rootNode]);
                                }
                                break;
                            case 2:
                                // The platform refuses the actor, which walks on, when one more
                                // loadPerActor would exceed nodeMaxLoad, when a subtype 2 actor finds
                                // it empty, or while levelOver.
                                if ((nodeLoad[actorTarget[k]] + loadPerActor > nodeMaxLoad[actorTarget[k]] && actorSubtype[k] != 2) || (actorSubtype[k] == 2 && nodeLoad[actorTarget[k]] == 0) || levelOver) {
                                    actorVelX[k] = (actorSubtype[k] == 2) ? tuningValues[16] : tuningValues[2];
                                    actorVelY[k] = 0;
                                    actorTimer[k] = 0;
                                    actorPhase[k] = 0;
                                } else {
                                    // A subtype 2 actor queues the platform's whole load to drop
                                    // and then falls from the platform itself in phase 8, which
                                    // never counts toward fallCount.
                                    if (actorSubtype[k] == 2) {
                                        grabbedPlatform = actorTarget[k];
                                        nodePendingDrops[actorTarget[k]] = nodeLoad[actorTarget[k]] >> 8;
                                        actorVelX[k] = 0;
                                        actorVelY[k] = tuningValues[7];
                                        actorLayer[k] = 0;
                                        actorY[k] = nodeY[actorTarget[k]] + itemHeight(nodeItem[actorTarget[k]]);
                                        actorTimer[k] = 0;
                                        actorPhase[k] = 8;
                                        break;
                                    }

                                    // Land on the platform and add to its load
                                    nodeLoad[actorTarget[k]] += loadPerActor;
                                    // Passes the same loadPerActor to the parent node through
                                    // addNodeLoad.
                                    addNodeLoad(nodeParent[actorTarget[k]], loadPerActor);
                                    actorTimer[k] = 0;
                                    actorPhase[k] = 4;
                                    actorLayer[k] = 999;
                                    // When a side reaches its target count, the root node's
                                    // label is pinned to 0 or 1 and redrawn, which ends the
                                    // alternation set on arrival.
                                    if (nodeSide[actorTarget[k]] == 0) {
                                        leftCount++;
                                        if (leftCount == leftCapacity) {
                                            nodeSwitchState[rootNode] = 0;
                                            imageSets[6].drawFrame(sceneGraphics, nodeX[rootNode], nodeY[rootNode], 3, 0, nodeSwitchState[rootNode]);
                                        }
                                    } else {
                                        rightCount++;
                                        if (rightCount == rightCapacity) {
                                            nodeSwitchState[rootNode] = 1;
                                            imageSets[6].drawFrame(sceneGraphics, nodeX[rootNode], nodeY[rootNode], 3, 0, nodeSwitchState[rootNode]);
                                        }
                                    }
                                    grabbedPlatform = actorTarget[k];
                                    // finishLevel(true) runs when the settled count reaches
                                    // walkerTotal; dropping off in phase 4 lowers collectedCount
                                    // again.
                                    collectedCount++;
                                    // Are all collected?
                                    if (collectedCount == walkerTotal) finishLevel(true);
                                    dirty = true;
                                }
                                break;

                            default:
                                actorVelX[k] = 0;
                                actorVelY[k] = tuningValues[7];
                                actorTarget[k] = 0;
                                actorTimer[k] = 0;
                                actorPhase[k] = 2;
                                break;
                            }
                        }
                        break;

                    case 2:
                    case 8:
                        // Falling
                        actorTimer[k]++;
                        // Falling frames alternate between 11 and 12. Gravity grows with time in
                        // the air: velY gains timer/4 each frame, which is 0 for frames 1 to 3, 1
                        // for frames 4 to 7 and 2 from frame 8.
                        actorFrame[k] = 11 + actorTimer[k] % 2;
                        actorX[k] += actorVelX[k];
                        actorY[k] += actorVelY[k];
                        actorVelY[k] += actorTimer[k] / 4;

                        // Hit the ground
                        if (actorY[k] >= groundY) {
                            // Only falls from phase 2 (walking off an edge or a node's end) count
                            // toward fallCount, and only with no creature walker and while not levelOver;
                            // phase 8 falls from a platform do not.
                            if (creatureSlot == 0 && !levelOver) {
                                if (actorPhase[k] == 2) {
                                    // fallsPerCreature must be non-zero, since a remainder by zero
                                    // throws. Every fallsPerCreature-th counted fall spawns a dragged
                                    // actor and, unless creaturesSpawned is 1, raises tuningValues[16] and
                                    // tuningValues[17], the subtype 2 speeds.
                                    if ((++fallCount % fallsPerCreature) == 0) {
                                        if (super.currentScreen == -1) {
                                            // Reduces to randomLevels, or levelNumber above 1.
                                            if ((!randomLevels && levelNumber > 1) || randomLevels) {
                                                spawnCreature();
                                                tuningValues[16] += (creaturesSpawned == 1 ? 0 : 1);
                                                tuningValues[17] += (creaturesSpawned == 1 ? 0 : 1);
                                            }
                                        }
                                    }
                                }
                            }

                            // Snaps to the ground line so the landing pose starts from the same y,
                            // whatever the last fall step overshot.
                            actorY[k] = groundY;
                            actorVelY[k] = 0;
                            actorVelX[k] = 0;
                            actorLayer[k] = 0;
                            actorTimer[k] = 0;
                            actorPhase[k] = 3;
                        }
                        break;

                    case 3:
                        // Landed; then walk on or leave the screen sideways
                        actorTimer[k]++;
                        actorFrame[k] = 5 + actorTimer[k] % 4;
                        actorTarget[k] = 0;

                        // After three landing frames the actor turns toward the nearer side:
                        // levelOver or subtype 2 actors leave the screen (phase 9) and others walk
                        // back toward that wall (phase 0).
                        if (actorTimer[k] == 3) {
                            if (levelOver || actorSubtype[k] == 2) {
                                actorVelY[k] = 0;
                                actorVelX[k] = (actorX[k] < GameCanvas.screenWidth / 2) ? -tuningValues[9] : tuningValues[9];
                                actorTimer[k] = 0;
                                actorPhase[k] = 9;
                            } else {
                                actorVelX[k] = (actorX[k] < GameCanvas.screenWidth / 2) ? -tuningValues[10] : tuningValues[10];
                                actorVelY[k] = 0;
                                actorTimer[k] = 0;
                                actorPhase[k] = 0;
                            }
                        }
                        break;

                    case 4:
                        // Sitting on a platform; at most one drops off per frame
                        if (nodePendingDrops[actorTarget[k]] > 0 && nodeLoad[actorTarget[k]] > 0 && dropOffDelay == 0 && spatRiipponen == 0) {
                            // Drops happen only on frames that are a multiple of tuningValues[18], which
                            // must be non-zero, and only after dropOffDelay has run out.
                            if (super.frameCount % tuningValues[18] == 0) {
                                // Undoes exactly what landing added: the side and settled counts,
                                // one queued unit, the node's load and the value passed to its
                                // parent.
                                collectedCount--;
                                if (nodeSide[actorTarget[k]] == 0) leftCount--;
                                else rightCount--;
                                nodePendingDrops[actorTarget[k]]--;
                                spatRiipponen = 1;
                                nodeLoad[actorTarget[k]] -= loadPerActor;
                                addNodeLoad(nodeParent[actorTarget[k]], -loadPerActor);
                                // Queued units are cleared once the load is gone, so no drop is
                                // tried from an empty platform.
                                if (nodeLoad[actorTarget[k]] == 0) {
                                    nodePendingDrops[actorTarget[k]] = 0;
                                }
                                actorVelX[k] = 0;
                                actorVelY[k] = tuningValues[7];
                                actorLayer[k] = 0;
                                actorY[k] = nodeY[actorTarget[k]] + itemHeight(nodeItem[actorTarget[k]]);
                                actorTimer[k] = 0;
                                actorPhase[k] = 8;
                                dirty = true;
                            }
                        }
                        break;

                    case 5:
                        // Jumping back up after hitting a wall
                        actorTimer[k]++;
                        actorFrame[k] = 0;
                        actorX[k] += actorVelX[k];
                        actorY[k] += actorVelY[k];
                        if (actorY[k] <= topLaneY) {
                            actorY[k] = topLaneY;
                            actorVelX[k] = tuningValues[11];
                            // On reaching the floor the actor walks back toward the center at
                            // tuningValues[11].
                            actorVelX[k] *= (actorX[k] < GameCanvas.screenWidth / 2 ? 1 : -1);
                            actorVelY[k] = 0;
                            actorTimer[k] = 0;
                            actorPhase[k] = 0;
                        }
                        break;

                    case 6:
                        actorTimer[k]++;
                        actorFrame[k] = 1 + actorTimer[k] % 4;
                        actorX[k] += actorVelX[k];
                        actorY[k] += actorVelY[k];
                        // Walks until it passes the center, then takes up normal walking.
                        if ((actorVelX[k] > 0 && actorX[k] > GameCanvas.screenWidth / 2) || (actorVelX[k] < 0 && actorX[k] < GameCanvas.screenWidth / 2)) {
                            actorTimer[k] = 0;
                            actorPhase[k] = 0;
                        }
                        break;

                    case 9:
                        // Leaving the screen
                        actorTimer[k]++;
                        actorFrame[k] = 1 + actorTimer[k] % 4;
                        actorX[k] += actorVelX[k];
                        actorY[k] += actorVelY[k];
                        // 20 pixels past either edge, resetEntity runs for the slot, a dragged
                        // actor is released, and bossHealth, if positive, drops by one.
                        if (actorX[k] < -20 || actorX[k] > GameCanvas.screenWidth + 20) {
                            resetEntity(k);
                            if (k == creatureSlot) removeCreature();
                            if (bossHealth > 0) bossHealth--;
                        }
                        break;

                    case 10:
                        // Carrying another actor until the limit is reached
                        actorTimer[k]++;
                        actorFrame[k] = 1 + actorTimer[k] % 4;
                        actorX[k] += actorVelX[k];
                        actorY[k] += actorVelY[k];
                        if (actorTarget[k] != 0) {
                            // The carried actor's coordinates are stored shifted left by 8, while
                            // the carrier's are not; its y is lifted by the height of the
                            // carrier's frame from image set 3 or 4.
                            actorX[actorTarget[k]] = (actorX[k]) << 8;
                            actorY[actorTarget[k]] = (actorY[k] - imageSets[actorSubtype[k] == 0 ? 3 : 4].getFrameHeight(0) + 1) << 8;
                        }
                        // Past actorLimitX, the carried actor is thrown at 512 sideways in the
                        // walking direction and 512 upward, both actors drop the link, and the
                        // carrier turns round and leaves.
                        if ((actorVelX[k] > 0 && actorX[k] > actorLimitX[k]) || (actorVelX[k] < 0 && actorX[k] < actorLimitX[k])) {
                            actorVelX[actorTarget[k]] = (actorVelX[k]>0 ? 512 : -512);
                            actorVelY[actorTarget[k]] = -512;
                            actorTarget[actorTarget[k]] = 0;
                            actorTarget[k] = 0;
                            actorVelX[k] = -actorVelX[k];
                            actorTimer[k] = 0;
                            actorPhase[k] = 9;
                        }
                        break;

                    case 11:
                        actorTarget[k] = 0;
                        actorTimer[k] = 0;
                        actorPhase[k] = 11;
                        break;
                    }
                    break;

                case 2:
                    // Particle that slows down and expires
                    if (--actorTimer[k] <= 0) {
                        // actorTimer is the remaining lifetime; at zero the slot is freed by
                        // setting its kind to 0.
                        actorTimer[k] = 0;
                        actorKind[k] = 0;
                        break;
                    }
                    // The previous position is kept in actorAuxX and actorAuxY before the move.
                    actorAuxX[k] = actorX[k];
                    actorAuxY[k] = actorY[k];
                    actorX[k] += actorVelX[k];
                    actorY[k] += actorVelY[k];
                    // Each frame keeps about 90% of the velocity (25/256 is lost); for example,
                    // 1000 becomes 903.
                    actorVelX[k] -= (actorVelX[k] * 25) >> 8;
                    actorVelY[k] -= (actorVelY[k] * 25) >> 8;
                    // Negative subtypes also fall under gravity. Subtype -2 bursts at the top of
                    // its arc, once velY stops being negative, by calling spawnBurst with
                    // actorPhase and actorLimitX, and then frees its slot.
                    if (actorSubtype[k] < 0) actorVelY[k] += 25;
                    if (actorSubtype[k] == -2 && actorVelY[k] >= 0) {
                        spawnBurst(actorPhase[k], actorX[k], actorY[k], actorLimitX[k]);
                        actorTimer[k] = 0;
                        actorKind[k] = 0;
                    }
                    break;

                case 3:
                    actorTimer[k]++;
                    switch (actorPhase[k]) {
                    case 0:
                        // Rising with a sideways wobble
                        actorX[k] = actorVelX[k] + (((sin(actorTimer[k] << 2) * tuningValues[12]) >> 12) << 8);
                        actorY[k] += actorVelY[k];
                        actorFrame[k] = (actorTimer[k] >> 2) % 3;
                        if (actorVelY[k] > -tuningValues[13]) actorVelY[k] -= tuningValues[14];
                        break;

                    case 1:
                        // Plays frames from 3 onward, stepping every tuningValues[19] frames, for five
                        // frames, then starts rising.
                        if (actorTimer[k] < 5) {
                            actorFrame[k] = 3 + (actorTimer[k] / tuningValues[19]);
                        } else {
                            actorTimer[k] = 0;
                            actorPhase[k] = 0;
                        }
                        break;

                    case 2:
                        // Move in six substeps, checking for a hit on the creature walker
                        m = actorVelX[k] / 6;
                        l = actorVelY[k] / 6;
                        for (n = 0; n < 6; n++) {
                            actorX[k] += m;
                            actorY[k] += l;
                            actorFrame[k] = (actorTimer[k] >> 2) % 3;
                            // The hit box is 16 pixels square from this actor's pixel position and
                            // is tested against a point 7 pixels below the creature walker's y;
                            // captureCreature may run in several substeps of one frame.
                            if (creatureSlot != 0 && actorPhase[creatureSlot] != 7 && actorPhase[creatureSlot] != 8 &&
                                    (actorX[creatureSlot] >= (actorX[k] >> 8)) &&
                                    (actorY[creatureSlot] + 7 >= (actorY[k] >> 8)) &&
                                    (actorX[creatureSlot] <= (actorX[k] >> 8) + 15) &&
                                    (actorY[creatureSlot] + 7 <= (actorY[k] >> 8) + 15)
                                    ) {
                                captureCreature(k);
                            }
                        }
                        break;
                    }
                    // Above the top of the screen, resetEntity runs for the slot, after the
                    // creature walker is released if this one carries it.
                    if (actorY[k] < 0) {
                        if (creatureSlot != 0 && actorTarget[k] == creatureSlot) {
                            removeCreature();
                        }
                        resetEntity(k);
                    }
                    // A carried actor follows this one's position, converted to pixels.
                    if (creatureSlot != 0 && actorTarget[k] == creatureSlot) {
                        actorX[creatureSlot] = actorX[k] >> 8;
                        actorY[creatureSlot] = actorY[k] >> 8;
                    }
                    break;

                case 4:
                    actorTimer[k]++;

                    // Animation step between the start and end box
                    i = 0;
                    // i is the step from the start box toward the end box: it grows in phase 0,
                    // shrinks in phase 1 and stays 0 in phase 2.
                    switch (actorPhase[k]) {
                    case 0:
                        i = actorTimer[k];
                        break;
                    case 1:
                        i = animLength - actorTimer[k];
                        // When the closing animation ends, the slot is freed, the menu is
                        // released, and a kind 3 actor in phase 1 starts in the first free slot
                        // from 1, at the box's bottom center.
                        if (actorTimer[k] == animLength) {
                            actorKind[k] = 0;
                            dialogSlot = 0;
                            for (l = 1; l < maxActors; l++) {
                                if (actorKind[l] == 0) {
                                    actorKind[l] = 3;
                                    actorX[l] = actorX[k] + actorAuxX[k] / 2;
                                    actorY[l] = actorY[k] + actorAuxY[k];
                                    actorVelX[l] = actorX[l];
                                    actorVelY[l] = tuningValues[14];
                                    actorTimer[l] = 0;
                                    actorPhase[l] = 1;
                                    break;
                                }
                            }
                            // continue skips the interpolation below, since this slot is no longer
                            // a box.
                            continue;
                        }
                        break;
                    case 2:
                        // Waits until timer times tuningValues[3] exceeds the height of image set 2's
                        // dialogSpeaker frame plus 36, then opens again from phase 0.
                        if ((actorTimer[k] * tuningValues[3]) > imageSets[2].getFrameHeight(dialogSpeaker) + 36) {
                            actorTimer[k] = 0;
                            actorPhase[k] = 0;
                        }
                        break;
                    }
                    // Linear interpolation over animLength frames, which must be non-zero: with
                    // animLength 10 and i 5, the box sits halfway from (boxStartX, boxStartY) to
                    // (boxEndX, boxEndY).
                    if (actorTimer[k] <= animLength) {
                        actorX[k] = (boxStartX << 8) + (((i * (boxEndX - boxStartX)) << 8) / animLength);
                        actorY[k] = (boxStartY << 8) + (((i * (boxEndY - boxStartY)) << 8) / animLength);
                        // 3840 is 15 << 8, so the size runs from 15 pixels at i = 0 to boxWidth
                        // and boxHeight when i equals animLength.
                        actorAuxX[k] = 3840 + ((i * (boxWidth - 15)) << 8) / animLength;
                        actorAuxY[k] = 3840 + ((i * (boxHeight - 15)) << 8) / animLength;
                    }
                    break;

                case 5:
                    actorTimer[k]++;
                    actorX[k] += actorVelX[k];
                    actorY[k] += actorVelY[k];
                    break;

                case 6:
                    actorTimer[k]++;
                    actorX[k] += actorVelX[k];
                    actorY[k] += actorVelY[k];
                    switch (actorPhase[k]) {
                    case 0:
                        // Phase 0 makes aimAngle swing around 64 with frameCount; the division by
                        // 3 happens before the shift.
                        aimAngle = 64+((sin(super.frameCount*tuningValues[15])*64)/3>>12);
                        break;
                    case 1:
                        // Rising past the screen's bottom edge parks the actor there and calls
                        // showHelp(0, 4) when currentScreen is -1; sinking more than one frame height of
                        // image set 12 below that edge runs resetEntity on the slot held in
                        // machineSlot.
                        if (actorVelY[k] < 0 && actorY[k] < GameCanvas.screenHeight) {
                            actorY[k] = GameCanvas.screenHeight;
                            actorVelY[k] = 0;
                            actorTimer[k] = 0;
                            actorPhase[k] = 0;
                            if (super.currentScreen == -1) showHelp(0, 4);
                        } else if (actorVelY[k] > 0 && actorY[k] > GameCanvas.screenHeight + imageSets[12].getFrameHeight(0) ) {
                            // Moved out below the screen
                            resetEntity(machineSlot);
                            machineSlot = 0;
                        }
                        break;
                    }
                    break;

                case 7:
                    actorTimer[k]++;
                    actorFrame[k] = 0;
                    // Moves twice per frame when phase is non-zero.
                    for (int speed = 0; speed < ((phase == 0) ? 1 : 2); speed++) {
                        actorX[k] += actorVelX[k];
                        actorY[k] += actorVelY[k];
                        if (actorTarget[k] == 0) {
                            // Untethered motion keeps 12/13 of the sideways speed and gains 76 of
                            // downward speed per step.
                            actorVelX[k] = (actorVelX[k] * 12) / 13;
                            actorVelY[k] += 76;
                        }
                        // With currentScreen 5 and nothing held, actors fall through the floor;
                        // otherwise they rest on groundY, compared in the same units shifted left
                        // by 8.
                        if ((super.currentScreen != -1 && super.currentScreen == 5) && !typingLocked) {
                            // Falling off the bottom appends its character to the message
                            if (actorY[k] > (GameCanvas.screenHeight << 8)) {
                                // The subtype is taken as a character code.
                                fireworkQueue += (char)actorSubtype[k];
                                resetEntity(k);
                            }
                        } else {
                            if (actorY[k] > (groundY << 8)) {
                                actorY[k] = (groundY << 8);
                                actorVelX[k] = 0;
                                actorVelY[k] = 0;
                            }
                        }
                    }
                    break;

                default: break;
            }
        }
    }

    /**
     * Runs one frame in a fixed order: updateSwings, then layoutNode for the root node with
     * treeOriginX and treeOriginY, then updateActors, then the frame counters.
     */
    private void updateFrame() {
        // Update angles and physics
        updateSwings();

        layoutNode(rootNode, treeOriginX, treeOriginY);

        updateActors();

        // Help 2 shows on the single frame where frameCount equals frameRate/2, and only with
        // currentScreen -1, levelNumber equal to 1 and not randomLevels.
        if (super.frameCount == super.frameRate/2 && super.currentScreen == -1 && levelNumber == 1 && !randomLevels) {
            showHelp(0, 2);
        }
        // Update timers
        animTick++;
        // The end of the delay after an imbalance marks the screen dirty.
        if (imbalanceCooldown > 0) {
            imbalanceCooldown--;
            if (imbalanceCooldown == 0) {
                dirty = true;
            }
        }
        // When toleranceChangeTimer runs out, the tolerance returns to nextTolerance.
        if (toleranceChangeTimer > 0) {
            toleranceChangeTimer--;
            if (toleranceChangeTimer == 0) {
                imbalanceTolerance = nextTolerance;
            }
        }
    }
}
