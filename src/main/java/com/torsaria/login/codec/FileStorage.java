/*
 * Keeps one record file per user name, named "wp_" plus the name, in two places: the app's private
 * files directory and a subdirectory of it given as path (sync uses "/TorsaRiaLogin"). Contents
 * pass through encodeContent on write and decodeContent on read, and parseRecord splits a decoded
 * record into three comma-separated fields. syncStorage compares the name lists of both locations
 * and copies in one direction. Reads return "" and listings return an empty list on any failure
 * rather than throwing.
 */
package com.torsaria.login.codec;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileStorage {

	private Context context = null;

	public FileStorage(Context context) {
		this.context = context;

	}

	// 获得应用路径
	public String getAppFilesPath() {
		// Every path in the class is built on this directory, so the "external" copies also live
		// under it.
		String path = "";
		try {
			path = context.getFilesDir().getPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

	public String readInternal(String userName) {
		FileInputStream in = null;
		BufferedReader reader = null;
		String content = "";

		// The private copy is resolved with getFileStreamPath; a missing or zero-length file
		// returns "" without opening a stream.
		String fileName = "wp_" + userName;
		try {
			File file = context.getFileStreamPath(fileName);
			if (file.exists() && file.length() > 0) {
				in = new FileInputStream(file);
			} else {
				return "";
			}
			reader = new BufferedReader(new InputStreamReader(in));
			if (reader == null)
				return "";
			String line = "";
			while ((line = reader.readLine()) != null) {
				// Each line is rejoined with a trailing newline, including the last one, before
				// decoding.
				content += line + "\n";
			}

			return decodeContent(content);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}

				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	public String readExternal(String userName, String path) {
		FileInputStream fis = null;
		BufferedReader reader = null;
		String content = "";
		String fileName = "wp_" + userName;
		try {
			if (Environment.MEDIA_MOUNTED.equals(
					Environment.getExternalStorageState())) {
				// path is appended directly to the files directory, so it must start with "/".
				// Nothing is read unless external storage reports mounted.
				String basePath = getAppFilesPath() + path;
				File sdcardFile = new File(basePath + "/" + fileName);
				if (sdcardFile.exists() && sdcardFile.length() > 0) {
					fis = new FileInputStream(sdcardFile);
				} else {
					return "";
				}
				reader = new BufferedReader(new InputStreamReader(fis));
				if (reader == null)
					return "";
				String line = "";
				while ((line = reader.readLine()) != null) {
					content += line + "\n";
				}
				return decodeContent(content);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}

				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	public void writeData(String content, String userName, String path,
			boolean flag) {
		FileOutputStream out = null;
		String fileName = "wp_" + userName;
		try {
			// The content is encoded once, and the same bytes go to both locations.
			byte[] encodeInfo = encodeContent(content).getBytes("UTF-8");
			if (Environment.MEDIA_MOUNTED.equals(
					Environment.getExternalStorageState())) {
				// The copy stays in the app's own files, where no other app can read the password.
				String basePath = getAppFilesPath() + path;
				File parentFile = new File(basePath);
				File childFile = new File(basePath + "/" + fileName);
				// The subdirectory is created on the first write.
				if (!parentFile.exists()) {
					parentFile.mkdirs();
				}
				if (!childFile.exists()) {
					childFile.createNewFile();
				}
				if (childFile != null) {
					out = new FileOutputStream(childFile);
					out.write(encodeInfo);
					out.close();
				}

			}
			// With flag true, the private copy is written too. With flag false, only the
			// subdirectory copy is written. The stream opened here is closed by finally after the
			// return.
			if (flag) {
				out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				out.write(encodeInfo);
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

	// 返回备份文件名集合
	public List listNames(String path) {
		// Only plain files whose names start with "wp_" count, with the prefix stripped, so
		// "wp_user1" gives "user1". A missing directory is created and an empty list is returned.
		List<String> resultList = new ArrayList<String>();
		try {
			File parentFile = new File(path);
			if (parentFile.exists()) {
				File[] files = parentFile.listFiles();
				if (files.length > 0) {
					for (int i = 0; i < files.length; i++) {
						if (files[i].isFile()) {
							if (files[i].isFile()) {
								String userName = files[i].getName();
								if (userName.startsWith("wp_")) {
									resultList.add(userName
											.substring(userName
													.indexOf("wp_") + 3));
								}
							}
						}
					}
				}
			} else {
				parentFile.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("TAG", "文件不存在错误");
		}

		return resultList;
	}

	// 同步机制
	public void syncStorage() {
		try {
			if ("mounted"
					.equals(Environment.getExternalStorageState())) {
				String sdStoragePath = getAppFilesPath() + "/TorsaRiaLogin";
				String appStoragePath = getAppFilesPath();
				// The files-directory listing sees only files, so the "/TorsaRiaLogin"
				// subdirectory itself is never listed as a name.
				List<String> sdStorageList = listNames(sdStoragePath);
				List<String> appStorageList = listNames(appStoragePath);

				if ((sdStorageList.size() == 0)
						&& (appStorageList.size() == 0)) {
					Log.i("TAG", "Two datas  are  all empty");

				} else {

					// If the private side lacks any subdirectory name, every subdirectory record
					// is rewritten to both places (flag true). Otherwise, if the subdirectory
					// lacks a private name, private records go to the subdirectory only. When each
					// side has names the other lacks, one call runs only the first branch.
					if (!appStorageList.containsAll(sdStorageList)) {
						Log.i("TAG", "Copy SD datas  to  mobile");
						for (int i = 0; i < sdStorageList.size(); i++) {
							writeData(readExternal(sdStorageList.get(i),
									"/TorsaRiaLogin"), sdStorageList.get(i),
									"/TorsaRiaLogin", true);
						}
					} else if (!sdStorageList.containsAll(appStorageList)) {
						Log.i("TAG", "Copy mobile datas  to  SD");
						for (int i = 0; i < appStorageList.size(); i++) {
							writeData(
									readInternal(appStorageList.get(i)),
									appStorageList.get(i), "/TorsaRiaLogin", false);
						}
					} else if (sdStorageList.size() == appStorageList.size()) {
						Log.i("TAG", "Two datas  are  the same");
					}

				}

			} else {
				Log.i("TAG", "SD is not exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List listOtherUsers(String path) {
		List<String> resultList = new ArrayList<String>();
		try {
			File parentFile = new File(path);
			if (parentFile.exists()) {
				File[] files = parentFile.listFiles();
				if (files.length > 0) {
					for (int i = 0; i < files.length; i++) {
						if (files[i].isFile()) {
							if (files[i].isFile()) {
								String userName = files[i].getName();
								// The current user name is fetched from LoginSession for every
								// file. If it is "user1", then "wp_user1" is left out of the list.
								String currentUserAlias = LoginSession
										.getInstance(context).getCurrentUserName(
												context);
								 String currentFileName = "wp_"+currentUserAlias;
								if (userName.startsWith("wp_")
										&& !userName.equals(currentFileName)) {
									resultList.add(userName
											.substring(userName
													.indexOf("wp_") + 3));
								}
							}
						}
					}
				}
			} else {
				parentFile.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("TAG", "文件不存在错误");
		}

		return resultList;
	}

	// 解析记录
	public UserRecord parseRecord(String content) {
		UserRecord resultRecord = null;
		try {
			if (!"".equals(content)) {
				// split drops trailing empty strings, so "a,b," gives two parts and null. A field
				// that contains a comma also breaks the three-part count.
				String[] records = content.split(",");
				if (records.length == 3) {
					resultRecord = new UserRecord(records[0],records[1],records[2]);	
				}		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultRecord;
	}

	// 读取密码
	public String readPassword(String userName) {
		try {
			String content = readInternal(userName);
			if (!"".equals(content)) {
				// A record that does not parse makes parseRecord return null; the resulting
				// exception is caught, and "" is returned.
				return parseRecord(content).getPassword();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	// 读取ID
	public String readUserId(String userName) {
		try {
			String content = readInternal(userName);
			if (!"".equals(content)) {
				return parseRecord(content).getUserId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public void deleteData(String userName) {
		try {
			// Removes both copies. The subdirectory is fixed to "/TorsaRiaLogin" whatever path
			// writeData was given.
			String fileName = "wp_" + userName;
			File appFile = context.getFileStreamPath(fileName);
			if (appFile.exists() && appFile.isFile()) {
				appFile.delete();
			}
			String externalPath = getAppFilesPath() + "/TorsaRiaLogin";
			File SDFile = new File(externalPath + "/" + fileName);
			if (SDFile.exists() && SDFile.isFile()) {
				SDFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String decodeContent(String content) {
		String decodeRecord = "";
		try {
			// Decoded bytes become a String in the platform default charset; any failure yields
			// "".
			decodeRecord = new String(
					Base64Codec.decode(content, 8));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decodeRecord;

	}

	public String encodeContent(String content) {
		String encodeRecord = "";
		try {
			// getBytes uses the default charset, and writeData then stores the encoded text as
			// UTF-8 bytes.
			encodeRecord = Base64Codec.encodeToString(content.getBytes(),
					0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encodeRecord;

	}

}
