/*
 * Static helpers only; the private constructor prevents instances. JPEG2KExtract looks its reader
 * up by format name, and configure rescans the class path so ImageIO registers the JPEG 2000
 * plug-ins it finds.
 */
package com.talrabex.insight.core.jpeg2000;

import javax.imageio.ImageIO;

/**
 * Entry point of the JPEG 2000 layer, which reads and writes through the jai-imageio JPEG 2000
 * plug-ins of javax.imageio.
 */
public final class JPEG2KCodec {

    private JPEG2KCodec() {
    }

    /**
     * Makes the JPEG 2000 ImageIO plug-ins on the class path known to ImageIO.
     */
    public static void configure() {
        ImageIO.scanForPlugins();
    }

    /**
     * @return parameters that decode the whole image at full size: reduction 0, no region, no
     *         result dimension
     */
    public static IJPEG2KDecodeParam getDefaultJPEG2KDecodeParam() {
        // Each call returns a new object, so a caller can change it without affecting other
        // callers.
        return new JPEG2KDecodeParam();
    }
}
