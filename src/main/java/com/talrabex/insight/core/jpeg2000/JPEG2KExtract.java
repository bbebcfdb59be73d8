/*
 * Decodes through the first ImageIO reader registered for "jpeg 2000". The level reduction becomes
 * source subsampling, the region is converted back to full-size pixels and clipped, and the
 * optional result size is applied by ImageScaling after decoding. The JPEG is always written at
 * quality 0.85.
 */
package com.talrabex.insight.core.jpeg2000;

import com.talrabex.insight.core.image.ImageScaling;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes a JPEG 2000 image, or a part of it, into a JPEG file.
 */
public final class JPEG2KExtract {

    private static final float JPEG_QUALITY = 0.85f;

    private JPEG2KExtract() {
    }

    /**
     * Decodes jp2Path at the level reduction of decodeParam (subsampling 2^r), takes its region
     * (clipped to the reduced image), scales it to its result dimension when one is set, and
     * writes it as a JPEG to jpegPath.
     *
     * @param verbose prints the decode parameters
     */
    public static void extractImage(String jp2Path, String jpegPath, IJPEG2KDecodeParam decodeParam, boolean verbose)
        throws IOException {
        if (verbose) {
            System.out.println("Decoding " + jp2Path + " at reduction " + decodeParam.getLevelReductionFactor()
                               + ", region " + decodeParam.getRegion() + ", result " + decodeParam.getResultDimension());
        }
        // Readers exist only for registered plug-ins, and JPEG2KCodec.configure rescans for them.
        // When no reader is found, this throws before the file is opened.
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg 2000");
        if (!readers.hasNext()) {
            throw new IOException("No JPEG 2000 image reader is available");
        }
        ImageReader reader = readers.next();
        BufferedImage image;
        try (ImageInputStream input = ImageIO.createImageInputStream(new File(jp2Path))) {
            if (input == null) {
                throw new IOException("Unable to read " + jp2Path);
            }
            reader.setInput(input);
            // Reduction r reads every 2^r-th pixel in each direction; r of 2 gives 4, so a
            // 4000x3000 image decodes to 1000x750.
            int subsampling = 1 << decodeParam.getLevelReductionFactor();
            ImageReadParam readParam = reader.getDefaultReadParam();
            readParam.setSourceSubsampling(subsampling, subsampling, 0, 0);
            if (decodeParam.getRegion() != null) {
                // {top,left},{height,width} at the reduction, taken back to full-size pixels
                int[] region = parseNumbers(decodeParam.getRegion(), 4);
                // Rectangle takes x, y, width and height, so left and width come first. Example:
                // reduction 2 with "{10,20},{100,200}" gives x 80, y 40, width 800 and height 400.
                Rectangle sourceRegion = new Rectangle(region[1] * subsampling, region[0] * subsampling,
                                                       region[3] * subsampling, region[2] * subsampling);
                // getWidth(0) and getHeight(0) give the full-size image, so the clip keeps the
                // region inside it.
                readParam.setSourceRegion(sourceRegion.intersection(new Rectangle(reader.getWidth(0), reader.getHeight(0))));
            }
            image = reader.read(0, readParam);
        }
        finally {
            // Runs even when reading throws, after the try-with-resources has closed the stream.
            reader.dispose();
        }

        if (decodeParam.getResultDimension() != null) {
            int[] dimension = parseNumbers(decodeParam.getResultDimension(), 2);
            // In the "{height,width}" text, dimension[1] is the width and dimension[0] the height.
            image = ImageScaling.resize(image, dimension[1], dimension[0]);
        }
        ImageScaling.writeJpeg(image, new File(jpegPath), JPEG_QUALITY);
    }

    /**
     * Reads the whole numbers of a text such as "{0,0},{600,800}".
     */
    private static int[] parseNumbers(String text, int count) {
        // Braces and whitespace are removed and the rest is split on commas, so "{0,0},{600,800}"
        // gives 0, 0, 600 and 800. A wrong count throws IllegalArgumentException, and a non-number
        // throws NumberFormatException.
        String[] parts = text.replaceAll("[{}\\s]", "").split(",");
        if (parts.length != count) {
            throw new IllegalArgumentException("Expected " + count + " numbers in " + text);
        }
        int[] numbers = new int[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return numbers;
    }
}
