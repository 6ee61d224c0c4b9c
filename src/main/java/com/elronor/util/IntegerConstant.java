/*
 * Wraps an int in the Constant base; both constructors pass an Integer up, so the cast in getValue
 * holds.
 */
package com.elronor.util;

/**
 * Type safe Integer
 */
public class IntegerConstant extends Constant {

    protected IntegerConstant(int value) {
        this(Integer.valueOf(value));
    }

    protected IntegerConstant(Integer value) {
        super(value);
    }

    public Integer getValue() {
        return (Integer) getBasicValue();
    }

    public int getIntValue() {
        return getValue().intValue();
    }
}
