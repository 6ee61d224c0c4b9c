package com.elronor.collaboration;

import com.dalrolia.dmznode.ssh.SshKey;
import com.elronor.businessprotocols.oftp2.scx.processing.OftpScxManager;
import com.elronor.businessprotocols.oftp2.scx.tsl.processing.TslManager;
import com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.partyconfiguration.RoutingIdExistsException;
import com.elronor.collaboration.transport.Brick;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.IntegrationDelivery;
import com.elronor.collaboration.transport.IntegrationDeliveryCriteria;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.certmgmt.Policy;
import com.elronor.crossworks.certmgmt.certificatebag.CertificateBag;
import com.elronor.crossworks.pgp.ManagedPGPKeyring;
import com.elronor.crossworks.pgp.PGPKeyringId;
import com.elronor.ediintmsg.cem.processing.EdiintCemManager;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.persistence.ElementDependent;

/**
 * A party hosted locally, stored in LocalParties and joined to its Party row by OID. It implements
 * PersistenceCapable and Externalizable in this class itself, so the field tables, accessors and
 * read/write methods at the end must change with any field here.
 */
@Entity
@Table(name = "LocalParties")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DMI_NONSERIALIZABLE_OBJECT_WRITTEN",
    "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these are OpenJpa findbug errors")
public class LocalParty extends Party implements HostedParty, PersistenceCapable, Externalizable {

    /** Logger for this class. */
    private static final Logger logger = Logger.getLogger(LocalParty.class);

    // PSE ids are kept as strings and turned into PSEId objects by the getters; null means none is
    // set.
    @Column(name = "PseId")
    String pseId;

    @Column(name = "TransportsPseId")
    String transportsPseId;

    @Column(name = "KeyringId")
    String keyringId;

	// Only persist cascades, so removing a party from this set does not delete it.
	@JoinTable(name = "LocalAuthorizedParties",
	           joinColumns = { @JoinColumn(name = "LocalPartyOID") },
	                  inverseJoinColumns = { @JoinColumn(name = "AuthorizedPartyOID") })
	@OneToMany(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
    Set<Party> authorizedParties = new HashSet<Party>();

	@JoinTable(name = "LocalPendingParties",
	           joinColumns = { @JoinColumn(name = "LocalPartyOID") },
	                  inverseJoinColumns = { @JoinColumn(name = "PendingPartyOID") })
	@OneToMany(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
    Set<Party> pendingParties = new HashSet<Party>();

   /** The <code>BusinessProtocol</code>s supported by this party. */
   @JoinTable(name = "PartyPublicBusinessProtocols",
              joinColumns = { @JoinColumn(name = "PartyOID") },
              inverseJoinColumns = { @JoinColumn(name = "BusinessProtocolOID") })
   @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
   @OrderColumn(name = "Sequence")
   @ElementDependent(value = true)
   List<BusinessProtocol> publicBusinessProtocols = new ArrayList<BusinessProtocol>();

   // Mapped by owningParty, so a delivery belongs here only if its owningParty is this party. The
   // Sequence column keeps list order, and index 0 is the default delivery.
   @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, mappedBy = "owningParty")
   @OrderColumn(name = "Sequence")
   @ElementDependent(value = true)
   List<IntegrationDelivery> integrationDeliveries = new ArrayList<IntegrationDelivery>();

   /** The list of SSH keys associated with this party. */
   @JoinColumn(name = "OwningPartyOID", nullable = false)
   @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
   @ElementDependent(value = true)
   List<SshKey> sshKeys = new ArrayList<SshKey>();

   /** The key that is used by default for this party. */
   @Column(name = "DefaultSshKeyAlias")
   String defaultSshKeyAlias = null;

   /** The EInvoice settings for this party. */
   @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
   @JoinColumn(name = "eInvoiceOID", nullable = false)
   @Dependent
   EInvoice eInvoice = new EInvoice();

   // Mapped by owningParty, which addMessagingProfileRoutingId sets. The add and remove methods
   // keep at most one default profile per type.
   @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY, mappedBy = "owningParty")
   @ElementDependent(value = true)
   List<MessagingProfileRoutingId> messagingProfileRoutingIds = new LinkedList<MessagingProfileRoutingId>();

    // The following are attribute constants used in change events.

	/**
     * The <code>AUTHORIZED_PARTIES</code> constant is an attribute change type
	 * for changes to the collection of <code>Party</code> authorized to
	 * exchange messages with this trading partner.
	 */
	public static final String AUTHORIZED_PARTIES = "authorizedParties";

   /** Attribute constant used in change events, refer to {@link BusinessProtocol}. */
   public static final String PUBLIC_BUSINESS_PROTOCOLS_ATTR = "publicBusinessProtocols";

   /** Attribute constant used in change events, refer to {@link IntegrationDelivery}. */
   public static final String INTEGRATION_DELIVERIES_ATTR = "integrationDeliveries";

    /** Attribute constant used in change events for the business protocol. */
	public static final String BUSINESS_PROTOCOL_ATTR = "businessProtocol";

   /** Attribute constant used in change events for the business protocol type. */
   public static final String BUSINESS_PROTOCOL_TYPE_ATTR = "businessProtocol.type";

	/**
	 * Constructs a new, empty, enabled
   * <code>com.elronor.collaboration.LocalParty</code>.
	 */
	public LocalParty() {
		// Only the broker flag varies among the constructors; the other argument is always true.
		super(true, false);
	}

   /**
    * Constructs a new, empty, enabled <code>LocalParty</code> that may be
    * marked as a Broker.
    *
    * @param isBroker <code>true</code> to mark this <code>LocalParty</code> as a Broker, <code>false</code>
    *        otherwise
    */
   public LocalParty(boolean isBroker) {
      super(true, isBroker);
   }

	/**
	 * Constructs a new, empty, enabled
	 * <code>com.elronor.collaboration.LocalParty</code>
	 * with the given name.
	 *
	 * @param partyName  the party name.
	 */
	public LocalParty(String partyName) {
		super(partyName, true, false);
	}

   /**
    * Constructs a new, empty, enabled <code>LocalParty</code> with the given name that may be marked as a Broker.
    *
    * @param partyName <code>LocalParty</code> name.
    * @param isBroker <code>true</code> to mark this <code>LocalParty</code> as a Broker, <code>false</code>
    *        otherwise
    */
   public LocalParty(String partyName, boolean isBroker) {
      super(partyName, true, isBroker);
   }

    /**
     * Gets the <code>PSE</code> ID for this
     * <code>com.elronor.collaboration.LocalParty</code>.
     * The ID is a universal resource name, basically a serialized
     * form of the <code>PSE</code>ID.
     *
     * @return  the </code>PSEId</code>.
     */
    @Override
	public PSEId getPseId() {
	    return pcGetpseId(this) != null ? PSEId.getInstance(pcGetpseId(this)) : null;
	}

    /**
     * Sets the PSE ID for the
     * <code>com.elronor.collaboration.LocalParty</code>.
     *
     * @param  pseId  The value to set the pseID to. It is stored
     *                internally as a URN String, which should
     *                always be unique since it is up to the
     *                caller (or CrossWorks) to ensure the uniqueness
     *                of the string. The <code>PSE</code> is black box.
     */
    @Override
	public void setPseId(PSEId pseId) {
		// The id is stored before the friendly name is refreshed, because the helper looks the PSE
		// up through getPseId. Passing null as the old name means the PSE gets partyName_partyPSE
		// only if its friendly name is blank; an existing friendly name is kept.
		pcSetpseId(this, pseId != null ? pseId.toString() : null);
        setPseFriendlyName(null);
        addChange("SetPSEId", pseId);
    }

    /**
     * Sets the transports <code>PSEId</code> for the
     * <code>com.elronor.collaboration.LocalParty</code>.
     *
     * @param  pseId  The value to set the pseID to. It is stored
     *                internally as a URN String, which should
     *                always be unique, since it is up to the
     *                caller (or CrossWorks) to ensure the uniqueness
     *                of the string. The <code>PSE</code> is black box.
     */
    @Override
	public void setTransportsPseId(PSEId pseId) {
		// Same order as setPseId: the id is stored first so the friendly-name helper finds the new
		// transports PSE.
		pcSettransportsPseId(this, pseId != null ? pseId.toString() : null);
		setTransportsPseFriendlyName(null);
		addChange("SetTransportsPSEId", pseId);
	}

    /**
	 * Gets the transports PSE Id for the
	 * <code>com.elronor.collaboration.LocalParty</code>.
	 *
	 * @return  A String representing the URN that redirect to
	 *          a <code>PSE</code>.
	 *
	 * @see #setTransportsPseId(PSEId)
	 */
    @Override
	public PSEId getTransportsPseId() {
		return pcGettransportsPseId(this) != null ? PSEId.getInstance(pcGettransportsPseId(this)) : null;
    }

	// Null when there is no EInvoice or it has no PSE id.
	public PSEId getEInvoicePseId() {
	    return pcGeteInvoice(this) != null ? pcGeteInvoice(this).getPseId() : null;
    }

	public void setEInvoicePseId(PSEId pseId) {
        // eInvoice is null after pcClearFields, so an EInvoice is created to hold the id.
        if (pcGeteInvoice(this) == null) {
            pcSeteInvoice(this, new EInvoice());
        }
        pcGeteInvoice(this).setPseId(pseId);
        setEInvoicePseFriendlyName(null);
        addChange("SeteInvoicePSEId", pseId);
    }

    /**
	 * Gets the eInvoice associated with the <code>LocalParty</code>.
	 *
	 * @return the EInvoice
     *
     * @see #setEInvoicePseId(PSEId)
	 */
    public EInvoice getEInvoice() {
	    return pcGeteInvoice(this);
    }

    // Returns null when no eInvoice PSE id is set. A lookup failure is rethrown unchecked as
    // PartySecurityException.
    public PSE getEInvoicePse() {
        PSEId pseId;
        try {
            pseId = getEInvoicePseId();
            return pseId != null ? PSE.getInstance(pseId) : null;
        } catch (CertificateManagementException e) {
            throw new PartySecurityException("Unable to get PSE for local party " + this.getPartyName(), e);
        }

    }

   /**
    * Gets the <code>Collection</code> of integration <code>BusinessProtocols</code> defined on this local party.
    *
	 * @return  a <code>Collection</code> of <code>BusinessProtocol</code> objects; an empty collection if there are no
    *          <code>BusinessProtocol</code>s defined on this local party.
	 */
    @Override
	public Collection<BusinessProtocol> getBusinessProtocols() {

      // Only integration protocols are returned; public ones come from getPublicBusinessProtocols.
      return getIntegrationBusinessProtocols();
	}

	/**
    * Gets the <code>Collection</code> of integration <code>BusinessProtocols</code> defined on this local party.
    * <p>
    * <b>NOTE:</b> Same as <code>getBusinessProtocols</code>.
    *
	 * @return  a <code>Collection</code> of <code>BusinessProtocol</code> objects; an empty collection if there are no
    *          <code>BusinessProtocol</code>s defined on this local party.
	 */
   public Collection<BusinessProtocol> getIntegrationBusinessProtocols() {

      // A new list is built on each call. It follows delivery order but does not reflect later
      // changes.
      List<BusinessProtocol> bps = new ArrayList<BusinessProtocol>(pcGetintegrationDeliveries(this).size());
      for (IntegrationDelivery id : (List<IntegrationDelivery>) pcGetintegrationDeliveries(this)) {
         bps.add(id.getBusinessProtocol());
      }

      return Collections.unmodifiableList(bps);
	}

