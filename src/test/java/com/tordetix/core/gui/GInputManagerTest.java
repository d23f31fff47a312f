/*
 * Runs a script that creates two nested widgets whose input handler stores widget address * 1000 +
 * input type in the global Last. It then feeds raw input to GInputManager and checks which widget
 * received it and which holds focus and selection. Input is only queued by gatherInput, and
 * cycleUI is what delivers it to the scripts. destroy removes the script's widgets from GGui.
 */
package com.tordetix.core.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordetix.core.gui.Input.GInputManager;
import com.tordetix.core.script.GTL;
import com.tordetix.core.script.VMExcutor;

import org.junit.Test;

import shaft._MIDlet;

public class GInputManagerTest
{
	@Test
	public void inputGoesToThePressedAndFocusedWidgets() throws Exception
	{
		new _MIDlet();
		// Widget 1 at (0,0) 100x100, widget 2 inside it at (10,10) 20x20; both report input to
		// Input, which keeps address * 1000 + input type in the global Last.
		String etf = "entry 0\n push 1\n push 0\n push 0\n push 0\n push 100\n push 100\n fid Input\n"
				+ " sys 32 7\n push 2\n push 1\n push 10\n push 10\n push 20\n push 20\n fid Input\n sys 32 7\n"
				+ "func Input 4\n load 0\n push 1000\n mul\n load 1\n add\n gstore Last\n";
		GTL gtl = new GTL("ui", etf.getBytes("UTF-8"), null, (byte) 1);
		// Entry 0 runs sys 32 with seven arguments twice, which registers widgets 1 and 2 so they
		// can be looked up by VM address.
		gtl.gtvm.execute(0);
		GGui gui = GGui.getInstance();
		GWidget outer = gui.getClientWidgetByVmAddr(gtl, 1);
		GWidget inner = gui.getClientWidgetByVmAddr(gtl, 2);
		GInputManager input = gui.getInputManager();

		// (15, 15) lies inside both widgets. The inner one takes it, so Last = 2 * 1000 + 144 =
		// 2144, and it becomes focused and selected.
		input.gatherInput(144, 15, 15);
		gtl.cycleUI();
		assertEquals(2144, VMExcutor.getGlobalInt("Last"));
		assertTrue(inner.isFocused() && inner.isSelected());
		// Input at (50, 50) is outside the inner widget and clears its selection.
		input.gatherInput(176, 50, 50);
		gtl.cycleUI();
		assertFalse(inner.isSelected());
		// Both events are queued before one cycleUI. Only the last value of Last is checked: the
		// type 9 input reaches the still-focused inner widget as 2009, even though its coordinates
		// are (5, -1).
		input.gatherInput(160, 50, 50);
		input.gatherInput(9, 5, -1);
		gtl.cycleUI();
		assertEquals(2009, VMExcutor.getGlobalInt("Last"));
		assertTrue(inner.isFocused());
		// The same type as before, now only inside the outer widget, goes to widget 1 as 1144 and
		// moves focus to it.
		input.gatherInput(144, 50, 50);
		gtl.cycleUI();
		assertEquals(1144, VMExcutor.getGlobalInt("Last"));
		assertTrue(outer.isFocused() && !inner.isFocused());
		// After destroy, the script's widgets can no longer be found.
		gtl.destroy();
		assertEquals(null, gui.getClientWidgetByVmAddr(gtl, 1));
	}
}
