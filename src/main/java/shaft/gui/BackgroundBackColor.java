/*
 * Paints one colour rectangle for a widget. The colours are set up with setBackColor, and the mode
 * can later be switched with setBackModeColor. draw reads the widget's absolute position into the
 * shared GWidget.bufferPoint, insets the box, and picks the fill from the mode and the widget's
 * selected and focused states. Nothing is drawn until setBackColor turns painting on.
 */
package shaft.gui;

import com.tordetix.core.gui.GWidget;
import com.tordetix.core.gui.Theme.GBackgroundPainter;
import com.tordetix.core.gui.Utility.GDimension;

import javax.microedition.lcdui.Graphics;

/**
 * Fills the widget, inset by the offsets on every side. In default-colour mode the default colour
 * always shows; otherwise a selected widget takes the selected colour and a focused one keeps the
 * default fill with a 1 px outline in the selected colour.
 */
public class BackgroundBackColor extends GBackgroundPainter
{
	boolean isBkgPainted;
	boolean isDefColor;
	int backDefaultColor;
	int backSelectedColor;
	int offsetX;
	int offsetY;

	public void setBackColor(boolean isBkgPainted, boolean isDefColor, int backDefaultColor,
			int backSelectedColor, int offsetX, int offsetY)
	{
		this.isBkgPainted = isBkgPainted;
		this.isDefColor = isDefColor;
		this.backDefaultColor = backDefaultColor;
		this.backSelectedColor = backSelectedColor;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public void setBackModeColor(boolean isDefaultColor, int defaultBackColor)
	{
		isDefColor = isDefaultColor;
		backDefaultColor = defaultBackColor;
	}

	public void draw(GWidget widget, Graphics g)
	{
		if (!isBkgPainted)
		{
			return;
		}
		widget.getAbsolutePosition(GWidget.bufferPoint);
		GDimension dim = widget.getSize();
		int x = GWidget.bufferPoint.x + offsetX;
		int y = GWidget.bufferPoint.y + offsetY;
		// The offsets inset both sides: a 50 px wide widget with offsetX 3 gives a box from x+3
		// that is 44 px wide.
		int w = dim.width - offsetX * 2;
		int h = dim.height - offsetY * 2;
		// In default-colour mode, selected is forced to false, and the focus test below also needs
		// that mode to be off, so neither the selected fill nor the outline can appear.
		boolean selected = !isDefColor && widget.isSelected();
		g.setColor(selected ? backSelectedColor : backDefaultColor);
		g.fillRect(x, y, w, h);
		if (!isDefColor && !selected && widget.isFocused())
		{
			g.setColor(backSelectedColor);
			// Width and height are reduced by one because MIDP drawRect covers one pixel more than
			// it is given, so the outline falls on the filled box's edge pixels.
			g.drawRect(x, y, w - 1, h - 1);
		}
	}
}
