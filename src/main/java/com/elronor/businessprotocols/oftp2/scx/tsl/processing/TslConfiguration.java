/*
 * Holds the persisted configuration for fetching the TSL over HTTP, which can go directly, through
 * an HTTP proxy with optional authentication, or through a DMZ proxy zone. getInstance finds the
 * stored row or creates it on first use, caches its identity in a static field, and takes a named
 * token around the re-check and creation. The mode methods never leave both the HTTP and DMZ flags
 * true, and the export and import methods turn that state into a profile XML element and back,
 * committing the import in one transaction. The rest implements OpenJPA's PersistenceCapable
 * contract: public accessors route each read and write through static pc accessors that defer to
 * an attached StateManager, and Externalizable writes the managed fields in a fixed order.
 */
package com.elronor.businessprotocols.oftp2.scx.tsl.processing;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.configuration.Encryptor;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.http.IHttpInputStreamConfiguration;
import com.elronor.xml.Dom4jUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.GeneralSecurityException;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.dom4j.Element;

/**
 * Implement configuration for the retrieval of the TSL.
 */
@Entity
@Table(name="oftpscxTslConfiguration")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
		value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
		justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class TslConfiguration extends AbstractPersistableObject 
                              implements IHttpInputStreamConfiguration, 
								PersistenceCapable, Externalizable {
	private static final Logger logger = Logger.getLogger(TslConfiguration.class);
	
	/** Default HTTP proxy port if not set. */
	private static final int DEFAULT_HTTP_PROXY_PORT = -1;
	
	// Token name to control access to the TSL configuration.
	private static final String TOKEN = "TslConfiguration";

	// Primary key assigned by the persistence layer when the row is first persisted; it stays 0 on
	// a new, unpersisted instance.
	@Id
	@Column(name="OID")
	@GeneratedValue
	private long jpaId;
	
	// Optimistic-lock version kept by JPA; pcIsDetached treats a non-zero value as a sign that the
	// instance was once persistent.
	@Version
	@Column(name="JdoVersion")
	private int jpaVersion;
	
	// Whether an HTTP proxy should be used.
	@Column(name="UseHttpProxy")
	private boolean useHttpProxy;
	// Host of the HTTP proxy.
	@Column(name="HttpProxyHost")
	private String httpProxyHost;
	// Starts at DEFAULT_HTTP_PROXY_PORT (-1) on a fresh instance, but pcClearFields resets it to 0
	// rather than to that default.
	@Column(name="HttpProxyPort")
	private int httpProxyPort = DEFAULT_HTTP_PROXY_PORT;
	// Whether the HTTP proxy uses authentication.
	@Column(name="UseHttpProxyAuthentication")
	private boolean useHttpProxyAuthentication;
	// User for HTTP Proxy authentication.
	@Column(name="HttpProxyUser")
	private String httpProxyUser;
	// Password for HTTP Proxy authentication (encrypted).
	@Column(name="HttpProxyPassword")
	private String httpProxyPassword;
	
	// Whether a DMZ proxy should be used.
	@Column(name="UseDmzProxy")
	private boolean useDmzProxy;
	// DMZ zone to be used if the DMZ proxy is set.
	@Column(name="DmzProxyZone")
	private String dmzProxyZone;
	
	/** The configuration object's data store identity. */
	private static DataStoreIdentity configurationId = null;

    // Reads through pcGetjpaId so that an attached StateManager can load the field first.
    public long getJpaId() {
        return pcGetjpaId(this);
    }

    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

	/**
	 * Retrieves the static instance of the configuration object. This method locks the
	 * TslConfiguration token to avoid concurrent creation of the object.
	 *
	 * @return an instance of the configuration object
	 */
	public synchronized static TslConfiguration getInstance() {
		TslConfiguration instance = null;

		// Uses the caller's current EntityManager, so the returned instance is managed by that
		// manager and changes to it follow the caller's transaction.
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		// Fast path: once an identity is cached, a direct find by id avoids a query; if the row
		// was deleted, find returns null and the code falls through to a query.
		if(configurationId != null) {
			// if the configuration object was already referenced and it still is alive
			instance = dsm.find(TslConfiguration.class, configurationId.getObjectId());
			if(null != instance) {
				return instance;
			}
		}
		
		// findOnly is used because there should be a single configuration row; a null result means
		// it has not been created yet.
		instance = 
		PersistenceUtil.createLegacyQuery(
		dsm, TslConfiguration.class).findOnly();
		if (instance == null){
            // let's create the object in a single transaction
            // first check if the object is created
			TokenManager.getInstance().getToken(TOKEN);
			// The query is repeated after taking the token, because another holder of the token
			// may have created the row between the first query and acquiring the token.
			try {
				instance = 
				PersistenceUtil.createLegacyQuery(dsm, TslConfiguration.class).findOnly();
				// if the object was not there, then we are alone, create it
				if (instance==null) {
					// make a new object
					instance = new TslConfiguration();
					// The new row is persisted and committed in its own EntityManager so that the
					// insert does not depend on whatever transaction the caller's manager may have
					// open.
					EntityManager edsm = PersistenceUtil.createEntityManager();
					edsm.getTransaction().begin();
					edsm.persist(instance);
					edsm.getTransaction().commit();
					edsm.close();
					// Re-queries through the caller's manager so that the returned instance is
					// managed by it, not by the separate manager just closed.
					instance = 
					PersistenceUtil.createLegacyQuery(dsm, TslConfiguration.class).findOnly();
				}
			}
			finally {
				// The token is returned in finally, so an exception during the query or persist
				// cannot leave it held.
				TokenManager.getInstance().returnToken(TOKEN);
			}
		}
		
		// Caches the identity in the shared static field, so later calls on any thread take the
		// find-by-id path above.
		configurationId = instance.getIdentity();
		return instance;
	}

	// Clears both proxy flags together; with useHttpProxy and useDmzProxy these are the only shown
	// methods that write the two flags, and each of them leaves at most one of the two true.
	public void doNotUseProxy() {
		pcSetuseHttpProxy(this, false);
		pcSetuseDmzProxy(this, false);
	}

	@Override
	public boolean isUseHttpProxy() {
		return pcGetuseHttpProxy(this);
	}
	
	// Turns off the DMZ flag at the same time, so exportTslConfig and callers never see both modes
	// selected.
	public void useHttpProxy() {
		pcSetuseHttpProxy(this, true);
		pcSetuseDmzProxy(this, false);
	}
	@Override
	public String getHttpProxyHost() {
		return pcGethttpProxyHost(this);
	}
	public void setHttpProxyHost(String value) {
		pcSethttpProxyHost(this, value);
	}
	@Override
	public int getHttpProxyPort() {
		return pcGethttpProxyPort(this);
	}
	public void setHttpProxyPort(int value) {
		pcSethttpProxyPort(this, value);
	}
	@Override
	public boolean isUseHttpProxyAuthentication() {
		return pcGetuseHttpProxyAuthentication(this);
	}
	public void setUseHttpProxyAuthentication(boolean value) {
		pcSetuseHttpProxyAuthentication(this, value);
	}
	@Override
	public String getHttpProxyUser() {
		return pcGethttpProxyUser(this);
	}
	public void setHttpProxyUser(String value) {
		pcSethttpProxyUser(this, value);
	}
	@Override
	public String getHttpProxyPassword() {
		// The field holds the encrypted form; a null field means no password was set, and it is
		// returned as null without calling the decryptor.
		if (pcGethttpProxyPassword(this) == null) {
			return null;
		}
		else {
			try {
				// The field is read a second time through the accessor rather than reusing the
				// first read.
				return Encryptor.decryptString(pcGethttpProxyPassword(this));
			}
			catch (Exception e) {
				// A decryption failure is logged and reported as a null password instead of being
				// thrown to the HTTP caller.
				logger.warn("Unable to decrypt TSL HTTP proxy password", e);
				return null;
			}
		}
	}
	public void setHttpProxyPassword(String value) {
		// Null clears the stored password directly; any other value is stored only in encrypted
		// form.
		if (value == null) {
			pcSethttpProxyPassword(this, null);
		}
		else {
			try {
				// If encryption throws GeneralSecurityException, nothing is assigned, so the
				// previously stored password stays in place and only a warning is logged.
				pcSethttpProxyPassword(this, Encryptor.encryptString(value));
			}
			catch (GeneralSecurityException e) {
				logger.warn("Unable to encrypt TSL HTTP proxy password", e);
			}
		}
	}
	
	@Override
	public boolean isUseDmzProxy() {
		return pcGetuseDmzProxy(this);
	}
	// Mirror of useHttpProxy: selecting DMZ switches the HTTP flag off.
	public void useDmzProxy() {
		pcSetuseHttpProxy(this, false);
		pcSetuseDmzProxy(this, true);
	}
	@Override
	public String getDmzProxyZone() {
		return pcGetdmzProxyZone(this);
	}
	public void setDmzProxyZone(String dmzProxyZone) {
		pcSetdmzProxyZone(this, dmzProxyZone);
	}

	// ############### EXPORT/IMPORT ############### //
	
	/**
	 * Creates the XML structure to express the current status of this
	 * object within the profile data model.
	 *
	 * @return XML node describing the TLS configuration object
	 */
	public Element exportTslConfig() {
		// A fresh ImportExportDetails is created just for this export, so any messages it collects
		// are not returned to the caller.
		ProfileIoUtil ioUtil = new ProfileIoUtil(new ImportExportDetails(), false);
		Element retVal;
		
		// DMZ is tested before HTTP; because the mode methods keep the flags exclusive, the order
		// matters only if both flags were written true through other means.
		if (this.isUseDmzProxy()) {
			retVal = ioUtil.createCopElement(ProfileConstant.TSL_CONFIG);
			Dom4jUtil.setAttribute(retVal, ProfileConstant.PROXY_MODE.getValue(), 
					"DMZ");
			
			Dom4jUtil.addChild(retVal, ProfileConstant.DMZ_ZONE.getValue(), 
					this.getDmzProxyZone());
		}
		else if (this.isUseHttpProxy()) {
			retVal = ioUtil.createCopElement(ProfileConstant.TSL_CONFIG);
			Dom4jUtil.setAttribute(retVal, ProfileConstant.PROXY_MODE.getValue(), 
					"HTTP");
			
			Dom4jUtil.addChild(retVal, ProfileConstant.HOST.getValue(), 
					this.getHttpProxyHost());
			// The port is written as stored, so an unset port exports as -1 on a fresh instance.
			Dom4jUtil.addChild(retVal, ProfileConstant.PORT.getValue(), 
					this.getHttpProxyPort());
			
			// The authentication child is added only when the flag is set; a stored user or
			// password with the flag off is not exported.
			if (this.isUseHttpProxyAuthentication()) {
				Element auth = ioUtil.createCopElement(ProfileConstant.AUTHENTICATION);

				Dom4jUtil.setAttribute(auth, ProfileConstant.USERNAME.getValue(), 
						this.getHttpProxyUser());
				// The getter decrypts, so this attribute carries the decrypted password, or null
				// when decryption fails.
				Dom4jUtil.setAttribute(auth, ProfileConstant.PASSWORD.getValue(), 
						this.getHttpProxyPassword());
				Dom4jUtil.addChild(retVal, auth);
			}
		}
		else {
			// With neither flag set the element holds only the NONE mode attribute; stored host,
			// port and zone values are left out.
			retVal = ioUtil.createCopElement(ProfileConstant.TSL_CONFIG);
			Dom4jUtil.setAttribute(retVal, ProfileConstant.PROXY_MODE.getValue(), 
					"NONE");
		}
		return retVal;
	}
	
	/**
	 * Populates this tsl configuration based on the contents of the specified XML
	 * node.
	 *
	 * @param tslConfigElem the XML node from which to import
	 * @param ioUtil import/export utility class from which to use during the import
	 */
	public void importTslConfig(Element tslConfigElem, ProfileIoUtil ioUtil) {
		// Start a transaction to configure the tls configuration object
		PersistenceUtil.currentEntityManager().getTransaction().begin();
		try {
		
		// Changes are applied to the persisted instance returned by getInstance, not to the
		// receiver of this method, which is used only to reach this code.
		TslConfiguration tslConfig = TslConfiguration.getInstance();
		// The mode attribute is compared against ProfileConstant values below, while
		// exportTslConfig writes the literal strings HTTP, DMZ and NONE.
		String proxyMode = tslConfigElem.attributeValue(ProfileConstant.PROXY_MODE.getValue());
		if (ProfileConstant.HTTP.getValue().equals(proxyMode)) {
			tslConfig.useHttpProxy();
			
			tslConfig.setHttpProxyHost(ioUtil.getElementTextTrim(
					tslConfigElem.element(ProfileConstant.HOST.getValue())));
			// Integer.valueOf throws NumberFormatException on non-numeric or empty port text; that
			// exception reaches the catch below, which rolls back and rethrows it.
			tslConfig.setHttpProxyPort(Integer.valueOf(ioUtil.getElementTextTrim(
					tslConfigElem.element(ProfileConstant.PORT.getValue()))));
			
			Element auth = tslConfigElem.element(ProfileConstant.AUTHENTICATION.getValue());
			// The presence of the authentication element alone sets the flag; when it is absent
			// the old user and password are kept, only disabled.
			tslConfig.setUseHttpProxyAuthentication(auth != null);
			if (auth != null) {
				tslConfig.setHttpProxyUser(auth.attributeValue(ProfileConstant.USERNAME.getValue()));
				// The setter encrypts the imported password, so an exported and re-imported
				// configuration stores it encrypted again.
				tslConfig.setHttpProxyPassword(auth.attributeValue(ProfileConstant.PASSWORD.getValue()));
			}
			ioUtil.getImportExportDetails().info(
					"TSL retrieval proxy mode set to HTTP, authentication [" +
					tslConfig.isUseHttpProxyAuthentication() + "]");
		}
		else if (ProfileConstant.DMZ.getValue().equals(proxyMode)) {
			tslConfig.useDmzProxy();
			tslConfig.setDmzProxyZone(ioUtil.getElementTextTrim(
					tslConfigElem.element(ProfileConstant.DMZ_ZONE.getValue())));
			ioUtil.getImportExportDetails().info(
					"TSL retrieval proxy mode set to DMZ, zone [" +
					tslConfig.getDmzProxyZone() + "]");
		}
		else if (ProfileConstant.NONE_CAPS.getValue().equals(proxyMode)) {
			tslConfig.doNotUseProxy();
			ioUtil.getImportExportDetails().info(
					"TSL retrieval proxy mode set to NONE.");
		}
		else {
			// An unknown or missing mode changes nothing, but the transaction is still committed
			// and the import carries on.
			ioUtil.getImportExportDetails().warn(
					"TSL retrieval proxy mode left unset, import provided unknown proxy mode [" +
					proxyMode + "]");
		}
		
		// Finish the transaction
		PersistenceUtil.currentEntityManager().getTransaction().commit();
		}
		catch (Exception e) {
			// Rolls back only if the transaction is still active, since a failure inside commit
			// may already have ended it.
			if (PersistenceUtil.currentEntityManager().getTransaction().isActive()) {
				PersistenceUtil.currentEntityManager().getTransaction().rollback();
			}
			// Rethrows the original exception after the rollback, so the caller sees the real
			// cause.
			throw e;
		}
	}


// #################### WEAVED CODE #################### //

   /** Weaved state manager. */
   protected transient StateManager pcStateManager = null;
   /** Initialization state flag. */
   protected transient boolean pcVersionInit = false;

   // Reports which version of the OpenJPA enhancement contract the pc methods below implement.
   @Override
   public int pcGetEnhancementContractVersion() {
      return 2;
   }
   
   // Looks up a class by name for the lazily filled Class fields below, turning a
   // ClassNotFoundException into a NoClassDefFoundError.
   static Class class$(String className) {
      try
      {
         return Class.forName(className);
      }
      catch (ClassNotFoundException ex)
      {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }
   // Cached Class references, each filled by class$ the first time an expression reads it as null.
   static Class class$java$lang$String;
   static Class class$com$elronor$businessprotocols$oftp2$scx$tsl$processing$TslConfiguration;
   // Detached state handed over through pcGetDetachedState and pcSetDetachedState; it is
   // serialized ahead of the managed fields.
   private transient Object pcDetachedState;

   // Resets every managed field to its Java default, so a cleared instance has port 0, not -1.
   protected void pcClearFields() {
      this.dmzProxyZone = null;
      this.httpProxyHost = null;
      this.httpProxyPassword = null;
      this.httpProxyPort = 0;
      this.httpProxyUser = null;
      this.jpaId = 0;
      this.jpaVersion = 0;
      this.useDmzProxy = false;
      this.useHttpProxy = false;
      this.useHttpProxyAuthentication = false;
   }

   // Factory used by the StateManager: a new instance gets the manager and its primary key copied
   // from the LongId oid, after optional clearing.
   public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
      TslConfiguration result = new TslConfiguration();
      if (clear) {
         result.pcClearFields();
      }
      result.pcStateManager = sm;
      // The cast to LongId means any other oid type fails with ClassCastException.
      result.pcCopyKeyFieldsFromObjectId(oid);
      return result;
   }

   // Same as the overload above, but no key is copied, so jpaId stays as constructed or cleared.
   public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
      TslConfiguration result = new TslConfiguration();
      if (clear) {
         result.pcClearFields();
      }
      result.pcStateManager = sm;
      return result;
   }

   // Offset of this class's managed fields in the absolute field numbering; it is 0 here, so
   // absolute index equals local index.
   private static int pcInheritedFieldCount = 0;
   // Matches the ten entries in pcFieldNames, pcFieldTypes and pcFieldFlags and the cases 0
   // through 9 in the switches below.
   protected static int pcGetManagedFieldCount() {
      return 10;
   }

   // Asks the StateManager for the value of one field and stores it; indices follow the sorted
   // names in pcFieldNames, so for example index 3 loads httpProxyPort through replaceIntField.
   public void pcReplaceField(int index) {
      // Converts the absolute index to a local one; a negative result would belong to a superclass
      // field, which this class cannot handle.
      int i = index - pcInheritedFieldCount;
      if (i < 0) {
         throw new IllegalArgumentException();
      }
      switch (i) {
      case 0: this.dmzProxyZone = this.pcStateManager.replaceStringField(this, index);
         return;
      case 1: this.httpProxyHost = this.pcStateManager.replaceStringField(this, index);
         return;
      case 2: this.httpProxyPassword = this.pcStateManager.replaceStringField(this, index);
         return;
      case 3: this.httpProxyPort = this.pcStateManager.replaceIntField(this, index);
         return;
      case 4: this.httpProxyUser = this.pcStateManager.replaceStringField(this, index);
         return;
      case 5: this.jpaId = this.pcStateManager.replaceLongField(this, index);
         return;
      case 6: this.jpaVersion = this.pcStateManager.replaceIntField(this, index);
		  // Marks that the version was loaded, so pcIsDetached can tell a once-persistent instance
		  // even when the version is 0.
		  this.pcVersionInit = true;
         return;
      case 7: this.useDmzProxy = this.pcStateManager.replaceBooleanField(this, index);
         return;
      case 8: this.useHttpProxy = this.pcStateManager.replaceBooleanField(this, index);
         return;
      case 9: this.useHttpProxyAuthentication = this.pcStateManager.replaceBooleanField(this, index);
         return;
      default: throw new IllegalArgumentException();
      }
   }

   // Applies pcReplaceField to each index in the order given; any bad index stops the loop with
   // IllegalArgumentException.
   public void pcReplaceFields(int[] indices) {
      for (int i = 0; i < indices.length; i++) {
         this.pcReplaceField(indices[i]);
      }
   }

   // Reverse of pcReplaceField: hands the current raw field value to the StateManager, using the
   // same index order.
   public void pcProvideField(int index) {
      int i = index - pcInheritedFieldCount;
      if (i < 0) {
         throw new IllegalArgumentException();
      }
      switch (i) {
      case 0: this.pcStateManager.providedStringField(this, index, this.dmzProxyZone);
         return;
      case 1: this.pcStateManager.providedStringField(this, index, this.httpProxyHost);
         return;
      case 2: this.pcStateManager.providedStringField(this, index, this.httpProxyPassword);
         return;
      case 3: this.pcStateManager.providedIntField(this, index, this.httpProxyPort);
         return;
      case 4: this.pcStateManager.providedStringField(this, index, this.httpProxyUser);
         return;
      case 5: this.pcStateManager.providedLongField(this, index, this.jpaId);
         return;
      case 6: this.pcStateManager.providedIntField(this, index, this.jpaVersion);
         return;
      case 7: this.pcStateManager.providedBooleanField(this, index, this.useDmzProxy);
         return;
      case 8: this.pcStateManager.providedBooleanField(this, index, this.useHttpProxy);
         return;
      case 9: this.pcStateManager.providedBooleanField(this, index, this.useHttpProxyAuthentication);
         return;
      default: throw new IllegalArgumentException();
      }
   }

   public void pcProvideFields(int[] indices) {
      for (int i = 0; i < indices.length; i++) {
         this.pcProvideField(indices[i]);
      }
   }

   // Copies one raw field from another instance by local index, with no StateManager calls.
   protected void pcCopyField(TslConfiguration obj, int index) {
      int i = index - pcInheritedFieldCount;
      if (i < 0) {
         throw new IllegalArgumentException();
      }
      switch (i) {
      case 0: this.dmzProxyZone = obj.dmzProxyZone;
         return;
      case 1: this.httpProxyHost = obj.httpProxyHost;
         return;
      case 2: this.httpProxyPassword = obj.httpProxyPassword;
         return;
      case 3: this.httpProxyPort = obj.httpProxyPort;
         return;
      case 4: this.httpProxyUser = obj.httpProxyUser;
         return;
      case 5: this.jpaId = obj.jpaId;
         return;
      case 6: this.jpaVersion = obj.jpaVersion;
         return;
      case 7: this.useDmzProxy = obj.useDmzProxy;
         return;
      case 8: this.useHttpProxy = obj.useHttpProxy;
         return;
      case 9: this.useHttpProxyAuthentication = obj.useHttpProxyAuthentication;
         return;
      default: throw new IllegalArgumentException();
      }
   }

   public void pcCopyFields(Object fromObject, int[] indices) {
      TslConfiguration sm = (TslConfiguration) fromObject;
      // Copying is allowed only between instances that share the same StateManager, and that
      // manager must not be null.
      if (sm.pcStateManager != this.pcStateManager) {
         throw new IllegalArgumentException();
      }
      if (this.pcStateManager == null) {
         throw new IllegalStateException();
      }
      for (int i = 0; i < indices.length; i++) {
         this.pcCopyField(sm, indices[i]);
      }
   }

   public Object pcGetGenericContext() {
      if (this.pcStateManager == null) {
         return null;
      }
      return this.pcStateManager.getGenericContext();
   }

   public Object pcFetchObjectId() {
      if (this.pcStateManager == null) {
         return null;
      }
      return this.pcStateManager.fetchObjectId();
   }

   public boolean pcIsDeleted() {
      if (this.pcStateManager == null) {
         return false;
      }
      return this.pcStateManager.isDeleted();
   }

   // Runs a dirty check through RedefinitionHelper before asking the manager, so that changes it
   // finds are reflected in the result.
   public boolean pcIsDirty() {
      if (this.pcStateManager == null) {
         return false;
      }
      StateManager sm = this.pcStateManager;
      RedefinitionHelper.dirtyCheck(sm);
      return sm.isDirty();
   }

   public boolean pcIsNew() {
      if (this.pcStateManager == null) {
         return false;
      }
      return this.pcStateManager.isNew();
   }

   public boolean pcIsPersistent() {
      if (this.pcStateManager == null) {
         return false;
      }
      return this.pcStateManager.isPersistent();
   }

   public boolean pcIsTransactional() {
      if (this.pcStateManager == null) {
         return false;
      }
      return this.pcStateManager.isTransactional();
   }

   public boolean pcSerializing() {
      if (this.pcStateManager == null) {
         return false;
      }
      return this.pcStateManager.serializing();
   }

   public void pcDirty(String fieldName) {
      if (this.pcStateManager == null) {
         return;
      }
      this.pcStateManager.dirty(fieldName);
   }

   public StateManager pcGetStateManager() {
      return this.pcStateManager;
   }

   // Without a StateManager the raw version field is boxed and returned; otherwise the manager's
   // version is returned.
   public Object pcGetVersion() {
      if (this.pcStateManager == null) {
         return new Integer(this.jpaVersion);
      } else {
         return this.pcStateManager.getVersion();
      }
   }

   // If a manager is already attached, it decides the replacement through its own
   // replaceStateManager; otherwise the given manager is simply stored.
   public synchronized void pcReplaceStateManager(StateManager sm)
         throws SecurityException {
      if (this.pcStateManager != null) {
         this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
      } else {
         this.pcStateManager = sm;
      }
   }

   // Both overloads that copy key fields into an object id throw InternalException instead of
   // copying.
   public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
      throw new InternalException();
   }

   public void pcCopyKeyFieldsToObjectId(Object obj) {
      throw new InternalException();
   }

   // The key is stored at absolute index 5, which is jpaId in pcFieldNames.
   public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
      LongId ocid = (LongId) oid;
      fc.storeLongField(5 + pcInheritedFieldCount, ocid.getId());
   }

   public void pcCopyKeyFieldsFromObjectId(Object oid) {
      jpaId = ((LongId) oid).getId();
   }

   // Builds a LongId for this class from the string form of an id.
   public Object pcNewObjectIdInstance(Object oid) {
      return new LongId(class$com$elronor$businessprotocols$oftp2$scx$tsl$processing$TslConfiguration != null ? class$com$elronor$businessprotocols$oftp2$scx$tsl$processing$TslConfiguration : (class$com$elronor$businessprotocols$oftp2$scx$tsl$processing$TslConfiguration = class$("com.elronor.businessprotocols.oftp2.scx.tsl.processing.TslConfiguration")), (String) oid);
   }

   // Builds a LongId from the current jpaId, so an unpersisted instance yields id 0.
   public Object pcNewObjectIdInstance() {
      return new LongId(class$com$elronor$businessprotocols$oftp2$scx$tsl$processing$TslConfiguration != null ? class$com$elronor$businessprotocols$oftp2$scx$tsl$processing$TslConfiguration : (class$com$elronor$businessprotocols$oftp2$scx$tsl$processing$TslConfiguration = class$("com.elronor.businessprotocols.oftp2.scx.tsl.processing.TslConfiguration")), jpaId);
   }

   // Pattern for every static getter below: without a manager the raw field is returned; with one,
   // accessingField is called first so the manager can load or track the field.
   private static final String pcGetdmzProxyZone(TslConfiguration obj) {
      if (obj.pcStateManager == null) {
         return obj.dmzProxyZone;
      }
      int index = pcInheritedFieldCount + 0;
      obj.pcStateManager.accessingField(index);
      return obj.dmzProxyZone;
   }

   // Pattern for every static setter below: without a manager the field is assigned directly; with
   // one, the old and new values go to the manager, which stores the value and records the change.
   private static final void pcSetdmzProxyZone(TslConfiguration obj, String val) {
      if (obj.pcStateManager == null) {
         obj.dmzProxyZone = val;
         return;
      }
      obj.pcStateManager.settingStringField(obj, pcInheritedFieldCount + 0, obj.dmzProxyZone, val, 0);
   }

   private static final String pcGethttpProxyHost(TslConfiguration obj) {
      if (obj.pcStateManager == null) {
         return obj.httpProxyHost;
      }
      int index = pcInheritedFieldCount + 1;
      obj.pcStateManager.accessingField(index);
      return obj.httpProxyHost;
   }

   private static final void pcSethttpProxyHost(TslConfiguration obj, String val) {
      if (obj.pcStateManager == null) {
         obj.httpProxyHost = val;
         return;
      }
      obj.pcStateManager.settingStringField(obj, pcInheritedFieldCount + 1, obj.httpProxyHost, val, 0);
   }

   private static final String pcGethttpProxyPassword(TslConfiguration obj) {
      if (obj.pcStateManager == null) {
         return obj.httpProxyPassword;
      }
      int index = pcInheritedFieldCount + 2;
      obj.pcStateManager.accessingField(index);
      return obj.httpProxyPassword;
   }

   private static final void pcSethttpProxyPassword(TslConfiguration obj, String val) {
      if (obj.pcStateManager == null) {
         obj.httpProxyPassword = val;
         return;
      }
      obj.pcStateManager.settingStringField(obj, pcInheritedFieldCount + 2, obj.httpProxyPassword, val, 0);
   }

   private static final int pcGethttpProxyPort(TslConfiguration obj) {
      if (obj.pcStateManager == null) {
         return obj.httpProxyPort;
      }
      int index = pcInheritedFieldCount + 3;
      obj.pcStateManager.accessingField(index);
      return obj.httpProxyPort;
   }

   private static final void pcSethttpProxyPort(TslConfiguration obj, int val) {
      if (obj.pcStateManager == null) {
         obj.httpProxyPort = val;
         return;
      }
      obj.pcStateManager.settingIntField(obj, pcInheritedFieldCount + 3, obj.httpProxyPort, val, 0);
   }

   private static final String pcGethttpProxyUser(TslConfiguration obj) {
      if (obj.pcStateManager == null) {
         return obj.httpProxyUser;
      }
      int index = pcInheritedFieldCount + 4;
      obj.pcStateManager.accessingField(index);
      return obj.httpProxyUser;
   }

   private static final void pcSethttpProxyUser(TslConfiguration obj, String val) {
      if (obj.pcStateManager == null) {
         obj.httpProxyUser = val;
         return;
      }
      obj.pcStateManager.settingStringField(obj, pcInheritedFieldCount + 4, obj.httpProxyUser, val, 0);
   }

   private static final long pcGetjpaId(TslConfiguration obj) {
      if (obj.pcStateManager == null) {
         return obj.jpaId;
      }
      int index = pcInheritedFieldCount + 5;
      obj.pcStateManager.accessingField(index);
      return obj.jpaId;
   }

   private static final void pcSetjpaId(TslConfiguration obj, long val) {
      if (obj.pcStateManager == null) {
         obj.jpaId = val;
         return;
      }
      obj.pcStateManager.settingLongField(obj, pcInheritedFieldCount + 5, obj.jpaId, val, 0);
   }

   private static final int pcGetjpaVersion(TslConfiguration obj) {
      if (obj.pcStateManager == null) {
         return obj.jpaVersion;
      }
      int index = pcInheritedFieldCount + 6;
      obj.pcStateManager.accessingField(index);
      return obj.jpaVersion;
   }

   private static final void pcSetjpaVersion(TslConfiguration obj, int val) {
      if (obj.pcStateManager == null) {
         obj.jpaVersion = val;
		   // Setting the version on an unmanaged instance also marks it as version-initialised for
		   // pcIsDetached.
		   obj.pcVersionInit = true;
         return;
      }
      obj.pcStateManager.settingIntField(obj, pcInheritedFieldCount + 6, obj.jpaVersion, val, 0);
   }

   private static final boolean pcGetuseDmzProxy(TslConfiguration obj) {
      if (obj.pcStateManager == null) {
         return obj.useDmzProxy;
      }
      int index = pcInheritedFieldCount + 7;
      obj.pcStateManager.accessingField(index);
      return obj.useDmzProxy;
   }

   private static final void pcSetuseDmzProxy(TslConfiguration obj, boolean val) {
      if (obj.pcStateManager == null) {
         obj.useDmzProxy = val;
         return;
      }
      obj.pcStateManager.settingBooleanField(obj, pcInheritedFieldCount + 7, obj.useDmzProxy, val, 0);
   }

   private static final boolean pcGetuseHttpProxy(TslConfiguration obj) {
      if (obj.pcStateManager == null) {
         return obj.useHttpProxy;
      }
      int index = pcInheritedFieldCount + 8;
      obj.pcStateManager.accessingField(index);
      return obj.useHttpProxy;
   }

   private static final void pcSetuseHttpProxy(TslConfiguration obj, boolean val) {
      if (obj.pcStateManager == null) {
         obj.useHttpProxy = val;
         return;
      }
      obj.pcStateManager.settingBooleanField(obj, pcInheritedFieldCount + 8, obj.useHttpProxy, val, 0);
   }

   private static final boolean pcGetuseHttpProxyAuthentication(TslConfiguration obj) {
      if (obj.pcStateManager == null) {
         return obj.useHttpProxyAuthentication;
      }
      int index = pcInheritedFieldCount + 9;
      obj.pcStateManager.accessingField(index);
      return obj.useHttpProxyAuthentication;
   }

   private static final void pcSetuseHttpProxyAuthentication(TslConfiguration obj, boolean val) {
      if (obj.pcStateManager == null) {
         obj.useHttpProxyAuthentication = val;
         return;
      }
      obj.pcStateManager.settingBooleanField(obj, pcInheritedFieldCount + 9, obj.useHttpProxyAuthentication, val, 0);
   }

   // Three-valued answer: TRUE or FALSE when a manager can tell, TRUE when other evidence shows a
   // past persistent state, and null when detachment cannot be determined.
   public Boolean pcIsDetached() {
      if (this.pcStateManager != null) {
         if (this.pcStateManager.isDetached()) {
            return Boolean.TRUE;
         } else {
            return Boolean.FALSE;
         }
      }
      // Detached state counts as evidence unless it is the DESERIALIZED marker.
      if (this.pcGetDetachedState() != null &&
          this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
         return Boolean.TRUE;
      }
      // A non-zero version can only have come from the store, so the instance is treated as
      // detached.
      if (this.jpaVersion != 0) {
         return Boolean.TRUE;
      }
	  if (this.pcVersionInit) {
		 return Boolean.TRUE;
	  }
      // Null leaves the decision to the persistence runtime, for instance on a freshly constructed
      // object.
      return null;
   }

   public Object pcGetDetachedState() {
      return this.pcDetachedState;
   }

   public void pcSetDetachedState(Object detachedState) {
      this.pcDetachedState = detachedState;
   }

   // Reads in exactly the order writeExternal writes: detached state, StateManager, then the ten
   // fields alphabetically, with typed reads for primitives.
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      pcReadUnmanaged(in);
      this.pcSetDetachedState(in.readObject());
      // The second object read is installed as the StateManager through pcReplaceStateManager.
      this.pcReplaceStateManager((StateManager) in.readObject());
      this.dmzProxyZone = (String) in.readObject();
      this.httpProxyHost = (String) in.readObject();
      this.httpProxyPassword = (String) in.readObject();
      this.httpProxyPort = in.readInt();
      this.httpProxyUser = (String) in.readObject();
      this.jpaId = in.readLong();
      this.jpaVersion = in.readInt();
      this.useDmzProxy = in.readBoolean();
      this.useHttpProxy = in.readBoolean();
      this.useHttpProxyAuthentication = in.readBoolean();
   }

   protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
   }

   // Field order here must stay the same as in readExternal; changing either side alone breaks
   // deserialization.
   public void writeExternal(ObjectOutput out) throws IOException {
      pcWriteUnmanaged(out);
      if (this.pcStateManager != null) {
         // When an attached manager writes the detached form itself and returns true, the raw
         // fields are not written here.
         if (this.pcStateManager.writeDetached(out)) {
            return;
         }
      } else {
         // Without a manager, the detached state and a null manager are written so that
         // readExternal finds its two leading objects.
         out.writeObject(this.pcGetDetachedState());
         out.writeObject(null);
      }
      out.writeObject(this.dmzProxyZone);
      out.writeObject(this.httpProxyHost);
      out.writeObject(this.httpProxyPassword);
      out.writeInt(this.httpProxyPort);
      out.writeObject(this.httpProxyUser);
      out.writeLong(this.jpaId);
      out.writeInt(this.jpaVersion);
      out.writeBoolean(this.useDmzProxy);
      out.writeBoolean(this.useHttpProxy);
      out.writeBoolean(this.useHttpProxyAuthentication);
   }

   protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
   }
   // Field names in sorted order; their positions are the local indices used in every switch
   // above.
   private static String[] pcFieldNames = new String[]{
   "dmzProxyZone", "httpProxyHost", "httpProxyPassword", "httpProxyPort", "httpProxyUser",
   "jpaId", "jpaVersion", "useDmzProxy", "useHttpProxy", "useHttpProxyAuthentication"};
   // Field types in the same order as pcFieldNames: four String fields, the int port, long id, int
   // version and three booleans.
   private static Class[] pcFieldTypes = new Class[]{
   class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = class$("java.lang.String")), class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = class$("java.lang.String")), class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = class$("java.lang.String")), Integer.TYPE,
   class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = class$("java.lang.String")),
   Long.TYPE, Integer.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE
                           };
   // Per-field flags passed to PCRegistry in the same order; the version field at position 6 has a
   // value different from the rest.
   private static byte[] pcFieldFlags = new byte[]{26, 26, 26, 26, 26, 26, 21, 26, 26, 26};
   private static Class pcPCSuperclass;

   static {
      // Registers this class's field metadata with OpenJPA when the class loads, passing a new
      // instance that the registry can use to create others.
      PCRegistry.register(class$com$elronor$businessprotocols$oftp2$scx$tsl$processing$TslConfiguration != null ? class$com$elronor$businessprotocols$oftp2$scx$tsl$processing$TslConfiguration : (class$com$elronor$businessprotocols$oftp2$scx$tsl$processing$TslConfiguration = class$("com.elronor.businessprotocols.oftp2.scx.tsl.processing.TslConfiguration")),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "TslConfiguration", new TslConfiguration());
   }
}
