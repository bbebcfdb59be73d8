/*
 * Lets media items read a source's path and kind, report a status number and reach its batch
 * entry.
 */
package com.talrabex.insight.client.pcm;

/**
 * One source that is imported into the media output tree.
 */
public interface MediaImportInterface {

    /**
     * @return true when the full path is a URL rather than a local path
     */
    boolean isWebElement();

    String getFullPath();

    void setStatus(int status);

    MediaBatchElement getMediaBatchElement();
}
