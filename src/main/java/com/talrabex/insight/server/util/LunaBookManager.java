/*
 * Gives read access to a book directory's meta file. The constructor locates and parses it once
 * into a DOM element, and the getters read attributes from that element on every call. Page
 * lookups by leaf scan all page elements each time, so leaves need not be contiguous or in order.
 * isBookValid wraps construction and also checks that the named zip exists.
 */
package com.talrabex.insight.server.util;

import java.awt.Dimension;
import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a book directory: its "&lt;bookName&gt;_meta.xml" file, of the form
 * <pre>
 * &lt;book zip="pages.zip" titleLeaf="2"&gt;
 *     &lt;page leaf="1" file="page0001.jp2" width="800" height="600"/&gt;
 * &lt;/book&gt;
 * </pre>
 * and the zip it names, which holds each page under its file name.
 */
public class LunaBookManager {

    /**
     * Shared with BookBuilder, which names the meta file it writes with this suffix.
     */
    static final String META_FILE_SUFFIX = "_meta.xml";

    private final File metaFile;

    private final Element book;

    /**
     * Reads the meta file of the book in directory.
     */
    public LunaBookManager(String directory) throws Exception {
        metaFile = findMetaFile(directory);
        if (metaFile == null) {
            throw new IllegalArgumentException("No " + META_FILE_SUFFIX + " file in " + directory);
        }
        // Parsing throws for a malformed file, and isBookValid turns that into false.
        book = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(metaFile).getDocumentElement();
    }

    /**
     * @return true when directory holds a readable meta file and the zip that it names
     */
    public static boolean isBookValid(String directory) {
        try {
            LunaBookManager bookManager = new LunaBookManager(directory);
            return new File(directory, bookManager.getZipFileName()).isFile();
        }
        catch (Exception e) {
            return false;
        }
    }

    private static File findMetaFile(String directory) {
        // When several files end in the suffix, the first one listFiles returns is used, and that
        // order is not defined.
        File[] metaFiles = new File(directory).listFiles((dir, name) -> name.endsWith(META_FILE_SUFFIX));
        return (metaFiles == null || metaFiles.length == 0) ? null : metaFiles[0];
    }

    /**
     * @return the meta file's name less "_meta.xml"
     */
    public String getBookName() {
        // atlas_meta.xml gives atlas.
        return metaFile.getName().substring(0, metaFile.getName().length() - META_FILE_SUFFIX.length());
    }

    public String getZipFileName() {
        return book.getAttribute("zip");
    }

    public int getTitlePageLeaf() {
        // Throws NumberFormatException when titleLeaf is not an integer.
        return Integer.parseInt(book.getAttribute("titleLeaf"));
    }

    /**
     * @return the file name of the page at leaf, or null when the book has no such leaf
     */
    public String getPageFileName(int leaf) {
        Element page = getPage(leaf);
        return page == null ? null : page.getAttribute("file");
    }

    /**
     * Expects a leaf that the meta file lists.
     */
    public Dimension getPageDimensionByLeaf(int leaf) {
        Element page = getPage(leaf);
        return new Dimension(Integer.parseInt(page.getAttribute("width")), Integer.parseInt(page.getAttribute("height")));
    }

    private Element getPage(int leaf) {
        // Finds page elements at any depth, in document order; when leaves are duplicated, the
        // first one wins.
        NodeList pages = book.getElementsByTagName("page");
        for (int i = 0; i < pages.getLength(); i++) {
            Element page = (Element)pages.item(i);
            if (Integer.parseInt(page.getAttribute("leaf")) == leaf) {
                return page;
            }
        }
        return null;
    }
}