   /**
    * @return The list of integration deliveries.
    */
   public Collection<IntegrationDelivery> getIntegrationDeliveries() {
      // A read-only view over the live list, so later changes show through.
      return Collections.unmodifiableList(pcGetintegrationDeliveries(this));
   }

   /**
	 * Returns the <code>BusinessProtocol</code> that was set to be the default for this
    * <code>com.elronor.collaboration.LocalParty</code>.
    * This method may return null if not default is set and there is no business
    * protocol supported by default.
	 */
    @Override
	public BusinessProtocol getDefaultBusinessProtocol() {
      // The default is the protocol of the first integration delivery, not of the public list.
      return getDefaultIntegrationDeliveryBusinessProtocol();
	}

   /**
    * @return The default integration delivery, <code>null</code> if none found. The default one will be the first one
    *         found based on order.
    */
   public IntegrationDelivery getDefaultIntegrationDelivery() {

      // Index 0 is the default, matching the order kept by the Sequence column.
      return pcGetintegrationDeliveries(this).isEmpty() ? null
            : (IntegrationDelivery) pcGetintegrationDeliveries(this).get(0);
   }

   /**
    * @return The default integration deliveries business protocol, <code>null</code> if none found. The default one
    *         will be the first one found based on order.
    */
   public BusinessProtocol getDefaultIntegrationDeliveryBusinessProtocol() {

      return getDefaultIntegrationDelivery() == null ? null : getDefaultIntegrationDelivery().getBusinessProtocol();
   }

	/**
    * Set the given <code>BusinessProtocol</code> as the default for this
    * <code>com.elronor.collaboration.LocalParty</code>
    * by moving its integration delivery to the first position.
	 */
    @Override
	public void setDefaultBusinessProtocol(BusinessProtocol businessProtocol) {

      // The protocol must be non-null. If no delivery wraps it, null is passed on and nothing is
      // inserted.
      setDefaultIntegrationDelivery(getIntegrationDelivery(businessProtocol));
	}

   /**
    * Sets the given <code>IntegrationDelivery</code> as the first one relative to the order is saved.
    *
    * @param integrationDelivery The integration delivery to be set as the one that will be first in order
    */
   public void setDefaultIntegrationDelivery(IntegrationDelivery integrationDelivery) {

      // Removing first keeps the delivery from appearing twice. One not yet in the list is added
      // at the front. Insertion at 0 also refreshes the default protocol name.
      int index = pcGetintegrationDeliveries(this).indexOf(integrationDelivery);
      if (index != -1) {
         pcGetintegrationDeliveries(this).remove(index);
      }

      addIntegrationDelivery(integrationDelivery, 0);
      // Recorded even when a null delivery leaves the list unchanged.
      addChange("SetDefaultIntegrationDelivery", integrationDelivery);
   }

	/**
	 * @see Party#addBusinessProtocol(BusinessProtocol, int)
	 */
    @Override
	public boolean addBusinessProtocol(BusinessProtocol businessProtocol, int index) {

		boolean added = false;

		if (businessProtocol != null) {

         // Each call wraps the protocol in a new delivery owned by this party, so adding the same
         // protocol twice gives two deliveries.
         IntegrationDelivery delivery = new IntegrationDelivery(this, businessProtocol);
         added = addIntegrationDelivery(delivery, index);
		}


		return added;
	}

   /**
    * Adds the given integration delivery to the list of integration deliveries at the given index.
    *
    * @param integrationDelivery The delivery to be added
    * @param index The index at which the given integration delivery will be added
    * @return <code>true</code> if the given integration delivery has been added; <code>false</code> otherwise
    */
   public boolean addIntegrationDelivery(IntegrationDelivery integrationDelivery, int index) {

      boolean added = false;

      if (integrationDelivery != null) {

         // A non-negative index inserts and must lie within 0 to size, or List.add throws
         // IndexOutOfBoundsException; a negative index appends.
         if (index >= 0) {
            pcGetintegrationDeliveries(this).add(index, integrationDelivery);
            added = true;
         }
         else {
            added = pcGetintegrationDeliveries(this).add(integrationDelivery);
         }

         // && binds tighter than ||. The default name is refreshed when inserting at 0, or when
         // appending with exactly -1 gives the list its first element. Example: appending to an
         // empty list with -1 sets the default name to that delivery's protocol type.
         if (index == -1 && pcGetintegrationDeliveries(this).size() == 1 || index == 0) {
            setDefaultBusinessProtocolName(((IntegrationDelivery) pcGetintegrationDeliveries(this).get(0))
                  .getBusinessProtocol().getType());
         }
      }

      // Null input records nothing and returns false.
      if (added) {
         addChange("AddedIntegrationDelivery", integrationDelivery);
      }

      return added;
   }

	/**
	 * Gets the BusinessProtocol at the given integer index of this
    * <code>com.elronor.collaboration.LocalParty</code>'s supported business protocols.
	 *
	 * @see #addBusinessProtocol(BusinessProtocol, int)
	 */
    @Override
	public BusinessProtocol getBusinessProtocol(int index) {
      // Throws IndexOutOfBoundsException outside 0 to size-1.
      return ((IntegrationDelivery) pcGetintegrationDeliveries(this).get(index)).getBusinessProtocol();
	}

   /**
    * @param index The index of the integration delivery to retrieve
    * @return The integration delivery at the given index
    */
   public IntegrationDelivery getIntegrationDelivery(int index) {
      return (IntegrationDelivery) pcGetintegrationDeliveries(this).get(index);
   }

	/**
    * Sets the party's name. This method also updates the associated PSE friendly name if the PSE friendly name was
    * previously set to the party name (or not set at all). The Transports PSE, eInvoice PSE and PGP keyring friendly
    * names are updated the same way.
    *
    * @param partyName The party's name
     */
	@Override
   public void setPartyName(String partyName) {
       // The old name must be read before super.setPartyName, because each friendly-name helper
       // compares the stored friendly name with the old name plus a suffix. Example: renaming
       // Sales to Retail turns a PSE named Sales_partyPSE into Retail_partyPSE and leaves a PSE
       // named Main keys untouched. Certificate-management failures in the helpers are logged and
       // do not stop the remaining helpers.
       String oldPartyName = getPartyName();
       super.setPartyName(partyName);
       setPseFriendlyName(oldPartyName);
       setTransportsPseFriendlyName(oldPartyName);
       setEInvoicePseFriendlyName(oldPartyName);
       setPgpKeyringFriendlyName(oldPartyName);
   }

    /**
     * Sets the PSE friendly name to the party name if the PSE friendly name was previously set to the party name
     * (or not set at all)
     */
    protected void setPseFriendlyName(String oldPartyName) {
        try {
            setPseFriendlyName(getPseId(), oldPartyName, getPartyName(), "_partyPSE");
        } catch (CertificateManagementException e) {
            logger.warn("Error setting friendly name for PSE for local party " + getPartyName());
    }
	}

    /**
     * Sets the transports PSE friendly name to the party name if the PSE friendly name was previously set to the
     * party name (or not set at all)
     */
    protected void setTransportsPseFriendlyName(String oldPartyName) {
        try {
            setPseFriendlyName(getTransportsPseId(), oldPartyName, getPartyName(), "_partyTransportsPSE");
        } catch (CertificateManagementException e) {
            logger.warn("Error setting friendly name for transports PSE for local party " + getPartyName());
        }
    }

    /**
     * Sets the eInvoice PSE friendly name to the party name if the PSE friendly name was previously set to the party
     * name (or not set at all)
     */
    protected void setEInvoicePseFriendlyName(String oldPartyName) {
        try {
            setPseFriendlyName(getEInvoicePseId(), oldPartyName, getPartyName(), "_partyeInvoicePSE");
        } catch (CertificateManagementException e) {
            logger.warn("Error setting friendly name for eInvoice PSE for local party " + getPartyName());
        }
    }

    /**
     * Sets the PSE friendly name to the party name if the PSE friendly name was previously set to the party name
     * (or not set at all)
     */
    protected void setPseFriendlyName(
            PSEId pseId,
            String oldPartyName,
            String newPartyName,
            String pseNameSuffix)
            throws CertificateManagementException {

        // With no PSE, nothing is changed.
        if (pseId == null) {
            return;
        }

        // With a blank new name, nothing is changed.
        if (StringUtils.isBlank(newPartyName)) {
            return;
    }

        PSE pse = PSE.getInstance(pseId);

        // A blank friendly name is always replaced by the new name plus the suffix. A non-blank
        // one is replaced only when it equals the old name plus the suffix, so a name the user
        // chose is kept.
        String oldFriendlyName = pse.getFriendlyName();
        if (StringUtils.isNotBlank(oldFriendlyName)) {
			if (StringUtils.isBlank(oldPartyName)) {
                // if the old friendly name is set and the old party name is not, then
                // don't touch the pse
                return;
            }
			// Example with suffix _partyPSE: old name Sales, friendly name Sales_partyPSE and new
			// name Retail give Retail_partyPSE; friendly name Main keys stays as it is.
			if (!oldFriendlyName.equals(oldPartyName + pseNameSuffix)) {
                // if the old friendly name is set and does not match the old party name,
                // it was customized, so leave it alone
                return;
        }
    	}

        // at this point, either the old friendly name is not set, meaning we can set it; or
        // the old friendly name is set to the old party name, in which case we should update
        // it to the new party name
        pse.setFriendlyName(newPartyName + pseNameSuffix);
    	}

    /**
     * Sets the PGP Keyring friendly name to the party name if the Keyring friendly name was previously set to the party name (or not set at all)
     */
    protected void setPgpKeyringFriendlyName(
            String oldPartyName) {
        // Same rules as setPseFriendlyName, with suffix _partyPGPKeyring. getPGPKeyring is reached
        // only with a keyring id set, so it never creates a keyring from here.
        try {
            if (getPGPKeyringId() == null) {
                return;
            }
            if (StringUtils.isBlank(getPartyName())) {
                return;
            }
            ManagedPGPKeyring keyring = getPGPKeyring();
            String oldFriendlyName = keyring.getFriendlyName();
            String suffix = "_partyPGPKeyring";
            if (StringUtils.isNotBlank(oldFriendlyName)) {
                if (StringUtils.isBlank(oldPartyName)) {
                    // if the old friendly name is set and the old party name is not, then
                    // don't touch the keyring
                    return;
                }
                if (!oldFriendlyName.equals(oldPartyName + suffix)) {
                    // if the old friendly name is set and does not match the old party name,
                    // it was customized, so leave it alone
                    return;
                }
            }
            // at this point, either the old friendly name is not set, meaning we can set it; or
            // the old friendly name is set to the old party name, in which case we should update
            // it to the new party name
            keyring.setFriendlyName(getPartyName() + suffix);

        } catch (CertificateManagementException e) {
            logger.warn("Error setting friendly name for PSE for local party " + getPartyName());

        }
    }

    /**
     * Sets the default signing certificate.
     *
     * @param defaultSigningCert The certificate to be set as the default signing certificate
     */
    @Override
    public void setDefaultSigningCert(CertificateId defaultSigningCert) {

        // Party is updated first and the value is read back from it, so the PSE policy gets what
        // Party stores. If the PSE cannot be reached, PartySecurityException is thrown after Party
        // has already changed.
        super.setDefaultSigningCert(defaultSigningCert);

        getPsePolicy().setPreferredSigningCertificate(getDefaultSigningCert());
    }

