/*
 * A map screen base class that shows the logo layout's web view and shares a few helpers with its
 * subclasses. gps2m and gps2m2 give the great-circle distance between two latitude/longitude
 * points in kilometres, each with its own rounding. toURL loads a per-user page whose id readId
 * takes from a cached Id.txt file. onStop records the time only when the whole app has gone to the
 * background. onResume compares that stamp with the current one and reloads the page after more
 * than 600 seconds away. Both stamps are epoch seconds held as strings, made by getTime0 through
 * getTime.
 */
package com.quarivio.client.bookstores;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import com.google.android.maps.MapActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 地图Activity的基类，用来共享部分工具方法
 *
 */
public class BaseMapActivity extends MapActivity {
	/**
	 * Radius in metres; both distance methods multiply by it and then scale the result down to
	 * kilometres.
	 */
	private final double EARTH_RADIUS = 6378137.0;
	/**
	 * Set in onCreate from the layout; toURL loads the user page into it.
	 */
	WebView web;
	/**
	 * time1 is set in onStop only while the app is in the background, and time2 is set on every
	 * resume; both hold epoch-second strings or null.
	 */
	String time1,time2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.logo);
		// The logo layout is reused with its image hidden, so only the web view is seen.
		findViewById(R.id.logo).setVisibility(View.GONE);
		web = (WebView)findViewById(R.id.web);
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Haversine formula: a and b are the latitude and longitude differences in radians, and s is
	 * the central angle, then metres after multiplying by the radius.
	 */
	public double gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {
		double radLat1 = (lat_a * Math.PI / 180.0);
		double radLat2 = (lat_b * Math.PI / 180.0);
		double a = radLat1 - radLat2;
		double b = (lng_a - lng_b) * Math.PI / 180.0;
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		// Math.round returns a long, so dividing by 1000 is integer division and drops the
		// fraction; for example 12345.678 m gives 1234568 / 1000 = 1234, then 12.34 km, so the
		// result is cut to two decimals.
		s = Math.round(s * 100) / 1000;
		s=s/100.0;
		return s;
	}// 单位KM

	public double gps2m2(double lat_a, double lng_a, double lat_b, double lng_b) {
		double radLat1 = (lat_a * Math.PI / 180.0);
		double radLat2 = (lat_b * Math.PI / 180.0);
		double a = radLat1 - radLat2;
		double b = (lng_a - lng_b) * Math.PI / 180.0;
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		// The divisor is a double, so no truncation happens; for example 12345.678 m gives 1234568
		// / 100000.0 = 12.34568 km.
		s = Math.round(s * 100) / 100000.0;
		return s;
	}// 单位KM
	
	/*地址*/
	public void toURL() {
    	// readId returns an empty string when the file is missing or unreadable, so nothing is
    	// loaded until an id has been saved.
    	if(readId()!=null&&!"".equals(readId())) {
    		web.loadUrl("http://bookshop.example/jiusd/p/2/u/"+readId());
    	}
	 }
	
	//从后台返回超过600秒时重新加载地址
	protected void onStop() {
		super.onStop();
		// The stamp is taken only when no process of this package is in the foreground, so moving
		// to another screen of the same app does not start the timer.
		if (!isAppOnForeground()) {//如果程序处于后台运行状态
			time1 = getTime0();
		}
	}
	protected void onResume() {
		super.onResume();
		time2 = getTime0();
		if(time1!=null&&time2!=null){
			// Both values are whole epoch seconds, so a difference above 600 means more than ten
			// minutes passed between the stop and this resume.
			if((Integer.parseInt(time2)-Integer.parseInt(time1))>600){
				toURL();
			}
		}
		// Cleared so that a later resume without a background stop does not compare against an old
		// stamp.
		time1=null;
	}
	/**
	 * Formats the current calendar fields into the same pattern that getTime parses back, so the
	 * result is the current time in whole epoch seconds as a string.
	 */
	public static String getTime0() {
		Calendar ca = Calendar.getInstance();// 得到一个Calendar的实例
		int year = ca.get(Calendar.YEAR); // 获取年份
		int month = ca.get(Calendar.MONTH) + 1; // 获取月份
		int day = ca.get(Calendar.DATE); // 获取日
		int hour = ca.get(Calendar.HOUR_OF_DAY);// 小时
		int minute = ca.get(Calendar.MINUTE);// 分
		int second = ca.get(Calendar.SECOND);// 秒
		String user_time = year + "年" + month + "月" + day + "日" + hour + "时"
				+ minute + "分" + second + "秒";
		String time = getTime(user_time);
		return time;
	}
	// 日期转换

	public static String getTime(String user_time) {
		String re_time = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");
		Date d;
		try {
			d = sdf.parse(user_time);
			long l = d.getTime();
			// getTime gives milliseconds, and for present-day values the first 10 of its 13 digits
			// are the seconds. A parse failure leaves null, which onResume's null check skips.
			re_time = String.valueOf(l).substring(0, 10);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return re_time;
	}
	
	// 判断程序是否在前台运行
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// A null process list is treated as "not in foreground".
		if (appProcesses == null) {
			return false;
		}
		for (RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
	
	/*读*/
   public static String readId() {
	        InputStream in = null; 
	        //创建一个file对象 
	        File cacheFile=null; 
	        String line;      
	        //用来存储读取的内容      
	        StringBuffer mindStr=new StringBuffer();      
	        try { 
	        	// The same relative file, bookstores/cache/Id.txt, is read either from the fixed
	        	// card path or from the external storage directory.
	        	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){ 
					cacheFile = new File("/sdcard/bookstores/cache/Id.txt"); 
				} else { //SD卡未挂载时使用外部存储目录 
					cacheFile = new File(Environment.getExternalStorageDirectory()+"/bookstores/cache/Id.txt"); 
				} 
				if(cacheFile.exists()){ 
					//创建一个文件输入流对象 
					in=new BufferedInputStream(new FileInputStream(cacheFile)); 
					// Read as gb2312, and all lines are joined with no separator, so a multi-line
					// file gives one concatenated id.
					BufferedReader br = new BufferedReader(new InputStreamReader(in,"gb2312"));     
		            while ((line = br.readLine()) != null) {     
		            	mindStr.append(line);     
		            }     
		            br.close();     
		            in.close();   
				} 
	        } catch (FileNotFoundException e) { 
	            e.printStackTrace(); 
	        } catch (UnsupportedEncodingException e) { 
	            e.printStackTrace(); 
			} catch (IOException e) { 
				e.printStackTrace(); 
			} finally {
				try {
					if(in!=null) in.close();
				} catch (IOException e) {
				}
			}
	        return mindStr.toString();
	
   }
   
}
