/*
 * Code and message are both fixed in the constructor: the message goes to BusinessException and
 * the code stays in a private field.
 */
package com.raldefen.realfire.internal.connection.api;

import com.raldefen.common.core.exception.BusinessException;

/*
 * Business exception that also keeps the SOAP fault code.
 */
public class FaultCodeException extends BusinessException
{
    private String code;

    public FaultCodeException(String code, String message)
    {
        super(message);
        this.code = code;
    }

}
