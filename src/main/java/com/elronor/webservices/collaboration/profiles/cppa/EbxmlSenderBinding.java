/*
 * Maps an ebXML CPA sender binding from its JAXB form into a JPA entity stored in the
 * EbxmlSenderBindings table, joined to its parent table by the OID key. Construction hands the
 * repository and JAXB object to the inherited constructor. The parseEbxmlBinding override first
 * lets the parent parse the shared fields, then casts its input to the sender type and builds the
 * non-repudiation and digital-envelope child entities when the JAXB object has them. Both children
 * are owned one-to-one: they are persisted and removed with this binding and loaded lazily.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractEbxmlBinding;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.EbXMLSenderBinding;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.persistence.Dependent;

@Entity
@Table(name="EbxmlSenderBindings")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class EbxmlSenderBinding
    extends AbstractDocExchangeBinding
{
    /**
     * Get private logger instance
     */
    private static final Logger logger = Logger.getLogger( EbxmlSenderBinding.class.getName() );

    /**
     * No-argument constructor for JPA, which instantiates the entity before filling its fields
     * from the database; it parses nothing.
     */
    public EbxmlSenderBinding()
    {
    }
    /**
     * @param repository repository the parsed objects belong to
     * @param senderBinding JAXB sender binding to parse
     */
    public EbxmlSenderBinding( CpaObjectRepository repository,
                               EbXMLSenderBinding senderBinding )
        throws CpaException
    {
        super(repository, senderBinding);
    }

    @OneToOne(cascade={CascadeType.PERSIST,CascadeType.REMOVE},fetch=FetchType.LAZY)
    @JoinColumn(name="SenderNonRepudiationOID",nullable=false)
    @Dependent(true)
    private SenderNonRepudiation senderNonRepudiation;
    public SenderNonRepudiation getSenderNonRepudiation()
    {
        return senderNonRepudiation;
    }
    public void setSenderNonRepudiation( SenderNonRepudiation senderNonRepudiation)
    {
        this.senderNonRepudiation = senderNonRepudiation;
    }
    
    @OneToOne(cascade={CascadeType.PERSIST,CascadeType.REMOVE},fetch=FetchType.LAZY)
    @JoinColumn(name="SenderDigitalEnvelopeOID",nullable=false)
    @Dependent(true)
    private SenderDigitalEnvelope senderDigEnvelope;
    public SenderDigitalEnvelope getSenderDigEnvelope()
    {
        return senderDigEnvelope;
    }
    public void setSenderDigEnvelope( SenderDigitalEnvelope senderDigEnvelope)
    {
        this.senderDigEnvelope = senderDigEnvelope;
    }
    
    /**
     * Parse the sender binding, including its non-repudiation and digital envelope parts if present
     * @param repository repository the parsed objects belong to
     * @param baseSenderBinding JAXB sender binding to parse into this JPA instance
     */
    @Override
    protected void parseEbxmlBinding( CpaObjectRepository repository,
                                      AbstractEbxmlBinding baseSenderBinding )
        throws CpaException
    {
        super.parseEbxmlBinding(repository, baseSenderBinding);
        
        // The cast throws ClassCastException if any other AbstractEbxmlBinding subtype is passed.
        EbXMLSenderBinding senderBinding = (EbXMLSenderBinding)baseSenderBinding;
        
        // Check senderNonRepudiation
        com.elronor.webservices.collaboration.profiles.cppa.v20b.SenderNonRepudiation psenderNonRepudiation = senderBinding.getSenderNonRepudiation();
        // When the JAXB element is absent the field is left unchanged, which is null on a freshly
        // constructed instance.
        if( psenderNonRepudiation != null )
        {
            // Each child entity is parsed against the same repository as this binding.
            this.senderNonRepudiation = new SenderNonRepudiation(repository,
                                                                 psenderNonRepudiation);
        }
        
        // Check senderDigEnvelope
        com.elronor.webservices.collaboration.profiles.cppa.v20b.SenderDigitalEnvelope psenderDigEnvelope = senderBinding.getSenderDigitalEnvelope();
        if( psenderDigEnvelope != null )
        {
            this.senderDigEnvelope = new SenderDigitalEnvelope(repository,
                                                               psenderDigEnvelope);
        }
    }
}
