/*
 * Command-line driver. run parses the leading flags and then two fixed arguments, and for each
 * source creates an item, configures it through setUp and generates its media, printing the
 * status, each filled resolution slot and the thumbnail size. Each source is wrapped in an
 * ImportElement, which receives the item's status and carries the batch entry whose thumbnail is
 * printed. A failure in one source is caught and printed so the rest still run, and the exit code
 * sums them all up.
 */
package com.talrabex.insight.client.personalcollections.mediacreation;

import com.talrabex.insight.client.pcm.MediaBatchElement;
import com.talrabex.insight.client.pcm.MediaImportInterface;

import java.io.File;
import java.io.PrintStream;

import javax.swing.ImageIcon;

/**
 * Starts media creation for each source named on the command line:
 * <pre>
 * MediaGenerator [-build] [-upload] [-maxres N] &lt;outputDir&gt; &lt;lpsPath&gt; &lt;source&gt;...
 * </pre>
 * A source with "://" is a book archive URL, a source ending ".jp2" a JPEG 2000 image, and any
 * other source a book directory (it may end with "$$lunaThumbnail=N").
 */
public class MediaGenerator {

    private static final String USAGE = "usage: MediaGenerator [-build] [-upload] [-maxres N] <outputDir> <lpsPath> <source>...";

    public static void main(String[] args) {
        System.exit(run(args, System.out));
    }

    /**
     * @return 0 when every source succeeded, 1 when any failed, 2 for wrong arguments
     */
    static int run(String[] args, PrintStream out) {
        boolean buildBook = false;
        boolean upload = false;
        int maxRes = -1;
        int i = 0;
        // Flags are read only while arguments start with "-", so the first other argument ends
        // them; "-maxres" as the last argument has no value and falls to the usage message.
        for (; i < args.length && args[i].startsWith("-"); i++) {
            if (args[i].equals("-build")) {
                buildBook = true;
            }
            else if (args[i].equals("-upload")) {
                upload = true;
            }
            else if (args[i].equals("-maxres") && i + 1 < args.length) {
                maxRes = Integer.parseInt(args[++i]);
            }
            else {
                out.println(USAGE);
                return 2;
            }
        }
        // After the flags, at least outputDir, lpsPath and one source must remain, so "-build out
        // a/b" prints the usage and returns 2.
        if (args.length - i < 3) {
            out.println(USAGE);
            return 2;
        }
        String outputDir = args[i++];
        String lpsPath = args[i++];

        boolean failed = false;
        for (; i < args.length; i++) {
            ImportElement element = new ImportElement(args[i]);
            out.println("Source: " + args[i]);
            try {
                ProcessedMediaResults results;
                // The URL test comes first, so a URL ending ".jp2" still takes the book path; the
                // suffix test is case-sensitive, so "scan.JP2" is also treated as a book
                // directory.
                if (element.isWebElement() || !args[i].endsWith(".jp2")) {
                    // Building is requested only for local directories, never for URLs.
                    BookMediaItem book = new BookMediaItem(element, buildBook && !element.isWebElement());
                    // Must run before any generation call, because SourceMediaItem builds its
                    // output paths from destDirectory and lpsPath.
                    setUp(book, outputDir, lpsPath, upload);
                    results = book.generateBookMedia(null);
                    out.println("  book: " + book.getBookName());
                }
                else {
                    SourceJp2Item jp2 = new SourceJp2Item(element);
                    setUp(jp2, outputDir, lpsPath, upload);
                    results = jp2.getProcessedResults();
                    jp2.generateMinimalJpeg(results, maxRes);
                    jp2.copyJp2Image();
                }
                out.println("  status: " + results.getStatus());
                for (int r = 0; r < results.getNumberOfResolutions(); r++) {
                    ProcessedMediaResolutionResults resolution = results.getGeneratedResolution(r);
                    // Slots for resolutions that were not generated stay null and are skipped.
                    if (resolution != null) {
                        out.println("  " + resolution.generatedFilepath + " " + resolution.dimension.width + "x"
                                    + resolution.dimension.height);
                    }
                }
                ImageIcon icon = element.getMediaBatchElement().getThumbnailImage();
                if (icon != null) {
                    out.println("  thumbnail: " + icon.getIconWidth() + "x" + icon.getIconHeight());
                }
                // Status 3 marks a failed copy; the |= keeps the flag set once any source has
                // failed.
                failed |= results.getStatus() == 3;
            }
            catch (Exception e) {
                // element.status holds the last value an item passed to setStatus, or 0 if none
                // was passed.
                out.println("  failed: " + e.getMessage() + " (element status " + element.status + ")");
                failed = true;
            }
        }
        return failed ? 1 : 0;
    }

    private static void setUp(SourceMediaItem item, String outputDir, String lpsPath, boolean upload) {
        item.setDestDirectory(outputDir);
        item.setLpsPath(lpsPath);
        item.setUploadSourceImage(upload);
    }

    /**
     * A source named on the command line.
     */
    static class ImportElement implements MediaImportInterface {

        private final String fullPath;

        private final MediaBatchElement batchElement;

        /**
         * Package-private so that run can print it when a source throws.
         */
        int status = 0;

        ImportElement(String fullPath) {
            this.fullPath = fullPath;
            // For a URL this gives the part after its last '/'.
            this.batchElement = new MediaBatchElement(new File(fullPath).getName());
        }

        public boolean isWebElement() {
            return fullPath.contains("://");
        }

        public String getFullPath() {
            return fullPath;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public MediaBatchElement getMediaBatchElement() {
            return batchElement;
        }
    }
}
