/*
 * Immutable implementation whose getters return the constructor values unchanged, with no checks.
 * SourceMediaItem builds its default profile from it; for example, entry 2 has 512 pixels,
 * directory "Size2", media type 1 and format 0.
 */
package com.talrabex.insight.server.mediacreation;

/**
 * A resolution entry of a media batch profile.
 */
public class MediaBatchProfileResolution implements IMediaBatchProfileResolution {

    private final int resolutionNumber;

    /**
     * Compared with the longer side of the image when resolutions are chosen, and divided by that
     * side to get the scaling ratio.
     */
    private final int resolutionPixels;

    private final String relativeDirectoryPath;

    private final int mediaType;

    private final int format;

    public MediaBatchProfileResolution(int resolutionNumber, int resolutionPixels, String relativeDirectoryPath,
                                       int mediaType, int format) {
        this.resolutionNumber = resolutionNumber;
        this.resolutionPixels = resolutionPixels;
        this.relativeDirectoryPath = relativeDirectoryPath;
        this.mediaType = mediaType;
        this.format = format;
    }

    public int getResolutionNumber() {
        return resolutionNumber;
    }

    public int getResolutionPixels() {
        return resolutionPixels;
    }

    public int getFormat() {
        return format;
    }

    public int getMediaType() {
        return mediaType;
    }

    public String getRelativeDirectoryPath() {
        return relativeDirectoryPath;
    }
}
