/*
 * Loads multi-part sprites from a chunked binary file plus one or more PNG images, and draws each
 * frame by copying its parts out of those images with per-part offsets, a per-frame pivot and
 * optional mirroring. load parses the chunk offsets and builds a per-frame part index, and only
 * then does loadFrames fill the frames table with one image per column and per palette row,
 * optionally recoloring each one by patching the PNG palette and its CRC. Font images and plain
 * images skip the part data and are drawn whole from frames[0][0]. The static rotation field,
 * together with Controls.controlMode, selects one of two coordinate mappings; draw and the static
 * helpers take unrotated coordinates and map them before calling the Painter.
 */
package unnamed;

final class Sprite
{
    /**
     * Images indexed [row][column]: the row is the palette variant chosen by draw's palette
     * argument, and the column is the image index encoded in the low bits of each part's packed
     * size.
     */
    public        Image2[][] frames = null;

    /**
     * Raw bytes of the .spr file, or of the .rff file for fonts; when null, or when fontState is
     * set, draw and the size getters treat the sprite as a single whole image.
     */
    private byte[]  data = null;
    /**
     * For each frame, the index of its first part in the source, size and offset chunks; aliased
     * frames share the index of their target frame.
     */
    private short[] frameIndex = null;
    /**
     * Data offset of each chunk in data, in chunkTags order, or -1 when the tag is absent; the
     * code tests "> 0" to mean present.
     */
    private int[]   chunkOffsets = null;
    /**
     * Bytes per entry for each chunk: 2 when an entry holds two bytes, 4 when it holds two
     * little-endian 16-bit values.
     */
    private byte[]  chunkStride = null;
    /**
     * Two-character tags searched by findChunk; a tag whose second character is 'b' may instead be
     * stored with 's' in its place, which gives wide entries.
     */
    private static final char[][] chunkTags = {{'H', 'D'}, {'F', 'R'}, {'F', 'M'}, {'F', 'b'}, {'S', 'b'}, {'D', 'b'}, {'O', 'b'}, {'f', 'H'}, {'f', 'A'}, {'f', 'U'}};
    /**
     * Widths computed once at load when the fH chunk exists, so getFrameWidth can skip walking the
     * parts.
     */
    private short[] frameWidthCache = null;
    /**
     * Number of images per palette row; for a .spr sprite, also the number of numbered PNG files
     * loaded.
     */
    private int cols = 0;
    private int frameCount = 0;
    /**
     * Number of palette variants; 1 unless a palette source was passed to load.
     */
    private int rows = 0;
    /**
     * Font state read from the .rff data; when non-null, the sprite is a font sprite drawn as one
     * image.
     */
    private Object fontState = null;

    /**
     * Set by loadPixels to the height shifted left 12 bits, ORed with the width, so the width must
     * fit in 12 bits.
     */
    public static int lastPackedSize;
    /**
     * Indices into chunkTags, chunkOffsets and chunkStride.
     */
    private static final int CHUNK_HEADER = 0; //HD chunk
    private static final int CHUNK_FRAMES = 1; //FR chunk
    private static final int CHUNK_ALIASES = 2; //FM chunk
    private static final int CHUNK_PIVOTS = 3; //Fb chunk
    private static final int CHUNK_SOURCES = 4; //Sb chunk
    private static final int CHUNK_SIZES = 5; //Db chunk
    private static final int CHUNK_OFFSETS = 6; //Ob chunk
    private static final int CHUNK_CACHE_WIDTHS = 7; //fH chunk

    public Sprite()
    {
    }

    /**
     * Returns the horizontal extent of a frame's parts, from the leftmost offset to the largest
     * offset plus width. Returns -1 when the frame is out of range or the sprite has no columns.
     * Whole-image sprites report the width of frames[0][0] whatever the frame.
     */
    public final int getFrameWidth(final int frame)
    {
        int width = -1;
        if (frame >= 0 && frame <= this.frameCount && this.cols > 0)
            if (this.data == null || this.fontState != null)
                width = this.frames[0][0].getWidth();
            else if (this.frameWidthCache != null)
                width = this.frameWidthCache[frame];
            else
            {
                // The low five bits of the frame info byte hold the part count, so a frame has at
                // most 31 parts.
                final int partCount = this.data[this.chunkOffsets[CHUNK_FRAMES] + frame] & 0x1F;
                // Size and offset entries are laid out one per part, so the frame's first part
                // index times the entry stride gives its first entry.
                int sizePos = this.chunkOffsets[CHUNK_SIZES] + this.frameIndex[frame] * this.chunkStride[CHUNK_SIZES];
                int offsetPos = this.chunkOffsets[CHUNK_OFFSETS] + this.frameIndex[frame] * this.chunkStride[CHUNK_OFFSETS];
                int offset = 0;
                int min = 0;
                int max = 0;
                
                for (int part = 0; part < partCount; ++part)
                {
                    int size;
                    if (this.chunkStride[CHUNK_SIZES] == 4)
                    {
                        // The stored value carries the image-index bit in its lowest bit, so
                        // shifting right by one gives the pixel width.
                        size = ((this.data[sizePos] & 255) | ((this.data[sizePos + 1] & 255) << 8)) >> 1;
                        // Without an offsets chunk every part sits at offset 0. In wide entries
                        // the high byte is not masked, so the offset is a signed 16-bit value;
                        // narrow entries give a signed byte.
                        if (this.chunkOffsets[CHUNK_OFFSETS] > 0)
                            offset = (this.data[offsetPos] & 255) | (this.data[offsetPos + 1] << 8);
                    }
                    else
                    {
                        size = (this.data[sizePos] & 255) >> 1;
                        if (this.chunkOffsets[CHUNK_OFFSETS] > 0)
                            offset = this.data[offsetPos];
                    }
                    // Example with two parts, at offset -3 with width 10 and at offset 5 with
                    // width 4: min becomes -3 and max becomes 9, so the width is 12.
                    if (part == 0 || offset < min)
                        min = offset;
                    
                    if (part == 0 || offset + size > max)
                        max = offset + size;
                    
                    sizePos += this.chunkStride[CHUNK_SIZES];
                    offsetPos += this.chunkStride[CHUNK_OFFSETS];
                }
                width = max - min;
            }
        return width;
    }
    
