/*
 * Draws the level's entities on a MIDP Canvas and checks them against a tile collision grid,
 * keeping every entity in static parallel arrays that share one slot index for position, type,
 * state and timer. drawEntities walks the slots and calls drawEntity, which hands most types to
 * SpriteHandler and draws the player in slot 0 itself, with its overlays. cursorTimer is read as a
 * shared frame counter that drives blinking, sparkle rotation and trail bobbing. The isBlocked
 * helpers turn pixel positions into collisionMap cells by dividing by the tile size. Spawning goes
 * through spawnSpriteAt, which returns -1 when no slot is free.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RMCanvas extends Canvas {

    public static boolean statusFlag = false;
    public static boolean optionFlag = false;
    public static int counter;
    private static long lastTime;
    public static int stateIndex;
    private boolean ready = false;
    public static int[] tableValues;
    public static int[] tableStates;
    public static int[] rowData;
    public static int[] columnData;
    public static int cycleCount = 0;
    public static int stepCount = 0;
    public static int[] slotValues;
    public static int[] slotTimers;
    public static int[] slotFlags;
    public static int[] slotTargets;
    public static int[] slotSpeeds;
    public static int[] slotOffsets;
    public static int itemCount;

    // Sprite images shared by the player and the effects.
    public static Image[] images;
    public static int introTimer;
    public static int savedState;
    public static int powerTimer;
    private static int attackTimer;
    private static boolean triggerArmed;
    private static int facing;
    public static boolean inMenu;
    private static boolean exitFlag;
    /**
     * Eight debris heights in the range 0 to 60, moved by 8 each time the dying player is drawn.
     */
    private static int[] debrisY;
    private static boolean invincible;
    /**
     * Compared with facing to choose between the right-facing and left-facing pose tables.
     */
    private static int facingRight = 2;
    private static byte animFrame2;
    public static byte deathPhase;
    /**
     * Rises toward 64 as the player is drawn coming back up; the player is drawn 64 - deathHeight
     * pixels higher.
     */
    public static byte deathHeight;
    public static int bulletX;
    public static int bulletY;
    public static int airSpeed;
    public static int hitState;
    private static boolean inZone;

    // Entity arrays, indexed by slot number.
    public static int[] entityX;               // X position in map pixels
    public static int[] entityY;               // Y position in map pixels
    public static int[] entityFrame;
    public static int[] entityState;           // Type-specific value (e.g. a number shown as text)
    private static int bonusCountB;
    private static int[] flameX;
    private static int[] flameY;
    private static byte lastRemoved;
    public static int[] entityHeights;
    public static int[] entityType;            // Sprite type ID
    public static int[] active;                // 0 = free slot
    public static byte[] entityKind;           // Timer or counter (meaning varies by type)
    public static byte activeCount;            // Total entity slots in use
    public static int maxEntities;
    public static int cameraX;
    private static int cameraY;
    private static byte[] leftSpriteIds;
    private static byte[] frameTableA;
    private static byte[] leftStepIds;
    private static byte[] frameTableB;
    private static byte[] sparkleX;
    private static byte[] sparkleY;
    private static byte[] jumpFxX;
    private static byte[] jumpFxY;
    private static byte[] jumpFxIds;
    private static int cursorY;
    private static byte[] shadowOffsets;
    private static byte[] shadowX;
    private static byte[] shadowIds;
    private static byte attackPhase;
    /**
     * Read as the frame counter; its parity and values modulo 3, 8, 16, 28 and 32 pick blink
     * states and table offsets.
     */
    public static int cursorTimer;
    public static Image[][] enemyImages;

    // Collision grid: true = solid tile.
    public static boolean[][] collisionMap;
    public static byte gridWidth;              // Collision map width
    public static short mapPixelWidth;
    public static byte gridHeight;             // Collision map height
    public static byte tileWidth;              // Tile pixel size (horizontal)
    public static byte tileHeight;             // Tile pixel size (vertical)
    private static GameMIDlet midlet;
    public static int[][] colorTable;

    /**
     * Places seven sparkle images around (px, z - 12), spaced 4 steps apart in a 28-entry offset
     * table that moves 2 steps per frame; with cursorTimer 3 and i 2 the index is (8 + 6) % 28 =
     * 14. Images rotate through 14 to 16, and anchor 3 centres each one. cursorTimer must not be
     * negative, or the index goes below zero.
     */
    private static void drawSparkle(Graphics g, int px, int z) {
        for (int i = 0; i < 7; i++) {
            int b = ((i << 2) + (cursorTimer << 1)) % 28;
            g.drawImage(images[i % 3 + 14], px + sparkleX[b], z - 12 + sparkleY[b], 3);
        }
    }    

    /**
     * Spawns itemCount sprites at a random x at least 30 pixels from the left edge, taking their
     * types from colorTable row powerTimer % 5. Item 0 always uses column 2; with flag1 the rest
     * alternate columns 1 and 0 (k = 1 gives 1, k = 2 gives 0); otherwise the column is picked at
     * random. A spawn result of -1 means no free slot, so flag only resizes sprites that were
     * actually placed.
     */
    private static void spawnColorItems(boolean flag, boolean flag1) {
        int ai[] = colorTable[powerTimer % 5];
        int j = 0;
        for (int k = 0; k < itemCount; k++) {
            int l = 0;
            if (k == 0) {
                l = ai[2];
            } 
            else if (flag1) {
                l = ai[k % 2];
            } 
            else {
                l = ai[randomInt(2)];
            }
            byte byte1 = spawnSpriteAt(randomInt(mapPixelWidth - 90) + 30, 1, l, 0, 0);
            if (flag && byte1 != -1) {
                updateSpriteSize(byte1);
            }
        }

    }

    // Loads the images for the three types of the current color table row, then restores the entity types.
    private void runWithPattern() {
        // loadEnemyImages is shown exactly three slots whose types come from the current row; both
        // activeCount and entityType have to be put back afterwards, or live entities would keep
        // the three temporary types.
        byte byte0 = activeCount;
        int ai[] = new int[entityType.length];
        for (int i = 0; i < ai.length; i++) {
            ai[i] = entityType[i];
        }

        activeCount = 3;
        entityType = new int[3];
        entityType[0] = colorTable[powerTimer % 5][0];
        entityType[1] = colorTable[powerTimer % 5][1];
        entityType[2] = colorTable[powerTimer % 5][2];
        loadEnemyImages();
        entityType = ai;
        activeCount = byte0;
    }

