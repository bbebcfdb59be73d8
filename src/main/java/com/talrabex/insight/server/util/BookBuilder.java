/*
 * Turns a folder of page images into a book of the kind LunaBookManager reads: a zip of JPEG 2000
 * pages and a meta file giving each page's leaf, file and size. Files are taken in name order, and
 * only those ImageIO decodes become leaves, numbered 1, 2, ... without gaps. Each page is staged
 * as a BMP in a work folder that stays inside the book directory.
 */
package com.talrabex.insight.server.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Builds a book from a folder of page images.
 */
public class BookBuilder {

    private static final String BMP_FOLDER_NAME = "bmp";

    /**
     * Builds the book into tmpDir/&lt;assets folder name&gt;: every file of assetsDir that ImageIO
     * reads is a page, in name order from leaf 1, and leaf 1 is the title page. Each page is
     * decoded once into the work folder bmp/ as a BMP, and encoded from that as a JPEG 2000 page
     * (page0001.jp2, ...) into the book's zip; the meta file is named after the assets folder.
     *
     * @return the path of the built book
     * @throws IOException when the folder holds no page image
     */
    public String buildBook(String assetsDir, String tmpDir) throws Exception {
        String bookName = new File(assetsDir).getName();
        File bookDir = new File(tmpDir, bookName);
        // Only plain files are listed, so subfolders are ignored. listFiles gives null when
        // assetsDir is not a readable directory.
        File[] files = new File(assetsDir).listFiles(File::isFile);
        if (files == null) {
            throw new IOException("Unable to list " + assetsDir);
        }
        // File sorts by path name, so a.png becomes leaf 1 before b.png.
        Arrays.sort(files);
        File bmpDir = new File(bookDir, BMP_FOLDER_NAME);
        // This also creates bookDir, which the zip's FileOutputStream below needs to exist.
        bmpDir.mkdirs();

        String zipFileName = bookName + ".zip";
        StringBuilder pages = new StringBuilder();
        int leaf = 0;
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(bookDir, zipFileName)))) {
            for (File file : files) {
                BufferedImage image = ImageIO.read(file);
                // A file ImageIO can't read, such as a text file, is skipped without using up a
                // leaf number.
                if (image == null) {
                    continue;
                }
                leaf++;
                // Leaf 12 gives page0012.
                String pageFileName = String.format("page%04d", leaf);

                // drawn on a 3-byte image first: BMP takes no alpha, and the JPEG 2000 writer
                // keeps full 8-bit samples only from byte images
                BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
                rgb.createGraphics().drawImage(image, 0, 0, null);
                File bmpFile = new File(bmpDir, pageFileName + ".bmp");
                ImageIO.write(rgb, "bmp", bmpFile);

                // The page is encoded in memory before the entry is opened, so a page whose
                // encoding throws leaves no partial entry in the zip.
                ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                ImageIO.write(ImageIO.read(bmpFile), "jpeg 2000", encoded);
                zip.putNextEntry(new ZipEntry(pageFileName + ".jp2"));
                encoded.writeTo(zip);
                zip.closeEntry();

                // The meta file records the decoded image's own width and height.
                pages.append("  <page leaf=\"").append(leaf).append("\" file=\"").append(pageFileName).append(".jp2\" width=\"")
                     .append(image.getWidth()).append("\" height=\"").append(image.getHeight()).append("\"/>\n");
            }
        }
        // With no readable page, the meta file is never written.
        if (leaf == 0) {
            throw new IOException("No page image in " + assetsDir);
        }

        // The name is bookName plus META_FILE_SUFFIX, e.g. scans_meta.xml for a folder named
        // scans. This is the name LunaBookManager looks for and strips back to scans.
        try (PrintWriter meta = new PrintWriter(new File(bookDir, bookName + LunaBookManager.META_FILE_SUFFIX), StandardCharsets.UTF_8)) {
            meta.print("<book zip=\"" + zipFileName + "\" titleLeaf=\"1\">\n" + pages + "</book>\n");
        }
        return bookDir.getPath();
    }

    /**
     * @return the name of the work folder inside a built book, which is not part of the book
     */
    public String getBmpFolderName() {
        return BMP_FOLDER_NAME;
    }
}
