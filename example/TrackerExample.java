/*
 * Runs the SDK once as an app would on a Robolectric device: the server URL and PlayStoreStub are
 * set up first, then the tracker is initialised, given a customer id, started and sent two events,
 * and what the local back end received is printed.
 */
package example;

import android.app.Application;

import com.fennedor.tracking.FennedorProperties;
import com.fennedor.tracking.FennedorTracker;
import com.fennedor.tracking.listener.FennedorConversionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.HashMap;

import stubs.BackEndStub;
import stubs.PlayStoreStub;

/** One run of the SDK as an app uses it: mvn -q test -Dtest=TrackerExample */
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {

    @Test
    public void run() throws Exception {
        // The host's part: a back end and a Play Store with a referrer.
        BackEndStub backEnd = new BackEndStub(0);
        // Port 0 lets the system choose a free port, so the address is read back from the back end
        // rather than fixed.
        FennedorProperties.getInstance().set("fennedorServerUrl", backEnd.url());
        Application app = RuntimeEnvironment.getApplication();
        PlayStoreStub.install(app, "utm_source=google&utm_campaign=winter&utm_refer=friend%3D42", 1700000000, 1700000060);

        // The app's part.
        FennedorTracker tracker = FennedorTracker.getInstance();
        tracker.init(app, "example-app-key", new FennedorConversionListener() { });
        tracker.setCustomerId("customer-42");
        tracker.startTracking();
        // Runs anything startTracking queued on the main looper before the events go out.
        ShadowLooper.idleMainLooper();
        tracker.trackEvents(app, "purchase", new HashMap<>(Collections.singletonMap("amount", "4.99")));
        tracker.trackEvents(app, "level_up", new HashMap<>(Collections.singletonMap("level", "2")));
        // The sends run on other threads, so this fixed wait decides which records have arrived by
        // the time they are printed.
        Thread.sleep(1000);

        System.out.println("source of install: " + tracker.getSourceOfInstall());
        System.out.println("referrer: " + tracker.getReferrer());
        System.out.println("install records: " + backEnd.installs);
        System.out.println("event records: " + backEnd.events);
        backEnd.stop();
    }
}
