package app.palette;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * PaletteImage class.
 * Provides methods to modify an image based-on its palette. 
 */
public final class PaletteImage {
    /**
     * Image.
     */
    private Image image;
    
    /**
     * Byte-array version of the image.
     */
    private byte[] data;
    
    /**
     * Patched data array. Contains the newly inserted tRNS chunk,
     * if one did not exist before. 
     */
    private byte[] patchedData;
    
    /** 
     * pixelOffset offset of the palette entries in the data array.
     * paletteCrcOffset offset of the CRC32 checksum value of the palette chunk.
     * alphaOffset offset of the alpha values of the transparency chunk.
     * alphaCrcOffset offset of the CRC32 checksum value of the palette's alpha chunk.
     */
    private int pixelOffset, alphaOffset, paletteCrcOffset, alphaCrcOffset;
    
    /**
     * Specifies whether we have a alpha chunk or not.
     */
    private boolean hasAlphaChunk;
    
    /**
     * Number of entries in the palette.
     */
    private int paletteSize;
    
    /**
     * Set to true, if the image has to be rebuilt, i.e. it changed
     * with respect to the image in the byte-array, or was never built.
     */
    private boolean imageDirty = true;
    
    /**
     * Set to true, if the alpha palette has changed with respect
     * to the version in the byte-array.
     */
    private boolean alphaDirty;
    
    /**
     * Set to true, if the palette above has changed with respect
     * to the version in the byte-array.
     */
    private boolean paletteDirty;
    
    /**
     * Constructs a PaletteImage from a byte-array holding PNG
     * image data with a PLTE chunk.
     * @param data Data as byte-array.
     * @throws NullPointerException if data is null
     */
    public PaletteImage(byte[] data) {
       super();
       if (data == null) {
           throw new NullPointerException();
       }
       this.data = data;
       alphaDirty = false;
       // Precondition: data must contain a PLTE chunk, because the scan in parseChunks stops only
       // when it finds one.
       parseChunks();
    }

    /**
     * Constructs a PaletteImage from a resource name.
     * @param resourceName Name of the resource the image is contained in.
     * @throws NullPointerException if resourceName is null
     * @throws IllegalArgumentException if the resource does not exist
     * @throws IOException if the resource could not be read
     */
    public PaletteImage(String resourceName) throws IOException {
       super();
       if (resourceName == null) {
           throw new NullPointerException();
       }
       InputStream in = null;
       ByteArrayOutputStream baos = null;
       
       try {
           in = resourceName.getClass().getResourceAsStream(resourceName);
           
           if (in == null) {
               throw new IllegalArgumentException();
           }
           
           baos = new ByteArrayOutputStream();
           int b;
           while ((b = in.read()) != -1) {
               baos.write(b);
           }
       } catch (IOException ioe) {
           // Rethrown unchanged; the finally block still closes both streams first.
           throw ioe;
       } finally {
           if (baos != null) {
               try {
                   baos.close();
               } catch (IOException e) {
                   // Ignore
               }
           }
           if (in != null) {
               try {
                   in.close();
               } catch (IOException e) {
                   // Ignore
               }
           }
       }
       
       // baos cannot be null here, because every path that leaves it null has already thrown.
       data = baos.toByteArray();
       alphaDirty = false;
       parseChunks();
    }
    
    /**
     * Returns the image.
     * Rebuilds the image first if the palette or alpha values
     * have changed since the last rebuild.
     * @return Image.
     * @see #invalidateImage()
     * @see #buildImage()
     */
    public Image getImage() {
        // Create image (if necessary) and return it
        if (imageDirty) {
            // CRCs must be recomputed before decoding, because the palette bytes were edited in
            // place and the stored CRCs no longer match them.
            rebuildImage();
        }
        return image;
    }
    
    /**
     * Discards the cached image reference.
     * @see #getImage()
     * @see #buildImage()
     */
    public void invalidateImage() {
        // The next getImage decodes the data again.
        image = null;
        imageDirty = true;
    }
    
