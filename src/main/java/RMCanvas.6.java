/*
 * Turns the one pending key code into game actions, once per call, by dispatching on the byte
 * gameState. The states are: 1 waits for any key before play, 2 is play, 4/5 are menus, 6/7 are
 * text pages, 8/9 are confirmation dialogs and 10 is name entry. States 4, 7 and 9 form one family
 * and 5, 6 and 8 form the in-game family, and every switch keeps a screen inside its own family.
 * Nearly all state is static and shared with the rest of the class and with Ui and Texts. keyCode
 * is the pending key (0 means none), and keyRepeat decides whether a handled key stays pending for
 * the next call. The menu is a set of parallel int arrays indexed by item number, walked through
 * next, prev, child and parent links.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class RMCanvas extends Canvas
{
    public static boolean initialized = false;
    public String message = "";
    public static boolean cheatPending = false;
    public static boolean keyResetPending = false;
    private static long  frameTimeMs;
    public static int levelTicks;
    private boolean hintShown = false;
    /**
     * Next-item link per menu item, followed by the down keys until an item with menuEnabled 1 is
     * reached.
     */
    public static int[] menuNext;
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
     * 1 marks an item the cursor may stop on. The cursor loops only end on such an item, so every
     * next/prev chain must reach one.
     */
    public static int[] menuEnabled;
    /**
     * Parent menu of each item. It is compared with currentMenu to decide whether back goes to a
     * parent or to the root.
     */
    public static int[] menuParent;
    public static int currentMenu = 0; //current menu index
    public static int cursorIndex = 0; //current cursor index
    /**
     * Number of items in currentMenu, recomputed by countMenuItems after every menu change except
     * opening the submenu of item 7, where it is forced to 1.
     */
    public static int menuItemCount = 0;
    /**
     * Reset to 0 on every menu key press.
     */
    private static int menuIdleTime = 0;
    /**
     * Set to 8 after a down move and to 4 after an up move of the menu cursor.
     */
    private static int cursorMove = 0;
    /**
     * Nonzero while a scripted tutorial runs. handleInput then discards most real keys and injects
     * its own.
     */
    public static int tutorialStep;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectType;
    /**
     * Text index of the hint on screen. Above 0 means a hint is open, and -1 means it was
     * dismissed.
     */
    public static int hintIndex;
    public static int[] levelRecords;
    public static int[] levelStats;
    public static int[] highScores;
    public static int[] bonusHighScores;
    public static String[] highScoreNames;
    public static String[] bonusHighScoreNames;
    public static boolean bonusMode;
    public static Image[] images;
    public static int health;
    public static int lives;
    /**
     * Score restored when a continue is accepted in the dialog.
     */
    private static int levelStartScore;
    public static int score;
    public static int actionTimer;
    private static boolean shotFired;
    /**
     * While above zero, gameplay keys are thrown away.
     */
    public static int inputDelay;
    public static int level;
    private static int ammo;
    public static int stage;
    private static int facing;
    public static boolean playerDead;
    private static boolean dying;
    /**
     * Current screen or mode; see the state list at the top of the file.
     */
    private static byte gameState;
    private static boolean respawning;
    private static int respawnTimer;
    private static int deathTimer;
    /**
     * facingLeft and facingRight are the two values compared with facing.
     */
    private static int facingLeft = 1;
    private static int facingRight = 2;
    /**
     * Frames 0–3 are the walk cycle and 4–6 the shot cycle. Frame 7 is never advanced by the idle
     * path.
     */
    private static byte animFrame;
    /**
     * On slippery ground velocity is not zeroed on release and momentum builds up.
     */
    private static boolean slippery;
    /**
     * Stays between -14 and 14 through steps of 2 while walking on slippery ground. It decays by 1
     * toward 0 on every call without a key.
     */
    private static int momentum;
    public static byte transitionState;
    public static byte transitionStep;
    /**
     * Nonzero while a door is being used. Gameplay keys are then held pending rather than handled.
     */
    public static int doorState;
    private static boolean slowMovement;
    private static int[] doorX;
    private static int[] doorY;
    private static byte[] doorType;
    private static int doorCount;
    private static int currentDoor;
    /**
     * Index 0 is the player. Every restart path sets posX to null before changeLevel.
     */
    public static int[] posX;
    public static int[] posY;
    private static boolean pendingShot;
    public static int doorEntryX;
    public static int doorEntryY;
    public static byte doorDelay;
    private static int trailX;
    private static int trailY;
    private static int trailFrame;
    private static int flashX;
    private static int flashY;
    private static int flashFrame;
    private static int reserveAmmo;
    private static int[] smokeX;
    private static int[] smokeY;
    /**
     * 0 means no key pending. Positive values in the 49–56 range are the Canvas number-key codes
     * '1' to '8', and negative values are device codes grouped with them.
     */
    private static int keyCode;
    /**
     * When true, the key stays in keyCode after handling, so scrolling, walking and dialog keys
     * repeat on later calls.
     */
    private static boolean keyRepeat;
    private static int gameOverTimer;
    private static short climbCounter;
    /**
     * Value 1 sends sideways keys to moveLeft/moveRight and turns other keys into the up code.
     * Value 2 suppresses turn effects and shot effects.
     */
    private static byte climbState;
    private static int idleTime;
    /**
     * Signed horizontal step in pixels added to posX[0] per call, normally in -8..8 and fixed at
     * ±3 while slowMovement holds.
     */
    private static int velocityX;
    /**
     * Cleared by dialog action 1.
     */
    private static boolean running;
    /**
     * posY[0] is snapped down to a multiple of this when a climb ends.
     */
    public static byte tileSize;

    /**
     * Order matters throughout: key rewrites and swallowing come first, then hint and tutorial
     * handling, then the per-state branches, each of which returns so that only one branch acts
     * per call.
     */
    private final void handleInput(){
        // During play -1 is turned into '5'. A -1 press therefore fires (or closes a hint) instead
        // of reaching the menu case, and only -4 opens the in-game menu from state 2.
        if (gameState == 2 && keyCode == -1) {
            keyCode = 53;
        }
        // The first real key after a reset request is swallowed. In the 4/7/9 family the screen is
        // also redrawn.
        if (keyResetPending && keyCode != 0) {
            keyResetPending = false;
            keyCode = 0;
            if (gameState == 4 || gameState == 7 || gameState == 9) {
                Ui.refresh();
                Ui.setMode(7);
            }
        }
        // a hint text is shown: scroll it or close it
        if (hintIndex > 0 && gameState == 2) {
            // && binds tighter than ||, so this reads '8' or (-60 and hintIndex > 0). Inside this
            // block both alternatives act the same.
            if (keyCode == 56 || keyCode == -60 && hintIndex > 0) {
                Ui.scrollDown(true);
                // Without repeat the key is consumed, so one press scrolls once.
                if (!keyRepeat) {
                    keyCode = 0;
                }
                return;
            }
            if (keyCode == 50 || keyCode == -59 && hintIndex > 0) {
                Ui.scrollUp(true);
                if (!keyRepeat) {
                    keyCode = 0;
                }
                return;
            }
            if (keyCode != 0) {
                // On level 31 the first dismissal opens hint 72 instead of closing. hintShown
                // makes this happen once, after which any key sets hintIndex to -1.
                if (RMCanvas.level == 31 && !hintShown) {
                    hintIndex = 72;
                    hintShown = true;
                    Ui.showText(Texts.strings[hintIndex], null);
                } else {
                    hintIndex = -1;
                }
                keyCode = 0;
                return;
            }
        }
        if (tutorialStep != 0) {
            // Only -1, -26 and '5' may advance the tutorial, and step 6 only once Ui reports the
            // text end. Any other key is dropped, except -4 on levels above 50.
            if (keyCode != -1 && keyCode != -26 && keyCode != 53) {
                // On level 57, -4 leaves the tutorial through resetLevel. On other levels above 50
                // it sets cheatPending and returns with the key still pending.
                if (keyCode == -4 && RMCanvas.level > 50) {
                    if (RMCanvas.level == 57) {
                        resetLevel();
                        tutorialStep = 0;
                        keyCode = 0;
                        return;
                    }
                    cheatPending = true;
                    return;
                }
            } else if (tutorialStep == 6 && Ui.isTextEnd()) {
                tutorialStep++;
                keyCode = 0;
                return;
            }
            // Everything else the player pressed is discarded before the script injects its own
            // key.
            keyCode = 0;
            // some tutorial steps force a key
            if ((tutorialStep == 3 && posX[0] < 192 && RMCanvas.level != 57) || tutorialStep == 11 || (tutorialStep == 3 && posX[0] < 258 && RMCanvas.level == 57)) {
                keyCode = 54;
                keyRepeat = true;
            } else if ((tutorialStep == 5 || tutorialStep == 9) && RMCanvas.level != 57)
            {
                keyCode = 53;
            }
        }
        // With no key pending, control goes to the idle branch at the end, which applies friction
        // and advances the shot animation.
        if (keyCode != 0) {
            if (gameState == 10) {
                // high score name entry
                if (keyCode == -1) {
                    saveHighScore(score, bonusMode, Ui.getInputText());
                    resetLevel();
                    String[] strArr;
                    String[] strArr2;
                    if (!bonusMode) {
                        strArr = new String[5];
                        strArr2 = new String[5];
                        strArr[0] = Texts.strings[6][0];
                        strArr2[0] = "";
                        // The table has a heading row 0 (text 6 as the score column, an empty
                        // name) followed by ranks 1–4 from highScores[0..3] and
                        // highScoreNames[0..3].
                        for (int i2 = 1; i2 < 5; i2++) {
                            strArr[i2] = Ui.formatNumber(highScores[i2 - 1]);
                            strArr2[i2] = highScoreNames[i2 - 1];
                        }
                        // The page state is chosen from the state resetLevel leaves behind: 7 if
                        // it is 4, otherwise 6.
                        gameState = (byte) (gameState == 4 ? 7 : 6);
                        Ui.showText(strArr2, strArr);
                    } else {
                        strArr = new String[5];
                        strArr2 = new String[5];
                        // Same layout as the normal table, built from text 7 and the bonus arrays.
                        strArr[0] = Texts.strings[7][0];
                        strArr2[0] = "";
                        for (int i3 = 1; i3 < 5; i3++) {
                            strArr[i3] = Ui.formatNumber(bonusHighScores[i3 - 1]);
                            strArr2[i3] = bonusHighScoreNames[i3 - 1];
                        }
                        gameState = (byte) (gameState == 4 ? 7 : 6);
                        Ui.showText(strArr2, strArr);
                    }
                } else {
                    Texts.strings[38][2] = (keyCode == -4 || keyCode == -80) ? Ui.deleteChar() : Ui.typeKey(keyCode);
                }
                keyCode = 0;
                return;
            } else if (gameState == 9 || gameState == 8) {
                // confirmation dialog
                switch (keyCode) {
                    // -4 declines. For the continue offer (action 3) this ends the run; for any
                    // other action it only closes the dialog.
                    case -4:
                        switch (Ui.dialogAction) {
                            case 3:
                                // Declining a continue sends the game back to level 1. A
                                // qualifying score goes to name entry in state 10, otherwise
                                // resetLevel runs.
                                RMCanvas.level = 1;
                                if (isHighScore(score, bonusMode)) {
                                    Ui.showText(Texts.strings[38], null);
                                    Ui.startInput();
                                    gameState = 10;
                                    break;
                                }
                                resetLevel();
                                break;
                            default:
                                // Dialog 9 returns to menu 4 and dialog 8 returns to menu 5.
                                gameState = (byte) (gameState == 9 ? 4 : 5);
                                keyCode = 0;
                                break;
                        }
                        break;
                    // -1 accepts and carries out the action stored in Ui.dialogAction by whoever
                    // opened the dialog.
                    case -1:
                        switch (Ui.dialogAction) {
                            case 1:
                                running = false;
                                break;
                            case 2:
                                // Action 2 runs resetProgress and then returns to the dialog's own
                                // menu state.
                                resetProgress();
                                gameState = (byte) (gameState == 9 ? 4 : 5);
                                keyCode = 0;
                                break;
                            case 3: // continue with one life less
                                // Health refills to 10 and score rolls back to levelStartScore.
                                // The level is lowered by one unless level % 13 == 1: level 15
                                // becomes 14, while 1, 14 and 27 stay. Then changeLevel runs with
                                // false and true.
                                posX = null;
                                lives--;
                                health = 10;
                                RMCanvas.levelTicks = 0;
                                score = levelStartScore;
                                if (RMCanvas.level % 13 != 1) {
                                    RMCanvas.level--;
                                }
                                changeLevel(RMCanvas.level, false, true);
                                break;
                            case 4:
                                // Action 4 starts level 55 outside bonus mode, the same route as
                                // menu item 6 without confirmation.
                                posX = null;
                                health = 10;
                                changeLevel(55, false, false);
                                break;
                            case 5:
                                // Action 5 picks a random level. A result of 0 is bumped to 1
                                // before 30 is added, so 0 and 1 both give level 31. changeLevel
                                // is then called with bonus set to true.
                                RMCanvas.level = randomInt(8);
                                if (RMCanvas.level == 0) {
                                    RMCanvas.level++;
                                }
                                RMCanvas.level += 30;
                                posX = null;
                                health = 10;
                                changeLevel(RMCanvas.level, true, false);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Held dialog keys stay pending only when keyRepeat is set.
                if (!keyRepeat) {
                    keyCode = 0;
                }
                return;
            } else if (gameState == 7 || gameState == 6) {
                // scrollable text page
                switch (keyCode) {
                    // '8' and -60 scroll down; '2' and -59 scroll up.
                    case -60:
                    case 56:
                        Ui.scrollDown(false);
                        break;
                    case -59:
                    case 50:
                        Ui.scrollUp(false);
                        break;
                    // '5', -4 and -26 close the page: 7 returns to menu 4 and 6 returns to menu 5.
                    case -26:
                    case -4:
                    case 53:
                        gameState = (byte) (gameState == 7 ? 4 : 5);
                        keyCode = 0;
                        break;
                    default:
                        break;
                }
                if (!keyRepeat) {
                    keyCode = 0;
                }
                return;
            } else if (gameState == 4 || gameState == 5) {
                // menu
                menuIdleTime = 0;
                switch (keyCode) {
                    // Right and left ('6'/'4' and their device codes) only act on items 9 and 10,
                    // which flip Ui.firstSetting and Ui.secondSetting. Item 9 also redraws through
                    // refresh and setMode(7).
                    case -62:
                    case 54:
                        if (RMCanvas.cursorIndex == 9) {
                            Ui.firstSetting = !Ui.firstSetting;
                            Ui.refresh();
                            Ui.setMode(7);
                            keyCode = 0;
                            break;
                        }
                        if (RMCanvas.cursorIndex == 10) {
                            Ui.secondSetting = !Ui.secondSetting;
                        }
                        break;
                    case -61:
                    case 52:
                        if (RMCanvas.cursorIndex == 9) {
                            Ui.firstSetting = !Ui.firstSetting;
                            Ui.refresh();
                            Ui.setMode(7);
                            keyCode = 0;
                            break;
                        }
                        if (RMCanvas.cursorIndex == 10) {
                            Ui.secondSetting = !Ui.secondSetting;
                        }
                        break;
                    case -60:
                    case 56:
                        // While the cursor is on item 20, up and down are ignored and it stays
                        // there.
                        if (RMCanvas.cursorIndex == 20) {
                            break;
                        }
                        // The do-while always moves at least once and skips disabled items. It
                        // needs an enabled item somewhere on the chain to stop.
                        do {
                            RMCanvas.cursorIndex = menuNext[RMCanvas.cursorIndex];
                        } while (menuEnabled[RMCanvas.cursorIndex] != 1);
                        cursorMove = 8;
                        break;
                    case -59:
                    case 50:
                        if (RMCanvas.cursorIndex == 20) {
                            break;
                        }
                        do {
                            RMCanvas.cursorIndex = menuPrev[RMCanvas.cursorIndex];
                        } while (menuEnabled[RMCanvas.cursorIndex] != 1);
                        cursorMove = 4;
                        break;
                    case -26:
                    case -1:
                    case 53:
                        // A leaf item is dispatched on its own index. An item with a child opens
                        // that submenu instead.
                        if (menuChild[RMCanvas.cursorIndex] == -1) {
                            String[] strArr;
                            String[] strArr2;
                            switch (RMCanvas.cursorIndex) {
                                case 0:
                                case 6:
                                    // For cases 0 and 6 the cursor index can only be 6 here. While
                                    // item 0 is enabled, item 6 asks for confirmation with action
                                    // 4 first.
                                    if (menuEnabled[0] == 1 && RMCanvas.cursorIndex != 0) {
                                        gameState = (byte) (gameState == 4 ? 9 : 8);
                                        Ui.showText(Texts.strings[41], null);
                                        Ui.dialogAction = 4;
                                        break;
                                    }
                                    // Item 6 starts level 55 outside bonus mode. Item 0 restarts
                                    // the stored level. The third changeLevel argument is false
                                    // only for level 55.
                                    if (RMCanvas.cursorIndex == 6) {
                                        RMCanvas.level = 55;
                                        posX = null;
                                        health = 10;
                                        RMCanvas.bonusMode = false;
                                    }
                                    changeLevel(RMCanvas.level, RMCanvas.bonusMode, RMCanvas.level != 55);
                                    break;
                                case 4:
                                    // Items 4 and 12–14 open a text page in the matching family:
                                    // menu 4 opens page 7 and menu 5 opens page 6.
                                    gameState = (byte) (gameState == 4 ? 7 : 6);
                                    Ui.showText(Texts.strings[27], null);
                                    break;
                                case 5:
                                case 19:
                                    // Items 5 and 19 open the dialog for action 1, which clears
                                    // running when accepted.
                                    gameState = (byte) (gameState == 4 ? 9 : 8);
                                    Ui.showText(Texts.strings[31], null);
                                    Ui.dialogAction = 1;
                                    break;
                                case 9:
                                    Ui.firstSetting = !Ui.firstSetting;
                                    Ui.refresh();
                                    Ui.setMode(7);
                                    keyCode = 0;
                                    break;
                                case 10:
                                    Ui.secondSetting = !Ui.secondSetting;
                                    break;
                                case 11:
                                    // Item 11 asks before running resetProgress (action 2).
                                    gameState = (byte) (gameState == 4 ? 9 : 8);
                                    Ui.showText(Texts.strings[34], null);
                                    Ui.dialogAction = 2;
                                    break;
                                case 12:
                                    gameState = (byte) (gameState == 4 ? 7 : 6);
                                    Ui.showText(Texts.strings[28], null);
                                    break;
                                case 13:
                                    gameState = (byte) (gameState == 4 ? 7 : 6);
                                    Ui.showText(Texts.strings[29], null);
                                    break;
                                case 14:
                                    gameState = (byte) (gameState == 4 ? 7 : 6);
                                    Ui.showText(Texts.strings[30], null);
                                    break;
                                case 15: // exit from menu
                                    gameState = 2;
                                    Ui.refresh();
                                    Ui.setMode(7);
                                    break;
                                case 18:
                                    // Item 18 runs resetLevel and then redraws.
                                    resetLevel();
                                    Ui.refresh();
                                    Ui.setMode(7);
                                    break;
                                case 20:
                                case 21:
                                case 22:
                                case 23:
                                case 24:
                                    // bonusMode is set before the checks, so it stays true even
                                    // when disabled item 20 makes this return early.
                                    RMCanvas.bonusMode = true;
                                    if (RMCanvas.cursorIndex == 20 && menuEnabled[20] == 0) {
                                        keyCode = 0;
                                        return;
                                    }
                                    // The cursor can never be 0 here, so an enabled item 0 always
                                    // routes bonus starts through dialog action 5.
                                    if (menuEnabled[0] == 1 && RMCanvas.cursorIndex != 0) {
                                        gameState = (byte) (gameState == 4 ? 9 : 8);
                                        Ui.showText(Texts.strings[41], null);
                                        Ui.dialogAction = 5;
                                        break;
                                    } else {
                                        // Same random pick as dialog action 5, levels from 31
                                        // upward.
                                        RMCanvas.level = randomInt(8);
                                        if (RMCanvas.level == 0) {
                                            RMCanvas.level++;
                                        }
                                        RMCanvas.level += 30;
                                        posX = null;
                                        health = 10;
                                        changeLevel(RMCanvas.level, true, false);
                                        break;
                                    }
                                case 25:
                                    // Items 25 and 26 show the normal and bonus top-four tables in
                                    // a text page of the current family.
                                    strArr = new String[5];
                                    strArr2 = new String[5];
                                    strArr[0] = Texts.strings[6][0];
                                    strArr2[0] = "";
                                    for (int i6 = 1; i6 < 5; i6++) {
                                        strArr[i6] = Ui.formatNumber(highScores[i6 - 1]);
                                        strArr2[i6] = highScoreNames[i6 - 1];
                                    }
                                    gameState = (byte) (gameState == 4 ? 7 : 6);
                                    Ui.showText(strArr2, strArr);
                                    break;
                                case 26:
                                    strArr = new String[5];
                                    strArr2 = new String[5];
                                    strArr[0] = Texts.strings[7][0];
                                    strArr2[0] = "";
                                    for (int i7 = 1; i7 < 5; i7++) {
                                        strArr[i7] = Ui.formatNumber(bonusHighScores[i7 - 1]);
                                        strArr2[i7] = bonusHighScoreNames[i7 - 1];
                                    }
                                    gameState = (byte) (gameState == 4 ? 7 : 6);
                                    Ui.showText(strArr2, strArr);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // open the submenu
                            int i8 = RMCanvas.cursorIndex;
                            // The child index becomes both the cursor and currentMenu, so a
                            // submenu is identified by its first item.
                            RMCanvas.cursorIndex = menuChild[RMCanvas.cursorIndex];
                            RMCanvas.currentMenu = RMCanvas.cursorIndex;
                            if (i8 == 7) {
                                menuItemCount = 1;
                            } else {
                                menuItemCount = countMenuItems(RMCanvas.currentMenu);
                            }
                        }
                        break;
                    case -4:
                        // Back in the in-game menu: items above 14 return straight to play.
                        // Otherwise the cursor goes to menu 15, at the item given by
                        // menuBackInGame.
                        if (gameState == 5) {
                            if (RMCanvas.cursorIndex > 14) {
                                gameState = 2;
                                Ui.refresh();
                                Ui.setMode(7);
                                break;
                            }
                            RMCanvas.currentMenu = 15;
                            RMCanvas.cursorIndex = menuBackInGame[RMCanvas.cursorIndex];
                            menuItemCount = countMenuItems(RMCanvas.currentMenu);
                            break;
                        }
                        // Back in the main menu: if currentMenu is already the item's parent, the
                        // cursor jumps to item 5 of menu 0. Otherwise it moves up one level.
                        if (RMCanvas.currentMenu == menuParent[RMCanvas.cursorIndex]) {
                            RMCanvas.cursorIndex = 5;
                            RMCanvas.currentMenu = 0;
                        } else {
                            RMCanvas.currentMenu = menuParent[RMCanvas.cursorIndex];
                            RMCanvas.cursorIndex = menuParentItem[RMCanvas.cursorIndex];
                        }
                        menuItemCount = countMenuItems(RMCanvas.currentMenu);
                        break;
                    default:
                        break;
                }
                // Menu keys never repeat; each press moves or selects once.
                keyCode = 0;
                return;
            } else if (gameState == 1) {
                // State 1 waits for any key before play. Levels 32–36 then show their own hint
                // once, guarded by hintShown, before setMode(5).
                keyCode = 0;
                gameState = 2;
                if (RMCanvas.level == 32 && !hintShown) {
                    hintIndex = 61;
                    hintShown = true;
                    Ui.showText(Texts.strings[hintIndex], null);
                } else if (RMCanvas.level == 33 && !hintShown) {
                    hintIndex = 62;
                    hintShown = true;
                    Ui.showText(Texts.strings[hintIndex], null);
                } else if (RMCanvas.level == 34 && !hintShown) {
                    hintIndex = 60;
                    hintShown = true;
                    Ui.showText(Texts.strings[hintIndex], null);
                } else if (RMCanvas.level == 35 && !hintShown) {
                    hintIndex = 66;
                    hintShown = true;
                    Ui.showText(Texts.strings[hintIndex], null);
                } else if (RMCanvas.level == 36 && !hintShown) {
                    hintIndex = 63;
                    hintShown = true;
                    Ui.showText(Texts.strings[hintIndex], null);
                }
                Ui.setMode(5);
                return;
            } else if (inputDelay > 0 || transitionState != 0) {
                keyCode = 0;
                return;
            } else if (doorState != 0) {
                return;
            } else {
                if (transitionState != 0) {
                    transitionState = (byte) 2;
                }
                String[] strArr3;
                if (playerDead) {
                    // Once deathTimer has reached 0 and health remains, a key starts a respawn
                    // lasting 40 in respawnTimer.
                    if (deathTimer == 0 && health > 0) {
                        playerDead = false;
                        dying = false;
                        animFrame = 0;
                        respawning = true;
                        respawnTimer = 40;
                        return;
                    }
                    // When gameOverTimer has gone negative with no health left, the next key
                    // decides between a continue, name entry or a plain reset.
                    if (gameOverTimer < 0 && health == 0) {
                        if (lives > 0) {
                            // The continue prompt is built from a copy of text 35, so appending
                            // the lives count leaves the shared text unchanged. With 2 lives, "2"
                            // is added to the end of the first line.
                            strArr3 = new String[Texts.strings[35].length];
                            for (int i13 = 0; i13 < Texts.strings[35].length; i13++) {
                                strArr3[i13] = Texts.strings[35][i13].toString();
                            }
                            strArr3[0] = new StringBuffer().append(strArr3[0]).append(String.valueOf(lives)).toString();
                            // State 8 is set directly, so declining returns to in-game menu 5.
                            gameState = 8;
                            Ui.showText(strArr3, null);
                            Ui.dialogAction = 3;
                        } else if (isHighScore(score, RMCanvas.bonusMode)) {
                            Ui.showText(Texts.strings[38], null);
                            Ui.startInput();
                            gameState = 10;
                        } else {
                            posX = null;
                            resetLevel();
                        }
                    }
                    // Keys pressed while dead are consumed and do not carry over into the respawn.
                    keyCode = 0;
                    return;
                }
                switch (keyCode) {
                    case -62:
                    case 54:
                        // Right: while climbState is 1, movement is delegated to moveRight.
                        if (climbState == 1) {
                            moveRight();
                            break;
                        } else if (facing == facingRight && climbState != 2) {
                            animFrame = (byte) ((animFrame + 1) % 4);
                            if (velocityX == 8 && climbState != 2) {
                                smokeX[0] = posX[0] - 12;
                                smokeY[0] = posY[0] + 9;
                            }
                        } else {
                            animFrame = 0;
                            if (climbState != 2) {
                                flashX = posX[0] - 2;
                                flashY = posY[0] + 8;
                                flashFrame = 0;
                            }
                        }
                        if (isBlockedRight(0)) {
                            // step up onto a block
                            posY[0] -= 8;
                            posX[0] += 8;
                            if (isBlockedBelow(0)) {
                                posY[0] += 8;
                                posX[0] -= 8;
                            }
                            facing = facingRight;
                            break;
                        } else {
                            // Reversing first only stops. On plain ground, continuing right at a
                            // speed other than 8 snaps to 8 and aligns posX[0] to 4 mod 8: 13
                            // becomes 12 and 16 becomes 20.
                            if (velocityX < 0) {
                                velocityX = 0;
                            } else if (!slippery && !slowMovement && facing == facingRight && velocityX != 8) {
                                velocityX = 8;
                                posX[0] += 4 - posX[0] % 8;
                            }
                            facing = facingRight;
                            if (idleTime != 0) {
                                idleTime = 0;
                            }
                            posX[0] += velocityX;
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
                        // appears 12 px ahead of posX[0] at speed -8.
                        if (climbState == 1) {
                            moveLeft();
                            break;
                        } else if (facing == facingLeft && climbState != 2) {
                            animFrame = (byte) ((animFrame + 1) % 4);
                            if (velocityX == -8 && climbState != 2) {
                                smokeX[0] = posX[0] + 12;
                                smokeY[0] = posY[0] + 9;
                            }
                        } else {
                            animFrame = 0;
                            if (climbState != 2) {
                                trailX = posX[0] + 2;
                                trailY = posY[0] + 8;
                                trailFrame = 0;
                            }
                        }
                        if (isBlockedLeft(0)) {
                            // step up onto a block
                            posY[0] -= 8;
                            posX[0] -= 8;
                            if (isBlockedBelow(0)) {
                                posY[0] += 8;
                                posX[0] += 8;
                            }
                            facing = facingLeft;
                            break;
                        } else {
                            // Mirror of the right-hand speed rules, with the limit at -8 -
                            // momentum/2 and the alignment step the same formula.
                            if (velocityX > 0) {
                                velocityX = 0;
                            } else if (!slippery && !slowMovement && facing == facingLeft && velocityX != -8) {
                                velocityX = -8;
                                posX[0] += 4 - posX[0] % 8;
                            }
                            facing = facingLeft;
                            if (idleTime != 0) {
                                idleTime = 0;
                            }
                            posX[0] += velocityX;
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
                        if (actionTimer < 28) {
                            // The loop does not stop at a match, so when several doors are in
                            // range the last one wins.
                            for (int door = 0; door < doorCount; door++) {
                                int dx = posX[0] - doorX[door];
                                int dy = posY[0] - doorY[door];
                                if (((dx * dx) + (dy * dy)) < 100) {
                                    doorState = 2;
                                    currentDoor = door;
                                    posX[0] = doorX[door];
                                    // Door types other than 1 get a delay of 10 before the door
                                    // sequence runs.
                                    if (doorType[currentDoor] != 1) {
                                        doorDelay = (byte) 10;
                                    }
                                    doorEntryX = posX[0];
                                    doorEntryY = posY[0];
                                    if (slippery) {
                                        momentum = 0;
                                    }
                                }
                            }
                        }
                        keyCode = 0;
                        // falls through
                    default:
                        // This is reached from the door case and from unlisted keys. While
                        // climbState is 1, the key is rewritten to the up code so the next call
                        // handles it as up.
                        if (climbState != 1) {
                            break;
                        }
                        keyCode = -59;
                        break;
                    case -59:
                    case 50:
                        // Up runs updateFall, and on slippery ground also cancels all momentum.
                        updateFall();
                        if (slippery) {
                            momentum = 0;
                        }
                        break;
                    case -26:
                    case 53:
                        // While climbState is 1, fire snaps posY[0] down to the tile grid and ends
                        // climbing instead of shooting.
                        if (climbState == 1) {
                            posY[0] -= posY[0] % tileSize;
                            climbState = 0;
                            break;
                        } else {
                            // A shot can start only from walk frames 0–3. It spends normal ammo
                            // first, then reserve, and the animation runs even with both at zero.
                            if (animFrame < 4) {
                                animFrame = 4;
                                if (ammo > 0) {
                                    ammo--;
                                } else if (reserveAmmo > 0) {
                                    reserveAmmo--;
                                }
                            }
                            // A queued shot resolves at once: facing right calls
                            // updateEnemiesLeft, any other facing calls updateEnemiesRight.
                            if (pendingShot) {
                                if (facing == facingRight) {
                                    updateEnemiesLeft();
                                } else {
                                    updateEnemiesRight();
                                }
                                pendingShot = false;
                            }
                            keyCode = 0;
                            break;
                        }
                    case -4:
                    case -1:
                        // open the in-game menu
                        gameState = 5;
                        RMCanvas.currentMenu = 15;
                        RMCanvas.cursorIndex = 15;
                        menuItemCount = countMenuItems(RMCanvas.currentMenu);
                        keyCode = 0;
                        Ui.refresh();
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
                // ground, and climbing ends unless climbState is 1 with climbCounter at most 2.
                if (!keyRepeat) {
                    if (climbState != 2) {
                        // Leaving a climb snaps posY[0] down to a multiple of tileSize when
                        // canClimb(0) holds.
                        if (climbState == 1 && canClimb(0)) {
                            posY[0] -= posY[0] % tileSize;
                        }
                        if (climbState != 1 || climbCounter > 2) {
                            climbState = 0;
                            climbCounter = 0;
                        }
                    }
                    if (!slippery) {
                        velocityX = 0;
                    }
                    // The key stays pending only during an early climb, with climbState 1 and
                    // climbCounter of 2 or less, so that climb keeps going on the next call.
                    if (climbState != 1 || climbCounter > 2) {
                        keyCode = 0;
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
                    // shotFired is set only when ammo or reserve is still above zero at this
                    // frame, which is after the press already spent one.
                    if (reserveAmmo > 0 || ammo > 0) {
                        shotFired = true;
                    }
                    // Facing right calls updateEnemiesLeft and places the trail 20 px and the
                    // flash 14 px to the right of posX[0]. With climbState 2 no effect is drawn.
                    if (facing == facingRight) {
                        updateEnemiesLeft();
                        if (climbState == 2) {
                            return;
                        }
                        trailX = posX[0] + 20;
                        trailY = posY[0] + 8;
                        flashX = posX[0] + 14;
                    } else {
                        updateEnemiesRight();
                        if (climbState == 2) {
                            return;
                        }
                        // Facing left shifts both effects 34 px: from posX[0] = 100 the trail
                        // lands at 86 and the flash at 80, against 120 and 114 when facing right.
                        trailX = (posX[0] + 20) - 34;
                        trailY = posY[0] + 8;
                        flashX = (posX[0] + 14) - 34;
                    }
                    flashY = posY[0] + 8;
                    // Resetting both frame counters restarts the effect animations from their
                    // first frame.
                    trailFrame = 0;
                    flashFrame = 0;
                }
            }
        }
    }

}
