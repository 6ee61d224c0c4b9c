package com.elronor.tradingengine.profile.cpaapi.webservice.types.common;

/**
 * The fault of the CPA API: fault code, fault string and an optional reason detail are set by
 * the service before it is thrown.
 */
public class CPAApiInvocationException extends org.apache.axis.AxisFault {

    public CPAApiInvocationException() {
    }
}
