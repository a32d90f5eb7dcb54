package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.BusinessException;

/**
 * Business exception that also carries the name of the object the failed operation was working on.
 */
public class ConnectionException3 extends BusinessException {

    /** The object name.  */
    private String objectName;
    
    /**
     * Instantiates a new connection exception.
     *
     * @param objectName the object name
     * @param msg the message
     * @param e the cause
     */
    public ConnectionException3(String objectName, String msg, Throwable e) {
        super(msg, e);
        this.objectName = objectName;
    }

    /**
     * Gets the object name.
     *
     * @return the object name
     */
    public String getObjectName() {
        return objectName;
    }
}