    /**
     * Sets the default encryption certificate.
     *
     * @param defaultEncryptionCert The certificate to be set as the default encryption certificate
     */
    @Override
    public void setDefaultEncryptionCert(CertificateId defaultEncryptionCert) {

        // Same order and failure behaviour as setDefaultSigningCert.
        super.setDefaultEncryptionCert(defaultEncryptionCert);

        getPsePolicy().setPreferredEncryptionCertificate(getDefaultEncryptionCert());
    }

   /**
    * @return The default public business protocol. The default business protocol is the one which was set as the
    *         default.
    * @see #setDefaultPublicBusinessProtocol(BusinessProtocol)
    */
   public BusinessProtocol getDefaultPublicBusinessProtocol() {
      return pcGetpublicBusinessProtocols(this).isEmpty() ? null
            : (BusinessProtocol) pcGetpublicBusinessProtocols(this).get(0);
   }

   /**
    * Sets the default public business protocol. This BP will be the first in the respective list of business protocols
    * so that any other method who used index 0 or no index at all will result in this defaults BP to be used.
    *
    * @param businessProtocol the default public business protocol to set
    * @see #getDefaultPublicBusinessProtocol()
    */
   public void setDefaultPublicBusinessProtocol(BusinessProtocol businessProtocol) {

      // Removing first avoids a duplicate. Index 0 is what getDefaultPublicBusinessProtocol
      // returns.
      int index = pcGetpublicBusinessProtocols(this).indexOf(businessProtocol);
      if (index != -1) {
         pcGetpublicBusinessProtocols(this).remove(index);
      }

      pcGetpublicBusinessProtocols(this).add(0, businessProtocol);
      addChange("SetDefaultPublicBusinessProtocol", businessProtocol);
   }

   /**
    * Appends the given <code>BusinessProtocol</code> to the public business protocols.
    *
    * @param businessProtocol the <code>BusinessProtocol</code> to add
    */
   public boolean addPublicBusinessProtocol(BusinessProtocol businessProtocol) {

      boolean added = false;

      if (businessProtocol != null) {
         // The back link on the protocol is set before it joins the list. Duplicates are not
         // rejected.
         businessProtocol.addOwningParty(this);

         added = pcGetpublicBusinessProtocols(this).add(businessProtocol);
      }

      if (added) {
         addChange("AddedPublicBusinessProtocol", businessProtocol);
      }

      return added;
   }

   /**
    * Add a public business protocol at the given index where index zero is considered the default business protocol.
    *
    * @param businessProtocol The business protocol to be added
    * @param index The index at which the given business protocol will be added
    * @return <code>true</code> if the given business protocol has been added; <code>false</code> otherwise
    */
   public boolean addPublicBusinessProtocol(BusinessProtocol businessProtocol, int index) {

      boolean added = false;

      if (businessProtocol != null) {

         businessProtocol.addOwningParty(this);

         // index must lie within 0 to size.
         pcGetpublicBusinessProtocols(this).add(index, businessProtocol);
         added = true;
      }

      if (added) {
         addChange("AddedPublicBusinessProtocol", businessProtocol);
      }

      return added;
   }

   /**
    * Gets the public business protocol at the given index.
    *
    * @param index The index of the public business protocol to retrieve
    * @return The public business protocol at the given index.
    */
   public BusinessProtocol getPublicBusinessProtocol(int index) {
      return (BusinessProtocol) pcGetpublicBusinessProtocols(this).get(index);
   }

   /**
    * Gets the public business protocol that matches the given business protocol id.
    *
    * @param businessProtocolId The business protocol id to be used when attempting to get the matching public business
    *           protocol
    * @return The last public business protocol found to match the given business protocol id
    */
   public BusinessProtocol getPublicBusinessProtocol(BusinessProtocolId businessProtocolId) {

      BusinessProtocol bp = null;

      if (businessProtocolId != null) {

         // There is no break, so when several protocols share the id the last one wins.
         for (BusinessProtocol tmpBp : (List<BusinessProtocol>) pcGetpublicBusinessProtocols(this)) {
            if (businessProtocolId.equals(tmpBp.getId())) {
               bp = tmpBp;
            }
         }
      }

      return bp;
   }

   /**
    * Gets the public business protocol that matches the given business protocol type.
    *
    * @param bpType The business protocol type to be used when attempting to get the matching public business protocol
    * @return The last public business protocol found to match the given business protocol type
    */
   public BusinessProtocol getPublicBusinessProtocol(String bpType) {

      BusinessProtocol bp = null;

      if (StringUtils.isNotBlank(bpType)) {

         // There is no break, so when several protocols share the type the last one wins.
         for (BusinessProtocol tmpBp : (List<BusinessProtocol>) pcGetpublicBusinessProtocols(this)) {
            if (tmpBp.getType().equals(bpType)) {
               bp = tmpBp;
            }
         }
      }

      return bp;
   }

   /**
	 * Gets the <code>Collection</code> of <code>BusinessProtocol</code>
	 * applications this <code>Party</code> subscribes to.
	 *
    * @return  a Collection of <code>BusinessProtocol</code> objects; an empty
    *          collection if there are no <code>BusinessProtocol</code>s
    *          defined for this <code>Party</code>.
    */
   public Collection<BusinessProtocol> getPublicBusinessProtocols() {
      return Collections.unmodifiableCollection(pcGetpublicBusinessProtocols(this));
   }

   /**
    * Removes the public business protocol at the given index.
    *
    * @param index The index of the public business protocol to be removed
    * @return <code>true</code> if the public business protocol has been removed; <code>false</code> otherwise
    */
   public boolean removePublicBusinessProtocol(int index) {

      // Throws IndexOutOfBoundsException for an index outside the list.
      BusinessProtocol businessProtocol = getPublicBusinessProtocol(index);

      return removePublicBusinessProtocol(businessProtocol);
   }

   /**
    * Removes the given public business protocol from the list of public business protocols.
    *
    * @param businessProtocol The business protocol to be removed
    * @return <code>true</code> if the public business protocol has been removed; <code>false</code> otherwise
    */
   public boolean removePublicBusinessProtocol(BusinessProtocol businessProtocol) {

      boolean removed = false;

      if (businessProtocol != null) {
         // The protocol leaves the list before its entity is deleted. A protocol that was never
         // persisted is only dropped from the list.
         removed = pcGetpublicBusinessProtocols(this).remove(businessProtocol);
      }

      if (removed) {
         addChange("RemovedPublicBusinessProtocol", businessProtocol.toString());
         if (PersistenceUtil.isPersistent(businessProtocol)) {
            getEntityManager().remove(businessProtocol);
         }
      }

      return removed;
   }


   /**
    * Removes all the public business protocols defined on this local party.
    *
    * @see #getPublicBusinessProtocol(BusinessProtocolId)
    * @see #setDefaultPublicBusinessProtocol(BusinessProtocol)
    */
   public void removeAllPublicBusinessProtocols() {

      // Iterate over a copy since removing a business protocol modifies the list
      for (BusinessProtocol bp : new ArrayList<BusinessProtocol>((List<BusinessProtocol>) pcGetpublicBusinessProtocols(this))) {

         // Remove the business protocol
         removeBusinessProtocol(bp);
      }

      // Each protocol went through removeBusinessProtocol, which prefers a matching integration
      // delivery over the public entry. This event is recorded once, after the per-protocol
      // events.
      addChange("RemovedAllPublicBusinessProtocols");
   }

   /**
    * Removes the public business protocol defined from this local party that has the given business protocol ID; if
    * there are any.
    *
    * @param businessProtocolId The business protocol to attempt and remove from the list of public business protocol.
    * @return <code>true</code> if the given business protocol ID was removed; <code>false</code> otherwise.
    */
   public boolean removePublicBusinessProtocol(BusinessProtocolId businessProtocolId) {

      if (businessProtocolId == null) {
         // Nothing to remove; user may have not set it
         return false;
      }

      BusinessProtocol businessProtocol = getPublicBusinessProtocol(businessProtocolId);

      return removePublicBusinessProtocol(businessProtocol);
   }

   /**
    * Gets the public or integration business protocol based on the specified business protocol ID.
    *
    * @param businessProtocol The BusinessProtocolId to match to one of the party's BP's
    * @return The business protocol that matches the business protocol ID.
    * @see #getPublicBusinessProtocol(BusinessProtocolId)
    * @see #getIntegrationBusinessProtocols()
    */
   @Override
   public BusinessProtocol getBusinessProtocol(BusinessProtocolId businessProtocol) {

      if (businessProtocol == null) {
         return null;
      }

      // Integration deliveries are searched first, and the public list only when none matched.
      // Within each list the last match wins.
      BusinessProtocol bp = null;

      // First, search among the integration delivery BPs
      for (IntegrationDelivery integrationDelivery : (List<IntegrationDelivery>) pcGetintegrationDeliveries(this)) {
         if (businessProtocol.equals(integrationDelivery.getBusinessProtocol().getId())) {
            bp = integrationDelivery.getBusinessProtocol();
         }
      }

      if (bp == null) {

         // Finally, search among the public business protocols
         for (BusinessProtocol tmpBp : (List<BusinessProtocol>) pcGetpublicBusinessProtocols(this)) {
            if (businessProtocol.equals(tmpBp.getId())) {
               bp = tmpBp;
            }
         }
      }

      return bp;
   }

   /**
    * Gets the IntegrationDelivery based on the specified Id.
    *
    * @param id given Id of IntegrationDelivery
    * @return The IntegrationDelivery that matches the integrastion delivery ID.
    *
    * @see #getBusinessProtocol(BusinessProtocolId)
    * @see #getIntegrationBusinessProtocols()
    */
   public IntegrationDelivery getIntegrationDelivery(String id) {
       if (id == null) {
           return null;
       }

       for (IntegrationDelivery integrationDelivery : (List<IntegrationDelivery>) pcGetintegrationDeliveries(this)) {
           if(id.equals(integrationDelivery.getObjectIdAsString())){
               return integrationDelivery;
               }
           }
       return null ;
       }


   /**
    * Get the first business protocol in an enabled exchange point of the specified bpType
    * If no enabled exchange point is found null is returned
    *
    * @param bpType The business protocol type to get
    * @return a business protocol; null if none can be found
    */
   public BusinessProtocol getFirstEnabledPublicBusinessProtocol(String bpType) {
      // bpType must be non-null; the first match in list order wins.
      for (BusinessProtocol bp : getPublicBusinessProtocols()) {
         if (bpType.equals(bp.getType()) && bp.getExchangePointIfEnabledAndComplete() != null) {
            return bp;
         }
      }
      return null;
   }

    /**
    * Convenience method to get the first instance of a public business protocol of type AS2
    *
    * @return the first AS2 business protocol; null if none can be found
    */
   public AS2 getFirstPublicAs2BusinessProtocol() {
      // Matched by type string and then cast, so a protocol typed AS2 must be an AS2 instance.
      for (BusinessProtocol bp : getPublicBusinessProtocols()) {
         if ("AS2".equals(bp.getType())) {
            return (AS2) bp;
         }
      }
      return null;
   }

