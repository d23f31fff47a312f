package com.tordetix.core.gui.Input;

import com.tordetix.core.gui.GWidget;
import com.tordetix.core.script.GTL;

import java.util.Vector;

/**
 * Queues input from the canvas (which may run on another thread) and hands it, on the game
 * thread, to the top UI's widgets. Types: 9 key pressed, 10 key released (a = key), 144 pointer
 * pressed, 176 dragged, 160 released (a, b = x, y). A press goes to the widget under it, which
 * becomes focused and stays selected while the finger is on it; drags and the release go to that
 * widget, keys to the focused one.
 */
public class GInputManager
{
	private Vector queue = new Vector();

	private GWidget focused;

	private GWidget pressed;

	public synchronized void gatherInput(int type, int a, int b)
	{
		queue.addElement(new int[] { type, a, b });
	}

	public synchronized void clearInputQueue()
	{
		queue.removeAllElements();
	}

	public void processInput(GTL gtl)
	{
		int[][] inputs;
		synchronized (this)
		{
			inputs = new int[queue.size()][];
			queue.copyInto(inputs);
			queue.removeAllElements();
		}
		for (int i = 0; i < inputs.length; i++)
		{
			int type = inputs[i][0];
			int a = inputs[i][1];
			int b = inputs[i][2];
			switch (type)
			{
			case 144:
				pressed = null;
				for (int u = gtl.guiVMCanvasUnits.size() - 1; u >= 0 && pressed == null; u--)
				{
					pressed = ((GWidget) gtl.guiVMCanvasUnits.elementAt(u)).getWidgetAt(a, b);
				}
				if (pressed != null)
				{
					if (focused != null)
					{
						focused.setFocused(false);
					}
					focused = pressed;
					focused.setFocused(true);
					pressed.setSelected(true);
					pressed.handleInput(type, a, b);
				}
				break;
			case 176:
			case 160:
				// A widget whose UI is no longer on top (it opened another) only loses its
				// selected look.
				if (pressed != null)
				{
					pressed.setSelected(type == 176 && pressed.getOwner() == gtl && pressed.contains(a, b));
					if (pressed.getOwner() == gtl)
					{
						pressed.handleInput(type, a, b);
					}
				}
				if (type == 160)
				{
					pressed = null;
				}
				break;
			default:
				if (focused != null && focused.getOwner() == gtl)
				{
					focused.handleInput(type, a, b);
				}
			}
		}
	}

	/**
	 * Lets go of the widgets of a GTL that is being destroyed.
	 */
	public void forget(GTL gtl)
	{
		if (focused != null && focused.getOwner() == gtl)
		{
			focused = null;
		}
		if (pressed != null && pressed.getOwner() == gtl)
		{
			pressed = null;
		}
	}
}
