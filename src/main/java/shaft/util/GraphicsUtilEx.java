/*
 * Image helpers for the game's drawing: one rebuilds an image from its ARGB pixels with every
 * alpha value scaled, and one draws a box's two top corners from a single ImageSet frame.
 */
package shaft.util;

import com.tordetix.core.image.ImageSet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtilEx {
	/** A copy of image with every pixel's alpha scaled by alpha/255. */
	public static Image createAlphaImage(Image image, int alpha) {
		int w = image.getWidth(), h = image.getHeight();
		int[] px = new int[w * h];
		image.getRGB(px, 0, w, 0, 0, w, h);
		// Alpha sits in the top byte and RGB passes through unchanged. With alpha 128 an opaque
		// pixel becomes 255 * 128 / 255 = 128. The multiply comes before the divide, so small
		// factors are not truncated to 0 first.
		for (int i = 0; i < px.length; i++)
			px[i] = ((px[i] >>> 24) * alpha / 255) << 24 | (px[i] & 0xffffff);
		return Image.createRGBImage(px, w, h, true);
	}

	/** The two top corners of a w-wide box: frame at the left, the same frame mirrored at the right. */
	public static void DrawBoxTopCorner(Graphics g, int x, int y, int w, int h, ImageSet image, int frame) {
		image.drawFrame(g, frame, x, y, 0);
		// The right corner starts one frame width in from x + w, so its right edge meets the box's
		// right edge.
		image.drawFrame(g, frame, x + w - image.getFrameWidth(frame), y, 2);
	}
}
