/*
 * Answers EBICS "get" requests of a profile-management web service by building an XML payload for
 * an organization. accept checks that a format name starts with "ebics" and stores its second
 * colon-separated part as the method name. handleGetOrganization must run after accept, because
 * createElement maps that stored name to a GETMETHOD constant, runs it against the current
 * EntityManager and the party, and marshals the resulting EbicsElement into a dom4j document with
 * XStream. getXStreamObject sets the XML names for that tree, choosing the list element name from
 * the same method name. The result is returned as a W3C element together with the organization id.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.ebics;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.AbstractOrganizationGetHandler;
import com.elronor.collaboration.transport.ebics.users.EbicsCertificate;
import com.elronor.collaboration.transport.ebics.users.EbicsSubscription;
import com.elronor.collaboration.transport.ebics.users.EbicsUser;
import com.elronor.collaboration.transport.ebics.users.EbicsUserException;
import com.elronor.collaboration.transport.ebics.users.EbicsUserManager;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.ServerException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInput;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.ebics.EbicsCertificateElement;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.ebics.EbicsElement;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.ebics.EbicsGetElement;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.ebics.EbicsPartyElement;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.ebics.EbicsSubscriptionElement;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.ebics.EbicsUserElement;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.ebics.EbicsUserInfoElement;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.xml.util.XMLUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The Class EbicsGetHandler.
 *
 */
public class EbicsGetHandler extends AbstractOrganizationGetHandler {

    /** The Constant logger. */
    private static final Logger logger = Logger.getLogger(EbicsGetHandler.class);

    /** The method name. */
    private String methodName;

    /**
     * Instantiates a new ebics get handler.
     */
    public EbicsGetHandler() {
        // Leaves the method name null until accept stores one, so this instance must pass through
        // accept before handleGetOrganization.
        super();
    }

    /**
     * Constructor accepting a DOM Element for ebics GET handler.
     *
     * @param root Root element
     */
    public EbicsGetHandler(Element root) {
        // Passes the root element to the superclass; the method name stays unset until accept
        // runs.
        super(root);
    }

    /* (non-Javadoc)
     * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.AbstractOrganizationGetHandler#accept(java.lang.String)
     */
    @Override
    public boolean accept(String formatName) {
        // Stays false unless the first part is exactly "ebics"; this check is case-sensitive,
        // unlike the later matching of the method name.
        boolean acknowledged = false;
        // The limit of 3 keeps any further colons inside the third part, e.g.
        // "ebics:getUserInfo:a:b" gives ["ebics", "getUserInfo", "a:b"], so the method name is
        // always the second segment alone.
        String[] splitArray = formatName.split(":", 3);
        String acceptanceCriteria = splitArray[0];
        if (acceptanceCriteria.equals("ebics")) {
            acknowledged = true;
            // This stores the method name for the later handleGetOrganization call. A missing
            // second colon-separated part is stored as an empty name, which is then reported.
            setMethodName(splitArray.length > 1 ? splitArray[1] : "");
        }
        // A rejected format leaves any method name stored by an earlier call untouched.
        return acknowledged;
    }

    /* (non-Javadoc)
     * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.AbstractOrganizationGetHandler#handleGetOrganization(java.lang.String, com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInput, com.elronor.collaboration.Party)
     */
    @Override
    public OrganizationDataOutput handleGetOrganization(String formatName,
                                                        OrganizationDataInput organizationInput, Party party)
    throws InvalidFormatException, ServerException {
        // The payload is built first, so an unknown method name fails with a ServerException
        // before party.getId() is read below.
        OrganizationDataOutput odo = new OrganizationDataOutput();
        odo.setOrganizationData(createElement(methodName, formatName, party));
        String organizationId;
        // The community list is not tied to the requesting party, so no organization id is
        // reported for it; every other method reports the party's id. The comparison ignores case,
        // so "getcommunitieslist" matches too.
        if (GETMETHOD.GETCOMMUNITIESLIST.toString().equalsIgnoreCase(methodName)) {
            organizationId = null;
        } else {
            organizationId = party.getId().toString();
        }
        odo.setOrganizationId(organizationId);
        try {
            // The payload is turned back into text only when debug logging is on, so the
            // IOException path can only be reached in that case.
            if (logger.isDebugEnabled()) {
                logger.debug(XMLUtil.toXMLString(odo.getOrganizationData()));
            }
        } catch (IOException e) {
            throw new ServerException("Error at parsing the created payload", e);
        }
        return odo;
    }

