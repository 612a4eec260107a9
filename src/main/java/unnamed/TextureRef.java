package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image added to the renderer under an id; frame sprites and glyphs draw parts of it.
 */
public class TextureRef {

    public Image image;

    public TextureRef(Image image) {
        this.image = image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
