/*
 * Runs script listeners through EventManager. Each GTL is built from ETF text and runs its entry
 * 0, which registers it for event types through syscalls. Queued events are then delivered by one
 * EventManager.cycle, and each handler adds its parameter into the script global Sum. Setup
 * creates a _MIDlet, clears queued events and listeners, and resets Sum, so each test counts from
 * nothing.
 */
package com.tordetix.core.world;

import static org.junit.Assert.assertEquals;

import com.tordetix.core.script.GTL;
import com.tordetix.core.script.VMExcutor;

import org.junit.Before;
import org.junit.Test;

import shaft._MIDlet;

public class EventManagerTest
{
	@Before
	public void start()
	{
		new _MIDlet();
		EventManager.clear();
		VMExcutor.setGlobalValue("Sum", null);
	}

	/** A GTL running etf's entry 0. */
	static GTL listener(String etf) throws Exception
	{
		GTL gtl = new GTL("ui", etf.getBytes("UTF-8"), null, (byte) 1);
		gtl.gtvm.execute(0);
		return gtl;
	}

	@Test
	public void aListenerRemovingItsTypeDropsTheCurrentEventOnly() throws Exception
	{
		// Listens to 6 and 7, adds each param to Sum; the event with param 1 removes type 6.
		listener("entry 0\n push 6\n sys 1 1\n push 7\n sys 1 1\n"
				+ "entry 6\n sys 4 0\n dup\n gload Sum\n add\n gstore Sum\n push 1\n eq\n jz end\n"
				+ " push 6\n sys 5 1\nend:\n");
		EventManager.addEvent(6, 1, false);
		EventManager.addEvent(7, 5, false);
		EventManager.addEvent(6, 100, false);
		EventManager.cycle();
		// 1 + 5 + 100 = 106: the later type-6 event is still delivered after the first one removes
		// the type.
		assertEquals(106, VMExcutor.getGlobalInt("Sum"));
	}

	@Test
	public void aListenerUnregisteringItselfLetsTheNextOneRun() throws Exception
	{
		String add = " sys 4 0\n gload Sum\n add\n gstore Sum\n";
		listener("entry 0\n push 6\n sys 1 1\nentry 6\n push 6\n sys 2 1\n pop\n" + add);
		listener("entry 0\n push 6\n sys 1 1\nentry 6\n" + add);
		EventManager.addEvent(6, 1, false);
		EventManager.addEvent(6, 10, false);
		EventManager.cycle();
		// The first listener handles 1 and then unregisters, and the second handles both 1 and 10:
		// 1 + 1 + 10 = 12.
		assertEquals(12, VMExcutor.getGlobalInt("Sum"));
	}
}
