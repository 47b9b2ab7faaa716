/*
 * Full-screen MIDP canvas for the game. Nearly all game state lives in static fields, so every
 * instance and the game thread share one copy. initTables fills the lookup tables, including the
 * animation cycles and the per-stage tables, and computes idleCycleLength from the animation table
 * it has just set. Two six-entry high score tables are kept sorted high to low by beatsScore and
 * insertScore. The constructor prepares the screen, startThread launches the game loop, and the
 * key callbacks record the last key, whether it is held, and a digit sequence that switches on a
 * cheat flag.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Constructing a canvas resets the static screen index and life count, so a second instance would
 * overwrite the state of the first.
 */
public final class RMCanvas extends Canvas {
    public static boolean isPaused = false;
    /**
     * Set to true only by the key press that completes the cheat code. The next key press clears
     * it, so it stays true until then.
     */
    public static boolean cheatToggled = false;
    // Digits typed so far while entering the cheat code
    public String cheatSequence = "";
    /**
     * Set only when the cheat code is completed outside a game. Nothing in this class ever clears
     * it again.
     */
    public static boolean cheatEnabled = false;
    public static boolean soundOn = false;
    public static int frameCount;
    private static long lastFrameTime;
    public static int frameDelay;
    private static int tickCounter = 0;
    private boolean initialized = false;
    // Animation states form cycles: next and previous state in each cycle
    public static int[] nextAnimState;
    /**
     * For the cycles 0-5, 6-8, 9-11, 12-14, 15-19 and 25-26 this table undoes nextAnimState
     * (next[5]=0 and prev[0]=5). In states 20-24 every next entry is 20, so there the two tables
     * do not mirror each other.
     */
    public static int[] prevAnimState;
    public static int[] animLinkedState;
    public static int[] animParentState;
    public static int[] animSpriteSet;
    public static int[] animLoops;
    public static int[] animSheet;
    public static int score = 0;
    public static int bonusScore = 0;
    public static int idleCycleLength = 0;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int scrollStep = 0;
    public static int level = 0;
    public static int playerX;
    public static int playerY;
    public static int[] jumpVelocities;
    public static int[] fallVelocities;
    public static int[] bobOffsets;
    public static int state;
    public static int[] stageEventIds;
    public static int[] stageTargets;
    public static int[] stageTimeLimits;
    public static int[] highScores;
    public static int[] timedHighScores;
    public static String[] highScoreNames;
    public static String[] timedHighScoreNames;
    public static int selectedIndex;
    public static int menuIndex;
    public static int menuCount;
    public static boolean inGame;
    public static Image[] images;
    /**
     * Seeded with the clock at class load, so each run gets a different sequence.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    public static int screenWidth;
    public static int screenHeight;
    private static int loadProgress;
    public static int cameraX;
    public static int cameraY;
    public static boolean bossActive;
    private static boolean bossDefeated;
    public static int bossX;
    public static int bossY;
    private static Image logoImage;
    private static int logoX;
    private static int logoY;
    private static boolean logoShown;
    public static int targetX;
    public static int targetY;
    public static int[] runFrames;
    public static int[] runOffsetsY;
    public static int[] runSpeeds;
    private static int runFrame;
    public static boolean levelComplete;
    private static boolean levelFailed;
    private static byte remainingLives;
    private static int[] enemyStates;
    private static boolean enemiesActive;
    private static int enemyCount;
    private static int enemyTimer;
    private static int speedNormal = 1;
    private static int speedFast = 2;
    private static byte direction;
    private static int jumpTimer;
    private static int jumpFrame;
    private static int jumpSpeed;
    private static boolean jumping;
    private static int fallTimer;
    private static byte facing;
    public static byte moveX;
    public static byte moveY;
    public static int hitX;
    public static int hitY;
    public static int hitWidth;
    public static int hitHeight;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static boolean shaking;
    private static int[] particleX;
    private static int[] particleY;
    private static byte[] particleLife;
    private static int particleCount;
    private static int particleTimer;
    public static int[] itemX;
    public static int[] itemY;
    public static int[] itemType;
    public static int[] itemState;
    private static boolean itemsVisible;
    private static int bonusTimer;
    private static int bonusX;
    private static int bonusY;
    private static int bonusType;
    private static int bonusFrame;
    private static boolean bonusActive;
    private static int comboCount;
    private static int[] comboScores;
    public static int popupX;
    public static int popupY;
    /**
     * Ten paths, each 20 steps long. A row here pairs with the row of the same index in
     * trajectoryY to give one x/y offset per step.
     */
    public static int[][] trajectoryX;
    public static int[][] trajectoryY;
    public static byte trajectoryType;
    private static int projectileX;
    private static int projectileY;
    private static int projectileStep;
    private static int projectileType;
    private static int projectileTimer;
    private static int targetIndex;
    private static int hitCount;
    private static int[] shotX;
    private static int[] shotY;
    private static byte shotCount;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyType;
    public static byte[] enemyLife;
    public static byte enemyWave;
    public static int killCount;
    private static int lastKey;
    private static boolean keyDown;
    public static int keyState;
    private static int keyTimer;
    private static int[] difficultySpeeds;
    private static byte[] framesNormal;
    private static byte[] framesAlt;
    private static byte[] framesPowerA;
    private static byte[] framesPowerB;
    private static byte[] swingX;
    private static byte[] swingY;
    private static byte[] orbitX;
    private static byte[] orbitY;
    private static byte[] blinkPattern;
    private static int orbitStep;
    private static byte[] circleX;
    private static byte[] circleY;
    private static byte[] circleFrame;
    private static short timeLeft;
    private static byte gameSpeed;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    public static int menuSelection;
    private static short[] tileX;
    private static short[] tileY;
    private static short[] tileType;
    public static Image[][] spriteSets;
    public static Image[][][] spriteVariants;
    public static Image[][] backgroundImages;
    private static byte[][] spriteData;
    public static int currentScreen;
    private static boolean running;
    public static boolean[][] collisionMap;
    public static byte mapType;
    public static short mapWidth;
    public static short mapHeight;
    public static byte musicTrack;
    public static byte soundVolume;
    public static byte vibration;
    /**
     * Only startThread assigns this. It stays null until startThread is called.
     */
    public GameThread gameThread;
    private static GameMIDlet midlet;
    public static int loadStep;
    public static int[][] colorTriples;
    public static int[] stageFlags;
    private byte[] rankForLevel;

