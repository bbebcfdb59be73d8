/*
 * Tests how JP2KExtractionRequest turns a source size and a resolution list into JPEG 2000 decode
 * settings. With an explicit resolution index, the longer side is scaled to that resolution's
 * pixels with rounding, and a result dimension is set. With -1, it works from the last JPEG
 * resolution boundary, decoding at a level reduction with no result dimension. Region and
 * dimension strings are written height first, so 4000x3000 appears as {3000,4000}.
 */
package com.talrabex.insight.client.personalcollections.mediacreation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrabex.insight.core.jpeg2000.IJPEG2KDecodeParam;
import com.talrabex.insight.core.jpeg2000.JPEG2KCodec;
import com.talrabex.insight.server.mediacreation.MediaBatchProfileResolution;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class JP2KExtractionRequestTest {

    /**
     * The default profile: its resolution 0 targets 128 pixels and 3 targets 1024, as the explicit
     * requests below show.
     */
    private static final Vector PROFILE = new SourceMediaItem(null, null, null).determineActualResolutions(null, -1);

    /**
     * Resolutions numbered from 0, one for each format, each twice the pixels of the one before.
     */
    private static Vector resolutions(int... formats) {
        Vector resolutions = new Vector();
        for (int i = 0; i < formats.length; i++) {
            // A format of 0 is the JPEG one, so in (1,1,0,1,1) only [2] is JPEG. Pixels go 128,
            // 256, 512 and so on.
            resolutions.add(new MediaBatchProfileResolution(i, 128 << i, "Size" + i, 1, formats[i]));
        }
        return resolutions;
    }

    @Test
    void explicitRequestScalesTheLongerSideAndRounds() {
        // Resolution 3 is 1024: 4000 scales to 1024, and 3000*1024/4000 gives 768. The region
        // covers the whole source.
        JP2KExtractionRequest request = JP2KExtractionRequest.create(new Dimension(4000, 3000), PROFILE, 3);
        assertEquals(new Dimension(1024, 768), request.getOutputDimension());
        assertEquals("{0,0},{3000,4000}", request.getRegion());
        assertEquals(0, request.getLevelReductionFactor());
        assertEquals("{768,1024}", request.getResultDimension());

        // 1000x333 at 128: 42.6 rounds to 43; a source smaller than the resolution is not enlarged
        assertEquals(new Dimension(128, 43), JP2KExtractionRequest.create(new Dimension(1000, 333), PROFILE, 0).getOutputDimension());
        assertEquals(new Dimension(100, 50), JP2KExtractionRequest.create(new Dimension(100, 50), PROFILE, 5).getOutputDimension());

        IJPEG2KDecodeParam param = JPEG2KCodec.getDefaultJPEG2KDecodeParam();
        request.applyTo(param);
        assertEquals("{768,1024}", param.getResultDimension());
    }

    @Test
    void legacyRequestStopsAtTheLastJpegBoundaryAndReducesOneLevelPerStep() {
        // only [2] is JPEG: [3] is used at reduction 1
        JP2KExtractionRequest request = JP2KExtractionRequest.create(new Dimension(4096, 2048), resolutions(1, 1, 0, 1, 1), -1);
        assertEquals(new Dimension(1024, 512), request.getOutputDimension());
        assertEquals("{0,0},{512,1024}", request.getRegion());
        assertEquals(1, request.getLevelReductionFactor());
        assertNull(request.getResultDimension());

        // the default profile is all JPEG: its last resolution at reduction 0, capped at the source
        JP2KExtractionRequest full = JP2KExtractionRequest.create(new Dimension(3000, 2000), PROFILE, -1);
        assertEquals(new Dimension(3000, 2000), full.getOutputDimension());
        assertEquals(0, full.getLevelReductionFactor());

        IJPEG2KDecodeParam param = JPEG2KCodec.getDefaultJPEG2KDecodeParam();
        request.applyTo(param);
        // applyTo copies the reduction and the region and leaves the result dimension unset.
        assertEquals(1, param.getLevelReductionFactor());
        assertEquals("{0,0},{512,1024}", param.getRegion());
        assertNull(param.getResultDimension());
    }

    @Test
    void invalidRequestsAreRejected() {
        Dimension size = new Dimension(3000, 2000);
        Vector zeroPixels = new Vector(Arrays.asList(new MediaBatchProfileResolution(0, 0, "Size0", 1, 0)));
        Vector notResolutions = new Vector(Arrays.asList("Size0"));

        // Each rule is checked on its own: a null or zero-sided source, a null or empty list, an
        // index below -1 or past the list, a non-JPEG explicit resolution, a non-positive target,
        // an element that is not a resolution, a legacy list with no JPEG entry, and a null decode
        // parameter.
        assertRejected("Source dimensions must be positive", () -> JP2KExtractionRequest.create(null, PROFILE, 0));
        assertRejected("Source dimensions must be positive", () -> JP2KExtractionRequest.create(new Dimension(0, 10), PROFILE, 0));
        assertRejected("Resolutions are required", () -> JP2KExtractionRequest.create(size, null, 0));
        assertRejected("Resolutions are required", () -> JP2KExtractionRequest.create(size, new Vector(), 0));
        assertRejected("Invalid requested resolution", () -> JP2KExtractionRequest.create(size, PROFILE, -2));
        assertRejected("Requested resolution was not found", () -> JP2KExtractionRequest.create(size, PROFILE, 9));
        assertRejected("Requested resolution is not JPEG", () -> JP2KExtractionRequest.create(size, resolutions(0, 1), 1));
        assertRejected("Target pixels must be positive", () -> JP2KExtractionRequest.create(size, zeroPixels, 0));
        assertRejected("Invalid resolution", () -> JP2KExtractionRequest.create(size, notResolutions, 0));
        assertRejected("No legacy JPEG boundary was found", () -> JP2KExtractionRequest.create(size, resolutions(1, 1, 1), -1));
        assertRejected("Decode parameters are required",
                       () -> JP2KExtractionRequest.create(size, PROFILE, 0).applyTo(null));
    }

    private static void assertRejected(String message, Executable call) {
        // assertThrows also passes for a subclass of IllegalArgumentException, but the message
        // must match exactly.
        assertEquals(message, assertThrows(IllegalArgumentException.class, call).getMessage());
    }
}
