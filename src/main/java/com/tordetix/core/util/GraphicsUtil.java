/*
 * Draws outlined or shadowed strings, multi-line text, digit images, tiled frame rows and columns,
 * and translucent fills on a Graphics the caller passes in. The static metrics are read once from
 * the default font when the class loads, while the draw calls use g's own font.
 */
package com.tordetix.core.util;

import com.tordetix.core.gui.Utility.GRect;
import com.tordetix.core.image.ImageSet;
import com.tordetix.core.world.GameConfig;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text and fill helpers over Graphics, and the current text metrics (set again by scripts,
 * syscall 22055). A 3D string is the text over a border in the back colour; how much border
 * follows GameConfig.draw3DStringLevel: 0 all round (four offsets of one pixel), 1 a shadow one
 * pixel down-right, 2 or more none.
 */
public class GraphicsUtil {
	/**
	 * The metrics below are derived from this font only once, so assigning a new font later does
	 * not change them.
	 */
	public static Font font = Font.getDefaultFont();
	public static Graphics graphics;
	public static int CHAR_HEIGHT = font.getHeight();
	public static int CHAR_WIDTH = font.stringWidth("\u4e00"); // one CJK ideograph (U+4E00)
	/**
	 * Starts equal to CHAR_HEIGHT; drawMixedText does not use it and steps by g's font height
	 * instead.
	 */
	public static int LINE_HEIGHT = CHAR_HEIGHT;

	public static void draw3DString(Graphics g, String text, int x, int y, int color, int backColor, int anchor) {
		if (text == null)
			return;
		// The border is drawn first so the text in color lands on top, and g is left set to color
		// afterwards.
		g.setColor(backColor);
		// Level 0 costs five drawString calls per string, level 1 costs two, and higher levels
		// cost one.
		if (GameConfig.draw3DStringLevel == 0) {
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x, y - 1, anchor);
			g.drawString(text, x, y + 1, anchor);
		} else if (GameConfig.draw3DStringLevel == 1) {
			g.drawString(text, x + 1, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/** At the rect's corner moved by (dx, dy), top-left anchored. */
	public static void draw3DString(Graphics g, String text, GRect rect, int color, int backColor, int dx, int dy) {
		draw3DString(g, text, rect.x + dx, rect.y + dy, color, backColor, Graphics.TOP | Graphics.LEFT);
	}

	/** In the current colour at the rect's corner moved by (dx, dy), top-left anchored. */
	public static void drawString(Graphics g, String text, GRect rect, int dx, int dy) {
		if (text != null)
			g.drawString(text, rect.x + dx, rect.y + dy, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * number in GameConfig.numberImage, whose frames zeroFrame..zeroFrame+9 are the digits 0-9
	 * (frame zeroFrame+10 the minus sign); from x rightwards, or ending at x when rightAligned.
	 * Without a number image the digits are drawn as text.
	 */
	public static void drawImageNumber(Graphics g, int number, int x, int y, int zeroFrame, boolean rightAligned) {
		// Example: -25 maps to frames zeroFrame+10, zeroFrame+2 and zeroFrame+5.
		String digits = String.valueOf(number);
		ImageSet img = GameConfig.numberImage;
		if (img == null) {
			g.drawString(digits, x, y, Graphics.TOP | (rightAligned ? Graphics.RIGHT : Graphics.LEFT));
			return;
		}
		int[] frames = new int[digits.length()];
		int w = 0;
		for (int i = 0; i < frames.length; i++) {
			char c = digits.charAt(i);
			frames[i] = zeroFrame + (c == '-' ? 10 : c - '0');
			// Widths are summed frame by frame, so digits of different widths still right-align
			// exactly.
			w += img.getFrameWidth(frames[i]);
		}
		if (rightAligned)
			x -= w;
		for (int i = 0; i < frames.length; i++) {
			img.drawFrame(g, frames[i], x, y);
			x += img.getFrameWidth(frames[i]);
		}
	}

	/** Text that may hold several lines ('\n'), each placed by anchor one font height lower. */
	public static void drawMixedText(Graphics g, String text, int x, int y, int color, int color3d, boolean is3d, int anchor) {
		if (text == null)
			return;
		int start = 0;
		while (true) {
			// Each pass draws one segment, so a doubled or trailing '\n' gives empty lines that
			// still move y down.
			int end = text.indexOf('\n', start);
			String line = end < 0 ? text.substring(start) : text.substring(start, end);
			if (is3d) {
				draw3DString(g, line, x, y, color, color3d, anchor);
			} else {
				g.setColor(color);
				g.drawString(line, x, y, anchor);
			}
			if (end < 0)
				break;
			start = end + 1;
			y += g.getFont().getHeight();
		}
	}

	/** frame of image repeated count times rightwards from (x, y), turned by trans (low 8 bits). */
	public static void drawSpellRow(Graphics g, int x, int y, int count, ImageSet image, int frame, int trans) {
		// Tiles are spaced by getFrameWidth(frame) whatever trans is, and count 0 or less draws
		// nothing.
		int w = image.getFrameWidth(frame);
		for (int i = 0; i < count; i++)
			image.drawFrame(g, frame, x + i * w, y, trans & 0xff);
	}

	/** frame of image repeated count times downwards from (x, y), turned by trans (low 8 bits). */
	public static void drawSpellCol(Graphics g, int x, int y, int count, ImageSet image, int frame, int trans) {
		int h = image.getFrameHeight(frame);
		for (int i = 0; i < count; i++)
			image.drawFrame(g, frame, x, y + i * h, trans & 0xff);
	}

	/** A rectangle in a 0xAARRGGBB colour, blended over what is there. */
	public static void fillAlphaRect(Graphics g, int argb, int x, int y, int w, int h) {
		if (w <= 0 || h <= 0)
			return;
		// Fully opaque colours skip the pixel buffer and use fillRect; setColor takes only the low
		// 24 bits.
		if ((argb >>> 24) == 0xff) {
			g.setColor(argb);
			g.fillRect(x, y, w, h);
			return;
		}
		// Otherwise one w*h int buffer is built per call (100 by 50 is 5000 ints) and drawn with
		// alpha processing on.
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++)
			px[i] = argb;
		g.drawRGB(px, 0, w, x, y, w, h, true);
	}
}
