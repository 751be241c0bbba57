/*
 * Shows the bookstore list for one city and keeps it current. setList(String) queries the shop
 * table for that city into maps keyed by credit and sorts the keys. setList() then turns them into
 * the parallel row vectors and the ShopsPic rows the adapter draws, and the handler's refresh
 * message redraws the list. The position comes from ShopsService: onCreate uses it at once when
 * present, otherwise waitForPosition() polls on a worker thread and then calls fillDistances() and
 * offerLocatedCity(). DisThread recomputes distances each minute between onStart and onStop, and
 * the chosen city is saved as an index into cities on exit and read back at startup.
 */
package com.quarivio.client.bookstores;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.quarivio.client.bookstores.bean.ShopsPic;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

public class MainActivity extends BasePicActivity {
	/**
	 * Handler code that makes the adapter redraw; code 0 instead clears the cache.
	 */
	public static final int MESSAGE_FRESH = 1;
	private View tomapview;
	private View setview;
	private View setcity;
	/**
	 * Static, so these four row vectors are shared by every instance and outlive the activity;
	 * each index is one list row in display order, and meters stays empty until a position is
	 * known.
	 */
	public static Vector<String> ids = new Vector<String>();
	public static Vector<Double> lats = new Vector<Double>();
	public static Vector<Double> lons = new Vector<Double>();
	public static Vector<Double> meters = new Vector<Double>();
	private SQLiteDatabase db;
	private ListView shops;
	private DisThread distanceThread;
	private Double mylat;
	private Double mylon;
	private MainListAdapter adapter;
	/**
	 * Staging maps keyed by the credit value as a string; setList(String) fills them for one city
	 * and setList() reads them back in credit order through the credit vector.
	 */
	private HashMap<String, String> ids0 = new HashMap<String, String>();
	private HashMap<String, Double> lats0 = new HashMap<String, Double>();
	private HashMap<String, Double> lons0 = new HashMap<String, Double>();
	private HashMap<String, String> names0 = new HashMap<String, String>();
	private HashMap<String, String> likeall0 = new HashMap<String, String>();
	private HashMap<String, String> address0 = new HashMap<String, String>();
	private HashMap<String, String> class0 = new HashMap<String, String>();
	private Vector<String> names = new Vector<String>();
	private Vector<String> likeall = new Vector<String>();
	private Vector<String> addresses = new Vector<String>();
	private Vector<String> classes = new Vector<String>();
	/**
	 * Sort keys, one per shop, made unique by the tie-break in setList(String) so that the count
	 * matches the maps.
	 */
	private Vector<Double> credit = new Vector<Double>();
	/**
	 * onRestart() rebuilds the list only when this holds "place", then resets it to empty.
	 */
	public static String from = "";
	private String readCityName;
	/**
	 * Row models for the adapter; after setList() it holds one more element than ids, a blank
	 * trailing row.
	 */
	private Vector<ShopsPic> shopspics = new Vector<ShopsPic>();
	public static boolean isShow = false;
	public Handler handler;
	/**
	 * Shared by the nested calls of waitForPosition() and never reset, so the retry budget is
	 * spent once per activity instance.
	 */
	private int gpsRetries = 0;
	private int netRetries = 0;
	/**
	 * Built on first need and shown again on later prompts, from onCreate or offerLocatedCity().
	 */
	private AlertDialog switchCityDialog;
	private LinearLayout layout;
	// 广告条
	private AdView adView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		isShow = true;
		// Database handle taken from ShopsService; setList(String) skips the query when it is
		// null, which leaves an empty list.
		db = ShopsService.db;
		shops = (ListView) findViewById(R.id.shoplist);
		
		adapter = new MainListAdapter(this);
		shops.setDividerHeight(0);
		shops.setAdapter(adapter);

