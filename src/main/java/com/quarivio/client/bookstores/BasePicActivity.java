/*
 * Base activity that hosts a WebView and gives subclasses image loading, list image windowing and
 * GPS distance helpers. When the app leaves the foreground, onStop records the time in epoch
 * seconds. When more than 600 seconds have passed by onRestart, the page is reloaded with the id
 * read from the SD card. Images come either from an SD-card cache under bookstores/cache, or
 * straight into memory when external storage is not mounted. The cache key is the URL-encoded URL
 * plus "k". The addPhoto/removePhoto pairs load and drop bitmaps on list items so that only a
 * window around the visible rows holds images.
 */
package com.quarivio.client.bookstores;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.WebView;

import com.quarivio.client.bookstores.bean.ShopsPic;
import com.quarivio.client.bookstores.comments.StatusConcise;
import com.quarivio.client.bookstores.comments.UserConcise;
import com.quarivio.client.bookstores.info.Network;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.FactoryConfigurationError;

public class BasePicActivity extends Activity {
	/**
	 * Instance field, so each activity instance holds its own copy of these city names.
	 */
	String[] cities = {
			"安康",	
			"安庆",	
			"安阳",	
			"鞍山",	
			"白城",
			"包头",
			"宝鸡",
			"保定",	
			"保山",	
			"北京",	
			"本溪",
			"滨州",	
			"沧州",	
			"长春",	
			"长沙",	
			"长治",	
			"常德",	
			"常州",	
			"朝阳",	
			"潮州",	
			"郴州",	
			"成都",	
			"承德",	
			"滁州",	
			"达州",	
			"大连",	
			"大庆",	
			"德阳",	
			"德州",	
			"东莞",	
			"东营",	
			"鄂州",	
			"佛山",	
			"福州",	
			"抚顺",	
			"赣州",	
			"广州",	
			"贵港",	
			"贵阳",	
			"桂林",	
			"哈尔滨",
			"海口",	
			"汉中",	
			"杭州",	
			"合肥",	
			"河池",	
			"菏泽",	
			"衡水",	
			"衡阳",	
			"呼和浩特",	
			"呼伦贝尔",	
			"淮安",	
			"黄冈",	
			"惠州",	
			"吉安",	
			"吉林",	
			"济南",	
			"济宁",	
			"嘉兴",	
			"江门",	
			"焦作",	
			"金华",	
			"锦州",	
			"晋中",	
			"荆门",	
			"荆州",	
			"景德镇",
			"九江",	
			"开封",	
			"克拉玛依",	
			"昆明",	
			"拉萨",	
			"来宾",	
			"兰州",	
			"廊坊",	
			"乐山",	
			"聊城",	
			"临汾",	
			"临沂",	
			"六安",	
			"龙岩",	
			"娄底",	
			"泸州",	
			"洛阳",	
			"马鞍山",	
			"眉山",	
			"绵阳",	
			"牡丹江",	
			"南昌",	
			"南京",	
			"南宁",	
			"南平",	
			"南通",	
			"南阳",	
			"宁波",	
			"宁德",	
			"盘锦",	
			"平顶山",	
			"萍乡",	
			"莆田",	
			"濮阳",	
			"七台河",	
			"齐齐哈尔",	
			"青岛",	
			"清远",	
			"曲靖",	
			"衢州",	
			"泉州",	
			"三明",	
			"汕头",	
			"商洛",	
			"商丘",	
			"上海",	
			"韶关",	
			"邵阳",		
			"绍兴",	
			"深圳",	
			"沈阳",	
			"十堰",	
			"石家庄",
			"松原",	
			"苏州",	
			"宿迁",	
			"绥化",	
			"台州",
			"太原",	
			"泰安",	
			"泰州",	
			"唐山",	
			"天津",	
			"天水",	
			"铁岭",	
			"通化",	
			"通辽",	
			"威海",	
			"潍坊",	
			"渭南",	
			"温州",	
			"乌兰察布",
			"乌鲁木齐",
			"无锡",	
			"芜湖",	
			"武汉",	
			"西安",	
			"厦门",	
			"仙桃",	
			"咸阳",	
			"襄樊",	
			"孝感",	
			"忻州",		
			"新乡",	
			"信阳",	
			"邢台",	
			"徐州",	
			"宣城",	
			"烟台",
			"延吉",	
			"盐城",	
			"扬州",	
			"伊犁",	
			"宜宾",	
			"宜昌",	
			"宜春",	
			"益阳",	
			"银川",	
			"营口",	
			"永州",	
			"玉林",	
			"玉溪",	
			"岳阳",	
			"运城",	
			"枣庄",	
			"湛江",	
			"肇庆",	
			"镇江",	
			"郑州",	
			"重庆",	
			"周口",	
			"株洲",	
			"珠海",	
			"驻马店",
			"资阳",
			"淄博"
	};

