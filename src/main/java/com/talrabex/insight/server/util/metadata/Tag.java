/*
 * An immutable name and value pair that MetadataTool builds from each line of the tool's output.
 */
package com.talrabex.insight.server.util.metadata;

/**
 * One metadata tag: its name and its value as text.
 */
public class Tag {

    private final String tagName;

    private final String value;

    public Tag(String tagName, String value) {
        this.tagName = tagName;
        this.value = value;
    }

    public String getTagName() {
        return tagName;
    }

    public String getValue() {
        return value;
    }
}
