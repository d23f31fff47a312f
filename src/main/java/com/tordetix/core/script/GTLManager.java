/*
 * Keeps the stack of loaded script VMs (GTL) in an ordered table keyed by integer key, where the
 * last entries act as the top. loadVMGame takes ETF bytes from the cache or local resources and
 * opens the VM at once, or asks for a download and switches to the requesting state. Downloaded
 * bytes are queued by recvEtfData and opened on the next cycle, which then returns to idle once no
 * request is pending. cycle and drawAll walk the stack so that input reaches only the topmost UI
 * and nothing under the topmost opaque UI is drawn. Library VMs (type 2) are opened for the
 * libraries an ETF uses, and unTransparentCount is kept in step with every add and removal.
 */
package com.tordetix.core.script;

import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.gui.GGui;
import com.tordetix.core.io.UASegment;
import com.tordetix.core.util.Const;
import com.tordetix.core.util.KeyMaker;
import com.tordetix.core.util.SortHashtable;
import com.tordetix.core.util.UserAction;
import com.tordetix.core.util.Zip;
import com.tordetix.core.world.EventManager;
import com.tordetix.core.world.GameConfig;
import com.tordetix.core.world.Quest;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class GTLManager
{

	/**
	 * Stack of open VMs keyed by vmKey; setToTop re-puts an entry to move it to the end, which
	 * isTopUI, drawAll and cycle treat as the top.
	 */
	public static SortHashtable openedGTLs = new SortHashtable();

	public static final byte STATE_IDLE = -1;

	public static final byte STATE_REQUESTING_VMUI = 1;

	/**
	 * STATE_REQUESTING_VMUI while at least one ETF download is pending; cycle then runs no VM
	 * until checkLoading resets it.
	 */
	public static byte state = STATE_IDLE;

	/**
	 * Pending downloads by VM name; a second request for the same name replaces the earlier key
	 * and type.
	 */
	private static Hashtable loadingVMID = new Hashtable();

	/**
	 * One-shot open parameters by VM id, removed when read through getVMParam.
	 */
	private static Hashtable vmparams = new Hashtable();

	/**
	 * Already inflated ETF bytes, kept only for ids listed in GameConfig.needCacheVm, so
	 * loadVMGame skips inflating them.
	 */
	private static Hashtable vmCache = new Hashtable();

	private static KeyMaker keyMaker = new KeyMaker();

	/**
	 * The one VM the first pass of clear does not destroy, although its entry is still dropped by
	 * openedGTLs.clear().
	 */
	private static String seedVM = null;

	/**
	 * Downloaded ETF bytes by name, waiting for the next cycle to open them.
	 */
	private static Hashtable downloadedETFs = new Hashtable();

	public static void clear()
	{

		// Destroy non-library VMs (except the seed VM) first, then the libraries.
		Object[] vgs = openedGTLs.values();
		if (vgs != null)
		{
			for (int i = 0; i < vgs.length; i++)
			{
				GTL gtl = (GTL) vgs[i];
				// Ordinary VMs go first, so the libraries they use are still open while they are
				// destroyed.
				if (!gtl.vmId.equals(seedVM) && gtl.vmType != 2)
				{
					gtl.destroy();
				}
			}
			for (int i = 0; i < vgs.length; i++)
			{
				GTL gtl = (GTL) vgs[i];
				if (gtl.vmType == 2)
				{
					gtl.destroy();
					openedGTLs.remove(gtl.vmKey);
				}
			}
		}

		loadingVMID.clear();
		openedGTLs.clear();
		unTransparentCount = 0;
		vmCache.clear();
		VM.clearLibrary();
	}

	public static void setSeedVM(String vmName)
	{
		seedVM = vmName;
	}

	public static void setToTop(String vmId)
	{
		GTL vg = GTLManager.getLastVMGame(vmId);
		if (vg != null)
		{
			// Removing and re-putting moves the entry to the end; deleteVMGame lowered the
			// counter, so it is raised again here.
			GTLManager.deleteVMGame(vg.vmKey);
			GTLManager.openedGTLs.put(vg.vmKey, vg);
			if (vg.isUnTransparent(true))
			{
				unTransparentCount++;
			}
		}
	}

	public static boolean isTopUI(GTL who)
	{
		// Example: with [A, B transparent, C], isTopUI(A) is false because opaque C follows it,
		// and isTopUI(C) is true; a VM not in the table also gives true.
		int cnt = openedGTLs.size();
		boolean check = false;
		for (int i = 0; i < cnt; i++)
		{
			GTL gtl = (GTL) openedGTLs.getValue(i);
			if (gtl == who)
			{
				check = true;
			}
			else if (check && !gtl.isTransparent())
			{
				return false;
			}
		}
		return true;
	}

	static void deleteVMGame(Integer vmKey)
	{
		// The key must be present, or gtl is null here.
		GTL gtl = (GTL) openedGTLs.get(vmKey);
		if (gtl.isUnTransparent(true))
		{
			unTransparentCount--;
		}
		openedGTLs.remove(vmKey);
	}

	public static void cycle()
	{
		// Downloads are opened first, so a VM that arrived since the last cycle can run in this
		// one.
		checkDownloadedETFs();
		if (state == STATE_REQUESTING_VMUI)
		{
			cycleLoading();
			return;
		}
		int vmcount = openedGTLs.size();
		if (state == STATE_IDLE && vmcount != 0)
		{
			Object[] values = openedGTLs.values();
			// Walks a snapshot from the top down, so the topmost VM cycles first.
			for (int i = vmcount - 1; i >= 0; i--)
			{
				GTL gtl = (GTL) values[i];
				// One destroyed by a VM cycled before it (a singleton opened again) is left out.
				if (gtl.isShown() && openedGTLs.get(gtl.vmKey) == gtl)
				{
					switch (gtl.vmType)
					{
					case 0:
						gtl.vmCycle();
						break;
					case 1:
						gtl.vmCycle();
						if (isTopUI(gtl))
						{
							gtl.cycleUI();
							// A top UI that catches input consumes the key states, so VMs below it
							// see none this cycle.
							if (gtl.isCatchInput() && !GameMain.forbidGUI)
							{
								UserAction.clearKeyStates();
								GGui.getInstance().getInputManager().clearInputQueue();
							}
						}
						if (gtl.isClosed())
						{
							gtl.destroy();
						}
						break;
					}
				}
			}
			// Any input left over is dropped so it does not carry into the next cycle.
			GGui.getInstance().getInputManager().clearInputQueue();
			values = null;
		}
	}

	private static void cycleLoading()
	{
		Enumeration enu = loadingVMID.keys();
		Hashtable rest = new Hashtable();
		while (enu.hasMoreElements())
		{
			String id = (String) enu.nextElement();
			LoadingGTLParam param = (LoadingGTLParam) loadingVMID.get(id);
			// A request older than 60000 ms is dropped: one made at t=0 is gone at t=60000.
			if (System.currentTimeMillis() - param.loadingStartTime < 60000L)
			{
				rest.put(id, param);
			}
		}
		loadingVMID = rest;
		checkLoading();
	}

	public static Object getVMParam(String vmId)
	{
		// Remove, not get, so each parameter is handed out once.
		return vmparams.remove(vmId);
	}

	public static int openUI(String vmId, Object param)
	{
		if (param != null)
		{
			vmparams.put(vmId, param);
		}
		return loadVMGame(vmId, (byte) 1);
	}

	public static GTL getVMGameByVMKey(int vmKey)
	{
		return (GTL) GTLManager.openedGTLs.get(new Integer(vmKey));
	}

	public static GTL getVMGame(String name)
	{
		Object[] vgs = GTLManager.openedGTLs.values();
		for (int i = 0; i < vgs.length; i++)
		{
			if (((GTL) vgs[i]).vmId.equals(name))
			{
				return (GTL) vgs[i];
			}
		}
		return null;
	}

	public static GTL getLastVMGame(String name)
	{
		Object[] vgs = GTLManager.openedGTLs.values();
		for (int i = vgs.length - 1; i >= 0; i--)
		{
			if (((GTL) vgs[i]).vmId.equals(name))
			{
				return (GTL) vgs[i];
			}
		}
		return null;
	}

	public static int loadVMGame(String gtlName, byte vmType)
	{
		GTL result = GTLManager.getVMGame(gtlName);
		// The key is taken before loading, so a deferred download is later opened under this same
		// returned key.
		int key = keyMaker.nextKey();
		if (result != null && result.isSingleton)
		{
			// A singleton already open is replaced, not duplicated.
			result.close();
			result.destroy();
		}
		byte[] etfData = (byte[]) vmCache.get(gtlName);
		boolean needUnzip = false;
		if (etfData == null)
		{
			// Resources are stored compressed; cached bytes are not.
			etfData = GameMain.resourceManager.findResource(gtlName + ".etf");
			needUnzip = true;
		}
		if (etfData == null)
		{
			loadingVMID.put(gtlName, new LoadingGTLParam(key, System.currentTimeMillis(), vmType));
			GameMain.resourceManager.requestResource(gtlName + ".etf");
			// Only the first pending request posts the start event.
			if (state == STATE_IDLE)
			{
				state = STATE_REQUESTING_VMUI;
				EventManager.addEvent(Const.EVENT_LOADING_GTL_START, VM.realize(
						null, gtlName), true);
			}
		}
		else
		{
			try
			{
				if (needUnzip)
				{
					// A failure here or in addUI is swallowed; the key is still returned, though
					// no VM holds it.
					etfData = Zip.inflate(etfData);
				}
				switch (vmType)
				{
				case 0:
					addUI(key, gtlName, etfData, (byte) 0);
					break;
				case 1:
					addUI(key, gtlName, etfData, (byte) 1);
					break;
				}
			}
			catch (Exception e)
			{
			}
		}
		return key;
	}

	public static void recvEtfData(String gtlName, byte[] etfData)
	{
		// Only queues the bytes; they are opened in the next cycle.
		downloadedETFs.put(gtlName, etfData);
	}

	private static void recvEtfDataImpl(String gtlName, byte[] etfData)
	{
		try
		{
			LoadingGTLParam param = (LoadingGTLParam) loadingVMID.remove(gtlName);
			// Downloaded VMs are added as the type asked for. If the pending entry has already
			// expired, param is null and the data is dropped through the catch.
			addUI(param.key, gtlName, Zip.inflate(etfData), param.vmType);
			EventManager.addEvent(Const.EVENT_LOADING_GTL_FINISH, param.key, false);
		}
		catch (Exception e)
		{
		}
		checkLoading();
	}

	private static void checkDownloadedETFs()
	{
		if (downloadedETFs.size() > 0)
		{
			Enumeration keys = downloadedETFs.keys();
			while (keys.hasMoreElements())
			{
				String gtlName = (String) keys.nextElement();
				byte[] etfData = (byte[]) downloadedETFs.get(gtlName);
				recvEtfDataImpl(gtlName, etfData);
			}
			// Cleared after the walk, so every queued download is tried once.
			downloadedETFs.clear();
		}
	}

	private static void checkLoading()
	{
		if (loadingVMID.size() == 0)
		{
			state = STATE_IDLE;
			// Posted each time the pending set becomes empty, whether by a finished download or by
			// expiry.
			EventManager.addEvent(Const.EVENT_NO_LOADING_GTL, 0, false);
		}
	}

	private static void addUI(int key, String vmId, byte[] etfData, byte vmType) throws Exception
	{
		// Caches the inflated bytes passed in here.
		if (GameConfig.needCacheVm.containsKey(vmId))
		{
			vmCache.put(vmId, etfData);
		}
		// Libraries are opened before this VM executes, so their code is present when entry 0
		// runs.
		loadUsedLib(etfData);
		GTL gtl = new GTL(vmId, etfData, null, vmType);
		etfData = null;
		gtl.vmKey = new Integer(key);
		if (vmType != 2)
		{
			// Library VMs are not run; others run entry 0 before they join the stack.
			gtl.gtvm.execute(0);
		}
		openedGTLs.put(gtl.vmKey, gtl);
		if (gtl.isUnTransparent(true))
		{
			unTransparentCount++;
		}
		if (vmType == 1)
		{
			Quest.setEventMask(32);
		}
	}

	private static void loadUsedLib(byte[] etfData) throws IOException, Exception
	{
		// A scratch VM reads the ETF only for its library names; each missing library is opened
		// through addUI, which loads that library's own libraries in turn.
		VM tmpVM = GameMIDlet.inst.createVMExcutor(null);
		tmpVM.loadETF(etfData);
		for (int i = 0; i < tmpVM.libNames.length; i++)
		{
			String libName = tmpVM.libNames[i];
			if (GTLManager.getVMGame(libName) == null)
			{
				// Libraries come only from local resources, never from a download.
				byte[] tmpData = GameMain.resourceManager.findResource(libName + ".etf");
				addUI(keyMaker.nextKey(), libName, Zip.inflate(tmpData), (byte) 2);
			}
		}
	}

	public static void removeVMGame(String vmId)
	{
		GTL vg = GTLManager.getLastVMGame(vmId);
		if (vg != null)
		{
			// destroy() takes the VM out of the table through deleteVMGame, which also keeps
			// unTransparentCount.
			vg.destroy();
			openedGTLs.remove(vg.vmKey);
		}
	}

	public static void handleSegment(UASegment segment)
	{
		Object[] vgs = GTLManager.openedGTLs.values();
		if (vgs != null)
		{
			for (int i = vgs.length - 1; i >= 0; i--)
			{
				GTL vg = (GTL) vgs[i];
				// Offered top-down; the first VM to mark the segment handled stops the walk.
				vg.processPacket(segment);
				if (segment.handled)
				{
					break;
				}
			}
		}
	}

	/**
	 * Incremented when an untransparent VM is added or raised, decremented when it is taken out,
	 * hidden or not. isAllTransparent(true) reads only this counter.
	 */
	public static int unTransparentCount = 0;

	public static void drawAll(Graphics g)
	{
		int uiCount = GTLManager.openedGTLs.size();

		// Example: with [X opaque UI, Y type 0, Z transparent UI], the scan passes Z and Y and
		// stops at X, then X is drawn, Y runs entry 4 and Z is drawn; anything under X is skipped.
		int firstIndex = uiCount - 1;

		Object[] values = openedGTLs.values();
		for (; firstIndex >= 0; firstIndex--)
		{
			GTL visibleUI = (GTL) values[firstIndex];
			if (visibleUI == null)
			{
				break;
			}
			else if (!visibleUI.isTransparent() && visibleUI.vmType == 1)
			{
				break;
			}
		}
		if (firstIndex < 0)
		{
			firstIndex = 0;
		}

		for (; firstIndex < uiCount; firstIndex++)
		{
			GTL gtl = (GTL) values[firstIndex];
			if (gtl.vmType == 1)
			{
				gtl.draw(g);
			}
			else if (gtl.vmType == 0)
			{
				// Type 0 VMs draw through their own entry 4; library VMs are never drawn.
				gtl.gtvm.execute(4);
			}
		}
	}

	public static void closeAllUI(GTL refUI, int type)
	{
		Object[] vgs = GTLManager.openedGTLs.values();
		if (vgs != null)
		{
			for (int i = vgs.length - 1; i >= 0; i--)
			{
				GTL vg = (GTL) vgs[i];
				if (vg.vmType == 1)
				{
					// With type 1 only UI VMs above refUI are closed; any other type closes every
					// UI VM. close only marks a VM, and cycle destroys a shown UI once it is
					// closed.
					if (type == 1 && vg == refUI)
					{
						break;
					}
					vg.close();
				}
			}
		}
	}

	public static void closeVM(int vmKey)
	{
		GTL vg = (GTL) GTLManager.openedGTLs.get(new Integer(vmKey));
		if (vg != null)
		{
			vg.close();
		}
	}

	public static void closeVM(String gtlName)
	{
		GTL vg = GTLManager.getVMGame(gtlName);
		if (vg != null)
		{
			vg.close();
		}
	}

	public static boolean hasUI(String gtlName)
	{
		GTL vg = GTLManager.getVMGame(gtlName);
		// A name still pending download also counts as present.
		return (vg != null && vg.vmId.equals(gtlName) && !vg.isClosed()) ||
				loadingVMID.containsKey(gtlName);
	}

	public static boolean isAllTransparent(boolean checkCatchInput)
	{
		if (checkCatchInput)
		{
			// Reads only the counter; the other branch rescans every VM with the flag false.
			return unTransparentCount <= 0;
		}
		else
		{
			Object[] vgs = GTLManager.openedGTLs.values();
			if (vgs != null)
			{
				for (int i = 0; i < vgs.length; i++)
				{
					GTL vg = (GTL) vgs[i];
					if (vg.isUnTransparent(checkCatchInput))
					{
						return false;
					}
				}
			}
		}
		return true;
	}

	public static SortHashtable getVMGames()
	{
		return openedGTLs;
	}

	public static String getTopUIVMId()
	{
		int vmcount = openedGTLs.size();
		Object[] values = openedGTLs.values();
		// The highest UI VM, whether or not it is shown or transparent.
		for (int i = vmcount - 1; i >= 0; i--)
		{
			GTL gtl = (GTL) values[i];
			if (gtl.vmType == 1)
			{
				return gtl.vmId;
			}
		}
		return null;
	}

	public static boolean isUIVmExisted()
	{
		boolean ret = false;
		int vmcount = openedGTLs.size();
		Object[] vgs = GTLManager.openedGTLs.values();
		for (int i = vmcount - 1; i >= 0; i--)
		{
			GTL gtl = (GTL) vgs[i];
			// A UI VM counts only if it has canvas units and is shown.
			if ((gtl.getType() == 1) && (gtl.guiVMCanvasUnits.size() > 0)
					&& gtl.isShown())
			{
				ret = true;
				break;
			}
		}
		return ret;
	}

	public static GTL getTopUIVM()
	{
		int vmcount = openedGTLs.size();
		Object[] values = openedGTLs.values();
		for (int i = vmcount - 1; i >= 0; i--)
		{
			GTL gtl = (GTL) values[i];
			if (gtl.vmType == 1)
			{
				return gtl;
			}
		}
		return null;
	}

	public static int makeKey()
	{
		// Draws from the same generator as VM keys.
		return GTLManager.keyMaker.nextKey();
	}
}
