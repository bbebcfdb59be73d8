/*
 * Names the output directory for a media type by calling MediaFileMetadata.getMediaTypeName. Type
 * 1 gives "Image", and any type other than 1 or 7 gives null.
 */
package com.talrabex.insight.server.mediacreation;

import com.talrabex.insight.client.media.MediaFileMetadata;

/**
 * The resolution that holds a media file as it is, such as a copied book.
 */
public class MultimediaResolution {

    private final int mediaType;

    public MultimediaResolution(int mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * @return the media type's name, so a book (type 7) goes under "Book"
     */
    public String getRelativeDirectoryPath() {
        return MediaFileMetadata.getMediaTypeName(mediaType);
    }
}
