/*
 * Writes a half-black, half-white JPEG 2000 file and has JPEG2KExtract decode a reduced, clipped
 * region into a JPEG, then checks its size and colour. A second run adds a forced result
 * dimension. The same param object is reused, so that run keeps the reduction and region.
 */
package com.talrabex.insight.core.jpeg2000;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JPEG2KExtractTest {

    @TempDir
    File dir;

    @Test
    void regionIsTakenAtTheReductionClippedAndScaledToTheResult() throws Exception {
        // 400x300: the left half black, the right half white
        BufferedImage source = new BufferedImage(400, 300, BufferedImage.TYPE_3BYTE_BGR);
        Graphics graphics = source.getGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(200, 0, 200, 300);
        File jp2 = new File(dir, "page.jp2");
        ImageIO.write(source, "jpeg 2000", jp2);
        File jpeg = new File(dir, "page.jpg");
        JPEG2KCodec.configure();

        // at reduction 1 the image is 200x150; the region from {10,100} runs past it and is clipped
        IJPEG2KDecodeParam param = JPEG2KCodec.getDefaultJPEG2KDecodeParam();
        param.setLevelReductionFactor(1);
        // The expected sizes show the first value is the row and the second the column: the width
        // is 200-100 = 100 and the height is 150-10 = 140.
        param.setRegion("{10,100},{500,500}");
        JPEG2KExtract.extractImage(jp2.getPath(), jpeg.getPath(), param, false);
        BufferedImage region = ImageIO.read(jpeg);
        assertEquals(100, region.getWidth());
        assertEquals(140, region.getHeight());
        // Region column 50 is reduced column 150, which is full-size column 300, inside the white
        // half; OR-ing 0x0F0F0F hides small JPEG errors.
        assertEquals(Color.WHITE.getRGB(), region.getRGB(50, 70) | 0x0F0F0F);

        // The asserts read this as height 40, width 60.
        param.setResultDimension("{40,60}");
        JPEG2KExtract.extractImage(jp2.getPath(), jpeg.getPath(), param, false);
        BufferedImage scaled = ImageIO.read(jpeg);
        assertEquals(60, scaled.getWidth());
        assertEquals(40, scaled.getHeight());
    }
}
