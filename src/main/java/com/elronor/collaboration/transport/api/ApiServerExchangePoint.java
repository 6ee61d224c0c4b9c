package com.elronor.collaboration.transport.api;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.http.HttpPathInUseException;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.UrlUtil;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * A server exchange point served by the API http server. This class extends the
 * HttpServerExchangePoint class.
 * 
 * @see com.elronor.collaboration.transport.ExchangePoint
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class ApiServerExchangePoint
    extends
        HttpServerExchangePoint
{
    /** The default path for API server exchange points */
    public static final String DEFAULT_PATH = "api";
    /** Transport type for this class. */
    public static final String TRANSPORT_TYPE = ExchangePointType.APISERVER.name();
    /**
     * Create an API server exchange point pathed to a value and configured for a specific http
     * server.
     * 
     * @param path This API server exchange point will receive http posts on this path in the
     *        server indicated by port.
     * @param port The port of the http server which will be used for this exchange point.
     */
    public ApiServerExchangePoint( String path, int port )
    {
        super(path, port);
    }

    /**
     * JPA needs a no-argument constructor to load entities, and copy() uses it to create a blank
     * target before copyInto fills it.
     */
    public ApiServerExchangePoint()
    {
        super();
    }

    /**
     * Creates a Server Exchange Point
     * 
     * @param path The base path for the ExchangePoint; if null, the default path is used
     * @param useSequence true if a sequence number should be added to the name for uniquness
     * @param globalPort The port number to use.
     * @throws HttpPathInUseException
     */
    public ApiServerExchangePoint( String path, boolean useSequence, int globalPort )
        throws
            HttpPathInUseException
    {
        super(path, useSequence, globalPort);
    }

    /**
     * Search the database and return an ApiServerExchangePoint object.
     * 
     * @return The first database-persistent ApiServerExchangePoint object found, as returned by
     *         the query.
     */
    public static ApiServerExchangePoint get()
    {
        // No filter or ordering is added, so any stored API server exchange point may come back
        // when more than one exists.
        LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
                                                              ApiServerExchangePoint.class);
        return (ApiServerExchangePoint)query.findFirst();
    }

    /** {@inheritDoc} */
    @Override
    public String getTransportType()
    {
        return ApiServerExchangePoint.TRANSPORT_TYPE;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean assignUniquePath(String path, boolean useSequence)
    {
        // Only null falls back to DEFAULT_PATH. An empty or blank path is passed on unchanged and
        // later makes isComplete() return false.
        if(path == null)
        {
            path = DEFAULT_PATH;
        }
        return super.assignUniquePath(path, useSequence);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Returns the local http URL of the message service on the local port of this exchange
     * point's server.
     */
    @Override
    public String getUrl()
    {
        // The URL depends only on the server's local port; this exchange point's path plays no
        // part in it. With no server settings attached there is no URL.
        if(serverSettings == null)
        {
            return null;
        }
        return UrlUtil.buildLocalHttpUrl(Integer.toString(serverSettings.getLocalPort()),
                                         "services/MessageService");
    }

    /** {@inheritDoc} */
    @Override
    public String getUrlForDisplay()
    {
        // Display code gets an empty string instead of null.
        return getUrl() == null ? "" : getUrl();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isComplete()
    {
        // A null, empty or blank path always makes the exchange point incomplete, whatever the
        // server settings hold.
        if(StringUtil.isNullEmptyOrBlank(getPath()))
        {
            return false;
        }
        // With no server settings attached, the path alone decides completeness.
        return serverSettings == null || serverSettings.isComplete();
    }

    /** {@inheritDoc} */
    @Override
    public Object copy()
    {
        ApiServerExchangePoint theCopy = new ApiServerExchangePoint();
        copyInto(theCopy);
        return theCopy;
    }

    /** {@inheritDoc} */
    @Override
    public void copyInto( Object copyTo )
    {
        // A null target is ignored here, so the superclass copy never sees it.
        if(copyTo == null)
        {
            return;
        }
        super.copyInto(copyTo);
    }

    /** {@inheritDoc} */
    @Override
    public void accept( ExchangePointVisitor visitor )
        throws
            VisitException
    {
        // Double dispatch: the visitor gets the API-specific callback instead of the generic HTTP
        // one.
        visitor.visitApiServerExchangePoint(this);
    }
}
