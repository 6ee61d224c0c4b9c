package com.elronor.collaboration;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.providers.jpa.CacheManager;
import com.elronor.persistence.util.PersistenceUtil;

import javax.persistence.EntityManager;

public class MessageLockManager {
  private static MessageLockManager instance;
  
  private MessageLockManager() {
    
  }

  /**
   * Returns the instance of the MessageLockManager from this JVM.
   * @return the lockManager singleton for this jvm.
   */
  public static synchronized MessageLockManager getInstance() {
    // Created lazily; getInstance is synchronized so only one instance is ever created.
    if (instance == null) {
      instance = new MessageLockManager();
    }
    
    return instance;
  }
  
  /**
   * Locks the message provided by messageId, and optionally refreshes it from the database.
   * The lock is released on commit.
   * 
   * @param messageId the id of the message to load.
   * @param lockId the object that will be used as the lock id.
   * @param refreshFromDatabase true if the message should be reloaded from the database and ignore 
   *  any cached message.
   * @return the message from the database.
   */
  public Message lockAndLoadMessage(DataStoreIdentity<Message> messageId, String lockId,
      boolean refreshFromDatabase) {
    // Defaults to releasing the lock on commit.
    return lockAndLoadMessage(messageId, lockId, refreshFromDatabase, true);
  }
  /**
   * Locks the message provided by messageId, and optionally refreshes it from the database.
  *
  * The lock is obtained through the TokenManager before the message is loaded.
   * 
   * @param messageId the id of the message to load.
   * @param lockId the object that will be used as the lock id.
   * @param refreshFromDatabase true if the message should be reloaded from the database and ignore 
   *  any cached message.
   * @param autoReleaseOnCommit should the token manager auto release the lock for this message on
   * commit.
   * @return the message from the database.
   */
  @SuppressWarnings("resource")
  public Message lockAndLoadMessage(DataStoreIdentity<Message> messageId, String lockId,
      boolean refreshFromDatabase, boolean autoReleaseOnCommit) {
    // The token is taken before the message is loaded, so the load only happens once the lock is
    // held. With autoReleaseOnCommit it is tied to the current entity manager's transaction;
    // otherwise it is not.
    if (autoReleaseOnCommit) {
      TokenManager.getInstance().getToken(lockId, 
          new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));
    } else {
      TokenManager.getInstance().getToken(lockId);
    }

    EntityManager em = PersistenceUtil.currentEntityManager();
    Message mess = messageId.find(em);

    // The cache entry is dropped first, then the instance is reloaded from the database. The
    // second find returns the refreshed instance.
    if (refreshFromDatabase) {
      CacheManager.invalidateCachedObject(mess, false);
      em.refresh(mess);

      // look the message up again to get the refreshed instance
      mess = messageId.find(em);
    }

    return mess;
  }
}
