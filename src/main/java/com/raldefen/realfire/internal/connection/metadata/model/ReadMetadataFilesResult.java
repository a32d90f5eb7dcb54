/*
 * Collects file paths in two lists: those that were read and those that were not. Both lists start
 * empty, and the setters replace them.
 */
package com.raldefen.realfire.internal.connection.metadata.model;

import java.util.ArrayList;
import java.util.List;

public class ReadMetadataFilesResult
{
    private List<String> files = new ArrayList<>();
    private List<String> filesNotRead = new ArrayList<>();
    
    public List<String> getFiles()
    {
        return files;
    }
    public ReadMetadataFilesResult setFiles(List<String> paths)
    {
        this.files = paths;
        return this;
    }
    
    /**
     * Returns this for chaining, unlike addFileNotRead, which returns nothing.
     */
    public ReadMetadataFilesResult addFile(String file)
    {
        files.add(file);
        return this;
    }
    
    public List<String> getFilesNotRead()
    {
        return filesNotRead;
    }
    public ReadMetadataFilesResult setFilesNotRead(List<String> filesNotRead)
    {
        this.filesNotRead = filesNotRead;
        return this;
    }
    
    public void addFileNotRead(String file)
    {
        this.filesNotRead.add(file);
    }
}