    /**
     * Runs the same walk as getFrameWidth but reads the second value of each size and offset
     * entry, which gives the vertical extent; heights are never cached.
     */
    public final int getFrameHeight(final int frame)
    {
        int height = -1;
        if (frame >= 0 && frame <= this.frameCount && this.cols > 0)
            if (this.data == null || this.fontState != null)
                height = this.frames[0][0].getHeight();
            else
            {
                final int partCount = this.data[this.chunkOffsets[CHUNK_FRAMES] + frame] & 31;
                int sizePos = this.chunkOffsets[CHUNK_SIZES] + this.frameIndex[frame] * this.chunkStride[CHUNK_SIZES];
                int offsetPos = this.chunkOffsets[CHUNK_OFFSETS] + this.frameIndex[frame] * this.chunkStride[CHUNK_OFFSETS];
                int offset = 0;
                int min = 0;
                int max = 0;
                for (int part = 0; part < partCount; ++part)
                {
                    int size;
                    if (this.chunkStride[CHUNK_SOURCES] == 4)
                    {
                        // The height is the second 16-bit value of the wide entry, and the shift
                        // again removes the image bit.
                        size = (this.data[sizePos + 2] & 255) | ((this.data[sizePos + 3] & 255) << 8);
                        size >>= 1;
                        if (this.chunkOffsets[CHUNK_OFFSETS] > 0)
                            offset = (this.data[offsetPos + 2] & 255) | (this.data[offsetPos + 3] << 8);
                    }
                    else
                    {
                        size = (this.data[sizePos + 1] & 255) >> 1;
                        if (this.chunkOffsets[CHUNK_OFFSETS] > 0)
                            offset = this.data[offsetPos + 1];
                    }
                    if (part == 0 || offset < min)
                        min = offset;
                    
                    if (part == 0 || offset + size > max)
                        max = offset + size;
                    
                    sizePos += this.chunkStride[CHUNK_SIZES];
                    offsetPos += this.chunkStride[CHUNK_OFFSETS];
                }
                height = max - min;
            }

        return height;
    }

    /**
     * Returns the largest width or height over all frames; whole-image sprites measure only frame
     * 0. Returns 0 when there are no frames or when every frame reports -1.
     */
    public final int getMaxDimension(final boolean horizontal)
    {
        int result = 0;
        for (int frame = 0; frame < ((this.data != null && this.fontState == null) ? this.frameCount : 1); ++frame)
        {
            final int size = horizontal ? this.getFrameWidth(frame) : this.getFrameHeight(frame);
            if (size > result)
                result = size;
        }
        
        return result;
    }
    
