/*
 * Pulls single entries out of a zip file, reopening the zip on each call and returning the entry's
 * whole contents from memory.
 */
package com.talrabex.insight.server.util;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the files inside a zip.
 */
public class ZipFileReader {

    private final String zipPath;

    public ZipFileReader(String zipPath) {
        this.zipPath = zipPath;
    }

    /**
     * @return the contents of the zip's entry of that name
     * @throws FileNotFoundException when the zip has no such entry
     */
    public InputStream getInternalFile(String entryName) throws IOException {
        // The zip is opened and closed within the call, so the returned stream holds no file
        // handle and the caller has nothing else to close.
        try (ZipFile zip = new ZipFile(zipPath)) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                throw new FileNotFoundException(entryName + " is not in " + zipPath);
            }
            try (InputStream input = zip.getInputStream(entry)) {
                return new ByteArrayInputStream(input.readAllBytes());
            }
        }
    }
}
