package com.elronor.collaboration.upgrade.componentupgrade;

import com.dalrolia.dmznode.ssh.SshKey;
import com.dalrolia.dmznode.ssh.SshKeyException;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.CredentialsException;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.PrivateKeyCredentials;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This upgrader moves exchange point level SSH public/private keys into the community.
 * <br>
 * <b>Note</b> During this upgrade there will be instances where the community SSH key
 * list will contain keys no longer in use for that community.  The upgrade can not determine
 * which keys are not valid to it is the responsibility of the administrator to clean up
 * any orphaned keys.
 */
public class UpgradeSshKeys extends ComponentUpgradeItem
{
   /** Used to log messages. */
   private static final Logger logger = Logger.getLogger(UpgradeSshKeys.class);
   
   /** Returns the feature release/revision/patch-set number which this changeset introduces. */
   public String getVersion()
   {
      return "5.8.0.0.0.3882";
   }

   /** Returns the name of the schema that contains the data that is being upgraded. */
   public String getSchemaName()
   {
      return "Collaboration";
   }

   /**
    * Moves the SSH key information of SFTP exchange points that use public/private key
    * or host based authentication into the SSH key list of the appropriate communities.
    * Errors are logged and rethrown.
    * @param entityManager The entity manager for the persistence layer.
    * @param conn Associated connection object for this upgrade.
    * @throws Exception If an exception is encountered during the transformation.
    */
   public void executeUpgrade(EntityManager entityManager, Connection conn) throws Exception
   {
      // The whole loop sits in one try block. The first exception from any exchange point ends
      // processing of the remaining ones. It is logged and rethrown, so the upgrade reports
      // failure.
      try {
         
         //  Get all the exchanges using SftpExchangePoints...
         LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, SftpExchangePoint.class);

         //  ...those that have an owning party assigned and...
         query.appendIsNotNull("party");
         Collection<SftpExchangePoint> eps = query.execute();
         
         for(SftpExchangePoint ep : eps)
         {
            //  ...using public/private key or host based authentication.
            if(ep.isHostBasedAuthentication() || ep.isPublicKeyAuthentication())
            {
               // Each qualifying exchange point gets its own transaction. Points committed before
               // a failure stay committed; only the failing point's open work is rolled back in
               // the finally block.
               entityManager.getTransaction().begin();
               
               //  Get a reference to the parties attached to the owning party.
               if(ep.getOwningParty().isLocal())
               {
                  //  Handle communities.
                  handleCommunityOwnedEp(ep);
                  
               } else {
                  
                  //  Handle partner.
                  handlePartnerOwnedEp(ep);
               }
               
               entityManager.getTransaction().commit();
            }
         }
         
      } catch (Exception e) {
         logger.error("Error upgrading SSH key authentication for SFTP exchange point.", e);
         throw e;
         
      } finally {
         // A transaction is still active only when an exception came between begin() and commit().
         if(entityManager.getTransaction().isActive()) {
            entityManager.getTransaction().rollback();
         }
      }
   }
   
   /**
    * Handles moving the SSH authentication key from the exchange point to the 
    * community object.  When the SFTP exchange point is owned by the community
    * this is a straightforward move operation.
    * @param ep The SFTP exchange point to upgrade.
    * @throws CredentialsException Thrown if there is an error creating the SSH key object associated to the exchange point.
    * @throws SshKeyException Thrown if there is an error attempting to retrieve the key store from the community or from Trading Network.
    */
   private void handleCommunityOwnedEp(SftpExchangePoint ep) throws CredentialsException, SshKeyException
   {      
      // Reached only when the owning party reports isLocal(), and the cast relies on that check.
      LocalParty localParty = (LocalParty)ep.getOwningParty();
      moveSshKeyToLocalParty(ep, localParty);
      removePrivateKeyCredentials(ep);
   }
   
   /**
    * Removes the reference to the private key credentials from the exchange point
    * and removes it from the persistence layer.
    * @param ep The SFTP exchange point to upgrade.
    */
   private void removePrivateKeyCredentials(SftpExchangePoint ep) throws CredentialsException, SshKeyException
   {
      PrivateKeyCredentials pkc = getPrivateKeyCredentials(ep);
      if(pkc == null) {
         return;
      }
      Credentials cred = getCredentials(ep);
      cred.setPrivateKeyCredentials(null);
      pkc.remove();
   }
   
   /**
    * Handle moving SSH keys from exchange points owned by the partner to the communities that
    * are trading with this partner.
    * @param ep The SFTP exchange point to upgrade.
    * @throws CredentialsException Thrown if there is an error creating the SSH key object associated to the exchange point.
    * @throws SshKeyException Thrown if there is an error attempting to retrieve the key store from the community or from Trading Network.
    */
   private void handlePartnerOwnedEp(SftpExchangePoint ep) throws CredentialsException, SshKeyException
   {
      for(LocalParty lp : ep.getOwningParty().getAuthorizationLocalParties())
      {
         moveSshKeyToLocalParty(ep, lp);
      }
      
      //  If the above for-loop wasn't executed then no communities are trading with this 
      //  partner so let the administrator know about it and also let them know that this key
      //  is being removed.
      if(ep.getOwningParty().getAuthorizationLocalParties().isEmpty())
      {
         handlePartnerWithNoCommunities(ep);
      } else {
         removePrivateKeyCredentials(ep);
      }
   }
   
   /**
    * Attempts to move a SSH key from the owner level to the community.
    * @param ep The SFTP exchange point to upgrade.
    * @param localParty The community to add the SSH key to.
    * @throws CredentialsException Thrown if there is an error creating the SSH key object associated to the exchange point.
    * @throws SshKeyException Thrown if there is an error attempting to retrieve the key store from the community or from Trading Network.
    */
   private void moveSshKeyToLocalParty(SftpExchangePoint ep, LocalParty localParty) throws CredentialsException, SshKeyException
   {
      //  Get the private key credentials from the exchange point.
      PrivateKeyCredentials pkc = getPrivateKeyCredentials(ep);
      // Without credentials there is no key to move, and the exchange point is left unchanged.
      if(pkc == null) {
         return;
         
      } else {
         //  Login user name, encoded private key and password.
         String keyUserName = pkc.getUsername();
         String privateKey = pkc.getEncodedClientPrivateKey();
         String password = pkc.getPassword();
   
         //  Keep the key user name on the exchange point.
         ep.setKeyUserName(keyUserName);
         
         //  An automatically generated unique alias.
         SshKey sshKey = new SshKey(generateKeyName(keyUserName, localParty), password, privateKey);
         
         //  Only allow unique SSH keys: the key is added to the community only if
         //  no community holds the same public key yet.
         if(!isSshKeyAlreadyInCommunity(sshKey))
         {
            localParty.addSshKey(sshKey);
            
            //  Promote this newly minted SSH key to community default.
            localParty.setDefaultSshKeyAlias( sshKey.getAlias() );
   
            //  Log some useful information about this key.
            if(logger.isInfoEnabled())
            {
               logger.info("Upgrade moved Ssh key from exchange point: " + ep.getFriendlyName() +
                  " to community: " + localParty.getPartyName() + ".  Ssh public key: " + sshKey.getEncodedPublicKey());
            }
         }
   
      }
   }
   
   /**
    * Get the private key credentials attached to the exchange point.
    * @param ep The SFTP exchange point to gather credential information for.
    * @return  The private key credential object associated to the
    *          the exchange point.  If the exchange point does not have credentials
    *          associated to it then <code>null</code> is returned.
    */
   private PrivateKeyCredentials getPrivateKeyCredentials(SftpExchangePoint ep) 
   {
      Credentials cred = getCredentials(ep);
      if(cred == null) {
         
         return null;
         
      } else {

         return cred.getPrivateKeyCredentials();
      }
   }
   
   /**
    * Returns the credentials associated to the exchange point.
    * @param ep The exchange point to get credentials for.
    * @return The credentials associated to the exchange point,
    *         or <code>null</code> if no credentials are associated to exchange point.
    */
   private Credentials getCredentials(SftpExchangePoint ep)
   {
      ExchangePointSecurity eps = ep.getExchangePointSecurity();
      if(eps == null) {
         
         return null;
         
      } else {
         
         return eps.getCredentials();
      }
   }
   
   /**
    * Checks to see if the ssh key passed in is already associated to a community.
    * @param keyToAdd Key wanting to add to the community.
    * @return <code>true</code> if any community already holds a key with the
    *         same public key, regardless of the ssh key name.
    */
   private boolean isSshKeyAlreadyInCommunity(SshKey keyToAdd) throws SshKeyException {
	   // The search covers every community, not only the target, so a public key present anywhere
	   // is never added a second time.
	   PartyManager manager = PartyManagerFactory.getPartyManager();
	   Collection<LocalParty> parties;

	   try {
		  parties = manager.getLocalParties();
	   } catch (PartyManagerException e) {
		  // The exception is wrapped so that callers only need to handle SshKeyException.
		  throw new SshKeyException("Error retrieving the LocalParties", e);
	   }

	   for (LocalParty localParties : parties) {
		  for (SshKey sshKey : localParties.getSshKeys()) {
			  // Keys are matched by encoded public key text alone; aliases and passwords play no
			  // part.
			  if ( keyToAdd.getEncodedPublicKey().equals( sshKey.getEncodedPublicKey() ) ) {
				  return true;
			  }
		  }
	   }

	   return false;
   }
      
   /**
    * Each SSH key needs to be associated to a community but the name itself is
    * insignificant, so a name is generated that doesn't match any existing
    * SSH key name in the community.
    * @param keyUserName The SSH key user name used as the base of the name.
    * @param localParty The community used to ensure the key is unique.
    * @return Returns a unique SSH key name.
    */
   private String generateKeyName(String keyUserName, LocalParty localParty) 
   {
      return generateKeyName(keyUserName, localParty, 0);
   }
   
   /**
    * Like it's overloaded version of generateKeyName(String, LocalParty) but adds
    * an offset to ensure each key name is unique to within the community.  This method
    * is recursive and will automatically move to the next SSH key name is the current
    * name conflicts.
    * @return Returns a unique SSH key name.
    * @see #generateKeyName(String, LocalParty) 
    */
   private String generateKeyName(String keyUserName, LocalParty localParty, int nameIndex)
   {
      // Index 0 adds no suffix and later indexes add "_n". For example, "ftpuser_SSH_Key", then
      // "ftpuser_SSH_Key_1", "ftpuser_SSH_Key_2".
      String keyName = keyUserName + "_SSH_Key" + (nameIndex == 0 ? "" : "_" + nameIndex);
      if(!localParty.doesSshKeyExist(keyName))
      {
         return keyName;
      } else {
         ++nameIndex;
         // Each taken name adds one level of recursion. If the base name and _1 to _3 are taken,
         // the method returns "ftpuser_SSH_Key_4" after four recursive calls.
         return generateKeyName(keyUserName, localParty, nameIndex);
      }
   }
   
   /**
    * A partner owned an exchange point and there are currently no communities
    * trading with this partner, so the key can not be moved to a community.
    * The administrator is notified via WARN statements that include the key user
    * and the public key, so the key can be inspected and manually added back to
    * a community after the upgrade.
    * @param ep The SFTP exchange point to upgrade.
    * @throws CredentialsException Thrown if there is an error creating the SSH key object associated to the exchange point.
    */
   private void handlePartnerWithNoCommunities(SftpExchangePoint ep) throws CredentialsException
   {
      // This warning is written before the credentials check, so it appears even when no key is
      // attached.
      logger.warn("An Sftp exchange point with public/private or host based authentication was found on partner "
         + ep.getOwningParty().getPartyName() + ".  The SSH key associated with this exchange point has been "
         + "moved to any communities that trade with this partner.  This partner currently is not associated with "
         + "any communites.  Because of this the SSH authentication key associated with exchange point " + ep.getFriendlyName()
         + ", is being removed.");

      // Verify that we have the credentials to report.
      PrivateKeyCredentials pkc = getPrivateKeyCredentials(ep);
      if(pkc == null) {
         return;
      }
      
      //  So it's easy to find this key when searching the logs before it disappears...
      logger.warn("SSH key user : " + pkc.getUsername());
      // Only the user name and public key are logged; the private key and password are never
      // written.
      logger.warn("SSH public key: " + pkc.getEncodedClientPublicKey());
   }
}
