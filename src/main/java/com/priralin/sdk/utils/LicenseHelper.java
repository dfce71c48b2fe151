/*
 * Reads licence key strings from the calling activity's manifest meta-data into a static map
 * shared by the whole process, which getLicenseData hands out. loadDataFromManifest must run
 * first, because until then the map is empty; each later call overwrites the same seven entries.
 * Keys missing from the meta-data, or an activity the package manager cannot find, are stored as
 * empty strings.
 */
package com.priralin.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class LicenseHelper
{
    private static final String LICENSE_MANIFEST_KEY_USER_KEY = "com.priralin.LicenseUserKey";
    private static final String LICENSE_MANIFEST_KEY_SECRET_KEY = "com.priralin.LicenseSecretKey";

    private static final String LICENSE_MANIFEST_KEY_DRAFT_USER_KEY = "com.priralin.LicenseDraftUserKey";
    private static final String LICENSE_MANIFEST_KEY_DRAFT_SECRET_KEY = "com.priralin.LicenseDraftSecretKey";

    private static final String LICENSE_MANIFEST_KEY_REAL_KEY = "com.priralin.LicenseRealKey";
    private static final String LICENSE_MANIFEST_KEY_DRAFT_REAL_KEY = "com.priralin.LicenseDraftRealKey";

    private static final String LICENSE_MANIFEST_VISAGE_FILENAME = "com.priralin.VisageLicenseFilename";

    private static Map<String, String> licenseData = new HashMap<>();

    /**
     * Reads only the meta-data declared on this activity's own element, not on the application
     * element, so the keys must be declared on the activity passed in.
     */
    private static String getManifestKeyValue(Activity context, String key)
    {
        try
        {
            ActivityInfo ai = context.getPackageManager().getActivityInfo(context.getComponentName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle == null) return "";

            // The default "" is returned when the key is missing, and also when the manifest
            // stored the value as a non-string, such as a plain number.
            return bundle.getString(key, "");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return "";
    }

    public static void loadDataFromManifest(Activity ctx)
    {
        licenseData.put("UserKey", getManifestKeyValue(ctx, LICENSE_MANIFEST_KEY_USER_KEY));
        licenseData.put("SecretKey", getManifestKeyValue(ctx, LICENSE_MANIFEST_KEY_SECRET_KEY));

        licenseData.put("DraftUserKey", getManifestKeyValue(ctx, LICENSE_MANIFEST_KEY_DRAFT_USER_KEY));
        licenseData.put("DraftSecretKey", getManifestKeyValue(ctx, LICENSE_MANIFEST_KEY_DRAFT_SECRET_KEY));

        licenseData.put("LicenseKey", getManifestKeyValue(ctx, LICENSE_MANIFEST_KEY_REAL_KEY));
        licenseData.put("DraftLicenseKey", getManifestKeyValue(ctx, LICENSE_MANIFEST_KEY_DRAFT_REAL_KEY));

        licenseData.put("VisageLicenseKey", getManifestKeyValue(ctx, LICENSE_MANIFEST_VISAGE_FILENAME));
    }

    /**
     * Returns the shared map itself, so changes made by one caller are seen by every later caller.
     */
    public static Map<String, String> getLicenseData(Context ctx)
    {
        return licenseData;
    }
}
