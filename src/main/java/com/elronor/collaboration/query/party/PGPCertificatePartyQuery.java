package com.elronor.collaboration.query.party;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.query.QueryBuilder;

import java.util.Collection;

/**
 * Unlike CertificatePartyQuery, this query appends its criterion when the id is set, not when it
 * is run.
 */
public class PGPCertificatePartyQuery extends QueryBuilder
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
    public PGPCertificatePartyQuery(String certificateId)
    {
        // The constructor goes through the setter, so the certificate block is always present
        // before any other criteria.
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
     * Set the certificate id used by this class to perform the query
     * and add it as a criterion.
     * 
     * @param certificateId
     *          The certificate id to use for a query.
     */
    public void setCertificateId(String certificateId)
    {
        this.certificateId = certificateId;
        
        // Each call appends a new block; setting a second id adds another criterion instead of
        // replacing the first, while the getter returns only the latest.
        appendBeginBlock();
        appendCollectionContainsObject("pgpCertificateRefs", this.certificateId);
        appendEndBlock();
    }
    
    
    /**
     * Return the parties associated with a given certificate id.
     * The query is performed by evaluating the collection of certificates that are associated with a party.
     * 
     * @return A collection of the matching parties.
     */
    public Collection getPartiesAssociatedWithCertificate()
    {
        // Adds no criteria of its own; it runs whatever the setter and any other calls have built.
        return getQuery().execute(true);
    }
    

    /**
     * Returns the query class used for all instances of {@link PGPCertificatePartyQuery}.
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
