package com.dalrolia.collaboration.certexchange;

import com.elronor.persistence.AbstractPersistableObject;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;

/**
 * A CertExchange request is a base class that represents transport-protocol
 * independent base information.
 * <p>
 * Subclasses of this provide a transport-independent layer, with implementations of this class providing
 * transport-independent metadata.
 * This class is abstract and not useful instantiated as a standalone class.
 * This class is <b>not</b> thread-safe.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, 
        justification="these findbugs are in the OpenJPA code, not fixable from our code.")
@Entity
@Table(name = "certexchRequests")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
public abstract class CertExchangeRequest<T extends CertExchangeTrustRequest> extends AbstractPersistableObject
{
    /**
     * An enumeration of sort order by which tasks can be searched for.
     */
    public enum SortOrder {
        ASCENDING,
        DESCENDING
    }
    
    // JPA assigns this when the entity is persisted; a new instance reads 0 until then.
    @Id
    @GeneratedValue
    @Column(name="OID")	 
	public long jpaId;
    
    // This is the JPA optimistic-lock field: the provider increments it on each update and rejects
    // a write made with a stale version. It should not be set by hand.
    @Version
    @Column(name="JdoVersion")
    public int jpaVersion;
    
    // Persisting or removing a request cascades to its trust requests. ElementDependent deletes a
    // trust request once it leaves this list, and the Sequence column keeps the list order in the
    // database.
    @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @OrderColumn(name = "Sequence")
    @ElementDependent(true)
    @JoinColumn(name = "RequestOID", nullable = false)
    public List<CertExchangeTrustRequest> trustRequests;
	
    /**
     * Constructor.
     */
    public CertExchangeRequest() {
    	// The list starts empty, so adding and removing work on a new instance before it is
    	// persisted.
    	trustRequests = new LinkedList<CertExchangeTrustRequest>();
    }

    public long getJpaId() {
    	return jpaId;
    }

    public int getJpaVersion() {
    	return jpaVersion;
    }

    public List<T> getTrustRequests() {
    	// This is an unchecked cast, so nothing verifies that the elements are T. The live list is
    	// returned, so changes to it bypass addTrustRequest and removeTrustRequest.
    	return (List<T>) (List<?>) trustRequests;
    }

    public void addTrustRequest(final T trustRequest) {
    	// Both sides of the association are set, so the list and each trust request's back
    	// reference stay in step.
    	trustRequests.add(trustRequest);
    	trustRequest.setRequest(this);
    }

    public void removeTrustRequest(final T trustRequest) {
    	// The back reference is cleared even when the item was not in the list; an item that is
    	// removed is deleted as a dependent element.
    	trustRequests.remove(trustRequest);
    	trustRequest.setRequest(null);
    }

    /**
     * Get the type of this request.
     * It is expected that clients will know the correct subclass of CertExchangeRequest to instantiate,
     * and this type would be the telltale that identifies whether this is the correct subclass or not.
     * @return the type of the request
     */
    public abstract String getType();
    
    /**
     * Get the messageOriginated Calendar of this request.
     * It is expected that implementing classes of this abstract class provide this information
     * as appropriate.
     * @return the messageOriginated Calendar, or null if not implemented in the subclass
     */
    public abstract Calendar getMessageOriginated();
    
    /**
	 * Get the Request ID for this request.
	 * This should be an identifier that is unique within the
	 * recipient's system, and will uniquely identify this request.
	 * Clients of this class may choose to use a Request ID that comes from another system,
	 * such as an EDI Message ID or a Business Document ID for a particular exchange.
	 * Whatever format is used, it must be unique enough so that the same Request ID is not
	 * generated on successive calls to the generate method.
	 * @return the request ID
	 */
	abstract public String getRequestId();
	
	/**
	 * @return true if this request supports a respond-by date, false otherwise
	 */
	abstract public boolean supportsRespondByDate();
}
