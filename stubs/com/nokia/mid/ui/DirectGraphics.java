// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics): draws on the MIDP
// Graphics it wraps. The pixels go through an RGB image and drawImage, since MicroEmulator's
// drawRGB writes them into the screen as they are, past the clip and without blending.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private Graphics g;

	public DirectGraphics(Graphics g) {
		this.g = g;
	}

	/**
	 * Draws width x height 4444 ARGB pixels; the flips are applied first, then the
	 * counter-clockwise rotation. Without transparency every pixel is opaque.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format) {
		int rotation = manipulation & 0xfff;
		boolean turned = rotation == ROTATE_90 || rotation == ROTATE_270;
		int outW = turned ? height : width;
		int outH = turned ? width : height;
		int[] rgb = new int[width * height];
		for (int sy = 0; sy < height; sy++) {
			for (int sx = 0; sx < width; sx++) {
				int p = pixels[offset + sy * scanlength + sx] & 0xffff;
				int a = transparency ? ((p >> 12) & 15) * 17 : 255;
				int argb = (a << 24) | (((p >> 8) & 15) * 17 << 16) | (((p >> 4) & 15) * 17 << 8) | ((p & 15) * 17);
				int fx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - sx : sx;
				int fy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - sy : sy;
				int dx = fx, dy = fy;
				if (rotation == ROTATE_90) {
					dx = fy;
					dy = width - 1 - fx;
				} else if (rotation == ROTATE_180) {
					dx = width - 1 - fx;
					dy = height - 1 - fy;
				} else if (rotation == ROTATE_270) {
					dx = height - 1 - fy;
					dy = fx;
				}
				rgb[dy * outW + dx] = argb;
			}
		}
		draw(rgb, x, y, outW, outH);
	}

	/**
	 * Fills the polygon with an ARGB colour, its alpha blended; a pixel is filled when its
	 * centre row crosses the polygon between two edges, edges included.
	 */
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
		int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; i++) {
			minX = Math.min(minX, xPoints[xOffset + i]);
			maxX = Math.max(maxX, xPoints[xOffset + i]);
			minY = Math.min(minY, yPoints[yOffset + i]);
			maxY = Math.max(maxY, yPoints[yOffset + i]);
		}
		if (nPoints < 3 || maxX < minX || maxY <= minY) return;
		int w = maxX - minX + 1, h = maxY - minY;
		int[] rgb = new int[w * h];
		double[] cross = new double[nPoints];
		for (int row = 0; row < h; row++) {
			double cy = minY + row + 0.5;
			int n = 0;
			for (int i = 0; i < nPoints; i++) {
				int j = (i + 1) % nPoints;
				double x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
				double x2 = xPoints[xOffset + j], y2 = yPoints[yOffset + j];
				if ((y1 <= cy && cy < y2) || (y2 <= cy && cy < y1)) {
					cross[n++] = x1 + (cy - y1) * (x2 - x1) / (y2 - y1);
				}
			}
			java.util.Arrays.sort(cross, 0, n);
			for (int k = 0; k + 1 < n; k += 2) {
				int from = (int) Math.ceil(cross[k]) - minX;
				int to = (int) Math.floor(cross[k + 1]) - minX;
				for (int px = Math.max(from, 0); px <= to && px < w; px++) {
					rgb[row * w + px] = argbColor;
				}
			}
		}
		draw(rgb, minX, minY, w, h);
	}

	private void draw(int[] argb, int x, int y, int w, int h) {
		g.drawImage(Image.createRGBImage(argb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
