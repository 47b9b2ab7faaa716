/*
 * Tests drive the game through the keys and check the static fields of RMCanvas, MenuUtil and
 * BitmapFont. Each test first reaches a known state with Game.fresh(), Game.toLevel31Card() or
 * Game.playLevel31(). It then presses keys through Game.key, keys or hold, which wait for the game
 * loop to take each press before the next assertion reads the state. All tests share one emulated
 * MIDlet per JVM, so a static value a test changes and neither helper resets carries into later
 * tests. Game.restart() runs the MIDlet again after Exit with the memory record store kept, which
 * is how saving is checked.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * One short test a job of the game, played through the keys as a user would. Key codes: -1 and
 * -4 are the soft keys, 50/56 up and down, 52/54 left and right, 53 select and attack.
 */
public class GameJobsTest {

    @Test
    public void launchShowsLoadingThenMainMenu() {
        Game.fresh();
        // From Play, -4 moves the cursor to Exit, 53 opens the exit dialog and -1 answers yes, so
        // the restart below starts from a saved exit.
        Game.keys(-4, 53, -1);
        Game.restart();
        assertEquals(4, RMCanvas.getGameState());
        assertNotNull(RMCanvas.images[52]);
        assertNotNull(MenuUtil.extraImages[0]);
        // menuEnabled is indexed by the same text index as cursorIndex, so 0 is Continue and 10 is
        // Vibration.
        assertEquals("no game yet: Continue is off", 0, RMCanvas.menuEnabled[0]);
        assertEquals("vibration is switched off by GameMIDlet", 0, RMCanvas.menuEnabled[10]);
        assertEquals(95, RMCanvas.startupProgress);
    }

    @Test
    public void menuSkipsDisabledItemsOpensSubmenusAndGoesBack() {
        Game.fresh();
        // cursorIndex holds the item's text index, so 1 is Play; going up from it wraps past the
        // disabled Continue (0) to Exit (5).
        assertEquals(1, RMCanvas.cursorIndex);
        Game.key(50);
        assertEquals("up from Play skips the disabled Continue", 5, RMCanvas.cursorIndex);
        Game.key(56);
        assertEquals(1, RMCanvas.cursorIndex);
        Game.key(53);
        // Play's submenu is numbered 6 and its cursor starts on its first item, text 6 (Normal
        // game), with 3 items, 6 to 8.
        assertEquals(6, RMCanvas.currentMenu);
        assertEquals(6, RMCanvas.cursorIndex);
        assertEquals(3, RMCanvas.menuItemCount);
        Game.key(-4);
        assertEquals(0, RMCanvas.currentMenu);
        assertEquals(1, RMCanvas.cursorIndex);
        Game.key(-4);
        assertEquals("back on the top menu goes to Exit", 5, RMCanvas.cursorIndex);
    }

    @Test
    public void newGamePlaysTheIntroSceneIntoLevel31() {
        Game.fresh();
        // Play, then Normal game; level 55 is the intro scene, reached first in state 1, the card
        // state.
        Game.keys(53, 53);
        Game.waitFor(() -> RMCanvas.getGameState() == 1 && RMCanvas.levelNumber == 55, 10000);
        assertEquals(10, RMCanvas.health);
        assertEquals(3, RMCanvas.continueCount);
        Game.key(53);
        boolean paged = false;
        long end = System.currentTimeMillis() + 90000;
        // sceneStep 6 is a text page that waits for a key, and hintIndex above 0 an open hint; 53
        // moves both on, and the 90 second bound keeps a stuck scene from hanging the test.
        while (RMCanvas.levelNumber == 55 && System.currentTimeMillis() < end) {
            if (RMCanvas.sceneStep == 6) {
                paged = true;
                Game.key(53);
            } else if (RMCanvas.hintIndex > 0) {
                Game.key(53);
            }
            Game.frames(1);
        }
        assertTrue("the scene shows its text pages", paged);
        Game.waitFor(() -> RMCanvas.levelNumber == 31 && RMCanvas.getGameState() == 1, 10000);
    }

    @Test
    public void levelShowsItsHintsWhileTheWorldWaits() {
        Game.toLevel31Card();
        Game.key(53);
        // Level 31 opens with hint 59 and then hint 72; -1 means no hint is open.
        assertEquals(59, RMCanvas.hintIndex);
        int[] before = RMCanvas.entityY.clone();
        Game.frames(5);
        assertArrayEquals("nothing moves while a hint is open", before, RMCanvas.entityY);
        Game.key(53);
        assertEquals("level 31 follows with a second hint", 72, RMCanvas.hintIndex);
        Game.key(53);
        assertEquals(-1, RMCanvas.hintIndex);
    }

