/*
 * Models a scheduled EBICS download pickup that polls a bank for a configured list of order types
 * over an underlying HTTPS exchange point. It is a persistent entity built on ExchangePoint, and
 * links the HTTPS point, the bank party, the EBICS user and two routing ids. The string-based
 * setters resolve ids or names through the party, exchange point and EBICS user managers and store
 * the results; isComplete then checks that every link is present and that the user holds a
 * subscription with the bank. Every field read and write goes through the static pcGet/pcSet
 * helpers so that an attached OpenJPA StateManager sees each access. Externalizable support writes
 * the inherited fields and then this class's fields in a fixed order that readExternal must
 * mirror.
 */
package com.elronor.collaboration.transport.ebics;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.HostedParty;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.X509CertificateCredentials;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.ebics.users.EbicsSubscription;
import com.elronor.collaboration.transport.ebics.users.EbicsUser;
import com.elronor.collaboration.transport.ebics.users.EbicsUserException;
import com.elronor.collaboration.transport.ebics.users.EbicsUserManager;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;

/**
 * This represents a polling ebics download establishment.
 * Note that for the EBICS transport an Ebics Customer
 * (contextual party of the exchange point) can be different from the
 * Ebics User.
 */
@Entity
@Table(name = "EbicsPollingExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
	value = { "DM_NUMBER_CTOR", "DMI_NONSERIALIZABLE_OBJECT_WRITTEN" },
	justification = "false findbugs alerts for 'pcGetVersion' and 'writeExternal()'")
public class EbicsPollingExchangePoint extends ExchangePoint implements PersistenceCapable, Externalizable {

