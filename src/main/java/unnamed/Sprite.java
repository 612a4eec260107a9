package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Sprite2 {

    public TextureRef source = null;

    /**
     * alignments uses Graphics anchor bits: 1 or 8 centre or right-align horizontally, 2 or 32
     * vertically. A width or height in frameData that is not positive is filled from source.
     */
    public void drawFrame(int x,int y,Graphics g,int alignments) {

        if (source == null || frameData == null) {
            return;
        }

        if (frameData[7] <= 0) {
            frameData[7] = source.getWidth();
        }

        if (frameData[8] <= 0) {
            frameData[8] = source.getHeight();
        }

        if ((alignments & 1) > 0) {
            x -= (frameData[7] >>1) - frameData[2];
        }
        else if ((alignments & 8) > 0) {
            x -= frameData[7] - frameData[2];
        }

        if ((alignments & 2) > 0) {
            y -= (frameData[8] >>1) - frameData[3];
        }
        else if ((alignments & 32) > 0) {
            y -= frameData[8] - frameData[3];
        }

        if ((frameData[0] & 1) == 0) {
            x -= frameData[2];
            y -= frameData[3];
        }

        int h = 0;
        int l = 0;

        if ((frameData[9] != 0) && (frameData[9] > 0)) {
            // frameData[9] is a 16.16 fraction of the height cut off the top; for example, 32768
            // with height 40 trims 20 rows.
            l = (frameData[9] * frameData[8]) >> 16;
            h = -l;
        }

        Image i = null;

        if (source == null) {
            i = MusicPlayer.playTrack(frameData[4]).image;
        }
        else {
            i = source.image;
        }

        if (i == null) {
            return;
        }

        // The current clip is saved and then restored, because clipRect only narrows it.
        int maxX = g.getClipX();
        int maxY = g.getClipY();
        int clipStartX = g.getClipWidth();
        int clipStartY = g.getClipHeight();

        g.clipRect(x, y + l, frameData[7], frameData[8] + h);
        g.drawImage(i, x - frameData[5], y - frameData[6], Graphics.TOP | Graphics.LEFT);
        g.setClip(maxX, maxY, clipStartX, clipStartY);

    }

    public int getWidth() {
        return frameData[7];
    }

    public int getHeight() {
        return frameData[8];
    }

    public void reset() {
        source = null;
        super.reset();
    }

}
