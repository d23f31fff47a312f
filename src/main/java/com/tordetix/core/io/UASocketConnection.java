/*
 * Owns one TCP socket to the game server. It writes frames from the calling threads and reads
 * frames on its own daemon thread. Each frame read becomes a UASegment queued on SegmentManager. A
 * read failure on a connection not closed on purpose closes it and reports the loss to
 * UAConnector. The closed flag tells a deliberate close apart from a failure.
 */
package com.tordetix.core.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A TCP connection to the game server. Every segment travels as one frame, both ways:
 * int length (the bytes after this field: 2 + payload), short opcode (UASegment.type), payload.
 * Big-endian. A reader thread queues received segments on SegmentManager for the game thread;
 * when the server closes the connection or it fails, SegmentManager is told so.
 */
public class UASocketConnection implements Runnable {
	/** Bytes sent and received, frames included. */
	public static int netFlow;

	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;
	private boolean closed;

	public UASocketConnection(String host, int port) throws IOException {
		socket = new Socket(host, port);
		// Nagle is off, so each flushed frame leaves at once rather than waiting to be merged.
		socket.setTcpNoDelay(true);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		Thread reader = new Thread(this, "UASocketReader");
		// A daemon reader thread, blocked in readInt, does not keep the VM alive.
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Synchronized, so frames from different threads never interleave on the stream.
	 */
	public synchronized void send(UASegment segment) throws IOException {
		byte[] payload = segment.getPayload();
		out.writeInt(2 + payload.length);
		out.writeShort(segment.type);
		out.write(payload);
		out.flush();
		netFlow += 6 + payload.length;
	}

	public void run() {
		try {
			while(true) {
				int length = in.readInt();
				// A frame must hold at least the 2-byte opcode. A smaller length cannot be read as
				// a segment and ends the connection.
				if(length < 2) {
					throw new IOException("bad frame length " + length);
				}
				// The opcode is read as a signed short, so -1 arrives as -1.
				int type = in.readShort();
				byte[] payload = new byte[length - 2];
				in.readFully(payload);
				netFlow += 4 + length;
				SegmentManager.addSegment(new UASegment(type, payload));
			}
		} catch(IOException e) {
			if(!closed) {
				close();
				UAConnector.connectionLost(this);
			}
		}
	}

	public void close() {
		// The flag is set before the socket closes, so the IOException this causes in run is not
		// reported as a lost connection.
		closed = true;
		try {
			socket.close();
		} catch(IOException e) {
		}
	}
}
