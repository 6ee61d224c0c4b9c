package com.elronor.collaboration.query.party;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.query.QueryBuilder;

import java.util.Collection;

/**
 * Holds a certificate id and finds parties whose certificateRefs contain it.
 */
public class CertificatePartyQuery extends QueryBuilder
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
    public CertificatePartyQuery(String certificateId)
    {
        // Only stores the id; no criterion is appended until getPartiesAssociatedWithCertificate
        // runs, so that call uses the latest id.
        setCertificateId(certificateId);
    }
    
    
    /**
     * Return the certificate id used to perform the query.
     * 
     * @return The certificate id to use for a query.
     */
    public String getCertificateId()
    {
        return certificateId;
    }
    

    /**
     * Set the certificate id used by this class to perform the query.
     * 
     * @param certificateId
     *          The certificate id to use for a query.
     */
    public void setCertificateId(String certificateId)
    {
        this.certificateId = certificateId;
    }
    
    
    /**
     * Return the parties associated with a given certificate id.
     * The query is performed by evaluating the collection of certificates that are associated with a party.
     * 
     * @return A collection of the matching parties.
     */
    public Collection getPartiesAssociatedWithCertificate()
    {
        // Each call appends the criteria again to the same builder, so calling this method twice
        // on one instance doubles them.
        appendBeginBlock();
        appendCollectionContainsObject("certificateRefs", this.certificateId);
        appendEndBlock();
        // Local and remote parties alike are returned; the local and remote subclasses override
        // this method to narrow the result with an isLocal test.

        return getQuery().execute(true);
    }
    

    /**
     * Returns the query class used for all instances of {@link CertificatePartyQuery}.
     * The query class cannot be changed.
     * <p>
     * The query class is {@link Party}.
     * 
     * @return  The {@link Party} class.
     * @exclude
     */
    @Override
    protected Class getQueryClass()
    {
        return Party.class;
    }
}
