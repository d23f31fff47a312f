/*
 * Builds and sends form-encoded POST requests to a login service and turns the reply into JSON.
 * postForm picks fields from an AccountInfo according to the path string, then always appends a
 * fixed block of device, locale, app and network fields gathered by the private helpers. Each
 * helper falls back to an empty or placeholder string when its value is missing. The target
 * address comes from apiBase, which can swap the scheme and host for a manifest meta-data value.
 * requestJson wraps postForm and rethrows any checked failure unchanged, without declaring it.
 */
package com.torsaria.login.codec;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ApiClient {
	private static String getOsVersion() {
		String version = android.os.Build.VERSION.RELEASE;
		// A null release string becomes "", so the form pair never carries null.
		if (version == null) {
			version = "";
		}
		return version;
	}

	private static String getDeviceName(Context context) {
		String deviceName = android.os.Build.MODEL;
		if (deviceName == null) {
			// Unlike the other helpers, a missing model falls back to the literal "deviceName"
			// rather than "".
			deviceName = "deviceName";
		}
		return deviceName;
	}

	private static String getAppVersion(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		String version = "";
		try {
			// Reads this package's own versionName; on NameNotFoundException the trace is printed
			// and "" is returned.
			packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			version = packageInfo.versionName;
			if (version == null) {
				version = "";
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	private static String getAppId(Context context) {
		// getAppId and getChannel read the same private preferences file, and a missing key yields
		// "".
		SharedPreferences mySharedPreferences = context
				.getSharedPreferences("com.torsaria.login", Activity.MODE_PRIVATE);
		return mySharedPreferences.getString("app_id", "");
	}

	private static String getChannel(Context context) {
		SharedPreferences mySharedPreferences = context
				.getSharedPreferences("com.torsaria.login", Activity.MODE_PRIVATE);
		return mySharedPreferences.getString("channel", "");
	}

	private static String getImsi(Context context) {
		String imsi = "";
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getSubscriberId returns null when no subscriber ID is available, and that is normalised
		// to "".
		imsi = telephonyManager.getSubscriberId();
		if (imsi == null) {
			imsi = "";
		}
		return imsi;
	}

	private static String getNetType(Context context) {
		String info = "";
		try {
			ConnectivityManager connectivManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivManager
					.getActiveNetworkInfo();
			// A non-mobile network reports its lowercased type name, such as "wifi"; a mobile
			// network reports its lowercased extra info instead. Any exception is caught and
			// leaves "".
			if (activeNetInfo != null
					&& !activeNetInfo.getTypeName().toLowerCase()
							.equals("mobile")) {
				info = activeNetInfo.getTypeName().toLowerCase();
			} else {
				info = activeNetInfo.getExtraInfo().toLowerCase();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	private static String getMacAddress(Context context) {
		String imei_mac = "";
		try {
			// 获得系统的Wifi管理对象
			WifiManager mWifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// 得到系统Wifi连接信息
			WifiInfo wifi = mWifi.getConnectionInfo();
			// 获得wifi连接的Mac地址
			String str = wifi.getMacAddress();
			// Colons are stripped and "mac" is prefixed, so "aa:bb:cc:dd:ee:ff" becomes
			// "macaabbccddeeff". Any exception, including a null address, is swallowed and leaves
			// "".
			str = str.replaceAll(":", "");
			// 得到wifi Mac地址并加前缀标识
			imei_mac = "mac" + str;
		} catch (Exception e) {

		}
		return imei_mac;
	}

	private static String getUdid(Context context) {
		String idString = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				// 得到设备ID
				idString = telephonyManager.getDeviceId();
				// The MAC form is used only when getDeviceId returned exactly "" and a non-blank
				// MAC string exists; getMacAddress runs twice, once to test and once to take the
				// value.
				if ("".equals(idString) && !"".equals(getMacAddress(context).trim())) {
					idString = getMacAddress(context);
				}
			}
		} catch (Exception e) {
			idString = "";
		}
		return idString;
	}

	// 获得imei号码
	private static String getImei(Context context) {
		// Unlike getUdid there is no MAC fallback: the raw device ID is returned, and any
		// exception leaves "".
		String imei = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				// 得到设备ID
				imei = telephonyManager.getDeviceId();
			}
		} catch (Exception e) {

		}

		return imei;
	}

	private static String getScreenWidth(Context context) {
		String screenWidth = "";
		try {
			DisplayMetrics dm = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(dm);
			// The default display's width in pixels becomes a decimal string, for example 1080
			// gives "1080"; any failure leaves "".
			screenWidth = "" + dm.widthPixels;

		} catch (Exception e) {

		}

		return screenWidth;

	}

	private static String getScreenHeight(Context context) {
		String screenHeight = "";

		try {
			DisplayMetrics dm = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(dm);
			// Mirrors getScreenWidth, using heightPixels.
			screenHeight = "" + dm.heightPixels;

		} catch (Exception e) {

		}
		return screenHeight;
 
	}

	/**
	 * The HTTP status is not checked here: a non-200 reply makes postForm return "", new
	 * JSONObject("") then throws JSONException, and that exception reaches the caller unchanged.
	 */
	public static JSONObject requestJson(Context context, String url_head,
			AccountInfo accountInfo, String path) {
		try {
			String responseString = ApiClient.postForm(context, url_head,
					accountInfo, path);
			return new JSONObject(responseString);
		} catch (Exception e) {
			// rethrowUnchecked always throws before returning; the throw statement only tells the
			// compiler this path ends.
			throw ApiClient.<RuntimeException> rethrowUnchecked(e);
		}
	}

	// 接口地址的协议和主机换成清单 meta-data LOGIN_API_HOST（如 http://127.0.0.1:18080），路径不变；未设置时原样返回
	private static String apiBase(Context context, String url_head) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			String host = metaData == null ? null : metaData.getString("LOGIN_API_HOST");
			if (host != null && !"".equals(host)) {
				// Only the path part of url_head is kept, so a url_head whose path is "/v1/"
				// becomes the meta-data host followed by "/v1/". Any failure, such as a malformed
				// url_head, falls through to returning url_head unchanged.
				return host + new URL(url_head).getPath();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url_head;
	}

	// 默认请求
	public static String postForm(Context context, String url_head,
			AccountInfo accountInfo, String path) throws IOException {
		String result = "";
		// The base and path are joined with no separator added, so url_head must already end with
		// "/".
		HttpPost httpPOST = new HttpPost(apiBase(context, url_head) + path);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// login and regist send identical fields. An unknown path adds nothing here and sends only
		// the common block below.
		if ("login".equals(path)) {
			pairs.add(new BasicNameValuePair("username", accountInfo.getAccount()));
			pairs.add(new BasicNameValuePair("password", accountInfo.getOldPassword()));
		} else if ("regist".equals(path)) {
			pairs.add(new BasicNameValuePair("username", accountInfo.getAccount()));
			pairs.add(new BasicNameValuePair("password", accountInfo.getOldPassword()));
		} else if ("modifypwd".equals(path)) {
			pairs.add(new BasicNameValuePair("id", accountInfo.getEncodedAccount()));
			pairs.add(new BasicNameValuePair("oldpwd", accountInfo.getOldPassword()));
			pairs.add(new BasicNameValuePair("newpwd", accountInfo.getNewPassword()));
		} else if ("auto".equals(path)) {
			pairs.add(new BasicNameValuePair("ip", ""));
		} else if ("checkname".equals(path)) {
			pairs.add(new BasicNameValuePair("username", accountInfo.getAccount()));
		} else if ("getnotice".equals(path)) {
			pairs.add(new BasicNameValuePair("id", accountInfo.getAlias()));
			// size carries the retry count as a decimal string.
			pairs.add(new BasicNameValuePair("size", "" + accountInfo.getRetryCount()));
		} else if ("modifyname".equals(path)) {
			pairs.add(new BasicNameValuePair("id", accountInfo.getEncodedAccount()));
			pairs.add(new BasicNameValuePair("newname", accountInfo.getNickname()));
		}
		else if ("byimsi".equals(path)) {
			
			// The device ID is only logged; imsi is added here, and the common block adds imsi
			// again, so this request carries the key twice.
			Log.e("TAG", "IMEI========="+getImei(context));
			pairs.add(new BasicNameValuePair("imsi", getImsi(context)));
		}

		// The common block is added to every request after the path-specific pairs, and that order
		// is kept in the encoded body.
		pairs.add(new BasicNameValuePair("app_id", getAppId(context)));
		pairs.add(new BasicNameValuePair("channel", getChannel(context)));
		pairs.add(new BasicNameValuePair("app_version", getAppVersion(context)));
		pairs.add(new BasicNameValuePair("device_type", "android"));
		pairs.add(new BasicNameValuePair("device_name", getDeviceName(context)));
		pairs.add(new BasicNameValuePair("os_version", getOsVersion()));
		pairs.add(new BasicNameValuePair("country_code", java.util.Locale
				.getDefault().getCountry()));
		pairs.add(new BasicNameValuePair("language", java.util.Locale
				.getDefault().getLanguage()));
		pairs.add(new BasicNameValuePair("imsi", getImsi(context)));
		pairs.add(new BasicNameValuePair("package_name", context
				.getPackageName()));
		pairs.add(new BasicNameValuePair("mac", getMacAddress(context)));
		pairs.add(new BasicNameValuePair("net", getNetType(context)));
		pairs.add(new BasicNameValuePair("udid", getUdid(context)));
		pairs.add(new BasicNameValuePair("sdk_version", "3.0"));
		pairs.add(new BasicNameValuePair("device_width", getScreenWidth(context)));
		pairs.add(new BasicNameValuePair("device_height", getScreenHeight(context)));

		// Values are percent-encoded in the gb2312 charset, so the server must decode with the
		// same charset.
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs,
				"gb2312");
		pairs.toString();
		httpPOST.setEntity(entity);
		HttpClient httpClient = new DefaultHttpClient();
		// Both the connect and read timeouts are 20000 ms.
		httpClient.getParams().setIntParameter("http.socket.timeout", 20000);
		httpClient.getParams().setIntParameter(
				"http.connection.timeout", 20000);
		try {
			HttpResponse response = httpClient.execute(httpPOST);
			// Only status 200 reads the body; any other status is logged and "" is returned.
			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity());
			} else {
				Log.i("TAG", "请求错误!");
			}
		} finally {
			// Shutting down in finally releases this per-call client even when execute throws; the
			// IOException still propagates.
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	// 原样抛出受检异常而不在签名中声明
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(
			Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable is thrown as is. The RuntimeException
		// return type lets callers write "throw rethrowUnchecked(e)".
		throw (T) thrown;
	}
}
