/*
 * Turns a source image size and a list of profile resolutions into the decode settings for one
 * JPEG 2000 extraction: a region string, a level-reduction factor and an optional result size.
 * create validates the inputs and picks one of two paths. A requested resolution of -1 takes the
 * level-reduction path; any other value searches for that resolution number. The resulting
 * immutable request is handed to applyTo, which writes its values into a decode parameter object.
 */
package com.talrabex.insight.client.personalcollections.mediacreation;

import com.talrabex.insight.core.jpeg2000.IJPEG2KDecodeParam;
import com.talrabex.insight.server.mediacreation.IMediaBatchProfileResolution;

import java.awt.Dimension;
import java.util.Vector;

/**
 * Normalizes JP2K extraction inputs for JP2KExtract's decode API.
 */
final class JP2KExtractionRequest {

    private final Dimension outputDimension;
    private final String region;
    private final int levelReductionFactor;
    /**
     * Null on the level-reduction path, so applyTo then leaves the decoder's result dimension
     * unset.
     */
    private final String resultDimension;

    /**
     * The dimension is copied here and again in getOutputDimension, so later changes to a caller's
     * Dimension never alter the request.
     */
    private JP2KExtractionRequest(Dimension outputDimension, String region, int levelReductionFactor, String resultDimension) {
        this.outputDimension = new Dimension(outputDimension);
        this.region = region;
        this.levelReductionFactor = levelReductionFactor;
        this.resultDimension = resultDimension;
    }

    /**
     * Throws IllegalArgumentException for a null or non-positive source size, a null or empty
     * list, or any requested value below -1; list entries that are not
     * IMediaBatchProfileResolution fail later in asResolution.
     */
    static JP2KExtractionRequest create(Dimension sourceDimension, Vector resolutions, int requestedResolution) {
        validateSourceDimension(sourceDimension);
        if (resolutions == null || resolutions.isEmpty()) {
            throw new IllegalArgumentException("Resolutions are required");
        }
        if (requestedResolution < -1) {
            throw new IllegalArgumentException("Invalid requested resolution");
        }

        // -1 selects the legacy level-reduction path
        if (requestedResolution == -1) {
            return createLegacyRequest(sourceDimension, resolutions);
        }
        return createExplicitRequest(sourceDimension, resolutions, requestedResolution);
    }

    /**
     * Takes the first entry whose resolution number matches, requires format 0, and always decodes
     * the full source at level 0, leaving the downscaling to the result dimension.
     */
    private static JP2KExtractionRequest createExplicitRequest(Dimension sourceDimension, Vector resolutions,
                                                               int requestedResolution) {
        IMediaBatchProfileResolution targetResolution = null;
        for (int j = 0; j < resolutions.size(); j++) {
            IMediaBatchProfileResolution resolution = asResolution(resolutions.get(j));
            if (resolution.getResolutionNumber() == requestedResolution) {
                targetResolution = resolution;
                break;
            }
        }

        if (targetResolution == null) {
            throw new IllegalArgumentException("Requested resolution was not found");
        }
        if (targetResolution.getFormat() != 0) {
            throw new IllegalArgumentException("Requested resolution is not JPEG");
        }

        int targetPixels = getValidTargetPixels(targetResolution);
        // Scales the longer side to the target and never enlarges: for a 4000x3000 source and 800
        // pixels, scale is 0.2, giving 800x600, region "{0,0},{3000,4000}" and result "{600,800}".
        double scale = (double)targetPixels / Math.max(sourceDimension.width, sourceDimension.height);
        if (scale > 1) {
            scale = 1;
        }

        // Rounding with a floor of 1 keeps a very thin source from producing a zero-pixel side.
        Dimension scaledDimension = new Dimension(
            Math.max(1, (int)Math.round(sourceDimension.width * scale)),
            Math.max(1, (int)Math.round(sourceDimension.height * scale)));

        String region = fullSourceRegion(sourceDimension);
        String resultDimension = dimensionArgument(scaledDimension);

        return new JP2KExtractionRequest(scaledDimension, region, 0, resultDimension);
    }

