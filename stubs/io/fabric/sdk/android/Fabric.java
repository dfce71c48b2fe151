package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Fabric: keeps the kits the app starts it with, so a kit can be found by its class
 * (Answers.getInstance()). Nothing is sent anywhere. Each call of with() replaces the kits of the
 * one before.
 */
public class Fabric {

    private static final String TAG = "Fabric";

    private static Fabric singleton;

    private final Map<Class<? extends Kit>, Kit> kits = new LinkedHashMap<>();

    private Fabric(Kit... kits) {
        for (Kit kit : kits) {
            this.kits.put(kit.getClass(), kit);
        }
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        // Fabric keeps its first instance on a later with(); this stub replaces it.
        singleton = new Fabric(kits);
        Log.d(TAG, "started with kits: " + singleton.kits.keySet());
        return singleton;
    }

    /**
     * The kit of the given class that Fabric was started with, or null before with() or when it
     * was not given.
     */
    public static synchronized <T extends Kit> T getKit(Class<T> kitClass) {
        if (singleton == null) {
            return null;
        }
        return kitClass.cast(singleton.kits.get(kitClass));
    }
}
