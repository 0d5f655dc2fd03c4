/*
 * Keeps a byte grid of map tiles and an 8x8-cell window onto it, drawn through the static pixels
 * buffer: a 128x128 ARGB4444 image of 8x8 cells of 16x16 pixels that wraps in both directions.
 * setOrigin fills every cell, while scrollX and scrollY fill only the rows or columns that come
 * into view and move the origin. drawWrapped unrolls the buffer so the origin cell lands at the
 * screen's top-left. onKey moves the cursor and scrolls to keep it away from the window edges.
 * Each tile byte carries a block index in its low 6 bits and flags in its top 2, which the TileMap
 * decodes before copying into the buffer.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class MapView
{
    public int       width;
    public int       height;
    /**
     * Lowest-set-bit index of width and height; rows are 1 << shiftX bytes apart, so indexing
     * matches y * width only for power-of-two widths.
     */
    public byte      shiftX;
    public byte      shiftY;
    public byte[]    tiles;
    /**
     * Map cell at the window's top-left, kept within 0..size - 8 by setOrigin and by scrolling.
     */
    public int       originX;
    public int       originY;
    public int       cursorX;
    public int       cursorY;
    /**
     * Cells kept between the cursor and the window edge while scrolling.
     */
    public static int marginX = 2;
    public static int marginY = 2;
    private TileMap   renderer;
    /**
     * Buffer cell where the origin cell is stored: originX & 7 and originY & 7.
     */
    public static int subPixelX = 0;
    public static int subPixelY = 0;
    public static short[] pixels;
    
    public MapView(TileMap renderer) {
        this.renderer = renderer;
        // Reads width, height and the tile grid from the shared GameScreen.resourceStream,
        // advancing it; a failed read is ignored.
        DataInputStream stream = GameScreen.resourceStream;
        try {
            this.width = stream.readUnsignedByte();
            this.height = stream.readUnsignedByte();
            this.shiftX = (byte)log2(this.width);
            this.shiftY = (byte)log2(this.height);
            this.tiles = new byte[this.width * this.height];
            stream.readFully(this.tiles);
        } catch (Exception ex) {
        }
        this.cursorX = 0;
        this.cursorY = 0;
        // Fills the whole pixel buffer, so pixels must already be allocated.
        this.setOrigin(0, 0);
    }
    
    public MapView(TileMap renderer, int width, int height) {
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        this.shiftX = (byte)log2(this.width);
        this.shiftY = (byte)log2(this.height);
        // Tiles start as 0 and the pixel buffer is not filled; setOrigin does that.
        this.tiles = new byte[this.width * this.height];
        this.cursorX = 0;
        this.cursorY = 0;
    }
    
    public int getTile(int x, int y) {
        // Out-of-map cells give -1, which renders as block 63 with both flag bits set; stored
        // bytes of 128 and up come back negative.
        if (x < 0) {
            y = -1;
        } else if (y < 0) {
            y = -1;
        } else if (x >= this.width) {
            y = -1;
        } else if (y >= this.height) {
            y = -1;
        } else {
            y = this.tiles[x + (y << this.shiftX)];
        }
        return y;
    }
    
    public void scrollY(int delta) {
        if (delta == 0) {
            return;
        }
        // Moving down exposes rows from originY + 8, and moving up exposes rows just above
        // originY. The range is cut at the map edge, and the origin moves only by the rows
        // actually exposed. Example: originY 5, height 16 and delta 1 give row 13 and originY 6,
        // and the row lands in buffer row 5, replacing old top row 5.
        int from = 0;
        int to = 0;
        int count = 0;
        if (delta > 0) {
            from = this.originY + 8;
            to = this.originY + delta + 8;
            if (to > this.height) {
                to = this.height;
            }
        }
        if (delta < 0) {
            to = this.originY;
            from = this.originY + delta;
            if (from < 0) {
                from = 0;
            }
        }
        count = to - from;
        if (count == 0) {
            return;
        }
        if (delta > 0) {
            this.originY += count;
        }
        if (delta < 0) {
            this.originY -= count;
        }
        this.subPixelY = this.originY & 7;
        int row = from;
        int done = 0;
        // newly exposed rows go into the wrapping 8x8 tile buffer
        for (int bufRow = from & 7; done < count; bufRow &= 7) {
            int col = this.originX;
            int i = 0;
            int bufCol = this.subPixelX;
            while (i < 8) {
                int tile = this.getTile(col, row);
                this.renderer.decodeBlockWithFlags((tile & 63), (tile & 192));
                // The cell offset is bufRow * 2048 + bufCol * 16, since each buffer row is 16
                // lines of 128 pixels. Example: buffer cell column 3, row 2 starts at 4144.
                this.renderer.copyBufferTo(pixels, 128, ((bufRow << 4 << 3) << 4) + (bufCol << 4));
                col += 1;
                bufCol = bufCol + 1 & 7;
                i += 1;
            }
            done += 1;
            row += 1;
            bufRow += 1;
        }
    }
    
    public void scrollX(int delta) {
        if (delta == 0) {
            return;
        }
        int from = 0;
        int to = 0;
        int count = 0;
        if (delta > 0) {
            // Works like scrollY across columns: each newly exposed column is written for all 8
            // window rows, from buffer row subPixelY down, wrapping at 8.
            from = this.originX + 8;
            to = this.originX + delta + 8;
            if (to > this.width) {
                to = this.width;
            }
        }
        if (delta < 0) {
            to = this.originX;
            from = this.originX + delta;
            if (from < 0) {
                from = 0;
            }
        }
        count = to - from;
        if (count == 0) {
            return;
        }
        if (delta > 0) {
            this.originX += count;
        }
        if (delta < 0) {
            this.originX -= count;
        }
        this.subPixelX = this.originX & 7;
        int row = this.originY;
        int bufRow = this.subPixelY;
        // newly exposed columns go into the wrapping 8x8 tile buffer
        for (int i = 0; i < 8; i ++) {
            int col = from;
            int bufCol = from & 7;
            for (int done = 0; done < count; done ++) {
                int tile = this.getTile(col, row);
                this.renderer.decodeBlockWithFlags((tile & 63), (tile & 192));
                this.renderer.copyBufferTo(pixels, 128, ((bufRow << 4 << 3) << 4) + (bufCol << 4));
                col += 1;
                bufCol = bufCol + 1 & 7;
            }
            row += 1;
            bufRow = bufRow + 1 & 7;
        }
    }
    
    public void setOrigin(int x, int y) {
        // Clamps the origin so the 8-cell window fits; a map narrower than 8 ends at 0.
        if (x > this.width - 8) {
            x = this.width - 8;
        }
        if (x < 0) {
            x = 0;
        }
        this.originX = x;
        if (y > this.height - 8) {
            y = this.height - 8;
        }
        if (y < 0) {
            y = 0;
        }
        this.originY = y;
        this.subPixelX = this.originX & 7;
        this.subPixelY = this.originY & 7;
        int row = this.originY;
        int bufRow = this.subPixelY;
        // redraw the whole visible 8x8 tile window into the wrapping buffer
        for (int i = 0; i < 8; i ++) {
            int col = this.originX;
            int bufCol = this.subPixelX;
            for (int j = 0; j < 8; j ++) {
                int tile = this.getTile(col, row);
                this.renderer.decodeBlockWithFlags((tile & 63), (tile & 192));
                this.renderer.copyBufferTo(pixels, 128, ((bufRow << 4 << 3) << 4) + (bufCol << 4));
                col += 1;
                bufCol = bufCol + 1 & 7;
            }
            row += 1;
            bufRow = bufRow + 1 & 7;
        }
    }
    
    public boolean isVisible(int x, int y) {
        // True only for cells inside the 8x8 window at the origin.
        if (x < this.originX) {
            return false;
        } else if (y < this.originY) {
            return false;
        } else if (x >= this.originX + 8) {
            return false;
        } else if (y >= this.originY + 8) {
            return false;
        } else {
            return true;
        }
    }
    
    public int toScreenX(int x) {
        // Shift binds more loosely than minus, so this is (x - originX) * 16 pixels. Example: x 10
        // with originX 6 gives 64.
        return x - this.originX << 4;
    }
    
    public int toScreenY(int y) {
        return y - this.originY << 4;
    }
    
    public int cursorScreenX() {
        return this.cursorX - this.originX << 4;
    }
    
    public int cursorScreenY() {
        return this.cursorY - this.originY << 4;
    }
    
    public void drawCursor(Graphics g) {
        g.setColor(16711680);
        // Width 15 outlines exactly one 16-pixel cell.
        g.drawRect(this.cursorX - this.originX << 4, this.cursorY - this.originY << 4, 15, 15);
    }
    
    public void drawWrapped(Graphics g) {
        int size = 8 << 4;
        int offsetX = this.subPixelX << 4;
        int offsetY = this.subPixelY << 4;
        // The buffer is split at the origin cell: offset pixels lie before it, rest pixels from it
        // to the far edge. Example: subPixelX 3 gives offsetX 48 and restX 80, so buffer columns
        // 48..127 show at screen 0..79 and columns 0..47 at 80..127.
        int restX = size - offsetX;
        int restY = size - offsetY;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Each of the four clips shows one quadrant; the image is drawn shifted so the matching
        // buffer part falls inside the clip, with transparency on.
        g.setClip(0, 0, restX, restY);
        dg.drawPixels(pixels, true, 0, size, -offsetX, -offsetY, size, size, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        g.setClip(restX, restY, offsetX, offsetY);
        dg.drawPixels(pixels, true, 0, size, restX, restY, size, size, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        g.setClip(restX, 0, offsetX, restY);
        dg.drawPixels(pixels, true, 0, size, restX, -offsetY, size, size, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        g.setClip(0, restY, restX, offsetY);
        dg.drawPixels(pixels, true, 0, size, -offsetX, restY, size, size, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        // Leaves the clip at the 128x128 window.
        g.setClip(0, 0, (8 << 4), (8 << 4));
    }
    
    // index of the lowest set bit
    public static int log2(int value) {
        int result;
        // Zero has no set bit and gives -1; a power of two gives its exact log, so 32 gives 5,
        // while 48 gives 4.
        if (value == 0) {
            result = -1;
        } else {
            result = 0;
            while ((value & 1) == 0) {
                value >>= 1;
                result += 1;
            }
        }
        return result;
    }
    
    public void onKey(int key) {
        switch (key) {
            // Number keys 6, 4, 8 and 2 (codes 54, 52, 56, 50) and the paired negative codes move
            // the cursor right, left, down and up, clamped to the map.
            case -4:
            case 54:
                this.cursorX += 1;
                if (this.cursorX > this.width - 1) {
                    this.cursorX = this.width - 1;
                }
                // Scrolls right until the cursor is fewer than 8 - marginX cells past originX.
                // Example: with originX 0, the cursor reaching 6 scrolls once to originX 1. The
                // guard skips this within marginX of the map's right edge, where scrollX could no
                // longer move and the loop would not end.
                if (this.width - this.cursorX > marginX) {
                    while (this.cursorX - this.originX >= (8 - marginX)) {
                        this.scrollX(1);
                    }
                }
                break;
            case -3:
            case 52:
                this.cursorX --;
                if (this.cursorX < 0) {
                    this.cursorX = 0;
                }
                // Mirrors the rightward case: scrolls back until the cursor is at least marginX
                // cells past originX, skipped in the first marginX columns.
                if (this.cursorX >= marginX) {
                    while (this.cursorX - this.originX < marginX) {
                        this.scrollX(-1);
                    }
                }
                break;
            case -2:
            case 56:
                this.cursorY += 1;
                if (this.cursorY > this.height - 1) {
                    this.cursorY = this.height - 1;
                }
                // Vertical moves use marginY the same way through scrollY.
                if (this.height - this.cursorY > marginY) {
                    while (this.cursorY - this.originY >= (8 - marginY)) {
                        this.scrollY(1);
                    }
                }
                break;
            case -1:
            case 50:
                this.cursorY --;
                if (this.cursorY < 0) {
                    this.cursorY = 0;
                }
                if (this.cursorY >= marginY) {
                    while (this.cursorY - this.originY < marginY) {
                        this.scrollY(-1);
                    }
                }
                break;
        }
    }
    
    public void setTile(int x, int y, byte tile) {
        // Out-of-map writes are ignored. Only the grid changes; the pixel buffer shows the new
        // tile once setOrigin or a scroll redraws that cell.
        if (x < 0) {
            return;
        } else if (y < 0) {
            return;
        } else if (x >= this.width) {
            return;
        } else if (y >= this.height) {
            return;
        } else {
            this.tiles[x + (y << this.shiftX)] = tile;
            return;
        }
    }
}
