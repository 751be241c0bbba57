/*
 * Holds one CDMA cell observation and serializes it either as JSON or as a fixed 24-byte
 * big-endian record. Both forms report age in seconds, measured against a current time the caller
 * supplies. Equality and hashing rest on the three IDs, while ordering rests on time alone, newest
 * first. Callers set the public fields directly.
 */
package com.quarivio.client.lbs.android;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

class CdmaCell implements Comparable<CdmaCell> {
    /**
     * Coordinates stay at Integer.MAX_VALUE and IDs at -1 until assigned. json and write emit
     * these defaults unchanged.
     */
    public int lat = java.lang.Integer.MAX_VALUE;
    public int lon = java.lang.Integer.MAX_VALUE;
    public int stationId = -1;
    public int networkId = -1;
    public int systemId = -1;
    /**
     * Timestamp on the same millisecond clock as the currentTime arguments, which the serializers
     * divide by 1000 to get seconds.
     */
    public long time = 0;

    @Override
    public boolean equals(Object o) {
// self check
        if (this == o) {
            return true;
        }

// null and type check
        if (!(o instanceof CdmaCell)) {
            return false;
        }

        CdmaCell cell = (CdmaCell)o;

        return this.stationId == cell.stationId && this.networkId == cell.networkId && this.systemId == cell.systemId;
    }

    /**
     * Combines exactly the three IDs that equals compares, so equal cells always hash alike.
     */
    @Override
    public int hashCode() {
        int result = 17;

        result = 31 * result + stationId;
        result = 31 * result + networkId;
        result = 31 * result + systemId;

        return result;
    }

    /**
     * Sorts in descending time order: time 5000 against 3000 returns -1, so the newer cell comes
     * first.
     */
    @Override
    public int compareTo(CdmaCell another) {
        return this.time == another.time ? 0 : (this.time < another.time ? 1 : -1);
    }

    public JSONObject json(long currentTime) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("bsid", stationId);
        json.put("sid", systemId);
        json.put("nid", networkId);
        json.put("lon", lon);
        json.put("lat", lat);
        // Age in whole seconds, truncated: currentTime 10500 with time 3000 gives 7.
        json.put("time", (currentTime - time) / 1000);

        return json;
    }

    @Deprecated
    public String toString(long currentTime) {
        long deltaTime = (currentTime - time) / 1000;

        return "deltaTime=" + deltaTime + "s; " +
                "lat=" + lat + "; " +
                "lon=" + lon + "; " +
                "stationId=" + stationId + "; " +
                "networkId=" + networkId + "; " +
                "systemId=" + systemId + "\n";
    }

    /**
     * Writes 24 bytes, each a big-endian int, in this order: nid, sid, bsid, lon, lat, age. This
     * order differs from the JSON key order, so readers must follow this sequence.
     */
    public void write(ByteArrayOutputStream baos, long currentTime) {
        // Only the low 8 bits of each shifted value reach the stream, so four writes emit the int
        // most significant byte first.
        baos.write((byte) (networkId >> 24) & 0xFF);
        baos.write((byte) (networkId >> 16) & 0xFF);
        baos.write((byte) (networkId >> 8) & 0xFF);
        baos.write((byte) (networkId) & 0xFF);

        baos.write((byte) (systemId >> 24) & 0xFF);
        baos.write((byte) (systemId >> 16) & 0xFF);
        baos.write((byte) (systemId >> 8) & 0xFF);
        baos.write((byte) (systemId) & 0xFF);

        baos.write((byte) (stationId >> 24) & 0xFF);
        baos.write((byte) (stationId >> 16) & 0xFF);
        baos.write((byte) (stationId >> 8) & 0xFF);
        baos.write((byte) (stationId) & 0xFF);

        baos.write((byte) (lon >> 24) & 0xFF);
        baos.write((byte) (lon >> 16) & 0xFF);
        baos.write((byte) (lon >> 8) & 0xFF);
        baos.write((byte) (lon) & 0xFF);

        baos.write((byte) (lat >> 24) & 0xFF);
        baos.write((byte) (lat >> 16) & 0xFF);
        baos.write((byte) (lat >> 8) & 0xFF);
        baos.write((byte) (lat) & 0xFF);

        // The age is narrowed to int with no clamp, so a time later than currentTime produces a
        // negative value.
        int temp = (int)((currentTime - time) / 1000);
        baos.write((byte) (temp >> 24) & 0xFF);
        baos.write((byte) (temp >> 16) & 0xFF);
        baos.write((byte) (temp >> 8) & 0xFF);
        baos.write((byte) (temp) & 0xFF);
    }
}
