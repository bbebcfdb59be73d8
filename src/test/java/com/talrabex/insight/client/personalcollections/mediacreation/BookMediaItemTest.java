package com.talrabex.insight.client.personalcollections.mediacreation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BookMediaItemTest {

    @TempDir
    File dir;

    /**
     * Set by each generate call, so assertions on it read the most recent run.
     */
    private MediaGenerator.ImportElement element;

    private ProcessedMediaResults generate(String source, boolean buildBook) throws Exception {
        element = new MediaGenerator.ImportElement(source);
        BookMediaItem item = new BookMediaItem(element, buildBook);
        item.setDestDirectory(new File(dir, "out").getPath());
        item.setLpsPath("coll/a");
        return item.generateBookMedia(null);
    }

    private File output(String path) {
        return new File(dir, "out/" + path);
    }

    @Test
    void prebuiltBookIsCopiedAndThumbnailedFromItsLooseTitleImage() throws Exception {
        File book = TestMedia.book(dir, "atlas", 2, new Dimension(800, 600), new Dimension(800, 600));
        // A loose title image beside the zip. The sizes below come from its 700x500, not from the
        // 800x600 JP2 page: 500*128/700 = 91.4 gives 91, 182.9 gives 182 and 365.7 gives 365.
        TestMedia.write(new File(book, "images/page0002_0_0.jpg"), 700, 500, "jpg");

        ProcessedMediaResults results = generate(book.getPath(), false);

        assertEquals(2, results.getStatus());
        assertTrue(output("Book/coll/a/atlas/atlas_meta.xml").isFile());
        assertTrue(output("Book/coll/a/atlas/pages.zip").isFile());
        assertTrue(output("Book/coll/a/atlas/images/page0002_0_0.jpg").isFile());
        assertEquals(new Dimension(128, 91), TestMedia.size(output("Size0/coll/a/atlas_page0002_0_0.jpg")));
        assertEquals(new Dimension(256, 182), TestMedia.size(output("Size1/coll/a/atlas_page0002_0_0.jpg")));
        assertEquals(new Dimension(512, 365), TestMedia.size(output("Size2/coll/a/atlas_page0002_0_0.jpg")));
        // The batch element's thumbnail icon is 128 wide, the Size0 width.
        assertEquals(128, element.getMediaBatchElement().getThumbnailImage().getIconWidth());
    }

    @Test
    void pageImagesAreBuiltIntoABookFirst() throws Exception {
        File scans = new File(dir, "scans");
        TestMedia.write(new File(scans, "b.png"), 300, 400, "png");
        TestMedia.write(new File(scans, "a.png"), 300, 150, "png");
        // Not an image, so BookBuilder skips it and the book has two leaves, a.png then b.png by
        // name.
        Files.writeString(new File(scans, "notes.txt").toPath(), "not a page");

        ProcessedMediaResults results = generate(scans.getPath(), true);

        assertEquals(2, results.getStatus());
        assertTrue(output("Book/coll/a/scans/scans_meta.xml").isFile());
        assertTrue(output("Book/coll/a/scans/scans.zip").isFile());
        // The BMP work folder and the temporary built book are both gone after the run.
        assertFalse(output("Book/coll/a/scans/bmp").exists());
        assertFalse(new File(BookMediaItem.tmpBookDirectory, "scans").exists());
        // leaf 1, from the zip's JP2 page: a.png, whose 300 pixels Size2 does not enlarge
        assertEquals(new Dimension(128, 64), TestMedia.size(output("Size0/coll/a/scans_page0001.jpg")));
        BufferedImage size2 = ImageIO.read(output("Size2/coll/a/scans_page0001.jpg"));
        assertEquals(new Dimension(300, 150), new Dimension(size2.getWidth(), size2.getHeight()));
        // the page's red corner keeps its full 8-bit value through the JP2 page
        assertTrue((size2.getRGB(0, 0) >> 16 & 0xFF) > 230);
        assertEquals(64, element.getMediaBatchElement().getThumbnailImage().getIconHeight());
    }

    @Test
    void archiveBookIsExtractedAndThumbnailed() throws Exception {
        File book = TestMedia.book(new File(dir, "src"), "atlas", 1, new Dimension(600, 300));
        // The zip holds the book's files at its root, with no atlas folder inside.
        File archive = TestMedia.zip(new File(dir, "shelf.zip"), book);

        ProcessedMediaResults results = generate("file://" + archive.getPath(), false);

        assertEquals(2, results.getStatus());
        // 600x300 at 256 pixels gives 256x128.
        assertEquals(new Dimension(256, 128), TestMedia.size(output("Size1/coll/a/atlas_page0001.jpg")));
        assertEquals(128, element.getMediaBatchElement().getThumbnailImage().getIconWidth());
    }

    @Test
    void thumbnailSuffixPicksTheLeaf() throws Exception {
        File book = TestMedia.book(dir, "atlas", 2, new Dimension(400, 200), new Dimension(200, 400));

        // The suffix asks for leaf 1 although the meta file's title leaf is 2. Only leaf 1 is
        // scaled, and 400x200 stays 400x200 under Size2's 512.
        ProcessedMediaResults results = generate(book.getPath() + "$$lunaThumbnail=1", false);

        assertEquals(2, results.getStatus());
        assertEquals(new Dimension(400, 200), TestMedia.size(output("Size2/coll/a/atlas_page0001.jpg")));
        assertFalse(output("Size2/coll/a/atlas_page0002.jpg").exists());
    }

    @Test
    void failuresAreReportedAsTheStatus() throws Exception {
        File scans = new File(dir, "scans");
        TestMedia.write(new File(scans, "a.png"), 200, 100, "png");
        // A folder of loose images with buildBook false is not a book. The run throws rather than
        // returning a status, and the element records 4.
        assertEquals("Invalid Book", assertThrows(Exception.class, () -> generate(scans.getPath(), false)).getMessage());
        assertEquals(4, element.status);

        // a title leaf that the book lacks: copied, but no thumbnail
        File noTitle = TestMedia.book(dir, "notitle", 9, new Dimension(200, 100));
        assertEquals(1, generate(noTitle.getPath(), false).getStatus());
        assertTrue(output("Book/coll/a/notitle/pages.zip").isFile());
        assertNull(element.getMediaBatchElement().getThumbnailImage());

        // the book's output folder is taken by a file
        File atlas = TestMedia.book(dir, "atlas", 1, new Dimension(200, 100));
        Files.writeString(output("Book/coll/a/atlas").toPath(), "in the way");
        assertEquals(3, generate(atlas.getPath(), false).getStatus());

        // an archive without a meta file
        File archive = TestMedia.zip(new File(dir, "loose.zip"), scans);
        // loose.zip holds only a.png at its root, so no meta file is found; the status is 1 and no
        // thumbnail is made.
        assertEquals(1, generate("file://" + archive.getPath(), false).getStatus());
        assertNull(element.getMediaBatchElement().getThumbnailImage());
    }
}
