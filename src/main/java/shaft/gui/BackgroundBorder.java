/*
 * Draws a widget border from up to three sources in one pass: colour rings, a tiled picture frame
 * and top row lines. Each source is set by its own setter and kept until it is set again. draw
 * reads the widget's absolute box, draws the rings before or after the picture depending on
 * isPrior, and draws the row lines last, over both. BackgroundPainterEx also uses rings, and the
 * picture edges go through BackgroundClipPic.tile, which clips each edge to its strip.
 */
package shaft.gui;

import com.tordetix.core.gui.GWidget;
import com.tordetix.core.gui.Theme.GBackgroundPainter;
import com.tordetix.core.gui.Utility.GDimension;
import com.tordetix.core.image.ImageSet;

import javax.microedition.lcdui.Graphics;

/**
 * A border inside the widget, inset by the left, right, top and bottom offsets. A picture border
 * repeats frame imgIndex along the top and bottom edges and frame backColumnIndex down the left
 * and right edges. A line border draws colour i as a 1 px ring inset by i, with the selected
 * colours while the widget is selected; isPrior puts the lines over the picture border instead of
 * under it. Extra lines run along the top rows, line i on row i, with its own left and right
 * insets.
 */
public class BackgroundBorder extends GBackgroundPainter
{
	/**
	 * Painting is on by default; setBorderPaint(false) skips all of draw, the row lines included.
	 */
	boolean borderPaint = true;
	ImageSet image;
	/**
	 * A value of -1 leaves out the top and bottom picture edges; backColumnIndex -1 does the same
	 * for the left and right edges.
	 */
	short imgIndex = -1;
	short backColumnIndex = -1;
	/**
	 * Offset arrays hold {left, right, top, bottom} and start as zeros, so a border runs edge to
	 * edge until a setter replaces them.
	 */
	short[] picOffsets = new short[4];
	int[] lineColors;
	int[] selectColors;
	short[] lineOffsets = new short[4];
	boolean isPrior;
	boolean lineIsPaint;
	int[] rowColors;
	int[] rowLeftEdges;
	int[] rowRightEdges;

	public void setBorderInPic(ImageSet image, short imgIndex, short backColumnIndex, short leftOffset,
			short rightOffset, short topOffset, short bottomOffset)
	{
		this.image = image;
		this.imgIndex = imgIndex;
		this.backColumnIndex = backColumnIndex;
		picOffsets = new short[] { leftOffset, rightOffset, topOffset, bottomOffset };
	}

	public void setBorderInLine(int[] lineColorArr, int[] selectColorArr, short leftOffset,
			short rightOffset, short topOffset, short bottomOffset, boolean isPrior)
	{
		lineColors = lineColorArr;
		selectColors = selectColorArr;
		lineOffsets = new short[] { leftOffset, rightOffset, topOffset, bottomOffset };
		this.isPrior = isPrior;
	}

	public void setBorderPaint(boolean paint)
	{
		borderPaint = paint;
	}

	public void setLinesPro(boolean lineIsPaint, int[] lineColors, int[] lineLeftPixEdge,
			int[] lineRightPixEdge)
	{
		this.lineIsPaint = lineIsPaint;
		rowColors = lineColors;
		rowLeftEdges = lineLeftPixEdge;
		rowRightEdges = lineRightPixEdge;
	}

	public void draw(GWidget widget, Graphics g)
	{
		if (!borderPaint)
		{
			return;
		}
		widget.getAbsolutePosition(GWidget.bufferPoint);
		GDimension dim = widget.getSize();
		int x = GWidget.bufferPoint.x;
		int y = GWidget.bufferPoint.y;
		// The selected colours are used only when an array was given; otherwise a selected widget
		// keeps the normal line colours.
		int[] colors = widget.isSelected() && selectColors != null ? selectColors : lineColors;
		if (!isPrior)
		{
			rings(g, colors, x, y, dim.width, dim.height, lineOffsets);
		}
		if (image != null)
		{
			int bx = x + picOffsets[0];
			int by = y + picOffsets[2];
			// Example: width 100 with left offset 4 and right offset 6 gives a strip from x+4 that
			// is 90 px wide.
			int bw = dim.width - picOffsets[0] - picOffsets[1];
			int bh = dim.height - picOffsets[2] - picOffsets[3];
			if (imgIndex > -1)
			{
				int fh = image.getFrameHeight(imgIndex);
				BackgroundClipPic.tile(g, image, imgIndex, bx, by, bw, fh, true, false);
				// The bottom strip starts fh above the inner bottom edge, so the frame's last row
				// lies on that edge.
				BackgroundClipPic.tile(g, image, imgIndex, bx, by + bh - fh, bw, fh, true, false);
			}
			if (backColumnIndex > -1)
			{
				int fw = image.getFrameWidth(backColumnIndex);
				BackgroundClipPic.tile(g, image, backColumnIndex, bx, by, fw, bh, false, true);
				// The right strip starts fw left of the inner right edge, in the same way as the
				// bottom strip.
				BackgroundClipPic.tile(g, image, backColumnIndex, bx + bw - fw, by, fw, bh, false, true);
			}
		}
		if (isPrior)
		{
			rings(g, colors, x, y, dim.width, dim.height, lineOffsets);
		}
		if (lineIsPaint && rowColors != null)
		{
			for (int i = 0; i < rowColors.length; i++)
			{
				// Missing or short edge arrays count as 0, so that row spans the whole widget
				// width.
				int left = rowLeftEdges != null && i < rowLeftEdges.length ? rowLeftEdges[i] : 0;
				int right = rowRightEdges != null && i < rowRightEdges.length ? rowRightEdges[i] : 0;
				g.setColor(rowColors[i]);
				// Row i lies on the widget's i-th row from its top, and is not inset by the line
				// or picture offsets.
				g.fillRect(x + left, y + i, dim.width - left - right, 1);
			}
		}
	}

	/**
	 * Colour i as a 1 px ring inset by i inside the box less the offsets {left, right, top,
	 * bottom}, outermost first.
	 */
	static void rings(Graphics g, int[] colors, int x, int y, int w, int h, short[] offsets)
	{
		if (colors == null)
		{
			return;
		}
		// The offsets shrink the box first: w 20 with left 2 and right 2 leaves 16 px starting at
		// x+2.
		x += offsets[0];
		y += offsets[2];
		w -= offsets[0] + offsets[1];
		h -= offsets[2] + offsets[3];
		// The loop stops at the end of colors, or when the next ring would have no inside. With w
		// 6, rings 0 to 2 are drawn (6-2*2 = 2 > 0) and ring 3 is not (6-6 = 0).
		for (int i = 0; i < colors.length && w - 2 * i > 0 && h - 2 * i > 0; i++)
		{
			g.setColor(colors[i]);
			// Width and height are reduced by one because MIDP drawRect covers width+1 pixels, so
			// ring i covers exactly w-2*i by h-2*i.
			g.drawRect(x + i, y + i, w - 2 * i - 1, h - 2 * i - 1);
		}
	}
}
