/*
 * Keeps, for each running GTL, a map from script addresses to widgets, and builds widget trees on
 * request. A widget with no parent joins the GTL's canvas unit list, which the input manager
 * searches from the top; any other widget hangs under its parent. The one shared instance also
 * holds the single input manager and the Graphics of the current paint. removeClient drops
 * everything belonging to a GTL, including the input manager's hold on its widgets.
 */
package com.tordetix.core.gui;

import com.tordetix.core.gui.Input.GInputManager;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.script.GTL;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Root of the script UIs: each GTL's widgets, known by the int address its script gave them,
 * the input manager and the Graphics of the frame being painted.
 */
public class GGui
{
	private static GGui instance;

	private GInputManager inputManager = new GInputManager();

	private Graphics graphics;

	/** GTL -> Hashtable of Integer address -> GWidget. */
	private Hashtable clients = new Hashtable();

	public static synchronized GGui getInstance()
	{
		// Synchronized so two concurrent first calls cannot create two instances.
		if (instance == null)
		{
			instance = new GGui();
		}
		return instance;
	}

	public GInputManager getInputManager()
	{
		return inputManager;
	}

	public void setGraphicContext(Graphics g)
	{
		graphics = g;
	}

	public Graphics getGraphicContext()
	{
		return graphics;
	}

	public GWidget getClientWidgetByVmAddr(GTL gtl, int vmAddr)
	{
		Hashtable widgets = (Hashtable) clients.get(gtl);
		// Keys are boxed Integers, which compare by value, so a new Integer for the same address
		// finds the entry.
		return widgets == null ? null : (GWidget) widgets.get(new Integer(vmAddr));
	}

	/**
	 * Creates the widget at vmAddr, or moves and resizes the one already there. Parent address 0
	 * makes it one of the GTL's canvas units, placed on the screen. A width or height of 0 or less
	 * stretches it to the parent's (or screen's) far edge less that many pixels.
	 */
	public GWidget addClientWidget(GTL gtl, int vmAddr, int parentAddr, int x, int y, int width,
			int height, int functionId)
	{
		Hashtable widgets = (Hashtable) clients.get(gtl);
		if (widgets == null)
		{
			widgets = new Hashtable();
			clients.put(gtl, widgets);
		}
		GWidget widget = (GWidget) widgets.get(new Integer(vmAddr));
		GWidget parent = (GWidget) widgets.get(new Integer(parentAddr));
		// The parent must already exist under the same GTL; otherwise no widget is made and
		// IllegalArgumentException is thrown.
		if (parentAddr != 0 && parent == null)
		{
			throw new IllegalArgumentException("no widget " + parentAddr);
		}
		if (width <= 0)
		{
			// Example: on a screen 480 wide, x 10 and width -20 give -20 + 480 - 10 = 450, so the
			// widget ends 20 pixels before the right edge.
			width += (parent == null ? GameView.viewWidth : parent.getSize().width) - x;
		}
		if (height <= 0)
		{
			height += (parent == null ? GameView.viewHeight : parent.getSize().height) - y;
		}
		// An existing widget keeps its parent and its place in the tree; only its bounds and
		// function id change.
		if (widget == null)
		{
			widget = new GWidget(gtl, vmAddr);
			widgets.put(new Integer(vmAddr), widget);
			if (parent == null)
			{
				gtl.guiVMCanvasUnits.addElement(widget);
			}
			else
			{
				parent.addChild(widget);
			}
		}
		widget.setBounds(x, y, width, height);
		widget.functionId = functionId;
		return widget;
	}

	public void removeClient(GTL gtl)
	{
		clients.remove(gtl);
		gtl.guiVMCanvasUnits.removeAllElements();
		inputManager.forget(gtl);
	}
}
