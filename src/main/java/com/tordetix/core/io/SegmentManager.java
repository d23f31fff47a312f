/*
 * Moves work from other threads onto the game thread through one shared Vector. Other threads add
 * entries: addSegment from the socket side, and post for jobs. cycle, run once per game cycle,
 * empties the queue and acts on each entry by its type. A segment goes first to the game handler
 * and then to the scripts. A Runnable is run. Anything else is the disconnect marker, which raises
 * the event and calls the world script.
 */
package com.tordetix.core.io;

import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.script.GTL;
import com.tordetix.core.script.GTLManager;
import com.tordetix.core.util.Const;
import com.tordetix.core.world.EventManager;
import com.tordetix.core.world.GameWorld;

import java.util.Vector;

/**
 * Hands what other threads queue over to the game thread: segments from the socket reader, the
 * loss of the connection (a null entry: event 0 and the world script's "DisConnected") and jobs
 * (Runnable) of the resource loader.
 */
public class SegmentManager {
	private static Vector queue = new Vector();
	/**
	 * The marker stands for a null segment in the queue. cycle treats any entry that is neither a
	 * UASegment nor a Runnable as this marker.
	 */
	private static final Object DISCONNECTED = new Object();

	/** Queues a received segment; null tells that the connection was lost. */
	static void addSegment(UASegment segment) {
		queue.addElement(segment != null ? (Object)segment : DISCONNECTED);
	}

	/** Runs job on the game thread at its next cycle. */
	public static void post(Runnable job) {
		queue.addElement(job);
	}

	/**
	 * Game thread, once a cycle: each segment goes to the game's handler and, if that leaves it
	 * unhandled, rewound to the scripts, top VM first. A failing entry is reported and skipped.
	 */
	public static void cycle() {
		Object[] items;
		// The copy and the clear happen under the Vector's own lock, which addElement also takes,
		// so no entry added in between is lost. Entries added while this batch runs wait for the
		// next cycle.
		synchronized(queue) {
			items = new Object[queue.size()];
			queue.copyInto(items);
			queue.removeAllElements();
		}
		for(int i = 0; i < items.length; i++) {
			try {
				if(items[i] instanceof UASegment) {
					UASegment segment = (UASegment)items[i];
					GameMIDlet.inst.segmentHandle(segment);
					if(!segment.handled) {
						// The game handler may have read part of the payload, so reading starts
						// again from byte 0 before the scripts see it.
						segment.reset();
						GTLManager.handleSegment(segment);
					}
				} else if(items[i] instanceof Runnable) {
					((Runnable)items[i]).run();
				} else {
					EventManager.addEvent(Const.EVENT_DISCONNECTED, 0, false);
					GameWorld world = GameMIDlet.inst.getWorld();
					GTL gtl = world != null ? world.gameWorldGtl : null;
					if(gtl != null) {
						// The world VM is used under its own lock, so other threads locking gtvm
						// do not run script code at the same time.
						synchronized(gtl.gtvm) {
							gtl.gtvm.callback(Const.CALLBACK_DIS_CONNECTED, new int[0]);
						}
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
