/*
 * Runs the app under Robolectric by acting as the device and its OS. run starts the stub servers,
 * sets the phone's state, fires the launch intent, then alternates scripted steps with loop. loop
 * turns the intents the app records into built activities and services. stack holds activity
 * controllers in start order with the front one last, and services holds built services until the
 * app stops them. Each click, item, back or dialog step is followed by a second of loop so its
 * effects settle before the next step reads the screen.
 */
package com.quarivio.client.bookstores;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quarivio.stub.LegacyServiceIntents;
import com.quarivio.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the phone and its OS for the app, and does no job of the app itself. It starts
 * the stub servers, grants the manifest's permissions, gives a GPS fix and a GSM cell, launches
 * the launcher activity of the manifest and then builds every activity and service the app
 * starts, pops the finished ones and runs the main looper. Run with
 * {@code mvn -q test -Dtest=Launch [-Dlat=.. -Dlon=..] [-Dmaps=false] [-Dsteps="..."]}.
 * Steps (';'-separated): click:ID, item:LISTID:N, back, dialog:positive|negative, wait:S, show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LegacyServiceIntents.class)
public class Launch {
	/**
	 * Thrown by the exit check so that a System.exit in the app unwinds run instead of stopping
	 * the test JVM.
	 */
	static class ExitCalled extends SecurityException {
	}

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Activity controllers in build order; the last is the front activity, and loop removes
	 * finished ones.
	 */
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Built services in start order; its size also sets the startId of the next startCommand.
	 */
	final List<ServiceController<?>> services = new ArrayList<>();
	/**
	 * Numbers the screenshots of the show step, so the first is screen-1.png.
	 */
	int shots = 0;
	/**
	 * Toast count already reported by show, so each new toast is printed once.
	 */
	int toastsSeen = 0;

