package com.talrabex.insight.client.personalcollections.mediacreation;

import com.talrabex.insight.client.media.MediaFileMetadata;
import com.talrabex.insight.client.pcm.MediaImportInterface;
import com.talrabex.insight.core.jpeg2000.IJPEG2KDecodeParam;
import com.talrabex.insight.core.jpeg2000.JPEG2KCodec;
import com.talrabex.insight.core.jpeg2000.JPEG2KExtract;
import com.talrabex.insight.core.util.CoreUtilities;
import com.talrabex.insight.server.InsightUtilities;
import com.talrabex.insight.server.mediacreation.MultimediaResolution;
import com.talrabex.insight.server.util.ArchiveBookManager;
import com.talrabex.insight.server.util.BookBuilder;
import com.talrabex.insight.server.util.LunaBookManager;
import com.talrabex.insight.server.util.ZipFileReader;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.apache.commons.io.FileUtils;

/**
 * Imports a book into the output tree: a local book (pre-built, or built from assets when allowed)
 * is copied file by file, while a web element is processed as an archive book; both then produce
 * thumbnail images.
 */
public class BookMediaItem extends SourceMediaItem {

    public static final int PROCESS_FAILED_INVALID_BOOK = 10;

    public static final int PROCESS_FAILED_BUILD_BOOK = 11;

    private List internalFilePaths;

    private String bookName;

    /**
     * Shared by all instances, so ImageIcon creation from thumbnail bytes runs one thread at a
     * time.
     */
    protected static Object IMAGE_LOADER_LOCK = new Object();

    private boolean buildBook = false;

    /**
     * One temp directory shared by every instance, both for books built from assets and for
     * extracted archive books.
     */
    protected static String tmpBookDirectory = InsightUtilities.getTempDirFilepath("tempBook");