    /**
     * Creates the element and returns it.
     *
     * @param methodName Access method key
     * @param formatName Sets formatname
     * @param party Party
     *
     * @return Element
     *
     * @throws InvalidFormatException Format exception
     * @throws ServerException Server exception
     */
    protected org.w3c.dom.Element createElement(String methodName, String formatName, Party party)
    throws InvalidFormatException, ServerException {
        // The entity manager bound to the current context is passed to every method, but only the
        // two query-based constants use it; the user and certificate constants do their lookups
        // through other classes.
        EntityManager dsm = PersistenceUtil.currentEntityManager();

        // Empty dom4j document that Dom4JWriter fills; its root becomes the returned element.
        Document organizationData = DocumentHelper.createDocument();
        // A fresh XStream is built for each call and configured for this method name; see
        // getXStreamObject.
        XStream xStream = getXStreamObject(methodName);
        try {
            // Upper-casing with Locale.ROOT maps e.g. "getUserInfo" to "GETUSERINFO" whatever the
            // default locale is; under a Turkish locale the lowercase i would become a dotted
            // capital and valueOf would fail. The cast requires the party to be a LocalParty,
            // otherwise a ClassCastException escapes.
            EbicsElement ebicsElement = GETMETHOD.valueOf(methodName.toUpperCase(Locale.ROOT))
            .executeMethod(dsm, (LocalParty) party, formatName);
            xStream.marshal(ebicsElement, new Dom4JWriter(organizationData));
        } catch (IllegalArgumentException e) {
            throw new ServerException("There is no such method to call. Please check formatName parameter and try to call one of the methods: "
                                      + Arrays.toString(GETMETHOD.values()), e);
        }
        // Converts the dom4j root, named EbicsProfileManagement by its alias, into the W3C element
        // that the output bean stores.
        return (ElementUtil.toDomElement(organizationData.getRootElement()));
    }

    /**
     * Gets the parties as ebics element.
     *
     * @param parties Party list
     *
     * @return Ebics element
     */
    private static EbicsElement getPartiesAsEbicsElement(List<Party> parties) {
        // Wraps the parties as EbicsElement, then EbicsGetElement, then a party list; an empty
        // input gives an empty list rather than null.
        EbicsElement ebicsElement = new EbicsElement();
        EbicsGetElement ebicsGetElement = new EbicsGetElement();
        List<EbicsPartyElement> ebicsCommunityList = new ArrayList<EbicsPartyElement>();

        for (Party party : parties) {
            EbicsPartyElement ebicsCommunity = new EbicsPartyElement();
            // Uses getId().toString() here, whereas GETUSERINFO builds its bank entries from
            // getObjectIdAsString().
            ebicsCommunity.setPartyId(party.getId().toString());
            ebicsCommunity.setPartyName(party.getPartyName());
            List<String> partyRoutingIdList = new ArrayList<String>();
            // Routing ids are copied as plain strings, in the party's iteration order, and
            // marshalled as PartyRoutingId entries.
            for (RoutingId routingId : party.getRoutingIds()) {
                partyRoutingIdList.add(routingId.getId());
            }
            ebicsCommunity.setPartyRoutingIds(partyRoutingIdList);
            ebicsCommunityList.add(ebicsCommunity);
        }
        ebicsGetElement.setPartyList(ebicsCommunityList);
        ebicsElement.setEbicsGetElement(ebicsGetElement);
        return ebicsElement;
    }

