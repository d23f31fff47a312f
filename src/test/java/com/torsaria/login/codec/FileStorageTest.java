/*
 * Tests FileStorage, which keeps each account as one record of name, password and server id,
 * stored as files named wp_ plus the name. Records are checked through writing, base64 round
 * trips, field extraction, listing, deletion, and syncStorage copying between the internal and
 * external sides.
 */
package com.torsaria.login.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torsaria.SdkHarness;

import java.io.File;

import org.junit.Test;

public class FileStorageTest extends SdkHarness {
	@Test
	public void writesReadsListsAndDeletesAccounts() throws Exception {
		FileStorage store = new FileStorage(host);
		// With the last argument true, the record is written both to the internal file and to the
		// copy under the files directory's TorsaRiaLogin folder.
		store.writeData("alice1,pass11,10001", "alice1", "/TorsaRiaLogin", true);
		File copy = new File(app.getFilesDir(), "TorsaRiaLogin/wp_alice1");
		// nothing lands in external storage, where any app could read the password
		assertTrue(appFile("alice1").exists() && copy.exists() && sd.list().length == 0);
		assertEquals("alice1,pass11,10001", store.readInternal("alice1"));
		assertEquals("alice1,pass11,10001", store.readExternal("alice1", "/TorsaRiaLogin"));
		// a record is name, password, server id
		assertEquals("pass11", store.readPassword("alice1"));
		assertEquals("10001", store.readUserId("alice1"));
		// listNames returns the account names found under the given path. It is empty once
		// deleteData has removed both copies.
		assertEquals("[alice1]", store.listNames(store.getAppFilesPath()).toString());
		store.deleteData("alice1");
		assertFalse(appFile("alice1").exists() || copy.exists());
		assertEquals(0, store.listNames(store.getAppFilesPath()).size());
	}

	@Test
	public void recordsSurviveBase64WithAnyCharacters() {
		FileStorage store = new FileStorage(host);
		// The record mixes characters used by base64 and by the comma separator, so the stored
		// file and encodeContent/decodeContent must both return it unchanged. decodeContent also
		// accepts a trailing newline.
		String record = "bob~?>|,p{w}?>~/+=,id?~>";
		store.writeData(record, "bob", "/TorsaRiaLogin", true);
		assertEquals(record, store.readInternal("bob"));
		assertEquals(record, store.decodeContent(store.encodeContent(record) + "\n"));
	}

	@Test
	public void syncCopiesTheSideWithMoreAccounts() {
		FileStorage store = new FileStorage(host);
		// The record is written with false; after syncStorage, readInternal finds it.
		store.writeData("carol1,pw1234,7", "carol1", "/TorsaRiaLogin", false);
		store.syncStorage();
		assertEquals("carol1,pw1234,7", store.readInternal("carol1"));

		// Both internal files are deleted while the other side still holds two accounts, so
		// syncing runs from that side and the record is still readable there.
		store.writeData("dave11,pw1234,8", "dave11", "/TorsaRiaLogin", true);
		new File(app.getFilesDir(), "TorsaRiaLogin/wp_dave11").delete();
		new File(app.getFilesDir(), "TorsaRiaLogin/wp_carol1").delete();
		store.syncStorage();
		assertEquals("dave11,pw1234,8", store.readExternal("dave11", "/TorsaRiaLogin"));
	}
}