/**
 * Returns without drawing for free slots and for entities more than 20 pixels outside the 132 by
 * 176 view, whose left edge is at -cameraX. With cameraX -100, x must lie strictly between 60 and
 * 272.
 */
private static void drawEntity(Graphics g, int z) {
    if (active[z] == 0) return;
    if (entityX[z] <= -cameraX - 20 || entityX[z] >= -cameraX + 20 + 132) return;
    if (entityY[z] <= -cameraY - 20 || entityY[z] >= -cameraY + 20 + 176) return;
    // Slots in state 10 blink while their timer is below 10, because every even frame is skipped.
    if (active[z] == 10 && entityKind[z] < 10 && cursorTimer % 2 == 0) return;
    switch (entityType[z]) {
        case 178: SpriteHandler.drawType178(g, z); break;
        case 130: case 131: SpriteHandler.drawType130(g, z); break;
        case 129: case 128: SpriteHandler.drawType128(g, z); break;
        case 174: case 175: SpriteHandler.drawType174(g, z); break;
        case 162: case 163: SpriteHandler.drawType162(g, z); break;
        case 144: case 145: SpriteHandler.drawType144(g, z); break;
        case 156: case 157: SpriteHandler.drawType156(g, z); break;
        case 158: case 159: SpriteHandler.drawType158(g, z); break;
        case 196: SpriteHandler.drawType196(g, z); break;
        case 192: SpriteHandler.drawType192(g, z); break;
        case 134: case 135: SpriteHandler.drawType134(g, z); break;
        case 154: case 155: SpriteHandler.drawType154(g, z); break;
        case 152: case 153: SpriteHandler.drawType152(g, z); break;
        case 190: g.drawImage(enemyImages[28][8], entityX[z], entityY[z], 3); break;
        // Player entity: type 0
        case 0:
            // In the zone the whole player is drawn 2 pixels lower; the shift is undone near the
            // end of this case.
            if (inZone && attackPhase == 0) g.translate(0, 2);
            if (hitState != 0) {
                // While hit, drawing is clipped at 8 pixels past the player's x and shifted right
                // by (4 - airSpeed) * 9, which is 27 for airSpeed 1; both are reversed after the
                // player is drawn.
                g.setClip(-cameraX, -cameraY, entityX[0] + 8 + cameraX, 176);
                g.translate((4 - airSpeed) * 9, 0);
            }
            // Dying draws a black ellipse at the bullet position that narrows once deathHeight
            // passes 32. deathHeight 40 gives width 28 and height 12 - 2 = 10, centred at bulletX
            // + 8 - 14. Everything after is clipped and raised by 64 - deathHeight.
            if (deathPhase != 0) {
                // Clearing these forces the plain standing pose while dying.
                attackPhase = 0;
                animFrame2 = 0;
                g.setColor(0);
                if (deathHeight > 32) {
                    g.fillArc(bulletX + 8 - (68 - deathHeight >> 1), bulletY - 4 - 60, 68 - deathHeight, 12 - (deathHeight - 32 >> 2), 0, 360);
                } else {
                    g.fillArc(bulletX - 10, bulletY - 4 - 60, 36, 12, 0, 360);
                }
                g.setClip(-cameraX, bulletY - 63, 132, 176);
                g.translate(0, -64 + deathHeight);
            } else if (invincible) {
                // Draws six of the eight orbiting particles, skipping i 0 and 4, from a 32-entry
                // offset table that advances 2 steps per frame.
                for (int i = 0; i < 8; i++) {
                    int phase = ((i << 2) + (cursorTimer << 1)) % 32;
                    if (i % 4 != 0) g.drawImage(images[21 + jumpFxIds[i]], entityX[z] + jumpFxX[phase] - 3, entityY[z] + jumpFxY[phase] - 9, 3);
                }
            }
            // The breathing phase switches between 0 and 1 every four frames, but only in poses 0
            // and 7. It picks a second head frame and shifts it by one pixel.
            int breathPhase = animFrame2 != 0 && animFrame2 != 7 ? 0 : cursorTimer % 8 >> 2;
            for (int j = 0; j < 3; j++) {
                // A flame with x 0 is treated as absent; anchor 33 sets the image's bottom centre
                // on the stored point, and each flame bobs by one pixel on alternate frames.
                if (flameX[j] != 0) g.drawImage(images[j + 45], flameX[j], flameY[j] + (j + cursorTimer) % 2, 33);
            }
            // In the intro, three rows of trail images are drawn below cursorY and swayed by a
            // 16-entry offset table, then the player parts. The break ends the case here, so the
            // direction poses, sparkle and debris are skipped. The trail indexes use cursorTimer -
            // 3, so cursorTimer must be at least 3.
            if (introTimer < 1 && cursorY != -1) {
                for (int j = 0; j < 3; j++) {
                    g.drawImage(images[16 - j], entityX[z] + shadowOffsets[(cursorTimer - 1 - j) % 16], cursorY + 20 + (j << 3), 3);
                    g.drawImage(images[16 - j], entityX[z] + shadowOffsets[(cursorTimer - 1 - j) % 16] + 8, cursorY + 10 + (j << 3), 3);
                    g.drawImage(images[16 - j], entityX[z] + shadowOffsets[(cursorTimer - 1 - j) % 16] - 8, cursorY + 10 + (j << 3), 3);
                }
                g.drawImage(images[32], entityX[z], entityY[z], 3);
                g.drawImage(images[33], entityX[z] + shadowOffsets[cursorTimer % 16], cursorY, 3);
                g.drawImage(images[34 + shadowIds[cursorTimer % 16]], entityX[z] + shadowX[cursorTimer % 16], cursorY + 12, 3);
                break;
            } else if (facing == facingRight) {
                if (!inMenu && animFrame2 < 4) {
                    if (attackPhase == 1 || attackPhase == 2) g.drawImage(images[31], entityX[z] + entityFrame[0], entityY[z], 10);
                    if (attackPhase == 1) {
                        g.drawImage(images[frameTableA[8]], entityX[z] + entityFrame[0], entityY[z] - 13, 10);
                        break;
                    } else if (attackPhase == 2) {
                        g.drawImage(images[frameTableA[9]], entityX[z] + entityFrame[0] + 1, entityY[z] - 18, 10);
                        break;
                    }
                }
                // animFrame2 picks the pose: 7 is a resting pose with breathing, 5 and 6 extend
                // sideways by 13 pixels, 4 is a raised pose, and 0 to 3 are the plain frames.
                if (animFrame2 == 7) {
                    g.drawImage(images[frameTableA[animFrame2]], entityX[z] + entityFrame[0] + 6, entityY[z] + 2, 10);
                    g.drawImage(images[28 + breathPhase], entityX[z] + entityFrame[0] + 3, entityY[z] - 7, 10);
                } else if (animFrame2 > 4) {
                    if (animFrame2 == 5) {
                        // Image 49 replaces image 13 while bonusCountB or attackTimer is above
                        // zero.
                        g.drawImage(bonusCountB > 0 || attackTimer > 0 ? images[49] : images[13], entityX[z] + 25, entityY[z] - 18, 10);
                    }
                    g.drawImage(images[frameTableA[animFrame2]], entityX[z] + entityFrame[0] + 13, entityY[z] + 2, 10);
                    g.drawImage(images[frameTableA[9]], entityX[z] + entityFrame[0], entityY[z] - 14, 10);
                } else if (animFrame2 == 4) {
                    g.drawImage(images[frameTableA[animFrame2]], entityX[z] + entityFrame[0], entityY[z] - 8, 10);
                    g.drawImage(images[frameTableA[8]], entityX[z] + entityFrame[0] + 1, entityY[z] - 15, 10);
                } else {
                    g.drawImage(images[frameTableA[animFrame2]], entityX[z] + entityFrame[0], entityY[z] + 1, 10);
                    // The head frame index is animFrame2 + breathPhase, so frameTableB needs
                    // entries up to index 4.
                    g.drawImage(images[frameTableB[animFrame2 + breathPhase]], entityX[z] + entityFrame[0] - 1 + breathPhase, entityY[z] - 12, 10);
                }
            } else {
                // Mirror of the right-facing branch using the left tables. The body uses anchor 6
                // (left edge at x, centred on y) and subtracts entityFrame[0], so offsets go the
                // other way.
                if (!inMenu && animFrame2 < 4) {
                    if (attackPhase == 1 || attackPhase == 2) g.drawImage(images[30], entityX[z] + entityFrame[0] + 6, entityY[z], 10);
                    if (attackPhase == 1) {
                        g.drawImage(images[leftSpriteIds[8]], entityX[z] + entityFrame[0] + 2, entityY[z] - 13, 10);
                        break;
                    } else if (attackPhase == 2) {
                        g.drawImage(images[leftSpriteIds[9]], entityX[z] + entityFrame[0] + 2, entityY[z] - 18, 10);
                        break;
                    }
                }
                if (animFrame2 == 7) {
                    g.drawImage(images[leftSpriteIds[animFrame2]], entityX[z] + entityFrame[0] + 1, entityY[z] + 2, 10);
                    g.drawImage(images[28 + breathPhase], entityX[z] + entityFrame[0] + 1, entityY[z] - 7, 10);
                } else if (animFrame2 > 4) {
                    if (animFrame2 == 5) {
                        g.drawImage(bonusCountB > 0 || attackTimer > 0 ? images[48] : images[12], entityX[z] + 30, entityY[z] - 18, 10);
                    }
                    g.drawImage(images[leftSpriteIds[animFrame2]], entityX[z] - entityFrame[0] - 13, entityY[z] + 2, 6);
                    g.drawImage(images[leftSpriteIds[9]], entityX[z] + entityFrame[0], entityY[z] - 14, 10);
                } else if (animFrame2 == 4 || animFrame2 == 6) {
                    g.drawImage(images[leftSpriteIds[animFrame2]], entityX[z] - entityFrame[0], entityY[z] - 8, 6);
                    g.drawImage(images[leftSpriteIds[8]], entityX[z] + entityFrame[0] - 1, entityY[z] - 15, 10);
                } else {
                    g.drawImage(images[leftSpriteIds[animFrame2]], entityX[z] - entityFrame[0], entityY[z] + 1, 6);
                    g.drawImage(images[leftStepIds[animFrame2 + breathPhase]], entityX[z] + entityFrame[0] + 3, entityY[z] - 12, 10);
                }
            }
            // Sparkles surround the player while exitFlag is set or savedState is positive.
            if (exitFlag || savedState > 0) drawSparkle(g, entityX[z], entityY[z]);
            if (deathPhase != 0) {
                // Undoes the death translation and restores the full-view clip before the debris
                // is drawn.
                g.translate(0, 64 - deathHeight);
                g.setClip(-cameraX, -cameraY, 132, 176);
                for (int i = 0; i < 8; i++) {
                    g.drawImage(images[21 + i % 3], bulletX + (i << 1), bulletY - debrisY[i], 3);
                    // In phase 2 debris rises and wraps at 60, so 56 becomes 64 % 60 = 4;
                    // otherwise it falls and jumps back to 60 below zero. The positions change on
                    // every draw, so their speed follows the frame rate.
                    if (deathPhase == 2) debrisY[i] = (debrisY[i] + 8) % 60;
                    else {
                        debrisY[i] -= 8;
                        if (debrisY[i] < 0) debrisY[i] = 60;
                    }
                }
            }
            if (hitState != 0) {
                g.translate((-4 + airSpeed) * 9, 0);
                g.setClip(-cameraX, -cameraY, 132, 176);
            }
            // The ground shadow alternates between two images with the parity of animFrame2, and
            // uses the 58 pair instead of the 53 pair while powerTimer is above 40.
            if (inZone && attackPhase == 0 && deathPhase == 0) {
                g.translate(0, -2);
                if (powerTimer > 40) {
                    g.drawImage(images[58 + animFrame2 % 2], entityX[0], entityY[0] + 10, 33);
                } else {
                    g.drawImage(images[53 + animFrame2 % 2], entityX[0], entityY[0] + 10, 33);
                }
            }
            break;
        // Type 193 is removed instead of drawn
        case 193: removeEntity(z); break;
        // Types 200-204: flashing items
        case 200: case 201: case 202: case 203: case 204:
            // Visible on odd frames, or always once the timer reaches 10. Every third frame shows
            // letter image type - 200; the other frames use enemy frame cursorTimer % 3 - 1, which
            // is 0 or 1. Type 202 shows letter 2 or frames of enemyImages[74].
            if (cursorTimer % 2 != 0 || entityKind[z] >= 10) {
                if (cursorTimer % 3 == 0) g.drawImage(MenuUtil.letterImages[entityType[z] - 200], entityX[z], entityY[z], 3);
                else g.drawImage(enemyImages[entityType[z] - 128][cursorTimer % 3 - 1], entityX[z], entityY[z], 3);
            }
            break;
        // Type 205: frame and trail side depend on the state (11 = trail to the left)
        case 205:
            // The frame index is 12 - active[z], so state 11 uses frame 1 and state 12 uses frame
            // 0. Three trail images trail behind at 16-pixel steps and bob with the frame counter.
            g.drawImage(enemyImages[entityType[z] - 128][1 - active[z] + 11], entityX[z], entityY[z], 3);
            for (int j = 1; j < 4; j++) {
                if (active[z] == 11) {
                    g.drawImage(images[20 + j], entityX[z] - (j << 4), entityY[z] + (j + cursorTimer) % 3, 3);
                } else {
                    g.drawImage(images[20 + j], entityX[z] + (j << 4), entityY[z] + (j + cursorTimer) % 3, 3);
                }
            }
            break;
        // Type 199: shows its value as text in state 17, otherwise a sprite chosen by the value
        case 199:
            if (active[z] == 17) {
                g.setColor(0xffffff);
                // The translation and the added camera offsets cancel, so the text lands at the
                // entity's map position; the translation is undone right after.
                g.translate(-cameraX, -cameraY);
                int textValue = entityState[z];
                int textX = entityX[z];
                Dialogues.drawText(textValue + "", textX + cameraX, entityY[z] + cameraY, 2, 0, g);
                g.translate(cameraX, cameraY);
            } else if (cursorTimer % 2 != 0 || entityKind[z] >= 10) {
                // A value of 1000 uses frame 4; other values use value / 50 - 2, so 250 gives
                // frame 3 and 150 gives frame 1, which is raised by 4 pixels.
                if (entityState[z] == 1000) {
                    g.drawImage(enemyImages[entityType[z] - 128][4], entityX[z], entityY[z], 3);
                } else {
                    int offsetY = entityY[z];
                    if (entityState[z] / 50 - 2 == 1) offsetY -= 4;
                    g.drawImage(enemyImages[entityType[z] - 128][entityState[z] / 50 - 2], entityX[z], offsetY, 3);
                }
            }
            break;
        default:
            // Other types use frame 0 of enemyImages[type - 128], so they must be at least 128.
            g.drawImage(enemyImages[entityType[z] - 128][0], entityX[z], entityY[z], 3);
            break;
    }
}

    /**
     * Slots that are not in state 10 are drawn from the highest index down, so slot 0, the player,
     * is painted over them. Slots in state 10 follow from index 1 upward so they end up on top;
     * slot 0 is never drawn in this second pass.
     */
    private void drawEntities(Graphics g) {
        for (int j1 = activeCount - 1; j1 >= 0; j1--) {
            if (active[j1] != 10) {
                drawEntity(g, j1);
            }
        }

        for (int k1 = 1; k1 < activeCount; k1++) {
            if (active[k1] == 10) {
                drawEntity(g, k1);
            }
        }

    }

    /**
     * Only marks the slot free and remembers it; the other arrays keep their old values until the
     * slot is reused. The byte cast wraps indexes above 127.
     */
    public static final void removeEntity(int i) {
        active[i] = 0;
        lastRemoved = (byte) i;
    }

    // Vibrates and fills every free slot with a type 199 sprite just below the entity.
    private static void spawnExplosion(int z) {
        // Disarms the trigger, raises maxEntities by 5 and asks the midlet to vibrate with 1000.
        triggerArmed = false;
        maxEntities += 5;
        byte z1 = 0;
        midlet.startVibra(1000);
        // Each piece gets value 250 (drawn as frame 3 of type 199), height 8, a state from 13 to
        // 16 by slot % 4 and a random timer. The loop stops only when spawnSpriteAt returns -1, so
        // every free slot is used.
        while (-1 != (z1 = spawnSpriteAt(entityX[z], entityY[z] + 8, 191, 16, 16))) {
            entityType[z1] = 199;
            entityState[z1] = 250;
            entityHeights[z1] = 8;
            active[z1] = 13 + z1 % 4;
            entityKind[z1] = (byte) (randomInt(5) + 55);
        }
    }

    // True when the tile at the entity's y plus its height is solid.
    // Outside the map horizontally or below it counts as blocked, above it as free.
    private static boolean isBlockedAbove(int z) {
        // With tileWidth 16, x 40 maps to column 2. Integer division rounds toward zero, so x from
        // -15 to -1 still maps to column 0 and not to off-map.
        int l = entityX[z] / tileWidth;
        if (l < 0 || l > gridWidth - 1) return true;
        int i1 = (entityY[z] + entityHeights[z]) / tileHeight;
        if (i1 < 0) return false;
        if (i1 > gridHeight - 1) return true;
        return collisionMap[i1][l];
    }

    // Same check at the entity's own y.
    private static boolean isBlockedBelow(int z) {
        int l = entityX[z] / tileWidth;
        if (l < 0 || l > gridWidth - 1) return true;
        int i1 = entityY[z] / tileHeight;
        if (i1 < 0) return false;
        if (i1 > gridHeight - 1) return true;
        return collisionMap[i1][l];
    }

    // Ground check for the player; in the menu state it also pushes the player off solid tiles near the bottom.
    private static boolean handlePlayerWalls() {
        // In the menu state during the intro, only the bottom row counts as ground. There, if the
        // tile two rows above is solid, the player is moved 8 pixels up and 8 toward the middle of
        // the map. This needs gridHeight of at least 3 for j - 2 to stay in range.
        int i = entityX[0] / tileWidth;
        if (i < 0 || i > gridWidth - 1) return true;
        int j = (entityY[0] + entityHeights[0]) / tileHeight;

        if (inMenu && hitState == 0 && introTimer > 0) {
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
    private static boolean isBlockedLeft(int z) {
        // Unlike the vertical checks, rows above or below the map count as free here, so an entity
        // outside the map vertically can still move sideways.
        int i1 = (entityX[z] - 8) / tileWidth;
        if (i1 < 0 || i1 > gridWidth - 1) return true;
        int j1 = entityY[z] / tileHeight;
        if (j1 < 0 || j1 > gridHeight - 1) return false;
        return collisionMap[j1][i1];        
    }    

    // True when the tile 8 pixels left of the entity's foot and the tile above it are both solid.
    private static boolean isSupportedAt(int z) {
        // Rows 0 and above the map return false, which keeps i1 - 1 a valid row index.
        int l = (entityX[z] - 8) / tileWidth;
        if (l < 0 || l > gridWidth - 1) return true;
        int i1 = (entityY[z] + entityHeights[z]) / tileHeight;
        if (i1 < 1) return false;
        if (collisionMap[i1][l] && collisionMap[i1 - 1][l]) return true;
        return false;
    }

    // True when the tile 8 pixels right of the entity is solid or the column is outside the map.
    private static boolean isBlockedRight(int z) {
        // Mirror of isBlockedLeft, probing 8 pixels to the right.
        int i1 = (entityX[z] + 8) / tileWidth;
        if (i1 < 0 || i1 > gridWidth - 1) return true;
        int j1 = entityY[z] / tileHeight;
        if (j1 < 0 || j1 > gridHeight - 1) return false;
        return collisionMap[j1][i1];        
    }
	
}
