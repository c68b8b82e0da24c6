/*
 * Holds the SDK's settings in one shared Properties object, filled once from the
 * fennedor.properties resource when getInstance first runs and changed afterwards through set;
 * FennedorPost reads fennedorServerUrl from it on every send.
 */
package com.fennedor.tracking;

import com.fennedor.tracking.utils.FennedorLogger;

import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK's properties in memory, starting from the settings in fennedor.properties.
 */
public class FennedorProperties {

    private static FennedorProperties fennedorProperties;
    private final Properties properties = new Properties();

    private FennedorProperties() {
        try {
            InputStream settings = FennedorProperties.class.getResourceAsStream("/fennedor.properties");
            // A missing resource gives a null stream, so load throws and the catch only logs; the
            // settings then start empty and getString gives null until set is called.
            properties.load(settings);
            settings.close();
        } catch (Exception e) {
            FennedorLogger.logError("fennedor.properties not loaded: " + e.getLocalizedMessage());
        }
    }

    /**
     * synchronized so that first calls racing on two threads still create one instance.
     */
    public static synchronized FennedorProperties getInstance() {
        if (fennedorProperties == null) {
            fennedorProperties = new FennedorProperties();
        }
        return fennedorProperties;
    }

    /** A null value removes the key, as it does in the preferences. */
    public void set(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    public void set(String key, boolean value) {
        set(key, String.valueOf(value));
    }

    public String getString(String key) {
        return properties.getProperty(key);
    }
}
