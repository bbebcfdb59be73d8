/*
 * Turns one source file into files in the output tree. determineActualResolutions trims the
 * six-step default profile to what the image needs, generateImages scales the image and writes a
 * JPEG for each kept resolution, and copySourceImage places the unchanged file under "Source".
 * Both write paths are built from destDirectory, a resolution directory and lpsPath, so both
 * fields must be set before either method runs; the import constructor sets neither. Results go
 * into a ProcessedMediaResults whose slot index is the resolution number.
 */
package com.talrabex.insight.client.personalcollections.mediacreation;

import com.talrabex.insight.client.media.MediaFileMetadata;
import com.talrabex.insight.client.pcm.MediaImportInterface;
import com.talrabex.insight.core.image.ImageScaling;
import com.talrabex.insight.core.util.CoreUtilities;
import com.talrabex.insight.server.mediacreation.IMediaBatchProfileResolution;
import com.talrabex.insight.server.mediacreation.MediaBatchProfileResolution;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * A source media file and the resolutions generated from it into the output tree.
 */
public class SourceMediaItem {

    /**
     * The default resolution profile: JPEG images whose longer side is 128 to 4096 pixels, under
     * "Size0" to "Size5".
     */
    private static final Vector DEFAULT_RESOLUTIONS = new Vector();

    static {
        for (int i = 0; i < 6; i++) {
            // Entry i has 128 << i pixels, giving 128, 256, 512, 1024, 2048 and 4096 for i from 0
            // to 5.
            DEFAULT_RESOLUTIONS.add(new MediaBatchProfileResolution(i, 128 << i, "Size" + i, 1, 0));
        }
    }

    private static final float JPEG_QUALITY = 0.85f;

    protected String sourcePath;

    protected String miscFileExts;

    protected String destDirectory;

    /**
     * The content path under each output folder, '/'-separated.
     */
    protected String lpsPath;

    protected boolean uploadSourceImage = false;

    protected int processingStatus;

    protected List metaDataSummaryList;

    private MediaImportInterface importElement;

    public SourceMediaItem(String sourcePath, String miscFileExts, String destDirectory) {
        this.sourcePath = sourcePath;
        this.miscFileExts = miscFileExts;
        this.destDirectory = destDirectory;
    }

    public SourceMediaItem(MediaImportInterface importElement) {
        this.importElement = importElement;
        this.sourcePath = importElement.getFullPath();
    }

    public MediaImportInterface getImportElement() {
        return importElement;
    }

    public void setDestDirectory(String destDirectory) {
        this.destDirectory = destDirectory;
    }

    public void setLpsPath(String lpsPath) {
        this.lpsPath = lpsPath;
    }

    public void setUploadSourceImage(boolean uploadSourceImage) {
        this.uploadSourceImage = uploadSourceImage;
    }

    /**
     * @return the resolutions of the default profile that apply to the source image, whose size
     *         is read with ImageIO
     */
    public Vector getActualResolutions(int maxRes) throws Exception {
        // ImageIO.read returns null when no installed reader understands the file; size is then
        // null and the whole profile is kept.
        BufferedImage image = ImageIO.read(new File(sourcePath));
        Dimension size = (image == null) ? null : new Dimension(image.getWidth(), image.getHeight());
        return determineActualResolutions(size, maxRes);
    }

    /**
     * The default profile in order, up to and including the first resolution whose pixels reach
     * the longer side of size, and none numbered above maxRes when it is 0 or more. A null size
     * keeps the whole profile.
     */
    protected Vector determineActualResolutions(Dimension size, int maxRes) {
        Vector actualResolutions = new Vector();
        for (int i = 0; i < DEFAULT_RESOLUTIONS.size(); i++) {
            IMediaBatchProfileResolution resolution = (IMediaBatchProfileResolution)DEFAULT_RESOLUTIONS.get(i);
            // The profile is ordered by number, so once one entry is above maxRes all later ones
            // are too, and the loop can stop.
            if (maxRes >= 0 && resolution.getResolutionNumber() > maxRes) {
                break;
            }
            actualResolutions.add(resolution);
            // The entry is added before this test, so the first size that reaches the longer side
            // is kept. Example: a 2048x1024 image with maxRes -1 keeps Size0 to Size4 and stops at
            // 2048; with maxRes 2 it keeps Size0 to Size2.
            if (size != null && resolution.getResolutionPixels() >= Math.max(size.width, size.height)) {
                break;
            }
        }
        return actualResolutions;
    }

    /**
     * @return the resolution's pixels over the longer side of the image
     */
    protected float getScalingRatio(int width, int height, IMediaBatchProfileResolution resolution) {
        return (float)resolution.getResolutionPixels() / Math.max(width, height);
    }

