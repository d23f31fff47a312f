package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the game server: plain TCP on 127.0.0.1, the client's framing (UASocketConnection:
 * int length of the rest, short opcode, payload; fields as in UASegment). It answers from its
 * content folder and keeps no game state. A file's version is the CRC32 of its bytes; .etf files
 * are kept as text and sent gzipped, as the client inflates them.
 * <pre>
 * 188  version sync     -> 189 op 0 for each file of content/client/ that the client lacks or has
 *                          in another version, 189 op 1 listing the other names the client has in
 *                          another version, then 189 op 2 (ResourceManager.recvSyncResource)
 * 0x64 get file         -> 0x65 whole file, or -1 error (not found)
 * 0x62 get file, pieces -> 0x63 pieces 1..n in order, or -1 error
 * 0x60 map loaded       -> one 0x66B create record per line of content/sprites_&lt;mapId&gt;.txt;
 *                          a line lists the record's fields in order as typed tokens:
 *                          b:byte u:unsigned byte s:short i:int S:string (no spaces)
 * </pre>
 * Other opcodes (keep-alive, moves, follow) are ignored.
 * Start: java standin.GameServer [port (18090)] [content folder (stubs/content)]
 */
public class GameServer implements Runnable {
	private final ServerSocket server;
	private final File content;
	private final Vector clients = new Vector();
	private final Thread accepter;

