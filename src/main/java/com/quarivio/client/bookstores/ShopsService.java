/*
 * Runs in the background and tells the user when shops marked for reminders are within half a
 * kilometre. onCreate copies a bundled SQLite file into app storage when the saved version
 * differs, and loads the id, name and coordinates of each reminded shop into static parallel
 * Vectors. It then asks a remote LBS server for a position fix on a worker thread. After a fix
 * arrives, PPNSThread repeats a cycle about once a minute: checkNearShops measures each stored
 * shop against mylat/mylon with gps2m, and showNearShops posts a notice and opens DialogActivity
 * when the count of near shops changes. wapIf picks a direct or gateway route for each post on the
 * shared client df, and flag files on external storage hold the reminder switch and the database
 * version.
 */
package com.quarivio.client.bookstores;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Proxy;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.quarivio.client.lbs.android.LocationManagerProxy;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Most state is static, so the shop lists, the fix and the polling thread outlive one service
 * instance; onCreate rebuilds them and onDestroy stops the poll.
 */
public class ShopsService extends Service {

	/**
	 * Created on the main thread in onCreate, so messages sent from worker threads run their Toast
	 * there.
	 */
	private Handler handler;
	public static final String HOST_IP = "lbs.example";
	public static int HOST_PORT = 80;
	public static LocationListener locListener;
	private Timer locTimer;
	private StopLocTask locTask;
	private final double EARTH_RADIUS = 6378137.0;// meters
	/**
	 * lats, lons, ids and names are parallel: onCreate adds one entry to each per reminded row, so
	 * index i in each describes the same shop.
	 */
	public static Vector<Double> lats = new Vector<Double>();
	public static Vector<Double> lons = new Vector<Double>();
	public static Vector<String> ids = new Vector<String>();
	public static Vector<String> meters = new Vector<String>();
	/**
	 * Shop id to "1" when its reminder is on and "0" otherwise; onCreate does not clear it, so
	 * entries from an earlier service stay unless overwritten.
	 */
	static HashMap<String, String> reminds = new HashMap<String, String>();
	/**
	 * Ids the poll runs for; PPNSThread stops once it is empty. onCreate and hasMind point it at
	 * ids itself.
	 */
	static Vector<String> idreal = new Vector<String>();
	static Vector<String> names = new Vector<String>();
	/**
	 * The loop in PPNSThread runs only while this field still refers to it, so setting it to null
	 * or to a newer thread ends an older loop after its current cycle.
	 */
	static PPNSThread pollingThread;
	/**
	 * City from the last successful locate, or the default held in city when the reverse lookup
	 * gives nothing.
	 */
	static String locatedCity;
	static String city = "苏州";
	private LocationManager locationManager;
	/**
	 * Clock snapshot taken in onCreate and refreshed after each polling cycle.
	 */
	static int hour, minute, weekday;
	public static boolean toMap;
	/**
	 * wapIf overwrites this and the port with the system default proxy found on a non-WiFi
	 * connection; locate and getAddressbyGeoPoint then post to this host.
	 */
	public static String CMWAP_GATEWAY = "10.0.0.172";
	public static int CMWAP_GATEWAY_PORT = 8080;
	public static boolean is_ctwap = false;
	/**
	 * One HTTP client shared by both posts; wapIf adds or removes its default route proxy.
	 */
	public static DefaultHttpClient df = new DefaultHttpClient();
	public static int nowNetworkType = 0;
	/**
	 * Set false on an IOException in either post.
	 */
	static boolean hasnet = true;
	/**
	 * Count of near shops in the last notice shown; checkNearShops posts again only when a new
	 * count differs.
	 */
	int num = 0;
	/**
	 * Written by locate and by getAddressbyGeoPoint just before each post.
	 */
	String url;
	public static SQLiteDatabase db;
	private static ConnectivityManager conManager;
	private static HttpHost ctWAPProxy;
	/**
	 * Last fix from locate: null until the first success, and kept on later failures.
	 */
	static Double mylat;
	static Double mylon;
	public static LocationManagerProxy locationManagerProxy;
	/**
	 * Result of remind() in the latest onCreate.
	 */
	static boolean set;

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound: returning null refuses binding.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if(checkGoogleMap()){
			toMap=true;
		}else{
			toMap=false;
		}
		Calendar c = Calendar.getInstance();
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
		weekday = c.get(Calendar.DAY_OF_WEEK);
		conManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		// Must come before the query below; openDatabase also copies the bundled file on first run
		// or after a version change.
		db = this.openDatabase(this);
		// The lists are static and outlive the service: a service created again fills them anew.
		ids.clear();
		names.clear();
		lats.clear();
		lons.clear();

