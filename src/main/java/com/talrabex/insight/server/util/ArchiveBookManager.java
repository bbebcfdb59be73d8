/*
 * processArchiveBook streams a zip from a URL into a directory under tmpDir, checks it with
 * LunaBookManager, then pulls the title page out of the book's inner zip as a thumbnail. The
 * getters are meaningful only after it returns true: before that the name and path getters return
 * null, and the width and height getters throw NullPointerException.
 */
package com.talrabex.insight.server.util;

import java.awt.Dimension;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a book archive, a zip holding a book's files at its root, and its title page.
 */
public class ArchiveBookManager {

    private String bookName;

    private String bookThumbnailImagePath;

    private Dimension bookThumbnailImageDimension;

    /**
     * Reads the archive at url (http or file) and extracts it into tmpDir/&lt;archive name less
     * extension&gt;, then extracts the title page from the book's zip.
     *
     * @param overwrite replace files left by an earlier extraction
     * @return false when the archive holds no book
     */
    public boolean processArchiveBook(String url, String tmpDir, boolean overwrite) throws Exception {
        // The name is the text after the last '/', without its extension, so an archive named
        // Moby.zip gives the directory Moby. A name such as ".zip" is kept whole, because only a
        // dot after position 0 counts.
        String archiveName = url.substring(url.lastIndexOf('/') + 1);
        if (archiveName.lastIndexOf('.') > 0) {
            archiveName = archiveName.substring(0, archiveName.lastIndexOf('.'));
        }
        File bookDir = new File(tmpDir, archiveName);

        try (ZipInputStream archive = new ZipInputStream(new URL(url).openStream())) {
            ZipEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                File target = new File(bookDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                }
                else {
                    // Files.copy stops at the end of the current entry and leaves the stream open,
                    // so the loop can move on to the next entry.
                    extract(archive, target, overwrite);
                }
            }
        }

        // When the book is rejected, the extracted files remain in tmpDir.
        if (!LunaBookManager.isBookValid(bookDir.getPath())) {
            return false;
        }
        LunaBookManager bookManager = new LunaBookManager(bookDir.getPath());
        bookName = bookManager.getBookName();
        int titlePageLeaf = bookManager.getTitlePageLeaf();
        String pageFileName = bookManager.getPageFileName(titlePageLeaf);
        bookThumbnailImageDimension = bookManager.getPageDimensionByLeaf(titlePageLeaf);

        // Stored next to the book files as the book name, an underscore and the page file name.
        File thumbnail = new File(bookDir, bookName + "_" + pageFileName);
        try (InputStream page = new ZipFileReader(new File(bookDir, bookManager.getZipFileName()).getPath()).getInternalFile(pageFileName)) {
            extract(page, thumbnail, overwrite);
        }
        bookThumbnailImagePath = thumbnail.getPath();
        return true;
    }

    private static void extract(InputStream input, File target, boolean overwrite) throws Exception {
        // Without overwrite, an existing file is kept and the input is not read; getNextEntry then
        // skips the unread entry data.
        if (overwrite || !target.exists()) {
            target.getParentFile().mkdirs();
            Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public String getBookName() {
        return bookName;
    }

    public String getBookThumbnailImagePath() {
        return bookThumbnailImagePath;
    }

    public int getBookThumbnailImageWidth() {
        return bookThumbnailImageDimension.width;
    }

    public int getBookThumbnailImageHeight() {
        return bookThumbnailImageDimension.height;
    }
}