    /**
    * Convenience method to get the first instance of public business protocol of Type ASx with an exchange type of HTTPS or HTTP.
    * <p>
    * Exchange points with a type of HTTPS will be more preferable than those of HTTP.
    *
    * @return the first exchange point of type HTTPS or HTTP; null if none can be found
    */
   public ExchangePoint getFirstASx_HTTPS_or_HTTP_ServerExchangePoint() {

      Collection<BusinessProtocol> pubBizProts = this.getPublicBusinessProtocols();

      ExchangePoint firstHTTPExchangePoint = null;
      // An enabled HTTPS point is returned at once, and the first enabled HTTP point is kept as
      // the fallback. Example: [HTTP a, HTTPS b] returns b; [HTTP a, HTTP c] returns a.
      for (BusinessProtocol bp : pubBizProts) {
         if ("ASx".equals(bp.getType())) {
            ExchangePoint ep = bp.getExchangePoint();
            if (ep != null && ep.isEnabled()) {
               String transportType = ep.getTransportType();
               if (transportType.equals(HttpsServerExchangePoint.TRANSPORT_TYPE)) {
                  return ep;
               }
               else if (transportType.equals(HttpServerExchangePoint.TRANSPORT_TYPE)) {
                  if (firstHTTPExchangePoint == null) {
                     firstHTTPExchangePoint = ep;
                  }
               }
            }
         }
      }
      return (firstHTTPExchangePoint != null) ? firstHTTPExchangePoint : null;
   }

   /**
    * Removes the given <code>BusinessProtocol</code> from this party.
    * For comments relative to business rules, see
    * {@link Party#removeBusinessProtocol(BusinessProtocol)}
    *
    * @param businessProtocol the <code>BusinessProtocol</code> application
    *        to remove.
    * @return <code>true</code> if a <code>BusinessProtocol</code> has been removed, <code>false</code> otherwise
    */
    @Override
   public boolean removeBusinessProtocol(BusinessProtocol businessProtocol) {
      // businessProtocol must be non-null.
      return removeBusinessProtocol(businessProtocol.getId());
   }

   /**
    * Removes the given <code>BusinessProtocol</code> from this party.
    *
    * @param protocolId the BusinessProtocolId for the <code>BusinessProtocol</code>
    *        to remove.
    *
    * @return <code>true</code> if a <code>BusinessProtocol</code> has been removed, <code>false</code> otherwise
    * @see #removeBusinessProtocol(com.elronor.collaboration.BusinessProtocolId, String)
    */
    @Override
   public boolean removeBusinessProtocol(BusinessProtocolId protocolId) {

      return removeBusinessProtocol(protocolId, null);
   }

    /**
     * Removes the integration delivery of the identified BP, or else the public BP with that ID.
     *
     * @see Party#removeBusinessProtocol(com.elronor.collaboration.BusinessProtocolId, String)
     * @param protocolId to identify BP for removal
     * @param userid not used by this implementation
     *
     * @return true if removed; false otherwise
     */
    @Override
   public boolean removeBusinessProtocol(BusinessProtocolId protocolId, String userid) {


      // The integration delivery is tried first, and the public list only if nothing was removed
      // there. A single call therefore removes at most one of the two.
      boolean removed = removeIntegrationDelivery(getIntegrationDelivery(getBusinessProtocol(protocolId)));

      if (!removed) {
         removed = removePublicBusinessProtocol(protocolId);
      }

      return removed;
   }

	/**
	 * Move the given BusinessProtocol to the supplied index; index zero is the most
	 * important one.
	 */
    @Override
	public void moveBusinessProtocol(BusinessProtocol businessProtocol, int newIndex) {

      // Moves within the public list.
      movePublicBusinessProtocol(businessProtocol, newIndex);
	}

   /**
    * Move the given integration delivery to the supplied index; index zero is the most important one.
    *
    * @param integrationDelivery The integration delivery to be moved to the given index
    * @param newIndex The index at which to place the given integration delivery
    */
   public void moveIntegrationDelivery(IntegrationDelivery integrationDelivery, int newIndex) {

      // newIndex counts positions after the delivery is taken out. Example: moving A to 2 in [A,
      // B, C] gives [B, C, A]. Since 2 is the last index, the default name becomes B's protocol
      // type.
      int index = pcGetintegrationDeliveries(this).indexOf(integrationDelivery);
      // A delivery not in the list is ignored, and no change event is recorded.
      if (index >= 0) {

         pcGetintegrationDeliveries(this).remove(integrationDelivery);

         pcGetintegrationDeliveries(this).add(newIndex, integrationDelivery);

         // When the first will become the default
         if (index == 0 || newIndex == 0 || newIndex == 1 || newIndex == pcGetintegrationDeliveries(this).size() - 1) {
            setDefaultBusinessProtocolName(((IntegrationDelivery) pcGetintegrationDeliveries(this).get(0))
                  .getBusinessProtocol().getType());
         }

         addChange("MovedIntegrationDelivery", integrationDelivery);
      }
   }

   /**
    * Move the given public business protocol to the supplied index; index zero is the default protocol.
    *
    */
   public void movePublicBusinessProtocol(BusinessProtocol businessProtocol, int newIndex) {

      // No-op when the protocol is not in the list. Unlike moves of integration deliveries, no
      // default name is updated.
      if (pcGetpublicBusinessProtocols(this).contains(businessProtocol)) {

         pcGetpublicBusinessProtocols(this).remove(businessProtocol);
         pcGetpublicBusinessProtocols(this).add(newIndex, businessProtocol);

         addChange("MovedBusinessProtocol", businessProtocol);
      }
   }

   /**
    * Move the public business protocol with the given protocol ID to the new index; index zero is the default protocol
    */
   public void movePublicBusinessProtocol(BusinessProtocolId protocolId, int newIndex) {

      // An unmatched id gives null, which the contains check turns into a no-op.
      movePublicBusinessProtocol(getPublicBusinessProtocol(protocolId), newIndex);
   }

	/**
	 * Convenience method that returns whether or not this
	 * <code>com.elronor.collaboration.LocalParty</code> has
	 * authorized the Party with the given party ID to send messages to
	 * this Party.
	 *
	 * @param partyId   the party ID.
	 * @return  <code>true</code> if the Party is authorized,
	 *          <code>false</code> otherwise.
	 *
	 */
	public boolean isAuthorized(String partyId) {

		// Long.valueOf throws NumberFormatException for a non-numeric id. An unknown OID finds no
		// party, and the check returns false.
		Long oid = Long.valueOf(partyId);
		Party party = PersistenceUtil.currentEntityManager().find(Party.class, oid);

		return(isAuthorized(party));
	}

	/**
	 * Convenience method that returns whether or not this
	 * <code>com.elronor.collaboration.LocalParty</code> has
	 * authorized the given <code>Party</code> to send messages to this
	 * Party, either as a peer, or a processor.
	 * @param party   the trading party to check for authorization.
	 * @return  <code>true</code> if the party is authorized,
	 *          <code>false</code> otherwise.
	 */
	public boolean isAuthorized(Party party) {
		return(pcGetauthorizedParties(this).contains(party));
	}

	/**
    * Gets the <code>Collection</code> of <code>Parties</code> authorized to send messages as peers to this
    * <code>com.elronor.collaboration.LocalParty</code>.
	 *
    * @return  a <code>Collection</code> of <code>Party</code> objects; an empty
    *          <code>Collection</code> if there are no <code>Party</code>
    *          objects defined.
	 */
	public Collection<Party> getAuthorizedParties() {
		return(Collections.unmodifiableCollection(pcGetauthorizedParties(this)));
	}

    public Collection<PartyId> getAuthorizedPartyIds() {
        // A snapshot of ids; later changes are not reflected.
        List<PartyId> authPartyIds = new ArrayList<PartyId>();
        for (Party authorizedParty: (Set<Party>) pcGetauthorizedParties(this)) {
            authPartyIds.add(authorizedParty.getId());
        }
        return Collections.unmodifiableCollection(authPartyIds);
    }

    /**
	 * Convenience method to add the Party with the given party ID
	 * as a peer to this <code>com.elronor.collaboration.LocalParty</code>.
     * Its authorization party list will also be updated.
	 * If the <code>Party</code> cannot be loaded, the error is logged.
   *
   * @param partyId the party ID of the Party to add.
	 */
	public void addAuthorizedParty(PartyId partyId) {
        // A lookup failure is logged, not thrown, and the call then changes nothing.
        try {
            addAuthorizedParty(PartyManagerFactory.getPartyManager().getPartyById(partyId));
        } catch (PartyManagerException e) {
            logger.error("Error loading party for id " + partyId, e);
        }
	}

	/**
	 * Adds the given <code>Party</code> as a peer to this
	 * <code>com.elronor.collaboration.LocalParty</code>.  It
	 * does not verify the existence of the given <code>Party</code>.
     * Its authorization party list will also be updated.
	 *
    * @param party the <code>Party</code> to add.
	 */
	public void addAuthorizedParty(Party party) {
        if (party == null) {
            return;
        }
        // The back link on the other party is added even when the party is already authorized; the
        // change event is recorded only when it is newly added. Taking the party out of the
        // pending set keeps the authorized and pending sets disjoint, which addPendingParty also
        // enforces.
        party.addAuthorizationParty(this);
		if(pcGetauthorizedParties(this).contains(party) == false) {
			pcGetauthorizedParties(this).add(party);
			addChange("AddedAuthorizedParty", party);
    	}
        removePendingParty(party);
	}

	/**
	 * Convenience method to remove the <code>Party</code> with the given party ID
	 * to the <code>Collection</code> of peers authorized
	 * to send messages with this <code>com.elronor.collaboration.LocalParty</code>.
	 *
	 * @param partyId   the party ID to remove.
	 */
	public void removeAuthorizedParty(PartyId partyId) {

        try {
            removeAuthorizedParty(PartyManagerFactory.getPartyManager().getPartyById(partyId));
        } catch (PartyManagerException e) {
            logger.error("Error loading party for id " + partyId, e);
        }
	}

	/**
	 * Removes the given <code>Party</code> to the
	 * <code>Collection</code> of peers authorized to send messages with
    * this <code>com.elronor.collaboration.LocalParty</code>.
    *
    * @param party the <code>Party</code> to remove.
	 */
	public void removeAuthorizedParty(Party party) {
        if (party == null) {
            return;
        }
        // The change event is recorded even when the party was not authorized.
        party.removeAuthorizationParty(this);
        pcGetauthorizedParties(this).remove(party);
		addChange("RemovedAuthorizedParty", party);
	}

    public Collection getPendingParties() {
        // Null only after pcClearFields. Elements are returned as id strings, not Party objects.
        if (pcGetpendingParties(this) == null) {
            return Collections.unmodifiableCollection(new ArrayList());
    	}
        List<String> pendingPartyIds = new ArrayList<String>();
        for (Party pendingParty: (Set<Party>) pcGetpendingParties(this)) {
            pendingPartyIds.add(pendingParty.getId().toString());
}
        return Collections.unmodifiableCollection(pendingPartyIds);
	}

    public void addPendingParty(Party party) {
        if (party == null) {
        return;
    }
        // An authorized party never becomes pending.
        if (pcGetauthorizedParties(this).contains(party)) {
            return;
}
        if (pcGetpendingParties(this).add(party)) {
            addChange("AddedPendingParty", party);
    }
    }