		// The LEFT JOIN keeps shops with no szshopremind row; their remind is NULL, and the CASE
		// turns it, like any value other than 1, into 0.
		String sql = " SELECT  a.id," + " a.name," + " CASE b.remind"
				+ " WHEN 1 THEN 1" + " ELSE 0 END AS remind"
				+ " FROM chinashop  a LEFT JOIN szshopremind b ON a.id=b.shopid ;";
		Cursor res = db.rawQuery(sql, null);
		res.moveToFirst();
		while (res.isAfterLast() == false) {

			int c3 = res.getColumnIndex("remind");
			String rem = res.getString(c3);
			int c4 = res.getColumnIndex("id");
			String remid = res.getString(c4);
			// A row with remind 1 re-reads its shop by id to get location, while the name comes
			// from the outer cursor, so names stays aligned with ids.
			if (!"0".equals(rem)) {
				reminds.put(remid, "1");
				String sql1 = "select * from chinashop where id=" + remid;
				Cursor res1 = db.rawQuery(sql1, null);
				res1.moveToFirst();
				while (res1.isAfterLast() == false) {
					int c1 = res1.getColumnIndex("id");
					String remid1 = res1.getString(c1);
					ids.add(remid1);
					int c2 = res1.getColumnIndex("location");
					String loc = res1.getString(c2);
					int c5 = res.getColumnIndex("name");
					String tname = res.getString(c5);
					names.add(tname);
					// location holds latitude and longitude split by an ASCII or a full-width
					// comma. Example: "31.3, 120.6" gives lat 31.3 and lon 120.6 after trim.
					if (loc.indexOf(",") != -1) {
						Double lat = Double.parseDouble(loc.substring(0,
								loc.indexOf(",")).trim());
						lats.add(lat);
						Double lon = Double.parseDouble(loc.substring(
								loc.indexOf(",") + 1, loc.length()).trim());
						lons.add(lon);
					} else {
						Double lat = Double.parseDouble(loc.substring(0,
								loc.indexOf("，")).trim());
						lats.add(lat);
						Double lon = Double.parseDouble(loc.substring(
								loc.indexOf("，") + 1, loc.length()).trim());
						lons.add(lon);
					}
					res1.moveToNext();
				}
				res1.close();
			} else {
				reminds.put(remid, "0");
			}
			res.moveToNext();
		}
		res.close();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case 0:
					Toast.makeText(ShopsService.this, getString(R.string.nonet),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
    	// The proxy is static, so LBS starts once per process rather than once per service
    	// creation.
    	if ( locationManagerProxy == null ){
    		locationManagerProxy = LocationManagerProxy.getInstance(getApplicationContext());
    		locationManagerProxy.startLbs();
    	}
		// If remind() is false, idreal keeps its previous value and the poll runs only if that
		// still holds ids.
		if (remind()) {
			set = true;
			idreal = ids;
		} else {
			set = false;
		}
		// Keeps the blocking posts of locate off the main thread; the first fix and the start of
		// polling both happen here.
		Thread th = new Thread() {
			@Override
			public void run() {
				locate();
				// A latitude of 0 counts as no fix; without one no polling starts and the
				// no-network Toast is shown.
				if (mylat != null && mylat != 0) {
					pollingThread = new PPNSThread();
					pollingThread.start();
				} else {
					sendMessage(0, null);
				}
			}
		};
		th.start();
	}

	@Override
	public void onDestroy() {
		// Polling ends after its current cycle, and a service created again opens its own database.
		pollingThread = null;
		db.close();
		super.onDestroy();
	}

