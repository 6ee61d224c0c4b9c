package com.elronor.collaboration.transport.http;

import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.TypedQuery;

/**
 * This exchange point wraps a Https server for consuming messages.
 *
 * @see HttpServerExchangePoint
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class HttpsServerExchangePoint extends HttpServerExchangePoint {

    /** Transport type. */
    public static final String TRANSPORT_TYPE =
        ExchangePointType.HTTPSSERVER.name();

    /** Port attribute name. */
    public static final String PORT_ATTR = "port";

/**
     * Empty constructor.
     *
     */
    public HttpsServerExchangePoint() {
        super();
    }

    /**
     * Construct an object with a path and listen port. This encapsulates
     * HTTP/S related attributes to transport message details.
     *
     * @param port  The port to listen on
     * @param path  The consumption path
     */
    public HttpsServerExchangePoint(final String path, final int port) {
        super(path, port);
    }

    /**
     * Construct an object with a path, listen port and sequence flag. This
     * encapsulates HTTP/S related attributes to transport message details.
     *
     * @param port  The port to listen on
     * @param path  The consumption path
     * @param useSequence  Whether to use sequences
     * @throws HttpPathInUseException
     */
    public HttpsServerExchangePoint(
        final String path, final boolean useSequence, final int port
    )
        throws HttpPathInUseException {
        super(path, useSequence, port);
    }
    /**
     * Query to find a HTTP/S ExchangePoint with the same port and path
     * combination.
     *
     * @param port Listen port number.
     * @param path HTTP Sever path of the EndPoint.
     * @return ExchangePoint configured on the port.  Null when not found.
     */
    public static HttpsServerExchangePoint get(final int port, final String path) {
        final EntityManager em = PersistenceUtil.currentEntityManager();
        TypedQuery<HttpsServerExchangePoint> findByPortPath =
                em.createNamedQuery("HttpsServerExchangePoint.findExchangePointByPortPath",
                    HttpsServerExchangePoint.class);
        // Parameter names must match the placeholders in the named query, or the query fails at
        // run time.
        findByPortPath.setParameter(PORT_ATTR, port);
        findByPortPath.setParameter("path", path);
        List<HttpsServerExchangePoint> eps = findByPortPath.getResultList();
        // If several rows share this port and path, whichever the query lists first is returned.
        // No match gives null rather than an exception.
        if (eps != null && eps.size() > 0) {
            return eps.get(0);
        } else {
            return null;
        }
    }
    /**
     * Create a copy.
     * @return a copy
     */
    public Object copy() {
        // The copy is always created as an HttpsServerExchangePoint, so a subclass that does not
        // override copy() loses its own type.
        Object theCopy = new HttpsServerExchangePoint();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Set the ServerSettings for this exchange point
     *
     * @param ss  an HttpServerSettings
     */
    public void setServerSettings(HttpServerSettings ss) {
        // Only HttpsServerSettings are accepted, except that WebDAVServerExchangePoint subclasses
        // may take any HttpServerSettings. A null argument is therefore rejected here unless this
        // is a WebDAV point.
        if ((ss instanceof HttpsServerSettings) || (this instanceof WebDAVServerExchangePoint)) {
            super.setServerSettings(ss);
        } else {
            // Reports a null argument as "null" so the message itself does not throw a
            // NullPointerException.
            final String cqrn = ss == null ? "null" : ss.getClass().getName();
            throw new IllegalArgumentException(
                "Server settings must be an HttpsServerSettings, is a " + cqrn
            );
        }
    }

    /*
     * (non-Javadoc)
     * @see com.elronor.collaboration.transport.http.HttpServerExchangePoint#getTransportType()
     */
    public String getTransportType() {
        // The enum constant's name, "HTTPSSERVER".
        return TRANSPORT_TYPE;
    }

    /**
     * HTTPS ExchangePoints are SSL enabled.
     */
    public boolean isSsl() {
        return true;
    }

    /**
     * Returns whether this point has all required attributes to
     * be accepted for delivery or consumption.
     * All the required server attributes must be present and the parent must
     * be complete
     *
     * @return whether this exchange point is complete.
     */
    public boolean isComplete() {
        // SSL attributes are checked first, so the parent's checks run only when those are
        // present.
        boolean partiallyComplete = isSSLComplete();
        if (!partiallyComplete) {
            return false;
        }
        // Is parent class complete?
        return super.isComplete();
    }

    /* (non-Javadoc)
     * @see com.elronor.collaboration.transport.ExchangePoint#accept(com.elronor.collaboration.transport.ExchangePointVisitor)
     */
    public void accept(ExchangePointVisitor visitor)
        throws VisitException {
        // Calls the HTTPS-specific visitor method so visitors can tell this point apart from a
        // plain HTTP server point.
        visitor.visitHttpsServerExchangePoint(this);
    }

}
