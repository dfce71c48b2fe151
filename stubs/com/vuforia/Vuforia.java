/*
 * Stand-in for the Vuforia tracking engine's Java entry point (com.vuforia.Vuforia), which is not
 * here and is not rebuilt. It keeps the parameters it is given (but not the activity); its licence
 * check always refuses, so init leaves the engine uninitialised.
 */
package com.vuforia;

import android.app.Activity;

public class Vuforia {

    public static final int GL_20 = 1;

    private static boolean initialized = false;
    private static int initFlags;
    private static String licenseKey;
    private static int allowedFusionProviders;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitParameters(Activity activity, int flags, String licenseKey) {
        Vuforia.initFlags = flags;
        Vuforia.licenseKey = licenseKey;
    }

    public static void setAllowedFusionProviders(int providers) {
        allowedFusionProviders = providers;
    }

    /**
     * The licence check is not rebuilt and refuses every key, so the engine stays uninitialised.
     * Returns the progress reached: -1 for a refused start.
     */
    public static int init() {
        initialized = false;
        return -1;
    }

    /**
     * A handheld device shows the camera image behind the rendering, so the surface needs no alpha.
     */
    public static boolean requiresAlpha() {
        // Fixed false in this stub; Vuforia returns true on see-through eyewear.
        return false;
    }

    public static void deinit() {
        initialized = false;
    }
}
