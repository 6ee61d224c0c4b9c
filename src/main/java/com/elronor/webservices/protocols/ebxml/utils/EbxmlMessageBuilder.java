/*
 * Builds the SOAP elements of ebXML 2.0 messages, header blocks, manifest parts and error lists,
 * along with complete reply message objects for acknowledgments, errors, pongs and status requests
 * and responses. Most builders come in three overloads: one makes a new SOAP 1.1 factory, one uses
 * a caller's SOAPFactory, and one creates the node inside a given SOAPDocumentImpl. Fixed header
 * blocks receive a generated id, version 2.0 and SOAP mustUnderstand 1. Reply builders swap the
 * request's To and From and copy its CPAId and ConversationId. Acknowledgment references come from
 * the request's signature or are computed by digesting its attachments.
 */
package com.elronor.webservices.protocols.ebxml.utils;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.webservices.protocols.ebxml.AckRequested;
import com.elronor.webservices.protocols.ebxml.Acknowledgment;
import com.elronor.webservices.protocols.ebxml.Description;
import com.elronor.webservices.protocols.ebxml.Ebxml2Message;
import com.elronor.webservices.protocols.ebxml.EbxmlConstants;
import com.elronor.webservices.protocols.ebxml.ErrorList;
import com.elronor.webservices.protocols.ebxml.Hl7Payload;
import com.elronor.webservices.protocols.ebxml.MessageOrder;
import com.elronor.webservices.protocols.ebxml.MessageStatusType;
import com.elronor.webservices.protocols.ebxml.Party;
import com.elronor.webservices.protocols.ebxml.PartyId;
import com.elronor.webservices.protocols.ebxml.Reference;
import com.elronor.webservices.protocols.ebxml.Schema;
import com.elronor.webservices.protocols.ebxml.Service;
import com.elronor.webservices.protocols.ebxml.StatusRequest;
import com.elronor.webservices.protocols.ebxml.StatusResponse;
import com.elronor.webservices.soap.NonCanonicalizingEntityResolver;
import com.elronor.webservices.soap.SOAPConstants;
import com.elronor.webservices.soap.SOAPElementFactory;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.webservices.soap.versions.ver1_1.SOAPFactory1_1Impl;
import com.ibm.xml.dsig.DigestContext;
import com.ibm.xml.dsig.util.AdHocIDResolver;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static helper with no fields, so results depend only on the arguments, the generators in
 * EbxmlUtil and MessageUtil, the clock and, for status lookups, the persisted message states.
 */
public class EbxmlMessageBuilder {
    /**
     * Convenience overload that creates a new SOAP 1.1 factory on every call, so the header is not
     * tied to any message document the caller already holds.
     */
    public static SOAPElement createMessageHeader() throws SOAPException {
        return createMessageHeader(new SOAPFactory1_1Impl());
    }

    /**
     * Creates the bare MessageHeader element with the given factory, then lets buildMessageHeader
     * add the attributes shared with the document-based overload.
     */
    public static SOAPElement createMessageHeader(SOAPFactory factory)
            throws SOAPException {
        return buildMessageHeader(factory.createElement(SOAPName.create(
                "MessageHeader", EbxmlConstants.EBXML_NAMESPACE)));
    }

