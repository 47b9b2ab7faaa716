import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Static menu, text-entry, sound, save-file and image helpers. All coordinates assume a 132 x 176
 * screen, so 66 and 88 are its centre.
 */
public final class MenuUtil {

    // Items
    public static int firstItem = 0;
    public static int scrollOffset = 0;
    public static String[] items;
    /**
     * Page size for scrolling. When fewer than this many items remain, drawMenuList switches to a
     * short frame sized to the rows left.
     */
    public final static int ITEMS_PER_PAGE = 8;
    /**
     * Row pitch in pixels. scrollDown and scrollUp wrap scrollOffset in this same 12-pixel range.
     */
    public final static int ITEM_HEIGHT = 12;
    public static String[] itemLabels;

    public static String letters;

    // Confirmation dialog that is open: 1 exit, 2 reset, 3 continue, 4 new game over a running
    // one, 5 bonus game over a running one.
    public static int dialogAction = 0;

    // Sprite layout data
    public static int[] cloudX;
    public static int[] cloudY;
    public static int[] cloudFrame;
    public static byte backgroundType;

    // Background renderer state
    private static int[] bgRed;
    private static int[] bgGreen;
    private static int[] bgBlue;

    // Letter sprites
    public static Image[] letterImages;

    // Frame borders
    public static Image[] borderImages;
    public static Image[] extraImages;

    // Sound settings
    public static boolean soundEnabled = true;
    public static boolean sfxEnabled = true;

    // MIDlet reference
    public static GameMIDlet midlet;
    public static Player musicPlayer;
    public static boolean playerActive = true;

    // Text input state
    public static int commitTimer;
    public static String typedText;
    public static String pendingChar;
    public static int lastKey;
    public static int repeatCount;

    public static int[] keyCodes;

    public static String[] keyChars;

