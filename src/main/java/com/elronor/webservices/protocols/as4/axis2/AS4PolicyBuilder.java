/*
 * Builds the WS-SecurityPolicy that Rampart applies to an outgoing AS4 message, adding AS4 rules
 * on top of the generic PolicyBuilder. buildSendPolicy puts a RampartConfig, a Wss11 assertion,
 * the encryption and signature assertions and, when allowed, a username token into one All
 * alternative, then wraps it in ExactlyOne and Policy. For receipts, getMessageSecurity and
 * shouldBuildSigning take the signing choice from the receipt type that the referenced original
 * message requested. The buildEncryption and buildSignature overrides call the superclass first
 * and then add eb:Messaging, mf:MessageFragment and UsernameToken assertions. Pull requests get
 * UsernameToken encryption and signing only when WSUsernameTokenId metadata is non-blank.
 */
package com.elronor.webservices.protocols.as4.axis2;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;
import com.elronor.webservices.protocols.as4.AS4Constants;
import com.elronor.webservices.protocols.as4.AS4Util;
import com.elronor.webservices.protocols.ws2.axis2.config.BuilderException;
import com.elronor.webservices.protocols.ws2.axis2.config.PolicyBuilder;

import org.apache.log4j.Logger;
import org.apache.neethi.All;
import org.apache.neethi.ExactlyOne;
import org.apache.neethi.Policy;
import org.apache.rampart.policy.model.RampartConfig;
import org.apache.ws.secpolicy.model.ContentEncryptedElements;
import org.apache.ws.secpolicy.model.Header;
import org.apache.ws.secpolicy.model.SignedEncryptedElements;
import org.apache.ws.secpolicy.model.SignedEncryptedParts;
import org.apache.ws.secpolicy.model.Wss11;

/**
 * AS4-specific implementation of
 *  {@link com.elronor.webservices.protocols.ws2.axis2.config.PolicyBuilder}
 */
public class AS4PolicyBuilder extends PolicyBuilder {
    
    //-----------------------------CONFIG/CONSTANTS-------------------------------------
    private final static Logger logger =
            Logger.getLogger(AS4PolicyBuilder.class.getName());
    
    //-----------------------------CONSTRUCTORS-----------------------------------------
    
    public AS4PolicyBuilder(Message message) {
        super(message);
    }

    @Override
    public Policy buildSendPolicy() throws BuilderException {
        // A null return means no send policy at all, so callers must handle null instead of an
        // empty Policy.
        if (!shouldBuildSendPolicy()) {
            return null;
        }
        // The same spVersion goes to every assertion the builders create, so all assertions in the
        // policy share one SecurityPolicy version.
        int spVersion = getSpVersion();
        
        All all = new All();
        
        // The one RampartConfig is both added to the alternative and passed to each builder below,
        // so they all work on the same configuration object.
        RampartConfig rampartConfig = buildRampartConfig();
        all.addPolicyComponent(rampartConfig);
        
        all.addPolicyComponent(new Wss11(1));
        
        buildEncryptionAndSignature(all, rampartConfig, spVersion);
        
        // A pull request never gets a username token here, and any ConnectionId metadata that is
        // not null, empty or blank also suppresses it.
        if (!AS4Util.isPullRequest(message) &&
                StringUtil.isNullEmptyOrBlank(message.getMetadata("ConnectionId"))) {
            //only add in username token if we authenticate with something other than MSH's pke
            buildUsernameToken(all, rampartConfig, spVersion);
        }
        
        // Wrapping the single All in ExactlyOne gives the policy exactly one alternative, which
        // holds every assertion built above.
        ExactlyOne exactlyOne = new ExactlyOne();
        exactlyOne.addPolicyComponent(all);
        
        Policy policy = new Policy();
        policy.addPolicyComponent(exactlyOne);
        return policy;
    }
    
    @Override
    protected boolean shouldBuildSigning(WebservicesMessageSecurity messageSecurity) {
        if (!message.isReceipt()) {
            // eb:Messaging is signed whenever signing is on, whichever parts are chosen
            return messageSecurity.isSignMessage();
        }
        
        // A receipt must reference an original message whose unpackaged state is an
        // UnpackagedMessageState; otherwise the cast fails.
        Message originalMessage = message.getRefToMessage();
        UnpackagedMessageState unpackagedMessageState = (UnpackagedMessageState) 
                    originalMessage.getUnpackagedRequestOrReceiptState(true);
        // Only a SIGNED receipt request enables signing; any other value, including null, returns
        // false.
        return ReceiptType.SIGNED == unpackagedMessageState.getReceiptRequested();
    }

    @Override
    public WebservicesMessageSecurity getMessageSecurity() {
        // The superclass object is changed in place and returned. For a non-receipt it comes back
        // unchanged.
        WebservicesMessageSecurity msgSecurity = super.getMessageSecurity();
        
        if(!message.isReceipt()) {
            return msgSecurity;   
        }
        
        Message originalMessage = message.getRefToMessage();
        UnpackagedMessageState unpackagedMessageState = (UnpackagedMessageState) 
                    originalMessage.getUnpackagedRequestOrReceiptState(true);
        
        // A signed receipt forces message and body signing without attachments, with the digest
        // taken from the original's receipt MIC algorithm. Otherwise only signMessage is cleared
        // and the other flags keep their values.
        if (ReceiptType.SIGNED == unpackagedMessageState.getReceiptRequested()) {
            msgSecurity.setSignMessage(true);
            msgSecurity.setSignBody(true);
            msgSecurity.setSignAttachments(false);
            msgSecurity.setDigestAlgorithm(AlgorithmIdentifier.getInstance(
                    unpackagedMessageState.getReceiptMicAlgorithm()));
        } else {
            msgSecurity.setSignMessage(false);
        }
        return msgSecurity;
    }

