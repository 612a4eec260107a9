package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The "effect" of GameScreen.loadEffects: a list of (sprite key, x, y) entries drawn together
 * through the renderer, each entry at its offset from the record's origin.
 */
public class ScoreRecord extends AbstractSprite {

    /** Sprite keys of the entries, in draw order. */
    public int[] keys;
    private short[] xs;
    private short[] ys;
    /** Number of entries added. */
    public int count = 0;

    public ScoreRecord(int count) {
        keys = new int[count];
        xs = new short[count];
        ys = new short[count];
    }

    /**
     * Adds the sprite key at offset x, y; entries past the capacity given to the constructor are
     * ignored.
     */
    public void addEntry(int key, short x, short y) {
        if (count < keys.length) {
            keys[count] = key;
            xs[count] = x;
            ys[count] = y;
            count++;
        }
    }

    public void paint(int x, int y, Graphics g, int anchor) {
        paintEntries(x, y, g, anchor, 0, count);
    }

    /**
     * Draws entries from (inclusive) to to (exclusive). The anchor places the whole record, so
     * drawing the entries in two calls lays them out as one call would.
     */
    public void paintEntries(int x, int y, Graphics g, int anchor, int from, int to) {
        if (props == null) {
            return;
        }
        if ((anchor & 1) > 0) {
            x -= getWidth() >> 1;
        }
        else if ((anchor & 8) > 0) {
            x -= getWidth();
        }
        if ((anchor & 2) > 0) {
            y -= getHeight() >> 1;
        }
        else if ((anchor & 32) > 0) {
            y -= getHeight();
        }
        for (int i = from; i < to && i < count; i++) {
            GameScreen.renderer.drawSprite(keys[i], x + xs[i], y + ys[i], g, 0);
        }
    }

    /**
     * Moves every entry on; true if any entry's frame changed.
     */
    public boolean update(int ms) {
        boolean changed = false;
        for (int i = 0; i < count; i++) {
            if (GameScreen.renderer.advanceSprite(keys[i], ms)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Restarts every entry.
     */
    public void reset() {
        for (int i = 0; i < count; i++) {
            GameScreen.renderer.restartAnimation(keys[i]);
        }
    }

    public int getWidth() {
        int[] sizes = new int[count];
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) {
            sizes[i] = GameScreen.renderer.getWidth(keys[i]);
            offsets[i] = xs[i];
        }
        return AbstractSprite.combine(sizes, offsets);
    }

    public int getHeight() {
        int[] sizes = new int[count];
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) {
            sizes[i] = GameScreen.renderer.getHeight(keys[i]);
            offsets[i] = ys[i];
        }
        return AbstractSprite.combine(sizes, offsets);
    }

    public void dispose() {
        keys = null;
        xs = null;
        ys = null;
        count = 0;
        super.dispose();
    }
}