    public void removePendingParty(PartyId partyId) {
        try {
            removePendingParty(PartyManagerFactory.getPartyManager().getPartyById(partyId));
        } catch (PartyManagerException e) {
            logger.error("Error loading party for id " + partyId, e);
        }
    }

    public void removePendingParty(Party party) {
        if (party == null) {
            return;
        }
        pcGetpendingParties(this).remove(party);
        // Recorded whether or not the party was pending, so addAuthorizedParty always records one.
        addChange("RemovedPendingParty", party);
    }

	/**
    * <p>
    * Gets a <code>PSE</code> object for this <code>LocalParty</code> using the <code>PSE</code>
    * PSE ID. A <code>PSE</code> object's keystore contains the private keys and X.509 certificates that belong to this
    * party.
    * </p>
    *
    * @return A <code>PSE</code> object instance
    */
    @Override
	public PSE getPse() {
		// A lookup failure is rethrown unchecked as PartySecurityException.
		try{ return PSE.getInstance(getPseId());}
		catch (CertificateManagementException cme){
			throw new PartySecurityException(
					"Unable to get PSE for local party " + this.getPartyName(), cme);
		}
	}

    /**
     * This method helps keep the PSE and Party default signing and encryption
     * certificates synchronized.
     */
    protected Policy getPsePolicy() {
		// Used to keep the policy's preferred certificates in step with the party defaults.
		try{ return getPse().getPolicy();}
		catch (CertificateManagementException cme){
			throw new PartySecurityException(
					"Unable to get PSE policy for local party " + this.getPartyName(), cme);
		}
	}

    @Override
	public PSE getTransportsPse() {
		try{ return PSE.getInstance(getTransportsPseId());}
		catch (CertificateManagementException cme){
			throw new PartySecurityException(
					"Unable to get transports PSE for local party " + this.getPartyName(), cme);
		}
	}

    /**
     * Gets the policy of the transports PSE.
     */
    protected Policy getTransportsPsePolicy() {
		try{ return getTransportsPse().getPolicy();}
		catch (CertificateManagementException cme){
			throw new PartySecurityException(
					"Unable to get transports PSE policy for local party " + this.getPartyName(), cme);
		}
	}

    /**
     * @see Party#getServerSettingsReferencedByParty()
     */
    @Override
    public Collection<ServerSettings> getServerSettingsReferencedByParty() {

        // This is just such a precautionary step... Ordering should already be in place.
        Set<ServerSettings> serverSettings = new TreeSet<ServerSettings>(new ServerSettingsComparator());
        // Both integration and public protocols are scanned. The TreeSet drops settings its
        // comparator treats as equal, and global settings are skipped.
        Collection<BusinessProtocol> protocols = new ArrayList<BusinessProtocol>();

        protocols.addAll(this.getBusinessProtocols());
        protocols.addAll(this.getPublicBusinessProtocols());

        for (BusinessProtocol prot: protocols) {
            ExchangePoint ep = prot.getExchangePoint();
            if (isServerExchangePoint(ep)) {
               ServerSettings settings = this.getServerSettings(ep);
               if (settings != null && !settings.isGlobal()) {
                  serverSettings.add(settings);
               }
            }
        }

        return serverSettings;
    }

    /**
     * @see Party#getBricksReferencedByParty()
     */
    @Override
    public Collection<Brick> getBricksReferencedByParty() {

        Collection<BusinessProtocol> protocols = new ArrayList<BusinessProtocol>();
        protocols.addAll(this.getBusinessProtocols());
        protocols.addAll(this.getPublicBusinessProtocols());

        return createBricks(protocols);
    }

   @Override
   public boolean isComplete() {
       // A party without a trading PSE id is never complete.
       return (pcGetpseId(this) != null) && super.isComplete();
   }

    /**
     * @see Party#supportsCem()
     */
    @Override
    public boolean supportsCem() {
        // Incomplete parties report no CEM support. Otherwise, any public protocol of a CEM type
        // with an enabled, complete exchange point is enough.
        if (!this.isComplete()) {
            return(false);
        }

        for (BusinessProtocol bp : getPublicBusinessProtocols()) {
            if (EdiintCemManager.businessProtocolSupportsCem(bp.getType()) && bp.getExchangePointIfEnabledAndComplete() != null) {
                return(true);
            }
        }
        return(false);
    }

    /**
     * @see Party#supportsOftpScx()
     */
    @Override
    public boolean supportsOftpScx() {
        // Same rule as supportsCem, applied to OFTP SCX types.
        if (!this.isComplete()) {
            return(false);
        }

        for (BusinessProtocol bp : getPublicBusinessProtocols()) {
            if (OftpScxManager.businessProtocolSupportsOftpScx(bp.getType()) && bp.getExchangePointIfEnabledAndComplete() != null) {
                return(true);
            }
        }
        return(false);
     }

    /**
     * Reset the <code>Party</code>.
     *
     * Disassociates the PSEs from any Trusted Security List and resets the PSE ids.
     */
    @Override
    protected void reset(boolean forDelete){

        // Order matters in this method. Collections are emptied or deleted first, TSLs are
        // disassociated while the PSE ids are still set, and only then are the ids cleared and,
        // unless deleting, new PSEs created. Party resets its own state last.
        pcGetpendingParties(this).clear();

        // On delete, the routing id rows are removed through the entity manager before the list is
        // cleared.
        if (forDelete) {
           PersistenceUtil.removeAll(getEntityManager(), pcGetmessagingProfileRoutingIds(this));
        }
        pcGetmessagingProfileRoutingIds(this).clear();

        pcSetdefaultSshKeyAlias(this, null);
        pcGetsshKeys(this).clear();
        if (forDelete) {
           PersistenceUtil.removeAll(getEntityManager(), pcGetsshKeys(this));
        }

        // On delete, the protocols are removed as entities; otherwise only the list is emptied.
        if (forDelete) {
           PersistenceUtil.removeAll(getEntityManager(), pcGetpublicBusinessProtocols(this));
        }
        else {
           pcGetpublicBusinessProtocols(this).clear();
        }

        // Must run before the PSE ids are cleared, because it looks the PSEs up through getPseId
        // and getTransportsPseId.
        disassociateTsls();

        // clear the pse ids and init new ones
        pcSetpseId(this, "");
        pcSettransportsPseId(this, "");

        // A delete leaves the ids empty. Any other reset gives the party fresh PSEs and a keyring
        // through the setters.
        if (!forDelete) {
           initPses();
        }

        super.reset(forDelete);
    }

   /**
    * Removes the given integration delivery from the list of integration deliveries.
    *
    * @param integrationDelivery The integration delivery to be removed
    * @return <code>true</code> if the given delivery has been removed; <code>false</code> otherwise
    */
   public boolean removeIntegrationDelivery(IntegrationDelivery integrationDelivery) {

      if (integrationDelivery == null) {
         return false;
      }

      // After a removal, the back reference on the protocol is dropped unless the protocol is
      // already removed in this persistence context. The delivery's criteria are deleted.
      boolean removed = pcGetintegrationDeliveries(this).remove(integrationDelivery);

      if (removed) {

         // Remove the delivery from the BP as well
         if (!PersistenceUtil.isRemoved(integrationDelivery.getBusinessProtocol())) {
            integrationDelivery.getBusinessProtocol().removeIntegrationDelivery(integrationDelivery);
         }

         // Remove the criteria if one was set
         IntegrationDeliveryCriteria criteria = integrationDelivery.getCriteria();
         if (criteria != null) {
            criteria.delete();
         }

         addChange("RemovedIntegrationDelivery", integrationDelivery.toString());
      }

      return removed;
   }

   /**
    * Removes all integration deliveries.
    */
   public void removeAllIntegrationDeliveries() {

      // Iterates over a copy because each removal changes the list.
      for (IntegrationDelivery integrationDelivery : new LinkedList<IntegrationDelivery>(pcGetintegrationDeliveries(this))) {
         removeIntegrationDelivery(integrationDelivery);
      }

      addChange("RemovedAllIntegrationDeliveries");
   }

    /**
     * Removes all the integration deliveries.
     */
    @Override
    public void removeAllBusinessProtocols() {

       // Only integration deliveries are removed; public protocols stay.
       removeAllIntegrationDeliveries();
    }

    /**
     * Disassociate any TSL from this party PSEs.
     */
    private void disassociateTsls() {

        // locate trading and transport PSEs
        List<PSE> pses = new ArrayList<PSE>();
        // Each PSE is looked up on its own and any failure is only logged, so one missing PSE does
        // not keep the other from being disassociated. Nothing is called when neither PSE is
        // found.
        if (getPseId() != null) {
            try {
                pses.add(getPse());
            } catch (Exception exception) {
                logger.warn("Unable to get trading PSE for id "
                        + getPseId() + " to disassociate any TSL");
            }
        }
        if (getTransportsPseId() != null) {
            try {
                pses.add(getTransportsPse());
            } catch (Exception exception) {
                logger.warn("Unable to get transports PSE for id "
                        + getTransportsPseId() + " to disassociate any TSL");
            }
        }
        if (!pses.isEmpty()) {
            TslManager.disassociatePsesFromTsl(pses.toArray(new PSE[pses.size()]));
        }
    }

    // The trading PSE, transports PSE and keyring are deleted independently. A failure is logged
    // and the remaining deletes still run.
    protected void deletePses() {
        if (getPseId() != null) {
            try {
            PSE.delete(getPseId());
            } catch (CertificateManagementException cme) {
                logger.warn("Unable to delete local party PSE "+getPseId(), cme);
            }
        }

        if (getTransportsPseId() != null) {
            try {
            PSE.delete(getTransportsPseId());
            } catch (CertificateManagementException cme) {
                logger.warn("Unable to delete local party transports PSE "+getTransportsPseId(), cme);
            }
        }

        if (getPGPKeyringId() != null) {
            try {
                ManagedPGPKeyring.delete(getPGPKeyringId());
            } catch (CertificateManagementException cme) {
                logger.warn(
                    "Unable to delete local party keyring " + getPGPKeyringId(), cme);
            }
        }
    }

    // Creates new PSEs and a keyring and stores their ids through the setters, which also record
    // changes and refresh friendly names.
    public void initPses() {
        this.setPseId(PSE.getInstance("").getId());
        this.setTransportsPseId(PSE.getInstance("").getId());
        this.setEInvoicePseId(PSE.getInstance("").getId());
        this.setPGPKeyringId(ManagedPGPKeyring.getInstance("").getId());
    }

    // One PSE serves as both the trading and the transports PSE.
    public void initPassPortPses(String entityName) {
        PSE pse = PSE.getInstance(entityName);
        setPseId(pse.getId());
        setTransportsPseId(pse.getId());
    }

    public PSE initEInvoicePse()  {
        // The new PSE is created under the party name.
        PSE pse = PSE.getInstance(getPartyName());
        setEInvoicePseId(pse.getId());
        return pse;
    }

    /**
     * Removes a MessagingProfileRoutingId from the list of MessagingProfileRoutingIds.
     *
     * @param messagingProfileRoutingId the MessagingProfileRoutingId to remove
     */
    public void removeMessagingProfileRoutingId(MessagingProfileRoutingId messagingProfileRoutingId) {
        // Only drops the profile from the list. Unlike the id overload, it neither calls remove()
        // on it nor picks a new default.
        pcGetmessagingProfileRoutingIds(this).remove(messagingProfileRoutingId);
    }
    
