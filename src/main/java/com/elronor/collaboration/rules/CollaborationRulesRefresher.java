package com.elronor.collaboration.rules;

import com.dalrolia.cluster.messaging.Message;

import org.apache.log4j.Logger;

/**
 * The <code>CollaborationRulesRefresher</code> class is a simple implementation
 * of a cluster <code>Message</code> that causes the collaboration rules held
 * by the <code>CollaborationManager</code> to be refreshed.
 */
public class CollaborationRulesRefresher extends Message
{
  /**
   * The shared <code>Logger</code> instance of this class.
   */
  private static final Logger logger;

  /**
   * This class has a single shared <code>Logger</code> instance.
   */
  static {
    logger = Logger.getLogger(CollaborationRulesRefresher.class.getName());
  }

  /**
   * Creates a new <code>CollaborationRulesRefresher</code> message.
   */
  public CollaborationRulesRefresher()
  {
    super();
  }

  /**
   * Executed where the message is received; refreshes the collaboration
   * rules.
   */
  public void execute()
  {
    // The guard skips building the message, including the getSource() call, when debug logging is
    // off.
    if (logger.isDebugEnabled()) {
      logger.debug("CollaborationRules reload requested by "
        + getSource().getName());
    }
    // Do the refreshing
    CollaborationManager.getInstance().refresh();

    // Tell the log we've finished
    if (logger.isDebugEnabled()) {
      // This is reached only after refresh() returns. If it throws, this entry is never written.
      logger.debug("CollaborationRules reload requested by "
        + getSource().getName() + " finished");
    }
  }
}
