package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of everything the renderer holds and draws (Sprite, AnimatedSprite, Font, TextFrame and
 * ScoreRecord): the sprite array and the common draw, size, update and release calls.
 */
public abstract class AbstractSprite {

    /**
     * [0] flags (bit 0: draw at the sprite's own origin), [1] key, [2] [3] offset x y; the other
     * slots depend on the subclass.
     */
    public int[] props = new int[12];

    /**
     * Draws the sprite at x, y. anchor uses Graphics anchor bits: 1 or 8 centre or right-align
     * horizontally, 2 or 32 vertically.
     */
    public abstract void paint(int x, int y, Graphics g, int anchor);

    public abstract int getWidth();

    public abstract int getHeight();

    /**
     * Moves the sprite on by ms milliseconds and says whether its frame changed. A sprite that
     * does not move never changes.
     */
    public boolean update(int ms) {
        return false;
    }

    /**
     * Restarts the sprite. A sprite that does not move has nothing to restart; subclasses that
     * keep state clear it.
     */
    public void reset() {
    }

    /**
     * Frees what the sprite holds beyond its sprite array. The array stays: a stage ended inside
     * Session.update releases the sprites that the rest of that update still writes to.
     */
    public void dispose() {
    }

    /**
     * Called by the renderer when it drops the sprite: frees what the sprite holds.
     */
    public void release() {
        dispose();
    }

    /**
     * The extent of parts laid at their offsets: max(offset + size) - min(offset), 0 for no parts.
     * Worked: sizes {10, 20} at offsets {0, 5} give 25.
     */
    public static int combine(int[] sizes, int[] offsets) {
        if (sizes.length == 0) {
            return 0;
        }
        int min = offsets[0];
        int max = offsets[0] + sizes[0];
        for (int i = 1; i < sizes.length; i++) {
            if (offsets[i] < min) {
                min = offsets[i];
            }
            if (offsets[i] + sizes[i] > max) {
                max = offsets[i] + sizes[i];
            }
        }
        return max - min;
    }
}
