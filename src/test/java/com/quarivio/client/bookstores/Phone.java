package com.quarivio.client.bookstores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarivio.client.lbs.android.LocationManagerProxy;
import com.quarivio.stub.StubServer;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the phone for the tests as Launch does: the app's static state as a new process has it,
 * the manifest's permissions, a GPS fix, and the activities and services the app itself starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {
	/** The default fix (Suzhou) and the reminded shop 2, 0.18 km from it. */
	static final double LAT = 31.2990, LON = 120.5853;

	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void newProcess() throws Exception {
		StubServer.start();
		ShopsService.db = null;
		ShopsService.mylat = ShopsService.mylon = null;
		// Matches the default fix at LAT and LON.
		ShopsService.city = "苏州";
		ShopsService.locatedCity = null;
		ShopsService.ids = new Vector<String>();
		ShopsService.names = new Vector<String>();
		ShopsService.lats = new Vector<Double>();
		ShopsService.lons = new Vector<Double>();
		ShopsService.reminds = new HashMap<String, String>();
		ShopsService.idreal = new Vector<String>();
		ShopsService.set = false;
		ShopsService.toMap = false;
		ShopsService.hasnet = true;
		ShopsService.pollingThread = null;
		ShopsService.locationManagerProxy = null;
		LocationManagerProxy.getInstance(app).destroy();
		MainActivity.ids = new Vector<String>();
		MainActivity.lats = new Vector<Double>();
		MainActivity.lons = new Vector<Double>();
		MainActivity.meters = new Vector<Double>();
		MainActivity.from = "";
		LogoActivity.isShow = false;
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/** The Google Maps add-on on the phone, or none. */
	void maps(boolean on) {
		// Cleared first so an add-on from an earlier call does not remain; maps(false) leaves
		// none.
		shadowOf(app.getPackageManager()).clearSystemSharedLibraryNames();
		if (on) {
			shadowOf(app.getPackageManager()).addSystemSharedLibraryName("com.google.android.maps");
		}
	}

	/** The phone's GPS fix, as the last known one and to the listeners. */
	void fix(double lat, double lon) {
		// the app's listener takes a fix a second at most
		idle(1000);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// The fix is set as the last known location for getLastKnownLocation and also sent to
		// registered listeners; idle(0) then runs the callbacks this posts.
		shadowOf(lm).simulateLocation(fix);
		idle(0);
	}

	/**
	 * The launcher starts LogoActivity; its service locates the phone through the LBS server; after
	 * the 3 s fade (run by the activity's setup) LogoActivity opens MainActivity.
	 */
	ActivityController<MainActivity> launch() {
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), LogoActivity.class);
		// Only onCreate of the service is run; no start command is delivered.
		service();
		waitFor(() -> ShopsService.mylat != null);
		return next(MainActivity.class);
	}

	/** Builds the service the app started last. */
	ShopsService service() {
		Intent it = shadowOf(app).getNextStartedService();
		assertEquals(ShopsService.class.getName(), it.getComponent().getClassName());
		ServiceController<ShopsService> s = Robolectric.buildService(ShopsService.class, it);
		return s.create().get();
	}

	/** Builds the activity the app started next, which must be of class cls. */
	<T extends Activity> ActivityController<T> next(Class<T> cls) {
		Intent it = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return open(it, cls);
	}

	<T extends Activity> ActivityController<T> open(Intent it, Class<T> cls) {
		// setup() takes the activity through create, start, postCreate, resume and visible.
		return Robolectric.buildActivity(cls, it).setup();
	}

	/** The intent of the activity the app starts from a worker thread. */
	Intent started() {
		// A one-element array lets the lambda store the intent it finds.
		Intent[] it = new Intent[1];
		waitFor(() -> (it[0] = shadowOf(app).getNextStartedActivity()) != null);
		return it[0];
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle(0);
	}

	static void item(Activity a, int listId, int n) {
		ListView list = (ListView) a.findViewById(listId);
		View row = list.getAdapter().getView(n, null, list);
		list.performItemClick(row, n, list.getItemIdAtPosition(n));
		idle(0);
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * With 0 this runs only the tasks already due and does not advance the clock.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** Runs the main looper until a worker thread's result shows, for a few seconds at most. */
	static void waitFor(BooleanSupplier done) {
		// Eight seconds of real time. fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 8000;
		while (true) {
			idle(0);
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The city a former run saved on exit: MainActivity.saveCity keeps its index in cities. */
	static void savedCity(String city) {
		// cache("") is the folder itself, created so saveCity has a place to write.
		cache("").mkdirs();
		MainActivity m = new MainActivity();
		// The activity is built with new, only to reach saveCity and cities. A city not found in
		// cities is saved as "-1".
		m.saveCity("" + java.util.Arrays.asList(m.cities).indexOf(city));
	}

	/** The app's cache folder file, as it finds it with no card mounted. */
	static File cache(String name) {
		return new File(Environment.getExternalStorageDirectory() + "/bookstores/cache/" + name);
	}
}
