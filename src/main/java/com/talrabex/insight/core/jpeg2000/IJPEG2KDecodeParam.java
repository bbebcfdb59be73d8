/*
 * Describes a decode request as plain values that JPEG2KExtract reads: a reduction level, plus an
 * optional region and an optional output size, both given as brace-delimited number text. Example:
 * reduction 2 on a 4000x3000 image decodes at 1000x750.
 */
package com.talrabex.insight.core.jpeg2000;

/**
 * What part of a JPEG 2000 image to decode, and at what size.
 */
public interface IJPEG2KDecodeParam {

    /**
     * @param levelReductionFactor the number of resolution levels to drop; each one halves both
     *                             sides
     */
    void setLevelReductionFactor(int levelReductionFactor);

    int getLevelReductionFactor();

    /**
     * @param region "{top,left},{height,width}" in pixels of the image at the level reduction;
     *               null decodes the whole image
     */
    void setRegion(String region);

    String getRegion();

    /**
     * @param resultDimension "{height,width}" to scale the decoded image to; null keeps its size
     */
    void setResultDimension(String resultDimension);

    String getResultDimension();
}
