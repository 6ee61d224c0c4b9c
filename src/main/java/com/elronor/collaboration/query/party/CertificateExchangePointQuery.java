package com.elronor.collaboration.query.party;

import com.elronor.collaboration.query.QueryBuilder;
import com.elronor.collaboration.transport.ExchangePoint;

import java.util.Collection;

/**
 * Builds a query over ExchangePoint objects that reference a given X.509 certificate id.
 */
public class CertificateExchangePointQuery extends QueryBuilder
{
    /**
     * The current certificate id.
     * The certificate id will be specified by the caller when the object is created.
     */
    private String certificateId;

    
    
    /**
     * Constructor.
     * The constructor initializes the certificate id reference.
     */
    public CertificateExchangePointQuery(String certificateId)
    {
        this.certificateId = certificateId;
    }
    
    
    
    /**
     * Get the exchange points that are associated with a certificate.
     * 
     * @return The collection of exchange points associated with a certificate.
     */
    public Collection<ExchangePoint> getExchangePointsAssociatedWithCertificate()
    {
        // Each call appends another equality criterion on the nested certificate path, so criteria
        // from earlier calls on the same instance stay in the query.
        appendEQ("security.credentials.x509Certificate.certificateId", this.certificateId);
        return getQuery().execute(true);
    }
    

    /**
     * Returns the query class used for all instances of {@link CertificateExchangePointQuery}.
     * The query class cannot be changed.
     * <p>
     * The query class is {@link ExchangePoint}.
     * 
     * @return  The {@link ExchangePoint} class.
     * @exclude
     */
    @Override
    protected Class getQueryClass()
    {
        return ExchangePoint.class;
    }
}
