package com.priralin.apps.milkaapp.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FileSystemUtilsTest {

    /** getFileExtension: the text after the last dot, lowercased; without a dot the whole path, lowercased. */
    @Test
    public void fileExtension() {
        // The dot in "Milka.Bis" belongs to a folder; only the last dot in the path counts.
        assertEquals("jpg", FileSystemUtils.getFileExtension("/sdcard/Milka.Bis/Photo.JPG"));
        assertEquals("gz", FileSystemUtils.getFileExtension("a.tar.gz"));
        // Without a dot the whole name comes back lowercased, not an empty string.
        assertEquals("readme", FileSystemUtils.getFileExtension("README"));
    }

    /** getFileName: the path without its last extension; without a dot, unchanged. */
    @Test
    public void fileNameWithoutExtension() {
        assertEquals("/sdcard/Milka.Bis/Photo", FileSystemUtils.getFileName("/sdcard/Milka.Bis/Photo.JPG"));
        assertEquals("a.tar", FileSystemUtils.getFileName("a.tar.gz"));
        assertEquals("README", FileSystemUtils.getFileName("README"));
    }
}
