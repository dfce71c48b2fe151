package com.priralin.apps.milkaapp.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Simple library to handle Zip File Extraction from an existing Zip or InputStream
 * <p>
 * Internally uses the Java API's ZipInputStream and FileOutputStream
 * We just wrap that into a simple to use class
 */

public class FileExtractor {

    private String _zipFile;
    private String _location;
    private InputStream in;

    /**
     * Appends a trailing slash so that entry names can be concatenated directly, and creates the
     * target directory up front.
     */
    public FileExtractor(String zipFile, String location) {
        _zipFile = zipFile;
        _location = location;
        _location += _location.endsWith("/") ? "" : "/";
        dirChecker("");
    }

    public FileExtractor(InputStream zipFile, String location) {
        in = zipFile;
        this._location = location;
        _location += _location.endsWith("/") ? "" : "/";
        dirChecker("");
    }

    public boolean unzip() {
        ZipInputStream zin = null;
        try {

            if (_zipFile != null) {
                FileInputStream fin = new FileInputStream(_zipFile);
                zin = new ZipInputStream(fin);
            } else {
                zin = new ZipInputStream(in);
            }

            ZipEntry ze;

            while ((ze = zin.getNextEntry()) != null) {

                // Skips macOS metadata entries, matching by substring anywhere in the name.
                if (ze.getName().contains(".DS_Store") || ze.getName().contains("__MACOSX"))
                    continue;

                Utils.log(this.getClass().getName(), "Unzipping " + ze.getName());

                //Skip entries that would land outside the target directory
                File target = new File(_location + ze.getName());
                // Canonical prefix check. An entry such as "../x" resolves outside the target and
                // is skipped.
                if (!target.getCanonicalPath().startsWith(new File(_location).getCanonicalPath() + File.separator))
                    continue;

                if (ze.isDirectory()) {
                    dirChecker(ze.getName());
                } else {

                    // The parent directory is created here, as archives need not hold directory
                    // entries, or may list them after their files.
                    target.getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(target);
                    try {
                        byte[] buffer = new byte[1024];

                        int read;
                        while ((read = zin.read(buffer)) != -1) {
                            fout.write(buffer, 0, read);
                        }

                        zin.closeEntry();
                    } finally {
                        fout.close();
                    }
                }

            }
            zin.close();
            return true;
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
            return false;
        } finally {
            try { if (zin != null) zin.close(); } catch (Exception e) { }
        }
    }

    private void dirChecker(String dir) {
        File f = new File(_location + dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
