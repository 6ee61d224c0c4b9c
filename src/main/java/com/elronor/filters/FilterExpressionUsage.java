/*
 * Lists the purposes a filter expression is created for: integration or purge.
 */
package com.elronor.filters;

public enum FilterExpressionUsage {
    INTEGRATION,
    PURGE
}
