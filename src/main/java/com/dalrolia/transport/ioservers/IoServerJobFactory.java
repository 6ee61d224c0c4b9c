/*
 * Creates IoServerJob instances; IoServerFactory rejects a null factory.
 */
package com.dalrolia.transport.ioservers;

public interface IoServerJobFactory {

    public IoServerJob getNewInstance();
}
