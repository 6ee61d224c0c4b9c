/*
 * Enumerates every kind of element a Filter can hold, each with a fixed text returned by getValue.
 * Expression and NullComparison print that text in toString, so OPERAND_EQUAL on attribute "age"
 * prints as "age == ?".
 */
package com.elronor.persistence.query;

/**
 * Used by the Expression class to define the type of a operation.
 *
 */
public enum FilterConstant
{
    OPERAND_EQUAL("=="),
    OPERAND_NOT_EQUAL("!="),
    OPERAND_GT(">"),
    OPERAND_GE(">="),
    OPERAND_LT("<"),
    OPERAND_LE("<="),
    OPERAND_IS_NULL("IS NULL"),
    OPERAND_IS_NOT_NULL("IS NOT NULL"),
    STARTS_WITH("STARTS_WITH"),
    ENDS_WITH("ENDS_WITH"),
    LOWER("LOWER"),
    UPPER("UPPER"),
    /**
     * The texts are swapped relative to the names: CONTAINS carries STRING_CONTAINS, while
     * COLLECTION_CONTAINS carries CONTAINS.
     */
    CONTAINS("STRING_CONTAINS"),
    COLLECTION_CONTAINS("CONTAINS"),
    COLLECTION_CONTAINS_VARIABLE("CONTAINS VARIABLE"),
    MAP_CONTAINS_KEY("MAP CONTAINS KEY"),
    MAP_CONTAINS_VALUE("MAP CONTAINS VALUE"),
    AND("AND"),
    OR("OR"),
    NOT("NOT"),
    LEFT_PAREN("("),
    RIGHT_PAREN(")"),
    WILDCARD_MATCH(".ext:wildcardMatch (\""),
    WILDCARD_MATCH_END("\")");

    private String constantValue;

    FilterConstant(String constantValue)
    {
        this.constantValue = constantValue;
    }

    public String getValue()
    {
        return this.constantValue;
    }
}
