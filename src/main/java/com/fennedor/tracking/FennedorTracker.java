package com.fennedor.tracking;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.fennedor.tracking.listener.FennedorConversionListener;
import com.fennedor.tracking.network.FennedorEventData;
import com.fennedor.tracking.network.FennedorInstallData;
import com.fennedor.tracking.utils.FennedorLogger;
import com.fennedor.tracking.utils.FennedorPreference;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FennedorTracker {

    private static FennedorTracker fennedorTracker;
    private Handler handler;
    private String appKey;
    private String userId;
    private Context context;
    private FennedorConversionListener fennedorConversionListener;
    private String senderId;
    private String fcmToken;
    private String androidId;
    private String imei;


    private FennedorTracker() {
        FennedorProperties.getInstance();
    }

    /**
     * The instance is created lazily on first use. The constructor touches FennedorProperties so
     * that it exists before any setter writes to it.
     */
    public static FennedorTracker getInstance() {
        FennedorLogger.logDebug(" FennedorTracker");

        if (fennedorTracker == null) {
            fennedorTracker = new FennedorTracker();
        }

        return fennedorTracker;
    }

    public void init(Context context, String appKey, FennedorConversionListener fennedorConversionListener) {
        FennedorLogger.logDebug("FennedorTracker  init");
        this.context = context;
        this.fennedorConversionListener = fennedorConversionListener;
        this.appKey = appKey;
        setProperty("fennedorAppKey", appKey);
    }

    public void setCustomerId(String customerId) {
        FennedorLogger.logDebug("FennedorTracker  setCustomerId : " + customerId);

        this.userId = customerId;
        setProperty("fennedorUserId", customerId);
    }


    /**
     * Requires a non-empty customer id and app key. Otherwise it only logs and never connects to
     * the referrer service.
     */
    public void startTracking() {
        FennedorLogger.logDebug(" FennedorTracker startTracking ");
        if (TextUtils.isEmpty(userId)) {
            FennedorLogger.logError("Customer Id should be set before startTracking is called");
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            FennedorLogger.logError("App key should be set before startTracking is called");
            return;
        }

        useInstallReferrerClient();
    }

    /**
     * This method is used to enable uninstallation tracking in the current instance of the SDK.
     * If senderId is empty, an error 'senderId cannot be null' is logged and nothing is changed.
     */
    public void enableUninstallTracking(String senderId) {
        if(TextUtils.isEmpty(senderId)) {
            FennedorLogger.logError("senderId cannot be null");
            return;
        }
        this.senderId = senderId;
        setProperty("fennedorSenderId", senderId);
    }

    /**
     * This method is used to update the FCM token.
     */
    public void updateFcmToken(String fcmToken) {
        if(TextUtils.isEmpty(fcmToken)) {
            FennedorLogger.logError("FCM token cannot be null");
            return;
        }
        this.fcmToken = fcmToken;
        setProperty("fennedorFcmToken", fcmToken);
    }

    /**
     * This method is used to pass the imei number in string format.
     */

    public void setImeiData(String imei) {
        if(TextUtils.isEmpty(imei)) {
            FennedorLogger.logError("IMEI value cannot be null");
            return;
        }

        this.imei = imei;
        setProperty("fennedorImei",imei);
    }
    public void setAndroidIdData(String androidId) {
        if(TextUtils.isEmpty(androidId)) {
            FennedorLogger.logError("AndroidId value cannot be null");
            return;
        }

        this.androidId = androidId;
        setProperty("fennedorAndroidId",androidId);
    }



    public void setImeiCollection(boolean isEnabled) {
        setProperty("fennedorEnableImei",isEnabled);
    }

    public void setAndroidIdCollection(boolean isEnabled) {
        setProperty("fennedorEnableAndroidID",isEnabled);
    }

    /**
     * This method is used to set the currency code to use with revenue tracking. Pass a valid
     * ISO 4217 currency code, for example "EUR".
     */
    public void setCurrencyCode(String currencyCode) {
        setProperty("fennedorCurrencyCode", currencyCode);
    }

    /**
     * This method is used to allow reading advertiser id.
     */
    public void canReadAdvertiserId(boolean isEnabled) {
        setProperty("fennedorAdvertiserId", isEnabled);
    }

    /**
     * This method is used to track events.
     */
    public void trackEvents(Context context,String eventToken, HashMap<String, String> eventInformations)
    {
        // Events are checked only for a context and a non-empty token. eventInformations is passed
        // on as given.
        if(context==null){
            FennedorLogger.logError("Context cannot be null");
            return;
        }
        if(TextUtils.isEmpty(eventToken)) {
            FennedorLogger.logError("Event TOken value cannot be null");
            return;
        }
        FennedorEvent fennedorEvent= new FennedorEvent(eventToken,eventInformations);
        runInBackground(new FennedorEventData(context,fennedorEvent));
    }


    /**
     * Writes to both the in-memory properties and the preferences. The context passed to
     * FennedorPreference is the one given to init, and it is null before init is called.
     */
    private void setProperty(String key, String value) {
        FennedorProperties.getInstance().set(key, value);
        FennedorPreference.getInstance(context).writeString(key, value);
    }

    private void setProperty(String key, boolean value) {
        FennedorProperties.getInstance().set(key, value);
        FennedorPreference.getInstance(context).writeBoolean(key, value);
    }

    private boolean checkFineLocationPermission(Context context) {
        int res = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    InstallReferrerClient mReferrerClient;
    InstallReferrerStateListener stateListener;
    int installReferrerConnectCount = 0;

    private void useInstallReferrerClient() {


        // Each call ends the previous client's connection, then builds a new client and listener,
        // which replace the previous ones in these fields.
        if (mReferrerClient != null) {
            mReferrerClient.endConnection();
        }
        mReferrerClient = InstallReferrerClient.newBuilder(context).build();

        stateListener = new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        FennedorLogger.logInfo("InstallReferrer connections established");
                        // The order matters here. updateInstallReferrer writes
                        // fennedorInstallerReferrer, and getReferrerValues reads it right after.
                        updateInstallReferrer();
                        mReferrerClient.endConnection();
                        getReferrerValues();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        FennedorLogger.logInfo("InstallReferrer FEATURE_NOT_SUPPORTED");
                        // When the Play API is not usable, this falls back to whatever referrer is
                        // already stored.
                        getReferrerValues();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        FennedorLogger.logInfo("InstallReferrer SERVICE_UNAVAILABLE");
                        getReferrerValues();
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // Retry the connection a limited number of times.
                installReferrerConnectCount++;
                FennedorLogger.logError("onInstallReferrerServiceDisconnected  count:" + installReferrerConnectCount);
                // The counter is never reset, so there are at most three reconnects over the
                // tracker's lifetime, even across repeated startTracking calls.
                if (installReferrerConnectCount < 4) {
                    mReferrerClient.startConnection(stateListener);
                }
            }
        };

        mReferrerClient.startConnection(stateListener);


    }

    private void updateInstallReferrer() {

        // Any failure is logged and swallowed. Nothing is written, so getReferrerValues falls back
        // to the receiver value or keeps polling.
        try {
            ReferrerDetails response = mReferrerClient.getInstallReferrer();
            String installReferrer = response.getInstallReferrer();

            long referrerClickTimestampSeconds = response.getReferrerClickTimestampSeconds();
            long installBeginTimestampSeconds = response.getInstallBeginTimestampSeconds();
            FennedorLogger.logDebug("updateInstallReferrer  installReferrer : " + installReferrer);
            FennedorLogger.logDebug("updateInstallReferrer  clickTimestampSeconds : " + referrerClickTimestampSeconds);
            FennedorLogger.logDebug("updateInstallReferrer  installBeginTimestampSeconds : " + installBeginTimestampSeconds);

            FennedorPreference.getInstance(context).writeString("fennedorInstallerReferrer", installReferrer);
            FennedorPreference.getInstance(context).writeLong("clickTimestampSeconds", referrerClickTimestampSeconds);
            FennedorPreference.getInstance(context).writeLong("installBeginTimestampSeconds", installBeginTimestampSeconds);

        } catch (Exception e) {
            FennedorLogger.logInfo("updateInstallReferrer exp: " + e.getLocalizedMessage());
        }


    }

    private void getReferrerValues() {
        FennedorLogger.logInfo(" getReferrerValues   ");
        String referrerString = FennedorPreference.getInstance(context).getString("fennedorReceiverReferrer", null);
        String installerReferrer = FennedorPreference.getInstance(context).getString("fennedorInstallerReferrer", null);
        FennedorLogger.logInfo(" getReferrerValues  referrerString : " + referrerString);
        FennedorLogger.logInfo(" getReferrerValues  installerReferrer : " + installerReferrer);

        // Removes every pending callback on this handler so that only one retry chain runs.
        // Without it, each pass could add another 3000 ms poll.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // The Play install referrer takes precedence; the value stored under
        // fennedorReceiverReferrer is used only when no Play referrer has been stored.
        if (!TextUtils.isEmpty(installerReferrer)) {
            updateCampaignAndSendInstallData(installerReferrer);
        } else if (!TextUtils.isEmpty(referrerString)) {
            updateCampaignAndSendInstallData(referrerString);
        } else {
            // No referrer stored yet; check again later.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FennedorLogger.logInfo(" Check get Refferrer Details  ");
                    getReferrerValues();

                }
            }, 3000);
        }
    }


    private void updateCampaignAndSendInstallData(String referrerString) {
        // Empty input sends nothing and schedules another lookup in 2000 ms.
        if(TextUtils.isEmpty(referrerString)) {
            FennedorLogger.logError(" updateCampaignAndSendInstallData referrerString is empty");
            Handler handler  = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getReferrerValues();
                }
            }, 2000);
            return;
        }
        try {

            // Only keys listed in FennedorReferrerReceiver.sources are kept. Each one is written
            // to both preferences and in-memory properties, and all other keys are ignored.
            Map<String, String> referrerMap = getHashMapFromQuery(referrerString);
            if (referrerMap != null) {
                for (String source : FennedorReferrerReceiver.sources) {
                    String value = referrerMap.get(source);
                    if (value != null) {
                        FennedorPreference.getInstance(context).writeString(source, value);
                        FennedorProperties.getInstance().set(source, value);
                    }
                }
            }
        } catch (Exception e) {
            FennedorLogger.logError(" getReferrerValues Exc : :" + e.getLocalizedMessage());

        }
        // Install data is sent even when parsing threw or matched no source keys.
        runInBackground(new FennedorInstallData(context));
    }

    /**
     * Every call creates its own single-thread executor, and the task runs about 5 ms later off
     * the calling thread. The executor is shut down, so its thread ends once the task has run.
     */
    private void runInBackground(FennedorInstallData fennedorInstallData) {
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(fennedorInstallData, 5, TimeUnit.MILLISECONDS);
        scheduler.shutdown();
    }

    private void runInBackground(FennedorEventData fennedorEventData) {
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(fennedorEventData, 5, TimeUnit.MILLISECONDS);
        scheduler.shutdown();
    }


    /**
     * Splits on "&" and decodes each side as UTF-8, which also turns "+" into a space. Pairs with
     * no "=" or a leading "=" are skipped, as are pairs that fail to decode. The value keeps any
     * later "=", and a repeated key keeps its last value. For example,
     * "utm_source=a&utm_refer=x%3Dy&z" gives {utm_source=a, utm_refer=x=y}.
     */
    private Map<String, String> getHashMapFromQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> queryPairs = new LinkedHashMap<String, String>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            FennedorLogger.logDebug(" getHashMapFromQuery : pair : " + pair);
            try {
                if (pair.length() > 0 && idx > 0) {
                    queryPairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                }
            } catch (Exception e) {
            }
        }
        return queryPairs;
    }


    /**
     * Reads the in-memory property that the referrer parse sets when utm_source is one of
     * FennedorReferrerReceiver.sources.
     */
    public String getSourceOfInstall() {
        return FennedorProperties.getInstance().getString("utm_source");
    }

    public String getReferrer() {
        return FennedorProperties.getInstance().getString("utm_refer");
    }
}
