/*
 * Stores text as a byte array in one of two codings: one byte per character, where characters
 * above 127 go through BitmapFont's index mapping, or two big-endian bytes per character. The
 * class builds, appends to, formats, compares and converts such strings. Only objects made by the
 * (length, coding) constructor carry the mutability flag in bit 7 of coding; the append methods,
 * setCharAt and setLength do nothing on any other object. Every access goes through start plus an
 * offset scaled by the coding, and copyChars moves runs of characters between buffers.
 */
package unnamed;

/**
 * Strings stored with one byte (coding 1) or two bytes (coding 0) per character.
 */
public final class PackedString {

	private static String prefix = null;
	
    /**
     * Length in characters, not bytes; in two-byte coding the used part of data is twice this.
     */
    short charCount;

    /**
     * Low seven bits of coding are the layout (0 two-byte, 1 single-byte); bit 7 marks a string
     * the append and set methods may change, which is why most reads mask with 0x7f.
     */
    byte coding, data[];

    /**
     * Scratch buffer for appendInt, allocated on first use; 11 bytes hold a sign plus the ten
     * digits of any int.
     */
    private byte[] digits;

    /**
     * Copies characters between buffers, widening single-byte characters when the target uses two bytes.
     */
    private static int copyChars(byte src[], int srcOff, byte dst[], int dstOff, short length, int coding1, int coding2) {
        // Returns the byte count in the target coding, so 3 characters copied into a two-byte
        // buffer give 6.
        int len = coding2 == 0 ? length << 1 : length;

        // A plain byte copy is used when the codings match or a single-byte source goes into a
        // non-two-byte target.
        if (coding1 == coding2 || coding1 == 1 && coding2 != 0) {
            System.arraycopy(src, srcOff, dst, dstOff, len);
        } else {
            // Otherwise each source byte becomes two target bytes, high byte first, and bytes
            // above 127 are first turned back into characters with BitmapFont.charFromIndex.
            for (int i = srcOff; i < srcOff + length; i++) {
                short ch = (short) (src[i] & 0xff);

                if (ch > 127) {
                    ch = BitmapFont.charFromIndex(ch);
                }
                dst[dstOff++] = (byte) (ch >> 8);
                dst[dstOff++] = (byte) ch;
            }
        }
        return len;
    }

    /**
     * Create a packaged string object.
     */
    public PackedString() {
    }

    /**
     * Builds a packed string from a normal string.
     */
    public PackedString(String value) {
        coding = 1;
        start = 0;
        charCount = (short) value.length();
        data = new byte[charCount];
        for (int i = 0; i < charCount; i++) {
            data[i] = (byte) value.charAt(i);
            // Characters above 0x7F cannot fit a byte directly, so they are stored as the index
            // BitmapFont.lookupCharIndex gives; charAt reverses this.
            if (value.charAt(i) > 0x7F)
                data[i] = (byte) BitmapFont.lookupCharIndex((short) value.charAt(i));
        }
    }

    /**
     * Builds a two-byte packed string from the first length characters of the array.
     */
    public PackedString(char value[], int _start, int length) {
        coding = 0;
        start = 0;
        charCount = (short) length;
        data = new byte[length << 1];
        for (int i = 0; i < length; i++) {
            // Each character takes two bytes, high byte first, so 'A' (65) is stored as 0 then 65.
            int dstIndex = i << 1;
            data[dstIndex] = (byte) (value[i] >> 8);
            data[dstIndex + 1] = (byte) value[i];
        }
    }

    /**
     * Creates a packed string with the specified type and length.
     */
    public PackedString(int length, int coding) {
        // The OR sets bit 7, so after the cast to byte this object counts as mutable; charCount
        // starts at 0 and data is fixed at the capacity given.
        this.coding = (byte) (coding | 0xFFFFFF80);
        data = new byte[coding == 0 ? length << 1 : length];
        start = 0;
        charCount = 0;
    }


