/*
 * Plain record of one output file, filled by SourceMediaItem for each scaled JPEG and for the
 * copied source. Its fields are public and mutable. For the copied source, resolution is null and
 * the type and format come from MediaFileMetadata.
 */
package com.talrabex.insight.client.personalcollections.mediacreation;

import com.talrabex.insight.server.mediacreation.IMediaBatchProfileResolution;

import java.awt.Dimension;

/**
 * One file generated for a resolution: where it is and its size.
 */
public class ProcessedMediaResolutionResults {

    public IMediaBatchProfileResolution resolution;

    public String generatedFilepath;

    public String generatedFilename;

    public Dimension dimension;

    public int mediaType;

    public int format;

    public ProcessedMediaResolutionResults(IMediaBatchProfileResolution resolution, String generatedFilepath,
                                           String generatedFilename, Dimension dimension, int mediaType, int format) {
        this.resolution = resolution;
        this.generatedFilepath = generatedFilepath;
        this.generatedFilename = generatedFilename;
        this.dimension = dimension;
        this.mediaType = mediaType;
        this.format = format;
    }
}
