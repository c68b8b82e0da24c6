package com.zenbevio.multidex.com.kalps.unity;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

/**
 * 
 * This is a base Application class for multidex apps. Use it to enable multidex on all APIs.
 * 
 */
public class DexApplication extends MultiDexApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext, because loading secondary dex files needs the
        // attached base context.
        MultiDex.install(this);
    }
	
}
