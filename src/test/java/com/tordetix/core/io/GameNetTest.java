/*
 * Boots the whole client under Robolectric through XuanyuanActivity and checks its network jobs
 * end to end. The jobs covered are login through game_init, file sync from a GameServer serving a
 * temporary content folder, world scripts receiving files and segments, keep-alive timing, reset
 * types, and recovery after the server goes away. The game runs on its own thread, so the tests
 * poll global state with waitFor. They point the client at a local port through the ServerPort
 * meta-data entry. Cleanup in stop clears the running flag and closes sockets so the next test
 * starts without an old game loop.
 */
package com.tordetix.core.io;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.script.GTL;
import com.tordetix.core.script.GTLManager;
import com.tordetix.core.script.VM;
import com.tordetix.core.world.GameWorld;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import launcher.GameRunner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import shaft._MIDlet;
import shaft.android.XuanyuanActivity;
import standin.GameServer;

/** The game's network jobs from the start: the game thread runs, game_init logs in and syncs. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameNetTest {
	/**
	 * Fresh content and download folders for each test.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private GameServer server;
	private ServerSocket raw;

	/** A stand-in world: asks for note.txt, keeps what arrives under "saved", resets when cut off. */
	private static final String WORLD = "entry 0\n str \"note.txt\"\n sys 64 1\n"
			+ "func DisConnected\n push 0\n sys 55 1\n"
			+ "func RevcFile 3\n str \"saved\"\n load 2\n load 1\n sys 22178 3\n sys 22179 0\n";

	@After
	public void stop() throws Exception {
		// Clearing running and closing the connection come before the servers stop. The 200 ms
		// sleep gives the game thread time before the next test boots another.
		GameMIDlet.running = false;
		UAConnector.closeConnection();
		if (server != null)
			server.stop();
		if (raw != null)
			raw.close();
		Thread.sleep(200);
	}

	/**
	 * Writes ServerPort into the application's package meta-data, creating the Bundle when the
	 * manifest has none.
	 */
	private static void port(int port) {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		if (info.applicationInfo.metaData == null)
			info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("ServerPort", "" + port);
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * Polls up to 500 times, 20 ms apart, which is about 10 s. Each round idles the main looper so
	 * work posted to the main thread runs. The final check asserts, with the given message, on a
	 * timeout.
	 */
	private static void waitFor(String what, BooleanSupplier done) throws Exception {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(what, done.getAsBoolean());
	}

	private static ActivityController<XuanyuanActivity> start() throws Exception {
		// setup takes the activity through its whole start-up. The game thread then opens
		// game_init, which is awaited.
		ActivityController<XuanyuanActivity> c = Robolectric.buildActivity(XuanyuanActivity.class).setup();
		waitFor("game_init opens", () -> GTLManager.getVMGame("game_init") != null);
		return c;
	}

	/**
	 * "hello" is exactly what note.txt holds, so a match means RevcFile stored the received file.
	 */
	private static boolean saved() {
		byte[] b = GameMain.resourceManager.findResource("saved");
		return b != null && new String(b).equals("hello");
	}

	/** Logged in, in the world: note.txt saved by the world script, the UI panel downloaded. */
	private ActivityController<XuanyuanActivity> world() throws Exception {
		// game_world.etf sits under client/, and note.txt and panel.etf at the content root.
		File content = dir.newFolder("content");
		write(new File(content, "client/game_world.etf"), WORLD);
		write(new File(content, "note.txt"), "hello");
		write(new File(content, "panel.etf"), "entry 0\n");
		// Port 0 lets the server take any free port, which port then hands to the client.
		server = new GameServer(0, content);
		port(server.getPort());
		ActivityController<XuanyuanActivity> c = start();
		login();
		assertEquals(0, GTLManager.getVMGame("game_world").vmType);
		// the world's request: note.txt comes to RevcFile, which saves it under a key and flushes
		waitFor("RevcFile saved the file", GameNetTest::saved);
		// openUI is posted through SegmentManager rather than called on the test thread. The wait
		// then sees panel.etf fetched from the server and opened.
		SegmentManager.post(() -> GTLManager.openUI("panel", null));
		waitFor("downloaded UI opens", () -> GTLManager.getVMGame("panel") != null);
		return c;
	}

	@Test
	public void finishAndStartAgainInTheSameProcessKeepsTheDownloadsAndStartsAnew() throws Exception {
		ActivityController<XuanyuanActivity> c = world();
		// Finishing and destroying the activity ends this game session, but the same JVM keeps the
		// static stores.
		c.get().finish();
		c.pause().stop().destroy();
		start();
		// Exactly one thread named game shows that the old loop stopped before the new one
		// started.
		assertEquals("the old game loop has ended", 1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("game")).count());
		assertEquals("game_init alone, no old scripts", 1, GTLManager.openedGTLs.size());
		assertTrue("data store survives", saved());
		assertNotNull("downloaded UI found locally", GameMain.resourceManager.findResource("panel.etf"));
		assertNotNull("client store survives", GameMain.resourceManager.findResource("game_world.etf"));
		login();	// nothing new to sync: the stored world is kept
	}

	@Test
	public void loginConnectsSyncsOpensTheWorldAndALostServerResetsToTheTitle() throws Exception {
		world();
		// Stopping the server cuts the connection. The client must mark the net down, drop the
		// connection, close game_world and reopen game_init.
		server.stop();
		waitFor("lost connection resets to the title", () -> GameMain.netDown && UAConnector.connection == null
				&& GTLManager.getVMGame("game_world") == null && GTLManager.getVMGame("game_init") != null);
	}

	/** As the login SDK answers game_init; then connect, sync, the world opens, game_init closes. */
	private static void login() throws Exception {
		GTL init = GTLManager.getVMGame("game_init");
		// The callback runs while holding the VM's lock, so it does not interleave with the game
		// thread running the same VM.
		synchronized (init.gtvm) {
			init.gtvm.callback("LoginResult", new int[] { 0, VM.makeTempObject("tester"), 0, 0, 1 });
		}
		// Login is done only once the world GTL exists and game_init has closed.
		waitFor("world", () -> GameMIDlet.inst.getWorld().gameWorldGtl != null && GTLManager.getVMGame("game_init") == null);
	}

	/**
	 * Resources are stored gzipped here, as the database actions below expect.
	 */
	private static byte[] gzip(String text) throws Exception {
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bos);
		gz.write(text.getBytes("UTF-8"));
		gz.close();
		return bos.toByteArray();
	}

	@Test
	public void scriptsAnswerSegmentsTopFirstAndKeepAliveWaits15s() throws Exception {
		// A plain ServerSocket lets the test play the server byte by byte.
		raw = new ServerSocket(0);
		port(raw.getLocalPort());
		start();
		// world: answers any segment with 0x301 {opcode, first int}; probe above it handles 0x303
		// only ({int + 1, string} as 0x304) and reads the others before passing them on
		GameMain.resourceManager.addDataBaseAction("game_world.etf", gzip("entry 3\n push 0x301\n sys 48 1\n"
				+ " store 2\n load 2\n load 1\n sys 49 2\n load 2\n load 0\n sys 51 1\n sys 49 2\n load 2\n sys 53 1\n push 1\n ret\n"), 1);
		GameMain.resourceManager.addDataBaseAction("probe.etf", gzip("entry 3\n load 0\n sys 51 1\n store 3\n load 1\n"
				+ " push 0x303\n ne\n jnz pass\n push 0x304\n sys 48 1\n store 2\n load 2\n load 3\n push 1\n add\n sys 49 2\n"
				+ " load 2\n load 0\n sys 52 1\n sys 50 2\n load 2\n sys 53 1\n push 1\n ret\npass:\n push 0\n ret\n"), 1);
		// Connecting, loading game_world, marking the world's GTL and opening probe run together
		// as one posted job. Probe then sits above the world and sees segments first.
		SegmentManager.post(() -> {
			UAConnector.connect();
			GTLManager.loadVMGame("game_world", (byte) 0);
			((shaft.world.GameWorldEx) GameMIDlet.inst.getWorld()).setGtl(true);
			GTLManager.openUI("probe", null);
		});
		// The client's own first frame is a keep-alive, 102, read back below.
		Socket s = raw.accept();
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		frame(out, -1, 0x77, "bad");		// error: logged, then on to the scripts
		frame(out, 0x300, 9, null);
		frame(out, 0x262, 0, null);	// "ref.pec" holds what the client has as probe.etf: handled in Java
		frame(out, 0x303, 41, "hi");
		DataInputStream in = new DataInputStream(s.getInputStream());
		s.setSoTimeout(5000);
		String got = "";
		for (int i = 0; i < 4; i++)
			got += read(in) + ";";
		// The keep-alive's int varies, so it is stripped. 769 is 0x301, the world's reply,
		// carrying the opcode and first int of frames -1 (119 = 0x77) and 0x300 (9). Nothing
		// answers 0x262. 772 is 0x304 from probe, with 41 + 1 = 42 and "hi". Probe returned 1, so
		// the world never saw 0x303.
		assertEquals("102;769 -1 119;769 768 9;772 42 hi;", got.replaceAll("102 -?\\d+", "102"));
		// Half a second with nothing more to read shows the next keep-alive is not yet due.
		Thread.sleep(500);
		assertEquals(0, in.available());	// no second keep-alive within 15 s
		assertNotNull(GameMain.resourceManager.findResource("ref.pec"));
		((_MIDlet) GameMIDlet.inst).reportAliveTime -= 15000;
		assertTrue(read(in).startsWith("102 "));

		// reset type 1 keeps the connection and the scripts and starts again on the game thread
		UASocketConnection conn = UAConnector.connection;
		GameWorld world = GameMIDlet.inst.getWorld();
		// Type 1 restarts the world on the game thread but keeps the same connection object and
		// the open probe UI.
		GameMain.resetClient(1);
		waitFor("restarted", () -> GameMIDlet.inst.getWorld() != world);
		assertSame(conn, UAConnector.connection);
		assertNotNull(GTLManager.getVMGame("probe"));
		// Type 0 drops both the connection and the scripts.
		GameMain.resetClient(0);
		waitFor("type 0 drops connection and scripts", () -> UAConnector.connection == null && GTLManager.getVMGame("probe") == null);
	}

	/**
	 * Writes one frame: an int length that counts the 2-byte opcode plus the payload, then the
	 * opcode, then the payload. For example, frame(out, 0x300, 9, null) writes length 6, opcode
	 * 0x300 and the int 9. 0x262 wraps the int between two UTF names, and -1 adds a short after
	 * it.
	 */
	private static void frame(DataOutputStream out, int op, int v, String s) throws Exception {
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bos);
		if (op == 0x262)
			d.writeUTF("ref.pec");
		d.writeInt(v);
		if (op == 0x262)
			d.writeUTF("probe.etf");
		if (op == -1)
			d.writeShort(5);
		if (s != null)
			d.writeUTF(s);
		out.writeInt(2 + bos.size());
		out.writeShort(op);
		bos.writeTo(out);
	}

	/** One frame as "opcode int..." (0x304: int and string). */
	private static String read(DataInputStream in) throws Exception {
		// The length includes the opcode's 2 bytes, so that much is taken off before the payload.
		int len = in.readInt() - 2;
		int op = in.readShort();
		String r = "" + op;
		// Every opcode except 0x304 is read as ints for as long as at least 4 bytes remain. 0x304
		// is read as one int and one string.
		for (; len >= 4 && op != 0x304; len -= 4)
			r += " " + in.readInt();
		if (op == 0x304) {
			r += " " + in.readInt() + " " + in.readUTF();
		}
		return r;
	}
}
