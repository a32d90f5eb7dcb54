/*
 * Holds the outcome of a metadata retrieve: the raw content bytes, the directory, per-file
 * messages, the file properties, and the success flag, error code, component count and status. The
 * setters return this for chaining. The content is exposed as a fresh stream on demand, and the
 * messages can be flattened into one summary string.
 */
package com.raldefen.realfire.internal.connection.model;

import com.raldefen.common.sfdc.model.MetadataMessage;
import com.raldefen.realfire.internal.deployments.model.DeploymentStatus;
import com.sforce.soap.metadata.FileProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RetrieveResult
{
    private File retrieveDir;
    private byte[] content;
    private List<MetadataMessage> messages = new ArrayList<>();
    private List<FileProperties> fileProperties = new ArrayList<>();
    private boolean success;
    private String details;
    private String errorStatusCode;
    private int componentsRetrieved;
    private DeploymentStatus status;
    
    public File getRetrieveDir()
    {
        return retrieveDir;
    }

    public RetrieveResult setRetrieveDir(File dir)
    {
        this.retrieveDir = dir;
        return this;
    }

    public List<MetadataMessage> getMessages()
    {
        return messages;
    }

    public RetrieveResult setMessages(List<MetadataMessage> messages)
    {
        this.messages = messages;
        return this;
    }

    /**
     * Every message added here is tagged with the fixed category "Retrieve".
     */
    public RetrieveResult addMessage(String fileName, String message)
    {
        this.messages.add(new MetadataMessage("Retrieve", fileName, message));
        return this;
    }

    
    /**
     * Joins each message as "file - message", separated by ", ". Example: two messages give "a.cls
     * - x, b.cls - y". An empty list gives an empty string.
     */
    public String getMessage()
    {
        return messages.stream().map(msg -> msg.getFileName() + " - " + msg.getMessage()).collect(Collectors.joining(", "));
    }

    public byte[] getContent()
    {
        return content;
    }

    public RetrieveResult setContent(byte[] bytes)
    {
        this.content = bytes;
        return this;
    }

    /**
     * Each call wraps the same bytes in a new stream positioned at the start. Content must be set
     * first, because a null array throws a RuntimeException instead of returning an empty stream.
     */
    public InputStream getInputStream()
    {
        if (content != null)
            return new ByteArrayInputStream(content);
        
        // Failing here keeps callers from reading a stream that has no data behind it.
        throw new RuntimeException("Result content is null!");
    }

    public List<FileProperties> getFileProperties()
    {
        return fileProperties;
    }

    public RetrieveResult setFileProperties(List<FileProperties> fileProperties)
    {
        this.fileProperties = fileProperties;
        return this;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public RetrieveResult setSuccess(boolean success)
    {
        this.success = success;
        return this;
    }

    public String getErrorStatusCode()
    {
        return errorStatusCode;
    }

    public RetrieveResult setErrorStatusCode(String errorStatusCode)
    {
        this.errorStatusCode = errorStatusCode;
        return this;
    }

    public int getComponentsRetrieved()
    {
        return componentsRetrieved;
    }

    public RetrieveResult setComponentsRetrieved(int componentsRetrieved)
    {
        this.componentsRetrieved = componentsRetrieved;
        return this;
    }

    public String getDetails()
    {
        return details;
    }

    public RetrieveResult setDetails(String details)
    {
        this.details = details;
        return this;
    }

    public DeploymentStatus getStatus()
    {
        return status;
    }

    public RetrieveResult setStatus(DeploymentStatus status)
    {
        this.status = status;
        return this;
    }
    
}
