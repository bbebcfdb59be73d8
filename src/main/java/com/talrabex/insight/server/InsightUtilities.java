/*
 * Static helpers. concatFilepath joins two path strings with the platform separator,
 * getTempDirFilepath applies it to the java.io.tmpdir directory, and getStackTrace returns a
 * throwable's printed stack trace as text.
 */
package com.talrabex.insight.server;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * File path and logging helpers.
 */
public final class InsightUtilities {

    private InsightUtilities() {
    }

    /**
     * @return the path of name under the system temp directory (java.io.tmpdir)
     */
    public static String getTempDirFilepath(String name) {
        return concatFilepath(System.getProperty("java.io.tmpdir"), name);
    }

    /**
     * Joins two paths with exactly one separator between them, whether or not the first ends or
     * the second starts with one.
     */
    public static String concatFilepath(String first, String second) {
        // Example on Unix: "/tmp/" and "/a.jp2" become "/tmp" and "a.jp2", giving "/tmp/a.jp2". A
        // first part of just "/" shrinks to "" and still gives "/a.jp2".
        while (first.endsWith(File.separator)) {
            first = first.substring(0, first.length() - 1);
        }
        while (second.startsWith(File.separator)) {
            second = second.substring(1);
        }
        return first + File.separator + second;
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
