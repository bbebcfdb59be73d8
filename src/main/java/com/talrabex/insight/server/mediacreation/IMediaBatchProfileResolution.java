/*
 * The values that the media creation code reads from a profile entry: its number, used as the
 * result slot index, its pixel size, output format, media type and output directory.
 */
package com.talrabex.insight.server.mediacreation;

/**
 * One resolution of a media batch profile.
 */
public interface IMediaBatchProfileResolution {

    int getResolutionNumber();

    /**
     * @return the length in pixels of the longer side of an image at this resolution
     */
    int getResolutionPixels();

    /**
     * @return the output format; 0 is JPEG
     */
    int getFormat();

    int getMediaType();

    /**
     * @return the directory, under the output directory, that holds this resolution's files
     */
    String getRelativeDirectoryPath();
}
