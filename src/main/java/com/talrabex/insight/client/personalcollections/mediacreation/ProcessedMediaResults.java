/*
 * Collects what happened to one source. Generation code fills resolution slots by index, and
 * callers read the status and walk the slots, skipping nulls, as MediaGenerator does. The slot
 * count is fixed at construction, and copySourceImage uses the last slot.
 */
package com.talrabex.insight.client.personalcollections.mediacreation;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of processing one source media item: its status, the files copied for it, and
 * one slot for each generated resolution, indexed by resolution number.
 */
public class ProcessedMediaResults {

    private final SourceMediaItem sourceMediaItem;

    private final ProcessedMediaResolutionResults[] generatedResolutions;

    private final List internalMediaFilePaths = new ArrayList();

    private int mediaType;

    /**
     * 1 is the default (nothing done), 2 done, 3 copy failed.
     */
    private int status = 1;

    public ProcessedMediaResults(SourceMediaItem sourceMediaItem, int numberOfResolutions) {
        this.sourceMediaItem = sourceMediaItem;
        // Every slot starts null; only indexes passed to addGeneratedResolution are filled.
        this.generatedResolutions = new ProcessedMediaResolutionResults[numberOfResolutions];
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void addInternalMediaFilePath(String path) {
        internalMediaFilePaths.add(path);
    }

    public int getNumberOfResolutions() {
        return generatedResolutions.length;
    }

    public void addGeneratedResolution(ProcessedMediaResolutionResults results, int index) {
        // An index outside 0 to length-1 throws ArrayIndexOutOfBoundsException; a second call with
        // the same index replaces the earlier result.
        generatedResolutions[index] = results;
    }

    public ProcessedMediaResolutionResults getGeneratedResolution(int index) {
        return generatedResolutions[index];
    }
}
