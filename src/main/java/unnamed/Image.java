package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An lcdui image, drawn through Graphics2.
 */
public class Image {

    final javax.microedition.lcdui.Image image;

    private Image(javax.microedition.lcdui.Image image) {
        this.image = image;
    }

    /**
     * Decodes a PNG from the stream (trailing bytes after the image are ignored). A missing
     * (null) or unreadable stream throws IllegalArgumentException.
     */
    public static Image create(InputStream in) {
        if (in == null) {
            throw new IllegalArgumentException("no image data");
        }
        try {
            return new Image(javax.microedition.lcdui.Image.createImage(in));
        } catch (IOException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    /** A mutable image (opaque white, as MIDP makes them) to draw into with getGraphics(). */
    public static Image createBlank(int w, int h) {
        return new Image(javax.microedition.lcdui.Image.createImage(w, h));
    }

    public Graphics2 getGraphics() {
        return new Graphics2(image.getGraphics());
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
