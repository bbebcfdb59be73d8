/*
 * Classifies one source file from the lower-cased end of its path. getMetadata must run before the
 * getters, which otherwise return the starting values, type 0 and format -1. The static
 * getMediaTypeName maps type numbers to display names and needs no instance.
 */
package com.talrabex.insight.client.media;

/**
 * The media type and format of a source file, decided from its extension.
 */
public class MediaFileMetadata {

    private final String sourcePath;

    private final String miscFileExts;

    /**
     * Only getMetadata changes this and mediaFormat, and calling it again gives the same values.
     */
    private int mediaType = 0;

    private int mediaFormat = -1;

    /**
     * @param sourcePath   path of the source media file
     * @param miscFileExts comma separated extensions of files that go with the source
     */
    public MediaFileMetadata(String sourcePath, String miscFileExts) {
        this.sourcePath = sourcePath;
        this.miscFileExts = miscFileExts;
    }

    /**
     * JPEG 2000 files (.jp2, .jpx) are images (type 1) of format 13; any other file keeps type 0
     * and format -1.
     */
    public void getMetadata() {
        // Lower-casing lets "Scan.JP2" match as well as "scan.jp2".
        String name = sourcePath.toLowerCase();
        if (name.endsWith(".jp2") || name.endsWith(".jpx")) {
            mediaType = 1;
            mediaFormat = 13;
        }
    }

    public int getMediaType() {
        return mediaType;
    }

    public int getMediaFormat() {
        return mediaFormat;
    }

    /**
     * The display name of a media type: 1 is "Image", 7 is "Book"; any other type has none.
     */
    public static String getMediaTypeName(int mediaType) {
        switch (mediaType) {
            case 1:
                return "Image";
            case 7:
                return "Book";
            default:
                return null;
        }
    }
}
