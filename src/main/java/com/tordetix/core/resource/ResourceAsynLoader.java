/*
 * Runs resource work on one daemon thread that is started lazily, in the order jobs were added.
 * Each job is an Object[] {type, name, data, database, version}. Callers add jobs under this
 * object's lock and notify the worker, which takes the head job under the lock and runs it outside
 * the lock. Data given to a store action is held in unsaved from when it is queued until that
 * action has run, so getResource can serve it meanwhile. clear drops pending loads but runs
 * pending database actions on the caller's thread.
 */
package com.tordetix.core.resource;

import com.tordetix.core.animate.AnimateCache;
import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.image.EquipmentSet;
import com.tordetix.core.image.ImageSet;
import com.tordetix.core.image.PipAnimateSet;
import com.tordetix.core.io.SegmentManager;
import com.tordetix.core.map.GamePackage;
import com.tordetix.core.world.GameWorld;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A worker thread that decodes resources and writes the databases off the game thread, one
 * job at a time in the order they were added. Loads (addLoad):
 * <pre>
 * 6   .pkg data    -> GamePackage; the game thread then loads the map (GameWorld.loadMap)
 * 100 .pip/.png    -> ImageSet       -> AnimateCache.recvImage
 * 101 .ak          -> PipAnimateSet  -> AnimateCache.recvBody
 * 102 .ep          -> EquipmentSet   -> AnimateCache.recvEquip
 * 103 name only    -> ResourceManager.requestResourceImpl (look locally, else ask the server)
 * </pre>
 * Database actions (addDatabaseAction): 110 stores name/data/version in the database,
 * 111 saves its table (n == 1 forces). Data waiting for a 110 is served by getResource.
 */
public class ResourceAsynLoader implements Runnable {
	/**
	 * Queue of Object[] jobs, head first. It is read and changed only while holding this object's
	 * lock.
	 */
	private Vector jobs = new Vector();
	private Hashtable unsaved = new Hashtable();	// name -> data of queued 110 actions
	/**
	 * Created by the first add and then kept, so there is at most one worker thread.
	 */
	private Thread worker;

	public ResourceAsynLoader() {
	}

	/**
	 * Leaves the database and version slots null; clear relies on that null to tell a load from a
	 * database action.
	 */
	public synchronized void addLoad(byte type, String name, byte[] data) {
		add(new Object[] {new Byte(type), name, data, null, null});
	}

	public synchronized void addDatabaseAction(byte action, ResourceDatabaseRMS db, String name, byte[] data, int version) {
		if(action == 110) {
			// Recorded before queuing, so getResource sees the data as soon as this returns. A
			// second store of the same name replaces the entry with its newer data.
			unsaved.put(name, data);
		}
		add(new Object[] {new Byte(action), name, data, db, new Integer(version)});
	}

	public synchronized byte[] getResource(String name) {
		return (byte[])unsaved.get(name);
	}

	/** Drops the queued loads; the queued database actions are done now. */
	public void clear() {
		// The queue is copied and emptied under the lock. The database actions then run outside
		// it, on the calling thread and in their queued order.
		Object[] left;
		synchronized(this) {
			left = new Object[jobs.size()];
			jobs.copyInto(left);
			jobs.removeAllElements();
		}
		for(int i = 0; i < left.length; i++) {
			Object[] job = (Object[])left[i];
			if(job[3] != null) {
				run(job);
			}
		}
	}

	/**
	 * Callers hold the lock, which notify needs. The worker is a daemon, so it never keeps the
	 * process alive by itself.
	 */
	private void add(Object[] job) {
		jobs.addElement(job);
		if(worker == null) {
			worker = new Thread(this, "ResourceAsynLoader");
			worker.setDaemon(true);
			worker.start();
		}
		notify();
	}

	public void run() {
		while(true) {
			Object[] job;
			synchronized(this) {
				// Loops rather than waiting once, so a spurious or interrupted wakeup with nothing
				// queued waits again.
				while(jobs.isEmpty()) {
					try {
						wait();
					} catch(InterruptedException e) {
					}
				}
				job = (Object[])jobs.elementAt(0);
				jobs.removeElementAt(0);
			}
			// Runs outside the lock, so adders are not blocked while a slow decode or database
			// write runs.
			run(job);
		}
	}

	private void run(Object[] job) {
		int type = ((Byte)job[0]).byteValue();
		String name = (String)job[1];
		byte[] data = (byte[])job[2];
		try {
			switch(type) {
				case 6: {
					final GamePackage pkg = new GamePackage(data);
					final GameWorld world = GameMIDlet.inst.getWorld();
					// Set on the worker thread before the map load is posted. It stays true until
					// the posted Runnable has finished loadMap.
					world.inLoading = true;
					SegmentManager.post(new Runnable() {
						public void run() {
							world.gamePackage = pkg;
							world.loadMap();
							world.inLoading = false;
						}
					});
					break;
				}
				case 100:
					AnimateCache.recvImage(name, new ImageSet(data));
					break;
				case 101:
					AnimateCache.recvBody(name, PipAnimateSet.loadBodyFile(name, data));
					break;
				case 102: {
					EquipmentSet set = new EquipmentSet();
					set.load(name, data);
					AnimateCache.recvEquip(name, set);
					break;
				}
				case 103:
					GameMain.resourceManager.requestResourceImpl(name);
					break;
				case 110:
					((ResourceDatabaseRMS)job[3]).saveFile(name, data, ((Integer)job[4]).intValue());
					break;
				case 111:
					((ResourceDatabaseRMS)job[3]).saveInformation(((Integer)job[4]).intValue() == 1);
					break;
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// Removes the entry only if it still holds this job's array. For example, if A is
			// queued with d1 and then with d2, finishing the first job leaves d2 served until the
			// second job runs.
			if(type == 110) {
				synchronized(this) {
					if(unsaved.get(name) == data) {
						unsaved.remove(name);
					}
				}
			}
		}
	}
}
