/*
 * Static helpers that move bytes between Android resources, bundled assets and the file system,
 * plus directory creation, recursive deletion, symbolic links and a free-space query. Asset trees
 * are copied by recursion: copyVisageAssets and copyAssets list a folder, treat a name whose own
 * listing is empty as a file and descend into the rest, with copyFile or copyAssetFile doing the
 * byte copy. The resource and license copiers do their stream work through copyLicenseFile. The
 * Context-based methods catch I/O errors, log or print them and return normally, while the path
 * and AssetManager based ones throw IOException to the caller.
 */
package com.priralin.sdk.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;

public class FileSystemUtils
{

    /**
     * Writes the raw resource into an "images" folder under the app-private "assets" directory,
     * named copyAs; a file already there under that name is overwritten.
     */
    public static void copyResource(Context context, int resId, String copyAs)
    {
        try
        {
            Resources resources = context.getResources();
            // Reads the whole resource, as available() and a single read may cover only part of it.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream fis = resources.openRawResource(resId)) {
                copyLicenseFile(fis, bytes);
            }
            byte[] buffer = bytes.toByteArray();

            File dir = context.getDir("assets", Context.MODE_PRIVATE);
            String dirPath = dir.getAbsolutePath() + "/images";

            File targetDirectory = new File(dirPath);
            targetDirectory.mkdirs();
            File newFile = new File(dirPath, copyAs);
            if (!newFile.exists()) newFile.createNewFile();

            FileOutputStream fos = new FileOutputStream(newFile);
            fos.write(buffer);
            fos.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Compares fileName exactly against the direct children of parentDirectory only; if listing
     * fails, the error is printed and the asset counts as absent.
     */
    public static boolean assetExist(Context context, String parentDirectory, String fileName)
    {
        AssetManager assets = context.getAssets();
        try
        {
            String[] list = assets.list(parentDirectory);
            Iterator<String> stringIterator = Arrays.asList(list).iterator();

            while(stringIterator.hasNext()) {
                if (stringIterator.next().equals(fileName)) return true;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Decodes the resource to a bitmap and re-encodes it as PNG into the same images folder that
     * copyResource uses; PNG is lossless, so the quality value 100 has no effect.
     */
    public static void copyBitmapResource(Context context, int resId, String copyAs)
    {
        try
        {
            Resources resources = context.getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);

            File dir = context.getDir("assets", Context.MODE_PRIVATE);
            String dirPath = dir.getAbsolutePath() + "/images";

            File targetDirectory = new File(dirPath);
            targetDirectory.mkdirs();
            File newFile = new File(dirPath, copyAs);
            if (!newFile.exists()) newFile.createNewFile();

            FileOutputStream out = new FileOutputStream(newFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            out.flush();
            out.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Copies the asset fileDirectory/filename to destinationDirectory/filename only when the
     * target does not exist yet, so an earlier copy is never refreshed. mkdir creates only the
     * last directory level, so the parent of destinationDirectory must already exist for the copy
     * to be written.
     */
    public static void copyFile(Context context, String destinationDirectory, String fileDirectory, String filename)
    {
        AssetManager assetManager = context.getResources().getAssets();
        File dir = new File(destinationDirectory);

        if (!dir.exists()) dir.mkdir();

        final int buffer = 4096;

        try
        {
            String absoluteFilename = destinationDirectory + File.separator + filename;
            File file = new File(absoluteFilename);

            if(!file.exists())
            {

                try (InputStream in = assetManager.open(fileDirectory + File.separator + filename);
                     OutputStream out = new FileOutputStream(absoluteFilename))
                {
                    byte[] buff = new byte[buffer];
                    int read = 0;
                    while ((read = in.read(buff))!= -1 )
                        out.write(buff, 0, read);

                    out.flush();
                }
            }
        }
        catch (Exception e) {
            Log.e("PriraLin", e.getMessage());
        }
    }

    public static void copyVisageAssets(Context context, String targetDirectory, String assetDirectory)
    {
        AssetManager assetManager = context.getResources().getAssets();
        try
        {
            String[] files = assetManager.list(assetDirectory);
            for (String file : files)
            {
                // AssetManager lists no children for a file, so an empty listing is read as a
                // file; an empty asset folder is therefore taken as a file as well.
                boolean isFile = assetManager.list(assetDirectory + File.separator + file).length == 0;

                if (isFile)
                {
                    copyFile(context, targetDirectory, assetDirectory, file);
                    Log.d("PriraLin", "File " + file + " copied from " + assetDirectory + " to " + targetDirectory);
                }
                else
                {
                    File dir = new File(targetDirectory + File.separator + file);
                    if (!dir.exists()) dir.mkdir();

                    // The recursion keeps the relative layout: called with assetDirectory "a", the
                    // asset "a/b/c" is written to targetDirectory/b/c.
                    copyVisageAssets(context, dir.toString(), assetDirectory + File.separator + file);
                }
            }
        }
        catch (IOException e)
        {
            Log.e("PriraLin", "I/O Exception", e);
        }
    }

    /**
     * Copies the asset named filename from the root of the assets into visageAssetsDirectory under
     * the same name, replacing any existing file.
     */
    public static void copyVisageLicense(Context context, String visageAssetsDirectory, String filename)
    {
        AssetManager assetManager = context.getAssets();
        try
        {
            InputStream in = assetManager.open(filename);
            OutputStream out = new FileOutputStream(visageAssetsDirectory + "/" + filename);

            copyLicenseFile(in, out);

            in.close();
            out.flush();
            out.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Copies to the end of the input in 1 KB chunks; flushing and closing both streams is left to
     * the caller.
     */
    public static void copyLicenseFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Overwrites outputPath; streams are closed also if a read or write throws.
     */
    public static void copyFile(String inputPath, String outputPath) throws IOException
    {
        try (InputStream in = new FileInputStream(inputPath);
             OutputStream out = new FileOutputStream(outputPath))
        {
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at the end and never 0 for a non-empty buffer, so "> 0" stops at the
            // same point as "!= -1".
            while((read = in.read(buffer)) > 0){
                out.write(buffer, 0, read);
            }
        }
    }

    public static String getFileExtension(String fileName)
    {
        // Returns the text after the last dot in lower case. Without a dot, lastIndexOf gives -1
        // and the whole name comes back, so "README" gives "readme", while "a.tar.GZ" gives "gz".
        return fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
    }

    public static String getFileName(String filename)
    {
        // Strips one trailing extension: "a.tar.gz" becomes "a.tar". A name with no dot, or ending
        // in a dot, is unchanged, because [^.]+ needs at least one character after the dot;
        // ".bashrc" becomes an empty string.
        return filename.replaceFirst("[.][^.]+$", "");
    }

    /**
     * Empties a directory but keeps the directory itself, removing subdirectories whole through
     * removeFiles; a path that is not a directory is deleted outright.
     */
    public static void removeContents(File dir) {
        if (dir.isDirectory())
        {
            File[] files = dir.listFiles();
            for (File child : files) {
                if (child.isDirectory())
                    removeFiles(child);
                else
                    child.delete();
            }

        } else {
            dir.delete();
        }
    }

    /**
     * Deletes depth first, because File.delete removes a directory only once it is empty; the
     * results of delete are not checked.
     */
    public static void removeFiles(File dir)
    {
        if (!dir.isDirectory())
        {
            dir.delete();
            return;
        }

        for (File child : dir.listFiles())
            removeFiles(child);

        dir.delete();
    }

    /**
     * Mirrors an asset folder into outPath, creating directories on the way, and returns outPath
     * unchanged. Files and folders are told apart by the same empty-listing rule as in
     * copyVisageAssets, but unlike copyFile this overwrites existing files.
     */
    public static String copyAssets(AssetManager assetManager, String assetPath, String outPath) throws IOException
    {
        createDir(outPath);
        String[] list = assetManager.list(assetPath);
        for (int i = 0; i < list.length; i++) {
            String childAssetPath = addTrailingSlash(assetPath) + list[i];
            if (assetManager.list(childAssetPath).length == 0) {
                copyAssetFile(assetManager, childAssetPath, addTrailingSlash(outPath) + list[i]);
            } else {
                copyAssets(assetManager, childAssetPath, addTrailingSlash(outPath) + list[i]);
            }
        }
        return outPath;
    }

    private static void copyAssetFile(AssetManager assetManager, String assetPath, String outPath) throws IOException
    {
        try (InputStream in = assetManager.open(assetPath);
             OutputStream out = new FileOutputStream(outPath))
        {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * path must not be empty, because its last character is read.
     */
    private static String addTrailingSlash(String path) {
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

    /**
     * Succeeds when dir already is a directory or can be created along with its parents. A regular
     * file with that name, or a directory that still is not there after mkdirs, raises
     * IOException; checking isDirectory instead of mkdirs' result also accepts a directory that
     * appeared in the meantime.
     */
    public static void createDir(String dir) throws IOException
    {
        File f = new File(dir);
        if (f.exists() == true)
        {
            if (!f.isDirectory()) {
                throw new IOException("Can't create directory. File exists with the same name");
            }
        }
        else
        {

            f.mkdirs();
            if (!f.isDirectory()) {
                throw new IOException("Unable to create directory");
            }
        }
    }

    public static void createSymLink(String path, String symLinkPath) throws IOException
    {
        try
        {
            // path is what the link points to and symLinkPath is the link that gets created; the
            // errno failure is rethrown as an IOException naming both.
            Os.symlink(path, symLinkPath);
        }
        catch (ErrnoException ex)
        {
            throw new IOException("Cannot create symlink :" + symLinkPath + " to file/dir :" + path + " detail:" + ex.getMessage());
        }
    }

    /**
     * Copies recursively, creating directories as needed and copying files through
     * copyFile(String, String), which overwrites what is there. A source that does not exist is
     * not a directory, so it goes to copyFile and fails with FileNotFoundException.
     */
    public static void copyDirectory(File source, File destination) throws IOException
    {
        if (source.isDirectory())
        {
            if(destination.exists() == false)
            {
                if(destination.mkdirs() == false)
                {
                    throw new IOException("Cannot create dir " + destination.getAbsolutePath());
                }
            }
            String[] children = source.list();
            for (int i = 0; i < children.length; i++)
            {
                copyDirectory(new File(source, children[i]), new File(destination, children[i]));
            }
        }
        else
        {
            File parent = destination.getParentFile();
            if ((parent != null) && (parent.exists() == false))
            {

                if (parent.mkdirs() == false)
                {
                    throw new IOException("Cannot create dir " + parent.getAbsolutePath());
                }
            }
            copyFile(source.getAbsolutePath(), destination.getAbsolutePath());
        }
    }

    public static long getAvailableInternalMemorySizeInBytes()
    {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Both factors are long, so large volumes do not overflow: 1,000,000 available blocks of
        // 4096 bytes give 4,096,000,000, which is beyond int range.
        return availableBlocks * blockSize;
    }
}
