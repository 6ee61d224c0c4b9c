/*
 * Converts a v20b ebXML receiver binding into a persistent entity stored in its own joined table
 * keyed by OID. The entity owns two one-to-one children: a receiver non-repudiation and a receiver
 * digital envelope. The parsing constructor runs the superclass constructor and then
 * parseReceiverBinding. That method runs the shared ebXML parsing and wraps each child found in
 * the source in its persistent counterpart. Before the entity is removed, preRemove deletes
 * whichever children are set through the entity manager.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractEbxmlBinding;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.EbXMLReceiverBinding;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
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
@Table(name = "EbxmlReceiverBindings")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class EbxmlReceiverBinding extends AbstractDocExchangeBinding {
    private static final Logger logger = Logger.getLogger(EbxmlReceiverBinding.class.getCanonicalName());
    
    /**
     * Persist and remove cascade to the child, and Dependent marks it as owned by this binding. It
     * is loaded lazily on first access.
     */
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn(name = "ReceiverNonRepudiationOID", nullable = false)
    @Dependent(value = true)
    private ReceiverNonRepudiation receiverNonRepudiation;

    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn(name = "ReceiverDigitalEnvelopeOID", nullable = false)
    @Dependent(value = true)
    private ReceiverDigitalEnvelope receiverDigEnvelope;

    /**
     * JPA uses this no-argument constructor to instantiate the entity when loading rows.
     */
    public EbxmlReceiverBinding() {
        super();
    }

    public EbxmlReceiverBinding(CpaObjectRepository cpaObjectRepo, EbXMLReceiverBinding receiverBinding) throws CpaException {
        super(cpaObjectRepo, receiverBinding);
        parseReceiverBinding(cpaObjectRepo, receiverBinding);
    }

    public ReceiverNonRepudiation getReceiverNonRepudiation() {
        return receiverNonRepudiation;
    }

    public void setReceiverNonRepudiation(ReceiverNonRepudiation receiverNonRepudiation) {
        this.receiverNonRepudiation = receiverNonRepudiation;
    }

    public ReceiverDigitalEnvelope getReceiverDigitalEnvelope() {
        return receiverDigEnvelope;
    }

    public void setReceiverDigitalEnvelope(ReceiverDigitalEnvelope receiverDigitalEnvelope) {
        this.receiverDigEnvelope = receiverDigitalEnvelope;
    }

    /**
     * The parameter is typed as the abstract binding, but the cast below succeeds because the only
     * caller passes an EbXMLReceiverBinding.
     */
    private void parseReceiverBinding(CpaObjectRepository cpaObjectRepo, AbstractEbxmlBinding receiverBinding) throws CpaException {

        super.parseEbxmlBinding(cpaObjectRepo, receiverBinding);
        EbXMLReceiverBinding ebxmlBinding = (EbXMLReceiverBinding) receiverBinding;

        // Receiver Non-repudiation
        com.elronor.webservices.collaboration.profiles.cppa.v20b.ReceiverNonRepudiation nonRepudiation = ebxmlBinding.getReceiverNonRepudiation();
        // If the source has no such element, the field stays null instead of getting an empty
        // child.
        if (nonRepudiation != null) {
            this.receiverNonRepudiation = new ReceiverNonRepudiation(cpaObjectRepo, nonRepudiation);
        }

        // Receiver Digital Envelope
        com.elronor.webservices.collaboration.profiles.cppa.v20b.ReceiverDigitalEnvelope digEnvelope = ebxmlBinding.getReceiverDigitalEnvelope();
        if (digEnvelope != null) {
            this.receiverDigEnvelope = new ReceiverDigitalEnvelope(cpaObjectRepo, digEnvelope);
        }

    }
    
    @Override
    protected void preRemove() {
        // Superclass cleanup runs first. Each child is then removed only if set, because JPA's
        // remove rejects a null argument.
        super.preRemove();

        // Explicitly remove the dependent child objects
        EntityManager em = this.getEntityManager();
        if (receiverDigEnvelope != null) {
            em.remove(this.receiverDigEnvelope);
        }
        if (receiverNonRepudiation != null) {
            em.remove(this.receiverNonRepudiation);
        }
    }

}
