/*
 * Resizes images and writes them as JPEG, using only static methods and no shared mutable state.
 * resize hands scaling to Java2D bicubic drawing, while resizeLanczos runs a two-pass separable
 * filter: createContributors builds, for each output pixel on one axis, the source positions and
 * normalized weights that feed it; sample applies the horizontal table row by row into an int
 * buffer; the vertical table then reads columns of that buffer. packColor and clampChannel turn
 * the weighted channel sums back into packed ARGB pixels. writeJpeg first flattens the image
 * through toJpegImage and then encodes it with an explicit quality.
 */
package com.talrabex.insight.core.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

/**
 * Image scaling and JPEG writing helpers.
 */
public final class ImageScaling
{
    /**
     * Kernel half-width in source pixels at scale 1 or above; when shrinking, createContributors
     * widens it by 1/scale.
     */
    private static final int LANCZOS_RADIUS = 3;
    /**
     * Cap of 16,777,216 ints, or 64 MiB, for the horizontal-pass buffer of resizeLanczos.
     */
    private static final long MAX_INTERMEDIATE_PIXELS = 1024L * 1024L * 16L;
    /**
     * Cap of 4,194,304 index and weight entries summed over all output pixels of one axis.
     */
    private static final long MAX_CONTRIBUTOR_ENTRIES = 1024L * 1024L * 4L;

    private ImageScaling()
    {
        // Utility class.
    }