    /**
     * Builds and returns the image from the current data, with the
     * inserted tRNS chunk if there is one. Unconditionally rebuilds the image.
     * @return Image.
     */
    public Image buildImage() {
        // Create image and return it
        rebuildImage();
        return image;
    }
    
    /**
     * Returns the patched image data, i.e. the data with the newly
     * inserted tRNS chunk, or null if no tRNS chunk was inserted.
     * @return Byte-array representing the patched image data.
     */
    public byte[] getData() {
        // This stays null until setAlpha inserts a tRNS chunk. Its alpha CRC is only correct after
        // a rebuild.
        return patchedData;
    }
    
    /**
     * Sets the RGB palette at once.
     * The palette must have the same number of elements as the old one.
     * The values are given in ARGB format, the alpha components are
     * ignored; to modify transparency, use setAlpha.
     * @param palette New palette.
     * @throws NullPointerException if palette is null
     * @throws IllegalArgumentException if the new palette does not have 
     * the same size as the old one
     * @see #getPaletteEntry(int)
     * @see #setPaletteEntry(int, int)
     * @see #setAlpha(int, int)
     */
    public void setPalette(int[] palette) {
        if (palette == null) {
            throw new NullPointerException();
        }
        
        if (palette.length != paletteSize) {
            throw new IllegalArgumentException();
        }
        
        // Each palette entry occupies 3 bytes (R, G, B), so j advances by 3 per entry.
        for (int i = 0, j = pixelOffset; i < palette.length; i++, j += 3) {
            data[j]      = (byte) ((palette[i] >> 16) & 0xff);
            data[j + 1] = (byte) ((palette[i] >> 8)  & 0xff);
            data[j + 2] = (byte) (palette[i]         & 0xff);
        }  
        // Both flags must be set so the next getImage fixes the PLTE CRC and decodes again.
        paletteDirty = true;
        imageDirty = true;
    }
    
    /**
     * Returns the number of palette entries.
     * @return Number of palette entries.
     */
    public int getPaletteSize() {
        return paletteSize;
    }
    
    /**
     * Sets an entry of the RGB palette. 
     * @param i Index to set the palette entry at.
     * @param color New palette value. RGB only, i.e. alpha components are
     * ignored! To change transparency, use setAlpha.
     * @throws IllegalArgumentException if i is negative or not less than
     * the image's palette size
     * @see #setAlpha(int, int)
     * @see #getPaletteEntry(int)
     */
    public void setPaletteEntry(int i, int color) {
        // Set single entry of palette
        if (i < 0 || i >= paletteSize) {
            throw new IllegalArgumentException();
        }
        
        // RGB
        i *= 3;
        // i has already been scaled by 3 to a byte offset within the palette.
        data[pixelOffset + i]        = (byte) ((color >> 16) & 0xff);  // Red
        data[pixelOffset + i + 1]    = (byte) ((color >> 8)  & 0xff);  // Green
        data[pixelOffset + i + 2]    = (byte) (color         & 0xff);  // Blue
        paletteDirty = true;
        imageDirty = true;
    }
    
    /**
     * Replaces the first occurrence of oldColor in the palette with
     * the new color newColor. If oldColor does not occur in the palette,
     * nothing is changed.
     * @param oldColor Old color in ARGB format. The alpha component
     * is ignored, so only the RGB values of the color are compared. 
     * @param newColor New color in ARGB format. The alpha component
     * is ignored.
     * @see #setAlpha(int, int)
     * @see #getPaletteEntry(int)
     */
    public void replaceColor(int oldColor, int newColor) {
        // Replaces the first occurrence of oldColor with newColor.
        int n;
        byte iRed, iGreen, iBlue;
        // Both sides are compared as signed bytes, so components above 0x7f still match the stored
        // data.
        iRed = (byte) ((oldColor >> 16) & 0xff);
        iGreen = (byte) ((oldColor >> 8) & 0xff);
        iBlue = (byte) (oldColor & 0xff);

        // Walk the palette and search for index
        n = pixelOffset;
        for (int i = 0; i < paletteSize; i++, n += 3) {

            // Check RGB
            if ((iRed == data[n]) && (iGreen == data[n + 1])
                    && (iBlue == data[n + 2])) {
                data[n] = (byte) ((newColor >> 16) & 0xff); // new red value
                data[n + 1] = (byte) ((newColor >> 8) & 0xff); // new green
                data[n + 2] = (byte) (newColor & 0xff); // new blue
                // Stops at the first match; findPaletteIndex instead keeps the last match.
                break;
            }
        }
        // The flags are set even when no entry matched, so the next getImage rebuilds anyway.
        paletteDirty = true;
        imageDirty = true;
    }
    
