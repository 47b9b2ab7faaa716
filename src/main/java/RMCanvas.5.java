/*
 * Keeps the game's shared state in static fields and parallel arrays, and drives player movement,
 * hits on nearby sprites and level switching for a MIDP canvas. Each entity array is indexed by
 * slot: slot 0 is the player, and slots 1 up to activeCount-1 are other sprites, with active
 * holding each slot's state code. The two enemy-update methods pick a music track, may spawn a
 * sprite at the player and lock a region around it in lockX/lockMinY/lockMaxY, then damage sprites
 * inside a window on one side of the player. changeLevel repaints with direction at 0 before
 * loading and at 1 after, and resetLevel reloads graphics and sets fixed grid sizes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class RMCanvas extends Canvas {

    public static boolean useAltMode = false;
    public static boolean fullKeyboard = false;
    public String message = "";
    public static boolean paused = false;
    public static int lives;
    private static int tickCount = 0;
    private boolean started = false;
    public static int[] nextIndex;
    public static int[] prevIndex;
    public static int[] slotValues;
    public static int[] activeFlags;
    public static int cameraX2 = 0;
    public static int selectedIndex = 0;
    public static int itemCount = 0;
    public static int highestLevel = 0;
    public static int[] itemIds;
    public static int[] itemCounts;
    public static int[] itemStates;
    public static int[] itemTypes;
    public static int[] ammoCounts;
    public static int[] itemPrices;
    public static String[] itemNames;
    public static String[] altSlotNames;
    public static int introTimer;
    public static int continueCount;
    private static int savedRow;
    public static int coins;
    public static int currentLevel2;
    private static int attackTimer;
    private static boolean fastLane;
    private static int facing;
    private static byte direction;
    private static int facingLeft = 1;
    private static int facingRight = 2;
    private static byte animFrame2;
    private static int lockX;
    private static int lockMinY;
    private static int lockMaxY;
    private static boolean canMove;
    private static int momentum;
    private static byte aiMode;
    public static int[] entityX;
    public static int[] entityY;
    public static int[] entityState;
    private static boolean hasHitWall;
    private static int bonusCountB;
    public static int[] entityHeights;
    public static int[] entityType;
    public static int[] active;
    public static byte[] entityKind;
    public static byte activeCount;
    private static byte attackPhase;
    private static int dashCount;
    private static int moveSpeed;
    public static Image[][] tileImages;
    public static Image[][][] animImages;
    private static byte[][] frameCounts;
    public static int levelIndex;
    public static boolean[][] collisionMap;
    public static byte gridWidth;
    public static short mapPixelWidth;
    public static short mapPixelHeight;
    public static byte gridHeight;
    public static byte tileWidth;
    public static byte tileHeight;
    private static GameMIDlet midlet;

    // True when the entity's column is outside the map or both tiles at its feet are solid
    private static boolean isBlocked(int index) {
        // The test column is taken 8 pixels right of the entity's x, so x=20 with tileWidth 8
        // gives column 3.
        int column = (entityX[index] + 8) / tileWidth;
        if (column >= 0 && column <= gridWidth - 1) {
            // The row holds the entity's feet: y=40 and height 16 with tileHeight 8 give row 7.
            int row = (entityY[index] + entityHeights[index]) / tileHeight;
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
     * highestLevel only rises; an equal n still refreshes activeFlags[20] with the current
     * alt-mode flag, so activeFlags must already be allocated.
     */
    public static final void recordLevel(int n) {
        if (n >= highestLevel) {
            highestLevel = n;
            activeFlags[20] = useAltMode ? 1 : 0;
        }
    }

    private static void updateEnemiesRight() {
        // The hit window reaches range pixels to the player's left and 16 to the right; with
        // player x=100 and range 40, sprites with x from 61 to 115 qualify. bonusCountB above 0
        // widens it to 100.
        int range = 40;
        int musicIndex;
        if (bonusCountB > 0) {
            range = 100;
            musicIndex = 1;
        } else {
            musicIndex = attackTimer <= 0 && !hasHitWall ? 0 : 2;
        }

        MenuUtil.playMusic(musicIndex);

        int slot;
        // A sprite is spawned only while attackTimer runs and no lock is set; the assignment keeps
        // the new slot, and -1 skips the setup.
        if (attackTimer > 0 && aiMode == 0 && (slot = spawnSpriteAt(entityX[0], entityY[0], 205, 16, 16)) != -1) {
            active[slot] = 12;
            aiMode = (byte) facingLeft;
            lockX = entityX[0];
            // The lock spans the player's height plus 10 pixels each way: y=50 and height 16 give
            // 24 to 76.
            lockMinY = entityY[0] - entityHeights[0] - 10;
            lockMaxY = entityY[0] + entityHeights[0] + 10;
        }

        // Starting at 1 skips the player in slot 0.
        for (slot = 1; slot < activeCount; slot++) {
            if (active[slot] != 0) {
                // Code 10 becomes 12 here and 11 in the left-hand update; it also starts a lock if
                // none is set.
                if (active[slot] == 10) {
                    active[slot] = 12;
                    if (aiMode == 0) {
                        aiMode = (byte) facingLeft;
                        lockX = entityX[0];
                        lockMinY = entityY[0] - entityHeights[0] - 10;
                        lockMaxY = entityY[0] + entityHeights[0] + 10;
                        animFrame2 = 3;
                    }
                } else if (!hasHitWall && entityType[slot] < 190 && entityX[slot] > entityX[0] - range && entityX[slot] < entityX[0] + 16
                        && entityY[slot] > entityY[0] - 30 && entityY[slot] < entityY[0] + 12 && entityState[slot] < 100 && active[slot] != 12
                        && active[slot] != 35 && active[slot] != 40 && active[slot] != 41 && active[slot] != 11) {

                    if (fastLane) {
                        // entityState acts as hit points. Each hit sets the slot's code to 8, and
                        // kind 50 marks a slot whose state has dropped below 1.
                        entityState[slot]--;
                        active[slot] = 8;
                        if (entityState[slot] < 1) {
                            entityKind[slot] = 50;
                        } else {
                            entityKind[slot] = 2;
                        }
                    } else {
                        entityState[slot]--;
                        active[slot] = 8;
                        if (entityState[slot] < 1) {
                            entityKind[slot] = 50;
                        } else {
                            entityKind[slot] = 2;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors updateEnemiesRight with the window flipped to the player's right, track 0 instead of
     * 1 while bonusCountB is positive, and spawned or converted sprites given code 11.
     */
    private static void updateEnemiesLeft() {
        int range = 40;
        int musicIndex;
        if (bonusCountB > 0) {
            range = 100;
            musicIndex = 0;
        } else {
            musicIndex = attackTimer > 0 || hasHitWall ? 2 : 0;
        }

        MenuUtil.playMusic(musicIndex);
        int slot;
        // Codes 11 and 12 are excluded from the hit test below, so sprites made here are never
        // damaged by it.
        if (attackTimer > 0 && aiMode == 0 && (slot = spawnSpriteAt(entityX[0], entityY[0], 205, 16, 16)) != -1) {
            active[slot] = 11;
            aiMode = (byte) facingRight;
            lockX = entityX[0];
            lockMinY = entityY[0] - entityHeights[0] - 10;
            lockMaxY = entityY[0] + entityHeights[0] + 10;
        }

        for (slot = 1; slot < activeCount; slot++) {
            if (active[slot] != 0) {
                if (active[slot] == 10) {
                    active[slot] = 11;
                    if (aiMode == 0) {
                        aiMode = (byte) facingRight;
                        lockX = entityX[0];
                        lockMinY = entityY[0] - entityHeights[0] - 10;
                        lockMaxY = entityY[0] + entityHeights[0] + 10;
                        animFrame2 = 3;
                    }
                } else if (!hasHitWall && entityType[slot] < 190 && entityX[slot] > entityX[0] - 16 && entityX[slot] < entityX[0] + range
                        && entityY[slot] > entityY[0] - 30 && entityY[slot] < entityY[0] + 12 && entityState[slot] < 100 && currentLevel2 < 51
                        && active[slot] != 40 && active[slot] != 35 && active[slot] != 41 && active[slot] != 12 && active[slot] != 11) {
                    if (fastLane) {
                        entityState[slot]--;
                        active[slot] = 8;
                        if (entityState[slot] < 1) {
                            entityKind[slot] = 50;
                        } else {
                            entityKind[slot] = 2;
                        }
                    } else {
                        entityState[slot]--;
                        active[slot] = 8;
                        if (entityState[slot] < 1) {
                            entityKind[slot] = 50;
                        } else {
                            entityKind[slot] = 2;
                        }
                    }
                }
            }
        }
    }

    /**
     * The levelIndex parameter shadows the static field of the same name, so that field is left
     * unchanged here.
     */
    private void changeLevel(int levelIndex, boolean isContinue, boolean loadSavedState) {
        tickCount = 0;
        currentLevel2 = levelIndex;
        direction = 0;
        ((Canvas) midlet.canvas).repaint();
        ((Canvas) midlet.canvas).serviceRepaints();

        // Player counters are reset only when no saved state is restored; a new game gets 3
        // continues and a continue gets 0.
        if (!loadSavedState) {
            //Reset Player State
            lives = 0;
            continueCount = 0;
            if (!isContinue) {
                continueCount = 3;
            }

            coins = 0;
            savedRow = 0;
            introTimer = 10;
        }

        // Levels above 50 pass their own number to loadLevel; the others go to loadLevelData as a
        // zero-based index, so level 1 loads data 0.
        if (levelIndex > 50) {
            loadLevel(((byte) levelIndex));
        } else {
            loadLevelData((byte) (levelIndex - 1), isContinue);
        }
        direction = 1;
        ((Canvas) midlet.canvas).repaint();
        ((Canvas) midlet.canvas).serviceRepaints();
    }

    /**
     * All four arrays have six slots; both name arrays start with the same Dialogues.texts[42][0]
     * entry.
     */
    private static final void initItemArrays() {
        ammoCounts = new int[6];
        itemPrices = new int[6];
        itemNames = new String[6];
        altSlotNames = new String[6];

        for (int index = 0; index < ammoCounts.length; index++) {
            ammoCounts[index] = 0;
            itemPrices[index] = 0;

            itemNames[index] = Dialogues.texts[42][0];
            altSlotNames[index] = Dialogues.texts[42][0];
        }
    }

    public static final void resetLevel() {
        direction = 4;

        cameraX2 = 0;
        selectedIndex = 0;
        // itemCount comes from cycleLength with cameraX2 just set to 0.
        itemCount = cycleLength(cameraX2);
        // Entry 0 is available only while introTimer is positive.
        activeFlags[0] = introTimer > 0 ? 1 : 0;
        // If the selection is inactive, nextIndex is followed until an entry with flag 1 appears;
        // the chain must reach one, or the loop never ends.
        if (activeFlags[selectedIndex] == 0) {
            do {
                selectedIndex = nextIndex[selectedIndex];
            } while (activeFlags[selectedIndex] != 1);
        }

        MenuUtil.backgroundType = 2;
        // The previous level's tiles, animations and frame counts are released before new graphics
        // load; -1 means none were loaded.
        if (levelIndex != -1) {
            tileImages[levelIndex] = null;
            animImages[levelIndex] = (Image[][]) null;
            frameCounts[levelIndex] = null;
        }

        loadLevelGraphics(MenuUtil.backgroundType, true);
        levelIndex = MenuUtil.backgroundType;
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
     * Facing changes even while attackPhase is 2, but that phase returns before any movement or
     * updateFall.
     */
    private final void moveLeft() {
        facing = facingLeft;
        if (attackPhase == 2) {
            return;
        }

        if (!isSupportedAt(0)) {
            // Speed is kept at magnitude 3 or more: -1 becomes -3, while -5 is kept.
            if (moveSpeed > -3) {
                moveSpeed = -3;
            }

            entityX[0] += moveSpeed;
            dashCount = moveSpeed;
            if (canMove) {
                // With canMove set, momentum is twice the step: -3 gives -6.
                momentum = dashCount << 1;
            }
        }

        updateFall();
    }

    /**
     * Mirrors moveLeft with the speed floored at 3: 1 becomes 3 and 5 is kept, and the step is
     * allowed only when isBlocked(0) is false at the current position.
     */
    private final void moveRight() {
        facing = facingRight;
        if (attackPhase == 2) {
            return;
        }

        if (!isBlocked(0)) {
            if (moveSpeed < 3) {
                moveSpeed = 3;
            }

            entityX[0] += moveSpeed;
            dashCount = moveSpeed;
            if (canMove) {
                momentum = dashCount << 1;
            }
        }

        updateFall();
    }
}