    /**
     * Scales the source image to each of its actual resolutions (never enlarging it) and writes
     * each as a JPEG to destDirectory/&lt;resolution directory&gt;/&lt;lpsPath&gt;/&lt;name&gt;.jpg.
     *
     * @return the results, one slot for each resolution of the default profile
     */
    protected ProcessedMediaResults generateImages(int maxRes, int mediaType) throws Exception {
        Vector actualResolutions = getActualResolutions(maxRes);
        // Sized to the whole profile rather than to actualResolutions, so results can be indexed
        // by resolution number.
        ProcessedMediaResults results = new ProcessedMediaResults(this, DEFAULT_RESOLUTIONS.size());
        results.setMediaType(mediaType);

        BufferedImage image = ImageIO.read(new File(sourcePath));
        // Checked here because this method needs the pixels, whereas getActualResolutions accepts
        // an unreadable file.
        if (image == null) {
            throw new IOException("Unable to read the image " + sourcePath);
        }
        String imgName = new File(sourcePath).getName();
        // The text after the last '.' is replaced with "jpg" before encoding, so "My photo.png"
        // becomes "My+photo.jpg". A name with no '.' makes substring throw
        // StringIndexOutOfBoundsException.
        imgName = encode(imgName.substring(0, imgName.lastIndexOf('.')) + ".jpg");

        for (int i = 0; i < actualResolutions.size(); i++) {
            IMediaBatchProfileResolution resolution = (IMediaBatchProfileResolution)actualResolutions.get(i);
            float scalingRatio = getScalingRatio(image.getWidth(), image.getHeight(), resolution);
            // Capping at 1 keeps small images at their own size: a 100x80 image at Size0 (128)
            // gives a ratio of 1.28, so it is written at 100x80.
            if (scalingRatio > 1) {
                scalingRatio = 1;
            }
            // The casts truncate; a 2048x1024 image at Size2 gives a ratio of 0.25 and a size of
            // 512x256.
            Dimension dimension = new Dimension((int)(image.getWidth() * scalingRatio), (int)(image.getHeight() * scalingRatio));

            // With destDirectory "out", resolution directory "Size2" and lpsPath "a/b", this gives
            // out/Size2/a/b with the platform separator throughout.
            File outputDir = new File(destDirectory + File.separator + resolution.getRelativeDirectoryPath() + File.separator
                                      + lpsPath.replace('/', File.separatorChar));
            outputDir.mkdirs();
            File outputFile = new File(outputDir, imgName);
            debugOut("Generating " + outputFile + " at " + dimension.width + "x" + dimension.height);
            ImageScaling.writeJpeg(ImageScaling.resizeLanczos(image, dimension.width, dimension.height), outputFile, JPEG_QUALITY);

            // Resolution numbers match profile positions, so slots fill from 0 upward and the ones
            // above the last kept resolution stay null.
            results.addGeneratedResolution(new ProcessedMediaResolutionResults(resolution, outputFile.getPath(), imgName,
                dimension, resolution.getMediaType(), resolution.getFormat()), resolution.getResolutionNumber());
        }
        return results;
    }

    /**
     * Copies the source file unchanged to destDirectory/Source/&lt;lpsPath&gt;/&lt;name&gt;, and
     * records it in the last slot of resultsToFill when that is given.
     */
    protected void copySourceImage(ProcessedMediaResults resultsToFill, int width, int height) {
        // The source keeps its own extension and is only encoded, so "My photo.png" is stored as
        // "My+photo.png".
        String srcFileName = encode(new File(sourcePath).getName());
        File outputDir = new File(destDirectory + File.separator + "Source" + File.separator
                                  + lpsPath.replace('/', File.separatorChar));
        outputDir.mkdirs();
        String resPath = outputDir.getPath() + File.separator + srcFileName;

        // After a failed copy, resultsToFill is left unchanged, so the caller sees no entry for
        // the source.
        if (!CoreUtilities.copyFileBytes(sourcePath, resPath)) {
            debugOut("Could not copy file \"" + sourcePath + "\" to \"" + resPath + "\".");
            return;
        }
        debugOut("Copied source file \"" + sourcePath + "\" to \"" + resPath + "\".");

        if (resultsToFill != null) {
            // Only the extension decides the recorded type and format: 1 and 13 for .jp2 or .jpx,
            // otherwise 0 and -1. Width and height come from the caller and are not measured here.
            MediaFileMetadata fileMetadata = new MediaFileMetadata(sourcePath, miscFileExts);
            fileMetadata.getMetadata();
            resultsToFill.addGeneratedResolution(new ProcessedMediaResolutionResults(null, resPath, srcFileName,
                new Dimension(width, height), fileMetadata.getMediaType(), fileMetadata.getMediaFormat()),
                resultsToFill.getNumberOfResolutions() - 1);
        }
    }

    /**
     * URL-encodes a file name; spaces become '+'.
     */
    private static String encode(String fileName) {
        return URLEncoder.encode(fileName, StandardCharsets.UTF_8);
    }

    protected void debugOut(String message) {
        System.out.println(message);
    }

    /**
     * The level is ignored, so overriding debugOut(String) redirects both overloads.
     */
    protected void debugOut(String message, int level) {
        debugOut(message);
    }
}
