package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's bank of images (TextureRef by id) and sprites (AbstractSprite by key, props[1]): loading,
 * lookup, drawing, animation and release. Bit 27 (0x8000000) of ids and keys is ignored, as the
 * loaders and AnimatedSprite do when matching them.
 */
public class Renderer {

    /** Bit 27 of an id or key is a flag, not part of it. */
    private static final int ID_MASK = 0xF7FFFFFF;

    /**
     * What release(null, true) keeps: text block 1 and the loading animation 300, which the splash
     * and loading screens draw right after it.
     */
    private static final int[] BOOT_KEYS = { 805306369, 288096257 };

    /** Integer id -> TextureRef. */
    private Hashtable images;
    /** Integer key -> AbstractSprite. */
    private Hashtable sprites;

    /**
     * width and height come from the header of the general file; nothing in the game reads them,
     * so they are not kept.
     */
    public Renderer(int width, int height) {
        images = new Hashtable();
        sprites = new Hashtable();
    }

    /**
     * Adds img under id (replacing an image of the same id). A missing image (null) is not added,
     * so hasImage stays false and a later load may try again.
     */
    public void addImage(Image img, int id) {
        if (img == null) {
            return;
        }
        images.put(new Integer(id & ID_MASK), new TextureRef(img));
    }

    public boolean hasImage(int id) {
        return images.containsKey(new Integer(id & ID_MASK));
    }

    public TextureRef getTextureRef(int id) {
        return (TextureRef) images.get(new Integer(id & ID_MASK));
    }

    /**
     * Adds s under its key props[1], replacing a sprite of the same key (which stays usable by the
     * animations already holding it). A frame sprite whose image is already loaded gets it at once,
     * the others in prepare.
     */
    public void addSprite(AbstractSprite s) {
        sprites.put(new Integer(s.props[1] & ID_MASK), s);
        if (s instanceof Sprite) {
            attach((Sprite) s);
        }
    }

    public AbstractSprite getSprite(int key) {
        return (AbstractSprite) sprites.get(new Integer(key & ID_MASK));
    }

    /**
     * Updates the sprite by ms milliseconds; true if its frame changed, false also for no sprite.
     */
    public boolean advanceSprite(int key, int ms) {
        AbstractSprite s = getSprite(key);
        if (s == null) {
            return false;
        }
        return s.update(ms);
    }

    /**
     * Draws sprite key at x, y; anchor is passed to its paint (Graphics anchor bits). Nothing is
     * drawn for a key with no sprite.
     */
    public void drawSprite(int key, int x, int y, Graphics g, int anchor) {
        AbstractSprite s = getSprite(key);
        if (s != null) {
            s.paint(x, y, g, anchor);
        }
    }

    /**
     * Draws one of the two passes of the stage background (Session paints part 0 behind the
     * nurse, the slot sprites and the dropped item, and part 1 over them). For a ScoreRecord, part
     * 0 is the first half of its entries (rounded up) and part 1 the rest; any other sprite is
     * drawn whole in part 0 and not at all in part 1.
     */
    public void drawFrame(int key, int x, int y, Graphics g, int anchor, int part) {
        AbstractSprite s = getSprite(key);
        if (s == null) {
            return;
        }
        if (s instanceof ScoreRecord) {
            ScoreRecord r = (ScoreRecord) s;
            int half = (r.count + 1) >> 1;
            if (part == 0) {
                r.paintEntries(x, y, g, anchor, 0, half);
            }
            else {
                r.paintEntries(x, y, g, anchor, half, r.count);
            }
        }
        else if (part == 0) {
            s.paint(x, y, g, anchor);
        }
    }

    /**
     * Draws text with the text block fontKey. Flag 256 wraps the text to width and, when height
     * is positive, draws the page of height / line height lines starting at the block's props[10]
     * (set by the caller); without it the text is one line. Nothing is drawn if fontKey is not a
     * text block.
     */
    public void drawText(String text, int fontKey, int x, int y, Graphics g, int anchor, int flags, int width, int height) {
        AbstractSprite s = getSprite(fontKey);
        if (!(s instanceof TextBlock)) {
            return;
        }
        TextBlock tb = (TextBlock) s;
        tb.text = text;
        if ((flags & 256) != 0) {
            tb.props[4] |= 0x100;
            tb.props[8] = width;
            tb.props[9] = height;
        }
        else {
            tb.props[4] &= ~0x100;
        }
        tb.paint(x, y, g, anchor);
    }

    /**
     * Restarts sprite key. A frame sprite loses its image in reset, so it is given it again.
     */
    public void restartAnimation(int key) {
        AbstractSprite s = getSprite(key);
        if (s == null) {
            return;
        }
        s.reset();
        if (s instanceof Sprite) {
            attach((Sprite) s);
        }
    }

