/*
 * An IOException subtype that carries only an optional message.
 */
package com.elronor.util.file;

import java.io.IOException;

public class CannotWriteException extends IOException
{
    public CannotWriteException()
    {
        super();
    }

    public CannotWriteException(String msg)
    {
        super(msg);
    }
}
