/*
 * Builds the X.420 packaged state for outbound messages: a freshly generated X420 id and protocol
 * X420 1.0, plus, for non-receipts, the delivery notice type and a receipt type taken from the
 * X400 settings.
 */
package com.elronor.businessprotocols.x400;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.X400;
import com.elronor.tradingengine.transport.x400.helper.X400ApiHelper;

import org.apache.log4j.Logger;

public class X420ProtocolSender extends X400ProtocolSender {
  private static final String PROTOCOL_NAME = "X.420";
  private static final Logger logger = Logger.getLogger("com.elronor.businessprotocols.x400.X420ProtocolSender");

  protected String getProtocolName() {
    return "X.420";
  }

  public PackagedMessageState buildPackagedMessageState(Message messageToPackage, X400 x400)
  {
    PackagedMessageState packagedState = PackagedMessageState.createInstance(messageToPackage.isReceipt());
    packagedState.setMessagingProtocol("X420", "1.0");
    packagedState.setMessageId(X400ApiHelper.generateX400MessageID("X420"));
    if (!messageToPackage.isReceipt()) {
      packagedState.setDeliveryNoticeRequested(x400.getDeliveryNoticeType());
      // When receipts are not requested, NONE is stored explicitly; outgoing receipts get neither
      // field set here.
      if (x400.isReceiptRequested())
        packagedState.setReceiptRequested(x400.getReceiptNoticeType());
      else {
        packagedState.setReceiptRequested(ReceiptType.NONE);
      }
    }
    return packagedState;
  }
}
