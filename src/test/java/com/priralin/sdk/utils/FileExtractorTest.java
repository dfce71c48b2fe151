package com.priralin.sdk.utils;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * An offline bundle is unpacked into the app's files and its experiences queued for
 * installation; then the extractor's and the queue's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class FileExtractorTest {

    /** A zip of name/content pairs; a name ending in "/" is a folder. */
    private static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            // A folder entry gets empty content, so it is written with no bytes.
            out.write(entries[i + 1].getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        return bytes.toByteArray();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void bundleIsUnpackedAndQueued() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The bundle mixes an experience_ folder, local-dbs with a __shared folder, and macOS
        // archive junk.
        byte[] bundle = zip("experience_A/", "", "experience_A/model.dat", "model", "local-dbs/", "", "local-dbs/B/", "",
                "local-dbs/B/db.dat", "db", "local-dbs/__shared/", "", "__MACOSX/", "", "__MACOSX/._model.dat", "junk",
                ".DS_Store", "junk");
        // The pending queue outlives each test, so it is cleared first to hold only this bundle's
        // entries.
        PendingExperienceInstallHelper.clearPendingExperienceInstall();

        // Unpacking strips the experience_ prefix, so experience_A/model.dat lands at A/model.dat.
        // __MACOSX and .DS_Store entries are dropped.
        assertTrue(new FileExtractor(new ByteArrayInputStream(bundle), files.getAbsolutePath()).unzip());
        PendingExperienceInstallHelper.setPendingBundleExperienceInstall(files.getAbsolutePath());

        ArrayList<Pair<String, Boolean>> pending = PendingExperienceInstallHelper.getPendingBundleExperienceInstall();
        // A comes first, flagged false; B comes from local-dbs, flagged true. __shared is not
        // queued.
        assertEquals(2, pending.size());
        assertEquals("A", pending.get(0).first);
        assertFalse(pending.get(0).second);
        assertEquals("B", pending.get(1).first);
        assertTrue(pending.get(1).second);
        assertEquals("model", read(new File(files, "A/model.dat")));
        assertEquals("db", read(new File(files, "local-dbs/B/db.dat")));
        assertFalse(new File(files, "experience_A").exists());
        assertFalse(new File(files, "__MACOSX").exists());
        assertFalse(new File(files, ".DS_Store").exists());

        // An entry that would land outside the target is refused and the extraction fails.
        File outside = new File(files.getParentFile(), "evil.txt");
        // The bad entry follows a good one, and unzip still returns false for the whole archive.
        assertFalse(new FileExtractor(new ByteArrayInputStream(zip("ok.txt", "ok", "../evil.txt", "evil")), files.getAbsolutePath()).unzip());
        assertFalse(outside.exists());
    }

    @Test
    public void extractorRules() throws Exception {
        File base = RuntimeEnvironment.getApplication().getCacheDir();
        File archive = new File(base, "bundle.zip");
        FileOutputStream out = new FileOutputStream(archive);
        out.write(zip("dir/", "", "dir/a.txt", "a"));
        out.close();

        // From a file path, into a nested target that is made first.
        File target = new File(base, "out/deep");
        // The path constructor reads the zip from disk. The target out/deep does not exist yet.
        assertTrue(new FileExtractor(archive.getAbsolutePath(), target.getAbsolutePath()).unzip());
        assertEquals("a", read(new File(target, "dir/a.txt")));
        // A file with no folder entry gets its folder.
        assertTrue(new FileExtractor(new ByteArrayInputStream(zip("b/c.txt", "c")), target.getAbsolutePath()).unzip());
        assertEquals("c", read(new File(target, "b/c.txt")));

        // A sibling whose name starts like the target, or a path that climbs out through a folder, is outside too.
        assertFalse(new FileExtractor(new ByteArrayInputStream(zip("../deep2/x.txt", "x")), target.getAbsolutePath()).unzip());
        // "../deep2" resolves to out/deep2, whose text starts with out/deep, so containment must
        // be judged on whole path segments.
        assertFalse(new File(base, "out/deep2/x.txt").exists());
        // "dir/../../y.txt" starts inside the target but resolves to out/y.txt.
        assertFalse(new FileExtractor(new ByteArrayInputStream(zip("dir/../../y.txt", "y")), target.getAbsolutePath()).unzip());
        assertFalse(new File(base, "out/y.txt").exists());
    }

    @Test
    public void queueRules() throws Exception {
        File bundle = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bundle");
        // images is a folder without the experience_ prefix.
        new File(bundle, "images").mkdirs();
        // This is a file, not a folder, even though its name starts with experience_.
        new File(bundle, "experience_file").createNewFile();
        PendingExperienceInstallHelper.clearPendingExperienceInstall();

        // A bundle folder that does not exist queues nothing.
        PendingExperienceInstallHelper.setPendingBundleExperienceInstall(new File(bundle, "none").getAbsolutePath());
        assertTrue(PendingExperienceInstallHelper.getPendingBundleExperienceInstall().isEmpty());

        // Only experience_ folders count; without a local-dbs folder nothing else is queued.
        PendingExperienceInstallHelper.setPendingBundleExperienceInstall(bundle.getAbsolutePath());
        assertTrue(PendingExperienceInstallHelper.getPendingBundleExperienceInstall().isEmpty());

        // Plain files in local-dbs are not experiences.
        new File(bundle, "local-dbs").mkdirs();
        new File(bundle, "local-dbs/C.db").createNewFile();
        PendingExperienceInstallHelper.setPendingBundleExperienceInstall(bundle.getAbsolutePath());
        assertTrue(PendingExperienceInstallHelper.getPendingBundleExperienceInstall().isEmpty());
    }
}
