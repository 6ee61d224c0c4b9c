/*
 * Builds the packaged state for an outgoing X.435 message, which is either a business message or a
 * receipt. Each state gets the X435 1.0 protocol and a newly generated X.400 message ID. For a
 * business message, the delivery-notice and receipt options come from the X400 settings passed in.
 * For a receipt, the only choice is whether to add signature info, based on the message's
 * notification-security metadata.
 */
package com.elronor.businessprotocols.x400;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.X400;
import com.elronor.tradingengine.transport.x400.X400Constants;
import com.elronor.tradingengine.transport.x400.helper.X400ApiHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * State builders for X.435 message packaging.
 * 
 */
public class X435ProtocolSender extends X400ProtocolSender {

    private static final String PROTOCOL_NAME = "X.435";

    private static final Logger logger = Logger
        .getLogger("com.elronor.businessprotocols.x400.X435ProtocolSender");

    /** {@inheritDoc} */
    protected String getProtocolName() {
        return PROTOCOL_NAME;
    }

    /** {@inheritDoc} */
    public PackagedMessageState buildPackagedMessageState(Message messageToPackage,
                                                          X400 x400) {
        // The state is created as a receipt or as a plain message, depending on the message being
        // packaged.
        PackagedMessageState packagedState = PackagedMessageState.createInstance(messageToPackage
            .isReceipt());
        packagedState.setMessagingProtocol("X435",
            "1.0");
        packagedState.setMessageId(X400ApiHelper
            .generateX400MessageID("X435"));

        // Delivery-notice and receipt options apply only to business messages; a receipt never
        // requests further notices here.
        if (!messageToPackage.isReceipt()) {
            packagedState.setDeliveryNoticeRequested(x400.getDeliveryNoticeType());
            if (x400.isReceiptRequested()) {
                packagedState.setReceiptRequested(x400.getReceiptNoticeType());
                // Class 4 adds signature info with no signer and the X.435 algorithm. Classes 3
                // and 4 both set the receipt MIC algorithm, so class 2 gets neither.
                if (x400.getReceiptNoticeType() == ReceiptType.X435_CLASS_4) {
                    packagedState.setSignatureInfo(null, X400Constants.X435_SIGNING_ALGORITHM);
                }
                if (x400.getReceiptNoticeType() == ReceiptType.X435_CLASS_4
                    || x400.getReceiptNoticeType() == ReceiptType.X435_CLASS_3) {
                    packagedState.setReceiptMicAlgorithm(X400Constants.X435_SIGNING_ALGORITHM);
                }
            } else {
                // NONE is set explicitly when no receipt is requested, so the state never carries
                // an unset receipt type for a business message.
                packagedState.setReceiptRequested(ReceiptType.NONE);
            }
        } else {
            String mdnSecurity = messageToPackage
                .getMetadata("X435.P35.NotificationSecurity");
            // A receipt is signed only when its notification-security metadata is non-blank and
            // greater than zero; for example, "1" signs and "0" does not.
            if (!StringUtils.isBlank(mdnSecurity) && StringUtil.stringToInt(mdnSecurity, 0) > 0) {
                packagedState.setSignatureInfo(null, X400Constants.X435_SIGNING_ALGORITHM);
            }
        }
        return packagedState;
    }

}
