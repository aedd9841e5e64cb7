/*
 * Loads sprite data from a stream and draws it onto a MIDP Graphics within a 128-pixel-wide clip
 * covering rows 14 to 113. Two formats exist. Part-based sprites build frames from rectangles cut
 * out of the shared sheetImages. Kinds 0x83 and 0x84 are run-length-encoded frames, read from a
 * resource and decoded through static 16-color palettes into RGB images. load must run before
 * draw, and for kind 0x84 it also fills the paletteBank rows that renderImage reads by bank.
 * buildCache and clearCache manage pre-rendered images that drawFrame uses, for kind 0x84 only,
 * instead of decoding.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	public static Sprite[] sprites;

	/**
	 * Sheet images for part-based sprites, picked by imageIndex (kind minus 0x81, so kind 0x81
	 * uses slot 0).
	 */
	public static Image[] sheetImages = new Image[4];

	/**
	 * Set by load to the kind 0x84 sprite.
	 */
	public static Sprite current;

	/**
	 * When 1, renderImage may paint the frame's 4x4 patch over the decoded pixels.
	 */
	public int colorMode;
	// index in sprites, recorded for the replay
	public int id;
	/**
	 * Format tag read first by load: 0x84 and 0x83 select the run-length resource format, any
	 * other value the part-based format.
	 */
	private int kind; 

	private int imageIndex;	

	/**
	 * Four bytes per part: source x, y, width and height in the sheet image, read back as unsigned
	 * by drawParts.
	 */
	private byte[] partData;

	/**
	 * Per frame, groups of four shorts: part index, flip flags (bit 0 horizontal, bit 1 vertical),
	 * x offset, y offset.
	 */
	private short[][] frameParts;

	/**
	 * Four bytes per frame: unsigned width and height, then signed x and y offsets from the draw
	 * position.
	 */
	private byte[] frameBounds;

	private byte[] pixelData;

	/**
	 * Start of each frame's run-length data within pixelData.
	 */
	private int[] pixelOffsets;

	/**
	 * Set only for the labels[123] resource; -1 marks a frame without a patch, any other value is
	 * an offset into paletteData.
	 */
	private short[] paletteOffsets;

	private byte[] paletteData;

	private Image[] cache;
	private Image[] altCache;

	/**
	 * One list of 16-bit values per layer, read for every kind.
	 */
	public short[][] frames; 

	/**
	 * Static, so the last loaded resource sets the split for every sprite: the low indexShift bits
	 * of a run byte are the palette index, the upper bits the run length minus one.
	 */
	private static int indexShift;	
	private static int indexMask;

	/**
	 * Source 16-color palettes, read only by the first loadResource call and shared by all
	 * sprites.
	 */
	private static int[][] palettes;

	/**
	 * Composed palettes indexed by renderImage's bank; buildPalette fills slots 0 to 15 of a row.
	 */
	public static int[][] paletteBank = new int[4][48];

	/**
	 * Shared decode target, overwritten by each renderImage call; a frame's width times height
	 * must fit in its 528 entries.
	 */
	private static int[] pixelBuffer = new int[528];

	/**
	 * Reads kind, then the format-specific tables, then the layer lists common to all kinds. For
	 * 0x84 the palettes are composed right after loadResource, because buildPalette reads the
	 * static palettes that loadResource fills.
	 */
	public final void load(DataInputStream stream) throws Exception {
		this.kind = stream.readUnsignedShort();
		this.imageIndex = this.kind - 0x81;

		if (this.kind == 0x84) {
			this.loadResource(MatchCanvas.labels[124]);
			current = this;

			buildPalette(0, 13, 0, 0, 0);
			buildPalette(1, 13, 4, 4, 4);
			buildPalette(2, 6, 6, 6, 6);
			buildPalette(3, 23, 23, 23, 23);
		} else if (this.kind == 0x83) {
			this.loadResource(MatchCanvas.labels[123]);
		} else {

			int partCount = stream.readUnsignedShort();
			this.partData = new byte[partCount * 4];
			for (int partIdx = 0; partIdx < partCount; partIdx++) {
				// Values read as shorts are stored as bytes, so only their low 8 bits are kept.
				this.partData[partIdx * 4] = (byte) stream.readUnsignedShort();
				this.partData[partIdx * 4 + 1] = (byte) stream.readUnsignedShort();
				this.partData[partIdx * 4 + 2] = (byte) stream.readUnsignedByte();
				this.partData[partIdx * 4 + 3] = (byte) stream.readUnsignedByte();
			}

			int frameCount = stream.readUnsignedShort();
			this.frameParts = new short[frameCount][];
			for (int frameIdx = 0; frameIdx < frameCount; frameIdx++) {

				stream.skipBytes(2);
				int partCountInFrame = stream.readUnsignedByte();
				this.frameParts[frameIdx] = new short[partCountInFrame * 4];
				for (int partIdx = 0; partIdx < partCountInFrame * 4; partIdx++) {
					this.frameParts[frameIdx][partIdx] = (short) stream.readUnsignedShort();
				}
			}
		}

		int layerCount = stream.readUnsignedShort();
		this.frames = new short[layerCount][];
		for (int layerIdx = 0; layerIdx < layerCount; layerIdx++) {

			stream.skipBytes(1);

			int layerPartCount = stream.readUnsignedByte();
			this.frames[layerIdx] = new short[layerPartCount];
			for (int partIdx = 0; partIdx < layerPartCount; partIdx++) {

				int lowByte = stream.readUnsignedByte();
				int highByte = stream.readUnsignedByte();
				// DataInputStream is big-endian, so this low-byte-first value is assembled by
				// hand: bytes 0x34 then 0x12 give 0x1234.
				this.frames[layerIdx][partIdx] = (short) ((highByte << 8) + lowByte);
			}

		}
	}

	/**
	 * Stream order: header, palettes, pixel data, per-frame bounds and offsets, then the patch
	 * tables for labels[123] only.
	 */
	private void loadResource(String path) throws Exception {
		DataInputStream stream;
		(stream = new DataInputStream(Sprite.class.getResourceAsStream(path))).skipBytes(4);
		indexShift = stream.readUnsignedByte();
		// Subtraction binds before the shift: indexShift 4 gives 0xFF >> 4 = 0x0F.
		indexMask = 0xFF >> 8 - indexShift;
		int pixelDataLength = stream.readInt();
		int paletteCount = stream.readUnsignedByte();
		stream.skip(1L);

		if (palettes == null) {

			palettes = new int[paletteCount][];
			for (int paletteIndex = 0; paletteIndex < paletteCount; paletteIndex++) {
				short color;
				palettes[paletteIndex] = new int[16];
				for (int colorIndex = 0; colorIndex < 16; colorIndex++) {
					// Colors whose top four bits are zero become 0 before expansion.
					if (((color = (short) stream.readUnsignedShort()) & 0xF000) == 0) {
						color = (short) 0;
					}
					palettes[paletteIndex][colorIndex] = MatchCanvas.expandColor(color);
				}

			}
		} else {

			// Palettes are already loaded, but the same bytes must still be consumed so the next
			// read starts at the pixel data.
			for (int paletteIndex = 0; paletteIndex < paletteCount; paletteIndex++) {
				for (int colorIndex = 0; colorIndex < 16; colorIndex++) {
					stream.readUnsignedShort();
				}

			}

		}

		this.pixelData = new byte[pixelDataLength];
		stream.readFully(this.pixelData);

		int numFrames = stream.readUnsignedShort();
		this.frameBounds = new byte[numFrames * 4];
		stream.readFully(this.frameBounds);

		this.pixelOffsets = new int[numFrames];
		for (int frameIndex = 0; frameIndex < numFrames; frameIndex++) {
			this.pixelOffsets[frameIndex] = stream.readInt();
		}

		// Identity comparison, true when load passed the labels[123] element for kind 0x83.
		if (path == MatchCanvas.labels[123]) {
			this.paletteOffsets = new short[numFrames];
			for (int frameIndex = 0; frameIndex < numFrames; frameIndex++) {
				this.paletteOffsets[frameIndex] = stream.readShort();
			}

			this.paletteData = new byte[stream.readShort()];
			stream.readFully(this.paletteData);
		}

		stream.close();
	}

	/**
	 * Copies each slot from one of four source palettes: palette0 supplies slots 0, 2, 3, 4;
	 * palette15 supplies 12, 13, 15; palette11 supplies 10, 11; palette14 supplies 1, 5 to 9 and
	 * 14. For example, buildPalette(1, 13, 4, 4, 4) takes nine slots from palette 4 and seven from
	 * palette 13. Requires palettes to be loaded.
	 */
	public static final void buildPalette(int destPaletteIndex, int palette14, int palette0, int palette15,
										  int palette11) {
		paletteBank[destPaletteIndex][0] = palettes[palette0][0];
		paletteBank[destPaletteIndex][2] = palettes[palette0][2];
		paletteBank[destPaletteIndex][3] = palettes[palette0][3];
		paletteBank[destPaletteIndex][4] = palettes[palette0][4];

		paletteBank[destPaletteIndex][15] = palettes[palette15][15];
		paletteBank[destPaletteIndex][13] = palettes[palette15][13];
		paletteBank[destPaletteIndex][12] = palettes[palette15][12];

		paletteBank[destPaletteIndex][11] = palettes[palette11][11];
		paletteBank[destPaletteIndex][10] = palettes[palette11][10];

		paletteBank[destPaletteIndex][14] = palettes[palette14][14];
		paletteBank[destPaletteIndex][1] = palettes[palette14][1];
		paletteBank[destPaletteIndex][7] = palettes[palette14][7];
		paletteBank[destPaletteIndex][6] = palettes[palette14][6];
		paletteBank[destPaletteIndex][5] = palettes[palette14][5];

		paletteBank[destPaletteIndex][9] = palettes[palette14][9];
		paletteBank[destPaletteIndex][8] = palettes[palette14][8];
	}

	/**
	 * Returns MIDP Sprite transform constants: 0 none, 2 TRANS_MIRROR (horizontal), 1
	 * TRANS_MIRROR_ROT180 (vertical), 3 TRANS_ROT180 (both).
	 */
	public static final int flipIndex(boolean flipX, boolean flipY) {
		if (flipX) {
			if (flipY) {
				return 3;
			}
			return 2;
		}
		if (flipY) {
			return 1;
		}
		return 0;
	}

	public static final void drawImage(Graphics g, Image image, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
	}

	public static final void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height,
			int transform, int destX, int destY, int anchor) {
		g.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
	}

	/**
	 * Sets the clip to the playfield before delegating; the cull tests in drawParts and drawFrame
	 * use the same bounds.
	 */
	public final void draw(Graphics g, int x, int y, boolean mirrorX, boolean mirrorY, int frameIndex, int type) {
		g.setClip(0, 14, 128, 100);
		if (this.kind == 0x84 || this.kind == 0x83) {
			this.drawFrame(g, x, y, mirrorX, mirrorY, frameIndex, type);
		} else {
			this.drawParts(g, x, y, mirrorX, mirrorY, frameIndex);
		}
	}

	private void drawParts(Graphics g, int x, int y, boolean mirrorX, boolean mirrorY, int frameIndex) {
		Image img = sheetImages[this.imageIndex];
		short[] data = this.frameParts[frameIndex];

		for (int i = 0; i < data.length; i += 4) {
			// The part index times four gives the part's first byte in partData.
			int idx = (data[i] & 0xFFFF) << 2;
			int flags = data[i + 1] & 0xFFFF;

			int srcX = this.partData[idx] & 0xFF;
			int srcY = this.partData[idx + 1] & 0xFF;
			int srcW = this.partData[idx + 2] & 0xFF;
			int srcH = this.partData[idx + 3] & 0xFF;

			// A part's own flip toggles with the sprite mirror, so a part stored flipped appears
			// unflipped in a mirrored sprite.
			boolean flipX = mirrorX ^ (flags & 1) != 0;
			boolean flipY = mirrorY ^ (flags & 2) != 0;

			int drawX = x;
			int drawY = y;

			// Mirroring negates the offsets, reflecting part positions about (x, y).
			drawX = mirrorX ? drawX - data[i + 2] : drawX + data[i + 2];
			drawY = mirrorY ? drawY - data[i + 3] : drawY + data[i + 3];

			// With a TOP|LEFT anchor (0x14), a part of a mirrored sprite is shifted by its size so
			// it extends away from the mirrored offset; its own flip only turns it in place.
			if (mirrorX) {
				drawX -= srcW;
			}
			if (mirrorY) {
				drawY -= srcH;
			}

			int transform = flipIndex(flipX, flipY);

			// Parts lying fully outside the clip are skipped.
			if (drawX + srcW >= 0 && drawX < 128 && drawY + srcH >= 14 && drawY < 114) {
				g.drawRegion(img, srcX, srcY, srcW, srcH, transform, drawX, drawY, 0x14);
			}
		}
	}

	/**
	 * Places the frame box from its bounds and culls it. It then draws the cached image for kind
	 * 0x84 when one exists for the requested type, or else decodes the frame through renderImage.
	 */
	private void drawFrame(Graphics g, int x, int y, boolean mirrorX, boolean mirrorY, int frameIndex, int type) {
		int width = this.frameBounds[frameIndex * 4] & 0xFF;
		int height = this.frameBounds[frameIndex * 4 + 1] & 0xFF;
		byte offsetX = this.frameBounds[frameIndex * 4 + 2];
		byte offsetY = this.frameBounds[frameIndex * 4 + 3];

		// Mirroring reflects the box about x: with width 20, offset -5 and x 50, the box spans 45
		// to 65 normally and 35 to 55 mirrored.
		int drawX = x + (mirrorX ? -width - offsetX : offsetX);
		int drawY = y + offsetY;

		if (drawX + width < 0 || drawX >= 128 || drawY + height < 14 || drawY >= 114) {
			return;
		}

		if (this.kind == 0x84) {

			// cache holds bank 0 images and altCache bank 1 images, so only type 0 or 1 can hit; a
			// type with bit 0x80 set always re-renders.
			if (type == 0 && this.cache != null && this.cache[frameIndex] != null) {
				if (mirrorX) {
					// MIDP treats anchor 0 as TOP|LEFT; transform 2 mirrors horizontally.
					g.drawRegion(this.cache[frameIndex], 0, 0, width, height, 2, drawX, drawY, 0);
				} else {
					g.drawRegion(this.cache[frameIndex], 0, 0, width, height, 0, drawX, drawY, 0);
				}
				return;
			} else if (type == 1 && this.altCache != null && this.altCache[frameIndex] != null) {
				if (mirrorX) {
					g.drawRegion(this.altCache[frameIndex], 0, 0, width, height, 2, drawX, drawY, 0);
				} else {
					g.drawRegion(this.altCache[frameIndex], 0, 0, width, height, 0, drawX, drawY, 0);
				}
				return;
			}
		}

		Image img = renderImage(frameIndex, type, width, height);

		if (mirrorX) {
			g.drawRegion(img, 0, 0, width, height, 2, drawX, drawY, 0);
		} else {
			g.drawRegion(img, 0, 0, width, height, 0, drawX, drawY, 0);
		}

	}

	private Image renderImage(int frameIndex, int type, int width, int height) {

		// Bit 0x80 of type requests the colored patch; the remaining bits pick the paletteBank
		// row.
		boolean colored = (type & 0x80) != 0;
		int bank = type & ~0x80;

		int pixelCount = 0;
		int totalPixels = width * height;

		int[] palette = paletteBank[bank];
		int pixelOffset = pixelOffsets[frameIndex];

		while (pixelCount < totalPixels) {
			// Each byte encodes one run: with indexShift 4, byte 0x35 writes 4 pixels of
			// palette[5].
			int colorIndexData = pixelData[pixelOffset++] & 0xFF;
			int runLength = (colorIndexData >> indexShift) + 1;
			int colorValue = palette[colorIndexData & indexMask];
			int endIndex = pixelCount + runLength;
			while (pixelCount < endIndex) {
				pixelBuffer[pixelCount++] = colorValue;
			}
		}

		// A patch record is a big-endian pixel position in the buffer, followed by 16 palette
		// indices for a 4x4 block.
		if (colorMode == 1 && colored && paletteOffsets[frameIndex] != -1) {
			int offset = paletteOffsets[frameIndex];

			int paletteOffset = MatchCanvas.readShortBE(paletteData, offset);
			offset += 2;

			int bufferIndex = paletteOffset;
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++) {
					pixelBuffer[bufferIndex++] = palette[paletteData[offset++]];
				}

				// Skips the rest of the row to reach the block's next row.
				bufferIndex += width - 4;
			}
		}

		return Image.createRGBImage(pixelBuffer, width, height, true);
	}

	/**
	 * Pre-renders frames 0 to 4 and 66 to 105, with bank 0 into cache and bank 1 into altCache.
	 * Other frames stay null, so drawFrame decodes them on each draw. Needs pixelOffsets and
	 * frameBounds, which only loadResource sets.
	 */
	public final void buildCache() {

		this.cache = new Image[pixelOffsets.length];
		this.altCache = new Image[pixelOffsets.length];

		for (int bank = 0; bank < 2; bank++) {
			for (int i = this.pixelOffsets.length - 1; i >= 0; i--) {
				if ((i >= 0 && i <= 4 || i >= 66 && i <= 105)) {

					int width = this.frameBounds[i * 4] & 0xFF;
					int height = this.frameBounds[i * 4 + 1] & 0xFF;

					if (bank == 0) {
						this.cache[i] = renderImage(i, bank, width, height);
					} else {
						this.altCache[i] = renderImage(i, bank, width, height);
					}
				}
			}
		}
	}

	/**
	 * Drops both caches; altCache is allocated together with cache in buildCache, so checking
	 * cache alone is enough. Afterwards drawFrame decodes every frame.
	 */
	public final void clearCache() {
		if (this.cache != null) {
			for (int i = this.cache.length - 1; i >= 0; i--) {
				this.cache[i] = null;
				this.altCache[i] = null;
			}

			this.cache = null;
			this.altCache = null;
		}

	}

}
