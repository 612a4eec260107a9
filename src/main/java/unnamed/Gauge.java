package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the bar of a type-6 menu node (UiNode props 10-13, read from the menu file): a frame of
 * the node's width and height with the part value / max filled.
 */
public final class Gauge {

    /** Colour of the frame. */
    private static final int FRAME_COLOUR = 0xFFFFFF;
    /** Colour of the filled part. */
    private static final int BAR_COLOUR = 0xFFFF00;

    /**
     * @param x left of the gauge
     * @param y top of the gauge
     * @param value the part filled, clamped to 0..max
     * @param max the full value; 0 or less draws the frame only
     * @param width in pixels, frame included
     * @param height in pixels, frame included
     * @param g graphics to draw into; its colour is kept
     */
    public static void drawGauge(int x, int y, int value, int max, int width, int height, Graphics g) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int colour = g.getColor();
        if (max > 0 && width > 2 && height > 2) {
            int clamped = Math.max(0, Math.min(value, max));
            // Worked: value 3 of 4 in a 42-pixel gauge fills 30 of the 40 inner pixels.
            int fill = (width - 2) * clamped / max;
            g.setColor(BAR_COLOUR);
            g.fillRect(x + 1, y + 1, fill, height - 2);
        }
        g.setColor(FRAME_COLOUR);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(colour);
    }
}