    /**
     * Draws one frame at (x, y): the anchor bits shift the point, palette picks the frames row,
     * and each part is copied from its image. Whole-image sprites ignore frame, palette and
     * anchor.
     */
    public final void draw(Painter graphics, int x, int y, final int frame, final int palette, final int anchor, int transform)
    {
        if (this.data == null || this.fontState != null)
        {
            if (this.frames == null || this.frames[0] == null)
                return;
            // With rotation 1 or 2 the image goes through the rotated helper, and the caller's
            // transform is not applied.
            if (Sprite.rotation == 1 || Sprite.rotation == 2)
            {
                Sprite.drawImageRotated(graphics, this.frames[0][0], x, y);
                return;
            }
            if (transform == 0)
                graphics.drawImage(this.frames[0][0], x, y, 20);
            else
                graphics.drawRegion(this.frames[0][0], 0, 0, this.frames[0][0].getWidth(), this.frames[0][0].getHeight(), transform, x, y, 20);
            return;
        }
        else if (frame < 0 || frame >= this.frameCount || palette < 0 || palette >= this.rows)
            return;
        
        // Anchor bit 0x1 moves the point left by half the frame width, or else bit 0x8 moves it by
        // the full width; bits 0x2 and 0x20 do the same vertically. Example: width 30 with bit 0x1
        // moves x left by 15.
        if ((anchor & 0x1) != 0)
            x -= this.getFrameWidth(frame) >> 1;
        else if ((anchor & 0x8) != 0)
            x -= this.getFrameWidth(frame);
        
        if ((anchor & 0x2) != 0)
            y -= this.getFrameHeight(frame) >> 1;
        else if ((anchor & 0x20) != 0)
            y -= this.getFrameHeight(frame);
        
        final int frameInfo = this.data[this.chunkOffsets[CHUNK_FRAMES] + frame];
        final int partCount = this.data[this.chunkOffsets[CHUNK_FRAMES] + frame] & 31;
        // the top bit of the frame info marks a mirrored frame
        final boolean flipped = ((frameInfo >> 7) & 1) == 1;
        // The caller's transform is replaced whenever the frame is flipped or rotation is nonzero;
        // the value chosen also depends on Controls.controlMode.
        if (flipped)
            if (Sprite.rotation != 0)
            {
                if (Controls.controlMode == 1)
                    transform = 7;
                else
                    transform = 4;
            }
            else
                transform = 2;
        else if (Sprite.rotation != 0)
        {
            if (Controls.controlMode == 1)
                transform = 5;
            else
                transform = 6;
        }
        int pivotX = 0;
        int pivotY = 0;
        // The pivot is read by frame number, not through frameIndex, and stays (0, 0) when the Fb
        // chunk is absent; pivot values are unsigned.
        if (this.chunkOffsets[CHUNK_PIVOTS] > 0)
        {
            final int pivotPos = this.chunkOffsets[CHUNK_PIVOTS] + frame * this.chunkStride[CHUNK_PIVOTS];
            if (this.chunkStride[CHUNK_PIVOTS] == 4)
            {
                pivotX = (this.data[pivotPos] & 255) | ((this.data[pivotPos + 1] & 255) << 8);
                pivotY = (this.data[pivotPos + 2] & 255) | ((this.data[pivotPos + 3] & 255) << 8);
            }
            else
            {
                pivotX = this.data[pivotPos] & 255;
                pivotY = this.data[pivotPos + 1] & 255;
            }
        }
        // Aliased frames reach the same first part as their target, so they draw the same parts
        // with their own pivot and flip bit.
        final short firstPart = this.frameIndex[frame];
        int sourcePos = this.chunkOffsets[CHUNK_SOURCES] + firstPart * this.chunkStride[CHUNK_SOURCES];
        int sizePos = this.chunkOffsets[CHUNK_SIZES] + firstPart * this.chunkStride[CHUNK_SIZES];
        int offsetPos = this.chunkOffsets[CHUNK_OFFSETS] + firstPart * this.chunkStride[CHUNK_OFFSETS];
        int offsetX = 0;
        int offsetY = 0;
        // The source chunk's stride picks between two loops that differ only in entry width; both
        // read the source, size and offset entries in step.
        if (this.chunkStride[CHUNK_SOURCES] == 4)
            for (int part = 0; part < partCount; ++part)
            {
                final int srcX = (this.data[sourcePos] & 255) | ((this.data[sourcePos + 1] & 255) << 8);
                final int srcY = (this.data[sourcePos + 2] & 255) | ((this.data[sourcePos + 3] & 255) << 8);
                final int packedWidth = (this.data[sizePos] & 255) | ((this.data[sizePos + 1] & 255) << 8);
                final int packedHeight = (this.data[sizePos + 2] & 255) | ((this.data[sizePos + 3] & 255) << 8);
                if (this.chunkOffsets[CHUNK_OFFSETS] > 0)
                {
                    // With no offsets chunk, offsetX and offsetY keep their initial 0 for every
                    // part.
                    offsetX = (this.data[offsetPos] & 255) | (this.data[offsetPos + 1] << 8);
                    offsetY = (this.data[offsetPos + 2] & 255) | (this.data[offsetPos + 3] << 8);
                }
                // the low bits of the packed size select the source image
                final int imageIndex = (packedWidth & 1) << 1 | (packedHeight & 1);
                // Example: packed width 21 and packed height 8 give image index 2 (bit 1 from the
                // width, bit 0 from the height) and a part of 10 by 4 pixels; the index must be
                // below cols.
                final int partWidth = packedWidth >> 1;
                final int partHeight = packedHeight >> 1;
                int drawX = 0;
                int drawY = 0;
                // Flipped parts are mirrored around the anchor: the part's right edge lands at x -
                // offsetX + pivotX, so positive offsets move parts leftward.
                if (flipped)
                    if (Sprite.rotation != 0)
                    {
                        // With rotation, mode 1 maps an unrotated box (px, py, w, h) to (240 - py
                        // - h, px) and other modes map it to (py, 400 - px - w); example: mode 1
                        // with px 10, py 20 and h 40 gives drawX 180 and drawY 10.
                        if (Controls.controlMode == 1)
                        {
                            drawX = 240 - (y + offsetY) - partHeight;
                            drawY = x - partWidth - offsetX + pivotX;
                        }
                        else
                        {
                            drawX = y + offsetY;
                            drawY = 400 - (x - partWidth - offsetX + pivotX) - partWidth;
                        }
                    }
                    else
                    {
                        drawX = x - partWidth - offsetX + pivotX;
                        drawY = y + offsetY;
                    }
                else if (Sprite.rotation != 0)
                {
                    if (Controls.controlMode == 1)
                    {
                        drawX = 240 - (y + offsetY - pivotY) - partHeight;
                        drawY = x + offsetX - pivotX;
                    }
                    else
                    {
                        drawX = y + offsetY - pivotY;
                        drawY = 400 - (x + offsetX - pivotX) - partWidth;
                    }
                }
                else
                {
                    // Unrotated, unflipped parts: subtracting the pivot puts the frame point at
                    // (pivotX, pivotY) onto (x, y).
                    drawX = x + offsetX - pivotX;
                    drawY = y + offsetY - pivotY;
                }
                // Each part copies a rectangle of its unpacked size from the image chosen by
                // palette row and image index, using the transform chosen above.
                graphics.drawRegion(this.frames[palette][imageIndex], srcX, srcY, partWidth, partHeight, transform, drawX, drawY, 20);
                // All three cursors advance together, so part n reads the n-th entry of each
                // chunk.
                sourcePos += this.chunkStride[CHUNK_SOURCES];
                sizePos += this.chunkStride[CHUNK_SIZES];
                offsetPos += this.chunkStride[CHUNK_OFFSETS];
            }
        else
            for (int part = 0; part < partCount; ++part)
            {
                // Narrow entries: source coordinates and sizes are unsigned bytes, and offsets are
                // signed bytes.
                final int srcX = this.data[sourcePos] & 255;
                final int srcY = this.data[sourcePos + 1] & 255;
                final int packedWidth = this.data[sizePos] & 255;
                final int packedHeight = this.data[sizePos + 1] & 255;
                if (this.chunkOffsets[CHUNK_OFFSETS] > 0)
                {
                    offsetX = this.data[offsetPos];
                    offsetY = this.data[offsetPos + 1];
                }
                final int imageIndex = (packedWidth & 1) << 1 | (packedHeight & 1);
                final int partWidth = packedWidth >> 1;
                final int partHeight = packedHeight >> 1;
                int drawX = 0;
                int drawY = 0;
                if (flipped)
                    if (Sprite.rotation != 0)
                    {
                        if (Controls.controlMode == 1)
                        {
                            drawX = 240 - (y + offsetY) - partHeight;
                            drawY = x - partWidth - offsetX + pivotX;
                        }
                        else
                        {
                            drawX = y + offsetY;
                            drawY = 400 - (x - partWidth - offsetX + pivotX) - partWidth;
                        }
                    }
                    else
                    {
                        drawX = x - partWidth - offsetX + pivotX;
                        drawY = y + offsetY;
                    }
                else if (Sprite.rotation != 0)
                {
                    if (Controls.controlMode == 1)
                    {
                        drawX = 240 - (y + offsetY - pivotY) - partHeight;
                        drawY = x + offsetX - pivotX;
                    }
                    else
                    {
                        drawX = y + offsetY - pivotY;
                        drawY = 400 - (x + offsetX - pivotX) - partWidth;
                    }
                }
                else
                {
                    drawX = x + offsetX - pivotX;
                    drawY = y + offsetY - pivotY;
                }
                graphics.drawRegion(this.frames[palette][imageIndex], srcX, srcY, partWidth, partHeight, transform, drawX, drawY, 20);
                sourcePos += this.chunkStride[CHUNK_SOURCES];
                sizePos += this.chunkStride[CHUNK_SIZES];
                offsetPos += this.chunkStride[CHUNK_OFFSETS];
            }
    }
    
