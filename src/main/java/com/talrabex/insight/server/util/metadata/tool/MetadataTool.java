/*
 * Runs the metadata command as a child process and turns its printed lines into Tag objects.
 * readExifTags replaces the kept list only when the command exits with 0. After a failure,
 * getTagList still returns the previous result, which is empty at first.
 */
package com.talrabex.insight.server.util.metadata.tool;

import com.talrabex.insight.server.util.metadata.Tag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a file's metadata tags with the ExifTool command.
 */
public class MetadataTool {

    private final String command;

    private List<Tag> tagList = new ArrayList<>();

    MetadataTool(String command) {
        this.command = command;
    }

    /**
     * Runs the tool on the file and keeps one tag for each "Name : value" line it prints.
     *
     * @param shortNames true for tag names (such as "ImageSize") rather than descriptions
     * @throws IOException when the tool can't be run or fails on the file
     */
    public void readExifTags(String path, boolean shortNames) throws IOException, InterruptedException {
        List<String> commandLine = new ArrayList<>();
        commandLine.add(command);
        if (shortNames) {
            commandLine.add("-s");
        }
        commandLine.add(path);
        // Error output is merged into the same stream, so it is both parsed and quoted in the
        // failure message.
        Process process = new ProcessBuilder(commandLine).redirectErrorStream(true).start();

        List<Tag> tags = new ArrayList<>();
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // The output is read to its end before waitFor, so the child never blocks on a full
            // pipe.
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
                // The line is split at the first colon, so a value that holds colons stays whole.
                // A line that starts with a colon or has none is not a tag.
                int colon = line.indexOf(':');
                if (colon > 0) {
                    tags.add(new Tag(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
                }
            }
        }
        if (process.waitFor() != 0) {
            throw new IOException(command + " failed on " + path + ": " + output.toString().trim());
        }
        tagList = tags;
    }

    public List<Tag> getTagList() {
        return tagList;
    }
}
