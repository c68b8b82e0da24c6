/*
 * Stand-in for the Play Store's install-referrer service on the Robolectric device: installs
 * com.android.vending with the service that InstallReferrerClient binds to, answering with the
 * referrer and timestamps given here.
 */
package stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import static org.robolectric.Shadows.shadowOf;

public class PlayStoreStub {

    private static final String PACKAGE = "com.android.vending";

    public static void install(Application app, final String referrer, final long clickSeconds, final long installBeginSeconds) {
        PackageInfo store = new PackageInfo();
        store.packageName = PACKAGE;
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(PACKAGE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // As on a device, unbinding does not call onServiceDisconnected, and a connection that
        // is unbound gets no later onServiceConnected (here it is called within bindService).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf(app).setComponentNameAndServiceForBindService(service, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
                // The reply carries only the referrer and two timestamps; the Play Store service
                // also sends google_play_instant, which ReferrerDetails here reads as false.
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                details.putLong("referrer_click_timestamp_seconds", clickSeconds);
                details.putLong("install_begin_timestamp_seconds", installBeginSeconds);
                reply.writeNoException();
                reply.writeInt(1);
                details.writeToParcel(reply, 0);
                return true;
            }
        });
    }
}