    /**
     * For font sprites, loads the stored font state, binds the image of the given row, sets a
     * transform for the current rotation and returns the resulting state. Returns null for an
     * out-of-range row or for a sprite that is not a font sprite.
     */
    public final Object getFontState(final int row)
    {
        if (row < 0 || row >= this.rows || this.fontState == null)
            return null;
        // Restoring first makes the capture and the transform apply to this sprite's stored state,
        // not to whatever state was active last.
        BitmapFont.restoreState(this.fontState);
        BitmapFont.captureState(this.frames[row][0]);
        if (Sprite.rotation != 0)
        {
            if (Controls.controlMode == 1)
                BitmapFont.setTransform(5);
            else
                BitmapFont.setTransform(6);
        }
        else
            BitmapFont.setTransform(0);
        return BitmapFont.getState();
    }

    /**
     * Walks the chunks from byte 4; each chunk has two tag bytes and a little-endian 16-bit
     * length, followed by that many data bytes. Returns the offset of the matching chunk's data,
     * or -1 when none matches. Example: a chunk at 4 with length 6 is followed by the next chunk
     * at 14.
     */
    private static final int findChunk(final byte[] buffer, final char type1, final char type2)
    {
        for (int pos = 4; pos < buffer.length; pos += ((buffer[pos + 2] & 255) | ((buffer[pos + 3] & 255) << 8)) + 4)
            if (buffer[pos] == (byte)type1 && buffer[pos + 1] == (byte)type2)
                return pos + 4;
        return -1;
    }

    /**
     * Reads an unsigned little-endian 16-bit value, from 0 to 65535.
     */
    private static final int readShort(final Sprite sprite, final int pos)
    {
        return (sprite.data[pos] & 255) | ((sprite.data[pos + 1] & 255) << 8);
    }

