/*
 * Draws one label for a widget through GraphicsUtil.draw3DString, always passing TOP|LEFT and
 * working out the anchor placement here instead. The text width comes from GraphicsUtil.font and
 * the height from GraphicsUtil.CHAR_HEIGHT. The state colouring and underline are decided from the
 * widget's selected and focused flags on each draw.
 */
package shaft.gui;

import com.tordetix.core.gui.GWidget;
import com.tordetix.core.gui.Theme.GBackgroundPainter;
import com.tordetix.core.gui.Utility.GDimension;
import com.tordetix.core.util.GraphicsUtil;

import javax.microedition.lcdui.Graphics;

/**
 * A string placed in the widget by a Graphics anchor (HCENTER, VCENTER, RIGHT, BOTTOM; 0 is top
 * left) and moved by the offsets, in color with a shadow in shadowColor. When it follows the
 * state, a selected widget swaps the two colours and a focused one underlines the text.
 */
public class BackgroundDrawText extends GBackgroundPainter
{
	String text;
	int color;
	int shadowColor;
	boolean followState;
	int offsetX;
	int offsetY;
	int anchor;

	public void setTextProperty(String text, int color, int shadowColor, boolean followState,
			int offsetX, int offsetY, int anchor)
	{
		this.text = text;
		this.color = color;
		this.shadowColor = shadowColor;
		this.followState = followState;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.anchor = anchor;
	}

	public void draw(GWidget widget, Graphics g)
	{
		if (text == null)
		{
			return;
		}
		widget.getAbsolutePosition(GWidget.bufferPoint);
		GDimension dim = widget.getSize();
		int textWidth = GraphicsUtil.font.stringWidth(text);
		int x = GWidget.bufferPoint.x + offsetX;
		int y = GWidget.bufferPoint.y + offsetY;
		if ((anchor & Graphics.HCENTER) != 0)
		{
			// Example: a widget 100 px wide, text 40 px wide, HCENTER and offsetX 0 put the text
			// at x+30.
			x += (dim.width - textWidth) / 2;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x += dim.width - textWidth;
		}
		if ((anchor & Graphics.VCENTER) != 0)
		{
			// Vertical placement uses GraphicsUtil.CHAR_HEIGHT as the text height.
			y += (dim.height - GraphicsUtil.CHAR_HEIGHT) / 2;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y += dim.height - GraphicsUtil.CHAR_HEIGHT;
		}
		// Swapping draws the text in shadowColor and its shadow in color. The focus underline
		// appears only while the colours are not swapped.
		boolean swap = followState && widget.isSelected();
		GraphicsUtil.draw3DString(g, text, x, y, swap ? shadowColor : color, swap ? color : shadowColor,
				Graphics.TOP | Graphics.LEFT);
		if (followState && !swap && widget.isFocused())
		{
			g.setColor(color);
			// The 1 px underline sits right below the text, CHAR_HEIGHT from its top, as wide as
			// the measured text and in the normal colour.
			g.fillRect(x, y + GraphicsUtil.CHAR_HEIGHT, textWidth, 1);
		}
	}
}
