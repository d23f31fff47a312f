/*
 * Keeps the one live server connection in a static field and creates, replaces and drops it.
 * connect always closes the old connection first. A send failure and the reader thread's failure
 * both end in connectionLost. connectionLost acts only for the current connection, so a loss is
 * reported once: netDown is set and SegmentManager gets a null segment.
 */
package com.tordetix.core.io;

import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.util.UAUtil;

/**
 * Holds the game server connection. The address comes from the app properties "ServerHost" and
 * "ServerPort" (manifest meta-data), by default this machine. connection is null while
 * disconnected; segments sent then are dropped.
 */
public class UAConnector {
	public static UASocketConnection connection;

	/** Opens the connection (closing any old one); false when it cannot be made. */
	public static boolean connect() {
		// Closing first also clears the pending downloads and sets the old connection's closed
		// flag, so its reader thread does not report a loss later.
		closeConnection();
		String host = GameMIDlet.inst.getAppProperty("ServerHost");
		String port = GameMIDlet.inst.getAppProperty("ServerPort");
		try {
			connection = new UASocketConnection(host != null ? host : "127.0.0.1",
					port != null ? Integer.parseInt(port.trim()) : 18090);
			GameMain.netDown = false;
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Sends on the caller's thread; a failed send closes the connection as lost. */
	public static void sendRequest(UASegment segment) {
		// The field is read once so that another thread setting it to null cannot fail the send
		// halfway through.
		UASocketConnection conn = connection;
		if(conn == null) {
			return;
		}
		try {
			conn.send(segment);
		} catch(Exception e) {
			// close marks the connection closed, so its reader thread stays silent, and
			// connectionLost is the single report.
			conn.close();
			connectionLost(conn);
		}
	}

	/** Closes the connection; files asked for on it will never come, so they may be asked again. */
	public static void closeConnection() {
		UASocketConnection conn = connection;
		// The field is cleared before closing, so the connectionLost call that may follow for the
		// old connection matches nothing and does nothing.
		connection = null;
		UAUtil.clearDownloads();
		if(conn != null) {
			conn.close();
		}
	}

	/** The server went away: the game thread raises the disconnected event. */
	static synchronized void connectionLost(UASocketConnection conn) {
		// Only a loss on the connection still held counts. A connection that was replaced or
		// closed on purpose is ignored here.
		if(connection != conn) {
			return;
		}
		connection = null;
		GameMain.netDown = true;
		SegmentManager.addSegment(null);
	}
}
