package com.quarivio.client.lbs.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Collects the phone's latest location fix and its serving cell, and hands them out as the
 * cipher ticket that the LBS server's loc.php reads.
 */
public class LocationManagerProxy {
    public static final String LBS_KEY = "QvLbsTicket2013k";

// cell types of the ticket header
    private static final int CELL_NONE = 0;
    private static final int CELL_GSM = 1;
    private static final int CELL_CDMA = 2;

    private static LocationManagerProxy instance = null;

    private LocationManager locationManager;
    private TelephonyManager telephonyManager;
    private PhoneLocation phoneLocation = new PhoneLocation();
    private GsmCell gsmCell = null;
    private CdmaCell cdmaCell = null;

    private LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationManagerProxy(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static synchronized LocationManagerProxy getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold on to an activity.
            instance = new LocationManagerProxy(context.getApplicationContext());
        }

        return instance;
    }

/**
 * Listens to the GPS and network providers that the phone has, takes their last known fixes,
 * and reads the serving cell.
 */
    public void startLbs() {
        List<String> providers = locationManager.getAllProviders();
        String[] wanted = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : wanted) {
            if (providers.contains(provider)) {
                try {
                    // Fixes come at most once a second with no minimum distance. Callbacks run on
                    // the main looper, so the calling thread needs no Looper.
                    locationManager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
                    // The last known fix is taken at once, so a ticket can be built before the
                    // first callback.
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null) {
                        setLocation(last);
                    }
                } catch (SecurityException e) {
// no location permission
                }
            }
        }

        updateCell();
    }

    public void stopLbs() {
        locationManager.removeUpdates(listener);
    }

    /**
     * This only drops the singleton. Listening goes on until stopLbs removes the listener.
     */
    public void destroy() {
        synchronized (LocationManagerProxy.class) {
            instance = null;
        }
    }

/**
 * The ticket: 3 header bytes (cell type, cell count, 1 when a fix follows), the fix, the cells,
 * zero bytes up to a multiple of 16, AES with LBS_KEY, as lowercase hex. Null when neither a fix
 * nor a cell is known.
 */
    public synchronized String requestLbsCipherTicket() {
        // The cell is read again for every ticket.
        updateCell();
// the same test as PhoneLocation.write, so the flag matches the bytes that follow
        boolean hasFix = Math.abs(phoneLocation.lat) < 1000000 && Math.abs(phoneLocation.lon) < 1000000;
        // updateCell sets at most one of the two, so the order only picks GSM when that is the
        // cell.
        int cellType = gsmCell != null ? CELL_GSM : (cdmaCell != null ? CELL_CDMA : CELL_NONE);
        if (!hasFix && cellType == CELL_NONE) {
            return null;
        }

        long now = System.currentTimeMillis();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(cellType);
        // The cell count is 0 or 1.
        baos.write(cellType == CELL_NONE ? 0 : 1);
        baos.write(hasFix ? 1 : 0);
        if (hasFix) {
            phoneLocation.write(baos, now);
        }
        if (gsmCell != null) {
            gsmCell.write(baos, now);
        } else if (cdmaCell != null) {
            cdmaCell.write(baos, now);
        }
        // This pads to the 16-byte AES block: a 45-byte body gets 3 zero bytes to reach 48.
        while (baos.size() % 16 != 0) {
            baos.write(0);
        }

        return AESEncrypt.byte2HexString(AESEncrypt.encrypt(baos.toByteArray(), LBS_KEY));
    }

    /**
     * Synchronized because fixes arrive on the main looper while a ticket may be built on another
     * thread.
     */
    private synchronized void setLocation(Location location) {
// an older fix does not replace a newer one
        if (location.getTime() < phoneLocation.time) {
            return;
        }
        phoneLocation.lat = location.getLatitude();
        phoneLocation.lon = location.getLongitude();
        phoneLocation.accuracy = location.getAccuracy();
        phoneLocation.time = location.getTime();
    }

    private synchronized void updateCell() {
        CellLocation cellLocation = null;
        // Both are cleared first, so a lost cell leaves no stale cell in the ticket.
        gsmCell = null;
        cdmaCell = null;
        try {
            cellLocation = telephonyManager.getCellLocation();
        } catch (SecurityException e) {
// no location permission
        }

        // A null cell location, as without permission, leaves both cells null.
        if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsm = (GsmCellLocation) cellLocation;
            gsmCell = new GsmCell();
            gsmCell.cid = gsm.getCid();
            gsmCell.lac = gsm.getLac();
            gsmCell.time = System.currentTimeMillis();
        } else if (cellLocation instanceof CdmaCellLocation) {
            CdmaCellLocation cdma = (CdmaCellLocation) cellLocation;
            cdmaCell = new CdmaCell();
            cdmaCell.stationId = cdma.getBaseStationId();
            cdmaCell.networkId = cdma.getNetworkId();
            cdmaCell.systemId = cdma.getSystemId();
            cdmaCell.lat = cdma.getBaseStationLatitude();
            cdmaCell.lon = cdma.getBaseStationLongitude();
            cdmaCell.time = System.currentTimeMillis();
        }
    }
}
