/*
 * Places one ImageSet frame at one corner of a widget or at all four, taking the normal or the
 * selected settings on each draw. drawCorner does the placement and is shared with
 * BackgroundPainterEx, which passes its own frame, offsets and CORNER_TRANS for its corner
 * picture. The transform argument is handed on to ImageSet.drawFrame together with the frame.
 */
package shaft.gui;

import com.tordetix.core.gui.GWidget;
import com.tordetix.core.gui.Theme.GBackgroundPainter;
import com.tordetix.core.gui.Utility.GDimension;
import com.tordetix.core.image.ImageSet;

import javax.microedition.lcdui.Graphics;

/**
 * A corner piece: frame index at corner cornerIndex (0 top left, 1 top right, 2 bottom left,
 * 3 bottom right, 4 all four, mirrored to face each corner), moved inwards by the offsets. A
 * selected widget uses the selected set when one is given.
 */
public class BackgroundCorner extends GBackgroundPainter
{
	/** MIDP sprite transforms that turn a top-left piece to face corners 0..3. */
	static final int[] CORNER_TRANS = { 0, 2, 1, 3 };

	ImageSet image;
	short cornerIndex;
	short index = -1;
	short offset;
	short offsetY;
	ImageSet selectedImage;
	short selectedCornerIndex;
	short selectedIndex = -1;
	short selectedOffset;
	short selectedOffsetY;

	public void setCornerRes(ImageSet image, short cornerIndex, short index, short offset, short offsetY)
	{
		this.image = image;
		this.cornerIndex = cornerIndex;
		this.index = index;
		this.offset = offset;
		this.offsetY = offsetY;
	}

	public void setSelectedCornerRes(ImageSet image, short cornerIndex, short index, short offset,
			short offsetY)
	{
		selectedImage = image;
		selectedCornerIndex = cornerIndex;
		selectedIndex = index;
		selectedOffset = offset;
		selectedOffsetY = offsetY;
	}

	public void draw(GWidget widget, Graphics g)
	{
		// The selected settings apply only when both an image and a frame index are set. Otherwise
		// all values, corner and offsets included, come from the normal set.
		boolean selected = widget.isSelected() && selectedImage != null && selectedIndex > -1;
		ImageSet img = selected ? selectedImage : image;
		int frame = selected ? selectedIndex : index;
		int corner = selected ? selectedCornerIndex : cornerIndex;
		if (img == null || frame < 0)
		{
			return;
		}
		widget.getAbsolutePosition(GWidget.bufferPoint);
		GDimension dim = widget.getSize();
		int dx = selected ? selectedOffset : offset;
		int dy = selected ? selectedOffsetY : offsetY;
		for (int c = 0; c < 4; c++)
		{
			if (corner == c || corner == 4)
			{
				// A single corner draws the frame untransformed; only mode 4 turns it per corner
				// with CORNER_TRANS.
				drawCorner(g, img, frame, c, corner == 4 ? CORNER_TRANS[c] : 0, GWidget.bufferPoint.x,
						GWidget.bufferPoint.y, dim.width, dim.height, dx, dy);
			}
		}
	}

	/**
	 * Draws frame in corner c of the box, moved inwards by (dx, dy).
	 */
	static void drawCorner(Graphics g, ImageSet img, int frame, int c, int trans, int x, int y, int w,
			int h, int dx, int dy)
	{
		int fw = img.getFrameWidth(frame);
		int fh = img.getFrameHeight(frame);
		// Even corners (0, 2) sit at the left and odd ones at the right; corners below 2 sit at
		// the top. Example: box width 100, frame width 10 and dx 2 give x+2 on the left and x+88
		// on the right, so positive offsets push the frame inwards on both sides.
		int cx = (c & 1) == 0 ? x + dx : x + w - fw - dx;
		int cy = c < 2 ? y + dy : y + h - fh - dy;
		img.drawFrame(g, frame, cx, cy, trans);
	}
}
