package com.elronor.crossworks.observer;

import com.dalrolia.cluster.messaging.Message;
import com.dalrolia.cluster.messaging.Messenger;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.pgp.ManagedPGPKeyring;
import com.elronor.crossworks.pgp.PGPKeyringId;

import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Receives changes made to a PGP keyring via a ManagedPGPKeyring and notifies the CN, TE and
 * TX tiers that the keyring has changed.
 */
public class PGPKeyringObserver
  implements Observer
{
  /**
   * Log4j Logger.
   */
  private static final Logger logger =
      Logger.getLogger("com.elronor.crossworks.observer.PGPKeyringObserver");

  /**
   * Creates the observer. The configuration parameters are not used.
   */
  public PGPKeyringObserver(String className, Hashtable params) 
  {
  }

  /**
   * Broadcasts a keyring changed message to the CN, TE and TX tiers in the cluster.
   */
  public void update(Observable object, Object arg)
  {
    // Only a ManagedPGPKeyring supplies the keyring ID the message needs; any other Observable
    // throws an IllegalArgumentException back to the notifier.
    if (!(object instanceof ManagedPGPKeyring))
    {
      throw new IllegalArgumentException("Observable is not a ManagedPGPKeyring, but a " +
          object.getClass().getName());
    }

    // See whether we were notified because of a change or a deletion
    if (!("Keyring Changed".equals(arg)) && !("Keyring Deleted".equals(arg)))
    {
      // Null or any other argument is rejected here, before anything is sent.
      throw new IllegalArgumentException("Unexpected argument: " + arg);
    }

    // A deletion passes the check above but sends no message; only a change is broadcast.
    try
    {
      // If the keyring changed, let the other nodes know
      if ("Keyring Changed".equals(arg))
      {
        Messenger.getInstance().exclusiveBroadcast(
          new PGPKeyringChangedMessage(((ManagedPGPKeyring) object).getId()), 
          new String[] { "CN", "TE", "TX" });
      }
    }
    catch (Exception e)
    {
      // Broadcast failures are logged and not rethrown, so the notifier never sees them and the
      // local change stands.
      logger.error("Unable to broadcast keyring changed message.",e);
    }
  }
  
  /**
   * Message indicating that a keyring has changed used in the observer pattern.
   */
  private static class PGPKeyringChangedMessage
    extends Message
  {
    /**
     * ID of the keyring that changed.
     */
    private PGPKeyringId id;

    /**
     * Creates a new message for the passed keyring ID.
     * @param id ID of the keyring that changed.
     */
    public PGPKeyringChangedMessage(PGPKeyringId id)
    {
      this.id = id;
    }

    /**
     * Tells the receiving thread to refresh the keyring.
     */
    public void execute()
    {
      try
      {
        // Runs on each receiving node; a failed refresh is logged on that node and not reported
        // back to the sender.
        ManagedPGPKeyring.refresh(id);
      }
      catch (CertificateManagementException e)
      {
        logger.error("Unable to refresh keyring " + id, e);
      }
    }
    
    /**
     * Override <code>Object.toString()</code>
     * @return A <code>String</code> describing this object.
     */
    public String toString()
    {
      return "PGPKeyringChangedMessage for keyring " + id;
    }    
  } 
}
