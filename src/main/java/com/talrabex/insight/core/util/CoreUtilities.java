/*
 * Static file helpers over java.io and java.nio: recursive directory cleaning, reading a whole
 * file, and a copy that reports failure by returning false instead of throwing.
 */
package com.talrabex.insight.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public final class CoreUtilities {

    private CoreUtilities() {
    }

    /**
     * Cleans a directory: its files when deleteFiles is set, its sub-directories (cleaned the same
     * way, then removed) when recursive is set, and the directory itself when deleteDirectory is
     * set.
     */
    public static void cleanDirectory(String directory, boolean recursive, boolean deleteFiles, boolean deleteDirectory) {
        File dir = new File(directory);
        // listFiles returns null for a missing path or a plain file, and the loop is then skipped.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    if (recursive) {
                        // Sub-directories are always asked to delete themselves here, but
                        // File.delete removes only an empty directory, so with deleteFiles false
                        // any that still hold files remain.
                        cleanDirectory(child.getPath(), true, deleteFiles, true);
                    }
                }
                else if (deleteFiles) {
                    child.delete();
                }
            }
        }
        if (deleteDirectory) {
            dir.delete();
        }
    }

    public static byte[] importFileBytes(String path) throws IOException {
        // Reads the whole file into memory.
        return Files.readAllBytes(Paths.get(path));
    }

    /**
     * Copies a file, replacing the target.
     *
     * @return false when the copy fails
     */
    public static boolean copyFileBytes(String from, String to) {
        try {
            Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
        catch (IOException e) {
            // Only IOException becomes false; an invalid path string makes Paths.get throw
            // InvalidPathException instead.
            return false;
        }
    }
}
