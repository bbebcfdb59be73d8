/*
 * Builds MetadataTool instances, whose constructor is package-private, from an optional directory
 * and command name.
 */
package com.talrabex.insight.server.util.metadata.tool;

import java.io.File;

/**
 * Makes the metadata tool that runs ExifTool.
 */
public final class MetadataToolFactory {

    private static final String DEFAULT_TOOL_NAME = "exiftool";

    private MetadataToolFactory() {
    }

    /**
     * @return the tool running "exiftool" from the PATH
     */
    public static MetadataTool getMetadataTool() {
        return getMetadataTool(null, null);
    }

    /**
     * @param installationDir the directory of the command; null finds it on the PATH
     * @param toolName        the command's name; null is "exiftool"
     */
    public static MetadataTool getMetadataTool(String installationDir, String toolName) {
        if (toolName == null) {
            toolName = DEFAULT_TOOL_NAME;
        }
        // With no directory, the bare name is left to the PATH lookup. With directory tools and no
        // name, the command is tools/exiftool.
        return new MetadataTool(installationDir == null ? toolName : new File(installationDir, toolName).getPath());
    }
}
