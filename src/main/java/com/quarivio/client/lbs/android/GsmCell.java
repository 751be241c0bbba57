/*
 * Holds one GSM cell (cid, lac) with its observation time. It serializes the cell as JSON or as a
 * 12-byte big-endian record, with age in seconds from a caller-supplied current time. Equality and
 * hashing use cid and lac only, while ordering uses time alone, newest first.
 */
package com.quarivio.client.lbs.android;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

class GsmCell implements Comparable<GsmCell> {
    public int cid = -1;
    public int lac = -1;
    /**
     * Millisecond timestamp on the same clock as the currentTime arguments.
     */
    public long time = 0;

    @Override
    public boolean equals(Object o) {
// self check
        if (this == o) {
            return true;
        }

// null and type check
        if (!(o instanceof GsmCell)) {
            return false;
        }

        GsmCell cell = (GsmCell)o;

        return this.cid == cell.cid && this.lac == cell.lac;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, keeping equal cells in the same hash bucket.
        int result = 17;

        result = 31 * result + cid;
        result = 31 * result + lac;

        return result;
    }

    /**
     * Descending by time, so sorting places the most recently observed cell first.
     */
    @Override
    public int compareTo(GsmCell another) {
        return this.time == another.time ? 0 : (this.time < another.time ? 1 : -1);
    }

    public JSONObject json(long currentTime) throws JSONException {
        JSONObject json = new JSONObject();
// keys are put in alphabetical order
        json.put("cid", cid);
        json.put("lac", lac);
        // The mcc and mnc keys are always present, but they carry no value taken from this object.
        json.put("mcc", "");
        json.put("mnc", "");
        // Whole seconds since observation, truncated by integer division.
        json.put("time", (currentTime - time) / 1000);

        return json;
    }

    @Deprecated
    public String toString(long currentTime) {
        long deltaTime = (currentTime - time) / 1000;

        return "deltaTime=" + deltaTime + "s; " +
                "cid=" + cid + "; " +
                "lac=" + lac + "\n";
    }

    /**
     * Writes 12 bytes as big-endian ints: lac, then cid, then age. Note that lac comes before cid
     * here, unlike in the JSON.
     */
    public void write(ByteArrayOutputStream baos, long currentTime) {
        baos.write((byte) (lac >> 24) & 0xFF);
        baos.write((byte) (lac >> 16) & 0xFF);
        baos.write((byte) (lac >> 8) & 0xFF);
        baos.write((byte) (lac) & 0xFF);

        baos.write((byte) (cid >> 24) & 0xFF);
        baos.write((byte) (cid >> 16) & 0xFF);
        baos.write((byte) (cid >> 8) & 0xFF);
        baos.write((byte) (cid) & 0xFF);

        // Not clamped, so a future time yields a negative age.
        int temp = (int)((currentTime - time) / 1000);
        baos.write((byte) (temp >> 24) & 0xFF);
        baos.write((byte) (temp >> 16) & 0xFF);
        baos.write((byte) (temp >> 8) & 0xFF);
        baos.write((byte) (temp) & 0xFF);
    }
}
