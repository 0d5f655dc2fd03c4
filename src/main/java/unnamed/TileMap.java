package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A map made of 16x16-tile blocks: each block lists 16 tile ids and points at a 128-byte page
 * whose bytes hold two 4-bit indexes into that list.
 */
public class TileMap {
	// bit flags for flipping a tile/block horizontally or vertically
	public static byte flipHorizontalBit = 0x40;
	/**
	 * As a byte this is -128, so when widened to int for the test in decodeBlockInto it matches
	 * bit 7 and every higher bit of flags.
	 */
	public static byte flipVerticalBit = (byte)0x80;
	
	public static byte defaultOrientation = 0;
	public int pageCount;
	public int blockCount;
	private byte[] pageData;
	private short[] blockTiles;
	private short[] blockOffsets;
	/* id of the block already held in the buffer, so that the same block is not
	decoded again. */
	private int cachedBlock = -1;
	// tile id that is treated as the empty tile and replaced by 0
	public short emptyTile = -78;
	/* temporary buffer for holding a block so it can copy to the screen at a 
	 particular map location. */
	public short[] pixelBuffer;
	public TileMap() {
		pixelBuffer = new short[16 * 16];		
		// Pages come before blocks in the resource stream, so these two reads must keep this
		// order.
		readPages(); // read the pages section
		readBlocks(); // read the blocks section
	}
	
	/**
	 * Matching ids already loaded are rewritten to 0, so calling this again with another id does
	 * not bring the earlier ones back.
	 */
	public void setEmptyTile(short empty) {
		// replace the empty tile with empty
		emptyTile = empty;
		// look for occurrences of the emptyTile tile id and replace with 0
		for (int i = 0, s = blockTiles.length; i < s; i++)
			if (blockTiles[i] == empty) blockTiles[i] = 0;
	}
	
	private void readBlocks() {
		DataInputStream resources = GameScreen.resourceStream;
		
		try {
			int pos = 0;
			blockCount = resources.readUnsignedShort();
			
			// 16 tile ids per block, e.g. 10 blocks give 160 entries.
			blockTiles = new short[blockCount * 16];
			blockOffsets = new short[blockCount];
			
			for (int block = 0; block < blockCount; block++) {// read each block (16 tiles)
				// read the pages byte offset
				blockOffsets[block] = resources.readShort();
				for (int t = 0; t < 16; t++) {// read 16 tiles for this block
					// read each tile (short)
					blockTiles[pos++] = resources.readShort();
				}
			}
		} catch (Exception exc) {}
	}
	
	private void readPages() {
		DataInputStream resources = GameScreen.resourceStream;

		try {
			pageCount = resources.readUnsignedShort();
			// Each page is 128 bytes: 16 rows of 8 bytes, and each byte holds two tiles.
			pageData = new byte[128 * pageCount];
			resources.readFully(pageData);
		} catch (Exception exc) {}
	}
	
	/* copies the buffer into the target array, 16 tiles per row, advancing
	the target location by rowStride after each row. */
	public void copyBufferTo(short[] target, int rowStride, int location) {
		if (target == null) return;
		
		// 16 times go through a block
		for (int y = 0; y < 16; y++) {
			// copy a row of tiles
			System.arraycopy(pixelBuffer, y << 4/*y * 16*/, target, location, 16);
			// rowStride is the row length of target, e.g. with a 64-wide target, rows land at
			// location, location+64, location+128 and so on.
			location += rowStride;
		}
	}
	