    /**
     * Gets the x stream object.
     *
     * @param methodName Sets method name
     *
     * @return XStream
     */
    private XStream getXStreamObject(String methodName) {
        // A new instance per call, so the method-specific alias set below does not carry over to
        // later requests.
        XStream xStream = new XStream(new DomDriver());

        // Names the root element; the EbicsGet field wraps the EbicsGetElement that each GETMETHOD
        // fills.
        xStream.alias("EbicsProfileManagement", EbicsElement.class);
        xStream.aliasField("EbicsGet", EbicsElement.class, "ebicsGetElement");

        // Only the field the selected method fills gets a method-specific name; e.g.
        // "getLinkedParties" and "getCommunitiesList" both fill partyList, but it appears as
        // GetLinkedParties or GetCommunitiesList. Matching ignores case, and an unmatched name
        // registers nothing here before valueOf rejects it.
        if (GETMETHOD.GETCOMMUNITIESLIST.toString().equalsIgnoreCase(methodName)) {
            xStream.aliasAttribute(EbicsGetElement.class, "partyList", "GetCommunitiesList");
        } else if (GETMETHOD.GETLINKEDPARTIES.toString().equalsIgnoreCase(methodName)) {
            xStream.aliasAttribute(EbicsGetElement.class, "partyList", "GetLinkedParties");
        } else if (GETMETHOD.GETUSERS.toString().equalsIgnoreCase(methodName)) {
            xStream.aliasAttribute(EbicsGetElement.class, "ebicsUserList", "GetUsers");
        } else if (GETMETHOD.GETUSERINFO.toString().equalsIgnoreCase(methodName)) {
            xStream.aliasAttribute(EbicsGetElement.class, "ebicsUserInfo", "GetUserInfo");
        } else if (GETMETHOD.GETCERTIFICATES.toString().equalsIgnoreCase(methodName)) {
            xStream.aliasAttribute(EbicsGetElement.class, "ebicsCertificateList", "GetCertificates");
        }

        // These Party aliases apply to the two party-list methods and to the bank entry nested in
        // each subscription.
        xStream.alias("Party", EbicsPartyElement.class);
        xStream.aliasField("PartyId", EbicsPartyElement.class, "partyId");
        xStream.aliasField("PartyName", EbicsPartyElement.class, "partyName");
        xStream.aliasField("PartyRoutingIds", EbicsPartyElement.class, "partyRoutingIds");
        // Aliasing String makes the string entries of the routing-id list come out as
        // PartyRoutingId elements; because it is a class alias on this instance, it covers string
        // items in any collection marshalled with it.
        xStream.alias("PartyRoutingId", String.class);

        // The name User serves both as the class alias for GetUsers entries and as the field name
        // inside UserInfo.
        xStream.alias("User", EbicsUserElement.class);
        xStream.aliasField("UserId", EbicsUserElement.class, "userId");
        xStream.aliasField("UserName", EbicsUserElement.class, "userName");
        xStream.aliasField("EbicsId", EbicsUserElement.class, "ebicsId");
        xStream.aliasField("IsEnabled", EbicsUserElement.class, "isEnabled");
        xStream.aliasField("IsTransport", EbicsUserElement.class, "isTransport");

        xStream.alias("UserInfo", EbicsUserInfoElement.class);
        xStream.aliasField("User", EbicsUserInfoElement.class, "ebicsUserElement");
        xStream.aliasField("EbicsSubscriptions", EbicsUserInfoElement.class, "ebicsSubscriptionElementList");

        // Field names for each subscription that GETUSERINFO returns, including the nested bank
        // Party and the three certificate ids.
        xStream.alias("EbicsSubscription", EbicsSubscriptionElement.class);
        xStream.aliasField("Party", EbicsSubscriptionElement.class, "ebicsPartyElement");
        xStream.aliasField("SubscriptionState", EbicsSubscriptionElement.class, "subscriptionState");
        xStream.aliasField("SubscriptionOID", EbicsSubscriptionElement.class, "subscriptionOID");
        xStream.aliasField("HostId", EbicsSubscriptionElement.class, "hostId");
        xStream.aliasField("CustomerId", EbicsSubscriptionElement.class, "customerId");
        xStream.aliasField("ProtocolVersion", EbicsSubscriptionElement.class, "protocolVersion");
        xStream.aliasField("SignatureVersion", EbicsSubscriptionElement.class, "signatureVersion");
        xStream.aliasField("AuthenticationVersion", EbicsSubscriptionElement.class, "authenticationVersion");
        xStream.aliasField("EncryptionVersion", EbicsSubscriptionElement.class, "encryptionVersion");
        xStream.aliasField("SignatureCertId", EbicsSubscriptionElement.class, "signatureCertId");
        xStream.aliasField("AuthenticationCertId", EbicsSubscriptionElement.class, "authenticationCertId");
        xStream.aliasField("EncryptionCertId", EbicsSubscriptionElement.class, "encryptionCertId");

        // Certificate fields filled by GETCERTIFICATES; CertificateUsage holds either "Others" or
        // a key-usage string.
        xStream.alias("EbicsCertificate", EbicsCertificateElement.class);
        xStream.aliasField("CertificateId", EbicsCertificateElement.class, "certificateId");
        xStream.aliasField("CertificateFriendlyName", EbicsCertificateElement.class, "certificateFriendlyName");
        xStream.aliasField("CertificateSubjectName", EbicsCertificateElement.class, "certificateSubjectName");
        xStream.aliasField("CertificateSerialNumber", EbicsCertificateElement.class, "certificateSerialNumber");
        xStream.aliasField("CertificateUsage", EbicsCertificateElement.class, "certificateUsage");

        return xStream;
    }