    /**
     * Returns a single entry of the RGB palette. Note that only the RGB
     * values are returned, i.e. alpha is ignored.
     * @param i Index to get the palette entry for.
     * @return Palette value in the format 0x00RRGGBB.
     * @throws IllegalArgumentException if i is negative or not less than
     * the image's palette size
     * @see #setPaletteEntry(int, int)
     * @see #setPalette(int[])
     */
    public int getPaletteEntry(int i) {
        // Get single entry of palette
        int color;

        if (i < 0 || i >= paletteSize) {
            throw new IllegalArgumentException();
        }

        // RGB
        i *= 3; // 3 bytes per entry
        color = ((data[pixelOffset + i + 0] & 0xff) << 16) // Red
                | ((data[pixelOffset + i + 1] & 0xff) << 8) // Green
                | (data[pixelOffset + i + 2] & 0xff); // Blue

        return color;
    }
    
    /**
     * Finds an RGB palette value in the palette. 
     * @param color Color to look for. ARGB format, alpha is ignored.
     * @return Returns the index of the last occurrence of the specified 
     * RGB value in the palette or -1 if no such value was found. 
     * @see #setAlpha(int, int)
     */
    private int findPaletteIndex(int color) {
        // Walk the palette and search for index
        int idx = -1;      // -1 indicates that entry was not found
        int n;
        byte iRed, iGreen, iBlue;

        // RGB
        iRed = (byte) ((color >> 16) & 0xff);
        iGreen = (byte) ((color >> 8) & 0xff);
        iBlue = (byte) (color & 0xff);

        n = pixelOffset;
        for (int i = 0; i < paletteSize; i++, n += 3) {

            // Check RGB
            if ((iRed == data[n]) && (iGreen == data[n + 1])
                    && (iBlue == data[n + 2])) {
                // There is no break, so later matches overwrite idx and the last occurrence wins.
                // The expression equals i.
                idx = (n - pixelOffset) / 3;
            }
        }

        return idx;
    }
    
    /**
     * Sets transparency of palette entry. 
     * If the image has no alpha chunk, yet, a new one is inserted.
     * The alpha values of a newly inserted alpha chunk are initialized
     * to fully opaque (i.e. 0xff).
     * @param color Color value in ARGB format.
     * @param alpha Value whose bits 16 to 23 are stored as the alpha
     * value for the specified color.
     */
    public void setAlpha(int color, int alpha) {
        // When called, a single entry of a particular color is affected.
        int idx = findPaletteIndex(color);

        // A colour not in the palette, or past the entries an existing tRNS chunk holds, keeps
        // its alpha.
        if (idx < 0 || alphaOffset + idx >= alphaCrcOffset) {
            return;
        }
        if (!hasAlphaChunk) {
            // No tRNS chunk yet: build the patched data with one inserted. From now on the patched
            // data is the image's data, so later palette and alpha edits land in it and keep each
            // other. parseChunks set alphaOffset to where tRNS data lands right after the PLTE
            // CRC, so the same offset addresses the inserted chunk.
            insertAlphaChunk();
            data = patchedData;
            hasAlphaChunk = true;
        }
        // The alpha byte is taken from bits 16 to 23, the red position of an ARGB int. For
        // example, alpha 0x00800000 stores 0x80.
        data[alphaOffset + idx] = (byte) ((alpha >> 16) & 0xff);
        alphaDirty = true;
        imageDirty = true;
    }
    
