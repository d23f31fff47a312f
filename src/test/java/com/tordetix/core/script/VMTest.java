/*
 * Compiles small ETF programs with loadETF inside a TestVM whose only system call is 7, and runs
 * them by name, entry or function id. Covers arithmetic, jumps and calls, the static handle table
 * with its temporary and kept handles, globals and arrays, and libraries registered by name.
 * Runtime errors make a callback return 0 without harming later calls, while bad source fails the
 * load with IOException. Function ids, handles, globals and libraries live in static state shared
 * by every VM, so tests clear it through forgetFunctionIds and clearLibrary.
 */
package com.tordetix.core.script;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class VMTest
{
	/** System call 7 returns p[0] - p[1]; any other id throws. */
	static class TestVM extends VM
	{
		/**
		 * Any id other than 7 throws, which the Sys case in scriptErrorsEndOnlyTheCall expects to
		 * end only that call with 0.
		 */
		protected int syscall(short id, int[] p) throws Exception
		{
			if (id == 7)
			{
				return p[0] - p[1];
			}
			throw new Exception("no call " + id);
		}
	}

	static VM load(String text) throws IOException
	{
		VM vm = new TestVM();
		vm.loadETF(text.getBytes("UTF-8"));
		return vm;
	}

	@Test
	public void instructionsCallsAndFunctionIds() throws Exception
	{
		VM vm = load("func Sub 2 ; a - b\n load 0\n load 1\n sub\n ret\n"
				+ "func Loop 1\n push 0\n store 1\ntop:\n load 0\n jz end\n load 1\n load 0\n add\n store 1\n"
				+ " load 0\n push 1\n sub\n store 0\n jmp top\nend:\n load 1\n ret\n"
				+ "func Main\n push 10\n push 3\n call Sub\n push 4\n call Loop\n add\n"
				+ " push 5\n push 2\n sys 7 2\n add\n push 0x10\n add\n ret\n"
				+ "entry 0\n fid Loop\n ret\n");
		// Main gives Sub(10,3)=7, Loop(4)=4+3+2+1=10, syscall 7 on (5,2)=3 and 0x10=16, for 36 in
		// all.
		assertEquals(7 + 10 + 3 + 16, vm.callback("Main", null));
		// Entry 0 pushes the id of Loop and returns it, and Loop(5)=5+4+3+2+1=15.
		int id = vm.execute(0);
		assertEquals(15, vm.callback(id, new int[] { 5 }));
		// An id names one function of one script, whichever VM Java calls it on, until it is forgotten.
		assertEquals(15, load("func Other\n").callback(id, new int[] { 5 }));
		VM.forgetFunctionIds(vm);
		// After forgetting, the id, id 0, an unknown name and a missing entry all give 0.
		assertEquals(0, vm.callback(id, new int[] { 5 }));
		assertEquals(0, vm.callback(0, null));
		assertEquals(0, vm.callback("Missing", null));
		assertEquals(0, vm.execute(4));
	}

	@Test
	public void handlesGlobalsAndArrays() throws Exception
	{
		Object obj = new Object();
		int h = VM.makeTempObject(obj);
		// The same object always maps to the same handle, and null maps to 0.
		assertEquals(h, VM.makeTempObject(obj));
		assertEquals(0, VM.makeTempObject(null));
		assertNull(VM.followPointer(0));
		VM vm = load("func Id 1\n load 0\n ret\nfunc Keep 1\n load 0\n keep\n ret\n"
				+ "func Str\n str \"a;b\" ; comment\n ret\nfunc Free 1\n load 0\n free\n"
				+ "func Arr\n push 3\n newarr\n dup\n push 2\n push 9\n aset\n dup\n push 2\n aget\n"
				+ " swap\n alen\n add\n gstore Sum\n gload varModel\n ret\n");
		// Temporary handles die when the outermost call returns; kept ones stay until freed.
		vm.callback("Id", new int[] { h });
		assertNull(VM.followPointer(h));
		h = VM.makeTempObject(obj);
		assertEquals(h, vm.callback("Keep", new int[] { h }));
		assertSame(obj, VM.followPointer(h));
		vm.callback("Free", new int[] { h });
		assertNull(VM.followPointer(h));
		// The quoted ';' stays part of the string rather than starting a comment, and a second
		// call returns the same handle.
		int s = vm.callback("Str", null);
		assertEquals("a;b", VM.followPointer(s));
		assertEquals(s, vm.callback("Str", null));
		VM.setGlobalValue("varModel", "M");
		// Arr stores 9 at index 2 of a new 3-element array, then reads it back and adds the
		// length: 9+3=12. varModel holds a string, so getGlobalInt reads 0.
		vm.callback("Arr", null);
		assertEquals(12, VM.getGlobalInt("Sum"));
		assertEquals(0, VM.getGlobalInt("varModel"));
	}

	@Test
	public void scriptErrorsEndOnlyTheCall() throws Exception
	{
		VM vm = load("func Div 1\n push 1\n load 0\n div\n ret\nfunc Under\n pop\n"
				+ "func Sys\n push 1\n sys 8 1\n ret\nfunc Nobody\n call Nowhere\n"
				+ "func Deep\n call Deep\nfunc Temp\n push 1\n newarr\n push 5\n aget\n");
		// Division by zero, stack underflow, a failing syscall, an unknown callee and endless
		// recursion each return 0.
		assertEquals(0, vm.callback("Div", new int[] { 0 }));
		assertEquals(0, vm.callback("Under", null));
		assertEquals(0, vm.callback("Sys", null));
		assertEquals(0, vm.callback("Nobody", null));
		assertEquals(0, vm.callback("Deep", null));
		int before = DebugVMExcutor.getDynamicHeapSize();
		assertEquals(0, vm.callback("Temp", null));
		// The array made by the failing Temp call is released, so the dynamic heap ends at the
		// same size.
		assertEquals(before, DebugVMExcutor.getDynamicHeapSize());
		assertEquals(1, vm.callback("Div", new int[] { 1 }));
		// Each source breaks one load rule: an unknown label, an unknown op, code outside a func,
		// fid of an unknown function, a non-number push, a repeated func and an unclosed string.
		String[] bad = { "func F\n jmp nowhere\n", "func F\n bogus\n", "push 1\n", "func F\n fid G\n",
				"func F\n push x\n", "func F\nfunc F\n", "func F\n str \"open\n" };
		for (int i = 0; i < bad.length; i++)
		{
			try
			{
				load(bad[i]);
				fail(bad[i]);
			}
			catch (IOException expected)
			{
			}
		}
	}

	@Test
	public void librariesServeTheirUsers() throws Exception
	{
		VM lib = load("func Twice 1\n load 0\n push 2\n mul\n ret\n");
		// The lib line fills libNames, and Twice cannot be resolved until "util" is registered:
		// 21*2=42. After clearLibrary it is unresolved again.
		VM user = load("lib util\nfunc F\n push 21\n call Twice\n ret\n");
		assertArrayEquals(new String[] { "util" }, user.libNames);
		assertEquals(0, user.callback("F", null));
		VM.registerLibrary("util", lib);
		assertEquals(42, user.callback("F", null));
		VM.clearLibrary();
		assertEquals(0, user.callback("F", null));
	}
}