    static {
        File file = new File(tmpBookDirectory);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * buildBook: If set to true, then an attempt will be made to build a book, if the
     * source media references a set of book assets, rather then a pre-built book
     * or archive book.
     *
     * @param importObj MediaImportInterface
     * @param buildBook boolean
     *
     */
    public BookMediaItem(MediaImportInterface importObj, boolean buildBook) {
        super(importObj);
        this.buildBook = buildBook;
        if (!importObj.isWebElement()) {
            String bookSrcPath = importObj.getFullPath();

            debugOut("*********Import Element file path =" + bookSrcPath);
            // The import path may carry a "$$lunaThumbnail=<leaf>" suffix; everything from the
            // marker on is dropped to get the book directory, and generateThumbnail reads the leaf
            // back from the full path.
            if (bookSrcPath.indexOf("$$lunaThumbnail") != -1) {
                bookSrcPath = bookSrcPath.substring(0, bookSrcPath.indexOf("$$lunaThumbnail"));
            }

            // internalFilePaths and bookName stay unset here unless the source is already a valid
            // book; generateBookMedia fills them after building one.
            if (LunaBookManager.isBookValid(bookSrcPath)) {
                // only if the book is pre-built already, we can get the file list,
                internalFilePaths = getBookFilePaths(bookSrcPath, null);

                // get the book name
                setBookName();
            }
        }
    }

    /**
     * generateBookMedia
     *
     * @param listener MediaGeneratorListener
     * @return ProcessedMediaResults representing the results of image processing
     */
    protected ProcessedMediaResults generateBookMedia(MediaGeneratorListener listener) throws Exception {
        // Setup the buffer to hold processing results

        List resultBuffer = new ArrayList();
        ProcessedMediaResults mediaResults = new ProcessedMediaResults(this, 3);
        // Media type 7 is the same value passed to MultimediaResolution and getMediaTypeName for
        // the copy below.
        mediaResults.setMediaType(7);

        // Set the default status
        mediaResults.setStatus(1);

        ProcessedMediaResults imageResults = null;

        if (!getImportElement().isWebElement()) {
            // Strip any thumbnail leaf marker from the import path
            String bookSrcPath = getImportElement().getFullPath();
            String copyTmpBookDir = null;
            if (bookSrcPath.indexOf("$$lunaThumbnail") != -1) {
                bookSrcPath = bookSrcPath.substring(0, bookSrcPath.indexOf("$$lunaThumbnail"));
            }

            // originalBookSrcPath keeps the original source directory. After a build, bookSrcPath
            // points into the temp directory, which is deleted before thumbnails are made, so
            // thumbnails are read from originalBookSrcPath.
            String originalBookSrcPath = bookSrcPath;

            if (!LunaBookManager.isBookValid(bookSrcPath)) {

                if (buildBook == false) {
                    //If it's not a valid book and we shouldn't build it, fail now.
                    getImportElement().setStatus(4);
                    processingStatus = PROCESS_FAILED_INVALID_BOOK;
                    throw new Exception("Invalid Book");
                }
                else {
                    //build it and try again
                    BookBuilder bookBuilder = new BookBuilder();
                    try {
                        originalBookSrcPath = bookSrcPath;
                        bookSrcPath = bookBuilder.buildBook(bookSrcPath, tmpBookDirectory);
                        copyTmpBookDir = bookSrcPath; //Set this here so the temp directory can be cleaned up in the case where copying failed.
                    }

                    catch (Exception ie) {
                        ie.printStackTrace();
                        debugOut("Error in book processing for " + originalBookSrcPath + " - " + ie.toString());
                        getImportElement().setStatus(4);
                        processingStatus = PROCESS_FAILED_BUILD_BOOK;
                        throw new Exception("Book building failed");
                    }

                    debugOut("is book, " + bookSrcPath + " valid ? =" + LunaBookManager.isBookValid(bookSrcPath));
                    // Now check if the book was built properly
                    if (LunaBookManager.isBookValid(bookSrcPath)) {
                        // The builder's bmp folder is left out of the file list, so it is never
                        // copied to the output.
                        List excludeDirectoryNames = new ArrayList(0);
                        excludeDirectoryNames.add(bookBuilder.getBmpFolderName());

                        // get the book files list
                        internalFilePaths = getBookFilePaths(bookSrcPath, excludeDirectoryNames);

                        // get the book name
                        setBookName();
                    }
                    else {
                        getImportElement().setStatus(4);
                        processingStatus = PROCESS_FAILED_BUILD_BOOK;
                        throw new Exception("Book building failed");
                    }
                }
            }
            // after validation of the book files, copy all the files from the book directory & sub directories to the output directory
            String destFilePath = destDirectory + File.separator + new MultimediaResolution(7).getRelativeDirectoryPath() +
                                  File.separator + lpsPath.replace('/', File.separatorChar) + File.separator + bookName;
            String destDirPath = destFilePath;

            debugOut("Output file path: \"" + destFilePath + "\"");

            // Begin copying
            new File(destFilePath).mkdirs();
            debugOut("Copying source " + MediaFileMetadata.getMediaTypeName(7) + " file to destination.");

            boolean result = false;
            try {
                // Copy all the files to the destination
                for (int i = internalFilePaths.size(); i > 0; i--) {
                    destFilePath = InsightUtilities.concatFilepath(destDirPath, ((String)internalFilePaths.get(i-1)).substring(bookSrcPath.length()));
                    File eachBookFile = new File((String)internalFilePaths.get(i-1));
                    debugOut("eachBookFile = " + internalFilePaths.get(i-1));

                    if (eachBookFile.exists()) {

                        // Copy the source file to the destination directory (Get a list of internal files as well)
                        try {
                            if (eachBookFile.isDirectory()) {
                                FileUtils.copyDirectoryToDirectory(eachBookFile, new File(destFilePath));
                                result = true;
                                debugOut("copying dir to directory = " + destFilePath);
                            }
                            else {
                                FileUtils.copyFile(eachBookFile, new File(destFilePath));
                                result = true;
                                debugOut("copying file to directory = " + destFilePath);
                            }
                        }
                        catch (Exception e) {
                            result = false;
                            debugOut("Failed to copy the book files");
                        }

                        // Check the result of the copy
                        if (!result) {
                            // Exit if the copy failed
                            mediaResults.setStatus(3);

                            return mediaResults;
                        }

                        // Put the internal file list in the internalMediaFilePaths list of the Results Object
                        mediaResults.addInternalMediaFilePath(destFilePath);

                        resultBuffer.add(mediaResults);
                    }
                }
            }
            finally {
                debugOut("Cleaning the book temp directory after copying");
                if (copyTmpBookDir != null)
                    CoreUtilities.cleanDirectory(copyTmpBookDir, true, true, true);
            }

            // result stays false when no listed file exists; then no thumbnail is made and the
            // status stays at the default 1.
            if (result) {
                // Image copied successfully.  Done with the COPY stage.
                debugOut("Successfully copied file \"" + sourcePath + "\" to \"" + destFilePath + "\".");

                // Generate the thumbnail images
                // generateThumbnail returns null instead of throwing, so a thumbnail failure
                // leaves imageResults null and the copied book is still returned.
                imageResults = generateThumbnail(originalBookSrcPath + File.separator + "images", destDirPath);
            }
            else
                debugOut("Failed to copy src file \"" + sourcePath + "\" to \"" + destFilePath + "\".");
        }

        else {

            // Web elements are treated as archive books and extracted into the shared temp
            // directory.
            ArchiveBookManager copyBook = new ArchiveBookManager();

            try {
                boolean binitialized = copyBook.processArchiveBook(getImportElement().getFullPath(), tmpBookDirectory, true);
                if (binitialized) {
                    // thumbnails can be in jp2 format , so first if it is in jp2 convert it to jpeg and update the sourcePath
                    if (copyBook.getBookThumbnailImagePath().endsWith(".jp2")) {
                        String jp2ToJpgImage = copyBook.getBookThumbnailImagePath().substring(0, copyBook.getBookThumbnailImagePath().lastIndexOf(".")) + ".jpg";
                        convertJP2KImage(copyBook.getBookThumbnailImagePath(), jp2ToJpgImage, new Dimension(copyBook.getBookThumbnailImageWidth(),
                            copyBook.getBookThumbnailImageHeight()));
                        sourcePath = jp2ToJpgImage;
                    }
                    else {
                        sourcePath = copyBook.getBookThumbnailImagePath();
                    }

                    bookName = copyBook.getBookName();

                    imageResults = generateImages(2, 1);
                }

            }
            catch (Exception ex) {
                debugOut("Exception while processing the archive book " + getImportElement().getFullPath() + " - " + InsightUtilities.getStackTrace(ex));
                throw ex;
            }
        }

        // If everything succeeded, restore the thumbnail image to the caller app, and set the final status of the result set
        if (imageResults != null) {

            //copy the Thumbnail details
            mediaResults.addGeneratedResolution(imageResults.getGeneratedResolution(0), 0);
            mediaResults.addGeneratedResolution(imageResults.getGeneratedResolution(1), 1);
            mediaResults.addGeneratedResolution(imageResults.getGeneratedResolution(2), 2);

            mediaResults.setStatus(2);

            // Resolution 0 supplies the icon shown to the caller.
            String thumbnailPath = imageResults.getGeneratedResolution(0).generatedFilepath;
            ImageIcon thumbIcon = null;
            synchronized (IMAGE_LOADER_LOCK) {
                thumbIcon = new ImageIcon(CoreUtilities.importFileBytes(thumbnailPath), getImportElement().getMediaBatchElement().getSourceFilename());
            }

            getImportElement().getMediaBatchElement().setThumbnailImage(thumbIcon);
        }

        // Return the results set
        return mediaResults;
    }

    /**
     * Finds the title page image, writes it into retiledFileDirectory with a "<bookName>_" prefix,
     * sets sourcePath to it and generates images from it. Returns null on any failure.
     */
    private ProcessedMediaResults generateThumbnail(String imageDirectory, String retiledFileDirectory) {
        try {
            debugOut("Initializing bookManager");
            LunaBookManager bookManager = new LunaBookManager(retiledFileDirectory);

            InputStream imageStream = null;
            int titlePageLeaf = 0;

            if (getImportElement().getFullPath().indexOf("$$lunaThumbnail") != -1) {
                // The leaf number is the text after the first '=' that follows the marker; for
                // example "...book$$lunaThumbnail=12" gives leaf 12. Text that is not a number
                // throws here, and the caller gets null.
                titlePageLeaf = Integer.parseInt(getImportElement().getFullPath()
                    .substring(getImportElement().getFullPath().indexOf("=", getImportElement().getFullPath().indexOf("$$lunaThumbnail")) + 1));
            }
            else {
                titlePageLeaf = bookManager.getTitlePageLeaf();
            }

            String pageFileName = bookManager.getPageFileName(titlePageLeaf);
            // The prefix is the page file name without its extension; for example "page0007.jp2"
            // gives "page0007". Any loose file in the images directory that starts with it
            // matches.
            final String titlePagePrefix = pageFileName.substring(0, pageFileName.lastIndexOf("."));

            File imgDir = new File(imageDirectory);
            FilenameFilter filter = new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.startsWith(titlePagePrefix);
                    }
                };

            // listFiles returns null when the images directory is missing, which sends the lookup
            // to the zip branch. When several files match, the first listed one is used.
            File[] imgFiles = imgDir.listFiles(filter);
            //1355752_BookBuilder_0000B_0_0.jpg
            if (imgFiles != null && imgFiles.length > 0) {
                String tilePath = retiledFileDirectory + File.separator + bookName + "_" + imgFiles[0].getName();
                String srcBkPath = imgFiles[0].getPath();

                if (srcBkPath.endsWith(".jp2")) {
                    SourceJp2Item jp2 = new SourceJp2Item(srcBkPath, null, null);

                    //try to get an image for the thumbnail
                    jp2.generateMinimalJpeg(null, 2);

                    int i = srcBkPath.lastIndexOf(".jp2");
                    StringBuilder builder = new StringBuilder();
                    builder.append(srcBkPath.substring(0, i));
                    builder.append(".jpg");
                    // ".jpg" and ".jp2" are both 4 characters, so this skips exactly the old
                    // extension. For example "x/p_0_0.jp2" becomes "x/p_0_0.jpg".
                    builder.append(srcBkPath.substring(i + ".jpg".length()));
                    srcBkPath = builder.toString();

                    i = tilePath.lastIndexOf(".jp2");
                    builder = new StringBuilder();
                    builder.append(tilePath.substring(0, i));
                    builder.append(".jpg");
                    builder.append(tilePath.substring(i + ".jpg".length()));
                    tilePath = builder.toString();
                }

                CoreUtilities.copyFileBytes(srcBkPath, tilePath);

                sourcePath = tilePath;
            }
            else {
                // With no loose image, the page is read from the book's zip inside the copied
                // output directory.
                String zipFileName = bookManager.getZipFileName();

                if (bookName == null)
                    bookName = bookManager.getBookName();
                //copy the file and get the input stream
                String zipLocation = retiledFileDirectory + File.separator + zipFileName;

                ZipFileReader reader = new ZipFileReader(zipLocation);
                imageStream = reader.getInternalFile(pageFileName);

                String imagePath = retiledFileDirectory + File.separator + bookName + "_" + pageFileName;

                File fileToWriteTo = new File(imagePath);
                FileOutputStream tileStream = null;

                // Streams the zip entry in 1 KB chunks until read returns -1. Both streams are
                // closed in the finally block even when the copy fails.
                byte[] bytes = new byte[1024];
                int bytesRead;
                try {
                    tileStream = new FileOutputStream(fileToWriteTo);

                    while ( (bytesRead = imageStream.read(bytes, 0, bytes.length)) > -1) {
                        tileStream.write(bytes, 0, bytesRead);
                    }
                    tileStream.flush();
                }
                finally {
                    if (tileStream != null) {
                        tileStream.close();
                        tileStream = null;
                    }

                    if (imageStream != null) {
                        imageStream.close();
                        imageStream = null;
                    }
                }

                // The extension check is case-insensitive. JP2 and JPX pages are decoded to a JPEG
                // at the page size recorded for that leaf.
                if (pageFileName.toLowerCase().endsWith(".jp2") || pageFileName.toLowerCase().endsWith(".jpx")) {

                    Dimension pageDimension = bookManager.getPageDimensionByLeaf(titlePageLeaf);

                    String jp2ToJpgImage = imagePath.substring(0, imagePath.lastIndexOf(".")) + ".jpg";
                    convertJP2KImage(imagePath, jp2ToJpgImage, pageDimension);

                    sourcePath = jp2ToJpgImage;
                }
                else {
                    sourcePath = imagePath;
                }
            }

            return generateImages(2, 1);

        }
        catch (Exception ie) {
            ie.printStackTrace();
            debugOut("Error while generating the thumbnail images for the book " + ie.toString());
            return null;
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * Decodes the whole image at level reduction 0 into a JPEG. The region runs from the origin to
     * {height,width}; for example, an 800x600 (width x height) page gives "{0,0},{600,800}".
     * Failures are logged and rethrown.
     */
    private void convertJP2KImage(String jp2kPath, String jpegPath, Dimension imageDimension) throws Exception {

        // first do decoding of jp2 images , uses JPEG2K codec
        JPEG2KCodec.configure();
        try {

            String region = "{0,0},{" + imageDimension.height + "," + imageDimension.width + "}";
            IJPEG2KDecodeParam decodeParam = JPEG2KCodec.getDefaultJPEG2KDecodeParam();

            // the level reduction factor is fixed to 0
            decodeParam.setLevelReductionFactor(0);
            decodeParam.setRegion(region);

            // performs decoding of jp2 image and converts it to jpeg
            JPEG2KExtract.extractImage(jp2kPath, jpegPath, decodeParam, false);

        }
        catch (Exception ie) {
            debugOut("Error while generating the thumbnail images for the book " + ie.toString());
            throw ie;
        }
    }

    public String getBookName() {
        return bookName;
    }


    /**
     * Sets bookName only if it is still null, from the last listed "_meta.xml" file. For example
     * ".../abc_meta.xml" gives "abc".
     */
    public void setBookName() {
        for (int i = internalFilePaths.size(); (bookName == null) && (i > 0); i--) {
            if (((String)internalFilePaths.get(i-1)).toLowerCase().endsWith("_meta.xml"))
                bookName = ((String)internalFilePaths.get(i-1)).substring(((String)internalFilePaths.get(i-1)).lastIndexOf(File.separator) +
                                                                          1, ((String)internalFilePaths.get(i-1)).lastIndexOf("_meta.xml"));
        }
    }

    /**
     * Recursively lists file paths under directoryPath. Directories themselves are never added,
     * excluded names match at any depth, and the result is null for an empty or unreadable
     * directory.
     */
    private List getBookFilePaths(String directoryPath, List excludeDirectoryList) {

        File directory = new File(directoryPath);
        File[] fileList = directory.listFiles();
        List filePathList = null;

        if ( (fileList != null) && (fileList.length > 0)) {
            filePathList = new ArrayList();
            List subDirFileList;

            for (int i = fileList.length; i > 0; i--) {

                if (!fileList[i-1].isDirectory()) {
                    filePathList.add(fileList[i-1].getPath());
                }
                else {
                    // check whether the directory is to be excluded from being copied to final content set.
                    if ( (excludeDirectoryList == null) || (!excludeDirectoryList.contains(fileList[i-1].getName()))) {
                        subDirFileList = getBookFilePaths(fileList[i-1].getPath(), excludeDirectoryList);
                        if (subDirFileList != null)
                            filePathList.addAll(subDirFileList);
                    }
                }
            }
        }
        return filePathList;
    }
}
