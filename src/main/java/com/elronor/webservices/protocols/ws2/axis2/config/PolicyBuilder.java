package com.elronor.webservices.protocols.ws2.axis2.config;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.webservices.collaboration.ws.QNameToEncrypt;
import com.elronor.webservices.collaboration.ws.QNameToSign;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;
import com.elronor.webservices.protocols.ws2.util.Util;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;
import org.apache.neethi.All;
import org.apache.neethi.ExactlyOne;
import org.apache.neethi.Policy;
import org.apache.rampart.policy.model.CryptoConfig;
import org.apache.rampart.policy.model.RampartConfig;
import org.apache.ws.secpolicy.WSSPolicyException;
import org.apache.ws.secpolicy.model.AlgorithmSuite;
import org.apache.ws.secpolicy.model.AsymmetricBinding;
import org.apache.ws.secpolicy.model.ContentEncryptedElements;
import org.apache.ws.secpolicy.model.InitiatorToken;
import org.apache.ws.secpolicy.model.Layout;
import org.apache.ws.secpolicy.model.RecipientToken;
import org.apache.ws.secpolicy.model.SignedEncryptedElements;
import org.apache.ws.secpolicy.model.SignedEncryptedParts;
import org.apache.ws.secpolicy.model.SupportingToken;
import org.apache.ws.secpolicy.model.UsernameToken;
import org.apache.ws.secpolicy.model.X509Token;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.CryptoFactory;

/**
 * Builds the WS-SecurityPolicy send and receive policies, with Rampart settings, for one Message.
 * The send side follows the business protocol's message security settings. The receive side uses
 * fixed expectations plus the receiver's PSE.
 */
public class PolicyBuilder {

    private static final Logger logger = Logger.getLogger(PolicyBuilder.class.getName());

    private static final String CRYPTO_PROVIDER = "org.apache.ws.security.crypto.provider";

    /**
     * Maps certificate signature algorithm OIDs to XML signature algorithm URIs.
     */
    private static HashMap<ObjectID, String> signatureOIDMap = null;

    static {
        initSignatureAlgorithmMap();
    }

    protected Message message;
    
    public PolicyBuilder(final Message message) {
        this.message = message;
    }

    /**
     * Builds the WS-Policy Send policy.
     * @return Send policy, or null if the current {@link #message} object is not configured
     * to send a secured SOAP message.
     *
     * @throws BuilderException
     */
    public Policy buildSendPolicy() throws BuilderException {
        // Callers must handle null here, since nothing is built unless encrypting, signing or a
        // username token is selected.
        if (!shouldBuildSendPolicy()) {
            return null;
        }

        // Calculate the security policy version once and pass it to the methods used
        // while building the policy.
        final int spVersion = getSpVersion();


        // Build assertion for signing/encrypting.
        final All all = new All();
        // The later steps fill this same RampartConfig with the encryption user, the user cert
        // alias, the user and both crypto configs.
        final RampartConfig rampartConfig = buildRampartConfig();
        all.addPolicyComponent(rampartConfig);
        buildEncryptionAndSignature(all, rampartConfig, spVersion);

        // Build assertion for username token when no connection id is set.
        if (StringUtil.isNullEmptyOrBlank(message.getMetadata("ConnectionId"))) {
            buildUsernameToken(all, rampartConfig, spVersion);
        }
        

        // Assemble policy, which corresponds to logical OR of the various assertions.
        final ExactlyOne exactlyOne = new ExactlyOne();
        exactlyOne.addPolicyComponent(all);

        final Policy policy = new Policy();
        policy.addPolicyComponent(exactlyOne);

        return policy;
    }

    /**
     * This checks only the three top-level flags. If encrypting or signing is on but nothing is
     * chosen to encrypt or sign, a policy is still built with an asymmetric binding and no parts.
     */
    protected boolean shouldBuildSendPolicy() {
        final WebservicesMessageSecurity messageSecurity = getMessageSecurity();

        return (messageSecurity.isEncryptMessage()
                    || messageSecurity.isSignMessage()
                    || messageSecurity.shouldIncludeUsernameToken());
    }