    /**
     * Chooses the sprite kind from the end of the name, parses the .spr chunk data when present,
     * sets rows from the palette arguments, and then loads the images through loadFrames. Returns
     * false if the .spr bytes are missing or image loading fails.
     */
    private static final boolean loadInto(final String name, final Sprite sprite, final byte[] paletteSource, final int paletteStart, final int colorCount, final int paletteCount, final boolean strideFromHeader)
    {
        boolean loaded = false;
        // For font names, the .png ending is replaced by .rff, so "menufont.png" becomes
        // "menufont.rff", and that file supplies the font state; loadFrames loads the PNG itself
        // later.
        if (name.endsWith("font.png") || name.endsWith("fft.png"))
        {
            Sprite.nameBuffer.setLength(0);
            Sprite.nameBuffer.append(name);
            Sprite.nameBuffer.setLength(name.length() - 4);
            Sprite.nameBuffer.append(".rff");
            sprite.data = ResourceLoader.loadBytesByName(Sprite.nameBuffer.toString());
            sprite.fontState = BitmapFont.readFontChunk(null, sprite.data);
            sprite.cols = 1;
            sprite.frameCount = 1;
            loaded = true;
        }
        else if (name.endsWith(".spr"))
        {
            sprite.data = ResourceLoader.loadBytesByName(name);
            if (sprite.data != null)
            {
                sprite.chunkOffsets = new int[10];
                sprite.chunkStride = new byte[10];
                // Every chunk gets an offset, even when it is -1, and a stride of 2 by default.
                for (int chunk = 0; chunk < 10; ++chunk)
                {
                    sprite.chunkOffsets[chunk] = findChunk(sprite.data, Sprite.chunkTags[chunk][0], Sprite.chunkTags[chunk][1]);
                    sprite.chunkStride[chunk] = 2;
                    // byte-sized chunks may also be stored with short entries
                    if (Sprite.chunkTags[chunk][1] == 'b' && sprite.chunkOffsets[chunk] == -1)
                    {
                        sprite.chunkOffsets[chunk] = findChunk(sprite.data, Sprite.chunkTags[chunk][0], 's');
                        sprite.chunkStride[chunk] = 4;
                    }
                }
                loaded = true;
                // cols is read only when the header chunk was found; otherwise it stays 0.
                if (sprite.chunkOffsets[CHUNK_HEADER] > 0)
                    sprite.cols = sprite.data[sprite.chunkOffsets[CHUNK_HEADER] + 4] & 255;
            }
            if (loaded)
            {
                // Header layout: the frame count is at 0, the alias count at 2, and the column
                // count byte at 4.
                final int count = Sprite.readShort(sprite, sprite.chunkOffsets[CHUNK_HEADER]);
                final int aliasCount = Sprite.readShort(sprite, sprite.chunkOffsets[CHUNK_HEADER] + 2);
                sprite.frameCount = count;
                sprite.frameIndex = new short[count];
                int partTotal = 0;
                int infoPos = sprite.chunkOffsets[CHUNK_FRAMES];
                int aliasPos = sprite.chunkOffsets[CHUNK_ALIASES];
                // Aliases must be listed in ascending frame order, because only the next alias
                // entry is compared; an aliased frame adds no parts to the running total. Example:
                // part counts 3, 2 and 4 with no aliases give first indices 0, 3 and 5.
                for (int frame = 0; frame < count; ++frame, ++infoPos)
                    if (aliasCount > 0 && Sprite.readShort(sprite, aliasPos) == frame)
                        aliasPos += 4;
                    else
                    {
                        sprite.frameIndex[frame] = (short)partTotal;
                        partTotal += sprite.data[infoPos] & 31;
                    }
                
                // Runs after the first pass, so each alias's target already has its first part
                // index; each 4-byte entry holds the aliased frame and then the target frame.
                for (int alias = 0, pos = sprite.chunkOffsets[CHUNK_ALIASES]; alias < aliasCount; ++alias, pos += 4)
                    sprite.frameIndex[Sprite.readShort(sprite, pos)] = sprite.frameIndex[Sprite.readShort(sprite, pos + 2)];
                
                // frameWidthCache is still null here, so these getFrameWidth calls walk the parts;
                // once the cache is set, later calls read from it.
                if (sprite.chunkOffsets[CHUNK_CACHE_WIDTHS] > 0)
                {
                    final short[] widths = new short[count];
                    for (int frame = 0; frame < count; ++frame)
                        widths[frame] = (short)sprite.getFrameWidth(frame);
                    sprite.frameWidthCache = widths;
                }
            }
        }
        else
        {
            // Any other name is a single plain image with one column.
            sprite.cols = 1;
            sprite.frameCount = 1;
            loaded = true;
        }
        sprite.rows = 1;
        // When a palette source is given, one palette row is created per palette copy.
        if (paletteSource != null)
            sprite.rows = paletteCount;
        if (loaded)
            loaded = loadFrames(name, sprite, null, paletteSource, paletteStart, colorCount, paletteCount, strideFromHeader);
        return loaded;
    }

    // finds the PNG PLTE chunk and returns the offset of its data
    public static final int findPaletteChunk(final byte[] png, int length)
    {
        // Follows the PNG chunk layout after the 8-byte signature: a big-endian 4-byte length,
        // four type bytes, the data and a 4-byte CRC, so each step skips length + 12 bytes. The
        // search stops at length rather than at the end of the array, and returns -1 when nothing
        // matches.
        for (int pos = 8; pos < length; pos += (((png[pos] & 255) << 24) | ((png[pos + 1] & 255) << 16) | ((png[pos + 2] & 255) << 8) | (png[pos + 3] & 255)) + 8 + 4)
            if (png[pos + 4] == 80 && png[pos + 5] == 76 && png[pos + 6] == 84 && png[pos + 7] == 69)
                return pos + 8;
        return -1;
    }

    // recomputes the CRC-32 of the PNG chunk whose data starts at the given offset
    public static final int fixChunkCrc(final byte[] png, int dataOffset)
    {
        // Moves back to the type field because the CRC covers the four type bytes plus the data;
        // the length read from the four bytes before them has 4 added for the type.
        dataOffset -= 4;
        int crc = -1;
        for (int length = (((png[dataOffset - 4] & 255) << 24) | ((png[dataOffset - 3] & 255) << 16) | ((png[dataOffset - 2] & 255) << 8) | (png[dataOffset - 1] & 255)) + 4, i = 0; i < length; ++i)
        {
            final int value = png[i + dataOffset];
            // Computes the CRC bit by bit with no table: each byte is folded in and shifted eight
            // times. The byte's sign does not matter, because only the low eight bits of crc ^
            // value are kept.
            int entry = (crc ^ value) & 255;
            for (int bit = 0; bit < 8; ++bit)
                if ((entry & 1) != 0)
                    entry = -306674912 ^ entry >>> 1;
                else
                    entry >>>= 1;
            crc = entry ^ crc >>> 8;
        }
        final int length = (((png[dataOffset - 4] & 255) << 24) | ((png[dataOffset - 3] & 255) << 16) | ((png[dataOffset - 2] & 255) << 8) | (png[dataOffset - 1] & 255)) + 4;
        // The final complement is written big-endian right after the data, overwriting the chunk's
        // stored CRC; the return value is that same CRC.
        crc = ~crc;
        png[dataOffset + length] = (byte)(crc >>> 24);
        png[dataOffset + length + 1] = (byte)(crc >> 16);
        png[dataOffset + length + 2] = (byte)(crc >> 8);
        png[dataOffset + length + 3] = (byte)crc;
        return crc;
    }

