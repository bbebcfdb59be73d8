/*
 * Tests SourceJp2Item on JPEG 2000 files made by TestMedia. It covers reading the source size,
 * choosing which resolutions apply, planning output paths and sizes, writing the small JPEG beside
 * the source, copying the source into the output tree, and refusing sources it cannot use. Output
 * goes to out/ under coll/a, and a file named my page comes out as my+page.
 */
package com.talrabex.insight.client.personalcollections.mediacreation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrabex.insight.server.mediacreation.IMediaBatchProfileResolution;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SourceJp2ItemTest {

    @TempDir
    File dir;

    private SourceJp2Item item(File jp2) {
        SourceJp2Item item = new SourceJp2Item(new MediaGenerator.ImportElement(jp2.getPath()));
        item.setDestDirectory(new File(dir, "out").getPath());
        item.setLpsPath("coll/a");
        return item;
    }

    private static int[] numbers(Vector resolutions) {
        // Gives the resolution numbers in list order, so plans can be compared as arrays.
        return resolutions.stream().mapToInt(r -> ((IMediaBatchProfileResolution)r).getResolutionNumber()).toArray();
    }

    @Test
    void sizeAndResolutionPlan() throws Exception {
        SourceJp2Item item = item(TestMedia.jp2(new File(dir, "a.jp2"), 600, 400));

        assertEquals(new Dimension(600, 400), item.getDimension());
        // 600x400 keeps resolutions up to 3, the first whose 1024 pixels reach the 600-pixel side.
        // A limit of 1 keeps 0 and 1, and the full profile has 0 to 5.
        assertArrayEquals(new int[] {0, 1, 2, 3}, numbers(item.getActualResolutions(-1)));
        assertArrayEquals(new int[] {0, 1}, numbers(item.getActualResolutions(1)));
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, numbers(item.determineActualResolutions(null, -1)));
    }

    @Test
    void processedResultsPlanEachResolutionAndTheUploadSlot() throws Exception {
        SourceJp2Item item = item(TestMedia.jp2(new File(dir, "my page.jp2"), 600, 400));
        item.setUploadSourceImage(true);

        ProcessedMediaResults results = item.getProcessedResults();

        // Four resolutions plus the upload slot, 4, which stays empty until the source is
        // uploaded.
        assertEquals(5, results.getNumberOfResolutions());
        ProcessedMediaResolutionResults size2 = results.getGeneratedResolution(2);
        assertEquals(new File(dir, "out/Size2/coll/a/my+page.jpg").getPath(), size2.generatedFilepath);
        // 400*512/600 = 341.3 gives 341, and resolution 3 is capped at the 600x400 source.
        assertEquals(new Dimension(512, 341), size2.dimension);
        assertEquals(new Dimension(600, 400), results.getGeneratedResolution(3).dimension);
        assertNull(results.getGeneratedResolution(4));
    }

    @Test
    void minimalJpegIsWrittenBesideTheSourceAndTheUploadIsRecorded() throws Exception {
        File jp2 = TestMedia.jp2(new File(dir, "my page.jp2"), 600, 400);
        File jpeg = new File(dir, "my page.jpg");
        SourceJp2Item item = item(jp2);
        item.setUploadSourceImage(true);
        ProcessedMediaResults results = item.getProcessedResults();

        // Writes the resolution 2 JPEG beside the source. Since upload is on, it also copies the
        // source into Source/ byte for byte and records it in slot 4.
        item.generateMinimalJpeg(results, 2);

        assertEquals(new Dimension(512, 341), TestMedia.size(jpeg));
        File uploaded = new File(dir, "out/Source/coll/a/my+page.jp2");
        assertArrayEquals(Files.readAllBytes(jp2.toPath()), Files.readAllBytes(uploaded.toPath()));
        assertEquals(uploaded.getPath(), results.getGeneratedResolution(4).generatedFilepath);

        // Deleted first so that the size read next comes from the second call, which, with no
        // results and no index, yields the full 600x400.
        jpeg.delete();
        item.generateMinimalJpeg(null);
        assertEquals(new Dimension(600, 400), TestMedia.size(jpeg));
    }

    @Test
    void jp2IsCopiedIntoTheOutputTree() throws Exception {
        File jp2 = TestMedia.jp2(new File(dir, "my page.jp2"), 300, 200);

        item(jp2).copyJp2Image();

        assertArrayEquals(Files.readAllBytes(jp2.toPath()),
                          Files.readAllBytes(new File(dir, "out/JP2K/coll/a/my+page.jp2").toPath()));
    }

    @Test
    void sizesThatCanNotBeUsedAreRefused() throws Exception {
        SourceJp2Item small = item(TestMedia.jp2(new File(dir, "small.jp2"), 200, 100));
        Exception legacy = assertThrows(IllegalArgumentException.class, () -> small.generateMinimalJpeg(null));
        assertEquals("No legacy JPEG boundary was found", legacy.getMessage());

        File broken = new File(dir, "broken.jp2");
        Files.writeString(broken.toPath(), "not an image");
        // A file that isn't an image gives no size, and every path that needs one fails with the
        // same message.
        Exception unsized = assertThrows(Exception.class, () -> item(broken).getActualResolutions(-1));
        assertEquals("Dimension is null!", unsized.getMessage());
        unsized = assertThrows(Exception.class, () -> item(broken).getProcessedResults());
        assertEquals("Dimension is null!", unsized.getMessage());

        // the tool that the setters name is the one that runs
        SourceJp2Item elsewhere = item(TestMedia.jp2(new File(dir, "b.jp2"), 300, 200));
        elsewhere.setExtractionCommandInstallationDir(new File(dir, "no-such-dir").getPath());
        // Pointing the extraction command at a missing directory makes the size read fail,
        // returning null rather than throwing.
        assertNull(elsewhere.getDimension());
    }
}
