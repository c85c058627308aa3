package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import unnamed.Graphics2;
import unnamed.Image;
import unnamed.ResourceLoader;

/**
 * Font loaded from one binary resource read in a fixed order: code range, character map, two
 * metric bytes, glyph rectangles, x offsets, y offsets, advances, then the atlas image. Glyph
 * arrays are indexed by a character's position in charMap.
 */
public final class BitmapFont {

    private final int firstChar;
    private final int lastChar;
    /**
     * The code string in the data file.
     */
    private final String charMap;
    /**
     * Read from the header; used to compute the line height.
     */
    private int originX;
    /**
     * Read from the header; used to compute the line height.
     */
    private int originY;
    /**
     * The line height used for vertical alignment.
     */
    private int lineHeight;
    /* Glyph information */
    /**
     * The number of characters. i.e. glyph counter.
     */
    private final int glyphCount;
    private final int[] glyphPacked;
    /**
     * The character array indicating the X adjustment.
     */
    private final byte[] glyphDx;
    /**
     * The character array indicating the Y adjustment.
     */
    private final byte[] glyphDy;
    /**
     * The character array indicating the writing width of each glyph.
     */
    private byte[] glyphAdvance;
    /**
     * The image data of the fonts.
     */
    private Image atlas;
    /**
     * Maps character codes starting at firstChar to their index in charMap.
     */
    private final int[] charIndex;
    /**
     * Shared buffer for reading the atlas image data.
     */
    private static byte[] sharedBuffer;

    /**
     * Creates a new bitmap font with the specified resource name.
     */
    public BitmapFont(String resourcePath)
            throws IOException {
        DataInputStream stream = new DataInputStream(ResourceLoader.load(resourcePath));

        /* Header information */
        firstChar = stream.readUnsignedShort();
        lastChar = stream.readUnsignedShort();

        /* Characters map */
        charMap = stream.readUTF();

        // The table covers codes firstChar up to lastChar - 1, capped at 128 entries. Other codes
        // fall back to a search in glyphIndex. A lastChar below firstChar gives a negative size,
        // and the allocation throws.
        int indexCount = lastChar - firstChar;
        if (indexCount > 128) {
            indexCount = 128;
        }

        /* Reading characters index */
        charIndex = new int[indexCount];
        int c = firstChar;
        for (int i = 0; i < indexCount; i++, c++) {
            charIndex[i] = charMap.indexOf((char) c);
        }

        /* General typography information */
        originX = stream.readByte();
        originY = stream.readByte();
        // Both bytes are signed. For example, originX -3 and originY 12 give a line height of 15.
        lineHeight = originY - originX;

        /* Reading glyph information */
        glyphCount = stream.readUnsignedShort();
        glyphPacked = new int[glyphCount];
        for (int i = 0; i < glyphCount; i++) {
            glyphPacked[i] = stream.readInt();
        }

        /* Glyph drawing offset */
        glyphDx = new byte[glyphCount];
        stream.readFully(glyphDx);
        glyphDy = new byte[glyphCount];
        stream.readFully(glyphDy);

        /* Glyph advance value */
        glyphAdvance = new byte[glyphCount];
        stream.readFully(glyphAdvance);

        /* Atlas image */
        if (stream.readByte() != 0) {
            throw new IllegalArgumentException();
        }

        int size = stream.readUnsignedShort();
        // The buffer is static and reused by every font, and is at least 2500 bytes. The image is
        // decoded from the whole array, so bytes past size remain from earlier loads.
        if (sharedBuffer == null || sharedBuffer.length < size) {
            sharedBuffer = new byte[size > 2500 ? size : 2500];
        }
        stream.readFully(sharedBuffer, 0, size);
        atlas = Image.create(new ByteArrayInputStream(sharedBuffer));

        /* Closing */
        stream.close();
    }

    /**
     * Returns the glyph slot for c, or -1 when c is not in charMap.
     */
    private int glyphIndex(char c) {
        int index = c - firstChar;
        if (index >= 0 && index < charIndex.length) {
            return charIndex[index];
        }
        return charMap.lastIndexOf(c);
    }

    /**
     * Flags: 1 centers on x, 8 right-aligns on x, 2 moves down by half the line height minus 2,
     * and 0x10 moves down a full line height. Characters with no glyph are skipped and take no
     * width.
     */
    public final void drawText(Graphics2 g, String text, int x, int y, int flags) {
        int width = 0;
        int length = text.length();
        char[] chars = text.toCharArray();
        int glyph;
        // This first pass only measures, so alignment can shift x before any glyph is drawn.
        for (int i = 0; i < length; i++) {
            if ((glyph = glyphIndex(chars[i])) == -1) {
                continue;
            }
            width += glyphAdvance[glyph];
        }

        if ((flags & 1) != 0) {
            x -= width >> 1;
        }

        if ((flags & 8) != 0) {
            x -= width;
        }

        if ((flags & 2) != 0) {
            y += (lineHeight >> 1) - 2;
        }

        if ((flags & 0x10) != 0) {
            y += lineHeight;
        }

        int drawX = x;
        for (int i = 0; i < length; i++) {
            if ((glyph = glyphIndex(chars[i])) == -1) {
                continue;
            }
            // Packing: bits 0-8 are atlas X, 9-17 Y, 18-24 width and 25-31 height. For example, X
            // 10, Y 3, W 8, H 12 is 10 | 3<<9 | 8<<18 | 12<<25.
            int packed = glyphPacked[glyph];
            g.drawRegion(this.atlas,
                    packed & 0x1FF, // X
                    (packed >> 9) & 0x1FF, // Y
                    (packed >> 18) & 0x7F, // W
                    (packed >> 25) & 0x7F, // H
                    0,
                    drawX + this.glyphDx[glyph],
                    y + this.glyphDy[glyph],
                    20);
            // Advances are signed bytes, so a negative value steps the pen back.
            drawX += this.glyphAdvance[glyph];
        }
    }
}
