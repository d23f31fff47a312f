/*
 * Wraps one script's VM together with its type, attributes and UI widgets. GTLManager keeps open
 * GTLs by vmKey and counts those that hide the map or catch input. setAttributes must run after
 * the GTL is in that table for the count to include it. destroy undoes the registrations made for
 * this GTL, and only once per keyed GTL. The cycle, draw and packet methods pass frame work and
 * network segments into the VM's entry points.
 */
package com.tordetix.core.script;

import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.gui.GGui;
import com.tordetix.core.gui.GWidget;
import com.tordetix.core.io.UASegment;
import com.tordetix.core.util.Const;
import com.tordetix.core.world.EventManager;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One loaded script: its ETF runs in an executor made by the MIDlet with this GTL as owner.
 * vmType 0 is a game VM (entry 4 each frame), 1 a UI VM (draws its canvas units), 2 a library
 * (never cycled or drawn; its functions serve the scripts that list it).
 */
public class GTL
{
	/** Attribute bits a script sets with system call 20, normally in entry 0. */
	public static final int ATTR_TRANSPARENT = 1;

	/**
	 * Keeps the map from input. The GTLManager count includes it even for a transparent VM.
	 */
	public static final int ATTR_CATCH_INPUT = 2;

	/**
	 * A hidden GTL still cycles; only draw skips its widgets.
	 */
	public static final int ATTR_HIDDEN = 4;

	/**
	 * Mirrored into isSingleton when attributes are set.
	 */
	public static final int ATTR_SINGLETON = 8;

	public VM gtvm;

	public String vmId;

	public byte vmType;

	/**
	 * Key in GTLManager.openedGTLs; null until a key is assigned, and destroy then skips the table
	 * and event steps.
	 */
	public Integer vmKey;

	public boolean isSingleton;

	/** The UI's top-level widgets, drawn in order. */
	public Vector guiVMCanvasUnits = new Vector();

	private int attributes;

	private boolean closed;

	/**
	 * GTLManager passes null as third; nothing in the tree gives it a meaning.
	 */
	public GTL(String vmId, byte[] etfData, Object third, byte vmType) throws Exception
	{
		// Set before the executor is made, since it receives this GTL as owner.
		this.vmId = vmId;
		this.vmType = vmType;
		gtvm = GameMIDlet.inst.createVMExcutor(this);
		gtvm.loadETF(etfData);
		if (vmType == 2)
		{
			// Registered only after a successful load, so a script naming this library never
			// reaches a half-parsed VM.
			VM.registerLibrary(vmId, gtvm);
		}
	}

	void setAttributes(int attributes)
	{
		// An open VM that starts or stops catching input keeps unTransparentCount in step.
		int was = isUnTransparent(true) ? 1 : 0;
		this.attributes = attributes;
		isSingleton = (attributes & ATTR_SINGLETON) != 0;
		// Only the GTL the table holds counts. For example, a transparent open UI VM gaining
		// ATTR_CATCH_INPUT goes from 0 to 1 and adds 1 to unTransparentCount.
		if (vmKey != null && GTLManager.openedGTLs.get(vmKey) == this)
			GTLManager.unTransparentCount += (isUnTransparent(true) ? 1 : 0) - was;
	}

	public VM getVM()
	{
		return gtvm;
	}

	public int getType()
	{
		return vmType;
	}

	public boolean isShown()
	{
		return (attributes & ATTR_HIDDEN) == 0;
	}

	public boolean isClosed()
	{
		return closed;
	}

	/**
	 * Only UI VMs can cover what is below them.
	 */
	public boolean isTransparent()
	{
		// Game VMs and libraries count as transparent whatever their attributes say.
		return vmType != 1 || (attributes & ATTR_TRANSPARENT) != 0;
	}

	/**
	 * An opaque VM hides the map; with checkCatchInput, one that catches input also keeps the map
	 * from input.
	 */
	public boolean isUnTransparent(boolean checkCatchInput)
	{
		return !isTransparent() || (checkCatchInput && isCatchInput());
	}

	public boolean isCatchInput()
	{
		return (attributes & ATTR_CATCH_INPUT) != 0;
	}

	public void vmCycle()
	{
		gtvm.execute(1);
	}

	public void cycleUI()
	{
		GGui.getInstance().getInputManager().processInput(this);
	}

	public void draw(Graphics g)
	{
		if (isShown())
		{
			// Widgets are painted in list order, so later ones draw over earlier ones.
			for (int i = 0; i < guiVMCanvasUnits.size(); i++)
			{
				((GWidget) guiVMCanvasUnits.elementAt(i)).paint(g);
			}
		}
	}

	public void close()
	{
		// Only marks the GTL closed; nothing is unregistered until destroy runs.
		closed = true;
	}

	/**
	 * Drops the VM's events, widgets, function ids and library entry, takes it out of GTLManager's table and
	 * posts EVENT_GTL_DESTROYED with its key. Once: a keyed GTL the table no longer holds is
	 * destroyed already.
	 */
	public void destroy()
	{
		closed = true;
		// A keyed GTL that was replaced in the table, or already deleted, returns here, so a
		// second destroy changes nothing.
		if (vmKey != null && GTLManager.openedGTLs.get(vmKey) != this)
		{
			return;
		}
		EventManager.unreg(this);
		GGui.getInstance().removeClient(this);
		VM.forgetFunctionIds(gtvm);
		if (vmType == 2)
		{
			VM.unregisterLibrary(vmId, gtvm);
		}
		if (vmKey != null)
		{
			GTLManager.deleteVMGame(vmKey);
			EventManager.addEvent(Const.EVENT_GTL_DESTROYED, vmKey.intValue(), false);
		}
	}

	/**
	 * Offers a segment to entry 3, read from the start of its payload; a result of 1 marks it
	 * handled.
	 */
	public void processPacket(UASegment segment)
	{
		// Rewinds the segment so this script reads it from the start even if another reader moved
		// its position. The temporary handle is freed when this outermost script call returns.
		segment.reset();
		if (gtvm.execute(3, new int[] { VM.makeTempObject(segment), segment.type }) == 1)
		{
			segment.handled = true;
		}
	}
}