    private boolean isMutable() {
        // True only when bits above the low seven are set, which only the (length, coding)
        // constructor does.
        if ((coding & ~0x7f) != 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Adds a packed string.
     */
    public final PackedString append(PackedString value) {
	    // Immutable strings can't be appended to
        if (!isMutable()) return this;
        byte c1, c2;
        int offset = start;

        c1 = (byte) (coding & 0x7f);
        c2 = (byte) (value.coding & 0x7f);
        // Appending is allowed when the codings match, the appended string is single-byte, or this
        // string is two-byte; otherwise nothing is copied. The offset is the byte position just
        // past the current text.
        if (c2 == c1 || c2 == 1 || c1 == 0)
            offset += c1 == 0 ? charCount << 1 : charCount;
        else
            return this;

        // data is not grown here, so the capacity chosen at construction must cover the combined
        // length.
        copyChars(value.data, value.start, data, offset, value.charCount, c2, c1);
        charCount += value.charCount;
        return this;
    }

    /**
     * Adds a normal string.
     */
    public final PackedString appendText(String value) {
	    // Immutable strings can't be appended to
        if (!isMutable())
            return this;

        short t = charCount;

        // charCount is raised before the loop; setCharAt writes by index and never checks it
        // against charCount.
        charCount = (short) (charCount + value.length());
        for (int i = 0; i < value.length(); i++) {
            setCharAt(t + i, value.charAt(i));
        }
        return this;
    }

    /**
     * Appends an integer.
     */
    public final PackedString appendInt(int value) {
	    // Immutable strings can't be appended to
	    if (!isMutable()) return this;
	    if (digits == null) {
            digits = new byte[11];
        }

	    int l = 10;
	    // A long holds the value so negating Integer.MIN_VALUE does not overflow.
	    long div10 = value;

	    // turns value into a positive number for processing
	    if (value < 0) {
	        div10 = -div10;
      }

	    // Digits are filled from the right, and l ends at the leftmost nonzero digit; for 42,
	    // digits[10] is '2' and digits[9] is '4', so l is 9 and two characters are appended. For
	    // 0, l stays 10 and "0" results.
	    for (int i = 10; i >= 0; i--) {
            digits[i] = (byte) (div10 % 10L | 48);
            div10 /= 10L;
            if (digits[i] != '0') {
                l = i;
            }
        }

        // For -42 the sign goes into digits[8], giving three characters starting at index 8.
        if (value < 0) {
            l--;
            digits[l] = '-';
        }

        short len = (short) (11 - l);
        byte coding1, coding2;
        int offset = start;

        coding1 = (byte) (coding & 0x7f);
        coding2 = 1;
        offset += (coding1 == 0 ? charCount << 1 : charCount);
        // The digits are single-byte, so copyChars widens them when this string is two-byte.
        copyChars(digits, l, data, offset, len, coding2, coding1);
        charCount += len;

        return this;
    }

    /**
     * Set the character at the index.
     */
    public final void setCharAt(int index, char c) {
	    //if it can't be changed then leave
	    if (!isMutable()) {
            return;
        }

	    short unicode = (short) c;
        byte coding1 = (byte) (coding & 0x7f);
        int offset = start;
        // Only single-byte strings map characters above 127 through BitmapFont.lookupCharIndex;
        // two-byte strings store the char as is.
        if (unicode > 127 && coding1 != (byte) 0) {
            unicode = BitmapFont.lookupCharIndex(unicode);
        }

        offset += (coding1 == 0 ? index << 1 : index);
        if (coding1 == 0) {
            data[offset++] = (byte) (unicode >> 8);
        }
        data[offset] = (byte) unicode;
    }

    /**
     * Returns the character at the index.
     */
    public final char charAt(int index) {
	    short unicode = unitAt(index);

        if ((unicode > 127) && ((coding & 0x7f) != 0)) {
            return (char) BitmapFont.charFromIndex(unicode);
        }
        return (char) unicode;
    }

    /**
     * Returns the character code at index.
     */
    final short unitAt(int index) {
	    if ((coding & 0x7f) == 0) {
	        index = start + (index << 1);
	        // Combines the two bytes big-endian, so bytes 0x00 and 0x41 give 65.
	        return (short) ((data[index] & 0xff) << 8 | data[index + 1] & 0xff);
        }
        return (short) (data[start + index] & 0xff);
    }

    /**
     * Replaces each backslash followed by '0' to 'Z' with the matching argument;
     * a doubled backslash gives a single one.
     */
    public final PackedString format(PackedString args[]) {
	    PackedString newstr;
	    byte encoding = (byte) (coding & 0x7f);
	    (newstr = new PackedString()).coding = encoding;
        newstr.start = 0;

        // Sizes the first buffer by assuming each non-null argument replaces a two-character
        // escape; later steps grow the buffer when this guess is short and trim it at the end.
        int rawLen = 0;
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null) {
                rawLen += args[i].charCount - 2;
                byte encoded = (byte) (args[i].coding & 0x7f);

                // The result stays in this string's coding unless an argument is two-byte while
                // this string is not, in which case the result becomes two-byte.
                if (encoded == newstr.coding || encoded == 1) continue;
                newstr.coding = 0;
            }
        }

        int resultShift = newstr.coding == 0 ? 1 : 0;

        if (rawLen < 0) rawLen = 0;
        newstr.data = new byte[charCount + rawLen << resultShift];

        int pos = 0;
        int marker = 0;
        int sourceShift = (encoding == 0 ? 1 : 0);
        for (int i = 0; i < charCount; i++) {

	        int offset = start + (i << sourceShift);
	        short code;
	        if (encoding == 0) {
                code = (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
            } else {
                code = (short) (data[offset] & 0xff);
            }
            if (code == 92) { // 92 is an escape character
                // Copies the plain run from marker up to the backslash before handling the escape.
                short runLength = (short) (i - marker);
                if (pos + (runLength << resultShift) > newstr.data.length) {
                    byte newBuffer[] = new byte[pos + (runLength << resultShift)];

                    System.arraycopy(newstr.data, 0, newBuffer, 0, pos);
                    newstr.data = newBuffer;
                }
                pos += copyChars(data, (start + (marker << sourceShift)), newstr.data, pos, runLength, encoding, newstr.coding);

                // marker points at the backslash, so if no known escape follows, the backslash and
                // the next character are copied later as plain text. A backslash as the last
                // character is kept.
                marker = i++;

                if (i < charCount) {
                    offset += 1 << sourceShift;
                    if (encoding == 0) {
                        code = (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
                    } else {
                        code = (short) (data[offset] & 0xff);
                    }
                    // For a doubled backslash, marker moves to the second one, and the loop's
                    // increment skips it, so exactly one backslash is copied in the next run.
                    if (code == 92) {
                        marker = i;
                    } else if (code >= '0' && code <= 'Z') {
                        // '0' selects args[0]; letters continue from there, so 'A' (65) selects
                        // args[17]. Tracing "a\0b" with args[0] "XY": "a" is copied, then "XY",
                        // then "b", giving "aXYb".
                        int arg = code - 48;

                        if (pos + (args[arg].charCount << resultShift) > newstr.data.length) {
                        	byte[] newBuffer = new byte[pos + (args[arg].charCount << resultShift)];
                            System.arraycopy(newstr.data, 0, newBuffer, 0, pos);
                            newstr.data = newBuffer;
                        }
                        pos += copyChars(args[arg].data, args[arg].start, newstr.data, pos, args[arg].charCount, (byte) (args[arg].coding & 0x7f), newstr.coding);

                        marker = i+1;
                    }
                }
            }
        }

        short tailLength = (short) (charCount - marker);
        if (pos + (tailLength << resultShift) > newstr.data.length) {
            byte newBuffer[] = new byte[pos + (tailLength << resultShift)];
            System.arraycopy(newstr.data, 0, newBuffer, 0, pos);
            newstr.data = newBuffer;
        }

        int byteCount;
        // Copies the tail after the last escape, then trims the buffer if the first guess was too
        // large.
        if ((byteCount = pos + copyChars(data, start + (marker << sourceShift), newstr.data, pos, tailLength, encoding, newstr.coding)) < newstr.data.length) {
            byte buffer[] = new byte[byteCount];
            System.arraycopy(newstr.data, 0, buffer, 0, byteCount);
            newstr.data = buffer;
        }
        // Converts the byte count back to characters for the result's coding.
        newstr.charCount = (short) (byteCount >> resultShift);
        return newstr;
    }

    /**
     * Returns the string representation of this object.
     */
    public final String toString() {
        StringBuffer b = new StringBuffer(charCount);

        for (int i = 0; i < charCount; i++) {
            b.append(charAt(i));
        }

        return b.toString();
    }

    /**
     * Create a copy of string.
     */
    public final PackedString copy() {
        // Appending an empty single-byte string keeps this string's coding, so the result is an
        // exact copy in a new array, starting at 0 and without the mutability flag.
        PackedString space = new PackedString("");
        PackedString newstr = new PackedString();
        byte c1 = (byte) (coding & 0x7f);
        byte c2 = (byte) (space.coding & 0x7f);
        newstr.charCount = (short) (charCount + space.charCount);
        newstr.start = 0;
        if ((c1 == c2) || (c2 == 1)) {
            newstr.coding = c1;
        } else {
            newstr.coding = 0;
        }
        newstr.data = new byte[newstr.coding == 0 ? newstr.charCount << 1 : newstr.charCount];
        int splitIndex;
        splitIndex = copyChars(data, start, newstr.data, 0, charCount, c1, newstr.coding);
        copyChars(space.data, space.start, newstr.data, splitIndex, space.charCount, c2, newstr.coding);
        return newstr;
    }

    /**
     * Returns the string length.
     */
    public final int length() {
        return charCount;
    }

    /**
     * Get current encoding.
     */
    public final int getCoding() {
        return coding & 0x7f;
    }

    /**
     * Returns a read-only view sharing this string's data, cut to endIndex characters; begIndex is not used.
     */
    public final PackedString substring(int begIndex, int endIndex) {
        PackedString t = new PackedString();
        // The view drops the mutability flag and shares data, so later changes to this string
        // through setCharAt show through it.
        t.coding = (byte) (coding & 0x7f);
        t.charCount = (short) endIndex;
        t.start = start;
        t.data = data;
        return t;
    }

    /**
     * Sets the string length.
     */
    public final void setLength(int length) {
        if (!isMutable()) {
            return;
        } else {
            // Only the count changes; data keeps its size, and lengths beyond it fail on a later
            // read.
            charCount = (short) length;
        }
    }

    /**
     * Compares two strings.
     */
    public final int compareTo(PackedString compareTo) {
        // Compares stored units, not mapped characters, so single-byte characters above 127
        // compare by their font index.
        for (int i = 0; i < (charCount < compareTo.charCount ? charCount : compareTo.charCount); i++) {
            if (unitAt(i) != compareTo.unitAt(i)) {
                return unitAt(i) - compareTo.unitAt(i);
            }
        }

        // When one string is a prefix of the other, the shorter sorts first, so "ab" against "abc"
        // gives -1.
        if (charCount != compareTo.charCount) {
            return charCount - compareTo.charCount;
        }
        return 0;
    }

    /**
     * Byte offset in data where the characters begin; each constructor and format set it to 0, and
     * substring copies it from the source.
     */
    int start;
}
