/*
 * Stores the referrer extra of an INSTALL_REFERRER broadcast in the preferences as
 * fennedorReceiverReferrer, where FennedorInstallData picks it up for the install record.
 */
package com.fennedor.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fennedor.tracking.utils.FennedorLogger;
import com.fennedor.tracking.utils.FennedorPreference;

/**
 * Receives com.android.vending.INSTALL_REFERRER and stores its referrer for FennedorTracker.
 */
public class FennedorReferrerReceiver extends BroadcastReceiver {

    /** The campaign keys that the tracker keeps from a referrer. */
    public static final String[] sources = {"utm_source", "utm_medium", "utm_term", "utm_content", "utm_campaign", "utm_refer"};

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        FennedorLogger.logInfo("FennedorReferrerReceiver referrer : " + referrer);
        // Each broadcast replaces the previous value; with no extra, putString with null removes
        // the key.
        FennedorPreference.getInstance(context).writeString("fennedorReceiverReferrer", referrer);
    }
}
