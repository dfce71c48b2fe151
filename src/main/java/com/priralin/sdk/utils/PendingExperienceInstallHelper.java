/*
 * Scans an unpacked bundle folder for experiences to install and keeps them in a static list of
 * (name, flag) pairs shared across the process. setPendingBundleExperienceInstall appends rather
 * than replaces, so repeated calls add up until clearPendingExperienceInstall swaps in a new empty
 * list. A list obtained earlier from getPendingBundleExperienceInstall keeps its old entries after
 * that swap.
 */
package com.priralin.sdk.utils;

import android.util.Pair;

import java.io.File;
import java.util.ArrayList;

public class PendingExperienceInstallHelper {

    private static ArrayList<Pair<String, Boolean>> pendingExperiences = new ArrayList<>();

    public static ArrayList<Pair<String, Boolean>> getPendingBundleExperienceInstall() {
        return pendingExperiences;
    }

    /**
     * Directories named "experience_X" are renamed to "X" and queued with false; a missing folder
     * queues nothing.
     */
    static public void setPendingBundleExperienceInstall(String bundlePath) {
        File bundleFolder = new File(bundlePath);
        File[] entries = bundleFolder.listFiles();
        if (entries == null) return;
        for (File entry : entries) {
            if (!entry.isDirectory()) continue;
            String entryName = entry.getName();
            if (!entryName.startsWith("experience_"))
                continue;
            // replace removes every occurrence, not only the prefix: "experience_a_experience_b"
            // becomes "a_b".
            entryName = entryName.replace("experience_", "");
            // A folder that could not be renamed is not queued.
            if (!entry.renameTo(new File(entry.getParentFile().getAbsolutePath(), entryName))) continue;
            pendingExperiences.add(new Pair<>(entryName, false));
        }

        // Each subfolder of local-dbs except "__shared" is queued as-is with true.
        File localDbFolder = new File(bundlePath + "/local-dbs");
        if (localDbFolder.exists()) {
            entries = localDbFolder.listFiles();
            for (File entry : entries) {
                if (!entry.isDirectory() || entry.getName().equals("__shared")) continue;
                pendingExperiences.add(new Pair<>(entry.getName(), true));
            }
        }
    }

    static public void clearPendingExperienceInstall() {
        pendingExperiences = new ArrayList<Pair<String, Boolean>>();
    }

}
