/*
 * Builds the JSON body of one event and, through FennedorPost.run, POSTs it to the event path. App
 * key, user id and currency code are read from the preferences when run builds the record, not
 * when the object is made.
 */
package com.fennedor.tracking.network;

import android.content.Context;

import com.fennedor.tracking.FennedorEvent;
import com.fennedor.tracking.utils.FennedorPreference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an event record: the event with the app key, customer id and currency code.
 */
public class FennedorEventData extends FennedorPost {

    private final Context context;
    private final FennedorEvent fennedorEvent;

    public FennedorEventData(Context context, FennedorEvent fennedorEvent) {
        super("event");
        this.context = context;
        this.fennedorEvent = fennedorEvent;
    }

    @Override
    JSONObject record() throws JSONException {
        FennedorPreference preference = FennedorPreference.getInstance(context);
        JSONObject record = new JSONObject();
        // org.json's put removes the key for a null value, so a preference never set is absent
        // from the record rather than null.
        record.put("fennedorAppKey", preference.getString("fennedorAppKey", null));
        record.put("fennedorUserId", preference.getString("fennedorUserId", null));
        record.put("fennedorCurrencyCode", preference.getString("fennedorCurrencyCode", null));
        record.put("eventToken", fennedorEvent.getEventToken());
        if (fennedorEvent.getEventInformations() != null) {
            // Without details the eventInformations key is left out altogether.
            record.put("eventInformations", new JSONObject(fennedorEvent.getEventInformations()));
        }
        return record;
    }
}
