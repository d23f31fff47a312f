/*
 * Drives the client resource manager against a GameServer that serves a temporary content folder.
 * Setup writes that folder, puts the server's port into the app's ServerPort metadata and builds
 * an _MIDlet whose handler queues type-189 segments in syncReplies. It then connects through
 * UAConnector and loads resource info, all before any test runs. Tests either poll
 * SegmentManager.cycle in short sleep loops until an answer shows up, or hand built segments
 * straight to recvSyncResource. GameMain.resourceManager is static and shared by all tests, and
 * close shuts the connection before stopping the server.
 */
package com.tordetix.core.resource;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.tordetix.android.GameActivity;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.io.SegmentManager;
import com.tordetix.core.io.UAConnector;
import com.tordetix.core.io.UASegment;
import com.tordetix.core.util.Zip;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import shaft._MIDlet;
import shaft.android.XuanyuanActivity;
import standin.GameServer;

/** Packaged files, version sync and file requests between the client and the stand-in game server. */
@RunWith(launcher.GameRunner.class)
public class ResourceTransferTest {
	/**
	 * A fresh root per test, so content files written by one test never reach the next.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private GameServer server;
	/**
	 * Filled by the overridden segmentHandle and drained in arrival order by the sync test.
	 */
	private final Vector syncReplies = new Vector();

	@Before
	public void connect() throws Exception {
		// The server content holds client/lib.etf in a subfolder and fx.pec at the top, which is
		// 250 zero bytes that the piece test expects back whole.
		File content = dir.newFolder("content");
		new File(content, "client").mkdir();
		write(new File(content, "client/lib.etf"), "func main\n".getBytes("UTF-8"));
		write(new File(content, "fx.pec"), new byte[250]);
		// Port 0 lets the server take a free port, which getPort reports for the metadata below.
		server = new GameServer(0, content);
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// A fresh package info may carry no metadata Bundle, so one is made before putString.
		if (info.applicationInfo.metaData == null)
			info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("ServerPort", "" + server.getPort());
		GameActivity.DEFAULT_ACTIVITY = Robolectric.buildActivity(XuanyuanActivity.class).get();
		// The instance is not stored; only its override matters, sending segments of type 189 to
		// the test queue and every other type to the normal handler.
		new _MIDlet() {
			public void segmentHandle(UASegment segment) {
				if (segment.type == 189)
					syncReplies.addElement(segment);
				else
					super.segmentHandle(segment);
			}
		};
		// The connection must be up before loadResourceInfo runs, and every test relies on both.
		assertTrue(UAConnector.connect());
		GameMain.resourceManager.loadResourceInfo();
	}

	@After
	public void close() throws Exception {
		UAConnector.closeConnection();
		server.stop();
	}

