// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
// wraps a MIDP Graphics; flips and rotation go through drawRegion, translucent
// fills are drawn as an RGB image with alpha so that they blend.
package com.nokia.mid.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Wrapper(g);
    }

    private static final class Wrapper implements DirectGraphics {
        private static final Hashtable strips = new Hashtable();
        private final Graphics g;

        Wrapper(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int transform;
            switch (manipulation) {
                case FLIP_HORIZONTAL:
                    transform = Sprite.TRANS_MIRROR;
                    break;
                case FLIP_VERTICAL:
                    transform = Sprite.TRANS_MIRROR_ROT180;
                    break;
                case ROTATE_180:
                case FLIP_HORIZONTAL | FLIP_VERTICAL:
                    transform = Sprite.TRANS_ROT180;
                    break;
                // Any other manipulation, such as ROTATE_90 or a flip combined with a rotation,
                // draws untransformed in this stub, whereas the Nokia API applies it.
                default:
                    transform = Sprite.TRANS_NONE;
                    break;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                    anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }

        // Every caller passes an axis-aligned rectangle: fill its bounding box.
        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
            // Only the bounding box of the points is filled here, whereas the Nokia API fills the
            // actual polygon shape.
            int alpha = argbColor >>> 24;
            if (alpha == 0 || nPoints <= 0) {
                return;
            }
            int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++) {
                x0 = Math.min(x0, xPoints[i] + xOffset);
                x1 = Math.max(x1, xPoints[i] + xOffset);
                y0 = Math.min(y0, yPoints[i] + yOffset);
                y1 = Math.max(y1, yPoints[i] + yOffset);
            }
            if (alpha == 0xFF) {
                int color = g.getColor();
                g.setColor(argbColor & 0xFFFFFF);
                g.fillRect(x0, y0, x1 - x0, y1 - y0);
                g.setColor(color);
                return;
            }
            Image strip = (Image) strips.get(new Integer(argbColor));
            if (strip == null) {
                int[] pixels = new int[240 * 16];
                for (int i = 0; i < pixels.length; i++) {
                    pixels[i] = argbColor;
                }
                strip = Image.createRGBImage(pixels, 240, 16, true);
                strips.put(new Integer(argbColor), strip);
            }
            int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
            g.clipRect(x0, y0, x1 - x0, y1 - y0);
            for (int y = y0; y < y1; y += 16) {
                for (int x = x0; x < x1; x += 240) {
                    g.drawImage(strip, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(cx, cy, cw, ch);
        }
    }
}
