/*
 * Exercises the game's rules by setting RMCanvas and MenuUtil static fields directly, calling
 * their methods and checking the fields afterwards. All tests share that static state, so most
 * start with Game.fresh() and some restore what they changed before returning. The private helpers
 * reach the score methods by name through Game.invoke, with a null target because those methods
 * are static. The later tests play a real level through Game.key and Game.frames rather than
 * setting fields by hand.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The rules the jobs rest on: score tables, menu cycles, text entry, the record, image and level
 * packs, continues, music.
 */
public class GameRulesTest {

    private static boolean beats(int score, boolean bonus) {
        // The result comes back as an Object, so it is cast to Boolean and unboxed.
        return (Boolean) Game.invoke(RMCanvas.class, null, "beatsScore", score, bonus);
    }

    private static void insert(int score, boolean bonus, String name) {
        Game.invoke(RMCanvas.class, null, "insertScore", score, bonus, name);
    }

    @Test
    public void scoresMustBeatTheTopFourAndTiesGoBelow() {
        Game.fresh();
        RMCanvas.highScores = new int[]{500, 400, 300, 200, 100, 50};
        RMCanvas.bonusHighScores = new int[6];
        // The normal table holds six entries, and a score must beat the fourth (200) to enter, so
        // 200 fails and 201 passes.
        assertFalse("a tie with the fourth does not count", beats(200, false));
        assertTrue(beats(201, false));
        assertTrue("the bonus table is its own", beats(1, true));

        // A 300 goes in below the existing 300 at index 3, which shifts 200 and 100 down and drops
        // 50 off the end.
        insert(300, false, "TIE");
        assertArrayEquals("the full table drops its last entry", new int[]{500, 400, 300, 300, 200, 100},
                RMCanvas.highScores);
        assertEquals("TIE", RMCanvas.highScoreNames[3]);
        insert(10, true, "BON");
        assertEquals(10, RMCanvas.bonusHighScores[0]);
        assertEquals("BON", RMCanvas.bonusHighScoreNames[0]);
        assertEquals(500, RMCanvas.highScores[0]);
        // The score tables are static and shared, so they are rebuilt for the tests that follow.
        RMCanvas.initScores();
    }

    @Test
    public void everyMenuCycleHasItsItemCount() {
        Game.fresh();
        // Each pair is a menu's first item index and its item count; for example, the menu
        // starting at 15 has 5 items.
        int[][] menus = {{0, 6}, {6, 3}, {9, 3}, {12, 3}, {15, 5}, {25, 2}};
        for (int[] menu : menus) {
            assertEquals("menu " + menu[0], menu[1], RMCanvas.countMenuItems(menu[0]));
        }
    }

    @Test
    public void multiTapCyclesCommitsKeepsFourLettersAndDeletes() {
        Game.fresh();
        MenuUtil.resetText();
        // Key code 50 is the character '2', whose letters cycle A, B, C on repeated presses.
        assertEquals("A", MenuUtil.typeKey(50));
        assertEquals("B", MenuUtil.typeKey(50));
        MenuUtil.typeKey(50);
        assertEquals("the fourth press wraps round", "A", MenuUtil.typeKey(50));
        // Key 51 ('3') commits the pending A and starts D as the new pending letter.
        assertEquals("another key commits the pending letter", "AD", MenuUtil.typeKey(51));
        // Fifteen reads with no key press stand in for the pause, so the sixteenth read shows D
        // committed and an underscore for the next slot.
        for (int i = 0; i < 15; i++) {
            MenuUtil.getDisplayText();
        }
        assertEquals("a pause commits it too", "AD_", MenuUtil.getDisplayText());
        MenuUtil.typeKey(52);
        MenuUtil.typeKey(53);
        assertEquals("ADGJM", MenuUtil.typeKey(54));
        // M is a pending fifth letter, and pressing '7' replaces it with P instead of adding a
        // letter, so the kept letters stay at four.
        assertEquals("only four letters are kept", "ADGJP", MenuUtil.typeKey(55));
        assertEquals("delete drops the pending letter first", "ADGJ_", MenuUtil.backspaceText());
        assertEquals("ADG_", MenuUtil.backspaceText());
        // Committing returns the letters without the trailing underscore.
        assertEquals("ADG", MenuUtil.commitText());
    }

    @Test
    public void imagePackKeepsSlotsAfterAnEmptyEntry() {
        Game.fresh();
        Image[] images = new Image[4];
        // startupProgress is set to 0 for the load and put back to 95 afterwards.
        RMCanvas.startupProgress = 0;
        int loaded = MenuUtil.loadImages(RMCanvas.getMidlet(), "/gap.pck", images);
        RMCanvas.startupProgress = 95;
        // The count covers all four slots, including the empty one left null at index 1.
        assertEquals(4, loaded);
        assertNull(images[1]);
        assertNotNull("the image after the empty entry and its mirror load", images[3]);
    }