    /**
     * Builds the Rampart configuration for sending.
     *
     * @return A {@link RampartConfig} object populated from
     * the {@link WebservicesMessageSecurity} object for the party.
     */
    protected RampartConfig buildRampartConfig() {
        final RampartConfig rampartConfig = new RampartConfig();
        rampartConfig.setPwCbClass("com.elronor.webservices.protocols.ws2.util.PasswordCallbackHandler");

        final WebservicesMessageSecurity messageSecurity = getMessageSecurity();

        if (messageSecurity.shouldIncludeTimestamp()) {
            // The TTL is set only when timestamps are included, which matches the binding's
            // setIncludeTimestamp in buildEncryptionAndSignature.
            rampartConfig.setTimestampTTL(String.valueOf(messageSecurity.getTimestampTimeToLive()));
        }

        return rampartConfig;
    }

    /**
     * Does all the work of building the signing/encryption policy assertion and adding parts to
     * sign or body elements to encrypt as needed.
     *
     * @param all {@link All} object to optionally add PolicyComponent to
     *        - {@link AsymmetricBinding}
     *        - {@link SignedEncryptedParts}
     *        - {@link ContentEncryptedElements}
     *        - {@link SignedEncryptedElements}
     *
     * @param rampartConfig {@link RampartConfig} populated with the EncryptionUser, UserCertAlias,
     *        EncrCryptoConfig and SigCryptoConfig.
     *
     * @param spVersion security policy version
     *
     * @throws BuilderException
     */
    protected void buildEncryptionAndSignature(final All all, final RampartConfig rampartConfig, final int spVersion)
        throws BuilderException {
        final WebservicesMessageSecurity messageSecurity = getMessageSecurity();

        // The asymmetric binding is added only when encrypting or signing is selected, not for a
        // username-token-only policy.
        if (!messageSecurity.isEncryptMessage() && !messageSecurity.isSignMessage()) {
            // Neither signing or encrypting is selected so no need to add an assertion.
            return;
        }

        final AsymmetricBinding asymmetricBinding = new AsymmetricBinding(spVersion);
        all.addPolicyComponent(asymmetricBinding);
        
        final AlgorithmSuite algorithmSuite = new AlgorithmSuite(spVersion);
        // This can throw BuilderException if the suite name from AlgorithmSuiteBuilder is
        // rejected. In that case nothing more is added.
        setAlgorithmSuiteEx(algorithmSuite, messageSecurity);
        asymmetricBinding.setAlgorithmSuite(algorithmSuite);

        asymmetricBinding.setIncludeTimestamp(messageSecurity.shouldIncludeTimestamp());

        // Specify that we will include our cert token in the SOAP header.
        final X509Token x509Token = new X509Token(spVersion);
        // The initiator and recipient tokens share this one X509Token instance, so a change to it
        // affects both.
        x509Token.setInclusion(5);
        x509Token.setTokenVersionAndType("WssX509Pkcs7Token10");

        // This is how sending party can identify their credentials.
        final InitiatorToken initiatorToken = new InitiatorToken(spVersion);
        initiatorToken.setInitiatorToken(x509Token);
        asymmetricBinding.setInitiatorToken(initiatorToken);

        // This is how receiving party can identify their credentials.
        final RecipientToken recipientToken = new RecipientToken(spVersion);
        recipientToken.setReceipientToken(x509Token);
        asymmetricBinding.setRecipientToken(recipientToken);

        // Build the signature part of the policy first, then the encryption part.
        buildSignature(messageSecurity, all, rampartConfig, spVersion);
        // Signature components are added to the All before encryption components. Either call may
        // throw after the binding is already in the All.
        buildEncryption(messageSecurity, all, rampartConfig, spVersion);
        
        // Always use strict layout.
        final Layout layout = new Layout(spVersion);
        layout.setValue("Strict");
        asymmetricBinding.setLayout(layout);

        // Sign before encrypting.
        asymmetricBinding.setProtectionOrder("SignBeforeEncrypting");
    }

