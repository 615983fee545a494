/*
 * Renders text with bitmap fonts, loads localized text packs into shared pages, and keeps small
 * tagged entries in a record store. readFontChunk or captureState builds an eight-slot state
 * array; restoreState copies its slots into the static fields that drawText, wrapTextRange and
 * measureTextRange read, and setPainter must supply the Painter before any drawing. loadTextPack
 * parses the pack header into group and page tables; loadTextGroup then streams one group's
 * offsets and bytes into its page, and getText or getBaseText points a PackedString into that
 * page. setLocale reloads the loaded groups that depend on the locale and loads the locale's
 * character table. saveRecord and loadRecord share the record fields that openRecord sets.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BitmapFont {

	/**
	 * Alignment bits for the flags of drawText and drawWrappedLines; drawText never tests FLAG_TOP
	 * or FLAG_LEFT, so top and left need no offset and are the default.
	 */
	static int FLAG_TOP = 1 << 4;

	static int FLAG_BOTTOM = 1 << 5;

	private static int FLAG_BASELINE = 1 << 6;

	static int FLAG_HALF_X = 1;

	static int FLAG_VCENTER = 1 << 1;

	static int FLAG_LEFT = 1 << 2;

	static int FLAG_RIGHT = 1 << 3;

	private static String logTag = null;

	private static Object savedState = null;

	private static Object currentImage = null;

	private static int stateIndex;

	/**
	 * Bytes 0 to 6 come from the font chunk: [2] is returned as the font size, [3] is the baseline
	 * offset h in drawText, [5] is the width of a missing glyph and [6] is spacing added to every
	 * glyph. [7] is the drawRegion transform, [8] and [9] are the current advance and line
	 * directions, [10] holds flag bits and [11] is the locale variant that the upper half of
	 * charToGlyph was built for.
	 */
	private static byte[] header = null;

	/**
	 * 256 entries, each an index into glyphIndex; a unit below 128 indexes it directly, and 128 to
	 * 255 cover the current locale's character table.
	 */
	private static short[] charToGlyph = null;

	/**
	 * Sorted character codes, since they are binary-searched; the position of a code is its index
	 * into glyphIndex.
	 */
	private static short[] charCodes = null;

	/**
	 * Offset of each glyph's record in glyphData, with a trailing -1 for a lookup that misses.
	 */
	private static short[] glyphIndex = null;

	private static byte[] glyphData = null;

	private static int[] cacheData = null;

	private static short[] charCodeTable = null;

	private static short[] wrapBuffer = null;

	private static byte[][] pageData = null;

	private static short[][] pageOffsets = null;

	/**
	 * Page of each text group; several groups can share one page, and pageOwner says whose data is
	 * in it.
	 */
	private static byte[] groupPage = null;

	/**
	 * Only the top two bits are kept. 0x40 makes the group load from locale 0 and keeps setLocale
	 * from reloading it; either bit makes getText treat its units as coding 0.
	 */
	private static byte[] groupFlags = null;

	/**
	 * 0 reads every group from one file per locale, skipping the groups before it; 1 reads one
	 * file per locale and group.
	 */
	private static byte loadMode;

	private static short[][] groupDataSizes = null;

	private static short[] groupTextCount = null;

	/**
	 * Largest data size, over every locale and every group sharing the page, so a page buffer
	 * holds whichever group is loaded.
	 */
	private static short[] pageSizes = null;

	/**
	 * Largest offset count (texts + 1) among the groups sharing the page.
	 */
	private static short[] pageCapacity = null;

	private static byte[] pageOwner = null;

	/**
	 * Coding of each locale: 0 means two bytes per unit, and a value above 1 selects a character
	 * table from the charmap resource.
	 */
	private static byte[] localeVariants = null;

	private static int fontFlags = 0;

	static String[] localeNames = null;

	private static byte[] localeMode = null;

	private static byte currentLocale = 0;

	/**
	 * Pen position that moveCursor advances while drawText walks the glyphs.
	 */
	private static int[] cursor = new int[2];

	/**
	 * The four frame placements; drawText picks an x and a y entry from them by the current
	 * directions.
	 */
	private static int[] offsetDeltas = new int[4];

	private static byte[] scratchBytes = new byte[2];

	private static Painter g;

	/**
	 * Set by setLocale so loadTextGroup rereads groups that are already loaded.
	 */
	private static boolean reloading = false;

	static MIDlet midlet;

	private static RecordStore recordStore = null;

	private static byte[] recordBuffer = null;

	private static int recordPos = -1;

	private static int recordId = -1;

	private static int recordTag = -1;

	private static boolean recordOpen = false;

	private static final byte[] EMPTY_BYTES = new byte[0];

	static String resourcePrefix = "";
	
	/**
	 * Parses a font chunk: byte 0 holds flags (0x80 rectangle font, 0x40 custom widths), bytes 1
	 * to 7 the header, then from offset 8 the code count, frame count, codes, glyph offsets and
	 * glyph records. Returns the eight-slot state layout restoreState expects, with a null cache
	 * slot and index -1.
	 */
	public static Object readFontChunk(Image2 image, byte[] data) {
		byte flags = data[0];
		boolean rectangleFont = (flags & 0x80) != 0;
		boolean customWidths = (flags & 0x40) != 0;

		if (rectangleFont) {
			String log = logTag
					+ "loadFontChunk::detected rectangle font but support disabled, use SDKConfig to enable";
		}

		byte[] h = new byte[12];
		System.arraycopy(data, 1, h, 0, 7);
		h[7] = 0;
		// The current directions start as the untransformed ones; setTransform rotates them.
		h[8] = h[0];
		h[9] = h[1];
		h[10] = rectangleFont ? (byte) 2 : 1;
		if (customWidths) {
			h[10] |= 0x80;
		}

		int ofs = 8;
		short codeCount = BitmapFont.readShort(data, ofs);
		ofs += 2;
		short frameCount = BitmapFont.readShort(data, ofs);
		ofs += 2;

		short[] cc = new short[codeCount];
		int i = 0;
		for (i = 0; i < codeCount; i++) {
			cc[i] = BitmapFont.readShort(data, ofs);
			ofs += 2;
		}

		short[] gi = new short[codeCount + 1];
		for (i = 0; i < codeCount; i++) {
			gi[i] = BitmapFont.readShort(data, ofs);
			ofs += 2;
		}
		// The sentinel at the end means a lookup that misses (binarySearch returns codeCount) resolves
		// to glyph -1.
		gi[codeCount] = -1;

		// Each glyph takes two bytes (advance and frame count) plus six per frame; for 3 codes and
		// 4 frames this copies 6 + 24 = 30 bytes.
		byte[] gw = new byte[(codeCount << 1) + (frameCount * 6)];
		System.arraycopy(data, ofs, gw, 0, gw.length);

		short[] ctg = new short[256];
		// Only the lower half is built here, and h[11] = 1 marks that; rebuildCharIndex fills 128
		// to 255 once a character table is loaded.
		for (i = 0; i < 128; i++) {
			ctg[i] = (short) BitmapFont.binarySearch(cc, (short) i, 0, codeCount - 1);
		}
		h[11] = 1;

		Object[] state = new Object[6];
		state[0] = h;
		state[1] = cc;
		state[2] = ctg;
		state[3] = gi;
		state[4] = gw;
		state[5] = null;
		return new Object[] { image, state[0], state[1], state[2], state[3],
				state[4], state[5], new Integer(-1) };
	}

	public static long skipBytes(InputStream in, long offset)
			throws IOException {
		// skip may skip fewer bytes than asked, so it is called until all are skipped or none go.
		long n = 0, k;
		while (n < offset && (k = in.skip(offset - n)) > 0) {
			n += k;
		}
		return n;
	}

	/**
	 * Wraps the current font tables with a new image into a state array and makes it the saved
	 * state; the cache index restarts at -1.
	 */
	public static Object captureState(Image2 image) {
		savedState = null;
		currentImage = null;
		currentImage = image;
		stateIndex = -1;
		Object[] state = new Object[8];
		state[0] = currentImage;
		state[1] = header;
		state[2] = charCodes;
		state[3] = charToGlyph;
		state[4] = glyphIndex;
		state[5] = glyphData;
		state[6] = cacheData;
		state[7] = new Integer(stateIndex);
		savedState = state;
		return state;
	}

	public static void restoreState(Object state) {
		// Everything is cleared first, so a null state leaves no font installed.
		savedState = null;
		header = null;
		currentImage = null;
		charCodes = null;
		charToGlyph = null;
		glyphIndex = null;
		glyphData = null;
		cacheData = null;

		if (state != null) {
			header = (byte[]) ((Object[]) state)[1];
			currentImage = ((Object[]) state)[0];
			stateIndex = ((Integer) ((Object[]) state)[7]).intValue();
			charCodes = (short[]) ((Object[]) state)[2];
			charToGlyph = (short[]) ((Object[]) state)[3];
			glyphIndex = (short[]) ((Object[]) state)[4];
			glyphData = (byte[]) ((Object[]) state)[5];
			cacheData = (int[]) ((Object[]) state)[6];

			// The upper half of charToGlyph was built for another character table, so it is
			// rebuilt; this writes into the arrays held by the state itself, as they are shared
			// references.
			if (localeVariants != null
					&& (header[11] != localeVariants[currentLocale])
					&& (localeVariants[currentLocale] > 1)) {
				rebuildCharIndex();
			}
		}

		savedState = state;
	}

	public static Object getState() {
		return savedState;
	}

	public static void setTransform(int transform) {
		// r and m are how far the base advance and line directions are rotated. The 4-bit
		// direction is shifted left and its high nibble folded back: header[0] = 1 with transform
		// 2 gives r = 2, temp = 4, so the pen then moves towards -x.
		byte r = (byte) ((transform & 2) + ((transform >> 2) & 1));
		byte m = (byte) (((((transform >> 2) ^ (transform & 1)) << 1) + ((transform >> 2) & 1)));

		byte temp = (byte) (header[0] << r);
		header[8] = (byte) ((temp & 0x0F) | (temp >> 4));
		temp = (byte) (header[1] << m);
		header[9] = (byte) ((temp & 0x0F) | (temp >> 4));

		header[7] = (byte) (transform);
	}

	public static int getFontSize() {
		return header[2];
	}

	public static int getLineHeight() {
		// Baseline offset, extra gap and font size; for 8, 2 and 10 the line height is 20.
		return (header[3] & 0xFF) + (header[4] & 0xFF) + header[2];
	}

	public static void drawText(PackedString text, int x, int y, int flags) {
		drawText(text, 0, text.length(), x, y, flags);
	}

	private static void moveCursor(int[] point, int w) {
		// Direction codes: 1 is +x, 4 is -x, 2 is +y, 8 is -y; any other value leaves the point
		// where it is.
		if (header[8] == 1) {
			point[0] += w;
		} else if (header[8] == 4) {
			point[0] -= w;
		} else if (header[8] == 2) {
			point[1] += w;
		} else if (header[8] == 8) {
			point[1] -= w;
		}
	}

	public static void drawText(PackedString s, int start, int len, int x,
			int y, int inFlags) {
		int h = (header[3] & 0xFF);
		int realLineHeight = getLineHeight();
		byte advanceDir = header[8];
		byte lineDir = header[9];
		boolean rectangleFont = ((header[10] & 0x02) != 0);

		int dx = 0;
		int dy = 0;

		// dx is the shift along the writing direction and dy the shift across it; both are turned
		// into screen offsets by advanceDir below.
		if ((inFlags & FLAG_RIGHT) != 0) {
			dx = 0;
			dx -= measureTextRange(s, start, len);
		} else if ((inFlags & FLAG_HALF_X) != 0) {
			dx = 0;
			dx -= (measureTextRange(s, start, len) >> 1);
		}

		if ((inFlags & FLAG_BASELINE) != 0) {
			dy = 0;
			dy -= h;
		} else if ((inFlags & FLAG_BOTTOM) != 0) {
			dy = 0;
			dy -= realLineHeight;
		}

		if (advanceDir == 1) {
			x += dx;
			y += dy;
		} else if (advanceDir == 4) {
			// With right-to-left advance (4) and FLAG_RIGHT on a 40-pixel text, dx = -40 and the
			// pen starts at x + 40, moving back to x.
			x -= dx;
			y -= dy;
		} else if (advanceDir == 2) {
			x -= dy;
			y += dx;
		} else if (advanceDir == 8) {
			x -= dy;
			y -= dx;
		}

		cursor[0] = x;
		cursor[1] = y;

		int coding = s.getCoding();
		// Choose which offsetDeltas entry gives a frame's screen x and y. For advanceDir 1 the x
		// entry is 0 (dx_ofs) and for 4 it is 2 (mirrored); for vertical advance it comes from
		// lineDir, and likewise the y entry comes from lineDir when the advance is horizontal,
		// e.g. lineDir 8 gives entry 1 and lineDir 2 gives entry 3.
		byte dx_mapping = (byte) (((advanceDir & 5) != 0) ? ((advanceDir & 4) >> 1) : (((lineDir & 1) << 1) + (((~lineDir) & 2) >> 1)));
		byte dy_mapping = (byte) ((advanceDir & 0x0a) != 0 ? ((advanceDir & 8) >> 2)
				: ((lineDir & 2) + ((~lineDir) & 1)));
		// Missing-glyph boxes change the colour, so the caller's colour is restored at the end.
		int origColor = g.getColor();

		// The third argument is a count, not an end index, and the loop runs from start to
		// start+len.
		for (int i = start; i < start + len; i++) {
			short chr = s.unitAt(i);

			// soft hyphens are only drawn at the end of the range
			if ((chr == 173) && (i != (start + len - 1))) {
				continue;
			}

			short glyph = getGlyphIndex(chr, coding);
			int w = getGlyphWidth(glyph);

			// The pen still moves by header[6] + header[5]; a space with no glyph just leaves a
			// gap.
			if (glyph == -1) {
				// missing glyph: draw a crossed placeholder box
				if (chr != 32) {
					g.setColor(0xff00);
					g.fillRect(cursor[0], cursor[1], w, realLineHeight);
					g.setColor(0xff0000);
					g.drawLine(cursor[0], cursor[1], cursor[0] + w,
							cursor[1] + realLineHeight);
					g.drawLine(cursor[0], cursor[1] + realLineHeight,
							cursor[0] + w, cursor[1]);
				}
				moveCursor(cursor, w);
				continue;
			}

			// glyphData holds, at the glyph index, the advance, then a frame count, then six
			// bytes per frame: source x, source y, signed dx and dy, width and height. The index
			// is pre-incremented to step through this record.
			int count = glyphData[++glyph] & 0xFF;

			for (int j = 0; j < count; j++) {
			    // A rectangle font draws no frames here, but the pen still advances.
			    if ( rectangleFont ) {
			        continue;
			    }

				int x_ofs = glyphData[++glyph] & 0xFF;
				int y_ofs = glyphData[++glyph] & 0xFF;
				byte dx_ofs = glyphData[++glyph];
				byte dy_ofs = glyphData[++glyph];
				int frame_w = glyphData[++glyph] & 0xFF;
				int frame_h = glyphData[++glyph] & 0xFF;

				// [0] and [1] place the frame's left and top edges relative to the pen and
				// baseline; [2] and [3] are the same edges mirrored.
				offsetDeltas[0] = dx_ofs;
				offsetDeltas[1] = dy_ofs - h;
				offsetDeltas[2] = -dx_ofs - frame_w;
				offsetDeltas[3] = h - dy_ofs - frame_h;

				int dp_x = cursor[0] + offsetDeltas[dx_mapping];
				int dp_y = cursor[1] + offsetDeltas[dy_mapping];

				g.drawRegion((Image2) currentImage, x_ofs, y_ofs, frame_w, frame_h,
						header[7], dp_x, dp_y, 0);
			}

			moveCursor(cursor, w);
		}
		g.setColor(origColor);
	}

	/**
	 * wl is the array from wrapTextRange; start is a line number from 1, and line i spans units
	 * wl[i] up to wl[i+1]. Each line is drawn with drawText and the pen steps one line height
	 * along header[9].
	 */
	public static void drawWrappedLines(PackedString s, short[] wl, int start,
			int lineCount, int x, int y, int inFlags) {
		int shift = 0;
		int dx = 0;
		int dy = 0;
		int realLineHeight = getLineHeight();

		if ((inFlags & FLAG_VCENTER) != 0) {
			// Centering moves the block back by half its height in lines less one font size;
			// FLAG_BOTTOM moves it by the whole of that.
			shift = (wl[0] * realLineHeight) - header[2];
			shift = shift >> 1;
			// The flag is cleared and FLAG_TOP added, so drawText does not shift each line
			// vertically again.
			inFlags = inFlags ^ FLAG_VCENTER;
		} else if ((inFlags & FLAG_BOTTOM) != 0) {
			shift = (wl[0] * realLineHeight) - header[2];
			inFlags = inFlags ^ FLAG_BOTTOM;
		}

		int flags = inFlags | FLAG_TOP;
		if (header[9] == 1) {
			x -= shift;
			dx = realLineHeight;
		} else if (header[9] == 4) {
			x += shift;
			dx = -realLineHeight;
		} else if (header[9] == 2) {
			y -= shift;
			dy = realLineHeight;
		} else {
			y += shift;
			dy = -realLineHeight;
		}

		// The endcode is stored two slots after the last line start.
		int endcode = wl[(wl[0] & 0xFFFF) + 2];
		short chr = 0;

		for (int i = start; i < start + lineCount; i++) {
			int index = wl[i] & 0xFFFF;
			int length = (wl[i + 1] & 0xFFFF) - index;

			// A line ending in the endcode or a space is drawn without it; for "ab|cd" the first
			// line spans 0 to 3 and draws only "ab".
			if (((chr = s.unitAt((wl[i + 1] & 0xFFFF) - 1)) == endcode)
					|| (chr == 32)) {
				length--;
			}

			drawText(s, index, length, x, y, flags);
			x += dx;
			y += dy;
		}
	}

	/**
	 * The width is header[6] spacing plus either the missing-glyph width or the first byte of the
	 * glyph's record; g & 0xFFFF lets offsets above 32767 index correctly.
	 */
	private static int getGlyphWidth(short g) {
		int w = (header[6] & 0xFF);
		if (g == -1) {
			w += (header[5] & 0xFF);
		} else {
			w += (glyphData[g & 0xFFFF] & 0xFF);
		}
		return w;
	}

	private static short getGlyphIndex(short chr, int coding) {
		// Coding 0 units are raw codes, binary-searched over charCodes; a miss lands on the -1
		// sentinel in glyphIndex.
		if (coding == 0) {
			return glyphIndex[binarySearch(charCodes, chr, 0,
					charCodes.length - 1)];
		} else if ((chr >= 128) && (coding != localeVariants[currentLocale])) {
			return -1;
		} else {
			return glyphIndex[charToGlyph[chr] & 0xFFFF];
		}
	}

	/**
	 * Wraps the whole string into the shared buffer with '|' as forced line break and returns a
	 * copy trimmed to size.
	 */
	public static short[] wrapText(PackedString s, short[] buf, int width,
			short endcode) {
		return wrapTextRange(s, 0, s.length(), null, width, (short) '|');
	}

	/**
	 * Fills wl with wl[0] = line count, line starts from wl[1], then the end offset and the
	 * endcode. Breaks are greedy: a line overflowing width breaks after its last space or soft
	 * hyphen, or before the current unit if it has none. With glyphs 10 wide and width 30, "ab cd"
	 * breaks after the space at 3.
	 */
	public static short[] wrapTextRange(PackedString s, int start, int len,
			short[] wl, int width, short endcode) {
		boolean fixedSize = (wl == null);
		if (wl == null) {
			if (wrapBuffer == null) {
				wrapBuffer = new short[50];
			}
			wl = wrapBuffer;
		}

		int coding = s.getCoding();
		int currentWidth = 0;
		int breakWidth = 0;
		int breakIndex = -1;
		wl[1] = (short) start;
		int count = 2;

		for (int i = start; i < (len + start); i++) {
			short chr = s.unitAt(i);

			// The shared buffer grows by 50 while it still has room for the end offset and
			// endcode; a caller's array is never grown, so it must be large enough.
			if ((count + 3 >= wl.length) && (fixedSize)) {
				wrapBuffer = new short[wl.length + 50];
				System.arraycopy(wl, 0, wrapBuffer, 0, wl.length);
				wl = wrapBuffer;
			}

			// A forced break starts the next line after the endcode and resets all width tracking.
			if (chr == endcode) {
				wl[count++] = (short) (i + 1);
				currentWidth = 0;
				breakIndex = -1;
				breakWidth = 0;
				continue;
			}

			int w = getGlyphWidth(getGlyphIndex(chr, coding));
			currentWidth += w;
			breakWidth += w;

			if (currentWidth > width) {
				if (breakIndex == -1) {
					wl[count++] = (short) i;
				} else {
					wl[count++] = (short) (breakIndex + 1);
					// The new line already holds the units after the break point, including this
					// one.
					currentWidth = breakWidth;

					// An overflowing space or soft hyphen becomes the next line's break point.
					if ((chr == 32) || (chr == 173)) {
						breakIndex = i;
					} else {
						breakIndex = -1;
					}

					breakWidth = 0;
					continue;
				}
				currentWidth = w;
				breakWidth = 0;
			} else if ((chr == 32) || (chr == 173)) {
				breakIndex = i;
				breakWidth = 0;
			}
		}
		wl[0] = (short) (count - 1);
		wl[count] = (short) (len + start);
		wl[++count] = endcode;

		if (fixedSize) {
			short[] temp = new short[count + 1];
			System.arraycopy(wl, 0, temp, 0, temp.length);
			wl = temp;
		}
		return wl;
	}

	public static int measureText(PackedString s) {
		return measureTextRange(s, 0, s.length());
	}

	/**
	 * Sums getGlyphWidth over the range, so spacing and missing-glyph widths are included.
	 */
	public static int measureTextRange(PackedString s, int index, int len) {
		int w = 0;
		int coding = s.getCoding();
		for (int i = index; i < (index + len); i++) {
			w += getGlyphWidth(getGlyphIndex(s.unitAt(i), coding));
		}
		return w;
	}

	/**
	 * Pages are shared, so a group counts as loaded only while its page holds data and it owns
	 * that page.
	 */
	public static boolean isTextGroupLoaded(int id) {
		byte data[] = pageData[groupPage[id]];
		return (data != null && pageOwner[groupPage[id]] == id);
	}

	/**
	 * Reads the group's texts + 1 offsets and its data into the group's page and returns the
	 * group's text count; an IOException is swallowed and the count is still returned.
	 */
	public static int loadTextGroup(int id) {
		if (isTextGroupLoaded(id) && !reloading) {
			return groupTextCount[id];
		}

		try {
			// Groups with 0x40 always load from locale 0.
			byte variant = (byte) (((groupFlags[id] & 0x40) == 0) ? currentLocale
					: 0);
			InputStream in = null;

			if (loadMode == 0) {
				// single file per locale: skip the entries before this one
				in = midlet.getClass().getResourceAsStream(
						"/" + resourcePrefix + "t_"
								+ localeNames[variant]);
				// Each earlier group takes (count + 1) * 2 offset bytes plus its data; a group
				// with 4 texts and 100 data bytes skips 110. Groups with 0x40 are only counted in
				// the locale 0 file.
				for (int i = 1; i < id; i++) {
					if (((groupFlags[i] & 0x40) == 0) || (variant == 0)) {
						skipBytes(
								in,
								(((groupTextCount[i] + 1) << 1))
										+ (groupDataSizes[variant][i] & 0xFFFF));
					}
				}
			} else if (loadMode == 1) {
				String fname = "/" + resourcePrefix + "t_"
						+ localeNames[variant] + id;
				in = midlet.getClass().getResourceAsStream(fname);
			}

			int page = groupPage[id];
			// Buffers are sized for the largest group of the page, so any group of that page can
			// reuse them.
			if (pageOffsets[page] == null) {
				pageOffsets[page] = new short[pageCapacity[page]];
			}
			for (int i = 0; i < groupTextCount[id] + 1; i++) {
				scratchBytes[0] = (byte) in.read();
				scratchBytes[1] = (byte) in.read();
				pageOffsets[page][i] = readShort(scratchBytes, 0);
			}
			if (pageData[page] == null) {
				pageData[page] = new byte[pageSizes[page] & 0xFFFF];
			}
			readBytes(in, pageData[page], 0, groupDataSizes[variant][id] & 0xFFFF);
			pageOwner[page] = (byte) id;
			in.close();
		} catch (IOException ioe) {
		}
		return groupTextCount[id];
	}

	/**
	 * Frees the whole page of the group, shared with the other groups of that page; id 0, whose
	 * texts are in page 0 from the pack, is kept.
	 */
	public static void unloadTextGroup(int id) {
		if (id > 0) {
			pageData[groupPage[id]] = null;
			pageOffsets[groupPage[id]] = null;
		}
	}

	/**
	 * Returns the number of locales, or 0 when no MIDlet is set or the first byte is not 1. Next
	 * come the load mode, three flag bytes, the base text count and the locale, page and group
	 * counts; then per locale a 5-byte name, variant, mode and base offsets, then the base data
	 * and one entry per group.
	 */
	public static int loadTextPack(byte[] packData) {
		int ofs = 0;

		if (midlet == null) {
			return 0;
		}
		if (packData[ofs++] != 1) {
			return 0;
		}
		loadMode = packData[ofs++];

		// 24-bit font flags, base glyph span and the table counts
		fontFlags = ((packData[ofs++] & 0xFF) << 16);
		fontFlags |= ((packData[ofs++] & 0xFF) << 8);
		fontFlags |= (packData[ofs++] & 0xFF);
		short baseTextCount = readShort(packData, ofs);
		ofs += 2;
		int localesDefined = packData[ofs++];
		int maxPageId = packData[ofs++];
		int maxGroupId = packData[ofs++];
		int pageListSize = maxPageId + 1;
		int groupListSize = maxGroupId + 1;
		localeVariants = new byte[localesDefined];
		localeNames = new String[localesDefined];
		localeMode = new byte[localesDefined];
		groupTextCount = new short[groupListSize];
		groupFlags = new byte[groupListSize];
		groupPage = new byte[groupListSize];
		groupDataSizes = new short[localesDefined][groupListSize];
		pageSizes = new short[groupListSize];
		pageCapacity = new short[groupListSize];
		pageOwner = new byte[groupListSize];
		pageData = new byte[pageListSize][];
		pageOffsets = new short[pageListSize][];
		groupTextCount[0] = baseTextCount;
		short baseOffsetCount = (short) (baseTextCount + 1);

		for (int i = 0; i < localesDefined; i++) {
			localeNames[i] = new String(packData, ofs, 5).trim();
			ofs += 5;
			localeVariants[i] = packData[ofs++];
			localeMode[i] = packData[ofs++];

			if (baseTextCount > 0) {
				if (pageOffsets[0] == null) {
					// Page 0 keeps the base offsets for every locale one after another,
					// baseTextCount+1 per locale; its last entry is also the total length of the
					// base data.
					pageOffsets[0] = new short[localesDefined * baseOffsetCount];
				}
				for (int j = 0; j < baseOffsetCount; j++) {
					pageOffsets[0][(i * baseOffsetCount) + j] = readShort(
							packData, ofs);
					ofs += 2;
				}
			}
		}

		if (baseTextCount > 0) {
			short pageLen = pageOffsets[0][(localesDefined * baseOffsetCount) - 1];
			pageData[0] = new byte[pageLen];
			System.arraycopy(packData, ofs, pageData[0], 0, pageLen);
			ofs += pageLen;
		}
		// One byte per group: top two bits are flags, low six the page; then the text count and
		// one data size per locale, from which the page maxima grow.
		for (int i = 1; i < groupListSize; i++) {
			groupFlags[i] = (byte) (packData[ofs] & 0xC0);
			groupPage[i] = (byte) (packData[ofs] & 0x3F);
			ofs++;

			groupTextCount[i] = readShort(packData, ofs);
			ofs += 2;

			if (groupTextCount[i] + 1 > pageCapacity[groupPage[i]]) {
				pageCapacity[groupPage[i]] = (short) (groupTextCount[i] + 1);
			}
			for (int j = 0; j < localesDefined; j++) {
				groupDataSizes[j][i] = readShort(packData, ofs);

				if ((groupDataSizes[j][i] & 0xFFFF) > (pageSizes[groupPage[i]] & 0xFFFF)) {
					pageSizes[groupPage[i]] = groupDataSizes[j][i];
				}
				ofs += 2;
			}
		}

		// The character table is loaded now for a locale whose variant needs one.
		if (localeVariants[currentLocale] > 1) {
			loadCharTable(localeVariants[currentLocale]);
		}
		return localesDefined;
	}

	public static PackedString getBaseText(int locale, int index, PackedString s) {
		// Each locale's base offsets take groupTextCount[0]+1 slots, and entries with coding 0 hold two
		// bytes per unit, hence the shift.
		int pos = index + ((groupTextCount[0] + 1) * locale);

		if (s == null) {
			s = new PackedString();
		}

		s.data = pageData[0];
		s.start = pageOffsets[0][pos];
		s.charCount = (short) ((pageOffsets[0][pos + 1] - pageOffsets[0][pos])
				>> 1);
		s.coding = 0;
		return s;
	}

	/**
	 * id counts through all groups in order, group 0 first. For counts 5, 3 and 4, id 6 stops at
	 * next = 8 in group 1, with pos = 6 - (8 - 3) = 1.
	 */
	public static PackedString getText(int id, PackedString s) {
		int group = -1;
		int next = 0;

		// A running sum of group spans finds the group that holds id. If id lies past every
		// group, group stays -1 and the lookup fails.
		for (int i = 0; i < groupTextCount.length; i++) {
			next += groupTextCount[i];
			if (id < next) {
				group = i;
				break;
			}
		}
		int pos = id - (next - groupTextCount[group]);
		byte page = groupPage[group];

		if (s == null) {
			s = new PackedString();
		}

		s.data = pageData[page];
		s.start = pageOffsets[page][pos] & 0xFFFF;
		s.charCount = (short) ((pageOffsets[page][pos + 1] & 0xFFFF)
				- (pageOffsets[page][pos] & 0xFFFF));

		byte coding = localeVariants[currentLocale];
		// Either flag bit makes the group two bytes per unit, whatever the locale's coding.
		if ((groupFlags[group] & ~0x3F) != 0) {
			coding = 0;
		}

		if (coding == 0) {
			s.charCount >>= 1;
		}
		s.coding = coding;
		return s;
	}

	public static int getLocaleIndex() {
		return currentLocale;
	}

	/**
	 * Returns true when the requested index is current afterwards; an out-of-range index leaves
	 * the locale as it was and returns false.
	 */
	public static boolean setLocale(int localeIndex) {
		byte old = currentLocale;
		if (localeNames == null) {
		} else if ((localeIndex >= 0) && (localeIndex < localeNames.length)) {
			currentLocale = (byte) localeIndex;
		}

		if (currentLocale != old) {
			reloading = true;
			// Only loaded groups without 0x40 are refilled for the new locale.
			for (int i = 1; i < groupPage.length; i++) {
				if (isTextGroupLoaded(i) && ((groupFlags[i] & 0x40) == 0)) {
					loadTextGroup(i);
				}
			}
			reloading = false;

			// The character table is loaded only when the variant changes to one above 1.
			if ((localeVariants[currentLocale] != localeVariants[old])
					&& (localeVariants[currentLocale] > 1)) {
				loadCharTable(localeVariants[currentLocale]);
			}
		}
		if (currentLocale == localeIndex) {
			return true;
		}
		return false;
	}

	public static void setMidlet(MIDlet mi) {
		midlet = mi;
	}

	/**
	 * A default other than -1 is returned unchanged. Otherwise the Force-Locale property picks a
	 * mode: missing or shorter than two letters uses the device locale; "menu" does too but
	 * returns -1 - index; "auto-xx" tries the device locale and then xx; any other value is
	 * matched as a name, falling back to the device locale. A result of -1 means nothing matched.
	 */
	public static int resolveLocale(int defaultLocaleIndex) {
		if (localeNames.length == 1) {
			return 0;
		}
		String reqLang = midlet.getAppProperty("Force-Locale");
		String[] shortNames = new String[localeNames.length];
		System.arraycopy(localeNames, 0, shortNames, 0, shortNames.length);
		byte resolveMode = 0;
		int rv = defaultLocaleIndex;
		int i = 0;
		int j = 0;

		if (rv == -1) {
			if (reqLang == null) {
				resolveMode = 2;
			} else {
				reqLang = reqLang.toLowerCase().trim();
				if (reqLang.length() < 2) {
					resolveMode = 2;
				} else if (reqLang.equals("menu")) {
					resolveMode = 1;
				} else if (reqLang.startsWith("auto-")) {
					resolveMode = 3;
					reqLang = reqLang.substring(5);
				} else {
					resolveMode = 4;
				}
			}

			// shorten locale names to their language code where unambiguous
			for (i = 0; i < shortNames.length; i++) {
				// A name is cut to its first two letters only if no other name starts with them;
				// "en-us" and "fr-fr" become "en" and "fr", while "en-us" and "en-gb" both stay
				// whole.
				if (shortNames[i].length() > 2) {
					String candidate = shortNames[i].substring(0, 2);
					boolean c = true;
					for (j = 0; j < shortNames.length; j++) {
						if ((i == j) || !shortNames[j].startsWith(candidate)) {
							continue;
						}
						c = false;
						break;
					}
					if (c) {
						shortNames[i] = candidate;
					}
				}
			}

			if ((resolveMode == 2) || (resolveMode == 3)
					|| (resolveMode == 1)) {
				rv = findLocaleIndex(shortNames);
				if ((resolveMode == 1) && (rv > -1)) {
					// In menu mode a device match at index 2 becomes -3, which stays negative.
					rv = -1 - rv;
				}
			}

			if ((resolveMode == 4)
					|| ((resolveMode == 3) && (rv == -1))) {
				for (i = 0; i < shortNames.length; i++) {
					if (reqLang.startsWith(shortNames[i])) {
						rv = i;
						break;
					}
				}
			}
			if ((resolveMode == 4) && (rv == -1)) {
				rv = findLocaleIndex(shortNames);
			}
		}
		return rv;
	}

	public static void setPainter(Painter gr) {
		g = null;
		g = gr;
	}

	/**
	 * Stores d as the entry tagged id / 10 in record id % 10 + 1, so id 23 goes to record 4 with
	 * tag 2. An entry of the same length is overwritten in place, a shorter one is shrunk with the
	 * later entries shifted down, and a longer or missing one is rebuilt in a new buffer; errors
	 * are swallowed and nothing is saved.
	 */
	public static void saveRecord(int id, byte[] d) {
		try {
			openRecord(id, true);
			// A record with no data yet gets a buffer holding only this entry.
			if (recordBuffer == null) {
				recordBuffer = new byte[d.length + 3];
				recordBuffer[0] = (byte) recordTag;
				recordBuffer[1] = (byte) (d.length >> 8);
				recordBuffer[2] = (byte) d.length;
				System.arraycopy(d, 0, recordBuffer, 3, d.length);
				writeRecord(recordId, recordBuffer, recordBuffer.length);
			} else {
				int len = 0;
				if (recordPos < recordBuffer.length) {
					len = ((recordBuffer[recordPos + 1] & 0xFF) << 8)
							| (recordBuffer[recordPos + 2] & 0xFF);
				}
				if (len == d.length) {
					recordPos += 3;
					System.arraycopy(d, 0, recordBuffer, recordPos, d.length);
					writeRecord(recordId, recordBuffer, recordBuffer.length);
				} else if (len > d.length) {
					// Steps over the tag byte and rewrites the length before moving the later
					// entries down.
					recordPos += 1;
					recordBuffer[recordPos++] = (byte) (d.length >> 8);
					recordBuffer[recordPos++] = (byte) d.length;
					System.arraycopy(d, 0, recordBuffer, recordPos, d.length);
					System.arraycopy(recordBuffer, recordPos + len,
							recordBuffer, recordPos + d.length,
							recordBuffer.length - (recordPos) - len);
					writeRecord(recordId, recordBuffer, recordBuffer.length
							- len + d.length);
				} else {
					int size = recordBuffer.length - len + d.length;
					if (len == 0) {
						// A missing entry (len 0) needs room for its tag and length bytes as well.
						size += 3;
					}
					byte[] b = new byte[size];
					System.arraycopy(recordBuffer, 0, b, 0, recordPos);
					b[recordPos++] = (byte) recordTag;
					b[recordPos++] = (byte) (d.length >> 8);
					b[recordPos++] = (byte) d.length;
					System.arraycopy(d, 0, b, recordPos, d.length);
					if (len != 0) {
						System.arraycopy(recordBuffer, recordPos + len, b,
								recordPos + d.length, recordBuffer.length
										- (recordPos + len));
					}
					writeRecord(recordId, b, b.length);
				}
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns a copy of the entry's data, or null when the record or the tag is absent or an error
	 * occurs.
	 */
	public static byte[] loadRecord(int id) {
		try {
			openRecord(id, false);
			if (recordOpen) {
				int len = ((recordBuffer[recordPos + 1] & 0xFF) << 8)
						| (recordBuffer[recordPos + 2] & 0xFF);
				byte[] d = new byte[len];
				System.arraycopy(recordBuffer, recordPos + 3, d, 0, len);
				recordStore.closeRecordStore();
				return d;
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		return null;
	}

	// each record holds entries of: tag byte, 16-bit length, data
	private static void openRecord(int id, boolean createIfNotExist)
			throws RecordStoreException {
		recordOpen = true;
		// ids 0 to 9 map to records 1 to 10 with tag 0; id 37 maps to record 8 with tag 3.
		recordId = (id % 10) + 1;
		recordTag = (byte) (id / 10);

		recordStore = RecordStore.openRecordStore("sdk",
				true);
		recordPos = 0;

		if (createIfNotExist) {
			// Record ids start at 1 and increase, so empty records are added until recordId
			// exists.
			for (int i = recordStore.getNumRecords() + 1; i <= recordId; i++) {
				recordStore.addRecord(EMPTY_BYTES, 0, 0);
			}
		} else if (recordStore.getNumRecords() < recordId) {
			recordOpen = false;
			return;
		}

		// getRecord gives null for a record with no data, which counts as no entry.
		recordBuffer = recordStore.getRecord(recordId);

		if (recordBuffer == null) {
			recordOpen = false;
			return;
		}

		// Each step jumps over one entry's 3-byte header and data; the loop stops at the matching
		// tag or the end.
		while ((recordPos < recordBuffer.length)
				&& (recordBuffer[recordPos] != recordTag)) {
			recordPos += ((recordBuffer[recordPos + 1] & 0xFF) << 8)
					| (recordBuffer[recordPos + 2] & 0xFF);
			recordPos += 3;
		}

		recordOpen = (recordPos < recordBuffer.length);
	}

	private static void writeRecord(int id, byte[] d, int len)
			throws RecordStoreException {
		recordStore.setRecord(id, d, 0, len);
	}

	static short readShort(byte[] data, int ofs) {
		// Big-endian and signed: bytes 0x01, 0x02 give 258.
		return (short) (((data[ofs] & 0xFF) << 8) | (data[ofs + 1] & 0xFF));
	}

	/**
	 * Maps a character code to 128 + its slot in the current character table, the inverse of
	 * charFromIndex; a miss gives 256.
	 */
	static short lookupCharIndex(short chr) {
		return (short) (binarySearch(charCodeTable, chr, 0,
				charCodeTable.length - 1) + 128);
	}

	static short charFromIndex(short i) {
		return charCodeTable[(i - 128)];
	}

	/**
	 * Returns the first name that the lowercased device locale starts with. If a name longer than
	 * the device locale starts with it, -1 is returned at once, e.g. a device locale "en" with a
	 * name "en-us".
	 */
	private static byte findLocaleIndex(String[] names) {
		byte detected = -1;
		String val;

		if ((val = System.getProperty("microedition.locale")) != null) {
			val = val.toLowerCase().trim();
			int length = val.length();
			if (length < 2) {
				return -1;
			}
			for (int i = 0; i < names.length; i++) {
				if ((names[i].length() > length) && names[i].startsWith(val)) {
					return -1;
				} else if (val.startsWith(names[i])) {
					return (byte) i;
				}
			}
		}
		return detected;
	}

	/**
	 * If the key is absent this returns array.length and not a negative value; callers depend on
	 * that, as gi[codeCount] is -1 so a lookup that misses gives glyph -1.
	 */
	private static int binarySearch(short[] array, int key, int from, int to) {
		// The table holds codes up to 0xFFFF and the callers pass them as shorts, so the key is
		// taken unsigned as the table values are.
		key &= 0xFFFF;
		while (from <= to) {
			int mid = (from + to) >> 1;
			int v = array[mid] & 0xFFFF;

			if (key == v) {
				return mid;
			}

			if (key < v) {
				to = mid - 1;
			} else {
				from = mid + 1;
			}
		}
		return array.length;
	}

	/**
	 * The charmap resource holds 128 shorts (256 bytes) per variant present in fontFlags. The
	 * offset counts the present variants below this one: with bits 1 and 3 set, variant 4 skips
	 * 512 bytes.
	 */
	private static void loadCharTable(byte variant) {
		int offset = 0;
		for (int i = 1; i < variant; i++) {
			if ((fontFlags & (1 << i)) != 0) {
				offset++;
			}
		}

		if (charCodeTable == null) {
			charCodeTable = new short[128];
		}

		try {
			InputStream in = midlet.getClass().getResourceAsStream(
					("/" + resourcePrefix + "charmap"));
			skipBytes(in, (offset << 8));
			for (int i = 0; i < 128; i++) {
				scratchBytes[0] = (byte) in.read();
				scratchBytes[1] = (byte) in.read();
				charCodeTable[i] = readShort(scratchBytes, 0);
			}
			in.close();
		} catch (IOException ioe) {
		}

		// The font index is rebuilt only when a font state is installed and header[10] bit 0x04 is
		// clear.
		if ((savedState != null) && ((header[10] & 0x04) == 0)) {
			rebuildCharIndex();
		}
	}

	/**
	 * Unit 128 + k maps to the glyph of charCodeTable[k]; recording the variant in header[11]
	 * tells restoreState that this half is current.
	 */
	private static void rebuildCharIndex() {
		for (short i = 128; i < 256; i++) {
			charToGlyph[i] = (short) binarySearch(charCodes,
					charFromIndex(i), 0, charCodes.length - 1);
		}
		header[11] = localeVariants[currentLocale];
	}

	static Painter createPainter() {
		return new Painter();
	}

	public static Image2 createImage(int w, int h) {
		Image2 i = new Image2();
		i.setImage(Image.createImage(w, h));
		return i;
	}

	public static Image2 createImage(byte[] data, int offset, int len) {
		Image2 i = new Image2();
		i.setImage(javax.microedition.lcdui.Image.createImage(data, 0, len));
		return i;
	}

	public static Image2 createImage(String name) throws IOException {
		Image2 i = new Image2();
		i.setImage(Image.createImage(name));
		return i;
	}

	public static Image2 createImage(InputStream in) throws IOException {
		Image2 i = new Image2();
		i.setImage(Image.createImage(in));
		return i;
	}

	public static int readBytes(InputStream in, byte[] buffer, int ofs, int len)
			throws IOException {
		// read may give fewer bytes than asked, so it is called until all are read or the stream
		// ends; -1 only when it ends before any byte.
		int n = 0, k;
		while (n < len && (k = in.read(buffer, ofs + n, len - n)) != -1) {
			n += k;
		}
		return (n == 0 && len > 0) ? -1 : n;
	}

	private BitmapFont() {
	}

    /**
     * Makes the platform request, then exits; each step swallows its own exception, so the exit
     * runs even if the request fails.
     */
    public static void exitApp( String aPlatformRequest )
    {
        try
        {
            midlet.platformRequest( aPlatformRequest );
        }
        catch ( Exception e )
        {
        }

        try
        {
            SDKMIDlet.exit();
            midlet.notifyDestroyed();
            
        }
        catch ( Exception e )
        {
        }
    }
}
