/*
 * Keeps, across calls for all GTLs, the focused widget, the widget of the current gesture and
 * whether that gesture was consumed. processInput runs once per UI, from the top down, each time
 * over a snapshot of the queue. It removes only the events it handles, so a lower UI sees what the
 * upper ones left. When a widget's script handles a press, that press and its later drags and
 * release are also cleared from UserAction and EventManager.
 */
package com.tordetix.core.gui.Input;

import com.tordetix.core.gui.GWidget;
import com.tordetix.core.script.GTL;
import com.tordetix.core.util.Const;
import com.tordetix.core.util.UserAction;
import com.tordetix.core.world.EventManager;

import java.util.Vector;

/**
 * Queues input from the canvas (which may run on another thread) and hands it, on the game
 * thread, to the UIs' widgets from the top down. Types: 9 key pressed, 10 key released (a = key),
 * 144 pointer pressed, 176 dragged, 160 released (a, b = x, y). A press goes to the widget under
 * it in the first UI from the top that has one there; that widget becomes focused and stays
 * selected while the finger is on it; drags and the release go to that widget, keys to the
 * focused one.
 */
public class GInputManager
{
	/**
	 * Each entry is {type, a, b}; the queue is guarded by this object's lock, because gatherInput
	 * is called from the canvas side.
	 */
	private Vector queue = new Vector();

	private GWidget focused;

	private GWidget pressed;

	/** The press of this gesture was consumed; its drags and release are too, to its end. */
	private boolean pressTaken;

	public synchronized void gatherInput(int type, int a, int b)
	{
		queue.addElement(new int[] { type, a, b });
	}

	public synchronized void clearInputQueue()
	{
		queue.removeAllElements();
	}

	/**
	 * Hands the queued input to gtl's widgets. What they take leaves the queue, the rest stays
	 * for the UIs below until GTLManager.cycle clears it. A press a widget tells its script of is
	 * consumed (flag and queued event, as _MIDlet consumes one) with the rest of its gesture, so
	 * the world never sees it.
	 */
	public void processInput(GTL gtl)
	{
		int[][] inputs;
		// The queue is copied under the lock and handled without it, so input gathered in the
		// meantime waits for the next call.
		synchronized (this)
		{
			inputs = new int[queue.size()][];
			queue.copyInto(inputs);
		}
		for (int i = 0; i < inputs.length; i++)
		{
			int type = inputs[i][0];
			int a = inputs[i][1];
			int b = inputs[i][2];
			boolean taken = false;
			switch (type)
			{
			case 144:
				// A new press always ends the previous gesture, even one that never got its
				// release.
				pressed = null;
				pressTaken = false;
				// Canvas units are searched last-added first, matching GWidget's rule that later
				// widgets lie on top.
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
					// A press on a widget is taken even when no script function handles it, so
					// lower UIs never see it; only a handled press is also removed from the
					// world's input.
					taken = true;
					if (pressed.handleInput(type, a, b))
					{
						pressTaken = true;
						UserAction.pointPressedFlag = Integer.MIN_VALUE;
						EventManager.removeEvent(Const.EVENT_POINT_PRESSED);
					}
				}
				break;
			case 176:
			case 160:
				// A widget whose UI is covered by one that hides input (it opened another) only
				// loses its selected look. One whose UI is gone (it closed or reopened it on the
				// press) is no longer held.
				if (pressed != null && (pressed.getOwner() == gtl || gtl.isUnTransparent(true)))
				{
					taken = true;
					// The widget stays selected only while a drag stays over it in its own UI; a
					// release always clears the selection.
					pressed.setSelected(type == 176 && pressed.getOwner() == gtl && pressed.contains(a, b));
					if (pressed.getOwner() == gtl)
					{
						pressed.handleInput(type, a, b);
					}
				}
				else
				{
					// With no held widget, a drag or release is still taken when its press was
					// consumed, so a gesture whose widget went away stays hidden until it ends.
					taken = pressed == null && pressTaken;
				}
				if (taken && pressTaken)
				{
					if (type == 176)
					{
						UserAction.pointDraggedFlag = Integer.MIN_VALUE;
						EventManager.removeEvent(Const.EVENT_POINT_DRAGGED);
					}
					else
					{
						UserAction.pointReleaseFlag = Integer.MIN_VALUE;
						EventManager.removeEvent(Const.EVENT_POINT_RELEASED);
					}
				}
				// Only a taken release ends the gesture; one that is not taken leaves pressed for
				// a lower UI to handle.
				if (taken && type == 160)
				{
					pressed = null;
					pressTaken = false;
				}
				break;
			default:
				// Keys go only to the UI that owns the focused widget; for any other UI they stay
				// queued.
				if (focused != null && focused.getOwner() == gtl)
				{
					taken = true;
					focused.handleInput(type, a, b);
				}
			}
			if (taken)
			{
				synchronized (this)
				{
					// removeElement compares arrays by identity, so it removes exactly the int[]
					// copied from the queue.
					queue.removeElement(inputs[i]);
				}
			}
		}
	}

	/**
	 * Lets go of the widgets of a GTL that is being destroyed.
	 */
	public void forget(GTL gtl)
	{
		// Without this, drags and keys would keep going to widgets that no longer belong to any
		// UI.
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
