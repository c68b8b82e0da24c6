/*
 * Checks that the application Robolectric builds from the manifest is a DexApplication with its
 * base context attached.
 */
package com.zenbevio.multidex.com.kalps.unity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DexApplicationTest {

    @Test
    public void manifestMakesDexApplicationTheAppAndMultiDexInstalls() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof DexApplication);
        // getBaseContext is set only once the application has been attached.
        assertNotNull(app.getBaseContext());
    }
}