	public GameServer(int port, File content) throws IOException {
		this.content = content;
		server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
		accepter = new Thread(this, "GameServer");
		accepter.setDaemon(true);
		accepter.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/**
	 * Closes the port and every connection, as a server that went away. The port is free once
	 * the accepting thread has left accept.
	 */
	public void stop() throws IOException {
		server.close();
		try {
			accepter.join();
		} catch (InterruptedException e) {
		}
		Object[] open = clients.toArray();
		for (int i = 0; i < open.length; i++) {
			((Socket) open[i]).close();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
		GameServer s = new GameServer(port, new File(args.length > 1 ? args[1] : "stubs/content"));
		System.out.println("game server stand-in on 127.0.0.1:" + s.getPort());
		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				clients.addElement(s);
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(s);
					}
				}, "GameServerClient");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
			}
		}
	}

	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			while (true) {
				int length = in.readInt();
				int op = in.readShort();
				byte[] payload = new byte[length - 2];
				in.readFully(payload);
				answer(op, new DataInputStream(new ByteArrayInputStream(payload)), out);
				out.flush();
			}
		} catch (IOException e) {
		} finally {
			clients.removeElement(s);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private void answer(int op, DataInputStream in, DataOutputStream out) throws IOException {
		switch (op) {
		case 188:
			sync(in, out);
			break;
		case 0x64:
		case 0x62: {
			String name = in.readUTF();
			int pieceSize = op == 0x62 ? Math.max(1, in.readInt()) : 0;
			System.out.println("game server: asked for " + name);
			byte[] data = load(new File(content, name));
			if (data == null) {
				data = load(new File(new File(content, "client"), name));
			}
			if (data == null) {
				Frame f = new Frame(-1);
				f.dos.writeInt(op);
				f.dos.writeShort(404);
				f.dos.writeUTF("no file " + name);
				f.send(out);
			} else if (op == 0x64) {
				Frame f = new Frame(0x65);
				f.dos.writeUTF(name);
				f.dos.writeInt(version(data));
				writeBytes(f.dos, data, 0, data.length);
				f.send(out);
			} else {
				int count = Math.max(1, (data.length + pieceSize - 1) / pieceSize);
				for (int i = 0; i < count; i++) {
					int from = i * pieceSize;
					Frame f = new Frame(0x63);
					f.dos.writeUTF(name);
					f.dos.writeInt(version(data));
					f.dos.writeShort(count);
					f.dos.writeShort(i + 1);
					writeBytes(f.dos, data, from, Math.min(pieceSize, data.length - from));
					f.send(out);
				}
			}
			break;
		}
		case 0x60:
			sprites(in.readInt(), out);
			break;
		}
	}

	/** 188: String UIModel, String version, String model, boolean lzw, bytes list. */
	private void sync(DataInputStream in, DataOutputStream out) throws IOException {
		in.readUTF();
		in.readUTF();
		in.readUTF();
		boolean lzw = in.readBoolean();
		byte[] list = new byte[in.readInt()];
		in.readFully(list);
		if (lzw) {
			list = lzwDecode(list);
		}
		// short n, n x (UTF name, int version)
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(list));
		Hashtable has = new Hashtable();
		for (int n = dis.readShort(); n > 0; n--) {
			String name = dis.readUTF();
			has.put(name, new Integer(dis.readInt()));
		}
		String[] names = new File(content, "client").list();
		if (names == null) {
			names = new String[0];
		}
		Vector push = new Vector();
		for (int i = 0; i < names.length; i++) {
			byte[] data = load(new File(new File(content, "client"), names[i]));
			Integer v = (Integer) has.get(names[i]);
			if (data != null && (v == null || v.intValue() != version(data))) {
				push.addElement(new Object[] { names[i], data });
			}
		}
		int sent = 0;
		for (int i = 0; i < push.size(); i++) {
			Object[] p = (Object[]) push.elementAt(i);
			byte[] data = (byte[]) p[1];
			sent += data.length;
			Frame f = new Frame(189);
			f.dos.writeByte(0);
			f.dos.writeUTF((String) p[0]);
			f.dos.writeInt(version(data));
			writeBytes(f.dos, data, 0, data.length);
			f.dos.writeByte(1);
			f.dos.writeShort(i + 1);
			f.dos.writeShort(push.size());
			f.dos.writeShort(data.length);
			f.dos.writeShort(sent);
			f.send(out);
		}
		Vector stale = new Vector();
		java.util.Enumeration e = has.keys();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			byte[] data = new File(new File(content, "client"), name).exists() ? null : load(new File(content, name));
			if (data != null && version(data) != ((Integer) has.get(name)).intValue()) {
				stale.addElement(new Object[] { name, new Integer(version(data)) });
			}
		}
		if (stale.size() > 0) {
			Frame f = new Frame(189);
			f.dos.writeByte(1);
			f.dos.writeShort(stale.size());
			for (int i = 0; i < stale.size(); i++) {
				Object[] p = (Object[]) stale.elementAt(i);
				f.dos.writeUTF((String) p[0]);
				f.dos.writeInt(((Integer) p[1]).intValue());
			}
			f.send(out);
		}
		Frame end = new Frame(189);
		end.dos.writeByte(2);
		end.send(out);
	}

	private void sprites(int mapId, DataOutputStream out) throws IOException {
		File file = new File(content, "sprites_" + mapId + ".txt");
		if (!file.exists()) {
			return;
		}
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line;
			while ((line = r.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(line);
				if (!st.hasMoreTokens() || line.trim().startsWith("#")) {
					continue;
				}
				Frame f = new Frame(0x66B);
				while (st.hasMoreTokens()) {
					String t = st.nextToken();
					String v = t.substring(2);
					switch (t.charAt(0)) {
					case 'b':
					case 'u':
						f.dos.writeByte(Integer.parseInt(v));
						break;
					case 's':
						f.dos.writeShort(Integer.parseInt(v));
						break;
					case 'i':
						f.dos.writeInt(Integer.parseInt(v));
						break;
					case 'S':
						f.dos.writeUTF(v);
						break;
					}
				}
				f.send(out);
			}
		} finally {
			r.close();
		}
	}

	/** The file as sent: .etf gzipped, the rest as it is; null when missing. */
	private static byte[] load(File file) throws IOException {
		if (!file.isFile()) {
			return null;
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		FileInputStream in = new FileInputStream(file);
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		in.close();
		if (!file.getName().endsWith(".etf")) {
			return buf.toByteArray();
		}
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		GZIPOutputStream z = new GZIPOutputStream(gz) {
			{
				def.setLevel(9);
			}
		};
		z.write(buf.toByteArray());
		z.close();
		byte[] out = gz.toByteArray();
		out[4] = out[5] = out[6] = out[7] = 0;	// no time stamp: same bytes, same version
		return out;
	}

	private static int version(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return (int) crc.getValue();
	}

	private static void writeBytes(DataOutputStream dos, byte[] data, int from, int len) throws IOException {
		dos.writeInt(len);
		dos.write(data, from, len);
	}

	/** The client's LZW (com.tordetix.core.util.LZW), decoded. */
	static byte[] lzwDecode(byte[] in) {
		int len = (in[0] & 0xff) << 24 | (in[1] & 0xff) << 16 | (in[2] & 0xff) << 8 | (in[3] & 0xff);
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		byte[][] table = new byte[4096][];
		int next = 256;
		byte[] prev = null;
		for (int bit = 32; out.size() < len && bit + 12 <= in.length * 8; bit += 12) {
			int i = bit >> 3;
			int code = (bit & 7) == 0 ? (in[i] & 0xff) << 4 | (in[i + 1] & 0xff) >> 4
					: (in[i] & 0xf) << 8 | (in[i + 1] & 0xff);
			if (prev != null && next == 4096) {
				next = 256;
				prev = null;
			}
			byte[] entry;
			if (code < 256) {
				entry = new byte[] { (byte) code };
			} else if (code < next) {
				entry = table[code];
			} else {
				entry = concat(prev, prev[0]);
			}
			if (prev != null) {
				table[next++] = concat(prev, entry[0]);
			}
			out.write(entry, 0, entry.length);
			prev = entry;
		}
		return out.toByteArray();
	}

	private static byte[] concat(byte[] a, byte b) {
		byte[] c = new byte[a.length + 1];
		System.arraycopy(a, 0, c, 0, a.length);
		c[a.length] = b;
		return c;
	}

	/** One outgoing segment: opcode and payload, sent as a frame. */
	private static class Frame {
		final int op;
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);

		Frame(int op) {
			this.op = op;
		}

		void send(DataOutputStream out) throws IOException {
			out.writeInt(2 + bos.size());
			out.writeShort(op);
			bos.writeTo(out);
		}
	}
}
