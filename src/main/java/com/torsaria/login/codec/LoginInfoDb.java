/*
 * Opens a SQLite login database from one of two fixed external locations and reads user_table rows
 * into AccountInfo objects. openDatabase must return true before loadUsers runs, because only
 * openDatabase sets the database field. The primary external storage directory is preferred, with
 * the fixed "/mnt/sdcard1" path as the fallback.
 */
package com.torsaria.login.codec;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

	public class LoginInfoDb {

	private static String externalDbPath = Environment
			.getExternalStorageDirectory().toString()
			+ "/LoginHelper/LoginInfo/WanPuloginInfo.db";

	private static String sdcardDbPath =getSdcard1Path() + "/LoginHelper/LoginInfo" 
			+ "/WanPuloginInfo.db";

	/**
	 * Public and static, so every instance shares it, and each openDatabase call reassigns it.
	 */
	public static File dbFile = new File(externalDbPath);
	private SQLiteDatabase database = null;
	private String externalDir = Environment.getExternalStorageDirectory()
			.toString() + "/LoginHelper/LoginInfo";

	private String sdcardDir = getSdcard1Path() + "/LoginHelper/LoginInfo";

	private File dirFile = new File(externalDir);
	private Context context = null;

	/**
	 * Children are removed depth-first before their directory, because File.delete does not remove
	 * a non-empty directory.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isFile())
			fileOrDirectory.delete();
		else if (fileOrDirectory.isDirectory()) {
			File[] contents = fileOrDirectory.listFiles();
			if (contents != null && contents.length != 0) {
				for (File f : contents) {
					deleteRecursive(f);

				}
				fileOrDirectory.delete();
			} else {
				fileOrDirectory.delete();
			}
		}
	}

	private static String getSdcard1Path(){
		return "/mnt/sdcard1";
	}

	public LoginInfoDb(Context context) {
		this.context = context;

	}

	public List loadUsers() {
		List<AccountInfo> userList = new ArrayList<AccountInfo>();
		// The username, password and user_id columns map to account, oldPassword and
		// encodedAccount. An empty table gives an empty list, and the cursor is closed either way.
		Cursor cursor = database.rawQuery("select * from user_table", null);
		int count = cursor.getCount();
		if (count > 0) {
			while (cursor.moveToNext()) {
				AccountInfo accountInfo = new AccountInfo();
				String localName = cursor
						.getString(cursor.getColumnIndex("username"));
				String oldPassword = cursor
						.getString(cursor.getColumnIndex("password"));
				String encodedAccount = cursor.getString(cursor
						.getColumnIndex("user_id"));
				accountInfo.setAccount(localName);
				accountInfo.setOldPassword(oldPassword);
				accountInfo.setEncodedAccount(encodedAccount);
				userList.add(accountInfo);
			}
		}
		cursor.close();
		return userList;
	}

	public boolean openDatabase() {
		boolean flag = false;
		try {
			// On fallback this instance's dirFile is switched to the sdcard1 directory. False is
			// returned when neither directory exists.
			if (dirFile.exists() ) {
				dbFile = new File(externalDbPath);
			} else {
				dirFile = new File(sdcardDir);
				if (dirFile.exists()) {
					dbFile = new File(sdcardDbPath);
				} else {
					return flag;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// openOrCreateDatabase is reached only for an existing file, so no new database is
		// created, and a missing file leaves the result false.
		if (dbFile.exists()) {
			try {
				database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
				flag = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return flag;

	}
}