	private static void write(File f, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	@Test
	public void syncStoresTheServersClientFilesAndDropsStaleCopies() throws Exception {
		// enough names for the list to go LZW-compressed; fx.pec differs from the server's
		for (int i = 0; i < 30; i++)
			GameMain.resourceManager.addDataBaseAction("effect" + i + ".pec", new byte[1], 5);
		GameMain.resourceManager.addDataBaseAction("fx.pec", new byte[1], 5);
		// Polls at most 200 times at 10 ms until the async loader no longer reports fx.pec, so the
		// stored copy is in place before the sync starts.
		for (int i = 0; i < 200 && GameMain.resourceAsynLoader.getResource("fx.pec") != null; i++)
			Thread.sleep(10);
		GameMain.resourceManager.syncVersion(true);
		int[] r = {0};
		// r[0] becomes -1 on the closing reply (op 2 in the last test); up to 100 rounds of 20 ms
		// each.
		for (int i = 0; i < 100 && r[0] != -1; i++) {
			Thread.sleep(20);
			SegmentManager.cycle();
			// Drains every queued reply but stops at -1, so nothing after the end is fed in.
			while (!syncReplies.isEmpty() && r[0] != -1) {
				r = GameMain.resourceManager.recvSyncResource((UASegment) syncReplies.remove(0));
			}
		}
		assertEquals(-1, r[0]);
		byte[] lib = GameMain.resourceManager.findResource("lib.etf");
		// lib.etf is found by its bare name even though the server keeps it under client/, and it
		// is stored compressed.
		assertEquals("func main\n", new String(Zip.inflate(lib), "UTF-8"));
		// fx.pec, which the server also lists, is dropped, while effect0.pec, unknown to the
		// server, is left in place.
		assertNull(GameMain.resourceManager.findResource("fx.pec"));
		assertNotNull(GameMain.resourceManager.findResource("effect0.pec"));
	}

	@Test
	public void fileSentInPiecesArrivesWholeAndIsKept() throws Exception {
		GameMain.resourceManager.requestResource("fx.pec", 100);
		byte[] got = null;
		for (int i = 0; i < 100 && got == null; i++) {
			Thread.sleep(20);
			SegmentManager.cycle();
			got = GameMain.resourceManager.findResource("fx.pec");
		}
		assertArrayEquals(new byte[250], got);
	}

	@Test
	public void fileCutOffByALostConnectionIsAskedForAgainOnTheNext() throws Exception {
		// The new server reuses the same port, so the ServerPort metadata still points at it.
		int port = server.getPort();
		server.stop();
		GameMain.resourceManager.requestResource("fx.pec", 100);	// never answered
		server = new GameServer(port, new File(dir.getRoot(), "content"));
		assertTrue(UAConnector.connect());
		// The request made while the server was down must be sent again on the new connection for
		// this to pass.
		fileSentInPiecesArrivesWholeAndIsKept();
	}

	@Test
	public void packagedScriptIsFoundAsListedInClientData() throws Exception {
		// game_init.etf is not in the server content, so it can only come from the packaged client
		// data.
		assertTrue(Zip.inflate(GameMain.resourceManager.findResource("game_init.etf")).length > 0);
	}

	@Test
	public void pieceOutOfOrderOrMissingDropsTheFile() {
		// gap.pec starts with its last piece and hole.pec skips its middle piece; neither may be
		// stored.
		GameMain.resourceManager.recvResource("gap.pec", 1, 2, 2, new byte[3]);
		GameMain.resourceManager.recvResource("hole.pec", 1, 3, 1, new byte[3]);
		GameMain.resourceManager.recvResource("hole.pec", 1, 3, 3, new byte[3]);
		assertNull(GameMain.resourceManager.findResource("gap.pec"));
		assertNull(GameMain.resourceManager.findResource("hole.pec"));
	}

	/** A sync reply (189): op 0 one file of one byte, op 1 one name, op 2 the end. */
	private static UASegment reply(int op, String name, int version, int data) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(op);
		if (op == 0) {
			d.writeUTF(name);
			d.writeInt(version);
			d.writeInt(1);
			// Only the first byte varies between replies; findResource later returns it alone.
			d.write(new byte[] {(byte) data, 1, 0, 1, 0, 1, 0, 1, 0, 1});
		} else if (op == 1) {
			// Op 1 carries a count of names, here 1, followed by each name and its version.
			d.writeShort(1);
			d.writeUTF(name);
			d.writeInt(version);
		}
		// Op 2 carries only the op byte.
		return new UASegment(189, b.toByteArray());
	}

	@Test
	public void lookupOrderAndSyncOpsWithObsoletePackagedFilesRememberedAcrossRestarts() throws Exception {
		ResourceManager rm = GameMain.resourceManager;
		// A data-store entry shadows the packaged copy until a client-store entry arrives.
		rm.addDataBaseAction("game_init.etf", new byte[] {2}, 5);
		assertArrayEquals("data store before packaged", new byte[] {2}, rm.findResource("game_init.etf"));
		// Op 0 answers five 1s, and r[0] stays non-negative, so the sync goes on.
		assertArrayEquals(new int[] {1, 1, 1, 1, 1}, rm.recvSyncResource(reply(0, "game_init.etf", 9, 7)));
		assertArrayEquals("client store first", new byte[] {7}, rm.findResource("game_init.etf"));
		assertEquals(-1, rm.recvSyncResource(reply(2, null, 0, 0))[0]);
		// Reloading stands for a restart, and op 2 must have written the received file for it to
		// survive.
		rm.loadResourceInfo();
		assertArrayEquals("op 2 stored it", new byte[] {7}, rm.findResource("game_init.etf"));
		for (int i = 0; i < 200 && GameMain.resourceAsynLoader.getResource("game_init.etf") != null; i++)
			Thread.sleep(10);
		// op 1: the server's version differs from the packaged one (client.data: 1)
		assertEquals(0, rm.recvSyncResource(reply(1, "game_init.etf", 9, 0))[0]);
		rm.loadResourceInfo();
		assertNull("stored copies dropped, packaged one obsolete after a restart", rm.findResource("game_init.etf"));
		// Version 1 matches the packaged one, so after a reload the packaged file is served again.
		rm.recvSyncResource(reply(1, "game_init.etf", 1, 0));
		rm.loadResourceInfo();
		assertEquals("valid again", 0x1f, rm.findResource("game_init.etf")[0]);
	}
}
