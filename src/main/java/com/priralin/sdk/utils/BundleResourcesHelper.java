/*
 * Copies bundled offline content into the app's files directory once per app version. init
 * compares the installed versionName with the one saved in SharedPreferences. On a change, if the
 * asset to_copy/offline.zip exists, it clears the files directory, unzips the archive there, saves
 * the version, sets the assets-ready flag and flags a pending experience install. Without the
 * archive it only saves the version and sets the flag.
 */
package com.priralin.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class BundleResourcesHelper {

    /**
     * Made on the first getInstance call and keeps that first Context; contexts passed later are
     * ignored.
     */
    private static BundleResourcesHelper instance = null;
    private Context context;

    private static final String ASSETS_READY = "com.priralin.sdk.assets";
    private static final String VERSION_KEY = "com.priralin.sdk.version";

    public static BundleResourcesHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BundleResourcesHelper(context);
        }
        return instance;
    }

    private  BundleResourcesHelper(Context context) {
        this.context = context;
    }

    public void init() {
        prepareAssets();
    }

    private void prepareAssets() {

        try {
            String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            // The empty default on first run never equals a real versionName, so extraction runs
            // then.
            String savedVersion = prefs.getString(VERSION_KEY, "");


            // Check previous saved version to update if is needed and save new one.
            boolean needToUpdate = !savedVersion.equals(appVersion);

            if (needToUpdate) {

                boolean offlineExists = FileSystemUtils.assetExist(context, "to_copy", "offline.zip");

                if (offlineExists) {
                    // Everything under the files directory is removed first, so files from an
                    // older version do not remain.
                    FileSystemUtils.removeFiles(new File(context.getFilesDir().getAbsolutePath()));

                    FileExtractor fileExtractor = new FileExtractor(context.getAssets().open("to_copy/offline.zip"), context.getFilesDir().getAbsolutePath());
                    boolean unzipped = fileExtractor.unzip();

                    if (unzipped) {

                        // Save sdk version extracted
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(VERSION_KEY, appVersion);
                        editor.putBoolean(ASSETS_READY, true);
                        editor.apply();

                        PendingExperienceInstallHelper.setPendingBundleExperienceInstall(context.getFilesDir().getAbsolutePath());
                    } else {
                        // The version is not saved on this path, so the next init sees a mismatch
                        // and tries again.
                        assetsInitError();

                        // Mark assets as not ready
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(ASSETS_READY, false);
                        editor.apply();
                    }
                } else {
                    // Save sdk version, nothing to extract
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(VERSION_KEY, appVersion);
                    editor.putBoolean(ASSETS_READY, true);
                    editor.apply();
                }

            }

        } catch (Exception e) {
            // Any exception, such as an unreadable asset, also leaves the version unsaved, so the
            // next init retries.
            assetsInitError();
            e.printStackTrace();
        }
    }

    private void assetsInitError() {

    }
}