    /**
     * the underlying HTTPS exchange point (transportLogic and configuration).
     * <br/><br/>
     * No cascade delete.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "ExchangePointOID")
    private HttpsExchangePoint remoteEbicsExchangePoint = null;


    /**
     * the customer's own routing id for our bank.
     * <br/><br/>
     * No cascade delete.
     */
    @ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "CustomerRoutingIdOID")
    private RoutingId ebicsCustomerRoutingId = null;


    /**
     * the customer's own 'ebics user' having a subscription
     * set with our bank.
     * <br/><br/>
     * No cascade delete.
     */
    @ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "EbicsUserOID")
    private EbicsUser ebicsUser = null;


    /**
     * The customer's bank as known by us.
     * <br/><br/>
     * No cascade delete.
     */
    @ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "EbicsBankOID")
    private Party ebicsBank = null;


    /**
     * The bank's routing id in our system, used to identify
     * the partner.
     * <br/><br/>
     * No cascade delete.
     */
    @ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "BankRoutingIdOID")
    private RoutingId ebicsBankRoutingId = null;


    /**
     * Different order types that need to be polled are
     * listed here.
     */
    @JoinColumn(name="EbicsPollingExchangePointOID", nullable=false)
    @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
    @OrderColumn(name = "Sequence")
    @ElementDependent(true)
    private List<EbicsOrderType> ebicsOrdersTypes = new ArrayList<EbicsOrderType>();

    // Transport type name taken from the EBICS_POLLING enum constant; getTransportType returns it
    // for every instance.
    public static final String TRANSPORT_TYPE = ExchangePointType.EBICS_POLLING.name();


    /*********************************************************************
    *********************************************************************
    ** ***
    ** ***  ACCESSORS
    ** ***
    *********************************************************************
    *********************************************************************/
    @Override
    public String getTransportType() {
        return TRANSPORT_TYPE;
    }

    /**
     * Return a String representation of the URL suitable for display
     * <br/><br/>
     * This is a non managed field, however, delegate to <code>getRemoteEbicsExchangePoint</code>
     *
     * @return a String representation of the URL suitable for display
     */
    @Override
    public String getUrlForDisplay() {
        return (pcGetremoteEbicsExchangePoint(this) != null) ? pcGetremoteEbicsExchangePoint(this).getUrlForDisplay()
                                                        +" - (polling)"
                                                        : "Incomplete EBICS polling pickup";
    }

    @Override
    protected int createFingerprint() {
        // The fingerprint depends only on the constant tags and the display URL. Two polling
        // points over remote points with the same display URL therefore hash alike, and an unset
        // remote point gives the same hash for every such instance.
        HashCodeBuilder builder = new HashCodeBuilder();
        return builder.append("ebics").append(getUrlForDisplay()).append("(polling)").toHashCode();
    }

    @Override
    public void accept(ExchangePointVisitor v) throws VisitException {
        // Double dispatch: the visitor is handed this concrete type so that it can run its
        // EBICS-polling-specific logic.
        v.visitEbicsPollingExchangePoint(this);
    }

    @Override
    public Object copy() {
        // Starts from a fresh instance, so copyInto's append to the order-type list begins from an
        // empty list.
        EbicsPollingExchangePoint thecopy = new EbicsPollingExchangePoint();
        copyInto(thecopy);
        return thecopy;
    }

    @Override
    public void copyInto(Object destination) {
        // A null destination is silently ignored. The superclass copy runs first so that inherited
        // settings are in place before the EBICS links are added.
        if (destination == null) return;
        super.copyInto(destination);
        EbicsPollingExchangePoint thecopy = (EbicsPollingExchangePoint) destination;
        // The HTTPS exchange point and the order types are deep-copied. The bank, user and routing
        // ids are shared by reference with the source.
        if (pcGetremoteEbicsExchangePoint(this) != null) {
        	// copy() returns Object, so the cast is needed. The copy gets its own HTTPS exchange
        	// point rather than sharing the source's.
        	pcSetremoteEbicsExchangePoint(thecopy, (HttpsExchangePoint) pcGetremoteEbicsExchangePoint(this).copy());
        }
        if (pcGetebicsBank(this) != null) {
        	pcSetebicsBank(thecopy, pcGetebicsBank(this));
        }
        if (pcGetebicsUser(this) != null) {
        	pcSetebicsUser(thecopy, pcGetebicsUser(this));
        }
        // Each order type belongs to one exchange point, so a copy with its name and parameters is
        // appended to the destination's existing list; entries already present there remain.
        if (pcGetebicsOrdersTypes(this) != null) {
	        for (EbicsOrderType type : (List<EbicsOrderType>) pcGetebicsOrdersTypes(this)) {
	        	EbicsOrderType typeCopy = new EbicsOrderType();
	        	typeCopy.setName(type.getName());
	        	// The parameters map is copied so that later edits on either side stay
	        	// independent. getParametersList must not return null, because the HashMap copy
	        	// constructor throws NullPointerException on null.
	        	typeCopy.setParametersList(new HashMap<String, String>(type.getParametersList()));
	        	pcGetebicsOrdersTypes(thecopy).add(typeCopy);
	        }
        }
        if (pcGetebicsCustomerRoutingId(this) != null) {
        	pcSetebicsCustomerRoutingId(thecopy, pcGetebicsCustomerRoutingId(this));
        }
        if (pcGetebicsBankRoutingId(this) != null) {
        	pcSetebicsBankRoutingId(thecopy, pcGetebicsBankRoutingId(this));
        }
    }

    @Override
    public boolean isComplete() {

        // Cheap null checks run before the subscription lookup, so that lookup only runs when both
        // the user and the bank are present.
        if (pcGetremoteEbicsExchangePoint(this) == null) return false;
        if (!pcGetremoteEbicsExchangePoint(this).isComplete()) return false;
        if (pcGetebicsBank(this) == null) return false;
        if (pcGetebicsUser(this) == null) return false;
        // An empty order-type list counts as incomplete, since there would be nothing to poll.
        if (pcGetebicsOrdersTypes(this).size() == 0) return false;
        if (pcGetebicsCustomerRoutingId(this) == null) return false;
        if (pcGetebicsBankRoutingId(this) == null) return false;

        try {
            // The user must hold a subscription with this specific bank. A missing subscription
            // and a lookup failure both make the point incomplete rather than propagating an
            // error.
            EbicsSubscription subscription = pcGetebicsUser(this).getSubscription(pcGetebicsBank(this));
            if (subscription == null) {
                return false;
            }
        } catch (EbicsUserException eue) {
            return false;
        }

        // The inherited completeness rules are applied last, and only after every EBICS-specific
        // check has passed.
        return (super.isComplete());
    }

    /**
     * @return the underlying remoteEbicsExchangePoint
     */
    public HttpsExchangePoint getRemoteEbicsExchangePoint() {
        return pcGetremoteEbicsExchangePoint(this);
    }

    /**
     * @param remoteEbicsExchangePoint the underlying remote ebics exchange point
     */
    public void setRemoteEbicsExchangePoint(HttpsExchangePoint remoteEbicsExchangePoint) {
        pcSetremoteEbicsExchangePoint(this, remoteEbicsExchangePoint);
    }

    /*
     * @param remoteExchangePointId the id of the underlying remote ebics exchange point
     */
    public void setRemoteEbicsExchangePointById(String remoteExchangePointId) throws ExchangePointManagerException{

        // A blank id does nothing and keeps the current remote point. An id that does not resolve
        // throws instead.
        if (!(StringUtils.isBlank(remoteExchangePointId))) {
            // The manager result is cast to HttpsExchangePoint, so the id must refer to an HTTPS
            // exchange point or a ClassCastException follows.
            HttpsExchangePoint remoteEbicsExchangePoint =  (HttpsExchangePoint)ExchangePointManager.getInstance().getExchangePoint(remoteExchangePointId);
            if (remoteEbicsExchangePoint == null) {
            String message = "Could not get HttpsExchangePoint for EbicsPollingExchangePoint having remoteExchangePointId "+remoteExchangePointId;
            throw new ExchangePointManagerException(message);
            }

            //EBICSPolling transport url
            setUrl(remoteEbicsExchangePoint.getUrl());

            //EBICSPolling transport remote Url
            setRemoteUrl(remoteEbicsExchangePoint.getRemoteUrl());

            // The url and remoteUrl of this point have already been copied from the HTTPS point
            // before it is attached.
            setRemoteEbicsExchangePoint(remoteEbicsExchangePoint);
        }

    }

    // Finds the HTTPS exchange point by scanning the named partner's business protocols for an
    // exchange point whose URL matches partnerUrl. Then, like setRemoteEbicsExchangePointById, it
    // copies url and remoteUrl and attaches the point.
    public void setRemoteEbicsExchangePointByName(String partnerName, String partnerUrl) throws PartyManagerException {

        // Both values are required. If either one is blank, the call is a no-op.
        if (!(StringUtils.isBlank(partnerName)) && ! (StringUtils.isBlank(partnerUrl))) {
            HttpsExchangePoint remoteEbicsExchangePoint = null;
            Party partner =  PartyManagerFactory.getPartyManager().getPartyByName(partnerName);
            if (partner == null) {
                throw new PartyManagerException("Could not get partner for EbicsPollingExchangePoint having partnerName "+partnerName);
            }
            Collection<BusinessProtocol> bps = partner.getBusinessProtocols();
            for (BusinessProtocol bp: bps) {
                ExchangePoint partnerExchange = bp.getExchangePoint();
                // The match ignores case, and exchange points with a null URL are skipped. The
                // first matching protocol wins, so later protocols with the same URL are never
                // considered.
                if (partnerExchange != null && partnerExchange.getUrl() != null && partnerExchange.getUrl().equalsIgnoreCase(partnerUrl))   {
                    // Assumes the matching exchange point is HTTPS; any other type raises a
                    // ClassCastException.
                    remoteEbicsExchangePoint = (HttpsExchangePoint)partnerExchange;
                    break;
                }
            }
            // Both an absent match and an empty protocol collection end here with a
            // PartyManagerException naming the partner and the URL.
            if (remoteEbicsExchangePoint == null) {
                String message = "Could not get HttpsExchangePoint for EbicsPollingExchangePoint having partnerName "+partnerName+" and partnerUrl "+partnerUrl;
                throw new PartyManagerException(message);
            }

            //EBICSPolling transport url
            setUrl(remoteEbicsExchangePoint.getUrl());

            //EBICSPolling transport remote Url
            setRemoteUrl(remoteEbicsExchangePoint.getRemoteUrl());

            setRemoteEbicsExchangePoint(remoteEbicsExchangePoint);
        }
    }

    // Fills in the X.509 credentials of the HTTPS point from the EBICS customer, creating the
    // security, credentials and certificate holders when they are missing. It expects a remote
    // point to be set already and expects the customer to be a HostedParty.
    public void setRemoteEbicsExchangePointSecurity(Party ebicsCustomer ) {
        if (pcGetremoteEbicsExchangePoint(this).getExchangePointSecurity() == null) pcGetremoteEbicsExchangePoint(this).setExchangePointSecurity(new ExchangePointSecurity());
        if (pcGetremoteEbicsExchangePoint(this).getExchangePointSecurity().getCredentials() == null) pcGetremoteEbicsExchangePoint(this).getExchangePointSecurity().setCredentials( new Credentials());
        if (pcGetremoteEbicsExchangePoint(this).getExchangePointSecurity().getCredentials().getX509CertificateCredentials() == null)
            pcGetremoteEbicsExchangePoint(this).getExchangePointSecurity().getCredentials().setX509CertificateCredentials( new X509CertificateCredentials());

        X509CertificateCredentials certificateCredentials = pcGetremoteEbicsExchangePoint(this).getExchangePointSecurity().getCredentials().getX509CertificateCredentials();

        // The customer's transports PSE becomes the primary PSE, and its own PSE becomes the
        // secondary one. The certificate is the customer's default SSL certificate.
        certificateCredentials.setPseId(((HostedParty)ebicsCustomer).getTransportsPseId());
        certificateCredentials.setCertificateId(ebicsCustomer.getDefaultSslCert());
        certificateCredentials.setSecondaryPseId((((HostedParty)ebicsCustomer).getPseId()));
    }

    /**
     * @return the underlying ebicsUser
     */
    public EbicsUser getEbicsUser() {
        return pcGetebicsUser(this);
    }

    /**
     * @param ebicsUser the underlying ebicsUser to set
     */
    public void setEbicsUser(EbicsUser ebicsUser) {
        pcSetebicsUser(this, ebicsUser);
    }

    // A blank id or a null customer makes this a no-op. The customer must be a LocalParty because
    // the user manager is scoped to it.
    public void setEbicsUserById(String ebicsUserId, Party ebicsCustomer) throws EbicsUserException {

        if (!(StringUtils.isBlank(ebicsUserId)) && ebicsCustomer != null) {

            // User lookup is done within this customer's own set of EBICS users, so the same id
            // under another customer is not found.
            EbicsUserManager ebicsUserManager = new EbicsUserManager((LocalParty)ebicsCustomer);
            EbicsUser ebicsUser = ebicsUserManager.getEbicsUser(ebicsUserId);

            if (ebicsUser == null) {
                String message = "Could not get EbicsUser for EbicsPollingExchangePoint having ebicsUserId "+ebicsUserId;
                // The first argument is an error key paired with the readable message.
                throw new EbicsUserException("error.ebicsUser.unknownUser",message);
            }

            this.setEbicsUser(ebicsUser);
        }

    }


    /**
     * @return the underlying ebicsBank
     */
    public Party getEbicsBank() {
        return pcGetebicsBank(this);
    }

    /**
     * @param ebicsBank the underlying ebicsBank to set
     */
    public void setEbicsBank(Party ebicsBank) {
        pcSetebicsBank(this, ebicsBank);
    }

    public void setEbicsBankById(String ebicsBankId) throws PartyManagerException {

        // A blank id is ignored. A non-blank id that does not resolve to a party raises
        // PartyManagerException.
        if (!(StringUtils.isBlank(ebicsBankId))) {

            // The raw string is wrapped in a PartyId before the lookup.
            Party ebicsBank = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(ebicsBankId));
            if (ebicsBank == null) {
                String message = "Could not get EbicsBank for EbicsPollingExchangePoint having ebicsBankId "+ebicsBankId;
                throw new PartyManagerException(message);
            }

            this.setEbicsBank(ebicsBank);
        }
    }

    public void setEbicsBankByName(String ebicsBankName) throws PartyManagerException {

        // A blank name is ignored. An unknown name raises PartyManagerException.
        if (!(StringUtils.isBlank(ebicsBankName))) {

            Party ebicsBank = PartyManagerFactory.getPartyManager().getPartyByName(ebicsBankName);
            if (ebicsBank == null) {
                String message = "Could not get EbicsBank for EbicsPollingExchangePoint having ebicsBankName "+ebicsBankName;
                throw new PartyManagerException(message);
            }

            this.setEbicsBank(ebicsBank);
        }
    }

    /**
     * @return the list of orders to poll
     */
    public List<EbicsOrderType> getEbicsOrdersTypes() {
        return pcGetebicsOrdersTypes(this);
    }

    /**
     * @param ebicsOrdersTypes the list of orders to poll
     */
    public void setEbicsOrdersTypes(List<EbicsOrderType> ebicsOrdersTypes) {
        // Replaces the whole list reference. The new list is then what the OpenJPA mapping
        // persists and what getEbicsOrdersTypes returns.
        pcSetebicsOrdersTypes(this, ebicsOrdersTypes);
    }

    /**
     * @param orderType an orderType to add
     */
    public void addEbicsOrdersType(EbicsOrderType orderType) {
        // Appends without a duplicate check, so the same order type can be polled twice if it is
        // added twice.
        pcGetebicsOrdersTypes(this).add(orderType);
    }

    /*
     * @param orderTypeName an order type name
     */
    public void setEbicsOrderTypeNoParameters(String orderTypeName) {
        // A blank name is ignored. Otherwise a new order type with only its name set is appended,
        // with no parameters assigned here.
        if (!(StringUtils.isBlank(orderTypeName))) {
            EbicsOrderType ebicsOrderType = new EbicsOrderType();
            ebicsOrderType.setName(orderTypeName);
            pcGetebicsOrdersTypes(this).add(ebicsOrderType);
        }
    }

    /**
     * @return the routing id of the (local) ebics customer
     */
    public RoutingId getEbicsCustomerRoutingId() {
        return pcGetebicsCustomerRoutingId(this);
    }

    /**
     * @param ebicsCustomerRoutingId the routing id to set
     */
    public void setEbicsCustomerRoutingId(RoutingId ebicsCustomerRoutingId) {
        pcSetebicsCustomerRoutingId(this, ebicsCustomerRoutingId);
    }

    public void setEbicsCustomerRoutingId(String customerRoutingId) {

        if (!(StringUtils.isBlank(customerRoutingId))) {
            // The string is turned into a RoutingId through RoutingId.getRoutingId before it is
            // stored.
            RoutingId ebicsCustomerRoutingId = RoutingId.getRoutingId(customerRoutingId);
            this.setEbicsCustomerRoutingId(ebicsCustomerRoutingId);
        }
    }

    /**
     * @return the routing id of the (remote) ebics bank
     */
    public RoutingId getEbicsBankRoutingId() {
        return pcGetebicsBankRoutingId(this);
    }

    /**
     * @param ebicsBankRoutingId the routing id to set
     */
    public void setEbicsBankRoutingId(RoutingId ebicsBankRoutingId) {
        pcSetebicsBankRoutingId(this, ebicsBankRoutingId);
    }

    public void setEbicsBankRoutingId(String bankRoutingId) {

        if (!(StringUtils.isBlank(bankRoutingId))) {
            // Same conversion as for the customer routing id. A blank value leaves the current
            // bank routing id unchanged.
            RoutingId ebicsBankRoutingId = RoutingId.getRoutingId(bankRoutingId);
            this.setEbicsBankRoutingId(ebicsBankRoutingId);
        }
    }

	// Cached class literals
	static Class exchangePointClass;
	// Class literal caches, each filled the first time classForName resolves that class and reused
	// on later uses.
	static Class partyClass;
	static Class routingIdClass;
	static Class listClass;
	static Class ebicsUserClass;
	static Class httpsExchangePointClass;
	static Class ebicsPollingExchangePointClass;

	// Class definition fields
	private static int pcInheritedFieldCount = ExchangePoint.pcGetManagedFieldCount();
	// Own persistent field names in the order they are registered. Position i here is relative
	// index i in every pcReplace, pcProvide, pcCopy and pcGet/pcSet helper below: 0 ebicsBank, 1
	// ebicsBankRoutingId, 2 ebicsCustomerRoutingId, 3 ebicsOrdersTypes, 4 ebicsUser, 5
	// remoteEbicsExchangePoint.
	private static String[] pcFieldNames;
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags;
	// The persistent superclass, passed to the registry so that inherited field indexes come
	// before this class's indexes.
	private static Class pcPCSuperclass = (exchangePointClass != null)? exchangePointClass : (exchangePointClass = classForName("com.elronor.collaboration.transport.ExchangePoint"));

	protected transient boolean pcVersionInit;

	// Registers the class metadata with OpenJPA
	static {

		// Keep this order in step with pcFieldTypes and with the switch cases; reordering one
		// without the others would bind values to the wrong fields.
		pcFieldNames = new String[] { "ebicsBank","ebicsBankRoutingId","ebicsCustomerRoutingId","ebicsOrdersTypes","ebicsUser","remoteEbicsExchangePoint" };
		pcFieldTypes = new Class[] { 
				((partyClass != null)? partyClass : (partyClass = classForName("com.elronor.collaboration.Party"))), 
				((routingIdClass != null)? routingIdClass : (routingIdClass = classForName("com.elronor.collaboration.RoutingId"))), 
				((routingIdClass != null)? routingIdClass : (routingIdClass = classForName("com.elronor.collaboration.RoutingId"))), 
				((listClass != null)? listClass : (listClass = classForName("java.util.List"))), 
				((ebicsUserClass != null)? ebicsUserClass : (ebicsUserClass = classForName("com.elronor.collaboration.transport.ebics.users.EbicsUser"))), 
				((httpsExchangePointClass != null)? httpsExchangePointClass : (httpsExchangePointClass = classForName("com.elronor.collaboration.transport.http.HttpsExchangePoint")))
			};
		pcFieldFlags = new byte[] { 21,21,21,5,21,21 };
		// Registers names, types, flags and the superclass with OpenJPA's PCRegistry, together
		// with a prototype instance whose pcNewInstance methods create managed instances.
		PCRegistry.register(((ebicsPollingExchangePointClass != null)? ebicsPollingExchangePointClass : (ebicsPollingExchangePointClass = classForName("com.elronor.collaboration.transport.ebics.EbicsPollingExchangePoint"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "EbicsPollingExchangePoint", new EbicsPollingExchangePoint());
	}

	// Default constructor
	public EbicsPollingExchangePoint() {
	}

	@Override
	public int pcGetEnhancementContractVersion() {
		// Reports which version of the PersistenceCapable contract this class implements.
		return 2;
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class is reported as NoClassDefFoundError so that static initialisation
			// fails with an unchecked error.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Field clear
	private void pcClearV2Fields() {
		// Clearing sets the order-type list to null, unlike the field initializer's empty list, so
		// a cleared instance relies on the state manager to load the list again.
		this.remoteEbicsExchangePoint = null;
		this.ebicsCustomerRoutingId = null;
		this.ebicsUser = null;
		this.ebicsBank = null;
		this.ebicsBankRoutingId = null;
		this.ebicsOrdersTypes = null;
	}

	// Field clear
	@Override
	protected void pcClearFields() {
		// Inherited fields are cleared first, then this class's six fields.
		super.pcClearFields();
		pcClearV2Fields();
	}

	// Creates a new instance with the specified StateManager
	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		EbicsPollingExchangePoint pc = new EbicsPollingExchangePoint();
		if (clear) {
			// When clear is true, even the field initializers' values are wiped, so the state
			// manager starts from empty fields.
			pc.pcClearFields();
		}
		pc.pcStateManager = sm;
		return pc;
	}

	// Creates a new instance with a StateManager and an object id
	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
		boolean clear) {
		EbicsPollingExchangePoint pc = new EbicsPollingExchangePoint();
		if (clear) {
			pc.pcClearFields();
		}
		pc.pcStateManager = sm;
		// After the state manager is attached, the primary key fields are filled from the given
		// object id.
		pc.pcCopyKeyFieldsFromObjectId(oid);
		return pc;
	}

	// Counts managed fields, inherited ones included
	protected static int pcGetManagedFieldCount() {
		// This class adds six managed fields to the superclass count. The result sets the upper
		// bound that the index switches reject beyond.
		return 6 + ExchangePoint.pcGetManagedFieldCount();
	}

	// Field retrieval
	private void pcReplaceV1Field(int index) {
		// Converts an absolute field index to this class's range. Index pcInheritedFieldCount + 3
		// gives relativeIndex 3, the order-type list. Negative values belong to the superclass and
		// are forwarded to it.
		int relativeIndex = index - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			super.pcReplaceField(index);
			return;
		}
		// Indexes at or above the six own fields are invalid for this class.
		if (relativeIndex >= 6) {
			throw new IllegalArgumentException();
		}
		switch (relativeIndex) {
			case 0:
				// Each case pulls the current value for that field from the state manager and
				// stores it directly, bypassing the tracking setters.
				this.ebicsBank = (com.elronor.collaboration.Party) this.pcStateManager.replaceObjectField(
					this, index);
				return;
			case 1:
				this.ebicsBankRoutingId = (com.elronor.collaboration.RoutingId) this.pcStateManager.replaceObjectField(
					this, index);
				return;
			case 2:
				this.ebicsCustomerRoutingId = (com.elronor.collaboration.RoutingId) this.pcStateManager.replaceObjectField(
					this, index);
				return;
			case 3:
				this.ebicsOrdersTypes = (java.util.List) this.pcStateManager.replaceObjectField(
					this, index);
				return;
			case 4:
				this.ebicsUser = (com.elronor.collaboration.transport.ebics.users.EbicsUser) this.pcStateManager.replaceObjectField(
					this, index);
				return;
			case 5:
				this.remoteEbicsExchangePoint = (com.elronor.collaboration.transport.http.HttpsExchangePoint) this.pcStateManager.replaceObjectField(
					this, index);
				return;
		}
	}

	// Field retrieval
	@Override
	public void pcReplaceField(int index) {
		pcReplaceV1Field(index);
	}

	// Field retrieval for array of fields
	@Override
	public void pcReplaceFields(int fields[]) {
		// Replaces each listed field in array order through the single-field version.
		for (int i = 0; i < fields.length; i++)
			pcReplaceField(fields[i]);
	}

	// Field provision
	private void pcProvideV1Field(int index) {
		// Mirrors pcReplaceV1Field but in the other direction: it hands the current field value to
		// the state manager.
		int relativeIndex = index - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			super.pcProvideField(index);
			return;
		}
		if (relativeIndex >= 6) {
			throw new IllegalArgumentException();
		}
		switch (relativeIndex) {
			case 0:
				this.pcStateManager.providedObjectField(this, index,
					this.ebicsBank);
				return;
			case 1:
				this.pcStateManager.providedObjectField(this, index,
					this.ebicsBankRoutingId);
				return;
			case 2:
				this.pcStateManager.providedObjectField(this, index,
					this.ebicsCustomerRoutingId);
				return;
			case 3:
				this.pcStateManager.providedObjectField(this, index,
					this.ebicsOrdersTypes);
				return;
			case 4:
				this.pcStateManager.providedObjectField(this, index,
					this.ebicsUser);
				return;
			case 5:
				this.pcStateManager.providedObjectField(this, index,
					this.remoteEbicsExchangePoint);
				return;
		}
	}

	// Field provision
	@Override
	public void pcProvideField(int index) {
		pcProvideV1Field(index);
	}

	// Field provision for array of fields
	@Override
	public void pcProvideFields(int fields[]) {
		for (int i = 0; i < fields.length; i++)
			pcProvideField(fields[i]);
	}

	// Field copy
	protected void pcCopyField(EbicsPollingExchangePoint source, int field) {
		// Copies by reference, including the order-type list itself. This differs from copyInto,
		// which builds new order types.
		int relativeIndex = field - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			super.pcCopyField(source, field);
			return;
		}
		if (relativeIndex >= 6) {
			throw new IllegalArgumentException();
		}
		switch (relativeIndex) {
			case 0:
				this.ebicsBank = source.ebicsBank;
				return;
			case 1:
				this.ebicsBankRoutingId = source.ebicsBankRoutingId;
				return;
			case 2:
				this.ebicsCustomerRoutingId = source.ebicsCustomerRoutingId;
				return;
			case 3:
				this.ebicsOrdersTypes = source.ebicsOrdersTypes;
				return;
			case 4:
				this.ebicsUser = source.ebicsUser;
				return;
			case 5:
				this.remoteEbicsExchangePoint = source.remoteEbicsExchangePoint;
				return;
		}
	}

	// Field copy for multiple fields
	@Override
	public void pcCopyFields(Object obj, int fields[]) {
		// Both instances must share the same state manager, and that manager must be non-null, or
		// an exception is thrown before any field is copied.
		EbicsPollingExchangePoint other = (EbicsPollingExchangePoint) obj;
		if (other.pcStateManager != this.pcStateManager)
			throw new IllegalArgumentException();
		if (this.pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < fields.length; i++)
			pcCopyField(other, fields[i]);
	}

	// Field accessors
	private final static com.elronor.collaboration.Party pcGetebicsBank(EbicsPollingExchangePoint pc) {
		// Without a state manager the field is read directly. With one, accessingField is called
		// first so that a lazily fetched value can be loaded before it is returned.
		if (pc.pcStateManager == null) {
			return pc.ebicsBank;
		}
		pc.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return pc.ebicsBank;
	}

	private final static void pcSetebicsBank(EbicsPollingExchangePoint pc,
		com.elronor.collaboration.Party val) {
		if (pc.pcStateManager == null) {
			pc.ebicsBank = val;
			return;
		}
		// With a state manager attached, the field is not assigned here. The old and new values
		// are handed to the state manager, which records the change and sets the value.
		pc.pcStateManager.settingObjectField(pc, pcInheritedFieldCount + 0,
			pc.ebicsBank, val, 0);
	}

	private final static com.elronor.collaboration.RoutingId pcGetebicsBankRoutingId(EbicsPollingExchangePoint pc) {
		if (pc.pcStateManager == null) {
			return pc.ebicsBankRoutingId;
		}
		pc.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return pc.ebicsBankRoutingId;
	}

	private final static void pcSetebicsBankRoutingId(EbicsPollingExchangePoint pc,
		com.elronor.collaboration.RoutingId val) {
		if (pc.pcStateManager == null) {
			pc.ebicsBankRoutingId = val;
			return;
		}
		pc.pcStateManager.settingObjectField(pc, pcInheritedFieldCount + 1,
			pc.ebicsBankRoutingId, val, 0);
	}

	private final static com.elronor.collaboration.RoutingId pcGetebicsCustomerRoutingId(EbicsPollingExchangePoint pc) {
		if (pc.pcStateManager == null) {
			return pc.ebicsCustomerRoutingId;
		}
		pc.pcStateManager.accessingField(pcInheritedFieldCount + 2);
		return pc.ebicsCustomerRoutingId;
	}

	private final static void pcSetebicsCustomerRoutingId(EbicsPollingExchangePoint pc,
		com.elronor.collaboration.RoutingId val) {
		if (pc.pcStateManager == null) {
			pc.ebicsCustomerRoutingId = val;
			return;
		}
		pc.pcStateManager.settingObjectField(pc, pcInheritedFieldCount + 2,
			pc.ebicsCustomerRoutingId, val, 0);
	}

	// Returns a raw List. Callers such as copyInto cast it to List<EbicsOrderType>.
	private final static java.util.List pcGetebicsOrdersTypes(EbicsPollingExchangePoint pc) {
		if (pc.pcStateManager == null) {
			return pc.ebicsOrdersTypes;
		}
		pc.pcStateManager.accessingField(pcInheritedFieldCount + 3);
		return pc.ebicsOrdersTypes;
	}

	private final static void pcSetebicsOrdersTypes(EbicsPollingExchangePoint pc,
		java.util.List val) {
		if (pc.pcStateManager == null) {
			pc.ebicsOrdersTypes = val;
			return;
		}
		pc.pcStateManager.settingObjectField(pc, pcInheritedFieldCount + 3,
			pc.ebicsOrdersTypes, val, 0);
	}

	private final static com.elronor.collaboration.transport.ebics.users.EbicsUser pcGetebicsUser(EbicsPollingExchangePoint pc) {
		if (pc.pcStateManager == null) {
			return pc.ebicsUser;
		}
		pc.pcStateManager.accessingField(pcInheritedFieldCount + 4);
		return pc.ebicsUser;
	}

	private final static void pcSetebicsUser(EbicsPollingExchangePoint pc,
		com.elronor.collaboration.transport.ebics.users.EbicsUser val) {
		if (pc.pcStateManager == null) {
			pc.ebicsUser = val;
			return;
		}
		pc.pcStateManager.settingObjectField(pc, pcInheritedFieldCount + 4,
			pc.ebicsUser, val, 0);
	}

	private final static com.elronor.collaboration.transport.http.HttpsExchangePoint pcGetremoteEbicsExchangePoint(EbicsPollingExchangePoint pc) {
		if (pc.pcStateManager == null) {
			return pc.remoteEbicsExchangePoint;
		}
		pc.pcStateManager.accessingField(pcInheritedFieldCount + 5);
		return pc.remoteEbicsExchangePoint;
	}

	private final static void pcSetremoteEbicsExchangePoint(EbicsPollingExchangePoint pc,
		com.elronor.collaboration.transport.http.HttpsExchangePoint val) {
		if (pc.pcStateManager == null) {
			pc.remoteEbicsExchangePoint = val;
			return;
		}
		pc.pcStateManager.settingObjectField(pc, pcInheritedFieldCount + 5,
			pc.remoteEbicsExchangePoint, val, 0);
	}

	// Special read write for detachment
	@Override
	public void readExternal(ObjectInput oi) throws IOException,
		ClassNotFoundException {
		// Reads must follow exactly the order used by writeExternal: unmanaged state, detached
		// state, state manager, inherited fields, then this class's fields.
		this.pcReadUnmanaged(oi);
		this.pcSetDetachedState(oi.readObject());
		this.pcReplaceStateManager((StateManager) oi.readObject());

		className = (java.lang.String) oi.readObject();
		consumptionProps = (com.elronor.collaboration.transport.ConsumptionProperties) oi.readObject();
		dmzZone = (com.dalrolia.dmznode.DmzZone) oi.readObject();
		doBackup = oi.readBoolean();
		documentService = (com.elronor.collaboration.messagingprofile.DocumentService) oi.readObject();
		enabled = oi.readBoolean();
		fingerprint = oi.readInt();
		friendlyName = (java.lang.String) oi.readObject();
		friendlyUrl = (java.lang.String) oi.readObject();
		holdMessagesForPickup = oi.readBoolean();
		inlinePostProcessors = (com.elronor.collaboration.inlineprocessing.InlineProcessorList) oi.readObject();
		inlineProcessors = (com.elronor.collaboration.inlineprocessing.InlineProcessorList) oi.readObject();
		integration = oi.readBoolean();
		isSequenced = oi.readBoolean();
		jpaId = oi.readLong();
		jpaVersion = oi.readInt();
		maxConcurrentConnections = oi.readInt();
		maxConsumableFileSize = oi.readLong();
		maxMessagesPerConnection = oi.readInt();
		metadataTemplateConsumption = (com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties) oi.readObject();
		notifyListeners = oi.readBoolean();
		owningProtocol = (com.elronor.collaboration.BusinessProtocol) oi.readObject();
		party = (com.elronor.collaboration.Party) oi.readObject();
		postProcessingScript = (java.lang.String) oi.readObject();
		privateExchangePoint = (com.elronor.collaboration.transport.ExchangePoint) oi.readObject();
		remoteUrl = (java.lang.String) oi.readObject();
		restrictConsumableFileSize = oi.readBoolean();
		retries = oi.readInt();
		schedule = (java.util.List) oi.readObject();
		// Right after the schedule list is read, an attached state manager is notified about the
		// deserialized value. The same happens after the order-type list below.
		if (this.pcStateManager != null)
			this.pcStateManager.proxyDetachedDeserialized(28);
		security = (com.elronor.collaboration.transport.ExchangePointSecurity) oi.readObject();
		sequenceTimeout = oi.readLong();
		url = (java.lang.String) oi.readObject();
		useCommunityMessageDelivery = oi.readBoolean();
		// This class's fields come after all inherited fields, in the same order as the final
		// writes in writeExternal.
		ebicsBank = (com.elronor.collaboration.Party) oi.readObject();
		ebicsBankRoutingId = (com.elronor.collaboration.RoutingId) oi.readObject();
		ebicsCustomerRoutingId = (com.elronor.collaboration.RoutingId) oi.readObject();
		ebicsOrdersTypes = (java.util.List) oi.readObject();
		if (this.pcStateManager != null)
			this.pcStateManager.proxyDetachedDeserialized(36);
		ebicsUser = (com.elronor.collaboration.transport.ebics.users.EbicsUser) oi.readObject();
		remoteEbicsExchangePoint = (com.elronor.collaboration.transport.http.HttpsExchangePoint) oi.readObject();
	}

	// Unmanaged state is handled by the superclass
	@Override
	protected void pcReadUnmanaged(ObjectInput oi) throws IOException,
		ClassNotFoundException {
		// No unmanaged state is added here; only the superclass's unmanaged state is read.
		super.pcReadUnmanaged(oi);
	}

	// Special read write for detachment
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Unmanaged state is written first so that readExternal's first call consumes it.
		this.pcWriteUnmanaged(out);
		if (this.pcStateManager != null) {
			// If the state manager writes the detached form itself, nothing further is written by
			// this method.
			if (this.pcStateManager.writeDetached(out))
				return;
		} else {
			// Without a state manager, the detached state is written followed by a null
			// placeholder, so readExternal's two reads stay aligned.
			out.writeObject(this.pcGetDetachedState());
			out.writeObject(null);
		}

		// Inherited fields are written one by one in a fixed order. Adding, removing or moving one
		// here requires the same change in readExternal.
		out.writeObject(className);
		out.writeObject(consumptionProps);
		out.writeObject(dmzZone);
		out.writeBoolean(doBackup);
		out.writeObject(documentService);
		out.writeBoolean(enabled);
		out.writeInt(fingerprint);
		out.writeObject(friendlyName);
		out.writeObject(friendlyUrl);
		out.writeBoolean(holdMessagesForPickup);
		out.writeObject(inlinePostProcessors);
		out.writeObject(inlineProcessors);
		out.writeBoolean(integration);
		out.writeBoolean(isSequenced);
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeInt(maxConcurrentConnections);
		out.writeLong(maxConsumableFileSize);
		out.writeInt(maxMessagesPerConnection);
		out.writeObject(metadataTemplateConsumption);
		out.writeBoolean(notifyListeners);
		out.writeObject(owningProtocol);
		out.writeObject(party);
		out.writeObject(postProcessingScript);
		out.writeObject(privateExchangePoint);
		out.writeObject(remoteUrl);
		out.writeBoolean(restrictConsumableFileSize);
		out.writeInt(retries);
		out.writeObject(schedule);
		out.writeObject(security);
		out.writeLong(sequenceTimeout);
		out.writeObject(url);
		out.writeBoolean(useCommunityMessageDelivery);
		// This class's six fields are written last, in the same order that readExternal reads them
		// back.
		out.writeObject(ebicsBank);
		out.writeObject(ebicsBankRoutingId);
		out.writeObject(ebicsCustomerRoutingId);
		out.writeObject(ebicsOrdersTypes);
		out.writeObject(ebicsUser);
		out.writeObject(remoteEbicsExchangePoint);
	}

	// Unmanaged state is handled by the superclass
	@Override
	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
		// Like pcReadUnmanaged, this only delegates to the superclass, keeping the two methods
		// symmetric.
		super.pcWriteUnmanaged(out);
	}
}
