package com.tordetix.core.world;

import static org.junit.Assert.assertEquals;

import com.tordetix.core.script.GTL;
import com.tordetix.core.script.VMExcutor;

import org.junit.Test;

import shaft._MIDlet;

public class EventManagerTest
{
	@Test
	public void aListenerRemovingItsTypeDropsTheNextSuchEventOnly() throws Exception
	{
		new _MIDlet();
		// Listens to 6 and 7, adds each param to Sum; the event with param 1 removes type 6.
		String etf = "entry 0\n push 6\n sys 1 1\n push 7\n sys 1 1\n"
				+ "entry 6\n sys 4 0\n dup\n gload Sum\n add\n gstore Sum\n push 1\n eq\n jz end\n"
				+ " push 6\n sys 5 1\nend:\n";
		GTL gtl = new GTL("ui", etf.getBytes("UTF-8"), null, (byte) 1);
		gtl.gtvm.execute(0);
		EventManager.addEvent(6, 1, false);
		EventManager.addEvent(7, 5, false);
		EventManager.addEvent(6, 100, false);
		EventManager.cycle();
		assertEquals(6, VMExcutor.getGlobalInt("Sum"));
	}
}
