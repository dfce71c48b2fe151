package com.priralin.sdk.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the file helpers the offline bundle rests on: finding the bundled zip and clearing the
 * files folder before unpacking.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSystemUtilsTest {

    @Test
    public void assetExistMatchesWholeNamesInTheFolder() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(FileSystemUtils.assetExist(context, "fonts", "FuturaBoldBT.ttf"));
        assertFalse(FileSystemUtils.assetExist(context, "fonts", "FuturaBoldBT"));
        assertFalse(FileSystemUtils.assetExist(context, "to_copy", "offline.zip"));
    }

    @Test
    public void removeFilesDeletesTheWholeTree() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tree");
        new File(root, "a/b").mkdirs();
        new File(root, "a/b/c.txt").createNewFile();
        new File(root, "d.txt").createNewFile();
        File single = new File(RuntimeEnvironment.getApplication().getCacheDir(), "single.txt");
        single.createNewFile();

        FileSystemUtils.removeFiles(root);
        FileSystemUtils.removeFiles(single);

        assertFalse(root.exists());
        assertFalse(single.exists());
    }
}