	private final double EARTH_RADIUS = 6378137.0;// 地球半径

	/**
	 * Haversine great-circle distance with EARTH_RADIUS in metres, returned in kilometres cut to
	 * two decimals at 10 m steps.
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
		// Math.round gives a long, so dividing by 1000 is integer division; e.g. 12345.678 m
		// becomes 1234568, then 1234, and the return gives 12.34.
		s = Math.round(s * 100) / 1000;
		return s / 100;
	}

	/**
	 * Same haversine distance as gps2m, but it keeps centimetre rounding and returns kilometres
	 * with up to five decimals.
	 */
	public double gps2m2(double lat_a, double lng_a, double lat_b, double lng_b) {
		double radLat1 = (lat_a * Math.PI / 180.0);
		double radLat2 = (lat_b * Math.PI / 180.0);
		double a = radLat1 - radLat2;
		double b = (lng_a - lng_b) * Math.PI / 180.0;
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		s = Math.round(s * 100);
		// Worked example: 12345.678 m rounds to 1234568 cm, and dividing by the double-typed s
		// gives 12.34568.
		return s / 100000;
	}

	/**
	 * 时间转换为数字
	 */
	String time1;
	/**
	 * time1 is set in onStop only when the app has left the foreground, and time2 in onRestart;
	 * both hold epoch-second strings from getTime0.
	 */
	String time2;
	WebView web;

