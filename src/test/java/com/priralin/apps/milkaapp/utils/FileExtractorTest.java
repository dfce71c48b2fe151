/*
 * Tests unzipping into a directory. The archives are built in memory, and each entry's data is its
 * own name. Entries that resolve outside the target must be skipped while unzip still returns
 * true. __MACOSX entries are dropped, and parent folders are created for files that have no
 * directory entries.
 */
package com.priralin.apps.milkaapp.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileExtractorTest {

    /**
     * A fresh root before each test, deleted afterwards, keeps "out" empty in both tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void entriesLandingOutsideTheTargetAreSkipped() throws IOException {
        File target = new File(folder.getRoot(), "out");
        // The sibling folder exists, so a write into it would succeed if it were allowed; its
        // absence afterwards therefore means something.
        assertTrue(new File(folder.getRoot(), "out-sibling").mkdir());
        // The entries are one directory, one normal file, a direct and a nested "..", one entry
        // into the sibling, and one under __MACOSX.
        byte[] zip = zip("models/", "models/a.txt", "../escaped.txt", "models/../../escaped2.txt", "../out-sibling/b.txt",
                "__MACOSX/models/._a.txt");

        // Skipped entries do not make unzip report failure.
        assertTrue(new FileExtractor(new ByteArrayInputStream(zip), target.getPath()).unzip());

        assertEquals("models/a.txt", new String(Files.readAllBytes(new File(target, "models/a.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
        assertFalse(new File(folder.getRoot(), "escaped2.txt").exists());
        // A sibling whose name starts with the target's is outside it too.
        assertFalse(new File(folder.getRoot(), "out-sibling/b.txt").exists());
        assertFalse(new File(target, "__MACOSX").exists());
    }

    @Test
    public void filesWithoutDirectoryEntriesGetTheirFolders() throws IOException {
        File target = new File(folder.getRoot(), "out");
        // There are no entries for "a/" or "a/b/", so the extractor must create both folders.
        assertTrue(new FileExtractor(new ByteArrayInputStream(zip("a/b/c.txt")), target.getPath()).unzip());
        assertEquals("a/b/c.txt", new String(Files.readAllBytes(new File(target, "a/b/c.txt").toPath()), StandardCharsets.UTF_8));
    }

    private static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Names ending in "/" are directory entries and carry no data.
                if (!name.endsWith("/")) out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        // The bytes are read only after the try block closes the stream, which writes the zip's
        // central directory.
        return bytes.toByteArray();
    }
}
