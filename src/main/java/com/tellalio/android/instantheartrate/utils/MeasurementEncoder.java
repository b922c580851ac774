/*
 * Packs timestamped integer readings into one binary block and returns it as Base64. Two shared
 * instances are created on first use, and reset replaces both with empty ones. The first add
 * writes an 8-byte little-endian start timestamp as a header. Each add then appends a 9-byte
 * little-endian record: a type byte, an int offset from the start time and an int value.
 * getDataAsBase64 joins the header and the records in the order they were added.
 */
package com.tellalio.android.instantheartrate.utils;

import android.util.Base64;

import com.tellalio.android.argus.utils.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class MeasurementEncoder {

    private static final String LOG_TAG = "MeasurementEncoder";

    public static final byte TYPE_RAW       = 0x00;

    private ArrayList<byte[]> readings;
    private ByteBuffer dataBuffer;
    private ByteBuffer startBuffer;

    /**
     * Header bytes. Once the first add has run, they hold that reading's timestamp.
     */
    private byte[] start = new byte[8];

    private long startTime;
    private int timeDiff;

    private static MeasurementEncoder encoder;
    private static MeasurementEncoder encoder_legacy;

    private MeasurementEncoder(){
        readings = new ArrayList<byte[]>(100000);
        startBuffer = ByteBuffer.allocate(8);
        dataBuffer = ByteBuffer.allocate(9);
        startBuffer.order(ByteOrder.LITTLE_ENDIAN);
        dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
        startTime = 0;
    }

    public static MeasurementEncoder instance(){
        if(encoder == null){
            encoder = new MeasurementEncoder();
        }

        return encoder;
    }

    public static MeasurementEncoder secondInstance(){
        if(encoder_legacy == null){
            encoder_legacy = new MeasurementEncoder();
        }

        return encoder_legacy;
    }

    public void add(byte type, int value, long timestamp){
        if(readings.size() == 0){
            startBuffer.putLong(timestamp);
            // start shares startBuffer's backing array. It is written only while readings is
            // empty, so later adds leave the header unchanged.
            start = startBuffer.array();
            startTime = timestamp;
        }

        // The offset is taken from the first reading's timestamp. For example, start 1000 and
        // timestamp 1500 give 500; differences outside int range wrap on the cast.
        timeDiff = (int) (timestamp - startTime);

        dataBuffer.put(type);
        dataBuffer.putInt(timeDiff);
        dataBuffer.putInt(value);
        // The clone is required because dataBuffer's array is reused; without it every stored
        // record would alias the same 9 bytes.
        readings.add(dataBuffer.array().clone());
        // Resets the position so the next add writes from index 0 again.
        dataBuffer.clear();
        startBuffer.clear();
    }

    /**
     * Callers that still hold an old instance keep its data, because only the static references
     * are replaced.
     */
    public static void reset(){
        Log.i(LOG_TAG,"reset()");
        encoder = new MeasurementEncoder();
        encoder_legacy = new MeasurementEncoder();
    }

    public String getDataAsBase64(){
        // The size is 8 plus 9 per reading; for example, 3 readings give 35 bytes.
        byte[] data = new byte[start.length + readings.size() * 9];

        for(int i = 0; i < start.length; i++){
            data[i] = start[i];
        }

        byte[] val;

        for(int i = 0; i < readings.size(); i++){
            val = readings.get(i);
            for(int j = 0; j < val.length; j++){
                // Record i starts at 8 + 9*i; for example, the third record (i = 2) occupies bytes
                // 26 to 34.
                data[start.length + i * 9 + j] = val[j];
            }
        }

        String s;

        try{
            s = Base64.encodeToString(data, Base64.NO_WRAP);
        }
        catch(Exception ex){
            Log.e(LOG_TAG, "could not encode to base64", ex);
            // An empty string signals that encoding failed.
            s = "";
        }

        return s;
    }
}
