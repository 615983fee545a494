package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads entries from the packed resource files described by the index resource.
 *
 */
public final class ResourceStream extends InputStream {

	private static String prefix = null;

    private static int entryCount, indexType, groupCount;

    private static int[] groupSizes;

    private static int[][] groupOffsets;

    private static int binCount;

    private static boolean binMap[][];

    private static int[] binOffsets;

    private static int[][] bankIndices;


    /*=== Entry Reading ===*/

    private static boolean initialized = false;

    private InputStream stream;

    private int offset, length, position = 0, bank, bin;

    private String path;

    /**
     * Loads all bytes of a resource.
     * @param name resource name
     * @param buffer returned unchanged when the resource is missing, empty or unreadable
     * @param defaultlength not used
     * @return the bytes read, or buffer
     */   
    public static byte[] loadResource(String name, byte buffer[], int defaultlength) {
        try {
        		InputStream res;
            // The resource is opened twice: once to count its bytes, and again to read them into a
            // buffer of exactly that size.
            if ((res = SDKMIDlet.instance.getClass().getResourceAsStream(name)) != null) {
                int i = 0;

                while (res.read() != -1) {
                    i++;
                }

                if (i > 0) {
                    buffer = new byte[i];
                    res.close();
                    res = SDKMIDlet.instance.getClass().getResourceAsStream(name);

                    // Reads one byte per call until the buffer is full, advancing by whatever each
                    // read returns.
                    for (int j = 0; j < i; j += res.read(buffer, j, 1)) ;
                }
                res.close();
            }
        } catch (IOException ioexception) {
        }

        return buffer;
    }

    /**
     * Reads a little-endian integer of the given number of bytes.
     */
    private static int readLittleEndian(InputStream inputstream, int byteCount) throws IOException {
        int value = 0;
        // shift is the byte count's width in bits; for 2 bytes the loop reads at
        // shifts 0 and 8, and bytes 0x34 0x12 give 0x1234.
        for (int i = 0, shift = byteCount << 3; i < shift; i += 8) {
            value |= (inputstream.read() & 0xff) << i;
        }
        return value;
    }

    /**
     * Obtains the resource file index.
     */
    private static void loadIndex() {
        // The index is read as a flat sequence of little-endian fields, so the order of the reads
        // below must match the file layout exactly; an IOException leaves the tables partly filled
        // but still marks the index as loaded.
        InputStream inputstream = SDKMIDlet.instance.getClass().getResourceAsStream( "/" + BitmapFont.resourcePrefix + "index");
        try {
            // the first byte is not used
            readLittleEndian(inputstream, 1);
            groupCount = readLittleEndian(inputstream, 2);
            indexType = readLittleEndian(inputstream, 1);
            binCount = readLittleEndian(inputstream, 1);
            groupSizes = new int[groupCount];
            groupOffsets = new int[groupCount][binCount + 1];
            for (int i = 0; i < groupCount; i++) {
                groupSizes[i] = readLittleEndian(inputstream, 2);
                for (int j = 0; j < binCount + 1; j++) {
                    groupOffsets[i][j] = readLittleEndian(inputstream, indexType);
                }
                // One more offset follows each group's bin offsets; it is read and dropped to keep
                // the stream aligned.
                readLittleEndian(inputstream, indexType);
            }

            entryCount = readLittleEndian(inputstream, 2);
            // Bin flags take one bit per bin rounded up to whole bytes, so 9 bins need 2 bytes.
            int binWidth = binCount / 8;

            if (binCount % 8 > 0) {
                binWidth++;
            }
            binMap = new boolean[entryCount][binCount];
            binOffsets = new int[entryCount];
            bankIndices = new int[entryCount][];
            for (int i = 0; i < entryCount; i++) {
                int binFlags = readLittleEndian(inputstream, binWidth);
                int count = 0;
                for (int j = 0; j < binCount; j++) {
                    // Bit j of the flags marks bin j as present for the entry, and only present
                    // bins have a bank index stored after the offset.
                    binMap[i][j] = (binFlags & 1 << j) != 0;
                    if (binMap[i][j]) {
                        count++;
                    }
                }

                binOffsets[i] = readLittleEndian(inputstream, indexType);
                bankIndices[i] = new int[count];
                count = 0;
                for (int x = 0; x < binCount; x++) {
                    if (binMap[i][x]) {
                        bankIndices[i][count++] = readLittleEndian(inputstream, indexType);
                    }
                }
            }
            inputstream.close();
        } catch (IOException ioexception) {
        }
        initialized = true;
    }

    /**
     * Returns the group, offset and length of an entry.
     */
    private static int[] locateChunk(int entry) {
        int offset = binOffsets[entry];
        int group = 0;

        for (int i = 0; i < groupCount; i++) {
            // The loop starts matching only from group 1, so an entry that no later group claims
            // stays in group 0.
            if (groupSizes[i] >= entry && i > 0 && groupSizes[i - 1] < entry) {
                group = i;
                break;
            }
        }

        int length = 0;
        // The last entry of a group ends where the group's first bin offset begins; any other
        // entry ends at the next entry's offset, and the final entry of the table gets length 0.
        if (entry == groupSizes[group]) {
            length = groupOffsets[group][0] - offset;
        } else {
            entry++;
            if (entry < entryCount)
                length = binOffsets[entry] - offset;
        }
        // The bin slot is always 0, so every entry is read from bin 0 of its group's file.
        return new int[]{group, offset, length, 0};
    }

