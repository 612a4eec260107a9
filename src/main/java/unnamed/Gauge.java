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
     * @param a value, clamped to 0..max
     * @param b max; 0 or less draws the frame only
     * @param c width in pixels, frame included
     * @param d height in pixels, frame included
     * @param g graphics to draw into; its colour is kept
     */
    public static void drawGauge(int x, int y, int a, int b, int c, int d, Graphics g) {
        if (c <= 0 || d <= 0) {
            return;
        }
        int colour = g.getColor();
        if (b > 0 && c > 2 && d > 2) {
            int value = Math.max(0, Math.min(a, b));
            // Worked: value 3 of 4 in a 42-pixel gauge fills 30 of the 40 inner pixels.
            int fill = (c - 2) * value / b;
            g.setColor(BAR_COLOUR);
            g.fillRect(x + 1, y + 1, fill, d - 2);
        }
        g.setColor(FRAME_COLOUR);
        g.drawRect(x, y, c - 1, d - 1);
        g.setColor(colour);
    }
}
