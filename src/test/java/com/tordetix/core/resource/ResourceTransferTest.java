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
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private GameServer server;
	private final Vector syncReplies = new Vector();

	@Before
	public void connect() throws Exception {
		File content = dir.newFolder("content");
		new File(content, "client").mkdir();
		write(new File(content, "client/lib.etf"), "func main\n".getBytes("UTF-8"));
		write(new File(content, "fx.pec"), new byte[250]);
		server = new GameServer(0, content);
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		if (info.applicationInfo.metaData == null)
			info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("ServerPort", "" + server.getPort());
		GameActivity.DEFAULT_ACTIVITY = Robolectric.buildActivity(XuanyuanActivity.class).get();
		new _MIDlet() {
			public void segmentHandle(UASegment segment) {
				if (segment.type == 189)
					syncReplies.addElement(segment);
				else
					super.segmentHandle(segment);
			}
		};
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
		for (int i = 0; i < 200 && GameMain.resourceAsynLoader.getResource("fx.pec") != null; i++)
			Thread.sleep(10);
		GameMain.resourceManager.syncVersion(true);
		int[] r = {0};
		for (int i = 0; i < 100 && r[0] != -1; i++) {
			Thread.sleep(20);
			SegmentManager.cycle();
			while (!syncReplies.isEmpty() && r[0] != -1) {
				r = GameMain.resourceManager.recvSyncResource((UASegment) syncReplies.remove(0));
			}
		}
		assertEquals(-1, r[0]);
		byte[] lib = GameMain.resourceManager.findResource("lib.etf");
		assertEquals("func main\n", new String(Zip.inflate(lib), "UTF-8"));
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
	public void packagedScriptIsFoundAsListedInClientData() throws Exception {
		assertTrue(Zip.inflate(GameMain.resourceManager.findResource("game_init.etf")).length > 0);
	}

	@Test
	public void pieceOutOfOrderDropsTheFile() {
		GameMain.resourceManager.recvResource("gap.pec", 1, 2, 2, new byte[3]);
		assertNull(GameMain.resourceManager.findResource("gap.pec"));
	}
}
