/*
 * The two ways sub-conditions are joined: And maps to AND, and every other LogicalOperatorType
 * maps to OR.
 */
package com.elronor.filters;

import com.elronor.alerts.sources.criteria.LogicalOperatorType;

public enum FilterConditionType
{
    AND, OR;
    
    public static FilterConditionType fromLogicalOperatorType(LogicalOperatorType opType)
    {
        return opType.equals(LogicalOperatorType.And) ? AND : OR;
    }
}