	/**
	 * @Title: isAppOnForeground
	 * @Description: 判断程序是否在前台运行
	 * @return boolean
	 */
	public boolean isAppOnForeground() { // Returns a list of application
											// processes that are running on the
											// device
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// getRunningAppProcesses can return null, which is treated as not in the foreground.
		if (appProcesses == null)
			return false;
		// True only if a process named exactly like this package reports IMPORTANCE_FOREGROUND;
		// switching between the app's own activities keeps it foreground, so time1 stays unset.
		for (RunningAppProcessInfo appProcess : appProcesses) { // The name of
																// the process
																// that this
																// object is
																// associated
																// with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Recording time only when the whole app is backgrounded means onRestart measures time
		// spent outside the app, not time spent in another of its screens.
		boolean foreground = isAppOnForeground();
		if (!foreground) {
			time1 = getTime0();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		time2 = getTime0();
		// Both values are 10-digit second counts, so a difference above 600 means more than ten
		// minutes away; getTime can return null, hence the null checks.
		if (time1 != null && time2 != null
				&& Integer.parseInt(time2) - Integer.parseInt(time1) > 600) {

			toURL();
		}

		// Clearing time1 makes each background period count only once; a later restart without a
		// fresh onStop background mark won't reload.
		time1 = null;
	}

	/**
	 * Needs web, which is assigned in onCreate; the id file is read again on each readId call
	 * here.
	 */
	public void toURL() {
		if (readId() != null && !"".equals(readId()))
			web.loadUrl("http://app.example/jiusd/p/2/u/" + readId());
	}

	/**
	 * Reads the cached id from bookstores/cache/Id.txt on external storage as GB2312 text; returns
	 * an empty string, never null, when the file is absent or reading fails.
	 */
	public static String readId() {
		StringBuffer mindStr = new StringBuffer("");
		InputStream in = null;
		try {
			File f = null;
			String status = Environment.getExternalStorageState();
			// When mounted, the fixed /sdcard path is used; otherwise the path is built from
			// getExternalStorageDirectory.
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				f = new File("/sdcard/bookstores/cache/Id.txt");

			} else {

				f = new File(Environment.getExternalStorageDirectory()
						+ "/bookstores/cache/Id.txt");

			}
			if (f.exists()) {
				in = new BufferedInputStream(new FileInputStream(f));
				// 读出内容
				BufferedReader br;
				String tmp;
				br = new BufferedReader(new InputStreamReader(in, "gb2312"));
				// Lines are appended without separators, so a multi-line file becomes one
				// concatenated string.
				while ((tmp = br.readLine()) != null) {
					mindStr.append(tmp);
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
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		return mindStr.toString();
	}

	/**
	 * 获取当当前的时间
	 * 
	 * @return 当前的时间
	 */
	public static String getTime0() {
		// Builds a local-time string in the same pattern getTime parses, so the round trip yields
		// the current instant.
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		String time = getTime(year + "年" + month + "月" + day + "日" + hour + "时"
				+ minute + "分" + second + "秒");
		return time;
	}

	/**
	 * Parses the pattern yyyy年MM月dd日HH时mm分ss秒 and returns the epoch time in seconds as a string,
	 * or null on a parse error.
	 */
	public static String getTime(String user_time) {
		String re_time = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");
		Date d;
		try {
			d = sdf.parse(user_time);
			long l = d.getTime();
			String str = String.valueOf(l);
			// Takes the first 10 digits of the millisecond value, e.g. "1300000000123" becomes
			// "1300000000"; this equals seconds only while the millisecond count has 13 digits.
			re_time = str.substring(0, 10);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return re_time;
	}

	/**
	 * Image type codes passed to getPicture and getPicture2; the result of getPicture2 does not
	 * depend on which one is given.
	 */
	public static final int PICTRUE_TYPE_ICON = 0;
	public static final int PICTRUE_TYPE_PLACE = 1;
	public static final int PICTRUE_TYPE_BADGE = 2;
	public static final int PICTRUE_TYPE_COUPON = 3;
	public static final int PICTRUE_TYPE_TIP = 4;
	public static final int PICTRUE_TYPE_TREASURE = 5;
	public static final int PICTRUE_PICWALL = 6;
	public static final int PICTRUE_TYPE_STATUS = 7;

	/**
	 * Separate from Network.HOST_PORT, which readPicFromNetwork uses for the X-Online-Host header.
	 */
	public static int HOST_PORT = 80;

	/**
	 * Screen width and height in pixels, written in onCreate of each instance.
	 */
	public static int dw;
	public static int dh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.logo);
		this.findViewById(R.id.logo).setVisibility(android.view.View.GONE);
		// web must be found here before toURL runs from onRestart.
		web = (WebView) this.findViewById(R.id.web);
		// dw and dh are static, so every activity deriving from this one shares the last measured
		// values.
		dw = this.getWindowManager().getDefaultDisplay().getWidth();
		dh = this.getWindowManager().getDefaultDisplay().getHeight();

	}

	/**
	 * 清空sd卡被使用缓存的目录
	 */
	protected static void clearCache() {
		// Deletes the direct entries of bookstores/cache; File.delete does not remove non-empty
		// subdirectories, so files inside them stay.
		String path = Environment.getExternalStorageDirectory()
				+ "/bookstores/cache/";// 图片缓存放在此目录
		File f = new File(path);
		String[] tempList = f.list();
		if (tempList != null) {
			File temp;
			for (int i = 0; i < tempList.length; i++) {
				temp = new File(path + tempList[i]);
				temp.delete();
			}
		} else {
			File[] deleteFile = f.listFiles();
			if (deleteFile != null)
				for (int i = 0; i < deleteFile.length; i++) {
					File temp = new File(deleteFile[i].getAbsolutePath());
					temp.delete();
				}
		}
	}

	/**
	 * 取头像
	 * 
	 * @param String
	 *            portraitUrl
	 *            头像路径：必须是全一个完整的有效的可以显示的。http:// 开头的，并且将要显示的目标空间的类型 type
	 * @return bitmap 头像
	 */
	public Bitmap getPicture(String portraitUrl, int type) {
		Bitmap localData = null;

		// Chooses the source from the external storage state: mounted uses the disk cache, the
		// other listed states fetch straight into memory, and any unlisted state returns null.
		String externalState = Environment.getExternalStorageState();
		if (externalState.equals(Environment.MEDIA_UNMOUNTABLE)
				|| externalState.equals(Environment.MEDIA_UNMOUNTED))
			localData = getPicture2(portraitUrl, type);
		else if (externalState.equals(Environment.MEDIA_MOUNTED)) {
			// Tries the cached file first; a miss or failed decode falls through to a download
			// that writes the cache.
			localData = readPicture(portraitUrl);

			if (localData == null) {
				Bitmap fromRemot = writePicture(portraitUrl);

				if (localData == null) {
					localData = fromRemot;
				}
			}
		} else if (externalState.equals(Environment.MEDIA_BAD_REMOVAL)) {
			localData = getPicture2(portraitUrl, type);
		} else if (externalState.equals(Environment.MEDIA_CHECKING)) {
			localData = getPicture2(portraitUrl, type);
		} else if (externalState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			localData = getPicture2(portraitUrl, type);
		} else if (externalState.equals(Environment.MEDIA_REMOVED)) {
			localData = getPicture2(portraitUrl, type);
		} else if (externalState.equals(Environment.MEDIA_SHARED)) {
			localData = getPicture2(portraitUrl, type);
		}
		return localData;
	}

	public Bitmap writePicture(String url) {
		Bitmap bitmap;
		if (url != null && !"".equals(url)) {
			// The cache key is the whole URL. readPicture and movePicToDisplay2 derive the same key,
			// URL-encode it and add the suffix "k", so all three must change together.
			bitmap = null;
			File localCacheFile;
			if (url != null && url.length() > 5 && url.startsWith("http://")) {
				localCacheFile = readPicFromNetwork(url, url);
				if (localCacheFile != null) {
					try {
						bitmap = BitmapFactory.decodeFile(localCacheFile
								.getAbsolutePath());
					} catch (OutOfMemoryError e) {
						// 内存不足时返回 null
					}
				}
			}
		} else {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * 从网络地址下载数据并写入SD卡缓存，无法获取时返回NULL
	 * 
	 * @param strurl
	 *            可用数据地址：http://开头的
	 * @param cacheName
	 *            缓存文件名
	 * @return File 返回本地缓存文件，如果无法获取则返回NULL
	 */
	private File readPicFromNetwork(String strurl, String cacheName) {
		String url = strurl;
		boolean iswap = ShopsService.wapIf();
		if (iswap)
			url = "http://" + Network.CMWAP_GATEWAY
					+ url.substring(url.indexOf("/", 8));
		HttpURLConnection photoConn = null;
		InputStream photoIs = null;
		FileOutputStream fileOS = null;
		byte[] b;
		int length;
		File kaikaiPath;
		File kaiCachePath;
		File kaiCachePath0;
		File cacheDir;
		File cacheFile = null;
		try {
			java.net.URL urlOb = new URL(url);

			// The WAP route also goes through the system default HTTP proxy.
			if (iswap) {
				String proxyHost = android.net.Proxy.getDefaultHost();
				int proxyPort = android.net.Proxy.getDefaultPort();
				java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
						new InetSocketAddress(proxyHost, proxyPort));
				photoConn = (HttpURLConnection) urlOb.openConnection(proxy);
			} else {
				photoConn = (HttpURLConnection) urlOb.openConnection();
			}
			photoConn.setDoInput(true);

			// The header carries the real host so the gateway can forward; URLs containing
			// img.example get a fixed host name, and the others take their own host.
			if (iswap) {
				if (strurl.indexOf("img.example") != -1)
					photoConn.addRequestProperty("X-Online-Host", "a.img.example:"
							+ Network.HOST_PORT);
				else {
					String ho = strurl.substring(strurl.indexOf("/") + 2);
					String hos = ho.substring(0, ho.indexOf("/"));
					photoConn
							.addRequestProperty("X-Online-Host", hos + ":" + Network.HOST_PORT);
				}
			}

			if (photoConn == null)
				return null;
			// The connection is made here; an IOException from it or from the read loop lands in
			// the catch below.
			photoIs = photoConn.getInputStream();
			if (photoIs == null)
				return null;

			// Encoding the whole URL makes a flat file name without slashes; readPicture must
			// encode the same way to find it.
			cacheName = URLEncoder.encode(cacheName, "UTF-8"); // 给文件名编码

			kaikaiPath = new File(Environment.getExternalStorageDirectory()
					+ "/bookstores");
			// Both branches end with bookstores/cache existing when mkdir succeeds. The check on
			// cacheDir below repeats that as a final guard.
			if (!kaikaiPath.exists()) {
				kaikaiPath.mkdir();
				kaiCachePath = new File(Environment.getExternalStorageDirectory()
						+ "/bookstores/cache/");
				{
					if (!kaiCachePath.exists()) {
						kaiCachePath.mkdir();
					}
				}
			} else {
				kaiCachePath0 = new File(Environment.getExternalStorageDirectory()
						+ "/bookstores/cache");
				if (!kaiCachePath0.exists()) {
					kaiCachePath0.mkdir();
				}
				kaiCachePath = new File(Environment.getExternalStorageDirectory()
						+ "/bookstores/cache/");
				if (!kaiCachePath.exists()) {
					kaiCachePath.mkdir();
				}
			}
			cacheDir = new File(Environment.getExternalStorageDirectory()
					+ "/bookstores/cache/");
			if (!cacheDir.exists()) {
				cacheDir.mkdir();
			}
			// The file name is the encoded URL plus "k", in the bookstores/cache directory.
			cacheFile = new File(Environment.getExternalStorageDirectory()
					+ "/bookstores/cache/" + cacheName + "k");
			// The response is streamed straight into the cache file in 1 KB chunks. A stream that
			// fails midway has its partial file deleted below.
			fileOS = new FileOutputStream(cacheFile);
			b = new byte[1024];
			while ((length = photoIs.read(b)) != -1) {
				fileOS.write(b, 0, length);
			}
			return cacheFile;
		} catch (FactoryConfigurationError e) {

		} catch (MalformedURLException e) {

		} catch (IOException e) {
			// Removes a partially written file so a later readPicture does not decode truncated
			// data.
			if (cacheFile != null)
				cacheFile.delete();
		} finally {
			// Runs before the return of cacheFile completes, so the output is closed before the
			// caller decodes it.
			try {
				if (fileOS != null)
					fileOS.close();
				if (photoIs != null)
					photoIs.close();
			} catch (IOException e) {
			}
			if (photoConn != null) {
				photoConn.disconnect();
			}
		}
		return null;
	}

	/**
	 * 从网络获得头像，如果获取失败则返回 null。
	 * 
	 * @param portraitUrl
	 *            头像路径：必须一个完整的有效的可以显示的。http:// 开头的，并且将要显示的目标空间的类型 type
	 * @return bitmap 头像
	 */
	protected Bitmap getPicture2(String portraitUrl, int type) {
		byte[] portraitByte = null;
		Bitmap portraitBitmap = null;
		Bitmap defalsePortrait = null;
		if (portraitUrl != null && portraitUrl.length() > 5
				&& portraitUrl.startsWith("http://")) {
			portraitByte = Network.getNetwork(this)
					.httpGetUrlAsByte(portraitUrl);
			// Null bytes mean the fetch failed; decodeByteArray returns null for data it cannot
			// decode.
			if (portraitByte != null) {
				try {
					portraitBitmap = BitmapFactory.decodeByteArray(portraitByte,
							0, portraitByte.length);
					if (portraitBitmap != null) {
						return portraitBitmap;
					}
				} catch (OutOfMemoryError e) {
					// Running out of memory while decoding yields null rather than throwing.
					return defalsePortrait;
				}
			}

		}
		if (type == PICTRUE_TYPE_ICON) {
		} else if (type == PICTRUE_TYPE_PLACE) {
		} else if (type == PICTRUE_TYPE_BADGE) {
		} else if (type == PICTRUE_TYPE_COUPON) {
		} else if (type == PICTRUE_TYPE_TIP) {
		} else if (type == PICTRUE_TYPE_TREASURE) {
		}
		// Null here means no bitmap could be fetched and decoded.
		return defalsePortrait;

	}

	/**
	 * 当数据地址存在时从SD卡缓存获取图片，不从网络获取数据
	 * 
	 * @param url
	 *            图片url ：http://开头的
	 * @return bitmap SD卡中的bitmap，如果无缓存则返回NULL
	 */

	private Bitmap readPicture(String url) {
		Bitmap bitmap = null;
		if (url != null && !"".equals(url)) {
			try {
				// Same key as readPicFromNetwork; the only checked exception here is the encoding
				// exception, which UTF-8 never raises.
				String key = URLEncoder.encode(url, "UTF-8");

				// decodeFile returns null when the cache file does not exist or is not an image,
				// which is how a cache miss shows up.
				bitmap = BitmapFactory.decodeFile(Environment
						.getExternalStorageDirectory()
						+ "/bookstores/cache/"
						+ key
						+ "k");

			} catch (IOException e) {

			} catch (OutOfMemoryError e) {
                bitmap=null;
			}
		}
		return bitmap;
	}

	/**
	 * 用于地点列表和留言列表的添加图片函数，只预缓存将要显示的item及其前后各三个item的头像和图片资源
	 * 
	 * @param Vector
	 *            <?> statusneedAdd 需要预缓存的项目 ，只能全是地点列表或者全是留言列表
	 * @param int first 将要显示的第一个item位置
	 * @param int count 将要显示的数目
	 * @param String from 来源
	 */
	@SuppressWarnings("unchecked")
	public void addPhoto(Vector<? extends StatusConcise> statusneedAdd,
			int first, int count, String from) {
		String imageUrl;
		StatusConcise statusConcise;
		UserConcise userConcise;
		// Window is [first-3, first+count+3) clamped to the list; e.g. first=10, count=5, size=16
		// gives indices 7 to 15.
		int begin = first - 3 >= 0 ? first - 3 : 0;
		int all = statusneedAdd.size();
		int end = first + count + 3;
		end = end <= all ? end : all;

		for (int i = begin; i < end; i++) {
			if (i < statusneedAdd.size()) {

				statusConcise = statusneedAdd.get(i);
				// Items without an id are skipped entirely.
				if (statusConcise.getId() == null)
					continue;
				userConcise = statusConcise.getUser_concise();

				// Only missing bitmaps are fetched, so repeat calls over the same window do not
				// reload; getUser_concise must be non-null here.
				if (userConcise.getProfile_image() == null) {
					imageUrl = userConcise.getProfile_image_url();
					if (imageUrl != null) {
						userConcise.setProfile_image(getPicture(imageUrl,
								PICTRUE_TYPE_ICON));
					}
				}
				// Network type 1 loads the full photo; any other type loads the thumbnail, and
				// each downloads on the calling thread.
				if (Network.nowNetworkType == 1) {

					if (statusConcise.getPhoto() == null) {
						imageUrl = statusConcise.getPhoto_origin_url();
						if (imageUrl != null) {
							statusConcise.setPhoto(getPicture(imageUrl,
									PICTRUE_TYPE_TIP));
						}

					}

				} else {
					if (statusConcise.getPhoto_thumb() == null) {
						imageUrl = statusConcise.getPhoto_thumb_url();
						if (imageUrl != null) {
							statusConcise.setPhoto_thumb(getPicture(imageUrl,
									PICTRUE_TYPE_ICON));
						}
					}

				}

			}
		}
	}

	@SuppressWarnings("unchecked")
	public void addPhotoPic(Vector<? extends ShopsPic> statusneedAdd,
			int first, int count) {
		String imageUrl;
		// Same window rule as addPhoto, but only the profile image of each ShopsPic is loaded.
		int begin = first - 3 >= 0 ? first - 3 : 0;
		int all = statusneedAdd.size();
		int end = first + count + 3;
		end = end <= all ? end : all;
		for (int i = begin; i < end; i++) {
			if (i < statusneedAdd.size()) {
				ShopsPic shop;
				shop = statusneedAdd.get(i);

				if (shop.getProfile_image() == null) {
					imageUrl = shop.getProfile_image_url();
					if (imageUrl != null) {
						shop.setProfile_image(getPicture(imageUrl,
								PICTRUE_TYPE_ICON));
					}
				}

			}
		}
	}

	/**
	 * 用于地点列表和留言列表的移除图片函数，只保留将要显示的item及其前后各三个item的头像和图片资源
	 * 
	 * @param Vector
	 *            <?> statusneedRemove 需要移除图片的项目 ，只能全是地点列表或者全是留言列表
	 * @param first
	 *            现在已经显示或者将要显示的item的第一个
	 * @param count
	 *            将要加载的数目
	 */
	@SuppressWarnings("unchecked")
	public void removePhoto(Vector<? extends StatusConcise> statusneedRemove,
			int first, int count) {
		StatusConcise statusConcise;
		UserConcise userConcise;
		int all = statusneedRemove.size();
		int removeup;
		int end;
		// Drops bitmaps outside the window addPhoto fills; e.g. first=10, count=5, size=30 clears
		// 0 to 6 and 18 to 29 and keeps 7 to 17.
		removeup = first - 3;
		end = first + count + 3;
		// With first of 3 or less nothing lies above the window, so that loop is skipped.
		if (removeup > 0) {
			for (int i = 0; i < removeup; i++) {
				if (i < statusneedRemove.size()) {

					statusConcise = statusneedRemove.get(i);
					if (statusConcise.getId() == null)
						continue;

					userConcise = statusConcise.getUser_concise();

					if (userConcise.getProfile_image() != null) {
						userConcise.setProfile_image(null);
					}
					// Which photo field is cleared follows the current network type, so a field
					// set under the other type stays until that type is current again.
					if (Network.nowNetworkType == 1) {

						if (statusConcise.getPhoto() != null) {
							statusConcise.setPhoto(null);
						}
					} else {
						if (statusConcise.getPhoto_thumb() != null) {
							statusConcise.setPhoto_thumb(null);
						}
					}

				}

			}
		}

		// Clears everything from end to the last index; nothing is cleared when the list ends
		// inside the window.
		if (all > end) {
			for (int i = end; i < all; i++) {
				if (i < statusneedRemove.size()) {
					statusConcise = statusneedRemove.get(i);
					if (statusConcise.getId() == null)
						continue;

					userConcise = statusConcise.getUser_concise();

					if (userConcise.getProfile_image() != null) {
						userConcise.setProfile_image(null);
					}
					if (Network.nowNetworkType == 1) {

						if (statusConcise.getPhoto() != null) {
							statusConcise.setPhoto(null);
						}
					} else {
						if (statusConcise.getPhoto_thumb() != null) {
							statusConcise.setPhoto_thumb(null);
						}
					}
				}

			}
		}

		return;

	}

	/**
	 * 移除显示范围之外的图片。
	 * 
	 * @param statusneedRemove
	 *            需要移除图片的项目
	 * @param first
	 *            现在已经显示或者将要显示的item的第一个
	 * @param count
	 *            将要加载的数目
	 */
	@SuppressWarnings("unchecked")
	public void removePhotoPic(Vector<? extends ShopsPic> statusneedRemove,
			int first, int count) {
		ShopsPic shop;
		int all = statusneedRemove.size();
		int removeup;
		int end;
		removeup = first - 3;
		end = first + count + 3;
		// Same bounds as removePhoto, applied to each ShopsPic profile image.
		if (removeup > 0) {
			for (int i = 0; i < removeup; i++) {
				if (i < statusneedRemove.size()) {

					shop = statusneedRemove.get(i);

					if (shop.getProfile_image() != null) {
						shop.setProfile_image(null);
					}

				}

			}
		}

		if (all > end) {
			for (int i = end; i < all; i++) {
				if (i < statusneedRemove.size()) {
					shop = statusneedRemove.get(i);

					if (shop.getProfile_image() != null) {
						shop.setProfile_image(null);
					}
				}

			}
		}

		return;

	}

	/**
	 * 将bitmap输出到buffer.jpg
	 */
	public boolean movePicToDisplay(Bitmap bitmap) {
		FileOutputStream fileOS = null;
		if (bitmap == null) {
			return false;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The bitmap is encoded as PNG at quality 100 in memory first, so a compression
			// failure leaves the buffer file unchanged.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			byte[] tempPic = out.toByteArray();
			File kaikaiPath = new File(Environment.getExternalStorageDirectory()
					+ "/bookstores");
			if (!kaikaiPath.exists()) {
				kaikaiPath.mkdir();
			}
			// Each call overwrites the single shared file bookstores/buffer.jpg.
			File bufferFile = new File(Environment.getExternalStorageDirectory()
					+ "/bookstores/buffer.jpg");
			fileOS = new FileOutputStream(bufferFile);
			fileOS.write(tempPic);
		} catch (IOException e) {
			return false;
		} finally {
			try {

				if (fileOS != null)
					fileOS.close();
			} catch (IOException e) {
			}

		}
		return true;
	}

	/**
	 * 将缓存中的picture地址复制到buffer.jpg
	 */
	public boolean movePicToDisplay2(String needUrl, String from) {
		FileOutputStream fileOS = null;
		BufferedInputStream in;
		ByteArrayOutputStream out;
		int size;
		byte[] temp;
		byte[] tempPic;
		String encodedKey;
		if (needUrl != null) {
			try {
				// Reads from a subdirectory named by from under cache, using the same encoded key
				// plus "k" as the downloaded cache files.
				encodedKey = URLEncoder.encode(needUrl, "UTF-8");
				in = new BufferedInputStream(new FileInputStream(
						Environment.getExternalStorageDirectory()
						+ "/bookstores/cache/" + from + "/"
						+ encodedKey + "k"));
				out = new ByteArrayOutputStream(1024);
				temp = new byte[1024];
				while ((size = in.read(temp)) != -1) {
					out.write(temp, 0, size);
				}
				in.close();
				// The whole file is held in memory before writing; running out of memory returns
				// false instead of throwing.
				tempPic = out.toByteArray();
				File kaikaiPath = new File(
						Environment.getExternalStorageDirectory() + "/bookstores");
				if (!kaikaiPath.exists()) {
					kaikaiPath.mkdir();
				}
				File bufferFile = new File(Environment.getExternalStorageDirectory()
						+ "/bookstores/buffer.jpg");
				// Overwrites the shared buffer.jpg that movePicToDisplay also writes, so the most
				// recent call of either method wins.
				fileOS = new FileOutputStream(bufferFile);
				fileOS.write(tempPic);
			} catch (IOException e) {
				return false;
			} catch (OutOfMemoryError e) {
				return false;
			} finally {
				try {
					if (fileOS != null)
						fileOS.close();

				} catch (IOException e) {
				}
			}
		} else {
			return false;
		}
		return true;
	}
}