    private static JP2KExtractionRequest createLegacyRequest(Dimension sourceDimension, Vector resolutions) {
        IMediaBatchProfileResolution resolution = null;
        int levelReductionFactor = 0;

        // Walks from the end toward index 2, stopping at the first entry whose predecessor is
        // format 0; each entry passed adds one level. With four entries, a non-JPEG at index 2 and
        // a JPEG at index 1, the loop picks index 2 with factor 1. Index 0 is never tested.
        for (int j = resolutions.size() - 1; j > 1; j--) {
            if (asResolution(resolutions.get(j - 1)).getFormat() == 0) {
                resolution = asResolution(resolutions.get(j));
                break;
            }
            levelReductionFactor++;
        }

        if (resolution == null) {
            throw new IllegalArgumentException("No legacy JPEG boundary was found");
        }

        int targetPixels = getValidTargetPixels(resolution);
        float scale;
        // Uses the longer side, or the width when the sides are equal. For 2000x1000 and 500
        // pixels, scale is 0.25, giving 500x250 and region "{0,0},{250,500}".
        if (sourceDimension.width >= sourceDimension.height) {
            scale = (float)targetPixels / sourceDimension.width;
        }
        else {
            scale = (float)targetPixels / sourceDimension.height;
        }
        if (scale > 1) {
            scale = 1;
        }

        // These casts truncate and have no floor of 1, unlike the explicit path.
        Dimension scaledDimension = new Dimension(
            (int)(sourceDimension.getWidth() * scale),
            (int)(sourceDimension.getHeight() * scale));
        String region = reducedRegion(scaledDimension);
        return new JP2KExtractionRequest(scaledDimension, region, levelReductionFactor, null);
    }

    private static void validateSourceDimension(Dimension sourceDimension) {
        if (sourceDimension == null || sourceDimension.width <= 0 || sourceDimension.height <= 0) {
            throw new IllegalArgumentException("Source dimensions must be positive");
        }
    }

    private static IMediaBatchProfileResolution asResolution(Object resolution) {
        if (!(resolution instanceof IMediaBatchProfileResolution)) {
            throw new IllegalArgumentException("Invalid resolution");
        }
        return (IMediaBatchProfileResolution)resolution;
    }

    private static int getValidTargetPixels(IMediaBatchProfileResolution resolution) {
        int targetPixels = resolution.getResolutionPixels();
        if (targetPixels <= 0) {
            throw new IllegalArgumentException("Target pixels must be positive");
        }
        return targetPixels;
    }

    private static String fullSourceRegion(Dimension sourceDimension) {
        return "{0,0},{" + sourceDimension.height + "," + sourceDimension.width + "}";
    }

    private static String reducedRegion(Dimension scaledDimension) {
        return "{0,0}," + dimensionArgument(scaledDimension);
    }

    /**
     * Height comes before width in every region and dimension string built here.
     */
    private static String dimensionArgument(Dimension dimension) {
        return "{" + dimension.height + "," + dimension.width + "}";
    }

    Dimension getOutputDimension() {
        return new Dimension(outputDimension);
    }

    String getRegion() {
        return region;
    }

    int getLevelReductionFactor() {
        return levelReductionFactor;
    }

    String getResultDimension() {
        return resultDimension;
    }

    /**
     * Sets the level factor and region on every call; the result dimension is set only when the
     * explicit path supplied one.
     */
    void applyTo(IJPEG2KDecodeParam decodeParam) {
        if (decodeParam == null) {
            throw new IllegalArgumentException("Decode parameters are required");
        }

        decodeParam.setLevelReductionFactor(levelReductionFactor);
        decodeParam.setRegion(region);
        if (resultDimension != null) {
            decodeParam.setResultDimension(resultDimension);
        }
    }
}
