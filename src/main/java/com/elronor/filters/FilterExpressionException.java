/*
 * Checked exception that FilterExpressionManager throws when loading filter expressions through
 * persistence fails.
 */
package com.elronor.filters;

public class FilterExpressionException
    extends Exception
{
    public FilterExpressionException()       { super(); }
    public FilterExpressionException(String msg) { super(msg); }
    public FilterExpressionException(String msg, Throwable cause) { super(msg, cause); }
    public FilterExpressionException(Throwable cause) { super(cause); }
}
