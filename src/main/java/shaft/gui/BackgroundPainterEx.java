/*
 * Draws a script widget's whole background in one draw call, layering its own fields with the
 * optional sub-painters held in the public fields. draw saves the caller's clip first, narrows it
 * when clip is set, and puts it back at the end. Every layer, the sub-painters included, is
 * therefore cut to that area, and the caller's clip is left as it was. The setters only store
 * values. In draw, null or negative settings skip their layer, and tiling, rings and corners reuse
 * the helpers of BackgroundClipPic, BackgroundBorder and BackgroundCorner.
 */
package shaft.gui;

import com.tordetix.core.gui.GWidget;
import com.tordetix.core.gui.Theme.GBackgroundPainter;
import com.tordetix.core.gui.Utility.GDimension;
import com.tordetix.core.image.ImageSet;

import javax.microedition.lcdui.Graphics;

/**
 * The painter scripts put on their widgets: its own fill, back pictures, colour rings, rects and
 * corner picture, and the sub-painters the script asked for, which it creates on first use.
 * <p>
 * Draw order, later over earlier, all inside the clip when one is set: fill (the mode colour while
 * selected, the focus colour while focused, else the background colour), back colour, back
 * picture, back picture parts, clip picture, picture, tab, border, rings (the select colours while
 * selected, else the border colours), rects, corners, corner picture, image number, text, twinkle.
 */
public class BackgroundPainterEx extends GBackgroundPainter
{
	public BackgroundTabWindow backGroundTabWindow;
	public BackgroundPic backGroundPic;
	public BackgroundClipPic backGroundClipPic;
	public BackgroundCorner backGroundCorner;
	public BackgroundBorder backGroundBorder;
	public BackgroundTwinkle backGroundTwinkle;
	public BackgroundBackColor backGroundBackColor;
	public BackgroundDrawText backGroundDrawText;
	public BackgroundDrawImageNumber backGroundDrawImageNumber;

	/**
	 * The offsets are all zero, so the rings drawn by this class run along the widget's own edge.
	 */
	private static final short[] NO_OFFSETS = new short[4];

	/**
	 * Twinkle defaults to on; the other layers start off or unset.
	 */
	boolean twinklePainted = true;
	boolean borderPainted;
	int[] multiBorderColor;
	int[] multiSelectColor;
	boolean bkgPainted;
	int bkgColor;
	boolean focusBkgPainted;
	int focusBkgColor;
	boolean modePainted;
	int modeColor;
	ImageSet backImage;
	/**
	 * -1 means no back picture; cornerIndex -1 means the same for the corner picture.
	 */
	int backIndex = -1;
	int backOffX;
	int backOffY;
	boolean repeatX;
	boolean repeatY;
	/**
	 * A value of 0 makes the back picture reach the widget's far edge, as worked out in draw.
	 */
	int backWidth;
	int backHeight;
	ImageSet partsImage;
	/**
	 * These are parallel arrays indexed by part; the offset and size arrays need at least as many
	 * entries as partIndexs.
	 */
	int[] partIndexs;
	int[] partOffXs;
	int[] partOffYs;
	int[] partWidths;
	int[] partHeights;
	ImageSet cornerImage;
	int cornerIndex = -1;
	int cornerOffX;
	int cornerOffY;
	boolean drawTopCorner;
	/**
	 * Holds a relative {x, y, w, h}; arrays shorter than 4 are ignored.
	 */
	int[] clip;
	int[] rects;
	int[] rectColors;

	public void setTwinklePainted(boolean painted)
	{
		twinklePainted = painted;
	}

	public void setMultiBorderColor(int[] colors)
	{
		multiBorderColor = colors;
	}

	public void setBorderPainted(boolean painted)
	{
		borderPainted = painted;
	}

	/**
	 * Whether the back pictures repeat along x and along y.
	 */
	public void setPaintBackWay(boolean clipX, boolean clipY)
	{
		repeatX = clipX;
		repeatY = clipY;
	}

	public void setBackOffSet(int offsetX, int offsetY)
	{
		backOffX = offsetX;
		backOffY = offsetY;
	}

	public void setBackImage(ImageSet image, int index)
	{
		backImage = image;
		backIndex = index;
	}

	/**
	 * Part i is frame indexs[i] at (offXs[i], offYs[i]), repeated over widths[i] x heights[i].
	 */
	public void setBackImages(ImageSet image, int[] indexs, int[] offXs, int[] offYs, int[] imageWidths,
			int[] imageHeights)
	{
		partsImage = image;
		partIndexs = indexs;
		partOffXs = offXs;
		partOffYs = offYs;
		partWidths = imageWidths;
		partHeights = imageHeights;
	}

	public void setBkgColor(int color)
	{
		bkgColor = color;
	}

	public void setBkgPainted(boolean painted)
	{
		bkgPainted = painted;
	}

	public void SetCornerImage(ImageSet image, int index)
	{
		cornerImage = image;
		cornerIndex = index;
	}

	public void SetCornerOffSet(int x, int y)
	{
		cornerOffX = x;
		cornerOffY = y;
	}

	public void setMultiSelectColor(int[] colors)
	{
		multiSelectColor = colors;
	}

	/**
	 * With true the corner picture goes on the two top corners only, otherwise on all four.
	 */
	public void setIsDrawTopCorner(boolean draw)
	{
		drawTopCorner = draw;
	}

