package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The type-1 frame of GameScreen.loadSprites: a plain rectangle. props[0] flags (bit 0: draw at the
 * frame's own origin), [1] key, [2] [3] offset x y (the origin inside the rectangle, as for a
 * Sprite), [4] [5] width and height, [6] fill colour (0xRRGGBB, negative for none), [7] border
 * colour (0xRRGGBB, negative for none). The border is drawn on the rectangle's edge pixels.
 */
public class TextFrame extends AbstractSprite {

    public TextFrame() {
    }

    public void paint(int x, int y, Graphics g, int anchor) {
        if (props == null || props[4] <= 0 || props[5] <= 0) {
            return;
        }

        // Same anchoring as Sprite.paint.
        if ((anchor & 1) > 0) {
            x -= (props[4] >> 1) - props[2];
        }
        else if ((anchor & 8) > 0) {
            x -= props[4] - props[2];
        }

        if ((anchor & 2) > 0) {
            y -= (props[5] >> 1) - props[3];
        }
        else if ((anchor & 32) > 0) {
            y -= props[5] - props[3];
        }

        if ((props[0] & 1) == 0) {
            x -= props[2];
            y -= props[3];
        }

        int colour = g.getColor();
        if (props[6] >= 0) {
            g.setColor(props[6]);
            g.fillRect(x, y, props[4], props[5]);
        }
        if (props[7] >= 0) {
            g.setColor(props[7]);
            g.drawRect(x, y, props[4] - 1, props[5] - 1);
        }
        g.setColor(colour);
    }

    public int getWidth() {
        return props[4];
    }

    public int getHeight() {
        return props[5];
    }
}