	/* decode the specified block and write into the specified buffer. Flags is a byte
	consisting of one of more flags and specifies the orientation (flip) of the
	tiles. */
	public void decodeBlockInto(int block, short[] out, int flags) {		
		if (cachedBlock == block)
			/* the block is already in cache, no need to decode the block again,
			since the pixel buffer already contains this block. */
			return;
		
		if (block < 0 || block >= blockCount) 
			// bad blockId
			return;
		
		if (out == null) return; // bad output buffer to write to!
		
		if (out.length != 16 * 16) return;// bad size

		// offset where the block of pages are stored
		int pagesOffset = blockOffsets[block] * 128;
		// offset where the tileIds for the block are stored
		int blockOffset = block << 4;// block * 16
		
		// some defaults
		int posX = 0, stepX = 1, 
				stepY = 1, posY = 0;
		// setup flip horizontal 
		if ((flags & flipHorizontalBit) != 0) {
			// Horizontal flip starts at the last of the 8 bytes in a row and walks left.
			posX = 7;
			stepX = -1;
		}
		// setup flip vertical
		if ((flags & flipVerticalBit) != 0) {
			// Vertical flip starts at row 15 and walks up.
			posY = 15;
			stepY = -1;
		}

		int o1 = 0, tile = 0, page = 0, b = 0;	
		int dataBase = 0;
		
		if (stepX > 0) {
			// either no flip, or flip vertical is set
			int y = posY, x;
			for (int tPosY = 0; tPosY < 16; tPosY++) {// go down				
				// Each row is 8 bytes, e.g. row 2 of a page at byte 384 starts at byte 400.
				dataBase = pagesOffset + (y << 3);// :: (y * 8) + pagesOffset;// for each y move 16 tiles
				x = posX;// reset x to be the left edge (step right)
				for (int tPosX = 0; tPosX < 8; tPosX++) {// move right 16 tiles							
					o1 = dataBase + x;
					/* Go through each byte, grab the two pages, goto the blockOffset to 
					find what tile id to use. */
					
					// BLOCK 1
					page = (pageData[o1] >>> 4) & 0xF;//lft
					// The index is always 0..15, so it stays within this block's 16 tile ids.
					tile = blockTiles[blockOffset + page];
					out[b++] = (short)tile;					

					// BLOCK 2
					page = pageData[o1] & 0xF;//rgt
					tile = blockTiles[blockOffset + page];
					out[b++] = (short)(tile);
					x += stepX;
				}
				// position of the next y position
				y += stepY;// increase y (down)
			}
		} else {
			// flip horizontal is set: the two pages of each byte are swapped
			int y = posY, x;
			for (int tPosY = 0; tPosY < 16; tPosY++) {// go down				
				dataBase = pagesOffset + (y << 3);// :: (y * 8) + pagesOffset;// for each y move 16 tiles
				x = posX;// reset x to be the right edge (step left)
				for (int tPosX = 0; tPosX < 8; tPosX++) {// move 16 tiles							
					o1 = dataBase + x;
					/* Go through each byte, grab the two pages, goto the blockOffset to 
					find what tile id to use. */
					
					// BLOCK 1
					page = pageData[o1] & 0x0F;//rgt
					tile = blockTiles[blockOffset + page];
					out[b++] = (short)tile;								

					// BLOCK 2
					page = (pageData[o1] >>> 4) & 0x0F;//lft
					tile = blockTiles[blockOffset + page];
					
					out[b++] = (short)(tile);

					x += stepX;
				}
				// position of the next y position
				y += stepY;
			}
		} 
	}	
	
	/* decode the block with the specified flags. can read the result by using
	copyBufferTo(). */
	public void decodeBlockWithFlags(int blockId, int flags) {
		decodeBlockInto(blockId, pixelBuffer, flags);
	}
	
	// decode the block with no flags ie with the default orientation.
	public void decodeBlock(int block) {
		decodeBlockInto(block, pixelBuffer, defaultOrientation);
	}
	/* decode the block and draw it to the screen with the specified manipulation flags. */
	public void drawBlock(Graphics gfx, int x, int y, int flags, int block) {
		// This always decodes with the default orientation; flags is passed only to drawPixels as
		// its manipulation.
		decodeBlock(block);
		// The 256 decoded values are drawn directly as 16x16 pixels in 4444 ARGB, with a scan
		// length of 16.
		DirectUtils.getDirectGraphics(gfx)
		.drawPixels(pixelBuffer, true, 0, 16, x, y, 16, 16, flags, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}
}
