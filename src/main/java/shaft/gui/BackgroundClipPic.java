/*
 * Fills a widget with repeats of one ImageSet frame, taking the normal or the selected settings on
 * each draw from the widget's selected state. draw works out the strip or area, draws any end
 * pieces directly, and leaves the repeat to tile. tile is shared with BackgroundBorder and
 * BackgroundPainterEx. It narrows the Graphics clip to the target area, draws the frame in a grid
 * stepping by the frame's own size, and then puts the caller's clip back.
 */
package shaft.gui;

import com.tordetix.core.gui.GWidget;
import com.tordetix.core.gui.Theme.GBackgroundPainter;
import com.tordetix.core.gui.Utility.GDimension;
import com.tordetix.core.image.ImageSet;

import javax.microedition.lcdui.Graphics;

/**
 * One frame repeated across the widget: way 0 along the top edge, 1 down the left edge, any
 * other value over the whole area. With needEdge 1 the frames clipPicIndex+1 and +2 are the start
 * and end pieces of a row or column, and the repeat fills the space between them. A selected
 * widget uses the selected set when one is given.
 */
public class BackgroundClipPic extends GBackgroundPainter
{
	ImageSet image;
	short clipPicIndex = -1;
	short wayIndex;
	short needEdge;
	ImageSet selectedImage;
	short selectedClipPicIndex = -1;
	short selectedWayIndex;
	short selectedNeedEdge;

	public void setClipPicPro(ImageSet image, short clipPicIndex, short wayIndex, short needEdge)
	{
		this.image = image;
		this.clipPicIndex = clipPicIndex;
		this.wayIndex = wayIndex;
		this.needEdge = needEdge;
	}

	public void setSelectedClipPicPro(ImageSet image, short clipPicIndex, short wayIndex, short needEdge)
	{
		selectedImage = image;
		selectedClipPicIndex = clipPicIndex;
		selectedWayIndex = wayIndex;
		selectedNeedEdge = needEdge;
	}

	public void draw(GWidget widget, Graphics g)
	{
		// The selected set is used only when both its image and its index are set. Otherwise every
		// setting, way and edge included, comes from the normal set.
		boolean selected = widget.isSelected() && selectedImage != null && selectedClipPicIndex > -1;
		ImageSet img = selected ? selectedImage : image;
		int index = selected ? selectedClipPicIndex : clipPicIndex;
		int way = selected ? selectedWayIndex : wayIndex;
		boolean edge = (selected ? selectedNeedEdge : needEdge) == 1;
		// Nothing is drawn until an image and a non-negative index are given.
		if (img == null || index < 0)
		{
			return;
		}
		widget.getAbsolutePosition(GWidget.bufferPoint);
		GDimension dim = widget.getSize();
		int x = GWidget.bufferPoint.x;
		int y = GWidget.bufferPoint.y;
		int w = dim.width;
		int h = dim.height;
		if (way == 0 || way == 1)
		{
			boolean row = way == 0;
			int length = row ? w : h;
			int start = 0;
			int end = 0;
			if (edge)
			{
				// start and end are the end pieces' length along the strip: their widths for a
				// row, their heights for a column.
				start = row ? img.getFrameWidth(index + 1) : img.getFrameHeight(index + 1);
				end = row ? img.getFrameWidth(index + 2) : img.getFrameHeight(index + 2);
				img.drawFrame(g, index + 1, x, y);
				if (row)
				{
					img.drawFrame(g, index + 2, x + w - end, y);
				}
				else
				{
					img.drawFrame(g, index + 2, x, y + h - end);
				}
			}
			if (row)
			{
				// Example: a 100 px row with 8 px end pieces tiles 84 px starting at x+8. The
				// row's height is the middle frame's height.
				tile(g, img, index, x + start, y, length - start - end, img.getFrameHeight(index), true, false);
			}
			else
			{
				tile(g, img, index, x, y + start, img.getFrameWidth(index), length - start - end, false, true);
			}
		}
		else
		{
			tile(g, img, index, x, y, w, h, true, true);
		}
	}

	/**
	 * Draws frame at (x, y) inside the area w x h, repeated along x and/or y, clipped to the
	 * area. The clip is restored afterwards.
	 */
	static void tile(Graphics g, ImageSet img, int frame, int x, int y, int w, int h,
			boolean repeatX, boolean repeatY)
	{
		int fw = img.getFrameWidth(frame);
		int fh = img.getFrameHeight(frame);
		// A zero-sized frame would keep the loops from advancing, and an empty area has nothing to
		// draw, so both return before the clip is touched.
		if (fw <= 0 || fh <= 0 || w <= 0 || h <= 0)
		{
			return;
		}
		// The clip is read back untranslated, in the form setClip takes, so restoring it at the
		// end gives the same clip under the same translation.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		// Without repeat, the bound is the start plus 1, so the loop runs once. With repeat, the
		// last frame may cross the area's edge and is cut by the clip: w 25 and fw 10 draw at x,
		// x+10 and x+20, and the last one shows only 5 px.
		for (int ty = y; ty < (repeatY ? y + h : y + 1); ty += fh)
		{
			for (int tx = x; tx < (repeatX ? x + w : x + 1); tx += fw)
			{
				img.drawFrame(g, frame, tx, ty);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}
}
