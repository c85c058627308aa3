package game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import unnamed.Image;
import unnamed.ResourceLoader;

public final class SpriteLoader {

    /**
     * Assembles a sprite image from a base image file and patch data.
     *
     * Format: [LEN: BYTE] [BASE FILE NAME: BYTE[LEN]] [PATCH DATA: *]
     */
    public static Image loadSprite(String path) {
        try {
            InputStream in = ResourceLoader.load(path);

            // Read the base file name and the patch data.
            int len = in.read();
            // At end of stream read() gives -1, the allocation throws, and the method returns
            // null.
            byte[] mask = new byte[len];
            in.read(mask);
            byte[] data = new byte[in.available()];
            in.read(data);
            in.close();

            // Load the base image file from the same folder.
            String file = new String(mask);
            // 47 is '/', so the base file is looked up next to path. Without a slash the prefix is
            // empty.
            path = new StringBuffer().append(path.substring(0, path.lastIndexOf(47)+1))
                    .append(file).toString();
            in = ResourceLoader.load(path);
            mask = new byte[in.available()];
            in.read(mask);
            in.close();

            // Patch the base data from offset 37.
            for (int i = 0; i < data.length; i++) {
                // Patch bytes replace base bytes from offset 37 onward. A base shorter than 37 +
                // data.length throws, and the method returns null.
                mask[i + 37] = data[i];
            }

            return Image.create(new ByteArrayInputStream(mask));
        } catch (Throwable t) {
        }
        // Every failure, including a missing resource, yields null rather than an exception.
        return null;
    }
}
