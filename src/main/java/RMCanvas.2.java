/*
 * Draws every screen of the game on a fixed 132x176 canvas and manages a fixed pool of entity
 * slots held in static arrays. paint switches on the byte state in direction. The screens are
 * soft-key menus over a background scrolled by cursorTimer, a loading screen with a progress bar,
 * a level intro card, and the playfield, whose camera follows entity 0 and which culls the tile
 * list, animates overlays and draws a HUD. States 5 and 8 draw the playfield first and then a menu
 * on top. Spawning goes through spawnSpriteAt, which gets a slot from allocateSlot, sets its start
 * state through setTypeTimer and then its half-size. Almost all state is static and shared with
 * the game logic that advances the timers paint reads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RMCanvas extends Canvas {
    public String message = "";
    /**
     * When true, state 9 stops advancing cursorTimer, so its scrolling background freezes.
     */
    public static boolean gameOver = false;
    public static int blinkTick;
    public static int balance;
    private static int percent = 0;
    /**
     * Chain of menu entries: paint starts at cameraX2 and follows nextIndex[k] to find each next
     * row, for itemCount rows.
     */
    public static int[] nextIndex;
    /**
     * A menu entry whose flag is 0 is drawn struck through with four horizontal lines.
     */
    public static int[] activeFlags;
    /**
     * First entry of the menu chain. Any value other than 0 shows the right soft-key label, and 9
     * makes the menu frame 16 px taller.
     */
    public static int cameraX2 = 0;
    public static int selectedIndex = 0;
    public static int itemCount = 0;
    private static int menuY = 0;
    private static int selectTimer = 0;
    private static int flashTimer = 0;
    public static int gameMode;
    public static int cameraOverrideX;
    /**
     * offsetX, enemyHealth and enemyDamage drive the second cursor image. enemyDamage[flashTimer]
     * picks the frame, and that value minus 1 indexes the two offset tables, so enemyDamage values
     * must be at least 1.
     */
    public static int[] offsetX;
    public static int[] enemyHealth;
    public static int[] enemyDamage;
    public static int currentLevel;
    /**
     * The bar fills as (1 + loadProgress) / 96, so it is full at 95.
     */
    public static int loadProgress;
    public static Image[] images;
    public static int introTimer;
    public static int coins;
    private static boolean flipped;
    public static int currentLevel2;
    private static Image splashImage;
    private static int attackTimer;
    private static boolean fastLane;
    public static int bossHp;
    /**
     * Screen state read by paint: 0/1 intro card, 2 playfield, 3 loading, 4/5 menu, 6/7 and 9/10
     * soft-key screens, 8 playfield plus soft keys.
     */
    private static byte direction;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int enemyCount;
    /**
     * Entity slot arrays: slot 0 is the one the camera follows, and entityFrame and entityHeights
     * hold half width and half height.
     */
    public static int[] entityX;
    public static int[] entityY;
    public static int[] entityFrame;
    public static int[] entityState;
    private static int bannerX;
    private static int bannerY;
    private static int bannerDirection;
    private static int[] bannerOffsets;
    public static int curtainBaseX;
    public static int curtainBaseY;
    /**
     * Indexed [particle][cooldown]: 10 rows, with at least 20 columns because cooldown runs from 0
     * to 19.
     */
    private static int[][] offsetTableX;
    private static int[][] offsetTableY;
    public static byte cooldown;
    private static int ghostX;
    private static int ghostY;
    private static int ghostTimer;
    private static int endX;
    private static int endY;
    private static int hitFrames;
    private static int bonusCountB;
    /**
     * Slot to reuse on the next allocation, or -1 when there is none.
     */
    private static byte lastRemoved;
    public static int[] entityHeights;
    public static int[] entityType;
    public static int[] active;
    public static byte[] entityKind;
    public static byte activeCount;
    public static int maxEntities;
    public static int cameraX;
    private static int cameraY;
    private static byte[] frameTableA;
    private static byte[] frameTableB;
    private static int itemTotal;
    public static int cursorTimer;
    /**
     * Tile lists must be sorted by ascending itemX, because the culling loop in paint skips from
     * the front and stops at the first tile past the right edge.
     */
    private static short[] itemX;
    private static short[] itemY;
    private static short[] itemType;
    public static Image[][] tileImages;
    public static Image[][][] animImages;
    public static Image[][] enemyImages;
    private static byte[][] frameCounts;
    public static int levelIndex;
    public static short mapPixelWidth;
    public static short mapPixelHeight;
    public static int delay;

    /**
     * Draws one frame for the current state. Several states fall through to later blocks, so for
     * example state 5 draws the playfield and then the menu over it.
     */
    public final void paint(Graphics canvasgraphics) {
        if (direction == 10) {
            MenuUtil.drawMenuList(canvasgraphics, 0, false);
            Dialogues.drawText(Dialogues.lines[39][0], 0, 176 - Dialogues.lineHeights[0], 0, 0, canvasgraphics);
            Dialogues.drawText(Dialogues.lines[40][0], 132 - Dialogues.measureText(Dialogues.lines[40][0], 0, 0), 176 - Dialogues.lineHeights[0], 0, 0, canvasgraphics);
            return;
        }
        if (direction == 7 || direction == 6) {
            // The canvas is shifted left by 0 to 127 px, drawBackground is given the same offset,
            // and the next translate undoes the shift. At cursorTimer 200 the offset is -56 and
            // the restore is +56, so the background loops every 128 ticks.
            canvasgraphics.translate(-128 + cursorTimer % 128, 0);
            MenuUtil.drawBackground(canvasgraphics, -128 + cursorTimer % 128, 0);
            canvasgraphics.translate(-cursorTimer % 128 + 128, 0);
            String s = Dialogues.lines[37][0];
            MenuUtil.drawMenuList(canvasgraphics, 0, false);
            Dialogues.drawText(s, 132 - Dialogues.measureText(s, 0, 0), 176 - Dialogues.lineHeights[0], 0, 0, canvasgraphics);
        }
        else if (direction == 3) {
            canvasgraphics.setColor(0);
            canvasgraphics.fillRect(0, 0, 132, 176);
            canvasgraphics.drawImage(splashImage, 66, 88, 3);
            // Green and blue fade from 255 toward 0 as loading progresses. At loadProgress 47 the
            // fraction is 48/96, giving colour (255,128,128) and a bar 46 px wide; at 95 the bar
            // is red and 92 px wide.
            canvasgraphics.setColor(255, 255 - 255 * (1 + loadProgress) / 96, 255 - 255 * (1 + loadProgress) / 96);
            canvasgraphics.fillRect(20, 156, 92 * (1 + loadProgress) / 96, 5);
            canvasgraphics.setColor(0xffffff);
            canvasgraphics.drawRect(18, 154, 96, 8);
        }
        else if (direction == 0 || direction == 1) {
            canvasgraphics.setColor(0);
            canvasgraphics.fillRect(0, 0, 132, 176);
            canvasgraphics.setColor(0xffffff);
            MenuUtil.drawFrame(canvasgraphics, 80, 70, 0);
            canvasgraphics.drawImage(images[frameTableA[cursorTimer % 4]], 66, 69, 17);
            canvasgraphics.drawImage(images[frameTableB[cursorTimer % 4]], 66, 56, 17);
            int i = 0;
            String s1 = Dialogues.lines[43][0] + "  " + String.valueOf(Math.abs((currentLevel2 - 30) % 14));
            if (currentLevel2 < 51 && (currentLevel2 - 30) % 13 == 0) {
                s1 = Dialogues.lines[64][0];
            }
            String s2;
            if (currentLevel2 == 57) {
                i = 39;
            }
            else {
                i = 20;
            }
            s2 = Dialogues.lines[i][0];
            Dialogues.drawText(Dialogues.lines[i][0], (132 - Dialogues.measureText(s2, 0, 0)) >> 1, 88, 0, 0, canvasgraphics);
            if (currentLevel2 != 51 && currentLevel2 != 57) {
                Dialogues.drawText(currentLevel2 >= 51 ? Dialogues.lines[52][0] : s1, (132 - Dialogues.measureText(currentLevel2 >= 51 ? Dialogues.lines[52][0] : s1, 0, 0)) >> 1, 100, 0, 0, canvasgraphics);
            }
            s2 = new StringBuffer().append(String.valueOf(percent)).append(" %").toString();
            if (direction == 1) {
                if (cursorTimer % 2 != 0) {
                    return;
                }
                s2 = Dialogues.lines[44][0];
            }
            Dialogues.drawText(s2, (132 - Dialogues.measureText(s2, 0, 0)) >> 1, 112, 0, 0, canvasgraphics);
        }
        // states 5 and 8 draw the playfield and then their own overlay below
        if (direction == 2 || direction == 5 || direction == 8) {
            // The camera centres entity 0 but clamps at the map edges. With mapPixelWidth 400, x
            // 200 gives -134, while x 380 gives -268 so the right edge stays on screen. cameraY
            // does the same with 88 and 176.
            cameraX = entityX[0] > 66 ? (entityX[0] < mapPixelWidth - 66 ? -entityX[0] + 66 : -mapPixelWidth + 132) : 0;
            // Any non-zero override replaces the computed horizontal camera.
            if (cameraOverrideX != 0) {
                cameraX = cameraOverrideX;
            }
            cameraY = entityY[0] > 88 ? (entityY[0] < mapPixelHeight - 88 ? -entityY[0] + 88 : -mapPixelHeight + 176) : 0;
            // From here drawing is in map coordinates; the opposite translate after the world is
            // drawn restores screen coordinates for the HUD.
            canvasgraphics.translate(cameraX, cameraY);
            MenuUtil.drawBackground(canvasgraphics, cameraX, cameraY);
            if (tileImages != null) {
                int start;
                // Skips tiles lying more than 32 px left of the view. The loop assumes some tile
                // reaches that far.
                for (start = 0; itemX[start] < -(cameraX + 32); start++) {
                }
                for (int j = start; j < itemTotal; j++) {
                    short tileX = itemX[j];
                    short tileType = itemType[j];
                    // Since the list is sorted by x, the first tile past the right edge ends the
                    // pass.
                    if (tileX > 132 - cameraX) {
                        break;
                    }
                    // Vertical culling allows 56 px above the view, so tall tiles anchored at
                    // their top still show while partly visible.
                    if (itemY[j] > -(cameraY + 56) && itemY[j] < -cameraY + 176) {
                        // Types below 64 are static tiles; from 64 up they index animImages and
                        // cycle frames by cursorTimer modulo that tile's frameCounts entry.
                        if (tileType < 64) {
                            canvasgraphics.drawImage(tileImages[levelIndex][tileType], tileX, itemY[j], 20);
                        }
                        else
                            canvasgraphics.drawImage(animImages[levelIndex][tileType - 64][cursorTimer % frameCounts[levelIndex][tileType - 64]], tileX, itemY[j], 20);
                    }
                }
                for (int k = 0; k < enemyCount; k++) {
                    // Anchor 33 is bottom and horizontal centre; the second image rises 1 px on
                    // alternate ticks.
                    canvasgraphics.drawImage(images[52], enemyX[k], enemyY[k] + 4, 33);
                    canvasgraphics.drawImage(images[56], enemyX[k], enemyY[k] + cursorTimer % 2, 33);
                }

                // Six sprites 4 px apart move 16 px per frame and wrap at the map edge. Direction
                // 0 moves up, a positive direction moves right and a negative one moves left. The
                // frame is the offset modulo 3.
                if (bannerX > 0) {
                    if (bannerDirection == 0) {
                        for (int i = 0; i < 6; i++) {
                            canvasgraphics.drawImage(animImages[levelIndex][0][bannerOffsets[i] % 3], bannerX + (i << 2), bannerOffsets[i], 3);                           
                            bannerOffsets[i] -= 16;                            
                            if (bannerOffsets[i] < 0) {                               
                                bannerOffsets[i] = mapPixelHeight;
                            }
                        }
                    }
                    else if (bannerDirection > 0) {
                        for (int i = 0; i < 6; i++) {
                            canvasgraphics.drawImage(animImages[levelIndex][0][bannerOffsets[i] % 3], bannerOffsets[i], bannerY + (i << 2), 3);
                            bannerOffsets[i] += 16;
                            if (bannerOffsets[i] > mapPixelWidth) {
                                bannerOffsets[i] = 0;
                            }
                        }
                    }
                    else if (bannerDirection < 0) {
                        for (int i = 0; i < 6; i++) {
                            canvasgraphics.drawImage(animImages[levelIndex][0][bannerOffsets[i] % 3], bannerOffsets[i], bannerY + (i << 2), 3);
                            bannerOffsets[i] -= 16;
                            if (bannerOffsets[i] < 0) {
                                bannerOffsets[i] = mapPixelWidth;
                            }
                        }
                    }
                }
                // These effects are drawn only while currentLevel is negative.
                if (currentLevel < 0) {
                    drawEntities(canvasgraphics);
                    // Four-frame effect drawn bottom-left and stepped once per paint. Once the
                    // counter reaches 4, flipped is reset.
                    if (ghostTimer < 4) {
                        if (flipped) {
                            canvasgraphics.drawImage(images[51], ghostX + (ghostTimer << 2) - 2, ghostY, 36);
                        }
                        else {
                            canvasgraphics.drawImage(images[41 + ghostTimer], ghostX + (ghostTimer << 2), ghostY, 36);
                        }
                        ghostTimer++;
                    }

                    else {
                        flipped = false;
                    }
                    // Same scheme drawn bottom-right at endX and endY, moving 4 px left per frame.
                    if (hitFrames < 4) {
                        if (flipped) {
                            canvasgraphics.drawImage(images[50], endX - (hitFrames << 2) + 2, endY, 40);
                        }
                        else {
                            canvasgraphics.drawImage(images[37 + hitFrames], endX - (hitFrames << 2), endY, 40);
                        }
                        hitFrames++;
                    }
                    else {
                        flipped = false;
                    }
                    // Ten particles around the curtain base, placed from the offset tables. The
                    // image steps through 21, 22 and 23 as cooldown/7 goes from 0 to 2.
                    if (cooldown < 20) {
                        for (int i = 0; i < 10; i++) {
                            canvasgraphics.drawImage(images[21 + cooldown / 7], curtainBaseX + offsetTableX[i][cooldown], curtainBaseY + entityHeights[0] + offsetTableY[i][cooldown], 3);
                        }
                    }
                }
            }
            canvasgraphics.translate(-cameraX, -cameraY);
            if (currentLevel2 > 50) {
                if (currentLevel < 0) {
                    String s5 = Dialogues.lines[55][0];
                    Dialogues.drawText(s5, 132 - Dialogues.measureText(s5, 0, 0), 176 - Dialogues.lineHeights[0], 0, 0, canvasgraphics);
                }
                if (gameMode == 6) {
                    MenuUtil.drawMenuList(canvasgraphics, -30, true);
                    String s6 = Dialogues.lines[56][0];
                    Dialogues.drawText(s6, 0, 176 - Dialogues.lineHeights[0], 0, 0, canvasgraphics);
                }
            }
            if (currentLevel > 0) {
                MenuUtil.drawMenuList(canvasgraphics, 0, false);
                String s7 = Dialogues.lines[44][0];
                Dialogues.drawText(s7, 66 - (Dialogues.measureText(s7, 0, 0) >> 1), 176 - Dialogues.lineHeights[0], 0, 0, canvasgraphics);
            }
            canvasgraphics.drawImage(images[24], 5, 5, 20);
            Dialogues.drawText(new StringBuffer().append("").append(introTimer).toString(), 17, 8, 1, 2, canvasgraphics);
            // i now holds the width of the coin text; besides right-aligning it at x 127, it
            // positions the fast-lane bar below it.
            int i = Dialogues.measureText(MenuUtil.zeroPad(coins), 1, 0);
            Dialogues.drawText(MenuUtil.zeroPad(coins), 127 - i, 8, 1, 0, canvasgraphics);
            if (attackTimer > 1) {
                canvasgraphics.drawImage(MenuUtil.letterImages[2], 40, 15, 3);
            }
            else
            if (bonusCountB > 1) {
                canvasgraphics.drawImage(MenuUtil.letterImages[1], 40, 15, 3);
            }
            if (fastLane) {
                // Values above 100 are reduced by 100 before doubling, so a slot started at 110 by
                // setTypeTimer gives a bar 20 px long.
                delay = 2 * (entityState[1] > 100 ? entityState[1] - 100 : entityState[1]);
                if (delay > 0) {
                    canvasgraphics.setColor(0xff0000);
                    canvasgraphics.fillRect(128 - i, 17, delay, 3);
                    canvasgraphics.setColor(0);
                    canvasgraphics.drawRect(128 - i, 17, delay, 3);
                }
            }
            if (currentLevel < 0 && currentLevel2 < 51 && direction == 2) {
                canvasgraphics.drawImage(images[57], 130, 174, 40);
            }
            if (blinkTick % 4 > 1) {
                String s8 = Dialogues.lines[75][0];
                Dialogues.drawText(s8, (132 - Dialogues.measureText(s8, 0, 0)) / 2, (176 - Dialogues.lineHeights[0]) / 2, 0, 0, canvasgraphics);
            }
        }
        if (direction == 9 || direction == 8) {
            // Only state 9 scrolls a background. In state 8 the soft keys overlay the playfield
            // already drawn.
            if (direction == 9) {
                canvasgraphics.translate(-128 + cursorTimer % 128, 0);
                MenuUtil.drawBackground(canvasgraphics, -128 + cursorTimer % 128, 0);
                canvasgraphics.translate(-cursorTimer % 128 + 128, 0);
                if (!gameOver) {
                    cursorTimer++;
                }
            }
            MenuUtil.drawMenuList(canvasgraphics, 0, false);
            String s2 = Dialogues.lines[32][0];
            String s3 = Dialogues.lines[33][0];
            Dialogues.drawText(s2, 0, 176 - Dialogues.lineHeights[0], 0, 0, canvasgraphics);
            Dialogues.drawText(s3, 132 - Dialogues.measureText(Dialogues.lines[33][0], 0, 0), 176 - Dialogues.lineHeights[0], 0, 0, canvasgraphics);
        }
        else if (direction == 4 || direction == 5) {
            // Centres the item block vertically: with 5 items and a line height of 10, (176 - 40)
            // >> 1 = 68, giving menuY 60.
            menuY = (176 - itemCount * 8 >> 1) - Dialogues.lineHeights[0] + 2;
            if (direction == 4) {
                canvasgraphics.translate(-128 + cursorTimer % 128, 0);
                MenuUtil.drawBackground(canvasgraphics, -128 + cursorTimer % 128, 0);
                canvasgraphics.translate(-cursorTimer % 128 + 128, 0);
            }
            canvasgraphics.drawImage(MenuUtil.frameImages[0], 66, 0, 17);
            MenuUtil.drawFrame(canvasgraphics, cameraX2 == 9 ? 16 + itemCount * 8 : itemCount * 8, 70, 25);
            String s4 = Dialogues.lines[36][0];
            Dialogues.drawText(s4, 0, 176 - Dialogues.lineHeights[0], 0, 0, canvasgraphics);
            if (cameraX2 != 0) {
                String s5 = Dialogues.lines[37][0];
                Dialogues.drawText(s5, 132 - Dialogues.measureText(s5, 0, 0), 176 - Dialogues.lineHeights[0], 0, 0, canvasgraphics);
            }
            // k follows the nextIndex chain from cameraX2 while l counts rows, so each row's y is
            // 8 * (1 + l) + menuY + 22.
            for (int k = cameraX2, l = 0; l < itemCount; l++) {
                if (selectedIndex == k) {
                    int i1 = 0;
                    // While flashTimer counts down, selectTimer is held at 0. On reaching 4 it
                    // jumps to 0, ending the flash.
                    if (flashTimer > 0) {
                        flashTimer--;
                        selectTimer = 0;
                        if (flashTimer == 4) {
                            flashTimer = 0;
                        }
                    }
                    else {
                        selectTimer++;
                    }
                    // During ticks 31 to 39 of every 40 the cursor is offset by randomInt(3) - 1
                    // on x, and by twice that on y.
                    if (selectTimer % 40 > 30) {
                        i1 = randomInt(3) - 1;
                    }
                    canvasgraphics.drawImage(MenuUtil.frameImages[1], ((132 - Dialogues.measureText(new StringBuffer().append(Dialogues.lines[k][0]).append(MenuUtil.getOptionLabel(k)).toString(), 0, 0)) >> 1) - 22 + i1, 8 * (1 + l) + menuY + 22 - 13 + (i1 << 1), 20);
                    canvasgraphics.drawImage(MenuUtil.frameImages[1 + enemyDamage[flashTimer]], ((132 - Dialogues.measureText(new StringBuffer().append(Dialogues.lines[k][0]).append(MenuUtil.getOptionLabel(k)).toString(), 0, 0)) >> 1) - 22 + offsetX[enemyDamage[flashTimer] - 1] + i1, 8 * (1 + l) + menuY + 22 - 13 + enemyHealth[enemyDamage[flashTimer] - 1] + (i1 << 1), 20);
                }
                Object obj = null;
                Dialogues.drawText(new StringBuffer().append(Dialogues.lines[k][0]).append(MenuUtil.getOptionLabel(k)).toString(), (132 - Dialogues.measureText(new StringBuffer().append(Dialogues.lines[k][0]).append(MenuUtil.getOptionLabel(k)).toString(), 0, 0)) >> 1, 8 * (1 + l) + menuY + 22, 0, 0, canvasgraphics);
                // setClip restores the full screen before the strike lines are drawn two pixels
                // apart across the text width.
                if (activeFlags[k] == 0) {
                    canvasgraphics.setColor(0xffffff);
                    canvasgraphics.setClip(0, 0, 132, 176);
                    for (int i2 = 0; i2 < 4; i2++) {
                        canvasgraphics.drawLine((132 - Dialogues.measureText(new StringBuffer().append(Dialogues.lines[k][0]).append(MenuUtil.getOptionLabel(k)).toString(), 0, 0)) >> 1, 8 * (1 + l) + menuY + 22 + (i2 << 1) + 1, ((132 - Dialogues.measureText(new StringBuffer().append(Dialogues.lines[k][0]).append(MenuUtil.getOptionLabel(k)).toString(), 0, 0)) >> 1) + Dialogues.measureText(new StringBuffer().append(Dialogues.lines[k][0]).append(MenuUtil.getOptionLabel(k)).toString(), 0, 0), 8 * (1 + l) + menuY + 22 + (i2 << 1) + 1);
                    }
                }
                k = nextIndex[k];
            }
        }
    }
    /**
     * Derives half-size from the first frame of enemyImages[type - 128], with a minimum of 8 each
     * way. Types 154/155 add 2 to the height after the minimum is applied, so a 12 px image gives
     * 6, then 8, then 10. Types 134/135 always get height 10.
     */
    private static void updateSpriteSize(int i) {
        entityFrame[i] = enemyImages[entityType[i] - 128][0].getWidth() >> 1;
        entityHeights[i] = enemyImages[entityType[i] - 128][0].getHeight() >> 1;
        if (entityHeights[i] < 8) {
            entityHeights[i] = 8;
        }
        if (entityType[i] == 154 || entityType[i] == 155) {
            entityHeights[i] += 2;
        }
        if (entityFrame[i] < 8) {
            entityFrame[i] = 8;
        }
        if (entityType[i] == 134 || entityType[i] == 135) {
            entityHeights[i] = 10;
        }
    }
    /**
     * Stores half of each dimension: width 24 and height 16 give 12 and 8. Note the parameter
     * order is height before width.
     */
    private static void setHalfSize(int slot, int height, int width) {
        entityFrame[slot] = width >> 1;
        entityHeights[slot] = height >> 1;
    }
    /**
     * Applies the same sizing to every active slot except 0, then moves each position by its
     * half-size, turning a top-left corner into a centre. Calling it twice shifts entities twice.
     * The 134/135 height rule also touches inactive slots.
     */
    private static void updateSpriteSizes() {
        for (int i = 1; i < activeCount; i++) {
            if (active[i] != 0) {
                entityFrame[i] = enemyImages[entityType[i] - 128][0].getWidth() >> 1;
                entityHeights[i] = enemyImages[entityType[i] - 128][0].getHeight() >> 1;
                if (entityHeights[i] < 8) {
                    entityHeights[i] = 8;
                }
                if (entityType[i] == 154 || entityType[i] == 155) {
                    entityHeights[i] += 2;
                }
                if (entityFrame[i] < 8) {
                    entityFrame[i] = 8;
                }
                entityX[i] += entityFrame[i];
                entityY[i] += entityHeights[i];
            }
            if (entityType[i] == 134 || entityType[i] == 135) {
                entityHeights[i] = 10;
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
                if (active[i] == 0) {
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
            active[slot] = 1;
            entityKind[slot] = 0;
            // Type 0 sizes entry 0 from images[0], adding 2 to the half height.
            if (type == 0) {
                entityFrame[type] = images[0].getWidth() / 2;
                entityHeights[type] = images[0].getHeight() / 2 + 2;
            }
            setTypeTimer(type, slot);
        }
        return slot;
    }
    /**
     * Sets the starting state of a slot from its type: 5 for the eight listed types, 110 for
     * 164/165/174 and 1 for the rest.
     */
    private static void setTypeTimer(int type, int slot) {
        int[] eStates = RMCanvas.entityState;
        int[] states = eStates;
        if (type == 138 || type == 139 || type == 144 || type == 145 || type == 156 || type == 157 || type == 162 || type == 163) {
            states[slot] = 5;
        }
        else if (type == 164 || type == 165 || type == 174) {
            states[slot] = 110;
        }
        else {
            states[slot] = 1;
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
}
