/*
 * Persists an XIB exchange point as a JPA entity and lets generic code copy it and dispatch on it.
 * Copies go through copy, which builds a fresh instance and fills it via the inherited copyInto,
 * and visitors reach it through accept.
 */
package com.elronor.xibconnector.exchangepoint;

import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.jms.JmsExchangePoint;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

/**
 * Single-table inheritance stores these rows in the same JmsExchangePoints table used by the
 * JmsExchangePoint hierarchy.
 */
@Entity
@Table(name = "JmsExchangePoints")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class XibExchangePoint extends JmsExchangePoint {
    public static final String DEFAULT_DELIVERY_QUEUE = "queue/GI2IG";
    public static final String DEFAULT_PICKUP_QUEUE = "queue/IG2GI";
    public static final String DEFAULT_JNDI_PORT = "4569";
    public static final String DEFAULT_JNDI_CONTEXT_FACTORY = "com.dalrolia.xms.jms.XmsInitialContextFactory";
    public static final String DEFAULT_QUEUE_CONNECTION_FACTORY = "factory/QueueConnectionFactory";
    public static final String TRANSPORT_TYPE = ExchangePointType.XIB.name();

    public String getTransportType() {
        return TRANSPORT_TYPE;
    }

    public Object copy() {
        final XibExchangePoint theCopy = new XibExchangePoint();
        copyInto(theCopy);
        return theCopy;
    }

    public void copyInto(final Object destination) {
        super.copyInto(destination);
    }

    /**
     * Double dispatch: the visitor's XIB-specific method receives this instance, so visitors need
     * no type checks.
     */
    public void accept(final ExchangePointVisitor visitor) throws VisitException {
        visitor.visitXibExchangePoint(this);
    }
}