    /**
     * Scales an image to the requested dimensions using bicubic interpolation.
     */
    public static BufferedImage resize(BufferedImage source, int targetWidth, int targetHeight)
    {
        // A null source gives a null result instead of an exception.
        if (source == null) return null;
        if (targetWidth <= 0 || targetHeight <= 0) {
            throw new IllegalArgumentException("Target dimensions must be positive");
        }
        // Returns the same instance, not a copy, so callers may share it with the source.
        if (source.getWidth() == targetWidth && source.getHeight() == targetHeight) {
            return source;
        }

        int imageType = source.getType();
        // A BufferedImage cannot be constructed with TYPE_CUSTOM, so the output type is picked
        // from whether the source color model has alpha.
        if (imageType == BufferedImage.TYPE_CUSTOM) {
            imageType = source.getColorModel().hasAlpha()
                    ? BufferedImage.TYPE_INT_ARGB
                    : BufferedImage.TYPE_INT_RGB;
        }

        // The product is taken in long so it cannot overflow; 50000 by 50000 gives 2,500,000,000,
        // which is above Integer.MAX_VALUE and is rejected.
        long outputPixels = (long)targetWidth * targetHeight;
        if (outputPixels > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Target image is too large");
        }
        BufferedImage scaled = new BufferedImage(targetWidth, targetHeight, imageType);
        Graphics2D graphics = scaled.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            // A BufferedImage source is drawn synchronously, so no image observer is needed.
            graphics.drawImage(source, 0, 0, targetWidth, targetHeight, null);
        } finally {
            graphics.dispose();
        }
        return scaled;
    }

    /**
     * Scales an image using a separable Lanczos 3 filter, first horizontally into an
     * intermediate buffer, then vertically.
     */
    public static BufferedImage resizeLanczos(BufferedImage source, int targetWidth, int targetHeight)
    {
        if (source == null) return null;
        if (targetWidth <= 0 || targetHeight <= 0) {
            throw new IllegalArgumentException("Target dimensions must be positive");
        }
        if (source.getWidth() == targetWidth && source.getHeight() == targetHeight) {
            return source;
        }
        long outputPixels = (long)targetWidth * targetHeight;
        if (outputPixels > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Target image is too large");
        }
        // The horizontal pass runs first, so the buffer is target width by source height; a target
        // width of 2000 over a 10000-row source needs 20,000,000 entries and is rejected.
        long intermediatePixels = (long)targetWidth * source.getHeight();
        if (intermediatePixels > MAX_INTERMEDIATE_PIXELS) {
            throw new IllegalArgumentException("Intermediate image exceeds the Lanczos memory limit");
        }

        // Both tables are built, and their limits checked, before any large pixel buffer is
        // allocated.
        Contributors horizontal = createContributors(source.getWidth(), targetWidth);
        Contributors vertical = createContributors(source.getHeight(), targetHeight);
        boolean hasAlpha = source.getColorModel().hasAlpha();
        // The output is always INT_ARGB or INT_RGB, whatever the source type.
        int imageType = hasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        BufferedImage scaled = new BufferedImage(targetWidth, targetHeight, imageType);

        // The cast cannot overflow because the size was checked against MAX_INTERMEDIATE_PIXELS
        // above.
        int[] intermediate = new int[(int)intermediatePixels];
        int[] sourceRow = new int[source.getWidth()];
        int[] result = new int[targetWidth];

        for (int y = 0; y < source.getHeight(); y++) {
            // getRGB gives default sRGB ARGB ints, so sample can read every source type the same
            // way.
            source.getRGB(0, y, source.getWidth(), 1, sourceRow, 0, source.getWidth());
            for (int dstX = 0; dstX < targetWidth; dstX++) {
                result[dstX] = sample(sourceRow, horizontal.indices[dstX], horizontal.weights[dstX], hasAlpha);
            }
            // Row y of the intermediate buffer starts at offset y * targetWidth, which the
            // vertical pass relies on.
            System.arraycopy(result, 0, intermediate, y * targetWidth, targetWidth);
        }

        int[] row = new int[targetWidth];
        for (int dstY = 0; dstY < targetHeight; dstY++) {
            int[] indices = vertical.indices[dstY];
            float[] weights = vertical.weights[dstY];
            for (int x = 0; x < targetWidth; x++) {
                double alpha = 0.0d;
                double red = 0.0d;
                double green = 0.0d;
                double blue = 0.0d;
                for (int i = 0; i < indices.length; i++) {
                    // Entries in indices are clamped source rows, so this reads row indices[i],
                    // column x of the horizontal result.
                    int color = intermediate[indices[i] * targetWidth + x];
                    double weight = weights[i];
                    // Alpha is summed even for opaque images; packColor then ignores it and writes
                    // 255.
                    int sourceAlpha = color >>> 24 & 0xFF;
                    alpha += sourceAlpha * weight;
                    if (hasAlpha) {
                        // Colors are weighted by alpha before summing so that transparent
                        // neighbors do not bleed their color into the result.
                        double alphaWeight = sourceAlpha / 255.0d;
                        red += (color >>> 16 & 0xFF) * alphaWeight * weight;
                        green += (color >>> 8 & 0xFF) * alphaWeight * weight;
                        blue += (color & 0xFF) * alphaWeight * weight;
                    } else {
                        red += (color >>> 16 & 0xFF) * weight;
                        green += (color >>> 8 & 0xFF) * weight;
                        blue += (color & 0xFF) * weight;
                    }
                }
                row[x] = packColor(alpha, red, green, blue, hasAlpha);
            }
            scaled.setRGB(0, dstY, targetWidth, 1, row, 0, targetWidth);
        }
        return scaled;
    }

    /**
     * Builds compact Lanczos contributor tables for one output axis.
     */
    private static Contributors createContributors(int sourceSize, int targetSize)
    {
        double scale = targetSize / (double)sourceSize;
        double kernelScale = Math.min(1.0d, scale);
        // Downscaling 1000 to 250 gives scale 0.25, kernelScale 0.25 and a radius of 12 source
        // pixels.
        double radius = LANCZOS_RADIUS / kernelScale;

        long totalContributors = 0L;
        for (int dstX = 0; dstX < targetSize; dstX++) {
            // Maps the output pixel center into source coordinates; for dstX 0 at scale 0.25,
            // center is 1.5, left is -10 and right is 13, so 24 contributors.
            double center = (dstX + 0.5d) / scale - 0.5d;
            int left = (int)Math.ceil(center - radius);
            int right = (int)Math.floor(center + radius);
            long contributorCount = (long)right - left + 1L;
            // This first loop only counts entries; comparing against MAX_CONTRIBUTOR_ENTRIES minus
            // the count keeps the check itself from overflowing.
            if (contributorCount <= 0L || contributorCount > MAX_CONTRIBUTOR_ENTRIES ||
                    totalContributors > MAX_CONTRIBUTOR_ENTRIES - contributorCount) {
                throw new IllegalArgumentException("Lanczos contributor table exceeds the memory limit");
            }
            totalContributors += contributorCount;
        }

        int[][] indices = new int[targetSize][];
        float[][] weights = new float[targetSize][];
        for (int dstX = 0; dstX < targetSize; dstX++) {
            double center = (dstX + 0.5d) / scale - 0.5d;
            int left = (int)Math.ceil(center - radius);
            int right = (int)Math.floor(center + radius);
            int count = right - left + 1;
            int[] contributorIndices = new int[count];
            double[] rawWeights = new double[count];
            double total = 0.0d;
            for (int i = 0; i < count; i++) {
                int sourceIndex = left + i;
                // Positions past either edge are clamped, so border pixels repeat instead of
                // indexing out of range.
                contributorIndices[i] = Math.max(0, Math.min(sourceSize - 1, sourceIndex));
                // Multiplying by kernelScale stretches the kernel over 1/scale source pixels when
                // shrinking.
                double weight = lanczos((center - sourceIndex) * kernelScale) * kernelScale;
                rawWeights[i] = weight;
                total += weight;
            }
            // A near-zero sum would make the normalized weights blow up.
            if (Math.abs(total) < 1.0e-12d) {
                throw new IllegalStateException("Lanczos contributor weights are invalid");
            }
            float[] normalizedWeights = new float[count];
            for (int i = 0; i < count; i++) {
                // Normalizing to a sum of 1 keeps a flat color at the same value after scaling.
                normalizedWeights[i] = (float)(rawWeights[i] / total);
            }
            indices[dstX] = contributorIndices;
            weights[dstX] = normalizedWeights;
        }
        return new Contributors(indices, weights);
    }

    /**
     * Returns the one-dimensional Lanczos 3 weight for a source-space distance.
     */
    private static double lanczos(double x)
    {
        // Computes sinc(x) times sinc(x/3) and returns 0 at or beyond the radius.
        double abs = Math.abs(x);
        if (abs >= LANCZOS_RADIUS) return 0.0d;
        // Near zero the formula would divide 0 by 0, so the limit value 1 is returned.
        if (abs < 1.0e-12d) return 1.0d;
        double piX = Math.PI * abs;
        return Math.sin(piX) / piX * (Math.sin(piX / LANCZOS_RADIUS) / (piX / LANCZOS_RADIUS));
    }

    /**
     * Computes an alpha-preserving weighted color sample.
     */
    private static int sample(int[] pixels, int[] indices, float[] weights, boolean hasAlpha)
    {
        double alpha = 0.0d;
        double red = 0.0d;
        double green = 0.0d;
        double blue = 0.0d;
        for (int i = 0; i < indices.length; i++) {
            int color = pixels[indices[i]];
            double weight = weights[i];
            int sourceAlpha = color >>> 24 & 0xFF;
            alpha += sourceAlpha * weight;
            if (hasAlpha) {
                double alphaWeight = sourceAlpha / 255.0d;
                red += (color >>> 16 & 0xFF) * alphaWeight * weight;
                green += (color >>> 8 & 0xFF) * alphaWeight * weight;
                blue += (color & 0xFF) * alphaWeight * weight;
            } else {
                red += (color >>> 16 & 0xFF) * weight;
                green += (color >>> 8 & 0xFF) * weight;
                blue += (color & 0xFF) * weight;
            }
        }
        return packColor(alpha, red, green, blue, hasAlpha);
    }

    /**
     * Packs weighted channel sums into an opaque or ARGB color.
     */
    private static int packColor(double alpha, double red, double green, double blue, boolean hasAlpha)
    {
        // Negative Lanczos lobes and overshoot can push sums outside 0 to 255, so alpha is clamped
        // first.
        alpha = Math.max(0.0d, Math.min(255.0d, alpha));
        int roundedAlpha = hasAlpha ? (int)Math.round(alpha) : 255;
        // Undoes the alpha weighting: with weights of 0.5 over an opaque red pixel (255) and a
        // fully transparent one, alpha and red both sum to 127.5, and the factor 2 gives back red
        // 255.
        if (hasAlpha && alpha > 0.0d) {
            double alphaScale = 255.0d / alpha;
            red *= alphaScale;
            green *= alphaScale;
            blue *= alphaScale;
        }
        // An alpha of 128 or more shifted by 24 yields a negative int, which is still the correct
        // ARGB bit pattern.
        return roundedAlpha << 24 | clampChannel(red) << 16 | clampChannel(green) << 8 | clampChannel(blue);
    }

    /**
     * Clamps and rounds one 8-bit color channel.
     */
    private static int clampChannel(double value)
    {
        return (int)Math.max(0.0d, Math.min(255.0d, Math.round(value)));
    }

    /**
     * Axis contributor tables produced by the Lanczos sampler.
     */
    private static final class Contributors
    {
        /**
         * Row n holds the clamped source positions for output pixel n; the weights row at the same
         * index has the same length.
         */
        private final int[][] indices;
        private final float[][] weights;

        private Contributors(int[][] indices, float[][] weights)
        {
            this.indices = indices;
            this.weights = weights;
        }
    }

    /**
     * Writes an image as JPEG with configurable compression quality.
     */
    public static void writeJpeg(BufferedImage image, File target, float quality) throws IOException
    {
        if (image == null) {
            throw new IllegalArgumentException("Image cannot be null");
        }
        if (target == null) {
            throw new IllegalArgumentException("Output file cannot be null");
        }
        // The NaN check is needed because every comparison with NaN is false and would let it
        // through.
        if (Float.isNaN(quality) || quality < 0.0f || quality > 1.0f) {
            throw new IllegalArgumentException("JPEG quality must be between 0 and 1");
        }

        // The first registered JPEG writer is used.
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
        if (!writers.hasNext()) {
            throw new IOException("No JPEG image writer is available");
        }

        ImageWriter writer = writers.next();
        // May be a new image; the finally block flushes it only in that case, so the caller's
        // image is left alone.
        BufferedImage jpegImage = toJpegImage(image);
        // Try-with-resources closes the image stream before the file stream.
        try (FileOutputStream output = new FileOutputStream(target);
                ImageOutputStream imageOutput = ImageIO.createImageOutputStream(output)) {
            // ImageIO.createImageOutputStream returns null when no suitable stream provider is
            // found.
            if (imageOutput == null) {
                throw new IOException("Unable to create JPEG output stream");
            }
            writer.setOutput(imageOutput);

            JPEGImageWriteParam param = new JPEGImageWriteParam(Locale.ROOT);
            // Explicit mode is needed for the writer to use the quality value below.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);

            // Written with no stream or image metadata and no thumbnails.
            writer.write(null, new IIOImage(jpegImage, null, null), param);
            imageOutput.flush();
        } finally {
            writer.dispose();
            if (jpegImage != image) {
                jpegImage.flush();
            }
        }
    }

    /**
     * Returns RGB, BGR and gray images as they are; any other image is converted to an
     * opaque RGB image for JPEG output. Transparent pixels are composited over white
     * because JPEG does not support alpha.
     */
    private static BufferedImage toJpegImage(BufferedImage image)
    {
        // These types are returned as they are, with no copy.
        if (image.getType() == BufferedImage.TYPE_INT_RGB
                || image.getType() == BufferedImage.TYPE_3BYTE_BGR
                || image.getType() == BufferedImage.TYPE_BYTE_GRAY) {
            return image;
        }

        BufferedImage jpegImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = jpegImage.createGraphics();
        try {
            // Filling with white first makes transparent areas come out white after compositing.
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, jpegImage.getWidth(), jpegImage.getHeight());
            graphics.drawImage(image, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return jpegImage;
    }
}
