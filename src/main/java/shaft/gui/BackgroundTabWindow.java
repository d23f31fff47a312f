/*
 * Draws a tab-style widget background with a centered caption. An active tab (focused, selected,
 * or forced with setIsDrawTab) is drawn as a filled box with a top-corner frame and two colored
 * lines across the top. An inactive tab is drawn as a single frame, centered vertically. The
 * caption is then centered horizontally, with its color and vertical offset chosen by the same
 * active test, and drawn either plain or with draw3DString.
 */
package shaft.gui;

import com.tordetix.core.gui.GWidget;
import com.tordetix.core.gui.Theme.GBackgroundPainter;
import com.tordetix.core.gui.Utility.GDimension;
import com.tordetix.core.image.ImageSet;
import com.tordetix.core.util.GraphicsUtil;

import javax.microedition.lcdui.Graphics;

import shaft.util.GraphicsUtilEx;

public class BackgroundTabWindow extends GBackgroundPainter
{
	ImageSet image;
	int[] colors;
	String text;
	int insetColor;
	int focusedColor;
	int backColor;
	int focusedBackColor;
	int index;
	int focusedIndex;
	boolean is3D;
	boolean isDrawTab;

	public void setImage(ImageSet img, int index,int focusdedIndex,int colors[],String text,int insetColor,int backColor,int focusedColor,int focusedBackColor,boolean is3D) {
		image = img;
		this.index = index;
		this.focusedIndex = focusdedIndex;
		this.text = text;
		this.insetColor = insetColor;
		this.backColor = backColor;
		this.is3D = is3D;
		this.focusedColor = focusedColor;
		this.focusedBackColor = focusedBackColor;
		this.colors = colors;
	}
	
	public void setIsDrawTab(boolean isDrawTab) {
		this.isDrawTab = isDrawTab;
	}

	public void draw(GWidget widget, Graphics g) {
		widget.getAbsolutePosition(GWidget.bufferPoint);
		GDimension dim = widget.getSize();
		// Vertical offset that centers one text line in the widget; for example, height 30 and
		// CHAR_HEIGHT 12 give 9.
		int offyt =  (dim.height - GraphicsUtil.CHAR_HEIGHT)/2; 
		
		if (widget.isFocused() || widget.isSelected() || isDrawTab) {
			g.setColor(focusedBackColor);
			g.fillRect(GWidget.bufferPoint.x + 2, GWidget.bufferPoint.y + 2 ,  dim.width - 4,dim .height - 2);
			GraphicsUtilEx.DrawBoxTopCorner(g, GWidget.bufferPoint.x, GWidget.bufferPoint.y,  dim.width, dim.height, image, focusedIndex);
			// Needs at least two entries in colors: rows y and y+1, spanning between the two
			// corner pieces, whose width is the focused frame's width.
			for(int i =0 ;i<2;i++){
				g.setColor(colors[i]);
				g.fillRect(GWidget.bufferPoint.x + image.getFrameWidth(focusedIndex) , GWidget.bufferPoint.y + i , dim.width - image.getFrameWidth(focusedIndex)*2 , 1);
			}
		} else {
			image.drawFrame(g, index, GWidget.bufferPoint.x ,GWidget.bufferPoint.y + offyt, 0);
		}

		
		// Only the width and height from the content area are kept; x and y are reset to the
		// widget origin.
		widget.getContentArea(GWidget.bufferRect);
		GWidget.bufferRect.x = GWidget.bufferPoint.x;
		GWidget.bufferRect.y = GWidget.bufferPoint.y;
		
		// Horizontal centering by font width; for example, a width of 80 and a text width of 40
		// shift the text 20 pixels.
		GWidget.bufferRect.x += (dim.width - GraphicsUtil.font.stringWidth(text))/2 ;
		// Inactive tabs use focusedColor for the caption, and active tabs use insetColor.
		int textColor = focusedColor;
		if (!widget.isFocused() && !widget.isSelected() && !isDrawTab)
		{
			// Centers the caption inside the inactive frame's height, then applies the same offyt
			// that positioned the frame.
			GWidget.bufferRect.y += (image.getFrameHeight(this.index) - GraphicsUtil.CHAR_HEIGHT)/2 + offyt;
		}
		else
		{
			textColor = this.insetColor;
			GWidget.bufferRect.y++;
		}
		
		// backColor is read only here, as the second color passed to draw3DString.
		if (is3D) {
			GraphicsUtil.draw3DString(g, text, GWidget.bufferRect, textColor, backColor, 0, 0);
		} else {
			g.setColor(textColor);
			GraphicsUtil.drawString(g, text, GWidget.bufferRect, 0, 0);
		}

	}

}
