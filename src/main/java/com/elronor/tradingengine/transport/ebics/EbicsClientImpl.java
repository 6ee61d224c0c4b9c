/*
 * Drives one EBICS exchange for a single EbicsMessage: key initialisation, key renewal, locking,
 * bank key import, upload and download. Each constructor builds a chain of bank, partner and user
 * protocol objects and an EbicsSession over them. Each later operation builds a KeyManagement or
 * FrenchTransfer on that same session. Before transfers and key renewals, setBankKeysFromStorage
 * must load the bank's stored keys into the bank object. The protocol version read at construction
 * picks the H002 or H003/H004 branches throughout. Results flow back into the message as order
 * ids, metadata and order info, and into the subscription through committed entity manager
 * transactions.
 */
package com.elronor.tradingengine.transport.ebics;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.EBICSReference;
import com.elronor.collaboration.Ebics;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.transport.ebics.EbicsOrderNumber;
import com.elronor.collaboration.transport.ebics.EbicsPollingExchangePoint;
import com.elronor.collaboration.transport.ebics.EbicsTools;
import com.elronor.collaboration.transport.ebics.users.EbicsSubscription;
import com.elronor.collaboration.transport.ebics.users.EbicsUser;
import com.elronor.common.system.SystemProperties;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.CertificateUsage;
import com.elronor.crossworks.certmgmt.IncompleteCertificatePathException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PublicKey;
import com.elronor.crossworks.certmgmt.PublicKeyUtil;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.ebics.business.EbicsPartnerImpl;
import com.elronor.tradingengine.transport.ebics.business.EbicsProtocolBank;
import com.elronor.tradingengine.transport.ebics.business.EbicsProtocolBankImpl;
import com.elronor.tradingengine.transport.ebics.business.EbicsProtocolPartner;
import com.elronor.tradingengine.transport.ebics.business.EbicsProtocolUser;
import com.elronor.tradingengine.transport.ebics.business.EbicsSignature;
import com.elronor.tradingengine.transport.ebics.business.EbicsSigner;
import com.elronor.tradingengine.transport.ebics.business.EbicsUserImpl;
import com.elronor.tradingengine.transport.ebics.contentFactory.VirtualDataContentFactory;
import com.elronor.tradingengine.transport.ebics.exception.EbicsClientException;
import com.elronor.util.codec.Base64;