	@Test
	public void run() throws Exception {
		StubServer.start();
		// checkPermission accepts everything so that only exits are intercepted.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitCalled();
			}
		});
		try {
			// A non-numeric -Dlat or -Dlon fails here with NumberFormatException.
			phone(Double.parseDouble(System.getProperty("lat", "31.2990")),
					Double.parseDouble(System.getProperty("lon", "120.5853")));
			app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			// Eight seconds of real time let the launcher activity start up and open what it
			// starts before any step.
			loop(8);
			String steps = System.getProperty("steps", "");
			// An empty steps property splits to one empty string, which the blank check skips,
			// leaving only the final screenshot.
			for (String step : steps.split(";")) {
				if (!step.trim().isEmpty()) {
					step(step.trim());
				}
			}
			show("target/screen.png");
		} catch (ExitCalled e) {
			// Drains posted work briefly after the exit before reporting.
			loop(0.5);
			System.out.println("== the app ended its process (System.exit); services running: " + services.size());
		} finally {
			// Reset in finally so later code in the JVM keeps normal exit behaviour.
			System.setSecurityManager(null);
		}
	}

	/** The phone's state: permissions, the maps add-on, a GPS fix and a GSM cell. */
	void phone(double lat, double lon) throws Exception {
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS);
		// Grants exactly the manifest's requested permissions, so the app's permission checks
		// pass.
		shadowOf(app).grantPermissions(info.requestedPermissions);
		if (!"false".equals(System.getProperty("maps"))) {
			// Any value but "false", including none, registers the maps library.
			shadowOf(app.getPackageManager()).addSystemSharedLibraryName("com.google.android.maps");
		}
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(20817, 41233);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
	}

	/** Runs the OS for the given seconds of real time. */
	void loop(double seconds) throws Exception {
		// The body is a do-while, so loop(0) still runs one pass; loop(0.5) ends after 500 ms.
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			Intent intent;
			// Each stopped service is matched by class name to built controllers, and every match
			// is removed and destroyed.
			while ((intent = shadowOf(app).getNextStoppedService()) != null) {
				String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
				for (ServiceController<?> s : new ArrayList<>(services)) {
					if (s.get().getClass().getName().equals(name)) {
						services.remove(s);
						s.destroy();
					}
				}
			}
			services();
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				ComponentName c = intent.getComponent();
				// Intents with no component or for another package are only logged, as there is no
				// app class to build.
				if (c == null || !c.getPackageName().equals(app.getPackageName())) {
					System.out.println("== outside the app: " + intent);
					continue;
				}
				ActivityController<? extends Activity> front = front();
				// The old front is paused before the new activity is created and stopped only
				// after it is visible, following the platform's lifecycle order; a finishing front
				// is left to the pop pass.
				if (front != null && !front.get().isFinishing()) {
					front.pause();
				}
				ActivityController<? extends Activity> created = Robolectric.buildActivity(
						Class.forName(c.getClassName()).asSubclass(Activity.class), intent).create().start()
						.postCreate(null).resume();
				// Services started in onCreate are created before the first frame, as on a phone.
				services();
				// visible() attaches the window so the new front can be drawn and clicked.
				stack.add(created.visible());
				if (front != null && !front.get().isFinishing()) {
					front.stop();
				}
			}
			boolean popped = false;
			for (ActivityController<? extends Activity> a : new ArrayList<>(stack)) {
				if (a.get().isFinishing()) {
					// Records whether the top activity was removed; with stack A, B, C and C
					// finishing, A is then restarted and resumed.
					popped |= a == front();
					stack.remove(a);
					a.pause().stop().destroy();
				}
			}
			if (popped && front() != null) {
				front().restart().resume();
			}
			// Each pass advances the main looper 100 ms, then sleeps 30 ms of real time so worker
			// threads can post results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(30);
		} while (System.currentTimeMillis() < end);
	}

	void services() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ServiceController<?> s = Robolectric.buildService(
					Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class),
					intent);
			// startId counts from 1: the first service gets 1, the second 2.
			services.add(s.create().startCommand(0, services.size() + 1));
		}
	}

	ActivityController<? extends Activity> front() {
		// Null before any activity is built, so step and show would then fail.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	void step(String step) throws Exception {
		System.out.println("== " + step);
		// "item:list:3" gives p = {"item", "list", "3"}, clicking row 3 of the ListView with id
		// list.
		String[] p = step.split(":");
		Activity a = front().get();
		switch (p[0]) {
		case "click":
			a.findViewById(id(p[1])).performClick();
			break;
		case "item":
			ListView list = (ListView) a.findViewById(id(p[1]));
			int n = Integer.parseInt(p[2]);
			// The row comes from the adapter, not the laid-out children, so rows off screen can be
			// clicked too.
			list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getItemIdAtPosition(n));
			break;
		case "back":
			// A showing dialog is cancelled first; otherwise the activity gets the back press.
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing()) {
				d.cancel();
			} else {
				a.onBackPressed();
			}
			break;
		case "dialog":
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(
					"positive".equals(p[1]) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE)
					.performClick();
			break;
		case "wait":
			loop(Double.parseDouble(p[1]));
			// wait and show skip the extra second of loop.
			return;
		case "show":
			show("target/screen-" + (++shots) + ".png");
			return;
		default:
			throw new IllegalArgumentException("unknown step " + step);
		}
		loop(1);
	}

	int id(String name) {
		// getIdentifier returns 0 for unknown names, which becomes an explicit error.
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		if (id == 0) {
			throw new IllegalArgumentException("no id " + name);
		}
		return id;
	}

	/** Prints the front activity, its visible texts, new toasts and a showing dialog; writes a screenshot. */
	void show(String png) throws Exception {
		Activity a = front().get();
		System.out.println("== front: " + a.getClass().getName());
		View root = a.getWindow().getDecorView();
		List<String> texts = new ArrayList<>();
		texts(root, texts);
		System.out.println("   texts: " + texts);
		// The shadow counts every toast so far, so only a rise since the last show is printed,
		// with the latest text only.
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			System.out.println("   latest toast: " + ShadowToast.getTextOfLatestToast());
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			List<String> dt = new ArrayList<>();
			texts(d.getWindow().getDecorView(), dt);
			System.out.println("   dialog: " + dt);
		}
		// At least 1 by 1, because createBitmap rejects zero sizes before the first layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File f = new File(png);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot: " + png);
	}

	static void texts(View v, List<String> out) {
		// Hidden views and their subtrees are skipped; texts are collected depth-first and empty
		// ones left out.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