    // Number of states in the animation cycle that contains the given state
    private static int cycleLength(int start) {
        // Counting starts at 1 to include start itself. For start 0 the chain is 0→1→2→3→4→5→0, so
        // the loop runs five times and returns 6.
        int length = 1;
        int current = start;
        int next;
        // The loop ends only when the chain comes back to start. A state such as 21, whose next is
        // 20 and which then maps to itself, would never return, so callers must pass a state that
        // lies on a cycle.
        while ((next = nextAnimState[current]) != start) {
            length++;
            current = next;
        }
        return length;
    }

    public final void initTables() {
        // Resets the multi-tap text entry. keyCodes 50..57 are the phone keys 2..9, and each maps
        // to the letter group at the same index in keyLetters.
        TextInput.cursorPos = 0;
        TextInput.text = "";
        TextInput.cursor = "_";
        TextInput.lastKeyIndex = 0;
        TextInput.tapCount = 0;
        TextInput.keyCodes = new int[]{50, 51, 52, 53, 54, 55, 56, 57};
        TextInput.keyLetters = new String[]{"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
        byte[][] tunes = {{-2, 1, -3, 120, -1, 4, -1, 4, 85, 1, 74, 1, 72, 1, 81, 1, 78, 1, 75, 1, 70, 1, 64, 1, 53, 1},
                {-2, 1, -3, 120, -1, 4, -1, 4, 95, 2, 93, 2, 92, 2, 91, 2, 90, 2, 89, 2, 88, 2, 87, 2, 74, 2},
                {-2, 1, -3, 120, -1, 4, -1, 4, 87, 2, 75, 2, 87, 2, 75, 2, 87, 2, 75, 2, 87, 2},
                {-2, 1, -3, 120, -1, 4, -1, 4, 75, 2, 79, 2, 82, 2, 79, 2, 75, 2, 80, 2, 72, 2, 80, 2, 75, 1}};
        TextInput.buffer = null;
        TextInput.digits = "012345";
        // Seven entries, indexed by level value.
        rankForLevel = new byte[]{0, 0, 1, 2, 3, 4, 4};
        stageFlags = new int[]{1, 1, 1, 1, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 1};
        colorTriples = new int[][]{{134, 130, 154}, {154, 130, 156}, {130, 134, 152}, {152, 154, 156}, {130, 134, 152}};
        itemX = null;
        // Must be assigned before cycleLength is called below, because cycleLength reads this
        // table.
        nextAnimState = new int[]{1, 2, 3, 4, 5, 0, 7, 8, 6, 10, 11, 9, 13, 14, 12, 16, 17, 18, 19, 15, 20, 20, 20, 20, 20, 26,
                25};
        prevAnimState = new int[]{5, 0, 1, 2, 3, 4, 8, 6, 7, 11, 9, 10, 14, 12, 13, 19, 15, 16, 17, 18, 24, 20, 21, 22, 23, 26,
                25};
        animLinkedState = new int[]{-1, 6, 9, 12, -1, -1, -1, 20, 25, -1, -1, -1, -1, -1, -1, -1, 9, 12, -1, -1, -1, -1, -1, -1, -1,
                -1, -1};
        animParentState = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 16, 16, 17, 17, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        animSpriteSet = new int[]{0, 1, 2, 3, 4, 5, 1, 1, 1, 2, 2, 2, 3, 3, 3, 0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 8, 8};
        animLoops = new int[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        animSheet = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 6};
        jumpVelocities = new int[]{-7, -14, -15};
        fallVelocities = new int[]{-15, -10, -7};
        bobOffsets = new int[]{2, 1, 2, 3, 2, 3, 2, 1};
        // With the table above, this gives 6.
        idleCycleLength = cycleLength(0);
        stageEventIds = new int[]{59, 60, 61, 62, 63, 66, -1, -1, -1, 67, 68, -1, -1, -1, -1, -1, -1, -1, -1, 69, -1, -1, -1, -1,
                70, -1, -1, -1, -1, 71, 59, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 74,
                57, -1, -1, -1, -1, -1, -1};
        // Overwrites a -1 from the literal above, at the index 42 entry.
        stageEventIds[42] = 73;
        // Targets repeat every ten stages: 15, 25, 35, 45, then 50 for six stages. The final seven
        // stages all use 50, giving 57 entries.
        stageTargets = new int[]{15, 25, 35, 45, 50, 50, 50, 50, 50, 50, 15, 25, 35, 45, 50, 50, 50, 50, 50, 50, 15, 25, 35, 45,
                50, 50, 50, 50, 50, 50, 15, 25, 35, 45, 50, 50, 50, 50, 50, 50, 15, 25, 35, 45, 50, 50, 50, 50, 50, 50,
                50, 50, 50, 50, 50, 50, 50};
        // Follows the same ten-stage pattern as stageTargets, falling from 90 to 60. The last
        // seven stages get 200 each, so indices line up stage by stage with stageTargets.
        stageTimeLimits = new int[]{90, 90, 90, 90, 80, 70, 60, 60, 60, 60, 90, 90, 90, 90, 80, 70, 60, 60, 60, 60, 90, 90, 90, 90,
                80, 70, 60, 60, 60, 60, 90, 90, 90, 90, 80, 70, 60, 60, 60, 60, 90, 90, 90, 90, 80, 70, 60, 60, 60, 60,
                200, 200, 200, 200, 200, 200, 200};
        // Zero-filled with null names, so on fresh tables any positive score passes beatsScore.
        highScores = new int[6];
        timedHighScores = new int[6];
        highScoreNames = new String[6];
        timedHighScoreNames = new String[6];
        runFrames = new int[]{3, 2, 1, 2};
        runOffsetsY = new int[]{-4, -1, -6, -1};
        runSpeeds = new int[]{4, 4, 4, 3, 2, 2, 2, 3};
        int[] jumpOffsets = {-7, -4, -6};
        int[] frameWidths = {16, 13, 13, 16};
        int[] frameShifts = {0, 2, 3, -2};
        trajectoryX = new int[][]{{0, 0, 0, 1, 1, 2, 2, 3, 3, 3, 4, 4, 5, 5, 6, 6, 6, 7, 7, 8},
                {-4, -4, -5, -5, -5, -5, -6, -6, -6, -6, -7, -7, -7, -8, -8, -8, -8, -9, -9, -9},
                {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3},
                {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0},
                {2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6},
                {0, -1, -1, -1, -1, -2, -2, -2, -2, -3, -3, -3, -3, -4, -4, -4, -4, -5, -5, -5},
                {2, 2, 3, 4, 5, 6, 7, 8, 9, 9, 10, 11, 12, 13, 14, 15, 16, 16, 17, 18},
                {1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5},
                {-3, -2, -1, -1, 0, 0, 1, 2, 2, 3, 4, 5, 5, 6, 7, 8, 9, 9, 10, 11},
                {4, 4, 4, 4, 3, 3, 3, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0}};
        trajectoryY = new int[][]{{-2, -2, -3, -3, -4, -4, -5, -5, -6, -6, -7, -8, -8, -9, -9, -10, -10, -11, -11, -12},
                {0, 0, -2, -4, -6, -7, -9, -11, -13, -15, -16, -18, -20, -22, -24, -25, -27, -29, -31, -32},
                {1, 0, -2, -4, -6, -8, -10, -12, -14, -16, -17, -19, -21, -23, -25, -27, -29, -31, -33, -34},
                {-3, -3, -3, -4, -4, -4, -5, -5, -5, -6, -6, -6, -7, -7, -7, -8, -8, -8, -9, -9},
                {1, 0, -2, -5, -7, -9, -12, -14, -16, -18, -21, -23, -25, -27, -30, -32, -34, -37, -39, -41},
                {-4, -7, -9, -12, -15, -17, -20, -23, -25, -28, -31, -33, -36, -39, -42, -44, -47, -50, -52, -55},
                {-3, -4, -6, -8, -10, -12, -14, -15, -17, -19, -21, -23, -25, -26, -28, -30, -32, -34, -35, -37},
                {-4, -5, -6, -7, -9, -10, -11, -13, -14, -15, -16, -18, -19, -20, -21, -23, -24, -25, -26, -28},
                {-1, -3, -6, -9, -12, -15, -18, -21, -23, -26, -29, -32, -35, -38, -40, -43, -46, -49, -52, -55},
                {-1, -2, -4, -5, -7, -8, -10, -11, -13, -15, -16, -18, -19, -21, -22, -24, -25, -27, -28, -30}};
        difficultySpeeds = new int[]{16, 12, 7, 7, 7, 2};
        framesNormal = new byte[]{2, 1, 2, 0, 3, 4, 4, 5, 17, 19};
        framesAlt = new byte[]{8, 7, 8, 6, 9, 10, 10, 11, 18, 20};
        // framesAlt, framesPowerA and framesPowerB share their last six entries; only the first
        // four frames differ.
        framesPowerA = new byte[]{25, 24, 24, 25, 9, 10, 10, 11, 18, 20};
        framesPowerB = new byte[]{27, 26, 26, 27, 9, 10, 10, 11, 18, 20};
        // 28 entries, one per step, paired with swingY at the same index.
        swingX = new byte[]{-20, -18, -15, -12, -8, -4, 1, 6, 9, 13, 16, 18, 20, 21, 20, 19, 17, 14, 11, 7, 4, 0, -4, -8,
                -11, -14, -16, -19};
        swingY = new byte[]{1, 3, 4, 5, 5, 6, 6, 6, 5, 5, 4, 3, 2, 1, -1, -2, -3, -4, -4, -5, -5, -5, -5, -4, -4, -3, -3,
                -1};
        // 32 steps, paired index by index with orbitY.
        orbitX = new byte[]{-2, -5, -8, -11, -13, -15, -15, -16, -15, -15, -13, -11, -8, -5, -2, 3, 8, 11, 14, 17, 19, 21,
                21, 22, 21, 21, 19, 17, 14, 11, 8, 3};
        orbitY = new byte[]{-15, -14, -12, -10, -7, -4, -1, 3, 7, 10, 13, 16, 18, 20, 21, 22, 21, 20, 18, 16, 13, 10, 7, 3,
                -1, -4, -7, -10, -12, -14, -15, -16};
        blinkPattern = new byte[]{0, 2, 1, 0, 0, 2, 1, 0, 1};
        // circleX, circleY and circleFrame each have 16 entries that are read by the same step
        // index.
        circleX = new byte[]{-1, -8, -13, -17, -18, -17, -13, -8, 0, 7, 12, 16, 17, 16, 12, 7};
        circleY = new byte[]{2, -5, -10, -17, -18, -17, -16, -11, -3, 4, 12, 16, 17, 19, 15, 10};
        circleFrame = new byte[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0};
        // Only the outer arrays are created here. Each of the five slots holds null until
        // something assigns it.
        spriteSets = new Image[5][];
        spriteVariants = new Image[5][][];
        spriteData = new byte[5][];
    }

    // True if the score beats one of the first four entries of the chosen table
    private static boolean beatsScore(int score, boolean timed) {
        // Only the first four places are checked, even though each table has six. A score counts
        // only if it is strictly greater, so tying the fourth entry returns false.
        for (int i = 0; i < 4; i++) {
            if (timed ? (score > timedHighScores[i]) : (score > highScores[i])) return true;
        }
        return false;
    }

    // Inserts the score and name into the chosen table, shifting lower entries down
    private static void insertScore(int score, boolean timed, String name) {
        int pos = 0;
        // Scans past every entry the new score does not strictly beat, so a tie is placed below
        // the existing equal score. Example: highScores {500,400,300,200,100,50} with score 350
        // stops at pos 2.
        while (pos < highScores.length && (timed ? (score <= timedHighScores[pos]) : (score <= highScores[pos]))) {
            pos++;
        }
        // Shifts from the bottom up so no entry is overwritten before it is copied. In the
        // example, j=5,4,3 gives {500,400,300,300,200,100}, dropping 50. Both tables use
        // highScores.length, which is 6 for each.
        for (int j = highScores.length - 1; j > pos; j--) {
            if (timed) { timedHighScores[j] = timedHighScores[j - 1]; timedHighScoreNames[j] = timedHighScoreNames[j - 1]; }
            else { highScores[j] = highScores[j - 1]; highScoreNames[j] = highScoreNames[j - 1]; }
        }
        // Completing the example gives {500,400,350,300,200,100}. When beatsScore was true, pos is
        // at most 3, so this write stays inside the array.
        if (timed) { timedHighScores[pos] = score; timedHighScoreNames[pos] = name; }
        else { highScores[pos] = score; highScoreNames[pos] = name; }
    }

    public RMCanvas(GameMIDlet midlet) {
        // Full-screen mode is set first so the canvas covers the whole display before any drawing.
        setFullScreenMode(true);
        currentScreen = -1;
        RMCanvas.midlet = midlet;
        remainingLives = 3;
        try {
            // If the logo resource fails to load, the exception is swallowed and logoImage stays
            // null, so later code must allow for a missing logo.
            logoImage = Image.createImage("/l");
        } catch (Exception e) {
        }
    }

    // Non-negative random value below the given bound
    public static int randomInt(int bound) {
        int value;
        // Negative values are negated with two's complement (~v+1). For example, -7 becomes 7, and
        // with bound 5 the result is 2.
        if ((value = random.nextInt()) < 0) {
            value = ~value + 1;
        }
        // A bound of zero makes the modulo throw ArithmeticException.
        return value % bound;
    }

    public final void startThread() {
        gameThread = new GameThread();
        // Set before start so the flag already reads true when the new thread begins to run.
        running = true;
        gameThread.start();
    }

    public final void keyPressed(int keyCode) {
        keyDown = true;
        lastKey = keyCode;
        // Clears the one-press toggle from the previous key before this key is handled, so the
        // flag lasts exactly one key press.
        if (cheatToggled) {
            cheatToggled = false;
        }
        // Only the keys 1, 3, 4, 6 and 7 extend the cheat sequence; any other key resets it
        if (keyCode == 49) {
            cheatSequence = cheatSequence + "1";
        } else if (keyCode == 51) {
            cheatSequence = cheatSequence + "3";
        } else if (keyCode == 52) {
            cheatSequence = cheatSequence + "4";
        } else if (keyCode == 54) {
            cheatSequence = cheatSequence + "6";
        } else if (keyCode == 55) {
            cheatSequence = cheatSequence + "7";
        } else {
            cheatSequence = "";
        }
        // Matching "1334467" flips cheatToggled to true, because it was just cleared above. The
        // sequence is then emptied, so the code must be entered again in full.
        if (cheatSequence.equals("1334467")) {
            cheatToggled = !cheatToggled;
            cheatSequence = "";
            if (!inGame) {
                cheatEnabled = true;
            }
        }
    }

    public final void keyRepeated(int keyCode) {
        // Only records the key when no press is currently held. While keyDown is true, repeats do
        // not replace lastKey.
        if (!keyDown) {
            keyDown = true;
            lastKey = keyCode;
        }
    }

    public final void keyReleased(int keyCode) {
        // lastKey is left unchanged on release, so it still names the most recent key after
        // release.
        keyDown = false;
    }
}
