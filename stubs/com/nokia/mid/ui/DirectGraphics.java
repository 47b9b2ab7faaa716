/*
 * A small stand-in for the Nokia UI API, used so the game builds and runs in MicroEmulator. It
 * holds only the few members the game needs and draws through the MIDP Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** Manipulation that mirrors the image left to right. */
    int FLIP_HORIZONTAL = 8192;

    /**
     * Draws the image as Graphics.drawImage does; a manipulation of 0 draws it as it is.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