    /**
     * Draws the background for the current background type.
     * 
     * @param gfx
     *            graphics instance
     * @param offsetX
     *            horizontal scroll
     * @param offsetY
     *            vertical scroll
     */
    public static final void drawBackground(Graphics gfx, int offsetX,
            int offsetY) {
        int bandIndex;
        if ((backgroundType == 0) || (backgroundType == 1)
                || (backgroundType == 4)) {
            // Java division truncates toward zero, so the start is snapped to a multiple of 64.
            // The loop runs until the screen width 132 is covered for this scroll.
            for (int x = ((-offsetX) / 64) * 64; x < 132 - offsetX; x += 64) {
                for (int y = ((-offsetY) / 64) * 64; y < 176
                        - offsetY; y += 64) {
                    gfx.drawImage(RMCanvas.animImages[backgroundType][0][3],
                            x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            for (int y = ((-offsetY) / 8) * 8; y < 176
                    - offsetY; y += 8) {
                // One gradient band per 8-pixel row. Scrolling can expose rows above or below the
                // map, so the index is clamped to 0..gridHeight-1.
                bandIndex = y / 8;

                if (bandIndex < 0)
                    bandIndex = 0;
                if (bandIndex >= RMCanvas.gridHeight)
                    bandIndex = RMCanvas.gridHeight - 1;

                // Bands are skipped in a 64-pixel strip centred on mapPixelHeight / 2, where the
                // horizon image below is drawn vertically centred.
                if ((y < (RMCanvas.mapPixelHeight / 2) - 32)
                        || (y > (RMCanvas.mapPixelHeight / 2) + 32 - 8)) {
                    gfx.setColor(bgRed[bandIndex], bgGreen[bandIndex], bgBlue[bandIndex]);
                    gfx.fillRect(-offsetX, y,
                            132 - offsetX, 8);
                }
            }

            for (int x = ((-offsetX) / 64) * 64; x < 132 - offsetX; x += 64) {
                gfx.drawImage(RMCanvas.animImages[backgroundType][0][3],
                        x, RMCanvas.mapPixelHeight / 2,
                        Graphics.VCENTER | Graphics.LEFT);
            }

            // Twenty sprites, matching the two groups of 10 that initBackground allocates for
            // types 2 and 3. cloudX must already be filled for this type.
            for (int i = 0; i < 20; i++) {
                gfx.drawImage(
                        RMCanvas.animImages[backgroundType][0][cloudFrame[i]],
                        cloudX[i], cloudY[i],
                        Graphics.VCENTER | Graphics.LEFT);
            }
        }

        // When scrolled below the top, the gap above row 0 is filled with band 0's colour. Types
        // 0, 1 and 4 rely on this single entry.
        if (offsetY > 0) {
            gfx.setColor(bgRed[0], bgGreen[0], bgBlue[0]);

            gfx.fillRect(-offsetX, -offsetY,
                    132 - offsetX, offsetY);
        }

    }

    /**
     * Builds one colour per map row and, for types 2 and 3, the cloud sprite positions. Call it
     * after gridHeight, mapPixelWidth and mapPixelHeight are set, and before drawBackground.
     */
    public static final void initBackground() {
        bgRed = new int[RMCanvas.gridHeight];
        bgGreen = new int[RMCanvas.gridHeight];
        bgBlue = new int[RMCanvas.gridHeight];
        int i;
        // Types 0, 1 and 4 only need entry 0, which drawBackground uses for the fill above the
        // top.
        if (backgroundType == 0) {
            bgRed[0] = 67;
            bgGreen[0] = 145;
            bgBlue[0] = 174;
        } else if (backgroundType == 1) {
            bgRed[0] = 67;
            bgGreen[0] = 145;
            bgBlue[0] = 174;
        } else if (backgroundType == 4) {
            bgRed[0] = 67;
            bgGreen[0] = 145;
            bgBlue[0] = 174;
        } else if ((backgroundType == 3) || (backgroundType == 2)) {
            for (i = 0; i < (RMCanvas.gridHeight / 2) - 3; i++) {
                // Fixed point with 8 fraction bits. For example, with gridHeight = 22, 52736 / 22 =
                // 2397, and row 7 gets 42 + ((2397 * 14) >> 8) = 42 + 131 = 173.
                bgRed[i] = 42
                        + (((52736 / RMCanvas.gridHeight) * i * 2) >> 8);
                bgGreen[i] = 148
                        + (((26368 / RMCanvas.gridHeight) * i * 2) >> 8);
                bgBlue[i] = 253
                        + (((0 / RMCanvas.gridHeight) * i * 2) >> 8);
            }

            // The second loop starts where the first stopped, so every row from 0 to gridHeight - 1
            // gets a colour.
            for (i = (RMCanvas.gridHeight / 2) - 3; i < RMCanvas.gridHeight; i++) {
                bgRed[i] = 248
                        + (((-59392 / RMCanvas.gridHeight) * (i - (RMCanvas.gridHeight / 2) - 3) * 2) >> 8);
                bgGreen[i] = 251
                        + (((-15616 / RMCanvas.gridHeight) * (i - (RMCanvas.gridHeight / 2) - 3) * 2) >> 8);
                bgBlue[i] = 253
                        + (((512 / RMCanvas.gridHeight) * (i - (RMCanvas.gridHeight / 2) - 3) * 2) >> 8);
            }
            // Two groups of sprites share each array. Indices 0..9 sit in the upper sixth band of
            // the level, and 10..19 sit lower, from mapPixelHeight / 8 + mapPixelHeight / 2 onward.
            final int NUM_SPRITES = 10;
            cloudX = new int[NUM_SPRITES * 2];
            cloudY = new int[NUM_SPRITES * 2];
            cloudFrame = new int[NUM_SPRITES * 2];
            for (i = 0; i < NUM_SPRITES; i++) {
                cloudX[i] = RMCanvas.randomInt(RMCanvas.mapPixelWidth);
                cloudY[i] = (RMCanvas.mapPixelHeight / 6)
                        + RMCanvas.randomInt(RMCanvas.mapPixelHeight / 6);
                cloudFrame[i] = 4;
                cloudX[i + NUM_SPRITES] = RMCanvas
                        .randomInt(RMCanvas.mapPixelWidth);
                cloudY[i + NUM_SPRITES] = (RMCanvas.mapPixelHeight / 8)
                        + (RMCanvas.mapPixelHeight / 2)
                        + RMCanvas.randomInt(RMCanvas.mapPixelHeight / 6);
                cloudFrame[i + NUM_SPRITES] = 4;
            }
        }
    }

    /**
     * Draws a bordered rectangular frame.
     * 
     * @param gfx
     *            graphics instance
     * @param boxHeight
     *            frame height in pixels
     * @param boxWidth
     *            frame width in pixels
     * @param yPos
     *            vertical position offset
     */
    public static final void drawFrame(Graphics gfx, int boxHeight,
            int boxWidth, int yPos) {
        // Calculate middle segments needed
        int midSegments = (boxWidth - borderImages[1].getWidth())
                / borderImages[9].getWidth();
        // Vertically centred on 88, half of 176, then shifted by yPos.
        int topPos = 88 - (boxHeight / 2) + yPos;
        // Centres the run of middle segments on 132. The corner pieces are placed at fixed offsets
        // outside this run, so those offsets assume the current border image sizes.
        int leftPos = (132 - (midSegments * borderImages[9]
                .getWidth())) / 2;

        // Fill background
        gfx.setColor(0xffffff);
        // The white fill reaches 41 pixels beyond each end of the middle run, to sit behind the
        // corner pieces.
        gfx.fillRect(leftPos - 41, topPos - 4, (midSegments * borderImages[9]
                .getWidth()) + 82, boxHeight + 4);

        // Draw horizontal borders
        for (int i = 0; i < midSegments; i++) {
            gfx.drawImage(
                    borderImages[9],
                    leftPos + (i * borderImages[9].getWidth()),
                    topPos - 20, Graphics.TOP | Graphics.LEFT);
            gfx.drawImage(
                    borderImages[8],
                    leftPos + (i * borderImages[9].getWidth()),
                    topPos + boxHeight, Graphics.TOP
                            | Graphics.LEFT);
        }

        // Draw corners
        gfx.drawImage(borderImages[0], leftPos - 46, topPos - 24,
                Graphics.TOP | Graphics.LEFT);
        gfx.drawImage(borderImages[1], leftPos - 44, topPos, Graphics.TOP
                | Graphics.LEFT);
        gfx.drawImage(borderImages[2],
                leftPos + (midSegments * borderImages[9].getWidth()), topPos - 24,
                Graphics.TOP | Graphics.LEFT);
        gfx.drawImage(borderImages[3],
                leftPos + (midSegments * borderImages[9].getWidth()) + 12, topPos,
                Graphics.TOP | Graphics.LEFT);

        gfx.drawImage(borderImages[7], leftPos - 44, topPos + boxHeight - 11,
                Graphics.TOP | Graphics.LEFT);
        gfx.drawImage(borderImages[6], leftPos - 46, topPos + boxHeight - 2,
                Graphics.TOP | Graphics.LEFT);
        gfx.drawImage(borderImages[5],
                leftPos + (midSegments * borderImages[9].getWidth()) + 12, topPos
                        + boxHeight - 11, Graphics.TOP | Graphics.LEFT);
        gfx.drawImage(borderImages[4],
                leftPos + (midSegments * borderImages[9].getWidth()), topPos
                        + boxHeight - 2, Graphics.TOP | Graphics.LEFT);

        // Draw side borders
        gfx.setColor(0x000000);
        gfx.drawLine(leftPos - 42, topPos + 9, leftPos - 42, topPos + boxHeight
                - 12);
        gfx.drawLine(leftPos + (midSegments * borderImages[9].getWidth()) + 41,
                topPos + 9, leftPos + (midSegments * borderImages[9].getWidth()) + 41,
                topPos + boxHeight - 12);
    }

    /**
     * Draws the menu list inside a frame.
     * 
     * @param gfx
     *            graphics instance
     * @param yOffset
     *            vertical position offset
     * @param isSubmenu
     *            true for a compact list of up to three rows without scroll
     *            arrows
     */
    public static final void drawMenuList(Graphics gfx, int yOffset,
            boolean isSubmenu) {
        try {
            int numItems = items.length;
            int visibleRows;
            int frameTop;

            // Short layout: fewer than a full page remains, so the frame is sized to the rows
            // actually shown.
            if ((numItems - firstItem) < ITEMS_PER_PAGE) {
                visibleRows = numItems - firstItem;
                if (isSubmenu) {
                    // In a submenu, an item shorter than 2 characters ends the list, giving 1 to 3
                    // rows. It reads items firstItem + 1 and + 2, so at least three items must
                    // exist. An index past the end throws, and the catch below then ends drawing
                    // for this frame.
                    visibleRows = ((items[firstItem + 1].length() < 2) ? 1
                            : ((items[firstItem + 2].length() < 2) ? 2 : 3));
                }
                int fadeSize = 6;
                drawFrame(gfx, ITEM_HEIGHT * (visibleRows + 1) + fadeSize,
                        70, 4 + yOffset);
                // Centres the rows vertically. For example, 3 rows gives ((176 - 12) >> 1) - 6 =
                // 76, plus yOffset.
                frameTop = ((176 - (ITEM_HEIGHT * (visibleRows - 2))) >> 1)
                        - 6 + yOffset;
                // The clip limits are picked up by BitmapFont while drawing rows. They are reset to
                // the full screen after the loop.
                BitmapFont.clipTop = frameTop;
                BitmapFont.clipBottom = 72 + frameTop + 8;
            } else {
                visibleRows = ITEMS_PER_PAGE;
                frameTop = 46 + yOffset;
                BitmapFont.clipTop = frameTop + 9;
                BitmapFont.clipBottom = 72 + frameTop + 8 - 6;
                if (isSubmenu) {
                    visibleRows = ((items[firstItem + 1].length() < 2) ? 1
                            : ((items[firstItem + 2].length() < 2) ? 2 : 3));
                    int fadeSize = 6;
                    drawFrame(gfx, ITEM_HEIGHT * (visibleRows + 1) + fadeSize,
                            70, 4 + yOffset);
                    frameTop = ((176 - (ITEM_HEIGHT * (visibleRows - 2))) >> 1)
                            - 6 + yOffset;
                    BitmapFont.clipTop = frameTop;
                    BitmapFont.clipBottom = 72 + frameTop + 8;
                } else {
                    drawFrame(gfx, 78, 70, 0 + yOffset);
                }
            }

            for (int i = 0; i < visibleRows; i++) {
                int xPos;

                // With row labels, row 0 is a centred title. Other rows show "n." at x 13, the
                // label at x 76 and the item at x 25.
                if (itemLabels != null) {
                    xPos = 25;

                    if (i == 0) {
                        xPos = (132 - BitmapFont.measure(itemLabels[i + firstItem],
                                0, 0)) >> 1;
                        BitmapFont.draw(itemLabels[i + firstItem],
                                xPos,
                                frameTop + (ITEM_HEIGHT * i) - scrollOffset,
                                0, 0, gfx);
                    } else {
                        BitmapFont.draw(itemLabels[i + firstItem],
                                76,
                                frameTop + (ITEM_HEIGHT * i) - scrollOffset,
                                0, 0, gfx);

                        BitmapFont.draw(i + ".", 13,
                                frameTop + (ITEM_HEIGHT * i) - scrollOffset,
                                0, 0, gfx);
                    }

                } else {
                    xPos = (132 - BitmapFont.measure(items[i + firstItem],
                            0, 0)) >> 1;
                }

                BitmapFont.draw(items[i + firstItem], xPos, frameTop
                        + (ITEM_HEIGHT * i) - scrollOffset, 0,
                        0, gfx);

                // A single-character item is drawn as an icon. Its position in letters selects the
                // image, and a character not found in letters draws no icon.
                if (items[i + firstItem].length() == 1) {
                    int letterIdx = 0;

                    char currentChar = items[i + firstItem].charAt(0);
                    int twoIconIdx = 5;
                    while (letterIdx < letters.length()
                            && letters.charAt(letterIdx) != currentChar) {
                        letterIdx++;
                    }

                    // The icon is clipped to the list area so it cannot spill past the frame while
                    // scrolling. The full screen is restored right after.
                    gfx.setClip(0, BitmapFont.clipTop, 132,
                            BitmapFont.clipBottom - BitmapFont.clipTop);

                    // Index 5 uses two icons instead of letterImages. The lower one bobs one pixel
                    // with frameClock % 2.
                    if (letterIdx == twoIconIdx) {
                        gfx.drawImage(RMCanvas.images[52],
                                66, frameTop
                                        + (ITEM_HEIGHT * i) - scrollOffset,
                                Graphics.TOP | Graphics.HCENTER);
                        gfx.drawImage(RMCanvas.images[56],
                                66, frameTop
                                        + (ITEM_HEIGHT * i)
                                        + (RMCanvas.frameClock % 2) - scrollOffset
                                        + 30,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    } else if (letterIdx < letters.length()) {
                        gfx.drawImage(letterImages[letterIdx],
                                66, frameTop
                                        + (ITEM_HEIGHT * i) - scrollOffset,
                                Graphics.TOP | Graphics.HCENTER);
                    }

                    gfx.setClip(0, 0, 132,
                            176);
                }
            }

            // Clip state is shared with other screens, so it is restored before the scroll arrows
            // are drawn outside the list.
            BitmapFont.clipTop = 0;
            BitmapFont.clipBottom = 176;
            gfx.setClip(0, 0, 132,
                    176);

            // The up arrow shows whenever the list is not at its very top, including a partial
            // pixel scroll.
            if (((firstItem != 0) || (scrollOffset != 0)) && !isSubmenu) {
                gfx.drawImage(RMCanvas.images[48 + 7],
                        66,
                        (frameTop - 13) - (RMCanvas.frameClock % 2),
                        Graphics.TOP | Graphics.HCENTER);
            }

            // The down arrow shows while more than a page of items lies below firstItem.
            if ((firstItem < numItems - ITEMS_PER_PAGE) && !isSubmenu) {
                gfx.drawImage(RMCanvas.images[48 + 8],
                        66,
                        72 + frameTop + 14
                                + (RMCanvas.frameClock % 2),
                        Graphics.TOP | Graphics.HCENTER);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Sets the menu item list and resets scroll position.
     * 
     * @param menuItems
     *            array of menu item labels
     * @param rowLabels
     *            array of row labels
     */
    public static final void setItems(String[] menuItems, String[] rowLabels) {
        // Any new list starts at its top with no pixel offset.
        MenuUtil.firstItem = 0;
        MenuUtil.scrollOffset = 0;
        MenuUtil.itemLabels = rowLabels;
        items = menuItems;
    }

    /**
     * Scrolls the menu list down.
     * 
     * @param fast
     *            true for faster scrolling
     */
    public static final void scrollDown(boolean fast) {
        int numItems = items.length;

        // Scrolls only while items remain past the current page.
        if (numItems - firstItem > ITEMS_PER_PAGE) {
            // The pixel offset moves 4 per call, or 6 when fast.
            scrollOffset += 4;

            if (fast) {
                scrollOffset += 2;
            }

            // Past one row, the list advances one item and the offset wraps. For example, 12 + 4 =
            // 16 becomes 4 with firstItem + 1.
            if (scrollOffset > ITEM_HEIGHT) {
                scrollOffset = 4;
                firstItem++;
            }
        }
    }

    /**
     * Scrolls the menu list up.
     * 
     * @param fast
     *            true for faster scrolling
     */
    public static final void scrollUp(boolean fast) {
        if (firstItem >= 0) {
            scrollOffset -= 4;

            if (fast) {
                scrollOffset -= 2;
            }

            // Below 4 the list steps back one item at offset 12. At the first item it stops at 0,
            // which hides the up arrow.
            if (scrollOffset < 4) {
                if (firstItem > 0) {
                    scrollOffset = ITEM_HEIGHT;
                    firstItem--;
                } else {
                    scrollOffset = 0;
                }
            }
        }
    }

    /**
     * Advances the list by three items.
     * 
     * @return true if the list could not advance
     */
    public static final boolean advancePage() {
        int numItems = items.length;

        // Steps by ITEMS_PER_PAGE - 5 = 3 items. It returns true once firstItem is within 3 of the
        // end.
        if (firstItem < numItems - (ITEMS_PER_PAGE - 5)) {
            firstItem += ITEMS_PER_PAGE - 5;
            return false;
        }

        return true;
    }

    /**
     * Sets the MIDlet reference for sound playback.
     * 
     * @param gameRef
     *            GameMIDlet instance
     */
    public static final void setMidlet(GameMIDlet gameRef) {
        midlet = gameRef;
    }

    /**
     * Plays background music for the specified track.
     * 
     * @param songId
     *            track identifier
     */
    public static final void playMusic(int songId) {
        if (!soundEnabled) {
            return;
        }

        try {
            // Only track 7 starts a player. Every other id returns without changing the current
            // music.
            if (songId == 7) {
                // Releases any previous player first, so only one MIDI player is held at a time.
                while (musicPlayer != null && playerActive) {
                    musicPlayer.stop();
                    musicPlayer.deallocate();
                    musicPlayer.close();
                    musicPlayer = null;
                }

                // Loads "/s" + songId + ".mid" from the jar as MIDI. realize and prefetch must
                // come before start.
                musicPlayer = Manager.createPlayer(
                        midlet.getClass().getResourceAsStream(
                                "/s" + songId + ".mid"), "audio/midi");
                // 255 loops keeps the track repeating for a long session.
                musicPlayer.setLoopCount(255);
                musicPlayer.realize();
                musicPlayer.prefetch();
                musicPlayer.start();
                playerActive = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops currently playing music.
     */
    public static final void stopMusic() {
        // Releases and drops the player, also when releasing it fails. playerActive is left
        // unchanged.
        while (musicPlayer != null && playerActive) {
            try {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            } catch (Exception e) {
                musicPlayer = null;
            }
        }
    }

    /**
     * Returns the label for an options menu item.
     * 
     * @param labelIndex
     *            label index (9=sound, 10=sfx)
     * @return ON/OFF label string
     */
    public static final String getOptionLabel(int labelIndex) {
        // Index 9 is music and 10 is effects. texts[76] is returned when enabled and texts[77]
        // when disabled. Any other index gives an empty string.
        if (labelIndex == 9) {
            if (soundEnabled) {
                return BitmapFont.labels[76][0];
            } else {
                return BitmapFont.labels[77][0];
            }
        } else if (labelIndex == 10) {
            if (sfxEnabled) {
                return BitmapFont.labels[76][0];
            } else {
                return BitmapFont.labels[77][0];
            }
        }

        return "";
    }

    // Text input methods
    /**
     * Resets text input state to empty.
     */
    public static final void resetText() {
        // pendingChar holds the "_" literal whenever no character is pending. The checks below
        // compare it by reference, so the idle state must always be set from that literal.
        commitTimer = 0;
        typedText = "";
        pendingChar = "_";
        lastKey = 0;
        repeatCount = 0;
    }

    /**
     * Returns the current display text including cursor.
     * 
     * @return display string
     */
    public static final String getDisplayText() {
        // commitTimer counts down one per call. When it reaches zero, the pending multi-tap
        // character is committed, but only while fewer than 4 characters are typed.
        if (commitTimer == 0) {
            if ((pendingChar != "_") && (typedText.length() < 4)) {
                typedText = typedText + pendingChar;
                pendingChar = "_";
                repeatCount = 0;
                // -1 matches no key, so the next press of the same key starts a new character
                // instead of cycling.
                lastKey = -1;
            }
        } else {
            commitTimer--;
        }

        return typedText + pendingChar;
    }

    /**
     * Handles backspace key for text input.
     * 
     * @return display string
     */
    public static final String backspaceText() {
        // The first backspace drops the pending character. Otherwise the last committed one is
        // removed, and empty text stays empty.
        if (pendingChar != "_") {
            pendingChar = "_";
        } else {
            String newText = "";
            for (int i = 0; i < typedText.length() - 1; i++) {
                newText = newText + typedText.charAt(i);
            }
            typedText = newText;
        }

        repeatCount = 0;
        lastKey = -1;

        return typedText + pendingChar;
    }

    /**
     * Commits the text input (returns final text).
     * 
     * @return final text
     */
    public static final String commitText() {
        // Includes a pending character that has not yet timed out, while fewer than 4 are typed.
        if (pendingChar != "_" && typedText.length() < 4) {
            typedText = typedText + pendingChar;
        }

        return typedText;
    }

    /**
     * Handles typing a digit key.
     * 
     * @param keyCode
     *            the key code pressed
     * @return display string
     */
    public static final String typeKey(int keyCode) {
        int keyIdx;
        // Unknown keys leave the text unchanged.
        for (keyIdx = 0; keyIdx < keyCodes.length; keyIdx++) {
            if (keyCode == keyCodes[keyIdx]) {
                break;
            }
        }

        if (keyIdx == keyCodes.length) {
            return typedText + pendingChar;
        }

        // Pressing the same key again cycles through its characters. A different key first commits
        // the pending character, up to 4 in total; at 4 the pending one is replaced.
        if (lastKey == keyCode) {
            repeatCount++;
        } else {
            repeatCount = 0;

            if (pendingChar != "_" && typedText.length() < 4) {
                typedText = typedText + pendingChar;
            }
        }

        // Wraps around the key's characters. For example, with "abc" the fourth press gives index
        // 3 % 3 = 0, which is 'a'.
        pendingChar = "" + keyChars[keyIdx].charAt(repeatCount
                % keyChars[keyIdx].length());
        // About 15 getDisplayText calls without a key press commit the character.
        commitTimer = 15;
        lastKey = keyCode;

        return typedText + pendingChar;
    }

    /**
     * Saves settings, game state and high scores to the record store.
     */
    public static void saveSettings() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            // Record layout: two flags, highest level, entity slot count, and, only if that count
            // is non-zero, the game fields and entities. Then 6 entries of both high-score tables
            // and the bonus-unlocked flag. loadSettings must read in exactly this order.
            dos.writeBoolean(soundEnabled);
            dos.writeBoolean(sfxEnabled);
            dos.writeInt(RMCanvas.highestLevel);
            // A count of 0 marks "no game in progress" when there is no entity array or no health
            // left, the same test that enables main-menu item 0 (Continue).
            if (RMCanvas.entityX != null && RMCanvas.health > 0) {
                dos.writeInt(RMCanvas.entityX.length);
                dos.writeInt(RMCanvas.points);
                dos.writeInt(RMCanvas.health);
                // What Continue reads besides the entities: the level it reloads, the continues
                // left, the bonus-game flag and the checkpoint score.
                dos.writeInt(RMCanvas.levelNumber);
                dos.writeInt(RMCanvas.continueCount);
                dos.writeBoolean(RMCanvas.bonusMode);
                dos.writeInt(RMCanvas.checkpointScore);
                // Slot 0 is the player. Types run up to 205, so the type is written as an int.
                for (int i = 0; i < RMCanvas.entityX.length; i++) {
                    dos.writeInt(RMCanvas.entityX[i]);
                    dos.writeInt(RMCanvas.entityY[i]);
                    dos.writeInt(RMCanvas.entityHalfHeight[i]);
                    dos.writeInt(RMCanvas.entityHalfWidth[i]);
                    dos.writeInt(RMCanvas.entityType[i]);
                    dos.writeInt(RMCanvas.entityMode[i]);
                    dos.writeInt(RMCanvas.entityTimer[i]);
                    dos.writeInt(RMCanvas.entityHp[i]);
                }
            } else {
                dos.writeInt(0);
            }

            for (int i = 0; i < 6; i++) {
                dos.writeInt(RMCanvas.highScores[i]);
                dos.writeInt(RMCanvas.bonusHighScores[i]);
                dos.writeUTF(RMCanvas.highScoreNames[i]);
                dos.writeUTF(RMCanvas.bonusHighScoreNames[i]);
            }
            dos.writeBoolean(RMCanvas.bonusUnlocked);

        } catch (IOException ioe) {
        }

        try {
            byte[] saveData = bos.toByteArray();

            // Deletes and recreates the store until it is empty, so the store always ends holding
            // exactly this one record.
            while (true) {
                RecordStore rs = RecordStore.openRecordStore("Rikki", true);

                if (rs.getNumRecords() != 0) {
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore("Rikki");
                } else {
                    rs.addRecord(saveData, 0, saveData.length);
                    rs.closeRecordStore();
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads settings, game state and high scores from the record store.
     */
    public static void loadSettings() {
        byte[] saveData = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("Rikki", true);

            if (rs.getNumRecords() != 0) {
                // Reads the most recently added record. With no record, saveData stays null, the
                // read below throws at once, and all current values are kept.
                saveData = rs.getRecord(rs.getNextRecordID() - 1);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }

        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(saveData);
            DataInputStream dis = new DataInputStream(bis);
            soundEnabled = dis.readBoolean();
            sfxEnabled = dis.readBoolean();
            RMCanvas.highestLevel = dis.readInt();
            // recordLevel also copies bonusUnlocked into menuEnabled[20], but that flag is read
            // last, so the caller sets item 20 again after this load.
            RMCanvas.recordLevel(RMCanvas.highestLevel);
            int entityCount = dis.readInt();
            if (entityCount > 0) {
                RMCanvas.points = dis.readInt();
                RMCanvas.health = dis.readInt();
                RMCanvas.levelNumber = dis.readInt();
                RMCanvas.continueCount = dis.readInt();
                RMCanvas.bonusMode = dis.readBoolean();
                RMCanvas.checkpointScore = dis.readInt();
                // The saved count also sizes all entity arrays. Every array is replaced together
                // so they keep the same length, with the types the level loader allocates. With
                // entityX set, the level load behind Continue keeps these entities.
                RMCanvas.activeCount = (byte) entityCount;
                RMCanvas.entityX = new int[entityCount];
                RMCanvas.entityY = new int[entityCount];
                RMCanvas.entityHalfHeight = new int[entityCount];
                RMCanvas.entityHalfWidth = new int[entityCount];
                RMCanvas.entityType = new int[entityCount];
                RMCanvas.entityMode = new int[entityCount];
                RMCanvas.entityTimer = new byte[entityCount];
                RMCanvas.entityHp = new int[entityCount];
                for (int i = 0; i < entityCount; i++) {
                    RMCanvas.entityX[i] = dis.readInt();
                    RMCanvas.entityY[i] = dis.readInt();
                    RMCanvas.entityHalfHeight[i] = dis.readInt();
                    RMCanvas.entityHalfWidth[i] = dis.readInt();
                    RMCanvas.entityType[i] = dis.readInt();
                    RMCanvas.entityMode[i] = dis.readInt();
                    RMCanvas.entityTimer[i] = (byte) dis.readInt();
                    RMCanvas.entityHp[i] = dis.readInt();
                }
            }
            for (int i = 0; i < 6; i++) {
                RMCanvas.highScores[i] = dis.readInt();
                RMCanvas.bonusHighScores[i] = dis.readInt();
                RMCanvas.highScoreNames[i] = dis.readUTF();
                RMCanvas.bonusHighScoreNames[i] = dis.readUTF();
            }
            RMCanvas.bonusUnlocked = dis.readBoolean();
            // A read failure stops loading part way. Fields read before it keep their new values,
            // and the rest keep their old ones.
            dis.close();
            bis.close();

        } catch (Exception ioe) {
        }
    }

    /**
     * Unpacks a bitmask array into a 2D boolean array.
     * 
     * @param maskData
     *            packed bitmask data
     * @return 2D boolean mask array
     */
    public static final boolean[][] unpackMask(byte[] maskData) {
        // One bit per map cell, row by row, least significant bit first. maskData needs at least
        // ceil(gridHeight * gridWidth / 8) bytes.
        boolean[][] mask = new boolean[RMCanvas.gridHeight][RMCanvas.gridWidth];

        for (int y = 0; y < RMCanvas.gridHeight; y++) {
            for (int x = 0; x < RMCanvas.gridWidth; x++) {
                int cellIdx = (y * RMCanvas.gridWidth) + x;
                int byteIdx = cellIdx / 8;
                // For example, with gridWidth = 20, cell (x 3, y 1) is bit 23: byte 2, bit 7.
                int bitIdx = cellIdx % 8;

                mask[y][x] = (maskData[byteIdx] >> bitIdx & 1) > 0;
            }
        }

        return mask;
    }

    /**
     * Mirrors image horizontally.
     * 
     * @param img
     *            source image
     * @return mirrored image
     */
    public static Image flipHorizontal(Image img) {
        int[] pixels;

        System.out.println("w " + img);
        pixels = new int[img.getHeight() * img.getWidth()];
        System.out.println("1");
        // If getRGB fails, the buffer stays all zeros and the result is a fully transparent image
        // of the same size.
        try {
            img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(),
                    img.getHeight());
        } catch (Exception ex) {
            System.out.println("error 1 " + ex.getMessage());
        }

        System.out.println("2");

        for (int y = 0; y < img.getHeight(); y++) {
            // Swaps column x with column width - 1 - x in each row. With an odd width, the middle
            // column stays put.
            for (int x = 0; x < img.getWidth() / 2; x++) {
                int tmp = pixels[(y * img.getWidth()) + x];
                pixels[(y * img.getWidth()) + x] = pixels[((y + 1) * img
                        .getWidth())
                        - x - 1];
                pixels[((y + 1) * img.getWidth()) - x - 1] = tmp;
            }
        }

        System.out.println("3");

        // Alpha is kept, so transparent pixels stay transparent in the copy.
        Image retImg = Image.createRGBImage(pixels, img.getWidth(),
                img.getHeight(), true);

        System.out.println("4");

        return retImg;
    }

    /**
     * Mirrors image vertically.
     * 
     * @param img
     *            source image
     * @return mirrored image
     */
    public static Image flipVertical(Image img) {
        int[] pixels;
        pixels = new int[img.getHeight() * img.getWidth()];
        try {
            img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(),
                    img.getHeight());
        } catch (Exception ex) {
            System.out.println("error 2 " + ex.getMessage());
        }

        // Swaps row y with row height - 1 - y. With an odd height, the middle row stays put.
        for (int y = 0; y < img.getHeight() / 2; y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int tmp = pixels[(y * img.getWidth()) + x];
                pixels[(y * img.getWidth()) + x] = pixels[((img.getHeight() - y - 1) * img
                        .getWidth())
                        + x];
                pixels[((img.getHeight() - y - 1) * img.getWidth()) + x] = tmp;
            }
        }

        return Image.createRGBImage(pixels, img.getWidth(),
                img.getHeight(), true);
    }

    /**
     * Converts image to a brightened, blue-tinted grayscale.
     * 
     * @param img
     *            source image
     * @return grayscale image
     */
    public static Image toGrayscale(Image img) {

        int[] pixels;
        pixels = new int[img.getHeight() * img.getWidth()];
        try {
            img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(),
                    img.getHeight());
        } catch (Exception ex) {
            System.out.println("error 3 " + ex.getMessage());
        }

        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int pix = pixels[(y * img.getWidth()) + x];
                // Averages R, G and B, then adds 80 and clamps at 255. Blue is forced to 255 and
                // alpha is kept. For example, 0xFF204060 averages 64, giving 144, so the result is
                // 0xFF9090FF.
                int color = (((pix & 0xFF) + ((pix & 0xFF00) >> 8) + ((pix & 0xFF0000) >> 16)) / 3);
                final int GRAY_OFFSET = 100 - 20;
                color += GRAY_OFFSET;
                color = (color > 255) ? 255 : color;
                pixels[(y * img.getWidth()) + x] = (255 << 0) | // Blue channel
                        (color << 8) | // Green channel
                        (color << 16) | // Red channel
                        (pix & 0xFF000000); // Alpha channel
            }
        }

        return Image.createRGBImage(pixels, img.getWidth(),
                img.getHeight(), true);
    }

    /**
     * Builds tile layout arrays along the edges of the level.
     * 
     * @param tileX
     *            tile x positions array
     * @param tileY
     *            tile y positions array
     * @param tileFrame
     *            tile frame indices array
     * @param count
     *            capacity of the arrays
     */
    public static final void buildEdgeTiles(short[] tileX,
            short[] tileY, short[] tileFrame, int count) {
        // idx is the next free slot. The arrays must hold both wall columns, the floor row and the
        // extra pieces; only the final write is checked against count.
        int idx = 0;
        int i;

        final int TILE_SIZE = 8;
        final int TILE_STEP = 7;

        // Left column (frame 0)
        final int leftWallTiles = (RMCanvas.gridHeight - 4) / TILE_STEP + 1;
        for (i = 0; i < leftWallTiles; i++) {
            tileX[idx] = 0;
            tileY[idx] = (short) (RMCanvas.mapPixelHeight - 32
                    - (leftWallTiles * TILE_SIZE * TILE_STEP) + i * TILE_SIZE
                    * TILE_STEP);
            tileFrame[idx] = 0;
            idx++;
        }

        // Frame 2 at the left edge
        tileX[idx] = 0;
        tileY[idx] = (short) (RMCanvas.mapPixelHeight - 32);
        tileFrame[idx] = 2;
        idx++;

        // First frame 14 tile at the left edge
        tileX[idx] = 0;
        tileY[idx] = (short) (RMCanvas.mapPixelHeight - RMCanvas.tileImages[RMCanvas.tilesetIndex][14]
                .getHeight());
        tileFrame[idx] = 14;
        idx++;

        // Row of frame 14 tiles, stopping before the right edge
        final int floorStart = idx;
        // Floor pieces go every 32 pixels. When a piece would pass the right corner, the loop
        // breaks without advancing idx, so the frame 3 corner reuses that slot.
        for (i = idx; i < floorStart + RMCanvas.gridWidth / 4; i++, idx++) {
            tileX[idx] = (short) ((i - floorStart + 1) * 32);
            if (tileX[idx] > RMCanvas.mapPixelWidth
                    - RMCanvas.tileImages[RMCanvas.tilesetIndex][2].getWidth())
                break;
            tileY[idx] = (short) (RMCanvas.mapPixelHeight - RMCanvas
                    .tileImages[RMCanvas.tilesetIndex][14].getHeight());
            tileFrame[idx] = 14;
        }

        // Frame 3 at the right edge
        tileX[idx] = (short) (RMCanvas.mapPixelWidth - RMCanvas
                .tileImages[RMCanvas.tilesetIndex][2].getWidth());
        tileY[idx] = (short) (RMCanvas.mapPixelHeight - 32);
        tileFrame[idx] = 3;
        idx++;

        // Adds one more floor piece at gridWidth * 8, rounded down to a multiple of 32, when that
        // spot falls between the two right-edge image widths.
        if (RMCanvas.gridWidth / 4
                * 4 * TILE_SIZE > RMCanvas.mapPixelWidth
                - RMCanvas.tileImages[RMCanvas.tilesetIndex][2].getWidth()
                && RMCanvas.gridWidth / 4
                        * 4 * TILE_SIZE < RMCanvas.mapPixelWidth
                        - RMCanvas.tileImages[RMCanvas.tilesetIndex][0].getWidth()) {
            tileX[idx] = (short) (RMCanvas.gridWidth / 4
                    * 4 * TILE_SIZE);
            tileY[idx] = (short) (RMCanvas.mapPixelHeight - RMCanvas
                    .tileImages[RMCanvas.tilesetIndex][14].getHeight());
            tileFrame[idx] = 14;
            idx++;
        }

        // Right column (frame 1)
        final int rightWallStart = idx;
        for (i = idx; i < rightWallStart + ((RMCanvas.gridHeight - 4) / TILE_STEP)
                + 1; i++, idx++) {
            tileX[idx] = (short) (RMCanvas.mapPixelWidth - RMCanvas.tileImages[RMCanvas.tilesetIndex][0]
                    .getWidth());
            tileY[idx] = (short) (RMCanvas.mapPixelHeight - 32
                    - (leftWallTiles * TILE_SIZE * TILE_STEP) + (i - rightWallStart)
                    * TILE_SIZE * TILE_STEP);
            tileFrame[idx] = 1;
        }

        if (idx < count) {
            tileX[idx] = (short) (RMCanvas.gridWidth / 4
                    * 4 * TILE_SIZE);
            tileY[idx] = (short) (RMCanvas.mapPixelHeight - RMCanvas
                    .tileImages[RMCanvas.tilesetIndex][14].getHeight());
            tileFrame[idx] = 14;
        }
    }

    /**
     * Zero-pads an integer to 6 digits.
     * 
     * @param value
     *            the integer value
     * @return zero-padded string
     */
    public static final String zeroPad(int value) {
        // Values with 6 or more characters are returned unchanged. For example, 42 becomes
        // "000042".
        int zeroCount = 6 - ("" + value).length();

        String zeroString = "";

        for (int i = 0; i < zeroCount; i++) {
            zeroString += "0";
        }

        return zeroString + value;
    }

    /**
     * Loads images from a resource file, adding a mirrored copy after each
     * one while fewer than 40 images are loaded.
     * 
     * @param gameRef
     *            GameMIDlet reference
     * @param filename
     *            resource filename
     * @param sprites
     *            array to store loaded images
     * @return number of images loaded
     */
    public static int loadImages(GameMIDlet gameRef, String filename,
            Image[] sprites) {
        InputStream is = gameRef.getClass().getResourceAsStream(filename);
        DataInputStream dis = new DataInputStream(is);

        try {
            // The resource is a sequence of int length plus image bytes, read until end of file. A
            // length of 0 or less still takes a slot but leaves it empty.
            while (true) {
                int imgLen = dis.readInt();

                if (imgLen > 0) {
                    byte[] imgBuffer = new byte[imgLen];
                    for (int j = 0; j < imgLen; j++) {
                        imgBuffer[j] = dis.readByte();

                    }
                    // Slots are indexed by RMCanvas.startupProgress, which carries over between
                    // calls. Several files therefore fill one array in sequence, and the return
                    // value is the running total.
                    sprites[RMCanvas.startupProgress] = Image.createImage(imgBuffer, 0, imgBuffer.length);
                }

                // Repaints after each image so a loading screen can show progress.
                RMCanvas.startupProgress++;
                gameRef.canvas.repaint();
                gameRef.canvas.serviceRepaints();

                // Below 40 images, each entry is followed by its mirrored copy, so only the early
                // images get mirrors. An empty entry's mirror slot stays empty too.
                if (RMCanvas.startupProgress < 40) {
                    if (imgLen > 0) {
                        sprites[RMCanvas.startupProgress] = MenuUtil.flipHorizontal(sprites[RMCanvas.startupProgress - 1]);
                    }
                    RMCanvas.startupProgress++;
                }
            }

        } catch (EOFException eof) {
            try {
                dis.close();
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }

        return RMCanvas.startupProgress;
    }

}
