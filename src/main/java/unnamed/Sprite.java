package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends AbstractSprite {

    public TextureRef source = null;

    /**
     * alignments uses Graphics anchor bits: 1 or 8 centre or right-align horizontally, 2 or 32
     * vertically. A width or height in props that is not positive is filled from source.
     */
    public void paint(int x,int y,Graphics g,int alignments) {

        if (source == null || props == null) {
            return;
        }

        if (props[7] <= 0) {
            props[7] = source.getWidth();
        }

        if (props[8] <= 0) {
            props[8] = source.getHeight();
        }

        if ((alignments & 1) > 0) {
            x -= (props[7] >>1) - props[2];
        }
        else if ((alignments & 8) > 0) {
            x -= props[7] - props[2];
        }

        if ((alignments & 2) > 0) {
            y -= (props[8] >>1) - props[3];
        }
        else if ((alignments & 32) > 0) {
            y -= props[8] - props[3];
        }

        if ((props[0] & 1) == 0) {
            x -= props[2];
            y -= props[3];
        }

        int h = 0;
        int l = 0;

        if (props[9] > 0) {
            // props[9] is a 16.16 fraction of the height cut off the top; for example, 32768
            // with height 40 trims 20 rows.
            l = (props[9] * props[8]) >> 16;
            h = -l;
        }

        Image i = null;

        if (source == null) {
            i = GameScreen.renderer.getTextureRef(props[4]).image;
        }
        else {
            i = source.image;
        }

        if (i == null) {
            return;
        }

        // The current clip is saved and then restored, because clipRect only narrows it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.clipRect(x, y + l, props[7], props[8] + h);
        g.drawImage(i, x - props[5], y - props[6], Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);

    }

    public int getWidth() {
        return props[7];
    }

    public int getHeight() {
        return props[8];
    }

    public void reset() {
        source = null;
        super.reset();
    }

}
