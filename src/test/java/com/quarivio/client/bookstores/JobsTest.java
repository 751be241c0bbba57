package com.quarivio.client.bookstores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.ads.AdView;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.quarivio.client.bookstores.bean.ShopsPic;
import com.quarivio.client.bookstores.comments.PoiShow;
import com.quarivio.client.bookstores.comments.Status;
import com.quarivio.client.bookstores.info.Network;
import com.quarivio.client.bookstores.util.ListIndexView;
import com.quarivio.stub.LegacyServiceIntents;

import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test per job of the plan, each through the screens and services the app itself opens. */
public class JobsTest extends Phone {

	/** 1: LogoActivity starts location and the service, loads the tracking page, and opens MainActivity after its 3 s fade. */
	@Test
	public void launch1() {
		fix(LAT, LON);
		// The clock is read before launching so the fade time can be checked.
		long t0 = SystemClock.uptimeMillis();
		LogoActivity logo = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()),
				LogoActivity.class).get();
		assertNotNull(ShopsService.locationManagerProxy);
		String url = shadowOf(logo.web).getLastLoadedUrl();
		assertEquals("http://bookshop.example/jiusd/p/2/u/" + BasePicActivity.readId(), url);
		// readId gives "DJ" followed by 13 digits.
		assertTrue(url, url.matches(".*/u/DJ\\d{13}"));
		assertTrue(logo.isFinishing());
		// At least 3 s of uptime must pass before MainActivity opens.
		assertTrue(SystemClock.uptimeMillis() - t0 >= 3000);
		next(MainActivity.class);
		service();
		// The location reaches ShopsService asynchronously.
		waitFor(() -> ShopsService.mylat != null);
		assertEquals(LAT, ShopsService.mylat, 1e-6);
	}

	/** 2: the city's shops by credit with category, address, distance, bell and the picture from the image server. */
	@Test
	public void shopList2() {
		fix(LAT, LON);
		MainActivity main = launch().get();
		assertEquals("苏州", text(main, R.id.logobarmiddleviewtext));
		ListView list = (ListView) main.findViewById(R.id.shoplist);
		assertEquals(9, list.getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("平江路旧书坊", text(row, R.id.shoplistname));
		assertEquals("0.18km", text(row, R.id.shoplistmeter));
		assertEquals("二手书店", text(row, R.id.shopdetilclasstext));
		assertEquals("姑苏区平江路126号", text(row, R.id.shoplistcontent));
		// Row 1's shop is reminded, so its bell shows. Row 0's bell is hidden.
		assertEquals(View.VISIBLE, row.findViewById(R.id.shoplistring).getVisibility());
		row = list.getAdapter().getView(0, null, list);
		assertEquals(View.INVISIBLE, row.findViewById(R.id.shoplistring).getVisibility());
		// The picture loads in the background, so the row is built again once the picture is
		// there.
		waitFor(() -> ((ShopsPic) list.getAdapter().getItem(0)).getProfile_image() != null);
		row = list.getAdapter().getView(0, null, list);
		assertNotNull(((ImageView) row.findViewById(R.id.shoplistpicView)).getDrawable());
		// The placeholder shoplistpic1 hides once the picture is set.
		assertEquals(View.GONE, row.findViewById(R.id.shoplistpic1).getVisibility());
	}

	/** 3: ticket, loc.php and geo.php locate the phone in Shanghai; MainActivity offers to switch from the saved city. */
	@Test
	public void locating3() {
		fix(31.2304, 121.4737);
		// The saved city differs from the located one, so MainActivity asks whether to switch.
		savedCity("北京");
		MainActivity main = launch().get();
		assertEquals(31.2304, ShopsService.mylat, 1e-6);
		assertEquals(121.4737, ShopsService.mylon, 1e-6);
		assertEquals("上海", ShopsService.locatedCity);
		// The title keeps the saved city until the user accepts.
		assertEquals("北京", text(main, R.id.logobarmiddleviewtext));
		assertEquals("北京", ShopsService.city);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("您当前的位置在上海，是否切换城市？", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle(0) runs the work the click posted.
		idle(0);
		assertEquals("上海", ShopsService.city);
		assertEquals("上海", text(main, R.id.logobarmiddleviewtext));
		assertEquals(Arrays.asList("9", "10", "11"), MainActivity.ids);
	}

	/** 4: the middle button lists the located and the hot cities; a hot city becomes the list's city. */
	@Test
	public void chooseCity4() {
		fix(LAT, LON);
		ActivityController<MainActivity> main = launch();
		click(main.get(), R.id.logobarmiddleview);
		// MainActivity goes to the back so its restart and resume can show the new city.
		main.pause().stop();
		ShopsPlaceActivity place = next(ShopsPlaceActivity.class).get();
		ListView list = (ListView) place.findViewById(R.id.city_listview);
		assertEquals(19, list.getCount());
		// Entry 1 is the located city, 苏州 for LAT, LON.
		assertEquals("苏州", list.getAdapter().getItem(1));
		// Entry 3 is a hot city.
		assertEquals("上海", list.getAdapter().getItem(3));
		item(place, R.id.city_listview, 3);
		assertTrue(place.isFinishing());
		main.restart().resume();
		assertEquals("上海", text(main.get(), R.id.logobarmiddleviewtext));
		assertEquals(Arrays.asList("9", "10", "11"), MainActivity.ids);
	}

	/** 5: the footer opens all cities under letter headers; the letter bar scrolls to a letter; a city becomes the list's city. */
	@Test
	public void allCities5() {
		fix(LAT, LON);
		click(launch().get(), R.id.logobarmiddleview);
		ShopsPlaceActivity place = next(ShopsPlaceActivity.class).get();
		// The last entry is the footer that opens all cities.
		item(place, R.id.city_listview, ((ListView) place.findViewById(R.id.city_listview)).getCount() - 1);
		assertTrue(place.isFinishing());
		ShopsPlaceMoreActivity more = next(ShopsPlaceMoreActivity.class).get();
		ListView list = (ListView) more.findViewById(R.id.city_listview);
		// The cities load asynchronously.
		waitFor(() -> list.getCount() > 0);
		assertEquals("A", list.getAdapter().getItem(0));
		// a letter header is no city
		item(more, R.id.city_listview, 0);
		assertFalse(more.isFinishing());
		assertEquals("苏州", ShopsService.city);
		ListIndexView bar = (ListIndexView) more.findViewById(R.id.listindexView);
		// Repeats are dropped in list order, the same way ListIndexView builds its letters.
		java.util.List<String> letters = new java.util.ArrayList<String>(new java.util.LinkedHashSet<String>(
				more.indexArrayList));
		// This is the middle of the S slot, so y * size / height gives S's index plus 0.5, which
		// onTouchEvent truncates to S.
		float y = bar.getHeight() * (letters.indexOf("S") + 0.5f) / letters.size();
		// The arguments are downTime, eventTime, action, x, y and metaState.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		// The wait lets the list apply setSelection.
		idle(100);
		assertEquals("S", text(more, R.id.indexTxtView));
		// The list lands on S's header row.
		assertEquals(more.indexArrayList.indexOf("S"), list.getFirstVisiblePosition());
		item(more, R.id.city_listview, more.citiesArr.indexOf("苏州"));
		assertEquals("苏州", ShopsService.city);
		assertEquals("place", MainActivity.from);
		assertTrue(more.isFinishing());
	}

	/** 6: a row opens its shop's details; the bell switches its reminder off in the database; next opens the next shop. */
	@Test
	public void details6() {
		fix(LAT, LON);
		item(launch().get(), R.id.shoplist, 1);
		ShopDetilActivity d = next(ShopDetilActivity.class).get();
		assertEquals("平江路旧书坊", text(d, R.id.shopdetilname));
		assertEquals("0.18km", text(d, R.id.shopdetildistext));
		assertEquals("二手书店", text(d, R.id.shopdetilclasstext));
		assertEquals("姑苏区平江路126号", text(d, R.id.shopdetiladdtext));
		assertEquals("0512-67270126", text(d, R.id.shopdetilphonetext));
		assertEquals("2", text(d, R.id.shopdetilthisnum));
		assertEquals("/8", text(d, R.id.shopdetilallnum));
		// The shop starts reminded, so this click turns it off.
		click(d, R.id.shopdetilremember);
		assertEquals("0", ShopsService.reminds.get("2"));
		assertFalse(ShopsService.ids.contains("2"));
		// The stored row was updated to 0.
		Cursor c = ShopsService.db.rawQuery("select remind from szshopremind where shopid=2", null);
		assertTrue(c.moveToFirst());
		assertEquals(0, c.getInt(0));
		c.close();
		click(d, R.id.shopdetilphoneall);
		// The phone row dials with a tel: URI.
		assertEquals("tel:0512-67270126", shadowOf(app).getNextStartedActivity().getDataString());
		// Next opens index thisnum, which is 2, the third shop.
		click(d, R.id.shopdetilnext);
		assertTrue(d.isFinishing());
		assertEquals("十全街外文书店", text(next(ShopDetilActivity.class).get(), R.id.shopdetilname));
	}

	/** 7: the address opens the shop on the map: ShopDetilMapActivity with the maps add-on, ShopDetilWebActivity without. */
	@Test
	public void shopMap7() {
		maps(true);
		fix(LAT, LON);
		item(launch().get(), R.id.shoplist, 1);
		ShopDetilActivity d = next(ShopDetilActivity.class).get();
		click(d, R.id.shopdetiladdall);
		ShopDetilMapActivity m = next(ShopDetilMapActivity.class).get();
		assertEquals("平江路旧书坊", text(m, R.id.shopdetilmapname));
		MapView map = m.myMapView;
		assertEquals(14, map.getZoomLevel());
		// The centre is midway between the shop (31.3001) and the user (31.299). The tolerance of
		// 1 allows for the integer halving.
		assertEquals((31300100 + 31299000) / 2, map.getMapCenter().getLatitudeE6(), 1);
		// The two items are the shop and the "my" marker.
		assertEquals(2, ((ItemizedOverlay<?>) map.getOverlays().get(0)).size());
		maps(false);
		// A newly created service checks again for the maps add-on.
		Robolectric.buildService(ShopsService.class).create();
		assertFalse(ShopsService.toMap);
		click(d, R.id.shopdetiladdall);
		ShopDetilWebActivity w = next(ShopDetilWebActivity.class).get();
		String url = shadowOf(w.myWebView).getLastLoadDataWithBaseURL().baseUrl;
		// The shop is 31.3001, 120.5868 and the user is at 31.299.
		assertTrue(url, url.startsWith("http://localhost/html/mapdetil.html?lat=31.3001&lng=120.5868&mylat=31.299&"));
		assertTrue(url, url.endsWith("&num=2"));
		// data is the asset page itself.
		assertTrue(shadowOf(w.myWebView).getLastLoadDataWithBaseURL().data.contains("canvas"));
	}

	/** 8: the comments of the shop from the comments server, after an earlier request failed its lookup; a place without any shows the server's error as a toast. */
	@Test
	public void comments8() {
		// An earlier request fails its host lookup, and later requests must still work.
		Network.getNetwork(app).httpGetUpdate("http://nohost.example/", new PoiShow());
		fix(LAT, LON);
		MainActivity main = launch().get();
		ListView list = comments(main, 1);
		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("青青", text(row, R.id.shopdetilcommenttextname));
		assertEquals("来自安卓客户端", text(row, R.id.shopdetilcommenttextfrom));
		assertEquals("儿童绘本很多，带孩子来看了一下午。", text(row, R.id.shopdetilcommenttext));
		// Two spaces separate the date from the time.
		assertEquals("2013-01-05  11:08", text(row, R.id.shopdetilcommenttexttime));
		item(main, R.id.shoplist, 2);
		click(next(ShopDetilActivity.class).get(), R.id.shopdetilcomment);
		next(ShopDetilMoreCommentsActivity.class);
		// The error toast comes asynchronously.
		waitFor(() -> ShadowToast.showedToast("没有找到这个地点的点评"));
	}

	/** 9: a comment's picture opens in ShopDetilMoreCommentsPicActivity and closes on back; a picture the server lacks ends the wait. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void commentPicture9() {
		fix(LAT, LON);
		ListView list = comments(launch().get(), 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.shopdetilcommenttextimagepic).performClick();
		Intent it = started();
		assertEquals(ShopDetilMoreCommentsPicActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("http://images.example/p/30021.jpg", it.getStringExtra("url"));
		ShopDetilMoreCommentsPicActivity p = open(it, ShopDetilMoreCommentsPicActivity.class).get();
		assertNotNull(p.bm);
		assertNotNull(((ImageView) p.findViewById(R.id.logo)).getDrawable());
		// back: the screen still draws while it closes
		p.onBackPressed();
		View screen = p.getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		// a picture the image server no longer has: the wait ends
		((Status) list.getAdapter().getItem(0)).setPhoto_origin_url("http://images.example/p/30021.gif");
		list.getAdapter().getView(0, null, list).findViewById(R.id.shopdetilcommenttextimagepic).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		waitFor(() -> !wait.isShowing());
		// A missing picture opens no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The comments list of row n's shop, once loaded. */
	ListView comments(MainActivity main, int n) {
		item(main, R.id.shoplist, n);
		click(next(ShopDetilActivity.class).get(), R.id.shopdetilcomment);
		ShopDetilMoreCommentsActivity c = next(ShopDetilMoreCommentsActivity.class).get();
		ListView list = (ListView) c.findViewById(R.id.shopcommentslist);
		// The list is ready once it is visible and canclick is set.
		waitFor(() -> list.getVisibility() == View.VISIBLE && c.canclick);
		return list;
	}

	/** 10: the left button shows the listed shops on the city map (MapViewActivity, or WebViewActivity without the add-on). */
	@Test
	public void cityMap10() {
		maps(true);
		fix(LAT, LON);
		MainActivity main = launch().get();
		click(main, R.id.logobarleftview);
		MapViewActivity m = next(MapViewActivity.class).get();
		// The count includes the "my" marker, as a fix is known.
		assertEquals(9, ((ItemizedOverlay<?>) m.myMapView.getOverlays().get(0)).size());
		assertEquals("观前街书局", text(m, R.id.mapname));
		// show(0) centres on the first shop, 31.3105, which is 31310500 microdegrees.
		assertEquals(31310500, m.myMapView.getMapCenter().getLatitudeE6());
		click(m, R.id.maptoright);
		assertEquals("平江路旧书坊", text(m, R.id.mapname));
		assertEquals("2", text(m, R.id.mapthisnum));
		assertEquals("0.18km", text(m, R.id.mapdistext1));
		// mapinfo opens the shop in the panel, now 1, which has id 2.
		click(m, R.id.mapinfo);
		assertEquals("2", next(ShopDetilActivity.class).get().id);
		maps(false);
		Robolectric.buildService(ShopsService.class).create();
		click(main, R.id.logobarleftview);
		WebViewActivity w = next(WebViewActivity.class).get();
		assertEquals("观前街书局", text(w, R.id.mapname));
		String url = shadowOf(w.myWebView).getLastLoadDataWithBaseURL().baseUrl;
		assertTrue(url, url.startsWith("http://localhost/html/mapdetil.html?lat=31.3105&lng=120.619&"));
	}

	/** 11: the right button opens the settings: the reminder switch (kept for the next start, polling the reminded shops) and the texts. */
	@Test
	public void settings11() throws Exception {
		fix(LAT, LON);
		click(launch().get(), R.id.logobarrightview);
		SetActivity s = next(SetActivity.class).get();
		click(s, R.id.setremind);
		assertTrue(ShopsService.set);
		// A new ShopsService reads the switch that was saved.
		assertTrue(new ShopsService().remind());
		assertEquals(DialogActivity.class.getName(), started().getComponent().getClassName());
		// switching reminders on leaves the polling to a thread of its own
		Thread on = new Thread(ShopsService::hasMind);
		on.start();
		// hasMind must return within 3 s.
		on.join(3000);
		assertFalse(on.isAlive());
		click(s, R.id.setremind);
		assertFalse(ShopsService.set);
		assertFalse(new ShopsService().remind());
		// Switching off swaps idreal for a new empty Vector.
		assertTrue(ShopsService.idreal.isEmpty());
		View more = s.findViewById(R.id.setaboutmore);
		// The sections start closed.
		assertEquals(View.GONE, more.getVisibility());
		click(s, R.id.setabout);
		assertEquals(View.VISIBLE, more.getVisibility());
	}

	/** 12: near a reminded shop the service notifies and opens DialogActivity, whose row opens the shop's details. */
	@Test
	public void reminder12() {
		fix(LAT, LON);
		// a service destroyed and created again in the same process counts each shop once
		ServiceController<ShopsService> first = Robolectric.buildService(ShopsService.class).create();
		waitFor(() -> ShopsService.mylat != null);
		first.destroy();
		ShopsService service = Robolectric.buildService(ShopsService.class).create().get();
		service.checkNearShops();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's id is R.layout.choosecity.
		assertNotNull(shadowOf(nm).getNotification(R.layout.choosecity));
		Intent it = shadowOf(app).getNextStartedActivity();
		assertEquals(1, it.getIntExtra("num", 0));
		assertEquals("平江路旧书坊", it.getStringExtra("name0"));
		assertEquals("2", it.getStringExtra("id0"));
		// The dialog gets the distance without "km".
		assertEquals("0.18", it.getStringExtra("meter0"));
		DialogActivity dialog = open(it, DialogActivity.class).get();
		item(dialog, R.id.remindedlist, 0);
		assertTrue(dialog.isFinishing());
		// Opening a row cancels the notification.
		assertNull(shadowOf(nm).getNotification(R.layout.choosecity));
		ShopDetilActivity d = next(ShopDetilActivity.class).get();
		assertEquals("平江路旧书坊", text(d, R.id.shopdetilname));
		assertEquals("0.18km", text(d, R.id.shopdetildistext));
		// Coming from the dialog leaves out previous and next.
		assertEquals(View.GONE, d.findViewById(R.id.shopdetilnext).getVisibility());
	}

	/**
	 * Thrown from checkExit so System.exit ends the click instead of the JVM.
	 */
	static class Exit extends SecurityException {
	}

	/** 13: back asks to exit; yes saves the city, stops the service, ends the process; the next launch shows the saved city. */
	@Test
	@Config(shadows = LegacyServiceIntents.class)
	public void exit13() throws Exception {
		fix(LAT, LON);
		MainActivity main = launch().get();
		click(main, R.id.logobarmiddleview);
		item(next(ShopsPlaceActivity.class).get(), R.id.city_listview, 3);
		main.onBackPressed();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.sureexit), shadowOf(d).getMessage().toString());
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new Exit();
			}
		});
		try {
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle(0);
			// Reaching this line means the exit was never called.
			fail("no exit");
		} catch (Exit e) {
			// the process ends here
		} finally {
			// The default manager comes back even when an assertion fails.
			System.setSecurityManager(null);
		}
		assertTrue(main.isFinishing());
		newProcess();
		assertEquals("上海", text(launch().get(), R.id.logobarmiddleviewtext));
		assertEquals(Arrays.asList("9", "10", "11"), MainActivity.ids);
		// no reminder runs, so the service was stopped (by its action, as the app's target allows)
		waitFor(() -> shadowOf(app).getNextStoppedService() != null);
	}

	/** 14: back after more than 10 minutes in the background reloads the tracking page; a shorter stay does not. */
	@Test
	public void comeBack14() {
		fix(LAT, LON);
		ActivityController<MainActivity> c = launch();
		MainActivity main = c.get();
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
				1, null);
		// The process reports background importance, so MainActivity sees the app as left.
		p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(
				Collections.singletonList(p));
		c.pause().stop();
		// Stopping records time1.
		assertNotNull(main.time1);
		c.restart().resume();
		// A short stay loads no page.
		assertNull(shadowOf(main.web).getLastLoadedUrl());
		c.pause().stop();
		// getTime0 reads the JDK clock (Calendar), which the looper's clock does not move: the
		// recorded stop goes 11 minutes back instead
		main.time1 = "" + (Long.parseLong(main.time1) - 660);
		c.restart().resume();
		assertEquals("http://app.example/jiusd/p/2/u/" + BasePicActivity.readId(), shadowOf(main.web).getLastLoadedUrl());
	}

	/** 15: the ad banner is added under the list, in mainLayout. */
	@Test
	public void adBanner15() {
		fix(LAT, LON);
		LinearLayout layout = (LinearLayout) launch().get().findViewById(R.id.mainLayout);
		// The banner is the only child.
		assertEquals(1, layout.getChildCount());
		assertTrue(layout.getChildAt(0) instanceof AdView);
		assertEquals(View.VISIBLE, layout.getVisibility());
	}
}
