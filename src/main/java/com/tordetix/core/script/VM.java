/*
 * Parses ETF text into functions and entry points and runs them on a per-call int stack. Jump
 * labels and fid targets are resolved once the text has been read. Handles, globals, libraries and
 * function ids are static tables shared by every VM, and heap access is synchronized. A call from
 * Java goes through run, which counts the thread's call depth so that its temporary handles are
 * freed when the outermost call ends. invoke interprets one function and recurses for call. sys
 * goes to the subclass's syscall on the VM the call acts for.
 */
package com.tordetix.core.script;

import com.tordetix.core.util.Log;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A small stack machine over ints that runs one ETF script.
 * <p>
 * ETF format: after Zip.inflate (gzip) an ETF is UTF-8 text, one instruction per line. Blank
 * lines and text after ';' (outside a string) are ignored. The VM parses the text itself at load.
 * <pre>
 * lib NAME          a library script (NAME.etf) this script uses; GTLManager loads it first.
 * func NAME [N]     starts a function, called by name (call, Java callback) or by its id (fid);
 *                   its N arguments arrive in locals 0..N-1 (a Java callback may pass any count).
 * entry N           starts entry point N (no arguments): 0 start, 1 each cycle, 3 network
 *                   segment (locals 0 = segment handle, 1 = opcode; return 1 when handled),
 *                   4 per-frame draw of a game VM, 6 event (read it with syscalls 3 and 4).
 * LABEL:            a jump target inside the current function.
 * push INT          push an int (decimal or 0x hex).
 * str "TEXT"        push the handle of a string constant (escapes \" \\ \n \t).
 * pop, dup, swap    stack shuffles.
 * load N, store N   read / write local N.
 * gload NAME        push a global: an Integer as its value, any other object as a handle.
 * gstore NAME       pop an int into the global NAME.
 * add sub mul div rem neg and or xor shl shr ushr not    arithmetic (not: 0 gives 1, else 0).
 * eq ne lt le gt ge compare the two top values, push 1 or 0.
 * jmp L, jz L, jnz L jump always / when the popped value is 0 / when it is not 0.
 * call NAME         call a function of this script or of its libraries: pops its N arguments
 *                   (the last one on top) and pushes its result. A library's function acts for
 *                   the VM that called it (or that Java called it on): the system calls are its.
 * fid NAME          push the id of a function of this script, for Java's callback(int, ...); an
 *                   id names one function of one script, so the VM Java calls it on may be any.
 * sys ID ARGC       pop ARGC ints (the last one on top), run system call ID, push its result.
 * ret               return the top of the stack (0 when empty); the end of a function returns 0.
 * newarr            pop n, push the handle of a new int[n].
 * aget, aset, alen  handle index -> value; handle index value -> ; handle -> length.
 * keep, free        make the handle on top permanent (it stays on the stack) / pop and free it.
 * </pre>
 * Objects cross into scripts as handles into one heap shared by all VMs: 0 is no object, and
 * the same object always comes back as the same handle. Handles made by makeTempObject live until
 * the outermost script call of the thread that made them returns; string constants, realize and
 * keep make permanent handles, freed by as many free or heapFreeStatic calls. The base system calls are
 * listed in VMExcutor, the game's in shaft._SysCall. An error in a script is reported through Log
 * and ends only that call, which then returns 0.
 */
public abstract class VM
{
	/**
	 * The index of each mnemonic is its opcode. This order must match the constants below and the
	 * NEED table.
	 */
	private static final String[] OPS = {
		"push", "str", "pop", "dup", "swap", "load", "store", "gload", "gstore",
		"add", "sub", "mul", "div", "rem", "neg", "and", "or", "xor", "shl", "shr", "ushr", "not",
		"eq", "ne", "lt", "le", "gt", "ge", "jmp", "jz", "jnz", "call", "fid", "sys", "ret",
		"newarr", "aget", "aset", "alen", "keep", "free"
	};

	private static final int PUSH = 0, STR = 1, POP = 2, DUP = 3, SWAP = 4, LOAD = 5, STORE = 6,
			GLOAD = 7, GSTORE = 8, ADD = 9, SUB = 10, MUL = 11, DIV = 12, REM = 13, NEG = 14, AND = 15,
			OR = 16, XOR = 17, SHL = 18, SHR = 19, USHR = 20, NOT = 21, EQ = 22, NE = 23, LT = 24,
			LE = 25, GT = 26, GE = 27, JMP = 28, JZ = 29, JNZ = 30, CALL = 31, FID = 32, SYS = 33,
			RET = 34, NEWARR = 35, AGET = 36, ASET = 37, ALEN = 38, KEEP = 39, FREE = 40;

	/** Values each instruction pops before it runs (call and sys check their own counts). */
	private static final int[] NEED = {
		0, 0, 1, 1, 2, 0, 1, 0, 1,
		2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1,
		2, 2, 2, 2, 2, 2, 0, 1, 1, 0, 0, 0, 0,
		1, 2, 3, 1, 1, 1
	};

	/**
	 * Stack slots per function call. Each call gets its own stack, so this limit is not shared
	 * with callers.
	 */
	private static final int STACK_SIZE = 64;

	/**
	 * Limits both call nesting in invoke and the depth of the library search in findFunction.
	 */
	private static final int MAX_DEPTH = 64;

	/**
	 * Maps a mnemonic to its Integer opcode for parse.
	 */
	private static Hashtable opCodes = new Hashtable();

	static
	{
		for (int i = 0; i < OPS.length; i++)
		{
			opCodes.put(OPS[i], new Integer(i));
		}
	}

	/** One function or entry point of a script. */
	static class Function
	{
		/**
		 * The VM that parsed this function. Its names and functionList resolve the function's
		 * operands.
		 */
		VM vm;
		String name;
		/**
		 * Operands a call pops. Locals 0..argCount-1 receive them.
		 */
		int argCount;
		/**
		 * Highest local used plus one, at least argCount, so every load and store index fits.
		 */
		int localCount;
		/**
		 * code, arg and line are parallel arrays of the same length, indexed by program counter.
		 */
		int[] code;
		/**
		 * Each instruction's operand: a literal, handle, name index, jump target or packed sys
		 * word.
		 */
		int[] arg;
		/**
		 * Source line of each instruction, used only in error messages.
		 */
		int[] line;
	}

	/** An error already tagged with the script place it happened at. */
	static class ScriptError extends RuntimeException
	{
		ScriptError(String message)
		{
			super(message);
		}
	}

	/**
	 * Library names in the order the script lists them; findFunction searches them in this order.
	 */
	public String[] libNames = new String[0];

	/**
	 * Function name to Function; entry points are not included.
	 */
	private Hashtable functions = new Hashtable();

	/**
	 * Functions in source order. fid operands hold index + 1 into this list.
	 */
	private Vector functionList = new Vector();

	/**
	 * Entry number (an Integer) to Function.
	 */
	private Hashtable entries = new Hashtable();

	/**
	 * Pool of names for gload, gstore and call, which hold an index into it.
	 */
	private Vector names = new Vector();

	// ---------------------------------------------------------------- heap and globals

	private static Object[] heap = new Object[64];

	/** The thread a temporary object was made for; null for a permanent one. */
	private static Thread[] tempOwner = new Thread[64];

	/** How many times each permanent object was realized and not yet freed. */
	private static int[] realized = new int[64];

	/**
	 * Counts live slots of both kinds; it is read by DebugVMExcutor.
	 */
	static int heapCount = 0;

	/** Thread -> Integer: how deep each thread is in script calls. */
	private static Hashtable runDepth = new Hashtable();

	private static Hashtable globals = new Hashtable();

	/**
	 * Library name to VM. run tells a library function by its VM being a value here.
	 */
	private static Hashtable libraries = new Hashtable();

	/** The functions fid handed out, at their id - 1; null once their script is destroyed. */
	private static Vector idFunctions = new Vector();

	/**
	 * Finds obj by identity in one pass, remembering the first free slot. An object already
	 * present keeps its handle. Asking for a permanent handle turns a temporary one permanent and
	 * adds one to its count, while asking for a temporary handle leaves an existing slot
	 * unchanged.
	 */
	private static synchronized int alloc(Object obj, boolean isTemp)
	{
		if (obj == null)
		{
			// Slot 0 is never used, so handle 0 always means no object.
			return 0;
		}
		int free = 0;
		for (int i = 1; i < heap.length; i++)
		{
			if (heap[i] == obj)
			{
				if (!isTemp)
				{
					tempOwner[i] = null;
					realized[i]++;
				}
				return i;
			}
			if (free == 0 && heap[i] == null)
			{
				free = i;
			}
		}
		if (free == 0)
		{
			// Handles keep to the low 16 bits, so the heap stops at 0xFFFF slots.
			if (heap.length > 0xFFFF)
			{
				throw new RuntimeException("VM heap full");
			}
			free = heap.length;
			// Doubling stops at 0x10000 slots, so the largest handle is 0xFFFF. For example, 64
			// slots grow to 128, then 256, and so on.
			Object[] h = new Object[Math.min(heap.length * 2, 0x10000)];
			Thread[] t = new Thread[h.length];
			int[] r = new int[h.length];
			System.arraycopy(heap, 0, h, 0, heap.length);
			System.arraycopy(tempOwner, 0, t, 0, tempOwner.length);
			System.arraycopy(realized, 0, r, 0, realized.length);
			heap = h;
			tempOwner = t;
			realized = r;
		}
		heap[free] = obj;
		tempOwner[free] = isTemp ? Thread.currentThread() : null;
		// A temporary slot counts 0, so a single free also drops it.
		realized[free] = isTemp ? 0 : 1;
		heapCount++;
		return free;
	}

	/**
	 * Hands a Java object to scripts until the outermost script call of this thread returns;
	 * null gives 0.
	 */
	public static int makeTempObject(Object obj)
	{
		return alloc(obj, true);
	}

	/**
	 * Puts an object in the heap for good, until it is freed as often as it was realized (the
	 * same object may be a string constant of a script and an event's param at once). The heap
	 * is shared by all VMs, so vm names none in particular.
	 */
	public static int realize(VM vm, Object obj)
	{
		return alloc(obj, false);
	}

	public static synchronized Object followPointer(int handle)
	{
		// Any out-of-range handle, including 0 and negatives, reads as null.
		return handle > 0 && handle < heap.length ? heap[handle] : null;
	}

	public static Object getHeapObj(int addr)
	{
		return followPointer(addr);
	}

	public static synchronized void heapFreeStatic(int addr)
	{
		// The slot is cleared only when its count reaches 0. For example, a string realized by two
		// scripts needs two frees.
		if (addr > 0 && addr < heap.length && heap[addr] != null && --realized[addr] <= 0)
		{
			realized[addr] = 0;
			heap[addr] = null;
			tempOwner[addr] = null;
			heapCount--;
		}
	}

	/**
	 * Counts this thread into (step 1) or out of (step -1) a script call; leaving the outermost
	 * one frees the thread's temporary objects.
	 */
	private static synchronized void enter(int step)
	{
		Thread thread = Thread.currentThread();
		Integer depth = (Integer) runDepth.get(thread);
		// A missing entry means depth 0. For example, step -1 from depth 1 gives 0 and frees this
		// thread's temporaries.
		int d = (depth == null ? 0 : depth.intValue()) + step;
		if (d > 0)
		{
			runDepth.put(thread, new Integer(d));
			return;
		}
		runDepth.remove(thread);
		for (int i = 1; i < heap.length; i++)
		{
			// Frees only slots this thread made and never made permanent, so other threads'
			// temporaries stay.
			if (tempOwner[i] == thread)
			{
				heap[i] = null;
				tempOwner[i] = null;
				heapCount--;
			}
		}
	}

	public static void setGlobalValue(String name, Object value)
	{
		// Storing null removes the global, so it reads as unset.
		if (value == null)
		{
			globals.remove(name);
		}
		else
		{
			globals.put(name, value);
		}
	}

	/**
	 * A global that is unset or not an Integer reads as 0.
	 */
	public static int getGlobalInt(String name)
	{
		Object value = globals.get(name);
		return value instanceof Integer ? ((Integer) value).intValue() : 0;
	}

	static void registerLibrary(String name, VM vm)
	{
		libraries.put(name, vm);
	}

	static void unregisterLibrary(String name, VM vm)
	{
		// Removes only if this VM is still the one registered, so destroying an older VM does not
		// unregister a newer one with the same name.
		if (libraries.get(name) == vm)
		{
			libraries.remove(name);
		}
	}

	public static void clearLibrary()
	{
		libraries.clear();
	}

	// ---------------------------------------------------------------- loading

	public void loadETF(byte[] etf) throws IOException
	{
		try
		{
			// The whole ETF is decoded as UTF-8 before parsing. A parse error is logged here and
			// rethrown to the caller.
			parse(new String(etf, "UTF-8"));
		}
		catch (IOException e)
		{
			Log.debug("VM load " + this + ": " + e.getMessage());
			throw e;
		}
	}

	private void parse(String text) throws IOException
	{
		Vector libs = new Vector();
		Vector fidRefs = new Vector();
		Function f = null;
		Vector code = null;
		Hashtable labels = null;
		Vector jumps = null;
		int lineNo = 0;
		int start = 0;
		// Using <= also handles a last line with no newline. A trailing newline yields one empty
		// line, which is skipped.
		while (start <= text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
			{
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			start = end + 1;
			lineNo++;
			// Drops a byte order mark at the start of a line.
			if (line.length() > 0 && line.charAt(0) == '\uFEFF')
			{
				line = line.substring(1).trim();
			}
			String op;
			String operand;
			// Checked before comment stripping, so a ';' inside quotes is kept. The string parser
			// itself allows a trailing comment.
			if (line.startsWith("str ") || line.startsWith("str\t"))
			{
				op = "str";
				operand = line.substring(4).trim();
			}
			else
			{
				// Outside a string, ';' starts a comment and tabs count as spaces.
				int semi = line.indexOf(';');
				line = (semi >= 0 ? line.substring(0, semi) : line).trim().replace('\t', ' ');
				int space = line.indexOf(' ');
				op = space > 0 ? line.substring(0, space) : line;
				operand = space > 0 ? line.substring(space + 1).trim() : "";
			}
			if (line.length() == 0)
			{
				continue;
			}
			String where = "line " + lineNo + ": ";
			if (op.equals("lib"))
			{
				libs.addElement(operand);
				continue;
			}
			if (op.equals("func") || op.equals("entry"))
			{
				// Closes the previous function, resolving its labels, before a new one starts.
				finish(f, code, labels, jumps);
				f = new Function();
				f.vm = this;
				code = new Vector();
				labels = new Hashtable();
				jumps = new Vector();
				String[] parts = split(operand);
				if (parts.length == 0)
				{
					throw new IOException(where + op + " needs a name");
				}
				f.name = parts[0];
				if (op.equals("entry"))
				{
					// The entry number must parse as a number. Its name is replaced by "entry N"
					// only for error messages.
					Integer entry = new Integer(number(parts[0], where));
					if (entries.containsKey(entry))
					{
						throw new IOException(where + "entry " + entry + " defined twice");
					}
					entries.put(entry, f);
					f.name = "entry " + parts[0];
				}
				else
				{
					if (functions.containsKey(f.name))
					{
						throw new IOException(where + "function " + f.name + " defined twice");
					}
					f.argCount = parts.length > 1 ? number(parts[1], where) : 0;
					// Locals start as the arguments; load and store raise localCount as needed.
					f.localCount = f.argCount;
					functions.put(f.name, f);
					functionList.addElement(f);
				}
				continue;
			}
			if (f == null)
			{
				throw new IOException(where + "code outside a func or entry");
			}
			if (op.endsWith(":") && operand.length() == 0)
			{
				// A label points at the next instruction's index. A label at the end of a function
				// equals its length, so jumping there ends the function with 0.
				labels.put(op.substring(0, op.length() - 1), new Integer(code.size()));
				continue;
			}
			Integer opCode = (Integer) opCodes.get(op);
			if (opCode == null)
			{
				throw new IOException(where + "unknown instruction " + op);
			}
			int o = opCode.intValue();
			int a = 0;
			switch (o)
			{
			case PUSH:
				a = number(operand, where);
				break;
			case STR:
				// Interning makes equal text the same object, so equal constants in any script
				// share one handle, and each use adds one to its count.
				a = realize(this, string(operand, where).intern());
				break;
			case LOAD:
			case STORE:
				a = number(operand, where);
				if (a < 0)
				{
					throw new IOException(where + "bad local " + a);
				}
				f.localCount = Math.max(f.localCount, a + 1);
				break;
			case GLOAD:
			case GSTORE:
			case CALL:
				a = nameIndex(name(operand, where));
				break;
			case FID:
				// The operand stays 0 for now. The target may be defined later in the text, so it
				// is resolved after the whole script is read.
				fidRefs.addElement(new Object[] { name(operand, where), where, f, new Integer(code.size()) });
				break;
			case JMP:
			case JZ:
			case JNZ:
				// Resolved in finish, against this function's labels only.
				jumps.addElement(new Object[] { name(operand, where), where, new Integer(code.size()) });
				break;
			case SYS:
			{
				String[] parts = split(operand);
				if (parts.length != 2)
				{
					throw new IOException(where + "sys needs an id and an argument count");
				}
				// Ids are Java shorts, so the id keeps the low 16 bits and the count the high ones.
				a = (number(parts[1], where) << 16) | (number(parts[0], where) & 0xFFFF);
			}
				break;
			default:
				if (operand.length() > 0)
				{
					throw new IOException(where + op + " takes no operand");
				}
			}
			code.addElement(new int[] { o, a, lineNo });
		}
		// Closes the last function, since no func or entry follows it.
		finish(f, code, labels, jumps);
		for (int i = 0; i < fidRefs.size(); i++)
		{
			Object[] ref = (Object[]) fidRefs.elementAt(i);
			Function target = (Function) functions.get(ref[0]);
			if (target == null)
			{
				throw new IOException(ref[1] + "no function " + ref[0] + " in this script");
			}
			((Function) ref[2]).arg[((Integer) ref[3]).intValue()] = functionList.indexOf(target) + 1;
		}
		libNames = new String[libs.size()];
		libs.copyInto(libNames);
	}

	private static void finish(Function f, Vector code, Hashtable labels, Vector jumps) throws IOException
	{
		if (f == null)
		{
			return;
		}
		int n = code.size();
		f.code = new int[n];
		f.arg = new int[n];
		f.line = new int[n];
		for (int i = 0; i < n; i++)
		{
			int[] ins = (int[]) code.elementAt(i);
			f.code[i] = ins[0];
			f.arg[i] = ins[1];
			f.line[i] = ins[2];
		}
		for (int i = 0; i < jumps.size(); i++)
		{
			Object[] jump = (Object[]) jumps.elementAt(i);
			Integer target = (Integer) labels.get(jump[0]);
			if (target == null)
			{
				throw new IOException(jump[1] + "no label " + jump[0] + " in " + f.name);
			}
			// Replaces the jump's operand with the label's instruction index.
			f.arg[((Integer) jump[2]).intValue()] = target.intValue();
		}
	}

	private int nameIndex(String name)
	{
		int i = names.indexOf(name);
		if (i < 0)
		{
			i = names.size();
			names.addElement(name);
		}
		return i;
	}

	private static String[] split(String s)
	{
		Vector parts = new Vector();
		int i = 0;
		// Runs of spaces give no empty parts, so "a  2" splits into two parts.
		while (i < s.length())
		{
			int j = s.indexOf(' ', i);
			if (j < 0)
			{
				j = s.length();
			}
			if (j > i)
			{
				parts.addElement(s.substring(i, j));
			}
			i = j + 1;
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	private static String name(String s, String where) throws IOException
	{
		if (s.length() == 0 || s.indexOf(' ') >= 0)
		{
			throw new IOException(where + "expected one name, got '" + s + "'");
		}
		return s;
	}

	private static int number(String s, String where) throws IOException
	{
		try
		{
			// A leading minus is handled here, not by the parsers, so "-0x10" gives -16.
			boolean negative = s.startsWith("-");
			String digits = negative ? s.substring(1) : s;
			long value;
			if (digits.startsWith("0x") || digits.startsWith("0X"))
			{
				// Hex allows full 32-bit colours such as 0xFFFF0000.
				value = Long.parseLong(digits.substring(2), 16);
				// Values up to 0xFFFFFFFF are wrapped by the int cast, so 0xFFFF0000 becomes
				// -65536.
				if (value > 0xFFFFFFFFL)
				{
					throw new NumberFormatException();
				}
			}
			else
			{
				value = Integer.parseInt(digits);
			}
			return (int) (negative ? -value : value);
		}
		catch (NumberFormatException e)
		{
			throw new IOException(where + "bad number '" + s + "'");
		}
	}

	private static String string(String s, String where) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		if (s.length() < 2 || s.charAt(0) != '"')
		{
			throw new IOException(where + "str needs a quoted string");
		}
		int i = 1;
		for (; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '"')
			{
				break;
			}
			// Escapes other than \n and \t keep the escaped character, so \" gives a quote and \\
			// gives a backslash.
			if (c == '\\' && i + 1 < s.length())
			{
				c = s.charAt(++i);
				c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
			}
			sb.append(c);
		}
		// A null rest means no closing quote. Text after the closing quote must be empty or a
		// comment.
		String rest = i < s.length() ? s.substring(i + 1).trim() : null;
		if (rest == null || (rest.length() > 0 && rest.charAt(0) != ';'))
		{
			throw new IOException(where + "bad string " + s);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- running

	/**
	 * Runs entry point entry; a script without that entry does nothing. Returns its result.
	 */
	public int execute(int entry)
	{
		return execute(entry, null);
	}

	int execute(int entry, int[] params)
	{
		// Params land in the entry's locals. For example, processPacket passes the segment handle
		// and the opcode as locals 0 and 1.
		Function f = (Function) entries.get(new Integer(entry));
		return f == null ? 0 : run(f, params);
	}

	/**
	 * Calls a function by name, in this script or its libraries; an unknown name does nothing.
	 */
	public int callback(String functionName, int[] params)
	{
		// The search starts at depth 0: this script first, then its libraries.
		Function f = findFunction(functionName, 0);
		return f == null ? 0 : run(f, params);
	}

	/**
	 * Calls a function by the id fid gave a script, whichever VM this is. Ids 0 and below mean "no
	 * function".
	 */
	public int callback(int functionId, int[] params)
	{
		if (functionId <= 0)
		{
			return 0;
		}
		// An id past the list, or one whose script was destroyed, finds no function and is logged.
		Function f = functionId <= idFunctions.size() ? (Function) idFunctions.elementAt(functionId - 1) : null;
		if (f == null)
		{
			Log.debug("VM error in " + this + ": no function id " + functionId);
			return 0;
		}
		return run(f, params);
	}

	private static synchronized int functionId(Function f)
	{
		// The same function always gets the same id, so repeated fid calls give one id.
		int i = idFunctions.indexOf(f);
		if (i < 0)
		{
			i = idFunctions.size();
			idFunctions.addElement(f);
		}
		return i + 1;
	}

	/**
	 * Makes the ids of this VM's functions call nothing, for a script being destroyed.
	 */
	static synchronized void forgetFunctionIds(VM vm)
	{
		for (int i = 0; i < idFunctions.size(); i++)
		{
			Function f = (Function) idFunctions.elementAt(i);
			if (f != null && f.vm == vm)
			{
				// The slot is set to null instead of removed, so the ids of other functions keep
				// their positions.
				idFunctions.setElementAt(null, i);
			}
		}
	}

	/**
	 * A library's function runs for the VM it was called on; any other for its own script.
	 */
	private int run(Function f, int[] params)
	{
		enter(1);
		try
		{
			// Hashtable.contains checks values, so this asks whether f's VM is a registered
			// library. A library function runs with the calling VM as self.
			return invoke(f, params, 0, libraries.contains(f.vm) ? this : f.vm);
		}
		catch (Throwable t)
		{
			// Any error, including a tagged ScriptError, is logged and the call returns 0.
			Log.debug("VM error in " + t.getMessage());
			return 0;
		}
		finally
		{
			// Runs even after an error, so the thread's temporaries are still freed when the
			// outermost call ends.
			enter(-1);
		}
	}

	private Function findFunction(String name, int depth)
	{
		Function f = (Function) functions.get(name);
		// Libraries are searched in the order the script lists them, each with its own libraries.
		for (int i = 0; f == null && i < libNames.length && depth < MAX_DEPTH; i++)
		{
			VM lib = (VM) libraries.get(libNames[i]);
			if (lib != null)
			{
				f = lib.findFunction(name, depth + 1);
			}
		}
		return f;
	}

	/**
	 * Runs f for the VM self: the system calls are self's (the widgets a library function makes
	 * are its caller's), while names, globals' names and fid stay f's own script's.
	 */
	private static int invoke(Function f, int[] args, int depth, VM self)
	{
		VM vm = f.vm;
		int n = args == null ? 0 : args.length;
		// Sized for whichever is larger, so a Java callback passing more values than the function
		// declares keeps them all.
		int[] locals = new int[Math.max(f.localCount, n)];
		if (n > 0)
		{
			System.arraycopy(args, 0, locals, 0, n);
		}
		// One spare slot lets an instruction push past the limit before the check below sees it.
		int[] stack = new int[STACK_SIZE + 1];
		int sp = 0;
		int pc = 0;
		try
		{
			while (pc < f.code.length)
			{
				int op = f.code[pc];
				int a = f.arg[pc];
				pc++;
				// Checked before any pop. call and sys have NEED 0 and check their own counts.
				if (sp < NEED[op])
				{
					throw new RuntimeException("stack underflow at " + OPS[op]);
				}
				int v;
				switch (op)
				{
				case PUSH:
				case STR:
					stack[sp++] = a;
					break;
				case FID:
					// a is the index + 1 into the function's own script's list, and the id is
					// global, so any VM can call it back.
					stack[sp++] = functionId((Function) vm.functionList.elementAt(a - 1));
					break;
				case POP:
					sp--;
					break;
				case DUP:
					stack[sp] = stack[sp - 1];
					sp++;
					break;
				case SWAP:
					v = stack[sp - 1];
					stack[sp - 1] = stack[sp - 2];
					stack[sp - 2] = v;
					break;
				case LOAD:
					stack[sp++] = locals[a];
					break;
				case STORE:
					locals[a] = stack[--sp];
					break;
				case GLOAD:
				{
					Object value = globals.get(vm.names.elementAt(a));
					// A non-Integer object is handed out as a temporary handle, and an unset
					// global pushes 0.
					stack[sp++] = value instanceof Integer ? ((Integer) value).intValue() : makeTempObject(value);
				}
					break;
				case GSTORE:
					// Always stores an Integer, so a global set from Java as an object is replaced
					// by a number.
					globals.put(vm.names.elementAt(a), new Integer(stack[--sp]));
					break;
				case NEG:
					stack[sp - 1] = -stack[sp - 1];
					break;
				case NOT:
					stack[sp - 1] = stack[sp - 1] == 0 ? 1 : 0;
					break;
				case JMP:
					pc = a;
					break;
				case JZ:
					if (stack[--sp] == 0)
					{
						pc = a;
					}
					break;
				case JNZ:
					if (stack[--sp] != 0)
					{
						pc = a;
					}
					break;
				case CALL:
				{
					String name = (String) vm.names.elementAt(a);
					// The name is looked up in f's own script and then its libraries, not in
					// self's.
					Function g = vm.findFunction(name, 0);
					if (g == null)
					{
						throw new RuntimeException("no function " + name);
					}
					if (sp < g.argCount)
					{
						throw new RuntimeException("stack underflow at call " + name);
					}
					if (depth >= MAX_DEPTH)
					{
						throw new RuntimeException("calls nested too deep");
					}
					int[] callArgs = new int[g.argCount];
					sp -= g.argCount;
					// Arguments keep their order: the value pushed first becomes local 0.
					System.arraycopy(stack, sp, callArgs, 0, g.argCount);
					// self is passed through, so nested library calls keep acting for the original
					// VM.
					stack[sp++] = invoke(g, callArgs, depth + 1, self);
				}
					break;
				case SYS:
				{
					int count = a >>> 16;
					if (sp < count)
					{
						throw new RuntimeException("stack underflow at sys " + (a & 0xFFFF));
					}
					int[] params = new int[count];
					sp -= count;
					System.arraycopy(stack, sp, params, 0, count);
					// The cast keeps the low 16 bits as a signed id. An exception from syscall
					// becomes a ScriptError at this line.
					stack[sp++] = self.syscall((short) a, params);
				}
					break;
				case RET:
					// Returns from this function only, giving its top value to the caller's stack.
					return sp > 0 ? stack[sp - 1] : 0;
				case NEWARR:
					if (stack[sp - 1] < 0)
					{
						throw new RuntimeException("negative array size");
					}
					// A temporary array lives until the outermost call returns, unless keep makes
					// it permanent.
					stack[sp - 1] = makeTempObject(new int[stack[sp - 1]]);
					break;
				case AGET:
					sp--;
					// Stack is handle, index, with the index on top. An index out of range becomes
					// a ScriptError.
					stack[sp - 1] = array(stack[sp - 1])[stack[sp]];
					break;
				case ASET:
					sp -= 3;
					array(stack[sp])[stack[sp + 1]] = stack[sp + 2];
					break;
				case ALEN:
					stack[sp - 1] = array(stack[sp - 1]).length;
					break;
				case KEEP:
					// The handle stays on the stack. Keeping a temporary handle makes it permanent
					// with a count of 1.
					realize(vm, followPointer(stack[sp - 1]));
					break;
				case FREE:
					heapFreeStatic(stack[--sp]);
					break;
				default:
					// The second value from the top is x and the top is y. For example, push 7,
					// push 2, sub leaves 5.
					sp--;
					stack[sp - 1] = arith(op, stack[sp - 1], stack[sp]);
				}
				// Checked after each instruction. The spare slot absorbs the one push that can
				// cross the limit.
				if (sp > STACK_SIZE)
				{
					throw new RuntimeException("stack overflow");
				}
			}
			// Running past the last instruction returns 0.
			return 0;
		}
		catch (ScriptError e)
		{
			// Already tagged by the frame that failed, so outer frames pass it on without
			// re-tagging it.
			throw e;
		}
		catch (Throwable t)
		{
			// pc was advanced before the instruction ran, so pc - 1 is the one that failed.
			// Division by zero arrives here as an ArithmeticException.
			throw new ScriptError(vm + " " + f.name + " line " + f.line[pc - 1] + ": " + t);
		}
	}

	private static int[] array(int handle)
	{
		Object obj = followPointer(handle);
		if (!(obj instanceof int[]))
		{
			throw new RuntimeException("handle " + handle + " is not an int array");
		}
		return (int[]) obj;
	}

	private static int arith(int op, int x, int y)
	{
		switch (op)
		{
		case ADD:
			return x + y;
		case SUB:
			return x - y;
		case MUL:
			return x * y;
		case DIV:
			return x / y;
		case REM:
			return x % y;
		case AND:
			return x & y;
		case OR:
			return x | y;
		case XOR:
			return x ^ y;
		case SHL:
			return x << y;
		case SHR:
			return x >> y;
		case USHR:
			return x >>> y;
		case EQ:
			return x == y ? 1 : 0;
		case NE:
			return x != y ? 1 : 0;
		case LT:
			return x < y ? 1 : 0;
		case LE:
			return x <= y ? 1 : 0;
		case GT:
			return x > y ? 1 : 0;
		default:
			// GE is the only opcode left to reach this default.
			return x >= y ? 1 : 0;
		}
	}

	/**
	 * Runs system call funcID with the popped arguments; the executor supplies the calls.
	 */
	protected abstract int syscall(short funcID, int[] params) throws Exception;
}
