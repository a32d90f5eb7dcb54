package com.raldefen.realfire.internal.connection.metadata.model;

public class MetadataRetrieveException extends RuntimeException {
}

