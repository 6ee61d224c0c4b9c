package com.elronor.crossworks;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.configuration.Encryptor;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.http.IHttpInputStreamConfiguration;
import com.elronor.util.http.IHttpsInputStreamConfiguration;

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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * This class is used to define configuration information for Crossworks as
 * a whole.
 * 
 */

@Entity
@Table(name="CrossworksConfiguration")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
		value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
		justification = "these findbugs are in the OpenJPA code, not fixable from our code."
		)
public class CrossworksConfiguration extends AbstractPersistableObject
		implements PersistenceCapable, Externalizable
{

	private static final Logger logger = Logger
			.getLogger(CrossworksConfiguration.class);

	@Id
	@Column(name="OID")
	@GeneratedValue
	private long jpaId;

	// Optimistic lock version: a commit fails if another writer changed the row since it was read.
	@Version
	@Column(name="JdoVersion")
	private int jpaVersion;

	/**
	 * Flag to indicate if CRL checking should be performed.
	 */
	@Column(name="RequireCrls")
	private boolean requireCrls;

	/**
	 * Flag to indicate that a CRL is not required for certificates that have
	 * no distribution point. This is a global setting.
	 */
	@Column(name="DontRequireCrlIfNoDistPoint")
	private boolean dontRequireCrlIfNoDistributionPoint;

	/**
	 * Flag to indicate if CRLs should be automatically retrieved.
	 */
	@Column(name="AutoRetrieveCrls")
	private boolean autoRetrieveCrls;

	/**
	 * Flag to indicate if expired CRLs should be used.
	 */
	@Column(name="UseExpiredCrls")
	private boolean useExpiredCrls;

	/**
	 * Flag to indicate if an HTTP proxy should be used when retrieving a CRL.
	 */
	@Column(name="UseCrlHttpProxy")
	private boolean useCrlHttpProxy;

	/**
	 * HTTP proxy host name to use when retrieving a CRL.
	 */
	@Column(name="CrlHttpProxyHost")
	private String crlHttpProxyHost;

	/**
	 * HTTP proxy port number to use when retrieving a CRL.
	 */
	@Column(name="CrlHttpProxyPort")
	private int crlHttpProxyPort = DEFAULT_CRL_HTTP_PROXY_PORT;

	/**
	 * Flag to indicate if HTTP authentication should be used when using an
	 * HTTP proxy to retrieve a CRL.
	 */
	@Column(name="UseCrlHttpProxyAuthentication")
	private boolean useCrlHttpProxyAuthentication;

	/**
	 * HTTP proxy user name to use when using an HTTP proxy to retrieve a CRL.
	 */
	@Column(name="CrlHttpProxyUser")
	private String crlHttpProxyUser;

	/**
	 * HTTP proxy password to use when using an HTTP proxy to retrieve a CRL.
	 */
	@Column(name="CrlHttpProxyPassword")
	private String crlHttpProxyPassword;

	/**
	 * Flag to indicate if a DMZ proxy should be used when retrieving a CRL.
	 */
	@Column(name="UseCrlDmzProxy")
	private boolean useCrlDmzProxy;

	/**
	 * DMZ proxy zone to use when retrieving a CRL.
	 */
	@Column(name="CrlDmzProxyZone")
	private String crlDmzProxyZone;

	// Cached identity of the single configuration row, shared by all callers in this JVM and set
	// by getInstance.
	private static DataStoreIdentity<CrossworksConfiguration> crossworksConfigurationId;

	// Stored when the configured port cannot be parsed; it means no usable port.
	private static final int DEFAULT_CRL_HTTP_PROXY_PORT = -1;

	// Cluster-wide token name guarding creation of the single configuration row; also the prefix
	// of the CRL PSE token.
	private static final String TOKEN = "CrossworksConfiguration";

	/**
	 * Name of the PSE used to store CRLs.
	 */
	private static final String CRL_PSE_NAME = "CertificateRevocationList";

	private static int pcInheritedFieldCount;

	/**
	 * Get the id of the configuration object.
	 * 
	 * @return long the objId of the configuration object
	 */
	public long getJpaId()
	{
		// Read through the state manager helper so a managed instance can load the id before
		// returning it.
		return pcGetjpaId(this);
	}

	/**
	 * Get the version of the configuration object.
	 * 
	 * @return int the version of the configuration object
	 */
	public int getJpaVersion()
	{
		return pcGetjpaVersion(this);
	}

	/**
	 * Get the default configuration. It is implemented as a singleton so that
	 * the logic of a singleton does not have to be implemented by users of this
	 * class.
	 * 
	 * @return CrossworksConfiguration the default configuration entry
	 */
	public static synchronized CrossworksConfiguration getInstance()
	{
		// reference the current entity manager
		EntityManager dsm = PersistenceUtil.currentEntityManager();

		// Two locks apply here. The synchronized keyword keeps threads in this JVM apart, and the
		// cluster token below stops other cluster members from inserting a second row at the same
		// time.
		CrossworksConfiguration configuration = null;

		// if the id is known, look the configuration up by it
		if (CrossworksConfiguration.crossworksConfigurationId != null)
		{
			// The cached id outlives calls and entity managers. If the row it names is gone, find
			// returns null and the query below takes over.
			configuration = CrossworksConfiguration.crossworksConfigurationId
					.find(dsm);
			if (configuration != null)
			{
				return configuration;
			}
		}

		// query the database to see if the entry exists
		configuration = PersistenceUtil.createLegacyQuery(dsm,
				CrossworksConfiguration.class).findOnly();

		// if the configuration is still null then we need to insert the
		// initial values
		if (configuration == null)
		{
			// tokenize the creation transaction so we don't have cluster
			// members override records
			TokenManager.getInstance().getToken(
					CrossworksConfiguration.TOKEN);
			// Queried again under the token because another cluster member may have inserted the
			// row between the first query and getting the token.
			try
			{
				// have to check again because in the meantime another
				// process could have created the item.
				configuration = PersistenceUtil.createLegacyQuery(dsm,
						CrossworksConfiguration.class).findOnly();

				if (configuration == null)
				{
					configuration = new CrossworksConfiguration();
					// Defaults are applied before persisting, so they go into the inserted row.
					configuration.initialize();

					// create a new DSM so that we can make
					// persistent and then commit it.
					EntityManager tempdsm = PersistenceUtil
							.createEntityManager();
					// A separate entity manager with its own transaction commits the new row at
					// once, independent of any transaction open on the caller's entity manager.
					try
					{
						tempdsm.getTransaction().begin();
						tempdsm.persist(configuration);
						tempdsm.getTransaction().commit();
					} finally
					{
						if (tempdsm.getTransaction().isActive())
						{
							tempdsm.getTransaction().rollback();
						}
						// After close the persisted object is no longer managed. That is why the row
						// is queried again through dsm, so the returned instance belongs to the
						// caller's entity manager.
						tempdsm.close();
					}

					// there should now be a configuration entry in the
					// database
					configuration = PersistenceUtil.createLegacyQuery(dsm,
							CrossworksConfiguration.class).findOnly();
				}
			} finally
			{
				// return the token
				TokenManager.getInstance().returnToken(
						CrossworksConfiguration.TOKEN);
			}
		}

		// set the static field for configuration
		crossworksConfigurationId = DataStoreIdentity
				.getDataStoreIdentity(configuration);
		return configuration;
	}

	/**
	 * Get if expired CRLs should be used.
	 * 
	 * @return boolean true if expired CRLs should be used
	 */
	public boolean useExpiredCrls()
	{
		return pcGetuseExpiredCrls(this);
	}

	/**
	 * Set whether expired CRLs should be used.
	 * 
	 * @param value
	 *            true if expired CRLs should be used
	 */
	public void setUseExpiredCrls(boolean value)
	{
		pcSetuseExpiredCrls(this, value);
	}

	/**
	 * Get whether CRLs should be required for any certificate checked for
	 * revocation.
	 * 
	 * @return boolean true if CRLs should be required; otherwise, false.
	 */
	public boolean requireCrls()
	{
		return pcGetrequireCrls(this);
	}

	/**
	 * Set whether CRLs should be required for any certificate checked for
	 * revocation.
	 * 
	 * @param value
	 *            <code>true</code> if CRLs should be required; otherwise,
	 *            <code>false</code>.
	 */
	public void setRequireCrls(boolean value)
	{
		pcSetrequireCrls(this, value);
	}

	/**
	 * Get whether a CRL is not required for certificates that have no
	 * distribution point.
	 * 
	 * @return true if certificates without a distribution point do not
	 *         require a CRL, false if they do.
	 */
	public boolean dontRequireCrlIfNoDistributionPoint()
	{
		return pcGetdontRequireCrlIfNoDistributionPoint(this);
	}

	/**
	 * Set whether a CRL is not required for certificates that have no
	 * distribution point - not recommended.
	 * 
	 * @param dontRequireCrlIfNoDistributionPoint
	 *            if true, we will not require revocation checking on
	 *            certificates that have no revocation checking policy indicated
	 *            by the certificate.
	 */

	public void setDontRequireCrlIfNoDistributionPoint(
			boolean dontRequireCrlIfNoDistributionPoint)
	{
		pcSetdontRequireCrlIfNoDistributionPoint(this, dontRequireCrlIfNoDistributionPoint);
	}

	/**
	 * Get whether CRLs should be automatically retrieved.
	 * 
	 * @return boolean true if CRLs should be automatically retrieved.
	 */
	public boolean autoRetrieveCrls()
	{
		return pcGetautoRetrieveCrls(this);
	}

	/**
	 * Set whether CRLs should be automatically retrieved.
	 * 
	 * @param value
	 *            <code>true</code> if CRLs should be automatically
	 *            retrieved; otherwise, <code>false</code>.
	 */
	public void setAutoRetrieveCrls(boolean value)
	{
		pcSetautoRetrieveCrls(this, value);
	}

	/**
	 * Set proxy to not be used when retrieving CRLs.
	 */
	public void doNotUseCrlProxy()
	{
		// The HTTP and DMZ proxy flags are always set as a pair here and in the two methods below,
		// so at most one of them is on afterwards.
		pcSetuseCrlHttpProxy(this, false);
		pcSetuseCrlDmzProxy(this, false);
	}

	/**
	 * Get whether a DMZ proxy should be used when retrieving CRLs.
	 * 
	 * @return boolean true if a DMZ proxy should be used when retrieving CRLs.
	 */
	public boolean isUseCrlDmzProxy()
	{
		return pcGetuseCrlDmzProxy(this);
	}

	/**
	 * Set DMZ proxy to be used when retrieving CRLs.
	 */
	public void useCrlDmzProxy()
	{
		pcSetuseCrlHttpProxy(this, false);
		pcSetuseCrlDmzProxy(this, true);
	}

	/**
	 * Set the zone of the DMZ proxy that should be used when retrieving CRLs.
	 * 
	 * @param crlDmzProxyZone
	 *            zone name
	 */
	public void setCrlDmzProxyZone(String crlDmzProxyZone)
	{
		pcSetcrlDmzProxyZone(this, crlDmzProxyZone);
	}

	/**
	 * Get the zone of the DMZ proxy that should be used when retrieving CRLs.
	 * 
	 * @return String zone name
	 */
	public String getCrlDmzProxyZone()
	{
		return pcGetcrlDmzProxyZone(this);
	}

	/**
	 * Get whether an HTTP proxy should be used when retrieving CRLs.
	 * 
	 * @return boolean true if an HTTP proxy should be used when retrieving CRLs
	 */
	public boolean isUseCrlHttpProxy()
	{
		return pcGetuseCrlHttpProxy(this);
	}

	/**
	 * Set an HTTP proxy to be used when retrieving CRLs.
	 */
	public void useCrlHttpProxy()
	{
		pcSetuseCrlHttpProxy(this, true);
		pcSetuseCrlDmzProxy(this, false);
	}

	/**
	 * Get the host name of the HTTP proxy that can be used when retrieving
	 * CRLs.
	 * 
	 * @return String the HTTP proxy host name
	 */
	public String getCrlHttpProxyHost()
	{
		return pcGetcrlHttpProxyHost(this);
	}

	/**
	 * Set the host name of the HTTP proxy that can be used when retrieving
	 * CRLs.
	 * 
	 * @param value
	 *            the HTTP proxy host name
	 */
	public void setCrlHttpProxyHost(String value)
	{
		pcSetcrlHttpProxyHost(this, value);
	}

	/**
	 * Get the port number of the HTTP proxy that can be used when retrieving
	 * CRLs.
	 * 
	 * @return int the HTTP proxy port number
	 */
	public int getCrlHttpProxyPort()
	{
		return pcGetcrlHttpProxyPort(this);
	}

	/**
	 * Set the port number of the HTTP proxy that can be used when retrieving
	 * CRLs.
	 * 
	 * @param value
	 *            the HTTP proxy port number
	 */
	public void setCrlHttpProxyPort(int value)
	{
		pcSetcrlHttpProxyPort(this, value);
	}

	/**
	 * Get whether HTTP authentication should be used along with an HTTP proxy
	 * to retrieve CRLs. If this returns true, then the HTTP proxy user and
	 * password to be used should be specified.
	 * 
	 * @return boolean true if an HTTP authentication should be used in order to
	 *         retrieve CRLs
	 */
	public boolean useCrlHttpProxyAuthentication()
	{
		return pcGetuseCrlHttpProxyAuthentication(this);
	}

	/**
	 * Set whether HTTP authentication should be used along with an HTTP proxy
	 * to retrieve CRLs. If this is set to true, then the HTTP proxy user and
	 * password to be used should be specified.
	 * 
	 * @param value
	 *            true if an HTTP authentication should be used
	 */
	public void setUseCrlHttpProxyAuthentication(boolean value)
	{
		pcSetuseCrlHttpProxyAuthentication(this, value);
	}

	/**
	 * Get the name of the HTTP proxy user that can be used when retrieving
	 * CRLs.
	 * 
	 * @return String the HTTP proxy user name
	 */
	public String getCrlHttpProxyUser()
	{
		return pcGetcrlHttpProxyUser(this);
	}

	// Returns the PSE holding CRLs, creating it under a cluster token the first time it is
	// missing.
	public PSE getCRLsPSE()
	{
		// The first lookup runs without the token, so only a miss pays for the cluster-wide token.
		PSE result = this.getPSE(CrossworksConfiguration.CRL_PSE_NAME);
		if (result == null)
		{
			// The token name is the configuration token plus the PSE name, so creating the CRL PSE
			// never waits on the token that guards creating the configuration row.
			TokenManager.getInstance().getToken(
					CrossworksConfiguration.TOKEN + CrossworksConfiguration.CRL_PSE_NAME);
			try
			{
				// Looked up again under the token because another cluster member may have created
				// the PSE in the meantime.
				result = this.getPSE(CrossworksConfiguration.CRL_PSE_NAME);
				if (result == null)
				{
					result = PSE.getInstance(CrossworksConfiguration.CRL_PSE_NAME);
				}
			} finally
			{
				TokenManager.getInstance().returnToken(
						CrossworksConfiguration.TOKEN + CrossworksConfiguration.CRL_PSE_NAME);
				
			}
		}
		return result;
	}

	private PSE getPSE(String alias)
	{
		PSE result = null;
		try
		{
			// A CertificateManagementException is treated as no such PSE: it yields null and is
			// logged only at debug level, so callers go on to create one.
			result = PSE.getInstanceNamed(alias);
		} catch (CertificateManagementException e)
		{
			if(logger.isDebugEnabled())
			{
				logger.debug("error while retrieving PSE ["+alias+"], continuing...", e);
			}
			// PSE doesn't exist
		}
		return result;
	}

	/**
	 * Set the name of the HTTP proxy user that can be used when retrieving
	 * CRLs.
	 * 
	 * @param value
	 *            the HTTP proxy user name
	 */
	public void setCrlHttpProxyUser(String value)
	{
		pcSetcrlHttpProxyUser(this, value);
	}

	/**
	 * Get the password of the HTTP proxy user that can be used when retrieving
	 * CRLs.
	 * 
	 * @return String the HTTP proxy user password
	 */
	public String getCrlHttpProxyPassword()
	{
		// Returns null both when no password is stored and when decryption fails, so callers
		// cannot tell the two apart. A failure is only logged as a warning.
		if (pcGetcrlHttpProxyPassword(this) == null)
		{
			return null;
		}

		try
		{
			return Encryptor.decryptString(pcGetcrlHttpProxyPassword(this));
		} catch (Exception e)
		{
			logger.warn("Unable to decrypt CRL HTTP proxy password", e);
			return null;
		}
	}

	/**
	 * Get the encrypted password of the HTTP proxy user that can be used when
	 * retrieving CRLs.
	 * 
	 * @return String the encrypted HTTP proxy user password
	 */
	public String getCrlHttpProxyPasswordEncrypted()
	{
		return pcGetcrlHttpProxyPassword(this);
	}

	/**
	 * Set the password of the HTTP proxy user that can be used when retrieving
	 * CRLs.
	 * 
	 * @param value
	 *            the HTTP proxy user password
	 */
	public void setCrlHttpProxyPassword(String value)
	{
		// A null value clears the stored password; anything else, including an empty string, is
		// encrypted first. If encryption throws, the previously stored value stays and only a
		// warning is logged.
		if (value == null)
		{
			pcSetcrlHttpProxyPassword(this, null);
		} else
		{
			try
			{
				pcSetcrlHttpProxyPassword(this, Encryptor.encryptString(value));
			} catch (GeneralSecurityException e)
			{
				logger.warn("Unable to encrypt CRL HTTP proxy password", e);
			}
		}
	}

	// Stores the value as given, with no encryption. It must already be in the form
	// getCrlHttpProxyPassword decrypts, such as a value from getCrlHttpProxyPasswordEncrypted.
	public void setCrlHttpProxyPasswordEncrypted(String value)
	{
		pcSetcrlHttpProxyPassword(this, value);
	}

	// Each call returns a new view whose getters read this configuration live, so later changes
	// show through.
	public IHttpInputStreamConfiguration getCrlHttpInputStreamConfiguration()
	{
		return new CrlHttpInputStreamConfiguration();
	}

	public IHttpsInputStreamConfiguration getCrlHttpsInputStreamConfiguration()
	{
		return new CrlHttpsInputStreamConfiguration();
	}

	// Adapts the CRL proxy settings to the HTTP stream interface. Every getter delegates to the
	// enclosing configuration, so the password comes back decrypted, or null.
	private class CrlHttpInputStreamConfiguration implements
			IHttpInputStreamConfiguration
	{

		@Override
		public boolean isUseHttpProxy()
		{
			return CrossworksConfiguration.this.isUseCrlHttpProxy();
		}

		@Override
		public String getHttpProxyHost()
		{
			return CrossworksConfiguration.this.getCrlHttpProxyHost();
		}

		@Override
		public int getHttpProxyPort()
		{
			return CrossworksConfiguration.this.getCrlHttpProxyPort();
		}

		@Override
		public boolean isUseHttpProxyAuthentication()
		{
			return CrossworksConfiguration.this.useCrlHttpProxyAuthentication();
		}

		@Override
		public String getHttpProxyUser()
		{
			return CrossworksConfiguration.this.getCrlHttpProxyUser();
		}

		@Override
		public String getHttpProxyPassword()
		{
			return CrossworksConfiguration.this.getCrlHttpProxyPassword();
		}

		@Override
		public boolean isUseDmzProxy()
		{
			return CrossworksConfiguration.this.isUseCrlDmzProxy();
		}

		@Override
		public String getDmzProxyZone()
		{
			return CrossworksConfiguration.this.getCrlDmzProxyZone();
		}

	}

	// Adds the CRL PSE to the HTTP settings; getPSE may create that PSE on first use.
	private class CrlHttpsInputStreamConfiguration extends
			CrossworksConfiguration.CrlHttpInputStreamConfiguration implements
			IHttpsInputStreamConfiguration
	{
		@Override
		public PSE getPSE()
		{
			return CrossworksConfiguration.this.getCRLsPSE();
		}
	}

	public void loadFromProperties(CrossworksProperties properties)
	{
		CrossworksConfiguration configuration = getInstance();

		// Begins a transaction on the entity manager of the configuration returned by getInstance;
		// it is committed at the end of this method.
		configuration.getEntityManager().getTransaction().begin();

		setRequireCrls(properties.requireCrls());
		setAutoRetrieveCrls(properties.autoRetrieveCrls());
		setUseExpiredCrls(properties.useExpiredCrls());

		String crlHttpProxyHost = properties.getCrlsHttpProxyHost();

		// A blank host (null, empty or whitespace) turns both proxies off. Any other value
		// switches to the HTTP proxy and off the DMZ proxy. The host is stored as given either
		// way.
		if (StringUtils.isBlank(crlHttpProxyHost))
		{
			doNotUseCrlProxy();
		} else
		{
			// we will set the proxy usage based on whether there is a
			// value present here
			useCrlHttpProxy();
		}
		setCrlHttpProxyHost(crlHttpProxyHost);

		String crlHttpPort = properties.getCrlsHttpProxyPort();
		try
		{
			// A missing or non-numeric port, such as null or "80a", makes Integer.valueOf throw
			// NumberFormatException, and -1 is stored; "8080" stores 8080.
			setCrlHttpProxyPort(Integer.valueOf(crlHttpPort));

		} catch (NumberFormatException numexp)
		{
			setCrlHttpProxyPort(DEFAULT_CRL_HTTP_PROXY_PORT);
		}

		String crlHttpUserName = properties.getCrlsHttpProxyUser();
		// Authentication is on exactly when the user name is not blank. The user is stored as
		// given, and the password is encrypted unless it is null.
		setUseCrlHttpProxyAuthentication(!StringUtils.isBlank(crlHttpUserName));
		setCrlHttpProxyUser(crlHttpUserName);

		setCrlHttpProxyPassword(properties.getCrlsHttpProxyPassword());

		// Tests for null only, so values that are present but blank do not produce this message.
		if (crlHttpPort == null && crlHttpProxyHost == null)
		{
			if (logger.isInfoEnabled())
			{
				logger
						.info("no CRL HTTP proxy values found, using defaults.");
			}
		}

		configuration.getEntityManager().getTransaction().commit();
	}

	/**
	 * Initialize the defaults of a newly created configuration.
	 */
	private void initialize()
	{
		// If we're a CSOS then start out requiring CRLs and enable
		// auto-retrieve.
		try
		{
			// Only a CSOS license changes the defaults. Otherwise, or if the license cannot be
			// read, every flag stays false.
			if ((LicenseManager.getInstance()).isCsosLicensed())
			{
				setRequireCrls(true);
				setAutoRetrieveCrls(true);
			}
		} catch (Exception ex)
		{
			// Any failure reading the license is swallowed and logged only at debug level, so
			// creating the configuration never fails on it.
			if (logger.isDebugEnabled())
			{
				logger
						.debug(
								"Unable to get or examine cluster license, using default Crossworks configuration",
								ex);
			}
		}
	}

	// Tells OpenJPA which PersistenceCapable contract version these methods follow.
	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	// Class objects filled on first use by the static initializers and the object id methods.
	static Class stringClass;
	static Class crossworksConfigurationClass;

	// Turns a missing class into NoClassDefFoundError, because it is called from static
	// initializers, where a checked exception cannot be thrown.
	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		} catch (ClassNotFoundException e)
		{
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}

	protected void pcClearFields()
	{
		this.autoRetrieveCrls = false;
		this.crlDmzProxyZone = null;
		this.crlHttpProxyHost = null;
		this.crlHttpProxyPassword = null;
		// The value is zero, not DEFAULT_CRL_HTTP_PROXY_PORT. The -1 default only holds for
		// instances built with new and not cleared.
		this.crlHttpProxyPort = 0;
		this.crlHttpProxyUser = null;
		this.dontRequireCrlIfNoDistributionPoint = false;
		this.jpaId = 0L;
		this.jpaVersion = 0;
		this.requireCrls = false;
		this.useCrlDmzProxy = false;
		this.useCrlHttpProxy = false;
		this.useCrlHttpProxyAuthentication = false;
		this.useExpiredCrls = false;
	}

	public PersistenceCapable pcNewInstance(StateManager sm,
			Object oid, boolean clear)
	{
		CrossworksConfiguration crossworksConfiguration = new CrossworksConfiguration();
		// When clear is set, the new instance starts with every managed field zeroed or null,
		// including the port. It does not get the -1 default from the field initializer.
		if (clear)
		{
			crossworksConfiguration.pcClearFields();
		}
		crossworksConfiguration.pcStateManager = sm;
		crossworksConfiguration.pcCopyKeyFieldsFromObjectId(oid);
		return crossworksConfiguration;
	}

	public PersistenceCapable pcNewInstance(StateManager sm,
			boolean clear)
	{
		CrossworksConfiguration crossworksConfiguration = new CrossworksConfiguration();
		if (clear)
		{
			crossworksConfiguration.pcClearFields();
		}
		crossworksConfiguration.pcStateManager = sm;
		return crossworksConfiguration;
	}

	protected static int pcGetManagedFieldCount()
	{
		// Must equal the length of pcFieldNames (14); otherwise fields go unmanaged or the
		// switches below reject an index OpenJPA asks for.
		return 14;
	}

	public void pcReplaceField(int i)
	{
		// The state manager passes absolute indices. Subtracting pcInheritedFieldCount gives the
		// position in pcFieldNames, and anything below zero or above 13 is rejected with
		// IllegalArgumentException.
		int j = i - pcInheritedFieldCount;
		if (j < 0)
		{
			throw new IllegalArgumentException();
		}
		switch (j)
		{
		case 0:
			this.autoRetrieveCrls = ((pcStateManager).replaceBooleanField(
					this, i));
			return;
		case 1:
			this.crlDmzProxyZone = ((pcStateManager)
					.replaceStringField(this, i));
			return;
		case 2:
			this.crlHttpProxyHost = ((pcStateManager)
					.replaceStringField(this, i));
			return;
		case 3:
			this.crlHttpProxyPassword = ((pcStateManager)
					.replaceStringField(this, i));
			return;
		case 4:
			this.crlHttpProxyPort = (pcStateManager).replaceIntField(this, i);
			return;
		case 5:
			this.crlHttpProxyUser = ((pcStateManager)
					.replaceStringField(this, i));
			return;
		case 6:
			this.dontRequireCrlIfNoDistributionPoint = ((pcStateManager)
					.replaceBooleanField(this, i));
			return;
		case 7:
			this.jpaId = (pcStateManager).replaceLongField(this, i);
			return;
		case 8:
			this.jpaVersion = (pcStateManager).replaceIntField(this, i);
			// Loading the version marks it as initialized, which pcIsDetached later reads for an
			// instance with no state manager.
			this.pcVersionInit = true;
			return;
		case 9:
			this.requireCrls = (pcStateManager).replaceBooleanField(this, i);
			return;
		case 10:
			this.useCrlDmzProxy = ((pcStateManager).replaceBooleanField(this,
					i));
			return;
		case 11:
			this.useCrlHttpProxy = ((pcStateManager).replaceBooleanField(this,
					i));
			return;
		case 12:
			this.useCrlHttpProxyAuthentication = ((pcStateManager)
					.replaceBooleanField(this, i));
			return;
		case 13:
			this.useExpiredCrls = (pcStateManager).replaceBooleanField(this, i);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int[] fields)
	{
		for (int i = 0; i < fields.length; i++)
		{
			pcReplaceField(fields[i]);
		}
	}

	public void pcProvideField(int i)
	{
		int j = i - pcInheritedFieldCount;
		if (j < 0)
		{
			throw new IllegalArgumentException();
		}
		switch (j)
		{
		case 0:
			(pcStateManager).providedBooleanField(this, i,
					this.autoRetrieveCrls);
			return;
		case 1:
			(pcStateManager).providedStringField(this, i, this.crlDmzProxyZone);
			return;
		case 2:
			(pcStateManager)
					.providedStringField(this, i, this.crlHttpProxyHost);
			return;
		case 3:
			(pcStateManager).providedStringField(this, i,
					this.crlHttpProxyPassword);
			return;
		case 4:
			(pcStateManager).providedIntField(this, i, this.crlHttpProxyPort);
			return;
		case 5:
			(pcStateManager).providedStringField(this, i, this.crlHttpProxyUser);
			return;
		case 6:
			(pcStateManager).providedBooleanField(this, i,
					this.dontRequireCrlIfNoDistributionPoint);
			return;
		case 7:
			(pcStateManager).providedLongField(this, i, this.jpaId);
			return;
		case 8:
			(pcStateManager).providedIntField(this, i, this.jpaVersion);
			return;
		case 9:
			(pcStateManager).providedBooleanField(this, i, this.requireCrls);
			return;
		case 10:
			(pcStateManager).providedBooleanField(this, i, this.useCrlDmzProxy);
			return;
		case 11:
			(pcStateManager).providedBooleanField(this, i,
					this.useCrlHttpProxy);
			return;
		case 12:
			(pcStateManager).providedBooleanField(this, i,
					this.useCrlHttpProxyAuthentication);
			return;
		case 13:
			(pcStateManager).providedBooleanField(this, i, this.useExpiredCrls);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int fields[])
	{
		for (int j = 0; j < fields.length; j++)
		{
			pcProvideField(fields[j]);
		}
	}

	protected void pcCopyField(CrossworksConfiguration crossworksConfiguration,
			int i)
	{
		int j = i - pcInheritedFieldCount;
		if (j < 0)
		{
			throw new IllegalArgumentException();
		}
		switch (j)
		{
		case 0:
			this.autoRetrieveCrls = crossworksConfiguration.autoRetrieveCrls;
			return;
		case 1:
			this.crlDmzProxyZone = crossworksConfiguration.crlDmzProxyZone;
			return;
		case 2:
			this.crlHttpProxyHost = crossworksConfiguration.crlHttpProxyHost;
			return;
		case 3:
			this.crlHttpProxyPassword = crossworksConfiguration.crlHttpProxyPassword;
			return;
		case 4:
			this.crlHttpProxyPort = crossworksConfiguration.crlHttpProxyPort;
			return;
		case 5:
			this.crlHttpProxyUser = crossworksConfiguration.crlHttpProxyUser;
			return;
		case 6:
			this.dontRequireCrlIfNoDistributionPoint = crossworksConfiguration.dontRequireCrlIfNoDistributionPoint;
			return;
		case 7:
			this.jpaId = crossworksConfiguration.jpaId;
			return;
		case 8:
			this.jpaVersion = crossworksConfiguration.jpaVersion;
			return;
		case 9:
			this.requireCrls = crossworksConfiguration.requireCrls;
			return;
		case 10:
			this.useCrlDmzProxy = crossworksConfiguration.useCrlDmzProxy;
			return;
		case 11:
			this.useCrlHttpProxy = crossworksConfiguration.useCrlHttpProxy;
			return;
		case 12:
			this.useCrlHttpProxyAuthentication = crossworksConfiguration.useCrlHttpProxyAuthentication;
			return;
		case 13:
			this.useExpiredCrls = crossworksConfiguration.useExpiredCrls;
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcCopyFields(Object obj, int[] fields)
	{
		CrossworksConfiguration crossworksConfiguration = (CrossworksConfiguration) obj;
		// Copying is only allowed between instances owned by the same state manager, and never for
		// an instance that has no state manager.
		if (crossworksConfiguration.pcStateManager != pcStateManager)
		{
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null)
		{
			throw new IllegalStateException();
		}
		for (int i = 0; i < fields.length; i++)
		{
			pcCopyField(crossworksConfiguration, fields[i]);
		}
	}

	public Object pcGetGenericContext()
	{
		if (pcStateManager == null)
		{
			return null;
		}
		return pcStateManager.getGenericContext();
	}

	@Override
	public Object pcFetchObjectId()
	{
		if (pcStateManager == null)
		{
			return null;
		}
		return pcStateManager.fetchObjectId();
	}

	@Override
	public boolean pcIsDeleted()
	{
		if (pcStateManager == null)
		{
			return false;
		}
		return pcStateManager.isDeleted();
	}

	public boolean pcIsDirty()
	{
		if (pcStateManager == null)
		{
			return false;
		}
		StateManager sm = pcStateManager;
		RedefinitionHelper.dirtyCheck(sm);
		return sm.isDirty();
	}

	public boolean pcIsNew()
	{
		if (pcStateManager == null)
		{
			return false;
		}
		return pcStateManager.isNew();
	}

	public boolean pcIsPersistent()
	{
		if (pcStateManager == null)
		{
			return false;
		}
		return pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional()
	{
		if (pcStateManager == null)
		{
			return false;
		}
		return pcStateManager.isTransactional();
	}

	public boolean pcSerializing()
	{
		if (pcStateManager == null)
		{
			return false;
		}
		return pcStateManager.serializing();
	}

	public void pcDirty(String fieldName)
	{
		if (pcStateManager == null)
		{
			return;
		}
		pcStateManager.dirty(fieldName);
	}

	@Override
	public StateManager pcGetStateManager()
	{
		return pcStateManager;
	}

	public Object pcGetVersion()
	{
		if (pcStateManager == null)
		{
			// Without a state manager the version comes straight from the field, boxed; it is 0
			// for a new instance.
			return new Integer(jpaVersion);
		}
		return pcStateManager.getVersion();
	}

	public synchronized void pcReplaceStateManager(
			StateManager sm)
			throws SecurityException
	{
		if (pcStateManager != null)
		{
			// An existing state manager decides what replaces it. Only an instance without one
			// takes the argument directly.
			pcStateManager = pcStateManager.replaceStateManager(sm);
			return;
		} else
		{
			pcStateManager = sm;
			return;
		}
	}

	// Ids are built from jpaId through LongId, so copying key fields into an object id always
	// throws.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object obj)
	{
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object obj)
	{
		throw new InternalException();
	}

	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc,
			Object oid)
	{
		// The object id must be a LongId; any other type fails the cast with ClassCastException.
		LongId longid = (LongId) oid;
		// 7 is the local index of jpaId in pcFieldNames.
		fc.storeLongField(7 + pcInheritedFieldCount, longid.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object oid)
	{
		LongId longid = (LongId) oid;
		jpaId = longid.getId();
	}

	public Object pcNewObjectIdInstance(Object obj)
	{
		// The argument is passed to LongId as a String, so any non-String argument fails the cast.
		return new LongId((crossworksConfigurationClass != null ? crossworksConfigurationClass
				: (crossworksConfigurationClass = classForName("com.elronor.crossworks.CrossworksConfiguration"))),
				(String) obj);
	}

	public Object pcNewObjectIdInstance()
	{
		return new LongId((crossworksConfigurationClass != null ? crossworksConfigurationClass
				: (crossworksConfigurationClass = classForName("com.elronor.crossworks.CrossworksConfiguration"))),
				jpaId);
	}

	private static final boolean pcGetautoRetrieveCrls(
			CrossworksConfiguration crossworksConfiguration)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			return crossworksConfiguration.autoRetrieveCrls;
		}
		// Reporting which field is read lets the state manager load the value first if it was not
		// fetched. Without a state manager the field is read as is.
		int i = pcInheritedFieldCount + 0;
		crossworksConfiguration.pcStateManager.accessingField(i);
		return crossworksConfiguration.autoRetrieveCrls;
	}

	private static final void pcSetautoRetrieveCrls(
			CrossworksConfiguration crossworksConfiguration, boolean val)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			crossworksConfiguration.autoRetrieveCrls = val;
			return;
		} else
		{
			// Going through the state manager passes the old and new values so the change is
			// tracked and written on commit. With no state manager the field is assigned directly
			// and nothing records the change.
			crossworksConfiguration.pcStateManager
					.settingBooleanField(
							crossworksConfiguration,
							pcInheritedFieldCount + 0,
							crossworksConfiguration.autoRetrieveCrls,
							val, 0);
			return;
		}
	}

	private static final String pcGetcrlDmzProxyZone(
			CrossworksConfiguration crossworksConfiguration)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			return crossworksConfiguration.crlDmzProxyZone;
		}
		int i = pcInheritedFieldCount + 1;
		crossworksConfiguration.pcStateManager.accessingField(i);
		return crossworksConfiguration.crlDmzProxyZone;
	}

	private static final void pcSetcrlDmzProxyZone(
			CrossworksConfiguration crossworksConfiguration, String val)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			crossworksConfiguration.crlDmzProxyZone = val;
			return;
		} else
		{
			crossworksConfiguration.pcStateManager.settingStringField(
					crossworksConfiguration, pcInheritedFieldCount + 1,
					crossworksConfiguration.crlDmzProxyZone, val, 0);
			return;
		}
	}

	private static final String pcGetcrlHttpProxyHost(
			CrossworksConfiguration crossworksConfiguration)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			return crossworksConfiguration.crlHttpProxyHost;
		}
		int i = pcInheritedFieldCount + 2;
		crossworksConfiguration.pcStateManager.accessingField(i);
		return crossworksConfiguration.crlHttpProxyHost;
	}

	private static final void pcSetcrlHttpProxyHost(
			CrossworksConfiguration crossworksConfiguration, String val)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			crossworksConfiguration.crlHttpProxyHost = val;
			return;
		} else
		{
			crossworksConfiguration.pcStateManager.settingStringField(
					crossworksConfiguration, pcInheritedFieldCount + 2,
					crossworksConfiguration.crlHttpProxyHost, val, 0);
			return;
		}
	}

	private static final String pcGetcrlHttpProxyPassword(
			CrossworksConfiguration crossworksConfiguration)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			return crossworksConfiguration.crlHttpProxyPassword;
		}
		int i = pcInheritedFieldCount + 3;
		crossworksConfiguration.pcStateManager.accessingField(i);
		return crossworksConfiguration.crlHttpProxyPassword;
	}

	private static final void pcSetcrlHttpProxyPassword(
			CrossworksConfiguration crossworksConfiguration, String val)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			crossworksConfiguration.crlHttpProxyPassword = val;
			return;
		} else
		{
			crossworksConfiguration.pcStateManager.settingStringField(
					crossworksConfiguration, pcInheritedFieldCount + 3,
					crossworksConfiguration.crlHttpProxyPassword, val, 0);
			return;
		}
	}

	private static final int pcGetcrlHttpProxyPort(
			CrossworksConfiguration crossworksConfiguration)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			return crossworksConfiguration.crlHttpProxyPort;
		}
		int i = pcInheritedFieldCount + 4;
		crossworksConfiguration.pcStateManager.accessingField(i);
		return crossworksConfiguration.crlHttpProxyPort;
	}

	private static final void pcSetcrlHttpProxyPort(
			CrossworksConfiguration crossworksConfiguration, int val)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			crossworksConfiguration.crlHttpProxyPort = val;
			return;
		} else
		{
			crossworksConfiguration.pcStateManager.settingIntField(
					crossworksConfiguration, pcInheritedFieldCount + 4,
					crossworksConfiguration.crlHttpProxyPort, val, 0);
			return;
		}
	}

	private static final String pcGetcrlHttpProxyUser(
			CrossworksConfiguration crossworksConfiguration)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			return crossworksConfiguration.crlHttpProxyUser;
		}
		int i = pcInheritedFieldCount + 5;
		crossworksConfiguration.pcStateManager.accessingField(i);
		return crossworksConfiguration.crlHttpProxyUser;
	}

	private static final void pcSetcrlHttpProxyUser(
			CrossworksConfiguration crossworksConfiguration, String val)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			crossworksConfiguration.crlHttpProxyUser = val;
			return;
		} else
		{
			crossworksConfiguration.pcStateManager.settingStringField(
					crossworksConfiguration, pcInheritedFieldCount + 5,
					crossworksConfiguration.crlHttpProxyUser, val, 0);
			return;
		}
	}

	private static final boolean pcGetdontRequireCrlIfNoDistributionPoint(
			CrossworksConfiguration crossworksConfiguration)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			return crossworksConfiguration.dontRequireCrlIfNoDistributionPoint;
		}
		int i = pcInheritedFieldCount + 6;
		crossworksConfiguration.pcStateManager.accessingField(i);
		return crossworksConfiguration.dontRequireCrlIfNoDistributionPoint;
	}

	private static final void pcSetdontRequireCrlIfNoDistributionPoint(
			CrossworksConfiguration crossworksConfiguration, boolean val)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			crossworksConfiguration.dontRequireCrlIfNoDistributionPoint = val;
			return;
		} else
		{
			crossworksConfiguration.pcStateManager
					.settingBooleanField(
							crossworksConfiguration,
							pcInheritedFieldCount + 6,
							crossworksConfiguration.dontRequireCrlIfNoDistributionPoint,
							val, 0);
			return;
		}
	}

	private static final long pcGetjpaId(
			CrossworksConfiguration crossworksConfiguration)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			return crossworksConfiguration.jpaId;
		}
		int i = pcInheritedFieldCount + 7;
		crossworksConfiguration.pcStateManager.accessingField(i);
		return crossworksConfiguration.jpaId;
	}

	private static final void pcSetjpaId(
			CrossworksConfiguration crossworksConfiguration, long val)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			crossworksConfiguration.jpaId = val;
			return;
		} else
		{
			crossworksConfiguration.pcStateManager.settingLongField(
					crossworksConfiguration, pcInheritedFieldCount + 7,
					crossworksConfiguration.jpaId, val, 0);
			return;
		}
	}

	private static final int pcGetjpaVersion(
			CrossworksConfiguration crossworksConfiguration)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			return crossworksConfiguration.jpaVersion;
		}
		int i = pcInheritedFieldCount + 8;
		crossworksConfiguration.pcStateManager.accessingField(i);
		return crossworksConfiguration.jpaVersion;
	}

	private static final void pcSetjpaVersion(
			CrossworksConfiguration crossworksConfiguration, int val)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			crossworksConfiguration.jpaVersion = val;
			// Setting the version on an unmanaged instance also marks it initialized, which
			// pcIsDetached reads.
			crossworksConfiguration.pcVersionInit = true;
			return;
		} else
		{
			crossworksConfiguration.pcStateManager.settingIntField(
					crossworksConfiguration, pcInheritedFieldCount + 8,
					crossworksConfiguration.jpaVersion, val, 0);
			return;
		}
	}

	private static final boolean pcGetrequireCrls(
			CrossworksConfiguration crossworksConfiguration)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			return crossworksConfiguration.requireCrls;
		}
		int i = pcInheritedFieldCount + 9;
		crossworksConfiguration.pcStateManager.accessingField(i);
		return crossworksConfiguration.requireCrls;
	}

	private static final void pcSetrequireCrls(
			CrossworksConfiguration crossworksConfiguration, boolean val)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			crossworksConfiguration.requireCrls = val;
			return;
		} else
		{
			crossworksConfiguration.pcStateManager
					.settingBooleanField(
							crossworksConfiguration,
							pcInheritedFieldCount + 9,
							crossworksConfiguration.requireCrls, val,
							0);
			return;
		}
	}

	private static final boolean pcGetuseCrlDmzProxy(
			CrossworksConfiguration crossworksConfiguration)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			return crossworksConfiguration.useCrlDmzProxy;
		}
		int i = pcInheritedFieldCount + 10;
		crossworksConfiguration.pcStateManager.accessingField(i);
		return crossworksConfiguration.useCrlDmzProxy;
	}

	private static final void pcSetuseCrlDmzProxy(
			CrossworksConfiguration crossworksConfiguration, boolean val)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			crossworksConfiguration.useCrlDmzProxy = val;
			return;
		} else
		{
			crossworksConfiguration.pcStateManager
					.settingBooleanField(
							crossworksConfiguration,
							pcInheritedFieldCount + 10,
							crossworksConfiguration.useCrlDmzProxy, val,
							0);
			return;
		}
	}

	private static final boolean pcGetuseCrlHttpProxy(
			CrossworksConfiguration crossworksConfiguration)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			return crossworksConfiguration.useCrlHttpProxy;
		}
		int i = pcInheritedFieldCount + 11;
		crossworksConfiguration.pcStateManager.accessingField(i);
		return crossworksConfiguration.useCrlHttpProxy;
	}

	private static final void pcSetuseCrlHttpProxy(
			CrossworksConfiguration crossworksConfiguration, boolean val)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			crossworksConfiguration.useCrlHttpProxy = val;
			return;
		} else
		{
			crossworksConfiguration.pcStateManager
					.settingBooleanField(
							crossworksConfiguration,
							pcInheritedFieldCount + 11,
							crossworksConfiguration.useCrlHttpProxy,
							val, 0);
			return;
		}
	}

	private static final boolean pcGetuseCrlHttpProxyAuthentication(
			CrossworksConfiguration crossworksConfiguration)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			return crossworksConfiguration.useCrlHttpProxyAuthentication;
		}
		int i = pcInheritedFieldCount + 12;
		crossworksConfiguration.pcStateManager.accessingField(i);
		return crossworksConfiguration.useCrlHttpProxyAuthentication;
	}

	private static final void pcSetuseCrlHttpProxyAuthentication(
			CrossworksConfiguration crossworksConfiguration, boolean val)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			crossworksConfiguration.useCrlHttpProxyAuthentication = val;
			return;
		} else
		{
			crossworksConfiguration.pcStateManager
					.settingBooleanField(
							crossworksConfiguration,
							pcInheritedFieldCount + 12,
							crossworksConfiguration.useCrlHttpProxyAuthentication,
							val, 0);
			return;
		}
	}

	private static final boolean pcGetuseExpiredCrls(
			CrossworksConfiguration crossworksConfiguration)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			return crossworksConfiguration.useExpiredCrls;
		}
		int i = pcInheritedFieldCount + 13;
		crossworksConfiguration.pcStateManager.accessingField(i);
		return crossworksConfiguration.useExpiredCrls;
	}

	private static final void pcSetuseExpiredCrls(
			CrossworksConfiguration crossworksConfiguration, boolean val)
	{
		if (crossworksConfiguration.pcStateManager == null)
		{
			crossworksConfiguration.useExpiredCrls = val;
			return;
		} else
		{
			crossworksConfiguration.pcStateManager
					.settingBooleanField(
							crossworksConfiguration,
							pcInheritedFieldCount + 13,
							crossworksConfiguration.useExpiredCrls, val,
							0);
			return;
		}
	}

	private static Class pcPCSuperclass;
	protected transient boolean pcVersionInit;
	protected transient StateManager pcStateManager;

	public Boolean pcIsDetached()
	{
		// Returns TRUE or FALSE when a state manager can answer. Without one, it returns TRUE for
		// detached state other than the DESERIALIZED marker, or for a nonzero or explicitly set
		// version, and null when nothing is known; a new, never persisted instance gives null.
		if (pcStateManager != null)
			if (pcStateManager.isDetached())
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		else if (pcGetDetachedState() != null
				&& pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
			return Boolean.TRUE;
		else if (jpaVersion != 0)
			return Boolean.TRUE;
		else if (pcVersionInit)
			return Boolean.TRUE;
		else
			return null;
	}

	private transient Object pcDetachedState;

	public Object pcGetDetachedState()
	{
		return pcDetachedState;
	}

	public void pcSetDetachedState(Object obj)
	{
		pcDetachedState = obj;
	}

	// Each name's position here is the field's local index, used by every switch and every
	// pcGet/pcSet helper in this class; for example "jpaId" is at 7. Names are in alphabetical
	// order. Adding or reordering a field means renumbering all of those places together, along
	// with pcFieldTypes, pcFieldFlags and pcGetManagedFieldCount.
	private static String pcFieldNames[] =
	{ "autoRetrieveCrls", "crlDmzProxyZone", "crlHttpProxyHost",
			"crlHttpProxyPassword", "crlHttpProxyPort", "crlHttpProxyUser",
			"dontRequireCrlIfNoDistributionPoint", "jpaId", "jpaVersion",
			"requireCrls", "useCrlDmzProxy", "useCrlHttpProxy",
			"useCrlHttpProxyAuthentication", "useExpiredCrls" };
	// Must line up one to one with pcFieldNames. Positions 1, 2, 3 and 5 are the String fields, 4
	// and 8 the int port and version, and 7 the long id.
	private static Class pcFieldTypes[] =
	{ Boolean.TYPE,
			stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
			stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
			stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
			Integer.TYPE,
			stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
			Boolean.TYPE, Long.TYPE, Integer.TYPE, Boolean.TYPE,
			Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE };
	private static byte pcFieldFlags[] =
	{ 26, 26, 26, 26, 26, 26, 26, 26, 21, 26, 26, 26, 26, 26 };

	// Static initializers run in textual order, so this block must stay below pcFieldNames,
	// pcFieldTypes and pcFieldFlags. Placed above them, it would register null arrays with
	// OpenJPA.
	static
	{
		PCRegistry.register((crossworksConfigurationClass != null ? crossworksConfigurationClass
				: (crossworksConfigurationClass = classForName("com.elronor.crossworks.CrossworksConfiguration"))),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
				"CrossworksConfiguration", new CrossworksConfiguration());
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException
	{
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager) in.readObject());
		// Read order must mirror writeExternal field by field.
		autoRetrieveCrls = in.readBoolean();
		crlDmzProxyZone = (String) in.readObject();
		crlHttpProxyHost = (String) in.readObject();
		crlHttpProxyPassword = (String) in.readObject();
		crlHttpProxyPort = in.readInt();
		crlHttpProxyUser = (String) in.readObject();
		dontRequireCrlIfNoDistributionPoint = in.readBoolean();
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		requireCrls = in.readBoolean();
		useCrlDmzProxy = in.readBoolean();
		useCrlHttpProxy = in.readBoolean();
		useCrlHttpProxyAuthentication = in.readBoolean();
		useExpiredCrls = in.readBoolean();
	}

	// Any override must read exactly what pcWriteUnmanaged writes, in the same order, since it
	// runs before the managed fields.
	protected void pcReadUnmanaged(ObjectInput in) throws IOException,
			ClassNotFoundException
	{
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		pcWriteUnmanaged(out);
		// When a state manager is attached and writeDetached returns true, that state manager has
		// written the object itself and the field values below are skipped.
		if (pcStateManager != null)
		{
			if (pcStateManager.writeDetached(out))
				return;
		} else
		{
			// These two objects match the pcSetDetachedState and pcReplaceStateManager reads at
			// the start of readExternal; the null is read back as the state manager.
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		// The order here must match readExternal exactly, since values are read back by position
		// with no names. The password goes out as stored in the field, not decrypted.
		out.writeBoolean(autoRetrieveCrls);
		out.writeObject(crlDmzProxyZone);
		out.writeObject(crlHttpProxyHost);
		out.writeObject(crlHttpProxyPassword);
		out.writeInt(crlHttpProxyPort);
		out.writeObject(crlHttpProxyUser);
		out.writeBoolean(dontRequireCrlIfNoDistributionPoint);
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeBoolean(requireCrls);
		out.writeBoolean(useCrlDmzProxy);
		out.writeBoolean(useCrlHttpProxy);
		out.writeBoolean(useCrlHttpProxyAuthentication);
		out.writeBoolean(useExpiredCrls);
	}

	protected void pcWriteUnmanaged(ObjectOutput out)
			throws IOException
	{
	}

}
