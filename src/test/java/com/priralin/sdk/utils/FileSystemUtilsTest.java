/*
 * Robolectric tests of FileSystemUtils against the test application's assets and directories. They
 * check that assetExist needs an exact file name, that copyResource copies a raw resource fully
 * even when available() reports less, and that removeFiles deletes both a nested tree and a lone
 * file.
 */
package com.priralin.sdk.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the file helpers the offline bundle rests on: finding the bundled zip and clearing the
 * files folder before unpacking; and the copy of a raw resource.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSystemUtilsTest {

    @Test
    public void assetExistMatchesWholeNamesInTheFolder() {
        Context context = RuntimeEnvironment.getApplication();
        // The name must match in full: without its extension the same font is not found.
        assertTrue(FileSystemUtils.assetExist(context, "fonts", "FuturaBoldBT.ttf"));
        assertFalse(FileSystemUtils.assetExist(context, "fonts", "FuturaBoldBT"));
        // The to_copy folder in the test assets holds no offline.zip, so the lookup must report
        // false.
        assertFalse(FileSystemUtils.assetExist(context, "to_copy", "offline.zip"));
    }

    @Test
    public void copyResourceCopiesAllOfAResourceThatReportsLessAsAvailable() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        byte[] data = "glyphs of the system font".getBytes("UTF-8");
        // This stub Resources serves the same bytes for any id but reports only 4 as available. A
        // copy sized by available() would stop after four bytes, and the assertion below would
        // fail.
        Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(data) {
                    @Override
                    public synchronized int available() { return 4; }
                };
            }
        };
        // The wrapper hands copyResource the stub Resources. Because the stub ignores the id, 1 is
        // arbitrary.
        FileSystemUtils.copyResource(new ContextWrapper(app) {
            @Override
            public Resources getResources() { return resources; }
        }, 1, "font.txt");
        // The copy is expected under images/ inside the app's private "assets" directory created
        // by getDir, not in the APK assets.
        assertArrayEquals(data, Files.readAllBytes(new File(app.getDir("assets", Context.MODE_PRIVATE), "images/font.txt").toPath()));
    }

    @Test
    public void removeFilesDeletesTheWholeTree() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tree");
        new File(root, "a/b").mkdirs();
        new File(root, "a/b/c.txt").createNewFile();
        new File(root, "d.txt").createNewFile();
        File single = new File(RuntimeEnvironment.getApplication().getCacheDir(), "single.txt");
        single.createNewFile();

        // The same call must handle a directory with nested folders and files as well as a single
        // plain file.
        FileSystemUtils.removeFiles(root);
        FileSystemUtils.removeFiles(single);

        assertFalse(root.exists());
        assertFalse(single.exists());
    }
}