    /**
     * Loads a sprite with one palette row and unchanged images; returns null on failure.
     */
    public static Sprite load(final String name)
    {
        final Sprite sprite = new Sprite();
        return loadInto(name, sprite, null, 0, 0, 0, false) ? sprite : null;
    }

    /**
     * Shared scratch buffer for building file names, reused by loadInto and loadFrames for
     * whichever load is in progress.
     */
    private static StringBuffer nameBuffer = new StringBuffer(32);

    /**
     * Fills frames with one image per column, and with one per palette row when a palette source
     * is given. When imageData is non-null it replaces file loading, and name is used as given.
     * Any exception makes it return false, possibly with frames partly filled.
     */
    private static final boolean loadFrames(final String name, final Sprite sprite, final byte[] imageData, final byte[] paletteSource, int paletteStart, final int colorCount, final int paletteCount, final boolean strideFromHeader)
    {
        boolean loaded = true;
        int digitPos = 0;
        // Without image bytes, the last four characters of name become .png, with "_0" before them
        // when there is more than one column; example: "hero.spr" with three columns gives
        // "hero_0.png" through "hero_2.png".
        if (imageData == null)
        {
            Sprite.nameBuffer.setLength(0);
            Sprite.nameBuffer.append(name);
            Sprite.nameBuffer.setLength(name.length() - 4);
            if (sprite.cols > 1)
            {
                Sprite.nameBuffer.append("_0");
                digitPos = Sprite.nameBuffer.length() - 1;
            }
            Sprite.nameBuffer.append(".png");
        }
        else
        {
            Sprite.nameBuffer.setLength(0);
            Sprite.nameBuffer.append(name);
        }
        sprite.frames = new Image2[sprite.rows][sprite.cols];
        try
        {
            for (int column = 0; column < sprite.cols; ++column)
            {
                if (sprite.cols > 1 && imageData == null)
                    Sprite.nameBuffer.setCharAt(digitPos, (char)(column + 48));
                if (paletteSource == null && imageData == null)
                    sprite.frames[0][column] = ResourceLoader.loadImageByName(Sprite.nameBuffer.toString());
                else if (imageData != null && paletteSource == null)
                    sprite.frames[0][column] = BitmapFont.createImage(imageData, 0, ResourceLoader.getResourceLength(name));
                else
                {
                    // Palette path: each palette row gets its own copy of the PNG, whose palette
                    // data is overwritten with colorCount colors of three bytes each and whose CRC
                    // is then recomputed.
                    final int length = ResourceLoader.getResourceLength(Sprite.nameBuffer.toString());
                    final byte[] pngData = (imageData == null) ? ResourceLoader.loadBytesByName(Sprite.nameBuffer.toString()) : imageData;
                    if (pngData != null)
                    {
                        final int plteOffset = findPaletteChunk(pngData, length);
                        byte[] template = new byte[pngData.length];
                        System.arraycopy(pngData, 0, template, 0, pngData.length);
                        // Distance between consecutive palettes in paletteSource: either the
                        // little-endian 16-bit value at bytes 4 and 5, or colorCount * 3. Example:
                        // 16 colors give a stride of 48, so rows 0 to 2 read from paletteStart,
                        // paletteStart + 48 and paletteStart + 96.
                        final int stride = strideFromHeader ? ((paletteSource[4] & 255) | ((paletteSource[5] & 255) << 8)) : (colorCount * 3);
                        for (int row = 0, paletteOffset = paletteStart; row < paletteCount; ++row, paletteOffset += stride)
                        {
                            final byte[] patched = new byte[template.length];
                            System.arraycopy(template, 0, patched, 0, template.length);
                            // If the PNG has no palette chunk, every row gets an unmodified copy.
                            if (plteOffset > 0)
                            {
                                for (int i = 0; i < colorCount * 3; ++i)
                                    patched[plteOffset + i] = paletteSource[paletteOffset + i];
                                fixChunkCrc(patched, plteOffset);
                            }
                            sprite.frames[row][column] = BitmapFont.createImage(patched, 0, length);
                            sprite.frames[row][column].getWidth();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            loaded = false;
        }
        return loaded;
    }

    /**
     * Works like load(name), but recolors the palette rows from paletteSource as loadFrames does.
     */
    public static Sprite load(final String name, final byte[] paletteSource, final int paletteStart, final int colorCount, final int paletteCount, final boolean strideFromHeader)
    {
        final Sprite sprite = new Sprite();
        return loadInto(name, sprite, paletteSource, paletteStart, colorCount, paletteCount, strideFromHeader) ? sprite : null;
    }

    /**
     * Builds a one-image sprite directly from bytes and skips name-based parsing; data stays null,
     * so draw and the size getters treat it as a whole image.
     */
    public static Sprite load(final String name, final byte[] imageData, final byte[] paletteSource, final int paletteStart, final int colorCount, final int paletteCount, final boolean strideFromHeader)
    {
        final Sprite sprite = new Sprite();
        sprite.cols = 1;
        sprite.frameCount = 1;
        sprite.rows = 1;
        if (paletteSource != null)
            sprite.rows = paletteCount;
        return loadFrames(name, sprite, imageData, paletteSource, paletteStart, colorCount, paletteCount, strideFromHeader) ? sprite : null;
    }

    /**
     * Drops the references to the images and the parsed data while rows, cols and frameCount keep
     * their values; afterwards draw returns early, because both data and frames are null.
     */
    public final void release()
    {
        if (this.frames != null)
        {
            for (int row = 0; row < this.rows; ++row)
            {
                for (int column = 0; column < this.cols; ++column)
                    this.frames[row][column] = null;
                
                this.frames[row] = null;
            }
        }
        this.frames = null;
        this.data = null;
        this.frameIndex = null;
        this.chunkOffsets = null;
        this.chunkStride = null;
        this.frameWidthCache = null;
        this.fontState = null;
    }

    /**
     * Fills an arc given in unrotated coordinates; rotation 1 maps the box to (240 - y - h, x) and
     * rotation 2 maps it to (y, 400 - x - w), both swapping width and height.
     */
    public static void fillArcRotated(final Painter graphics, final int rotated_x, final int rotated_y, final int rotated_width, final int rotated_height, final int startAngle, final int arcAngle)
    {
        if (Sprite.rotation == 1 || Sprite.rotation == 2)
        {
            if (Sprite.rotation == 1)
                graphics.fillArc(240 - rotated_y - rotated_height, rotated_x, rotated_height, rotated_width, startAngle, arcAngle);
            else
                graphics.fillArc(rotated_y, 400 - rotated_x - rotated_width, rotated_height, rotated_width, startAngle, arcAngle);
        }
        else
            graphics.fillArc(rotated_x, rotated_y, rotated_width, rotated_height, startAngle, arcAngle);
    }

    /**
     * Decodes an image by name into ARGB pixels, records its packed size and optionally rotates
     * the pixels by Controls.controlMode. Example: a 100 by 50 image gives lastPackedSize 50 *
     * 4096 + 100 = 204900.
     */
    public static int[] loadPixels(final String name, final boolean rotate)
    {
        final Image2 image = BitmapFont.createImage(ResourceLoader.loadBytesByName(name), 0, ResourceLoader.getResourceLength(name));
        final int width = image.getWidth();
        final int height = image.getHeight();
        Sprite.lastPackedSize = (height << 12) | width;
        final int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return rotate ? rotatePixels(pixels, width, height, true) : pixels;
    }

    /**
     * The start angle is shifted by -90 degrees for rotation 1 and by -270 for rotation 2; adding
     * 360 first keeps it between 0 and 359. Example: a start of 45 gives 315 and 135.
     */
    public static void drawArcRotated(final Painter graphics, final int rotated_x, final int rotated_y, final int rotated_width, final int rotated_height, final int startAngle, final int arcAngle)
    {
        if (Sprite.rotation == 1 || Sprite.rotation == 2)
        {
            if (Sprite.rotation == 1)
                graphics.drawArc(240 - rotated_y - rotated_height, rotated_x, rotated_height, rotated_width, (startAngle + 360 - 90) % 360, arcAngle);
            else
                graphics.drawArc(rotated_y, 400 - rotated_x - rotated_width, rotated_height, rotated_width, (startAngle + 360 - 270) % 360, arcAngle);
        }
        else
            graphics.drawArc(rotated_x, rotated_y, rotated_width, rotated_height, startAngle, arcAngle);
    }

    /**
     * Rotates a row-major pixel array by a quarter turn for mode 1 or 2, into a new array with
     * rows height pixels long; any other mode returns the same array. The mode is rotation, unless
     * useOrientation asks for Controls.controlMode.
     */
    public static int[] rotatePixels(final int[] pixels, final int width, final int height, final boolean useOrientation)
    {
        int mode = Sprite.rotation;
        if (useOrientation)
            mode = Controls.controlMode;
        if (mode == 1 || mode == 2)
        {
            final int[] rotated = new int[height * width];
            for (int column = 0; column < width; ++column)
                for (int row = 0; row < height; ++row)
                {
                    // Mode 1 writes source (row, column) to new row column, at position height - 1
                    // - row; mode 2 writes it to new row width - 1 - column, at position row.
                    // Example with width 2 and height 3: source (0, 0) lands at index 2 in mode 1
                    // and at index 3 in mode 2.
                    final int pixel = pixels[row * width + column];
                    if (mode == 1)
                        rotated[column * height - 1 + (height - row)] = pixel;
                    else
                        rotated[width * height - (height - row) - height * column] = pixel;
                }
            
            return rotated;
        }
        return pixels;
    }

    /**
     * Sets the clip with the same box mapping as fillRectRotated.
     */
    public static void setClipRotated(final Painter graphics, final int rotated_x, final int rotated_y, final int rotated_width, final int rotated_height)
    {
        if (Sprite.rotation == 1 || Sprite.rotation == 2)
        {
            if (Sprite.rotation == 1)
                graphics.setClip(240 - rotated_y - rotated_height, rotated_x, rotated_height, rotated_width);
            else
                graphics.setClip(rotated_y, 400 - rotated_x - rotated_width, rotated_height, rotated_width);
        }
        else
            graphics.setClip(rotated_x, rotated_y, rotated_width, rotated_height);
    }

    /**
     * In rotated modes the scan length is rotated_height, so rgbData must already hold rows of
     * rotated_height pixels, in the layout that rotatePixels produces.
     */
    public static void drawRgbRotated(final Painter graphics, final int[] rgbData, final int rotated_x, final int rotated_y, final int rotated_width, final int rotated_height, final boolean processAlpha)
    {
        if (Sprite.rotation == 1 || Sprite.rotation == 2)
        {
            if (Sprite.rotation == 1)
                graphics.drawRGB(rgbData, 0, rotated_height, 240 - rotated_y - rotated_height, rotated_x, rotated_height, rotated_width, processAlpha);
            else
                graphics.drawRGB(rgbData, 0, rotated_height, rotated_y, 400 - rotated_x - rotated_width, rotated_height, rotated_width, processAlpha);
        }
        else
            graphics.drawRGB(rgbData, 0, rotated_width, rotated_x, rotated_y, rotated_width, rotated_height, processAlpha);
    }
    
    /**
     * Rotated modes draw the whole image through drawRegionRotated; otherwise the image is drawn
     * at the point unchanged.
     */
    public static void drawImageRotated(final Painter graphics, final Image2 image, final int rotated_x, final int rotated_y)
    {
        if (Sprite.rotation == 1 || Sprite.rotation == 2)
            drawRegionRotated(graphics, image, rotated_x, rotated_y, image.getWidth(), image.getHeight(), 0, 0, 0);
        else
            graphics.drawImage(image, rotated_x, rotated_y, 20);
    }
    
    /**
     * Skips drawing when the source region runs past the image's right or bottom edge. Rotation 1
     * passes transform 5 and rotation 2 passes transform 6, with the same box mapping as the other
     * helpers.
     */
    public static void drawRegionRotated(final Painter graphics, final Image2 image, final int rotated_x, final int rotated_y, final int rotated_width, final int rotated_height, final int srcX, final int srcY, final int anchor)
    {
        if (srcX + rotated_width > image.getWidth() || srcY + rotated_height > image.getHeight())
            return;
        if (Sprite.rotation == 1 || Sprite.rotation == 2)
        {
            if (Sprite.rotation == 1)
                graphics.drawRegion(image, srcX, srcY, rotated_width, rotated_height, 5, 240 - rotated_y - rotated_height, rotated_x, 20);
            else
                graphics.drawRegion(image, srcX, srcY, rotated_width, rotated_height, 6, rotated_y, 400 - rotated_x - rotated_width, 20);
        }
        else
            graphics.drawRegion(image, srcX, srcY, rotated_width, rotated_height, 0, rotated_x, rotated_y, 20);
    }
    
    /**
     * Returns a clip coordinate that depends on rotation: the clip x for rotation 1, 400 minus the
     * clip's right edge for rotation 2, and otherwise the clip y.
     */
    public static int getClipOrigin(final Painter graphics)
    {
        if (Sprite.rotation == 1 || Sprite.rotation == 2)
        {
            if (Sprite.rotation == 1)
                return graphics.getClipX();
            else
                return 400 - graphics.getClipX() - graphics.getClipWidth();
        }
        return graphics.getClipY();
    }
    
    /**
     * Uses the same box mapping as fillArcRotated; example: rotation 2 with x 10, y 20 and width
     * 30 fills from (20, 360).
     */
    public static void fillRectRotated(final Painter graphics, final int rotated_x, final int rotated_y, final int rotated_width, final int rotated_height)
    {
        if (Sprite.rotation == 1 || Sprite.rotation == 2)
        {
            if (Sprite.rotation == 1)
                graphics.fillRect(240 - rotated_y - rotated_height, rotated_x, rotated_height, rotated_width);
            else
                graphics.fillRect(rotated_y, 400 - rotated_x - rotated_width, rotated_height, rotated_width);
        }
        else
            graphics.fillRect(rotated_x, rotated_y, rotated_width, rotated_height);
    }
    
    /**
     * Outline version of fillRectRotated, with the same mapping.
     */
    public static void drawRectRotated(final Painter graphics, final int rotated_x, final int rotated_y, final int rotated_width, final int rotated_height)
    {
        if (Sprite.rotation == 1 || Sprite.rotation == 2)
        {
            if (Sprite.rotation == 1)
                graphics.drawRect(240 - rotated_y - rotated_height, rotated_x, rotated_height, rotated_width);
            else
                graphics.drawRect(rotated_y, 400 - rotated_x - rotated_width, rotated_height, rotated_width);
        }
        else
            graphics.drawRect(rotated_x, rotated_y, rotated_width, rotated_height);
    }

    /**
     * Maps a point by Controls.controlMode rather than by rotation, with no size term; example:
     * mode 1 turns (10, 20) into (220, 10). Returns a new two-element array on each call.
     */
    public static int[] transformPoint(final int x, final int y)
    {
        int tx = x;
        int ty = y;
        if (Controls.controlMode != 0)
        {
            if (Controls.controlMode == 1)
            {
                tx = 240 - y;
                ty = x;
            }
            else
            {
                tx = y;
                ty = 400 - x;
            }
        }
        return new int[] {tx, ty};
    }
    
    /**
     * Returns its argument unchanged.
     */
    public static int identity(final int x)
    {
        return x;
    }

    /**
     * 0 draws unrotated. The static helpers act only on 1 and 2, while draw and getFontState treat
     * any nonzero value as rotated and then pick the mapping from Controls.controlMode.
     */
    public static int rotation = 0;
    
}
