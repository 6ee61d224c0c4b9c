package com.elronor.collaboration.query.party;

import com.elronor.collaboration.Party;

import java.util.Collection;

/**
 * Narrows CertificatePartyQuery to local parties that hold the certificate.
 */
public class CertificateLocalPartyQuery extends CertificatePartyQuery
{
    /**
     * Constructor that allows for the certificate ID to be set at creation.
     * The certificate ID is passed to the parent class for processing.
     * 
     * @param certificateId
     *          The certificate id to use for a query.
     */
    public CertificateLocalPartyQuery(String certificateId)
    {
        super(certificateId);
    }
    

    /**
     * Return the parties associated with a given certificate id.
     * The party must be local and the certificate id is evaluated against all of the certificate associated with the party.
     * 
     * @return A collection of the matching parties.
     */
    @Override
    public Collection getPartiesAssociatedWithCertificate()
    {
        // The block groups the certificate test before the isLocal condition is joined to it.
        appendBeginBlock();
        // The getter is used because the id field is private to the parent class.
        appendCollectionContainsObject("certificateRefs", getCertificateId());
        appendEndBlock();
        // Operand 0 is AND (see PartyQuery.setOperandAnd), so a party must hold the certificate
        // and also be local.
        setOperand(0);
        appendEQ("isLocal", Boolean.valueOf(true));

        return getQuery().execute(true);
    }
    

    /**
     * Returns the query class used for all instances of {@link CertificateLocalPartyQuery}.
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
