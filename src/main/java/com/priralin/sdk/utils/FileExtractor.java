/*
 * Extracts a zip archive, read either from a file path or from an already open stream, into a
 * destination directory. Both constructors make the destination end in "/" and create it at once,
 * so unzip can be called straight after construction. unzip walks the entries, checks where each
 * resolves with resolveEntry, and then either creates a directory or streams the entry's bytes to
 * disk.
 */
package com.priralin.sdk.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileExtractor {
    private InputStream in;
    private String loc;
    private String zip;

    public FileExtractor(String zipFile, String location) {
        zip = zipFile;
        loc = location;

        if (!loc.endsWith("/"))
            loc += "/";

        dirChecker("");
    }

    public FileExtractor(InputStream inputStream, String location) {
        in = inputStream;
        loc = location;

        if (!loc.endsWith("/"))
            loc += "/";

        dirChecker("");
    }

    public boolean unzip() {
        // The path from the first constructor is used when set. With the stream constructor zip
        // stays null and the caller's stream is wrapped instead, so closing the ZipInputStream at
        // the end of the block closes that stream too.
        try (ZipInputStream zin = zip != null ?
                    new ZipInputStream(new FileInputStream(zip)) :
                    new ZipInputStream(in)) {

            ZipEntry ze = null;

            while ((ze = zin.getNextEntry()) != null) {

                //Skipping problematic entries...
                if (ze.getName().contains(".DS_Store") || ze.getName().contains("__MACOSX"))
                    continue;

                // This is resolved before the directory check, so every entry, directory or file,
                // gets an IOException if its canonical path leaves loc, and that exception ends
                // the whole extraction with false.
                File target = resolveEntry(ze.getName());

                if(ze.isDirectory()) {
                    dirChecker(ze.getName());
                } else {
                    // The parent folder is made here, as an archive may list a file before its
                    // directory, or hold no directory entries at all.
                    target.getParentFile().mkdirs();
                    try (FileOutputStream fout = new FileOutputStream(target)) {
                        byte[] buffer = new byte[1024];
                        int read;
                        // zin.read returns -1 at the end of the current entry, not of the archive,
                        // so this loop copies exactly one entry.
                        while ((read = zin.read(buffer)) != -1) {
                            fout.write(buffer, 0, read);
                        }
                    }

                    zin.closeEntry();
                }
            }
        } catch(Exception e) {
            // A failure partway through returns false and leaves the files already written in
            // place.
            Log.e("Decompress", "unzip", e);
            return false;
        }
        return true;
    }

    private File resolveEntry(String name) throws IOException {
        String basePath = new File(loc).getCanonicalPath();
        File target = new File(loc + name);
        String targetPath = target.getCanonicalPath();
        // The separator is appended so that a sibling sharing the prefix is refused: with base
        // "/data/x" the prefix is "/data/x/", so "/data/xy/a" does not pass even though it starts
        // with "/data/x".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix))
            throw new IOException("Zip entry outside target directory: " + name);
        return target;
    }

    private void dirChecker(String dir) {
        File f = new File(loc + dir);
        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