    /**
     * Creates the MessageHeader inside ownerDoc, so it can be appended to that document's SOAP
     * header, as createEncryptionEnvelope does.
     */
    public static SOAPElement createMessageHeader(SOAPDocumentImpl ownerDoc)
            throws SOAPException {
        return buildMessageHeader(SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("MessageHeader",
                        EbxmlConstants.EBXML_NAMESPACE)));
    }

    /**
     * Shared by both public header builders, so both get identical attributes. Each call generates
     * a new id, so two headers built in a row never share one unless the generator repeats. The
     * element comes back with no children; From, To, CPAId, ConversationId, Service, Action and
     * MessageData are appended by the caller afterwards.
     */
    protected static SOAPElement buildMessageHeader(SOAPElement msgHeader)
            throws SOAPException {
        msgHeader.addAttribute(SOAPName.create("id", EbxmlConstants.EBXML_NAMESPACE),
                MessageUtil.generateIDValue());
        msgHeader.addAttribute(SOAPName.create("version",
                        EbxmlConstants.EBXML_NAMESPACE), "2.0");
        // mustUnderstand uses the SOAP 1.1 envelope namespace, not the ebXML one, because it is a
        // SOAP header attribute. The value 1 requires a receiver that cannot process the block to
        // fault.
        msgHeader.addAttribute(SOAPName.create(
                        "mustUnderstand", SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                "1");
        return msgHeader;
    }

    /**
     * Single-party From built with a new SOAP 1.1 factory; see the factory overload for how type
     * and role are handled.
     */
    public static SOAPElement createFrom(String partyId, String type,
            String role) throws SOAPException {
        return createFrom(partyId, type, role, new SOAPFactory1_1Impl());
    }

    /**
     * Produces From with exactly one PartyId and at most one Role. A null type omits the type
     * attribute, but an empty or blank type is still written as is, unlike createPartyId, which
     * also skips blank types. For example, role "Buyer" adds a Role child, while role "  " adds
     * none.
     */
    public static SOAPElement createFrom(String partyId, String type,
            String role, SOAPFactory factory) throws SOAPException {
        SOAPElement from = factory.createElement(SOAPName.create("From", EbxmlConstants.EBXML_NAMESPACE));
        SOAPElement pid = factory.createElement(SOAPName.create("PartyId",
                        EbxmlConstants.EBXML_NAMESPACE));
        pid.addTextNode(partyId);
        // Only null is checked here, so type "" gives an empty type attribute.
        if (type != null)
            pid.addAttribute(SOAPName.create("type",
                    EbxmlConstants.EBXML_NAMESPACE), type);
        from.addChildElement(pid);
        // Role is optional, and null, empty and whitespace-only roles are all treated as absent.
        if (!StringUtil.isNullEmptyOrBlank(role)) {
            SOAPElement rl = factory.createElement(SOAPName.create(
                    "Role", EbxmlConstants.EBXML_NAMESPACE));
            rl.addTextNode(role);
            from.addChildElement(rl);
        }
        return from;
    }

    /**
     * Same structure as the factory overload, but the From and PartyId elements are created in
     * ownerDoc, so the result can be appended to that document's header.
     */
    public static SOAPElement createFrom(String partyId, String type,
            String role, SOAPDocumentImpl ownerDoc)
            throws SOAPException {
        SOAPElement from = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("From", EbxmlConstants.EBXML_NAMESPACE));
        SOAPElement pid = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("PartyId", EbxmlConstants.EBXML_NAMESPACE));
        pid.addTextNode(partyId);
        // As in the factory overload, only a null type suppresses the attribute.
        if (type != null)
            pid.addAttribute(SOAPName.create("type",
                    EbxmlConstants.EBXML_NAMESPACE), type);
        from.addChildElement(pid);
        if (!StringUtil.isNullEmptyOrBlank(role)) {
            SOAPElement rl = SOAPElementFactory.createElement(ownerDoc,
                    SOAPName.create("Role", EbxmlConstants.EBXML_NAMESPACE));
            rl.addTextNode(role);
            from.addChildElement(rl);
        }
        return from;
    }

    /**
     * Multi-party From built with a new SOAP 1.1 factory; the iterator is consumed by the call.
     */
    public static SOAPElement createFrom(Iterator partyIds, String role)
            throws SOAPException {
        return createFrom(partyIds, role, new SOAPFactory1_1Impl());
    }

    /**
     * Appends one PartyId per item, in iterator order, then an optional Role. Each item must be a
     * PartyId, or the cast throws ClassCastException. An empty iterator yields a From with no
     * PartyId child. The iterator is exhausted afterwards, so the caller needs a fresh one to walk
     * the parties again.
     */
    public static SOAPElement createFrom(Iterator partyIds, String role,
            SOAPFactory factory) throws SOAPException {
        SOAPElement from = factory.createElement(SOAPName.create("From", EbxmlConstants.EBXML_NAMESPACE));
        while (partyIds.hasNext()) {
            from.addChildElement(createPartyId((PartyId) partyIds.next()));
        }
        // Role goes after every PartyId, so the children keep PartyId-then-Role order.
        if (!StringUtil.isNullEmptyOrBlank(role)) {
            SOAPElement rl = factory.createElement(SOAPName.create(
                    "Role", EbxmlConstants.EBXML_NAMESPACE));
            rl.addTextNode(role);
            from.addChildElement(rl);
        }
        return from;
    }

    /**
     * Document-based multi-party From. The From element itself is created in ownerDoc; the PartyId
     * children come from createPartyId, and each item must again be a PartyId.
     */
    public static SOAPElement createFrom(Iterator partyIds, String role,
            SOAPDocumentImpl ownerDoc) throws SOAPException {
        SOAPElement from = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("From", EbxmlConstants.EBXML_NAMESPACE));
        while (partyIds.hasNext()) {
            from.addChildElement(createPartyId((PartyId) partyIds.next()));
        }
        if (!StringUtil.isNullEmptyOrBlank(role)) {
            SOAPElement rl = SOAPElementFactory.createElement(ownerDoc,
                    SOAPName.create("Role", EbxmlConstants.EBXML_NAMESPACE));
            rl.addTextNode(role);
            from.addChildElement(rl);
        }
        return from;
    }

    /**
     * Multi-party To built with a new SOAP 1.1 factory; it mirrors the From builder except for the
     * element name.
     */
    public static SOAPElement createTo(Iterator partyIds, String role)
            throws SOAPException {
        return createTo(partyIds, role, new SOAPFactory1_1Impl());
    }

    /**
     * Each iterator item becomes a PartyId child in order, and a non-blank role adds a trailing
     * Role. Items that are not PartyId objects throw ClassCastException, and an empty iterator
     * gives a To with no parties.
     */
    public static SOAPElement createTo(Iterator partyIds, String role,
            SOAPFactory factory) throws SOAPException {
        SOAPElement to = factory.createElement(SOAPName.create("To", EbxmlConstants.EBXML_NAMESPACE));
        while (partyIds.hasNext()) {
            to.addChildElement(createPartyId((PartyId) partyIds.next()));
        }
        if (!StringUtil.isNullEmptyOrBlank(role)) {
            SOAPElement rl = factory.createElement(SOAPName.create(
                    "Role", EbxmlConstants.EBXML_NAMESPACE));
            rl.addTextNode(role);
            to.addChildElement(rl);
        }
        return to;
    }

    /**
     * Document-based multi-party To. The To element is created in ownerDoc, and the iterator is
     * consumed the same way as in the factory overload.
     */
    public static SOAPElement createTo(Iterator partyIds, String role,
            SOAPDocumentImpl ownerDoc) throws SOAPException {
        SOAPElement to = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("To", EbxmlConstants.EBXML_NAMESPACE));
        while (partyIds.hasNext()) {
            to.addChildElement(createPartyId((PartyId) partyIds.next()));
        }
        if (!StringUtil.isNullEmptyOrBlank(role)) {
            SOAPElement rl = SOAPElementFactory.createElement(ownerDoc,
                    SOAPName.create("Role", EbxmlConstants.EBXML_NAMESPACE));
            rl.addTextNode(role);
            to.addChildElement(rl);
        }
        return to;
    }

    /**
     * PartyId built from a PartyId value object with a new SOAP 1.1 factory.
     */
    public static SOAPElement createPartyId(PartyId partyId)
            throws SOAPException {
        return createPartyId(partyId, new SOAPFactory1_1Impl());
    }

    /**
     * The party id text is always written. The type attribute is added only when getType is
     * non-blank, so "" and "   " both leave it out. This differs from the string-based From and To
     * builders, which write any non-null type.
     */
    public static SOAPElement createPartyId(PartyId partyId, SOAPFactory factory)
            throws SOAPException {
        SOAPElement pid = factory.createElement(SOAPName.create("PartyId",
                        EbxmlConstants.EBXML_NAMESPACE));
        pid.addTextNode(partyId.getPartyId());
        if (!StringUtil.isNullEmptyOrBlank(partyId.getType()))
            pid.addAttribute(SOAPName.create("type",
                    EbxmlConstants.EBXML_NAMESPACE), partyId.getType());
        return pid;
    }

    /**
     * Document-based PartyId, created in ownerDoc, with the same rule that a blank type is
     * omitted.
     */
    public static SOAPElement createPartyId(PartyId partyId,
            SOAPDocumentImpl ownerDoc) throws SOAPException {
        SOAPElement pid = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("PartyId", EbxmlConstants.EBXML_NAMESPACE));
        pid.addTextNode(partyId.getPartyId());
        if (!StringUtil.isNullEmptyOrBlank(partyId.getType()))
            pid.addAttribute(SOAPName.create("type",
                    EbxmlConstants.EBXML_NAMESPACE), partyId.getType());
        return pid;
    }

    /**
     * Single-party To built with a new SOAP 1.1 factory.
     */
    public static SOAPElement createTo(String partyId, String type, String role)
            throws SOAPException {
        return createTo(partyId, type, role, new SOAPFactory1_1Impl());
    }

    /**
     * Same rules as the single-party createFrom: only a null type omits the type attribute, and
     * Role is added only for non-blank text.
     */
    public static SOAPElement createTo(String partyId, String type,
            String role, SOAPFactory factory) throws SOAPException {
        SOAPElement to = factory.createElement(SOAPName.create("To", EbxmlConstants.EBXML_NAMESPACE));
        SOAPElement pid = factory.createElement(SOAPName.create("PartyId",
                        EbxmlConstants.EBXML_NAMESPACE));
        pid.addTextNode(partyId);
        if (type != null)
            pid.addAttribute(SOAPName.create("type",
                    EbxmlConstants.EBXML_NAMESPACE), type);
        to.addChildElement(pid);
        if (!StringUtil.isNullEmptyOrBlank(role)) {
            SOAPElement rl = factory.createElement(SOAPName.create(
                    "Role", EbxmlConstants.EBXML_NAMESPACE));
            rl.addTextNode(role);
            to.addChildElement(rl);
        }
        return to;
    }

    /**
     * Document-based single-party To. createEncryptionEnvelope uses it with values read from
     * another header, so any of them may be null there.
     */
    public static SOAPElement createTo(String partyId, String type,
            String role, SOAPDocumentImpl ownerDoc)
            throws SOAPException {
        SOAPElement to = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("To", EbxmlConstants.EBXML_NAMESPACE));
        SOAPElement pid = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("PartyId", EbxmlConstants.EBXML_NAMESPACE));
        pid.addTextNode(partyId);
        // Only null is checked, so an empty type read from a source header is copied as an empty
        // attribute.
        if (type != null)
            pid.addAttribute(SOAPName.create("type",
                    EbxmlConstants.EBXML_NAMESPACE), type);
        to.addChildElement(pid);
        if (!StringUtil.isNullEmptyOrBlank(role)) {
            SOAPElement rl = SOAPElementFactory.createElement(ownerDoc,
                    SOAPName.create("Role", EbxmlConstants.EBXML_NAMESPACE));
            rl.addTextNode(role);
            to.addChildElement(rl);
        }
        return to;
    }

    /**
     * MessageId with a new SOAP 1.1 factory; a blank id is replaced by a generated one.
     */
    public static SOAPElement createMessageId(String id) throws SOAPException {
        return createMessageId(id, new SOAPFactory1_1Impl());
    }

    /**
     * The element always has text. Null, empty or whitespace-only ids are replaced by
     * EbxmlUtil.generateMessageId, so createMessageId("  ") yields a new id rather than the
     * spaces. Any other string is used verbatim.
     */
    public static SOAPElement createMessageId(String id, SOAPFactory factory)
            throws SOAPException {
        SOAPElement msgId = factory.createElement(SOAPName.create(
                "MessageId", EbxmlConstants.EBXML_NAMESPACE));
        if (StringUtil.isNullEmptyOrBlank(id)) {
            id = EbxmlUtil.generateMessageId();
        }
        msgId.addTextNode(id);
        return msgId;
    }

    /**
     * Document-based MessageId with the same rule for blank ids.
     */
    public static SOAPElement createMessageId(String id,
            SOAPDocumentImpl ownerDoc) throws SOAPException {
        SOAPElement msgId = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("MessageId", EbxmlConstants.EBXML_NAMESPACE));
        if (StringUtil.isNullEmptyOrBlank(id)) {
            id = EbxmlUtil.generateMessageId();
        }
        msgId.addTextNode(id);
        return msgId;
    }

    /**
     * RefToMessageId with a new SOAP 1.1 factory; it may return null.
     */
    public static SOAPElement createRefToMessageId(String id)
            throws SOAPException {
        return createRefToMessageId(id, new SOAPFactory1_1Impl());
    }

    /**
     * Returns null instead of an element when id is null, empty or blank. Callers that append the
     * result must filter such ids first, as the template MessageData builders do by checking
     * refToMessageId before calling.
     */
    public static SOAPElement createRefToMessageId(String id,
            SOAPFactory factory) throws SOAPException {
        SOAPElement msgId = null;
        if (!StringUtil.isNullEmptyOrBlank(id)) {
            msgId = factory.createElement(SOAPName.create("RefToMessageId",
                            EbxmlConstants.EBXML_NAMESPACE));
            msgId.addTextNode(id);
        }
        return msgId;
    }

    /**
     * Document-based RefToMessageId; null is returned for a blank id, as in the factory overload.
     */
    public static SOAPElement createRefToMessageId(String id,
            SOAPDocumentImpl ownerDoc) throws SOAPException {
        SOAPElement msgId = null;
        if (!StringUtil.isNullEmptyOrBlank(id)) {
            msgId = SOAPElementFactory.createElement(ownerDoc,
                    SOAPName.create("RefToMessageId", EbxmlConstants.EBXML_NAMESPACE));
            msgId.addTextNode(id);
        }
        return msgId;
    }

    /**
     * Timestamp for the current time, built with a new SOAP 1.1 factory.
     */
    public static SOAPElement createTimestamp() throws SOAPException {
        return createTimestamp(new SOAPFactory1_1Impl());
    }

    /**
     * The text comes from MessageUtil.getCurrentDateTime, read when this runs, so two calls can
     * give different values.
     */
    public static SOAPElement createTimestamp(SOAPFactory factory)
            throws SOAPException {
        SOAPElement time = factory.createElement(SOAPName.create(
                "Timestamp", EbxmlConstants.EBXML_NAMESPACE));
        time.addTextNode(MessageUtil.getCurrentDateTime());
        return time;
    }

    /**
     * Current-time Timestamp created in ownerDoc.
     */
    public static SOAPElement createTimestamp(SOAPDocumentImpl ownerDoc)
            throws SOAPException {
        SOAPElement time = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("Timestamp", EbxmlConstants.EBXML_NAMESPACE));
        time.addTextNode(MessageUtil.getCurrentDateTime());
        return time;
    }

    /**
     * Timestamp for a caller-supplied time value rather than now.
     */
    public static SOAPElement createTimestamp(long timeStamp)
            throws SOAPException {
        return createTimestamp(timeStamp, new SOAPFactory1_1Impl());
    }

    /**
     * The long is formatted by MessageUtil.getFormattedTimestamp. createAcknowledgment and the
     * status response builders use this form to reproduce a stored time instead of the current
     * one.
     */
    public static SOAPElement createTimestamp(long timeStamp,
            SOAPFactory factory) throws SOAPException {
        SOAPElement time = factory.createElement(SOAPName.create(
                "Timestamp", EbxmlConstants.EBXML_NAMESPACE));
        time.addTextNode(MessageUtil.getFormattedTimestamp(timeStamp));
        return time;
    }

    /**
     * Document-based variant for a supplied time. buildAcknowledgment uses it so the Timestamp
     * shares the acknowledgment's document.
     */
    public static SOAPElement createTimestamp(long timeStamp,
            SOAPDocumentImpl ownerDoc) throws SOAPException {
        SOAPElement time = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("Timestamp", EbxmlConstants.EBXML_NAMESPACE));
        time.addTextNode(MessageUtil.getFormattedTimestamp(timeStamp));
        return time;
    }

    /**
     * TimeToLive built with a new SOAP 1.1 factory.
     */
    public static SOAPElement createTimeToLive(Date timeToLive)
            throws SOAPException {
        return createTimeToLive(timeToLive, new SOAPFactory1_1Impl());
    }

    /**
     * Formats a Date through MessageUtil.getFormattedTimestamp, the Date overload rather than the
     * long one. The template builders call this only when timeToLive is non-null.
     */
    public static SOAPElement createTimeToLive(Date timeToLive,
            SOAPFactory factory) throws SOAPException {
        SOAPElement time = factory.createElement(SOAPName.create(
                "TimeToLive", EbxmlConstants.EBXML_NAMESPACE));
        time.addTextNode(MessageUtil.getFormattedTimestamp(timeToLive));
        return time;
    }

    /**
     * Document-based TimeToLive.
     */
    public static SOAPElement createTimeToLive(Date timeToLive,
            SOAPDocumentImpl ownerDoc) throws SOAPException {
        SOAPElement time = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("TimeToLive", EbxmlConstants.EBXML_NAMESPACE));
        time.addTextNode(MessageUtil.getFormattedTimestamp(timeToLive));
        return time;
    }

    /**
     * Empty MessageData container; the caller must add MessageId, Timestamp and the other children
     * itself.
     */
    public static SOAPElement createMessageData() throws SOAPException {
        return createMessageData(new SOAPFactory1_1Impl());
    }

    public static SOAPElement createMessageData(SOAPFactory factory)
            throws SOAPException {
        return factory.createElement(SOAPName.create("MessageData",
                        EbxmlConstants.EBXML_NAMESPACE));
    }

    public static SOAPElement createMessageData(SOAPDocumentImpl ownerDoc)
            throws SOAPException {
        return SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("MessageData", EbxmlConstants.EBXML_NAMESPACE));
    }

    /**
     * MessageData holding a generated MessageId and the current Timestamp.
     */
    public static SOAPElement createTemplateMessageData() throws SOAPException {
        return createTemplateMessageData(new SOAPFactory1_1Impl());
    }

    /**
     * Appends MessageId first and then Timestamp. A new id is generated on every call, so each
     * template is unique.
     */
    public static SOAPElement createTemplateMessageData(SOAPFactory factory)
            throws SOAPException {
        SOAPElement md = factory.createElement(SOAPName.create(
                "MessageData", EbxmlConstants.EBXML_NAMESPACE));
        md.addChildElement(createMessageId(EbxmlUtil.generateMessageId()));
        md.addChildElement(createTimestamp());
        return md;
    }

    /**
     * The MessageData container is created in ownerDoc, and it is filled with a generated
     * MessageId and a current Timestamp.
     */
    public static SOAPElement createTemplateMessageData(SOAPDocumentImpl ownerDoc)
            throws SOAPException {
        SOAPElement md = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("MessageData", EbxmlConstants.EBXML_NAMESPACE));
        md.addChildElement(createMessageId(EbxmlUtil.generateMessageId()));
        md.addChildElement(createTimestamp());
        return md;
    }

    /**
     * Template MessageData with an optional reference to an earlier message, built with a new SOAP
     * 1.1 factory.
     */
    public static SOAPElement createTemplateMessageData(String messageId,
            String refToMessageId) throws SOAPException {
        return createTemplateMessageData(messageId, refToMessageId,
                new SOAPFactory1_1Impl());
    }

    /**
     * messageId may be blank, in which case createMessageId generates one. RefToMessageId is
     * appended after Timestamp only for a non-blank refToMessageId; the check also keeps the null
     * that createRefToMessageId returns for a blank id from being passed to addChildElement.
     */
    public static SOAPElement createTemplateMessageData(String messageId,
            String refToMessageId, SOAPFactory factory) throws SOAPException {
        SOAPElement md = factory.createElement(SOAPName.create(
                "MessageData", EbxmlConstants.EBXML_NAMESPACE));
        md.addChildElement(createMessageId(messageId));
        md.addChildElement(createTimestamp());
        if (!StringUtil.isNullEmptyOrBlank(refToMessageId)) {
            md.addChildElement(createRefToMessageId(refToMessageId));
        }
        return md;
    }

    /**
     * Document-based variant. createEncryptionEnvelope passes the source header's RefToMessageId
     * text here, so a request without one gives MessageData with only MessageId and Timestamp.
     */
    public static SOAPElement createTemplateMessageData(String messageId,
            String refToMessageId, SOAPDocumentImpl ownerDoc) throws SOAPException {
        SOAPElement md = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("MessageData", EbxmlConstants.EBXML_NAMESPACE));
        md.addChildElement(createMessageId(messageId));
        md.addChildElement(createTimestamp());
        if (!StringUtil.isNullEmptyOrBlank(refToMessageId)) {
            md.addChildElement(createRefToMessageId(refToMessageId));
        }
        return md;
    }

    /**
     * Template MessageData that carries a given time instead of now.
     */
    public static SOAPElement createTemplateMessageData(String messageId,
            String refToMessageId, long timeStamp) throws SOAPException {
        return createTemplateMessageData(messageId, refToMessageId, timeStamp,
                new SOAPFactory1_1Impl());
    }

    /**
     * Child order is MessageId, Timestamp and then the optional RefToMessageId. The timestamp is
     * formatted from the supplied value, so a resent message can keep its original time.
     */
    public static SOAPElement createTemplateMessageData(String messageId,
            String refToMessageId, long timeStamp,
            SOAPFactory factory) throws SOAPException {
        SOAPElement md = factory.createElement(SOAPName.create(
                "MessageData", EbxmlConstants.EBXML_NAMESPACE));
        md.addChildElement(createMessageId(messageId));
        md.addChildElement(createTimestamp(timeStamp));
        if (!StringUtil.isNullEmptyOrBlank(refToMessageId)) {
            md.addChildElement(createRefToMessageId(refToMessageId));
        }
        return md;
    }

    /**
     * Document-based template MessageData with an explicit timestamp.
     */
    public static SOAPElement createTemplateMessageData(String messageId,
            String refToMessageId, long timeStamp,
            SOAPDocumentImpl ownerDoc) throws SOAPException {
        SOAPElement md = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("MessageData", EbxmlConstants.EBXML_NAMESPACE));
        md.addChildElement(createMessageId(messageId));
        md.addChildElement(createTimestamp(timeStamp));
        if (!StringUtil.isNullEmptyOrBlank(refToMessageId)) {
            md.addChildElement(createRefToMessageId(refToMessageId));
        }
        return md;
    }

    /**
     * Full template MessageData with an optional TimeToLive, built with a new SOAP 1.1 factory.
     */
    public static SOAPElement createTemplateMessageData(String messageId,
            String refToMessageId, long timeStamp,
            Date timeToLive) throws SOAPException {
        return createTemplateMessageData(messageId, refToMessageId, timeStamp,
                timeToLive, new SOAPFactory1_1Impl());
    }

    /**
     * Builds MessageId, Timestamp, an optional RefToMessageId and, when timeToLive is non-null,
     * TimeToLive last. For example, ("", "m1", t, null) gives a generated MessageId, Timestamp t
     * and RefToMessageId m1, with no TimeToLive.
     */
    public static SOAPElement createTemplateMessageData(String messageId,
            String refToMessageId, long timeStamp, Date timeToLive,
            SOAPFactory factory) throws SOAPException {
        SOAPElement md = factory.createElement(SOAPName.create(
                "MessageData", EbxmlConstants.EBXML_NAMESPACE));
        md.addChildElement(createMessageId(messageId));
        md.addChildElement(createTimestamp(timeStamp));
        if (!StringUtil.isNullEmptyOrBlank(refToMessageId)) {
            md.addChildElement(createRefToMessageId(refToMessageId));
        }
        if (timeToLive != null) {
            md.addChildElement(createTimeToLive(timeToLive));
        }
        return md;
    }

    /**
     * Document-based variant of the full template, with the same child order and the same optional
     * rules.
     */
    public static SOAPElement createTemplateMessageData(String messageId,
            String refToMessageId, long timeStamp, Date timeToLive,
            SOAPDocumentImpl ownerDoc) throws SOAPException {
        SOAPElement md = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("MessageData", EbxmlConstants.EBXML_NAMESPACE));
        md.addChildElement(createMessageId(messageId));
        md.addChildElement(createTimestamp(timeStamp));
        if (!StringUtil.isNullEmptyOrBlank(refToMessageId)) {
            md.addChildElement(createRefToMessageId(refToMessageId));
        }
        if (timeToLive != null) {
            md.addChildElement(createTimeToLive(timeToLive));
        }
        return md;
    }

    /**
     * CPAId built with a new SOAP 1.1 factory.
     */
    public static SOAPElement createCPAId(String id) throws SOAPException {
        return createCPAId(id, new SOAPFactory1_1Impl());
    }

    /**
     * A null id becomes a single space, so the CPAId element always gets a text node. An empty or
     * blank id is written unchanged; unlike MessageId and ConversationId, nothing is generated.
     */
    public static SOAPElement createCPAId(String id, SOAPFactory factory)
            throws SOAPException {
        if (id == null)
            id = " ";
        SOAPElement cpaId = factory.createElement(SOAPName.create(
                "CPAId", EbxmlConstants.EBXML_NAMESPACE));
        cpaId.addTextNode(id);
        return cpaId;
    }

    /**
     * Document-based CPAId. createEncryptionEnvelope relies on the null-to-space rule when the
     * source header has no CPAId text.
     */
    public static SOAPElement createCPAId(String id, SOAPDocumentImpl ownerDoc)
            throws SOAPException {
        if (id == null)
            id = " ";
        SOAPElement cpaId = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("CPAId", EbxmlConstants.EBXML_NAMESPACE));
        cpaId.addTextNode(id);
        return cpaId;
    }

    /**
     * ConversationId built with a new SOAP 1.1 factory.
     */
    public static SOAPElement createConversationId(String id)
            throws SOAPException {
        return createConversationId(id, new SOAPFactory1_1Impl());
    }

    /**
     * Null, empty or blank ids are replaced by EbxmlUtil.generateConversationId, so the element is
     * never empty. createPingMessage and createStatusRequestMessage also start new conversations
     * through that generator.
     */
    public static SOAPElement createConversationId(String id,
            SOAPFactory factory) throws SOAPException {
        SOAPElement convId = factory.createElement(SOAPName.create(
                "ConversationId", EbxmlConstants.EBXML_NAMESPACE));
        if (StringUtil.isNullEmptyOrBlank(id)) {
            id = EbxmlUtil.generateConversationId();
        }
        convId.addTextNode(id);
        return convId;
    }

    /**
     * Document-based ConversationId with the same rule for blank ids.
     */
    public static SOAPElement createConversationId(String id,
            SOAPDocumentImpl ownerDoc) throws SOAPException {
        SOAPElement convId = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("ConversationId", EbxmlConstants.EBXML_NAMESPACE));
        if (StringUtil.isNullEmptyOrBlank(id)) {
            id = EbxmlUtil.generateConversationId();
        }
        convId.addTextNode(id);
        return convId;
    }

    /**
     * Service built with a new SOAP 1.1 factory.
     */
    public static SOAPElement createService(String service, String type)
            throws SOAPException {
        return createService(service, type, new SOAPFactory1_1Impl());
    }

    /**
     * The service text is always written. The type attribute is added only for a non-blank type,
     * so createEncryptionEnvelope's null type gives an untyped Service.
     */
    public static SOAPElement createService(String service, String type,
            SOAPFactory factory) throws SOAPException {
        SOAPElement serv = factory.createElement(SOAPName.create(
                "Service", EbxmlConstants.EBXML_NAMESPACE));
        serv.addTextNode(service);
        if (!StringUtil.isNullEmptyOrBlank(type)) {
            serv.addAttribute(SOAPName.create("type",
                    EbxmlConstants.EBXML_NAMESPACE), type);
        }
        return serv;
    }

    /**
     * Document-based Service.
     */
    public static SOAPElement createService(String service, String type,
            SOAPDocumentImpl ownerDoc) throws SOAPException {
        SOAPElement serv = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("Service", EbxmlConstants.EBXML_NAMESPACE));
        serv.addTextNode(service);
        if (!StringUtil.isNullEmptyOrBlank(type)) {
            serv.addAttribute(SOAPName.create("type",
                    EbxmlConstants.EBXML_NAMESPACE), type);
        }
        return serv;
    }

    /**
     * SyncReply built with a new SOAP 1.1 factory.
     */
    public static SOAPElement createSyncReply() throws SOAPException {
        return createSyncReply(new SOAPFactory1_1Impl());
    }

    /**
     * Carries the same generated id, version 2.0 and mustUnderstand 1 as MessageHeader. It also
     * has a SOAP actor naming the next SOAP node, so the block is aimed at the next hop rather
     * than the final receiver.
     */
    public static SOAPElement createSyncReply(SOAPFactory factory)
            throws SOAPException {
        SOAPElement syncReply = factory.createElement(SOAPName.create(
                "SyncReply", EbxmlConstants.EBXML_NAMESPACE));
        syncReply.addAttribute(SOAPName.create("id",
                        EbxmlConstants.EBXML_NAMESPACE), MessageUtil.generateIDValue());
        syncReply.addAttribute(SOAPName.create("version",
                        EbxmlConstants.EBXML_NAMESPACE), "2.0");
        syncReply.addAttribute(SOAPName.create(
                        "mustUnderstand", SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                "1");
        syncReply.addAttribute(SOAPName.create(
                "actor", SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                "http://schemas.xmlsoap.org/soap/actor/next");
        return syncReply;
    }

    /**
     * Document-based SyncReply with the same four attributes.
     */
    public static SOAPElement createSyncReply(SOAPDocumentImpl ownerDoc)
            throws SOAPException {
        SOAPElement syncReply = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("SyncReply", EbxmlConstants.EBXML_NAMESPACE));
        syncReply.addAttribute(SOAPName.create("id",
                        EbxmlConstants.EBXML_NAMESPACE), MessageUtil.generateIDValue());
        syncReply.addAttribute(SOAPName.create("version",
                        EbxmlConstants.EBXML_NAMESPACE), "2.0");
        syncReply.addAttribute(SOAPName.create(
                        "mustUnderstand", SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                "1");
        syncReply.addAttribute(SOAPName.create(
                "actor", SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                "http://schemas.xmlsoap.org/soap/actor/next");
        return syncReply;
    }

    /**
     * Appends a SyncReply built with a new SOAP 1.1 factory directly to header.
     */
    public static void addSyncReply(SOAPHeader header) throws SOAPException {
        header.addChildElement(createSyncReply(new SOAPFactory1_1Impl()));
    }

    /**
     * Appends a SyncReply built with the caller's factory to header.
     */
    public static void addSyncReply(SOAPHeader header, SOAPFactory factory)
            throws SOAPException {
        header.addChildElement(createSyncReply(factory));
    }

    /**
     * Appends a SyncReply created in ownerDoc, normally the header's own document.
     */
    public static void addSyncReply(SOAPHeader header, SOAPDocumentImpl ownerDoc)
            throws SOAPException {
        header.addChildElement(createSyncReply(ownerDoc));
    }

    /**
     * Creates the Acknowledgment in from's owner document, which must be a SOAPDocumentImpl or the
     * cast throws ClassCastException. Attributes are a generated id, version 2.0, mustUnderstand 1
     * and the next-node actor. Children are added in the order Timestamp, RefToMessageId and the
     * given From element itself.
     */
    public static SOAPElement createAcknowledgment(String refToMessageId,
            SOAPElement from) throws SOAPException {
        SOAPElement ack = SOAPElementFactory.createElement(
                (SOAPDocumentImpl) from.getOwnerDocument(),
                SOAPName.create("Acknowledgment", EbxmlConstants.EBXML_NAMESPACE));
        ack.addAttribute(SOAPName.create("id",
                        EbxmlConstants.EBXML_NAMESPACE), MessageUtil.generateIDValue());
        ack.addAttribute(SOAPName.create("version",
                        EbxmlConstants.EBXML_NAMESPACE), "2.0");
        ack.addAttribute(SOAPName.create(
                        "mustUnderstand", SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                "1");
        ack.addAttribute(SOAPName.create(
                "actor", SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                "http://schemas.xmlsoap.org/soap/actor/next");
        ack.addChildElement(createTimestamp());
        ack.addChildElement(createRefToMessageId(refToMessageId));
        ack.addChildElement(from);
        return ack;
    }

    /**
     * Same as the previous overload, but the Acknowledgment element is created in the explicit
     * ownerDoc instead of from's document. addAcknowledgment uses it with the response header's
     * document.
     */
    public static SOAPElement createAcknowledgment(String refToMessageId,
            SOAPElement from, SOAPDocumentImpl ownerDoc) throws SOAPException {
        SOAPElement ack = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("Acknowledgment", EbxmlConstants.EBXML_NAMESPACE));
        ack.addAttribute(SOAPName.create("id",
                        EbxmlConstants.EBXML_NAMESPACE), MessageUtil.generateIDValue());
        ack.addAttribute(SOAPName.create("version",
                        EbxmlConstants.EBXML_NAMESPACE), "2.0");
        ack.addAttribute(SOAPName.create(
                        "mustUnderstand", SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                "1");
        ack.addAttribute(SOAPName.create(
                "actor", SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                "http://schemas.xmlsoap.org/soap/actor/next");
        ack.addChildElement(createTimestamp());
        ack.addChildElement(createRefToMessageId(refToMessageId));
        ack.addChildElement(from);
        return ack;
    }

    /**
     * Reads the request's header and does nothing unless it contains an AckRequested element.
     * Otherwise it builds an Acknowledgment whose RefToMessageId is the request's MessageId and
     * whose From is the request header's From. It attaches signature references and appends the
     * result to response. response must belong to a SOAPDocumentImpl, because its document is cast
     * for the ack.
     */
    public static void addAcknowledgment(SOAPHeader response, SOAPMessage request)
            throws SOAPException {
        SOAPPart sp = request.getSOAPPart();
        SOAPEnvelope envelope = sp.getEnvelope();
        SOAPHeader header = envelope.getHeader();
        SOAPElement ackReq = EbxmlUtil.getAckReqeusted(header);
        if (ackReq != null) {
            // The request's MessageId becomes the ack's RefToMessageId, tying the acknowledgment
            // to the message it confirms.
            String id = EbxmlUtil.getMessageIdText(header);
            // EbxmlUtil.getFrom supplies the From element from the request header, and it is
            // appended as the acknowledgment's last attribute-free child before any references.
            SOAPElement ack = createAcknowledgment(id, EbxmlUtil.getFrom(header),
                    (SOAPDocumentImpl) response.getOwnerDocument());
            // References already in the request's signature are preferred; they are computed only
            // when this iterator is empty.
            Iterator refs = EbxmlUtil.getSignatureReferences(header);
            if (!refs.hasNext()) {
                // New references are built only when the AckRequested signed attribute holds the
                // text "true", compared without regard to case. A missing attribute, or any
                // other value, leaves refs empty.
                String signed = ackReq.getAttributeValue(SOAPName.create("signed",
                        EbxmlConstants.EBXML_NAMESPACE));
                if (signed != null
                        && signed.equalsIgnoreCase("true")) {
                    refs = buildSignedReferences(request);
                }
            }
            // Each reference is appended after From, in the order the iterator yields them; if
            // neither source has any, the ack has none.
            while (refs.hasNext()) {
                SOAPElement ref = (SOAPElement) refs.next();
                ack.addChildElement(ref);
            }
            // The ack is attached only after it is complete, so a SOAPException thrown while it is
            // being built leaves response unchanged.
            response.addChildElement(ack);
        }
    }

    /**
     * Returns an empty iterator when the message has no attachments or its envelope has no owner
     * DOM document. Otherwise it has EbxmlUtil build a signature element in the SOAP part. It then
     * runs DigestContext.digestManifest on the first xmldsig SignedInfo element and reads the
     * references back from the header's signature. Any exception, checked or unchecked, is
     * rethrown as a SOAPException with the cause attached.
     */
    public static Iterator buildSignedReferences(SOAPMessage message)
            throws SOAPException {
        Iterator refs = MessageUtil.getEmptyIterator();
        try {
            Iterator it = message.getAttachments();
            // Digests are only computed when at least one attachment exists; a message without
            // attachments keeps the empty iterator from the start.
            if (it.hasNext()) {
                SOAPPart sp = message.getSOAPPart();
                SOAPEnvelope envelope = sp.getEnvelope();
                Document domDoc = envelope.getOwnerDocument();
                if (domDoc != null) {
                    // Runs before the SignedInfo lookup below, which searches the same DOM
                    // document this call works on.
                    EbxmlUtil.buildSignatureElement(null, sp, message);
                    NodeList list = domDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                            "SignedInfo");
                    // Only the first SignedInfo found in document order is digested.
                    Element signedInfo = (Element) list.item(0);
                    DigestContext digestContext = new DigestContext();
                    // The entity resolver is given the whole message, so references can be
                    // resolved against its parts; same-document id references go through
                    // AdHocIDResolver over domDoc.
                    digestContext.setEntityResolver(new NonCanonicalizingEntityResolver(
                            message));
                    digestContext.setIDResolver(new AdHocIDResolver(domDoc));
                    digestContext.digestManifest(signedInfo);
                    SOAPHeader header = envelope.getHeader();
                    // The references are read from the header after digesting, so they reflect the
                    // state that digestManifest left behind.
                    refs = EbxmlUtil.getSignatureReferences(header);
                }
            }
            return refs;
        } catch (Exception e) {
            throw new SOAPException("buildSignedReferences caught Exception", e);
        }
    }

    /**
     * ackReq picks the mode, ignoring case. Null or "None" adds nothing, "Signed" adds an
     * AckRequested with signed true, and any other text, such as "Unsigned", adds one with signed
     * false. The element is created in the header's document, which must be a SOAPDocumentImpl.
     * Any failure, including a failed cast, is rethrown as a SOAPException.
     */
    public static void addAckRequested(SOAPHeader header, String ackReq)
            throws SOAPException {
        try {
            // The empty statement is the branch that leaves the header untouched.
            if (ackReq == null || ackReq.equalsIgnoreCase("None"))
                ;
            else {
                SOAPElement ackRequest = SOAPElementFactory.createElement(
                        (SOAPDocumentImpl) header.getOwnerDocument(),
                        SOAPName.create("AckRequested", EbxmlConstants.EBXML_NAMESPACE));
                ackRequest.addAttribute(SOAPName.create("id",
                                EbxmlConstants.EBXML_NAMESPACE), MessageUtil.generateIDValue());
                ackRequest.addAttribute(SOAPName.create(
                                "version", EbxmlConstants.EBXML_NAMESPACE),
                        "2.0");
                ackRequest.addAttribute(SOAPName.create(
                                "mustUnderstand",
                                SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                        "1");
                // The actor is the To party's message service handler, not the next hop, so only
                // the final receiving handler acts on the request.
                ackRequest.addAttribute(SOAPName.create(
                        "actor", SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                        "urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH");
                String signed = "false";
                // Case-insensitive match, so "SIGNED" and "signed" both ask for a signed
                // acknowledgment.
                if (ackReq.equalsIgnoreCase("Signed")) {
                    signed = "true";
                }
                ackRequest.addAttribute(SOAPName.create("signed",
                                EbxmlConstants.EBXML_NAMESPACE), signed);
                header.addChildElement(ackRequest);
            }
        } catch (Exception e) {
            throw new SOAPException("createAckRequested caught Exception", e);
        }
    }

    /**
     * Unlike the string overload, this one always adds an AckRequested. sign only chooses between
     * the literals "true" and "false" for the signed attribute. The element is created in the
     * header's document and appended to the header, and every failure is wrapped in a
     * SOAPException.
     */
    public static void addAckRequested(SOAPHeader header, boolean sign)
            throws SOAPException {
        try {
            SOAPElement ackRequest = SOAPElementFactory.createElement((SOAPDocumentImpl) header.getOwnerDocument(),
                    SOAPName.create("AckRequested", EbxmlConstants.EBXML_NAMESPACE));
            ackRequest.addAttribute(SOAPName.create("id",
                            EbxmlConstants.EBXML_NAMESPACE), MessageUtil.generateIDValue());
            ackRequest.addAttribute(SOAPName.create("version",
                            EbxmlConstants.EBXML_NAMESPACE), "2.0");
            ackRequest.addAttribute(SOAPName.create(
                            "mustUnderstand", SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                    "1");
            ackRequest.addAttribute(SOAPName.create(
                    "actor", SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                    "urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH");
            String signed = "false";
            if (sign)
                signed = "true";
            ackRequest.addAttribute(SOAPName.create("signed",
                            EbxmlConstants.EBXML_NAMESPACE), signed);
            header.addChildElement(ackRequest);
        } catch (Exception e) {
            throw new SOAPException("createAckRequested caught Exception", e);
        }

    }

    /**
     * AckRequested from a value object, built with a new SOAP 1.1 factory; it is returned rather
     * than appended.
     */
    public static SOAPElement createAckRequested(AckRequested ackReq)
            throws SOAPException {
        return createAckRequested(ackReq, new SOAPFactory1_1Impl());
    }

    /**
     * Every attribute is copied from ackReq rather than defaulted. getSOAPMustUnderstand maps to
     * "1" or "0", getSigned to the literal "true" or "false", and the id, version and actor are
     * written as returned.
     */
    public static SOAPElement createAckRequested(AckRequested ackReq,
            SOAPFactory factory) throws SOAPException {
        SOAPElement ackRequest = factory.createElement(SOAPName.create(
                "AckRequested", EbxmlConstants.EBXML_NAMESPACE));
        ackRequest.addAttribute(SOAPName.create("id",
                EbxmlConstants.EBXML_NAMESPACE), ackReq.getId());
        ackRequest.addAttribute(SOAPName.create("version",
                        EbxmlConstants.EBXML_NAMESPACE), ackReq.getVersion());
        ackRequest.addAttribute(SOAPName.create(
                        "mustUnderstand", SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                ackReq.getSOAPMustUnderstand() ? "1" : "0");
        ackRequest.addAttribute(SOAPName.create(
                "actor", SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                ackReq.getSOAPActor());
        String signed = "false";
        if (ackReq.getSigned()) {
            signed = "true";
        }
        ackRequest.addAttribute(SOAPName.create("signed",
                EbxmlConstants.EBXML_NAMESPACE), signed);
        return ackRequest;
    }

    /**
     * Document-based AckRequested from a value object, with the same attribute mapping.
     */
    public static SOAPElement createAckRequested(AckRequested ackReq,
            SOAPDocumentImpl ownerDoc) throws SOAPException {
        SOAPElement ackRequest = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("AckRequested", EbxmlConstants.EBXML_NAMESPACE));
        ackRequest.addAttribute(SOAPName.create("id",
                EbxmlConstants.EBXML_NAMESPACE), ackReq.getId());
        ackRequest.addAttribute(SOAPName.create("version",
                EbxmlConstants.EBXML_NAMESPACE), ackReq.getVersion());
        ackRequest.addAttribute(SOAPName.create("mustUnderstand",
                SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                ackReq.getSOAPMustUnderstand() ? "1" : "0");
        ackRequest.addAttribute(SOAPName.create("actor",
                SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                ackReq.getSOAPActor());
        String signed = "false";
        if (ackReq.getSigned()) {
            signed = "true";
        }
        ackRequest.addAttribute(SOAPName.create("signed",
                        EbxmlConstants.EBXML_NAMESPACE), signed);
        return ackRequest;
    }

    /**
     * MessageOrder built with a new SOAP 1.1 factory.
     */
    public static SOAPElement createMessageOrder(MessageOrder msgOrder)
            throws SOAPException {
        return createMessageOrder(msgOrder, new SOAPFactory1_1Impl());
    }

    /**
     * Copies the id, version and mustUnderstand (1 or 0) from msgOrder, then adds one
     * SequenceNumber child. Its text is the decimal form of the sequence number, so 42 becomes
     * "42". A status attribute is added only when a status is set, and it is written without a
     * namespace.
     */
    public static SOAPElement createMessageOrder(MessageOrder msgOrder,
            SOAPFactory factory) throws SOAPException {
        SOAPElement messageOrder = factory.createElement(SOAPName.create(
                "MessageOrder", EbxmlConstants.EBXML_NAMESPACE));
        messageOrder.addAttribute(SOAPName.create("id",
                EbxmlConstants.EBXML_NAMESPACE), msgOrder.getId());
        messageOrder.addAttribute(SOAPName.create("version",
                EbxmlConstants.EBXML_NAMESPACE), msgOrder.getVersion());
        messageOrder.addAttribute(SOAPName.create("mustUnderstand",
                SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                msgOrder.getSOAPMustUnderstand() ? "1" : "0");
        SOAPElement seq = factory.createElement(SOAPName.create(
                "SequenceNumber", EbxmlConstants.EBXML_NAMESPACE));
        seq.addTextNode(Long.valueOf(msgOrder.getSequenceNumber()).toString());
        if (msgOrder.getSequenceNumberStatus() != null) {
            seq.addAttribute(SOAPName.create("status"),
                    msgOrder.getSequenceNumberStatus().getValue());
        }
        messageOrder.addChildElement(seq);
        return messageOrder;
    }

    /**
     * Document-based MessageOrder. The SequenceNumber child is created in the same ownerDoc, so
     * both elements share a document.
     */
    public static SOAPElement createMessageOrder(MessageOrder msgOrder,
            SOAPDocumentImpl ownerDoc) throws SOAPException {
        SOAPElement messageOrder = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("MessageOrder", EbxmlConstants.EBXML_NAMESPACE));
        messageOrder.addAttribute(SOAPName.create("id",
                EbxmlConstants.EBXML_NAMESPACE), msgOrder.getId());
        messageOrder.addAttribute(SOAPName.create("version",
                EbxmlConstants.EBXML_NAMESPACE), msgOrder.getVersion());
        messageOrder.addAttribute(SOAPName.create("mustUnderstand",
                SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                msgOrder.getSOAPMustUnderstand() ? "1" : "0");
        SOAPElement seq = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("SequenceNumber", EbxmlConstants.EBXML_NAMESPACE));
        seq.addTextNode(Long.valueOf(msgOrder.getSequenceNumber()).toString());
        if (msgOrder.getSequenceNumberStatus() != null) {
            seq.addAttribute(SOAPName.create("status"),
                    msgOrder.getSequenceNumberStatus().getValue());
        }
        messageOrder.addChildElement(seq);
        return messageOrder;
    }

    /**
     * StatusRequest built with a new SOAP 1.1 factory.
     */
    public static SOAPElement createStatusRequest(StatusRequest statusRequest)
            throws SOAPException {
        return createStatusRequest(statusRequest, new SOAPFactory1_1Impl());
    }

    /**
     * Copies the id and version, then always adds a RefToMessageId child directly, without going
     * through createRefToMessageId, so even a blank reference produces the element.
     */
    public static SOAPElement createStatusRequest(StatusRequest statusRequest,
            SOAPFactory factory) throws SOAPException {
        SOAPElement sr = factory.createElement(SOAPName.create(
                "StatusRequest", EbxmlConstants.EBXML_NAMESPACE));
        sr.addAttribute(SOAPName.create("id",
                EbxmlConstants.EBXML_NAMESPACE), statusRequest.getId());
        sr.addAttribute(SOAPName.create("version",
                EbxmlConstants.EBXML_NAMESPACE), statusRequest.getVersion());
        SOAPElement refToMsgId = factory.createElement(SOAPName.create(
                "RefToMessageId",
                EbxmlConstants.EBXML_NAMESPACE));
        refToMsgId.addTextNode(statusRequest.getRefToMessageId());
        sr.addChildElement(refToMsgId);
        return sr;
    }

    /**
     * Document-based StatusRequest; the RefToMessageId child is created in the same ownerDoc.
     */
    public static SOAPElement createStatusRequest(StatusRequest statusRequest,
            SOAPDocumentImpl ownerDoc) throws SOAPException {
        SOAPElement sr = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("StatusRequest", EbxmlConstants.EBXML_NAMESPACE));
        sr.addAttribute(SOAPName.create("id",
                EbxmlConstants.EBXML_NAMESPACE), statusRequest.getId());
        sr.addAttribute(SOAPName.create("version",
                EbxmlConstants.EBXML_NAMESPACE), statusRequest.getVersion());
        SOAPElement refToMsgId = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("RefToMessageId", EbxmlConstants.EBXML_NAMESPACE));
        refToMsgId.addTextNode(statusRequest.getRefToMessageId());
        sr.addChildElement(refToMsgId);
        return sr;
    }

    /**
     * StatusResponse built with a new SOAP 1.1 factory.
     */
    public static SOAPElement createStatusResponse(StatusResponse statusResponse)
            throws SOAPException {
        return createStatusResponse(statusResponse, new SOAPFactory1_1Impl());
    }

    /**
     * getMessageStatus must be non-null, since its value is read for the messageStatus attribute.
     * RefToMessageId is always added. Timestamp is added only for statuses other than
     * NOT_RECOGNIZED and UNAUTHORIZED; for example, PROCESSED gets a formatted Timestamp, while
     * NOT_RECOGNIZED gets none. This matches createStatusResponseMessage, which sets a time only
     * for PROCESSED.
     */
    public static SOAPElement createStatusResponse(StatusResponse statusResponse,
            SOAPFactory factory) throws SOAPException {
        SOAPElement sr = factory.createElement(SOAPName.create(
                "StatusResponse", EbxmlConstants.EBXML_NAMESPACE));
        sr.addAttribute(SOAPName.create("id",
                EbxmlConstants.EBXML_NAMESPACE), statusResponse.getId());
        sr.addAttribute(SOAPName.create("version",
                EbxmlConstants.EBXML_NAMESPACE), statusResponse.getVersion());
        sr.addAttribute(SOAPName.create("messageStatus",
                        EbxmlConstants.EBXML_NAMESPACE),
                statusResponse.getMessageStatus().getValue());
        SOAPElement refToMsgId = factory.createElement(SOAPName.create(
                "RefToMessageId",
                EbxmlConstants.EBXML_NAMESPACE));
        refToMsgId.addTextNode(statusResponse.getRefToMessageId());
        sr.addChildElement(refToMsgId);
        // Both statuses are compared with equals on the constant, so a null status would already
        // have failed earlier when messageStatus was written.
        if (!MessageStatusType.NOT_RECOGNIZED.equals(statusResponse.getMessageStatus()) &&
                !MessageStatusType.UNAUTHORIZED.equals(statusResponse.getMessageStatus())) {
            SOAPElement timeStamp = factory.createElement(SOAPName.create(
                    "Timestamp",
                    EbxmlConstants.EBXML_NAMESPACE));
            timeStamp.addTextNode(MessageUtil.getFormattedTimestamp(statusResponse.getTimestamp()));
            sr.addChildElement(timeStamp);
        }
        return sr;
    }

    /**
     * Document-based StatusResponse with the same rule about when Timestamp is present.
     */
    public static SOAPElement createStatusResponse(StatusResponse statusResponse,
            SOAPDocumentImpl ownerDoc) throws SOAPException {
        SOAPElement sr = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("StatusResponse", EbxmlConstants.EBXML_NAMESPACE));
        sr.addAttribute(SOAPName.create("id",
                EbxmlConstants.EBXML_NAMESPACE), statusResponse.getId());
        sr.addAttribute(SOAPName.create("version",
                EbxmlConstants.EBXML_NAMESPACE), statusResponse.getVersion());
        sr.addAttribute(SOAPName.create("messageStatus",
                        EbxmlConstants.EBXML_NAMESPACE),
                statusResponse.getMessageStatus().getValue());
        SOAPElement refToMsgId = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("RefToMessageId", EbxmlConstants.EBXML_NAMESPACE));
        refToMsgId.addTextNode(statusResponse.getRefToMessageId());
        sr.addChildElement(refToMsgId);
        if (!MessageStatusType.NOT_RECOGNIZED.equals(statusResponse.getMessageStatus()) &&
                !MessageStatusType.UNAUTHORIZED.equals(statusResponse.getMessageStatus())) {
            SOAPElement timeStamp = SOAPElementFactory.createElement(ownerDoc,
                    SOAPName.create("Timestamp", EbxmlConstants.EBXML_NAMESPACE));
            timeStamp.addTextNode(MessageUtil.getFormattedTimestamp(statusResponse.getTimestamp()));
            sr.addChildElement(timeStamp);
        }
        return sr;
    }

    /**
     * Builds a whole reply message object rather than XML. It has a new MessageId, a
     * RefToMessageId pointing at the request, To and From swapped, CPAId and ConversationId
     * copied, and the ebXML message service with action Acknowledgment. The Acknowledgment block
     * takes the reply's From, which is the request's To, and every Reference found in the
     * request's signature.
     */
    public static Ebxml2Message createAckMessage(Ebxml2Message ackRequest)
            throws SOAPException {
        Ebxml2Message ackMsg = new Ebxml2Message();
        ackMsg.setMessageId(EbxmlUtil.generateMessageId());
        ackMsg.setRefToMessageId(ackRequest.getMessageId());
        ackMsg.setTo(ackRequest.getFrom());
        ackMsg.setFrom(ackRequest.getTo());
        ackMsg.setCPAId(ackRequest.getCPAId());
        ackMsg.setConversationId(ackRequest.getConversationId());
        ackMsg.setService(new Service("urn:oasis:names:tc:ebxml-msg:service"));
        ackMsg.setAction("Acknowledgment");
        // The ack keeps the request message itself; buildAcknowledgment later reads the request's
        // AckRequested through it.
        Acknowledgment ack = new Acknowledgment(ackRequest);
        ack.setRefToMessageId(ackRequest.getMessageId());
        ack.setFrom(ackMsg.getFrom());
        // Only existing signature references are copied here. If there are none,
        // buildAcknowledgment computes them when the request asked for a signed ack.
        Iterator it = EbxmlUtil.getSignatureReferences(ackRequest.getSOAPPart()
                .getEnvelope().getHeader());
        while (it.hasNext()) {
            ack.addReference((SOAPElement) it.next());
        }
        ackMsg.setAcknowledgment(ack);
        return ackMsg;
    }

    /**
     * Error reply addressed back to the sender: a new MessageId, RefToMessageId set to the
     * request, To and From swapped, CPAId and ConversationId copied, and action MessageError. The
     * ErrorList starts empty, so the caller must add errors to it.
     */
    public static Ebxml2Message createErrorMessage(Ebxml2Message request)
            throws SOAPException {
        Ebxml2Message errorMsg = new Ebxml2Message();
        errorMsg.setMessageId(EbxmlUtil.generateMessageId());
        errorMsg.setRefToMessageId(request.getMessageId());
        errorMsg.setService(new Service("urn:oasis:names:tc:ebxml-msg:service"));
        errorMsg.setAction("MessageError");
        errorMsg.setTo(request.getFrom());
        errorMsg.setFrom(request.getTo());
        errorMsg.setCPAId(request.getCPAId());
        errorMsg.setConversationId(request.getConversationId());
        ErrorList errorList = new ErrorList();
        errorMsg.setErrorList(errorList);
        return errorMsg;
    }

    /**
     * Pong reply to a ping. It refers to the ping's MessageId, swaps the parties and stays in the
     * ping's conversation and CPA. It carries no body block.
     */
    public static Ebxml2Message createPongMessage(Ebxml2Message ping)
            throws SOAPException {
        Ebxml2Message pingMsg = new Ebxml2Message();
        pingMsg.setMessageId(EbxmlUtil.generateMessageId());
        pingMsg.setRefToMessageId(ping.getMessageId());
        pingMsg.setService(new Service("urn:oasis:names:tc:ebxml-msg:service"));
        pingMsg.setAction("Pong");
        pingMsg.setTo(ping.getFrom());
        pingMsg.setFrom(ping.getTo());
        pingMsg.setCPAId(ping.getCPAId());
        pingMsg.setConversationId(ping.getConversationId());
        return pingMsg;
    }

    /**
     * New ping with no RefToMessageId. It starts a freshly generated conversation rather than
     * joining an existing one.
     */
    public static Ebxml2Message createPingMessage(Party to, Party from,
            String cpaId) throws SOAPException {
        Ebxml2Message pingMsg = new Ebxml2Message();
        pingMsg.setMessageId(EbxmlUtil.generateMessageId());
        pingMsg.setService(new Service("urn:oasis:names:tc:ebxml-msg:service"));
        pingMsg.setAction("Ping");
        pingMsg.setTo(to);
        pingMsg.setFrom(from);
        pingMsg.setCPAId(cpaId);
        pingMsg.setConversationId(EbxmlUtil.generateConversationId());
        return pingMsg;
    }

    /**
     * Builds a StatusResponse reply to a status request, which must carry a StatusRequest. The
     * referenced MessageId is looked up among stored UnpackagedMessageState rows for protocol
     * ebXML version 2.0. No match gives NOT_RECOGNIZED with no timestamp; a match gives PROCESSED,
     * with the state's transition time as the timestamp.
     */
    public static Ebxml2Message createStatusResponseMessage(Ebxml2Message statusRequest)
            throws SOAPException {
        Ebxml2Message statusResponseMsg = new Ebxml2Message();
        statusResponseMsg.setMessageId(EbxmlUtil.generateMessageId());
        statusResponseMsg.setRefToMessageId(statusRequest.getMessageId());
        statusResponseMsg.setService(new Service("urn:oasis:names:tc:ebxml-msg:service"));
        statusResponseMsg.setAction("StatusResponse");
        statusResponseMsg.setTo(statusRequest.getFrom());
        statusResponseMsg.setFrom(statusRequest.getTo());
        statusResponseMsg.setCPAId(statusRequest.getCPAId());
        statusResponseMsg.setConversationId(statusRequest.getConversationId());
        StatusRequest sr = statusRequest.getStatusRequest();
        UnpackagedMessageState state = findUnpackagedMessageState(
                sr.getRefToMessageId(),
                "ebXML",
                "2.0");
        StatusResponse statusResponse = new StatusResponse();
        statusResponse.setRefToMessageId(sr.getRefToMessageId());
        // A null state is how the lookup reports that no matching message was found.
        if (state == null) {
            statusResponse.setMessageStatus(MessageStatusType.NOT_RECOGNIZED);
        } else {
            statusResponse.setMessageStatus(MessageStatusType.PROCESSED);
            statusResponse.setTimestamp(state.getTransitionTime().getTime());
        }
        statusResponseMsg.setStatusResponse(statusResponse);
        return statusResponseMsg;
    }

    /**
     * Combines three equality conditions with AND (messageId, messagingProtocol and
     * protocolVersion) and returns the first result, cast to UnpackagedMessageState. The query is
     * built against PersistenceUtil's current entity manager. createStatusResponseMessage treats a
     * null result as an unknown message.
     */
    public static UnpackagedMessageState findUnpackagedMessageState(
            String messageId, String messagingProtocol, String protocolVersion) {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(
                        PersistenceUtil.currentEntityManager(),
                        UnpackagedMessageState.class);
        query.appendEQ("messageId", messageId);
        query.appendAnd();
        query.appendEQ("messagingProtocol",
                messagingProtocol);
        query.appendAnd();
        query.appendEQ("protocolVersion", protocolVersion);
        return (UnpackagedMessageState) query.findFirst();
    }

    /**
     * New status request that asks about refToMessageId. It gets its own generated MessageId and
     * conversation, and the message-level RefToMessageId is left unset; the reference travels only
     * inside the StatusRequest block.
     */
    public static Ebxml2Message createStatusRequestMessage(Party to, Party from,
            String cpaId, String refToMessageId) throws SOAPException {
        Ebxml2Message statusRequestMsg = new Ebxml2Message();
        statusRequestMsg.setMessageId(EbxmlUtil.generateMessageId());
        statusRequestMsg.setService(new Service("urn:oasis:names:tc:ebxml-msg:service"));
        statusRequestMsg.setAction("StatusRequest");
        statusRequestMsg.setTo(to);
        statusRequestMsg.setFrom(from);
        statusRequestMsg.setCPAId(cpaId);
        statusRequestMsg.setConversationId(EbxmlUtil.generateConversationId());
        StatusRequest sr = new StatusRequest();
        sr.setRefToMessageId(refToMessageId);
        statusRequestMsg.setStatusRequest(sr);
        return statusRequestMsg;
    }

    /**
     * Acknowledgment from a value object, built with a new SOAP 1.1 factory.
     */
    public static SOAPElement createAcknowledgment(Acknowledgment ack)
            throws SOAPException {
        return createAcknowledgment(ack, new SOAPFactory1_1Impl());
    }

    /**
     * Creates the bare element with the factory and delegates everything else to
     * buildAcknowledgment.
     */
    public static SOAPElement createAcknowledgment(Acknowledgment ack,
            SOAPFactory factory) throws SOAPException {
        return buildAcknowledgment(ack, factory.createElement(SOAPName.create(
                "Acknowledgment", EbxmlConstants.EBXML_NAMESPACE)));
    }

    /**
     * Creates the element in ownerDoc; buildAcknowledgment then creates its children in that same
     * document.
     */
    public static SOAPElement createAcknowledgment(Acknowledgment ack,
            SOAPDocumentImpl ownerDoc) throws SOAPException {
        return buildAcknowledgment(ack, SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("Acknowledgment", EbxmlConstants.EBXML_NAMESPACE)));
    }

    /**
     * Writes the attributes from ack, then Timestamp, RefToMessageId and From in that order, each
     * created in the acknowledgment element's document. References come from ack; when it has none
     * and the original request's AckRequested has signed set to true, they are computed from the
     * request by buildSignedReferences. The request must contain an AckRequested element, because
     * its signed attribute is read directly.
     */
    protected static SOAPElement buildAcknowledgment(Acknowledgment ack,
            SOAPElement acknowledgment) throws SOAPException {
        acknowledgment.addAttribute(SOAPName.create("id",
                EbxmlConstants.EBXML_NAMESPACE), ack.getId());
        acknowledgment.addAttribute(SOAPName.create("version",
                        EbxmlConstants.EBXML_NAMESPACE), ack.getVersion());
        acknowledgment.addAttribute(SOAPName.create(
                        "mustUnderstand", SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                ack.getSOAPMustUnderstand() ? "1" : "0");
        acknowledgment.addAttribute(SOAPName.create(
                "actor", SOAPConstants.SOAP_1_1_ENV_NAMESPACE), ack.getSOAPActor());
        // The owner document is cast to SOAPDocumentImpl, so the acknowledgment element must have
        // been created in one.
        acknowledgment.addChildElement(createTimestamp(ack.getTimestamp(),
                (SOAPDocumentImpl) acknowledgment.getOwnerDocument()));
        acknowledgment.addChildElement(createRefToMessageId(ack.getRefToMessageId(),
                (SOAPDocumentImpl) acknowledgment.getOwnerDocument()));
        Party fromParty = ack.getFrom();
        // From is rebuilt from the ack's Party, with its party ids and role, rather than reusing
        // an existing element.
        acknowledgment.addChildElement(createFrom(fromParty.getPartyIds(), fromParty.getRole(),
                (SOAPDocumentImpl) acknowledgment.getOwnerDocument()));
        SOAPMessage ackRequest = ack.getAckRequest();
        SOAPElement ackReq = EbxmlUtil.getAckReqeusted(ackRequest.getSOAPPart().getEnvelope().getHeader());
        String signed = ackReq.getAttributeValue(SOAPName.create("signed",
                EbxmlConstants.EBXML_NAMESPACE));
        // A missing signed attribute, or any value other than "true" in any case, counts as
        // unsigned.
        boolean signAck = signed != null && signed.equalsIgnoreCase("true");
        Iterator refs = ack.getReferences();
        if (!refs.hasNext() && signAck) {
            refs = buildSignedReferences(ackRequest);
        }
        while (refs.hasNext()) {
            SOAPElement ref = (SOAPElement) refs.next();
            Name name = ref.getElementName();
            // Declares the reference's own namespace on the element before it is moved under the
            // acknowledgment, so the binding stays with the element in its new position.
            fixNamespaceDecl(ref, name);
            acknowledgment.addChildElement(ref);
        }
        return acknowledgment;
    }

    /**
     * Does nothing when the name has no namespace URI. With a URI but no prefix, it sets a default
     * xmlns attribute in the xmlns namespace. With a prefix, it declares that prefix for the URI;
     * for example, an element named ds:Reference gets a declaration binding ds to its namespace.
     */
    private static void fixNamespaceDecl(SOAPElement element, Name name)
            throws SOAPException {
        String prefix = name.getPrefix();
        String uri = name.getURI();
        if (!StringUtil.isNullEmptyOrBlank(uri)) {
            if (StringUtil.isNullEmptyOrBlank(prefix)) {
                element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", uri);
            } else {
                element.addNamespaceDeclaration(prefix, uri);
            }
        }
    }

    /**
     * ErrorList built with a new SOAP 1.1 factory.
     */
    public static SOAPElement createErrorList(ErrorList errorList)
            throws SOAPException {
        return createErrorList(errorList, new SOAPFactory1_1Impl());
    }

    /**
     * Creates the bare ErrorList with the factory; buildErrorList fills it.
     */
    public static SOAPElement createErrorList(ErrorList errorList,
            SOAPFactory factory) throws SOAPException {
        return buildErrorList(errorList, factory.createElement(SOAPName.create(
                "ErrorList", EbxmlConstants.EBXML_NAMESPACE)));
    }

    /**
     * Creates the ErrorList in ownerDoc; its Error children are created in the same document.
     */
    public static SOAPElement createErrorList(ErrorList errorList,
            SOAPDocumentImpl ownerDoc) throws SOAPException {
        return buildErrorList(errorList, SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("ErrorList", EbxmlConstants.EBXML_NAMESPACE)));
    }

    /**
     * Copies the id, version, mustUnderstand (1 or 0) and the highest severity, which must be
     * non-null. It then appends one Error element per entry, in the collection's order. An empty
     * error list still gets all its attributes but no children.
     */
    protected static SOAPElement buildErrorList(ErrorList errorList,
            SOAPElement errorListElem)
            throws SOAPException {
        errorListElem.addAttribute(SOAPName.create("id",
                EbxmlConstants.EBXML_NAMESPACE), errorList.getId());
        errorListElem.addAttribute(SOAPName.create("version",
                        EbxmlConstants.EBXML_NAMESPACE), errorList.getVersion());
        errorListElem.addAttribute(SOAPName.create(
                        "mustUnderstand", SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                errorList.isSOAPMustUnderstand() ? "1" : "0");
        errorListElem.addAttribute(SOAPName.create("highestSeverity",
                        EbxmlConstants.EBXML_NAMESPACE), errorList.getHigestSeverity().getValue());

        Iterator it = errorList.getErrors().iterator();
        while (it.hasNext()) {
            // The fully qualified name is needed because this class is called Error, which would
            // otherwise resolve to java.lang.Error.
            com.elronor.webservices.protocols.ebxml.Error error = (com.elronor.webservices.protocols.ebxml.Error) it.next();
            errorListElem.addChildElement(createError(error,
                    (SOAPDocumentImpl) errorListElem.getOwnerDocument()));
        }
        return errorListElem;
    }

    /**
     * Single Error element built with a new SOAP 1.1 factory.
     */
    public static SOAPElement createError(com.elronor.webservices.protocols.ebxml.Error error) throws SOAPException {
        return createError(error, new SOAPFactory1_1Impl());
    }

    /**
     * Creates the bare Error element with the factory and delegates to buildError.
     */
    public static SOAPElement createError(com.elronor.webservices.protocols.ebxml.Error error, SOAPFactory factory) throws SOAPException {
        return buildError(error, factory.createElement(SOAPName.create(
                "Error", EbxmlConstants.EBXML_NAMESPACE)));
    }

    /**
     * Document-based Error; the Description child, if any, also comes from this document.
     */
    public static SOAPElement createError(com.elronor.webservices.protocols.ebxml.Error error, SOAPDocumentImpl ownerDoc) throws SOAPException {
        return buildError(error, SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("Error", EbxmlConstants.EBXML_NAMESPACE)));
    }

    /**
     * The id is written only when non-blank. codeContext, errorCode, severity and location are
     * always written, so getErrorCode and getSeverity must be non-null. A Description child with
     * an xml:lang attribute is added only when the error has one.
     */
    protected static SOAPElement buildError(com.elronor.webservices.protocols.ebxml.Error error,
            SOAPElement errorElem) throws SOAPException {
        if (!StringUtil.isNullEmptyOrBlank(error.getId()))
            errorElem.addAttribute(SOAPName.create("id",
                    EbxmlConstants.EBXML_NAMESPACE), error.getId());
        errorElem.addAttribute(SOAPName.create("codeContext",
                EbxmlConstants.EBXML_NAMESPACE), error.getCodeContext());
        errorElem.addAttribute(SOAPName.create("errorCode",
                        EbxmlConstants.EBXML_NAMESPACE),
                error.getErrorCode().getValue());
        errorElem.addAttribute(SOAPName.create("severity",
                        EbxmlConstants.EBXML_NAMESPACE),
                error.getSeverity().getValue());
        errorElem.addAttribute(SOAPName.create("location",
                EbxmlConstants.EBXML_NAMESPACE), error.getLocation());
        if (error.getDescription() != null) {
            Description dsc = error.getDescription();
            SOAPElement desc = SOAPElementFactory.createElement((SOAPDocumentImpl)
                        errorElem.getOwnerDocument(), SOAPName.create("Description",
                            EbxmlConstants.EBXML_NAMESPACE));
            // lang is qualified with the XML namespace, giving the standard xml:lang attribute
            // rather than an ebXML one.
            desc.addAttribute(SOAPName.create("lang",
                    EbxmlConstants.XML_NAMESPACE), dsc.getLang());
            desc.addTextNode(dsc.getDescription());
            errorElem.addChildElement(desc);
        }
        return errorElem;
    }

    /**
     * To-party AckRequested with generated values, built with a new SOAP 1.1 factory.
     */
    public static SOAPElement createToPartyAckRequested(boolean signed)
            throws SOAPException {
        return createToPartyAckRequested(signed, new SOAPFactory1_1Impl());
    }

    /**
     * Creates the bare AckRequested with the factory and lets buildToPartyAckRequested add the
     * attributes.
     */
    public static SOAPElement createToPartyAckRequested(boolean signed,
            SOAPFactory factory) throws SOAPException {
        return buildToPartyAckRequested(signed, factory.createElement(
                SOAPName.create("AckRequested", EbxmlConstants.EBXML_NAMESPACE)));
    }

    /**
     * Document-based variant; the element belongs to ownerDoc but is not appended anywhere.
     */
    public static SOAPElement createToPartyAckRequested(boolean signed,
            SOAPDocumentImpl ownerDoc) throws SOAPException {
        return buildToPartyAckRequested(signed, SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("AckRequested", EbxmlConstants.EBXML_NAMESPACE)));
    }

    /**
     * Same attribute set as the boolean addAckRequested: a generated id, version 2.0,
     * mustUnderstand 1 and the To-party MSH actor. signed is converted with Boolean.toString,
     * giving the same "true" or "false" literals.
     */
    protected static SOAPElement buildToPartyAckRequested(boolean signed,
            SOAPElement ackReq) throws SOAPException {
        ackReq.addAttribute(SOAPName.create("id",
                EbxmlConstants.EBXML_NAMESPACE), MessageUtil.generateIDValue());
        ackReq.addAttribute(SOAPName.create("version",
                        EbxmlConstants.EBXML_NAMESPACE), "2.0");
        ackReq.addAttribute(SOAPName.create(
                        "mustUnderstand", SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                "1");
        ackReq.addAttribute(SOAPName.create(
                "actor", SOAPConstants.SOAP_1_1_ENV_NAMESPACE),
                "urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH");
        ackReq.addAttribute(SOAPName.create("signed",
                EbxmlConstants.EBXML_NAMESPACE), Boolean.valueOf(signed)
                .toString());
        return ackReq;
    }

    /**
     * Empty Manifest with a generated id and version 2.0, built with a new SOAP 1.1 factory.
     */
    public static SOAPElement createManifest() throws SOAPException {
        return createManifest(new SOAPFactory1_1Impl());
    }

    /**
     * Carries no mustUnderstand attribute, because it is a body element rather than a header
     * block; the caller appends Reference children.
     */
    public static SOAPElement createManifest(SOAPFactory factory)
            throws SOAPException {
        SOAPElement man = factory.createElement(SOAPName.create(
                "Manifest", EbxmlConstants.EBXML_NAMESPACE));
        man.addAttribute(SOAPName.create("id",
                EbxmlConstants.EBXML_NAMESPACE), MessageUtil.generateIDValue());
        man.addAttribute(SOAPName.create("version",
                EbxmlConstants.EBXML_NAMESPACE), "2.0");
        return man;
    }

    /**
     * Document-based Manifest, used by createEncryptionEnvelope.
     */
    public static SOAPElement createManifest(SOAPDocumentImpl ownerDoc)
            throws SOAPException {
        SOAPElement man = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("Manifest", EbxmlConstants.EBXML_NAMESPACE));
        man.addAttribute(SOAPName.create("id",
                EbxmlConstants.EBXML_NAMESPACE), MessageUtil.generateIDValue());
        man.addAttribute(SOAPName.create("version",
                EbxmlConstants.EBXML_NAMESPACE), "2.0");
        return man;
    }

    /**
     * Reference to a MIME part, built with a new SOAP 1.1 factory.
     */
    public static SOAPElement createReference(String href)
            throws SOAPException {
        return createReference(href, new SOAPFactory1_1Impl());
    }

    /**
     * href is normalized to a cid URI: "part1@host" becomes "cid:part1@host", while
     * "cid:part1@host" is left alone. The check is case-sensitive, so "CID:x" gains a second
     * prefix. A null href throws NullPointerException. The XLink type is fixed to simple, and the
     * id is generated.
     */
    public static SOAPElement createReference(String href, SOAPFactory factory) throws SOAPException {
        if (!href.startsWith("cid:")) {
            href = "cid:" + href;
        }
        SOAPElement ref = factory.createElement(SOAPName.create(
                "Reference", EbxmlConstants.EBXML_NAMESPACE));
        ref.addAttribute(SOAPName.create("id",
                EbxmlConstants.EBXML_NAMESPACE), MessageUtil.generateIDValue());
        ref.addAttribute(SOAPName.create("type",
                EbxmlConstants.XLINK_NAMESPACE), "simple");
        ref.addAttribute(SOAPName.create("href",
                EbxmlConstants.XLINK_NAMESPACE), href);
        return ref;
    }

    /**
     * Document-based Reference with the same cid normalization.
     */
    public static SOAPElement createReference(String href,
            SOAPDocumentImpl ownerDoc) throws SOAPException {
        if (!href.startsWith("cid:")) {
            href = "cid:" + href;
        }
        SOAPElement ref = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("Reference", EbxmlConstants.EBXML_NAMESPACE));
        ref.addAttribute(SOAPName.create("id",
                EbxmlConstants.EBXML_NAMESPACE), MessageUtil.generateIDValue());
        ref.addAttribute(SOAPName.create("type",
                EbxmlConstants.XLINK_NAMESPACE), "simple");
        ref.addAttribute(SOAPName.create("href", EbxmlConstants.XLINK_NAMESPACE), href);
        return ref;
    }

    /**
     * Reference from a value object, built with a new SOAP 1.1 factory.
     */
    public static SOAPElement createReference(Reference reference)
            throws SOAPException {
        return createReference(reference, new SOAPFactory1_1Impl());
    }

    /**
     * Applies the same cid normalization to getXLinkHref, which must be non-null, and then passes
     * the normalized href to buildReference so that the object's own value is never used directly.
     */
    public static SOAPElement createReference(Reference reference,
            SOAPFactory factory) throws SOAPException {
        String href = reference.getXLinkHref();
        if (!href.startsWith("cid:")) {
            href = "cid:" + href;
        }
        return buildReference(reference, factory.createElement(SOAPName.create("Reference",
                EbxmlConstants.EBXML_NAMESPACE)), href);
    }

    /**
     * Document-based variant with the same href normalization.
     */
    public static SOAPElement createReference(Reference reference,
            SOAPDocumentImpl ownerDoc) throws SOAPException {
        String href = reference.getXLinkHref();
        if (!href.startsWith("cid:")) {
            href = "cid:" + href;
        }
        return buildReference(reference, SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("Reference", EbxmlConstants.EBXML_NAMESPACE)), href);
    }

    /**
     * The id and XLink type come from the object, and href is the already normalized value. The
     * role is written when non-empty, so a blank role, unlike a blank schema version, is still
     * written. Schema children come first and then Description children, each in list order. Each
     * Schema has a location and, when non-blank, a version.
     */
    protected static SOAPElement buildReference(Reference reference, SOAPElement ref, String href) throws SOAPException {
        ref.addAttribute(SOAPName.create("id",
                EbxmlConstants.EBXML_NAMESPACE), reference.getId());
        ref.addAttribute(SOAPName.create("type",
                EbxmlConstants.XLINK_NAMESPACE), reference.getXLinkType());
        ref.addAttribute(SOAPName.create("href",
                EbxmlConstants.XLINK_NAMESPACE), href);
        String role = reference.getXLinkRole();
        if (role != null && role.length() > 0) {
            ref.addAttribute(SOAPName.create("role",
                    EbxmlConstants.XLINK_NAMESPACE), role);
        }
        LinkedList schemas = reference.getSchemas();
        Iterator it = schemas.iterator();
        while (it.hasNext()) {
            Schema schema = (Schema) it.next();
            // addChildElement creates each Schema directly under ref, so it shares ref's document
            // without an extra factory.
            SOAPElement schemaElem = ref.addChildElement(SOAPName.create("Schema", EbxmlConstants.EBXML_NAMESPACE));
            schemaElem.addAttribute(SOAPName.create("location",
                    EbxmlConstants.EBXML_NAMESPACE), schema.getLocation());
            if (!StringUtil.isNullEmptyOrBlank(schema.getVersion())) {
                schemaElem.addAttribute(SOAPName.create("version",
                        EbxmlConstants.EBXML_NAMESPACE), schema.getVersion());
            }
        }
        LinkedList descriptions = reference.getDescriptions();
        Iterator descIt = descriptions.iterator();
        while (descIt.hasNext()) {
            Description description = (Description) descIt.next();
            SOAPElement descElem = ref.addChildElement(SOAPName.create("Description", EbxmlConstants.EBXML_NAMESPACE));
            descElem.addAttribute(SOAPName.create("lang",
                    EbxmlConstants.XML_NAMESPACE), description.getLang());
            // setTextContent replaces any existing text, so each Description holds exactly its one
            // string.
            descElem.setTextContent(description.getDescription());
        }
        return ref;
    }

    /**
     * Not called by buildReference, so callers that need an HL7 Payload must call it on the
     * Reference themselves. Nothing is added when the reference has no HL7 payload. The Payload
     * element is in the HL7 namespace, and its style, encoding and version attributes are
     * unqualified.
     */
    public static void buildHL7Payload(Reference reference, SOAPElement ref) throws SOAPException {
        Hl7Payload hl7Payload = reference.getHl7Payload();
        if (hl7Payload != null) {
            SOAPElement payloadElem = ref.addChildElement(SOAPName.create("Payload", EbxmlConstants.HL7_NAMESPACE));
            payloadElem.addAttribute(SOAPName.create("style"), hl7Payload.getStyle());
            payloadElem.addAttribute(SOAPName.create("encoding"), hl7Payload.getEncoding());
            payloadElem.addAttribute(SOAPName.create("version"), hl7Payload.getVersion());
        }
    }

    /**
     * Action built with a new SOAP 1.1 factory.
     */
    public static SOAPElement createAction(String action) throws SOAPException {
        return createAction(action, new SOAPFactory1_1Impl());
    }

    /**
     * The action text is written verbatim, with no blank check or default.
     */
    public static SOAPElement createAction(String action, SOAPFactory factory)
            throws SOAPException {
        SOAPElement act = factory.createElement(SOAPName.create(
                "Action", EbxmlConstants.EBXML_NAMESPACE));
        act.addTextNode(action);
        return act;
    }

    /**
     * Document-based Action, used by createEncryptionEnvelope for its fixed action.
     */
    public static SOAPElement createAction(String action,
            SOAPDocumentImpl ownerDoc) throws SOAPException {
        SOAPElement act = SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("Action", EbxmlConstants.EBXML_NAMESPACE));
        act.addTextNode(action);
        return act;
    }

    /**
     * DuplicateElimination built with a new SOAP 1.1 factory.
     */
    public static SOAPElement createDuplicateElimination()
            throws SOAPException {
        return createDuplicateElimination(new SOAPFactory1_1Impl());
    }

    /**
     * An empty marker element; its presence alone is the signal, so it has no attributes or text.
     */
    public static SOAPElement createDuplicateElimination(SOAPFactory factory)
            throws SOAPException {
        return factory.createElement(SOAPName.create(
                "DuplicateElimination",
                EbxmlConstants.EBXML_NAMESPACE));
    }

    /**
     * Document-based DuplicateElimination.
     */
    public static SOAPElement createDuplicateElimination(SOAPDocumentImpl ownerDoc)
            throws SOAPException {
        return SOAPElementFactory.createElement(ownerDoc,
                SOAPName.create("DuplicateElimination",
                        EbxmlConstants.EBXML_NAMESPACE));
    }

    /**
     * Builds a new ebXML message whose MessageHeader copies From, To, CPAId, ConversationId and
     * RefToMessageId out of encHeader. It uses the ebXML message service, action
     * Encapsulate-Encrypted and a new MessageId. The body gets a Manifest with one Reference to a
     * fixed content id. Only the envelope is returned; the Ebxml2Message that owns it is not.
     */
    public static SOAPEnvelope createEncryptionEnvelope(SOAPHeader encHeader) throws SOAPException {
        Ebxml2Message ebxmlMsg = new Ebxml2Message();
        SOAPPart sp = ebxmlMsg.getSOAPPart();
        SOAPEnvelope envelope = sp.getEnvelope();
        SOAPHeader header = envelope.getHeader();
        // Every child below is created in this document, so all of them can be appended to this
        // envelope's header and body.
        SOAPDocumentImpl ownerDoc = (SOAPDocumentImpl) header.getOwnerDocument();
        SOAPElement msgHeader = createMessageHeader(ownerDoc);
        msgHeader.addChildElement(createFrom(EbxmlUtil.getFromPartyIdText(encHeader),
                EbxmlUtil.getFromPartyIdType(encHeader), EbxmlUtil.getFromRoleText(encHeader), ownerDoc));
        msgHeader.addChildElement(createTo(EbxmlUtil.getToPartyIdText(encHeader),
                EbxmlUtil.getToPartyIdType(encHeader), EbxmlUtil.getToRoleText(encHeader), ownerDoc));
        // A source header without CPAId text gives a CPAId of one space, through createCPAId's
        // null rule.
        msgHeader.addChildElement(createCPAId(EbxmlUtil.getCPAIdText(encHeader), ownerDoc));
        // A missing or blank source ConversationId is replaced by a generated one.
        msgHeader.addChildElement(createConversationId(EbxmlUtil.getConversationIdText(encHeader),
                ownerDoc));
        msgHeader.addChildElement(createService("urn:oasis:names:tc:ebxml-msg:service", null, ownerDoc));
        msgHeader.addChildElement(createAction("Encapsulate-Encrypted", ownerDoc));
        // The RefToMessageId is copied only when encHeader has non-blank text for it; otherwise
        // MessageData holds just MessageId and Timestamp.
        msgHeader.addChildElement(createTemplateMessageData(EbxmlUtil.generateMessageId(),
                                                    EbxmlUtil.getRefToMessageIdText(encHeader), ownerDoc));
        header.addChildElement(msgHeader);
        SOAPBody body = envelope.getBody();
        SOAPElement manifest = createManifest(ownerDoc);
        // The href already starts with cid:, so createReference leaves it unchanged.
        manifest.addChildElement(createReference("cid:ebXML-Message-Header@ebXML-MSH.com", ownerDoc));
        body.addChildElement(manifest);
        return envelope;
    }
}