    /**
     * Inserts an alpha chunk directly after the PLTE chunk of the image
     * and stores the result in the patched data array.
     * When used by setAlpha, this function is only called, if there is
     * no alpha chunk in the image, yet.
     */
    private void insertAlphaChunk() {
        int length;
        int offset;

        length = getPaletteSize();
        // A chunk is 4 length bytes, 4 type bytes, one alpha byte per palette entry and 4 CRC
        // bytes. A 16-entry palette gives 28 bytes.
        byte [] transparencyChunk = new byte[8 + length + 4];

        // Length
        transparencyChunk[0] = (byte) ((length >> 24) & 0xff);
        // The length field counts data bytes only and is stored big-endian.
        transparencyChunk[1] = (byte) ((length >> 16) & 0xff);
        transparencyChunk[2] = (byte) ((length >> 8) & 0xff);
        transparencyChunk[3] = (byte) (length & 0xff);

        // Type
        transparencyChunk[4] = (byte) 0x74; // t
        transparencyChunk[5] = (byte) 0x52; // R
        transparencyChunk[6] = (byte) 0x4e; // N
        transparencyChunk[7] = (byte) 0x53; // S

        for (int i = 0; i < length; i++) {
            // 0xff means fully opaque, so entries never given an alpha keep their look.
            transparencyChunk[8 + i] = (byte) 0xff; // fully opaque
        }
        // The CRC bytes are zero-filled here; updateAlphaCrc writes the real value during
        // rebuildImage.
        offset = 0;

        // CRC placeholder, computed when the image is rebuilt
        transparencyChunk[8 + length] = (byte) ((offset >> 24) & 0xff); // 0
        transparencyChunk[8 + length + 1] = (byte) ((offset >> 16) & 0xff); // 0
        transparencyChunk[8 + length + 2] = (byte) ((offset >> 8) & 0xff); // 0
        transparencyChunk[8 + length + 3] = (byte) (offset & 0xff); // 0

        patchedData = new byte[data.length + transparencyChunk.length];

        for (int i = 0; i < data.length + transparencyChunk.length; i++) {
            // Copies everything up to and including the 4-byte PLTE CRC unchanged.
            if (i < paletteCrcOffset + 4) {
                patchedData[i] = data[i];

            } else if (i < paletteCrcOffset + 4
                    + transparencyChunk.length) {
                // The new chunk occupies the gap directly after PLTE, which keeps tRNS after PLTE
                // as PNG requires.
                patchedData[i] = transparencyChunk[i - paletteCrcOffset - 4];

            } else {
                // The remaining chunks move back by the inserted length.
                patchedData[i] = data[i - transparencyChunk.length];
            }
        }
    }
    
    /**
     * Rebuilds the image after palette changes.
     */
    private void rebuildImage() {
        if (paletteDirty) {
            // The palette CRC is updated in data only.
            updatePaletteCrc(data);
        }
        if (alphaDirty) {
            // Alpha edits are written to data, which holds the tRNS chunk setAlpha inserted, if
            // it inserted one.
            updateAlphaCrc(data);
        }
        image = Image.createImage(data, 0, data.length);
        imageDirty = false;
        // Requests collection of the replaced image and any buffers it held.
        System.gc();
    }
    