    /**
     * Does all the work of building the encryption assertion to encrypt the data designated by the
     * {@link WebservicesMessageSecurity} object passed in.
     *
     * @param messageSecurity object to be used for any signing or encryption
     * @param all the policy assertion container to add encryption components to
     * @param rampartConfig used to pass along WebservicesMessageSecurity pseId
     * @param spVersion security policy version
     *
     * @throws BuilderException
     */
    protected void buildEncryption(final WebservicesMessageSecurity messageSecurity, final All all,
            final RampartConfig rampartConfig, final int spVersion) throws BuilderException {
        // The certificate check runs only when there is something to encrypt. With the encrypt
        // flag on but no targets, this returns quietly.
        if (!shouldBuildEncryption(messageSecurity)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Skipping encryption configuration: encryption turned off or nothing to encrypt");
            }
            return;
        } else if (messageSecurity.getEncryptionCertificateId() == null) {
            throw new BuilderException("Message security has encryption enabled but the receiver "
                    + "does not have an encryption certificate.");
        }

        // Check for requests to encrypt SOAP body or attachments.
        if (messageSecurity.isEncryptBody() || messageSecurity.isEncryptAttachments()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Configuring to encrypt body=" + messageSecurity.isEncryptBody()
                        + ", attachments=" + messageSecurity.isEncryptAttachments());
            }
            // The false argument marks the encrypted-parts assertion; buildSignature passes true
            // for signed parts.
            final SignedEncryptedParts encryptedParts = new SignedEncryptedParts(false, spVersion);
            encryptedParts.setBody(messageSecurity.isEncryptBody());
            encryptedParts.setAttachments(messageSecurity.isEncryptAttachments());
            all.addPolicyComponent(encryptedParts);
        }

        // Check for request to encrypt element pointed to by one or more XPath expressions.
        if (messageSecurity.hasXpathsToEncrypt()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Configuring to encrypt " + messageSecurity.getXpathsToEncrypt().size()
                        + " XPath(s)");
            }
            final ContentEncryptedElements encryptedElements = new ContentEncryptedElements(spVersion);
            for (QNameToEncrypt qname : messageSecurity.getXpathsToEncrypt()) {
                // The local part holds the whole XPath expression. The prefix and namespace are
                // declared so that the expression resolves.
                encryptedElements.addXPathExpression(qname.getLocalPart());
                // Declare the prefix/namespace for the XPath expression.
                encryptedElements.addDeclaredNamespaces(qname.getNamespaceURI(), qname.getPrefix());
            }
            all.addPolicyComponent(encryptedElements);
        }

        // Check for request to encrypt element pointed to by one or more id values.
        if (messageSecurity.hasIdrefsToEncrypt()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Configuring to encrypt " + messageSecurity.getIdrefsToEncrypt().size()
                        + " id ref(s)");
            }
            // This is separate from the XPath assertion above, so both XPath and id-ref entries
            // each add their own ContentEncryptedElements.
            final ContentEncryptedElements encryptedElements = new ContentEncryptedElements(spVersion);
            for (String idref : messageSecurity.getIdrefsToEncrypt()) {
                encryptedElements.addXPathExpression("//*[@Id=\""
                        + (idref.startsWith("#") ? idref.substring(1) : idref) + "\"]");
            }
            all.addPolicyComponent(encryptedElements);
        }

        // EncryptionUser carries the encryption certificate ID.
        rampartConfig.setEncryptionUser(messageSecurity.getEncryptionCertificateId().toString());

        // Specify PSE in rampart crypto config
        final Properties encryptionProperties = new Properties();
        // The encryption crypto config and the signature crypto config both point at the same PSE
        // id from message security.
        encryptionProperties.setProperty("pseid", messageSecurity.getPSEId().toString());
        final CryptoConfig cryptoConfig = new CryptoConfig();
        cryptoConfig.setProvider("com.elronor.webservices.protocols.ws2.util.PseCrypto");
        cryptoConfig.setProp(encryptionProperties);
        rampartConfig.setEncrCryptoConfig(cryptoConfig);
    }

    /**
     * Encryption needs the flag and at least one target: body, attachments, XPaths or id refs.
     */
    protected boolean shouldBuildEncryption(final WebservicesMessageSecurity messageSecurity) {
        return (messageSecurity.isEncryptMessage()
                && (messageSecurity.isEncryptBody()
                    || messageSecurity.isEncryptAttachments()
                    || messageSecurity.hasXpathsToEncrypt()
                    || messageSecurity.hasIdrefsToEncrypt()));
    }

    /**
     * Does all the work of building the signing assertion to sign the data designated by the
     * {@link WebservicesMessageSecurity} object passed in.
     *
     * @param messageSecurity object to be used for any signing or encryption
     * @param all the policy assertion container to add signing components to
     * @param rampartConfig used to pass along WebservicesMessageSecurity pseId and signing certificate id
     * @param spVersion security policy version
     *
     * @throws BuilderException
     */
    protected void buildSignature(final WebservicesMessageSecurity messageSecurity, final All all,
            final RampartConfig rampartConfig, final int spVersion) throws BuilderException {
        // As with encryption, a missing signing certificate is reported only when there is
        // something to sign.
        if (!shouldBuildSigning(messageSecurity)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Skipping signing configuration: signing turned off or nothing to sign");
            }
            return;
        } else if (messageSecurity.getSigningCertificateId() == null) {
            throw new BuilderException("Message security has signing enabled but the sender does not have "
                    + "a signing certificate.");
        }

        // Check for requests to sign SOAP body or attachments.
        if (messageSecurity.isSignBody() || messageSecurity.isSignAttachments()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Configuring to sign body=" + messageSecurity.isSignBody()
                        + ", attachments=" + messageSecurity.isSignAttachments());
            }
            // The true argument marks the signed-parts assertion.
            final SignedEncryptedParts signedParts = new SignedEncryptedParts(true, spVersion);
            signedParts.setBody(messageSecurity.isSignBody());
            signedParts.setAttachments(messageSecurity.isSignAttachments());
            all.addPolicyComponent(signedParts);
        }

        // Check for request to sign element pointed to by one or more XPath expressions.
        if (messageSecurity.hasXpathsToSign()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Configuring to sign " + messageSecurity.getXpathsToSign().size()
                        + " XPath(s)");
            }
            final SignedEncryptedElements signedElements = new SignedEncryptedElements(true, spVersion);
            for (QNameToSign qname : messageSecurity.getXpathsToSign()) {
                signedElements.addXPathExpression(qname.getLocalPart());
                // Declare the prefix/namespace for the XPath expression.
                signedElements.addDeclaredNamespaces(qname.getNamespaceURI(), qname.getPrefix());
            }
            all.addPolicyComponent(signedElements);
        }

        // Check for request to sign element pointed to by one or more id values.
        if (messageSecurity.hasIdrefsToSign()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Configuring to sign " + messageSecurity.getIdrefsToSign().size()
                        + " id ref(s)");
            }
            final SignedEncryptedElements signedElements = new SignedEncryptedElements(true, spVersion);
            for (String idref : messageSecurity.getIdrefsToSign()) {
                signedElements.addXPathExpression("//*[@Id=\""
                        + (idref.startsWith("#") ? idref.substring(1) : idref) + "\"]");
            }
            all.addPolicyComponent(signedElements);
        }

        // UserCertAlias specifies the alias for the private key to use.
        rampartConfig.setUserCertAlias(PSE.getPrivateKeyAlias(messageSecurity.getSigningCertificateId()));

        // Specify PSE in rampart crypto config
        final Properties signatureProperties = new Properties();
        signatureProperties.setProperty("pseid", messageSecurity.getPSEId().toString());
        final CryptoConfig cryptoConfig = new CryptoConfig();
        cryptoConfig.setProvider("com.elronor.webservices.protocols.ws2.util.PseCrypto");
        cryptoConfig.setProp(signatureProperties);
        rampartConfig.setSigCryptoConfig(cryptoConfig);
    }

    protected boolean shouldBuildSigning(final WebservicesMessageSecurity messageSecurity) {
        return (messageSecurity.isSignMessage()
                && (messageSecurity.isSignBody()
                    || messageSecurity.isSignAttachments()
                    || messageSecurity.hasXpathsToSign()
                    || messageSecurity.hasIdrefsToSign()));
    }

    protected void buildUsernameToken(final All all, final RampartConfig rampartConfig,
            final int spVersion) throws BuilderException {
        final WebservicesMessageSecurity messageSecurity = getMessageSecurity();

        if (!messageSecurity.shouldIncludeUsernameToken()) {
            return;
        }

        // Pick the supporting token type according to signing and encrypting
        int typeSupportingToken = 1;
        final boolean signing = shouldBuildSigning(messageSecurity);
        final boolean encrypting = shouldBuildEncryption(messageSecurity);
        if (signing && encrypting) {
            typeSupportingToken = 5;
        } else if (signing && !encrypting) {
            typeSupportingToken = 3;
        } else if (!signing && encrypting) {
            typeSupportingToken = 6;
        }
        final SupportingToken signedSupportingTokens = new SupportingToken(typeSupportingToken, spVersion);
        final UsernameToken usernameToken = new UsernameToken(spVersion);
        usernameToken.setInclusion(3);
        // Only PasswordDigest hashes the password. Any other setting sends it as configured.
        if (com.elronor.webservices.collaboration.ws.UsernameToken.PasswordDigest.equals(
                messageSecurity.getUsernameToken())) {
            // Hash the password for PasswordDigest.
            usernameToken.setHashPassword(true);
        }
        // The supporting token goes into the policy before the username check below, so a
        // BuilderException leaves it in the All.
        signedSupportingTokens.addToken(usernameToken);
        all.addPolicyComponent(signedSupportingTokens);

        // rampartConfig.User identifies the username "alias" to correspond with UsernameToken.
        if (messageSecurity.getCredentials() == null || messageSecurity.getCredentials().size() == 0 ||
                StringUtil.isNullEmptyOrBlank(
                        messageSecurity.getCredentials().get(0).getUsername())) {
            throw new BuilderException("UsernameToken enabled but no username configured.");
        } else {
            rampartConfig.setUser(
                    messageSecurity.getCredentials().get(0).getUsername());
            // Record the username and password type on the message.
            message.setMetadata("WSUsernameTokenUser",
                    rampartConfig.getUser());
            // This records the same digest choice as setHashPassword above.
            message.setMetadata("WSUsernameTokenPasswordType",
                    com.elronor.webservices.collaboration.ws.UsernameToken.PasswordDigest.equals(
                            messageSecurity.getUsernameToken()) ? "PasswordDigest" : "PasswordText");
        }
    }

    /**
     * Builds the WS-Policy Receive policy.

     * @return Receive policy.
     */
    public Policy buildReceivePolicy() {
        // Calculate the security policy version once and pass it to the methods used
        // while building the policy.
        final int spVersion = getSpVersion();

        final All all = new All();
        final AsymmetricBinding asymmetricBinding = new AsymmetricBinding(spVersion);
        all.addPolicyComponent(asymmetricBinding);
        
        final AlgorithmSuite algorithmSuite = new AlgorithmSuite(spVersion);
        try {
            // The receive suite is fixed and does not depend on the sender's settings. If it is
            // rejected, the error is logged and the suite keeps its defaults.
            setAlgorithmSuite(algorithmSuite, "Basic256Sha256Rsa15");
        } catch (BuilderException e) {
            // Continue with the suite's defaults.
            logger.warn("Ignoring error setting algorithm suite to predefined value", e);
        }
        asymmetricBinding.setAlgorithmSuite(algorithmSuite);

        // Timestamps are not required on receive.
        asymmetricBinding.setIncludeTimestamp(false);

        final RampartConfig rampartConfig = new RampartConfig();

        // Specify that the cert token is included in the SOAP header.
        final X509Token x509Token = new X509Token(spVersion);
        x509Token.setInclusion(5);
        x509Token.setTokenVersionAndType("WssX509Pkcs7Token10");

        // This is how sending party can identify their credentials.
        final InitiatorToken initiatorToken = new InitiatorToken(spVersion);
        initiatorToken.setInitiatorToken(x509Token);
        asymmetricBinding.setInitiatorToken(initiatorToken);

        // This is how receiving party can identify their credentials.
        final RecipientToken recipientToken = new RecipientToken(spVersion);
        recipientToken.setReceipientToken(x509Token);
        asymmetricBinding.setRecipientToken(recipientToken);

        // Build the signature part of the policy first, then the encryption part.
        buildSignature(all, rampartConfig, spVersion);
        buildEncryption(all, rampartConfig, spVersion);

        // Always use strict layout.
        final Layout layout = new Layout(spVersion);
        layout.setValue("Strict");
        asymmetricBinding.setLayout(layout);

        // Sign before encrypting.
        asymmetricBinding.setProtectionOrder("SignBeforeEncrypting");


        rampartConfig.setPwCbClass("com.elronor.webservices.protocols.ws2.util.PasswordCallbackHandler");
        // Unlike the send side, the RampartConfig is added to the All after the binding and parts.
        all.addPolicyComponent(rampartConfig);

        final ExactlyOne exactlyOne = new ExactlyOne();
        exactlyOne.addPolicyComponent(all);

        final Policy policy = new Policy();
        policy.addPolicyComponent(exactlyOne);

        return policy;
    }

    /**
     * The receive side needs only the receiver's PSE for crypto. No encryption certificate is
     * looked up here.
     */
    private void buildEncryption(final All all, final RampartConfig rampartConfig, final int spVersion) {
        // The sender decides what is encrypted; expect body and attachments so any subset can be decrypted.
        final SignedEncryptedParts encryptedParts = new SignedEncryptedParts(false, spVersion);
        encryptedParts.setBody(true);
        encryptedParts.setAttachments(true);
        all.addPolicyComponent(encryptedParts);

        // Placeholder value for the encryption user.
        rampartConfig.setEncryptionUser("noused");

        // Specify the receiver's PSE in rampart crypto config.
        final Properties encryptionProperties = new Properties();
        // The receive side uses the receiver's PSE, not the PSE id from message security that send
        // uses.
        encryptionProperties.setProperty("pseid", getReceiverPseId());
        final CryptoConfig cryptoConfig = new CryptoConfig();
        cryptoConfig.setProvider("com.elronor.webservices.protocols.ws2.util.PseCrypto");
        cryptoConfig.setProp(encryptionProperties);
        rampartConfig.setEncrCryptoConfig(cryptoConfig);
    }

    private void buildSignature(final All all, final RampartConfig rampartConfig, final int spVersion) {
        // The sender decides what is signed; expect body and attachments.
        final SignedEncryptedParts signedParts = new SignedEncryptedParts(true, spVersion);
        signedParts.setBody(true);
        signedParts.setAttachments(true);
        all.addPolicyComponent(signedParts);

        // Placeholder value for the user.
        rampartConfig.setUser("notused");

        // Specify the receiver's PSE in rampart crypto config.
        final Properties signatureProperties = new Properties();
        signatureProperties.setProperty("pseid", getReceiverPseId());
        final CryptoConfig cryptoConfig = new CryptoConfig();
        cryptoConfig.setProvider("com.elronor.webservices.protocols.ws2.util.PseCrypto");
        cryptoConfig.setProp(signatureProperties);
        rampartConfig.setSigCryptoConfig(cryptoConfig);
    }

    public WebservicesMessageSecurity getMessageSecurity() {
        // Each call goes through the message's collaboration and protocol. The cast requires that
        // the protocol's message security is a WebservicesMessageSecurity.
        return (WebservicesMessageSecurity) message.getBinaryCollaboration().getBusinessProtocol()
                .getMessageSecurity();
    }

    private String getReceiverPseId() {
        // The receiver must be a LocalParty. A null PSE id becomes an empty string, because
        // Properties.setProperty rejects null values.
        return (((LocalParty) message.getReceiverParty()).getPseId() == null)
                ? "" : ((LocalParty) message.getReceiverParty()).getPseId().toString();
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING",
        justification = "toString only used in debug, default code page should be OK")
    public String toString(final Policy policy) throws XMLStreamException {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        final XMLStreamWriter streamWriter =
            XMLOutputFactory.newInstance().createXMLStreamWriter(outputStream);
        policy.serialize(streamWriter);
        // Flush before reading the byte array so buffered output is included.
        streamWriter.flush();
        streamWriter.close();
        return new String(outputStream.toByteArray());
    }

    /**
     * The WSSPolicyException is logged and wrapped, so callers see only BuilderException.
     */
    private void setAlgorithmSuite(final AlgorithmSuite algorithmSuite, final String algoSuite)
            throws BuilderException {
        try {
            algorithmSuite.setAlgorithmSuite(algoSuite);
        } catch (WSSPolicyException e) {
            final String msg = "Unable to set algorithm suite to " + algoSuite;
            logger.error(msg, e);
            throw new BuilderException(msg, e);
        }
    }

    /**
     * There are two steps. First the whole suite is set from AlgorithmSuiteBuilder. When signing,
     * only the asymmetric signature algorithm is then replaced using the signing certificate.
     */
    private void setAlgorithmSuiteEx(final AlgorithmSuite algorithmSuite,
            final WebservicesMessageSecurity messageSecurity) throws BuilderException {
        // Set from the message security settings.
        setAlgorithmSuite(algorithmSuite, AlgorithmSuiteBuilder.build(messageSecurity));

        // When signing, take the asymmetric signature algorithm from the signing certificate.
        if (!messageSecurity.isSignMessage()) {
            return;
        }
        try {
            // A failed certificate lookup is caught below and leaves the suite from
            // AlgorithmSuiteBuilder unchanged.
            final X509Certificate[] certs = getCertificates(messageSecurity);
            if (certs != null && certs.length > 0) {
                // Only the first certificate for the alias is used. Its getSigAlgOID is the
                // algorithm that signed that certificate, not the key type.
                final String sigAlgOID = certs[0].getSigAlgOID();
                final String signatureAlgorithm = getSignatureAlgorithm(sigAlgOID);
                // An OID missing from the map gives null, which keeps the suite's existing
                // asymmetric signature.
                if (signatureAlgorithm != null) {
                    // rampart-policy has no setter for this, so the suite's field is set directly.
                    try {
                        final java.lang.reflect.Field asymmetricSignature =
                            AlgorithmSuite.class.getDeclaredField("asymmetricSignature");
                        asymmetricSignature.setAccessible(true);
                        asymmetricSignature.set(algorithmSuite, signatureAlgorithm);
                    } catch (ReflectiveOperationException e) {
                        throw new BuilderException("Unable to set the asymmetric signature algorithm", e);
                    }
                }
            }
        } catch (WSSecurityException e) {
            // Keep the algorithm suite set above.
        }
    }

    private X509Certificate[] getCertificates(final MessageSecurity messageSecurity)
        throws WSSecurityException {
        // This builds the same PseCrypto config that buildSignature gives Rampart, so the lookup
        // sees the same PSE.
        final Properties encryptionProperties = new Properties();
        encryptionProperties.setProperty("pseid", messageSecurity.getPSEId().toString());
        final CryptoConfig cryptoConfig = new CryptoConfig();
        cryptoConfig.setProvider("com.elronor.webservices.protocols.ws2.util.PseCrypto");
        cryptoConfig.setProp(encryptionProperties);

        final String provider = cryptoConfig.getProvider();
        final Properties prop = cryptoConfig.getProp();
        // CryptoFactory reads the implementation class from this property key, so without it
        // PseCrypto would not be chosen.
        prop.put(CRYPTO_PROVIDER, provider);

        // The provider is loaded through the class loader of the message security object.
        final Crypto crypto = CryptoFactory.getInstance(prop, messageSecurity.getClass().getClassLoader());

        // A null Crypto gives null. The caller treats that like "no certificates".
        return (crypto != null) ? crypto.getCertificates(
                PSE.getPrivateKeyAlias(messageSecurity.getSigningCertificateId())) : null;
    }

    /**
     * The map is built once, on first lookup. Several OIDs share a URI: dsa and dsaWithSHA1 both
     * map to dsa-sha1, and rsa, sha1WithRSASignature and sha1WithRSAEncryption all map to
     * rsa-sha1.
     */
    private static void initSignatureAlgorithmMap() {
        signatureOIDMap = new HashMap<ObjectID, String>();
        signatureOIDMap.put(ObjectID.hmacSha1,
                "http://www.w3.org/2000/09/xmldsig#hmac-sha1");

        signatureOIDMap.put(ObjectID.dsa,
                "http://www.w3.org/2000/09/xmldsig#dsa-sha1");
        signatureOIDMap.put(ObjectID.dsaWithSHA1,
                "http://www.w3.org/2000/09/xmldsig#dsa-sha1");

        signatureOIDMap.put(ObjectID.rsa,
                "http://www.w3.org/2000/09/xmldsig#rsa-sha1");

        signatureOIDMap.put(ObjectID.sha1WithRSASignature,
            "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
        signatureOIDMap.put(ObjectID.sha1WithRSAEncryption,
            "http://www.w3.org/2000/09/xmldsig#rsa-sha1");

        signatureOIDMap.put(ObjectID.md5WithRSAEncryption,
            "http://www.w3.org/2001/04/xmldsig-more#rsa-md5");
        signatureOIDMap.put(ObjectID.ripemd160,
            "http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160");
        signatureOIDMap.put(ObjectID.sha256WithRSAEncryption,
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        signatureOIDMap.put(ObjectID.sha384WithRSAEncryption,
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384");
        signatureOIDMap.put(ObjectID.sha512WithRSAEncryption,
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");

        signatureOIDMap.put(new ObjectID("1.3.6.1.5.5.8.1.1"),
            "http://www.w3.org/2001/04/xmldsig-more#hmac-md5");
        signatureOIDMap.put(new ObjectID("1.3.6.1.5.5.8.1.4"),
            "http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160");
        signatureOIDMap.put(ObjectID.hmacSha256,
            "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256");
        signatureOIDMap.put(ObjectID.hmacSha384,
            "http://www.w3.org/2001/04/xmldsig-more#hmac-sha384");
        signatureOIDMap.put(ObjectID.hmacSha512,
            "http://www.w3.org/2001/04/xmldsig-more#hmac-sha512");

        signatureOIDMap.put(new ObjectID("1.2.840.10045.4.1"),
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1");
    }

    private String getSignatureAlgorithm(final String sigAlgOID) {
        // The lookup is by ObjectID built from the certificate's dotted OID string. An unknown OID
        // returns null.
        final ObjectID signatureAlgorithmOID = new ObjectID(sigAlgOID);
        return signatureOIDMap.get(signatureAlgorithmOID);
    }
    /**
     * Determines the security policy version from the SOAP version of the message.
     *
     * @return 2 for SOAP 1.2, otherwise 1
     */
    protected int getSpVersion() {
        // This is computed once per build and passed to every policy component, so they all share
        // one version.
        return Util.useSoap12(message) ? 2 : 1;
    }
}
