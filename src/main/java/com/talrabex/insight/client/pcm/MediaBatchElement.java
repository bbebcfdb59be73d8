/*
 * Holds the display data of one imported source. The file name is fixed at construction, while the
 * thumbnail stays null until setThumbnailImage is called, so readers must check for null.
 */
package com.talrabex.insight.client.pcm;

import javax.swing.ImageIcon;

/**
 * The batch entry of an imported source: its file name and the thumbnail shown for it.
 */
public class MediaBatchElement {

    private final String sourceFilename;

    private ImageIcon thumbnailImage;

    public MediaBatchElement(String sourceFilename) {
        this.sourceFilename = sourceFilename;
    }

    public String getSourceFilename() {
        return sourceFilename;
    }

    public ImageIcon getThumbnailImage() {
        return thumbnailImage;
    }

    public void setThumbnailImage(ImageIcon thumbnailImage) {
        this.thumbnailImage = thumbnailImage;
    }
}
