/*
 * Drives FennedorTracker on a Robolectric device against a local back end and checks which install
 * and event records arrive and what they hold. Each test starts from fresh singletons, a back end
 * on a free port and a tracker initialised with app-key; referrers come from PlayStoreStub or from
 * an INSTALL_REFERRER broadcast, and records are read back by polling the back end's lists.
 */
package com.fennedor.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.fennedor.tracking.listener.FennedorConversionListener;
import com.fennedor.tracking.utils.FennedorPreference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import stubs.BackEndStub;
import stubs.PlayStoreStub;

@RunWith(RobolectricTestRunner.class)
public class FennedorTrackerTest {

    /**
     * other must be dropped and x%3Dy must arrive decoded as x=y.
     */
    private static final String PLAY_REFERRER = "utm_source=google&utm_medium=cpc&utm_refer=x%3Dy&other=1";

    private BackEndStub backEnd;
    private Application app;
    private FennedorTracker tracker;

    @Before
    public void setUp() throws Exception {
        // The SDK's singletons outlive a test; each test starts as a new app.
        for (Class<?> type : new Class<?>[] {FennedorTracker.class, FennedorProperties.class, FennedorPreference.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Only a field whose type is its own class, the static instance field, is cleared,
                // so the next getInstance builds a new object: FennedorProperties reloads its
                // resource and FennedorPreference reopens with this test's app.
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        backEnd = new BackEndStub(0);
        // Set before init and any send, since FennedorPost reads it for each request.
        FennedorProperties.getInstance().set("fennedorServerUrl", backEnd.url());
        app = RuntimeEnvironment.getApplication();
        tracker = FennedorTracker.getInstance();
        // An empty anonymous class works because FennedorConversionListener declares no methods.
        tracker.init(app, "app-key", new FennedorConversionListener() { });
    }

    @After
    public void tearDown() {
        backEnd.stop();
    }

    /** Waits for count records; with count 0, waits a while and gives what arrived. */
    private static List<JSONObject> records(List<String> kept, int count) throws Exception {
        // For count 0 the loop ends as soon as any record arrives or after 10 sleeps, half a
        // second, because Math.max makes the target 1; otherwise it polls up to 200 sleeps, ten
        // seconds, until count records are there.
        for (int i = 0; i < (count == 0 ? 10 : 200) && kept.size() < Math.max(count, 1); i++) {
            Thread.sleep(50);
        }
        List<JSONObject> records = new ArrayList<>();
        for (String record : kept) {
            records.add(new JSONObject(record));
        }
        // Also fails when more records arrived than expected.
        assertEquals(count, records.size());
        return records;
    }

    private void broadcastReferrer(String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // Delivers the queued broadcast so the receiver has stored the referrer before the test
        // goes on.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playReferrerAndSetUpValuesReachTheInstallRecord() throws Exception {
        // The timestamps 100 and 200 are expected back as clickTimestampSeconds and
        // installBeginTimestampSeconds.
        PlayStoreStub.install(app, PLAY_REFERRER, 100, 200);
        tracker.setCustomerId("customer-1");
        tracker.enableUninstallTracking("sender-1");
        tracker.updateFcmToken("fcm-1");
        tracker.setCurrencyCode("EUR");
        tracker.canReadAdvertiserId(true);
        tracker.startTracking();
        ShadowLooper.idleMainLooper();

        JSONObject install = records(backEnd.installs, 1).get(0);
        assertEquals("app-key", install.getString("fennedorAppKey"));
        assertEquals("customer-1", install.getString("fennedorUserId"));
        assertEquals("sender-1", install.getString("fennedorSenderId"));
        assertEquals("fcm-1", install.getString("fennedorFcmToken"));
        assertEquals("EUR", install.getString("fennedorCurrencyCode"));
        assertTrue(install.getBoolean("fennedorAdvertiserId"));
        assertEquals(PLAY_REFERRER, install.getString("fennedorInstallerReferrer"));
        assertEquals(100, install.getLong("clickTimestampSeconds"));
        assertEquals(200, install.getLong("installBeginTimestampSeconds"));
        assertEquals("google", install.getString("utm_source"));
        assertEquals("cpc", install.getString("utm_medium"));
        assertEquals("x=y", install.getString("utm_refer"));
        assertFalse(install.has("other"));
        assertEquals("google", tracker.getSourceOfInstall());
        assertEquals("x=y", tracker.getReferrer());
    }

    @Test
    public void withoutPlayStoreTheBroadcastReferrerIsPolledFor() throws Exception {
        tracker.setCustomerId("customer-1");
        tracker.startTracking();
        // Six seconds of looper time with no referrer must send no install record.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        records(backEnd.installs, 0);

        broadcastReferrer("utm_source=facebook&utm_campaign=spring");
        // Three more seconds are enough here for the tracker to find the stored referrer and send.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        JSONObject install = records(backEnd.installs, 1).get(0);
        assertEquals("utm_source=facebook&utm_campaign=spring", install.getString("fennedorReceiverReferrer"));
        assertEquals("facebook", install.getString("utm_source"));
        assertEquals("spring", install.getString("utm_campaign"));
        assertEquals("facebook", tracker.getSourceOfInstall());
    }

    @Test
    public void playReferrerWinsOverTheBroadcastOne() throws Exception {
        // The broadcast arrives first, yet utm_source must be google, so the Play Store referrer
        // takes precedence.
        broadcastReferrer("utm_source=facebook");
        PlayStoreStub.install(app, PLAY_REFERRER, 100, 200);
        tracker.setCustomerId("customer-1");
        tracker.startTracking();
        ShadowLooper.idleMainLooper();

        assertEquals("google", records(backEnd.installs, 1).get(0).getString("utm_source"));
    }

    @Test
    public void deviceIdsOnlyWhileCollectedAndEmptyValuesRefused() throws Exception {
        tracker.setCustomerId("customer-1");
        tracker.setImeiData("imei-1");
        tracker.setAndroidIdData("android-1");
        // Empty values must not overwrite imei-1 or sender-1, and the empty FCM token leaves its
        // key absent.
        tracker.setImeiData("");
        tracker.enableUninstallTracking("sender-1");
        tracker.enableUninstallTracking("");
        tracker.updateFcmToken("");
        // Only IMEI collection is on, so the stored Android id must stay out of the record.
        tracker.setImeiCollection(true);
        broadcastReferrer("utm_source=facebook");
        tracker.startTracking();
        ShadowLooper.idleMainLooper();

        JSONObject install = records(backEnd.installs, 1).get(0);
        assertEquals("imei-1", install.getString("fennedorImei"));
        assertFalse(install.has("fennedorAndroidId"));
        assertEquals("sender-1", install.getString("fennedorSenderId"));
        assertFalse(install.has("fennedorFcmToken"));
    }

    @Test
    public void noCustomerIdOrNoAppKeySendsNothing() throws Exception {
        PlayStoreStub.install(app, PLAY_REFERRER, 100, 200);
        // The first start lacks a customer id and the second follows init with an empty app key;
        // neither may send.
        tracker.startTracking();
        tracker.init(app, "", null);
        tracker.setCustomerId("customer-1");
        tracker.startTracking();
        ShadowLooper.idleMainLooper();

        records(backEnd.installs, 0);
    }

    @Test
    public void eventsReachTheBackEndWithTheStoredValues() throws Exception {
        tracker.setCustomerId("customer-1");
        tracker.setCurrencyCode("EUR");
        HashMap<String, String> purchase = new HashMap<>();
        purchase.put("amount", "9.99");
        HashMap<String, String> level = new HashMap<>();
        level.put("level", "3");
        // Threads alive before the sends, so the ones made for them can be found afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        tracker.trackEvents(app, "purchase", purchase);
        tracker.trackEvents(app, "level_up", level);

        HashMap<String, JSONObject> events = new HashMap<>();
        for (JSONObject event : records(backEnd.events, 2)) {
            assertEquals("app-key", event.getString("fennedorAppKey"));
            assertEquals("customer-1", event.getString("fennedorUserId"));
            assertEquals("EUR", event.getString("fennedorCurrencyCode"));
            events.put(event.getString("eventToken"), event.getJSONObject("eventInformations"));
        }
        assertEquals("9.99", events.get("purchase").getString("amount"));
        assertEquals("3", events.get("level_up").getString("level"));
        // Each send's executor thread ends once its record is sent.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // pool- is the prefix of the default thread names from Executors; join waits up to two
            // seconds before the assert.
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                thread.join(2000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void eventWithoutContextOrTokenSendsNothing() throws Exception {
        // A null context and an empty token must each be refused.
        tracker.trackEvents(null, "purchase", new HashMap<String, String>());
        tracker.trackEvents(app, "", new HashMap<String, String>());

        records(backEnd.events, 0);
    }
}
