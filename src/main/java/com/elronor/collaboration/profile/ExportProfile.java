package com.elronor.collaboration.profile;
import com.elronor.cachet.administration.User;
import com.elronor.collaboration.Contact;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.messagingprofile.EdifactMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.IdocMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.InHouseMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.TradacomsMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.VDAMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.X12MessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.XMLMessagingProfileRoutingId;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.util.codec.Base64;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * Default-encoding use is deliberate: contact notes are turned into bytes with the platform
 * charset before encoding.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ExportProfile
{
    private static final Logger logger = Logger.getLogger(ExportProfile.class);

    /**
     * The system temp directory plus a "profile" entry; for example, "/tmp" gives "/tmp/profile".
     * A temp directory that already ends in a separator gives a doubled separator.
     */
    protected static final String TEMP_FILE_PATH = System.getProperty("java.io.tmpdir") + File.separator + "profile";
    protected Party party;
    protected Element organizationProfileElement;
    protected Namespace namespace;
    protected DocumentFactory docFactory = DocumentFactory.getInstance();
    protected ImportExportDetails details = new ImportExportDetails();
    protected ProfileHelper helper = new ProfileHelper();
    protected ProfileIoUtil util;
    protected String password;
    protected Map<CertificateId, String> uniqueCertIds = new HashMap<CertificateId, String>();
    protected Map<String, String> transportUsers = new HashMap<String, String>();
    protected Map<String, String> transportCerts = new HashMap<String, String>();
    protected Map<String, Element> uniqueProtocolElements;
    protected Collection<Element> transportUserHomeDirElements = new ArrayList<Element>();
    protected boolean isRemoteParty;
    protected boolean isFromPeerNetwork;
    protected boolean isCommunityExport;
    protected boolean isCommunityExportAsPartner;
    protected boolean exportWebTraderAsNonHostedParty;
    /**
     * The four filters default to true. Turning off otherFilters drops administrative info,
     * routing ids, messaging profile routing ids and community membership.
     */
    protected boolean exportPartners = true;
    protected boolean integration = true;
    protected boolean trading = true;
    protected boolean otherFilters = true;
    protected boolean isIntegrationPickup;
    protected int trustedCertIndex = 1;

    /**
     * The last-modified stamp is written only when a party is set; the peer-network flag is always
     * written.
     */
    protected void addRootAttributes(Element rootElement)
    {
        if (party != null)
        {
            rootElement.addAttribute(ProfileConstant.LAST_MODIFIED.getValue(), Long.toString(party.getLastModified()));
        }
        rootElement.addAttribute(ProfileConstant.PEER_NETWORK_ATTR.getValue(),
                Boolean.toString(isFromPeerNetwork));
    }

    /**
     * Builds the administrative info block and appends it to the organization profile. Once
     * otherFilters is on, party, util and organizationProfileElement must be set.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "By Design")
    protected void buildAdministrativeInfoElement(String oldPartyName)
    {
        // With other filters off, no administrative info is written at all.
        if (!otherFilters)
        {
            return;
        }

        Element adminInfoElement = util.createCopElement(ProfileConstant.ADMINISTRATIVE_INFO);
        Element orgNameElement = util.createCopElement(ProfileConstant.ORGANIZATION_NAME, party.getPartyName());

        //add country code and desc information
        if (null != party.getCountryCode() && party.getCountryCode().contains("-"))
        {
            Element countryCodeElement = util.createCopElement(ProfileConstant.COUNTRY_CODE,
                    party.getCountryCode().substring(0, party.getCountryCode().indexOf("-")));
            Element countryCodeNameElement = util.createCopElement(ProfileConstant.COUNTRY_CODE_NAME,
                    party.getCountryCode().substring(party.getCountryCode().indexOf("-") + 1));
            adminInfoElement.add(countryCodeElement);
            adminInfoElement.add(countryCodeNameElement);
        }
        // Child order in the administrative info is country code and name, cloneable, organization
        // name, postal address, contacts, then the attribute template.
        Element cloneableElement = util.createCopElement(ProfileConstant.CLONEABLE.getValue(), party.isCloneable()? ProfileConstant.TRUE.getValue() : ProfileConstant.FALSE.getValue());
        adminInfoElement.add(cloneableElement);
        // A non-blank old name marks the export as a rename. The attribute sits on the
        // organization name element, next to the current name.
        if (!StringUtils.isBlank(oldPartyName))
        {
            // The guard skips building the message string when debug is off.
            if (logger.isDebugEnabled())
            {
                logger.debug("Including a rename request in exported profile; old name=" + oldPartyName + ", new name=" + party.getPartyName());
            }
            orgNameElement.addAttribute(ProfileConstant.OLD_NAME.getValue(), oldPartyName);
        }

        adminInfoElement.add(orgNameElement);

        // Community exports leave out the postal address; other exports write "NA" for street,
        // city and country.
        if (!isCommunityExport)
        {
            //Add postal address
            //make the below values as N/A
            Element postalElement = util.createCopElement(ProfileConstant.POSTAL_ADDRESS);
            postalElement.add(util.createCopElement(ProfileConstant.STREET, "NA"));
            postalElement.add(util.createCopElement(ProfileConstant.CITY, "NA"));
            postalElement.add(util.createCopElement(ProfileConstant.COUNTRY, "NA"));
            adminInfoElement.add(postalElement);
        }

        // WebTrader parties export no contacts unless exported as non-hosted. In that case there
        // is one contact per user, built from the user's name, email and "ui" preferences.
        if (!(party instanceof WebTraderParty))
        {
            //Loop for all Contact element
            for (Contact contact : party.getContacts())
            {

                buildContactElement(adminInfoElement, contact.getName(), contact.getTitle(),
                        contact.getEmail(), contact.getPhone(), contact.getNotes());
            }

        }
        else
        {
            if (exportWebTraderAsNonHostedParty)
            {
                // Must construct the contact from the User object
                for(User user : ((WebTraderParty) party).getUsers())
                {
                    // A missing preference gives null, which buildContactElement treats as blank
                    // and leaves out.
                    String phone = user.getPreference("ui", "contact.1.phone") == null ? null : user.getPreference("ui", "contact.1.phone").getValue();
                    String comment = user.getPreference("ui", "contact.1.comment") == null ? null : user.getPreference("ui", "contact.1.comment").getValue();
                    buildContactElement(adminInfoElement, user.getName(), null, user.getEmail(), phone, comment);
                }
            }
        }
      //Make default party attribute templates also part of administrative info
        adminInfoElement.add(util.createAttributesValueElement("DefaultPartyAttributeTemplate", party));

        organizationProfileElement.add(adminInfoElement);

    }

    /**
     * Adds one CONTACT under the shared CONTACTS element of adminInfoElement, creating that
     * element on first use, so a party with no contacts gets no CONTACTS element. Blank or null
     * fields are left out; a contact with every field blank still yields an empty CONTACT.
     */
    protected void buildContactElement(Element adminInfoElement, String name, String title, String email, String phone, String notes)
    {

        Element contactsElement = adminInfoElement.element(ProfileConstant.CONTACTS.getValue());
        if (contactsElement == null)
        {
            contactsElement = util.createCopElement(ProfileConstant.CONTACTS);
            adminInfoElement.add(contactsElement);
        }

        //Create contact information element
        Element contactElement = util.createCopElement(ProfileConstant.CONTACT);

        //Add personal name
        if (StringUtils.isNotBlank(name))
        {
            contactElement.add(util.createCopElement(ProfileConstant.PERSON_NAME, name));
        }


        //Add title
        if (StringUtils.isNotBlank(title))
        {
            contactElement.add(util.createCopElement(ProfileConstant.TITLE, title));
        }

        //Add email address
        if (!StringUtils.isBlank(email))
        {
            Element emailElement = util.createCopElement(ProfileConstant.EMAIL, email);
            contactElement.add(emailElement);
        }

        //Add phone number
        if (!StringUtils.isBlank(phone))
        {
            contactElement.add(util.createCopElement(ProfileConstant.PHONE, phone));
        }

        //Add notes
        if (!StringUtils.isBlank(notes))
        {
            // Notes are Base64 encoded from their bytes in the platform default charset; for
            // example, "hi" becomes "aGk=". Hosts with different default charsets can produce
            // different text for non-ASCII notes.
            contactElement.add(util.createCopElement(ProfileConstant.NOTES, Base64.encodeWithoutLineSuffix(notes.getBytes())));
        }
        contactsElement.add(contactElement);
    }

    /**
     * Adds one entry per messaging profile routing id of the party under rootElement, with fields
     * that depend on the id type.
     */
    protected void buildMessagingProfileRoutingIds(Element rootElement)
    {
        // Only local parties get messaging profile routing ids. For any non-null party that gets
        // past this check, the cast to LocalParty below holds.
        if ((party != null && !party.isLocal()) || !otherFilters)
        {
            return;
        }

        Element routingIdsElement = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_IDS);

        // Entries are written in the order the party returns them.
        for (MessagingProfileRoutingId messagingProfileRoutingId : ((LocalParty) party).getMessagingProfileRoutingIds())
        {
            Element idElement = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID);
            // The entry is attached before its children are added. dom4j keeps the same element,
            // so children added below still appear in the output. A type that matches none of the
            // branches below still yields an entry holding only isDefault and the type.
            routingIdsElement.add(idElement);

            //Add attribute "isDefault"
            idElement.addAttribute(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IS_DEFAULT.getValue(),
                    Boolean.toString(messagingProfileRoutingId.isDefault()));

            //Add the type
            Element type = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_TYPE,
                    messagingProfileRoutingId.getType());

            idElement.add(type);

            // Based on the messaging profile type, prepare the profile element.
            if ("IDOC".equals(messagingProfileRoutingId.getType()))
            {
                // IDOC writes the name and partner fields as empty text when they are null, so
                // those elements are always present; identification is passed as is.
                Element name = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME,
                        messagingProfileRoutingId.getName() != null ? messagingProfileRoutingId.getName() : "");
                idElement.add(name);

                Element partnerNumber = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_PARTNER_NUMBER,
                        ((IdocMessagingProfileRoutingId) messagingProfileRoutingId).getPartnerNumber() ==
                                null ? "" : ((IdocMessagingProfileRoutingId) messagingProfileRoutingId).getPartnerNumber());
                idElement.add(partnerNumber);

                Element partnerPort = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_PARTNER_PORT,
                        ((IdocMessagingProfileRoutingId) messagingProfileRoutingId).getPartnerPort() ==
                                null ? "" : ((IdocMessagingProfileRoutingId) messagingProfileRoutingId).getPartnerPort());
                idElement.add(partnerPort);

                Element partnerType = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_PARTNER_TYPE,
                        ((IdocMessagingProfileRoutingId) messagingProfileRoutingId).getPartnerType() ==
                                null ? "" : ((IdocMessagingProfileRoutingId) messagingProfileRoutingId).getPartnerType());
                idElement.add(partnerType);

                Element identification = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION,
                        ((IdocMessagingProfileRoutingId) messagingProfileRoutingId).getIdentification());
                idElement.add(identification);

                //Add OID
                Element messagingProfileRoutingdIdOid = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER,
                        messagingProfileRoutingId.getUniqueIdentifier());
                idElement.add(messagingProfileRoutingdIdOid);

            }
            else if ("TRADACOMS".equals(messagingProfileRoutingId.getType()))
            {
                Element name = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME,
                        messagingProfileRoutingId.getName() != null ? messagingProfileRoutingId.getName() : "");
                idElement.add(name);

                Element partnerNumber = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_TRANS_CODE,
                        ((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).getTransmissionCode() ==
                                null ? "" : ((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).getTransmissionCode());
                idElement.add(partnerNumber);

                Element partnerPort = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_TRANS_NAME,
                        ((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).getTransmissionName() ==
                                null ? "" : ((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).getTransmissionName());
                idElement.add(partnerPort);

                // Transmission reference and application id are written only when set. Code, name
                // and identification are always written.
                if (((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).getTransmissionRef() != null)
                {
                    Element partnerType = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_TRANS_REF,
                            ((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).getTransmissionRef() ==
                                    null ? "" : ((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).getTransmissionRef());
                    idElement.add(partnerType);
                }

                if (((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).getApplicationId() != null)
                {
                    Element internalSubIdentifier = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_APPLICATION_ID,
                            ((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).getApplicationId());
                    idElement.add(internalSubIdentifier);
                }

                Element identification = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION,
                        ((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).getIdentification());
                idElement.add(identification);

                //Add OID
                Element messagingProfileRoutingdIdOid = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER,
                        messagingProfileRoutingId.getUniqueIdentifier());
                idElement.add(messagingProfileRoutingdIdOid);
            }
            else if ("UN/EDIFACT".equals(messagingProfileRoutingId.getType()))
            {
                Element name = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME,
                        messagingProfileRoutingId.getName() != null ? messagingProfileRoutingId.getName() : "");
                idElement.add(name);

                Element qualifier = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_QUALIFIER,
                        ((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).getQualifier());
                idElement.add(qualifier);

                Element identification = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION,
                        ((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).getIdentification());
                idElement.add(identification);

                // Internal identification and sub-identification are optional. Qualifier,
                // identification and map-entire-interchange are always written.
                if (((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).getInternalIdentification() != null)
                {
                    Element internalIdentifier = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_INTERNAL_IDENTIFIER,
                            ((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).getInternalIdentification());
                    idElement.add(internalIdentifier);
                }

                if (((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).getInternalSubidentification() != null)
                {
                    Element internalSubIdentifier = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_INTERNAL_SUB_IDENTIFIER,
                            ((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).getInternalSubidentification());
                    idElement.add(internalSubIdentifier);
                }

                Element mapEntireInterchange = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_MAP_ENTIRE_INTERCHANGE,
                        Boolean.toString(((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).isMapEntireInterchange()));
                idElement.add(mapEntireInterchange);

                //Add OID
                Element messagingProfileRoutingdIdOid = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER,
                        messagingProfileRoutingId.getUniqueIdentifier());
                idElement.add(messagingProfileRoutingdIdOid);

            }
            else if ("ASC X12".equals(messagingProfileRoutingId.getType()))
            {
                Element name = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME,
                        messagingProfileRoutingId.getName() != null ? messagingProfileRoutingId.getName() : "");
                idElement.add(name);

                Element qualifier = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_QUALIFIER,
                        ((X12MessagingProfileRoutingId) messagingProfileRoutingId).getQualifier());
                idElement.add(qualifier);

                Element identification = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION,
                        ((X12MessagingProfileRoutingId) messagingProfileRoutingId).getIdentification());
                idElement.add(identification);

                // Application id is optional. Qualifier, identification and map-entire-interchange
                // are always written.
                if (((X12MessagingProfileRoutingId) messagingProfileRoutingId).getApplicationId() != null)
                {
                    Element internalSubIdentifier = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_APPLICATION_ID,
                            ((X12MessagingProfileRoutingId) messagingProfileRoutingId).getApplicationId());
                    idElement.add(internalSubIdentifier);
                }

                Element mapEntireInterchange = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_MAP_ENTIRE_INTERCHANGE,
                        Boolean.toString(((X12MessagingProfileRoutingId) messagingProfileRoutingId).isMapEntireInterchange()));
                idElement.add(mapEntireInterchange);

                //Add OID
                Element messagingProfileRoutingdIdOid = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER,
                        messagingProfileRoutingId.getUniqueIdentifier());
                idElement.add(messagingProfileRoutingdIdOid);

            }
            else if ("VDA".equals(messagingProfileRoutingId.getType()))
            {
                Element name = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME,
                        messagingProfileRoutingId.getName() != null ? messagingProfileRoutingId.getName() : "");
                idElement.add(name);

                Element identification = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION,
                        ((VDAMessagingProfileRoutingId) messagingProfileRoutingId).getIdentification());
                idElement.add(identification);

                //Add OID
                Element messagingProfileRoutingdIdOid = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER,
                        messagingProfileRoutingId.getUniqueIdentifier());
                idElement.add(messagingProfileRoutingdIdOid);

            }
            else if ("XML".equals(messagingProfileRoutingId.getType()))
            {

                Element name = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME,
                        messagingProfileRoutingId.getName() != null ? messagingProfileRoutingId.getName() : "");
                idElement.add(name);

                Element identification = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION,
                        ((XMLMessagingProfileRoutingId) messagingProfileRoutingId).getIdentification());
                idElement.add(identification);

                //Add OID
                Element messagingProfileRoutingdIdOid = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER,
                        messagingProfileRoutingId.getUniqueIdentifier());
                idElement.add(messagingProfileRoutingdIdOid);

            }
            else if ("IN-HOUSE".equals(messagingProfileRoutingId.getType()))
            {
                Element name = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME,
                        messagingProfileRoutingId.getName() != null ? messagingProfileRoutingId.getName() : "");
                idElement.add(name);

                Element identification = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION,
                        ((InHouseMessagingProfileRoutingId) messagingProfileRoutingId).getIdentification());
                idElement.add(identification);

                //Add OID
                Element messagingProfileRoutingdIdOid = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER,
                        messagingProfileRoutingId.getUniqueIdentifier());
                idElement.add(messagingProfileRoutingdIdOid);
            }
        }

        // Exclude empty routingId collections
        if (routingIdsElement.hasContent())
        {
            rootElement.add(routingIdsElement);
        }

    }

    /**
     * Writes the party's routing ids. Once otherFilters is on, party must be set.
     */
    protected void buildRoutingIds(Element rootElement)
    {

        if (!otherFilters)
        {
            return;
        }
        //Process Routing Ids with the first element as default
        Element routingIdsElement = util.createCopElement(ProfileConstant.ROUTING_IDS);

        // Built before the loop and added to the root at the end even when it stays empty, so
        // every export carries this element. Its namespace follows the same community switch as
        // the secondary entries placed in it.
        Element secondaryIdsElement = util.createElement(ProfileConstant.SECONDARY_ROUTING_IDS, null,
                !isCommunityExport ? ProfileConstant.NS_IPP : ProfileConstant.NS_ICP);

        Collection<RoutingId> routingIds = party.getRoutingIds();
        int idCount = 0;
        // Without PMAPI, the first id in iteration order becomes the primary ROUTING_ID and every
        // later one goes to the secondary list. For example, ids A, B, C put A under ROUTING_IDS
        // and B and C under the secondary element. PMAPI exports put all ids under ROUTING_IDS and
        // leave the secondary element empty.
        for (RoutingId routingId : routingIds)
        {
            Element routingIdElement;
            if (details.isFromPMAPI())
            {
                routingIdElement = util.createCopElement(ProfileConstant.ROUTING_ID, routingId.getId());
            }
            else if (idCount > 0)
            {
                routingIdElement = util.createElement(ProfileConstant.SECONDARY_ROUTING_ID, routingId.getId(),
                        !isCommunityExport ? ProfileConstant.NS_IPP : ProfileConstant.NS_ICP);
            }
            else
            {
                routingIdElement = util.createCopElement(ProfileConstant.ROUTING_ID, routingId.getId());
            }
            if (!StringUtils.isBlank(routingId.getType()))
            {
                routingIdElement.addAttribute(ProfileConstant.TYPE.getValue(), routingId.getType());
            }
            if (details.isFromPMAPI())
            {
                routingIdsElement.add(routingIdElement);
            }
            else if (idCount > 0)
            {
                secondaryIdsElement.add(routingIdElement);
            }
            else
            {
                routingIdsElement.add(routingIdElement);
            }
            // The counter advances for PMAPI exports too, but it is only read when PMAPI is off.
            idCount++;
        }
        // The primary list goes into the organization profile, while the secondary list goes into
        // the passed root element, so the two end up under different parents.
        organizationProfileElement.add(routingIdsElement);

        // add second and later routingIds with a unique namespace
        rootElement.add(secondaryIdsElement);
    }

    // Adds the authorized local parties as community subscriptions
    protected void buildCommunityMembership()
    {

        if (!otherFilters)
        {
            return;
        }

        // The subscription element is added even when no local parties are authorized, so it may
        // be empty.
        Element communitiesElement = util.createCopElement(ProfileConstant.COMMUNITY_SUBSCRIPTION);
        for (LocalParty localParty : party.getAuthorizationLocalParties())
        {
            //authorizedParty
            Element authorizedPartyElement = util.createCopElement(ProfileConstant.AUTHORIZED_PARTY, localParty.getPartyName());
            communitiesElement.add(authorizedPartyElement);
        }

        organizationProfileElement.add(communitiesElement);
    }
}