    @Test
    public void playerWalksJumpsHitsAnEnemyAndPicksUpACoin() {
        Game.playLevel31();
        Game.alone();
        // With the enemies removed, only the player's own moves change entityX[0] and entityY[0].
        int x = RMCanvas.entityX[0];
        Game.hold(54, 6);
        assertTrue("walks right", RMCanvas.entityX[0] > x);
        int floor = RMCanvas.entityY[0];
        Game.hold(50, 3);
        // Screen y grows downward, so a smaller y means the player has left the floor.
        assertTrue("rises", RMCanvas.entityY[0] < floor);
        Game.waitFor(() -> ((Number) Game.get(RMCanvas.class, null, "jumpPhase")).intValue() == 0, 5000);

        // The walker of type 134 is placed 22 px to the player's right, within reach of the
        // attack; two presses of 53 give the hit time to land.
        byte enemy = RMCanvas.spawnSpriteAt(RMCanvas.entityX[0] + 22, RMCanvas.entityY[0], 134, 8, 8);
        Game.waitFor(() -> RMCanvas.entityMode[enemy] != 1, 3000);
        int hp = RMCanvas.entityHp[enemy];
        Game.keys(53, 53);
        Game.waitFor(() -> RMCanvas.entityHp[enemy] < hp, 3000);

        int points = RMCanvas.points;
        byte coin = RMCanvas.spawnSpriteAt(RMCanvas.entityX[0], RMCanvas.entityY[0], 199, 4, 4);
        // A coin of type 199 adds its entityHp to the score, so setting it to 150 makes the
        // expected gain exactly 150 points.
        RMCanvas.entityHp[coin] = 150;
        Game.waitFor(() -> RMCanvas.points == points + 150, 3000);
    }

    @Test
    public void inGameMenuPausesAndResumes() {
        Game.playLevel31();
        Game.key(-4);
        assertEquals(5, RMCanvas.getGameState());
        // Cursor 15 is Resume, the first item of the in-game menu; the equal entityX copy shows
        // that no step moves anything while state 5 lasts.
        assertEquals(15, RMCanvas.cursorIndex);
        int[] before = RMCanvas.entityX.clone();
        Game.frames(4);
        assertArrayEquals(before, RMCanvas.entityX);
        Game.key(53);
        assertEquals(2, RMCanvas.getGameState());
    }

    @Test
    public void continueResumesTheGameLeftThroughTheMainMenu() {
        Game.playLevel31();
        RMCanvas.points = 1234;
        Game.key(-4);
        // From Resume (15), three downs reach Main menu (18).
        Game.keys(56, 56, 56, 53);
        assertEquals(4, RMCanvas.getGameState());
        assertEquals("Continue is on and chosen", 0, RMCanvas.cursorIndex);
        int[] kept = RMCanvas.entityType;
        Game.key(53);
        Game.waitFor(() -> RMCanvas.getGameState() == 1, 10000);
        Game.key(53);
        assertEquals(2, RMCanvas.getGameState());
        assertEquals(31, RMCanvas.levelNumber);
        assertEquals(1234, RMCanvas.points);
        // The same entityType array object, not only equal contents, shows that Continue kept the
        // level instead of loading it again.
        assertTrue("the level's enemies are kept", kept == RMCanvas.entityType);
    }

    @Test
    public void clearingALevelLoadsTheNextOne() {
        Game.playLevel31();
        for (int i = 1; i < RMCanvas.activeCount; i++) {
            RMCanvas.removeEntity(i);
        }
        Game.waitFor(() -> RMCanvas.levelNumber == 32 && RMCanvas.getGameState() == 1, 20000);
        // highestLevel is raised as soon as level 32 is reached.
        assertEquals(32, RMCanvas.highestLevel);
    }

    @Test
    public void cheatCodeFinishesTheLevel() {
        Game.playLevel31();
        // The cheat is entered as plain key presses during play, with no menu open.
        Game.keys(49, 51, 51, 52, 52, 54, 55);
        Game.waitFor(() -> RMCanvas.levelNumber == 32, 10000);
    }

    @Test
    public void endingSceneAfterLevel43UnlocksBonusAndReturnsToMenu() {
        Game.playLevel31();
        // finishLevel marks level 43 as cleared; the next level is 57, the ending scene, which
        // unlocks the bonus game and its Start item (20).
        Game.finishLevel(43, 57);
        assertTrue(RMCanvas.bonusUnlocked);
        assertEquals(1, RMCanvas.menuEnabled[20]);
        Game.key(53);
        long end = System.currentTimeMillis() + 90000;
        while (RMCanvas.getGameState() != 4 && System.currentTimeMillis() < end) {
            if (RMCanvas.sceneStep == 6 || RMCanvas.hintIndex > 0) {
                Game.key(53);
            }
            Game.frames(1);
        }
        assertEquals("the ending returns to the main menu", 4, RMCanvas.getGameState());
        // sceneStep goes back to 0 a little after the main menu shows, so the test waits for it.
        Game.waitFor(() -> RMCanvas.sceneStep == 0, 3000);
    }

