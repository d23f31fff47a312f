/*
 * Stores named, versioned byte files in record stores through RmsUtil: one table store plus
 * storeCount data stores picked by name hash. The in-memory table (names oldest first, entries,
 * totalSize) mirrors the stored table, and loadInformation must run before it reflects storage.
 * Every change to the table sets dirty, and saveInformation writes the table back. Each write of a
 * file reads its whole data store, edits it and rewrites it, and evicts the oldest files when
 * maxSize is exceeded. A buffered database holds files in pending until saveAllFiles writes them
 * all through the unbuffered path. All public methods lock this object, so the loader's worker and
 * the game thread can share one database.
 */
package com.tordetix.core.resource;

import com.tordetix.core.util.RmsUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A database of named files with versions, kept in record stores (RmsUtil) named by prefix:
 * <pre>
 * &lt;prefix&gt;info   the file table: int count, count x (UTF name, int version, int size),
 *                oldest first
 * &lt;prefix&gt;0..n-1 the data, storeCount stores; a name lives in store
 *                (name.hashCode() &amp; 0x7fffffff) % storeCount: int count, count x (UTF name,
 *                int length, bytes)
 * </pre>
 * The table is read by loadInformation and written by saveInformation; the data is written at
 * once. Files past maxSize bytes in all push out the oldest. A buffered database (the client's
 * files, filled by the version sync) keeps saveFile's files in memory until saveAllFiles, and
 * clearFileData drops them. Storage is touched first by loadInformation, not on construction.
 */
public class ResourceDatabaseRMS {
	/**
	 * Number of data stores. storeOf spreads names over 0..storeCount-1.
	 */
	private int storeCount;
	/**
	 * Limit on the sum of the sizes in the table. The newest file is kept even when it alone
	 * exceeds the limit.
	 */
	private int maxSize;
	private String prefix;
	private boolean buffered;

	private Vector names = new Vector();		// the table, oldest first
	private Hashtable entries = new Hashtable();	// name -> int[] {version, size}
	/**
	 * Sum of entry[1] over the table, kept in step by loadInformation, saveFile and remove.
	 */
	private int totalSize;
	/**
	 * True when the in-memory table differs from the stored one.
	 */
	private boolean dirty;

	private Hashtable pending = new Hashtable();	// buffered: name -> Object[] {data, Integer version}
	/**
	 * Buffered names in first-save order. saveAllFiles writes them in this order, so later names
	 * end up newest in the table.
	 */
	private Vector pendingNames = new Vector();

	public ResourceDatabaseRMS(byte storeCount, int maxSize, String prefix, boolean buffered) {
		this.storeCount = storeCount;
		this.maxSize = maxSize;
		this.prefix = prefix;
		this.buffered = buffered;
	}

	/** Deletes every stored file and the stored table. */
	public synchronized void clearDatabase() {
		// Only storage is deleted. The in-memory table is untouched, and clearFileTable must be
		// called to empty it.
		for(int i = 0; i < storeCount; i++) {
			RmsUtil.deleteRMSFile(prefix + i);
		}
		RmsUtil.deleteRMSFile(prefix + "info");
	}

	/** Empties the table in memory; the next saveInformation stores it empty. */
	public synchronized void clearFileTable() {
		names.removeAllElements();
		entries.clear();
		totalSize = 0;
		clearFileData();
		dirty = true;
	}

	/** Drops the files buffered since the last saveAllFiles; stored files stay. */
	public synchronized void clearFileData() {
		pending.clear();
		pendingNames.removeAllElements();
	}

	public synchronized void loadInformation() {
		// The table is reset first, so a missing table store leaves an empty, clean table.
		names.removeAllElements();
		entries.clear();
		totalSize = 0;
		dirty = false;
		try {
			byte[] data = RmsUtil.loadRMSFile(prefix + "info");
			if(data == null) {
				return;
			}
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			int count = dis.readInt();
			for(int i = 0; i < count; i++) {
				String name = dis.readUTF();
				int[] entry = new int[] {dis.readInt(), dis.readInt()};
				names.addElement(name);
				entries.put(name, entry);
				totalSize += entry[1];
			}
		} catch(Exception e) {
			// a broken table leaves what was read
			e.printStackTrace();
		}
	}

