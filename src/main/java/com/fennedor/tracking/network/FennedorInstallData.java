/*
 * Builds the install record from the preferences and POSTs it to the install path through
 * FennedorPost. The fixed string keys and each campaign key from FennedorReferrerReceiver.sources
 * are copied as stored; the advertiser flag and both timestamps always appear, with defaults false
 * and 0; the device ids join only while their enable flags are true.
 */
package com.fennedor.tracking.network;

import android.content.Context;

import com.fennedor.tracking.FennedorReferrerReceiver;
import com.fennedor.tracking.utils.FennedorPreference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the install record: what the tracker stored in the preferences.
 */
public class FennedorInstallData extends FennedorPost {

    private static final String[] KEYS = {"fennedorAppKey", "fennedorUserId", "fennedorSenderId", "fennedorFcmToken",
            "fennedorCurrencyCode", "fennedorInstallerReferrer", "fennedorReceiverReferrer"};
    private final Context context;

    public FennedorInstallData(Context context) {
        super("install");
        this.context = context;
    }

    @Override
    JSONObject record() throws JSONException {
        FennedorPreference preference = FennedorPreference.getInstance(context);
        JSONObject record = new JSONObject();
        for (String key : KEYS) {
            // A key never stored reads as null, which put turns into an absent key.
            record.put(key, preference.getString(key, null));
        }
        for (String source : FennedorReferrerReceiver.sources) {
            record.put(source, preference.getString(source, null));
        }
        record.put("fennedorAdvertiserId", preference.getBoolean("fennedorAdvertiserId", false));
        record.put("clickTimestampSeconds", preference.getLong("clickTimestampSeconds", 0));
        record.put("installBeginTimestampSeconds", preference.getLong("installBeginTimestampSeconds", 0));
        // A stored IMEI stays out until fennedorEnableImei is true, whatever was saved earlier.
        if (preference.getBoolean("fennedorEnableImei", false)) {
            record.put("fennedorImei", preference.getString("fennedorImei", null));
        }
        if (preference.getBoolean("fennedorEnableAndroidID", false)) {
            record.put("fennedorAndroidId", preference.getString("fennedorAndroidId", null));
        }
        return record;
    }
}
