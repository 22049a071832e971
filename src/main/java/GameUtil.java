/*
 * Static helpers shared by the game: colour packing, opaque or translucent rectangles and frames,
 * polygons, image drawing with transforms and anchors, system-font and sprite-sheet text layout,
 * string and byte utilities, resource pack loading, record storage and random numbers. Resource
 * loading goes through resourceChunks. loadChunks reads and unscrambles a whole pack into it,
 * getChunkImage and copyChunk read from it, and clearChunks drops it, so those readers work only
 * between a load and a clear. The text helpers depend on currentFont and fontHeight, which the
 * static initializer sets through setFontSize before any other call can run. midlet must be set
 * before any resource is read, because loading resolves paths through its class.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameUtil {
	/**
	 * Read by NameEntryCanvas as the animation clock for its cursor and its highlighted row.
	 */
	public static int frameCounter;
	/**
	 * Must be set before loadChunks or loadChunk, which fetch resources through its class.
	 */
	public static MIDlet midlet;
	public static int frameMillis = 66;
	public static boolean isPaused = false;
	/**
	 * NameEntryCanvas computes its layout constants from these values when that class initializes,
	 * so later changes do not reach those constants.
	 */
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static int lastKey;
	public static Font currentFont;
	public static int fontHeight;
	/**
	 * Chunks of the last pack read by loadChunks, already unscrambled; null before any load and
	 * after clearChunks.
	 */
	public static byte[][] resourceChunks;
	private static Random random;
	
	static {
		// The font is set here so that textWidth and the text drawing helpers find a font from the
		// first call on.
		setFontSize(Font.SIZE_SMALL);
		random = new Random();
		buildCrcTable();
	}
	
	/**
	 * Packs the components into opaque ARGB, masking each one to 8 bits: rgb(255, 128, 0) gives
	 * 0xFFFF8000, and an out-of-range 256 turns into 0.
	 */
	public static final int rgb(int r, int g, int b) {
		return 0xFF000000 | (b & 0xFF) | ((g << 8) & 0xFF00) | ((r << 16) & 0xFF0000);
	}
	
	public static final void fillColorRect(Graphics g, int x, int y, int width, int height, int color) {
		// The top byte is alpha. Fully opaque colours use the plain fillRect, fully transparent
		// ones draw nothing, and anything in between is blended through an ARGB buffer with
		// drawRGB.
		if ((color & -16777216) == -16777216) {
			g.setColor(color);
			g.fillRect(x, y, width, height);
		} else if ((color & -16777216) != 0) {
			int[] colors = new int[width * height];
			colors[0] = color;
			// fill the buffer by doubling the already copied block
			for (int r = 1; r < colors.length; r += r) {
				// Each pass copies the filled prefix onto the next block and clips the copy at the
				// end; for 10 pixels the copies are 1, 2, 4 and then 2 elements.
				System.arraycopy(colors, 0, colors, r, r + r > colors.length ? colors.length - r : r);
			}
			g.drawRGB(colors, 0, width, x, y, width, height, true);
		}
	}
	
	/**
	 * The four strips form a pinwheel, so each corner pixel is covered once and translucent
	 * borders do not blend twice there. Top spans all but the right stroke, right all but the
	 * bottom stroke, bottom all but the left stroke, and left all but the top stroke.
	 */
	public static final void fillFrame(Graphics g, int x, int y, int w, int h, int strokeWidth, int color) {
		fillColorRect(g, x, y, w - strokeWidth, strokeWidth, color);
		fillColorRect(g, x + w - strokeWidth, y, strokeWidth, h - strokeWidth, color);
		fillColorRect(g, x + strokeWidth, y + h - strokeWidth, w - strokeWidth, strokeWidth, color);
		fillColorRect(g, x, y + strokeWidth, strokeWidth, h - strokeWidth, color);
	}
	
	public static final void fillPolygon(Graphics g, int[] xPoints, int[] yPoints, int color) {
		g.setColor(color);
		// Fans triangles (0, i, i+1) out of vertex 0, which covers a convex polygon exactly; fewer
		// than three points draws nothing.
		int i = xPoints.length - 2;
		while (i > 0) {
			g.fillTriangle(xPoints[0], yPoints[0], xPoints[i], yPoints[i], xPoints[i + 1], yPoints[i + 1]);
			i--;
		}
	}
	
	public static final void drawPolygonOutline(Graphics g, int[] xPoints, int[] yPoints, int color) {
		g.setColor(color);
		int last = xPoints.length - 1;
		int i = 0;
		while (i < last) {
			g.drawLine(xPoints[i], yPoints[i], xPoints[i + 1], yPoints[i + 1]);
			i++;
		}
		// Closes the outline from the last point back to the first.
		g.drawLine(xPoints[last], yPoints[last], xPoints[0], yPoints[0]);
	}
	
	public static final void drawImageRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int x, int y) {
		// drawRegion throws IllegalArgumentException when the region falls outside the image, so
		// such a call draws nothing instead of failing.
		try {
			g.drawRegion(img, sx, sy, sw, sh, 0, x, y, Graphics.TOP | Graphics.LEFT);
		} catch (IllegalArgumentException illegalargumentexception) {
		}
	}
	
	public static final void drawImageTransformed(Graphics g, Image img, int x, int y, int trans) {
		// A transform of 0 leaves the image as it is, so a plain drawImage is enough.
		if (trans == 0) {
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), trans, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public static void drawImageAligned(Graphics g, Image img, int x, int y, int w, int h, int trans, int anchor) {
		int width;
		int height;
		// transforms from 4 on swap width and height
		if (trans < 4) {
			width = img.getWidth();
			height = img.getHeight();
		} else {
			width = img.getHeight();
			height = img.getWidth();
		}
		// LEFT keeps x, RIGHT puts the right edge at x + w, and no horizontal flag centres the
		// image; with w = 40 and a 20-wide image, the centred x is x + 10. Vertical placement
		// follows the same rule with TOP, BOTTOM and h.
		int drawX = ((anchor & Graphics.LEFT) != 0 ? x : ((anchor & Graphics.RIGHT) != 0 ? (x + w - width) : (x + ((w - width) >> 1))));
		int drawY = ((anchor & Graphics.TOP) != 0 ? y : ((anchor & Graphics.BOTTOM) != 0 ? (y + h - height) : (y + ((h - height) >> 1))));
		drawImageTransformed(g, img, drawX, drawY, trans);
	}
	
	public static final void drawImageWave(Graphics g, Image img, int x, int y, int stripWidth, int amplitude, int period, int frame) {
		// Draws the image one row at a time from a strip of stripWidth columns centred in it. Each
		// row is shifted sideways by amplitude times the FixedMath.sin value, shifted right 8
		// bits. The phase passes through 360 units every period rows and moves with frame, so the
		// wave travels as frame changes.
		int offsetX = (img.getWidth() - stripWidth) >> 1;
		int row = 0;
		while (row < img.getHeight()) {
			drawImageRegion(g, img, offsetX, row, stripWidth, 1, x + offsetX + ((amplitude * FixedMath.sin((((row - frame) * 360) / period) << 8)) >> 8), y + row);
			row++;
		}
	}
	
	public static final void setFontSize(int size) {
		// A new Font is made only when the size changes.
		if (currentFont == null || currentFont.getSize() != size) {
			currentFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
			fontHeight = currentFont.getHeight();
		}
	}
	
	public static final int textWidth(String str) {
		return currentFont.stringWidth(str);
	}
	
	// Each bit of outlineMask enables one of the 3x3 offsets around the text.
	private static void drawOutlinedText(Graphics g, String str, int x, int y, int color, int outlineColor, int outlineMask) {
		g.setFont(currentFont);
		if (outlineMask != 0) {
			g.setColor(outlineColor);
			// Mask bits are read low first, row by row from the top-left: bit 0 is (x-1, y-1), bit
			// 4 is the text position itself, and bit 8 is (x+1, y+1). A mask of 0x1EF draws all
			// eight neighbours. The outline goes first so the main text lands on top of it.
			int dy = y - 1;
			while (dy <= y + 1) {
				for (int dx = x - 1; dx <= x + 1; dx++) {
					if ((outlineMask & 1) != 0) {
						g.drawString(str, dx, dy, Graphics.TOP | Graphics.LEFT);
					}
					outlineMask >>= 1;
				}
				dy++;
			}
		}
		g.setColor(color);
		g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public static final void drawAlignedText(Graphics g, String str, int color, int outlineColor, int x, int y, int boxWidth, int boxHeight, int outlineMask, int anchor) {
		int width = textWidth(str);
		int drawX = ((anchor & Graphics.LEFT) != 0 ? x : ((anchor & Graphics.RIGHT) != 0 ? (x + boxWidth - width) : (x + ((boxWidth - width) >> 1))));
		// Width and height come from currentFont, the same font drawOutlinedText draws with, so a
		// setFontSize call beforehand sets both the size and the layout.
		int drawY = ((anchor & Graphics.TOP) != 0 ? y : ((anchor & Graphics.BOTTOM) != 0 ? (y + boxHeight - fontHeight) : (y + ((boxHeight - fontHeight) >> 1))));
		drawOutlinedText(g, str, drawX, drawY, color, outlineColor, outlineMask);
	}
	
	private static void drawSpriteText(Graphics g, SpriteSheet sheet, char baseChar, int letterSpacing, String text, int x, int y) {
		int drawX = x;
		int i = 0;
		while (i < text.length()) {
			// The frame index is the character's offset from baseChar, so with base 'A' the letter
			// 'C' draws frame 2; each advance uses that frame's own width plus letterSpacing.
			int frame = text.charAt(i) - baseChar;
			sheet.drawFrame(g, frame, drawX, y);
			drawX += sheet.getFrameWidth(frame) + letterSpacing;
			i++;
		}
	}
	
	public static final void drawAlignedSpriteText(Graphics g, SpriteSheet sheet, char baseChar, int letterSpacing, String text, int x, int y, int boxWidth, int boxHeight, int anchor) {
		// The width estimate assumes every frame is as wide as frame 0. With 10-pixel frames,
		// spacing 1 and "ABC", it is 11 * 3 - 1 = 32. Text made of frames of other widths can sit
		// off centre.
		int width = (sheet.getFrameWidth(0) + letterSpacing) * text.length() - letterSpacing;
		int height = sheet.getFrameHeight(0);
		int drawX = ((anchor & Graphics.LEFT) != 0 ? x : ((anchor & Graphics.RIGHT) != 0 ? (x + boxWidth - width) : (x + ((boxWidth - width) >> 1))));
		int drawY = ((anchor & Graphics.TOP) != 0 ? y : ((anchor & Graphics.BOTTOM) != 0 ? (y + boxHeight - height) : (y + ((boxHeight - height) >> 1))));
		drawSpriteText(g, sheet, baseChar, letterSpacing, text, drawX, drawY);
	}
	
	/**
	 * Formats a count of seconds as minutes and seconds with two-digit padding: 125 gives "02:05",
	 * while 6000 or more gives three minute digits.
	 */
	public static final String formatTime(int n) {
		StringBuffer sb = new StringBuffer();
		if ((n / 60) < 10) {
			sb.append("0");
		}
		sb.append(n / 60).append(":");
		if ((n % 60) < 10) {
			sb.append("0");
		}
		return sb.append(n % 60).toString();
	}
	
	public static final String bytesToString(byte[] data) {
		String s;
		// Tries the standard charset name first and a second spelling if the platform rejects it;
		// returns null when neither decodes.
		try {
			s = new String(data, "UTF-8");
		} catch (Exception exception) {
			try {
				s = new String(data, "UTF8");
			} catch (Exception exception1) {
				return null;
			}
		}
		return s;
	}
	
	public static final String[] splitBytes(byte[] data, char delimiter) {
		return splitString(bytesToString(data), delimiter);
	}
	
	public static final String[] splitString(String str, char delimiter) {
		int start = 0;
		int end = 0;
		Vector v = new Vector();
		// The loop test uses the previous end, so a trailing delimiter yields a final empty
		// string. "a,b" gives [a, b], "a," gives [a, ], "a,,b" keeps the empty middle piece, and
		// an empty string gives no elements.
		while (end < str.length()) {
			if ((end = str.indexOf(delimiter, start)) == -1) {
				end = str.length();
			}
			v.addElement(str.substring(start, end));
			start = end + 1;
		}
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}
	
	public static final Image createBlankImage(int w, int h) {
		return Image.createImage(w, h);
	}
	
	public static final byte[][] loadChunks(String resourcePath) {
		try {
			// The previous pack is released and a collection requested before the new arrays are
			// allocated, so the old pack can be freed first.
			GameUtil.resourceChunks = null;
			collectGarbage();
			InputStream in = midlet.getClass().getResourceAsStream(resourcePath);
			DataInputStream dataIn = new DataInputStream(in);
			// Pack layout is a big-endian short chunk count, then for each chunk a short length
			// followed by that many bytes. Lengths are signed shorts, so one chunk can hold at
			// most 32767 bytes.
			short count = dataIn.readShort();
			GameUtil.resourceChunks = new byte[count][];
			// every byte is stored shifted by a key derived from the chunk count
			int key = (count << 1) + 1;
			int i = 0;
			while (i < count) {
				short length = dataIn.readShort();
				GameUtil.resourceChunks[i] = new byte[length];
				dataIn.readFully(GameUtil.resourceChunks[i]);
				int j = length - 1;
				while (j >= 0) {
					// Byte subtraction wraps modulo 256: a pack of 3 chunks uses key 7, so a
					// stored 5 reads back as -2.
					GameUtil.resourceChunks[i][j] -= key;
					j--;
				}
				i++;
			}
			in.close();
		} catch (IOException ioexception) {
		}
		// After a read error, this returns the array as far as it was filled, or null if the count
		// itself could not be read.
		return GameUtil.resourceChunks;
	}
	
	private static void collectGarbage() {
		// Requests a collection and yields, so the platform gets a chance to reclaim memory before
		// a large allocation.
		System.gc();
		Thread.yield();
	}
	
	public static void clearChunks() {
		GameUtil.resourceChunks = null;
	}
	
	public static final Image loadImage(String resourcePath) {
		Image img = null;
		try {
			img = Image.createImage(resourcePath);
		} catch (Exception exception) {
		}
		return img;
	}
	
	public static final Image getChunkImage(int chunkIndex) {
		// Reads from resourceChunks, so it works only after loadChunks and before clearChunks.
		return createImageFromBytes(resourceChunks[chunkIndex]);
	}
	
	private static Image createImageFromBytes(byte[] data) {
		collectGarbage();
		return Image.createImage(data, 0, data.length);
	}
	
	public static final byte[] copyChunk(int chunkIndex) {
		// Returns a separate copy, so the bytes stay usable after clearChunks drops the pack.
		byte[] copy = new byte[resourceChunks[chunkIndex].length];
		System.arraycopy(resourceChunks[chunkIndex], 0, copy, 0, copy.length);
		return copy;
	}
	
	public static final byte[] loadChunk(String resourcePath, int chunkIndex) {
		byte[] data = null;
		try {
			collectGarbage();
			InputStream in = midlet.getClass().getResourceAsStream(resourcePath);
			DataInputStream dataIn = new DataInputStream(in);
			short count = dataIn.readShort();
			int i = 0;
			// Skips the earlier chunks by reading each length and jumping over that many bytes, so
			// only the requested chunk is allocated. The same count-based key as in loadChunks
			// then unscrambles it.
			while (i < chunkIndex && i < count) {
				dataIn.skipBytes(dataIn.readShort());
				i++;
			}
			short length = dataIn.readShort();
			data = new byte[length];
			dataIn.readFully(data);
			int key = (count << 1) + 1;
			int j = length - 1;
			while (j >= 0) {
				data[j] -= key;
				j--;
			}
			in.close();
		} catch (Exception exception) {
		}
		return data;
	}
	
	public static final byte[] loadRecord() {
		byte[] data = null;
		try {
			RecordStore store = RecordStore.openRecordStore("Fireworks", true);
			// Only record 1 is read, matching saveRecord, which writes a single record into a
			// freshly recreated store.
			if (store.getNumRecords() > 0) {
				data = store.getRecord(1);
			}
			store.closeRecordStore();
		} catch (Exception exception) {
		}
		return data;
	}
	
	public static final void saveRecord(byte[] data) {
		try {
			// Recreating the store makes the new record its only one, and the first record in a
			// fresh store gets ID 1, which is the ID loadRecord reads.
			RecordStore.deleteRecordStore("Fireworks");
			RecordStore store = RecordStore.openRecordStore("Fireworks", true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception exception) {
		}
	}
	
	/**
	 * A positive insertCount opens a zero-filled gap at insertPos; a negative one removes
	 * -insertCount bytes starting there. For a 5-byte source and insertPos 2, count 3 gives 8
	 * bytes with zeros at 2..4, and count -2 gives 3 bytes: source[0], source[1], source[4].
	 */
	public static final byte[] insertBytes(byte[] source, int insertPos, int insertCount) {
		byte[] result = new byte[source.length + insertCount];
		System.arraycopy(source, 0, result, 0, insertPos);
		if (insertCount > 0) {
			System.arraycopy(source, insertPos, result, insertPos + insertCount, source.length - insertPos);
		} else {
			System.arraycopy(source, insertPos - insertCount, result, insertPos, source.length + insertCount - insertPos);
		}
		return result;
	}
	
	public static int randomInt(int min, int max) {
		// The unsigned shift keeps the value non-negative before the modulo, so the result lies in
		// min..max inclusive; randomInt(1, 6) yields 1 to 6.
		return ((random.nextInt() >>> 1) % (max - min + 1)) + min;
	}
	
	/**
	 * Builds the reflected CRC-32 lookup table for polynomial 0xEDB88320 by running each byte
	 * value through eight shift-and-xor steps.
	 */
	private static final int[] buildCrcTable() {
		int[] crcTable = new int[256];
		int i = 0;
		while (i < 256) {
			int c = i;
			int j = 0;
			while (j < 8) {
				c = ((c & 1) != 0) ? ((c >>> 1) ^ 0xEDB88320) : (c >>> 1);
				j++;
			}
			crcTable[i] = c;
			i++;
		}
		return crcTable;
	}
	
	/**
	 * Uses the same pinwheel layout as fillFrame, drawn through fillRectSafe.
	 */
	public static final void drawFrameBorder(Graphics g, int x, int y, int width, int height, int thickness, int color) {
		fillRectSafe(g, x, y, width - thickness, thickness, color);
		fillRectSafe(g, x + width - thickness, y, thickness, height - thickness, color);
		fillRectSafe(g, x + thickness, y + height - thickness, width - thickness, thickness, color);
		fillRectSafe(g, x, y + thickness, thickness, height - thickness, color);
	}
	
	public static final void fillRectSafe(Graphics g, int x, int y, int width, int height, int color) {
		if ((color & -16777216) == -16777216) {
			g.setColor(color);
			g.fillRect(x, y, width, height);
		} else if ((color & -16777216) == 0) {
		} else {
			// Only one row is built, so memory grows with width rather than with width times
			// height.
			int[] colors = new int[width];
			colors[0] = color;
			// fill the buffer by doubling the already copied block
			for (int r = 1; r < colors.length; r += r) {
				System.arraycopy(colors, 0, colors, r, r + r > colors.length ? colors.length - r : r);
			}
			try {
				// a scan length of 0 repeats the single row for every line
				g.drawRGB(colors, 0, 0, x, y, width, height, true);
			} catch (RuntimeException runtimeexception) {
				// If the device rejects a zero scan length, the same row is drawn once per line,
				// from the bottom up.
				int i = height;
				while (--i >= 0) {
					g.drawRGB(colors, 0, width, x, y + i, width, 1, true);
				}
			}
		}
	}
}
