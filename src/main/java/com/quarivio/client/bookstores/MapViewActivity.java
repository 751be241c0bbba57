/*
 * Shows every shop of MainActivity's list on a Google map and then steps through them one at a
 * time in the info panel. onCreate builds one MyOverlay from MainActivity's index-aligned ids,
 * lats and lons lists. When ShopsService.mylat is known, it also adds the phone's own position and
 * centres the map there. show(0) then moves the map to the first shop. The left and right buttons
 * call show with now minus or plus one, and show changes now only when WebViewActivity.showShop
 * accepts the index. The panel opens the details of shop now.
 */
package com.quarivio.client.bookstores;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * 城市门店地图（有Google地图插件时）：标出列表中所有门店和自己，信息栏逐个显示门店。
 */
public class MapViewActivity extends BaseMapActivity {
	MapView myMapView;
	MapController mapcon;
	int now;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		ShopDetilActivity.closeBar(this, ShopsService.city);
		myMapView = (MapView) findViewById(R.id.mapwebview);
		myMapView.setBuiltInZoomControls(false);
		mapcon = myMapView.getController();
		mapcon.setZoom(14);
		MyOverlay myOverlay = new MyOverlay(getResources().getDrawable(R.drawable.red),
				getResources().getDrawable(R.drawable.myred));
		// lats and lons are read at the same index as ids, so all three lists must hold at least
		// ids.size() entries.
		for (int i = 0; i < MainActivity.ids.size(); i++) {
			myOverlay.addOverlay(new OverlayItem(point(MainActivity.lats.get(i),
					MainActivity.lons.get(i)), "", ""));
		}
		// Only mylat is tested; mylon is read as if it were always set together with it.
		if (ShopsService.mylat != null) {
			myOverlay.addOverlay(new OverlayItem(point(ShopsService.mylat, ShopsService.mylon), "my", ""));
			// When the list is not empty, show(0) below recentres the map on the first shop,
			// replacing this centre.
			mapcon.animateTo(point(ShopsService.mylat, ShopsService.mylon));
		}
		myMapView.getOverlays().add(myOverlay);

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
				startActivity(ShopDetilActivity.detil(MapViewActivity.this, now));
			}
		});
		// show(0) fails only when the list is empty, and then the toast is the screen's only
		// content.
		if (!show(0))
			Toast.makeText(this, getString(R.string.noinfo), Toast.LENGTH_SHORT).show();
	}

	// 选中第i个门店并以它为地图中心
	boolean show(int i) {
		if (!WebViewActivity.showShop(this, i))
			return false;
		// now is updated only after showShop accepted i, so a step past either end keeps the
		// current shop and centre.
		now = i;
		mapcon.animateTo(point(MainActivity.lats.get(i), MainActivity.lons.get(i)));
		return true;
	}

	static GeoPoint point(double lat, double lon) {
		// GeoPoint takes microdegrees: a latitude of 31.3105 becomes 31310500, and the cast drops
		// anything below a microdegree.
		return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
	}

	// 门店用red，标题为"my"的自己用myred（同ShopDetilMapActivity.MyOverlay）
	class MyOverlay extends ItemizedOverlay<OverlayItem> {
		Drawable bmp, bmp1;
		private ArrayList<OverlayItem> mapOverlays = new ArrayList<OverlayItem>();

		public MyOverlay(Drawable defaultMarker, Drawable defaultMarker2) {
			super(defaultMarker);
			bmp = boundCenterBottom(defaultMarker);
			bmp1 = boundCenterBottom(defaultMarker2);
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mapOverlays.get(i);
		}

		@Override
		public int size() {
			return mapOverlays.size();
		}

		public void addOverlay(OverlayItem overlay) {
			// boundCenterBottom in the constructor places each marker's bottom centre on its
			// point.
			overlay.setMarker("my".equals(overlay.getTitle()) ? bmp1 : bmp);
			mapOverlays.add(overlay);
			// populate has to follow each addition so the overlay rereads size() and fetches items
			// through createItem.
			populate();
		}
	}
}
