/*
 * Defines three typed integer query constants, each registering itself by value so callers can
 * turn a stored int back into the shared instance.
 */
package com.elronor.collaboration.transport;

import com.elronor.util.IntegerConstant;

import java.util.Hashtable;

public class ExchangePointQueryType
        extends IntegerConstant {

    /**
     * Must stay declared above the constants, since static fields initialize in order and each
     * constructor writes into this table.
     */
    private static Hashtable constants = new Hashtable();

    public static final ExchangePointQueryType CONSUMPTION = new ExchangePointQueryType(0);

    public static final ExchangePointQueryType PRODUCTION = new ExchangePointQueryType(1);

    public static final ExchangePointQueryType ANY = new ExchangePointQueryType(2);

    /**
     * Constants can only be constructed from within this class.
     * 
     * @param i value
     */
    protected ExchangePointQueryType(int i) {
        super(i);
        constants.put(i, this);
    }

    public static ExchangePointQueryType getExchangePointQueryType(int i) {
        // Returns null for any value other than 0, 1 or 2.
        return (ExchangePointQueryType) constants.get(i);
    }


}