	/**
	 * Starts the polling cycles on a thread of their own and returns. Afterwards idreal refers to
	 * the same Vector as ids, not a copy.
	 */
	public static void hasMind() {
		if (ids.size() > 0 && pollingThread != null) {
			new Thread(pollingThread).start();
			idreal = ids;
		}
	}

	/**
	 * Synchronized on the service, so runs from PPNSThread and from a thread started by hasMind do
	 * not interleave their use of the remind lists and num.
	 */
	public synchronized void checkNearShops() {
		if (lats.size() > 0) {
			int j = 0;
			// Fresh lists each run, so showNearShops sees only this run's matches, in the order of
			// lats.
			remindnames = new Vector<String>();
			remindids = new Vector<String>();
			remindmeters = new Vector<String>();
			for (int i = 0; i < lats.size(); i++) {
				Double lat = lats.get(i);
				Double lon = lons.get(i);
				// Without a fix, one no-network message is sent for each stored shop.
				if (mylat != null) {
					Double dis = gps2m(mylat, mylon, lat, lon);
					// gps2m returns kilometres, so this keeps shops within 500 m. Example: a shop
					// 1.23 km away is skipped, one 0.48 km away is counted.
					if (dis <= 0.5) {
						j = j + 1;
						if (names.size() > i) {
							remindnames.add(names.get(i));
							remindids.add(ids.get(i));
							remindmeters.add(dis + "");
						}
					}
				} else {
					sendMessage(0, null);
				}
			}
			if (j > 0) {
				// With j above zero this reduces to num != j: the same count as the last notice
				// shows nothing new, even if the shops differ.
				if (num == 0 || num != j) {
					showNearShops(j);
				}
			}
		}
	}

	Vector<String> remindnames;
	Vector<String> remindids;
	Vector<String> remindmeters;

