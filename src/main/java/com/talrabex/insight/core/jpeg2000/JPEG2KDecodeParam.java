/*
 * Package-private, so code outside the package gets an instance only through
 * JPEG2KCodec.getDefaultJPEG2KDecodeParam and uses it as IJPEG2KDecodeParam. The setters store
 * values without checking them, so malformed region or dimension text fails only when
 * JPEG2KExtract parses it.
 */
package com.talrabex.insight.core.jpeg2000;

/**
 * The decode parameters that JPEG2KCodec hands out.
 */
class JPEG2KDecodeParam implements IJPEG2KDecodeParam {

    private int levelReductionFactor = 0;

    private String region = null;

    private String resultDimension = null;

    public void setLevelReductionFactor(int levelReductionFactor) {
        this.levelReductionFactor = levelReductionFactor;
    }

    public int getLevelReductionFactor() {
        return levelReductionFactor;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    public void setResultDimension(String resultDimension) {
        this.resultDimension = resultDimension;
    }

    public String getResultDimension() {
        return resultDimension;
    }
}