    @Test
    public void bonusGameStartsOnlyOnceUnlocked() {
        Game.fresh();
        RMCanvas.menuEnabled[20] = 0;
        // Play, down to Bonus game, then select; the bonus submenu opens on Start (20) even while
        // that item is disabled.
        Game.keys(53, 56, 53);
        assertEquals(20, RMCanvas.cursorIndex);
        Game.key(53);
        assertEquals("a locked bonus game does not start", 4, RMCanvas.getGameState());

        RMCanvas.bonusUnlocked = true;
        RMCanvas.menuEnabled[20] = 1;
        Game.key(53);
        Game.waitFor(() -> RMCanvas.getGameState() == 1, 10000);
        assertTrue(RMCanvas.bonusMode);
        assertTrue(RMCanvas.levelNumber >= 31 && RMCanvas.levelNumber <= 37);
        assertEquals("no continues in a bonus game", 0, RMCanvas.continueCount);
        int wave = 0;
        for (int i = 1; i < RMCanvas.activeCount; i++) {
            // Mode 0 marks a free slot; types 190 and up are shots, coins and items in enemy.pck,
            // so only real enemies count toward the wave.
            if (RMCanvas.entityMode[i] != 0 && RMCanvas.entityType[i] < 190) {
                wave++;
            }
        }
        assertTrue("the first wave is spawned", wave > 0);
    }

    @Test
    public void hitsDownToGameOverThenTheContinueDialog() {
        Game.playLevel31();
        Game.loseLastEnergy();
        // soulY below -1 means the rising soul has left the screen, and only then does 53 open the
        // next dialog.
        Game.waitFor(() -> RMCanvas.health == 0 && (Integer) Game.get(RMCanvas.class, null, "soulY") < -1, 20000);
        Game.key(53);
        assertEquals(8, RMCanvas.getGameState());
        assertEquals(3, MenuUtil.dialogAction);

        // The 900 points set here are dropped by the continue, so the checkpoint score is all that
        // remains.
        RMCanvas.points = 900;
        Game.key(-1);
        Game.waitFor(() -> RMCanvas.getGameState() == 1, 10000);
        assertEquals(10, RMCanvas.health);
        assertEquals(2, RMCanvas.continueCount);
        assertEquals("the score goes back to the checkpoint", 0, RMCanvas.points);
        // Continuing from level 31 restarts at level 30; health is refilled to 10 and one of the
        // three continues is used.
        assertEquals("level 31 continues one level lower", 30, RMCanvas.levelNumber);
    }

    @Test
    public void highScoreNameIsTypedWithMultiTap() {
        Game.playLevel31();
        // With no continues left, losing the last energy skips the continue dialog and opens name
        // entry (state 10).
        RMCanvas.continueCount = 0;
        RMCanvas.points = 4321;
        Game.loseLastEnergy();
        Game.waitFor(() -> RMCanvas.health == 0 && (Integer) Game.get(RMCanvas.class, null, "soulY") < -1, 20000);
        Game.key(53);
        assertEquals(10, RMCanvas.getGameState());
        Game.keys(50, 50, 51);
        assertEquals("BD_", BitmapFont.labels[38][2].substring(0, 2) + "_");
        Game.key(-1);
        assertEquals("the table page follows", 7, RMCanvas.getGameState());
        assertEquals(4321, RMCanvas.highScores[0]);
        assertEquals("BD", RMCanvas.highScoreNames[0]);
    }

    @Test
    public void highScoreHelpAndAboutPagesOpenAndClose() {
        Game.fresh();
        RMCanvas.highScores[0] = 2500;
        // Play, down twice to High scores (8), select, then select Normal; the table shows each
        // score as six digits, so 2500 reads 002500.
        Game.keys(53, 56, 56, 53, 53);
        assertEquals(7, RMCanvas.getGameState());
        assertEquals("002500", MenuUtil.itemLabels[1]);
        Game.key(53);
        assertEquals(4, RMCanvas.getGameState());

        Game.fresh();
        // Down twice from Play reaches Help (3); the first select opens its submenu on Controls
        // (12), the second shows text 28.
        Game.keys(56, 56, 53, 53);
        assertEquals(7, RMCanvas.getGameState());
        assertArrayEquals(BitmapFont.labels[28], MenuUtil.items);
        Game.key(-4);
        // Two backs return to the main menu with the cursor on Help, so one down reaches About
        // (4).
        Game.key(-4);
        Game.keys(56, 53);
        assertArrayEquals(BitmapFont.labels[27], MenuUtil.items);
        Game.key(53);
        assertEquals(4, RMCanvas.getGameState());
    }

