package com.elronor.crossworks.observer;

import com.dalrolia.cluster.messaging.Message;
import com.dalrolia.cluster.messaging.Messenger;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;

import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Receives changes made to a PSE and notifies the CN, TE and TX tiers that the PSE has
 * changed or been deleted.
 */
public class PSEObserver
  implements Observer
{
  /**
   * Log4j Logger.
   */
  private static final Logger logger =
      Logger.getLogger("com.elronor.crossworks.observer.PSEObserver");

  /**
   * Creates the observer. The configuration parameters are not used.
   */
  public PSEObserver(String className, Hashtable params) 
  {
  }

  /**
   * Broadcasts a changed or deleted message to the CN, TE and TX tiers in the cluster.
   */
  public void update(Observable object, Object arg)
  {
    // Only a PSE supplies the PSEId placed in the message; any other Observable throws back to the
    // notifier.
    if (!(object instanceof PSE))
    {
      throw new IllegalArgumentException("Observable is not a PSE, but a " +
          object.getClass().getName());
    }

    // See whether we were notified because of a change or a deletion
    if (!("PSE Changed".equals(arg)) && !("PSE Deleted".equals(arg)))
    {
      // Null or any other argument is rejected before a message is built.
      throw new IllegalArgumentException("Unexpected argument: " + arg);
    }

    // Identify the type of message to send, changed or deleted
    Message message = ("PSE Changed".equals(arg)
                      ? (Message) new PSEChangedMessage(((PSE) object).getId())
                      : (Message) new PSEDeletedMessage(((PSE) object).getId()));

    // The message is built before the try so its toString is available to the error log if the
    // broadcast fails.
    try
    {
      Messenger.getInstance().exclusiveBroadcast(message, new String[] { "CN", "TE", "TX" });
    }
    catch (Exception e)
    {
      // Failures are logged, not rethrown; the caller is never told that the broadcast failed.
      logger.error("Unable to broadcast message: " + message, e);
    }
  }

  /**
   * Message indicating that a PSE has changed used in the observer pattern.
   */
  private static class PSEChangedMessage
    extends Message
  {
    /**
     * ID of the PSE that changed.
     */
    private PSEId id;

    /**
     * Creates a new message for the passed PSE ID.
     * @param id ID of the PSE that changed.
     */
    public PSEChangedMessage(PSEId id)
    {
      this.id = id;
    }

    /**
     * Tells the receiving thread to refresh the PSE.
     */
    public void execute()
    {
      try
      {
        // Runs on each receiving node; refresh failures are logged on that node only.
        PSE.refresh(id);
      }
      catch (CertificateManagementException e)
      {
        logger.error("Unable to refresh PSE " + id, e);
      }
    }

    /**
     * Override <code>Object.toString()</code>
     * @return A <code>String</code> describing this object.
     */
    public String toString()
    {
      return "PSEChangedMessage for PSE " + id;
    }
  }

  /**
   * Message indicating that a PSE has been deleted, used in the observer pattern.
   */
  private static class PSEDeletedMessage
    extends Message
  {
    /**
     * ID of the deleted PSE.
     */
    private PSEId id;

    /**
     * Creates a new message for the passed PSE ID.
     * @param id ID of the PSE that was deleted.
     */
    public PSEDeletedMessage(PSEId id)
    {
      this.id = id;
    }

    /**
     * Does nothing on the receiving side.
     */
    public void execute()
    {
    }

    /**
     * Override <code>Object.toString()</code>
     * @return A <code>String</code> describing this object.
     */
    public String toString()
    {
      return "PSEDeletedMessage for PSE " + id;
    }
  }
}
