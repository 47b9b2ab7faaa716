/*
 * A small stand-in for the Nokia UI API, used so the game builds and runs in MicroEmulator. It
 * holds only the few members the game needs and draws through the MIDP Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    /**
     * Returns a DirectGraphics that draws through g, so what is drawn with it lands where g draws.
     */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                if (manipulation == 0) {
                    g.drawImage(img, x, y, anchor);
                } else {
                    // A flipped image is the whole image drawn with the mirroring Sprite transform.
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                            (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
                }
            }
        };
    }
}