    /**
     * Returns the method name.
     *
     * @return Methodname
     */
    public String getMethodName() {
        // Returns the value that accept stored last, or the value given directly to setMethodName.
        return methodName;
    }

    /**
     * Set the method name.
     *
     * @param methodName Sets the method name
     */
    public void setMethodName(String methodName) {
        // Setting the name directly bypasses accept, so a later handleGetOrganization uses the
        // name as given; it must match a GETMETHOD constant, ignoring case, or createElement
        // throws a ServerException.
        this.methodName = methodName;
    }

    /**
     * The Enum GETMETHOD.
     */
    private enum GETMETHOD {

        /** The GETCOMMUNITIESLIST . */
        GETCOMMUNITIESLIST {
            // Lists every LocalParty whose public business protocols include one of type "EBICS";
            // neither the party nor the format name narrows the query.
            @Override
            public EbicsElement executeMethod(EntityManager dsm, LocalParty party, String formatName)
            throws ServerException {
                LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, LocalParty.class);
                query.appendCollectionContainsVariable("publicBusinessProtocols", BusinessProtocol.class, "businessProtocol");
                query.appendAnd();
                query.appendEQ("businessProtocol.type", "EBICS");
                List<Party> ebicsParties = query.execute();
                return getPartiesAsEbicsElement(ebicsParties);
            }
        },
        /** The GETLINKEDPARTIES . */
        GETLINKEDPARTIES {
            // Finds remote parties that offer an EBICS business protocol and whose authorization
            // parties include the requesting local party; the conditions are joined with AND, and
            // the last one matches on that party's id.
            @Override
            public EbicsElement executeMethod(EntityManager dsm, LocalParty party, String formatName)
            throws ServerException {
                LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, RemoteParty.class);
                query.appendCollectionContainsVariable("businessProtocols", BusinessProtocol.class, "businessProtocol");
                query.appendAnd();
                query.appendEQ("businessProtocol.type", "EBICS");
                query.appendAnd();
                query.appendCollectionContainsVariable("authorizationParties", LocalParty.class, "customer");
                query.appendAnd();
                query.appendEQ("customer.id", party.getId());
                List<Party> ebicsLinkedParties = query.execute();
                return getPartiesAsEbicsElement(ebicsLinkedParties);
            }
        },
        /** The GETUSERS  . */
        GETUSERS {
            // Maps each human user from EbicsUserManager to a flat EbicsUserElement; an empty user
            // list yields an empty GetUsers list.
            @Override
            public EbicsElement executeMethod(EntityManager dsm, LocalParty party, String formatName)
            throws ServerException {
                EbicsUserManager ebicsUserManager = new EbicsUserManager(party);
                List<EbicsUser> ebicsUserList = ebicsUserManager.getEbicsHumanUsers();
                EbicsElement ebicsElement = new EbicsElement();
                EbicsGetElement ebicsGetElement = new EbicsGetElement();
                List<EbicsUserElement> ebicsUserElementList = new ArrayList<EbicsUserElement>();
                for (EbicsUser ebicsUser : ebicsUserList) {
                    // The first argument is the user's object id as a string, the same kind of id
                    // that GETUSERINFO looks up with getEbicsUserByOid.
                    EbicsUserElement ebicsUserElement = new EbicsUserElement(
                        ebicsUser.getObjectIdAsString(), ebicsUser.getUserName(), ebicsUser.getUserId(),
                        ebicsUser.isEnabled(), ebicsUser.isTransport());
                    ebicsUserElementList.add(ebicsUserElement);
                }
                ebicsGetElement.setEbicsUserList(ebicsUserElementList);
                ebicsElement.setEbicsGetElement(ebicsGetElement);
                return ebicsElement;
            }
        },
        /** The GETUSERINFO . */
        GETUSERINFO {
            @Override
            public EbicsElement executeMethod(EntityManager dsm, LocalParty party, String formatName)
            throws ServerException {
                // Takes the text after the last colon as the user's object id, e.g.
                // "ebics:getUserInfo:4711" gives "4711". With no third part, "ebics:getUserInfo"
                // gives "getUserInfo", which is then looked up as an id.
                String userOid = formatName.substring(formatName.lastIndexOf(':') + 1, formatName.length());
                EbicsElement ebicsElement = new EbicsElement();
                EbicsGetElement ebicsGetElement = new EbicsGetElement();
                try {
                    EbicsUserManager ebicsUserManager = new EbicsUserManager(party);
                    EbicsUser ebicsUser = ebicsUserManager.getEbicsUserByOid(userOid);
                    // An unknown id becomes an EbicsUserException, which the catch below turns
                    // into a ServerException carrying its message.
                    if (ebicsUser == null) {
                        throw new EbicsUserException("EBICS_USER_UNKNOWN", "error.ebicsUser.unknownUser");
                    }
                    Set<EbicsSubscription> ebicsSubscriptionSet = ebicsUser.getSubscriptions();
                    List<EbicsSubscriptionElement> ebicsSubscriptionList = new ArrayList<EbicsSubscriptionElement>();
                    // Each subscription adds one element that holds its bank party (object id,
                    // name and routing ids) plus the subscription's own fields.
                    for (EbicsSubscription ebicsSubscription : ebicsSubscriptionSet) {
                        Party bank = ebicsSubscription.getParty();
                        List<String> partyRoutingIdList = new ArrayList<String>();
                        for (RoutingId routingId : bank.getRoutingIds()) {
                            partyRoutingIdList.add(routingId.getId());
                        }
                        EbicsPartyElement ebicsPartyElement = new EbicsPartyElement(bank.getObjectIdAsString(), bank.getPartyName(), partyRoutingIdList);
                        EbicsSubscriptionElement ebicsSubscriptionElement = new EbicsSubscriptionElement(ebicsPartyElement, ebicsSubscription);
                        ebicsSubscriptionList.add(ebicsSubscriptionElement);
                    }
                    // The user element reuses the requested oid as its id instead of reading the
                    // id back from the user.
                    EbicsUserElement ebicsUserElement = new EbicsUserElement(
                        userOid, ebicsUser.getUserName(), ebicsUser.getUserId(),
                        ebicsUser.isEnabled(), ebicsUser.isTransport());
                    ebicsGetElement.setEbicsUserInfo(new EbicsUserInfoElement(ebicsUserElement, ebicsSubscriptionList));
                } catch (EbicsUserException e) {
                    throw new ServerException(e.getMessage(), e);
                }
                // Reached only when the lookup succeeded, so the EbicsGet element is set only when
                // user info is present.
                ebicsElement.setEbicsGetElement(ebicsGetElement);
                return ebicsElement;
            }
        },
        /** The GETCERTIFICATES . */
        GETCERTIFICATES {
            @Override
            public EbicsElement executeMethod(EntityManager dsm, LocalParty party, String formatName)
            throws ServerException {
                // The list is attached before it is filled, so the payload carries a
                // GetCertificates entry even when no certificates match.
                EbicsElement ebicsElement = new EbicsElement();
                EbicsGetElement ebicsGetElement = new EbicsGetElement();
                List<EbicsCertificateElement> ebicsCertificateElementList = new ArrayList<EbicsCertificateElement>();
                ebicsGetElement.setEbicsCertificateList(ebicsCertificateElementList);
                ebicsElement.setEbicsGetElement(ebicsGetElement);
                try {
                    // formatName ~ ebics:getCertificates:Signature|Authentication|Encryption|Public
                    String[] params = formatName.split(":");
                    // Without a limit the split keeps every part, e.g.
                    // "ebics:getCertificates:Signature" gives three parts, with params[2] =
                    // "Signature". Fewer than three parts raise an IllegalArgumentException that
                    // is not caught here but in createElement.
                    if (params.length < 3) {
                        String message = String.format("Invalid format for GetCertificates. Expect:%s, Receive:%s",
                                                       "ebics:getCertificates:xxxx", formatName);
                        throw new IllegalArgumentException(message);
                    }
                    String certType = params[2];
                    // The type is matched, ignoring case, against four names; any other value,
                    // such as "All", asks for the party's certificates with a null second
                    // argument.
                    List<ManagedX509Certificate> managedCertificateList = certType.equalsIgnoreCase("Signature") ?
                                                                          EbicsCertificate.getSigningCertificates(party) :
                                                                          certType.equalsIgnoreCase("Authentication") ?
                                                                          EbicsCertificate.getAuthenticationCertificates(party) :
                                                                          certType.equalsIgnoreCase("Encryption") ?
                                                                          EbicsCertificate.getEncryptionCertificates(party) :
                                                                          certType.equalsIgnoreCase("Public") ?
                                                                          EbicsCertificate.getPublicCertificates(party) :
                                                                          EbicsCertificate.getCertificates(party, null);
                    // A null or empty result leaves the already attached list empty.
                    if (managedCertificateList != null && managedCertificateList.size() > 0) {
                        for (ManagedX509Certificate managedX509Cert : managedCertificateList) {
                            EbicsCertificateElement ebicsCertificateElement = new EbicsCertificateElement();
                            X509Certificate x509Cert = managedX509Cert.getCertificate();
                            ebicsCertificateElement.setCertificateId(managedX509Cert.getId().toString());
                            ebicsCertificateElement.setCertificateFriendlyName(managedX509Cert.getFriendlyName());
                            ebicsCertificateElement.setCertificateSubjectName(x509Cert.getSubject().toString());
                            ebicsCertificateElement.setCertificateSerialNumber(x509Cert.getSerialNumber().toString());
                            // Usages flagged as other are reported as "Others"; every other usage
                            // is written as the string of its key-usage form.
                            if (managedX509Cert.getUsage().isOther()) {
                                ebicsCertificateElement.setCertificateUsage("Others");
                            } else {
                                ebicsCertificateElement.setCertificateUsage(managedX509Cert.getUsage().toKeyUsage().toString());
                            }
                            ebicsCertificateElementList.add(ebicsCertificateElement);
                        }
                        // Empties the returned list once its entries are copied; the output holds
                        // its own list, so the payload is not affected.
                        managedCertificateList.clear();
                    }
                } catch (CertificateManagementException ex) {
                    // Certificate management errors are rethrown as a ServerException with the
                    // same message.
                    throw new ServerException(ex.getMessage(), ex);
                }
                return ebicsElement;
            }
        };

        /**
         * Abstract method to call specified internal method.
         *
         * @param dsm Entity manager
         * @param organization organization whose get methods to be specified
         * @param formatName formatname
         *
         * @return Ebics element
         *
         * @throws ServerException Server exception
         */
        public abstract EbicsElement executeMethod(EntityManager dsm, LocalParty organization,
                                                   String formatName) throws ServerException;
    }
}
