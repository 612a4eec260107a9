package unnamed;

/**
 * A sprite that draws text (TextBlock): line and layout measures read by the menus and the stage.
 */
public abstract class Font extends AbstractSprite {

    /** Width of s drawn as one line. */
    public abstract int getLineWidth(String s);

    /** Height of one line. */
    public abstract int getLineHeight();

    /** Number of lines s takes when wrapped to width. */
    public abstract int countLines(String s, int width);

    /** Width of the widest line of s wrapped to width. */
    public abstract int layoutWidth(String s, int width);

    /** Height of s wrapped to width. */
    public abstract int layoutHeight(String s, int width);

    /**
     * A font's height is its line height.
     */
    public int getHeight() {
        return getLineHeight();
    }
}