	public synchronized void saveInformation(boolean force) {
		// A clean table is written only when forced. saveAllFiles forces it after writing.
		if(!dirty && !force) {
			return;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(names.size());
			for(int i = 0; i < names.size(); i++) {
				String name = (String)names.elementAt(i);
				int[] entry = (int[])entries.get(name);
				dos.writeUTF(name);
				dos.writeInt(entry[0]);
				dos.writeInt(entry[1]);
			}
			RmsUtil.saveRMSFile(prefix + "info", bos.toByteArray());
			// Cleared only after a successful write, so a failed write leaves the table dirty for
			// a later try.
			dirty = false;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized boolean isDirty() {
		return dirty;
	}

	/** The file's bytes, or null. */
	public synchronized byte[] loadFile(String name) {
		// Buffered data comes first, so a file saved but not yet written reads back at once.
		Object[] buffer = (Object[])pending.get(name);
		if(buffer != null) {
			return (byte[])buffer[0];
		}
		// A name not in the table is answered without reading any store.
		if(entries.get(name) == null) {
			return null;
		}
		try {
			// Reads and decodes the whole data store just to return one file.
			return (byte[])readStore(storeOf(name)).get(name);
		} catch(Exception e) {
			return null;
		}
	}

	/** Stores a file with its version; a buffered database keeps it until saveAllFiles. */
	public synchronized void saveFile(String name, byte[] data, int version) throws IOException {
		if(buffered) {
			// A repeated name replaces the data and version but keeps its first place in
			// pendingNames.
			if(pending.put(name, new Object[] {data, new Integer(version)}) == null) {
				pendingNames.addElement(name);
			}
			return;
		}
		int store = storeOf(name);
		Hashtable files = readStore(store);
		files.put(name, data);
		// Removing and re-adding moves the name to the end of the table, making it the newest, and
		// takes its old size out of totalSize.
		remove(name);
		names.addElement(name);
		entries.put(name, new int[] {version, data.length});
		totalSize += data.length;
		// the oldest files make room; the new one always stays
		while(totalSize > maxSize && names.size() > 1) {
			String old = (String)names.elementAt(0);
			remove(old);
			// A victim in the same store is removed from the table in memory and written once
			// below. A victim in another store costs a read and a write of that store.
			if(storeOf(old) == store) {
				files.remove(old);
			} else {
				Hashtable oldFiles = readStore(storeOf(old));
				oldFiles.remove(old);
				writeStore(storeOf(old), oldFiles);
			}
		}
		// The store holding the new file is written after eviction, so evicted files from the same
		// store are gone from it too.
		writeStore(store, files);
		dirty = true;
	}

	/** Stores every buffered file and the table. */
	public synchronized void saveAllFiles() throws IOException {
		// Turning buffering off routes saveFile to storage. The finally restores it even when a
		// write throws.
		buffered = false;
		try {
			for(int i = 0; i < pendingNames.size(); i++) {
				String name = (String)pendingNames.elementAt(i);
				Object[] buffer = (Object[])pending.get(name);
				saveFile(name, (byte[])buffer[0], ((Integer)buffer[1]).intValue());
			}
		} finally {
			buffered = true;
		}
		// Reached only when every write succeeded. After an exception, pending still holds the
		// files.
		clearFileData();
		saveInformation(true);
	}

	/** The stored copy is out of date: it is dropped, so the next request fetches it anew. */
	public synchronized void updateFile(String name) throws IOException {
		// A buffered copy is dropped as well, so loadFile cannot serve it afterwards.
		if(pending.remove(name) != null) {
			pendingNames.removeElement(name);
		}
		if(entries.get(name) == null) {
			return;
		}
		remove(name);
		Hashtable files = readStore(storeOf(name));
		files.remove(name);
		writeStore(storeOf(name), files);
		dirty = true;
	}

	public synchronized Vector getFileNameList() {
		// Returns a copy, so callers may change it without touching the table.
		Vector list = new Vector();
		for(int i = 0; i < names.size(); i++) {
			list.addElement(names.elementAt(i));
		}
		return list;
	}

	/** The stored version, or -1 for a file not in the table. */
	public synchronized int getFileVersion(String name) {
		int[] entry = (int[])entries.get(name);
		return entry != null ? entry[0] : -1;
	}

	private void remove(String name) {
		// A name not in the table changes nothing, so callers may remove names that are absent.
		int[] entry = (int[])entries.remove(name);
		if(entry != null) {
			names.removeElement(name);
			totalSize -= entry[1];
		}
	}

	private int storeOf(String name) {
		// The mask clears the sign bit so the remainder is never negative. For example, a hashCode
		// of -5 masks to 2147483643, which is store 3 when storeCount is 4.
		return (name.hashCode() & 0x7fffffff) % storeCount;
	}

	private Hashtable readStore(int store) throws IOException {
		Hashtable files = new Hashtable();
		// A store never written yet reads as an empty table.
		byte[] data = RmsUtil.loadRMSFile(prefix + store);
		if(data != null) {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			int count = dis.readInt();
			for(int i = 0; i < count; i++) {
				String name = dis.readUTF();
				byte[] file = new byte[dis.readInt()];
				dis.readFully(file);
				files.put(name, file);
			}
		}
		return files;
	}

	/**
	 * Rewrites the whole store. Files appear in Hashtable enumeration order, which readStore does
	 * not depend on.
	 */
	private void writeStore(int store, Hashtable files) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(files.size());
		java.util.Enumeration keys = files.keys();
		while(keys.hasMoreElements()) {
			String name = (String)keys.nextElement();
			byte[] file = (byte[])files.get(name);
			dos.writeUTF(name);
			dos.writeInt(file.length);
			dos.write(file);
		}
		RmsUtil.saveRMSFile(prefix + store, bos.toByteArray());
	}
}
