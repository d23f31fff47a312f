/*
 * Builds outgoing UASegments for file and map requests, unpacks incoming file replies and hands
 * the data to GameMain.resourceManager. The static downloads table links both sides: the send
 * methods mark a name and the receive methods clear it. Send failures are swallowed, so callers
 * never see an error.
 */
package com.tordetix.core.util;

import com.tordetix.core.entry.GameMain;
import com.tordetix.core.io.UAConnector;
import com.tordetix.core.io.UASegment;

import java.util.Hashtable;

/**
 * File transfer and map messages with the game server (fields as in UASegment):
 * <pre>
 * 0x64 get file          -> String name
 * 0x65 file              <- String name, int version, byte[] data
 * 0x62 get file in pieces -> String name, int pieceSize
 * 0x63 file piece        <- String name, int version, short count, short index (1..count), byte[] data
 * 0x262 file reference   <- String name, int version, String refName: name holds the same data
 *                           as refName, which the client already has
 * 0x60 map loaded        -> int mapId
 * </pre>
 * A name asked for and not yet answered is not asked for again until the map changes or the
 * connection is closed (UAConnector.closeConnection).
 */
public class UAUtil {
	private static Hashtable downloads = new Hashtable();

	public static void clearDownloads() {
		downloads.clear();
	}

	public static void sendLoadingFinish(int mapId) {
		try {
			UASegment segment = new UASegment(0x60);
			segment.writeInt(mapId);
			UAConnector.sendRequest(segment);
		} catch(Exception e) {
		}
	}

	public static void sendGetFile(String name) {
		// The name is marked before sending, so if the send throws it stays marked and is not
		// asked for again until clearDownloads.
		if(downloads.put(name, name) != null) {
			return;
		}
		try {
			UASegment segment = new UASegment(0x64);
			segment.writeString(name);
			UAConnector.sendRequest(segment);
		} catch(Exception e) {
		}
	}

	public static void sendGetFile(String name, int segSize) {
		if(downloads.put(name, name) != null) {
			return;
		}
		try {
			UASegment segment = new UASegment(0x62);
			segment.writeString(name);
			segment.writeInt(segSize);
			UAConnector.sendRequest(segment);
		} catch(Exception e) {
		}
	}

	public static void recvGetFile(UASegment segment) {
		String name = segment.readString();
		int version = segment.readInt();
		byte[] data = segment.readBytes();
		// Cleared before the data is handed on, so a new request made from inside recvResource is
		// actually sent.
		downloads.remove(name);
		GameMain.resourceManager.recvResource(name, version, data);
	}

	public static void recvGetSegFile(UASegment segment) {
		String name = segment.readString();
		int version = segment.readInt();
		int count = segment.readShort();
		int index = segment.readShort();
		byte[] data = segment.readBytes();
		// Pieces count from 1, so index == count is the last one: with count 3, index 3 clears the
		// name, and earlier pieces keep it marked.
		if(index >= count) {
			downloads.remove(name);
		}
		GameMain.resourceManager.recvResource(name, version, count, index, data);
	}

	public static void recvGetFileRef(UASegment segment) {
		String name = segment.readString();
		int version = segment.readInt();
		String refName = segment.readString();
		// Cleared even when refName is not found; in that case nothing is delivered and the name
		// can be asked for again.
		downloads.remove(name);
		byte[] data = GameMain.resourceManager.findResource(refName);
		if(data != null) {
			GameMain.resourceManager.recvResource(name, version, data);
		}
	}
}
