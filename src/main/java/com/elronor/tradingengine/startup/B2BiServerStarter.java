package com.elronor.tradingengine.startup;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.RawMessageDelivery;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.b2bi.B2BiServerExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiServerSettings;
import com.elronor.util.UnitOfTime;

import org.apache.log4j.Logger;

/**
 * Starter for the global B2Bi server exchange point. No business protocol is associated with this server,
 * so a raw business protocol is created for it.
 */
public class B2BiServerStarter implements ServiceStarter {
  private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.startup.ServiceStarter");

  public B2BiServerStarter() {
  }

  /**
   * When messaging profiles are disabled this returns at once and takes no token.
   */
  public void start() throws Exception {
    if (!MessagingProfilesApi.areMessagingProfilesEnabled()) {
      return;
    }

    // This class's token is held while the server is added and is returned in finally, even if
    // adding fails.
    try {
      logger.debug("Running B2BiServerStarter");
      TokenManager.getInstance().getToken(getClass().getName());
      addB2BiServer();
    } finally {
      TokenManager.getInstance().returnToken(getClass().getName());
      logger.debug("Finished running B2BiServerStarter");
    }
  }

  public void stop() throws Exception {
  }

  /**
   * Adds the global B2Bi server exchange point if it does not exist yet.
   */
  private void addB2BiServer() {
    // An existing global server is left as is. The settings below therefore apply only when it is
    // first created, and changing them does not update an existing server.
    if (B2BiServerExchangePoint.doesGlobalServerExist()) {
      return;
    }

    // Create basic exchange point
    B2BiServerExchangePoint b2bServerEP = new B2BiServerExchangePoint();
    b2bServerEP.setEnabled(true);
    b2bServerEP.setIntegration(true);
    b2bServerEP.setDoBackup(true);
    b2bServerEP.setRetries(3);
    b2bServerEP.setFriendlyName("Global B2Bi Server Exchange Point");

    // Initialize server settings and security
    b2bServerEP.setServerSettings(B2BiServerSettings.getGlobalInstance());
    // Allows at most 10 messages per connection.
    b2bServerEP.setMaxMessagesPerConnection(10);
    ExchangePointSecurity security = new ExchangePointSecurity();
    security.setCredentials(new Credentials());
    b2bServerEP.setExchangePointSecurity(security);

    // Create the consumption properties
    ConsumptionProperties props = new ConsumptionProperties();
    // No Business Protocol needs to be associated with the server.
    // So, until a CPA is found a raw delivery CPA is created and used to
    // process the messages.
    props.setBusinessProtocolType("RAW");
    props.setBusinessProtocolVersion("1.0");
    // Polls every 60 seconds and moves at most 100 transfers per poll, so this point consumes at
    // most 100 transfers a minute.
    props.setPollingInterval(UnitOfTime.createSeconds(60));
    props.setMaxXfersPerPollingInterval(100);
    b2bServerEP.setConsumptionProps(props);

    // Create profile that listens to the exchange point
    RawMessageDelivery rawBP = new RawMessageDelivery();
    rawBP.setEnabled(true);
    rawBP.setIntegration(true);
    // Only rawBP is persisted below; the exchange point is reached through it.
    rawBP.setExchangePoint(b2bServerEP);

    // Persist it all
    rawBP.persist();
    logger.info("Added global B2Bi server.");
  }
}