    /**
     * Parses the chunks of the byte-array.
     * Looks up the PLTE chunk and checks whether a tRNS chunk follows it.
     */
    private void parseChunks() {
        // Chunks have the following structure
            // length type data crc
        // Length is 4 bytes, type 4 bytes and CRC is 4 bytes
            // So attribute offset contains the offset to length
        int offset = 8;
        int length = 0;

        // Seek for PLTE chunk
        while (!((data[offset + 4] == (byte) 0x50)
                && (data[offset + 5] == (byte) 0x4c)
                && (data[offset + 6] == (byte) 0x54) && (data[offset + 7] == (byte) 0x45))) {
            // A chunk's total size is 4 length bytes + 4 type bytes + data + 4 CRC bytes. The scan
            // starts at 8 to skip the PNG signature.
            length = 8 + readInt(offset) + 4; // data and CRC
            offset += length; // set offset to next chunk (length)
        }
        // offset now points at the PLTE length field. For example, a PLTE directly after IHDR
        // starts at 33.
        length = readInt(offset); // get length of PLTE chunk

        // 3 bytes per palette entry
        paletteSize = length / 3;
        // Offset to first palette entry
        pixelOffset = offset + 8;
        // The CRC follows the data directly. With offset 33 and 16 entries: pixelOffset 41, length
        // 48, paletteCrcOffset 89.
        paletteCrcOffset = pixelOffset + length;
        // This skips the 4-byte PLTE CRC plus the next chunk's length and type fields. In the
        // example it gives 101.
        alphaOffset = paletteCrcOffset + 8 + 4;
        // tRNS holds at most one byte per entry, so its CRC sits paletteSize bytes later. In the
        // example that is 117.
        alphaCrcOffset = alphaOffset + paletteSize;

        // Check whether the next chunk is tRNS
        if ((data[paletteCrcOffset + 8] == (byte) 0x74) // t
                && (data[paletteCrcOffset + 8 + 1] == (byte) 0x52) // R
                && (data[paletteCrcOffset + 8 + 2] == (byte) 0x4e) // N
                && (data[paletteCrcOffset + 8 + 3] == (byte) 0x53)) { // S
            // The type of the chunk after PLTE is at paletteCrcOffset + 8, after the 4 CRC bytes
            // and the 4 length bytes. An existing chunk may hold fewer entries than the palette.
            hasAlphaChunk = true;
            alphaCrcOffset = alphaOffset + readInt(paletteCrcOffset + 4);
        } else {
            hasAlphaChunk = false;
        }
    }
    
    /**
     * Converts four bytes from the given offset into an Int
     * (big-endian)
     * @param offset Offset of the first byte in the data array
     * @return int corresponding to value of header field
     */
    private int readInt (int offset) {
    int result = 0;
    // Each byte is masked so sign extension does not set the high bits.
    result = data[offset] & 0xff;
    result = (result << 8) | (data[offset + 1] & 0xff);
    result = (result << 8) | (data[offset + 2] & 0xff);
    result = (result << 8) | (data[offset + 3] & 0xff);

    return result;
}
    
    /**
     * Calculates and inserts the new CRC of the palette.
     * Must be called when the palette has changed. 
     * @param data Raw data to update CRC value in.
     */
    private void updatePaletteCrc(byte[] data) {
        // PLTE length is the length of the palette, 3 bytes
            // per color.
        int crc32 = Crc32Util.crc32(data, pixelOffset - 4, paletteSize * 3 + 4);

        // Overwrite CRC32
        data[paletteCrcOffset]      = (byte) ((crc32 >> 24) & 0xff);
        // The CRC covers the type and data but not the length, so it starts at pixelOffset - 4 and
        // spans 3 bytes per entry plus 4. It is stored big-endian after the data.
        data[paletteCrcOffset + 1]  = (byte) ((crc32 >> 16) & 0xff);
        data[paletteCrcOffset + 2]  = (byte) ((crc32 >> 8) & 0xff);
        data[paletteCrcOffset + 3]  = (byte) (crc32 & 0xff);
    }
    
    /**
     * Calculates and inserts the new CRC of the alpha chunk.
     * Must be called when alpha of the palette has changed. 
     * @param data Raw data to update CRC value in.
     */
    private void updateAlphaCrc(byte[] data) {
        // Length is the length of the alpha chunk, 1 byte per
            // entry it holds.
        int crc32 = Crc32Util.crc32(data, alphaOffset - 4, alphaCrcOffset - alphaOffset + 4);

        // Overwrite CRC32
        data[alphaCrcOffset]      = (byte) ((crc32 >> 24) & 0xff);
        // Same rule for tRNS: the range starts at alphaOffset - 4 (the type) and spans its entries
        // + 4 bytes.
        data[alphaCrcOffset + 1]  = (byte) ((crc32 >> 16) & 0xff);
        data[alphaCrcOffset + 2]  = (byte) ((crc32 >> 8) & 0xff);
        data[alphaCrcOffset + 3]  = (byte) (crc32 & 0xff);
    }
}