    /**
     * Tells l, with animId, when animation key ends. Only animations have an end; other keys are
     * ignored.
     */
    public void setListener(int key, AnimationListener l, int animId) {
        AbstractSprite s = getSprite(key);
        if (s instanceof AnimatedSprite) {
            ((AnimatedSprite) s).listener = l;
            ((AnimatedSprite) s).animId = animId;
        }
    }

    /** Width of sprite key, 0 for no sprite. */
    public int getWidth(int key) {
        AbstractSprite s = getSprite(key);
        if (s == null) {
            return 0;
        }
        return s.getWidth();
    }

    /** Height of sprite key (a text block's line height), 0 for no sprite. */
    public int getHeight(int key) {
        AbstractSprite s = getSprite(key);
        if (s == null) {
            return 0;
        }
        return s.getHeight();
    }

    /**
     * After a batch of loads: each frame sprite without an image gets its image (props[4]), each
     * text block its glyph images, and each animation not yet resolved resolves its frame
     * sprites (AnimatedSprite.load, which only runs once per animation since it renumbers the
     * commands).
     */
    public void prepare() {
        AbstractSprite s;
        for (Enumeration e = sprites.elements(); e.hasMoreElements();) {
            s = (AbstractSprite) e.nextElement();
            if (s instanceof Sprite) {
                attach((Sprite) s);
            }
            else if (s instanceof TextBlock) {
                ((TextBlock) s).prepare();
            }
        }
        for (Enumeration e = sprites.elements(); e.hasMoreElements();) {
            s = (AbstractSprite) e.nextElement();
            if (s instanceof AnimatedSprite && (s.props[7] & 1) == 0) {
                ((AnimatedSprite) s).load();
            }
        }
    }

    /**
     * Drops sprites and images. With all set, everything goes except the boot resources (text
     * block 1, animation 300), the sprites keys names (null for none), and the sprites and images
     * those use; otherwise only the sprites keys names go. Each dropped sprite is released.
     */
    public void release(int[] keys, boolean all) {
        if (!all) {
            if (keys == null) {
                return;
            }
            for (int i = 0; i < keys.length; i++) {
                AbstractSprite s = (AbstractSprite) sprites.remove(new Integer(keys[i] & ID_MASK));
                if (s != null) {
                    s.release();
                }
            }
            return;
        }

        Hashtable keptSprites = new Hashtable();
        Hashtable keptImages = new Hashtable();
        for (int i = 0; i < BOOT_KEYS.length; i++) {
            keep(getSprite(BOOT_KEYS[i]), keptSprites, keptImages);
        }
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                keep(getSprite(keys[i]), keptSprites, keptImages);
            }
        }

        Hashtable oldSprites = sprites;
        sprites = new Hashtable();
        AbstractSprite s;
        for (Enumeration e = oldSprites.keys(); e.hasMoreElements();) {
            Integer key = (Integer) e.nextElement();
            s = (AbstractSprite) oldSprites.get(key);
            if (keptSprites.containsKey(s)) {
                sprites.put(key, s);
            }
            else {
                s.release();
            }
        }
        oldSprites.clear();

        Hashtable oldImages = images;
        images = new Hashtable();
        for (Enumeration e = oldImages.keys(); e.hasMoreElements();) {
            Integer id = (Integer) e.nextElement();
            if (keptImages.containsKey(id)) {
                images.put(id, oldImages.get(id));
            }
        }
        oldImages.clear();
        System.gc();
    }

    /**
     * Marks s and everything it draws with (frame sprites, entries, images) as kept.
     */
    private void keep(AbstractSprite s, Hashtable keptSprites, Hashtable keptImages) {
        if (s == null || s.props == null || keptSprites.containsKey(s)) {
            return;
        }
        keptSprites.put(s, s);
        if (s instanceof Sprite) {
            keptImages.put(new Integer(s.props[4] & ID_MASK), s);
        }
        else if (s instanceof AnimatedSprite) {
            AbstractSprite[] frames = ((AnimatedSprite) s).sprites;
            for (int i = 0; frames != null && i < frames.length; i++) {
                keep(frames[i], keptSprites, keptImages);
            }
        }
        else if (s instanceof ScoreRecord) {
            ScoreRecord r = (ScoreRecord) s;
            for (int i = 0; i < r.count; i++) {
                keep(getSprite(r.keys[i]), keptSprites, keptImages);
            }
        }
        else if (s instanceof TextBlock) {
            for (Enumeration e = ((TextBlock) s).glyphs.elements(); e.hasMoreElements();) {
                keptImages.put(new Integer(((Sprite) e.nextElement()).props[4] & ID_MASK), s);
            }
        }
    }

    /**
     * Gives a frame sprite without an image the image its props[4] names, if that is loaded.
     */
    private void attach(Sprite s) {
        if (s.source == null && s.props != null) {
            s.source = getTextureRef(s.props[4]);
        }
    }
}