    @Test
    public void soundOptionSwitchesOffAndOn() {
        Game.fresh();
        MenuUtil.soundEnabled = true;
        Game.keys(56, 53);
        // Options opens on Music (9); right turns it off and the label gains text 77's suffix,
        // then left turns it back on.
        assertEquals(9, RMCanvas.cursorIndex);
        Game.key(54);
        assertFalse(MenuUtil.soundEnabled);
        assertTrue(MenuUtil.getOptionLabel(9).endsWith(BitmapFont.labels[77][0]));
        Game.key(52);
        assertTrue(MenuUtil.soundEnabled);
    }

    @Test
    public void resetWipesScoresAndTheBonusUnlock() {
        Game.fresh();
        RMCanvas.highScores[0] = 9000;
        RMCanvas.bonusHighScores[0] = 800;
        RMCanvas.bonusUnlocked = true;
        RMCanvas.menuEnabled[20] = 1;
        Game.keys(56, 53, 56);
        // Vibration (10) is disabled, so down from Music lands on Reset scores (11).
        assertEquals("vibration is skipped", 11, RMCanvas.cursorIndex);
        Game.key(53);
        assertEquals(9, RMCanvas.getGameState());
        // -4 answers no; the second 53 reopens the dialog and -1 answers yes.
        Game.key(-4);
        assertEquals("no keeps everything", 9000, RMCanvas.highScores[0]);
        Game.key(53);
        Game.key(-1);
        assertEquals(4, RMCanvas.getGameState());
        assertEquals(0, RMCanvas.highScores[0]);
        assertEquals(0, RMCanvas.bonusHighScores[0]);
        // A reset entry takes the default name from text 42.
        assertEquals(BitmapFont.labels[42][0], RMCanvas.highScoreNames[0]);
        assertFalse(RMCanvas.bonusUnlocked);
        assertEquals(0, RMCanvas.menuEnabled[20]);
        // Back to the main menu, back again to Exit, then exit with yes, so the restart shows what
        // was saved.
        Game.keys(-4, -4, 53, -1);
        Game.restart();
        assertEquals("the reset is saved on exit", 0, RMCanvas.highScores[0]);
        assertEquals(0, RMCanvas.menuEnabled[20]);
    }

    @Test
    public void exitDialogSavesAndTheNextStartRestoresEverything() {
        Game.playLevel31();
        RMCanvas.points = 2000;
        Game.key(-4);
        Game.keys(56, 56, 56, 53);
        // From Continue, two downs reach Options; Music is its first item.
        Game.keys(56, 56, 53);
        Game.key(54);
        assertFalse(MenuUtil.soundEnabled);
        // initScores clears the table so that the 777 score inserted next lands at place 0.
        RMCanvas.initScores();
        Game.invoke(RMCanvas.class, null, "insertScore", 777, false, "ABCD");
        RMCanvas.bonusUnlocked = true;
        Game.keys(-4, -4, 53);
        assertEquals(9, RMCanvas.getGameState());
        Game.key(-4);
        assertEquals("no stays in the game", 4, RMCanvas.getGameState());
        Game.keys(53, -1);
        Game.restart();

        assertFalse(MenuUtil.soundEnabled);
        assertEquals(777, RMCanvas.highScores[0]);
        assertEquals("ABCD", RMCanvas.highScoreNames[0]);
        assertEquals(1, RMCanvas.menuEnabled[20]);
        assertEquals("Continue is on", 0, RMCanvas.cursorIndex);
        Game.key(53);
        Game.waitFor(() -> RMCanvas.getGameState() == 1, 10000);
        assertEquals(31, RMCanvas.levelNumber);
        assertEquals(2000, RMCanvas.points);
        // Static state outlives the test, so the sound switch is set back for the tests that
        // follow.
        MenuUtil.soundEnabled = true;
    }

    @Test
    public void hiddenCanvasPausesTheGame() {
        Game.playLevel31();
        RMCanvas.getMidlet().canvas.hideNotify();
        Game.waitFor(() -> RMCanvas.getGameState() == 5, 3000);
        // Hiding the canvas during a level opens the in-game menu on Resume.
        assertEquals("a level opens the in-game menu on Resume", 15, RMCanvas.cursorIndex);

        Game.fresh();
        RMCanvas.getMidlet().canvas.hideNotify();
        Game.frames(2);
        Game.key(56);
        // Outside a level the first key after hiding only clears interrupted; the next key moves
        // the cursor.
        assertEquals("elsewhere the first key only wakes the game", 1, RMCanvas.cursorIndex);
        assertFalse(RMCanvas.interrupted);
        Game.key(56);
        assertEquals(2, RMCanvas.cursorIndex);
    }
}