    @Override
    protected boolean shouldBuildEncryption(WebservicesMessageSecurity messageSecurity) {
        // This is only a null check, so a blank id counts as a token here, yet the later
        // isNullEmptyOrBlank checks add no UsernameToken element for it.
        boolean hasUsernameToken = message.getMetadata("WSUsernameTokenId") != null;
        
        // The checks run in order: a receipt without a token is never encrypted. A token with
        // encryption on returns true without consulting the superclass. Every other case defers to
        // the superclass.
        if (!hasUsernameToken && message.isReceipt()) {
            //AS4 receipts are not (usually) encrypted.
            if (logger.isDebugEnabled()) {
                logger.debug("Not encrypting message. Message is a receipt with no username token");
            }
            return false;
        }
        if (hasUsernameToken && messageSecurity.isEncryptMessage()) {
            //If a username token is present, then the username token and the "Header" + "Body"
            //wrapper of the message will always be encrypted.
            return true;
        }
        
        return super.shouldBuildEncryption(messageSecurity);
    }

    @Override
    protected void buildEncryption(
            WebservicesMessageSecurity messageSecurity, All all,
            RampartConfig rampartConfig, int spVersion) throws BuilderException {
        if (!shouldBuildEncryption(messageSecurity)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Skipping encryption configuration: encryption turned off or nothing to encrypt");
            }
            return;   
        }
        
        boolean isPullRequest = AS4Util.isPullRequest(message);
        boolean hasUsernameToken = message.getMetadata("WSUsernameTokenId") != null;
        
        // Even when shouldBuildEncryption said yes, a pull request without a token gets no
        // encryption assertions at all, not even the superclass ones.
        if (isPullRequest && !hasUsernameToken) {
            if (logger.isDebugEnabled()) {
                logger.debug("Skipping encryption configuration. Message is AS4 pull request without username token");
            }
            return;
        }
        
        super.buildEncryption(messageSecurity, all, rampartConfig, spVersion);
        
        if (!isPullRequest) {
            //All other encryption is handled by the common PolicyBuilder class
            return;
        }
        
        String userNameTokenId = message.getMetadata("WSUsernameTokenId");
        if (!StringUtil.isNullEmptyOrBlank(userNameTokenId)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Configuring to encrypt UsernameToken for AS4");
            }
            ContentEncryptedElements encryptedElements = new ContentEncryptedElements(spVersion);
            encryptedElements.addXPathExpression("//*[@wsu:Id=\"" + userNameTokenId + "\"]");
            all.addPolicyComponent(encryptedElements);
        }
    }

    @Override
    protected void buildSignature(WebservicesMessageSecurity messageSecurity, All all,
            RampartConfig rampartConfig, int spVersion) throws BuilderException {
        // This goes through the AS4 shouldBuildSigning, so a receipt is signed only when the
        // original requested a SIGNED receipt.
        if (!shouldBuildSigning(messageSecurity)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Skipping signing configuration: signing turned off or nothing to sign");
            }
            return;   
        }
        
        super.buildSignature(messageSecurity, all, rampartConfig, spVersion);
        
        if (logger.isDebugEnabled()) {
            logger.debug("Configuring to sign eb:Messaging header");
        }
        // The eb:Messaging header is selected by an absolute XPath, and the eb prefix it uses is
        // declared on the assertion itself.
        SignedEncryptedElements signedMsgElement = new SignedEncryptedElements(true, spVersion);
        signedMsgElement.addXPathExpression("/soapenv:Envelope/soapenv:Header/eb:Messaging");
        signedMsgElement.addDeclaredNamespaces("http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", "eb");
        all.addPolicyComponent(signedMsgElement);
        // mf:MessageFragment, which a fragment after the first carries without eb:Messaging, is
        // always a signed header part. Rampart takes the body and attachment choices from the last
        // signed-parts assertion, so this one repeats them.
        SignedEncryptedParts signedHeader = new SignedEncryptedParts(true, spVersion);
        signedHeader.setBody(messageSecurity.isSignBody());
        signedHeader.setAttachments(messageSecurity.isSignAttachments());
        if (!messageSecurity.isSignBody()) {
            // Rampart adds its security header only for a signed body, or for signed parts and
            // signed elements both: without the body, eb:Messaging is a signed header part too.
            Header messagingHeader = new Header();
            messagingHeader.setName(AS4Constants.MESSAGING);
            messagingHeader.setNamespace(AS4Constants.EBMS30_NAMESPACE);
            signedHeader.addHeader(messagingHeader);
        }
        // The fragment header is added whether or not the body is signed, after the optional
        // Messaging header.
        Header fragmentHeader = new Header();
        fragmentHeader.setName(AS4Constants.MESSAGE_FRAGMENT);
        fragmentHeader.setNamespace(AS4Constants.EBMS30_MF_NAMESPACE);
        signedHeader.addHeader(fragmentHeader);
        all.addPolicyComponent(signedHeader);
        
        String userNameTokenId = message.getMetadata("WSUsernameTokenId");
        // As with encryption, the token is signed only for pull requests with a non-blank id,
        // using the same wsu:Id XPath.
        if (AS4Util.isPullRequest(message) && !StringUtil.isNullEmptyOrBlank(userNameTokenId)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Configuring to sign UsernameToken for AS4");
            }
            SignedEncryptedElements signedElements = new SignedEncryptedElements(true, spVersion);
            signedElements.addXPathExpression("//*[@wsu:Id=\"" + userNameTokenId + "\"]");
            all.addPolicyComponent(signedElements);                
        }
    }
}
