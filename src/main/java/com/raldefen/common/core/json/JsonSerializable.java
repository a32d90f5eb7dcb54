package com.raldefen.common.core.json;

/**
 * Marks a model class that is stored or sent as JSON through JsonMapper.
 */
public interface JsonSerializable {
}