    public void removeMessagingProfileRoutingId(String id) {
     boolean wasDefault = false;
        String type = null;
        // id must be non-null. The profile is removed through its own remove() and taken from the
        // list through the iterator, which avoids ConcurrentModificationException. If it was the
        // default of its type, the first remaining profile of that type becomes default. Example:
        // removing a from [a (default), b, c] makes b default.
        Iterator<MessagingProfileRoutingId> it = pcGetmessagingProfileRoutingIds(this).iterator();
        while( it.hasNext())  {
       MessagingProfileRoutingId messagingProfileRoutingId = it.next();
       if (id.equals(messagingProfileRoutingId.getObjectIdAsString())) {
          wasDefault = messagingProfileRoutingId.isDefault();
          if (wasDefault) {
             type = messagingProfileRoutingId.getType();
      }
          messagingProfileRoutingId.remove();
          it.remove();
       }
    }
        if (wasDefault) {
           setFirstFoundMessagingProfileRoutingIdAsDefault(type);
        }
    }

    private void setFirstFoundMessagingProfileRoutingIdAsDefault(String type) {
        for (MessagingProfileRoutingId messagingProfileRoutingId : (List<MessagingProfileRoutingId>) pcGetmessagingProfileRoutingIds(this)) {
            // No-op when no profile of that type remains.
            if (type.equals(messagingProfileRoutingId.getType())) {
                messagingProfileRoutingId.setDefault(true);
                break;
    }
    }
    }

    /**
     * Gets the default MessagingProfileRoutingId instance for the given messagingType.
     *
     * @param messagingType the messaging type
     * @return the default MessagingProfileRoutingId for the type, or null if there is none
     */
    public MessagingProfileRoutingId getDefaultMessagingProfile(String messagingType) {
    	// A null type gives an empty list and so null.
    	for (MessagingProfileRoutingId messagingProfileRoutingId : this.getMessagingProfileRoutingIdsByType(messagingType)) {
    		if (messagingProfileRoutingId.isDefault()) {
    			return messagingProfileRoutingId;
    		}

    	}
    	return null;
    }

    /**
     * Sets the messaging profile identified by messagingProfileId as the default messaging profile.
     *
     * @param messagingProfileId the id of the messaging profile
     */
    public void setMessagingProfileAsDefault(String messagingProfileId) {

    	// The id must match a profile of this party. An unknown id gives null, and getType then
    	// throws NullPointerException.
    	MessagingProfileRoutingId newDefaultMessagingProfileRoutingId = getMessagingProfileRoutingId(messagingProfileId);
    	MessagingProfileRoutingId oldDefaultMessagingProfileRoutingId = getDefaultMessagingProfile(newDefaultMessagingProfileRoutingId.getType());

    	// The old default is cleared before the new one is set. That way, choosing the profile
    	// that is already the default still leaves it marked as default.
    	if (oldDefaultMessagingProfileRoutingId != null) {
    		oldDefaultMessagingProfileRoutingId.setDefault(false);
    	}

    	newDefaultMessagingProfileRoutingId.setDefault(true);


    }

    /**
     * Adds the newMessagingProfileRoutingId to the list of MessagingProfileRoutingIds. If necessary, <code>newMessagingProfileRoutingId</code> will be set as
     * the default {@link MessagingProfileRoutingId} for its type.
     *
     * @param newMessagingProfileRoutingId the MessagingProfileRoutingId to add
     * @param addToRoutingId whether a matching routing id is added to the party as well
     * @param trustedImport whether the check for a routing id already used by another party is skipped
     * @throws PartyManagerException
     */
    public void addMessagingProfileRoutingId(MessagingProfileRoutingId newMessagingProfileRoutingId, boolean addToRoutingId, boolean trustedImport) throws PartyManagerException {

        // Unless the import is trusted, a routing id already found on any party stops the add with
        // RoutingIdExistsException before anything is changed.
        if (!trustedImport) {
            Party party = PartyManagerFactory.getPartyManager().getPartyByRoutingId(newMessagingProfileRoutingId.routingId());
            if (null != party) {
                throw new RoutingIdExistsException(
                    "Please verify that the configured identification values are unique and do not conflict with other Messaging IDs. The configured identification value already exist for party "
                        + party.getPartyName());
       }
        }

       // At most one default is kept per type. A new default demotes the old one, and the first
       // profile of a type becomes default even when not flagged. The size check runs before the
       // add, so it counts only existing profiles.
       if (newMessagingProfileRoutingId.isDefault()) {
            MessagingProfileRoutingId oldDefault = getDefaultMessagingProfile(newMessagingProfileRoutingId.getType());
            if (oldDefault != null) {
                oldDefault.setDefault(false);
    }
       }
       else {
          if (getMessagingProfileRoutingIdsByType(newMessagingProfileRoutingId.getType()).size() == 0) {
             // There was no default set for this type, this new one will be
             newMessagingProfileRoutingId.setDefault(true);
    }
       }

       // owningParty is the mapped side of the relation, so it must be set for the row to link to
       // this party.
       newMessagingProfileRoutingId.setOwningParty(this);

       if (addToRoutingId) {
          String theRoutingId = newMessagingProfileRoutingId.routingId();
          // Blank routing ids are not added to the party's routing ids.
          if (StringUtils.isNotBlank(theRoutingId)) {
             RoutingId newRoutingId = new RoutingId(null, theRoutingId);
             addRoutingId(newRoutingId, true);
          }
       }

       pcGetmessagingProfileRoutingIds(this).add(newMessagingProfileRoutingId);
    }

    /**
     * Adds the newMessagingProfileRoutingId to the list of MessagingProfileRoutingIds. If necessary, <code>newMessagingProfileRoutingId</code> will be set as
    * the default {@link MessagingProfileRoutingId} for its type.
    *
    * @param newMessagingProfileRoutingId the MessagingProfileRoutingId to add
    *
    */
    public void addMessagingProfileRoutingId(MessagingProfileRoutingId newMessagingProfileRoutingId) throws PartyManagerException {
        addMessagingProfileRoutingId(newMessagingProfileRoutingId, true, false);
    }

    /**
     * Gets a list of MessagingProfileRoutingId that matches the messaging type
     *
     * @param messagingType the messaging type
     * @return the matching MessagingProfileRoutingIds; an empty list if the type is null
     */
    public List<MessagingProfileRoutingId> getMessagingProfileRoutingIdsByType(String messagingType) {
    	// A new list is built on each call; changing it does not change the party.
    	List<MessagingProfileRoutingId> messagingProfileRoutingIdsByType = new ArrayList<MessagingProfileRoutingId>();

       if (messagingType == null) {
          return messagingProfileRoutingIdsByType;
       }

       for (MessagingProfileRoutingId messagingProfileRoutingId : (List<MessagingProfileRoutingId>) pcGetmessagingProfileRoutingIds(this)) {
    		if (messagingType.equals(messagingProfileRoutingId.getType())) {
    			messagingProfileRoutingIdsByType.add(messagingProfileRoutingId);
            }
        }
        return messagingProfileRoutingIdsByType;
    }

    public List<MessagingProfileRoutingId> getMessagingProfileRoutingIds() {
        // Returns the live list. Changes made through it skip the default and ownership rules of
        // the add and remove methods.
        return pcGetmessagingProfileRoutingIds(this);
    }

    /**
     * Returns an instance of MessagingProfileRoutingId that matches the given id or null if one is not found.
     *
     * @param id the object id of the MessagingProfileRoutingId
     * @return the matching MessagingProfileRoutingId, or null
     */
    public MessagingProfileRoutingId getMessagingProfileRoutingId(String id) {
       // id must be non-null when the list has entries; the first match wins.
       for (MessagingProfileRoutingId messagingProfileRoutingId : (List<MessagingProfileRoutingId>) pcGetmessagingProfileRoutingIds(this)) {
          if (id.equals(messagingProfileRoutingId.getObjectIdAsString())) {
              return messagingProfileRoutingId;
            }
        }

        return null;
    }

    public Collection<SshKey> getSshKeys() {
        return Collections.unmodifiableCollection(pcGetsshKeys(this));
    }

    public boolean addSshKey(SshKey sshKey) {
        // Null is refused, and duplicates are not checked.
        return (sshKey != null) && pcGetsshKeys(this).add(sshKey);
    }

    public boolean removeSshKey(SshKey sshKey) {
        return (sshKey != null) && pcGetsshKeys(this).remove(sshKey);
    }

    public boolean doesSshKeyExist(String alias) {
        boolean sshKeyExists = false;

        for (SshKey sshKey : (List<SshKey>) pcGetsshKeys(this)) {
            // Exact, case-sensitive alias match.
            if (sshKey.getAlias().equals(alias)) {
                sshKeyExists = true;
                break;
            }
        }

        return sshKeyExists;
    }

    public String getDefaultSshKeyAlias() {
        return pcGetdefaultSshKeyAlias(this);
    }

    public void setDefaultSshKeyAlias(String defaultSshKeyAlias) {
        // Not checked against the aliases in sshKeys.
        pcSetdefaultSshKeyAlias(this, defaultSshKeyAlias);
    }


    /**
      * Gets the PGP Keyring identifier for this
      * <code>com.elronor.collaboration.LocalParty</code>.
      *
      * @return  the </code>PGPKeyringId</code> or null if no PGP Keyring id has been set.
      *
      * @see #setPGPKeyringId(PGPKeyringId)
      * @see #getPGPKeyring()
      */
     public PGPKeyringId getPGPKeyringId() {

        // Converted from the stored string on every call; a null string gives null.
        return pcGetkeyringId(this) != null ? PGPKeyringId.getInstance(pcGetkeyringId(this)) : null;
     }

     /**
      * Sets the PGP Keyring id for this <code>com.elronor.collaboration.LocalParty</code> and marks the party as dirty.
      *
      * @param  keyringId PGP Keyring id to assign; this could be null if none assigned to the party
      *
      * @see #getPGPKeyringId()
      */
     public void setPGPKeyringId(PGPKeyringId keyringId) {

       // Stored in its string form. Unlike the PSE setters, no change event is recorded.
       pcSetkeyringId(this, keyringId != null ? keyringId.toString() : null);
       setPgpKeyringFriendlyName(null);
     }

     /**
      * Gets a <code>ManagedPGPKeyring</code> object already associated with this <code>LocalParty</code>. A
      * <code>ManagedPGPKeyring</code> object's keystore contains the X.509 certificates that may belong to a trading
      * partner.
      *
      * @return a <code>ManagedPGPKeyring</code> object instance
      * @see ManagedPGPKeyring
      * @see #setPGPKeyringId(PGPKeyringId)
      */
     public ManagedPGPKeyring getPGPKeyring() {

         PGPKeyringId keyringId;
        try {
            keyringId = getPGPKeyringId();
            // With no keyring id, a new keyring is created and its id stored inside a transaction
            // begun and committed here on the current entity manager. JPA refuses begin on an
            // already active transaction. The commit flushes everything pending in that entity
            // manager, not only this id.
            if (keyringId == null) {
                EntityManager manager = PersistenceUtil.currentEntityManager();
                manager.getTransaction().begin();
                keyringId = ManagedPGPKeyring.getInstance("").getId();
                setPGPKeyringId(keyringId);
                manager.getTransaction().commit();
            }
            return(keyringId != null ? ManagedPGPKeyring.getInstance(keyringId) : null);
        }
        catch (CertificateManagementException e) {
            throw new PartySecurityException("Unable to get keyring for local party " + this.getPartyName(), e);
        }
     }


