/*
 * Writes the fixtures the tests read: gradient images in any ImageIO format, book folders in the
 * meta file layout LunaBookManager parses, and flat zips of a folder. size reads a written image
 * back for comparison.
 */
package com.talrabex.insight.client.personalcollections.mediacreation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Makes the images, books and archives that the tests use.
 */
final class TestMedia {

    private TestMedia() {
    }

    static BufferedImage image(int width, int height) {
        // Uses 3-byte BGR, the same sample layout BookBuilder converts pages to before the JPEG
        // 2000 writer sees them.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D graphics = image.createGraphics();
        // Red at the top-left corner fades to blue at the bottom-right, so the pixel at 0,0 tells
        // whether red kept its full value.
        graphics.setPaint(new GradientPaint(0, 0, Color.RED, width, height, Color.BLUE));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        return image;
    }

    static File write(File file, int width, int height, String format) throws IOException {
        file.getParentFile().mkdirs();
        // ImageIO.write returns false, rather than throwing, when no writer handles the format,
        // such as JPEG 2000 without its plugin on the classpath.
        if (!ImageIO.write(image(width, height), format, file)) {
            throw new IOException("No writer for " + format);
        }
        return file;
    }

    static File jp2(File file, int width, int height) throws IOException {
        return write(file, width, height, "jpeg 2000");
    }

    /**
     * A book folder holding name_meta.xml and pages.zip, with one JP2 page for each size.
     */
    static File book(File parent, String name, int titleLeaf, Dimension... pages) throws IOException {
        File dir = new File(parent, name);
        dir.mkdirs();
        // titleLeaf is written as given, even past the last page, so tests can make books whose
        // title leaf is missing.
        StringBuilder meta = new StringBuilder("<book zip=\"pages.zip\" titleLeaf=\"" + titleLeaf + "\">\n");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "pages.zip")))) {
            for (int leaf = 1; leaf <= pages.length; leaf++) {
                String file = String.format("page%04d.jp2", leaf);
                zip.putNextEntry(new ZipEntry(file));
                // ImageIO leaves the stream open, so the zip continues with the next entry.
                ImageIO.write(image(pages[leaf - 1].width, pages[leaf - 1].height), "jpeg 2000", zip);
                zip.closeEntry();
                meta.append("<page leaf=\"").append(leaf).append("\" file=\"").append(file).append("\" width=\"")
                    .append(pages[leaf - 1].width).append("\" height=\"").append(pages[leaf - 1].height).append("\"/>\n");
            }
        }
        Files.writeString(new File(dir, name + "_meta.xml").toPath(), meta + "</book>\n");
        return dir;
    }

    /**
     * A zip holding each file of dir at its root.
     */
    static File zip(File zipFile, File dir) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // Only the top level is copied, with no folder prefix, so a book zipped this way has
            // its meta file at the archive's root.
            for (File file : dir.listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return zipFile;
    }

    static Dimension size(File image) throws IOException {
        BufferedImage read = ImageIO.read(image);
        return new Dimension(read.getWidth(), read.getHeight());
    }
}
