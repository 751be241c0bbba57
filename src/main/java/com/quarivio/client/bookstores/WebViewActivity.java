/*
 * City map without the maps add-on. The asset html/mapdetil.html is read once into data. Each shop
 * is shown by loading that page under a localhost base URL whose query carries the shop's and the
 * phone's coordinates and the shop id. JavaScript is enabled for the page. Paging and the panel
 * work as in MapViewActivity, and both screens fill the panel through the static showShop.
 */
package com.quarivio.client.bookstores;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 城市门店地图（网页版，没有Google地图插件时）：列表中的门店逐个显示在html/mapdetil.html上。
 */
public class WebViewActivity extends BasePicActivity {
	WebView myWebView;
	String data = "";
	int now;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		ShopDetilActivity.closeBar(this, ShopsService.city);
		myWebView = (WebView) findViewById(R.id.mapwebview);
		myWebView.getSettings().setJavaScriptEnabled(true);
		try {
			// The asset is read in 1024-byte chunks until read returns -1, then decoded as UTF-8;
			// on IOException the trace is printed and data keeps its initial value.
			InputStream is = getAssets().open("html/mapdetil.html");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while ((n = is.read(b)) != -1) {
				baos.write(b, 0, n);
			}
			is.close();
			data = baos.toString("utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		findViewById(R.id.maptoleft).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				show(now - 1);
			}
		});
		findViewById(R.id.maptoright).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				show(now + 1);
			}
		});
		findViewById(R.id.mapinfo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(ShopDetilActivity.detil(WebViewActivity.this, now));
			}
		});
		if (!show(0))
			Toast.makeText(this, getString(R.string.noinfo), Toast.LENGTH_SHORT).show();
	}

	// 选中第i个门店，查询串同ShopDetilWebActivity
	boolean show(int i) {
		if (!showShop(this, i))
			return false;
		now = i;
		// For a shop at 31.3105, 120.619 the query starts lat=31.3105&lng=120.619; an unknown own
		// position appears as mylat=null.
		myWebView.loadDataWithBaseURL("http://localhost/html/mapdetil.html?lat="
				+ MainActivity.lats.get(i) + "&lng=" + MainActivity.lons.get(i)
				+ "&mylat=" + ShopsService.mylat + "&mylng=" + ShopsService.mylon
				+ "&num=" + MainActivity.ids.get(i), data, "text/html", "utf-8", "");
		return true;
	}

	/**
	 * Fills the panel mapinfo (also MapViewActivity's) with shop i of MainActivity's list and shows
	 * it; false when i is past either end.
	 */
	static boolean showShop(Activity a, int i) {
		// This bounds check is what stops both screens' left and right buttons at either end of
		// the list.
		if (i < 0 || i >= MainActivity.ids.size())
			return false;
		Cursor c = ShopsService.db.rawQuery("select * from chinashop where id=?",
				new String[] { MainActivity.ids.get(i) });
		c.moveToFirst();
		((TextView) a.findViewById(R.id.mapname)).setText(c.getString(c.getColumnIndex("name")).trim());
		ShopDetilActivity.setLikes(a, new int[] { R.id.maplike1, R.id.maplike2, R.id.maplike3,
				R.id.maplike4, R.id.maplike5 }, c.getString(c.getColumnIndex("recommendlevel")));
		((TextView) a.findViewById(R.id.mapclasstext)).setText(c.getString(c.getColumnIndex("category")).trim());
		((TextView) a.findViewById(R.id.mapcontent)).setText(c.getString(c.getColumnIndex("address")).trim());
		c.close();
		((TextView) a.findViewById(R.id.mapdistext1)).setText(MainActivity.meters.size() > i ? ""
				+ MainActivity.meters.get(i) + "km" : "");
		((TextView) a.findViewById(R.id.mapthisnum)).setText("" + (i + 1));
		((TextView) a.findViewById(R.id.mapallnum)).setText("/" + MainActivity.ids.size());
		// The panel becomes visible only once a shop has been filled in.
		a.findViewById(R.id.mapinfo).setVisibility(View.VISIBLE);
		return true;
	}
}
