/*
 * A node of a script UI tree. Its position is relative to its parent, so screen coordinates are
 * summed up the parent chain whenever they are needed. Painting draws the painter first and then
 * the children in insertion order, and hit testing runs in the opposite order, so the child
 * painted last wins. handleInput forwards input to the owning GTL's script only when a function id
 * is set.
 */
package com.tordetix.core.gui;

import com.tordetix.core.gui.Theme.GBackgroundPainter;
import com.tordetix.core.gui.Utility.GDimension;
import com.tordetix.core.gui.Utility.GPoint;
import com.tordetix.core.gui.Utility.GRect;
import com.tordetix.core.script.GTL;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A rectangle of a script's UI, placed relative to its parent, drawn by its painter and then by
 * its children. It is focused from a press on it until another widget is pressed, and selected
 * while the press lasts and stays on it.
 */
public class GWidget
{
	/** Scratch objects painters fill on each draw; drawing happens on one thread at a time. */
	public static GPoint bufferPoint = new GPoint();

	public static GRect bufferRect = new GRect();

	private GTL owner;

	/**
	 * The key this widget has in GGui's table; it is passed back to the script as the first
	 * callback argument.
	 */
	private int vmAddr;

	/** Script function (id from fid) told of input: {vmAddr, input type, a, b}. */
	int functionId;

	private GWidget parent;

	private Vector children = new Vector();

	private int x;

	private int y;

	/**
	 * getSize returns this very object, and GGui reads it when sizing children.
	 */
	private GDimension size = new GDimension();

	private GBackgroundPainter painter;

	private boolean focused;

	private boolean selected;

	GWidget(GTL owner, int vmAddr)
	{
		this.owner = owner;
		this.vmAddr = vmAddr;
	}

	public GTL getOwner()
	{
		return owner;
	}

	void addChild(GWidget child)
	{
		// A child is painted after its earlier siblings and hit-tested before them.
		child.parent = this;
		children.addElement(child);
	}

	void setBounds(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		size.width = width;
		size.height = height;
	}

	public GBackgroundPainter getBackgroundPainter()
	{
		return painter;
	}

	public void setBackgroundPainter(GBackgroundPainter painter)
	{
		this.painter = painter;
	}

	public GDimension getSize()
	{
		return size;
	}

	public boolean isFocused()
	{
		return focused;
	}

	public void setFocused(boolean focused)
	{
		this.focused = focused;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public void getAbsolutePosition(GPoint out)
	{
		// out is reset first, so a reused point gets a fresh sum: a child at 5,5 inside a parent
		// at 100,40 gives 105,45.
		out.x = 0;
		out.y = 0;
		for (GWidget w = this; w != null; w = w.parent)
		{
			out.x += w.x;
			out.y += w.y;
		}
	}

	/**
	 * The area children and text may use: the whole widget, in screen coordinates.
	 */
	public void getContentArea(GRect out)
	{
		// The position comes from the parent chain; the size is the widget's own, with nothing
		// subtracted for padding.
		GPoint p = new GPoint();
		getAbsolutePosition(p);
		out.x = p.x;
		out.y = p.y;
		out.width = size.width;
		out.height = size.height;
	}

	public boolean contains(int px, int py)
	{
		GPoint p = new GPoint();
		getAbsolutePosition(p);
		// Right and bottom edges are exclusive: a widget at x 10 with width 20 covers 10 through
		// 29.
		return px >= p.x && py >= p.y && px < p.x + size.width && py < p.y + size.height;
	}

	/**
	 * The topmost widget of this tree under the point: later children lie over earlier ones.
	 */
	public GWidget getWidgetAt(int px, int py)
	{
		// Children are searched from last to first and before the widget itself, so the deepest,
		// latest match is returned; a child lying outside its parent's box can still be hit.
		for (int i = children.size() - 1; i >= 0; i--)
		{
			GWidget hit = ((GWidget) children.elementAt(i)).getWidgetAt(px, py);
			if (hit != null)
			{
				return hit;
			}
		}
		return contains(px, py) ? this : null;
	}

	public void paint(Graphics g)
	{
		if (painter != null)
		{
			painter.draw(this, g);
		}
		for (int i = 0; i < children.size(); i++)
		{
			((GWidget) children.elementAt(i)).paint(g);
		}
	}

	/**
	 * Tells the script function of the input; false when the widget has none.
	 */
	public boolean handleInput(int type, int a, int b)
	{
		// A functionId of 0 or less means no handler; otherwise the script receives {vmAddr, type,
		// a, b}.
		if (functionId > 0)
		{
			owner.gtvm.callback(functionId, new int[] { vmAddr, type, a, b });
		}
		return functionId > 0;
	}
}