	public void setFocusBkgColor(int color)
	{
		focusBkgColor = color;
	}

	public void setFocusBkgPainted(boolean painted)
	{
		focusBkgPainted = painted;
	}

	public void setModeColor(int color)
	{
		modeColor = color;
	}

	public void setModePainted(boolean painted)
	{
		modePainted = painted;
	}

	/**
	 * {x, y, w, h} relative to the widget; null draws unclipped.
	 */
	public void setClip(int[] clip)
	{
		this.clip = clip;
	}

	/**
	 * rectClip holds {x, y, w, h} per rect, relative to the widget; rectColor one colour each.
	 */
	public void setRect(int[] rectClip, int[] rectColor)
	{
		rects = rectClip;
		rectColors = rectColor;
	}

	/**
	 * The area the back picture covers, from its offset; 0 means up to the widget's edge.
	 */
	public void setBackPicProperty(short width, short height)
	{
		backWidth = width;
		backHeight = height;
	}

	public void draw(GWidget widget, Graphics g)
	{
		widget.getAbsolutePosition(GWidget.bufferPoint);
		GDimension dim = widget.getSize();
		int x = GWidget.bufferPoint.x;
		int y = GWidget.bufferPoint.y;
		int w = dim.width;
		int h = dim.height;
		// The clip is saved untranslated, so the setClip at the end restores exactly the caller's
		// clip even after clipRect has narrowed it.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		if (clip != null && clip.length >= 4)
		{
			// clipRect only intersects, so the widget clip can never reach outside the caller's
			// area.
			g.clipRect(x + clip[0], y + clip[1], clip[2], clip[3]);
		}
		boolean fill = true;
		// The fill priority is the selected mode colour, then the focus colour, then the
		// background colour. When none applies, no fill is drawn and whatever lies below shows
		// through.
		if (modePainted && widget.isSelected())
		{
			g.setColor(modeColor);
		}
		else if (focusBkgPainted && widget.isFocused())
		{
			g.setColor(focusBkgColor);
		}
		else if (bkgPainted)
		{
			g.setColor(bkgColor);
		}
		else
		{
			fill = false;
		}
		if (fill)
		{
			g.fillRect(x, y, w, h);
		}
		if (backGroundBackColor != null)
		{
			backGroundBackColor.draw(widget, g);
		}
		if (backImage != null && backIndex > -1)
		{
			BackgroundClipPic.tile(g, backImage, backIndex, x + backOffX, y + backOffY,
					backWidth > 0 ? backWidth : w - backOffX, backHeight > 0 ? backHeight : h - backOffY,
					repeatX, repeatY);
		}
		if (partsImage != null && partIndexs != null)
		{
			for (int i = 0; i < partIndexs.length; i++)
			{
				BackgroundClipPic.tile(g, partsImage, partIndexs[i], x + partOffXs[i], y + partOffYs[i],
						partWidths[i], partHeights[i], repeatX, repeatY);
			}
		}
		if (backGroundClipPic != null)
		{
			backGroundClipPic.draw(widget, g);
		}
		if (backGroundPic != null)
		{
			backGroundPic.draw(widget, g);
		}
		if (backGroundTabWindow != null)
		{
			backGroundTabWindow.draw(widget, g);
		}
		if (backGroundBorder != null)
		{
			backGroundBorder.draw(widget, g);
		}
		if (widget.isSelected() && multiSelectColor != null)
		{
			// While the widget is selected and select colours exist, they replace the border rings
			// even when borderPainted is false.
			BackgroundBorder.rings(g, multiSelectColor, x, y, w, h, NO_OFFSETS);
		}
		else if (borderPainted)
		{
			BackgroundBorder.rings(g, multiBorderColor, x, y, w, h, NO_OFFSETS);
		}
		if (rects != null && rectColors != null)
		{
			// Only complete {x, y, w, h} groups are drawn: with 10 ints and 3 colours, rects 0 and
			// 1 are drawn, and the third would need index 11.
			for (int i = 0; i < rectColors.length && i * 4 + 3 < rects.length; i++)
			{
				g.setColor(rectColors[i]);
				g.fillRect(x + rects[i * 4], y + rects[i * 4 + 1], rects[i * 4 + 2], rects[i * 4 + 3]);
			}
		}
		if (backGroundCorner != null)
		{
			backGroundCorner.draw(widget, g);
		}
		if (cornerImage != null && cornerIndex > -1)
		{
			// Corners 0 and 1 are the top pair; CORNER_TRANS turns the frame to face each corner.
			for (int c = 0; c < (drawTopCorner ? 2 : 4); c++)
			{
				BackgroundCorner.drawCorner(g, cornerImage, cornerIndex, c, BackgroundCorner.CORNER_TRANS[c],
						x, y, w, h, cornerOffX, cornerOffY);
			}
		}
		if (backGroundDrawImageNumber != null)
		{
			backGroundDrawImageNumber.draw(widget, g);
		}
		if (backGroundDrawText != null)
		{
			backGroundDrawText.draw(widget, g);
		}
		if (twinklePainted && backGroundTwinkle != null)
		{
			backGroundTwinkle.draw(widget, g);
		}
		// Restores the clip saved at the start, undoing the widget clip for whatever the caller
		// draws next.
		g.setClip(cx, cy, cw, ch);
	}
}