	public void showNearShops(int j) {
		// While LogoActivity.isShow is true, it waits five seconds and tries again on the same
		// thread; when called from checkNearShops, that lock is held throughout.
		if (!LogoActivity.isShow) {
			// Recorded before the notice, so the next checkNearShops compares its count against
			// this one.
			num = j;
			NotificationManager notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Notification nf = new Notification(R.drawable.logo,
					getString(R.string.newmessage), System.currentTimeMillis());
			nf.flags = Notification.FLAG_AUTO_CANCEL;

			Intent intent2 = new Intent(this, DialogActivity.class);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.putExtra("num", j);
			// Extras are indexed 0 to j-1 per kind (name, id, meter) and read by index, so j must
			// not exceed the size of the remind lists.
			for (int k = 0; k < j; k++) {
				intent2.putExtra("name" + k, remindnames.get(k));
			}
			for (int k = 0; k < j; k++) {
				intent2.putExtra("id" + k, remindids.get(k));
			}
			for (int k = 0; k < j; k++) {
				intent2.putExtra("meter" + k, remindmeters.get(k));
			}
			// Tapping the notice opens the same list; FLAG_UPDATE_CURRENT gives the new extras to
			// the intent an earlier notice left.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					intent2, PendingIntent.FLAG_UPDATE_CURRENT);
			nf.setLatestEventInfo(
					this,
					getString(R.string.nearshops),
					getString(R.string.nearshop1) + j
							+ getString(R.string.nearshop2), contentIntent);
			nf.defaults = Notification.DEFAULT_SOUND;
			// A fixed notification id, so each new notice replaces the previous one.
			notiManager.notify(R.layout.choosecity, nf);

			// Opens the dialog at once as well as posting the notice; FLAG_ACTIVITY_NEW_TASK is
			// needed because a Service has no activity task.
			startActivity(intent2);
		} else {
			try {
				Thread.sleep(5000);
				showNearShops(j);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Great-circle (haversine) distance on a sphere of EARTH_RADIUS metres, returned in kilometres
	 * cut to two decimals. The result feeds checkNearShops, whose 0.5 threshold therefore means half a
	 * kilometre.
	 */
	private double gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {
		double radLat1 = (lat_a * Math.PI / 180.0);
		double radLat2 = (lat_b * Math.PI / 180.0);
		double a = radLat1 - radLat2;
		double b = (lng_a - lng_b) * Math.PI / 180.0;
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		// Example: s = 1234.567 m rounds s*100 to 123457; integer division by 1000 gives 123, and
		// dividing by 100.0 gives 1.23 km.
		s = Math.round(s * 100) / 1000 / 100.0;
		return s;
	}

	/**
	 * Polling cycles: check nearness, wait a minute, refresh the fix and clock fields, then again,
	 * while idreal holds at least one id and this is still the service's pollingThread.
	 */
	class PPNSThread extends Thread {
		public PPNSThread() {
		}

		public void run() {
			try {
				// Checks first, then sleeps a minute, then refreshes the fix; a failed locate
				// leaves the old fix for the next check.
				while (pollingThread == this && idreal != null && idreal.size() > 0) {
					checkNearShops();
					Thread.sleep(1000 * 60);
					locate();
					Calendar c = Calendar.getInstance();
					hour = c.get(Calendar.HOUR_OF_DAY);
					minute = c.get(Calendar.MINUTE);
					weekday = c.get(Calendar.DAY_OF_WEEK);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	protected void sendMessage(final int what, final String data) {
		int tmpWhat = 0;
		// Negative codes collapse to -1, and the handler acts only on 0, so any other code is
		// dropped.
		if (what < 0) {
			tmpWhat = -1;
		} else {
			tmpWhat = what;
		}
		// Targeting the main-thread handler moves the Toast off the calling worker thread.
		final Message msg = Message.obtain(handler, tmpWhat, data);
		msg.sendToTarget();
	}

	/**
	 * Posts the LBS cipher ticket and, on success, stores the fix in mylat/mylon and a city name
	 * in locatedCity. On any failure, mylat/mylon keep their previous values (null before the first
	 * success).
	 */
	private void locate() {
		if (locationManagerProxy != null) {
			String ticket = locationManagerProxy.requestLbsCipherTicket();
			if (ticket != null) {
				// The cipher ticket from the LBS proxy goes into the hex attribute of the locate
				// element.
				String postdata = "<location ver='3' key='"
						+ "YOUR_LBS_KEY" + "' os='android' id='"
						+ "user@mail.example" + "' geo='false'>" + "<locate hex='"
						+ ticket + "'/>" + "</location>";
				// When wapIf finds a gateway, the post goes to it and X-Online-Host names the real
				// server; otherwise it goes straight to HOST_IP.
				if (wapIf()) {
					url = "http://" + CMWAP_GATEWAY + "/api/lbs/loc.php";
				} else {
					url = "http://" + HOST_IP + "/api/lbs/loc.php";
				}
				HttpPost httpPost = new HttpPost(url);
				if (wapIf()) {
					httpPost.setHeader("X-Online-Host", HOST_IP + ":"
							+ HOST_PORT);
				}
				InputStream is = null;
				String result = null;
				httpPost.setEntity(new ByteArrayEntity(postdata.getBytes()));
				try {
					HttpResponse response = df.execute(httpPost);
					int httpCode = response.getStatusLine().getStatusCode();
					if (httpCode == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						if (response.getEntity() != null) {
							is = new ByteArrayInputStream(EntityUtils
									.toByteArray(response.getEntity()));
							// Copies exactly getContentLength bytes; an entity whose length is
							// zero or unknown (-1) leaves result null.
							if (is != null && entity.getContentLength() > 0) {
								ByteArrayOutputStream tmpReadStrm = new ByteArrayOutputStream();
								for (int i = 0; i < entity.getContentLength(); i++) {
									tmpReadStrm.write(is.read());
								}
								result = tmpReadStrm
										.toString();
								result = new String(result.getBytes(), "UTF-8");
							}
						}
						if (result != null) {
							// Any reply containing err counts as failure and leaves the fix
							// unchanged.
							if (result.indexOf("err") < 0) {
								// Expects lon='X' lat='Y'><. Example: lon='120.6' lat='31.3'><
								// gives lon 120.6, since -2 drops the closing quote and space
								// before lat=. It gives lat 31.3, ending at '><.
								String lon = result.substring(
										result.indexOf("lon='") + 5,
										result.indexOf("lat='") - 2);
								String lat = result.substring(
										result.indexOf("lat='") + 5,
										result.indexOf("'><"));
								// A second blocking post; an empty result falls back to the city
								// default.
								String add = getAddressbyGeoPoint(
										Double.parseDouble(lat),
										Double.parseDouble(lon));
								if (add != null && !"".equals(add)) {
									locatedCity = add;
								} else {
									locatedCity = city;
								}
								// Set only after the whole reply parsed and the city was resolved.
								mylat = Double.parseDouble(lat);
								mylon = Double.parseDouble(lon);
							} else {
								System.out.println("result" + result);
							}
						} else {
							System.out.println("kong2");
						}
					} else {
						System.out.println("kong1");
						System.out.println(httpCode);
					}
				} catch (IOException e) {
					// Network failures only mark hasnet and print, so the caller keeps the old
					// fix.
					hasnet = false;
					System.out.println("kong4");
					System.out
							.println(e.getMessage());
				} finally {
					try {
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {

					}
				}
			} else {
				System.out.println("kong3");
			}
		} else {
			System.out.println("locationManagerProxy0");
		}
	}

	/**
	 * Clears the listener after removing it, so a second call does nothing.
	 */
	private void removeRegisterLocation() {
		if (locListener != null) {
			locationManager.removeUpdates(locListener);
			locListener = null;
		}
	}

	/**
	 * Runs removeRegisterLocation on the Timer's own thread.
	 */
	private class StopLocTask extends TimerTask {
		@Override
		public void run() {
			removeRegisterLocation();
		}
	}

	/**
	 * Cancels and clears both task and timer; either may already be null.
	 */
	public void stopLocTask() {
		if (locTask != null) {
			locTask.cancel();
		}
		locTask = null;
		if (locTimer != null) {
			locTimer.cancel();
		}
		locTimer = null;
	}

	public SQLiteDatabase openDatabase(Context context) {

		String DATABASE_PATH = context.getApplicationInfo().dataDir + "/database";
		String DATABASE_FILENAME = DATABASE_PATH + "/chinashop.db";
		// A version file that is missing or differs from LogoActivity.VERSION deletes the old
		// copy, forcing a fresh copy below.
		if (!readVersion()) {
			if (new File(DATABASE_FILENAME).exists()) {
				new File(DATABASE_FILENAME).delete();
			}
		}
		File f = new File(DATABASE_PATH);
		// mkdir creates only this last folder; its parent is the app data directory.
		if (!f.exists()) {
			f.mkdir();
		}
		if (!new File(DATABASE_FILENAME).exists()) {
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				is = this.getAssets().open("xd.png");
				fos = new FileOutputStream(DATABASE_FILENAME);
				int BUFFER_SIZE = 8192;
				byte[] buffer = new byte[BUFFER_SIZE];
				int count = 0;
				if (is != null && fos != null) {
					while ((count = is.read(buffer)) > 0) {
						fos.write(buffer, 0, count);
					}
				}
				fos.close();
				is.close();
				// Written only after both streams close without an exception. A copy that fails
				// midway is removed and fails the start, so the next start copies again.
				saveVersion(LogoActivity.VERSION);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				new File(DATABASE_FILENAME).delete();
				throw new RuntimeException(e);
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {

				}
			}
		}
		// Opens the copied file, or creates an empty one if nothing was copied.
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(
				DATABASE_FILENAME, null);
		return database;

	}

	/**
	 * Lines are joined without separators and only exactly "1" is true, so a missing or unreadable
	 * file means reminders are off.
	 */
	public boolean remind() {
		BufferedReader br = null;
		String tmp = "";
		StringBuffer mindStr = new StringBuffer();
		try {
			File f;
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			// The name depends on whether storage is mounted (hasMind0.txt then, hasMind.txt
			// otherwise); saveRemind picks by the same test, so a value is read back only under
			// the same state.
			if (sdCardExist) {
				f = new File("/sdcard/bookstores/cache/hasMind0.txt");
			} else {
				f = new File(android.os.Environment
						.getExternalStorageDirectory()
						+ "/bookstores/cache/hasMind.txt");
			}
			InputStream in = new BufferedInputStream(new FileInputStream(f));
			br = new BufferedReader(new InputStreamReader(in, "gb2312"));
			while ((tmp = br.readLine()) != null) {
				mindStr.append(tmp);
			}
			br.close();
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mindStr.toString().equals("1");
	}

	/**
	 * True only when Version.txt exists and its text equals LogoActivity.VERSION; any read failure
	 * gives false, which makes openDatabase copy again.
	 */
	public static boolean readVersion() {
		BufferedReader br = null;
		String tmp = "";
		StringBuffer mindStr = new StringBuffer();
		try {
			File f;
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			// 检测SD是否可写
			if (sdCardExist) {
				f = new File("/sdcard/bookstores/cache/Version.txt");
			} else {
				f = new File(android.os.Environment
						.getExternalStorageDirectory()
						+ "/bookstores/cache/Version.txt");
			}
			if (f.exists()) {
				InputStream in = new BufferedInputStream(
						new FileInputStream(f));
				br = new BufferedReader(new InputStreamReader(in, "gb2312"));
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
		}
		return mindStr.toString().equals(LogoActivity.VERSION);
	}

	/**
	 * Overwrites Version.txt; the cache folder must already exist, or the FileNotFoundException is
	 * only printed and readVersion keeps returning false.
	 */
	public static void saveVersion(String version) {
		FileOutputStream outStream;
		try {
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			// 检测SD是否可写
			if (sdCardExist) {

				outStream = new FileOutputStream(
						"/sdcard/bookstores/cache/Version.txt");
			} else {
				outStream = new FileOutputStream(android.os.Environment
						.getExternalStorageDirectory()
						+ "/bookstores/cache/Version.txt");
			}
			outStream.write(version.getBytes());
			outStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 保存提醒开关（"1"或"0"），写到remind()读取的文件
	public static void saveRemind(String s) {
		FileOutputStream outStream;
		try {
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if (sdCardExist) {
				outStream = new FileOutputStream(
						"/sdcard/bookstores/cache/hasMind0.txt");
			} else {
				outStream = new FileOutputStream(android.os.Environment
						.getExternalStorageDirectory()
						+ "/bookstores/cache/hasMind.txt");
			}
			outStream.write(s.getBytes());
			outStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean wapIf() {
		boolean flag = false;
		if (df != null && conManager != null) {
			is_ctwap = false;
			String proxyHost = Proxy.getDefaultHost();
			int proxyPort = Proxy.getDefaultPort();
			// No active network is handled like a mobile one: the proxy setting decides.
			if (null != conManager.getActiveNetworkInfo()) {
				conManager.getActiveNetworkInfo().getExtraInfo();
				if (!"WIFI".equalsIgnoreCase(conManager.getActiveNetworkInfo()
						.getTypeName())) {
					if (proxyHost == null) {
						ctWAPProxy = null;
					} else {
						CMWAP_GATEWAY = proxyHost;
						CMWAP_GATEWAY_PORT = proxyPort;
						flag = true;
						// For this address the proxy goes onto df instead, is_ctwap becomes true
						// and false is returned, so callers post to HOST_IP through the client's
						// proxy.
						if ("10.0.0.200".equals(CMWAP_GATEWAY)) {
							// Applied to df only when no proxy host is cached; the other branches
							// clear the cache, so a later call applies it again.
							if (ctWAPProxy == null) {
								ctWAPProxy = new HttpHost(CMWAP_GATEWAY,
										CMWAP_GATEWAY_PORT);
								if (df.getParams() != null
										&& ConnRoutePNames.DEFAULT_PROXY != null) {
									df.getParams().setParameter(
											ConnRoutePNames.DEFAULT_PROXY,
											ctWAPProxy);
								}
							}
							is_ctwap = true;
							flag = false;
						} else {
							ctWAPProxy = null;
						}
					}
				} else {
					// On WiFi any proxy on df is removed and nowNetworkType becomes 1.
					if (df.getParams() != null
							&& ConnRoutePNames.DEFAULT_PROXY != null) {
						df.getParams().removeParameter(
								ConnRoutePNames.DEFAULT_PROXY);
					}
					nowNetworkType = 1;
					ctWAPProxy = null;
				}
			} else {
				if (proxyHost == null) {
					ctWAPProxy = null;
				} else {
					CMWAP_GATEWAY = proxyHost;
					CMWAP_GATEWAY_PORT = proxyPort;
					flag = true;
					if ("10.0.0.200".equals(CMWAP_GATEWAY)) {
						if (ctWAPProxy == null) {
							ctWAPProxy = new HttpHost(CMWAP_GATEWAY,
									CMWAP_GATEWAY_PORT);
							if (df.getParams() != null
									&& ConnRoutePNames.DEFAULT_PROXY != null) {
								df.getParams().setParameter(
										ConnRoutePNames.DEFAULT_PROXY,
										ctWAPProxy);
							}
						}
						is_ctwap = true;
						flag = false;
					} else {
						ctWAPProxy = null;
					}
				}
			}
		}
		return flag;
	}

	/**
	 * Returns the text between "<city>" and the first "市" in the reply. It returns "" on an error
	 * reply, an empty entity, a non-200 status or an IOException. The caller treats only null or
	 * "" as failure.
	 */
	private String getAddressbyGeoPoint(double lat, double lng) {
		String postdata = "<locationinfo ver='3' key='"
				+ "YOUR_LBS_KEY" + "'><location lat='" + lat
				+ "' lon='" + lng + "' /></locationinfo>";
		if (wapIf()) {
			url = "http://" + CMWAP_GATEWAY + "/api/lbs/geo.php";
		} else {
			url = "http://" + HOST_IP + "/api/lbs/geo.php";
		}
		HttpPost httpPost = new HttpPost(url);
		if (wapIf()) {
			httpPost.setHeader("X-Online-Host", HOST_IP + ":"
					+ HOST_PORT);
		}
		String result = null;
		InputStream is = null;
		String address = "";
		httpPost.setEntity(new ByteArrayEntity(postdata.getBytes()));
		try {
			HttpResponse response = df.execute(httpPost);
			int httpCode = response.getStatusLine().getStatusCode();
			if (httpCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (response.getEntity() != null) {
					is = new ByteArrayInputStream(EntityUtils
							.toByteArray(response.getEntity()));
					if (is != null && entity.getContentLength() > 0) {
						ByteArrayOutputStream tmpReadStrm = new ByteArrayOutputStream();
						for (int i = 0; i < entity.getContentLength(); i++) {
							tmpReadStrm.write(is.read());
						}
						result = tmpReadStrm
								.toString();
						result = new String(result.getBytes(), "UTF-8");
					}
					if (result != null
							&& result.indexOf("locationinfo err") < 0) {
						// Example: a reply containing <city>Foo市 gives Foo; the +6 skips the six
						// characters of <city>.
						address = result.substring(
								result.indexOf("<city>") + 6,
								result.indexOf("市"));
					} else {
						return "";
					}
				} else {
					return "";
				}
			} else {
				System.out.println("kong1");
				System.out.println(httpCode);
				return "";
			}
		} catch (IOException e) {
			hasnet = false;
			System.out.println("kong4");
			System.out.println(e.getMessage());
			return "";
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {

			}
		}
		return address;
	}

	/**
	 * True when the system lists the com.google.android.maps shared library, compared without
	 * case; a null list gives false.
	 */
	protected boolean checkGoogleMap() {
		boolean isInstallGMap = false;
		String[] sharedLibrary = getPackageManager()
				.getSystemSharedLibraryNames();
		if (sharedLibrary != null) {
			for (int i = 0; i < sharedLibrary.length; i++) {
				String googleStr = sharedLibrary[i];
				if ("com.google.android.maps".equalsIgnoreCase(googleStr)) {
					isInstallGMap = true;
					break;
				}
			}
		}
		return isInstallGMap;
	}

}