   /**
    * Get the integration delivery based on the given business protocol.
    *
    * @param bp The business protocol to get its integration delivery
    * @return The integration delivery for the given business protocol; <code>null</code> otherwise
    */
   public IntegrationDelivery getIntegrationDelivery(BusinessProtocol bp) {

      for (IntegrationDelivery integrationDelivery : (List<IntegrationDelivery>) pcGetintegrationDeliveries(this)) {
         if (bp.equals(integrationDelivery.getBusinessProtocol())) {
            return integrationDelivery;
         }
      }

      return null;
   }

    // OpenJPA enhancement code.
    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }
    
    // Turns a missing class into NoClassDefFoundError so that it can be thrown from static
    // initialisers, which cannot throw checked exceptions.
    static Class loadClass(String className) {
        try {
            return (Class.forName(className));
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    // Caches for loadClass results, filled on first use by the static tables below.
    static Class partyClass;
    static Class setClass;
    static Class stringClass;
    static Class eInvoiceClass;
    static Class listClass;
    static Class localPartyClass;

    // Sets every local field to null after Party clears its own. getPendingParties is the only
    // method here that checks for a null collection.
    @Override
    protected void pcClearFields() {
        super.pcClearFields();
        this.authorizedParties = null;
        this.defaultSshKeyAlias = null;
        this.eInvoice = null;
        this.integrationDeliveries = null;
        this.keyringId = null;
        this.messagingProfileRoutingIds = null;
        this.pendingParties = null;
        this.pseId = null;
        this.publicBusinessProtocols = null;
        this.sshKeys = null;
        this.transportsPseId = null;
    }

    // Number of managed fields declared by Party. Every field index in this class is this offset
    // plus a local index from 0 to 10.
    private static int pcInheritedFieldCount = Party.pcGetManagedFieldCount();
    // This local field order is alphabetical and defines the local indexes. The case labels in
    // pcReplaceField, pcProvideField and pcCopyField, the offsets in the pcGet and pcSet
    // accessors, and the entries of pcFieldTypes and pcFieldFlags must all follow it.
    private static String[] pcFieldNames = {
        "authorizedParties", 
        "defaultSshKeyAlias", 
        "eInvoice", 
        "integrationDeliveries", 
        "keyringId", 
        "messagingProfileRoutingIds", 
        "pendingParties", 
        "pseId", 
        "publicBusinessProtocols", 
        "sshKeys", 
        "transportsPseId" 
    };
    // One type per name above, in the same order. Each entry fills the shared class cache the
    // first time it is needed.
    private static Class[] pcFieldTypes = {
        (setClass != null) ? setClass : (setClass=loadClass("java.util.Set")), 
        (stringClass != null) ? stringClass : (stringClass=loadClass("java.lang.String")), 
            (eInvoiceClass != null) ? eInvoiceClass : (eInvoiceClass=loadClass("com.elronor.collaboration.EInvoice")), 
            (listClass != null) ? listClass : (listClass = loadClass("java.util.List")), 
                (stringClass == null) ? (stringClass=loadClass("java.lang.String")) : stringClass, 
                    (listClass == null) ? (listClass=loadClass("java.util.List")) : listClass, 
                        (setClass == null) ? (setClass=loadClass("java.util.Set")) : setClass, 
                            (stringClass == null) ? (stringClass=loadClass("java.lang.String")) : stringClass, 
                                (listClass == null) ? (listClass=loadClass("java.util.List")) : listClass, 
                                    (listClass == null) ? (listClass=loadClass("java.util.List")) : listClass, 
                                        (stringClass == null) ? (stringClass=loadClass("java.lang.String")) : stringClass 
    };
    // One flag byte per field, in pcFieldNames order.
    private static byte[] pcFieldFlags = {
        5, 
        26, 
        21, 
        5, 
        26, 
        5, 
        5, 
        26, 
        5, 
        5, 
        26 
    };
    private static Class pcPCSuperclass = (partyClass != null) ? partyClass
                                              : (partyClass = loadClass(
                    "com.elronor.collaboration.Party"));

    static {
        // Registration runs once, when the class is initialised. It hands OpenJPA a LocalParty
        // built with the no-arg constructor as the template for new instances.
        PCRegistry.register((localPartyClass != null) ? localPartyClass
                                                       : (localPartyClass = loadClass("com.elronor.collaboration.LocalParty")),
                            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                            "LocalParty", new LocalParty());
    }

    protected transient boolean pcVersionInit;

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
        boolean clear) {
        LocalParty result = new LocalParty();

        // With clear set, every field of this class becomes null, including the collections. Code
        // reading them must then expect null until the state manager fills them.
        if (clear) {
            result.pcClearFields();
        }

        result.pcStateManager = sm;
        // Only this overload restores the key fields from the object id.
        result.pcCopyKeyFieldsFromObjectId(oid);

        return result;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        LocalParty result = new LocalParty();

        if (clear) {
            result.pcClearFields();
        }

        result.pcStateManager = sm;

        return result;
    }

    // 11 is the length of pcFieldNames; the two must stay equal.
    protected static int pcGetManagedFieldCount() {
        return 11 + Party.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int index) {
        // Worked example with pcInheritedFieldCount at 32: absolute index 35 becomes local 3 and
        // replaces integrationDeliveries. Absolute index 20 becomes -12 and goes to Party.
        index -= pcInheritedFieldCount;

        if (index < 0) {
            super.pcReplaceField(index + pcInheritedFieldCount);
        } else {
            switch (index) {
            case 0:
                this.authorizedParties = (Set) pcStateManager.replaceObjectField(this, index
                        + pcInheritedFieldCount);

                break;

            case 1:
                this.defaultSshKeyAlias = pcStateManager.replaceStringField(this,
                        index + pcInheritedFieldCount);

                break;

            case 2:
                this.eInvoice = (EInvoice) pcStateManager.replaceObjectField(this,
                        index + pcInheritedFieldCount);

                break;

            case 3:
                this.integrationDeliveries = (List) pcStateManager.replaceObjectField(this, index
                        + pcInheritedFieldCount);

                break;

            case 4:
                this.keyringId = pcStateManager.replaceStringField(this,
                        index + pcInheritedFieldCount);

                break;

            case 5:
                this.messagingProfileRoutingIds = (List) pcStateManager.replaceObjectField(this,
                        index + pcInheritedFieldCount);

                break;

            case 6:
                this.pendingParties = (Set) pcStateManager.replaceObjectField(this,
                        index + pcInheritedFieldCount);

                break;

            case 7:
                this.pseId = pcStateManager.replaceStringField(this,
                        index + pcInheritedFieldCount);

                break;

            case 8:
                this.publicBusinessProtocols = (List) pcStateManager.replaceObjectField(this, index
                        + pcInheritedFieldCount);

                break;

            case 9:
                this.sshKeys = (List) pcStateManager.replaceObjectField(this,
                        index + pcInheritedFieldCount);

                break;

            case 10:
                this.transportsPseId = pcStateManager.replaceStringField(this,
                        index + pcInheritedFieldCount);

                break;

            default:
                throw new IllegalArgumentException();
            }
        }
    }

    @Override
    public void pcReplaceFields(int[] arr) {
        for (int i = 0; i < arr.length; i++) {
            pcReplaceField(arr[i]);
        }
    }

    @Override
    public void pcProvideField(int index) {
        // Same offset rule as pcReplaceField; negative local indexes belong to Party.
        index -= pcInheritedFieldCount;

        if (index < 0) {
            super.pcProvideField(index + pcInheritedFieldCount);
        } else {
            switch (index) {
            case 0:
                pcStateManager.providedObjectField(this, index + pcInheritedFieldCount,
                    this.authorizedParties);

                break;

            case 1:
                pcStateManager.providedStringField(this, index + pcInheritedFieldCount,
                    this.defaultSshKeyAlias);

                break;

            case 2:
                pcStateManager.providedObjectField(this, index + pcInheritedFieldCount,
                    this.eInvoice);

                break;

            case 3:
                pcStateManager.providedObjectField(this, index + pcInheritedFieldCount,
                    this.integrationDeliveries);

                break;

            case 4:
                pcStateManager.providedStringField(this, index + pcInheritedFieldCount,
                    this.keyringId);

                break;

            case 5:
                pcStateManager.providedObjectField(this, index + pcInheritedFieldCount,
                    this.messagingProfileRoutingIds);

                break;

            case 6:
                pcStateManager.providedObjectField(this, index + pcInheritedFieldCount,
                    this.pendingParties);

                break;

            case 7:
                pcStateManager.providedStringField(this, index + pcInheritedFieldCount,
                    this.pseId);

                break;

            case 8:
                pcStateManager.providedObjectField(this, index + pcInheritedFieldCount,
                    this.publicBusinessProtocols);

                break;

            case 9:
                pcStateManager.providedObjectField(this, index + pcInheritedFieldCount,
                    this.sshKeys);

                break;

            case 10:
                pcStateManager.providedStringField(this, index + pcInheritedFieldCount,
                    this.transportsPseId);

                break;

            default:
                throw new IllegalArgumentException();
            }
        }
    }

    @Override
    public void pcProvideFields(int[] arr) {
        for (int i = 0; i < arr.length; i++) {
            pcProvideField(arr[i]);
        }
    }

    // Copies by reference, so both instances share the same collection objects afterwards.
    protected void pcCopyField(LocalParty that, int index) {
        index -= pcInheritedFieldCount;

        if (index < 0) {
            super.pcCopyField(that, index + pcInheritedFieldCount);
        } else {
            switch (index) {
            case 0:
                this.authorizedParties = that.authorizedParties;

                break;

            case 1:
                this.defaultSshKeyAlias = that.defaultSshKeyAlias;

                break;

            case 2:
                this.eInvoice = that.eInvoice;

                break;

            case 3:
                this.integrationDeliveries = that.integrationDeliveries;

                break;

            case 4:
                this.keyringId = that.keyringId;

                break;

            case 5:
                this.messagingProfileRoutingIds = that.messagingProfileRoutingIds;

                break;

            case 6:
                this.pendingParties = that.pendingParties;

                break;

            case 7:
                this.pseId = that.pseId;

                break;

            case 8:
                this.publicBusinessProtocols = that.publicBusinessProtocols;

                break;

            case 9:
                this.sshKeys = that.sshKeys;

                break;

            case 10:
                this.transportsPseId = that.transportsPseId;

                break;

            default:
                throw new IllegalArgumentException();
            }
        }
    }

    @Override
    public void pcCopyFields(Object that, int[] arr) {
        LocalParty t = (LocalParty) that;

        // Both instances must share the same state manager, and it must not be null; otherwise the
        // copy is refused.
        if (t.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }

        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }

        for (int i = 0; i < arr.length; i++) {
            pcCopyField(t, arr[i]);
        }
    }

    // Accessor pattern used for every field. With no state manager the field is read directly.
    // Otherwise accessingField is called first, so OpenJPA can load a lazy field before it is
    // returned.
    private static final Set pcGetauthorizedParties(LocalParty that) {
        if (that.pcStateManager == null) {
            return that.authorizedParties;
        }

        that.pcStateManager.accessingField(pcInheritedFieldCount + 0);

        return that.authorizedParties;
    }

    // Setter pattern used for every field. With no state manager the field is assigned directly.
    // Otherwise the state manager receives the old and new value and does the assignment and
    // change tracking itself.
    private static final void pcSetauthorizedParties(LocalParty that, Set val) {
        if (that.pcStateManager == null) {
            that.authorizedParties = val;

            return;
        }

        that.pcStateManager.settingObjectField(that, pcInheritedFieldCount + 0,
            that.authorizedParties, val, 0);
    }

    private static final String pcGetdefaultSshKeyAlias(LocalParty that) {
        if (that.pcStateManager == null) {
            return that.defaultSshKeyAlias;
        }

        that.pcStateManager.accessingField(pcInheritedFieldCount + 1);

        return that.defaultSshKeyAlias;
    }

    private static final void pcSetdefaultSshKeyAlias(LocalParty that, String val) {
        if (that.pcStateManager == null) {
            that.defaultSshKeyAlias = val;

            return;
        }

        that.pcStateManager.settingStringField(that, pcInheritedFieldCount + 1,
            that.defaultSshKeyAlias, val, 0);
    }

    private static final EInvoice pcGeteInvoice(LocalParty that) {
        if (that.pcStateManager == null) {
            return that.eInvoice;
        }

        that.pcStateManager.accessingField(pcInheritedFieldCount + 2);

        return that.eInvoice;
    }

    private static final void pcSeteInvoice(LocalParty that, EInvoice val) {
        if (that.pcStateManager == null) {
            that.eInvoice = val;

            return;
        }

        that.pcStateManager.settingObjectField(that, pcInheritedFieldCount + 2, that.eInvoice,
            val, 0);
    }

    private static final List pcGetintegrationDeliveries(LocalParty that) {
        if (that.pcStateManager == null) {
            return that.integrationDeliveries;
        }

        that.pcStateManager.accessingField(pcInheritedFieldCount + 3);

        return that.integrationDeliveries;
    }

    private static final void pcSetintegrationDeliveries(LocalParty that, List val) {
        if (that.pcStateManager == null) {
            that.integrationDeliveries = val;

            return;
        }

        that.pcStateManager.settingObjectField(that, pcInheritedFieldCount + 3,
            that.integrationDeliveries, val, 0);
    }

    private static final String pcGetkeyringId(LocalParty that) {
        if (that.pcStateManager == null) {
            return that.keyringId;
        }

        that.pcStateManager.accessingField(pcInheritedFieldCount + 4);

        return that.keyringId;
    }

    private static final void pcSetkeyringId(LocalParty that, String val) {
        if (that.pcStateManager == null) {
            that.keyringId = val;

            return;
        }

        that.pcStateManager.settingStringField(that, pcInheritedFieldCount + 4,
            that.keyringId, val, 0);
    }

    private static final List pcGetmessagingProfileRoutingIds(LocalParty that) {
        if (that.pcStateManager == null) {
            return that.messagingProfileRoutingIds;
        }

        that.pcStateManager.accessingField(pcInheritedFieldCount + 5);

        return that.messagingProfileRoutingIds;
    }

    private static final void pcSetmessagingProfileRoutingIds(LocalParty that, List val) {
        if (that.pcStateManager == null) {
            that.messagingProfileRoutingIds = val;

            return;
        }

        that.pcStateManager.settingObjectField(that, pcInheritedFieldCount + 5,
            that.messagingProfileRoutingIds, val, 0);
    }

    private static final Set pcGetpendingParties(LocalParty that) {
        if (that.pcStateManager == null) {
            return that.pendingParties;
        }

        that.pcStateManager.accessingField(pcInheritedFieldCount + 6);

        return that.pendingParties;
    }

    private static final void pcSetpendingParties(LocalParty that, Set val) {
        if (that.pcStateManager == null) {
            that.pendingParties = val;

            return;
        }

        that.pcStateManager.settingObjectField(that, pcInheritedFieldCount + 6,
            that.pendingParties, val, 0);
    }

    private static final String pcGetpseId(LocalParty that) {
        if (that.pcStateManager == null) {
            return that.pseId;
        }

        that.pcStateManager.accessingField(pcInheritedFieldCount + 7);

        return that.pseId;
    }

    private static final void pcSetpseId(LocalParty that, String val) {
        if (that.pcStateManager == null) {
            that.pseId = val;

            return;
        }

        that.pcStateManager.settingStringField(that, pcInheritedFieldCount + 7,
            that.pseId, val, 0);
    }

    private static final List pcGetpublicBusinessProtocols(LocalParty that) {
        if (that.pcStateManager == null) {
            return that.publicBusinessProtocols;
        }

        that.pcStateManager.accessingField(pcInheritedFieldCount + 8);

        return that.publicBusinessProtocols;
    }

    private static final void pcSetpublicBusinessProtocols(LocalParty that, List val) {
        if (that.pcStateManager == null) {
            that.publicBusinessProtocols = val;

            return;
        }

        that.pcStateManager.settingObjectField(that, pcInheritedFieldCount + 8,
            that.publicBusinessProtocols, val, 0);
    }

    private static final List pcGetsshKeys(LocalParty that) {
        if (that.pcStateManager == null) {
            return that.sshKeys;
        }

        that.pcStateManager.accessingField(pcInheritedFieldCount + 9);

        return that.sshKeys;
    }

    private static final void pcSetsshKeys(LocalParty that, List val) {
        if (that.pcStateManager == null) {
            that.sshKeys = val;

            return;
        }

        that.pcStateManager.settingObjectField(that, pcInheritedFieldCount + 9,
            that.sshKeys, val, 0);
    }

    private static final String pcGettransportsPseId(LocalParty that) {
        if (that.pcStateManager == null) {
            return that.transportsPseId;
        }

        that.pcStateManager.accessingField(pcInheritedFieldCount + 10);

        return that.transportsPseId;
    }

    private static final void pcSettransportsPseId(LocalParty that, String val) {
        if (that.pcStateManager == null) {
            that.transportsPseId = val;

            return;
        }

        that.pcStateManager.settingStringField(that, pcInheritedFieldCount + 10,
            that.transportsPseId, val, 0);
    }

    // Mirror of writeExternal. Each readObject, readBoolean, readInt and readLong must line up
    // with the write at the same position, or every later field is read from the wrong data.
    @Override
    public void readExternal(ObjectInput in)
        throws java.io.IOException, java.lang.ClassNotFoundException {
        pcReadUnmanaged(in);

        pcSetDetachedState(in.readObject());

        pcReplaceStateManager((StateManager) in.readObject());

        aliases = (List) in.readObject();

        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(0);
        }

        attributes = (List) in.readObject();

        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(1);
        }

        authorizationParties = (Set) in.readObject();

        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(2);
        }

        categories = (Set) in.readObject();

        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(3);
        }

        certificateBag = (CertificateBag) in.readObject();
        certificateRefs = (Set) in.readObject();

        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(5);
        }

        className = (String) in.readObject();
        cloneable = in.readBoolean();
        contact = (Contact) in.readObject();
        contacts = (Set) in.readObject();

        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(9);
        }

        countryCode = (String) in.readObject();
        defaultBusinessProtocolName = (String) in.readObject();
        defaultEncryptionCertId = (String) in.readObject();
        defaultPedigreeSigningCertId = (String) in.readObject();
        defaultPgpCertId = (String) in.readObject();
        defaultRoutingIdName = (String) in.readObject();
        defaultSigningCertId = (String) in.readObject();
        defaultSslCertId = (String) in.readObject();
        ebicsReference = (EBICSReference) in.readObject();
        enabled = in.readBoolean();
        this.id = (PartyId) in.readObject();

        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(20);
        }

        isBroker = in.readBoolean();
        isLocal = in.readBoolean();
        isPeer = in.readBoolean();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        lastModified = in.readLong();
        notes = (String) in.readObject();
        partyName = (String) in.readObject();
        this.partyNameLowercased = (String) in.readObject();
        pgpCertificateRefs = (Set) in.readObject();

        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(30);
        }

        publicKeyRefs = (Set) in.readObject();

        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(31);
        }

        // The numbers passed to proxyDetachedDeserialized are absolute field indexes in read
        // order. The Party fields take 0 to 31 as numbered in this method, so this class's fields
        // start at 32. For example, integrationDeliveries is local index 3 and therefore 35. Only
        // collection fields get the call.
        authorizedParties = (Set) in.readObject();

        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(32);
        }

        defaultSshKeyAlias = (String) in.readObject();
        eInvoice = (EInvoice) in.readObject();
        integrationDeliveries = (List) in.readObject();

        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(35);
        }

        keyringId = (String) in.readObject();
        messagingProfileRoutingIds = (List) in.readObject();

        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(37);
        }

        pendingParties = (Set) in.readObject();

        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(38);
        }

        pseId = (String) in.readObject();
        publicBusinessProtocols = (List) in.readObject();

        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(40);
        }

        sshKeys = (List) in.readObject();

        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(41);
        }

        transportsPseId = (String) in.readObject();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput in)
        throws java.io.IOException, java.lang.ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    // Writes the inherited unmanaged state, then the detached state and state manager, then every
    // field of Party and this class in a fixed order. readExternal reads them back in the same
    // order, so adding, removing or reordering a field here needs the same change there.
    @Override
    public void writeExternal(ObjectOutput out) throws java.io.IOException {
        pcWriteUnmanaged(out);

        // Without a state manager, the two header objects are the detached state and a null.
        // readExternal consumes them through pcSetDetachedState and pcReplaceStateManager.
        if (pcStateManager == null) {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        } else {
            // When the state manager reports that it wrote the detached form itself, the field
            // list below is skipped.
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        }

        out.writeObject(aliases);
        out.writeObject(attributes);
        out.writeObject(authorizationParties);
        out.writeObject(categories);
        out.writeObject(certificateBag);
        out.writeObject(certificateRefs);
        out.writeObject(className);
        out.writeBoolean(cloneable);
        out.writeObject(contact);
        out.writeObject(contacts);
        out.writeObject(countryCode);
        out.writeObject(defaultBusinessProtocolName);
        out.writeObject(defaultEncryptionCertId);
        out.writeObject(defaultPedigreeSigningCertId);
        out.writeObject(defaultPgpCertId);
        out.writeObject(defaultRoutingIdName);
        out.writeObject(defaultSigningCertId);
        out.writeObject(defaultSslCertId);
        out.writeObject(ebicsReference);
        out.writeBoolean(enabled);
        out.writeObject(this.id);
        out.writeBoolean(isBroker);
        out.writeBoolean(isLocal);
        out.writeBoolean(isPeer);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeLong(lastModified);
        out.writeObject(notes);
        out.writeObject(partyName);
        out.writeObject(this.partyNameLowercased);
        out.writeObject(pgpCertificateRefs);
        out.writeObject(publicKeyRefs);
        out.writeObject(authorizedParties);
        out.writeObject(defaultSshKeyAlias);
        out.writeObject(eInvoice);
        out.writeObject(integrationDeliveries);
        out.writeObject(keyringId);
        out.writeObject(messagingProfileRoutingIds);
        out.writeObject(pendingParties);
        out.writeObject(pseId);
        out.writeObject(publicBusinessProtocols);
        out.writeObject(sshKeys);
        out.writeObject(transportsPseId);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput out)
        throws java.io.IOException {
        super.pcWriteUnmanaged(out);
    }


}
