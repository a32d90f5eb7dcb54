/*
 * Chainable settings for one user import; each setter returns this, and the operation string is
 * read back only through isInsert and isUpdate.
 */
package com.raldefen.realfire.internal.usersmgmt;

public class ImportOptions {
    
    private String usernameSuffix;
    private int batchSize;
    private String operation;
    
    public String getUsernameSuffix() {
        return usernameSuffix;
    }
    public ImportOptions setUsernameSuffix(String usernameSuffix) {
        this.usernameSuffix = usernameSuffix;
        return this;
    }
    public int getBatchSize() {
        return batchSize;
    }
    public ImportOptions setBatchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }
    
    public ImportOptions setOperation(String operation) {
        this.operation = operation;
        return this;
    }
    public boolean isInsert() {
        return "insert".equalsIgnoreCase(operation);
    }
    /**
     * Any operation other than "insert" in any letter case counts as update, so "Update" and an
     * unset (null) operation both give true.
     */
    public boolean isUpdate() {
        return !isInsert();
    }
}
