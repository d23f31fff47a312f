/*
 * Groups input checks and device queries behind one lazily created shared instance. The input
 * checks test strings against anchored patterns, the device queries read orientation, display and
 * connectivity state, and two keys live in one private preferences file. Methods that take a
 * Context use that argument, while getScreenWidth and isNetworkAvailable use the Context stored by
 * the first getInstance call.
 */
package com.torsaria.login.codec;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper for input checks, screen metrics, network state and the "com.torsaria.login" preferences
 * file.
 */
public class InputValidator
{
	/**
	 * Created by the first getInstance call and kept for the life of the process; later calls get
	 * it back whatever context they pass.
	 */
	public static InputValidator instance = null;
	
	private Context context;
	
	private InputValidator(Context context)
	{
		this.context = context;
	}
	
	public static InputValidator getInstance(Context context)
	{
		if(instance == null)
		{
			// Only the first caller's context is stored.
			instance = new InputValidator(context);
		}
		
		return instance;
	}
	
	/**
	 * 保存游戏的屏幕方向状态信息
	 * @param context
	 * @param status
	 */
	public void saveGameScreenStatus(Context context,String status)
	{
		SharedPreferences preferences = context.getSharedPreferences("com.torsaria.login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Stored under the key GameScreenStatu in the shared preferences file; commit() writes
		// synchronously.
		editor.putString("GameScreenStatu", status);
		editor.commit();
	}
	
	/**
	 * 获取保存的游戏屏幕方向状态信息
	 * @param context
	 * @return 未保存时为空字符串
	 */
	public String getGameScreenStatus(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.torsaria.login", Context.MODE_PRIVATE);
		return sharedPreferences.getString("GameScreenStatu", "");
	}
	
	public boolean isAlphanumeric(String str)
	{
		// The * lets an empty string match, so an empty str returns true; with ^ and $ anchoring,
		// find() requires the whole string to match.
		String regEx = "^[A-Za-z0-9]*$";
		Matcher m=Pattern.compile(regEx).matcher(str);

		if(m.find())
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * 获取横竖屏信息
	 * @param context
	 * @return 
	 * 1：竖屏
	 * 2：横屏
	 * 0：UNDEFINED(未知) 
	 */
	public int getOrientation(Context context)
	{
		try
		{
			// Any other orientation yields 0.
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{ // 竖
				return 1;
			}
			
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{ // 横 
				return 2;
			}
			
			return 0;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return 0;
	}
	
	public float getDensity(Context context)
	{
		// context must be an Activity, otherwise the cast throws ClassCastException.
		DisplayMetrics metrics = new DisplayMetrics(); 
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        
		return metrics.density;
	}
	
	public int getScreenSizeCategory(Context context)
	{
		// Buckets the display width in pixels: 300 gives 240, 320 gives 320, 480 gives 480 and
		// 1080 gives 1080. context must be an Activity.
		int size = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
			((Activity)context).getWindowManager().getDefaultDisplay().getHeight();
			
			// Branch order matters: 800 is kept out of the 720 bucket and caught later, so 900
			// gives 720, 800 gives 800 and 700 falls through to 480.
			int result = 240;
			
			if(size == 320)
			{
				result = 320;
			}
			else if(size < 320)
			{
				result = 240;
			}
			else if(size >= 720 && size < 1024 && size != 800)
			{
				result = 720;
			}
			else if(size >= 1024)
			{
				result = 1080;
			}
			else if(size == 800)
			{
				result = 800;
			}
			else
			{
				result = 480;
			}
			
			return result;
	}

	public int getScreenWidth()
	{
		int width;
		
		try
		{
			// The stored context must be an Activity; any exception, such as a failed cast, yields
			// 0.
			width = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			width = 0;
		}
		
		return width;
	}
	
	public boolean isNetworkAvailable()
	{
		boolean result = false;
		
		try
		{
			ConnectivityManager cManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo networkInfo = cManager.getActiveNetworkInfo();
			
			// No active network gives null, which counts as unavailable.
			if((networkInfo != null) && (networkInfo.isAvailable() == true))
				result = true;
			else 
				result = false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	/**
	 * 校验用户名
	 * **/
	public boolean isValidUsername(String str)
	{
		// The leading and trailing groups are covered by the middle class, so the pattern accepts
		// any run of letters, digits, @, _ and . including the empty string: a.b@c passes and a b
		// fails.
		String s = "^[@_.]*[A-Za-z0-9@_.]*[@_.]*$";
		Matcher m = Pattern.compile(s).matcher(str);
		return m.find();
	}
	
	public boolean isNotEmpty(String str)
	{
		// Only null and the empty string count as empty; a string of spaces counts as not empty.
		if(str == null || "".equals(str))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * 获取用户最近登录的用户名
	 * @param context
	 * @return 未保存时为空字符串
	 */
	public String getLastLoginUsername(Context context){
		SharedPreferences preferences=context.getSharedPreferences("com.torsaria.login", Context.MODE_PRIVATE);
		// Read from the same preferences file; nothing in this class writes this key.
		return preferences.getString("last_login_username", "");
	}
}
