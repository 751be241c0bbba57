/*
 * Holds the phone's own position fix and emits it only when both coordinates are in range. It
 * produces either 16 big-endian bytes or JSON, with coordinates as micro-degree ints, accuracy
 * truncated to int, and age as non-negative seconds. The MAX_VALUE defaults make both outputs
 * empty until real coordinates are assigned, and reset returns the object to that state.
 */
package com.quarivio.client.lbs.android;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

class PhoneLocation {
    public double lat = java.lang.Double.MAX_VALUE;
    public double lon = java.lang.Double.MAX_VALUE;
    public float accuracy = java.lang.Float.MAX_VALUE;
    public long time = 0;

// coordinates are written as ints in micro-degrees

    public void write(ByteArrayOutputStream baos, long currentTime) {
// has the valid phone location
        if (Math.abs(lat) < 1000000 && Math.abs(lon) < 1000000) {
            // The range check rejects the MAX_VALUE defaults, so the record is either all 16 bytes
            // or nothing, and readers must know which. Example: lon 116.4 becomes 116400000.
            int temp = (int)(lon * 1000000);
            baos.write((byte) (temp >> 24) & 0xFF);
            baos.write((byte) (temp >> 16) & 0xFF);
            baos.write((byte) (temp >> 8) & 0xFF);
            baos.write((byte) (temp) & 0xFF);

            temp = (int)(lat * 1000000);
            baos.write((byte) (temp >> 24) & 0xFF);
            baos.write((byte) (temp >> 16) & 0xFF);
            baos.write((byte) (temp >> 8) & 0xFF);
            baos.write((byte) (temp) & 0xFF);

            // Truncated toward zero, so an accuracy of 12.9 is written as 12.
            temp = (int)accuracy;
            baos.write((byte) (temp >> 24) & 0xFF);
            baos.write((byte) (temp >> 16) & 0xFF);
            baos.write((byte) (temp >> 8) & 0xFF);
            baos.write((byte) (temp) & 0xFF);

            temp = (int)((currentTime - time) / 1000);
            // Clamped to zero when time is later than currentTime.
            if (temp < 0) {
                temp = 0;
            }

            baos.write((byte) (temp >> 24) & 0xFF);
            baos.write((byte) (temp >> 16) & 0xFF);
            baos.write((byte) (temp >> 8) & 0xFF);
            baos.write((byte) (temp) & 0xFF);
        }
    }

    /**
     * Restores the defaults, after which write emits no bytes and json returns null.
     */
    public void reset() {
        this.lat = java.lang.Double.MAX_VALUE;
        this.lon = java.lang.Double.MAX_VALUE;
        this.accuracy = java.lang.Float.MAX_VALUE;
        this.time = 0;
    }

    public JSONObject json(long currentTime) throws JSONException {
        JSONObject location = new JSONObject();
        // Uses the same range check as write, so the two outputs agree on when a fix exists.
        if (Math.abs(lat) < 1000000 && Math.abs(lon) < 1000000) {
            location.put("lon", (int)(lon * 1000000));
            location.put("lat", (int)(lat * 1000000));
            location.put("acc", (int)accuracy);

            int temp = (int)((currentTime - time) / 1000);
            if (temp < 0) {
                temp = 0;
            }

            location.put("time", temp);
        } else {
            // Callers must handle a null result when no fix is set.
            location = null;
        }

        return location;
    }

    @Deprecated
    public String toString(long currentTime) {
        long deltaTime = (currentTime - time) / 1000;
        // Uses the same zero clamp as write and json.
        if (deltaTime < 0) {
            deltaTime = 0;
        }

        return new StringBuilder("lat=")
                .append(lat)
                .append("; ")
                .append("lon=")
                .append(lon)
                .append("; ")
                .append("accuracy =")
                .append(accuracy)
                .append("; ")
                .append("deltaTime=")
                .append(deltaTime)
                .append("s\n").toString();
    }
}
