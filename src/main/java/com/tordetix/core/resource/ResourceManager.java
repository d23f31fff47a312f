/*
 * Finds named game resources in two record-store databases, in the asynchronous loader, or among
 * files bundled with the client, and asks the server for any it cannot find. Whole files and
 * segmented downloads both end in notifyGame, which hands the bytes to a game module chosen by
 * file suffix. Received data is written to the data database through the asynchronous loader's
 * action queue. A version sync sends the server every known name and version, and its replies
 * refresh the client database and the set of bundled files marked obsolete. loadResourceInfo must
 * run before lookups, because until then the bundled-file table is empty.
 */
package com.tordetix.core.resource;

import com.tordetix.core.animate.AnimateCache;
import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.io.UAConnector;
import com.tordetix.core.io.UASegment;
import com.tordetix.core.mapview.MiniMap;
import com.tordetix.core.script.GTL;
import com.tordetix.core.script.GTLManager;
import com.tordetix.core.script.VM;
import com.tordetix.core.util.ByteStream;
import com.tordetix.core.util.LZW;
import com.tordetix.core.util.RmsUtil;
import com.tordetix.core.util.UAUtil;
import com.tordetix.core.world.GameConfig;
import com.tordetix.core.world.GameWorld;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ResourceManager {
	/**
	 * Codes returned by resourceType and switched on in notifyGame; a name with none of the
	 * suffixes below gets -1 and takes the default branch.
	 */
	public static final byte TYPE_PKG = 0;
	public static final byte TYPE_CTN = 1;
	public static final byte TYPE_PIP = 2;
	public static final byte TYPE_ETF = 3;
	public static final byte TYPE_PNG = 4;
	public static final byte TYPE_EP = 5;
	public static final byte TYPE_AK = 6;
	public static final byte TYPE_PEC = 7;

	public static final String POSTFIX_PKG = ".pkg";
	public static final String POSTFIX_CTN = ".ctn";
	public static final String POSTFIX_PIP = ".pip";
	public static final String POSTFIX_ETF = ".etf";
	public static final String POSTFIX_PNG = ".png";
	public static final String POSTFIX_EP = ".ep";
	public static final String POSTFIX_AK = ".ak";
	public static final String POSTFIX_PEC = ".pec";

	private static final String RES_CLIENT_PREFIX = "mango_clt_";
	private static final String RES_DATA_PREFIX = "mango_db_";
	private static final String RES_OBSOLETE_DB = "mango_obso";
	
	
	/**
	 * Bundled index read by loadLocalTable: an int count, then for each entry a UTF name, an int
	 * version and an int length that is skipped.
	 */
	public static String RES_CLIENT_DATA = "client.data";

	private ResourceDatabaseRMS clientFileDb;	// 存储客户端文件和配置信息
	private ResourceDatabaseRMS dataDb;			// 存储其它服务器数据

	private Hashtable localTable = new Hashtable();	// 存储随客户端文件配置表，主要检测版本
	/**
	 * Used as a set, each name mapped to itself; it is persisted under RES_OBSOLETE_DB so the
	 * marks survive restarts.
	 */
	private Hashtable obsoleteLocalFiles = new Hashtable();	// 存储过期的随客户端文件

	/**
	 * Maps a resource name to an Object[] holding one byte[] per segment, indexed by segment
	 * number minus one.
	 */
	private Hashtable segFileTable = new Hashtable();	// 用于存放分段传输中的文件

	public ResourceManager() {
		clientFileDb = new ResourceDatabaseRMS((byte) 1, Integer.MAX_VALUE, RES_CLIENT_PREFIX, true);
		dataDb = new ResourceDatabaseRMS((byte) 16, 2048000, RES_DATA_PREFIX, false);
	}

	/** 清除所有资源信息 */
	public void clearWholeData() {
		clientFileDb.clearDatabase();
		clientFileDb.clearFileTable();

		dataDb.clearDatabase();
		dataDb.clearFileTable();
	}
	
	public void clear() {
		// Despite its name, this only forces both file tables to be written synchronously; no data
		// is removed.
		saveResourceInfo(true);
	}

	/** 加载FileTable */
	public void loadResourceInfo() {
		clientFileDb.loadInformation();
		loadLocalTable();

		dataDb.loadInformation();
	}

	/** 保存FileTable */
	public void saveResourceInfo(boolean force) {
		// A forced save writes both tables on the calling thread. Otherwise only dirty databases
		// are queued, and the flag passed there is always 0 because force is false in this branch.
		if(force) {
			clientFileDb.saveInformation(true);
			dataDb.saveInformation(true);
		}
		else {
			if(clientFileDb.isDirty()) {
				GameMain.resourceAsynLoader.addDatabaseAction((byte) 111, clientFileDb, null, null, force ? 1 : 0);
			}
			if(dataDb.isDirty()) {
				GameMain.resourceAsynLoader.addDatabaseAction((byte) 111, dataDb, null, null, force ? 1 : 0);
			}
		}
	}

	/** 查找资源，若存在则返回资源数据，否则返回null */
	public byte[] findResource(String resName) {
		//clientFileDb
		byte[] fileData = clientFileDb.loadFile(resName);
		// Lookup order is client database, then data database, then the loader's copy, then
		// bundled files, so a stored copy always wins over the bundled one.
		if(fileData != null) {
			return fileData;
		}
		
		fileData = dataDb.loadFile(resName);
		if(fileData != null) {
			return fileData;
		}
		
		fileData = GameMain.resourceAsynLoader.getResource(resName);
		if(fileData != null) {
			return fileData;
		}
		
		// An obsolete bundled file is refused here, after the databases, so a newer copy saved in
		// either database is still returned.
		if(obsoleteLocalFiles.containsKey(resName)) {
			return null;
		}
		
		if(localTable.get(resName) != null) {
			// For ETF files the bundled name carries the UI model, so "shop.etf" with model M is
			// read as "shop_M.etf.gz".
			fileData = Res.loadLocalResource(getLocalName(resName));
			if(fileData != null) {
				return fileData;
			}
			
			fileData = clientFileDb.loadFile(resName);
			if(fileData != null) {
				return fileData;
			}
		}
		return null;
	}

	/** 申请资源*/
	public void requestResource(String resName) {
		// Only queues the request, so the lookup and any network request run later, outside the
		// caller.
		GameMain.resourceAsynLoader.addLoad((byte) 103, resName, null);
	}
	
	public void requestResourceImpl(String resName) {
		byte[] data = findResource(resName);
		if(data == null) {	// 通过网络请求资源
			UAUtil.sendGetFile(resName);
		} else {
			// A locally found resource is reported with version -1, because no server version is
			// known for it.
			notifyGame(resName, -1, data);
		}
	}
	

	public void recvResource(String name, int version, byte[] data) {
		// The write is only queued, so findResource may not see the data in dataDb until the
		// loader has processed it.
		addDataBaseAction(name, data, version);

		notifyGame(name, version, data);
	}

	/** 通过网络请求分段资源 */
	public void requestResource(String resName, int segSize) {
		byte[] data = findResource(resName);
		if(data == null) {	// 通过网络请求资源
			UAUtil.sendGetFile(resName, segSize);
		} else {
			notifyGame(resName, -1, data);
		}
	}

	public void recvResource(String resName, int version, int segCount, int segIndex, byte[] resData) {
		// Segment indexes are 1-based; any out-of-range or null input is dropped without touching
		// a partial download.
		if(resName == null || resData == null || segCount <= 0 || segIndex < 1 || segIndex > segCount) {
			return;
		}
		Object[] segFile;
		// Segment 1 always starts a new array, discarding any unfinished download of the same
		// name.
		if(segIndex == 1) {
			segFile = new Object[segCount];
			segFileTable.put(resName, segFile);
		} else {
			segFile = (Object[])segFileTable.get(resName);
		}
		// A later segment with no started download, or with a different segCount, aborts and
		// forgets the download.
		if(segFile == null || segFile.length != segCount) {
			segFileTable.remove(resName);
			return;
		}

		segFile[segIndex - 1] = resData;

		// Assembly happens only when the last index arrives; if any earlier segment is still null
		// the whole download is thrown away. With three segments of 100, 100 and 40 bytes the
		// result is 240 bytes, copied at offsets 0, 100 and 200.
		if(segIndex == segCount) {	// 分段数据传送完毕
			int totalSize = 0;
			for(int i = 0; i < segFile.length; i++) {
				if(segFile[i] == null) {
					segFileTable.remove(resName);
					return;
				}
				totalSize += ((byte[])segFile[i]).length;
			}

			byte[] fileData = new byte[totalSize];
			int sizeCount = 0;
			for(int i = 0; i < segFile.length; i++) {
				System.arraycopy(segFile[i], 0, fileData, sizeCount, ((byte[])segFile[i]).length);
				sizeCount += ((byte[])segFile[i]).length;
			}

			segFileTable.remove(resName);

			addDataBaseAction(resName, fileData, version);

			notifyGame(resName, version, fileData);
		}
	}
	
	public void addDataBaseAction(String resName, byte[] resData, int version) {
		GameMain.resourceAsynLoader.addDatabaseAction((byte) 110, dataDb, resName, resData, version);
	}

	public void saveDataDb() {
		// Queued behind the data's own writes (110), so the saved table lists them.
		GameMain.resourceAsynLoader.addDatabaseAction((byte) 111, dataDb, null, null, 1);
	}

	/** 同步客户端版本信息 */
	public void syncVersion(boolean zip) {
		try {
			// A name found in several places keeps the first version seen: client database, then
			// data database, then bundled files not marked obsolete.
			Hashtable versionTable = new Hashtable();

			Vector list = clientFileDb.getFileNameList();
			for(int i = 0; i < list.size(); i++) {
				String name = (String)list.elementAt(i);
				int version = clientFileDb.getFileVersion(name);
				versionTable.put(name, new Integer(version));
			}
			
			list = dataDb.getFileNameList();
			for(int i = 0; i < list.size(); i++) {
				String name = (String)list.elementAt(i);
				int version = dataDb.getFileVersion(name);
				if(!versionTable.containsKey(name)) 
					versionTable.put(name, new Integer(version));
			}
			
			Enumeration emu = localTable.keys();
			while(emu.hasMoreElements()) {
				String name = (String)emu.nextElement();
				if(obsoleteLocalFiles.containsKey(name)) {
					continue;
				}
				if(!versionTable.containsKey(name))
					versionTable.put(name, localTable.get(name));
			}

			// Write Version Data
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// The entry count is written as a 16-bit value, then each entry as a UTF name followed
			// by an int version.
			dos.writeShort(versionTable.size());

			Enumeration keys = versionTable.keys();
			while(keys.hasMoreElements()) {
				String name = (String)keys.nextElement();
				int version = ((Integer)versionTable.get(name)).intValue();
				dos.writeUTF(name);
				dos.writeInt(version);
			}
			
			dos.flush();

			byte[] data = bos.toByteArray();
			boolean betterZip = false;
			// Compressed data is sent only when compression was asked for and LZW.compress
			// returned non-null; the boolean written below tells the server which form follows.
			if(zip) {
				byte[] compressData = LZW.compress(data);
				if(compressData != null) {
					betterZip = true;
					data = compressData;
				}
			}

			UASegment segment = new UASegment(188);
			segment.writeString(GameConfig.getUIModel());
			segment.writeString(GameConfig.getClientVersion());
			segment.writeString(GameConfig.getModel());
			segment.writeBoolean(betterZip);
			segment.writeBytes(data);
			
			// Reset before sending so that recvSyncResource counts only the files received for
			// this sync.
			syncClientFileCount = 0;
			
			UAConnector.sendRequest(segment);
		} catch(Exception ex) {
		}
	}
	
	/**
	 * Files saved by op 0 since the last sync began; op 2 uses it to choose between saving all
	 * files and clearing the file data.
	 */
	int syncClientFileCount;

	/** 接收版本同步后的资源 */
	public int[] recvSyncResource(UASegment segment) {
		//return 0: 传送完毕, 1: 继续, -1:失败(断开)
		//三个字段有效值:是否成功，当前包序号，总包数量
		int[] retArr = new int[5];	

		try {
			byte op = segment.readByte();
			if(op == 0) {
				String name = segment.readString();
				int version = segment.readInt();
				// The fields must be read in exactly the order the server writes them; everything
				// is read before the save, so a short packet throws and saves nothing.
				byte[] data = segment.readBytes();
				
				// Masked so the status byte is read as 0 to 255 instead of a signed value.
				retArr[0] = segment.readByte() & 0xff;
				retArr[1] = segment.readShort();
				retArr[2] = segment.readShort();
				
				retArr[3] = segment.readShort();	// 本次传送的字节数长度
				retArr[4] = segment.readShort();	// 已经传送的字节数长度
				
				clientFileDb.saveFile(name, data, version);

				// The cached animation is released so the next use reloads the new version.
				AnimateCache.releaseResource(name);
				
				syncClientFileCount++;
			} else if(op == 1) {
				// For each name and server version, both databases are told the file changed. A
				// bundled version that differs marks the file obsolete, and a matching one clears
				// the mark. With bundled version 3 and server version 4, findResource then refuses
				// the bundled copy.
				int delCount = segment.readShort();
				boolean recheckLocal = false;
				for(int i = 0; i < delCount; i++) {
					String name = segment.readString();
					AnimateCache.releaseResource(name);
					
					int version = segment.readInt();
					dataDb.updateFile(name);
					clientFileDb.updateFile(name);
					
					if(localTable.containsKey(name)) {
						int lv = ((Integer)localTable.get(name)).intValue();
						if(lv != version) {
							if(!obsoleteLocalFiles.containsKey(name)) {
								obsoleteLocalFiles.put(name, name);
								recheckLocal = true;
							}
						}
						else {
							if(obsoleteLocalFiles.containsKey(name)) {
								obsoleteLocalFiles.remove(name);
								recheckLocal = true;
							}
						}
					}
				}
				
				// The obsolete set is rewritten only when a mark was added or removed.
				if(recheckLocal) {
					saveObsoleteLocalFiles();
				}

				retArr[0] = 0;
			} else if(op == 2) {
				// Op 2 ends the sync; if no file arrived the client database's file data is
				// cleared instead of saved.
				retArr[0] = -1;
				
				if(syncClientFileCount > 0) {
					clientFileDb.saveAllFiles();
				}
				else {
					clientFileDb.clearFileData();	// 清空所有数据
				}
				
				syncClientFileCount = 0;
			} else {
				retArr[0] = -1;
			}
		} catch(Exception ex) {
		}

		return retArr;
	}
	
	public void clearClientFileDb()
	{
		
	}

	// ****************************************************************************************************
	private void loadLocalTable() {
		// The table is rebuilt from scratch. A read error stops parsing silently, keeping the
		// entries read before it.
		localTable.clear();
		
    	byte[] data = Res.loadLocalResource(RES_CLIENT_DATA);
    	ByteArrayInputStream bis = new ByteArrayInputStream(data);
    	DataInputStream dis = new DataInputStream(bis);
    	try {
    		int count = dis.readInt();
    		for(int i = 0; i < count; i++) {
				String name = ByteStream.readUTF(dis);
				int version = dis.readInt();
				dis.readInt();	// length
				
				localTable.put(name, new Integer(version));
			}
    	}
    	catch(Exception ex) {
    	}	
    	
    	// Obsolete marks are loaded after the bundled table they refer to.
    	loadObsoleteLocalFiles();
	}
	
	private void loadObsoleteLocalFiles() {
		obsoleteLocalFiles.clear();
		
		try {
			byte[] data = RmsUtil.loadRMSFile(RES_OBSOLETE_DB);
			if(data == null) {
				return;
			}
			
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			
			// Reads the format written by saveObsoleteLocalFiles: an int count followed by UTF
			// names.
			int count = dis.readInt();
			for(int i = 0; i < count; i++) 	{
				String name = dis.readUTF();
				obsoleteLocalFiles.put(name, name);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void saveObsoleteLocalFiles() {
		// The whole set is written each time, replacing the stored record.
		int size = obsoleteLocalFiles.size();
		
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(size);
			
			Enumeration names = obsoleteLocalFiles.keys();
			while(names.hasMoreElements())
			{
				dos.writeUTF((String)names.nextElement());
			}
			
			dos.flush();
			
			byte[] data = bos.toByteArray();
			
			RmsUtil.saveRMSFile(RES_OBSOLETE_DB, data);
		}
		catch(Exception ex) {
		}
	}

	/** 通知游戏相关模块资源获取成功 */
	private void notifyGame(String resName, int version, byte[] resData) {
		// Before being passed on, ETF names lose their suffix through getRecvName; other names are
		// passed unchanged.
		int type = resourceType(resName);

		GameWorld gw = GameMIDlet.inst.getWorld();
		switch(type) {
			case TYPE_PKG:
				gw.pkgData = resData;
				try {
					GameMain.resourceAsynLoader.addLoad((byte) 6, getRecvName(resName), resData);
				}
				catch(Exception ex) {
				}
				break;
			case TYPE_CTN:
				AnimateCache.recvAnimate(getRecvName(resName), resData);
				break;
			case TYPE_PIP:
				GameMain.resourceAsynLoader.addLoad((byte) 100, getRecvName(resName), resData);
				break;
			case TYPE_ETF:
				GTLManager.recvEtfData(getRecvName(resName), resData);
				break;
			case TYPE_PNG:
				// A PNG goes to the minimap only while a map is loaded and the name matches the
				// minimap file; otherwise it is queued like a PIP.
				if(gw.currentMap != null && resName.equals(MiniMap.getMinimapFileName())) {
					MiniMap.setMiniMapFile(resData);
				}
				else {
					GameMain.resourceAsynLoader.addLoad((byte) 100, getRecvName(resName), resData);
				}
				break;
			case TYPE_EP:
				GameMain.resourceAsynLoader.addLoad((byte) 102, getRecvName(resName), resData);
				break;
			case TYPE_AK:
				GameMain.resourceAsynLoader.addLoad((byte) 101, getRecvName(resName), resData);
				break;
			case TYPE_PEC:
				// PEC resources are recognised but nothing is notified.
				break;
			default:
				// Unknown types go to the world script as a "RevcFile" callback with name, version
				// and data, under the VM's lock, and only when that VM exists.
				GTL gameWorld = gw.gameWorldGtl;
				if(gameWorld != null && gameWorld.getVM() != null) {
					VM gwvm = gameWorld.getVM();
					synchronized(gwvm) {
						gwvm.callback("RevcFile", new int[] { VM.makeTempObject(resName), version, VM.makeTempObject(resData)});
					}
				}
				break;
		}
	}

	public static byte resourceType(String resName) {
		byte resType = -1;
		// The suffixes checked here do not overlap, so the order of the tests does not change the
		// result.
		if(resName.endsWith(POSTFIX_PKG)) {
			resType = TYPE_PKG;
		} else if(resName.endsWith(POSTFIX_CTN)) {
			resType = TYPE_CTN;
		} else if(resName.endsWith(POSTFIX_PIP)) {
			resType = TYPE_PIP;
		} else if(resName.endsWith(POSTFIX_ETF)) {
			resType = TYPE_ETF;
		} else if(resName.endsWith(POSTFIX_PNG)) {
			resType = TYPE_PNG;
		} else if(resName.endsWith(POSTFIX_EP)) {
			resType = TYPE_EP;
		} else if(resName.endsWith(POSTFIX_AK)) {
			resType = TYPE_AK;
		} else if(resName.endsWith(POSTFIX_PEC)) {
			resType = TYPE_PEC;
		}
		return resType;
	}

	private static String getLocalName(String resName) {
		if(resName.endsWith(POSTFIX_ETF)) {
			return new StringBuilder(resName.substring(0, resName.length() - POSTFIX_ETF.length())).append("_").append(GameConfig.getUIModel()).append(POSTFIX_ETF + ".gz").toString();
		}
		return resName;
	}

	private static String getRecvName(String resName) {
		// Strips only the ETF suffix, so "shop.etf" becomes "shop" and every other name is
		// returned as given.
		if(resName.endsWith(POSTFIX_ETF)) {
			return resName.substring(0, resName.length() - POSTFIX_ETF.length());
		}
		return resName;
	}
}