		shops.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {

				// Guards the blank trailing row, whose position equals ids.size().
				if(position < ids.size()){
					Intent intentToDetail = new Intent(MainActivity.this,
							ShopDetilActivity.class);
					intentToDetail.putExtra("id", ids.get(position));
					intentToDetail.putExtra("ring",
							ShopsService.reminds.get(ids.get(position)));
					intentToDetail.putExtra("from", "ShopDetil");
					// Position is zero-based, so the first row is sent as "1" out of allnum.
					intentToDetail.putExtra("thisnum", ""
							+ String.valueOf(1 + position));
					intentToDetail.putExtra("allnum", ""
							+ String.valueOf(ids.size()));
					// meters is empty until a position has been seen, so an empty distance is sent
					// in that case.
					if (meters.size() != 0) {
						intentToDetail.putExtra("meter",
								"" + meters.get(position) + "km");
					} else {
						intentToDetail.putExtra("meter", "");
					}
					startActivity(intentToDetail);
				}
			}
		});

		shops.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Last values reported by onScroll, read by the threads started when scrolling stops.
			int firstItem = 0;
			int visbleCount = 0;

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Picture work runs only once the list settles, not on every scroll frame; the two
				// threads run independently and only the first one sends a refresh.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					new Thread() {
						public void run() {
							addPhotoPic(shopspics, firstItem, visbleCount);
							sendMessage(MESSAGE_FRESH, null);
						};
					}.start();
					new Thread() {
						public void run() {
							removePhotoPic(shopspics, firstItem, visbleCount);
						};
					}.start();
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				firstItem = firstVisibleItem;
				visbleCount = visibleItemCount;
			}
		});

		findViewById(R.id.tomorecities).setVisibility(View.VISIBLE);
		tomapview = findViewById(R.id.logobarleftview);
		tomapview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the map view and the web view need a chosen city; without one the user is
				// asked to choose.
				if (ShopsService.city != null && !"".equals(ShopsService.city)) {
					if (ShopsService.toMap) {
						Intent intentToDetail = new Intent(MainActivity.this,
								MapViewActivity.class);
						startActivity(intentToDetail);
					} else {
						Intent intentToDetail = new Intent(MainActivity.this,
								WebViewActivity.class);
						startActivity(intentToDetail);
					}

				} else {
					Toast.makeText(MainActivity.this,
							getString(R.string.choosecity), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		setview = findViewById(R.id.logobarrightview);
		setview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentToDetail = new Intent(MainActivity.this,
						SetActivity.class);
				startActivity(intentToDetail);
			}
		});
		setcity = findViewById(R.id.logobarmiddleview);
		setcity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentToDetail = new Intent(MainActivity.this,
						ShopsPlaceActivity.class);
				startActivity(intentToDetail);
			}
		});

		Toast.makeText(MainActivity.this, getString(R.string.waitmainpics),
				Toast.LENGTH_SHORT).show();

		// Created on the UI thread, so messages that worker threads send through sendMessage() are
		// handled there.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_FRESH:
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					break;
				// Code 0 is not sent anywhere in this class; it clears the cache and requests
				// garbage collection.
				case 0:
					Toast.makeText(MainActivity.this,
							getString(R.string.profileactivity_clearCon),
							Toast.LENGTH_SHORT).show();
					clearCache();
					System.gc();
					break;

				default:
					break;
				}
			}
		};

		// Startup branches on whether the service already has a position. With one, distances are
		// shown at once and the user may be offered the detected city. Without one, the last saved
		// city is shown and waitForPosition() polls on a worker thread.
		readCityName = readCity();
		if (ShopsService.mylat != null) {
			mylat = ShopsService.mylat;
			mylon = ShopsService.mylon;
			findViewById(R.id.shoplistpro).setVisibility(View.GONE);

			// A detected city exists: the saved city is preferred for display and the prompt
			// appears only when the two differ; with no saved city the detected one is used
			// directly.
			if (ShopsService.locatedCity != null && !"".equals(ShopsService.locatedCity)) {
				// 读取到之前保存的城市数据
				if (readCityName != null && !"".equals(readCityName)) {
					// 显示之前的城市数据
					ShopsService.city = readCityName;
					setList(readCityName);
					// The stored city differs from the detected one, so the user is asked whether
					// to switch. The dialog is built once and reused through switchCityDialog.
					if (!ShopsService.locatedCity.equals(readCityName)) {
						if (switchCityDialog != null) {
							switchCityDialog.show();
						} else {
							switchCityDialog = new AlertDialog.Builder(this)
									.setMessage(
											"您当前的位置在" + ShopsService.locatedCity
													+ "，是否切换城市？")
									.setPositiveButton(
											getString(R.string.confirm),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													// Confirming makes the detected city current and
													// rebuilds the list; cancelling leaves the saved
													// city shown.
													ShopsService.city = ShopsService.locatedCity;
													setList(ShopsService.city);
													switchCityDialog.dismiss();

												}
											})
									.setNegativeButton(
											getString(R.string.cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													switchCityDialog.dismiss();

												}
											}).show();
						}
					}
				} else {
					ShopsService.city = ShopsService.locatedCity;
					setList(ShopsService.locatedCity);
				}
			} else {
				// No detected city yet: the saved city or the service's current city is shown,
				// then a worker thread waits for a detection it can offer.
				if (readCityName != null && !"".equals(readCityName)) {
					ShopsService.city = readCityName;
					setList(readCityName);

				} else {
					setList(ShopsService.city);
				}
				new Thread() {
					public void run() {
						offerLocatedCity();
					};
				}.start();
			}
		} else {
			// 显示之前的城市数据
			if (readCityName != null && !"".equals(readCityName)) {
				ShopsService.city = readCityName;
			}
			// ShopsService.city is passed even when no saved city was read.
			setList(ShopsService.city);

			// The progress indicator stays up until fillDistances() or a failure branch of
			// waitForPosition() hides it.
			findViewById(R.id.shoplistpro).setVisibility(View.VISIBLE);
			Toast.makeText(MainActivity.this, getString(R.string.waitnet),
					Toast.LENGTH_LONG).show();
			new Thread() {
				public void run() {
					waitForPosition();

				};
			}.start();
		}

		// 加载admob广告
		 layout = (LinearLayout) findViewById(R.id.mainLayout);
		 // 创建adView
		 adView = new AdView(this, AdSize.SMART_BANNER,
		 "YOUR_ADMOB_PUBLISHER_ID");
		 // 将adView添加到ID为mainLayout的LinearLayout中
		 layout.addView(adView);
		 // 发起一般性请求，加载广告
		 adView.loadAd(new AdRequest());
	}   
	   
	/**
	 * Blocks the calling thread for 40 seconds, so it must run off the UI thread; only the hiding
	 * step is posted to the UI thread. Each setList(String) call starts one such thread.
	 */
	public void hideAdmob(){
		try {
			Thread.sleep(40000);
			runOnUiThread(new Runnable() {
				public void run() {
					layout.setVisibility(View.INVISIBLE);
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void setList(String cityname) {
		// Resets the scroll position to the top before the rows change.
		shops.setSelection(0);
		((TextView) findViewById(R.id.logobarmiddleviewtext))
				.setText(cityname);
		// Empties the staging maps and sort keys so that only the new city's shops remain.
		if (credit != null) {
			credit.removeAllElements();
			ids0.clear();
			lats0.clear();
			lons0.clear();
			names0.clear();
			address0.clear();
			likeall0.clear();
			class0.clear();
		}
		// Row counter starting at 1; it scales the tie-break offset below.
		int i = 1;
		if (db != null) {
			Cursor cursor = db.rawQuery(
					"select * from chinashop where city=?",
					new String[] { cityname.trim() });
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int index = cursor.getColumnIndex("id");
				String valueId = cursor.getString(index);
				index = cursor.getColumnIndex("location");
				String valueLocation = cursor.getString(index);
				Double valuelat = null;
				Double valuelon = null;
				// Location is "lat,lon" with either an ASCII comma or a full-width comma; for
				// example "31.2, 121.5" gives lat 31.2 and lon 121.5 after trimming.
				if (valueLocation.indexOf(",") >= 0) {
					valuelat = Double.parseDouble(valueLocation.substring(0,
							valueLocation.indexOf(",")).trim());
					valuelon = Double
							.parseDouble(valueLocation.substring(valueLocation
									.indexOf(",") + 1, valueLocation.length())
									.trim());
				} else {
					valuelat = Double.parseDouble(valueLocation.substring(0,
							valueLocation.indexOf("，")).trim());
					valuelon = Double.parseDouble(valueLocation.substring(valueLocation
							.indexOf("，") + 1, valueLocation.length()).trim());
				}

				index = cursor.getColumnIndex("name");
				String valueName = cursor.getString(index).trim();

				index = cursor.getColumnIndex("recommendlevel");
				String likeall = cursor.getString(index);
				// The rating is cut to three characters or padded: "4.56" becomes "4.5", "4"
				// becomes "4.0", and an empty value becomes "0.0".
				if (likeall.length() > 0) {
					if (likeall.length() >= 3) {
						likeall = cursor.getString(index).substring(0, 3);
					} else {
						likeall = cursor.getString(index).substring(0, 1)
								+ ".0";
					}
				} else {
					likeall = "0.0";
				}

				index = cursor.getColumnIndex("category");
				String detilclass = cursor.getString(index).trim();

				index = cursor.getColumnIndex("address");
				String content = cursor.getString(index).trim();

				index = cursor.getColumnIndex("credit");
				String shopCredit = cursor.getString(index);
				Double valueCredit = Double.parseDouble(shopCredit);

				// Tie-break for equal credits: a later shop whose credit is already a key is
				// stored just below it, offset by i times 1e-7. For example, credit 4.5 in rows 1
				// and 2 gives keys "4.5" and about 4.4999998, so both shops survive and the first
				// one sorts higher. All seven maps use the same key choice, so one key finds every
				// field of a shop.
				Double d = i * 0.0000001;
				if (ids0.containsKey("" + valueCredit)) {
					ids0.put("" + (valueCredit - d), valueId);
					credit.add(valueCredit - d);
				} else {
					ids0.put("" + valueCredit, valueId);
					credit.add(valueCredit);
				}

				if (lats0.containsKey("" + valueCredit)) {
					lats0.put("" + (valueCredit - d), valuelat);
				} else {
					lats0.put("" + valueCredit, valuelat);
				}

				if (lons0.containsKey("" + valueCredit)) {
					lons0.put("" + (valueCredit - d), valuelon);
				} else {
					lons0.put("" + valueCredit, valuelon);
				}

				if (names0.containsKey("" + valueCredit)) {
					names0.put("" + (valueCredit - d), valueName);
				} else {
					names0.put("" + valueCredit, valueName);
				}

				if (likeall0.containsKey("" + valueCredit)) {
					likeall0.put("" + (valueCredit - d), likeall);
				} else {
					likeall0.put("" + valueCredit, likeall);
				}

				if (address0.containsKey("" + valueCredit)) {
					address0.put("" + (valueCredit - d), content);
				} else {
					address0.put("" + valueCredit, content);
				}

				if (class0.containsKey("" + valueCredit)) {
					class0.put("" + (valueCredit - d), detilclass);
				} else {
					class0.put("" + valueCredit, detilclass);
				}
				i++;
				cursor.moveToNext();
			}
			cursor.close();
		}

		// Ascending sort; setList() walks it from the end, so the highest credit is listed first.
		Collections.sort(credit);
		setList();
		// The adapter gets the same vector object that is later changed through setMeter and
		// setRemind, so those changes show after a refresh.
		if (shopspics != null) {
			adapter.setData(shopspics);
		}
		
//		40秒后隐藏广告条
		 new Thread() {
			 public void run() {
				 hideAdmob();
			 };
		 }.start();

	}

	public void setList() {
		// Vectors are cleared only when rows exist; all display vectors, meters and shopspics
		// included, are emptied together so their indexes stay aligned.
		if (ids != null && ids.size() > 0) {
			ids.removeAllElements();
			ids.clear();
			lats.removeAllElements();
			lats.clear();
			lons.removeAllElements();
			lons.clear();
			names.removeAllElements();
			names.clear();
			likeall.removeAllElements();
			likeall.clear();
			addresses.removeAllElements();
			addresses.clear();
			classes.removeAllElements();
			classes.clear();
			meters.removeAllElements();
			meters.clear();
			shopspics.removeAllElements();
			shopspics.clear();
		}

		// Builds rows from the highest key down; ids0.size() equals credit.size() because each
		// shop got its own key.
		for (int i = ids0.size() - 1; i >= 0; i--) {
			ids.add(ids0.get("" + credit.get(i)));
			lats.add(lats0.get("" + credit.get(i)));
			lons.add(lons0.get("" + credit.get(i)));
			names.add(names0.get("" + credit.get(i)));
			likeall.add(likeall0.get("" + credit.get(i)));
			addresses.add(address0.get("" + credit.get(i)));
			classes.add(class0.get("" + credit.get(i)));
		}

		if (ids.size() != 0) {
			// The bound is <= on purpose: the loop adds one extra empty ShopsPic after the last
			// shop, so shopspics.size() is ids.size() + 1. fillDistances() waits for exactly that size.
			for (int i = 0; i <= ids.size(); i++) {
				ShopsPic shop = new ShopsPic();
				if (i < ids.size()) {
					// Distances are added only with a known position; otherwise the row shows no
					// distance and meters stays empty.
					if (mylat != null) {
						meters.add(gps2m(
								mylat,
								mylon,
								lats.get(i)
										.doubleValue(),
								lons.get(i)
										.doubleValue()));
					}

					if (mylat != null) {
						shop.setMeter("" + meters.get(i) + "km");
					}
					shop.setRemind(ShopsService.reminds.get(ids.get(i)));
					shop.setName(names.get(i));
					shop.setLikeall(likeall.get(i));
					shop.setContent(addresses.get(i));
					shop.setDetilclass(classes.get(i));
					// The image address is built from the shop id.
					shop.setProfile_image_url("http://images.example/map/"
							+ ids.get(i) + ".png");
				}
				shopspics.add(shop);
			}
		}

		new Thread() {
			public void run() {
				// Loads pictures for the first rows, range 0 to 3, then asks the UI thread to
				// redraw.
				addPhotoPic(shopspics, 0, 3);
				sendMessage(MESSAGE_FRESH, "");
			}
		}.start();
	}

	// 创建一个线程，定时刷新距离
	protected void onStart() {
		super.onStart();
		// A new thread is made on each start because a Java Thread cannot be started again after
		// onStop() interrupts it.
		distanceThread = new DisThread();
		distanceThread.start();

	}

	// 离开页面时停止刷新距离的线程，onStart() 再创建一个
	protected void onStop() {
		super.onStop();
		distanceThread.interrupt();
	}

	// 确认退出程序
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(MainActivity.this)
				.setMessage(getString(R.string.sureexit))
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								/* 取消通知栏 */
								((NotificationManager) MainActivity.this
										.getSystemService(NOTIFICATION_SERVICE))
										.cancel(R.layout.choosecity);
								// The service is stopped only when idreal is non-null and empty;
								// otherwise it keeps running after exit.
								if (ShopsService.idreal != null
										&& ShopsService.idreal.size() == 0) {
									new Thread() {
										public void run() {
											Intent it = new Intent(
													"com.quarivio.client.bookstores.ShopsService");
											stopService(it);
										};
									}.start();
									if (ShopsService.locationManagerProxy != null) {
										ShopsService.locationManagerProxy
												.stopLbs();
										ShopsService.locationManagerProxy
												.destroy();
									}
								}
								LogoActivity.isShow = false;
								// 保留选中的城市
								if (ShopsService.city != null
										&& !"".equals(ShopsService.city)) {
									for (int i = 0; i < cities.length; i++) {
										if (cities[i]
												.equals(ShopsService.city)) {
											saveCity(""
													+ i);
										}
									}
								}
								if (switchCityDialog != null) {
									switchCityDialog.dismiss();
								}
								if (db != null) {
									db.close();
								}
								if (ShopsService.db != null) {
									ShopsService.db.close();
								}
								// Both database handles are closed first; System.exit then ends
								// the process after finish().
								MainActivity.this.finish();
								System.exit(0);
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	public String readCity() {
		StringBuffer mindStr = new StringBuffer();
		try {
			File f = null;
			// The file name depends on storage state: City.txt on the fixed path when media is
			// mounted, otherwise City0.txt under the storage directory; saveCity() makes the same
			// choice, so the two stay in step.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED))
				f = new File("/sdcard/bookstores/cache/City.txt");
			else
				f = new File(Environment.getExternalStorageDirectory()
						+ "/bookstores/cache/City0.txt");
			if (f.exists()) {
				InputStream is = new BufferedInputStream(new FileInputStream(f));
				if (is != null) {
					BufferedReader br;
					// Reads every line as gb2312 and joins the lines without separators.
					br = new BufferedReader(new InputStreamReader(is, "gb2312"));
					String s = null;
					while ((s = br.readLine()) != null) {
						mindStr.append(s);
					}
					br.close();
					is.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Content must be a decimal index into cities, as written by saveCity(); an empty or
		// missing file gives null.
		if (mindStr.toString() != null && !"".equals(mindStr.toString())) {
			int i = Integer.parseInt(mindStr.toString());
			return cities[i];
		}
		return null;
	}

	// 保存选中的城市到文件
	public void saveCity(String s) {
		try {
			FileOutputStream fos = null;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				fos = new FileOutputStream("/sdcard/bookstores/cache/City.txt");
			} else {
				fos = new FileOutputStream(
						Environment.getExternalStorageDirectory()
								+ "/bookstores/cache/City0.txt");
			}
			// Writes the string's bytes in the default charset; the caller passes the digits of a
			// city index.
			fos.write(s.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void onResume() {
		super.onResume();
		// Clears LogoActivity's flag while this screen is in front.
		LogoActivity.isShow = false;
	}

	// 从选择好城市的页面过来的时候刷新列表
	protected void onRestart() {
		super.onRestart();
		// from is static, so it carries the request across activities; the list is rebuilt only
		// after a city choice.
		if (from.equals("place")) {
			setList(ShopsService.city);
			shops.setSelection(0);
			from = "";
		}
		// Reminder flags may have changed while the screen was away, so each real row is
		// refreshed; the trailing blank row is skipped.
		for (int i = 0; i < ids.size(); i++) {
			shopspics.get(i).setRemind(ShopsService.reminds.get(ids.get(i)));
		}
		sendMessage(MESSAGE_FRESH, null);
	}

	/**
	 * Every 60 seconds it recomputes distances from the latest service position and refreshes the
	 * list on the UI thread, where setList() rebuilds the rows. It loops until onStop() interrupts
	 * it.
	 */
	private class DisThread extends Thread {
		public DisThread() {
		}

		public void run() {
			try {
				while (distanceThread != null) {
					Thread.sleep(60000);

					// The position is copied each minute into the same fields that fillDistances()
					// reads.
					mylat = ShopsService.mylat;
					mylon = ShopsService.mylon;
					if (mylat != null) {
						// meters is rebuilt on the UI thread so that it stays in step with the
						// rows the adapter draws.
						runOnUiThread(new Runnable() {
							public void run() {
								meters.removeAllElements();
								meters.clear();
								for (int i = 0; i < ids.size(); i++) {
									meters.add(gps2m(
											mylat,
											mylon,
											lats.get(i)
													.doubleValue(),
											lons.get(i)
													.doubleValue()));
									shopspics.get(i).setMeter(
											"" + meters.get(i) + "km");
								}
								sendMessage(MESSAGE_FRESH, null);
							}
						});
					}
				}
			} catch (InterruptedException e) {
				// onStop() ends the thread
			}
		}
	}

	public void waitForPosition() {
		// Polling schedule: with network, up to five retries 6 seconds apart. When the fifth
		// fails, the progress indicator is hidden and a message is shown once, then retries go on
		// every 12 seconds until gpsRetries reaches 50, which is 45 more tries. Without network
		// there are two retries 6 seconds apart, then a no-network message. Each retry is a nested
		// call on the same worker thread.
		if (ShopsService.hasnet) {
			if (ShopsService.mylat != null) {
				// 先获得经纬度，再获得城市
				mylat = ShopsService.mylat;
				mylon = ShopsService.mylon;
				// Distances come first, then the city prompt, both from this worker thread; each
				// one posts its own UI work.
				fillDistances();
				offerLocatedCity();
			} else if (gpsRetries < 5) {
				gpsRetries++;
				try {
					Thread.sleep(6000);
					waitForPosition();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				// True only on the first pass through this branch, so the message is shown once.
				if (gpsRetries == 5) {
					runOnUiThread(new Runnable() {
						public void run() {
							findViewById(R.id.shoplistpro).setVisibility(
									View.GONE);
							Toast.makeText(
									MainActivity.this,
									getString(R.string.networkerr_flushpleash),
									Toast.LENGTH_SHORT).show();
						}
					});
				}

				gpsRetries++;
				if (gpsRetries < 50) {
					try {
						Thread.sleep(12000);
						waitForPosition();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (netRetries < 2) {
			netRetries++;
			try {
				Thread.sleep(6000);
				waitForPosition();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					findViewById(R.id.shoplistpro).setVisibility(View.GONE);
					Toast.makeText(MainActivity.this,
							getString(R.string.nonet), Toast.LENGTH_SHORT)
							.show();
				}
			});
		}
	}

	// 控制城市的切换
	public void offerLocatedCity() {
		// Until the service detects a city, this waits 10 seconds and tries again with no limit.
		if (ShopsService.locatedCity != null && !"".equals(ShopsService.locatedCity)) {
			if (!ShopsService.locatedCity.equals(ShopsService.city)) {
				// Only names present in cities can be offered as a switch; any other city just
				// gets a notice.
				if (containscitis(ShopsService.locatedCity)) {
					runOnUiThread(new Runnable() {
						public void run() {
							if (switchCityDialog != null) {
								switchCityDialog.show();
							} else {
								switchCityDialog = new AlertDialog.Builder(MainActivity.this)
										.setMessage(
												"您当前的位置在"
														+ ShopsService.locatedCity
														+ "，是否切换城市？")
										.setPositiveButton(
												getString(R.string.confirm),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														ShopsService.city = ShopsService.locatedCity;
														setList(ShopsService.city);
														switchCityDialog.dismiss();

													}
												})
										.setNegativeButton(
												getString(R.string.cancel),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														switchCityDialog.dismiss();

													}
												}).show();
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
									MainActivity.this,
									"您当前的位置在" + ShopsService.locatedCity
											+ "，没有相关信息。",
									Toast.LENGTH_SHORT).show();
						}
					});

				}
			}
		} else {
			try {
				Thread.sleep(10000);
				offerLocatedCity();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Waits until setList() has built all rows (shops plus the trailing blank, none for a city
	 * without shops), then fills distances on the UI thread.
	 */
	public void fillDistances() {
		// Ready when shopspics holds one row per shop plus the blank row, or when the city has no
		// shops; otherwise it checks again every 10 seconds.
		if (shopspics.size() == ids.size() + 1 || ids.size() == 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					findViewById(R.id.shoplistpro).setVisibility(View.GONE);
					meters.removeAllElements();
					meters.clear();
					for (int i = 0; i < ids.size(); i++) {
						meters.add(gps2m(
								mylat,
								mylon,
								lats.get(i)
										.doubleValue(),
								lons.get(i)
										.doubleValue()));
						shopspics.get(i).setMeter("" + meters.get(i) + "km");
					}
					sendMessage(MESSAGE_FRESH, null);
				}
			});
		} else {

			try {
				Thread.sleep(10000);
				fillDistances();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// Releases the ad view and closes any open dialog so it does not outlive the window.
		if (adView != null) {
			adView.destroy();
		}
		if (switchCityDialog != null) {
			switchCityDialog.dismiss();
		}
	}

	/**
	 * Linear exact match against cities; offerLocatedCity() checks for null and empty before
	 * calling it.
	 */
	public boolean containscitis(String cityname) {
		for (int i = 0; i < cities.length; i++) {
			if (cityname.equals(cities[i])) {
				return true;
			}
		}
		return false;
	}

	protected void sendMessage(int what, String obj) {
		// Negative codes become -1, which the handler ignores in its default case; obj travels as
		// msg.obj.
		if (what < 0)
			what = -1;
		Message msg = Message.obtain(handler, what, obj);
		msg.sendToTarget();
	}
}
