// Stand-in for the Nokia UI API's DirectGraphics: drawImage with a flip or a counter-clockwise
// rotation, done through MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int t = Sprite.TRANS_NONE;
        // A manipulation that combines a flip with a rotation, which the Nokia API accepts,
        // matches no case here and draws the image untransformed.
        switch (manipulation) {
            case FLIP_HORIZONTAL: t = Sprite.TRANS_MIRROR; break;
            case FLIP_VERTICAL: t = Sprite.TRANS_MIRROR_ROT180; break;
            case 90: t = Sprite.TRANS_ROT270; break;
            case 180: t = Sprite.TRANS_ROT180; break;
            case 270: t = Sprite.TRANS_ROT90; break;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor);
    }
}