    /**
     * Loads a byte array of an entry.
     */
    public static byte[] loadEntry(int entry) {
        try {
            ResourceStream instream = new ResourceStream(entry);
            byte[] newEntry = new byte[instream.length];

            instream.read(newEntry);
            instream.close();
            return newEntry;
        } catch (IOException ioexception) {
        }
        return null;
    }

    /**
     * Returns an image of an entry.
     */
    public static Image2 loadFrame(int entry) {
        try {
        	ResourceStream instream;
            Image2 frame = BitmapFont.createImage(instream = new ResourceStream(entry));
            instream.close();
            return frame;
        } catch (Throwable throwable) {
        }
        return null;
    }


    /**
     * Opens an entry, reusing the cached stream when it is further along the same file.
     */
    public ResourceStream(int entry) throws IOException {
        if (!initialized) {
            loadIndex();
        }

        int elem[] = locateChunk(entry);
        bank = elem[0];
        offset = elem[1];
        length = elem[2];
        bin = elem[3];
        path = "/" + BitmapFont.resourcePrefix + "df" + bank + "_" + bin;

        // A cached stream can only move forward, so it is reused only for the same file at or past
        // its saved position; otherwise the file is reopened and skipped to the offset.
        if (cachedStream != null && bank == cacheBank && bin == cacheBin && cacheOffset <= offset) {
            stream = cachedStream;
            // Taking the cached stream clears the cache, so two open entries never share one
            // underlying stream.
            cachedStream = null;
            BitmapFont.skipBytes(stream, offset - cacheOffset);
        } else {
            stream = SDKMIDlet.instance.getClass().getResourceAsStream(path);
            if (offset > 0) {
                BitmapFont.skipBytes(stream, offset);
            }
        }
        position = 0;
    }

    /**
     * Close file.
     */
    public final void close() throws IOException {
        // close keeps the stream open for reuse and records the file position as offset plus bytes
        // consumed; only a previously cached, different stream is closed.
        if (cachedStream != null && cachedStream != stream)
            cachedStream.close();
        cachedStream = stream;
        cacheBank = bank;
        cacheOffset = offset + position;
        cacheBin = bin;
    }

    /**
     * Reads a byte from an entry.
     */
    public final int read() throws IOException {
        if (position >= length) {
            return -1;
        }
        position++;
        return stream.read();
    }

    /**
     * Loads data from an entry to a byte array.
     */
    public final int read(byte buffer[]) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    /**
     * Loads data from an entry to a byte array of a specified length.
     */
    public final int read(byte buffer[], int offset, int length) throws IOException {
        if (position >= this.length) {
            return -1;
        }

        // Reads are clipped to the end of the entry so they never run into the next entry in the
        // same file.
        if (position + length > this.length) {
            length = this.length - position;
        }

        int len = BitmapFont.readBytes(stream, buffer, offset, length);

        if (len != -1) {
            position += len;
        }
        return len;
    }

    /**
     * Reads a short integer.
     */
    public final short readShort() throws IOException {
        return (short) (read() & 0xff | (read() & 0xff) << 8);
    }

    /**
     * Reads a short integer using Big Endian encoding.
     */
    public final short readBigEndianShort() throws IOException {
        return (short) ((read() & 0xff) << 8 | read() & 0xff);
    }

    /**
     * Reads an integer.
     */
    public final int readInt() throws IOException {
        // Bytes are not masked here; read returns -1 at the end of the entry, which would set all
        // higher bits.
        return read() | read() << 8 | read() << 16 | read() << 24;
    }

    /**
     * Reads an integer using Big Endian encoding.
     */
    public final int readBigEndianInt() throws IOException {
        return (read() & 0xff) << 24 | (read() & 0xff) << 16 | (read() & 0xff) << 8 | read() & 0xff;
    }

    /**
     * Returns the length of the entry.
     */
    public final int getLength() {
        return length;
    }

    /**
     * Returns the number of available bytes
     */
    public final int available() {
        return length - position;
    }

    /**
     * Skip n bytes
     * @param l    amount of bytes to skip
     * @return The amount of bytes actually skipped
     */
    public final long skip(long l) throws IOException {
        long skip = BitmapFont.skipBytes(stream, l);

        if (skip > 0) {
            position += skip;
        }
        return skip;

    }

    /**
     * Goes to the beginning of Entry.
     */
    public final void reset() throws IOException {
        // Reopens the file instead of rewinding, and leaves any cached stream alone.
        stream = SDKMIDlet.instance.getClass().getResourceAsStream(path);
        BitmapFont.skipBytes(stream, offset);
        position = 0;
    }

    /**
     * Stream of the last closed entry with its file and position, reused when the next entry lies further on in the same file.
     */
    private static InputStream cachedStream = null;
	private static int cacheBank = -1, cacheBin = -1, cacheOffset = -1;
}
