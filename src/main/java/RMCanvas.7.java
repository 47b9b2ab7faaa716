/*
 * Holds the game's shared static state on a Canvas and builds levels from packed resources. A
 * level starts either through loadLevel, which builds a fixed 40 by 27 arena whose bottom row is
 * solid, or through loadLevelData, which reads one record from /lev.pck holding tile and grid
 * sizes, a bit-packed collision mask, a background index, an item and entity list, and a marker
 * list. Both paths first call resetState, then load that background's tiles and animations with
 * loadLevelGraphics. They then allocate the parallel entity arrays, merge items with platforms
 * from MenuUtil.buildSpriteLayout, and finish with loadEnemyImages. phaseTimer is written as a
 * loading-progress value along the way, and the small static setters and wrappers give other
 * classes access to this state.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so every instance and every caller shares one game; the instance
 * keeps only message, hintShown and levelOrder.
 */
public final class RMCanvas extends Canvas {
	public String message = "";
	public static boolean gameOver = false;
	public static int blinkTick;
	private static long frameTimeMs;
	/**
	 * Holds loading progress: 10 to just under 100 while enemy sprites load, and 5 to 9 while
	 * level markers are read.
	 */
	private static int phaseTimer = 0;
	private boolean hintShown = false;
	public static int[] nextIndex;
	public static int[] animFrames;
	public static int[] activeFlags;
	public static int[] cursorStep;
	public static int cameraX2 = 0;
	public static int selectedIndex = 0;
	public static int gameMode;
	public static int cameraOverrideX;
	public static int[] enemyHealth;
	public static int[] enemyDamage;
	public static int[] itemCosts;
	public static int currentLevel;
	public static int[] itemX2;
	public static int[] ammoCounts;
	public static int[] altSlotLabelIds;
	public static String[] itemNames;
	public static String[] altSlotNames;
	public static int frameCounter;
	public static int fuelCount;
	public static boolean endless;
	public static Image[] images;
	private static final Random random = new Random(System.currentTimeMillis());
	private static int savedRow;
	public static int coins;
	public static int phase;
	public static boolean playerDead;
	private static boolean flipped;
	public static int powerTimer;
	private static Image splashImage;
	private static int attackTicks;
	private static int attackTimer;
	private static boolean fastLane;
	public static int bossHp;
	public static int bossY;
	private static int facing;
	public static boolean inMenu;
	private static boolean exitFlag;
	private static byte direction;
	private static int[] debrisY;
	private static boolean invincible;
	private static int gravity;
	private static int attackDelay;
	private static int facingRight = 2;
	private static byte animFrame2;
	private static int lastSlot;
	private static boolean canMove;
	private static int momentum;
	private static byte aiMode;
	public static byte deathPhase;
	public static byte deathHeight;
	public static int bulletX;
	public static int bulletY;
	public static int airSpeed;
	public static int hitState;
	private static int altX1;
	private static int altY1;
	private static int altX2;
	private static int altY2;
	private static boolean inZone;
	private static int[] trapX;
	private static int[] trapY;
	private static byte[] enemyTypes;
	private static int enemyCount;
	/**
	 * The entity arrays are parallel and indexed by slot; slot 0 is the player, because each level
	 * allocates it before any other entity and the type 0 marker writes entityX[0] and entityY[0].
	 */
	public static int[] entityX;
	public static int[] entityY;
	public static int[] entityFrame;
	public static int[] entityState;
	private static boolean hasHitWall;
	private static int platformIndex;
	private static int bannerX;
	private static int gateMaxX;
	private static int bannerY;
	private static int gateMaxY;
	private static boolean isSwinging;
	private static int bannerDirection;
	private static int[] bannerOffsets;
	public static byte cooldown;
	private static int ghostTimer;
	private static int hitFrames;
	private static int bonusCountB;
	private static int[] flameX;
	private static int[] flameY;
	private static byte lastRemoved;
	public static int[] entityHeights;
	public static int[] entityType;
	public static int[] active;
	public static byte[] entityKind;
	public static byte activeCount;
	public static int maxEntities;
	private static int animCounter;
	private static boolean keyHeld;
	/**
	 * Read by stepAttack with holdCounter from 0 to 5, so it needs at least six entries.
	 */
	private static int[] decelTable;
	private static int cursorY;
	private static short holdCounter;
	private static byte attackPhase;
	private static int fallSpeed;
	private static int moveSpeed;
	private static int itemTotal;
	private static short[] itemX;
	private static short[] itemY;
	private static short[] itemType;
	public static Image[][] tileImages;
	public static Image[][][] animImages;
	public static Image[][] enemyImages;
	private static byte[][] frameCounts;
	/**
	 * Index of the background whose tile and animation images are loaded, or -1 when none are.
	 */
	public static int levelIndex;
	private static boolean gameOver2;
	/**
	 * Indexed [row][column]; true marks a solid cell.
	 */
	public static boolean[][] collisionMap;
	public static byte gridWidth;
	public static short mapPixelWidth;
	public static short mapPixelHeight;
	public static byte gridHeight;
	public static byte tileWidth;
	public static byte tileHeight;
	private static GameMIDlet midlet;
	public static int delay;
	public static int[] blinkPattern;
	private byte[] levelOrder;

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
		int imagesToLoad = 128; // sprite index 0 belongs to entity type 128
		try {
			int numFrames = dataStream.readInt();
			int numAnimations = dataStream.readInt();
			enemyImages = new Image[numFrames + numAnimations][];
			for (int iFrame = 0; iFrame < numFrames + numAnimations; iFrame++) {
				boolean loadSubList = false;
				// For example, with 50 sets in all, set 25 gives 10 + 90 * 25 / 50 = 55.
				phaseTimer = 10 + 90 * iFrame / (numFrames + numAnimations);
				// Only slots below activeCount are scanned, so with no active entities no set is
				// decoded. Types 190 to 196 and 199 and above are kept whenever any entity exists,
				// and some types pull in partner sets: 130/131, 134/135, 144/145, 152/153,
				// 154/155, 156/157 and 174/175 pull each other, 164 pulls 134 and 135, and 174
				// also pulls 152 to 155.
				for (int sli = 0; sli < activeCount; sli++) {
					if ((entityType[sli] == iFrame + imagesToLoad) ||
						 (iFrame + imagesToLoad >= 199)) {
						loadSubList = true;
					} else if (iFrame + imagesToLoad >= 190 && iFrame + imagesToLoad < 197) {
						loadSubList = true;
					} else if (iFrame + imagesToLoad == 134 && entityType[sli] == 164) {
						loadSubList = true;
					} else if (iFrame + imagesToLoad == 135 && entityType[sli] == 164) {
						loadSubList = true;
					} else if (iFrame + imagesToLoad == 156 && entityType[sli] == 157) {
						loadSubList = true;
					} else if (iFrame + imagesToLoad == 157 && entityType[sli] == 156) {
						loadSubList = true;
					} else if (iFrame + imagesToLoad == 154 && entityType[sli] == 155) {
						loadSubList = true;
					} else if (iFrame + imagesToLoad == 155 && entityType[sli] == 154) {
						loadSubList = true;
					} else if (iFrame + imagesToLoad == 152 && entityType[sli] == 153) {
						loadSubList = true;
					} else if (iFrame + imagesToLoad == 153 && entityType[sli] == 152) {
						loadSubList = true;
					} else if (iFrame + imagesToLoad == 144 && entityType[sli] == 145) {
						loadSubList = true;
					} else if (iFrame + imagesToLoad == 145 && entityType[sli] == 144) {
						loadSubList = true;
					} else if (iFrame + imagesToLoad == 130 && entityType[sli] == 131) {
						loadSubList = true;
					} else if (iFrame + imagesToLoad == 131 && entityType[sli] == 130) {
						loadSubList = true;
					} else if (iFrame + imagesToLoad == 174 && entityType[sli] == 175) {
						loadSubList = true;
					} else if (iFrame + imagesToLoad == 175 && entityType[sli] == 174) {
						loadSubList = true;
					} else if (iFrame + imagesToLoad == 153 && entityType[sli] == 174) {
						loadSubList = true;
					} else if (iFrame + imagesToLoad == 152 && entityType[sli] == 174) {
						loadSubList = true;
					} else if (iFrame + imagesToLoad == 155 && entityType[sli] == 174) {
						loadSubList = true;
					} else if (iFrame + imagesToLoad == 154 && entityType[sli] == 174) {
						loadSubList = true;
					} else if (iFrame + imagesToLoad == 134 && entityType[sli] == 135) {
						loadSubList = true;
					} else if (iFrame + imagesToLoad == 135 && entityType[sli] == 134) {
						loadSubList = true;
					}
				}
				int imageSize;
				// A frame count of zero means the set has no data of its own.
				if ((imageSize = dataStream.readInt()) != 0) {
					enemyImages[iFrame] = loadSubList ? new Image[imageSize] : null;
					for (int frameIndex = 0; frameIndex < imageSize; frameIndex++) {
						int byteCount = dataStream.readInt();
						byte[] byteArray = null;
						if (loadSubList) {
							byteArray = new byte[byteCount];
						}
						// unused sprites are read and skipped
						for (int kk = 0; kk < byteCount; kk++) {
							if (loadSubList) {
								byteArray[kk] = dataStream.readByte();
							} else {
								dataStream.readByte();
							}
						}
						if (loadSubList) {
							// In sets below 36, frame 0 and frame 1 share one blinkPattern entry
							// per pair of sets (sets 4 and 5 both use blinkPattern[2]). When that
							// entry is 1, the bytes read for frame 1 are discarded: frame 1
							// becomes the original frame 0 and frame 0 becomes its grayscale copy.
							if (iFrame < 36 && frameIndex == 1 && blinkPattern[iFrame / 2] == 1) {
								enemyImages[iFrame][frameIndex] = enemyImages[iFrame][frameIndex - 1];
								enemyImages[iFrame][frameIndex - 1] = MenuUtil.toGrayscale(enemyImages[iFrame][frameIndex - 1]);
							} else if (byteCount > 0) {
								try {
									enemyImages[iFrame][frameIndex] = Image.createImage(byteArray, 0, byteCount);
								} catch (Exception ex) {
									System.out.println("ERRRRRRRROOOOOOOORRRRRRR " + ex + " " + enemyImages[iFrame][frameIndex]);
								}
							}
						}
					}
				} else {
					enemyImages[iFrame] = null;
					// odd sprites below 36 without data mirror the previous sprite
					if (iFrame < 36 && loadSubList && iFrame % 2 == 1) {
						// The mirrored set has as many frames as the set before it, and null
						// frames stay null.
						enemyImages[iFrame] = new Image[enemyImages[iFrame - 1].length];
						for (int frameIndex = 0; frameIndex < enemyImages[iFrame - 1].length; frameIndex++) {
							if (enemyImages[iFrame - 1][frameIndex] != null) {
								enemyImages[iFrame][frameIndex] = MenuUtil.flipHorizontal(enemyImages[iFrame - 1][frameIndex]);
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
		keyHeld = false;
		animCounter = 0;
		holdCounter = 0;
		attackPhase = 0;
		fallSpeed = 2;
		moveSpeed = 4;
		lastRemoved = -1;
		// The count is cleared only when no entity arrays exist yet, so a reset that keeps
		// existing arrays also keeps the current count.
		if (entityX == null) {
			activeCount = 0;
		}
		facing = facingRight;
		lastSlot = -1;
		animFrame2 = 0;
		aiMode = 0;
		hasHitWall = false;
		inMenu = false;
		exitFlag = false;
		attackDelay = 0;
		cursorY = -1;
		ghostTimer = 4;
		hitFrames = 4;
		playerDead = false;
		attackTimer = 0;
		bossY = 0;
		bannerOffsets = null;
		phase = 0;
		platformIndex = -1;
		frameCounter = 0;
		endless = setEndless;
		fuelCount = 3;
		deathPhase = 1;
		deathHeight = 0;
		hitState = 0;
		airSpeed = 4;
		fastLane = false;
		bossHp = 0;
		powerTimer = 0;
		attackTicks = 0;
		cooldown = 20;
		flameX = new int[] { 0, 0, 0 };
		flameY = new int[] { 0, 0, 0 };
		bonusCountB = 0;
		flipped = false;
		// Each level starts with the player invincible.
		invincible = true;
		gravity = 40;
		bannerX = -1;
		gateMaxX = -1;
		bannerDirection = 0;
		altX1 = -1;
		inZone = false;
		debrisY = new int[8];
		canMove = false;
		momentum = 0;
		// Each debris entry gets its own randomInt(60) value.
		for (int ii = 0; ii < 8; ii++) {
			debrisY[ii] = RMCanvas.randomInt(60);
		}
	}

	/**
	 * Builds a fixed arena with no level file. levelOrder is indexed with level - 51, so level
	 * must lie within that table's range.
	 */
	private final void loadLevel(byte level) {
		RMCanvas.resetState(false);
		activeCount = 0;
		gameMode = 0;
		gravity = 10;
		tileWidth = 8;
		tileHeight = 8;
		gridWidth = 40;
		gridHeight = 27;
		mapPixelWidth = (short) (gridWidth * tileWidth);
		mapPixelHeight = (short) (gridHeight * tileHeight);
		MenuUtil.backgroundType = this.levelOrder[level - 51];
		MenuUtil.backgroundType = 2;
		// The current background is always released first, which leaves levelIndex at -1, so the
		// check below always passes and graphics are always reloaded.
		if (levelIndex != -1) {
			animImages[levelIndex] = null;
			frameCounts[levelIndex] = null;
			tileImages[levelIndex] = null;
			levelIndex = -1;
		}
		if (MenuUtil.backgroundType != levelIndex) {
			if (levelIndex != -1) {
				tileImages[levelIndex] = null;
			}
			RMCanvas.loadLevelGraphics(MenuUtil.backgroundType, false);
			levelIndex = MenuUtil.backgroundType;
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
		entityFrame = new int[maxEntities];
		entityHeights = new int[maxEntities];
		active = new int[maxEntities];
		entityState = new int[maxEntities];
		entityKind = new byte[maxEntities];
		int ii = 0;
		while (ii < maxEntities) {
			active[ii++] = 0;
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
		short total = (short) (columns + (short) (((gridHeight - 4) / 7 + 2) * 2));
		itemTotal = total;
		itemX = new short[total];
		itemY = new short[total];
		itemType = new short[total];
		MenuUtil.buildSpriteLayout(itemX, itemY, itemType, total);
		enemyCount = 0;
		// Enemy sprites are loaded after slots are filled, because loadEnemyImages picks sets from
		// entityType of the active slots.
		loadEnemyImages();
		RMCanvas.updateSpriteSizes();
		// This path uses itemCosts[level - 1], while loadLevelData uses itemCosts[level]; a
		// positive value picks the dialogue text to show.
		currentLevel = itemCosts[level - 1];
		if (currentLevel > 0) {
			MenuUtil.setItems(Dialogues.texts[currentLevel], null);
		}
	}

	/**
	 * Returns true once the whole record is read. Level records in /lev.pck start at level 30, and
	 * each one is prefixed with its byte length.
	 */
	private final boolean loadLevelData(byte level, boolean setEndless) {
		hintShown = false;
		RMCanvas.resetState(setEndless);
		gameMode = 0;
		if (level == 29) {
			delay = 16;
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
			if (levelIndex != -1) {
				animImages[levelIndex] = null;
				frameCounts[levelIndex] = null;
				tileImages[levelIndex] = null;
				levelIndex = -1;
			}
			if (bgIndex != levelIndex) {
				if (levelIndex != -1) {
					tileImages[levelIndex] = null;
				}
				RMCanvas.loadLevelGraphics(bgIndex, false);
				levelIndex = bgIndex;
			}
			int itemCount;
			// In this first list, types below 128 are items and 128 to 195 are entities counted
			// toward capacity; type 174 sets fastLane.
			short[] sprXList2 = new short[itemCount = dataStream.readInt()];
			short[] sprYList2 = new short[itemCount];
			short[] sprTypes2 = new short[itemCount];
			itemTotal = 0;
			maxEntities = 1;
			fastLane = false;
			for (int iz = 0; iz < itemCount; iz++) {
				sprXList2[iz] = dataStream.readShort();
				sprYList2[iz] = dataStream.readShort();
				sprTypes2[iz] = dataStream.readShort();
				if (sprTypes2[iz] == 174) {
					fastLane = true;
				}
				if (sprTypes2[iz] < 128) {
					itemTotal++;
				} else if (sprTypes2[iz] < 196) {
					maxEntities++;
				}
			}
			if (setEndless) {
				maxEntities = 12;
			}
			// Capacity is count plus half plus 5. For example, the player plus 6 entities gives 7
			// + 3 + 5 = 15, and endless gives 12 + 6 + 5 = 23.
			maxEntities += (maxEntities >> 1) + 5;
			// The extra 5 slots for fastLane are added only while the arrays are allocated and
			// removed just after, so the arrays stay 5 longer than maxEntities.
			if (fastLane) {
				maxEntities += 5;
			}
			boolean createList = false;
			// When arrays remain from an earlier level they are reused unchanged; then no player
			// slot is added and no listed entities are spawned.
			if (entityX != null) {
				createList = true;
			} else {
				entityX = new int[maxEntities];
				entityY = new int[maxEntities];
				entityType = new int[maxEntities];
				entityFrame = new int[maxEntities];
				entityHeights = new int[maxEntities];
				active = new int[maxEntities];
				entityState = new int[maxEntities];
				entityKind = new byte[maxEntities];
				int ii = 0;
				while (ii < maxEntities) {
					active[ii++] = 0;
				}
			}
			if (fastLane) {
				maxEntities -= 5;
			}
			if (!createList) {
				// The player's bottom edge is placed at y = 197, using the height of images[0].
				allocateSlot(16, 197 - images[0].getHeight(), 0);
			}
			short columns = (short) (gridWidth / 4 + 1);
			short platformCount = (short) (columns + (short) (((gridHeight - 4) / 7 + 2) * 2));
			itemTotal += platformCount;
			short[] platX = new short[platformCount];
			short[] platY = new short[platformCount];
			short[] platType = new short[platformCount];
			MenuUtil.buildSpriteLayout(platX, platY, platType, platformCount);
			short ll = 0;
			itemX = new short[itemTotal];
			itemY = new short[itemTotal];
			itemType = new short[itemTotal];
			int kk = 0;
			// A first endless load starts with fireRandomShots. Otherwise the next level is
			// recorded, and on every tenth level the coins are saved into savedRow.
			if (endless && !createList) {
				RMCanvas.fireRandomShots(false, true);
			} else {
				recordLevel(level + 1);
				if (level % 10 == 0) {
					savedRow = coins;
				}
			}
			// merge the level's items with the generated platforms, ordered by x
			for (int jj = 0; jj < itemCount; jj++) {
				if (sprTypes2[jj] < 128) {
					// The merge needs the level's items sorted by x: every platform with a smaller
					// x goes in before each item.
					while (ll < platformCount && platX[ll] < sprXList2[jj]) {
						itemX[kk] = platX[ll];
						itemY[kk] = platY[ll];
						itemType[kk++] = platType[ll++];
					}
					itemX[kk] = sprXList2[jj];
					itemY[kk] = sprYList2[jj];
					itemType[kk++] = sprTypes2[jj];
				} else if (sprTypes2[jj] < 196 && !setEndless && !createList) {
					allocateSlot(sprXList2[jj], sprYList2[jj], sprTypes2[jj]);
				}
			}
			// Platforms left over are appended, so kk ends at itemTotal.
			while (ll < platformCount) {
				itemX[kk] = platX[ll];
				itemY[kk] = platY[ll];
				itemType[kk++] = platType[ll++];
			}
			int itemsCount;
			// Reads the second list, which holds markers, not entities.
			short[] sprXList = new short[itemsCount = dataStream.readInt()];
			short[] sprYList = new short[itemsCount];
			short[] sprTypes = new short[itemsCount];
			enemyCount = 0;
			for (int ii = 0; ii < itemsCount; ii++) {
				sprXList[ii] = dataStream.readShort();
				sprYList[ii] = dataStream.readShort();
				sprTypes[ii] = dataStream.readShort();
				// For example, with 10 markers, marker 4 gives 5 + 5 * 4 / 10 = 7.
				phaseTimer = 5 + 5 * ii / itemsCount;
				if (sprTypes[ii] == 0) {
					// The player start is given in tiles and converted to the cell's horizontal
					// centre. With tileWidth 8, a marker at (3, 10) gives entityX 28, entityY 80,
					// bulletX 20 and bulletY 88.
					entityX[0] = sprXList[ii] * tileWidth + (tileWidth >> 1);
					entityY[0] = sprYList[ii] * tileHeight;
					bulletX = entityX[0] - 8;
					bulletY = entityY[0] + tileHeight;
				} else if (sprTypes[ii] == 1 || sprTypes[ii] == 2) {
					enemyCount++;
				} else if (sprTypes[ii] == 3) {
					// Sets up a swinging vertical band four tiles wide, centred on the marker,
					// reaching from y = 40 to the bottom of the map, with six random offsets
					// inside the map height.
					bannerX = (sprXList[ii] - 2) * tileWidth;
					gateMaxX = (sprXList[ii] + 2) * tileWidth;
					bannerY = 40;
					gateMaxY = mapPixelHeight;
					isSwinging = true;
					bannerOffsets = new int[6];
					for (int jj = 0; jj < 6; jj++) {
						bannerOffsets[jj] = RMCanvas.randomInt(mapPixelHeight);
					}
				} else if (sprTypes[ii] == 4) {
					// The first type 4 marker sets the zone's top-left corner. The second sets the
					// bottom-right corner one tile past its cell, so it is exclusive. resetState's
					// -1 in altX1 marks that the first corner is still unset.
					if (altX1 == -1) {
						altX1 = sprXList[ii] * tileWidth;
						altY1 = sprYList[ii] * tileHeight;
					} else {
						altX2 = (sprXList[ii] + 1) * tileWidth;
						altY2 = (sprYList[ii] + 1) * tileHeight;
					}
				} else if (sprTypes[ii] == 5) {
					canMove = true;
				} else if (sprTypes[ii] == 6) {
					// Types 6 and 7 set up a band across the full map width, four tiles tall
					// around the marker row, moving at +6 or -6.
					isSwinging = false;
					bannerX = 1;
					gateMaxX = mapPixelWidth;
					bannerY = (sprYList[ii] - 2) * tileHeight;
					gateMaxY = (sprYList[ii] + 2) * tileHeight;
					bannerDirection = 6;
					bannerOffsets = new int[6];
					for (int jj = 0; jj < 6; jj++) {
						bannerOffsets[jj] = RMCanvas.randomInt(mapPixelWidth);
					}
				} else if (sprTypes[ii] == 7) {
					isSwinging = false;
					bannerX = 1;
					gateMaxX = mapPixelWidth;
					bannerY = (sprYList[ii] - 2) * tileHeight;
					gateMaxY = (sprYList[ii] + 2) * tileHeight;
					bannerDirection = -6;
					bannerOffsets = new int[6];
					for (int jj = 0; jj < 6; jj++) {
						bannerOffsets[jj] = RMCanvas.randomInt(mapPixelWidth);
					}
				}
			}
			trapX = new int[enemyCount];
			trapY = new int[enemyCount];
			enemyTypes = new byte[enemyCount];
			// The second pass counts enemyCount back down, so traps fill their arrays from the
			// end. Positions use a fixed shift of 3 (times 8) whatever tileWidth is; marker type 1
			// becomes trap kind 0 and type 2 becomes kind 1.
			for (int ii = 0; ii < itemsCount; ii++) {
				if (sprTypes[ii] == 1 || sprTypes[ii] == 2) {
					enemyCount--;
					trapX[enemyCount] = (sprXList[ii] << 3) + (tileWidth >> 1);
					trapY[enemyCount] = (sprYList[ii] << 3) + (tileHeight >> 1);
					if (sprTypes[ii] == 1) {
						enemyTypes[enemyCount] = 0;
					} else {
						enemyTypes[enemyCount] = 1;
					}
				}
			}
			// The count was used up by the fill above and is restored from the array length.
			enemyCount = trapX.length;
			// An endless reload that keeps existing arrays runs runWithPattern instead of
			// reloading enemy sprites.
			if (endless && createList) {
				runWithPattern();
			} else {
				loadEnemyImages();
			}
			if (!createList) {
				RMCanvas.updateSpriteSizes();
			}
			currentLevel = itemCosts[level];
			// Endless mode always shows dialogue text 58.
			if (endless) {
				MenuUtil.setItems(Dialogues.texts[58], null);
			} else if (currentLevel > 0) {
				MenuUtil.setItems(Dialogues.texts[currentLevel], null);
			}
			dataStream.close();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Each call moves the player up by decelTable[holdCounter]. The first five calls only advance
	 * holdCounter; the sixth, with index 5, also ends the rise and switches to phase 2. Phase 2
	 * returns at once until other code changes attackPhase.
	 */
	private static void stepAttack() {
		if (attackPhase == 2) {
			return;
		}
		attackPhase = 1;
		entityY[0] -= decelTable[holdCounter];
		if (holdCounter < 5) {
			holdCounter++;
			return;
		}
		if (attackPhase == 1 && RMCanvas.isBlockedAbove(0)) {
			// Snaps the player down to the top of its tile row when blocked above: with tileHeight
			// 8, y = 83 becomes 80.
			entityY[0] -= entityY[0] % tileHeight;
		}
		holdCounter = 0;
		attackPhase = 2;
		// The fall starts over at speed 2 with a fresh animation count.
		fallSpeed = 2;
		animCounter = 0;
	}

	public final void hideNotify() {
		// The game is flagged as over whenever the canvas leaves the screen.
		gameOver = true;
	}

	public static GameMIDlet getMidlet() {
		return midlet;
	}

	public static void restart() {
		initItemArrays();
	}

	/**
	 * The setters that follow return their argument, so they can be used inside expressions.
	 */
	public static Image setBackgroundImage(Image image) {
		splashImage = image;
		return image;
	}

	public static int setAnimCounter(int value) {
		animCounter = value;
		return value;
	}

	public static boolean setCleared(boolean value) {
		keyHeld = value;
		return value;
	}

	public static boolean isGameOver() {
		return gameOver2;
	}

	public static int setProgress(int value) {
		phaseTimer = value;
		return value;
	}

	public static byte setDirection(byte value) {
		direction = value;
		return value;
	}

	public static void startLevel(RMCanvas canvas, byte level) {
		canvas.loadLevel(level);
	}

	public static boolean tryStartLevel(RMCanvas canvas, byte level, boolean setEndless) {
		return canvas.loadLevelData(level, setEndless);
	}

	public static void stepGame(RMCanvas canvas) {
		canvas.tick();
	}

	public static long setSeed(long value) {
		frameTimeMs = value;
		return value;
	}

	public static byte getDirection() {
		return direction;
	}

	public static int randomValue(int value) {
		return cycleLength(value);
	}
}
