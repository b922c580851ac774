/*
 * Builds a purchase-update record for JSON: the receipt type, product id, duration and start time,
 * plus the purchase receipt text parsed into a map. The constructor does all the work, and
 * toString serialises the annotated fields through the shared Jackson mapper.
 */
package com.tellalio.android.argus.api.model;

import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/*
 *
 * This class is for update receipt.  Creating this class instance  providing purchasereceipt,
 * which is parsed from JSON into a map.
 */

public class UpdateReceipt {
    private final static String LOG_TAG = UpdateReceipt.class.getSimpleName();

    @JsonProperty("type")
    private String mType;

    @JsonProperty("productId")
    private String mProductId;

    @JsonProperty("duration")
    private long mDuration;

    @JsonProperty("starttime")
    private long mStartTime;

    @JsonProperty("receipt")
    private Map mReceipt;

    public UpdateReceipt(long duration, String reciptType, String pid,String purchaseReceipt){

        mType=reciptType;

        mProductId = pid;

        mDuration = duration;

        // The start time is the moment of construction in milliseconds since the epoch, not a time
        // read from the receipt.
        mStartTime = new Date().getTime();

        Map  receiptvalue;

        ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();

        try {

            receiptvalue=objectMapper.readValue(purchaseReceipt, HashMap.class);

            mReceipt=receiptvalue;

        }catch(IOException e){

            // On a parse failure the error is only logged, so the object is still built with
            // mReceipt left null.
            Log.e(LOG_TAG, "IOException inside Updatereceipt :", e);
        }
    }

    @Override
    public String toString() {
        String jsonString = "";
        // Returns the JSON text, or the empty string if Jackson fails.
        try {
            jsonString = ObjectMapperProvider.getSharedJsonInstance().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            Log.e(LOG_TAG, "JsonProcessingException  : ", e);
        }
        return jsonString;
      }
    }
