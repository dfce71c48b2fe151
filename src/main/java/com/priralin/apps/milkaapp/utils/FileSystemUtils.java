/*
 * Static helpers that copy, delete and create files and directories, copy an asset tree out to
 * storage, create symlinks, read a stream into a string and measure free internal storage. The
 * copy helpers stream through a 1024-byte buffer. copyDirectory and copyAssets recurse through
 * directories and create destination folders along the way, ending in a byte-for-byte copy of each
 * file. Failures surface as IOException, except in inputStreamToString, which returns null
 * instead.
 */
package com.priralin.apps.milkaapp.utils;

import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A utility that groups a collection of FileSystem
 * helper functions
 */

public class FileSystemUtils {
    /**
     * Overwrites any existing destination; try-with-resources closes both streams even if a read
     * or write throws.
     */
    public static void copyFile(String sourcePath, String destinationPath) throws IOException {
        try (InputStream in = new FileInputStream(sourcePath);
             OutputStream out = new FileOutputStream(destinationPath)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the stream, and the > 0 test stops the loop there.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    public static String getFileExtension(String path) {
        // Takes the text after the last dot, lower-cased: "dir/Photo.JPG" gives "jpg". With no
        // dot, lastIndexOf returns -1, so the whole path comes back lower-cased.
        return path.substring(path.lastIndexOf(".") + 1).toLowerCase();
    }

    public static String getFileName(String path) {
        // Removes the last dot and everything after it when that tail holds no other dot:
        // "a/b.tar.gz" gives "a/b.tar". A path with no dot is returned unchanged.
        return path.replaceFirst("[.][^.]+$", "");
    }

    /**
     * Empties a directory but keeps the directory itself; given a plain file, it deletes the file.
     */
    public static void removeContents(File fileDir) {
        if (fileDir.isDirectory()) {
            for (File child : fileDir.listFiles()) {
                if (child.isDirectory()) {
                    removeFiles(child);
                } else {
                    child.delete();
                }
            }
        } else {
            fileDir.delete();
        }
    }

    /**
     * Deletes depth first, children before their directory, because File.delete fails on a
     * non-empty directory.
     */
    public static void removeFiles(File fileDir) {
        if (fileDir.isDirectory()) {
            File[] children = fileDir.listFiles();
            for (File child : children) {
                removeFiles(child);
            }
        }
        fileDir.delete();
    }

    public static String copyAssets(AssetManager manager,
                                    String filenameFull, String destinationFolder) throws IOException {
        // The destination folder is created first, so copyAssetFile can open files directly inside
        // it.
        createDir(destinationFolder);

        String[] files = manager.list(filenameFull);

        for (int i = 0; i < files.length; i++) {
            String fileName = addTrailingSlash(filenameFull) + files[i];
            // AssetManager.list returns an empty array for a file, so an empty listing marks a
            // leaf to copy and a non-empty one a subdirectory to recurse into.
            String[] temp = manager.list(fileName);
            if (temp.length == 0) {
                // Only called if the at the end of the tree (file not dir)
                copyAssetFile(manager, fileName,
                        addTrailingSlash(destinationFolder) + files[i]);
            } else {
                copyAssets(manager, fileName,
                        addTrailingSlash(destinationFolder) + files[i]);
            }
        }

        // Returns the destination path unchanged.
        return destinationFolder;
    }

    private static void copyAssetFile(AssetManager manager, String assetFile, String destinationFolder)
            throws IOException {
        Utils.log(FileSystemUtils.class.getName(), "Copying " + destinationFolder);

        try (InputStream in = manager.open(assetFile);
             OutputStream out = new FileOutputStream(destinationFolder)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    private static String addTrailingSlash(String path) {
        // charAt(length - 1) throws on an empty string, so the path must be non-empty.
        if (path.charAt(path.length() - 1) != '/') {
            path += "/";
        }
        return path;
    }

    private static String addLeadingSlash(String path) {
        if (path.charAt(0) != '/') {
            path = "/" + path;
        }
        return path;
    }

    public static void createDir(String dir) throws IOException {
        File d = new File(dir);
        // Success is judged by isDirectory after mkdirs, not by the return value of mkdirs.
        if (!d.exists()) {
            d.mkdirs();
            if (!d.isDirectory()) {
                throw new IOException("Unable to create directory");
            }
        } else {
            // A regular file already at the path is an error; it is not replaced.
            if (!d.isDirectory()) {
                throw new IOException(
                        "Can't create directory. File exists with the same name");
            }
        }
    }

    public static void createSymLink(String target, String sym_link)
            throws IOException {
        try {
            // Os.symlink reports failure as ErrnoException, which is rewrapped as an IOException
            // carrying both paths.
            Os.symlink(target, sym_link);
        } catch (ErrnoException e) {
            throw new IOException("Cannot create symlink :" + sym_link
                    + " to file/dir :" + target + " detail:" + e.getMessage());
        }
    }

    public static void copyDirectory(final File source, final File destination)
            throws IOException {
        if (source.isDirectory()) {
            // An existing destination directory is reused, and files with the same name inside it
            // are overwritten by copyFile.
            if (!destination.exists() && !destination.mkdirs()) {
                throw new IOException("Cannot create dir "
                        + destination.getAbsolutePath());
            }
            final String[] children = source.list();
            for (int i = 0; i < children.length; i++) {
                copyDirectory(new File(source, children[i]), new File(
                        destination, children[i]));
            }
        } else {
            // Parent directories are created for a single-file copy as well, so a file can be
            // copied into a new nested path.
            File parent = destination.getParentFile();
            if (parent != null) {
                if (!parent.exists() && !parent.mkdirs()) {
                    throw new IOException("Cannot create dir "
                            + parent.getAbsolutePath());
                }
            }
            copyFile(source.getAbsolutePath(), destination.getAbsolutePath());
        }
    }

    /**
     * This function reads data from an InputStream and writes it to a string.
     *
     * @param inputStream : The input stream that has to be processed
     * @return null if an error occurred or the string that was read from the input stream
     */

    public static String inputStreamToString(InputStream inputStream) {

        String completeString = null;

        try {

            // The buffer length comes from available() and a single read call fills it; new String
            // decodes the bytes with the platform default charset.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer, 0, buffer.length);
            inputStream.close();
            completeString = new String(buffer);

        } catch (IOException ignored) {

        }

        return completeString;
    }

    /**
     * Provides the available memory of the internal storage (in bytes)
     * @return available bytes on the data partition
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Free bytes are available blocks times block size; for example, 1000 blocks of 4096 bytes
        // give 4096000. Both values are long, so the product is computed in 64 bits.
        return availableBlocks * blockSize;
    }
}
