package com.elronor.alerts.sources.criteria;

/**
 * An type safe enumeration for the logical operator types.
 */
public class LogicalOperatorType {
    public static final LogicalOperatorType And = new LogicalOperatorType("And");

    public static final LogicalOperatorType Or = new LogicalOperatorType("Or");

    private final String type;

    private LogicalOperatorType(String name) {
        type = name;
    }
    
    /**
     * Creates an instance from a string name.
     * 
     * @param type
     * @return an instance.
     */
    public static LogicalOperatorType fromString(String type) {
        // Each call returns a new instance, even for "And" or "Or", so equality depends on equals
        // comparing names.
        return new LogicalOperatorType(type);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof LogicalOperatorType) {
            // Two instances are equal when their names are equal, whichever instance they are.
            return type.equals(((LogicalOperatorType)obj).type);
        } else {
            return super.equals(obj);            
        }        
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type;
    }
}
