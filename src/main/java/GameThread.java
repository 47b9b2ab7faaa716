/*
 * Runs the game's startup and then its paced main loop on a separate thread. Startup loads font
 * data and packed images, restores settings, moves the menu cursor to an enabled entry, and sorts
 * the loaded images into the canvas and menu arrays in the slot order they read. It then shows the
 * main menu and starts music. Each loop pass advances the level when one has finished, steps the
 * game, repaints, updates the frame clock for some states and sleeps to fill about 100 ms. When
 * the canvas stops running, music stops and the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Image;

public final class GameThread extends Thread {
	
	private final RMCanvas owner;

	public GameThread(RMCanvas owner) {
		this.owner = owner;
	}
	
	public final void run()
	{
		BitmapFont.load(RMCanvas.getMidlet(), "", true);
		this.owner.initScores();

		this.owner.recordLevel(1);

		MenuUtil.loadSettings();
		// Menu entry 20 is enabled only when the bonus is unlocked, matching the unlock done in
		// the loop when level 43 ends.
		this.owner.menuEnabled[20] = this.owner.bonusUnlocked ? 1 : 0;
		RMCanvas.images = new Image[61];
		// The pack buffer has 83 slots, and indexes up to 72 are read from it below.
		Image[] tmpImages = new Image[63 + 20];
		MenuUtil.loadImages(RMCanvas.getMidlet(), "/img.pck", tmpImages);
		// Each of the five steps repaints and waits through serviceRepaints, so the splash
		// progress is drawn before loading continues.
		for (int i = 0; i < 5; i++) {
			RMCanvas.startupProgress++;
			RMCanvas.getMidlet().canvas.repaint();
			RMCanvas.getMidlet().canvas.serviceRepaints();
		}
		MenuUtil.setMidlet(RMCanvas.getMidlet());

		// If the cursor sits on a disabled entry, menuNext is followed until an entry equal to 1
		// is found, so the loop needs some entry in that chain to be enabled.
		if (this.owner.menuEnabled[RMCanvas.cursorIndex] == 0) {
			do {
				RMCanvas.cursorIndex = RMCanvas.menuNext[RMCanvas.cursorIndex];
			} while (this.owner.menuEnabled[RMCanvas.cursorIndex] != 1);
		}
		
		// Pack order differs from canvas slot order; for example, slot 3 takes pack image 38.
		// Slots 0 to 59 are filled here.
		RMCanvas.images[0] = tmpImages[0];
		RMCanvas.images[1] = tmpImages[2];
		RMCanvas.images[2] = tmpImages[4];
		RMCanvas.images[3] = tmpImages[38];
		RMCanvas.images[4] = tmpImages[36];
		RMCanvas.images[5] = tmpImages[16];
		RMCanvas.images[6] = tmpImages[1];
		RMCanvas.images[7] = tmpImages[3];
		RMCanvas.images[8] = tmpImages[5];
		RMCanvas.images[9] = tmpImages[39];
		RMCanvas.images[10] = tmpImages[37];
		RMCanvas.images[11] = tmpImages[17];
		RMCanvas.images[12] = tmpImages[30];
		RMCanvas.images[13] = tmpImages[31];
		RMCanvas.images[14] = tmpImages[53];
		RMCanvas.images[15] = tmpImages[54];
		RMCanvas.images[16] = tmpImages[55];
		RMCanvas.images[17] = tmpImages[14];
		RMCanvas.images[18] = tmpImages[15];
		RMCanvas.images[19] = tmpImages[6];
		RMCanvas.images[20] = tmpImages[7];
		RMCanvas.images[21] = tmpImages[61];
		RMCanvas.images[22] = tmpImages[62];
		RMCanvas.images[23] = tmpImages[63];
		RMCanvas.images[24] = tmpImages[10];
		RMCanvas.images[25] = tmpImages[34];
		RMCanvas.images[26] = tmpImages[11];
		RMCanvas.images[27] = tmpImages[35];
		RMCanvas.images[28] = tmpImages[18];
		RMCanvas.images[29] = tmpImages[19];
		RMCanvas.images[30] = tmpImages[8];
		RMCanvas.images[31] = tmpImages[9];
		RMCanvas.images[32] = tmpImages[48];
		RMCanvas.images[33] = tmpImages[40];
		RMCanvas.images[34] = tmpImages[29];
		RMCanvas.images[35] = tmpImages[56];
		RMCanvas.images[36] = tmpImages[28];
		RMCanvas.images[37] = tmpImages[20];
		RMCanvas.images[38] = tmpImages[22];
		RMCanvas.images[39] = tmpImages[24];
		RMCanvas.images[40] = tmpImages[26];
		RMCanvas.images[41] = tmpImages[21];
		RMCanvas.images[42] = tmpImages[23];
		RMCanvas.images[43] = tmpImages[25];
		RMCanvas.images[44] = tmpImages[27];
		RMCanvas.images[45] = tmpImages[50];
		RMCanvas.images[46] = tmpImages[51];
		RMCanvas.images[47] = tmpImages[52];
		RMCanvas.images[48] = tmpImages[32];
		RMCanvas.images[49] = tmpImages[33];
		RMCanvas.images[50] = tmpImages[12];
		RMCanvas.images[51] = tmpImages[13];
		RMCanvas.images[52] = tmpImages[66];
		// uwaga ze zmiennymi 53 i 54
		RMCanvas.images[53] = tmpImages[70];
		RMCanvas.images[54] = tmpImages[71];
		RMCanvas.images[55] = tmpImages[65];
		RMCanvas.images[56] = tmpImages[64];
		RMCanvas.images[57] = tmpImages[67];
		RMCanvas.images[58] = tmpImages[68];
		RMCanvas.images[59] = tmpImages[69];
		
		// Only two corner pieces and one edge piece are stored; the rest are made by mirroring.
		// Slots 2 and 3 are horizontal flips, 4 and 5 are flipped both ways, 6 and 7 are vertical
		// flips, and 9 is the vertical flip of 8.
		MenuUtil.borderImages = new Image[10];
		MenuUtil.borderImages[0] = tmpImages[41];
		MenuUtil.borderImages[1] = tmpImages[42];
		MenuUtil.borderImages[2] = MenuUtil.flipHorizontal(MenuUtil.borderImages[0]);
		MenuUtil.borderImages[3] = MenuUtil.flipHorizontal(MenuUtil.borderImages[1]);
		MenuUtil.borderImages[4] = MenuUtil.flipVertical(MenuUtil.flipHorizontal(MenuUtil.borderImages[0]));
		MenuUtil.borderImages[5] = MenuUtil.flipVertical(MenuUtil.flipHorizontal(MenuUtil.borderImages[1]));
		MenuUtil.borderImages[6] = MenuUtil.flipVertical(MenuUtil.borderImages[0]);
		MenuUtil.borderImages[7] = MenuUtil.flipVertical(MenuUtil.borderImages[1]);
		MenuUtil.borderImages[8] = tmpImages[49];
		MenuUtil.borderImages[9] = MenuUtil.flipVertical(MenuUtil.borderImages[8]);

		MenuUtil.extraImages = new Image[5];
		MenuUtil.extraImages[0] = tmpImages[72];
		MenuUtil.extraImages[1] = tmpImages[57];
		MenuUtil.extraImages[2] = tmpImages[58];
		MenuUtil.extraImages[3] = tmpImages[59];
		MenuUtil.extraImages[4] = tmpImages[60];

		MenuUtil.letterImages = new Image[6];
		MenuUtil.letterImages[0] = tmpImages[43];
		MenuUtil.letterImages[1] = tmpImages[44];
		MenuUtil.letterImages[2] = tmpImages[45];
		MenuUtil.letterImages[3] = tmpImages[46];
		MenuUtil.letterImages[4] = tmpImages[47];

		this.owner.images[52].getHeight();
		
		// Progress is set to 95 just before the final loading repaint.
		RMCanvas.startupProgress = 96 - 1;
		
		RMCanvas.getMidlet().canvas.repaint();
		RMCanvas.getMidlet().canvas.serviceRepaints();

		this.owner.setSplashImage(null);
		this.owner.showMainMenu();

		RMCanvas.setLastKey(0);
		
		RMCanvas.setKeyDown(false);

		MenuUtil.playMusic(7);

		while (this.owner.isRunning()) {
			long loopStart = System.currentTimeMillis();
			// Next level: 43 jumps to 57 and unlocks the bonus, 55 wraps to 31, and otherwise the
			// number goes up by 1. After that, 53 becomes 54 and numbers 11 to 20 are shifted up
			// by 10, so finishing 10 leads to 21.
			if (RMCanvas.levelFinished) {
				RMCanvas.setLoadPercent(0);
				RMCanvas.levelFinished = false;
				RMCanvas.entityX = null;

				if (RMCanvas.levelNumber == 43) {
					RMCanvas.levelNumber = 57;
					this.owner.bonusUnlocked = true;
					RMCanvas.menuEnabled[20] = 1;
				} else {
					RMCanvas.levelNumber = RMCanvas.levelNumber == 55 ? 31 : RMCanvas.levelNumber + 1;
				}

				if (RMCanvas.levelNumber == 53) RMCanvas.levelNumber = 54;
				if (RMCanvas.levelNumber > 10 && RMCanvas.levelNumber < 21) RMCanvas.levelNumber += 10;
				
				// State 0 is painted while the level loads, then state 1 once it is ready.
				RMCanvas.setGameState((byte) 0);
				this.owner.repaint();
				this.owner.serviceRepaints();
				// Numbers above 50 are passed to startLevel unchanged; the others go to
				// tryStartLevel as a zero-based index.
				if (RMCanvas.levelNumber > 50) {
					RMCanvas.startLevel(this.owner, (byte) RMCanvas.levelNumber);
				} else {
					RMCanvas.tryStartLevel(this.owner, (byte) (RMCanvas.levelNumber - 1), false);
				}
				RMCanvas.setGameState((byte) 1);
				this.owner.repaint();
				this.owner.serviceRepaints();

				RMCanvas.setLastKey(0);

				RMCanvas.setKeyDown(false);
			}

			RMCanvas.stepGame(this.owner);

			// The running flag is checked again so that a stop inside stepGame exits before
			// another repaint.
			if (!this.owner.isRunning()) {
				break;
			}

			RMCanvas.setFrameTime(System.currentTimeMillis());

			this.owner.repaint();
			this.owner.serviceRepaints();
				
			if (!RMCanvas.interrupted) {
				RMCanvas.setFrameTime(System.currentTimeMillis());

				// In state 2 with no hint, updateFrame runs and the clock advances. States 1, 4, 6
				// and 7 only advance the clock. State 10 copies the display text into label 38,
				// entry 2.
				if ((RMCanvas.getGameState() == 2) && (RMCanvas.hintIndex < 0)) {
					RMCanvas.updateFrame();
					RMCanvas.frameClock++;
				} else if (RMCanvas.getGameState() == 1
						|| RMCanvas.getGameState() == 6
						|| RMCanvas.getGameState() == 7
						|| RMCanvas.getGameState() == 4
						) {
					RMCanvas.frameClock++;
				} else if (RMCanvas.getGameState() == 10) {
					BitmapFont.labels[38][2] = MenuUtil.getDisplayText();
				}
				RMCanvas.setFrameTime(System.currentTimeMillis());
			} else {
				// After an interruption, a level of 50 or below with no hint, in state 2 or 5,
				// moves to state 5 with menu 15 and clears the flag. Any other case keeps the
				// interruption pending.
				boolean stillWaiting = RMCanvas.levelNumber > 50 || RMCanvas.hintIndex != -1 ||
					(RMCanvas.getGameState() != 2 && RMCanvas.getGameState() != 5);
				if (!stillWaiting) {
					RMCanvas.setGameState((byte) 5);
					RMCanvas.currentMenu = 15;
					RMCanvas.cursorIndex = 15;
					RMCanvas.menuItemCount = this.owner.countMenuItems(RMCanvas.currentMenu);
				}
				RMCanvas.interrupted = stillWaiting;
			}
			// The sleep fills a 100 ms frame, with a 30 ms minimum. A 40 ms pass sleeps 60 ms; an
			// 85 ms pass would leave 15 ms, so it sleeps 30 ms instead.
			long loopTime = 100L - (System.currentTimeMillis() - loopStart);
			if (loopTime > 30L) {
				try {
					Thread.sleep(loopTime);
				} catch (Exception e) {
				}
			} else {
				try {
					Thread.sleep(30L);
				} catch (final Exception e) {
				}
			}
		}

		MenuUtil.stopMusic();

		RMCanvas.getMidlet().destroyApp(true);
	}
}
