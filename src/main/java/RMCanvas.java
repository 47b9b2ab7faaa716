/*
 * Full-screen MIDP canvas for the game. Nearly all game state lives in static fields, so every
 * instance and the game thread share one copy. initTables fills the lookup tables, including the
 * animation cycles and the per-stage tables, and computes menuItemCount from the animation table
 * it has just set. Two six-entry high score tables are kept sorted high to low by beatsScore and
 * insertScore. The constructor prepares the screen, startThread launches the game loop, and the
 * key callbacks record the last key, whether it is held, and a digit sequence that switches on a
 * cheat flag.
 */
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Constructing a canvas resets the static screen index and life count, so a second instance would
 * overwrite the state of the first.
 */
public final class RMCanvas extends Canvas {
    public static boolean bonusUnlocked = false;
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
    /**
     * Set by updateFrame once clearTimer passes 65; updateFrame never clears it.
     */
    public static boolean levelFinished = false;
    /**
     * When true, state 9 stops advancing frameClock, so its scrolling background freezes.
     */
    public static boolean interrupted = false;
    /**
     * Frames left of the extra-life blink: set to 12 when coins pay out a life, then counted down
     * by one per frame.
     */
    public static int blinkTick;
    private static long frameTimeMs;
    /**
     * Running coin total toward the next extra life; each time it passes 5000, 5000 is taken off
     * and one life is added.
     */
    public static int extraLifePoints;
    /**
     * Holds loading progress: 10 to just under 100 while enemy sprites load, and 5 to 9 while
     * level markers are read.
     */
    private static int loadPercent = 0;
    private boolean hintShown = false;
    // Animation states form cycles: next and previous state in each cycle
    /**
     * Chain of menu entries: paint starts at currentMenu and follows menuNext[k] to find each next
     * row, for menuItemCount rows.
     */
    /**
     * Next-item link per menu item, followed by the down keys until an item with menuEnabled 1 is
     * reached.
     */
    public static int[] menuNext;
    /**
     * For the cycles 0-5, 6-8, 9-11, 12-14, 15-19 and 25-26 this table undoes menuNext
     * (next[5]=0 and prev[0]=5). In states 20-24 every next entry is 20, so there the two tables
     * do not mirror each other.
     */
    /**
     * Previous-item link per menu item, the mirror of menuNext for the up keys.
     */
    public static int[] menuPrev;
    /**
     * Submenu for each item, or -1 when the item is a leaf that performs an action on selection.
     */
    public static int[] menuChild;
    /**
     * Item to land on in menu 15 when backing out of an in-game screen whose cursor index is 14 or
     * lower.
     */
    public static int[] menuBackInGame;
    /**
     * Item to put the cursor on after moving up to the parent menu.
     */
    public static int[] menuParentItem;
    /**
     * A menu entry whose flag is 0 is drawn struck through with four horizontal lines.
     */
    /**
     * 1 marks an item the cursor may stop on. The cursor loops only end on such an item, so every
     * next/prev chain must reach one.
     */
    public static int[] menuEnabled;
    /**
     * Parent menu of each item. It is compared with currentMenu to decide whether back goes to a
     * parent or to the root.
     */
    public static int[] menuParent;
    /**
     * First entry of the menu chain. Any value other than 0 shows the right soft-key label, and 9
     * makes the menu frame 16 px taller.
     */
    //current menu index
    public static int currentMenu = 0;
    //current cursor index
    public static int cursorIndex = 0;
    /**
     * Number of items in currentMenu, recomputed by cycleLength after every menu change except
     * opening the submenu of item 7, where it is forced to 1.
     */
    public static int menuItemCount = 0;
    private static int menuTop = 0;
    /**
     * Reset to 0 on every menu key press.
     */
    private static int menuIdleTime = 0;
    /**
     * Set to 8 after a down move and to 4 after an up move of the menu cursor.
     */
    private static int cursorMove = 0;
    public static int highestLevel = 0;
    /**
     * When 0, right-moving flyers in states 31 and 37 stop at the map's right edge; any other value
     * lets them fly on until their timer runs out.
     */
    /**
     * Nonzero while a scripted tutorial runs. handleInput then discards most real keys and injects
     * its own.
     */
    public static int sceneStep;
    public static int cameraOverrideX;
    /**
     * cursorOffsetX, cursorOffsetY and cursorFrames drive the second cursor image. enemyDamage[cursorMove]
     * picks the frame, and that value minus 1 indexes the two offset tables, so cursorFrames values
     * must be at least 1.
     */
    public static int[] cursorOffsetX;
    public static int[] cursorOffsetY;
    public static int[] cursorFrames;
    /**
     * Text index of the hint on screen. Above 0 means a hint is open, and -1 means it was
     * dismissed.
     */
    public static int hintIndex;
    public static int[] levelHintIds;
    /**
     * Per-level bound passed to randomInt for the bonus-item roll, indexed by levelNumber - 1.
     */
    public static int[] bonusRollBounds;
    /**
     * Per-level number of frames that framesSinceBonus must exceed before a bonus item may spawn,
     * indexed by levelNumber - 1.
     */
    public static int[] bonusDelays;
    public static int[] highScores;
    public static int[] bonusHighScores;
    public static String[] highScoreNames;
    public static String[] bonusHighScoreNames;
    /**
     * Frames since the last bonus spawn; it is reset to 0 when an item is placed.
     */
    public static int framesSinceBonus;
    /**
     * The bar fills as (1 + startupProgress) / 96, so it is full at 95.
     */
    public static int startupProgress;
    /**
     * Raised by one, up to 12, on each bonus-round frame where only the player is left.
     */
    public static int waveSize;
    public static boolean bonusMode;
    // Sprite images shared by the player and the effects.
    public static Image[] images;
    /**
     * Seeded with the clock at class load, so each run gets a different sequence.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    public static int health;
    public static int continueCount;
    /**
     * Score restored when a continue is accepted in the dialog.
     */
    public static int checkpointScore;
    public static int points;
    /**
     * Counts frames once only the player is left: at 40 the shrinking death effect is re-armed
     * every frame, above 40 player physics stop, and above 65 levelFinished is set.
     */
    public static int clearTimer;
    /**
     * True while a spawned bonus item is on the field; it blocks further spawns, and picking up any
     * of types 200 to 204 clears it.
     */
    public static boolean bonusOnField;
    private static boolean poweredShot;
    /**
     * Frames left with animFrame held at 7; when it counts down to 0, animFrame goes back to 0.
     */
    /**
     * While above zero, gameplay keys are thrown away.
     */
    public static int dazedTimer;
    /**
     * One-based level number. Above 50 there are no bonus spawns, states 31 and 32 move 8 instead
     * of 4, and timed entities are kept rather than removed when their timer ends.
     */
    public static int levelNumber;
    private static Image splashImage;
    /**
     * Frames spent at terminal fall speed; more than 12 at landing counts as a hard landing.
     */
    private static int fallTicks;
    /**
     * Set to 6 by pickup type 202.
     */
    private static int projectileCharges;
    /**
     * Changes how attack hits land: with it set, type 176 starts bossHitTimer, multi-point enemies are
     * stunned instead of knocked away, and types 167, 170 to 173 and 177 ignore final hits.
     */
    private static boolean bossLevel;
    /**
     * Six-frame countdown started whenever a type 176 entity is hit.
     */
    public static int bossHitTimer;
    /**
     * Frames left of the pickup 204 effect. While it is above 0, touching any stunned enemy grabs
     * it, and enemies sent to a screen edge come back stunned.
     */
    public static int enemyFreezeTimer;
    public static int[] runFrames;
    public static int[] runOffsetsY;
    public static int[] walkFrames;
    /**
     * Compared against facingLeft to decide which side of the player a carried entity sits on.
     */
    private static int playerFacing;
    /**
     * Set when the player is hit. While true, further contact damage, banner effects on the player
     * and fallTicks counting are skipped, and chasers in state 36 give up.
     */
    public static boolean playerHurt;
    private static boolean wasHurt;
    /**
     * Screen state read by paint: 0/1 intro card, 2 playfield, 3 loading, 4/5 menu, 6/7 and 9/10
     * soft-key screens, 8 playfield plus soft keys.
     */
    /**
     * Current screen or mode; see the state list at the top of the file.
     */
    private static byte gameState;
    /**
     * Eight debris heights in the range 0 to 60, moved by 8 each time the dying player is drawn.
     */
    private static int[] debrisY;
    private static boolean invincible;
    /**
     * Countdown for invincible: pickup 200 sets it to 50, each frame lowers it by one, and once it
     * is 0 invincible is cleared.
     */
    private static int invincibleTimer;
    /**
     * Set to 15 when the player is hit and reset to 0 on every landing-branch frame.
     */
    static int hurtTimer;
    /**
     * Direction codes compared with facing and attackDirection; attackDirection 0 means no attack
     * this frame.
     */
    /**
     * facingLeft and facingRight are the two values compared with facing.
     */
    private static int facingLeft = 1;
    /**
     * Compared with facing to choose between the right-facing and left-facing pose tables.
     */
    private static int facingRight = 2;
    /**
     * Set to 7 on a hit, on a hard landing or on a type-1 teleport stop, and returned to 0 when
     * dazedTimer expires.
     */
    /**
     * Frames 0–3 are the walk cycle and 4–6 the shot cycle. Frame 7 is never advanced by the idle
     * path.
     */
    private static byte animFrame;
    /**
     * Attack box: a right attack hits entities whose X is above lockX, a left attack hits those
     * below it, and both need Y strictly between lockMinY and lockMaxY.
     */
    private static int lockX;
    private static int lockMinY;
    private static int lockMaxY;
    /**
     * On slippery ground velocity is not zeroed on release and momentum builds up.
     */
    private static boolean slippery;
    /**
     * Applied at half strength to the player's X while slippery is set; integer division makes 3
     * move one pixel and 1 move none.
     */
    /**
     * Stays between -14 and 14 through steps of 2 while walking on slippery ground. It decays by 1
     * toward 0 on every call without a key.
     */
    private static int momentum;
    /**
     * Attack issued for this frame, matched against facingLeft or facingRight; it is cleared after
     * the slot loop, so each attack lands in one pass only.
     */
    private static byte attackDirection;
    /**
     * Value 2 shrinks transitionStep by 2 per frame down to 0; any other nonzero value grows it by 4
     * up to 64. Either way transitionState then returns to 0.
     */
    public static byte transitionState;
    /**
     * Rises toward 64 as the player is drawn coming back up; the player is drawn 64 - transitionStep
     * pixels higher.
     */
    public static byte transitionStep;
    public static int transitionX;
    public static int transitionY;
    public static int warpStep;
    /**
     * warpState 2 counts warpStep down to 0 and then moves the player to the next teleport target.
     * Any other nonzero warpState counts warpStep back up to 4 and then ends at 0.
     */
    /**
     * Nonzero while a door is being used. Gameplay keys are then held pending rather than handled.
     */
    public static int warpState;
    /**
     * Zone rectangle tested against the player each frame to set slowMovement; a zoneLeft of 0 or less
     * turns the zone off.
     */
    private static int zoneLeft;
    private static int zoneTop;
    private static int zoneRight;
    private static int zoneBottom;
    private static boolean slowMovement;
    /**
     * Teleport targets walked by the warpState sequence. A warpType value of 1 holds the player
     * on the same entry, and warpCount is the wrap point.
     */
    private static int[] warpX;
    private static int[] warpY;
    private static byte[] warpType;
    private static int warpCount;
    /**
     * Index of the current teleport target, wrapped to 0 when it reaches warpCount.
     */
    private static int currentWarp;
    /**
     * Entity slot arrays: slot 0 is the one the camera follows, and entityHalfWidth and entityHalfHeight
     * hold half width and half height.
     */
    /**
     * Per-slot world position. Window tests compare against -cameraOffsetX and -cameraOffsetY, so camera
     * offsets are stored negated.
     */
    // Entity arrays, indexed by slot number.
    // X position in map pixels
    /**
     * Index 0 is the player. Every restart path sets entityX to null before changeLevel.
     */
    /**
     * The entity arrays are parallel and indexed by slot; slot 0 is the player, because each level
     * allocates it before any other entity and the type 0 marker writes entityX[0] and entityY[0].
     */
    public static int[] entityX;
    // Y position in map pixels
    public static int[] entityY;
    public static int[] entityHalfWidth;
    /**
     * Per-slot hit points for enemies and value for coins. A value above 100 marks a large target
     * with wider contact reach and separate hit handling.
     */
    // Type-specific value (e.g. a number shown as text)
    public static int[] entityHp;
    /**
     * Set when a stunned enemy is grabbed into carried state 10.
     */
    private static boolean carryingEnemy;
    /**
     * Slot of the struck enemy nearest the player in X this frame, or -1; it is converted into a
     * knock-away after the loop.
     */
    private static int struckSlot;
    /**
     * Rectangle from windLeft to windRight and from windTop to windBottom that lifts or pushes whatever
     * is inside; a windLeft of 0 or less disables it.
     */
    private static int windLeft;
    private static int windRight;
    private static int windTop;
    private static int windBottom;
    private static boolean windLifts;
    private static int windPush;
    private static int[] windOffsets;
    /**
     * Landing point of the last teleport, written both by the warpState sequence and by the state 57
     * teleporter.
     */
    public static int burstX;
    public static int burstY;
    /**
     * Ten paths, each 20 steps long. A row here pairs with the row of the same index in
     * burstPathY to give one x/y offset per step.
     */
    /**
     * Indexed [particle][cooldown]: 10 rows, with at least 20 columns because cooldown runs from 0
     * to 19.
     */
    public static int[][] burstPathX;
    public static int[][] burstPathY;
    /**
     * Counts up by one per frame to a cap of 20. Teleports set it to 5, so it takes 15 frames to
     * get back to 20.
     */
    public static byte burstStep;
    /**
     * Points two pixels either side of the player and eight below, recorded on a landing from
     * terminal speed; puffLeftFrame and puffRightFrame restart at 0 at the same time.
     */
    private static int puffRightX;
    private static int puffRightY;
    private static int puffRightFrame;
    private static int puffLeftX;
    private static int puffLeftY;
    private static int puffLeftFrame;
    /**
     * Set to 6 by pickup type 201.
     */
    private static int wideCharges;
    /**
     * Three-deep history shifted each frame toward higher indexes; only the X history has its
     * newest entry cleared.
     */
    private static int[] smokeX;
    private static int[] smokeY;
    /**
     * Slot to reuse on the next allocation, or -1 when there is none.
     */
    private static byte lastRemoved;
    /**
     * Per-slot height, set to 8 whenever an enemy becomes a coin or is knocked away.
     */
    public static int[] entityHalfHeight;
    /**
     * Per-slot kind. 0 is the player, values below 190 count as live enemies, and 190 and up cover
     * bombs, shots, coins (199), pickups (200 to 204) and type 205.
     */
    // Sprite type ID
    public static int[] entityType;
    /**
     * Per-slot behavior state. A value of 0 leaves the slot out of the update; every other value
     * selects a case of the state switch in updateFrame.
     */
    // 0 = free slot
    public static int[] entityMode;
    /**
     * Per-slot byte timer, decremented every frame for every slot; most states act once it drops
     * below 0. Being a byte, it wraps from -128 to 127 if left running.
     */
    // Timer or counter (meaning varies by type)
    public static byte[] entityTimer;
    /**
     * Number of slots the loop visits; as a byte it limits the loop to at most 127 slots.
     */
    // Total entity slots in use
    public static byte activeCount;
    public static int maxEntities;
    /**
     * Reset to 0 when the player is hit.
     */
    /**
     * 0 means no key pending. Positive values in the 49–56 range are the Canvas number-key codes
     * '1' to '8', and negative values are device codes grouped with them.
     */
    private static int lastKey;
    /**
     * When true, the key stays in lastKey after handling, so scrolling, walking and dialog keys
     * repeat on later calls.
     */
    private static boolean keyDown;
    /**
     * The code treats -cameraOffsetX to -cameraOffsetX + 132 as the horizontal window and -cameraOffsetY to -cameraOffsetY
     * + 176 as the vertical one.
     */
    public static int cameraOffsetX;
    private static int cameraOffsetY;
    /**
     * Indexed by jumpStep; the entry is subtracted from the banner lift while jumpPhase is 1.
     */
    /**
     * Read by stepJump with jumpStep from 0 to 5, so it needs at least six entries.
     */
    private static int[] jumpRiseTable;
    private static byte[] leftBodyFrames;
    private static byte[] rightBodyFrames;
    private static byte[] leftHeadFrames;
    private static byte[] rightHeadFrames;
    private static byte[] sparkleX;
    private static byte[] sparkleY;
    private static byte[] orbitX;
    private static byte[] orbitY;
    private static byte[] orbitFrames;
    /**
     * Holds -1 until lives run out; then it is set 10 above the player and raised 4 per frame.
     */
    private static int soulY;
    private static byte[] soulSwayX;
    private static byte[] soulLowerX;
    private static byte[] soulLowerFrames;
    private static short jumpStep;
    /**
     * Value 1 sends sideways keys to moveLeft/moveRight and turns other keys into the up code.
     * Value 2 suppresses turn effects and shot effects.
     */
    private static byte jumpPhase;
    /**
     * Horizontal step per falling frame. A positive value steps right until isWallRight(0) reports
     * true, a negative one steps left until isWallLeft(0) does; it is zeroed on landing.
     */
    private static int airDrift;
    /**
     * Player fall step of 2 to 7 pixels; at 7 an extra 7 is tried, so terminal speed is 14 pixels
     * per frame.
     */
    private static int fallSpeed;
    /**
     * Signed horizontal step in pixels added to entityX[0] per call, normally in -8..8 and fixed at
     * ±3 while slowMovement holds.
     */
    private static int velocityX;
    private static int tileCount;
    /**
     * Read as the frame counter; its parity and values modulo 3, 8, 16, 28 and 32 pick blink
     * states and table offsets.
     */
    public static int frameClock;
    /**
     * Tile lists must be sorted by ascending tileListX, because the culling loop in paint skips from
     * the front and stops at the first tile past the right edge.
     */
    private static short[] tileListX;
    private static short[] tileListY;
    private static short[] tileListType;
    public static Image[][] tileImages;
    public static Image[][][] animImages;
    public static Image[][] enemyImages;
    private static byte[][] frameCounts;
    /**
     * Index of the background whose tile and animation images are loaded, or -1 when none are.
     */
    public static int tilesetIndex;
    /**
     * Cleared by dialog action 1.
     */
    private static boolean running;
    // Collision grid: true = solid tile.
    /**
     * Indexed [row][column]; true marks a solid cell.
     */
    public static boolean[][] collisionMap;
    // Collision map width
    public static byte gridWidth;
    /**
     * Map size in pixels, used with a 15-pixel margin as the bounce and stop bounds for flyers.
     */
    public static short mapPixelWidth;
    public static short mapPixelHeight;
    // Collision map height
    public static byte gridHeight;
    // Tile pixel size (horizontal)
    public static byte tileWidth;
    /**
     * Grid step for vertical snapping. Positions snap by subtracting y % tileHeight, so it must not
     * be 0, and a negative y would snap downward.
     */
    // Tile pixel size (vertical)
    /**
     * entityY[0] is snapped down to a multiple of this when a climb ends.
     */
    public static byte tileHeight;
    /**
     * Only startThread assigns this. It stays null until startThread is called.
     */
    public GameThread gameThread;
    /**
     * Used only for startVibra when the player loses a life.
     */
    private static GameMIDlet midlet;
    public static int bossBarWidth;
    public static int[][] waveTypes;
    public static int[] grayFrameFlags;
    private byte[] arenaBackgrounds;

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
        while ((next = menuNext[current]) != start) {
            length++;
            current = next;
        }
        return length;
    }

    public final void initTables() {
        // Resets the multi-tap text entry. keyCodes 50..57 are the phone keys 2..9, and each maps
        // to the letter group at the same index in keyLetters.
        MenuUtil.commitTimer = 0;
        MenuUtil.typedText = "";
        MenuUtil.pendingChar = "_";
        MenuUtil.lastKey = 0;
        MenuUtil.repeatCount = 0;
        MenuUtil.keyCodes = new int[]{50, 51, 52, 53, 54, 55, 56, 57};
        MenuUtil.keyChars = new String[]{"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
        byte[][] tunes = {{-2, 1, -3, 120, -1, 4, -1, 4, 85, 1, 74, 1, 72, 1, 81, 1, 78, 1, 75, 1, 70, 1, 64, 1, 53, 1},
                {-2, 1, -3, 120, -1, 4, -1, 4, 95, 2, 93, 2, 92, 2, 91, 2, 90, 2, 89, 2, 88, 2, 87, 2, 74, 2},
                {-2, 1, -3, 120, -1, 4, -1, 4, 87, 2, 75, 2, 87, 2, 75, 2, 87, 2, 75, 2, 87, 2},
                {-2, 1, -3, 120, -1, 4, -1, 4, 75, 2, 79, 2, 82, 2, 79, 2, 75, 2, 80, 2, 72, 2, 80, 2, 75, 1}};
        MenuUtil.letters = "012345";
        // Seven entries, indexed by level value.
        arenaBackgrounds = new byte[]{0, 0, 1, 2, 3, 4, 4};
        grayFrameFlags = new int[]{1, 1, 1, 1, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 1};
        waveTypes = new int[][]{{134, 130, 154}, {154, 130, 156}, {130, 134, 152}, {152, 154, 156}, {130, 134, 152}};
        entityX = null;
        // Must be assigned before cycleLength is called below, because cycleLength reads this
        // table.
        menuNext = new int[]{1, 2, 3, 4, 5, 0, 7, 8, 6, 10, 11, 9, 13, 14, 12, 16, 17, 18, 19, 15, 20, 20, 20, 20, 20, 26,
                25};
        menuPrev = new int[]{5, 0, 1, 2, 3, 4, 8, 6, 7, 11, 9, 10, 14, 12, 13, 19, 15, 16, 17, 18, 24, 20, 21, 22, 23, 26,
                25};
        menuChild = new int[]{-1, 6, 9, 12, -1, -1, -1, 20, 25, -1, -1, -1, -1, -1, -1, -1, 9, 12, -1, -1, -1, -1, -1, -1, -1,
                -1, -1};
        menuBackInGame = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 16, 16, 17, 17, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        menuParentItem = new int[]{0, 1, 2, 3, 4, 5, 1, 1, 1, 2, 2, 2, 3, 3, 3, 0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 8, 8};
        menuEnabled = new int[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        menuParent = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 6};
        cursorOffsetX = new int[]{-7, -14, -15};
        cursorOffsetY = new int[]{-15, -10, -7};
        cursorFrames = new int[]{2, 1, 2, 3, 2, 3, 2, 1};
        // With the table above, this gives 6.
        menuItemCount = cycleLength(0);
        levelHintIds = new int[]{59, 60, 61, 62, 63, 66, -1, -1, -1, 67, 68, -1, -1, -1, -1, -1, -1, -1, -1, 69, -1, -1, -1, -1,
                70, -1, -1, -1, -1, 71, 59, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 74,
                57, -1, -1, -1, -1, -1, -1};
        // Overwrites a -1 from the literal above, at the index 42 entry.
        levelHintIds[42] = 73;
        // Targets repeat every ten stages: 15, 25, 35, 45, then 50 for six stages. The final seven
        // stages all use 50, giving 57 entries.
        bonusRollBounds = new int[]{15, 25, 35, 45, 50, 50, 50, 50, 50, 50, 15, 25, 35, 45, 50, 50, 50, 50, 50, 50, 15, 25, 35, 45,
                50, 50, 50, 50, 50, 50, 15, 25, 35, 45, 50, 50, 50, 50, 50, 50, 15, 25, 35, 45, 50, 50, 50, 50, 50, 50,
                50, 50, 50, 50, 50, 50, 50};
        // Follows the same ten-stage pattern as bonusRollBounds, falling from 90 to 60. The last
        // seven stages get 200 each, so indices line up stage by stage with bonusRollBounds.
        bonusDelays = new int[]{90, 90, 90, 90, 80, 70, 60, 60, 60, 60, 90, 90, 90, 90, 80, 70, 60, 60, 60, 60, 90, 90, 90, 90,
                80, 70, 60, 60, 60, 60, 90, 90, 90, 90, 80, 70, 60, 60, 60, 60, 90, 90, 90, 90, 80, 70, 60, 60, 60, 60,
                200, 200, 200, 200, 200, 200, 200};
        // Zero-filled with null names, so on fresh tables any positive score passes beatsScore.
        highScores = new int[6];
        bonusHighScores = new int[6];
        highScoreNames = new String[6];
        bonusHighScoreNames = new String[6];
        runFrames = new int[]{3, 2, 1, 2};
        runOffsetsY = new int[]{-4, -1, -6, -1};
        walkFrames = new int[]{4, 4, 4, 3, 2, 2, 2, 3};
        int[] jumpOffsets = {-7, -4, -6};
        int[] frameWidths = {16, 13, 13, 16};
        int[] frameShifts = {0, 2, 3, -2};
        burstPathX = new int[][]{{0, 0, 0, 1, 1, 2, 2, 3, 3, 3, 4, 4, 5, 5, 6, 6, 6, 7, 7, 8},
                {-4, -4, -5, -5, -5, -5, -6, -6, -6, -6, -7, -7, -7, -8, -8, -8, -8, -9, -9, -9},
                {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3},
                {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0},
                {2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6},
                {0, -1, -1, -1, -1, -2, -2, -2, -2, -3, -3, -3, -3, -4, -4, -4, -4, -5, -5, -5},
                {2, 2, 3, 4, 5, 6, 7, 8, 9, 9, 10, 11, 12, 13, 14, 15, 16, 16, 17, 18},
                {1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5},
                {-3, -2, -1, -1, 0, 0, 1, 2, 2, 3, 4, 5, 5, 6, 7, 8, 9, 9, 10, 11},
                {4, 4, 4, 4, 3, 3, 3, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0}};
        burstPathY = new int[][]{{-2, -2, -3, -3, -4, -4, -5, -5, -6, -6, -7, -8, -8, -9, -9, -10, -10, -11, -11, -12},
                {0, 0, -2, -4, -6, -7, -9, -11, -13, -15, -16, -18, -20, -22, -24, -25, -27, -29, -31, -32},
                {1, 0, -2, -4, -6, -8, -10, -12, -14, -16, -17, -19, -21, -23, -25, -27, -29, -31, -33, -34},
                {-3, -3, -3, -4, -4, -4, -5, -5, -5, -6, -6, -6, -7, -7, -7, -8, -8, -8, -9, -9},
                {1, 0, -2, -5, -7, -9, -12, -14, -16, -18, -21, -23, -25, -27, -30, -32, -34, -37, -39, -41},
                {-4, -7, -9, -12, -15, -17, -20, -23, -25, -28, -31, -33, -36, -39, -42, -44, -47, -50, -52, -55},
                {-3, -4, -6, -8, -10, -12, -14, -15, -17, -19, -21, -23, -25, -26, -28, -30, -32, -34, -35, -37},
                {-4, -5, -6, -7, -9, -10, -11, -13, -14, -15, -16, -18, -19, -20, -21, -23, -24, -25, -26, -28},
                {-1, -3, -6, -9, -12, -15, -18, -21, -23, -26, -29, -32, -35, -38, -40, -43, -46, -49, -52, -55},
                {-1, -2, -4, -5, -7, -8, -10, -11, -13, -15, -16, -18, -19, -21, -22, -24, -25, -27, -28, -30}};
        jumpRiseTable = new int[]{16, 12, 7, 7, 7, 2};
        leftBodyFrames = new byte[]{2, 1, 2, 0, 3, 4, 4, 5, 17, 19};
        rightBodyFrames = new byte[]{8, 7, 8, 6, 9, 10, 10, 11, 18, 20};
        // rightBodyFrames, leftHeadFrames and rightHeadFrames share their last six entries; only the first
        // four frames differ.
        leftHeadFrames = new byte[]{25, 24, 24, 25, 9, 10, 10, 11, 18, 20};
        rightHeadFrames = new byte[]{27, 26, 26, 27, 9, 10, 10, 11, 18, 20};
        // 28 entries, one per step, paired with sparkleY at the same index.
        sparkleX = new byte[]{-20, -18, -15, -12, -8, -4, 1, 6, 9, 13, 16, 18, 20, 21, 20, 19, 17, 14, 11, 7, 4, 0, -4, -8,
                -11, -14, -16, -19};
        sparkleY = new byte[]{1, 3, 4, 5, 5, 6, 6, 6, 5, 5, 4, 3, 2, 1, -1, -2, -3, -4, -4, -5, -5, -5, -5, -4, -4, -3, -3,
                -1};
        // 32 steps, paired index by index with orbitY.
        orbitX = new byte[]{-2, -5, -8, -11, -13, -15, -15, -16, -15, -15, -13, -11, -8, -5, -2, 3, 8, 11, 14, 17, 19, 21,
                21, 22, 21, 21, 19, 17, 14, 11, 8, 3};
        orbitY = new byte[]{-15, -14, -12, -10, -7, -4, -1, 3, 7, 10, 13, 16, 18, 20, 21, 22, 21, 20, 18, 16, 13, 10, 7, 3,
                -1, -4, -7, -10, -12, -14, -15, -16};
        orbitFrames = new byte[]{0, 2, 1, 0, 0, 2, 1, 0, 1};
        // soulSwayX, soulLowerX and soulLowerFrames each have 16 entries that are read by the same step
        // index.
        soulSwayX = new byte[]{-1, -8, -13, -17, -18, -17, -13, -8, 0, 7, 12, 16, 17, 16, 12, 7};
        soulLowerX = new byte[]{2, -5, -10, -17, -18, -17, -16, -11, -3, 4, 12, 16, 17, 19, 15, 10};
        soulLowerFrames = new byte[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0};
        // Only the outer arrays are created here. Each of the five slots holds null until
        // something assigns it.
        tileImages = new Image[5][];
        animImages = new Image[5][][];
        frameCounts = new byte[5][];
    }

    // True if the score beats one of the first four entries of the chosen table
    private static boolean beatsScore(int score, boolean bonus) {
        // Only the first four places are checked, even though each table has six. A score counts
        // only if it is strictly greater, so tying the fourth entry returns false.
        for (int i = 0; i < 4; i++) {
            if (bonus ? (score > bonusHighScores[i]) : (score > highScores[i])) return true;
        }
        return false;
    }

    // Inserts the score and name into the chosen table, shifting lower entries down
    private static void insertScore(int score, boolean bonus, String name) {
        int pos = 0;
        // Scans past every entry the new score does not strictly beat, so a tie is placed below
        // the existing equal score. Example: highScores {500,400,300,200,100,50} with score 350
        // stops at pos 2.
        while (pos < highScores.length && (bonus ? (score <= bonusHighScores[pos]) : (score <= highScores[pos]))) {
            pos++;
        }
        // Shifts from the bottom up so no entry is overwritten before it is copied. In the
        // example, j=5,4,3 gives {500,400,300,300,200,100}, dropping 50. Both tables use
        // highScores.length, which is 6 for each.
        for (int j = highScores.length - 1; j > pos; j--) {
            if (bonus) { bonusHighScores[j] = bonusHighScores[j - 1]; bonusHighScoreNames[j] = bonusHighScoreNames[j - 1]; }
            else { highScores[j] = highScores[j - 1]; highScoreNames[j] = highScoreNames[j - 1]; }
        }
        // Completing the example gives {500,400,350,300,200,100}. When beatsScore was true, pos is
        // at most 3, so this write stays inside the array.
        if (bonus) { bonusHighScores[pos] = score; bonusHighScoreNames[pos] = name; }
        else { highScores[pos] = score; highScoreNames[pos] = name; }
    }

    public RMCanvas(GameMIDlet midlet) {
        // Full-screen mode is set first so the canvas covers the whole display before any drawing.
        setFullScreenMode(true);
        tilesetIndex = -1;
        RMCanvas.midlet = midlet;
        gameState = 3;
        try {
            // If the logo resource fails to load, the exception is swallowed and splashImage stays
            // null, so later code must allow for a missing logo.
            splashImage = Image.createImage("/l");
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
        gameThread = new GameThread(this);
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
            if (!bonusMode) {
                levelFinished = true;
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

    /*
     * Draws every screen of the game on a fixed 132x176 canvas and manages a fixed pool of entity
     * slots held in static arrays. paint switches on the byte gameState. The screens are
     * soft-key menus over a background scrolled by frameClock, a loading screen with a progress bar,
     * a level intro card, and the playfield, whose camera follows entity 0 and which culls the tile
     * list, animates overlays and draws a HUD. States 5 and 8 draw the playfield first and then a menu
     * on top. Spawning goes through spawnSpriteAt, which gets a slot from allocateSlot, sets its start
     * hit points through setStartHp and then its half-size. Almost all state is static and shared with
     * the game logic that advances the timers paint reads.
     */

    /**
     * Draws one frame for the current state. Several states fall through to later blocks, so for
     * example state 5 draws the playfield and then the menu over it.
     */
    public final void paint(Graphics g) {
        if (gameState == 10) {
            MenuUtil.drawMenuList(g, 0, false);
            BitmapFont.draw(BitmapFont.labels[39][0], 0, 176 - BitmapFont.lineHeights[0], 0, 0, g);
            BitmapFont.draw(BitmapFont.labels[40][0], 132 - BitmapFont.measure(BitmapFont.labels[40][0], 0, 0), 176 - BitmapFont.lineHeights[0], 0, 0, g);
            return;
        }
        if (gameState == 7 || gameState == 6) {
            // The canvas is shifted left by 0 to 127 px, drawBackground is given the same offset,
            // and the next translate undoes the shift. At frameClock 200 the offset is -56 and
            // the restore is +56, so the background loops every 128 ticks.
            g.translate(-128 + frameClock % 128, 0);
            MenuUtil.drawBackground(g, -128 + frameClock % 128, 0);
            g.translate(-frameClock % 128 + 128, 0);
            String label = BitmapFont.labels[37][0];
            MenuUtil.drawMenuList(g, 0, false);
            BitmapFont.draw(label, 132 - BitmapFont.measure(label, 0, 0), 176 - BitmapFont.lineHeights[0], 0, 0, g);
        }
        else if (gameState == 3) {
            g.setColor(0);
            g.fillRect(0, 0, 132, 176);
            g.drawImage(splashImage, 66, 88, 3);
            // Green and blue fade from 255 toward 0 as loading progresses. At startupProgress 47 the
            // fraction is 48/96, giving colour (255,128,128) and a bar 46 px wide; at 95 the bar
            // is red and 92 px wide.
            g.setColor(255, 255 - 255 * (1 + startupProgress) / 96, 255 - 255 * (1 + startupProgress) / 96);
            g.fillRect(20, 156, 92 * (1 + startupProgress) / 96, 5);
            g.setColor(0xffffff);
            g.drawRect(18, 154, 96, 8);
        }
        else if (gameState == 0 || gameState == 1) {
            g.setColor(0);
            g.fillRect(0, 0, 132, 176);
            g.setColor(0xffffff);
            MenuUtil.drawFrame(g, 80, 70, 0);
            g.drawImage(images[rightBodyFrames[frameClock % 4]], 66, 69, 17);
            g.drawImage(images[rightHeadFrames[frameClock % 4]], 66, 56, 17);
            int title = 0;
            String levelLabel = BitmapFont.labels[43][0] + "  " + String.valueOf(Math.abs((levelNumber - 30) % 14));
            if (levelNumber < 51 && (levelNumber - 30) % 13 == 0) {
                levelLabel = BitmapFont.labels[64][0];
            }
            String text;
            if (levelNumber == 57) {
                title = 39;
            }
            else {
                title = 20;
            }
            text = BitmapFont.labels[title][0];
            BitmapFont.draw(BitmapFont.labels[title][0], (132 - BitmapFont.measure(text, 0, 0)) >> 1, 88, 0, 0, g);
            if (levelNumber != 51 && levelNumber != 57) {
                BitmapFont.draw(levelNumber >= 51 ? BitmapFont.labels[52][0] : levelLabel, (132 - BitmapFont.measure(levelNumber >= 51 ? BitmapFont.labels[52][0] : levelLabel, 0, 0)) >> 1, 100, 0, 0, g);
            }
            text = loadPercent + " %";
            if (gameState == 1) {
                if (frameClock % 2 != 0) {
                    return;
                }
                text = BitmapFont.labels[44][0];
            }
            BitmapFont.draw(text, (132 - BitmapFont.measure(text, 0, 0)) >> 1, 112, 0, 0, g);
        }
        // states 5 and 8 draw the playfield and then their own overlay below
        if (gameState == 2 || gameState == 5 || gameState == 8) {
            // The camera centres entity 0 but clamps at the map edges. With mapPixelWidth 400, x
            // 200 gives -134, while x 380 gives -268 so the right edge stays on screen. cameraY
            // does the same with 88 and 176.
            cameraOffsetX = entityX[0] > 66 ? (entityX[0] < mapPixelWidth - 66 ? -entityX[0] + 66 : -mapPixelWidth + 132) : 0;
            // Any non-zero override replaces the computed horizontal camera.
            if (cameraOverrideX != 0) {
                cameraOffsetX = cameraOverrideX;
            }
            cameraOffsetY = entityY[0] > 88 ? (entityY[0] < mapPixelHeight - 88 ? -entityY[0] + 88 : -mapPixelHeight + 176) : 0;
            // From here drawing is in map coordinates; the opposite translate after the world is
            // drawn restores screen coordinates for the HUD.
            g.translate(cameraOffsetX, cameraOffsetY);
            MenuUtil.drawBackground(g, cameraOffsetX, cameraOffsetY);
            if (tileImages != null) {
                int start;
                // Skips tiles lying more than 32 px left of the view. The loop assumes some tile
                // reaches that far.
                for (start = 0; tileListX[start] < -(cameraOffsetX + 32); start++) {
                }
                for (int j = start; j < tileCount; j++) {
                    short tileX = tileListX[j];
                    short tileType = tileListType[j];
                    // Since the list is sorted by x, the first tile past the right edge ends the
                    // pass.
                    if (tileX > 132 - cameraOffsetX) {
                        break;
                    }
                    // Vertical culling allows 56 px above the view, so tall tiles anchored at
                    // their top still show while partly visible.
                    if (tileListY[j] > -(cameraOffsetY + 56) && tileListY[j] < -cameraOffsetY + 176) {
                        // Types below 64 are static tiles; from 64 up they index animImages and
                        // cycle frames by frameClock modulo that tile's frameCounts entry.
                        if (tileType < 64) {
                            g.drawImage(tileImages[tilesetIndex][tileType], tileX, tileListY[j], 20);
                        }
                        else
                            g.drawImage(animImages[tilesetIndex][tileType - 64][frameClock % frameCounts[tilesetIndex][tileType - 64]], tileX, tileListY[j], 20);
                    }
                }
                for (int k = 0; k < warpCount; k++) {
                    // Anchor 33 is bottom and horizontal centre; the second image rises 1 px on
                    // alternate ticks.
                    g.drawImage(images[52], warpX[k], warpY[k] + 4, 33);
                    g.drawImage(images[56], warpX[k], warpY[k] + frameClock % 2, 33);
                }

                // Six sprites 4 px apart move 16 px per frame and wrap at the map edge. Direction
                // 0 moves up, a positive direction moves right and a negative one moves left. The
                // frame is the offset modulo 3.
                if (windLeft > 0) {
                    if (windPush == 0) {
                        for (int i = 0; i < 6; i++) {
                            g.drawImage(animImages[tilesetIndex][0][windOffsets[i] % 3], windLeft + (i << 2), windOffsets[i], 3);                           
                            windOffsets[i] -= 16;                            
                            if (windOffsets[i] < 0) {                               
                                windOffsets[i] = mapPixelHeight;
                            }
                        }
                    }
                    else if (windPush > 0) {
                        for (int i = 0; i < 6; i++) {
                            g.drawImage(animImages[tilesetIndex][0][windOffsets[i] % 3], windOffsets[i], windTop + (i << 2), 3);
                            windOffsets[i] += 16;
                            if (windOffsets[i] > mapPixelWidth) {
                                windOffsets[i] = 0;
                            }
                        }
                    }
                    else if (windPush < 0) {
                        for (int i = 0; i < 6; i++) {
                            g.drawImage(animImages[tilesetIndex][0][windOffsets[i] % 3], windOffsets[i], windTop + (i << 2), 3);
                            windOffsets[i] -= 16;
                            if (windOffsets[i] < 0) {
                                windOffsets[i] = mapPixelWidth;
                            }
                        }
                    }
                }
                // These effects are drawn only while hintIndex is negative.
                if (hintIndex < 0) {
                    drawEntities(g);
                    // Four-frame effect drawn bottom-left and stepped once per paint. Once the
                    // counter reaches 4, poweredShot is reset.
                    if (puffRightFrame < 4) {
                        if (poweredShot) {
                            g.drawImage(images[51], puffRightX + (puffRightFrame << 2) - 2, puffRightY, 36);
                        }
                        else {
                            g.drawImage(images[41 + puffRightFrame], puffRightX + (puffRightFrame << 2), puffRightY, 36);
                        }
                        puffRightFrame++;
                    }

                    else {
                        poweredShot = false;
                    }
                    // Same scheme drawn bottom-right at puffLeftX and puffLeftY, moving 4 px left per frame.
                    if (puffLeftFrame < 4) {
                        if (poweredShot) {
                            g.drawImage(images[50], puffLeftX - (puffLeftFrame << 2) + 2, puffLeftY, 40);
                        }
                        else {
                            g.drawImage(images[37 + puffLeftFrame], puffLeftX - (puffLeftFrame << 2), puffLeftY, 40);
                        }
                        puffLeftFrame++;
                    }
                    else {
                        poweredShot = false;
                    }
                    // Ten particles around the curtain base, placed from the offset tables. The
                    // image steps through 21, 22 and 23 as cooldown/7 goes from 0 to 2.
                    if (burstStep < 20) {
                        for (int i = 0; i < 10; i++) {
                            g.drawImage(images[21 + burstStep / 7], burstX + burstPathX[i][burstStep], burstY + entityHalfHeight[0] + burstPathY[i][burstStep], 3);
                        }
                    }
                }
            }
            g.translate(-cameraOffsetX, -cameraOffsetY);
            if (levelNumber > 50) {
                if (hintIndex < 0) {
                    String label = BitmapFont.labels[55][0];
                    BitmapFont.draw(label, 132 - BitmapFont.measure(label, 0, 0), 176 - BitmapFont.lineHeights[0], 0, 0, g);
                }
                if (sceneStep == 6) {
                    MenuUtil.drawMenuList(g, -30, true);
                    String label = BitmapFont.labels[56][0];
                    BitmapFont.draw(label, 0, 176 - BitmapFont.lineHeights[0], 0, 0, g);
                }
            }
            if (hintIndex > 0) {
                MenuUtil.drawMenuList(g, 0, false);
                String label = BitmapFont.labels[44][0];
                BitmapFont.draw(label, 66 - (BitmapFont.measure(label, 0, 0) >> 1), 176 - BitmapFont.lineHeights[0], 0, 0, g);
            }
            g.drawImage(images[24], 5, 5, 20);
            BitmapFont.draw(String.valueOf(health), 17, 8, 1, 2, g);
            // i now holds the width of the coin text; besides right-aligning it at x 127, it
            // positions the fast-lane bar below it.
            int i = BitmapFont.measure(MenuUtil.zeroPad(points), 1, 0);
            BitmapFont.draw(MenuUtil.zeroPad(points), 127 - i, 8, 1, 0, g);
            if (projectileCharges > 1) {
                g.drawImage(MenuUtil.letterImages[2], 40, 15, 3);
            }
            else
            if (wideCharges > 1) {
                g.drawImage(MenuUtil.letterImages[1], 40, 15, 3);
            }
            if (bossLevel) {
                // Values above 100 are reduced by 100 before doubling, so a slot started at 110 by
                // setStartHp gives a bar 20 px long.
                bossBarWidth = 2 * (entityHp[1] > 100 ? entityHp[1] - 100 : entityHp[1]);
                if (bossBarWidth > 0) {
                    g.setColor(0xff0000);
                    g.fillRect(128 - i, 17, bossBarWidth, 3);
                    g.setColor(0);
                    g.drawRect(128 - i, 17, bossBarWidth, 3);
                }
            }
            if (hintIndex < 0 && levelNumber < 51 && gameState == 2) {
                g.drawImage(images[57], 130, 174, 40);
            }
            if (blinkTick % 4 > 1) {
                String label = BitmapFont.labels[75][0];
                BitmapFont.draw(label, (132 - BitmapFont.measure(label, 0, 0)) / 2, (176 - BitmapFont.lineHeights[0]) / 2, 0, 0, g);
            }
        }
        if (gameState == 9 || gameState == 8) {
            // Only state 9 scrolls a background. In state 8 the soft keys overlay the playfield
            // already drawn.
            if (gameState == 9) {
                g.translate(-128 + frameClock % 128, 0);
                MenuUtil.drawBackground(g, -128 + frameClock % 128, 0);
                g.translate(-frameClock % 128 + 128, 0);
                if (!interrupted) {
                    frameClock++;
                }
            }
            MenuUtil.drawMenuList(g, 0, false);
            String leftLabel = BitmapFont.labels[32][0];
            String rightLabel = BitmapFont.labels[33][0];
            BitmapFont.draw(leftLabel, 0, 176 - BitmapFont.lineHeights[0], 0, 0, g);
            BitmapFont.draw(rightLabel, 132 - BitmapFont.measure(BitmapFont.labels[33][0], 0, 0), 176 - BitmapFont.lineHeights[0], 0, 0, g);
        }
        else if (gameState == 4 || gameState == 5) {
            // Centres the item block vertically: with 5 items and a line height of 10, (176 - 40)
            // >> 1 = 68, giving menuTop 60.
            menuTop = (176 - menuItemCount * 8 >> 1) - BitmapFont.lineHeights[0] + 2;
            if (gameState == 4) {
                g.translate(-128 + frameClock % 128, 0);
                MenuUtil.drawBackground(g, -128 + frameClock % 128, 0);
                g.translate(-frameClock % 128 + 128, 0);
            }
            g.drawImage(MenuUtil.extraImages[0], 66, 0, 17);
            MenuUtil.drawFrame(g, currentMenu == 9 ? 16 + menuItemCount * 8 : menuItemCount * 8, 70, 25);
            String leftLabel = BitmapFont.labels[36][0];
            BitmapFont.draw(leftLabel, 0, 176 - BitmapFont.lineHeights[0], 0, 0, g);
            if (currentMenu != 0) {
                String rightLabel = BitmapFont.labels[37][0];
                BitmapFont.draw(rightLabel, 132 - BitmapFont.measure(rightLabel, 0, 0), 176 - BitmapFont.lineHeights[0], 0, 0, g);
            }
            // k follows the menuNext chain from currentMenu while l counts rows, so each row's y is
            // 8 * (1 + l) + menuTop + 22.
            for (int k = currentMenu, l = 0; l < menuItemCount; l++) {
                if (cursorIndex == k) {
                    int jitter = 0;
                    // While cursorMove counts down, menuIdleTime is held at 0. On reaching 4 it
                    // jumps to 0, ending the flash.
                    if (cursorMove > 0) {
                        cursorMove--;
                        menuIdleTime = 0;
                        if (cursorMove == 4) {
                            cursorMove = 0;
                        }
                    }
                    else {
                        menuIdleTime++;
                    }
                    // During ticks 31 to 39 of every 40 the cursor is offset by randomInt(3) - 1
                    // on x, and by twice that on y.
                    if (menuIdleTime % 40 > 30) {
                        jitter = randomInt(3) - 1;
                    }
                    g.drawImage(MenuUtil.extraImages[1], ((132 - BitmapFont.measure(BitmapFont.labels[k][0] + MenuUtil.getOptionLabel(k), 0, 0)) >> 1) - 22 + jitter, 8 * (1 + l) + menuTop + 22 - 13 + (jitter << 1), 20);
                    g.drawImage(MenuUtil.extraImages[1 + cursorFrames[cursorMove]], ((132 - BitmapFont.measure(BitmapFont.labels[k][0] + MenuUtil.getOptionLabel(k), 0, 0)) >> 1) - 22 + cursorOffsetX[cursorFrames[cursorMove] - 1] + jitter, 8 * (1 + l) + menuTop + 22 - 13 + cursorOffsetY[cursorFrames[cursorMove] - 1] + (jitter << 1), 20);
                }
                BitmapFont.draw(BitmapFont.labels[k][0] + MenuUtil.getOptionLabel(k), (132 - BitmapFont.measure(BitmapFont.labels[k][0] + MenuUtil.getOptionLabel(k), 0, 0)) >> 1, 8 * (1 + l) + menuTop + 22, 0, 0, g);
                // setClip restores the full screen before the strike lines are drawn two pixels
                // apart across the text width.
                if (menuEnabled[k] == 0) {
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 132, 176);
                    for (int line = 0; line < 4; line++) {
                        g.drawLine((132 - BitmapFont.measure(BitmapFont.labels[k][0] + MenuUtil.getOptionLabel(k), 0, 0)) >> 1, 8 * (1 + l) + menuTop + 22 + (line << 1) + 1, ((132 - BitmapFont.measure(BitmapFont.labels[k][0] + MenuUtil.getOptionLabel(k), 0, 0)) >> 1) + BitmapFont.measure(BitmapFont.labels[k][0] + MenuUtil.getOptionLabel(k), 0, 0), 8 * (1 + l) + menuTop + 22 + (line << 1) + 1);
                    }
                }
                k = menuNext[k];
            }
        }
    }
    /**
     * Derives half-size from the first frame of enemyImages[type - 128], with a minimum of 8 each
     * way. Types 154/155 add 2 to the height after the minimum is applied, so a 12 px image gives
     * 6, then 8, then 10. Types 134/135 always get height 10.
     */
    private static void updateSpriteSize(int i) {
        entityHalfWidth[i] = enemyImages[entityType[i] - 128][0].getWidth() >> 1;
        entityHalfHeight[i] = enemyImages[entityType[i] - 128][0].getHeight() >> 1;
        if (entityHalfHeight[i] < 8) {
            entityHalfHeight[i] = 8;
        }
        if (entityType[i] == 154 || entityType[i] == 155) {
            entityHalfHeight[i] += 2;
        }
        if (entityHalfWidth[i] < 8) {
            entityHalfWidth[i] = 8;
        }
        if (entityType[i] == 134 || entityType[i] == 135) {
            entityHalfHeight[i] = 10;
        }
    }
    /**
     * Stores half of each dimension: width 24 and height 16 give 12 and 8. Note the parameter
     * order is height before width.
     */
    private static void setHalfSize(int slot, int height, int width) {
        entityHalfWidth[slot] = width >> 1;
        entityHalfHeight[slot] = height >> 1;
    }
    /**
     * Applies the same sizing to every active slot except 0, then moves each position by its
     * half-size, turning a top-left corner into a centre. Calling it twice shifts entities twice.
     * The 134/135 height rule also touches inactive slots.
     */
    private static void updateSpriteSizes() {
        for (int i = 1; i < activeCount; i++) {
            if (entityMode[i] != 0) {
                entityHalfWidth[i] = enemyImages[entityType[i] - 128][0].getWidth() >> 1;
                entityHalfHeight[i] = enemyImages[entityType[i] - 128][0].getHeight() >> 1;
                if (entityHalfHeight[i] < 8) {
                    entityHalfHeight[i] = 8;
                }
                if (entityType[i] == 154 || entityType[i] == 155) {
                    entityHalfHeight[i] += 2;
                }
                if (entityHalfWidth[i] < 8) {
                    entityHalfWidth[i] = 8;
                }
                entityX[i] += entityHalfWidth[i];
                entityY[i] += entityHalfHeight[i];
            }
            if (entityType[i] == 134 || entityType[i] == 135) {
                entityHalfHeight[i] = 10;
            }
        }
    }
    /**
     * Takes lastRemoved first and clears it, otherwise the lowest inactive slot. Failing both, it
     * appends while activeCount is below maxEntities, and returns -1 when the pool is full.
     */
    private static byte allocateSlot(int x, int y, int type) {
        byte slot = -1;
        if (lastRemoved == -1) {
            for (int i = 0; i < activeCount; i++) {
                if (entityMode[i] == 0) {
                    slot = (byte) i;
                    break;
                }
            }
        }
        else {
            slot = lastRemoved;
            lastRemoved = -1;
        }
        if (slot == -1 && activeCount < maxEntities) {
            slot = activeCount;
            activeCount++;
        }
        if (slot != -1) {
            entityX[slot] = x;
            entityY[slot] = y;
            entityType[slot] = type;
            entityMode[slot] = 1;
            entityTimer[slot] = 0;
            // Type 0 sizes entry 0 from images[0], adding 2 to the half height.
            if (type == 0) {
                entityHalfWidth[type] = images[0].getWidth() / 2;
                entityHalfHeight[type] = images[0].getHeight() / 2 + 2;
            }
            setStartHp(type, slot);
        }
        return slot;
    }
    /**
     * Sets the starting hit points of a slot from its type: 5 for the eight listed types, 110 for
     * 164/165/174 and 1 for the rest.
     */
    private static void setStartHp(int type, int slot) {
        if (type == 138 || type == 139 || type == 144 || type == 145 || type == 156 || type == 157 || type == 162 || type == 163) {
            entityHp[slot] = 5;
        }
        else if (type == 164 || type == 165 || type == 174) {
            entityHp[slot] = 110;
        }
        else {
            entityHp[slot] = 1;
        }
    }
    /**
     * Returns -1 when no slot is free, and callers must check before indexing with it. The given
     * size replaces any half-size that allocateSlot set.
     */
    public static byte spawnSpriteAt(int x, int y, int type, int height, int width) {
        byte slot;
        if (-1 != (slot = allocateSlot(x, y, type))) {
            setHalfSize(slot, height, width);
        }
        return slot;
    }

    /*
     * Advances one frame of a tile-based action game whose whole state lives in static fields of a
     * Canvas subclass. Entities are kept in parallel arrays indexed by slot, with slot 0 treated as
     * the player: entityType picks the kind, entityMode holds the behavior state, and entityTimer is a
     * per-slot countdown. updateFrame first runs level-wide counters, the teleport sequence and the
     * random bonus spawn. It then walks every slot, giving the player fall and landing physics and
     * giving every other slot contact, attack-hit and state-machine handling. Afterwards the nearest
     * enemy struck this frame is knocked away, and clearTimer counts up once only the player remains.
     */
    /**
     * Every field is static, so all instances share one game state, and updateFrame reads and writes
     * that state directly.
     */

   /**
    * Runs one simulation step. Level counters and countdowns run before the slot loop, and
    * attackDirection and struckSlot are consumed after it, so the order of the three parts
    * matters.
    */
   public static void updateFrame() {
      // While clearTimer sits at 40, this re-arms the shrinking death effect at the player's position
      // every frame and stops momentum.
      if (clearTimer == 40) {
         MenuUtil.playMusic(5);
         momentum = 0;
         transitionX = entityX[0] - 8;
         transitionY = entityY[0] + tileHeight;
         transitionState = 2;
      }
      else if (clearTimer > 65) {
         levelFinished = true;
      }

      // Counts toward the level's bonus-spawn delay.
      ++framesSinceBonus;
      // Example: transitionState 2 with transitionStep 6 goes 4, 2, 0, and on the fourth frame transitionState
      // is cleared. Growing from 0 takes 16 frames to reach 64, and one more frame clears it.
      if (transitionState != 0) {
         if (transitionState == 2) {
            if (transitionStep > 0) {
               transitionStep -= 2;
            }
            else {
               transitionState = 0;
            }
         }
         else if (transitionStep < 64) {
            transitionStep += 4;
         }
         else {
            transitionState = 0;
         }
      }

      // Both sides are tested before moving, so a player blocked on either side keeps the old X
      // rather than sliding part of the way.
      if (slippery && !isBlockedLeft(0) && !isBlockedRight(0)) {
         entityX[0] += momentum / 2;
      }

      // A zoneLeft above 0 switches the zone on. The bounds are strict, so a player exactly on an
      // edge counts as outside.
      slowMovement = zoneLeft > 0 && entityX[0] > zoneLeft && entityX[0] < zoneRight && entityY[0] > zoneTop && entityY[0] < zoneBottom;
      // Example: entering warpState 2 with warpStep 4, four frames count it to 0, the fifth moves
      // the player, four more count back up to 4, and the tenth clears warpState.
      if (warpState != 0) {
         if (warpState == 2) {
            if (warpStep > 0) {
               --warpStep;
            }
            else if (transitionState == 0) {
               // A type-1 entry keeps the player in place and starts the 20-frame dazedTimer; any
               // other type advances. Example: with warpCount 3, a type-0 entry at currentWarp 2
               // advances to 3, which wraps to 0.
               if (warpType[currentWarp] != 1) {
                  ++currentWarp;
               }
               else {
                  dazedTimer = 20;
                  animFrame = 7;
               }

               if (currentWarp >= warpCount) {
                  currentWarp = 0;
               }

               entityX[0] = warpX[currentWarp] - 1;
               entityY[0] = warpY[currentWarp] - 4;
               warpState = 1;
               // The landing point goes into burstX and burstY, and cooldown restarts only
               // when the newly chosen entry is not type 1.
               burstX = entityX[0];
               burstY = entityY[0];
               if (warpType[currentWarp] != 1) {
                  burstStep = 5;
               }
            }
         }
         else if (warpStep < 4) {
            ++warpStep;
         }
         else {
            warpState = 0;
         }
      }

      // Spawn a random bonus item once the level's delay has passed
      if (!bonusOnField && framesSinceBonus > bonusDelays[levelNumber - 1] && levelNumber < 51) {
         // levelNumber must be at least 1 and inside bonusDelays even above level 50, because the
         // array is read before the level test. Rolls map to types by band: below 15 gives 200, 15
         // to 24 gives 204, 25 to 34 gives 201, 35 to 44 gives 202, 45 to 49 gives 203, and higher
         // rolls leave type 0. Example: a roll of 30 spawns type 201.
         int roll = randomInt(bonusRollBounds[levelNumber - 1]);
         int itemType = 0;
         if (roll < 15) {
            itemType = 200;
         }
         else if (roll < 25) {
            itemType = 204;
         }
         else if (roll < 35) {
            itemType = 201;
         }
         else if (roll < 45) {
            itemType = 202;
         }
         else if (roll < 50) {
            itemType = 203;
         }

         // The spawn point is a random spot at least 16 pixels inside the window that starts at
         // -cameraOffsetX and -cameraOffsetY.
         int spawnX = randomInt(100) - cameraOffsetX + 16;
         int spawnY = randomInt(144) - cameraOffsetY + 16;
         byte slot;
         // The distance test multiplies the two axis gaps instead of summing their squares, so a
         // spot level with the player on either axis always fails. Example: gaps of 40 and 30 give
         // 1200 and pass, while gaps of 100 and 5 give 500 and fail.
         if (Math.abs(entityX[0] - spawnX) * Math.abs(entityY[0] - spawnY) > 900
                 && (slot = spawnSpriteAt(spawnX, spawnY, itemType, 16, 16)) != -1) {
            // A kept item gets an 80-frame timer, blocks further spawns through bonusOnField and
            // restarts the delay count; otherwise the slot is given back at once.
            if (!isBlockedAtFeet(slot)) {
               entityTimer[slot] = 80;
               bonusOnField = true;
               framesSinceBonus = 0;
            }
            else {
               removeEntity(slot);
            }
         }
      }

      // Keeps the hurt flag as it stood before this frame's contacts.
      wasHurt = playerHurt;
      smokeX[2] = smokeX[1];
      smokeX[1] = smokeX[0];
      smokeX[0] = 0;
      smokeY[2] = smokeY[1];
      smokeY[1] = smokeY[0];
      // Example: pickup 200 sets invincibleTimer to 50, so invincible lasts through 50 more calls and is
      // cleared on the 51st.
      if (invincibleTimer > 0) {
         --invincibleTimer;
      }
      else {
         invincible = false;
      }

      if (dazedTimer > 0) {
         --dazedTimer;
         if (dazedTimer == 0) {
            animFrame = 0;
         }
      }

      if (bossHitTimer > 0) {
         --bossHitTimer;
      }

      if (blinkTick > 0) {
         --blinkTick;
      }

      if (enemyFreezeTimer > 0) {
         --enemyFreezeTimer;
      }

      if (burstStep < 20) {
         ++burstStep;
      }

      // Counts active slots with a type below 190, the player included, so a count of 1 means no
      // enemies remain.
      int liveCount = 0;

      // Slots run in index order, so the player in slot 0 moves before enemies test contact
      // against its new position.
      for (int idx = 0; idx < activeCount; ++idx) {
         if (entityMode[idx] != 0) {
            if (entityType[idx] < 190) {
               ++liveCount;
            }

            dispatch:
            switch (entityType[idx]) {
               // Player physics. The case mixes entityY[idx] with entityY[0], so it relies on the
               // type-0 entity living in slot 0.
               case 0:
                  // Once clearTimer passes 40, the player is frozen in place.
                  if (clearTimer > 40) {
                     break;
                  }

                  // Inside the banner rectangle and not hurt: while swinging, the player rises 14
                  // plus fallSpeed, less the jumpRiseTable entry during jumpPhase 1, and
                  // fallTicks restarts. Otherwise the player is pushed sideways, and the push is
                  // taken back if either side turns out blocked.
                  if (windLeft > 0 && entityY[0] > windTop && entityY[0] < windBottom && entityX[0] > windLeft && entityX[0] < windRight && !playerHurt) {
                     if (windLifts) {
                        if (jumpPhase == 1) {
                           entityY[0] -= 14 + fallSpeed - jumpRiseTable[jumpStep];
                        }
                        else {
                           entityY[0] -= 14 + fallSpeed;
                        }

                        fallTicks = 0;
                     }
                     else {
                        entityX[0] += windPush;
                        if (isBlockedLeft(0) || isBlockedRight(0)) {
                           entityX[0] -= windPush;
                        }
                     }
                  }

                  // jumpPhase 2 is falling and 0 is standing, while phase 1 always takes the
                  // landing branch. The player falls whenever it is not in phase 1 and
                  // handlePlayerWalls reports false.
                  if (jumpPhase != 1 && !handlePlayerWalls()) {
                     // A fall starting from standing snaps Y to the tile grid and begins at speed
                     // 2. Example: with tileHeight 8, a Y of 53 snaps to 48.
                     if (jumpPhase != 2) {
                        entityY[idx] -= entityY[idx] % tileHeight;
                        fallSpeed = 2;
                     }

                     // Speed grows by one after each move, so from a standing start the steps are
                     // 2, 3, 4, 5, 6 and then 14, or 34 pixels over the first six frames.
                     entityY[idx] += fallSpeed;
                     // At terminal speed a second 7-pixel step is tried, and it is undone if
                     // handlePlayerWalls then reports true; fallTicks still counts that frame.
                     if (fallSpeed == 7 && !handlePlayerWalls()) {
                        entityY[idx] += 7;
                        if (!playerHurt) {
                           ++fallTicks;
                        }

                        if (handlePlayerWalls()) {
                           entityY[idx] -= 7;
                        }
                     }

                     if (fallSpeed < 7) {
                        ++fallSpeed;
                     }

                     jumpPhase = 2;
                     // airDrift keeps its sign and size while falling, and the first blocked test
                     // zeroes it for the rest of the fall.
                     if (airDrift != 0) {
                        if (airDrift > 0) {
                           if (!isWallRight(0)) {
                              entityX[idx] += airDrift;
                           }
                           else {
                              airDrift = 0;
                           }
                        }
                        else if (!isWallLeft(0)) {
                           entityX[idx] += airDrift;
                        }
                        else {
                           airDrift = 0;
                        }
                     }
                  }
                  else {
                     // A long fall ends in a hard landing
                     if (fallTicks > 12) {
                        dazedTimer = 20;
                        animFrame = 7;
                     }

                     // Every frame in this branch clears hurtTimer, fallTicks and airDrift,
                     // including frames spent in phase 1.
                     hurtTimer = 0;
                     fallTicks = 0;
                     // Coming out of a fall or out of phase 1, Y snaps down to the tile grid.
                     if (jumpPhase != 0) {
                        entityY[idx] -= entityY[idx] % tileHeight;
                     }

                     // Phase 1 persists unless the player is hurt. A landing from terminal speed
                     // records the ghost and end points beside the player and restarts their
                     // counters.
                     if (jumpPhase != 1 || playerHurt) {
                        if (fallSpeed == 7 && jumpPhase != 0) {
                           puffRightX = entityX[0] + 2;
                           puffRightY = entityY[0] + 8;
                           puffLeftX = entityX[0] - 2;
                           puffLeftY = entityY[0] + 8;
                           puffLeftFrame = 0;
                           puffRightFrame = 0;
                        }

                        jumpPhase = 0;
                     }

                     airDrift = 0;
                  }

                  // A player still in phase 2 after this step, for whom isBlockedAtFeet reports
                  // true, is snapped to the grid as well.
                  if (jumpPhase == 2 && isBlockedAtFeet(idx)) {
                     entityY[idx] -= entityY[idx] % tileHeight;
                  }
                  break;
               // Every other type: contact with the player, attack hits and banner handling, then
               // one step of the state machine keyed by entityMode.
               default:
                  int dx = entityX[0] - entityX[idx];
                  int dy = entityY[0] - entityY[idx];
                  int distSq = dx * dx + dy * dy;
                  // Reach is compared against a squared distance: 225 is a 15-pixel radius, and
                  // 900, used for entityHp above 100, is a 30-pixel radius. Example: gaps of 10
                  // and 12 give 244, which touches a large entity but not a normal one.
                  int reach = 225;
                  if (entityHp[idx] > 100) {
                     reach = 900;
                  }

                  // Contact with the player
                  if (distSq < reach) {
                     // State 17 marks a coin already collected, so later contact adds nothing.
                     // Example: extraLifePoints 4900 plus a 250 coin gives 5150, which pays one life
                     // and leaves 150. Only 5000 is taken off per coin, so one coin grants at most
                     // one life.
                     if (entityType[idx] == 199) {
                        if (entityMode[idx] != 17) {
                           points += entityHp[idx];
                           extraLifePoints += entityHp[idx];
                           if (extraLifePoints > 5000) {
                              extraLifePoints -= 5000;
                              blinkTick = 12;
                              health++;
                           }

                           MenuUtil.playMusic(3);
                        }

                        // State 17 floats the collected coin upward until it leaves the window.
                        entityMode[idx] = 17;
                        entityTimer[idx] = 101;
                     }
                     else if (entityType[idx] == 200) {
                        removeEntity(idx);
                        MenuUtil.playMusic(3);
                        invincible = true;
                        invincibleTimer = 50;
                        bonusOnField = false;
                     }
                     else if (entityType[idx] == 201) {
                        removeEntity(idx);
                        MenuUtil.playMusic(3);
                        wideCharges = 6;
                        bonusOnField = false;
                     }
                     else if (entityType[idx] == 202) {
                        removeEntity(idx);
                        MenuUtil.playMusic(3);
                        projectileCharges = 6;
                        bonusOnField = false;
                     }
                     else if (entityType[idx] == 203) {
                        removeEntity(idx);
                        MenuUtil.playMusic(3);
                        health++;
                        bonusOnField = false;
                     }
                     else if (entityType[idx] == 204) {
                        removeEntity(idx);
                        MenuUtil.playMusic(3);
                        bonusOnField = false;
                        enemyFreezeTimer = 50;

                        for (int other = 0; other < activeCount; other++) {
                           if (entityMode[other] == 41 && entityType[other] != 176 && entityType[other] != 170 && entityType[other] != 171
                                   || (entityType[other] == 162 || entityType[other] == 163) && entityMode[other] == 35
                                   || entityType[other] == 193 || entityType[other] == 194 || entityType[other] == 195) {
                              removeEntity(other);
                           }

                           if (entityMode[other] != 0 && entityHp[other] < 100 && entityType[other] != 167
                                   && entityType[other] != 170 && entityType[other] != 171 && entityType[other] != 172 && entityType[other] != 173
                                   && entityType[other] != 168 && entityType[other] != 169 && entityType[other] != 176 && entityType[other] != 177
                                   && entityType[other] < 190 && entityMode[other] != 10) {
                              entityMode[other] = 8;
                              entityTimer[other] = 50;
                           }
                        }
                     }
                     else if (entityMode[idx] != 8 && entityMode[idx] != 9) {
                        if (!invincible && !playerHurt && entityMode[idx] != 10 && entityMode[idx] != 35 && entityMode[idx] != 40 && entityMode[idx] != 41
                                && entityMode[idx] != 12 && entityMode[idx] != 11 && entityMode[idx] != 59) {
                           // A hit knocks the player up 24 pixels into a terminal-speed fall and
                           // sets playerHurt, which keeps later contacts harmless while it stays true.
                           // The last life gets a different sound and a vibration of 1000 instead
                           // of 200.
                           jumpPhase = 2;
                           fallSpeed = 7;
                           playerHurt = true;
                           entityY[0] -= 24;
                           animFrame = 7;
                           lastKey = 0;
                           hurtTimer = 15;
                           health--;
                           if (health > 0) {
                              MenuUtil.playMusic(1);
                              midlet.startVibra(200);
                           }
                           else {
                              MenuUtil.playMusic(6);
                              midlet.startVibra(1000);
                           }
                        }
                     }
                     else if (entityHp[idx] < 1 || enemyFreezeTimer > 0) {
                        entityMode[idx] = 10;
                        carryingEnemy = true;
                     }
                  }

                  // Types 197 and up, which include coins and pickups, skip both the attack and
                  // the banner handling.
                  if (entityType[idx] < 197) {
                     hitCheck:
                     {
                        // Right and left attacks mirror each other. Each skips slot 0, protected
                        // states, types 190 and up, and anything outside the attack box. A hit
                        // then goes through large-target, multi-point and last-point handling, in
                        // that order.
                        if (attackDirection == facingRight) {
                           if (idx <= 0 || entityMode[idx] == 12 || entityMode[idx] == 11 || entityMode[idx] == 40 || entityMode[idx] == 35
                                   || entityMode[idx] == 39 || entityMode[idx] == 59 || entityMode[idx] == 41 || entityMode[idx] == 8
                                   || entityMode[idx] == 9 || entityType[idx] >= 190 || entityX[idx] <= lockX
                                   || entityY[idx] <= lockMinY || entityY[idx] >= lockMaxY) {
                              break hitCheck;
                           }

                           // A large target loses one point per hit and is stunned for 6 frames,
                           // though types 168 and 169 take no damage here. Reaching exactly 100
                           // defeats it: listed types enter state 47, every type 167 slot is
                           // removed, and spawnExplosion runs. Example: entityHp 102 needs two
                           // hits.
                           if (entityHp[idx] > 100) {
                              if (entityType[idx] != 168 && entityType[idx] != 169) {
                                 entityHp[idx]--;
                                 entityMode[idx] = 8;
                                 entityTimer[idx] = 6;
                              }

                              if (entityHp[idx] == 100) {
                                 if (entityType[idx] == 174 || entityType[idx] == 175 || entityType[idx] == 164 || entityType[idx] == 165 || entityType[idx] == 166) {
                                    entityMode[idx] = 47;
                                    entityTimer[idx] = 6;
                                 }

                                 for (int other = 0; other < activeCount; other++) {
                                    if (entityType[other] == 167) {
                                       removeEntity(other);
                                    }
                                 }

                                 spawnExplosion(idx);
                              }

                              break hitCheck;
                           }

                           // With more than one point left, bossLevel makes the hit a 2-frame stun
                           // that leaves types 172 and 173 unharmed. Otherwise the enemy enters
                           // state 59 with a timer equal to the X gap to the player over 32.
                           // Example: a gap of 70 gives 2, and a gap of -100 gives 3.
                           if (entityHp[idx] > 1) {
                              if (bossLevel) {
                                 if (entityType[idx] == 176) {
                                    bossHitTimer = 6;
                                 }

                                 if (entityType[idx] != 172 && entityType[idx] != 173) {
                                    entityHp[idx]--;
                                    entityMode[idx] = 8;
                                    entityTimer[idx] = 2;
                                 }

                                 break hitCheck;
                              }

                              entityHp[idx]--;
                              entityMode[idx] = 59;
                              entityTimer[idx] = (byte) Math.abs((entityX[0] - entityX[idx]) / 32);
                              break hitCheck;
                           }

                           // On the last point under bossLevel, type 176 drops to 0 and explodes,
                           // while types 167, 170 to 173 and 177 are left untouched.
                           if (bossLevel) {
                              if (entityType[idx] == 176) {
                                 entityHp[idx]--;
                                 bossHitTimer = 6;
                                 if (entityHp[idx] == 0) {
                                    entityMode[idx] = 47;
                                    entityTimer[idx] = 6;
                                    spawnExplosion(idx);
                                 }

                                 break hitCheck;
                              }

                              if (entityType[idx] == 167 || entityType[idx] == 170 || entityType[idx] == 171 || entityType[idx] == 172 || entityType[idx] == 177 || entityType[idx] == 173) {
                                 break hitCheck;
                              }
                           }

                           // Any other last-point hit stuns the enemy for 50 frames, and the
                           // struck enemy nearest the player in X becomes struckSlot for the
                           // knock-away after the loop.
                           if (entityHp[idx] > 0) {
                              entityHp[idx]--;
                           }

                           if (struckSlot == -1 || Math.abs(entityX[struckSlot] - entityX[0]) > Math.abs(entityX[idx] - entityX[0])) {
                              struckSlot = idx;
                           }

                           entityMode[idx] = 8;
                           entityTimer[idx] = 50;
                        }
                        else {
                           if (attackDirection != facingLeft || idx <= 0 || entityMode[idx] == 12 || entityMode[idx] == 11 || entityMode[idx] == 40
                                   || entityMode[idx] == 59 || entityMode[idx] == 35 || entityMode[idx] == 39 || entityMode[idx] == 41
                                   || entityMode[idx] == 8 || entityMode[idx] == 9 || entityType[idx] >= 190 || entityX[idx] >= lockX
                                   || entityY[idx] <= lockMinY || entityY[idx] >= lockMaxY) {
                              break hitCheck;
                           }

                           if (entityHp[idx] > 100) {
                              if (entityType[idx] != 168 && entityType[idx] != 169) {
                                 entityHp[idx]--;
                                 entityMode[idx] = 8;
                                 entityTimer[idx] = 6;
                              }

                              if (entityHp[idx] == 100) {
                                 if (entityType[idx] == 174 || entityType[idx] == 175 || entityType[idx] == 164 || entityType[idx] == 165 || entityType[idx] == 166) {
                                    entityMode[idx] = 47;
                                    entityTimer[idx] = 6;
                                 }

                                 for (int other = 0; other < activeCount; other++) {
                                    if (entityType[other] == 167) {
                                       removeEntity(other);
                                    }
                                 }

                                 spawnExplosion(idx);
                              }

                              break hitCheck;
                           }

                           if (entityHp[idx] > 1) {
                              if (bossLevel) {
                                 if (entityType[idx] == 176) {
                                    bossHitTimer = 6;
                                 }

                                 if (entityType[idx] != 172 && entityType[idx] != 173) {
                                    entityHp[idx]--;
                                    entityMode[idx] = 8;
                                    entityTimer[idx] = 2;
                                 }

                                 break hitCheck;
                              }

                              entityHp[idx]--;
                              entityMode[idx] = 59;
                              entityTimer[idx] = (byte) Math.abs((entityX[0] - entityX[idx]) / 32);
                              break hitCheck;
                           }

                           // Unlike the right-facing branch, a type 176 on its last point is
                           // handled here whether or not bossLevel is set.
                           if (entityType[idx] == 176) {
                              entityHp[idx]--;
                              bossHitTimer = 6;
                              if (entityHp[idx] == 0) {
                                 entityMode[idx] = 47;
                                 entityTimer[idx] = 6;
                                 spawnExplosion(idx);
                              }

                              break hitCheck;
                           }

                           if (bossLevel) {
                              if (entityType[idx] == 167 || entityType[idx] == 170 || entityType[idx] == 171 || entityType[idx] == 177 || entityType[idx] == 172 || entityType[idx] == 173) {
                                 break hitCheck;
                              }
                           }

                           if (entityHp[idx] > 0) {
                              entityHp[idx]--;
                           }

                           if (struckSlot == -1 || Math.abs(entityX[struckSlot] - entityX[0]) > Math.abs(entityX[idx] - entityX[0])) {
                              struckSlot = idx;
                           }

                           entityMode[idx] = 8;
                           entityTimer[idx] = 50;
                        }
                     }

                     // Entities in the banner rectangle rise 6 per frame while windLifts is set,
                     // drifting right 4 once above Y 50. Unsupported stunned ones become state 9,
                     // which loses an extra tick per frame and goes to state 2 once below 0;
                     // fallers in state 1 are set to 2.
                     if (windLeft > 0 && entityY[idx] > windTop && entityY[0] < windBottom && entityX[idx] > windLeft && entityX[idx] < windRight) {
                        if (windLifts) {
                           entityY[idx] -= 6;
                           if (entityY[idx] < 50) {
                              entityX[idx] += 4;
                           }

                           if (entityMode[idx] == 8 && !isBlockedAtFeet(idx)) {
                              entityMode[idx] = 9;
                           }
                           else if (entityMode[idx] == 9) {
                              entityTimer[idx]--;
                              if (entityTimer[idx] < 0) {
                                 entityMode[idx] = 2;
                              }
                           }

                           if (entityMode[idx] == 1) {
                              entityMode[idx] = 2;
                           }
                        }
                     }
                     else if (entityMode[idx] != 12 && entityMode[idx] != 11 && entityMode[idx] != 10 && entityMode[idx] != 1 && entityMode[idx] != 29 && entityMode[idx] != 30
                             && entityMode[idx] != 9 && entityMode[idx] != 7 && entityMode[idx] != 47 && entityMode[idx] != 27 && entityMode[idx] != 28 && entityMode[idx] != 44
                             && entityMode[idx] != 45 && entityMode[idx] != 20 && entityMode[idx] != 21 && entityMode[idx] != 39 && entityMode[idx] != 59 && entityMode[idx] != 48
                             && entityMode[idx] != 49 && entityMode[idx] != 50 && entityMode[idx] != 51 && entityMode[idx] != 52 && entityMode[idx] != 53 && entityMode[idx] != 33
                             && entityMode[idx] != 34 && entityMode[idx] != 32 && entityMode[idx] != 38 && entityMode[idx] != 37 && entityMode[idx] != 35 && entityMode[idx] != 31
                             && entityMode[idx] != 36 && entityMode[idx] != 2 && entityMode[idx] != 22 && entityMode[idx] != 23 && entityMode[idx] != 58 && entityMode[idx] != 25
                             && entityMode[idx] != 24 && entityMode[idx] != 26 && !isBlockedAtFeet(idx)) {
                        if (entityMode[idx] == 8) {
                           entityMode[idx] = 9;
                        }
                        else {
                           entityMode[idx] = 1;
                        }
                     }
                  }

                  // Walking speed by type: 5 by default, 7 for types 134, 135, 152 and 153, 4 for
                  // 138 and 139, 2 for 162, 163 and 168 to 173, and 1 for 166.
                  int speed = 5;
                  if (entityType[idx] == 152
                          || entityType[idx] == 153
                          || entityType[idx] == 134
                          || entityType[idx] == 135) {
                     speed = 7;
                  }

                  if (entityType[idx] == 138 || entityType[idx] == 139) {
                     speed = 4;
                  }

                  if (entityType[idx] == 162
                          || entityType[idx] == 163
                          || entityType[idx] == 168
                          || entityType[idx] == 169
                          || entityType[idx] == 170
                          || entityType[idx] == 171
                          || entityType[idx] == 172
                          || entityType[idx] == 173) {
                     speed = 2;
                  }

                  if (entityType[idx] == 166) {
                     speed = 1;
                  }

                  // States that end in break dispatch are finished for the frame. States 3 and 42
                  // use a plain break, which leaves only this switch and runs the shared walk-left
                  // step below. State 43 falls into 4, 47 into 7, 37 into 31 and 38 into 32.
                  switch (entityMode[idx]) {
                     case 1:
                     case 9:
                        // States 1 and 9 fall 8 pixels per frame. On landing, a stunned faller
                        // with time left returns to state 8 and type 167 is removed; the rest go
                        // to state 2 and call setStartHp when entityHp[0] is 0 or less. Y is
                        // then snapped.
                        entityY[idx] += 8;
                        if (isBlockedAtFeet(idx)) {
                           if (entityMode[idx] == 9 && entityTimer[idx] > 0) {
                              entityMode[idx] = 8;
                           }
                           else if (entityType[idx] != 167) {
                              entityMode[idx] = 2;
                              if (entityHp[0] <= 0) {
                                 setStartHp(entityType[idx], idx);
                              }
                           }
                           else {
                              removeEntity(idx);
                           }

                           entityY[idx] -= entityY[idx] % tileHeight;
                        }
                        break dispatch;
                     case 2:
                        // State 2 hands the slot to SpriteRenderer.updateState.
                        SpriteRenderer.updateState(idx);
                        break dispatch;
                     case 3:
                        break;
                     // State 43 may switch to state 18 but still falls through, so it walks right
                     // this frame.
                     case 43:
                        if (entityMode[idx] != 18 && entityX[idx] < entityX[0] + 4 && entityX[idx] > entityX[0] - 16) {
                           entityMode[idx] = 18;
                           entityTimer[idx] = 10;
                        }
                     case 4:
                        // At a wall the entity tries 8 up and 8 ahead, stays stepped up if
                        // isBlockedAtMiddle reports false there, and otherwise undoes all of it and
                        // goes to state 2. With no support it probes 8 down and 8 ahead; if that
                        // also fails, the walk is undone into state 2. Y is restored either way,
                        // so a successful probe only keeps the extra 8 in X.
                        entityX[idx] += speed;
                        if (isBlockedRight(idx)) {
                           entityY[idx] -= 8;
                           entityX[idx] += 8;
                           if (isBlockedAtMiddle(idx)) {
                              entityX[idx] -= speed;
                              entityY[idx] += 8;
                              entityX[idx] -= 8;
                              entityMode[idx] = 2;
                           }
                           break dispatch;
                        }

                        if (!isBlockedAtFeet(idx)) {
                           entityY[idx] += 8;
                           entityX[idx] += 8;
                           if (!isBlockedAtFeet(idx)) {
                              entityX[idx] -= 8;
                              entityX[idx] -= speed;
                              entityMode[idx] = 2;
                           }

                           entityY[idx] -= 8;
                        }

                        // An expired timer undoes this frame's walk and returns the entity to
                        // state 2.
                        if (entityTimer[idx] < 0) {
                           entityX[idx] -= speed;
                           entityMode[idx] = 2;
                        }
                        break dispatch;
                     case 5:
                        // State 5 walks right and follows slopes. Without support it probes 8 down
                        // and ahead, then 8 up and ahead, undoing each probe that finds nothing. A
                        // wall or an expired timer undoes the step and returns it to state 2.
                        entityX[idx] += speed;
                        if (!isBlockedAtFeet(idx)) {
                           entityY[idx] += 8;
                           entityX[idx] += 8;
                           if (!isBlockedAtFeet(idx)) {
                              entityX[idx] -= 8;
                              entityY[idx] -= 8;
                           }
                        }

                        if (!isBlockedAtFeet(idx)) {
                           entityY[idx] -= 8;
                           entityX[idx] += 8;
                           if (!isBlockedAtFeet(idx)) {
                              entityX[idx] -= 8;
                              entityY[idx] += 8;
                           }
                        }

                        if (isBlockedRight(idx) || entityTimer[idx] < 0) {
                           entityX[idx] -= speed;
                           entityMode[idx] = 2;
                        }
                        break dispatch;
                     case 6:
                        // Mirror of state 5, moving left.
                        entityX[idx] -= speed;
                        if (!isBlockedAtFeet(idx)) {
                           entityY[idx] += 8;
                           entityX[idx] -= 8;
                           if (!isBlockedAtFeet(idx)) {
                              entityX[idx] += 8;
                              entityY[idx] -= 8;
                           }
                        }

                        if (!isBlockedAtFeet(idx)) {
                           entityY[idx] -= 8;
                           entityX[idx] -= 8;
                           if (!isBlockedAtFeet(idx)) {
                              entityX[idx] += 8;
                              entityY[idx] += 8;
                           }
                        }

                        if (isBlockedLeft(idx) || entityTimer[idx] < 0) {
                           entityX[idx] += speed;
                           entityMode[idx] = 2;
                        }
                        break dispatch;
                     case 47:
                        // State 47 ends in state 39 when its timer expires; otherwise it rises the
                        // way state 7 does.
                        if (entityTimer[idx] < 0) {
                           entityMode[idx] = 39;
                           break dispatch;
                        }
                     case 7:
                        // Each frame the entity rises by twice the timer, and a timer of 3 is cut
                        // to 1. Example starting at 6: it rises 12, 10, 8, 6 and then 0, and falls
                        // in state 1 on the sixth frame, 36 pixels up in all.
                        if (entityTimer[idx] < 0) {
                           entityMode[idx] = 1;
                        }
                        else {
                           entityY[idx] -= 2 * entityTimer[idx];
                           if (entityTimer[idx] == 3) {
                              entityTimer[idx] = 1;
                           }
                        }
                        break dispatch;
                     case 8:
                     case 18:
                     case 40:
                     case 41:
                     case 54:
                     case 55:
                     case 58:
                        // Timed states end when the timer drops below 0. In levels up to 50, state
                        // 41 unless type 176, and types 167 and 177, are removed at that point.
                        // The rest go to state 2 and call setStartHp if they have no hit points
                        // left.
                        if (entityTimer[idx] < 0) {
                           if ((entityMode[idx] == 41 && entityType[idx] != 176 || entityType[idx] == 167
                                   || entityMode[idx] == 167 || entityType[idx] == 177) && levelNumber <= 50) {
                              removeEntity(idx);
                           }
                           else {
                              entityMode[idx] = 2;
                              if (entityHp[idx] <= 0) {
                                 setStartHp(entityType[idx], idx);
                              }
                           }
                        }
                        break dispatch;
                     case 10:
                        // Carried in front of the player
                        if (playerFacing == facingLeft) {
                           entityX[idx] = entityX[0] + 5;
                        }
                        else {
                           entityX[idx] = entityX[0] - 5;
                        }

                        entityY[idx] = entityY[0] - 5;
                        if (entityTimer[idx] < 0) {
                           if (entityType[idx] != 167) {
                              entityMode[idx] = 2;
                              // On release, Y is raised 8 at a time while isBlockedAtMiddle reports
                              // true, stopping at 8 or less. Example: blocked at 30 and 22 but
                              // free at 14 ends at 14.
                              while (isBlockedAtMiddle(idx) && entityY[idx] > 8) {
                                 entityY[idx] -= 8;
                              }

                              if (entityHp[idx] <= 0) {
                                 setStartHp(entityType[idx], idx);
                              }
                           }
                           else {
                              removeEntity(idx);
                           }
                        }
                        break dispatch;
                     case 11:
                        // State 11 moves 32 per frame until past the window's right edge minus 15.
                        // There it clears the attack and the struckSlot choice for the rest of
                        // the frame. An enemy with more than one point is clamped to the edge,
                        // loses a point and goes to state 2, or to state 8 during enemyFreezeTimer. Type
                        // 205 is removed, and anything else becomes a coin.
                        if (entityX[idx] > -cameraOffsetX + 132 - 15) {
                           attackDirection = 0;
                           struckSlot = -1;
                           if (entityHp[idx] > 1) {
                              entityX[idx] = -cameraOffsetX + 132 - 15;
                              entityHp[idx]--;
                              if (enemyFreezeTimer == 0) {
                                 entityMode[idx] = 2;
                              }
                              else {
                                 entityMode[idx] = 8;
                              }
                           }
                           else if (entityType[idx] == 205) {
                              removeEntity(idx);
                           }
                           else {
                              if (entityType[idx] != 138
                                      && entityType[idx] != 139
                                      && entityType[idx] != 145
                                      && entityType[idx] != 144
                                      && entityType[idx] != 151
                                      && entityType[idx] != 150
                                      && entityType[idx] != 157
                                      && entityType[idx] != 156
                                      && entityType[idx] != 163
                                      && entityType[idx] != 162) {
                                 // Coin value is 100 plus 50 times randomInt(4), or 1000 for the
                                 // listed types, and collecting the coin adds it to coins.
                                 // Example: a roll of 2 makes a 200 coin.
                                 entityHp[idx] = 100 + randomInt(4) * 50;
                              }
                              else {
                                 entityHp[idx] = 1000;
                              }

                              entityX[idx] = -cameraOffsetX + 132;
                              entityType[idx] = 199;
                              entityHalfHeight[idx] = 8;
                              entityMode[idx] = 13;
                              // The bounce timer is 55 plus randomInt(5); the coin keeps bouncing
                              // until the timer drops below 50.
                              entityTimer[idx] = (byte) (randomInt(5) + 55);
                           }
                        }
                        else {
                           entityX[idx] += 32;
                        }
                        break dispatch;
                     case 12:
                        // Mirror of state 11 at the left edge, ending as a coin in state 14.
                        if (entityX[idx] < -cameraOffsetX + 15) {
                           attackDirection = 0;
                           struckSlot = -1;
                           if (entityHp[idx] > 1) {
                              entityX[idx] = -cameraOffsetX + 15;
                              entityHp[idx]--;
                              if (enemyFreezeTimer == 0) {
                                 entityMode[idx] = 2;
                              }
                              else {
                                 entityMode[idx] = 8;
                              }
                           }
                           else if (entityType[idx] == 205) {
                              removeEntity(idx);
                           }
                           else {
                              if (entityType[idx] != 138
                                      && entityType[idx] != 139
                                      && entityType[idx] != 145
                                      && entityType[idx] != 144
                                      && entityType[idx] != 151
                                      && entityType[idx] != 150
                                      && entityType[idx] != 157
                                      && entityType[idx] != 156
                                      && entityType[idx] != 163
                                      && entityType[idx] != 162) {
                                 entityHp[idx] = 100 + randomInt(4) * 50;
                              }
                              else {
                                 entityHp[idx] = 1000;
                              }

                              entityX[idx] = -cameraOffsetX + 15;
                              entityType[idx] = 199;
                              entityHalfHeight[idx] = 8;
                              entityMode[idx] = 14;
                              entityTimer[idx] = (byte) (randomInt(5) + 55);
                           }
                        }
                        else {
                           entityX[idx] -= 32;
                        }
                        break dispatch;
                     case 13:
                        // States 13 to 16 bounce a coin 16 pixels diagonally inside the window
                        // with 16-pixel margins: 13 up-left, 14 up-right, 15 down-right and 16
                        // down-left, each edge switching to another of them. Below a timer of 50
                        // the coin drops in state 1, but an edge hit in the same frame overrides
                        // that. Example: a timer of 57 bounces until it reaches 49.
                        if (entityTimer[idx] < 50) {
                           entityMode[idx] = 1;
                        }

                        entityX[idx] -= 16;
                        entityY[idx] -= 16;
                        if (entityX[idx] < -cameraOffsetX + 16) {
                           entityMode[idx] = 14;
                        }

                        if (entityY[idx] < -cameraOffsetY + 16) {
                           entityMode[idx] = 16;
                        }
                        break dispatch;
                     case 14:
                        if (entityTimer[idx] < 50) {
                           entityMode[idx] = 1;
                        }

                        entityX[idx] += 16;
                        entityY[idx] -= 16;
                        if (entityX[idx] > -cameraOffsetX + 132 - 16) {
                           entityMode[idx] = 13;
                        }

                        if (entityY[idx] < -cameraOffsetY + 16) {
                           entityMode[idx] = 15;
                        }
                        break dispatch;
                     case 15:
                        if (entityTimer[idx] < 50) {
                           entityMode[idx] = 1;
                        }

                        entityX[idx] += 16;
                        entityY[idx] += 16;
                        if (entityX[idx] > -cameraOffsetX + 132 - 16) {
                           entityMode[idx] = 16;
                        }

                        if (entityY[idx] > -cameraOffsetY + 176 - 16) {
                           entityMode[idx] = 14;
                        }
                        break dispatch;
                     case 16:
                        if (entityTimer[idx] < 50) {
                           entityMode[idx] = 1;
                        }

                        entityX[idx] -= 16;
                        entityY[idx] += 16;
                        if (entityX[idx] < -cameraOffsetX + 16) {
                           entityMode[idx] = 14;
                        }

                        if (entityY[idx] > -cameraOffsetY + 176 - 16) {
                           entityMode[idx] = 13;
                        }
                        break dispatch;
                     case 17:
                        // Collected coins rise 8 per frame and free the slot once they are above
                        // the window.
                        entityY[idx] -= 8;
                        if (entityY[idx] < -cameraOffsetY) {
                           removeEntity(idx);
                        }
                        break dispatch;
                     case 19: {
                        int shotX;
                        int shotY;
                        int shotType;
                        // Shooters of type 130 and 131 fire type 196 two pixels lower; all others
                        // fire 192. Shooter types 130 and 144 send the shot left in state 20 and
                        // all others send it right in state 21. The shooter then waits in state 18
                        // for 5 plus randomInt(5) frames, even when no slot was free.
                        if (entityType[idx] != 130 && entityType[idx] != 131) {
                           shotX = entityX[idx];
                           shotY = entityY[idx];
                           shotType = 192;
                        }
                        else {
                           shotX = entityX[idx];
                           shotY = entityY[idx] + 2;
                           shotType = 196;
                        }

                        byte shot = spawnSpriteAt(shotX, shotY, shotType, 15, 7);
                        if (shot != -1) {
                           if (entityType[idx] != 130 && entityType[idx] != 144) {
                              entityMode[shot] = 21;
                           }
                           else {
                              entityMode[shot] = 20;
                           }
                        }

                        entityMode[idx] = 18;
                        entityTimer[idx] = (byte) (5 + randomInt(5));
                        break dispatch;
                     }
                     case 20:
                        // Shots travel 8 per frame and are removed once they leave the window.
                        if (entityX[idx] > -cameraOffsetX) {
                           entityX[idx] -= 8;
                        }
                        else {
                           removeEntity(idx);
                        }
                        break dispatch;
                     case 21:
                        if (entityX[idx] < 132 - cameraOffsetX) {
                           entityX[idx] += 8;
                        }
                        else {
                           removeEntity(idx);
                        }
                        break dispatch;
                     case 22:
                        // States 22 to 25 fly 8 pixels diagonally inside the map with 15-pixel
                        // margins. A bounce off the left or right edge also moves entityType up or
                        // down by one. When the timer expires the flyer switches to dropping in
                        // state 26, but it still moves this frame.
                        if (entityTimer[idx] < 0) {
                           entityMode[idx] = 26;
                        }

                        entityX[idx] -= 8;
                        entityY[idx] -= 8;
                        if (entityX[idx] < 15) {
                           entityMode[idx] = 23;
                           entityType[idx]++;
                        }
                        else if (entityY[idx] < 15) {
                           entityMode[idx] = 24;
                        }
                        break dispatch;
                     case 23:
                        if (entityTimer[idx] < 0) {
                           entityMode[idx] = 26;
                        }

                        entityX[idx] += 8;
                        entityY[idx] -= 8;
                        if (entityX[idx] > mapPixelWidth - 15) {
                           entityMode[idx] = 22;
                           entityType[idx]--;
                        }
                        else if (entityY[idx] < 15) {
                           entityMode[idx] = 25;
                        }
                        break dispatch;
                     case 24:
                        if (entityTimer[idx] < 0) {
                           entityMode[idx] = 26;
                        }

                        entityX[idx] -= 8;
                        entityY[idx] += 8;
                        if (entityX[idx] < 15) {
                           entityMode[idx] = 25;
                           entityType[idx]++;
                        }
                        else if (entityY[idx] > mapPixelHeight - 15) {
                           entityMode[idx] = 22;
                        }
                        break dispatch;
                     case 25:
                        if (entityTimer[idx] < 0) {
                           entityMode[idx] = 26;
                        }

                        entityX[idx] += 8;
                        entityY[idx] += 8;
                        if (entityX[idx] > mapPixelWidth - 15) {
                           entityMode[idx] = 24;
                           entityType[idx]--;
                        }
                        else if (entityY[idx] > mapPixelHeight - 15) {
                           entityMode[idx] = 23;
                        }
                        break dispatch;
                     case 26:
                        // The entity drops 8 per frame. On landing the step is undone, Y is
                        // snapped, and it waits in state 18 for 20 plus randomInt(20) frames.
                        entityY[idx] += 8;
                        if (isBlockedAtFeet(idx)) {
                           entityY[idx] -= 8;
                           entityMode[idx] = 18;
                           entityTimer[idx] = (byte) (randomInt(20) + 20);
                           entityY[idx] -= entityY[idx] % tileHeight;
                        }
                        break dispatch;
                     case 27:
                        // States 27 and 28 hop 5 pixels sideways under the same rising rule as
                        // state 7. The sideways step is undone when isWallLeft or isWallRight
                        // reports true, and an expired timer moves them to the falling states 29
                        // and 30.
                        if (entityTimer[idx] < 0) {
                           entityMode[idx] = 29;
                        }
                        else {
                           entityX[idx] -= 5;
                           if (isWallLeft(idx) || entityTimer[idx] < 0) {
                              entityX[idx] += 5;
                           }

                           entityY[idx] -= 2 * entityTimer[idx];
                           if (entityTimer[idx] == 3) {
                              entityTimer[idx] = 1;
                           }
                        }
                        break dispatch;
                     case 28:
                        if (entityTimer[idx] < 0) {
                           entityMode[idx] = 30;
                        }
                        else {
                           entityX[idx] += 5;
                           if (isWallRight(idx) || entityTimer[idx] < 0) {
                              entityX[idx] -= 5;
                           }

                           entityY[idx] -= 2 * entityTimer[idx];
                           if (entityTimer[idx] == 3) {
                              entityTimer[idx] = 1;
                           }
                        }
                        break dispatch;
                     case 29:
                        // The entity falls 8 per frame while drifting 5 sideways, and on landing
                        // it goes to state 2 and snaps to the grid.
                        entityX[idx] -= 5;
                        if (isWallLeft(idx)) {
                           entityX[idx] += 5;
                        }

                        entityY[idx] += 8;
                        if (isBlockedAtFeet(idx)) {
                           if (entityMode[idx] == 9) {
                              entityMode[idx] = 8;
                           }
                           else {
                              entityMode[idx] = 2;
                           }

                           entityY[idx] -= entityY[idx] % tileHeight;
                        }
                        break dispatch;
                     case 30:
                        entityX[idx] += 5;
                        if (isWallRight(idx)) {
                           entityX[idx] -= 5;
                        }

                        entityY[idx] += 8;
                        if (isBlockedAtFeet(idx)) {
                           if (entityMode[idx] == 9) {
                              entityMode[idx] = 8;
                           }
                           else {
                              entityMode[idx] = 2;
                           }

                           entityY[idx] -= entityY[idx] % tileHeight;
                        }
                        break dispatch;
                     case 37: {
                        // Drops a bomb when passing over the player
                        byte bomb;
                        // Within 4 pixels of the player's X, a bomb of type 191 is dropped in
                        // falling state 39 whenever randomInt(6) returns 0; the flyer then
                        // continues into state 31.
                        if (entityX[idx] < entityX[0] + 4 && entityX[idx] > entityX[0] - 4 && randomInt(6) == 0
                                && (bomb = spawnSpriteAt(entityX[idx], entityY[idx] + 8, 191, 14, 5)) != -1) {
                           entityMode[bomb] = 39;
                        }
                     }
                     case 31: {
                        // The flyer moves right 4, or 8 above level 50. The map's right edge stops
                        // it only when sceneStep is 0, while an expired timer always does. On
                        // stopping, type 167 gets an 80-frame timer, and a blocked right side
                        // takes back one step.
                        int step = 4;
                        if (levelNumber > 50) {
                           step = 8;
                        }

                        if (entityX[idx] > mapPixelWidth - 15 && sceneStep == 0 || entityTimer[idx] < 0) {
                           entityMode[idx] = 2;
                           if (entityType[idx] == 167) {
                              entityTimer[idx] = 80;
                           }

                           if (isBlockedRight(idx)) {
                              entityX[idx] -= step;
                           }
                        }
                        else {
                           entityX[idx] += step;
                        }
                        break dispatch;
                     }
                     case 38: {
                        byte bomb;
                        if (entityX[idx] < entityX[0] + 4 && entityX[idx] > entityX[0] - 4 && randomInt(6) == 0
                                && (bomb = spawnSpriteAt(entityX[idx], entityY[idx] + 8, 191, 14, 5)) != -1) {
                           entityMode[bomb] = 39;
                        }
                     }
                     // Mirror of state 31 moving left, except that it stops at X 15 regardless of
                     // sceneStep.
                     case 32: {
                        int step = 4;
                        if (levelNumber > 50) {
                           step = 8;
                        }

                        if (entityX[idx] >= 15 && entityTimer[idx] >= 0) {
                           entityX[idx] -= step;
                        }
                        else {
                           entityMode[idx] = 2;
                           if (entityType[idx] == 167) {
                              entityTimer[idx] = 80;
                           }

                           if (isBlockedLeft(idx)) {
                              entityX[idx] += step;
                           }
                        }
                        break dispatch;
                     }
                     case 33:
                        // States 33 and 34 move 4 up or down until they are within 15 of the map's
                        // top or bottom edge or the timer expires, then go to state 2.
                        if (entityY[idx] >= 15 && entityTimer[idx] >= 0) {
                           entityY[idx] -= 4;
                        }
                        else {
                           entityMode[idx] = 2;
                        }
                        break dispatch;
                     case 34:
                        if (entityY[idx] <= mapPixelHeight - 15 && entityTimer[idx] >= 0) {
                           entityY[idx] += 4;
                        }
                        else {
                           entityMode[idx] = 2;
                        }
                        break dispatch;
                     case 35:
                        // State 35 only waits for its timer and then frees the slot.
                        if (entityTimer[idx] < 0) {
                           removeEntity(idx);
                        }
                        break dispatch;
                     case 36:
                        // Chases the player
                        if (playerHurt) {
                           entityMode[idx] = 2;
                        }

                        if (entityX[idx] > entityX[0] + 6) {
                           entityType[idx] = 148;
                           entityX[idx] -= 6;
                        }
                        else if (entityX[idx] < entityX[0] - 6) {
                           entityType[idx] = 149;
                           entityX[idx] += 6;
                        }

                        if (entityY[idx] > entityY[0]) {
                           entityY[idx] -= 6;
                        }
                        else {
                           entityY[idx] += 6;
                        }
                        break dispatch;
                     case 39:
                        // The entity falls 8 per frame until 30 pixels below the window's bottom,
                        // then frees the slot.
                        if (entityY[idx] < 176 - cameraOffsetY + 30) {
                           entityY[idx] += 8;
                        }
                        else {
                           removeEntity(idx);
                        }
                        break dispatch;
                     case 42:
                        // State 42 switches to state 18 for 10 frames when the player is in its
                        // trigger range, and then takes the shared walk-left step either way.
                        if (entityMode[idx] != 18 && entityX[idx] < entityX[0] + 16 && entityX[idx] > entityX[0] - 4) {
                           entityMode[idx] = 18;
                           entityTimer[idx] = 10;
                        }
                        break;
                     case 44:
                        // The entity dashes 16 per frame while the timer is positive, then goes to
                        // state 2.
                        if (entityTimer[idx] > 0) {
                           entityX[idx] -= 16;
                        }
                        else {
                           entityMode[idx] = 2;
                        }
                        break dispatch;
                     case 45:
                        if (entityTimer[idx] > 0) {
                           entityX[idx] += 16;
                        }
                        else {
                           entityMode[idx] = 2;
                        }
                        break dispatch;
                     case 46: {
                        // Spawners choose type 128 or 134. Type 164 places it 25 pixels left,
                        // moving left in state 32; the others place it 25 pixels right, moving
                        // right in state 31, each with a 3-frame timer. The spawner then waits 6
                        // frames in state 18, or goes straight to state 2 when no slot is free.
                        int spawnType = randomInt(2) == 0 ? 128 : 134;
                        if (entityType[idx] == 164) {
                           byte spawned = spawnSpriteAt(entityX[idx] - 25, entityY[idx], spawnType, 16, 16);
                           if (spawned != -1) {
                              updateSpriteSize(spawned);
                              entityMode[spawned] = 32;
                              entityTimer[spawned] = 3;
                              entityTimer[idx] = 6;
                              entityMode[idx] = 18;
                              break dispatch;
                           }
                        }
                        else {
                           byte spawned = spawnSpriteAt(entityX[idx] + 25, entityY[idx], spawnType, 16, 16);
                           if (spawned != -1) {
                              updateSpriteSize(spawned);
                              entityMode[spawned] = 31;
                              entityTimer[spawned] = 3;
                              entityTimer[idx] = 6;
                              entityMode[idx] = 18;
                              break dispatch;
                           }
                        }

                        entityMode[idx] = 2;
                        break dispatch;
                     }
                     case 56: {
                        // An expired timer starts a 6-frame wait in state 18. A spawn happens only
                        // on a frame when the timer reads exactly 2: type 152 or 154, placed 29
                        // pixels to the side set by type 174 and 8 higher, falling in state 1.
                        if (entityTimer[idx] < 0) {
                           entityTimer[idx] = 6;
                           entityMode[idx] = 18;
                        }

                        if (entityTimer[idx] != 2) {
                           break dispatch;
                        }

                        int spawnType = randomInt(2) == 0 ? 152 : 154;
                        if (entityType[idx] == 174) {
                           byte spawned = spawnSpriteAt(entityX[idx] - 29, entityY[idx] - 8, spawnType, 14, 16);
                           if (spawned != -1) {
                              updateSpriteSize(spawned);
                              entityMode[spawned] = 1;
                              entityTimer[spawned] = 3;
                           }
                        }
                        else {
                           byte spawned = spawnSpriteAt(entityX[idx] + 29, entityY[idx] - 8, spawnType, 14, 16);
                           if (spawned != -1) {
                              updateSpriteSize(spawned);
                              entityMode[spawned] = 1;
                              entityTimer[spawned] = 3;
                           }
                        }
                        break dispatch;
                     }
                     case 57:
                        // When the timer expires, the teleporter records its spot, restarts
                        // cooldown, moves to the player's X and falls from the far end. Example: Y
                        // 60 moves to mapPixelHeight - 24, and Y 120 moves to 40.
                        if (entityTimer[idx] < 0) {
                           burstStep = 5;
                           burstX = entityX[idx];
                           burstY = entityY[idx] + 8;
                           entityX[idx] = entityX[0];
                           if (entityY[idx] < 88) {
                              entityY[idx] = mapPixelHeight - 24;
                           }
                           else {
                              entityY[idx] = 40;
                           }

                           entityMode[idx] = 1;
                        }
                        break dispatch;
                     case 59:
                        // End of a knock-away: entities with entityHp of 100 or more, which the
                        // post-loop conversion always gives, become coins bouncing in state 13;
                        // others end stunned for 2 frames.
                        if (entityTimer[idx] < 1) {
                           if (entityHp[idx] >= 100) {
                              entityHalfHeight[idx] = 8;
                              entityType[idx] = 199;
                              entityMode[idx] = 13;
                              entityTimer[idx] = (byte) (randomInt(5) + 55);
                           }
                           else {
                              entityMode[idx] = 8;
                              entityTimer[idx] = 2;
                           }
                        }
                        break dispatch;
                     // Unlisted states do nothing this frame.
                     default:
                        break dispatch;
                  }

                  // Walking left
                  entityX[idx] -= speed;
                  // Mirror of state 4: a wall triggers a step-up probe, missing support triggers a
                  // step-down probe, and failures or an expired timer undo the step into state 2.
                  // The plain breaks here leave the type switch.
                  if (isBlockedLeft(idx)) {
                     entityY[idx] -= 8;
                     entityX[idx] -= 8;
                     if (isBlockedAtMiddle(idx)) {
                        entityX[idx] += speed;
                        entityY[idx] += 8;
                        entityX[idx] += 8;
                        entityMode[idx] = 2;
                     }
                     break;
                  }

                  if (!isBlockedAtFeet(idx)) {
                     entityY[idx] += 8;
                     entityX[idx] -= 8;
                     if (!isBlockedAtFeet(idx)) {
                        entityX[idx] += 8;
                        entityX[idx] += speed;
                        entityMode[idx] = 2;
                     }

                     entityY[idx] -= 8;
                  }

                  if (entityTimer[idx] < 0) {
                     entityX[idx] += speed;
                     entityMode[idx] = 2;
                  }
                  break;
            }
         }

         // activeCount is a byte, so idx is always below 199 here, and every slot's timer, active
         // or not, is decremented every frame.
         if (idx < 199) {
            entityTimer[idx]--;
         }
      }

      if (health < 1) {
         // A soulY of -1 means the marker has not started. Once set, it rises 4 per frame, and
         // frameClock starts at 16.
         if (soulY == -1) {
            soulY = entityY[0] - 10;
            frameClock = 16;
         }
         else {
            soulY -= 4;
         }
      }

      // Attacks apply to this frame's slot pass only.
      attackDirection = 0;

      // The nearest struck enemy is knocked away. Its entityHp becomes a coin value of 100 plus
      // 50 times randomInt(4), or 1000 for the listed types, so state 59 later turns it into a
      // coin. Its timer is the X gap to the player over 32.
      if (struckSlot != -1) {
         if (entityType[struckSlot] != 138
                 && entityType[struckSlot] != 139
                 && entityType[struckSlot] != 145
                 && entityType[struckSlot] != 144
                 && entityType[struckSlot] != 151
                 && entityType[struckSlot] != 150
                 && entityType[struckSlot] != 157
                 && entityType[struckSlot] != 156
                 && entityType[struckSlot] != 163
                 && entityType[struckSlot] != 162) {
            entityHp[struckSlot] = 100 + randomInt(4) * 50;
         }
         else {
            entityHp[struckSlot] = 1000;
         }

         entityHalfHeight[struckSlot] = 8;
         entityMode[struckSlot] = 59;
         entityTimer[struckSlot] = (byte) Math.abs((entityX[0] - entityX[struckSlot]) / 32);
         struckSlot = -1;
      }

      // Only the player is left
      if (liveCount == 1) {
         // In a bonus round the frame ends here after raising waveSize, up to 12, and calling
         // spawnWave, so clearTimer never advances. Otherwise it counts one per frame toward
         // its thresholds at 40 and 65.
         if (bonusMode) {
            if (waveSize < 12) {
               waveSize++;
            }

            spawnWave(true, false);
            return;
         }

         clearTimer++;
      }
   }

    /*
     * Draws the level's entities on a MIDP Canvas and checks them against a tile collision grid,
     * keeping every entity in static parallel arrays that share one slot index for position, type,
     * state and timer. drawEntities walks the slots and calls drawEntity, which hands most types to
     * SpriteRenderer and draws the player in slot 0 itself, with its overlays. frameClock is read as a
     * shared frame counter that drives blinking, sparkle rotation and trail bobbing. The collision
     * helpers turn pixel positions into collisionMap cells by dividing by the tile size. Spawning goes
     * through spawnSpriteAt, which returns -1 when no slot is free.
     */

    /**
     * Places seven sparkle images around (px, py - 12), spaced 4 steps apart in a 28-entry offset
     * table that moves 2 steps per frame; with frameClock 3 and i 2 the index is (8 + 6) % 28 =
     * 14. Images rotate through 14 to 16, and anchor 3 centres each one. frameClock must not be
     * negative, or the index goes below zero.
     */
    private static void drawSparkle(Graphics g, int px, int py) {
        for (int i = 0; i < 7; i++) {
            int step = ((i << 2) + (frameClock << 1)) % 28;
            g.drawImage(images[i % 3 + 14], px + sparkleX[step], py - 12 + sparkleY[step], 3);
        }
    }    

    /**
     * Spawns waveSize sprites at a random x at least 30 pixels from the left edge, taking their
     * types from waveTypes row levelNumber % 5. Item 0 always uses column 2; with alternate the rest
     * alternate columns 1 and 0 (k = 1 gives 1, k = 2 gives 0); otherwise the column is picked at
     * random. A spawn result of -1 means no free slot, so resize only resizes sprites that were
     * actually placed.
     */
    private static void spawnWave(boolean resize, boolean alternate) {
        int[] types = waveTypes[levelNumber % 5];
        for (int k = 0; k < waveSize; k++) {
            int type = 0;
            if (k == 0) {
                type = types[2];
            } 
            else if (alternate) {
                type = types[k % 2];
            } 
            else {
                type = types[randomInt(2)];
            }
            byte slot = spawnSpriteAt(randomInt(mapPixelWidth - 90) + 30, 1, type, 0, 0);
            if (resize && slot != -1) {
                updateSpriteSize(slot);
            }
        }

    }

    // Loads the images for the three types of the current wave row, then restores the entity types.
    private void loadWaveImages() {
        // loadEnemyImages is shown exactly three slots whose types come from the current row; both
        // activeCount and entityType have to be put back afterwards, or live entities would keep
        // the three temporary types.
        byte savedCount = activeCount;
        int[] savedTypes = new int[entityType.length];
        for (int i = 0; i < savedTypes.length; i++) {
            savedTypes[i] = entityType[i];
        }

        activeCount = 3;
        entityType = new int[3];
        entityType[0] = waveTypes[levelNumber % 5][0];
        entityType[1] = waveTypes[levelNumber % 5][1];
        entityType[2] = waveTypes[levelNumber % 5][2];
        loadEnemyImages();
        entityType = savedTypes;
        activeCount = savedCount;
    }

/**
 * Returns without drawing for free slots and for entities more than 20 pixels outside the 132 by
 * 176 view, whose left edge is at -cameraOffsetX. With cameraOffsetX -100, x must lie strictly between 60 and
 * 272.
 */
private static void drawEntity(Graphics g, int slot) {
    if (entityMode[slot] == 0) return;
    if (entityX[slot] <= -cameraOffsetX - 20 || entityX[slot] >= -cameraOffsetX + 20 + 132) return;
    if (entityY[slot] <= -cameraOffsetY - 20 || entityY[slot] >= -cameraOffsetY + 20 + 176) return;
    // Slots in state 10 blink while their timer is below 10, because every even frame is skipped.
    if (entityMode[slot] == 10 && entityTimer[slot] < 10 && frameClock % 2 == 0) return;
    switch (entityType[slot]) {
        case 178: SpriteRenderer.drawSprite(g, slot); break;
        case 130: case 131: SpriteRenderer.drawCharacter(DirectUtils.getDirectGraphics(g), slot); break;
        case 129: case 128: SpriteRenderer.drawFlyer(DirectUtils.getDirectGraphics(g), slot); break;
        case 174: case 175: SpriteRenderer.drawTurret(DirectUtils.getDirectGraphics(g), slot); break;
        case 162: case 163: SpriteRenderer.drawWalker(DirectUtils.getDirectGraphics(g), slot); break;
        case 144: case 145: SpriteRenderer.drawUnit(DirectUtils.getDirectGraphics(g), slot); break;
        case 156: case 157: SpriteRenderer.drawAttacker(DirectUtils.getDirectGraphics(g), slot); break;
        case 158: case 159: SpriteRenderer.drawCharger(DirectUtils.getDirectGraphics(g), slot); break;
        case 196: SpriteRenderer.drawCharacterShot(DirectUtils.getDirectGraphics(g), slot); break;
        case 192: SpriteRenderer.drawUnitShot(DirectUtils.getDirectGraphics(g), slot); break;
        case 134: case 135: SpriteRenderer.drawAnimatedUnit(DirectUtils.getDirectGraphics(g), slot); break;
        case 154: case 155: SpriteRenderer.drawRunner(DirectUtils.getDirectGraphics(g), slot); break;
        case 152: case 153: SpriteRenderer.drawCreature(DirectUtils.getDirectGraphics(g), slot); break;
        case 190: g.drawImage(enemyImages[28][8], entityX[slot], entityY[slot], 3); break;
        // Player entity: type 0
        case 0:
            // In the zone the whole player is drawn 2 pixels lower; the shift is undone near the
            // end of this case.
            if (slowMovement && jumpPhase == 0) g.translate(0, 2);
            if (warpState != 0) {
                // While hit, drawing is clipped at 8 pixels past the player's x and shifted right
                // by (4 - warpStep) * 9, which is 27 for warpStep 1; both are reversed after the
                // player is drawn.
                g.setClip(-cameraOffsetX, -cameraOffsetY, entityX[0] + 8 + cameraOffsetX, 176);
                g.translate((4 - warpStep) * 9, 0);
            }
            // Dying draws a black ellipse at transitionX and transitionY that narrows once
            // transitionStep passes 32. transitionStep 40 gives width 28 and height 12 - 2 = 10, centred at transitionX
            // + 8 - 14. Everything after is clipped and raised by 64 - transitionStep.
            if (transitionState != 0) {
                // Clearing these forces the plain standing pose while dying.
                jumpPhase = 0;
                animFrame = 0;
                g.setColor(0);
                if (transitionStep > 32) {
                    g.fillArc(transitionX + 8 - (68 - transitionStep >> 1), transitionY - 4 - 60, 68 - transitionStep, 12 - (transitionStep - 32 >> 2), 0, 360);
                } else {
                    g.fillArc(transitionX - 10, transitionY - 4 - 60, 36, 12, 0, 360);
                }
                g.setClip(-cameraOffsetX, transitionY - 63, 132, 176);
                g.translate(0, -64 + transitionStep);
            } else if (invincible) {
                // Draws six of the eight orbiting particles, skipping i 0 and 4, from a 32-entry
                // offset table that advances 2 steps per frame.
                for (int i = 0; i < 8; i++) {
                    int phase = ((i << 2) + (frameClock << 1)) % 32;
                    if (i % 4 != 0) g.drawImage(images[21 + orbitFrames[i]], entityX[slot] + orbitX[phase] - 3, entityY[slot] + orbitY[phase] - 9, 3);
                }
            }
            // The breathing phase switches between 0 and 1 every four frames, but only in poses 0
            // and 7. It picks a second head frame and shifts it by one pixel.
            int breathPhase = animFrame != 0 && animFrame != 7 ? 0 : frameClock % 8 >> 2;
            for (int j = 0; j < 3; j++) {
                // A flame with x 0 is treated as absent; anchor 33 sets the image's bottom centre
                // on the stored point, and each flame bobs by one pixel on alternate frames.
                if (smokeX[j] != 0) g.drawImage(images[j + 45], smokeX[j], smokeY[j] + (j + frameClock) % 2, 33);
            }
            // In the intro, three rows of trail images are drawn below soulY and swayed by a
            // 16-entry offset table, then the player parts. The break ends the case here, so the
            // direction poses, sparkle and debris are skipped. The trail indexes use frameClock -
            // 3, so frameClock must be at least 3.
            if (health < 1 && soulY != -1) {
                for (int j = 0; j < 3; j++) {
                    g.drawImage(images[16 - j], entityX[slot] + soulSwayX[(frameClock - 1 - j) % 16], soulY + 20 + (j << 3), 3);
                    g.drawImage(images[16 - j], entityX[slot] + soulSwayX[(frameClock - 1 - j) % 16] + 8, soulY + 10 + (j << 3), 3);
                    g.drawImage(images[16 - j], entityX[slot] + soulSwayX[(frameClock - 1 - j) % 16] - 8, soulY + 10 + (j << 3), 3);
                }
                g.drawImage(images[32], entityX[slot], entityY[slot], 3);
                g.drawImage(images[33], entityX[slot] + soulSwayX[frameClock % 16], soulY, 3);
                g.drawImage(images[34 + soulLowerFrames[frameClock % 16]], entityX[slot] + soulLowerX[frameClock % 16], soulY + 12, 3);
                break;
            } else if (playerFacing == facingRight) {
                if (!playerHurt && animFrame < 4) {
                    if (jumpPhase == 1 || jumpPhase == 2) g.drawImage(images[31], entityX[slot] + entityHalfWidth[0], entityY[slot], 10);
                    if (jumpPhase == 1) {
                        g.drawImage(images[rightBodyFrames[8]], entityX[slot] + entityHalfWidth[0], entityY[slot] - 13, 10);
                        break;
                    } else if (jumpPhase == 2) {
                        g.drawImage(images[rightBodyFrames[9]], entityX[slot] + entityHalfWidth[0] + 1, entityY[slot] - 18, 10);
                        break;
                    }
                }
                // animFrame picks the pose: 7 is a resting pose with breathing, 5 and 6 extend
                // sideways by 13 pixels, 4 is a raised pose, and 0 to 3 are the plain frames.
                if (animFrame == 7) {
                    g.drawImage(images[rightBodyFrames[animFrame]], entityX[slot] + entityHalfWidth[0] + 6, entityY[slot] + 2, 10);
                    g.drawImage(images[28 + breathPhase], entityX[slot] + entityHalfWidth[0] + 3, entityY[slot] - 7, 10);
                } else if (animFrame > 4) {
                    if (animFrame == 5) {
                        // Image 49 replaces image 13 while wideCharges or projectileCharges is above
                        // zero.
                        g.drawImage(wideCharges > 0 || projectileCharges > 0 ? images[49] : images[13], entityX[slot] + 25, entityY[slot] - 18, 10);
                    }
                    g.drawImage(images[rightBodyFrames[animFrame]], entityX[slot] + entityHalfWidth[0] + 13, entityY[slot] + 2, 10);
                    g.drawImage(images[rightBodyFrames[9]], entityX[slot] + entityHalfWidth[0], entityY[slot] - 14, 10);
                } else if (animFrame == 4) {
                    g.drawImage(images[rightBodyFrames[animFrame]], entityX[slot] + entityHalfWidth[0], entityY[slot] - 8, 10);
                    g.drawImage(images[rightBodyFrames[8]], entityX[slot] + entityHalfWidth[0] + 1, entityY[slot] - 15, 10);
                } else {
                    g.drawImage(images[rightBodyFrames[animFrame]], entityX[slot] + entityHalfWidth[0], entityY[slot] + 1, 10);
                    // The head frame index is animFrame + breathPhase, so rightHeadFrames needs
                    // entries up to index 4.
                    g.drawImage(images[rightHeadFrames[animFrame + breathPhase]], entityX[slot] + entityHalfWidth[0] - 1 + breathPhase, entityY[slot] - 12, 10);
                }
            } else {
                // Mirror of the right-facing branch using the left tables. The body uses anchor 6
                // (left edge at x, centred on y) and subtracts entityHalfWidth[0], so offsets go the
                // other way.
                if (!playerHurt && animFrame < 4) {
                    if (jumpPhase == 1 || jumpPhase == 2) g.drawImage(images[30], entityX[slot] + entityHalfWidth[0] + 6, entityY[slot], 10);
                    if (jumpPhase == 1) {
                        g.drawImage(images[leftBodyFrames[8]], entityX[slot] + entityHalfWidth[0] + 2, entityY[slot] - 13, 10);
                        break;
                    } else if (jumpPhase == 2) {
                        g.drawImage(images[leftBodyFrames[9]], entityX[slot] + entityHalfWidth[0] + 2, entityY[slot] - 18, 10);
                        break;
                    }
                }
                if (animFrame == 7) {
                    g.drawImage(images[leftBodyFrames[animFrame]], entityX[slot] + entityHalfWidth[0] + 1, entityY[slot] + 2, 10);
                    g.drawImage(images[28 + breathPhase], entityX[slot] + entityHalfWidth[0] + 1, entityY[slot] - 7, 10);
                } else if (animFrame > 4) {
                    if (animFrame == 5) {
                        g.drawImage(wideCharges > 0 || projectileCharges > 0 ? images[48] : images[12], entityX[slot] + 30, entityY[slot] - 18, 10);
                    }
                    g.drawImage(images[leftBodyFrames[animFrame]], entityX[slot] - entityHalfWidth[0] - 13, entityY[slot] + 2, 6);
                    g.drawImage(images[leftBodyFrames[9]], entityX[slot] + entityHalfWidth[0], entityY[slot] - 14, 10);
                } else if (animFrame == 4 || animFrame == 6) {
                    g.drawImage(images[leftBodyFrames[animFrame]], entityX[slot] - entityHalfWidth[0], entityY[slot] - 8, 6);
                    g.drawImage(images[leftBodyFrames[8]], entityX[slot] + entityHalfWidth[0] - 1, entityY[slot] - 15, 10);
                } else {
                    g.drawImage(images[leftBodyFrames[animFrame]], entityX[slot] - entityHalfWidth[0], entityY[slot] + 1, 6);
                    g.drawImage(images[leftHeadFrames[animFrame + breathPhase]], entityX[slot] + entityHalfWidth[0] + 3, entityY[slot] - 12, 10);
                }
            }
            // Sparkles surround the player while wasHurt is set or dazedTimer is positive.
            if (wasHurt || dazedTimer > 0) drawSparkle(g, entityX[slot], entityY[slot]);
            if (transitionState != 0) {
                // Undoes the death translation and restores the full-view clip before the debris
                // is drawn.
                g.translate(0, 64 - transitionStep);
                g.setClip(-cameraOffsetX, -cameraOffsetY, 132, 176);
                for (int i = 0; i < 8; i++) {
                    g.drawImage(images[21 + i % 3], transitionX + (i << 1), transitionY - debrisY[i], 3);
                    // In phase 2 debris rises and wraps at 60, so 56 becomes 64 % 60 = 4;
                    // otherwise it falls and jumps back to 60 below zero. The positions change on
                    // every draw, so their speed follows the frame rate.
                    if (transitionState == 2) debrisY[i] = (debrisY[i] + 8) % 60;
                    else {
                        debrisY[i] -= 8;
                        if (debrisY[i] < 0) debrisY[i] = 60;
                    }
                }
            }
            if (warpState != 0) {
                g.translate((-4 + warpStep) * 9, 0);
                g.setClip(-cameraOffsetX, -cameraOffsetY, 132, 176);
            }
            // The ground shadow alternates between two images with the parity of animFrame, and
            // uses the 58 pair instead of the 53 pair while levelNumber is above 40.
            if (slowMovement && jumpPhase == 0 && transitionState == 0) {
                g.translate(0, -2);
                if (levelNumber > 40) {
                    g.drawImage(images[58 + animFrame % 2], entityX[0], entityY[0] + 10, 33);
                } else {
                    g.drawImage(images[53 + animFrame % 2], entityX[0], entityY[0] + 10, 33);
                }
            }
            break;
        // Type 193 is removed instead of drawn
        case 193: removeEntity(slot); break;
        // Types 200-204: flashing items
        case 200: case 201: case 202: case 203: case 204:
            // Visible on odd frames, or always once the timer reaches 10. Every third frame shows
            // letter image type - 200; the other frames use enemy frame frameClock % 3 - 1, which
            // is 0 or 1. Type 202 shows letter 2 or frames of enemyImages[74].
            if (frameClock % 2 != 0 || entityTimer[slot] >= 10) {
                if (frameClock % 3 == 0) g.drawImage(MenuUtil.letterImages[entityType[slot] - 200], entityX[slot], entityY[slot], 3);
                else g.drawImage(enemyImages[entityType[slot] - 128][frameClock % 3 - 1], entityX[slot], entityY[slot], 3);
            }
            break;
        // Type 205: frame and trail side depend on the state (11 = trail to the left)
        case 205:
            // The frame index is 12 - entityMode[slot], so state 11 uses frame 1 and state 12 uses frame
            // 0. Three trail images trail behind at 16-pixel steps and bob with the frame counter.
            g.drawImage(enemyImages[entityType[slot] - 128][1 - entityMode[slot] + 11], entityX[slot], entityY[slot], 3);
            for (int j = 1; j < 4; j++) {
                if (entityMode[slot] == 11) {
                    g.drawImage(images[20 + j], entityX[slot] - (j << 4), entityY[slot] + (j + frameClock) % 3, 3);
                } else {
                    g.drawImage(images[20 + j], entityX[slot] + (j << 4), entityY[slot] + (j + frameClock) % 3, 3);
                }
            }
            break;
        // Type 199: shows its value as text in state 17, otherwise a sprite chosen by the value
        case 199:
            if (entityMode[slot] == 17) {
                g.setColor(0xffffff);
                // The translation and the added camera offsets cancel, so the text lands at the
                // entity's map position; the translation is undone right after.
                g.translate(-cameraOffsetX, -cameraOffsetY);
                BitmapFont.draw(entityHp[slot] + "", entityX[slot] + cameraOffsetX, entityY[slot] + cameraOffsetY, 2, 0, g);
                g.translate(cameraOffsetX, cameraOffsetY);
            } else if (frameClock % 2 != 0 || entityTimer[slot] >= 10) {
                // A value of 1000 uses frame 4; other values use value / 50 - 2, so 250 gives
                // frame 3 and 150 gives frame 1, which is raised by 4 pixels.
                if (entityHp[slot] == 1000) {
                    g.drawImage(enemyImages[entityType[slot] - 128][4], entityX[slot], entityY[slot], 3);
                } else {
                    int offsetY = entityY[slot];
                    if (entityHp[slot] / 50 - 2 == 1) offsetY -= 4;
                    g.drawImage(enemyImages[entityType[slot] - 128][entityHp[slot] / 50 - 2], entityX[slot], offsetY, 3);
                }
            }
            break;
        default:
            // Other types use frame 0 of enemyImages[type - 128], so they must be at least 128.
            g.drawImage(enemyImages[entityType[slot] - 128][0], entityX[slot], entityY[slot], 3);
            break;
    }
}

    /**
     * Slots that are not in state 10 are drawn from the highest index down, so slot 0, the player,
     * is painted over them. Slots in state 10 follow from index 1 upward so they end up on top;
     * slot 0 is never drawn in this second pass.
     */
    private void drawEntities(Graphics g) {
        for (int i = activeCount - 1; i >= 0; i--) {
            if (entityMode[i] != 10) {
                drawEntity(g, i);
            }
        }

        for (int i = 1; i < activeCount; i++) {
            if (entityMode[i] == 10) {
                drawEntity(g, i);
            }
        }

    }

    /**
     * Only marks the slot free and remembers it; the other arrays keep their old values until the
     * slot is reused. The byte cast wraps indexes above 127.
     */
    public static final void removeEntity(int i) {
        entityMode[i] = 0;
        lastRemoved = (byte) i;
    }

    // Vibrates and fills every free slot with a type 199 sprite just below the entity.
    private static void spawnExplosion(int slot) {
        // Disarms the trigger, raises maxEntities by 5 and asks the midlet to vibrate with 1000.
        bossLevel = false;
        maxEntities += 5;
        byte piece = 0;
        midlet.startVibra(1000);
        // Each piece gets value 250 (drawn as frame 3 of type 199), height 8, a state from 13 to
        // 16 by slot % 4 and a random timer. The loop stops only when spawnSpriteAt returns -1, so
        // every free slot is used.
        while (-1 != (piece = spawnSpriteAt(entityX[slot], entityY[slot] + 8, 191, 16, 16))) {
            entityType[piece] = 199;
            entityHp[piece] = 250;
            entityHalfHeight[piece] = 8;
            entityMode[piece] = 13 + piece % 4;
            entityTimer[piece] = (byte) (randomInt(5) + 55);
        }
    }

    // True when the tile at the entity's y plus its height is solid.
    // Outside the map horizontally or below it counts as blocked, above it as free.
    private static boolean isBlockedAtFeet(int slot) {
        // With tileWidth 16, x 40 maps to column 2. Integer division rounds toward zero, so x from
        // -15 to -1 still maps to column 0 and not to off-map.
        int column = entityX[slot] / tileWidth;
        if (column < 0 || column > gridWidth - 1) return true;
        int row = (entityY[slot] + entityHalfHeight[slot]) / tileHeight;
        if (row < 0) return false;
        if (row > gridHeight - 1) return true;
        return collisionMap[row][column];
    }

    // Same check at the entity's own y.
    private static boolean isBlockedAtMiddle(int slot) {
        int column = entityX[slot] / tileWidth;
        if (column < 0 || column > gridWidth - 1) return true;
        int row = entityY[slot] / tileHeight;
        if (row < 0) return false;
        if (row > gridHeight - 1) return true;
        return collisionMap[row][column];
    }

    // Ground check for the player; in the menu state it also pushes the player off solid tiles near the bottom.
    private static boolean handlePlayerWalls() {
        // In the menu state during the intro, only the bottom row counts as ground. There, if the
        // tile two rows above is solid, the player is moved 8 pixels up and 8 toward the middle of
        // the map. This needs gridHeight of at least 3 for j - 2 to stay in range.
        int i = entityX[0] / tileWidth;
        if (i < 0 || i > gridWidth - 1) return true;
        int j = (entityY[0] + entityHalfHeight[0]) / tileHeight;

        if (playerHurt && warpState == 0 && health > 0) {
            if (j < gridHeight - 1) return false;
            if (i >= gridWidth >> 1 && i < gridWidth && collisionMap[j - 2][i]) {
                entityX[0] -= 8;
                entityY[0] -= 8;
            }
            if (i < gridWidth >> 1 && i > 0 && collisionMap[j - 2][i]) {
                entityX[0] += 8;
                entityY[0] -= 8;
            }
            return true;
        }
        if (j < 0) return false;
        if (j > gridHeight - 1) return true;
        return collisionMap[j][i];
    }

    // True when the tile 8 pixels left of the entity is solid or the column is outside the map.
    private static boolean isBlockedLeft(int slot) {
        // Unlike the vertical checks, rows above or below the map count as free here, so an entity
        // outside the map vertically can still move sideways.
        int column = (entityX[slot] - 8) / tileWidth;
        if (column < 0 || column > gridWidth - 1) return true;
        int row = entityY[slot] / tileHeight;
        if (row < 0 || row > gridHeight - 1) return false;
        return collisionMap[row][column];        
    }    

    // True when the tile 8 pixels left of the entity's foot and the tile above it are both solid.
    private static boolean isWallLeft(int slot) {
        // Rows 0 and above the map return false, which keeps row - 1 a valid row index.
        int column = (entityX[slot] - 8) / tileWidth;
        if (column < 0 || column > gridWidth - 1) return true;
        int row = (entityY[slot] + entityHalfHeight[slot]) / tileHeight;
        if (row < 1) return false;
        if (collisionMap[row][column] && collisionMap[row - 1][column]) return true;
        return false;
    }

    // True when the tile 8 pixels right of the entity is solid or the column is outside the map.
    private static boolean isBlockedRight(int slot) {
        // Mirror of isBlockedLeft, probing 8 pixels to the right.
        int column = (entityX[slot] + 8) / tileWidth;
        if (column < 0 || column > gridWidth - 1) return true;
        int row = entityY[slot] / tileHeight;
        if (row < 0 || row > gridHeight - 1) return false;
        return collisionMap[row][column];        
    }
	

    /*
     * Keeps the game's shared state in static fields and parallel arrays, and drives player movement,
     * hits on nearby sprites and level switching for a MIDP canvas. Each entity array is indexed by
     * slot: slot 0 is the player, and slots 1 up to activeCount-1 are other sprites, with entityMode
     * holding each slot's state code. The two attack methods pick a music track, may spawn a
     * sprite at the player and lock a region around it in lockX/lockMinY/lockMaxY, then damage sprites
     * inside a window on one side of the player. changeLevel repaints with gameState at 0 before
     * loading and at 1 after, and showMainMenu reloads graphics and sets fixed grid sizes.
     */

    // True when the entity's column is outside the map or both tiles at its feet are solid
    private static boolean isWallRight(int index) {
        // The test column is taken 8 pixels right of the entity's x, so x=20 with tileWidth 8
        // gives column 3.
        int column = (entityX[index] + 8) / tileWidth;
        if (column >= 0 && column <= gridWidth - 1) {
            // The row holds the entity's feet: y=40 and height 16 with tileHeight 8 give row 7.
            int row = (entityY[index] + entityHalfHeight[index]) / tileHeight;
            // Rows below 1 return early so that row - 1 is never a negative index.
            if (row < 1) {
                return false;
            } else {
                if (collisionMap[row][column] && collisionMap[row - 1][column]) {
                    return true;
                }

                return false;
            }
        } else {
            // A column outside the map counts as blocked, so the map edges stop the entity.
            return true;
        }
    }

    /**
     * highestLevel only rises; an equal n still refreshes menuEnabled[20] with the current
     * alt-mode flag, so menuEnabled must already be allocated.
     */
    public static final void recordLevel(int n) {
        if (n >= highestLevel) {
            highestLevel = n;
            menuEnabled[20] = bonusUnlocked ? 1 : 0;
        }
    }

    private static void attackLeft() {
        // The hit window reaches range pixels to the player's left and 16 to the right; with
        // player x=100 and range 40, sprites with x from 61 to 115 qualify. wideCharges above 0
        // widens it to 100.
        int range = 40;
        int musicIndex;
        if (wideCharges > 0) {
            range = 100;
            musicIndex = 1;
        } else {
            musicIndex = projectileCharges <= 0 && !carryingEnemy ? 0 : 2;
        }

        MenuUtil.playMusic(musicIndex);

        int slot;
        // A sprite is spawned only while projectileCharges runs and no lock is set; the assignment keeps
        // the new slot, and -1 skips the setup.
        if (projectileCharges > 0 && attackDirection == 0 && (slot = spawnSpriteAt(entityX[0], entityY[0], 205, 16, 16)) != -1) {
            entityMode[slot] = 12;
            attackDirection = (byte) facingLeft;
            lockX = entityX[0];
            // The lock spans the player's height plus 10 pixels each way: y=50 and height 16 give
            // 24 to 76.
            lockMinY = entityY[0] - entityHalfHeight[0] - 10;
            lockMaxY = entityY[0] + entityHalfHeight[0] + 10;
        }

        // Starting at 1 skips the player in slot 0.
        for (slot = 1; slot < activeCount; slot++) {
            if (entityMode[slot] != 0) {
                // Code 10 becomes 12 here and 11 in the left-hand update; it also starts a lock if
                // none is set.
                if (entityMode[slot] == 10) {
                    entityMode[slot] = 12;
                    if (attackDirection == 0) {
                        attackDirection = (byte) facingLeft;
                        lockX = entityX[0];
                        lockMinY = entityY[0] - entityHalfHeight[0] - 10;
                        lockMaxY = entityY[0] + entityHalfHeight[0] + 10;
                        animFrame = 3;
                    }
                } else if (!carryingEnemy && entityType[slot] < 190 && entityX[slot] > entityX[0] - range && entityX[slot] < entityX[0] + 16
                        && entityY[slot] > entityY[0] - 30 && entityY[slot] < entityY[0] + 12 && entityHp[slot] < 100 && entityMode[slot] != 12
                        && entityMode[slot] != 35 && entityMode[slot] != 40 && entityMode[slot] != 41 && entityMode[slot] != 11) {

                    if (bossLevel) {
                        // entityHp acts as hit points. Each hit sets the slot's code to 8, and
                        // kind 50 marks a slot whose state has dropped below 1.
                        entityHp[slot]--;
                        entityMode[slot] = 8;
                        if (entityHp[slot] < 1) {
                            entityTimer[slot] = 50;
                        } else {
                            entityTimer[slot] = 2;
                        }
                    } else {
                        entityHp[slot]--;
                        entityMode[slot] = 8;
                        if (entityHp[slot] < 1) {
                            entityTimer[slot] = 50;
                        } else {
                            entityTimer[slot] = 2;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors attackLeft with the window flipped to the player's right, track 0 instead of
     * 1 while wideCharges is positive, and spawned or converted sprites given code 11.
     */
    private static void attackRight() {
        int range = 40;
        int musicIndex;
        if (wideCharges > 0) {
            range = 100;
            musicIndex = 0;
        } else {
            musicIndex = projectileCharges > 0 || carryingEnemy ? 2 : 0;
        }

        MenuUtil.playMusic(musicIndex);
        int slot;
        // Codes 11 and 12 are excluded from the hit test below, so sprites made here are never
        // damaged by it.
        if (projectileCharges > 0 && attackDirection == 0 && (slot = spawnSpriteAt(entityX[0], entityY[0], 205, 16, 16)) != -1) {
            entityMode[slot] = 11;
            attackDirection = (byte) facingRight;
            lockX = entityX[0];
            lockMinY = entityY[0] - entityHalfHeight[0] - 10;
            lockMaxY = entityY[0] + entityHalfHeight[0] + 10;
        }

        for (slot = 1; slot < activeCount; slot++) {
            if (entityMode[slot] != 0) {
                if (entityMode[slot] == 10) {
                    entityMode[slot] = 11;
                    if (attackDirection == 0) {
                        attackDirection = (byte) facingRight;
                        lockX = entityX[0];
                        lockMinY = entityY[0] - entityHalfHeight[0] - 10;
                        lockMaxY = entityY[0] + entityHalfHeight[0] + 10;
                        animFrame = 3;
                    }
                } else if (!carryingEnemy && entityType[slot] < 190 && entityX[slot] > entityX[0] - 16 && entityX[slot] < entityX[0] + range
                        && entityY[slot] > entityY[0] - 30 && entityY[slot] < entityY[0] + 12 && entityHp[slot] < 100 && levelNumber < 51
                        && entityMode[slot] != 40 && entityMode[slot] != 35 && entityMode[slot] != 41 && entityMode[slot] != 12 && entityMode[slot] != 11) {
                    if (bossLevel) {
                        entityHp[slot]--;
                        entityMode[slot] = 8;
                        if (entityHp[slot] < 1) {
                            entityTimer[slot] = 50;
                        } else {
                            entityTimer[slot] = 2;
                        }
                    } else {
                        entityHp[slot]--;
                        entityMode[slot] = 8;
                        if (entityHp[slot] < 1) {
                            entityTimer[slot] = 50;
                        } else {
                            entityTimer[slot] = 2;
                        }
                    }
                }
            }
        }
    }

    /**
     * The level parameter is the level number; the static tilesetIndex is left unchanged here.
     */
    private void changeLevel(int level, boolean isContinue, boolean loadSavedState) {
        loadPercent = 0;
        levelNumber = level;
        gameState = 0;
        midlet.canvas.repaint();
        midlet.canvas.serviceRepaints();

        // Player counters are reset only when no saved state is restored; a new game gets 3
        // continues and a continue gets 0.
        if (!loadSavedState) {
            //Reset Player State
            extraLifePoints = 0;
            continueCount = 0;
            if (!isContinue) {
                continueCount = 3;
            }

            points = 0;
            checkpointScore = 0;
            health = 10;
        }

        // Levels above 50 pass their own number to loadLevel; the others go to loadLevelData as a
        // zero-based index, so level 1 loads data 0.
        if (level > 50) {
            loadLevel((byte) level);
        } else {
            loadLevelData((byte) (level - 1), isContinue);
        }
        gameState = 1;
        midlet.canvas.repaint();
        midlet.canvas.serviceRepaints();
    }

    /**
     * All four arrays have six slots; both name arrays start with the same BitmapFont.labels[42][0]
     * entry.
     */
    private static final void initScoreTables() {
        highScores = new int[6];
        bonusHighScores = new int[6];
        highScoreNames = new String[6];
        bonusHighScoreNames = new String[6];

        for (int index = 0; index < highScores.length; index++) {
            highScores[index] = 0;
            bonusHighScores[index] = 0;

            highScoreNames[index] = BitmapFont.labels[42][0];
            bonusHighScoreNames[index] = BitmapFont.labels[42][0];
        }
    }

    // Wipes the saved progress: both score tables, the bonus unlock and the highest level
    private static void resetProgress() {
        initScoreTables();
        bonusUnlocked = false;
        highestLevel = 0;
        recordLevel(1);
    }

    // Ends the ending scene the way skipping it does: back to the main menu
    public static void finishStage() {
        showMainMenu();
        sceneStep = 0;
    }

    public static final void showMainMenu() {
        gameState = 4;

        currentMenu = 0;
        cursorIndex = 0;
        // menuItemCount comes from cycleLength with currentMenu just set to 0.
        menuItemCount = cycleLength(currentMenu);
        // Entry 0 is available only while health is positive.
        menuEnabled[0] = health > 0 ? 1 : 0;
        // If the selection is inactive, menuNext is followed until an entry with flag 1 appears;
        // the chain must reach one, or the loop never ends.
        if (menuEnabled[cursorIndex] == 0) {
            do {
                cursorIndex = menuNext[cursorIndex];
            } while (menuEnabled[cursorIndex] != 1);
        }

        MenuUtil.backgroundType = 2;
        // The previous level's tiles, animations and frame counts are released before new graphics
        // load; -1 means none were loaded.
        if (tilesetIndex != -1) {
            tileImages[tilesetIndex] = null;
            animImages[tilesetIndex] = null;
            frameCounts[tilesetIndex] = null;
        }

        loadLevelGraphics(MenuUtil.backgroundType, true);
        tilesetIndex = MenuUtil.backgroundType;
        gridWidth = 64;
        gridHeight = 21;

        tileWidth = 8;
        tileHeight = 8;

        // The pixel sizes use the fixed 8-pixel tiles: 21 rows give 168 and 64 columns give 512.
        mapPixelHeight = (short) (gridHeight * 8);
        mapPixelWidth = (short) (gridWidth * 8);
        MenuUtil.initBackground();
    }

    /**
     * Facing changes even while jumpPhase is 2, but that phase returns before any movement or
     * stepJump.
     */
    private final void moveLeft() {
        playerFacing = facingLeft;
        if (jumpPhase == 2) {
            return;
        }

        if (!isWallLeft(0)) {
            // Speed is kept at magnitude 3 or more: -1 becomes -3, while -5 is kept.
            if (velocityX > -3) {
                velocityX = -3;
            }

            entityX[0] += velocityX;
            airDrift = velocityX;
            if (slippery) {
                // With slippery set, momentum is twice the step: -3 gives -6.
                momentum = airDrift << 1;
            }
        }

        stepJump();
    }

    /**
     * Mirrors moveLeft with the speed floored at 3: 1 becomes 3 and 5 is kept, and the step is
     * allowed only when isWallRight(0) is false at the current position.
     */
    private final void moveRight() {
        playerFacing = facingRight;
        if (jumpPhase == 2) {
            return;
        }

        if (!isWallRight(0)) {
            if (velocityX < 3) {
                velocityX = 3;
            }

            entityX[0] += velocityX;
            airDrift = velocityX;
            if (slippery) {
                momentum = airDrift << 1;
            }
        }

        stepJump();
    }

    /*
     * Turns the one pending key code into game actions, once per call, by dispatching on the byte
     * gameState. The states are: 1 waits for any key before play, 2 is play, 4/5 are menus, 6/7 are
     * text pages, 8/9 are confirmation dialogs and 10 is name entry. States 4, 7 and 9 form one family
     * and 5, 6 and 8 form the in-game family, and every switch keeps a screen inside its own family.
     * Nearly all state is static and shared with the rest of the class and with MenuUtil and BitmapFont. keyCode
     * is the pending key (0 means none), and keyDown decides whether a handled key stays pending for
     * the next call. The menu is a set of parallel int arrays indexed by item number, walked through
     * next, prev, child and parent links.
     */

    /**
     * Order matters throughout: key rewrites and swallowing come first, then hint and tutorial
     * handling, then the per-state branches, each of which returns so that only one branch acts
     * per call.
     */
    private final void handleInput(){
        // During play -1 is turned into '5'. A -1 press therefore fires (or closes a hint) instead
        // of reaching the menu case, and only -4 opens the in-game menu from state 2.
        if (gameState == 2 && lastKey == -1) {
            lastKey = 53;
        }
        // The first real key after a reset request is swallowed. In the 4/7/9 family the screen is
        // also redrawn.
        if (interrupted && lastKey != 0) {
            interrupted = false;
            lastKey = 0;
            if (gameState == 4 || gameState == 7 || gameState == 9) {
                MenuUtil.stopMusic();
                MenuUtil.playMusic(7);
            }
        }
        // a hint text is shown: scroll it or close it
        if (hintIndex > 0 && gameState == 2) {
            // && binds tighter than ||, so this reads '8' or (-60 and hintIndex > 0). Inside this
            // block both alternatives act the same.
            if (lastKey == 56 || lastKey == -60 && hintIndex > 0) {
                MenuUtil.scrollDown(true);
                // Without repeat the key is consumed, so one press scrolls once.
                if (!keyDown) {
                    lastKey = 0;
                }
                return;
            }
            if (lastKey == 50 || lastKey == -59 && hintIndex > 0) {
                MenuUtil.scrollUp(true);
                if (!keyDown) {
                    lastKey = 0;
                }
                return;
            }
            if (lastKey != 0) {
                // On level 31 the first dismissal opens hint 72 instead of closing. hintShown
                // makes this happen once, after which any key sets hintIndex to -1.
                if (levelNumber == 31 && !hintShown) {
                    hintIndex = 72;
                    hintShown = true;
                    MenuUtil.setItems(BitmapFont.labels[hintIndex], null);
                } else {
                    hintIndex = -1;
                }
                lastKey = 0;
                return;
            }
        }
        if (sceneStep != 0) {
            // Only -1, -26 and '5' may advance the tutorial, and step 6 only once MenuUtil reports the
            // text end. Any other key is dropped, except -4 on levels above 50.
            if (lastKey != -1 && lastKey != -26 && lastKey != 53) {
                // On level 57, -4 leaves the tutorial through showMainMenu. On other levels above 50
                // it sets levelFinished and returns with the key still pending.
                if (lastKey == -4 && levelNumber > 50) {
                    if (levelNumber == 57) {
                        showMainMenu();
                        sceneStep = 0;
                        lastKey = 0;
                        return;
                    }
                    levelFinished = true;
                    return;
                }
            } else if (sceneStep == 6 && MenuUtil.advancePage()) {
                sceneStep++;
                lastKey = 0;
                return;
            }
            // Everything else the player pressed is discarded before the script injects its own
            // key.
            lastKey = 0;
            // some tutorial steps force a key
            if ((sceneStep == 3 && entityX[0] < 192 && levelNumber != 57) || sceneStep == 11 || (sceneStep == 3 && entityX[0] < 258 && levelNumber == 57)) {
                lastKey = 54;
                keyDown = true;
            } else if ((sceneStep == 5 || sceneStep == 9) && levelNumber != 57)
            {
                lastKey = 53;
            }
        }
        // With no key pending, control goes to the idle branch at the end, which applies friction
        // and advances the shot animation.
        if (lastKey != 0) {
            if (gameState == 10) {
                // high score name entry
                if (lastKey == -1) {
                    insertScore(points, bonusMode, MenuUtil.commitText());
                    showMainMenu();
                    String[] scores;
                    String[] names;
                    if (!bonusMode) {
                        scores = new String[5];
                        names = new String[5];
                        scores[0] = BitmapFont.labels[6][0];
                        names[0] = "";
                        // The table has a heading row 0 (text 6 as the score column, an empty
                        // name) followed by ranks 1–4 from highScores[0..3] and
                        // highScoreNames[0..3].
                        for (int rank = 1; rank < 5; rank++) {
                            scores[rank] = MenuUtil.zeroPad(highScores[rank - 1]);
                            names[rank] = highScoreNames[rank - 1];
                        }
                        // The page state is chosen from the state showMainMenu leaves behind: 7 if
                        // it is 4, otherwise 6.
                        gameState = (byte) (gameState == 4 ? 7 : 6);
                        MenuUtil.setItems(names, scores);
                    } else {
                        scores = new String[5];
                        names = new String[5];
                        // Same layout as the normal table, built from text 7 and the bonus arrays.
                        scores[0] = BitmapFont.labels[7][0];
                        names[0] = "";
                        for (int rank = 1; rank < 5; rank++) {
                            scores[rank] = MenuUtil.zeroPad(bonusHighScores[rank - 1]);
                            names[rank] = bonusHighScoreNames[rank - 1];
                        }
                        gameState = (byte) (gameState == 4 ? 7 : 6);
                        MenuUtil.setItems(names, scores);
                    }
                } else {
                    BitmapFont.labels[38][2] = (lastKey == -4 || lastKey == -80) ? MenuUtil.backspaceText() : MenuUtil.typeKey(lastKey);
                }
                lastKey = 0;
                return;
            } else if (gameState == 9 || gameState == 8) {
                // confirmation dialog
                switch (lastKey) {
                    // -4 declines. For the continue offer (action 3) this ends the run; for any
                    // other action it only closes the dialog.
                    case -4:
                        switch (MenuUtil.dialogAction) {
                            case 3:
                                // Declining a continue sends the game back to level 1. A
                                // qualifying score goes to name entry in state 10, otherwise
                                // showMainMenu runs.
                                levelNumber = 1;
                                if (beatsScore(points, bonusMode)) {
                                    MenuUtil.setItems(BitmapFont.labels[38], null);
                                    MenuUtil.resetText();
                                    gameState = 10;
                                    break;
                                }
                                showMainMenu();
                                break;
                            default:
                                // Dialog 9 returns to menu 4 and dialog 8 returns to menu 5.
                                gameState = (byte) (gameState == 9 ? 4 : 5);
                                lastKey = 0;
                                break;
                        }
                        break;
                    // -1 accepts and carries out the action stored in MenuUtil.dialogAction by whoever
                    // opened the dialog.
                    case -1:
                        switch (MenuUtil.dialogAction) {
                            case 1:
                                running = false;
                                break;
                            case 2:
                                // Action 2 runs resetProgress and then returns to the dialog's own
                                // menu state.
                                resetProgress();
                                gameState = (byte) (gameState == 9 ? 4 : 5);
                                lastKey = 0;
                                break;
                            case 3: // continue with one life less
                                // Health refills to 10 and score rolls back to checkpointScore.
                                // The level is lowered by one unless level % 13 == 1: level 15
                                // becomes 14, while 1, 14 and 27 stay. Then changeLevel runs with
                                // false and true.
                                entityX = null;
                                continueCount--;
                                health = 10;
                                extraLifePoints = 0;
                                points = checkpointScore;
                                if (levelNumber % 13 != 1) {
                                    levelNumber--;
                                }
                                changeLevel(levelNumber, false, true);
                                break;
                            case 4:
                                // Action 4 starts level 55 outside bonus mode, the same route as
                                // menu item 6 without confirmation.
                                entityX = null;
                                health = 10;
                                changeLevel(55, false, false);
                                break;
                            case 5:
                                // Action 5 picks a random level. A result of 0 is bumped to 1
                                // before 30 is added, so 0 and 1 both give level 31. changeLevel
                                // is then called with bonus set to true.
                                levelNumber = randomInt(8);
                                if (levelNumber == 0) {
                                    levelNumber++;
                                }
                                levelNumber += 30;
                                entityX = null;
                                health = 10;
                                changeLevel(levelNumber, true, false);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Held dialog keys stay pending only when keyDown is set.
                if (!keyDown) {
                    lastKey = 0;
                }
                return;
            } else if (gameState == 7 || gameState == 6) {
                // scrollable text page
                switch (lastKey) {
                    // '8' and -60 scroll down; '2' and -59 scroll up.
                    case -60:
                    case 56:
                        MenuUtil.scrollDown(false);
                        break;
                    case -59:
                    case 50:
                        MenuUtil.scrollUp(false);
                        break;
                    // '5', -4 and -26 close the page: 7 returns to menu 4 and 6 returns to menu 5.
                    case -26:
                    case -4:
                    case 53:
                        gameState = (byte) (gameState == 7 ? 4 : 5);
                        lastKey = 0;
                        break;
                    default:
                        break;
                }
                if (!keyDown) {
                    lastKey = 0;
                }
                return;
            } else if (gameState == 4 || gameState == 5) {
                // menu
                menuIdleTime = 0;
                switch (lastKey) {
                    // Right and left ('6'/'4' and their device codes) only act on items 9 and 10,
                    // which flip MenuUtil.soundEnabled and MenuUtil.sfxEnabled. Item 9 also restarts
                    // music 7.
                    case -62:
                    case 54:
                        if (cursorIndex == 9) {
                            MenuUtil.soundEnabled = !MenuUtil.soundEnabled;
                            MenuUtil.stopMusic();
                            MenuUtil.playMusic(7);
                            lastKey = 0;
                            break;
                        }
                        if (cursorIndex == 10) {
                            MenuUtil.sfxEnabled = !MenuUtil.sfxEnabled;
                        }
                        break;
                    case -61:
                    case 52:
                        if (cursorIndex == 9) {
                            MenuUtil.soundEnabled = !MenuUtil.soundEnabled;
                            MenuUtil.stopMusic();
                            MenuUtil.playMusic(7);
                            lastKey = 0;
                            break;
                        }
                        if (cursorIndex == 10) {
                            MenuUtil.sfxEnabled = !MenuUtil.sfxEnabled;
                        }
                        break;
                    case -60:
                    case 56:
                        // While the cursor is on item 20, up and down are ignored and it stays
                        // there.
                        if (cursorIndex == 20) {
                            break;
                        }
                        // The do-while always moves at least once and skips disabled items. It
                        // needs an enabled item somewhere on the chain to stop.
                        do {
                            cursorIndex = menuNext[cursorIndex];
                        } while (menuEnabled[cursorIndex] != 1);
                        cursorMove = 8;
                        break;
                    case -59:
                    case 50:
                        if (cursorIndex == 20) {
                            break;
                        }
                        do {
                            cursorIndex = menuPrev[cursorIndex];
                        } while (menuEnabled[cursorIndex] != 1);
                        cursorMove = 4;
                        break;
                    case -26:
                    case -1:
                    case 53:
                        // A leaf item is dispatched on its own index. An item with a child opens
                        // that submenu instead.
                        if (menuChild[cursorIndex] == -1) {
                            String[] scores;
                            String[] names;
                            switch (cursorIndex) {
                                case 0:
                                case 6:
                                    // For cases 0 and 6 the cursor index can only be 6 here. While
                                    // item 0 is enabled, item 6 asks for confirmation with action
                                    // 4 first.
                                    if (menuEnabled[0] == 1 && cursorIndex != 0) {
                                        gameState = (byte) (gameState == 4 ? 9 : 8);
                                        MenuUtil.setItems(BitmapFont.labels[41], null);
                                        MenuUtil.dialogAction = 4;
                                        break;
                                    }
                                    // Item 6 starts level 55 outside bonus mode. Item 0 restarts
                                    // the stored level. The third changeLevel argument is false
                                    // only for level 55.
                                    if (cursorIndex == 6) {
                                        levelNumber = 55;
                                        entityX = null;
                                        health = 10;
                                        bonusMode = false;
                                    }
                                    changeLevel(levelNumber, bonusMode, levelNumber != 55);
                                    break;
                                case 4:
                                    // Items 4 and 12–14 open a text page in the matching family:
                                    // menu 4 opens page 7 and menu 5 opens page 6.
                                    gameState = (byte) (gameState == 4 ? 7 : 6);
                                    MenuUtil.setItems(BitmapFont.labels[27], null);
                                    break;
                                case 5:
                                case 19:
                                    // Items 5 and 19 open the dialog for action 1, which clears
                                    // running when accepted.
                                    gameState = (byte) (gameState == 4 ? 9 : 8);
                                    MenuUtil.setItems(BitmapFont.labels[31], null);
                                    MenuUtil.dialogAction = 1;
                                    break;
                                case 9:
                                    MenuUtil.soundEnabled = !MenuUtil.soundEnabled;
                                    MenuUtil.stopMusic();
                                    MenuUtil.playMusic(7);
                                    lastKey = 0;
                                    break;
                                case 10:
                                    MenuUtil.sfxEnabled = !MenuUtil.sfxEnabled;
                                    break;
                                case 11:
                                    // Item 11 asks before running resetProgress (action 2).
                                    gameState = (byte) (gameState == 4 ? 9 : 8);
                                    MenuUtil.setItems(BitmapFont.labels[34], null);
                                    MenuUtil.dialogAction = 2;
                                    break;
                                case 12:
                                    gameState = (byte) (gameState == 4 ? 7 : 6);
                                    MenuUtil.setItems(BitmapFont.labels[28], null);
                                    break;
                                case 13:
                                    gameState = (byte) (gameState == 4 ? 7 : 6);
                                    MenuUtil.setItems(BitmapFont.labels[29], null);
                                    break;
                                case 14:
                                    gameState = (byte) (gameState == 4 ? 7 : 6);
                                    MenuUtil.setItems(BitmapFont.labels[30], null);
                                    break;
                                case 15: // exit from menu
                                    gameState = 2;
                                    MenuUtil.stopMusic();
                                    MenuUtil.playMusic(7);
                                    break;
                                case 18:
                                    // Item 18 runs showMainMenu and then redraws.
                                    showMainMenu();
                                    MenuUtil.stopMusic();
                                    MenuUtil.playMusic(7);
                                    break;
                                case 20:
                                case 21:
                                case 22:
                                case 23:
                                case 24:
                                    // bonusMode is set before the checks, so it stays true even
                                    // when disabled item 20 makes this return early.
                                    bonusMode = true;
                                    if (cursorIndex == 20 && menuEnabled[20] == 0) {
                                        lastKey = 0;
                                        return;
                                    }
                                    // The cursor can never be 0 here, so an enabled item 0 always
                                    // routes bonus starts through dialog action 5.
                                    if (menuEnabled[0] == 1 && cursorIndex != 0) {
                                        gameState = (byte) (gameState == 4 ? 9 : 8);
                                        MenuUtil.setItems(BitmapFont.labels[41], null);
                                        MenuUtil.dialogAction = 5;
                                        break;
                                    } else {
                                        // Same random pick as dialog action 5, levels from 31
                                        // upward.
                                        levelNumber = randomInt(8);
                                        if (levelNumber == 0) {
                                            levelNumber++;
                                        }
                                        levelNumber += 30;
                                        entityX = null;
                                        health = 10;
                                        changeLevel(levelNumber, true, false);
                                        break;
                                    }
                                case 25:
                                    // Items 25 and 26 show the normal and bonus top-four tables in
                                    // a text page of the current family.
                                    scores = new String[5];
                                    names = new String[5];
                                    scores[0] = BitmapFont.labels[6][0];
                                    names[0] = "";
                                    for (int rank = 1; rank < 5; rank++) {
                                        scores[rank] = MenuUtil.zeroPad(highScores[rank - 1]);
                                        names[rank] = highScoreNames[rank - 1];
                                    }
                                    gameState = (byte) (gameState == 4 ? 7 : 6);
                                    MenuUtil.setItems(names, scores);
                                    break;
                                case 26:
                                    scores = new String[5];
                                    names = new String[5];
                                    scores[0] = BitmapFont.labels[7][0];
                                    names[0] = "";
                                    for (int rank = 1; rank < 5; rank++) {
                                        scores[rank] = MenuUtil.zeroPad(bonusHighScores[rank - 1]);
                                        names[rank] = bonusHighScoreNames[rank - 1];
                                    }
                                    gameState = (byte) (gameState == 4 ? 7 : 6);
                                    MenuUtil.setItems(names, scores);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // open the submenu
                            int openedItem = cursorIndex;
                            // The child index becomes both the cursor and currentMenu, so a
                            // submenu is identified by its first item.
                            cursorIndex = menuChild[cursorIndex];
                            currentMenu = cursorIndex;
                            if (openedItem == 7) {
                                menuItemCount = 1;
                            } else {
                                menuItemCount = cycleLength(currentMenu);
                            }
                        }
                        break;
                    case -4:
                        // Back in the in-game menu: items above 14 return straight to play.
                        // Otherwise the cursor goes to menu 15, at the item given by
                        // menuBackInGame.
                        if (gameState == 5) {
                            if (cursorIndex > 14) {
                                gameState = 2;
                                MenuUtil.stopMusic();
                                MenuUtil.playMusic(7);
                                break;
                            }
                            currentMenu = 15;
                            cursorIndex = menuBackInGame[cursorIndex];
                            menuItemCount = cycleLength(currentMenu);
                            break;
                        }
                        // Back in the main menu: if currentMenu is already the item's parent, the
                        // cursor jumps to item 5 of menu 0. Otherwise it moves up one level.
                        if (currentMenu == menuParent[cursorIndex]) {
                            cursorIndex = 5;
                            currentMenu = 0;
                        } else {
                            currentMenu = menuParent[cursorIndex];
                            cursorIndex = menuParentItem[cursorIndex];
                        }
                        menuItemCount = cycleLength(currentMenu);
                        break;
                    default:
                        break;
                }
                // Menu keys never repeat; each press moves or selects once.
                lastKey = 0;
                return;
            } else if (gameState == 1) {
                // State 1 waits for any key before play. Levels 32–36 then show their own hint
                // once, guarded by hintShown, before music 5 starts.
                lastKey = 0;
                gameState = 2;
                if (levelNumber == 32 && !hintShown) {
                    hintIndex = 61;
                    hintShown = true;
                    MenuUtil.setItems(BitmapFont.labels[hintIndex], null);
                } else if (levelNumber == 33 && !hintShown) {
                    hintIndex = 62;
                    hintShown = true;
                    MenuUtil.setItems(BitmapFont.labels[hintIndex], null);
                } else if (levelNumber == 34 && !hintShown) {
                    hintIndex = 60;
                    hintShown = true;
                    MenuUtil.setItems(BitmapFont.labels[hintIndex], null);
                } else if (levelNumber == 35 && !hintShown) {
                    hintIndex = 66;
                    hintShown = true;
                    MenuUtil.setItems(BitmapFont.labels[hintIndex], null);
                } else if (levelNumber == 36 && !hintShown) {
                    hintIndex = 63;
                    hintShown = true;
                    MenuUtil.setItems(BitmapFont.labels[hintIndex], null);
                }
                MenuUtil.playMusic(5);
                return;
            } else if (dazedTimer > 0 || transitionState != 0) {
                lastKey = 0;
                return;
            } else if (warpState != 0) {
                return;
            } else {
                if (transitionState != 0) {
                    transitionState = 2;
                }
                String[] prompt;
                if (playerHurt) {
                    // Once hurtTimer has reached 0 and health remains, a key starts a respawn
                    // lasting 40 in invincibleTimer.
                    if (hurtTimer == 0 && health > 0) {
                        playerHurt = false;
                        wasHurt = false;
                        animFrame = 0;
                        invincible = true;
                        invincibleTimer = 40;
                        return;
                    }
                    // When soulY has gone negative with no health left, the next key
                    // decides between a continue, name entry or a plain reset.
                    if (soulY < 0 && health == 0) {
                        if (continueCount > 0) {
                            // The continue prompt is built from a copy of text 35, so appending
                            // the lives count leaves the shared text unchanged. With 2 lives, "2"
                            // is added to the end of the first line.
                            prompt = new String[BitmapFont.labels[35].length];
                            for (int line = 0; line < BitmapFont.labels[35].length; line++) {
                                prompt[line] = BitmapFont.labels[35][line];
                            }
                            prompt[0] = prompt[0] + continueCount;
                            // State 8 is set directly, so declining returns to in-game menu 5.
                            gameState = 8;
                            MenuUtil.setItems(prompt, null);
                            MenuUtil.dialogAction = 3;
                        } else if (beatsScore(points, bonusMode)) {
                            MenuUtil.setItems(BitmapFont.labels[38], null);
                            MenuUtil.resetText();
                            gameState = 10;
                        } else {
                            entityX = null;
                            showMainMenu();
                        }
                    }
                    // Keys pressed while dead are consumed and do not carry over into the respawn.
                    lastKey = 0;
                    return;
                }
                switch (lastKey) {
                    case -62:
                    case 54:
                        // Right: while jumpPhase is 1, movement is delegated to moveRight.
                        if (jumpPhase == 1) {
                            moveRight();
                            break;
                        } else if (playerFacing == facingRight && jumpPhase != 2) {
                            animFrame = (byte) ((animFrame + 1) % 4);
                            if (velocityX == 8 && jumpPhase != 2) {
                                smokeX[0] = entityX[0] - 12;
                                smokeY[0] = entityY[0] + 9;
                            }
                        } else {
                            animFrame = 0;
                            if (jumpPhase != 2) {
                                puffLeftX = entityX[0] - 2;
                                puffLeftY = entityY[0] + 8;
                                puffLeftFrame = 0;
                            }
                        }
                        if (isBlockedRight(0)) {
                            // step up onto a block
                            entityY[0] -= 8;
                            entityX[0] += 8;
                            if (isBlockedAtMiddle(0)) {
                                entityY[0] += 8;
                                entityX[0] -= 8;
                            }
                            playerFacing = facingRight;
                            break;
                        } else {
                            // Reversing first only stops. On plain ground, continuing right at a
                            // speed other than 8 snaps to 8 and aligns entityX[0] to 4 mod 8: 13
                            // becomes 12 and 16 becomes 20.
                            if (velocityX < 0) {
                                velocityX = 0;
                            } else if (!slippery && !slowMovement && playerFacing == facingRight && velocityX != 8) {
                                velocityX = 8;
                                entityX[0] += 4 - entityX[0] % 8;
                            }
                            playerFacing = facingRight;
                            if (airDrift != 0) {
                                airDrift = 0;
                            }
                            entityX[0] += velocityX;
                            // Slippery ground adds 2 momentum per step, up to 14.
                            if (slippery && momentum < 14) {
                                momentum += 2;
                            }
                            if (slowMovement) {
                                velocityX = 3;
                            } else if ((velocityX + (momentum / 2)) < 8) {
                                velocityX++;
                            } else {
                                velocityX = 8 - (momentum / 2);
                            }
                            break;
                        }
                    case -61:
                    case 52:
                        // Left mirrors right: the trail effect appears on a turn, and smoke
                        // appears 12 px ahead of entityX[0] at speed -8.
                        if (jumpPhase == 1) {
                            moveLeft();
                            break;
                        } else if (playerFacing == facingLeft && jumpPhase != 2) {
                            animFrame = (byte) ((animFrame + 1) % 4);
                            if (velocityX == -8 && jumpPhase != 2) {
                                smokeX[0] = entityX[0] + 12;
                                smokeY[0] = entityY[0] + 9;
                            }
                        } else {
                            animFrame = 0;
                            if (jumpPhase != 2) {
                                puffRightX = entityX[0] + 2;
                                puffRightY = entityY[0] + 8;
                                puffRightFrame = 0;
                            }
                        }
                        if (isBlockedLeft(0)) {
                            // step up onto a block
                            entityY[0] -= 8;
                            entityX[0] -= 8;
                            if (isBlockedAtMiddle(0)) {
                                entityY[0] += 8;
                                entityX[0] += 8;
                            }
                            playerFacing = facingLeft;
                            break;
                        } else {
                            // Mirror of the right-hand speed rules, with the limit at -8 -
                            // momentum/2 and the alignment step the same formula.
                            if (velocityX > 0) {
                                velocityX = 0;
                            } else if (!slippery && !slowMovement && playerFacing == facingLeft && velocityX != -8) {
                                velocityX = -8;
                                entityX[0] += 4 - entityX[0] % 8;
                            }
                            playerFacing = facingLeft;
                            if (airDrift != 0) {
                                airDrift = 0;
                            }
                            entityX[0] += velocityX;
                            // Momentum goes down to -14 in steps of 2.
                            if (slippery && momentum > -14) {
                                momentum -= 2;
                            }
                            if (slowMovement) {
                                velocityX = -3;
                            } else if ((velocityX + (momentum / 2)) > -8) {
                                velocityX--;
                            } else {
                                velocityX = (-8) - (momentum / 2);
                            }
                            break;
                        }
                    case -60:
                    case 56:
                        // enter a door close to the player
                        if (clearTimer < 28) {
                            // The loop does not stop at a match, so when several doors are in
                            // range the last one wins.
                            for (int door = 0; door < warpCount; door++) {
                                int dx = entityX[0] - warpX[door];
                                int dy = entityY[0] - warpY[door];
                                if (((dx * dx) + (dy * dy)) < 100) {
                                    warpState = 2;
                                    currentWarp = door;
                                    entityX[0] = warpX[door];
                                    // Door types other than 1 get a delay of 10 before the door
                                    // sequence runs.
                                    if (warpType[currentWarp] != 1) {
                                        burstStep = 10;
                                    }
                                    burstX = entityX[0];
                                    burstY = entityY[0];
                                    if (slippery) {
                                        momentum = 0;
                                    }
                                }
                            }
                        }
                        lastKey = 0;
                        // falls through
                    default:
                        // This is reached from the door case and from unlisted keys. While
                        // jumpPhase is 1, the key is rewritten to the up code so the next call
                        // handles it as up.
                        if (jumpPhase != 1) {
                            break;
                        }
                        lastKey = -59;
                        break;
                    case -59:
                    case 50:
                        // Up runs stepJump, and on slippery ground also cancels all momentum.
                        stepJump();
                        if (slippery) {
                            momentum = 0;
                        }
                        break;
                    case -26:
                    case 53:
                        // While jumpPhase is 1, fire snaps entityY[0] down to the tile grid and ends
                        // climbing instead of shooting.
                        if (jumpPhase == 1) {
                            entityY[0] -= entityY[0] % tileHeight;
                            jumpPhase = 0;
                            break;
                        } else {
                            // A shot can start only from walk frames 0–3. It spends normal ammo
                            // first, then reserve, and the animation runs even with both at zero.
                            if (animFrame < 4) {
                                animFrame = 4;
                                if (projectileCharges > 0) {
                                    projectileCharges--;
                                } else if (wideCharges > 0) {
                                    wideCharges--;
                                }
                            }
                            // A queued shot resolves at once: facing right calls
                            // attackRight, any other facing calls attackLeft.
                            if (carryingEnemy) {
                                if (playerFacing == facingRight) {
                                    attackRight();
                                } else {
                                    attackLeft();
                                }
                                carryingEnemy = false;
                            }
                            lastKey = 0;
                            break;
                        }
                    case -4:
                    case -1:
                        // open the in-game menu
                        gameState = 5;
                        currentMenu = 15;
                        cursorIndex = 15;
                        menuItemCount = cycleLength(currentMenu);
                        lastKey = 0;
                        MenuUtil.stopMusic();
                        break;
                    // Keys '1' and '3' move directly through moveLeft/moveRight, without the
                    // walking rules above.
                    case 49:
                        moveLeft();
                        break;
                    case 51:
                        moveRight();
                        break;
                }
                // A single press is undone after one step: horizontal speed is dropped on plain
                // ground, and climbing ends unless jumpPhase is 1 with jumpStep at most 2.
                if (!keyDown) {
                    if (jumpPhase != 2) {
                        // Leaving a climb snaps entityY[0] down to a multiple of tileHeight when
                        // isBlockedAtFeet(0) holds.
                        if (jumpPhase == 1 && isBlockedAtFeet(0)) {
                            entityY[0] -= entityY[0] % tileHeight;
                        }
                        if (jumpPhase != 1 || jumpStep > 2) {
                            jumpPhase = 0;
                            jumpStep = 0;
                        }
                    }
                    if (!slippery) {
                        velocityX = 0;
                    }
                    // The key stays pending only during an early climb, with jumpPhase 1 and
                    // jumpStep of 2 or less, so that climb keeps going on the next call.
                    if (jumpPhase != 1 || jumpStep > 2) {
                        lastKey = 0;
                        return;
                    }
                }
            }
        } else {
            // No key: speed is dropped on plain ground and momentum fades by 1 per call toward 0,
            // so it runs out after at most 14 calls.
            if (!slippery) {
                velocityX = 0;
            }
            if (momentum > 0) {
                momentum--;
            }
            if (momentum < 0) {
                momentum++;
            }
            // Walk frames fall back to the standing frame 0.
            if (animFrame < 4) {
                animFrame = 0;
                return;
            }
            if (animFrame != 7) {
                // The shot cycle runs 4 → 5 → 6 → 0. Frame 5 is when the shot takes effect.
                animFrame = (byte) ((animFrame + 1) % 7);
                if (animFrame == 5) {
                    // poweredShot is set only when ammo or reserve is still above zero at this
                    // frame, which is after the press already spent one.
                    if (wideCharges > 0 || projectileCharges > 0) {
                        poweredShot = true;
                    }
                    // Facing right calls attackRight and places the trail 20 px and the
                    // flash 14 px to the right of entityX[0]. With jumpPhase 2 no effect is drawn.
                    if (playerFacing == facingRight) {
                        attackRight();
                        if (jumpPhase == 2) {
                            return;
                        }
                        puffRightX = entityX[0] + 20;
                        puffRightY = entityY[0] + 8;
                        puffLeftX = entityX[0] + 14;
                    } else {
                        attackLeft();
                        if (jumpPhase == 2) {
                            return;
                        }
                        // Facing left shifts both effects 34 px: from entityX[0] = 100 the trail
                        // lands at 86 and the flash at 80, against 120 and 114 when facing right.
                        puffRightX = (entityX[0] + 20) - 34;
                        puffRightY = entityY[0] + 8;
                        puffLeftX = (entityX[0] + 14) - 34;
                    }
                    puffLeftY = entityY[0] + 8;
                    // Resetting both frame counters restarts the effect animations from their
                    // first frame.
                    puffRightFrame = 0;
                    puffLeftFrame = 0;
                }
            }
        }
    }

    /*
     * Holds the game's shared static state on a Canvas and builds levels from packed resources. A
     * level starts either through loadLevel, which builds a fixed 40 by 27 arena whose bottom row is
     * solid, or through loadLevelData, which reads one record from /lev.pck holding tile and grid
     * sizes, a bit-packed collision mask, a background index, an item and entity list, and a marker
     * list. Both paths first call resetState, then load that background's tiles and animations with
     * loadLevelGraphics. They then allocate the parallel entity arrays, merge items with platforms
     * from MenuUtil.buildEdgeTiles, and finish with loadEnemyImages. loadPercent is written as a
     * loading-progress value along the way, and the small static setters and wrappers give other
     * classes access to this state.
     */
    /**
     * Nearly all state is static, so every instance and every caller shares one game; the instance
     * keeps only cheatSequence, hintShown, gameThread and arenaBackgrounds.
     */

	/**
	 * Reads /enemy.pck as a count of sprite sets followed by, for each set, a frame count and
	 * length-prefixed image bytes. Set i belongs to entity type i + 128 and is decoded only when
	 * some active entity needs it; the bytes of every other set are still read so the stream stays
	 * aligned for the next set.
	 */
	private static void loadEnemyImages() {
		InputStream stream = midlet.getClass().getResourceAsStream("/enemy.pck");
		DataInputStream dataStream = new DataInputStream(stream);
		enemyImages = null;
		int firstType = 128; // sprite index 0 belongs to entity type 128
		try {
			int numFrames = dataStream.readInt();
			int numAnimations = dataStream.readInt();
			enemyImages = new Image[numFrames + numAnimations][];
			for (int set = 0; set < numFrames + numAnimations; set++) {
				boolean loadSubList = false;
				// For example, with 50 sets in all, set 25 gives 10 + 90 * 25 / 50 = 55.
				loadPercent = 10 + 90 * set / (numFrames + numAnimations);
				// Only slots below activeCount are scanned, so with no active entities no set is
				// decoded. Types 190 to 196 and 199 and above are kept whenever any entity exists,
				// and some types pull in partner sets: 130/131, 134/135, 144/145, 152/153,
				// 154/155, 156/157 and 174/175 pull each other, 164 pulls 134 and 135, and 174
				// also pulls 152 to 155.
				for (int slot = 0; slot < activeCount; slot++) {
					if ((entityType[slot] == set + firstType) ||
						 (set + firstType >= 199)) {
						loadSubList = true;
					} else if (set + firstType >= 190 && set + firstType < 197) {
						loadSubList = true;
					} else if (set + firstType == 134 && entityType[slot] == 164) {
						loadSubList = true;
					} else if (set + firstType == 135 && entityType[slot] == 164) {
						loadSubList = true;
					} else if (set + firstType == 156 && entityType[slot] == 157) {
						loadSubList = true;
					} else if (set + firstType == 157 && entityType[slot] == 156) {
						loadSubList = true;
					} else if (set + firstType == 154 && entityType[slot] == 155) {
						loadSubList = true;
					} else if (set + firstType == 155 && entityType[slot] == 154) {
						loadSubList = true;
					} else if (set + firstType == 152 && entityType[slot] == 153) {
						loadSubList = true;
					} else if (set + firstType == 153 && entityType[slot] == 152) {
						loadSubList = true;
					} else if (set + firstType == 144 && entityType[slot] == 145) {
						loadSubList = true;
					} else if (set + firstType == 145 && entityType[slot] == 144) {
						loadSubList = true;
					} else if (set + firstType == 130 && entityType[slot] == 131) {
						loadSubList = true;
					} else if (set + firstType == 131 && entityType[slot] == 130) {
						loadSubList = true;
					} else if (set + firstType == 174 && entityType[slot] == 175) {
						loadSubList = true;
					} else if (set + firstType == 175 && entityType[slot] == 174) {
						loadSubList = true;
					} else if (set + firstType == 153 && entityType[slot] == 174) {
						loadSubList = true;
					} else if (set + firstType == 152 && entityType[slot] == 174) {
						loadSubList = true;
					} else if (set + firstType == 155 && entityType[slot] == 174) {
						loadSubList = true;
					} else if (set + firstType == 154 && entityType[slot] == 174) {
						loadSubList = true;
					} else if (set + firstType == 134 && entityType[slot] == 135) {
						loadSubList = true;
					} else if (set + firstType == 135 && entityType[slot] == 134) {
						loadSubList = true;
					}
				}
				int imageSize;
				// A frame count of zero means the set has no data of its own.
				if ((imageSize = dataStream.readInt()) != 0) {
					enemyImages[set] = loadSubList ? new Image[imageSize] : null;
					for (int frameIndex = 0; frameIndex < imageSize; frameIndex++) {
						int byteCount = dataStream.readInt();
						byte[] byteArray = null;
						if (loadSubList) {
							byteArray = new byte[byteCount];
						}
						// unused sprites are read and skipped
						for (int i = 0; i < byteCount; i++) {
							if (loadSubList) {
								byteArray[i] = dataStream.readByte();
							} else {
								dataStream.readByte();
							}
						}
						if (loadSubList) {
							// In sets below 36, frame 0 and frame 1 share one grayFrameFlags entry
							// per pair of sets (sets 4 and 5 both use grayFrameFlags[2]). When that
							// entry is 1, the bytes read for frame 1 are discarded: frame 1
							// becomes the original frame 0 and frame 0 becomes its grayscale copy.
							if (set < 36 && frameIndex == 1 && grayFrameFlags[set / 2] == 1) {
								enemyImages[set][frameIndex] = enemyImages[set][frameIndex - 1];
								enemyImages[set][frameIndex - 1] = MenuUtil.toGrayscale(enemyImages[set][frameIndex - 1]);
							} else if (byteCount > 0) {
								try {
									enemyImages[set][frameIndex] = Image.createImage(byteArray, 0, byteCount);
								} catch (Exception ex) {
									System.out.println("ERRRRRRRROOOOOOOORRRRRRR " + ex + " " + enemyImages[set][frameIndex]);
								}
							}
						}
					}
				} else {
					enemyImages[set] = null;
					// odd sprites below 36 without data mirror the previous sprite
					if (set < 36 && loadSubList && set % 2 == 1) {
						// The mirrored set has as many frames as the set before it, and null
						// frames stay null.
						enemyImages[set] = new Image[enemyImages[set - 1].length];
						for (int frameIndex = 0; frameIndex < enemyImages[set - 1].length; frameIndex++) {
							if (enemyImages[set - 1][frameIndex] != null) {
								enemyImages[set][frameIndex] = MenuUtil.flipHorizontal(enemyImages[set - 1][frameIndex]);
							}
						}
					}
				}
			}
			dataStream.close();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Fills tileImages[level], animImages[level] and frameCounts[level] from a pack of tile images
	 * followed by animation sets. With skipImages the bytes are still consumed, but every tile is
	 * stored as null.
	 */
	private static void loadLevelGraphics(int level, boolean skipImages) {
		InputStream stream = midlet.getClass().getResourceAsStream("/lev0.pck");
		DataInputStream dataStream = new DataInputStream(stream);
		try {
			int numImages = dataStream.readInt();
			int numAnimations = dataStream.readInt();
			tileImages[level] = new Image[numImages];
			for (int ii = 0; ii < numImages; ii++) {
				int byteCount;
				if ((byteCount = dataStream.readInt()) != 0) {
					byte[] data = new byte[byteCount];
					for (int jj = 0; jj < byteCount; jj++) {
						data[jj] = dataStream.readByte();
					}
					tileImages[level][ii] = skipImages ? null : Image.createImage(data, 0, byteCount);
				} else {
					tileImages[level][ii] = null;
					// Tiles below 10 at odd indexes with no data become the mirror of the even
					// tile before them, so tiles come in left/right pairs.
					if (ii < 10 && ii % 2 == 1 && !skipImages) {
						tileImages[level][ii] = MenuUtil.flipHorizontal(tileImages[level][ii - 1]);
					}
				}
			}
			animImages[level] = new Image[numAnimations][];
			frameCounts[level] = new byte[numAnimations];
			for (int ii = 0; ii < numAnimations; ii++) {
				int numFrames;
				if ((numFrames = dataStream.readInt()) != 0) {
					frameCounts[level][ii] = (byte) numFrames;
					// Animation 0 always reports 3 frames, whatever count the pack stores, though
					// all stored frames are still decoded.
					if (ii == 0) {
						frameCounts[level][ii] = 3;
					}
					animImages[level][ii] = new Image[numFrames];
					for (int jj = 0; jj < numFrames; jj++) {
						int byteCount;
						byte[] data = new byte[byteCount = dataStream.readInt()];
						for (int kk = 0; kk < byteCount; kk++) {
							data[kk] = dataStream.readByte();
						}
						animImages[level][ii][jj] = Image.createImage(data, 0, byteCount);
					}
				} else {
					animImages[level][ii] = null;
					frameCounts[level][ii] = 0;
				}
			}
			dataStream.close();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Puts per-level counters, timers and flags back to their starting values; the caller passes
	 * the endless flag in. Each call also creates new flame and debris arrays.
	 */
	private static void resetState(boolean setEndless) {
		blinkTick = 0;
		cameraOverrideX = 0;
		keyDown = false;
		lastKey = 0;
		jumpStep = 0;
		jumpPhase = 0;
		fallSpeed = 2;
		velocityX = 4;
		lastRemoved = -1;
		// The count is cleared only when no entity arrays exist yet, so a reset that keeps
		// existing arrays also keeps the current count.
		if (entityX == null) {
			activeCount = 0;
		}
		playerFacing = facingRight;
		lockX = -1;
		animFrame = 0;
		attackDirection = 0;
		carryingEnemy = false;
		playerHurt = false;
		wasHurt = false;
		hurtTimer = 0;
		soulY = -1;
		puffRightFrame = 4;
		puffLeftFrame = 4;
		bonusOnField = false;
		projectileCharges = 0;
		enemyFreezeTimer = 0;
		windOffsets = null;
		clearTimer = 0;
		struckSlot = -1;
		framesSinceBonus = 0;
		bonusMode = setEndless;
		waveSize = 3;
		transitionState = 1;
		transitionStep = 0;
		warpState = 0;
		warpStep = 4;
		bossLevel = false;
		bossHitTimer = 0;
		dazedTimer = 0;
		fallTicks = 0;
		burstStep = 20;
		smokeX = new int[] { 0, 0, 0 };
		smokeY = new int[] { 0, 0, 0 };
		wideCharges = 0;
		poweredShot = false;
		// Each level starts with the player invincible.
		invincible = true;
		invincibleTimer = 40;
		windLeft = -1;
		windRight = -1;
		windPush = 0;
		zoneLeft = -1;
		slowMovement = false;
		debrisY = new int[8];
		slippery = false;
		momentum = 0;
		// Each debris entry gets its own randomInt(60) value.
		for (int ii = 0; ii < 8; ii++) {
			debrisY[ii] = randomInt(60);
		}
	}

	/**
	 * Builds a fixed arena with no level file. levelOrder is indexed with level - 51, so level
	 * must lie within that table's range.
	 */
	private final void loadLevel(byte level) {
		resetState(false);
		activeCount = 0;
		sceneStep = 0;
		invincibleTimer = 10;
		tileWidth = 8;
		tileHeight = 8;
		gridWidth = 40;
		gridHeight = 27;
		mapPixelWidth = (short) (gridWidth * tileWidth);
		mapPixelHeight = (short) (gridHeight * tileHeight);
		MenuUtil.backgroundType = this.arenaBackgrounds[level - 51];
		MenuUtil.backgroundType = 2;
		// The current background is always released first, which leaves tilesetIndex at -1, so the
		// check below always passes and graphics are always reloaded.
		if (tilesetIndex != -1) {
			animImages[tilesetIndex] = null;
			frameCounts[tilesetIndex] = null;
			tileImages[tilesetIndex] = null;
			tilesetIndex = -1;
		}
		if (MenuUtil.backgroundType != tilesetIndex) {
			if (tilesetIndex != -1) {
				tileImages[tilesetIndex] = null;
			}
			loadLevelGraphics(MenuUtil.backgroundType, false);
			tilesetIndex = MenuUtil.backgroundType;
		}
		MenuUtil.initBackground();
		cameraOverrideX = -188;
		// Every cell starts open and only row gridHeight - 1 (row 26) is solid, giving a single
		// floor.
		collisionMap = new boolean[gridHeight][gridWidth];
		for (int y = 0; y < gridHeight; y++) {
			for (int x = 0; x < gridWidth; x++) {
				collisionMap[y][x] = false;
			}
		}
		for (int x = 0; x < gridWidth; x++) {
			collisionMap[gridHeight - 1][x] = true;
		}
		// Level 54 gets 8 slots and every other level gets 6.
		maxEntities = level == 54 ? 8 : 6;
		entityX = new int[maxEntities];
		entityY = new int[maxEntities];
		entityType = new int[maxEntities];
		entityHalfWidth = new int[maxEntities];
		entityHalfHeight = new int[maxEntities];
		entityMode = new int[maxEntities];
		entityHp = new int[maxEntities];
		entityTimer = new byte[maxEntities];
		int ii = 0;
		while (ii < maxEntities) {
			entityMode[ii++] = 0;
		}
		// The player goes into slot 0 first, then one opponent: type 178 for level 57, otherwise
		// type 174.
		allocateSlot(9, 200, 0);
		if (level == 57) {
			allocateSlot(280, 170, 178);
		} else {
			allocateSlot(370, 187, 174);
		}
		// With a 40 by 27 grid: columns = 40 / 4 + 1 = 11, rows term = ((27 - 4) / 7 + 2) * 2 =
		// 10, total 21.
		short columns = (short) (gridWidth / 4 + 1);
		short total = (short) (columns + ((gridHeight - 4) / 7 + 2) * 2);
		tileCount = total;
		tileListX = new short[total];
		tileListY = new short[total];
		tileListType = new short[total];
		MenuUtil.buildEdgeTiles(tileListX, tileListY, tileListType, total);
		warpCount = 0;
		// Enemy sprites are loaded after slots are filled, because loadEnemyImages picks sets from
		// entityType of the active slots.
		loadEnemyImages();
		updateSpriteSizes();
		// This path uses levelHintIds[level - 1], while loadLevelData uses levelHintIds[level]; a
		// positive value picks the dialogue text to show.
		hintIndex = levelHintIds[level - 1];
		if (hintIndex > 0) {
			MenuUtil.setItems(BitmapFont.labels[hintIndex], null);
		}
	}

	/**
	 * Returns true once the whole record is read. Level records in /lev.pck start at level 30, and
	 * each one is prefixed with its byte length.
	 */
	private final boolean loadLevelData(byte level, boolean setEndless) {
		hintShown = false;
		resetState(setEndless);
		sceneStep = 0;
		if (level == 29) {
			bossBarWidth = 16;
		}
		DataInputStream dataStream =
				new DataInputStream(midlet.getClass().getResourceAsStream("/lev.pck"));
		try {
			// skip the records of the preceding levels
			int levelsToSkip = level - 30;
			for (int ii = 0; ii < levelsToSkip; ii++) {
				int byteCount = dataStream.readInt();
				for (int jj = 0; jj < byteCount; jj++) {
					dataStream.readByte();
				}
			}
			dataStream.readInt();
		} catch (Exception ex) {
		}
		try {
			// Header values are stored as shorts but narrowed to bytes, so values above 127 wrap
			// around.
			tileWidth = (byte) dataStream.readShort();
			tileHeight = (byte) dataStream.readShort();
			gridWidth = (byte) dataStream.readShort();
			gridHeight = (byte) dataStream.readShort();
			mapPixelWidth = (short) (gridWidth * tileWidth);
			mapPixelHeight = (short) (gridHeight * tileHeight);
			MenuUtil.backgroundType = (byte) dataStream.readShort();
			MenuUtil.initBackground();
			short mapByteCount = dataStream.readShort();
			dataStream.readShort();
			dataStream.readShort();
			int encodedMapSize;
			// The buffer holds encodedMapSize bits rounded up to whole bytes: 1080 bits gives 135
			// bytes and 1081 gives 136. If mapByteCount is larger than the buffer, the index error
			// is caught below and the method returns false.
			byte[] packed = new byte[(encodedMapSize = dataStream.readInt()) / 8
					+ ((encodedMapSize % 8 > 0) ? 1 : 0)];
			for (int ii = 0; ii < mapByteCount; ii++) {
				packed[ii] = dataStream.readByte();
			}
			collisionMap = MenuUtil.unpackMask(packed);
			int bgIndex = dataStream.readInt();
			if (tilesetIndex != -1) {
				animImages[tilesetIndex] = null;
				frameCounts[tilesetIndex] = null;
				tileImages[tilesetIndex] = null;
				tilesetIndex = -1;
			}
			if (bgIndex != tilesetIndex) {
				if (tilesetIndex != -1) {
					tileImages[tilesetIndex] = null;
				}
				loadLevelGraphics(bgIndex, false);
				tilesetIndex = bgIndex;
			}
			int itemCount;
			// In this first list, types below 128 are items and 128 to 195 are entities counted
			// toward capacity; type 174 sets bossLevel.
			short[] itemX = new short[itemCount = dataStream.readInt()];
			short[] itemY = new short[itemCount];
			short[] itemTypes = new short[itemCount];
			tileCount = 0;
			maxEntities = 1;
			bossLevel = false;
			for (int ii = 0; ii < itemCount; ii++) {
				itemX[ii] = dataStream.readShort();
				itemY[ii] = dataStream.readShort();
				itemTypes[ii] = dataStream.readShort();
				if (itemTypes[ii] == 174) {
					bossLevel = true;
				}
				if (itemTypes[ii] < 128) {
					tileCount++;
				} else if (itemTypes[ii] < 196) {
					maxEntities++;
				}
			}
			if (setEndless) {
				maxEntities = 12;
			}
			// Capacity is count plus half plus 5. For example, the player plus 6 entities gives 7
			// + 3 + 5 = 15, and endless gives 12 + 6 + 5 = 23.
			maxEntities += (maxEntities >> 1) + 5;
			// The extra 5 slots for bossLevel are added only while the arrays are allocated and
			// removed just after, so the arrays stay 5 longer than maxEntities.
			if (bossLevel) {
				maxEntities += 5;
			}
			boolean keepEntities = false;
			// When arrays remain from an earlier level they are reused unchanged; then no player
			// slot is added and no listed entities are spawned.
			if (entityX != null) {
				keepEntities = true;
			} else {
				entityX = new int[maxEntities];
				entityY = new int[maxEntities];
				entityType = new int[maxEntities];
				entityHalfWidth = new int[maxEntities];
				entityHalfHeight = new int[maxEntities];
				entityMode = new int[maxEntities];
				entityHp = new int[maxEntities];
				entityTimer = new byte[maxEntities];
				int ii = 0;
				while (ii < maxEntities) {
					entityMode[ii++] = 0;
				}
			}
			if (bossLevel) {
				maxEntities -= 5;
			}
			if (!keepEntities) {
				// The player's bottom edge is placed at y = 197, using the height of images[0].
				allocateSlot(16, 197 - images[0].getHeight(), 0);
			}
			short columns = (short) (gridWidth / 4 + 1);
			short platformCount = (short) (columns + ((gridHeight - 4) / 7 + 2) * 2);
			tileCount += platformCount;
			short[] platX = new short[platformCount];
			short[] platY = new short[platformCount];
			short[] platType = new short[platformCount];
			MenuUtil.buildEdgeTiles(platX, platY, platType, platformCount);
			short platform = 0;
			tileListX = new short[tileCount];
			tileListY = new short[tileCount];
			tileListType = new short[tileCount];
			int tile = 0;
			// A first endless load starts with spawnWave. Otherwise the next level is
			// recorded, and on every tenth level the coins are saved into checkpointScore.
			if (bonusMode && !keepEntities) {
				spawnWave(false, true);
			} else {
				recordLevel(level + 1);
				if (level % 10 == 0) {
					checkpointScore = points;
				}
			}
			// merge the level's items with the generated platforms, ordered by x
			for (int jj = 0; jj < itemCount; jj++) {
				if (itemTypes[jj] < 128) {
					// The merge needs the level's items sorted by x: every platform with a smaller
					// x goes in before each item.
					while (platform < platformCount && platX[platform] < itemX[jj]) {
						tileListX[tile] = platX[platform];
						tileListY[tile] = platY[platform];
						tileListType[tile++] = platType[platform++];
					}
					tileListX[tile] = itemX[jj];
					tileListY[tile] = itemY[jj];
					tileListType[tile++] = itemTypes[jj];
				} else if (itemTypes[jj] < 196 && !setEndless && !keepEntities) {
					allocateSlot(itemX[jj], itemY[jj], itemTypes[jj]);
				}
			}
			// Platforms left over are appended, so tile ends at tileCount.
			while (platform < platformCount) {
				tileListX[tile] = platX[platform];
				tileListY[tile] = platY[platform];
				tileListType[tile++] = platType[platform++];
			}
			int markerCount;
			// Reads the second list, which holds markers, not entities.
			short[] markerX = new short[markerCount = dataStream.readInt()];
			short[] markerY = new short[markerCount];
			short[] markerTypes = new short[markerCount];
			warpCount = 0;
			for (int ii = 0; ii < markerCount; ii++) {
				markerX[ii] = dataStream.readShort();
				markerY[ii] = dataStream.readShort();
				markerTypes[ii] = dataStream.readShort();
				// For example, with 10 markers, marker 4 gives 5 + 5 * 4 / 10 = 7.
				loadPercent = 5 + 5 * ii / markerCount;
				if (markerTypes[ii] == 0) {
					// The player start is given in tiles and converted to the cell's horizontal
					// centre. With tileWidth 8, a marker at (3, 10) gives entityX 28, entityY 80,
					// transitionX 20 and transitionY 88.
					entityX[0] = markerX[ii] * tileWidth + (tileWidth >> 1);
					entityY[0] = markerY[ii] * tileHeight;
					transitionX = entityX[0] - 8;
					transitionY = entityY[0] + tileHeight;
				} else if (markerTypes[ii] == 1 || markerTypes[ii] == 2) {
					warpCount++;
				} else if (markerTypes[ii] == 3) {
					// Sets up a swinging vertical band four tiles wide, centred on the marker,
					// reaching from y = 40 to the bottom of the map, with six random offsets
					// inside the map height.
					windLeft = (markerX[ii] - 2) * tileWidth;
					windRight = (markerX[ii] + 2) * tileWidth;
					windTop = 40;
					windBottom = mapPixelHeight;
					windLifts = true;
					windOffsets = new int[6];
					for (int jj = 0; jj < 6; jj++) {
						windOffsets[jj] = randomInt(mapPixelHeight);
					}
				} else if (markerTypes[ii] == 4) {
					// The first type 4 marker sets the zone's top-left corner. The second sets the
					// bottom-right corner one tile past its cell, so it is exclusive. resetState's
					// -1 in zoneLeft marks that the first corner is still unset.
					if (zoneLeft == -1) {
						zoneLeft = markerX[ii] * tileWidth;
						zoneTop = markerY[ii] * tileHeight;
					} else {
						zoneRight = (markerX[ii] + 1) * tileWidth;
						zoneBottom = (markerY[ii] + 1) * tileHeight;
					}
				} else if (markerTypes[ii] == 5) {
					slippery = true;
				} else if (markerTypes[ii] == 6) {
					// Types 6 and 7 set up a band across the full map width, four tiles tall
					// around the marker row, moving at +6 or -6.
					windLifts = false;
					windLeft = 1;
					windRight = mapPixelWidth;
					windTop = (markerY[ii] - 2) * tileHeight;
					windBottom = (markerY[ii] + 2) * tileHeight;
					windPush = 6;
					windOffsets = new int[6];
					for (int jj = 0; jj < 6; jj++) {
						windOffsets[jj] = randomInt(mapPixelWidth);
					}
				} else if (markerTypes[ii] == 7) {
					windLifts = false;
					windLeft = 1;
					windRight = mapPixelWidth;
					windTop = (markerY[ii] - 2) * tileHeight;
					windBottom = (markerY[ii] + 2) * tileHeight;
					windPush = -6;
					windOffsets = new int[6];
					for (int jj = 0; jj < 6; jj++) {
						windOffsets[jj] = randomInt(mapPixelWidth);
					}
				}
			}
			warpX = new int[warpCount];
			warpY = new int[warpCount];
			warpType = new byte[warpCount];
			// The second pass counts warpCount back down, so traps fill their arrays from the
			// end. Positions use a fixed shift of 3 (times 8) whatever tileWidth is; marker type 1
			// becomes trap kind 0 and type 2 becomes kind 1.
			for (int ii = 0; ii < markerCount; ii++) {
				if (markerTypes[ii] == 1 || markerTypes[ii] == 2) {
					warpCount--;
					warpX[warpCount] = (markerX[ii] << 3) + (tileWidth >> 1);
					warpY[warpCount] = (markerY[ii] << 3) + (tileHeight >> 1);
					if (markerTypes[ii] == 1) {
						warpType[warpCount] = 0;
					} else {
						warpType[warpCount] = 1;
					}
				}
			}
			// The count was used up by the fill above and is restored from the array length.
			warpCount = warpX.length;
			// An endless reload that keeps existing arrays runs loadWaveImages instead of
			// reloading enemy sprites.
			if (bonusMode && keepEntities) {
				loadWaveImages();
			} else {
				loadEnemyImages();
			}
			if (!keepEntities) {
				updateSpriteSizes();
			}
			hintIndex = levelHintIds[level];
			// Endless mode always shows dialogue text 58.
			if (bonusMode) {
				MenuUtil.setItems(BitmapFont.labels[58], null);
			} else if (hintIndex > 0) {
				MenuUtil.setItems(BitmapFont.labels[hintIndex], null);
			}
			dataStream.close();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Each call moves the player up by jumpRiseTable[jumpStep]. The first five calls only advance
	 * jumpStep; the sixth, with index 5, also ends the rise and switches to phase 2. Phase 2
	 * returns at once until other code changes jumpPhase.
	 */
	private static void stepJump() {
		if (jumpPhase == 2) {
			return;
		}
		jumpPhase = 1;
		entityY[0] -= jumpRiseTable[jumpStep];
		if (jumpStep < 5) {
			jumpStep++;
			return;
		}
		if (jumpPhase == 1 && isBlockedAtFeet(0)) {
			// Snaps the player down to the top of its tile row when blocked above: with tileHeight
			// 8, y = 83 becomes 80.
			entityY[0] -= entityY[0] % tileHeight;
		}
		jumpStep = 0;
		jumpPhase = 2;
		// The fall starts over at speed 2 with a fresh animation count.
		fallSpeed = 2;
		lastKey = 0;
	}

	public final void hideNotify() {
		// The game is flagged as over whenever the canvas leaves the screen.
		interrupted = true;
	}

	public static GameMIDlet getMidlet() {
		return midlet;
	}

	public static void initScores() {
		initScoreTables();
	}

	/**
	 * The setters that follow return their argument, so they can be used inside expressions.
	 */
	public static Image setSplashImage(Image image) {
		splashImage = image;
		return image;
	}

	public static int setLastKey(int value) {
		lastKey = value;
		return value;
	}

	public static boolean setKeyDown(boolean value) {
		keyDown = value;
		return value;
	}

	public static boolean isRunning() {
		return running;
	}

	public static int setLoadPercent(int value) {
		loadPercent = value;
		return value;
	}

	public static byte setGameState(byte value) {
		gameState = value;
		return value;
	}

	public static void startLevel(RMCanvas canvas, byte level) {
		canvas.loadLevel(level);
	}

	public static boolean tryStartLevel(RMCanvas canvas, byte level, boolean setEndless) {
		return canvas.loadLevelData(level, setEndless);
	}

	public static void stepGame(RMCanvas canvas) {
		canvas.handleInput();
	}

	public static long setFrameTime(long value) {
		frameTimeMs = value;
		return value;
	}

	public static byte getGameState() {
		return gameState;
	}

	public static int countMenuItems(int start) {
		return cycleLength(start);
	}
}
