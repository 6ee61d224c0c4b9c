/*
 * Checked exception thrown by XmlUtil when a document cannot be loaded or parsed, or a required
 * element or attribute is missing.
 */
package com.elronor.events2.util;

public class XmlUtilException extends Exception
{
    public XmlUtilException()
    {
    }

    public XmlUtilException(String s)
    {
        super(s);
    }

    public XmlUtilException(Throwable cause)
    {
        super(cause);
    }

    public XmlUtilException(String s, Throwable cause)
    {
        super(s, cause);
    }
}