import de.businesslogics.bcs.core.YYMMDD;
import de.businesslogics.ebics.client.DifferingKeyDigestException;
import de.businesslogics.ebics.client.EbicsBusinessUser;
import de.businesslogics.ebics.client.EbicsHttpEngine;
import de.businesslogics.ebics.client.EbicsSession;
import de.businesslogics.ebics.client.FetchTransferState;
import de.businesslogics.ebics.client.FrenchTransfer;
import de.businesslogics.ebics.client.KeyManagement;
import de.businesslogics.ebics.client.SendTransferState;
import de.businesslogics.ebics.schema.Base64Element;
import de.businesslogics.ebics.schema.Token;
import de.businesslogics.ebics.schema.h003.FDLOrderParams;
import de.businesslogics.ebics.schema.h003.FULOrderParams;
import de.businesslogics.ebics.schema.h003.FileFormat;
import de.businesslogics.ebics.schema.orders.DateRange;
import de.businesslogics.ebics.schema.request.OrderID;
import de.businesslogics.ebics.schema.request.OrderType;
import de.businesslogics.ebics.schema.request.Product;
import de.businesslogics.ebics.schema.response.EbicsException;
import de.businesslogics.ebics.schema.response.InvalidUserOrStateException;
import de.businesslogics.ebics.schema.signature.RSAKeyValue;
import de.businesslogics.ebics.schema.signature.X509Data;
import de.businesslogics.ebics.schema.types.AuthenticationPubKeyInfo;
import de.businesslogics.ebics.schema.types.AuthenticationVersion;
import de.businesslogics.ebics.schema.types.EncryptionPubKeyInfo;
import de.businesslogics.ebics.schema.types.EncryptionVersion;
import de.businesslogics.ebics.schema.types.Parameter;
import de.businesslogics.ebics.schema.types.ProtocolVersion;
import de.businesslogics.ebics.schema.types.PubKeyValue;
import de.businesslogics.ebics.schema.types.ReturnCode;
import de.businesslogics.ebics.schema.types.SignatureVersion;
import de.businesslogics.ebics.schema.types.XMLDate;
import de.businesslogics.io.ContentFactory;
import de.businesslogics.zkasecurity.E001PublicKey;
import de.businesslogics.zkasecurity.E002PublicKey;
import de.businesslogics.zkasecurity.X001PublicKey;
import de.businesslogics.zkasecurity.X002PublicKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class EbicsClientImpl implements EbicsClient {

    private static final Logger logger = Logger.getLogger(EbicsClientImpl.class.getName());
    /**
     * Bank-side protocol object built from the message's host id and URL. setBankKeysFromStorage
     * installs the bank's stored keys and digests on it, and updateBankKeys reads key info and
     * digests back from it.
     */
    private EbicsProtocolBank ebicsProtocolBank;
    /**
     * Partner object wrapping the bank object. It supplies the partner id for signers and the
     * authentication and encryption certificates sent in key orders.
     */
    private EbicsProtocolPartner ebicsProtocolPartner;
    /**
     * User object wrapping the partner, the message user and the subscription. It supplies the
     * signing certificate and the security medium used for signers.
     */
    private EbicsProtocolUser ebicsProtocolUser;
    /**
     * Session over the user chain and the HTTP engine. Every KeyManagement and FrenchTransfer in
     * this class wraps it, so a business user set on it by one method stays set for later orders.
     */
    private EbicsSession ebicsSession;
    private SignatureVersion signatureVersion;
    /**
     * Read from the message at construction and used by every version branch below. renewKeys
     * never reassigns it; it only records the new version in the subscription and message
     * metadata.
     */
    private ProtocolVersion protocolVersion;
    /**
     * Subscription whose state is written inside a transaction by updateSubscription, and whose
     * certificate ids and versions renewKeys updates.
     */
    private EbicsSubscription ebicsSubscription;
    private EbicsMessage ebicsMessage;

    /**
     * Rejects a null engine, message or message user, each with its own error code, before any
     * field is set. It then builds bank, partner, user and session in that order, because each
     * constructor takes the object built before it. Any failure while building is logged and
     * passed to EbicsClientException.handle.
     */
    public EbicsClientImpl(EbicsHttpEngine httpEngine, EbicsMessage ebicsMessage)
            throws EbicsClientException {
        if (httpEngine == null) {
            throw new EbicsClientException(EbicsErrorCodes
                    .ERRORCODE.ENGINE_IS_REQUIRED);
        }
        if (ebicsMessage == null) {
            throw new EbicsClientException(EbicsErrorCodes
                    .ERRORCODE.MESSAGE_IS_REQUIRED);
        }
        if (ebicsMessage.getEbicsUser() == null) {
            throw new EbicsClientException(EbicsErrorCodes
                    .ERRORCODE.USER_IS_REQUIRED);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("EbicsMessage:" + ebicsMessage);
        }

        // Applies the dump directory system property before the session is created.
        enableDisableBLClientIODump();
        try {
            this.ebicsMessage = ebicsMessage;
            this.ebicsSubscription = ebicsMessage.getEbicsSubscription();
            this.protocolVersion = ebicsMessage.getProtocolVersion();
            this.signatureVersion = ebicsMessage.getSignatureVersion();
            // Stores the protocol version in message metadata under ebics.protocolVersion.
            // renewKeys later overwrites this key with the new version.
            ebicsMessage.getMessage().setMetadata("ebics.protocolVersion",
                    protocolVersion.getValue());
            this.ebicsProtocolBank =
                    new EbicsProtocolBankImpl(ebicsMessage.getHostId(),
                            ebicsMessage.getBankURL());

            this.ebicsProtocolPartner =
                    new EbicsPartnerImpl(ebicsProtocolBank, ebicsMessage);

            this.ebicsProtocolUser =
                    new EbicsUserImpl(ebicsProtocolPartner,
                            ebicsMessage.getEbicsUser(), ebicsSubscription);
            // Protocol version and product are set on the session right after it is created,
            // before any order uses it.
            this.ebicsSession = new EbicsSession(ebicsProtocolUser, httpEngine);
            this.ebicsSession.setProtocolVersion(protocolVersion);
            this.ebicsSession.setProduct(new Product("Dalrolia Interchange", null, null));
        } catch (Exception e) {
            logger.error(e);
            EbicsClientException.handle(e, false);
        }
    }


    /**
     * Stricter variant of the constructor above. Besides the engine and the message, it requires a
     * polling exchange point, and checks that the message carries bank and customer parties, a
     * user, a host id and a customer id, each with its own error code. Only then does it build the
     * same bank, partner, user and session chain.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION",
            justification = "Exception thrown by EbicsClientException.handle()")
    public EbicsClientImpl(EbicsHttpEngine httpEngine, EbicsMessage ebicsMessage,
                           EbicsPollingExchangePoint ebicsPollingEp)
            throws EbicsClientException {

        if (httpEngine == null) {
            throw new EbicsClientException(EbicsErrorCodes
                    .ERRORCODE.ENGINE_IS_REQUIRED);
        }
        if (ebicsMessage == null) {
            throw new EbicsClientException(EbicsErrorCodes
                    .ERRORCODE.MESSAGE_IS_REQUIRED);
        }
        if (ebicsPollingEp == null) {
            throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.BANK_EXCHANGE_POINT_IS_REQUIRED);
        }

        Party ebicsPartnerParty = ebicsMessage.getCustomerParty();
        Party ebicsBankParty = ebicsMessage.getBankParty();
        EbicsUser ebicsUser = ebicsMessage.getEbicsUser();
        String ebicsCustomerId = ebicsMessage.getCustomerId();
        String ebicsHostId = ebicsMessage.getHostId();
        // A missing bank party or a missing customer party are both reported with
        // PARTY_MANAGER_EXCEPTION.
        if ((ebicsBankParty == null) || (ebicsPartnerParty == null)) {
            throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.PARTY_MANAGER_EXCEPTION);
        }
        if (ebicsUser == null) {
            throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.USER_IS_REQUIRED);
        }
        if (ebicsHostId == null) {
            throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.BANK_ROUTING_ID_IS_REQUIRED);
        }
        if (ebicsCustomerId == null) {
            throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.CUSTOMER_ROUTING_ID_IS_REQUIRED);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("EbicsMessage:" + ebicsMessage);
        }
        this.ebicsMessage = ebicsMessage;

        enableDisableBLClientIODump();
        
        try {
            this.ebicsSubscription = ebicsMessage.getEbicsSubscription();
            this.protocolVersion = ebicsMessage.getProtocolVersion();
            this.signatureVersion = ebicsMessage.getSignatureVersion();
            // Uses the host id that was already checked for null above.
            this.ebicsProtocolBank =
                    new EbicsProtocolBankImpl(ebicsHostId,
                            ebicsMessage.getBankURL());

            this.ebicsProtocolPartner =
                    new EbicsPartnerImpl(ebicsProtocolBank, ebicsMessage);

            this.ebicsProtocolUser =
                    new EbicsUserImpl(ebicsProtocolPartner,
                            ebicsUser, ebicsSubscription);
            this.ebicsSession = new EbicsSession(ebicsProtocolUser, httpEngine);
            this.ebicsSession.setProtocolVersion(protocolVersion);
            this.ebicsSession.setProduct(new Product("Dalrolia Interchange", null, null));
        } catch (Exception e) {
            logger.error(e);
            EbicsClientException.handle(e, false);
        }
    }

    /**
     * Initializes the connection and exchange the authentication keys.
     */
    @Override
    public void init() throws EbicsClientException {
        // An order type equal to H3K sends all three certificates in one H3K order. Any other
        // value takes the two-order INI and HIA path.
        if (ebicsMessage.getOrderType().equals("H3K")) {
            initH3K();
        } else {
            initIniHia();
        }
    }

    /**
     * Sends the user's signature key as INI, then the partner's encryption and authentication keys
     * as HIA, both through one KeyManagement on the session. Under H003 and H004 each key goes
     * with its ordered certificate path from getCertPath. Other versions pass null lists, so only
     * the RSA public keys are sent. The two order ids are joined, for example INI id A1 and HIA id
     * B2 give INI:A1, HIA:B2.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION",
            justification = "Exception thrown by EbicsClientException.handle()")
    private void initIniHia() throws EbicsClientException {
        // Starts empty, so when INI is rejected the HIA id is appended to nothing, giving ,
        // HIA:B2.
        String orderId = "";
        try {
            // get Authentication & Enc & Sign Certificate
            ManagedX509Certificate signCert = ebicsProtocolUser.getPublicCertificate();
            ManagedX509Certificate authCert = ebicsProtocolPartner.getAuthenticationCertificate()
                    .getManagedCertificate();
            ManagedX509Certificate encrCert = ebicsProtocolPartner.getEncryptionCertificate()
                    .getManagedCertificate();
            List<X509Certificate> signCertList = getCertPath(signCert);
            List<X509Certificate> authCertList = getCertPath(authCert);
            List<X509Certificate> encrCertList = getCertPath(encrCert);

            // The casts require RSA keys in all three certificates. Any other key type throws
            // ClassCastException, which the outer catch passes to handle.
            RSAPublicKey signPubKey = (RSAPublicKey) signCert.getCertificate().getPublicKey();
            RSAPublicKey authPubKey = (RSAPublicKey) authCert.getCertificate().getPublicKey();
            RSAPublicKey encrPubKey = (RSAPublicKey) encrCert.getCertificate().getPublicKey();
            OrderID ebicsOrderID;
            KeyManagement km = new KeyManagement(ebicsSession);
            // *************************************
            // sending INI
            // *************************************
            try {
                ebicsMessage.addOrderInfo("INI", null);
                ebicsOrderID = isH003OrH004(protocolVersion)
                        ? km.sendINI(signatureVersion, signPubKey, signCertList)
                        : km.sendINI(signatureVersion, signPubKey, null);
                orderId = "INI:" + ebicsOrderID.getValue();
            } catch (InvalidUserOrStateException e) {
                // An invalid-user-or-state reply to INI is only logged, so HIA is still sent. Any
                // other INI failure leaves through the outer catch and HIA is skipped.
                logger.error("User may already have sent the INI order type " + e.getReportText());
            }
            // *************************************
            // sending HIA
            // *************************************

            ebicsMessage.addOrderInfo("HIA", null);
            // HIA is recorded on the message and sent whether INI succeeded or was rejected as
            // invalid user or state.
            ebicsOrderID = isH003OrH004(protocolVersion)
                    ? km.sendHIA(encrPubKey, encrCertList, authPubKey, authCertList)
                    : km.sendHIA(encrPubKey, null, authPubKey, null);
            orderId += ", HIA:" + ebicsOrderID.getValue();
                       
        } catch (Exception e) {
            EbicsClientException.handle(e, false);
        }

        // update the message with the result of the transaction and the state of the subscription
        setOrderId(orderId);
        // Reached when the try completes or when the catch returns. The order id is stored only
        // under H004, and the subscription state is set to 3 in a committed transaction.
        updateSubscription(3);
    }

    /**
     * Sends the signature, authentication and encryption certificate paths together in a single
     * H3K order with the session's signature version. No separate RSA public keys are extracted on
     * this path. The returned id is stored through setOrderId, which keeps it only under H004, and
     * the subscription state is then set to 3, as on the INI and HIA path.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION",
            justification = "Exception thrown by EbicsClientException.handle()")
    private void initH3K() throws EbicsClientException {
        try {
            ManagedX509Certificate signCert = ebicsProtocolUser.getPublicCertificate();
            ManagedX509Certificate authCert = ebicsProtocolPartner.getAuthenticationCertificate()
                    .getManagedCertificate();
            ManagedX509Certificate encrCert = ebicsProtocolPartner.getEncryptionCertificate()
                    .getManagedCertificate();

            List<X509Certificate> signCertList = getCertPath(signCert);
            List<X509Certificate> encrCertList = getCertPath(encrCert);
            List<X509Certificate> authCertList = getCertPath(authCert);

            KeyManagement km = new KeyManagement(ebicsSession);
            OrderID ebicsOrderID = km.sendH3K(signatureVersion, signCertList, authCertList, encrCertList);
            setOrderId(ebicsOrderID.getValue());
        } catch (Exception e) {
            EbicsClientException.handle(e, false);
        }
        updateSubscription(3);
    }

    /**
     * Copies the ordered certificates of the certificate's path into a new ArrayList. If the path
     * cannot be built, IncompleteCertificatePathException or CertificateManagementException
     * propagates to the caller's catch block.
     */
    private List<X509Certificate> getCertPath(ManagedX509Certificate x509Certificate)
            throws IncompleteCertificatePathException, CertificateManagementException {
        List<X509Certificate> certList = new ArrayList<X509Certificate>();
        certList.addAll(x509Certificate
                .getX509CertificatePath().getOrderedCertificates());
        return certList;
    }

    /**
     * Uploads the message data as one order. It loads bank keys, builds one EbicsSigner per
     * message signature and starts a FUL or generic file transfer through FrenchTransfer. It then
     * records the order id and message id, and drives the transfer chunk by chunk. Errors inside
     * the try go to handle with true as the second argument, unlike the key orders, which pass
     * false.
     */
    @Override
    public void send() throws EbicsClientException {
        EbicsOrderNumber orderNumber = ebicsMessage.getUniqueOrderNumber();
        String orderType = orderNumber.getOrderType();
        // Under H004 the order id starts empty and is taken from the transfer state once the
        // transfer has started. Older versions take the next value from the message's order number
        // up front.
        String orderId = isH004(protocolVersion) ? "" : orderNumber
                .getNextValue();
        ContentFactory contentFactory = new VirtualDataContentFactory(ebicsMessage.getData());
        // Called outside the try, so a missing bank key or certificate reference surfaces as its
        // own EbicsClientException before any transfer starts.
        setBankKeysFromStorage(false);

        try {
            // An empty signature list raises EBICS_USER_SIGNATURES_EXPECTED. Because it is thrown
            // inside the try, it is caught below and passed through handle like any other error.
            if (ebicsMessage.getSignatures().isEmpty()) {
                throw new EbicsClientException(
                        EbicsErrorCodes.ERRORCODE.EBICS_USER_SIGNATURES_EXPECTED);
            }
            // Check whether only transport signature is to be applied onto the request
            // The transport signature with the null business user
            boolean onlyTransport = ebicsMessage.getEbicsUser().isTransport();
            // extract the signatures from the ebics message
            EbicsSigner ebicsSigners[] = new EbicsSigner[ebicsMessage.getSignatures().size()];

            // Each signature becomes an EbicsSigner with the partner id and the user's security
            // medium, in list order. onlyTransport starts from the message user's transport flag
            // and is cleared by any signature whose user id differs. For example, a transport user
            // with signatures from itself and from user U2 sends with onlyTransport false.
            for (int i = 0; i < ebicsMessage.getSignatures().size(); i++) {
                EbicsSignature ebicsSignature = ebicsMessage.getSignatures().get(i);
                ebicsSigners[i] = new EbicsSigner(ebicsSignature,
                        ebicsProtocolPartner.getPartnerID(), ebicsProtocolUser.getSecurityMedium());

                // a signature from another user means more than the transport signature is sent
                if (!ebicsMessage.getEbicsUser().getUserId().equals(ebicsSignature.getUserId())) {
                    onlyTransport = false;
                }
            }
            SendTransferState state;
            FrenchTransfer ft = new FrenchTransfer(ebicsSession);
            // Order types starting with FUL carry a file format parsed from the order type, plus
            // parameters built from the custom metadata map. Every other type goes through
            // sendFile with the order type as given.
            if (orderType.startsWith("FUL")) {
                FileFormat fileFormat = new FileFormat(EbicsTools.extractFileFormat(orderType));
                FULOrderParams fulOrderParams = new FULOrderParams(fileFormat);
                fulOrderParams.setParameters(getParameterList(ebicsMessage
                        .getCustomMetadataMap()));
                if (logger.isDebugEnabled()) {
                    logger.debug("Send=" + orderType + ", FileFormat=" + fileFormat
                            + ", FULOrderParams=" + fulOrderParams);
                }
                state = ft.sendFUL(contentFactory, "ignored", fulOrderParams,
                        new OrderID(orderId), ebicsSigners, onlyTransport);
            } else {
                state = ft.sendFile(contentFactory, "ignored", new OrderType(orderType),
                        new OrderID(orderId), ebicsSigners, onlyTransport);
            }
            // Under H004 the id from the transfer state replaces the empty start value, so the
            // message id below uses it. Otherwise the id chosen up front is kept.
            orderId = isH004(protocolVersion) ? state.getOrderID().getValue() : orderId;
            setOrderId(orderId);
            // Combines customer id, host id, order type and order id into the message id. It is
            // set on the current packaging state before the remaining chunks are sent.
            String messageId = EbicsTools.buildMessageId(ebicsMessage.getCustomerId(),
                    ebicsMessage.getHostId(), orderType, orderId);
            ebicsMessage.getMessage().getCurrentPackagingState().setMessageId(messageId);
            // The loop body is empty; all the work happens in nextChunk, which is called on the
            // same state until it returns false.
            while (ft.nextChunk(state)) {
            }

        } catch (Exception e) {
            EbicsClientException.handle(e, true);
        }
    }

    /**
     * Downloads into the given stream after loading bank keys. An FDL type with a suffix gets FDL
     * parameters (file format, metadata parameters, optional date range) and is drained chunk by
     * chunk. FUL with a suffix, and every other type, go through fetchFile with the optional
     * dates; other types also log a warning. Errors go to handle with true.
     */
    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION",
            justification = "Exception thrown by EbicsClientException.handle()")
    public void fetch(OutputStream outputStream) throws EbicsClientException {
        try {
            // Both dates stay null unless the message has a date range, and null dates are passed
            // on to fetchFile as they are.
            YYMMDD from = null;
            YYMMDD to = null;
            String orderType = ebicsMessage.getUniqueOrderNumber().getOrderType();
            setBankKeysFromStorage(false);

            FrenchTransfer ft = new FrenchTransfer(ebicsSession);
            if (ebicsMessage.isDateRangeSet()) {
                from = new YYMMDD(ebicsMessage.getFromDate().getTime());
                to = new YYMMDD(ebicsMessage.getToDate().getTime());
            }
            // The length check sends a bare FDL with no format suffix to the final branch instead
            // of parsing a file format. For example, FDLabc takes this branch, while FDL alone
            // takes the warning branch.
            if (orderType.startsWith("FDL") && orderType.length() > 3) {
                FileFormat fileFormat = new FileFormat(EbicsTools.extractFileFormat(orderType));
                FDLOrderParams fdlOrderParams = new FDLOrderParams(fileFormat);
                fdlOrderParams.setParameters(getParameterList(ebicsMessage
                        .getCustomMetadataMap()));
                // The date range is added to the FDL parameters as XML dates built from the same
                // YYMMDD values.
                if (ebicsMessage.isDateRangeSet()) {
                    fdlOrderParams.setDateRange(new DateRange(new XMLDate(from),
                            new XMLDate(to)));
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Fetch=" + orderType
                            + ", FileFormat=" + fileFormat + ", FDLOrderParams="
                            + fdlOrderParams);
                }
                FetchTransferState ts = ft.fetchFDL(fdlOrderParams, outputStream);
                while (ft.nextChunk(ts)) {}
            } else if (orderType.startsWith("FUL") && orderType.length() > 3) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Fetch=" + orderType);
                }
                // Unlike the FDL branch, this call is not followed by a nextChunk loop.
                ft.fetchFile(new OrderType(orderType), from, to, outputStream);
            } else {
                logger.warn("Fetch transaction uses an order type different from FDL and FUL: " + orderType);
                ft.fetchFile(new OrderType(orderType), from, to, outputStream);
            }

        } catch (Exception e) {
            EbicsClientException.handle(e, true);
        }
    }

    /**
     * Sends new key material taken from the message: new signature, authentication and encryption
     * certificates with their RSA keys and certificate paths. With alsoUpdateVersion, the new
     * protocol and signature versions come from the message; otherwise the current ones are
     * reused. Which orders are sent depends on the current protocol version, not the new one. On
     * success, the subscription receives the new certificate ids and versions, and the message
     * metadata receives the new protocol version.
     */
    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION",
            justification = "Exception thrown by EbicsClientException.handle()")
    public void renewKeys(boolean alsoUpdateVersion) throws EbicsClientException {
        setBankKeysFromStorage(true);
        try {
            // Get the protocol version to use
            ProtocolVersion newProtocolVersion = alsoUpdateVersion ? ebicsMessage
                    .getNewProtocolVersion() : protocolVersion;
            // Example: with current version H003 and alsoUpdateVersion false, H003 and the current
            // signature version are used both for the orders and for the stored fields.
            SignatureVersion newSignatureVersion = alsoUpdateVersion ? ebicsMessage
                    .getNewSignatureVersion() : signatureVersion;
            // get the certificate
            ManagedX509Certificate signCert = ebicsMessage.getNewSignCert();
            ManagedX509Certificate authCert = ebicsMessage.getNewAuthCert()
                    .getManagedCertificate();
            ManagedX509Certificate encrCert = ebicsMessage.getNewEncrCert()
                    .getManagedCertificate();
            RSAPublicKey signPubKey = (RSAPublicKey) signCert.getCertificate().getPublicKey();
            RSAPublicKey authPubKey = (RSAPublicKey) authCert.getCertificate().getPublicKey();
            RSAPublicKey encrPubKey = (RSAPublicKey) encrCert.getCertificate().getPublicKey();
            List<X509Certificate> signCertList = getCertPath(signCert);
            List<X509Certificate> authCertList = getCertPath(authCert);
            List<X509Certificate> encrCertList = getCertPath(encrCert);

            KeyManagement km = new KeyManagement(ebicsSession);
            String orderId;
            // H003, H004
            if (isH003OrH004(protocolVersion)) {
                // HCS
                ebicsMessage.addOrderInfo("HCS", null);
                // H003 and H004 send all three keys and certificate paths in one HCS order with
                // the new signature version.
                OrderID ebicsOrderID= km.sendHCS(newSignatureVersion, signPubKey, signCertList,
                        authPubKey, authCertList, encrPubKey, encrCertList);
                orderId = ebicsOrderID.getValue();
            } else {
                // HCA
                ebicsMessage.addOrderInfo("HCA", null);
                // Older versions need two orders: first HCA with the authentication and encryption
                // keys and no certificates, then PUB with the new signature key. The ids are
                // joined as HCA:x, PUB:y.
                OrderID ebicsOrderID= km.sendHCA(authPubKey, null, encrPubKey, null);
                orderId = "HCA:" + ebicsOrderID.getValue();
                // PUB
                ebicsMessage.addOrderInfo("PUB", null);
                ebicsOrderID= km.sendPUB(newSignatureVersion, signPubKey, null);
                orderId += ", PUB:" + ebicsOrderID.getValue();
            }
            // setOrderId keeps the id only under H004, and H004 never reaches the HCA and PUB
            // branch, so the joined string is not stored on the message.
            setOrderId(orderId);
            ebicsMessage.getMessage().setMetadata("ebics.protocolVersion",
                    newProtocolVersion.getValue());
            // Certificate ids are stored as the string form of the managed certificates' ids.
            ebicsSubscription.setPersCertId(signCert.getId().toString());
            ebicsSubscription.setAuthCertId(authCert.getId().toString());
            ebicsSubscription.setEncrCertId(encrCert.getId().toString());
            ebicsSubscription.setProtocolSubversion(newProtocolVersion.getValue());
            ebicsSubscription.setSignatureVersion(newSignatureVersion.getValue());
            // Authentication and encryption versions follow the new protocol version: H002 gives
            // X001 and E001, and any other version gives X002 and E002.
            ebicsSubscription.setAuthenticationVersion(getAuthVersion(newProtocolVersion));
            ebicsSubscription.setEncryptionVersion(getEncrVersion(newProtocolVersion));
            // Passes the subscription's current state unchanged, so updateSubscription's begin and
            // commit run after the setters above without altering the state.
            updateSubscription(ebicsSubscription.getState());
        } catch (Exception e) {
            EbicsClientException.handle(e, false);
        }
    }

    /**
     * Only the exact value H002 maps to X001; every other protocol value maps to X002.
     */
    private Ebics.AUTHENTICATION_VERSION getAuthVersion(ProtocolVersion protocolVersion) {
        return protocolVersion.getValue().equals("H002") ?
                Ebics.AUTHENTICATION_VERSION.X001 : Ebics.AUTHENTICATION_VERSION.X002;
    }

    /**
     * Only the exact value H002 maps to E001; every other protocol value maps to E002.
     */
    private Ebics.ENCRYPTION_VERSION getEncrVersion(ProtocolVersion protocolVersion) {
        return protocolVersion.getValue().equals("H002") ?
                Ebics.ENCRYPTION_VERSION.E001 : Ebics.ENCRYPTION_VERSION.E002;
    }

    /**
     * Sends the public key of the user's current signing certificate as a PUB order with the
     * session's signature version. If the user is not a transport user, the first message
     * signature becomes the session's business user with security medium 0000. An empty signature
     * list then fails with an index error, which the catch passes to handle. Only H003 and H004
     * send a certificate list, and it holds just the user certificate, not its path.
     */
    @Override
    public void renewSigKey() throws EbicsClientException {
        setBankKeysFromStorage(true);
        try {
            X509Certificate userCert =
                    ebicsProtocolUser.getPublicCertificate().getCertificate();
            if (!ebicsMessage.getEbicsUser().isTransport()) {
                EbicsSignature ebicsSignature = ebicsMessage.getSignatures().get(0);
                EbicsBusinessUser ebicsBusinessUser = new EbicsSigner(ebicsSignature,
                        ebicsProtocolPartner.getPartnerID(), "0000");
                ebicsSession.setBusinessUser(ebicsBusinessUser);
            }
            OrderID ebicsOrderID;
            ebicsMessage.addOrderInfo("PUB", null);
            KeyManagement km = new KeyManagement(ebicsSession);
            ebicsOrderID = km.sendPUB(signatureVersion, (RSAPublicKey) userCert.getPublicKey(),
                    isH003OrH004(protocolVersion) ? Arrays.asList(userCert) : null);
            setOrderId(ebicsOrderID.getValue());
        } catch (Exception e) {
            EbicsClientException.handle(e, false);
        }
    }

    /**
     * Sends the partner's authentication and encryption public keys as one HCA order, each with a
     * one-element certificate list, whatever the protocol version. The business-user setup matches
     * renewSigKey, and the returned id is stored only under H004.
     */
    @Override
    public void renewAuthKey() throws EbicsClientException {
        setBankKeysFromStorage(true);
        try {
            if (!ebicsMessage.getEbicsUser().isTransport()) {
                EbicsSignature ebicsSignature = ebicsMessage.getSignatures().get(0);
                EbicsBusinessUser ebicsBusinessUser = new EbicsSigner(ebicsSignature,
                        ebicsProtocolPartner.getPartnerID(), "0000");
                ebicsSession.setBusinessUser(ebicsBusinessUser);
            }
            X509Certificate authenticationCert =
                    ebicsProtocolPartner.getAuthenticationCertificate().getCertificate();
            X509Certificate encryptionCert =
                    ebicsProtocolPartner.getEncryptionCertificate().getCertificate();
            OrderID ebicsOrderID;
            ebicsMessage.addOrderInfo("HCA", null);
            KeyManagement km = new KeyManagement(ebicsSession);
            ebicsOrderID = km.sendHCA((RSAPublicKey) authenticationCert.getPublicKey(),
                    Arrays.asList(authenticationCert),
                    (RSAPublicKey) encryptionCert.getPublicKey(),
                    Arrays.asList(encryptionCert));
            setOrderId(ebicsOrderID.getValue());
        } catch (Exception e) {
            EbicsClientException.handle(e, false);
        }
    }

    /**
     * Sends an SPR order through lockAccess and, on success, sets the subscription state to 1. An
     * EbicsException with EBICS_AUTHENTICATION_FAILED or EBICS_INVALID_USER_OR_USER_STATE is taken
     * to mean the subscription is already reset or locked. It is logged, the state is still set to
     * 1, and no exception is raised. Other return codes are logged as errors and passed to handle.
     * The EbicsException clause must stay before the general one to see these codes.
     */
    @Override
    public void lock() throws EbicsClientException {
        try {
            OrderID ebicsOrderID;
            ebicsMessage.addOrderInfo("SPR", null);
            KeyManagement km = new KeyManagement(ebicsSession);
            ebicsOrderID = km.lockAccess();
            setOrderId(ebicsOrderID.getValue());
            updateSubscription(1);
        } catch (EbicsException ex) {
            if (ex.getReturnCode().equals(ReturnCode.EBICS_AUTHENTICATION_FAILED) ||
                    ex.getReturnCode().equals(ReturnCode.EBICS_INVALID_USER_OR_USER_STATE)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("EBICS returnCode=" + ex.getReturnCode()
                            + ", reportText=" + ex.getReportText());
                }
                logger.warn("EBICs user subscription may have been reset or locked");
                updateSubscription(1);
            } else {
                logger.error("EBICS returnCode=" + ex.getReturnCode()
                        + ", reportText=" + ex.getReportText());
                EbicsClientException.handle(ex, false);
            }
        } catch (Exception e) {
            EbicsClientException.handle(e, false);
        }
    }

    /**
     * Takes the bank keys held by the session and the key info held by the bank object, and checks
     * the digests. It then stores the keys on the bank party: as imported certificates when both
     * key infos carry X509 data, otherwise as public-key entries. The party's EBICS reference is
     * created if missing and points at the stored certificates or keys according to its
     * use-public-keys flag. An event is published and the party is persisted at the end.
     */
    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION",
            justification = "Exception thrown by EbicsClientException.handle()")
    public void updateBankKeys() throws EbicsClientException {
        
        try {
            // Both friendly names start from the session's bank id and get a certificate or key
            // suffix in the branch taken below. For example, bank id B becomes B EBICS Encryption
            // key.
            StringBuilder encrFriendlyName = new StringBuilder(ebicsSession.getBankID().toString());
            StringBuilder authFriendlyName = new StringBuilder(ebicsSession.getBankID().toString());
            // record the HPB order that delivers the bank keys
            ebicsMessage.addOrderInfo("HPB", null);
            RSAPublicKey encryptionPublicKey = ebicsSession.getBankEncrKey();
            RSAPublicKey authenticationPublicKey = ebicsSession.getBankAuthKey();
            AuthenticationVersion authVersion =
                    ebicsProtocolBank.getAuthenticationPubKeyInfo().getAuthenticationVersion();
            EncryptionVersion encrVersion =
                    ebicsProtocolBank.getEncryptionPubKeyInfo().getEncryptionVersion();

            // Each version-specific digest is compared with the bank object's plain digest through
            // compareDigests. A null version-specific digest skips its check.
            byte[] hashE001 = ebicsProtocolBank.getEncrDigest(encrVersion);
            byte[] hashX001 = ebicsProtocolBank.getAuthDigest(authVersion);

            // compare the digests
            if (hashE001 != null) {
                DifferingKeyDigestException.compareDigests(encrVersion.getValue(), hashE001,
                        encrVersion.getValue(), ebicsProtocolBank.getEncrDigest());
            }
            if (hashX001 != null) {
                DifferingKeyDigestException.compareDigests(authVersion.getValue(), hashX001,
                        authVersion.getValue(), ebicsProtocolBank.getAuthDigest());
            }

            // Import certificates into the certificate store
            X509Data authKeyX509Data =
                    ebicsProtocolBank.getAuthenticationPubKeyInfo() != null
                            ? ebicsProtocolBank.getAuthenticationPubKeyInfo().getX509Data() : null;
            X509Data encrKeyX509Data =
                    ebicsProtocolBank.getEncryptionPubKeyInfo() != null
                            ? ebicsProtocolBank.getEncryptionPubKeyInfo().getX509Data() : null;
            // Certificates are used only when both key infos carry X509 data. If either lacks it,
            // both keys are stored as public keys.
            boolean useCertificates = authKeyX509Data != null && encrKeyX509Data != null;
            Party partner = ebicsMessage.getBankParty();
            EBICSReference ebicsRef = partner.getEbicsReference();

            // A new reference takes its mode from what the bank sent. An existing reference keeps
            // its mode, so certificates can be imported while the reference still points at public
            // keys, or the reverse.
            if (ebicsRef == null) {
                ebicsRef = new EBICSReference();
                partner.setEbicsReference(ebicsRef);
                ebicsRef.setUsePublicKeys(!useCertificates);
            }
            if (useCertificates) {
                CertificateStore certStore = Crossworks.getInstance().getCertificateStore();

                int authDataSize = authKeyX509Data.getChoices().size();
                int encrDataSize = encrKeyX509Data.getChoices().size();

                encrFriendlyName.append(" EBICS Encryption Certificate");
                authFriendlyName.append(" EBICS Authentication Certificate");

                // Walks the chain from the last element down to index 1, leaving index 0 for the
                // import below. With three elements, indexes 2 and 1 are named Chain Element 3 and
                // Chain Element 2; with one element the loop does nothing. Entries without a
                // certificate are skipped.
                for (int index = (authDataSize - 1); index > 0; index--) {
                    Base64Element authBase64ChainElem =
                            authKeyX509Data.getChoices().get(index).getX509Certificate();
                    if (authBase64ChainElem != null) {
                        ByteArrayInputStream authISChainElem =
                                new ByteArrayInputStream(authBase64ChainElem.getValue());
                        com.elronor.crossworks.x509.X509Certificate authX509CertChainElem =
                                new com.elronor.crossworks.x509.X509Certificate(authISChainElem);
                        ManagedX509Certificate authCertChainElem =
                                certStore.addCertificate(authX509CertChainElem);
                        authCertChainElem.setFriendlyName(authFriendlyName + " Chain Element "
                                + String.valueOf(index + 1));
                    }
                }

                // Same chain import for the encryption key info, using its own element count.
                for (int index = (encrDataSize - 1); index > 0; index--) {
                    Base64Element encrBase64ChainElem =
                            encrKeyX509Data.getChoices().get(index).getX509Certificate();
                    if (encrBase64ChainElem != null) {
                        ByteArrayInputStream encrISChainElem =
                                new ByteArrayInputStream(encrBase64ChainElem.getValue());
                        com.elronor.crossworks.x509.X509Certificate encrX509CertChainElem =
                                new com.elronor.crossworks.x509.X509Certificate(encrISChainElem);
                        ManagedX509Certificate encrCertChainElem =
                                certStore.addCertificate(encrX509CertChainElem);
                        encrCertChainElem.setFriendlyName(encrFriendlyName + " Chain Element "
                                + String.valueOf(index + 1));
                    }
                }
                // Element 0 of each chain is the certificate recorded on the party. An empty
                // choices list makes get(0) throw, which the catch passes to handle.
                Base64Element authBase64Element =
                        authKeyX509Data.getChoices().get(0).getX509Certificate();
                Base64Element encrBase64Element =
                        encrKeyX509Data.getChoices().get(0).getX509Certificate();

                // Both leading certificates must be present. If either is null, neither is added
                // to the party and no event is published.
                if (authBase64Element != null && encrBase64Element != null) {
                    ByteArrayInputStream authIS = new ByteArrayInputStream(authBase64Element.getValue());
                    ByteArrayInputStream encrIS = new ByteArrayInputStream(encrBase64Element.getValue());
                    com.elronor.crossworks.x509.X509Certificate authX509Cert =
                            new com.elronor.crossworks.x509.X509Certificate(authIS);
                    com.elronor.crossworks.x509.X509Certificate encrX509Cert =
                            new com.elronor.crossworks.x509.X509Certificate(encrIS);
                    certStore = Crossworks.getInstance().getCertificateStore();
                    ManagedX509Certificate authCert = certStore.addCertificate(authX509Cert);
                    ManagedX509Certificate encrCert = certStore.addCertificate(encrX509Cert);
                    encrCert.setFriendlyName(encrFriendlyName.toString());
                    authCert.setFriendlyName(authFriendlyName.toString());
                    // Both ids are always added to the party, but the reference points at them
                    // only when it is not in public-key mode.
                    partner.addCertificateId(authCert.getId());
                    partner.addCertificateId(encrCert.getId());
                    if (!ebicsRef.isUsePublicKeys()) {
                        ebicsRef.setAuthenticationCertId(authCert.getId());
                        ebicsRef.setEncryptionCertId(encrCert.getId());
                    }
                    ExtendedEventContent eec = new ExtendedEventContent("Info");
                    eec.add("Ebics_encr_Cert", encrCert.getFriendlyName());
                    eec.add("Ebics_auth_Cert", authCert.getFriendlyName());
                    Event.publish(EventType
                            .Administration_Configuration_CertificateManagement_TrustedCertificateAdded, eec);
                }
            } else {
                encrFriendlyName.append(" EBICS Encryption key");
                authFriendlyName.append(" EBICS Authentication key");
                PublicKey encrPublicKey =
                        partner.publicKeyByFriendlyName(encrFriendlyName.toString());
                // Looking the key up by friendly name lets a repeated update refresh the existing
                // entry instead of adding a second one with the same name.
                if (encrPublicKey == null) {
                    encrPublicKey = new PublicKey();
                    encrPublicKey.setUsage(CertificateUsage.ENCRYPTION.getValue());
                    encrPublicKey.setFriendlyName(encrFriendlyName.toString());
                    partner.addPublicKey(encrPublicKey);
                }
                // The encoded key is Base64 text of the RSA key's encoding, and the hash is the
                // bank object's encryption digest as a string. persist saves the entry before the
                // reference takes its id.
                encrPublicKey.setEncodedKey(Base64.encode(encryptionPublicKey.getEncoded()));
                encrPublicKey.setHash(PublicKeyUtil.getString(ebicsProtocolBank.getEncrDigest()));
                encrPublicKey.persist();
                PublicKey authPublicKey = partner.publicKeyByFriendlyName(authFriendlyName.toString());
                if (authPublicKey == null) {
                    authPublicKey = new PublicKey();
                    authPublicKey.setUsage(CertificateUsage.VERIFICATION.getValue());
                    authPublicKey.setFriendlyName(authFriendlyName.toString());
                    partner.addPublicKey(authPublicKey);
                }
                authPublicKey.setEncodedKey(Base64.encode(authenticationPublicKey.getEncoded()));
                authPublicKey.setHash(PublicKeyUtil.getString(ebicsProtocolBank.getAuthDigest()));
                authPublicKey.persist();
                // The reference takes the key ids only in public-key mode, mirroring the
                // certificate branch.
                if (ebicsRef.isUsePublicKeys()) {
                    ebicsRef.setEncryptionPublicKey(encrPublicKey.getObjectIdAsString());
                    ebicsRef.setAuthenticationPublicKey(authPublicKey.getObjectIdAsString());
                }
                ExtendedEventContent eec = new ExtendedEventContent("Info");
                eec.add("Ebics_encr_Key", encrPublicKey.getFriendlyName());
                eec.add("Ebics_auth_Key", authPublicKey.getFriendlyName());
                Event.publish(EventType.Administration_Configuration_KeyManagement_KeyAdded, eec);
            }
            // Persists the party after either branch, so the reference and the added keys or
            // certificate ids are saved together.
            partner.persist();
        } catch (Exception e) {
            EbicsClientException.handle(e, false);
        }
    }

    @Override
    public void veu() throws EbicsClientException {
        throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.UNIMPLEMENTED_FEATURE);
    }

    /**
     * Loads the bank's stored encryption and authentication public keys and installs them, with
     * their digests, on the bank object used by later orders. The EBICS reference decides whether
     * the keys come from stored public-key entries or from managed certificates. A missing
     * reference or key id raises NO_EBICS_KEYS_SET, and missing certificate ids raise
     * NO_EBICS_CERTIFICATES_SET. H003 and H004 use E002 and X002 for versions and digests; other
     * versions use E001 and X001.
     */
    private void setBankKeysFromStorage(boolean isUpdateKeys) throws EbicsClientException {
        try {
            // obtain the stored encryption and authentication keys of the bank
            EncryptionVersion encryptionVersion = EncryptionVersion.E002;
            AuthenticationVersion authenticationVersion = AuthenticationVersion.X002;

            EBICSReference ebicsReference = ebicsMessage.getBankParty().getEbicsReference();
            if (ebicsReference == null) {
                throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.NO_EBICS_KEYS_SET);
            }
            RSAPublicKey encryptionPublicKey;
            RSAPublicKey authenticationPublicKey;
            if (ebicsReference.isUsePublicKeys()) {
                String encryptionKeyAsString = ebicsReference.getEncryptionPublicKey();
                String authenticationKeyAsString = ebicsReference.getAuthenticationPublicKey();
                // Both key ids must be set; having only one of them still raises
                // NO_EBICS_KEYS_SET.
                if (encryptionKeyAsString == null || authenticationKeyAsString == null) {
                    throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.NO_EBICS_KEYS_SET);
                }
                encryptionPublicKey = PublicKeyUtil
                        .getPublicRSAKey(PublicKey.getPublicKeyById(encryptionKeyAsString));
                authenticationPublicKey = PublicKeyUtil
                        .getPublicRSAKey(PublicKey.getPublicKeyById(authenticationKeyAsString));
            } else {
                CertificateId encryptionCertId = ebicsReference.getEncryptionCertId();
                CertificateId authenticationCertId = ebicsReference.getAuthenticationCertId();
                if (encryptionCertId == null || authenticationCertId == null) {
                    throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.NO_EBICS_CERTIFICATES_SET);
                }
                // The casts require RSA keys in the stored certificates. Any other key type
                // throws, and the exception is passed to handle.
                encryptionPublicKey =
                        (RSAPublicKey) ManagedX509Certificate.getInstance(encryptionCertId)
                        .getPublicKey();
                authenticationPublicKey =
                        (RSAPublicKey) ManagedX509Certificate.getInstance(authenticationCertId)
                        .getPublicKey();
            }
            byte[] encrDigest;
            byte[] authDigest;
            if (isH003OrH004(protocolVersion)) {
                encrDigest = E002PublicKey.getHash(encryptionPublicKey);
                authDigest = X002PublicKey.getHash(authenticationPublicKey);
            } else {
                encryptionVersion = EncryptionVersion.E001;
                authenticationVersion = AuthenticationVersion.X001;
                encrDigest = E001PublicKey.getHash(encryptionPublicKey);
                authDigest = X001PublicKey.getHash(authenticationPublicKey);
            }

            EncryptionPubKeyInfo encryptionPubKeyInfo =
                    new EncryptionPubKeyInfo(new PubKeyValue(new RSAKeyValue(encryptionPublicKey)),
                            encryptionVersion);
            AuthenticationPubKeyInfo authenticationPubKeyInfo =
                    new AuthenticationPubKeyInfo(new PubKeyValue(new RSAKeyValue(authenticationPublicKey)),
                            authenticationVersion);
            // The key info objects carry the RSA key values and the chosen versions, alongside the
            // digests computed from the same keys.
            ebicsProtocolBank.setBankKeys(encryptionPubKeyInfo, encrDigest,
                    authenticationPubKeyInfo, authDigest);
        } catch (EbicsClientException e) {
            // EbicsClientException is rethrown unchanged, so its specific error code reaches the
            // caller. Only other exceptions go through handle.
            throw e;
        } catch (Exception e) {
            EbicsClientException.handle(e, false);
        }
    }

    /**
     * Turns each metadata entry into a Parameter, with the key as a token and the entry's value as
     * its value, in the map's iteration order. A null map returns null rather than an empty list;
     * an empty map returns an empty list.
     */
    private List<Parameter> getParameterList(Map<String, String> specificMetadataMap) {
        if (specificMetadataMap == null) {
            return null;
        }
        List<Parameter> parameterList = new ArrayList<Parameter>();
        for (Map.Entry<String, String> item : specificMetadataMap.entrySet()) {
            parameterList.add(new Parameter(new Token(item.getKey()), new Parameter.Value(item
                    .getValue())));
        }
        return parameterList;
    }

    /**
     * Enables (or not) the I/O dump directory set on system property
     */
    private void enableDisableBLClientIODump() {
        // A missing or blank property value sets the session log directory to null, and any other
        // value to a File for that path. The field is set on the EbicsSession class, so the
        // setting applies to every session, not only this client's.
        String debugDir = SystemProperties
                .getValueAsString("ebics.debug.dumpIO.dir");
        EbicsSession.logDir = StringUtil.isNullEmptyOrBlank(debugDir) ? null : (EbicsSession.logDir
                = new File(debugDir));
    }

    /**
     * Helper method to check if the protocol version is > than H002 
     * @param protocolVersion object to compare
     * @return true if H003 or H004, false otherwise
     */
    private boolean isH003OrH004(ProtocolVersion protocolVersion) {
        // Any version other than these two constants, such as H002, makes this return false and
        // takes the older-protocol branches.
        return protocolVersion.equals(ProtocolVersion.H003) ||
                protocolVersion.equals(ProtocolVersion.H004);
    }

    /**
     * Helper method to check if the protocol version is H004
     * @param protocolVersion object to compare
     * @return true if H004, false otherwise
     */
    private boolean isH004(ProtocolVersion protocolVersion) {
        // Both setOrderId and send's order id handling rely on this check.
        return protocolVersion.equals(ProtocolVersion.H004);
    }

    /**
     * Writes the order id to the message only under H004. Under other versions this helper leaves
     * the message's order id untouched.
     */
    private void setOrderId(String orderId) {
        if (isH004(protocolVersion)) {
            ebicsMessage.setOrderID(orderId);
        }
    }

    /**
     * Update the state of the subscription in the database
     * @param state the new value of the subscription
     */
    private void updateSubscription(int state) {
        // The state is set between begin and commit on the entity manager from PersistenceUtil, so
        // the change is written when the transaction commits.
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        dsm.getTransaction().begin();
        ebicsSubscription.setState(state);
        dsm.getTransaction().commit();
    }
}
