package com.elronor.collaboration.transport.b2bi;

import com.elronor.collaboration.transport.ExchangePointType;

import org.apache.log4j.Logger;

/**
 * Synchronous B2Bi exchange point: it has no display URL, skips concurrency tracking and the
 * producer coordinator, and reports itself as synchronous.
 */
public class B2BiSynchronousExchangePoint extends B2BiExchangePoint {

    private static final Logger logger =
        Logger.getLogger("com.elronor.collaboration.transport.b2bi.B2BiSynchronousExchangePoint");

    public static final String TRANSPORT_TYPE = ExchangePointType.B2BiSYNC.name();

    public String getUrlForDisplay() {
        return "";
    }

    public String getTransportType() {
        return TRANSPORT_TYPE;
    }

    public boolean shouldTrackMaxConcurrent() {
        return false;
    }

    public boolean shouldUseProducerCoordinator() {
        return false;
    }

    public boolean isSynchronous() {
        return true;
    }

    /**
     * Returns a copy of this object.
     *
     * @return A copy of this object.
     * @see #copyInto(Object)
     */
    public Object copy() {
        Object theCopy = new B2BiSynchronousExchangePoint();
        copyInto(theCopy);
        return theCopy;
    }

    // Jpa methods. Exchange points of this type are never meant to be stored.

    protected void preStore() {
        super.preStore();
        // The new Throwable puts the calling stack in the log; storing still goes ahead after
        // this.
        logger.error("ExchangePoints of this type should never be stored", new Throwable());
    }
}
