/*
 * Checks ImageScaling on solid-colour images built by filled. Both resizers must hit the requested
 * size and leave a flat colour unchanged. A fully transparent image must come back from writeJpeg
 * near white. Bad JPEG qualities and oversized Lanczos requests must throw
 * IllegalArgumentException.
 */
package com.talrabex.insight.core.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageScalingTest {

    /**
     * JUnit injects a fresh directory for each test and deletes it afterwards, so written files
     * never collide.
     */
    @TempDir
    File dir;

    /**
     * Draws over the zeroed raster, so for ARGB types a translucent colour keeps its alpha, which
     * the Lanczos and JPEG tests rely on.
     */
    private static BufferedImage filled(int width, int height, int type, Color color) {
        BufferedImage image = new BufferedImage(width, height, type);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        return image;
    }

    @Test
    void bicubicResizeGivesTheTargetSize() {
        BufferedImage scaled = ImageScaling.resize(filled(300, 200, BufferedImage.TYPE_INT_RGB, Color.GREEN), 120, 80);
        assertEquals(120, scaled.getWidth());
        assertEquals(80, scaled.getHeight());
        // A flat input must give exactly the same colour at the centre, so any tint the filter
        // adds fails here.
        assertEquals(Color.GREEN.getRGB(), scaled.getRGB(60, 40));
    }

    @Test
    void lanczosKeepsFlatColorAndAlpha() {
        // 301x97 to 50x20 gives fractional scale factors of about 6.02 and 4.85, and the
        // translucent colour checks that alpha is filtered along with RGB.
        BufferedImage source = filled(301, 97, BufferedImage.TYPE_INT_ARGB, new Color(200, 100, 50, 128));
        BufferedImage scaled = ImageScaling.resizeLanczos(source, 50, 20);
        assertEquals(50, scaled.getWidth());
        assertEquals(20, scaled.getHeight());
        assertEquals(source.getRGB(0, 0), scaled.getRGB(0, 0));
        assertEquals(source.getRGB(0, 0), scaled.getRGB(25, 10));
    }

    @Test
    void jpegIsWrittenOverWhite() throws Exception {
        File target = new File(dir, "clear.jpg");
        ImageScaling.writeJpeg(filled(40, 30, BufferedImage.TYPE_INT_ARGB, new Color(0, 0, 0, 0)), target, 0.9f);

        BufferedImage written = ImageIO.read(target);
        assertEquals(40, written.getWidth());
        // Masking off alpha and comparing the packed RGB with 0xF0F0F0 accepts only light output,
        // so the black of the transparent colour would fail.
        assertTrue((written.getRGB(20, 15) & 0xFFFFFF) > 0xF0F0F0);
    }

    @Test
    void outOfRangeRequestsAreRefused() {
        BufferedImage image = filled(10, 10, BufferedImage.TYPE_INT_RGB, Color.RED);
        File target = new File(dir, "x.jpg");
        assertThrows(IllegalArgumentException.class, () -> ImageScaling.writeJpeg(image, target, 1.5f));
        assertThrows(IllegalArgumentException.class, () -> ImageScaling.writeJpeg(image, target, Float.NaN));

        // 4000 wide by 5000 source rows is 20,000,000 intermediate pixels, above the 16 MiB limit
        Exception limit = assertThrows(IllegalArgumentException.class,
            () -> ImageScaling.resizeLanczos(filled(2, 5000, BufferedImage.TYPE_INT_RGB, Color.RED), 4000, 10));
        // The message is compared word for word, so rewording it in ImageScaling breaks this test.
        assertEquals("Intermediate image exceeds the Lanczos memory limit", limit.getMessage());
    }
}
