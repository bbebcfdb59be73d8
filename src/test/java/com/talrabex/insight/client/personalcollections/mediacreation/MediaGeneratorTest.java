/*
 * Runs the command-line entry point on three sources, one of them missing. It checks that each
 * source is still processed, that the failure sets exit code 1, and what the printed report and
 * the output tree hold.
 */
package com.talrabex.insight.client.personalcollections.mediacreation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaGeneratorTest {

    @TempDir
    File dir;

    @Test
    void eachSourceIsProcessedAndAFailureSetsTheExitCode() throws Exception {
        File book = TestMedia.book(dir, "atlas", 1, new Dimension(600, 300));
        File jp2 = TestMedia.jp2(new File(dir, "photo.jp2"), 600, 400);
        File out = new File(dir, "out");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();

        // The arguments are the options, then the output folder, then the path below each size
        // folder (coll), then the sources.
        int exitCode = MediaGenerator.run(new String[] {"-upload", "-maxres", "1", out.getPath(), "coll",
            new File(dir, "missing").getPath(), book.getPath(), jp2.getPath()}, new PrintStream(printed, true));

        String report = printed.toString();
        assertEquals(1, exitCode);
        assertTrue(report.contains("failed: Invalid Book (element status 4)"), report);
        assertTrue(report.contains("book: atlas"), report);
        assertTrue(report.contains("status: 2"), report);
        assertTrue(report.contains("thumbnail: 128x64"), report);
        // For 600x400 at 256, 400*256/600 = 170.7. The report lists 170, while the JPEG written
        // beside the source, checked next, is 171.
        assertTrue(report.contains(new File(out, "Size1/coll/photo.jpg") + " 256x170"), report);
        assertEquals(new Dimension(256, 171), TestMedia.size(new File(dir, "photo.jpg")));
        assertTrue(new File(out, "JP2K/coll/photo.jp2").isFile());
        assertTrue(new File(out, "Source/coll/photo.jp2").isFile());
    }
}