    @Test
    public void recordKeepsAGameWithTypesAbove127() {
        Game.fresh();
        RMCanvas.entityX = new int[]{20, 60, 90};
        RMCanvas.entityY = new int[]{160, 150, 140};
        RMCanvas.entityHalfWidth = new int[]{8, 8, 16};
        RMCanvas.entityHalfHeight = new int[]{8, 8, 16};
        // The types 199 and 174 are above 127 and the timer -3 is negative, so the save and load
        // must keep values outside the signed byte range.
        RMCanvas.entityType = new int[]{0, 199, 174};
        RMCanvas.entityMode = new int[]{1, 17, 18};
        RMCanvas.entityTimer = new byte[]{0, -3, 40};
        RMCanvas.entityHp = new int[]{0, 250, 10};
        RMCanvas.health = 7;
        RMCanvas.points = 3210;
        RMCanvas.levelNumber = 43;
        MenuUtil.saveSettings();

        // entityX is cleared so the load has to rebuild the array, not keep the old one.
        RMCanvas.entityX = null;
        RMCanvas.health = 0;
        RMCanvas.points = 0;
        RMCanvas.levelNumber = 0;
        MenuUtil.loadSettings();
        assertArrayEquals(new int[]{0, 199, 174}, RMCanvas.entityType);
        assertArrayEquals(new int[]{20, 60, 90}, RMCanvas.entityX);
        assertArrayEquals(new byte[]{0, -3, 40}, RMCanvas.entityTimer);
        assertEquals(7, RMCanvas.health);
        assertEquals(3210, RMCanvas.points);
        assertEquals(43, RMCanvas.levelNumber);
        Game.fresh();
    }

    @Test
    public void levelRecordGivesTheCollisionMapAndEntities() {
        Game.fresh();
        RMCanvas.setGameState((byte) 0);
        // Index 30 is the level the assertions below call level 31.
        boolean loaded = RMCanvas.tryStartLevel(RMCanvas.getMidlet().canvas, (byte) 30, false);
        assertTrue(loaded);
        assertEquals(28, RMCanvas.gridWidth);
        assertEquals(23, RMCanvas.gridHeight);
        for (int column = 0; column < RMCanvas.gridWidth; column++) {
            assertTrue("the floor is solid", RMCanvas.collisionMap[RMCanvas.gridHeight - 1][column]);
        }
        assertFalse(RMCanvas.collisionMap[RMCanvas.gridHeight - 3][5]);
        assertEquals("the player is slot 0", 0, RMCanvas.entityType[0]);
        int enemies = 0;
        for (int i = 1; i < RMCanvas.activeCount; i++) {
            // Enemies are the slots after the player with a nonzero mode and type 134 or 135.
            if (RMCanvas.entityMode[i] != 0 && (RMCanvas.entityType[i] == 134 || RMCanvas.entityType[i] == 135)) {
                enemies++;
            }
        }
        assertEquals("level 31 holds two walkers", 2, enemies);
        Game.fresh();
    }

    @Test
    public void continueReplaysTheLevelBelowUnlessItIsAThirteenthAndNoEndsTheRun() {
        Game.playLevel31();
        // With a level of 40 and one continue, the continue uses that one up and replays level 40
        // itself.
        RMCanvas.levelNumber = 40;
        RMCanvas.continueCount = 1;
        MenuUtil.dialogAction = 3;
        RMCanvas.setGameState((byte) 8);
        Game.key(-1);
        Game.waitFor(() -> RMCanvas.getGameState() == 1, 10000);
        assertEquals("40 % 13 == 1 replays 40 itself", 40, RMCanvas.levelNumber);
        assertEquals(0, RMCanvas.continueCount);

        Game.key(53);
        // Zero points means there is no new record, so answering no leads straight to the main
        // menu, state 4.
        RMCanvas.points = 0;
        MenuUtil.dialogAction = 3;
        RMCanvas.setGameState((byte) 8);
        Game.key(-4);
        assertEquals("no with no new record goes to the main menu", 4, RMCanvas.getGameState());
        assertEquals(1, RMCanvas.levelNumber);
    }

    @Test
    public void enemiesOfALevelMoveAndAct() {
        Game.playLevel31();
        Game.finishLevel(38, 39);
        Game.key(53);
        int count = RMCanvas.activeCount;
        int[] x = RMCanvas.entityX.clone();
        int[] mode = RMCanvas.entityMode.clone();
        Game.frames(30);
        // Each non-player slot that was active and has a type below 190 must have moved or changed
        // mode after 30 frames.
        for (int i = 1; i < count; i++) {
            if (mode[i] != 0 && RMCanvas.entityType[i] < 190) {
                assertTrue("type " + RMCanvas.entityType[i] + " acts",
                        RMCanvas.entityX[i] != x[i] || RMCanvas.entityMode[i] != mode[i]);
            }
        }
    }

    @Test(timeout = 10000)
    public void stoppingMusicDropsAPlayerThatFailsToStop() {
        MenuUtil.playerActive = true;
        // Every call on this proxy Player throws a MediaException, so stopping it fails, and
        // stopMusic must still clear the reference; the timeout makes the test fail if the call
        // hangs.
        MenuUtil.musicPlayer = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class<?>[]{Player.class}, (player, method, args) -> {
                    throw new MediaException("cannot stop");
                });
        MenuUtil.stopMusic();
        assertNull(MenuUtil.musicPlayer);
    }
}
