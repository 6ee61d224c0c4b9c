/*
 * AS4 variant of the polling generator. Beyond the base checks, it continues a cycle only when the
 * original message's LinkedUserMessageOID points to a stored message that AS4Util reports as a
 * user message or a fragment. It builds the next pull request through AS4Producer.
 */
package com.elronor.tradingengine.transport.system.production.pooling.as4;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.http.AS4PollingExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.ProtocolHandlerException;
import com.elronor.tradingengine.transport.system.production.pooling.MessageConsumptionBuilderException;
import com.elronor.tradingengine.transport.system.production.pooling.PollingMessageConsumptionGenerator;
import com.elronor.tradingengine.transport.system.production.producers.AS4Producer;
import com.elronor.webservices.protocols.as4.AS4Util;

public class AS4PollingMessageConsumptionGenerator extends PollingMessageConsumptionGenerator<AS4PollingExchangePoint> {


  @Override
  protected boolean shouldBuildNewMessage() {
    if (!super.shouldBuildNewMessage()) {
      return false;
    }

    // A missing or blank link stops the cycle; a non-numeric value makes Long.valueOf throw, which
    // the base class catches and treats as a cancel.
    String pullRequestResponseMessageOID = getOriginalMessage().getMetadata("LinkedUserMessageOID");
    if (StringUtil.isNullEmptyOrBlank(pullRequestResponseMessageOID)) {
      logger.warn("No referenced response found for message: " + getOriginalMessage().getCoreId());
      return false;
    }

    Message message = PersistenceUtil.currentEntityManager().find(Message.class, Long.valueOf(pullRequestResponseMessageOID));
    if (message == null) {
      logger.warn("No referenced response found for message: " + getOriginalMessage().getCoreId());
      return false;
    }

    // A linked message of any other kind ends the cycle.
    return AS4Util.isAS4UserMessage(message) || AS4Util.isFragment(message);
  }

  @Override
  protected Message buildPackagedMessage() throws MessageConsumptionBuilderException {
    // ready to create a pull request now
    try {
      // Passes the maximum, the next request number and the current sequence id so the new message
      // carries the cycle forward; e.g. executed 2 gives request number 3.
      return AS4Producer.createPullRequestMessage(getPollingExchangePoint(),
              getMaxNumberOfPollRequests(),
              getNumberOfExecutedPollingRequests() + 1, // increment for the new request.
              getOriginalMessage().getMetadata("PollingCycleRequestsId"));
    } catch (ProtocolHandlerException | ExchangePointManagerException | PartyManagerException e) {
      // The three checked failures are wrapped in MessageConsumptionBuilderException; the base
      // class then logs it and cancels the sequence, with no new message to reject.
      logger.error("Could not schedule new message for exchange point: " + getPollingExchangePoint().getFriendlyName(), e);
      throw new MessageConsumptionBuilderException("Could not create a new AS4 pull request", e);
    }
  }
}
