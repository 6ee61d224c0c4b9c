/*
 * Holds the persistent OFTP settings of an exchange point on top of ExchangePoint: timeouts,
 * secure-auth flag and certificate id, version, RFC 2204 flag, network settings, a credential
 * override, credit counter and buffer size, stored in the joined OftpExchangePoints table. Public
 * getters and setters go through static pcGet/pcSet accessors, which involve the OpenJPA
 * StateManager when one is attached and use the raw field otherwise. The PersistenceCapable
 * methods number the ten own fields after the inherited ones, and readExternal and writeExternal
 * stream inherited and own fields in one fixed order. Removing one outside an import queues a
 * post-commit action that unlinks the business protocols of the OFTP polling exchange points that
 * pointed at it.
 */
package com.elronor.collaboration.transport.oftp;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.haboob.util.DBUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.collaboration.transport.NetworkSettings;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;
import com.elronor.util.UnitOfTime;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.util.UserException;

/**
 * Abstract base for OFTP transport, supports OFTP poller.
 */
@Entity
@Table(name = "OftpExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class OftpExchangePoint extends ExchangePoint implements PersistenceCapable, Externalizable {

	protected transient boolean pcVersionInit;

	/**
	 * Used only by the NotifyDelete worker to log SQL and exchange point lookup failures; those
	 * failures are logged, not rethrown.
	 */
	private static final Logger logger = Logger.getLogger(OftpExchangePoint.class);
	/**
	 * transport/class label for 1.3.
	 */
	public static final String TRANSPORT_TYPE_VERSION_1_3 = "1.3";

	/**
	 * transport/class label for 1.4.
	 */
	public static final String TRANSPORT_TYPE_VERSION_1_4 = "1.4";

	/**
	 * transport/class label for 2.0.
	 */
	public static final String TRANSPORT_TYPE_VERSION_2_0 = "2.0";

	/**
	 * Creates a new, empty OFTP exchange point.
	 */
	public OftpExchangePoint() {
		// Fields keep their declared defaults: 30000 ms for both timeouts, 999 credits and a 99999
		// buffer. With those values the numeric checks in isComplete already pass.
		super();
	}

	/**
	 * Creates a new OFTP exchange point with the given version.
	 * 
	 * @param version
	 *            Version of OFTP for this exchange point.
	 */
	protected OftpExchangePoint(String version) {
		super();
		// A new object has no StateManager yet, so the raw field can be set here without the pcSet
		// accessor.
		this.version = version;
	}

	/**
	 * Copies the data from this exchange point into the destination exchange point.
	 * 
	 * @param obj
	 *            the destination exchange point
	 */
	public void copyInto(Object obj) {
		// A null destination is a no-op, and the superclass copy is skipped with it.
		if (obj == null) {
			return;
		}
		// Inherited settings are copied before the OFTP ones. A destination that is not an
		// OftpExchangePoint then fails at the cast below with a ClassCastException.
		super.copyInto(obj);

		OftpExchangePoint copy = (OftpExchangePoint) obj;
		// Reads and writes go through the accessors so both the source's and the copy's
		// StateManagers see the access and the change.
		pcSetconnectTimeout(copy, pcGetconnectTimeout(this));
		pcSetreadTimeout(copy, pcGetreadTimeout(this));
		pcSetrequiresSecureAuth(copy, pcGetrequiresSecureAuth(this));
		pcSetsecureAuthCertificateId(copy, pcGetsecureAuthCertificateId(this));
		pcSetversion(copy, pcGetversion(this));
		pcSetuseRFC2204(copy, pcGetuseRFC2204(this));
		// Network settings are copied with copy() rather than shared. When the source has none,
		// the destination keeps whatever network settings it already had; they are not cleared.
		if (pcGetnetworkSettings(this) != null) {
			pcSetnetworkSettings(copy, pcGetnetworkSettings(this).copy());
		}
		// The credential override follows the same rule: copied when present, and left untouched
		// on the destination when the source has none.
		if (pcGetusernamePasswordOverride(this) != null) {
			pcSetusernamePasswordOverride(copy, (UsernamePasswordCredentials) ((pcGetusernamePasswordOverride(this))
				.copy()));
		}
		// Credit counter and buffer size are plain ints, so they are assigned directly.
		pcSetcreditCounter(copy, pcGetcreditCounter(this));
		pcSetdataExchangeBuffer(copy, pcGetdataExchangeBuffer(this));
	}

	/**
	 * Gets the connect timeout.
	 * 
	 * @return time before OFTP times out during connection.
	 */
	public UnitOfTime getConnectTimeout() {
		// The stored value is a count of milliseconds; the default 30000 comes back as a
		// UnitOfTime of 30000 ms, that is 30 seconds.
		return UnitOfTime.createMilliseconds(pcGetconnectTimeout(this));
	}

	/**
	 * Sets the connect timeout.
	 * 
	 * @param connectTimeout
	 *            time before OFTP times out during connection.
	 */
	public void setConnectTimeout(UnitOfTime connectTimeout) {
		// The value is stored as milliseconds, so any UnitOfTime unit is accepted. A null argument
		// throws NullPointerException before anything is stored or recorded.
		pcSetconnectTimeout(this, connectTimeout.toMilliseconds());
		// The change is recorded only after the field has been written.
		addChange("SetConnectTimeout", connectTimeout);
	}

	/**
	 * Gets the socket read timeout.
	 * 
	 * @return time before OFTP socket times out reading.
	 */
	public UnitOfTime getReadTimeout() {
		// Same millisecond conversion as the connect timeout; a stored 0 gives a zero-length
		// UnitOfTime, which makes isComplete return false.
		return UnitOfTime.createMilliseconds(pcGetreadTimeout(this));
	}

	/**
	 * Sets the read timeout.
	 * 
	 * @param readTimeout
	 *            time before OFTP socket times out during read.
	 */
	public void setReadTimeout(UnitOfTime readTimeout) {
		// Stored as milliseconds. A null argument throws NullPointerException from toMilliseconds
		// before the change is recorded.
		pcSetreadTimeout(this, readTimeout.toMilliseconds());
		addChange("SetReadTimeout", readTimeout);
	}

	/**
	 * Returns if secure authentication is required.
	 * 
	 * @return If secure authentication is required.
	 */
	public boolean isRequiresSecureAuth() {
		return pcGetrequiresSecureAuth(this);
	}

	/**
	 * Sets if secure authentication is required.
	 * 
	 * @param requiresSecureAuth
	 *            If secure authentication is required.
	 */
	public void setRequiresSecureAuth(boolean requiresSecureAuth) {
		pcSetrequiresSecureAuth(this, requiresSecureAuth);
		addChange("SetRequiresSecureAuth", requiresSecureAuth);
	}

	/**
	 * Gets the id for the certificate to use for secure authentication.
	 * 
	 * @return Certificate identifier.
	 */
	public CertificateId getSecureAuthCertificateId() {
		// The certificate id is persisted as a string and rebuilt through
		// CertificateId.getInstance on each call.
		return CertificateId.getInstance(pcGetsecureAuthCertificateId(this));
	}

	/**
	 * Sets the id for the certificate to use for secure authentication.
	 * 
	 * @param secureAuthCertificateId
	 *            Certificate identifier.
	 */
	public void setSecureAuthCertificateId(CertificateId secureAuthCertificateId) {
		// Stored in its toString form so that getInstance in the getter can rebuild it; null
		// clears the stored id.
		pcSetsecureAuthCertificateId(this, secureAuthCertificateId != null ? secureAuthCertificateId.toString() : null);
	}

	/**
	 * Determines if this exchange point is complete.
	 * 
	 * @return true if all required settings are present and valid.
	 */
	public boolean isComplete() {
		// Must be valid ssid code
		boolean ssidCodePresent = false;
		// Credentials count only when the security, its credentials and their username-password
		// part are all present. The username must also be neither null, empty nor blank.
		if (getExchangePointSecurity() != null) {
			Credentials credentials = getExchangePointSecurity().getCredentials();
			if (credentials != null) {
				UsernamePasswordCredentials upCredentials = credentials.getUsernamePasswordCredentials();
				if ((upCredentials != null)
					&& !StringUtil.isNullEmptyOrBlank(upCredentials.getUsername())) {
					// Below, completeness also needs both timeouts and both counters above zero.
					// Network settings must be absent or themselves complete. After pcClearFields,
					// all four numbers are 0, so the result is false.
					ssidCodePresent = true;
				}
			}
		}

		// check valid connectTimeout and read timeout and valid network settings
		return (pcGetconnectTimeout(this) > 0) && (pcGetreadTimeout(this) > 0)
			&& ((pcGetnetworkSettings(this) == null) || (pcGetnetworkSettings(this).isComplete())) && ssidCodePresent
			&& super.isComplete(false) && pcGetcreditCounter(this) > 0 && pcGetdataExchangeBuffer(this) > 0;
	}

	/**
	 * Gets the version of the transport, such as "1.3", "1.4" or "2.0".
	 * 
	 * @return the version
	 */
	public String getVersion() {
		// Expected values are the TRANSPORT_TYPE_VERSION constants; supportsSignature compares
		// against the 2.0 one.
		return pcGetversion(this);
	}

	/**
	 * Sets the version of the transport, such as "1.3", "1.4" or "2.0".
	 * 
	 * @param version
	 *            the version to set
	 */
	public void setVersion(final String version) {
		// Any string, including null, is stored as given.
		pcSetversion(this, version);
	}

	/**
	 * Determines if we are using RFC 2204.
	 * 
	 * @return true if RFC 2204 should be used, false otherwise.
	 */
	public boolean isUseRFC2204() {
		return pcGetuseRFC2204(this);
	}

	/**
	 * Sets if we are use RFC 2204.
	 * 
	 * @param useRFC2204
	 *            true if RFC 2204 should be used, false otherwise.
	 */
	public void setUseRFC2204(final boolean useRFC2204) {
		pcSetuseRFC2204(this, useRFC2204);
	}

	/**
	 * Gets the network settings use when attempting to establish the OFTP connection.
	 * 
	 * @return the networkSettings
	 */
	public NetworkSettings getNetworkSettings() {
		return pcGetnetworkSettings(this);
	}

	/**
	 * Sets the network settings use when attempting to establish the OFTP connection.
	 * 
	 * @param networkSettings
	 *            the networkSettings to set
	 */
	public void setNetworkSettings(final NetworkSettings networkSettings) {
		pcSetnetworkSettings(this, networkSettings);
		addChange("SetNetworkSettings", networkSettings);
	}

	/**
	 * Gets the credit counter for negotiating credits.
	 * 
	 * @return the creditCounter
	 */
	public int getCreditCounter() {
		// Default 999; isComplete requires a value above 0.
		return pcGetcreditCounter(this);
	}

	/**
	 * Sets the credit counter for negotiating credits.
	 * 
	 * @param creditCounter
	 *            the creditCounter to set
	 */
	public void setCreditCounter(final int creditCounter) {
		pcSetcreditCounter(this, creditCounter);
	}

	/**
	 * Gets the data exchange buffer to use when exchanging data.
	 * 
	 * @return the dataExchangeBuffer
	 */
	public int getDataExchangeBuffer() {
		// Default 99999; isComplete requires a value above 0.
		return pcGetdataExchangeBuffer(this);
	}

	/**
	 * Sets the data exchange buffer to use when exchanging data.
	 * 
	 * @param dataExchangeBuffer
	 *            the dataExchangeBuffer to set
	 */
	public void setDataExchangeBuffer(final int dataExchangeBuffer) {
		pcSetdataExchangeBuffer(this, dataExchangeBuffer);
	}

	/**
	 * Returns true if this transport supports signature files.
	 * 
	 * @return true if signatures are supported.
	 */
	public boolean supportsSignature() {
		// Read once through the accessor so the StateManager sees a single access.
		String version = pcGetversion(this);
		// The constant is the receiver of equals, so a null version gives false. Only the exact
		// string "2.0" gives true; "1.3", "1.4" or "2.0 " do not.
		return TRANSPORT_TYPE_VERSION_2_0.equals(version);
	}

	/**
	 * Gets the credentials that override those used for OFTP auth.
	 * 
	 * @return the credentials used for OFTP auth
	 */
	public UsernamePasswordCredentials getUsernamePasswordOverride() {
		// Returns the stored instance itself, not a copy; copyInto is the place where a copy is
		// made.
		return pcGetusernamePasswordOverride(this);
	}

	/**
	 * Sets the credentials that override those used for OFTP auth.
	 * 
	 * @param usernamePasswordOverride
	 *            the new credentials for OFTP auth
	 */
	public void setUsernamePasswordOverride(UsernamePasswordCredentials usernamePasswordOverride) {
		pcSetusernamePasswordOverride(this, usernamePasswordOverride);
	}

	/**
	 * Compares the ten OFTP fields first and delegates to ExchangePoint.equals only when all of
	 * them match. Using instanceof means any two OftpExchangePoint subclasses can compare equal on
	 * these fields.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof OftpExchangePoint)) {
			return false;
		}

		OftpExchangePoint that = (OftpExchangePoint) obj;
		// Primitive fields are compared with != and object fields with null-safe equals.
		if (pcGetconnectTimeout(this) != pcGetconnectTimeout(that)) {
			return false;
		}
		if (pcGetreadTimeout(this) != pcGetreadTimeout(that)) {
			return false;
		}
		if (pcGetrequiresSecureAuth(this) != pcGetrequiresSecureAuth(that)) {
			return false;
		}
		// Both null counts as equal; one null and one non-null counts as different.
		if (pcGetsecureAuthCertificateId(this) == null ? pcGetsecureAuthCertificateId(that) != null
				: !pcGetsecureAuthCertificateId(this).equals(pcGetsecureAuthCertificateId(that))) {
			return false;
		}
		if (pcGetversion(this) == null ? pcGetversion(that) != null : !pcGetversion(this).equals(
			pcGetversion(that))) {
			return false;
		}
		if (pcGetuseRFC2204(this) != pcGetuseRFC2204(that)) {
			return false;
		}
		if (pcGetnetworkSettings(this) == null ? pcGetnetworkSettings(that) != null : !pcGetnetworkSettings(this)
			.equals(pcGetnetworkSettings(that))) {
			return false;
		}
		if (pcGetusernamePasswordOverride(this) == null ? pcGetusernamePasswordOverride(that) != null
				: !pcGetusernamePasswordOverride(this).equals(pcGetusernamePasswordOverride(that))) {
			return false;
		}
		if (pcGetcreditCounter(this) != pcGetcreditCounter(that)) {
			return false;
		}
		if (pcGetdataExchangeBuffer(this) != pcGetdataExchangeBuffer(that)) {
			return false;
		}
		// The inherited fields are left to the superclass, so equality also depends on its rules.
		return super.equals(obj);
	}

	/**
	 * Uses the same ten fields as equals plus the superclass hash, so objects that are equal hash
	 * alike.
	 */
	public int hashCode() {
		int result = super.hashCode();
		// Each long is folded to an int by XOR-ing its high and low 32 bits. For 30000, the high
		// half is 0, so it contributes 30000 unchanged.
		result = 31 * result + (int) (pcGetconnectTimeout(this) ^ (pcGetconnectTimeout(this) >>> 32));
		result = 31 * result + (int) (pcGetreadTimeout(this) ^ (pcGetreadTimeout(this) >>> 32));
		result = 31 * result + (pcGetrequiresSecureAuth(this) ? 1 : 0);
		result = 31 * result + (pcGetsecureAuthCertificateId(this) != null ? pcGetsecureAuthCertificateId(this).hashCode() : 0);
		result = 31 * result + (pcGetversion(this) != null ? pcGetversion(this).hashCode() : 0);
		result = 31 * result + (pcGetuseRFC2204(this) ? 1 : 0);
		result = 31 * result + (pcGetnetworkSettings(this) != null ? pcGetnetworkSettings(this).hashCode() : 0);
		result = 31 * result + (pcGetusernamePasswordOverride(this) != null ? pcGetusernamePasswordOverride(this).hashCode() : 0);
		// Each step multiplies by 31 and then adds the next field's hash; int overflow simply
		// wraps.
		result = 31 * result + pcGetcreditCounter(this);
		result = 31 * result + pcGetdataExchangeBuffer(this);
		return result;
	}

	/**
	 * @see com.elronor.collaboration.transport.ExchangePoint#preRemove()
	 */
	@Override
	protected void preRemove() {
		// No delete notification is queued while an import is running.
		if (!isDuringImport()) {
			// The object id is captured now because the action runs after commit, when this entity
			// has been removed. The action only does work if the transaction commits.
			PersistenceUtil.registerTransactionAction(getEntityManager(),
				new NotifyDelete(getIdentity().getObjectId()));
		}
		// The superclass removal handling runs after the action is registered.
		super.preRemove();
	}

	/**
	 * Carries only the OID of the removed exchange point, so the post-commit work never touches
	 * the removed entity.
	 */
	private static final class NotifyDelete implements PostTransactionAction {
		private long oftpExchangePointOID;

		private NotifyDelete(long oftpExchangePointOID) {
			super();
			this.oftpExchangePointOID = oftpExchangePointOID;
		}

		/**
		 * @see com.elronor.persistence.util.PostTransactionAction#postCommit()
		 */
		public void postCommit() {
			// The work runs in its own thread and takes its EntityManager from
			// PersistenceUtil.currentEntityManager() there. It does not reuse the committed
			// transaction's context.
			Runnable runnable = new Runnable() {
				public void run() {
					EntityManager entityManager = PersistenceUtil.currentEntityManager();
					Connection conn = null;
					PreparedStatement stmt = null;
					ResultSet results = null;
					try {
						conn = PersistenceUtil.getConnection(entityManager);
						// Finds the polling exchange points whose PolledExchangePointOID column
						// points at the removed one.
						stmt = conn
							.prepareStatement("SELECT OID FROM OftpPollingExchangePoints WHERE PolledExchangePointOID = ?");
						stmt.setLong(1, oftpExchangePointOID);
						results = stmt.executeQuery();
						// The transaction starts after the query, so an SQLException from the
						// query skips the begin. With no matching rows, an empty transaction is
						// committed.
						entityManager.getTransaction().begin();
						while (results.next()) {
							// The OID is read as a string and resolved through
							// ExchangePointManager. The result is cast to
							// OftpPollingExchangePoint, and any other type throws
							// ClassCastException, which is not caught here.
							OftpPollingExchangePoint pollingExchange = (OftpPollingExchangePoint) ExchangePointManager
								.getInstance().getExchangePoint(results.getString(1));
							BusinessProtocol bp = BusinessProtocol.getInstance(pollingExchange);
							// Each matching poller is detached by removing its business protocol
							// from the party that owns it.
							bp.getOwningParty().removeBusinessProtocol(bp);
						}
						entityManager.getTransaction().commit();
					} catch (SQLException e) {
						// SQL and lookup failures are only logged; the finally block then rolls
						// back any open transaction.
						logger.error("Error running OftpExchangePoint postCommit", e);
					} catch (ExchangePointManagerException e) {
						logger.error("Error running OftpExchangePoint postCommit", e);
					} finally {
						// A transaction left open by a failure is rolled back before anything is closed.
						if (entityManager.getTransaction().isActive()) {
							entityManager.getTransaction().rollback();
						}
						DBUtil.close(results);
						DBUtil.close(stmt);
						DBUtil.close(conn);
					}
				}
			};
			// The worker thread gets a fixed name that identifies this action.
			EventedThread et = new EventedThread(runnable, "OftpExchangePoint$NotifyDelete.postCommit");
			et.start();
			try {
				// An interrupt ends the wait early and is kept for the caller. The worker thread may
				// still be running when postCommit returns.
				et.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		/**
		 * @see com.elronor.persistence.util.PostTransactionAction#postRollback()
		 */
		public void postRollback() {
			// do nothing
		}
	}

	// ========================== JPA Annotated Field connectTimeout Field =========================

	@Column(name = "ConnectTimeout")
	long connectTimeout = 30000L;

	// ========================== JPA Annotated Field creditCounter Field =========================

	@Column(name = "CreditCounter")
	int creditCounter = 999;

	// ========================== JPA Annotated Field dataExchangeBuffer Field =========================

	@Column(name = "ExchangeBufferSize")
	int dataExchangeBuffer = 99999;

	// ========================== JPA Annotated Field networkSettings Field =========================

	@OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
	@JoinColumn(name = "NetworkSettingsOID", nullable = false)
	@Dependent
	NetworkSettings networkSettings;

	// ========================== JPA Annotated Field readTimeout Field =========================

	@Column(name = "ReadTimeout")
	long readTimeout = 30000L;

	// ========================== JPA Annotated Field requiresSecureAuth Field =========================

	@Column(name = "RequiresSecureAuth")
	boolean requiresSecureAuth;

	// ========================== JPA Annotated Field secureAuthCertificateId Field =========================

	@Column(name = "SecureAuthCertificateId")
	String secureAuthCertificateId;

	// ========================== JPA Annotated Field useRFC2204 Field =========================

	@Column(name = "useRFC2204")
	boolean useRFC2204;

	// ========================== JPA Annotated Field usernamePasswordOverride Field =========================

	@OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
	@JoinColumn(name = "UsernamePasswordCredentialsOID", nullable = false)
	@Dependent
	UsernamePasswordCredentials usernamePasswordOverride;

	// ========================== JPA Annotated Field version Field =========================

	@Column(name = "Version")
	String version;

	// ========================== JDO 2 Enhanced Methods =========================

	public int pcGetEnhancementContractVersion() {
		// Declares which version of the OpenJPA PersistenceCapable contract these methods follow.
		return 2;
	}

	/**
	 * Holds the field types in the same order as pcFieldNames.
	 */
	private static Class pcFieldTypes[];

	static Class exchangePointClass;

	static Class networkSettingsClass;
	static Class stringClass;

	static Class usernamePasswordCredentialsClass;

	/**
	 * One flag byte per own field, in pcFieldNames order; OpenJPA reads them at registration.
	 */
	private static byte pcFieldFlags[];

	/**
	 * Names the persistent superclass passed to PCRegistry, so inherited fields are handled by
	 * ExchangePoint.
	 */
	private static Class pcPCSuperclass;

	static Class oftpExchangePointClass;

	/**
	 * The order here fixes each field's relative index. pcFieldTypes, pcFieldFlags, every switch,
	 * the pcGet/pcSet offsets and pcGetManagedFieldCount must all keep this same order.
	 */
	private static String[] pcFieldNames = {
		"connectTimeout",
		"creditCounter",
		"dataExchangeBuffer",
		"networkSettings",
		"readTimeout",
		"requiresSecureAuth",
		"secureAuthCertificateId",
		"useRFC2204",
		"usernamePasswordOverride",
		"version"
	};
	static {
		// The types are listed in the pcFieldNames order, for example networkSettings at position
		// 3 and version at 9.
		pcFieldTypes = new Class[] {
			long.class, int.class, int.class, (networkSettingsClass =
				class$("com.elronor.collaboration.transport.NetworkSettings")), long.class, boolean.class,
			(stringClass = class$("java.lang.String")), boolean.class,
			(usernamePasswordCredentialsClass = class$("com.elronor.collaboration.UsernamePasswordCredentials")),
			(stringClass = class$("java.lang.String"))
		};
	}
	static {
		pcFieldFlags = new byte[] {
			26, 26, 26, 21, 26, 26, 26, 26, 21, 26
		};
	}
	static {
		// The superclass is resolved once and cached in exchangePointClass.
		pcPCSuperclass = exchangePointClass != null ? exchangePointClass : (exchangePointClass = class$("com.elronor.collaboration.transport.ExchangePoint"));
		// Registers field names, types and flags with OpenJPA when the class is initialized. This
		// block runs after pcFieldNames, pcFieldTypes and pcFieldFlags are set, because static
		// initializers run in source order.
		PCRegistry.register(
			(oftpExchangePointClass =
				class$("com.elronor.collaboration.transport.oftp.OftpExchangePoint")), pcFieldNames,
			pcFieldTypes, pcFieldFlags, pcPCSuperclass, "OftpExchangePoint", null);
	}

	/**
	 * Resolves a class by name; a missing class becomes NoClassDefFoundError, which fails class
	 * initialization.
	 */
	static Class class$(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

	/**
	 * Computed once at class load. Every index passed to the methods below is absolute, so
	 * subtracting this gives the OFTP-local slot.
	 */
	private static int pcInheritedFieldCount = ExchangePoint.pcGetManagedFieldCount();

	// ========================== Static pcGetManagedFieldCount method =========================
	protected static int pcGetManagedFieldCount() {
		// Ten own fields plus those of ExchangePoint. Adding or removing a field must change this
		// count, the arrays and every switch.
		return 10 + ExchangePoint.pcGetManagedFieldCount();
	}

	// ========================== pcReplaceField method =========================
	public void pcReplaceField(int index) {
		// With an inherited count of k, index k+3 gives relative 3, which is networkSettings; any
		// negative result belongs to a superclass field.
		int relativeIndex = index - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			super.pcReplaceField(index);
			return;
		}
		// The StateManager supplies the new value for the slot, typed by the field's kind: long,
		// int, boolean, String or object.
		switch (relativeIndex) {
			case 0:
				connectTimeout = pcStateManager.replaceLongField(this, index);
				return;
			case 1:
				creditCounter = pcStateManager.replaceIntField(this, index);
				return;
			case 2:
				dataExchangeBuffer = pcStateManager.replaceIntField(this, index);
				return;
			case 3:
				networkSettings = (NetworkSettings) pcStateManager.replaceObjectField(this, index);
				return;
			case 4:
				readTimeout = pcStateManager.replaceLongField(this, index);
				return;
			case 5:
				requiresSecureAuth = pcStateManager.replaceBooleanField(this, index);
				return;
			case 6:
				secureAuthCertificateId = pcStateManager.replaceStringField(this, index);
				return;
			case 7:
				useRFC2204 = pcStateManager.replaceBooleanField(this, index);
				return;
			case 8:
				usernamePasswordOverride = (UsernamePasswordCredentials) pcStateManager.replaceObjectField(this, index);
				return;
			case 9:
				version = pcStateManager.replaceStringField(this, index);
				return;
		}
		// An index past the ten own slots has no field here.
		throw new IllegalArgumentException();
	}

	// ========================== pcReplaceFields method =========================
	public void pcReplaceFields(int[] indices) {
		// Replaces each listed index in array order; a bad index throws partway through, after
		// earlier fields have already been replaced.
		for (int i = 0; i < indices.length; i++)
			pcReplaceField(indices[i]);
	}

	// ========================== pcProvideField method =========================
	public void pcProvideField(int index) {
		// Same index split as pcReplaceField; here the current value is handed to the StateManager
		// instead of being replaced.
		int relativeIndex = index - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			super.pcProvideField(index);
			return;
		}
		switch (relativeIndex) {
			case 0:
				pcStateManager.providedLongField(this, index, connectTimeout);
				return;
			case 1:
				pcStateManager.providedIntField(this, index, creditCounter);
				return;
			case 2:
				pcStateManager.providedIntField(this, index, dataExchangeBuffer);
				return;
			case 3:
				pcStateManager.providedObjectField(this, index, networkSettings);
				return;
			case 4:
				pcStateManager.providedLongField(this, index, readTimeout);
				return;
			case 5:
				pcStateManager.providedBooleanField(this, index, requiresSecureAuth);
				return;
			case 6:
				pcStateManager.providedStringField(this, index, secureAuthCertificateId);
				return;
			case 7:
				pcStateManager.providedBooleanField(this, index, useRFC2204);
				return;
			case 8:
				pcStateManager.providedObjectField(this, index, usernamePasswordOverride);
				return;
			case 9:
				pcStateManager.providedStringField(this, index, version);
				return;
		}
		// An index beyond the own slots is rejected.
		throw new IllegalArgumentException();
	}

	// ========================== pcProvideFields method =========================
	public void pcProvideFields(int[] indices) {
		for (int i = 0; i < indices.length; i++)
			pcProvideField(indices[i]);
	}

	// ========================== pcClearFields method =========================
	protected void pcClearFields() {
		// Resets to Java zero values, not to the declared defaults, so afterwards both timeouts
		// and both counters are 0.
		super.pcClearFields();
		connectTimeout = 0;
		creditCounter = 0;
		dataExchangeBuffer = 0;
		networkSettings = null;
		readTimeout = 0;
		requiresSecureAuth = false;
		secureAuthCertificateId = null;
		useRFC2204 = false;
		usernamePasswordOverride = null;
		version = null;
	}

	// ========================== pcCopyField method =========================
	protected void pcCopyField(OftpExchangePoint source, int index) {
		// Copies raw field values without going through accessors. Object fields such as
		// networkSettings are shared by reference, not copied.
		int relativeIndex = index - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			super.pcCopyField(source, index);
			return;
		}
		switch (relativeIndex) {
			case 0:
				connectTimeout = source.connectTimeout;
				return;
			case 1:
				creditCounter = source.creditCounter;
				return;
			case 2:
				dataExchangeBuffer = source.dataExchangeBuffer;
				return;
			case 3:
				networkSettings = source.networkSettings;
				return;
			case 4:
				readTimeout = source.readTimeout;
				return;
			case 5:
				requiresSecureAuth = source.requiresSecureAuth;
				return;
			case 6:
				secureAuthCertificateId = source.secureAuthCertificateId;
				return;
			case 7:
				useRFC2204 = source.useRFC2204;
				return;
			case 8:
				usernamePasswordOverride = source.usernamePasswordOverride;
				return;
			case 9:
				version = source.version;
				return;
		}
		throw new IllegalArgumentException();
	}

	// ========================== pcCopyFields method =========================
	public void pcCopyFields(Object obj, int[] indices) {
		OftpExchangePoint other = (OftpExchangePoint) obj;
		// Both objects must share one StateManager instance; otherwise IllegalArgumentException is
		// thrown.
		if (other.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		// Two objects that both lack a StateManager pass the check above, so this rejects them.
		if (pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < indices.length; i++)
			pcCopyField(other, indices[i]);
	}

	// ========================== pcNewInstance methods =========================
	public PersistenceCapable pcNewInstance(StateManager stateManager, Object obj, boolean clear) {
		// The class is abstract, so OpenJPA cannot create instances of it through these methods.
		throw new UserException();
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear) {
		throw new UserException();
	}

	// ========================== JDO 2 Enhanced Field Methods =========================

	private static final long pcGetconnectTimeout(OftpExchangePoint that) {
		// Without a StateManager, the raw field is returned directly.
		if (that.pcStateManager == null)
			return that.connectTimeout;
		int relativeIndex = pcInheritedFieldCount + 0;
		// Notifies the StateManager first so it can load the field, for example the lazy
		// one-to-one relations, before the value is read.
		that.pcStateManager.accessingField(relativeIndex);
		return that.connectTimeout;
	}

	/**
	 * Without a StateManager, the field is assigned directly.
	 */
	private static final void pcSetconnectTimeout(OftpExchangePoint v, long that) {
		if (v.pcStateManager == null) {
			v.connectTimeout = that;
			return;
		}
		// With a StateManager, the old and new values are passed to it, so it can track the change
		// and set the field through pcReplaceField.
		v.pcStateManager.settingLongField(v, pcInheritedFieldCount + 0, v.connectTimeout, that, 0);
	}

	private static final int pcGetcreditCounter(OftpExchangePoint that) {
		if (that.pcStateManager == null)
			return that.creditCounter;
		int relativeIndex = pcInheritedFieldCount + 1;
		that.pcStateManager.accessingField(relativeIndex);
		return that.creditCounter;
	}

	private static final void pcSetcreditCounter(OftpExchangePoint v, int that) {
		if (v.pcStateManager == null) {
			v.creditCounter = that;
			return;
		}
		v.pcStateManager.settingIntField(v, pcInheritedFieldCount + 1, v.creditCounter, that, 0);
	}

	private static final int pcGetdataExchangeBuffer(OftpExchangePoint that) {
		if (that.pcStateManager == null)
			return that.dataExchangeBuffer;
		int relativeIndex = pcInheritedFieldCount + 2;
		that.pcStateManager.accessingField(relativeIndex);
		return that.dataExchangeBuffer;
	}

	private static final void pcSetdataExchangeBuffer(OftpExchangePoint v, int that) {
		if (v.pcStateManager == null) {
			v.dataExchangeBuffer = that;
			return;
		}
		v.pcStateManager.settingIntField(v, pcInheritedFieldCount + 2, v.dataExchangeBuffer, that, 0);
	}

	private static final NetworkSettings pcGetnetworkSettings(OftpExchangePoint that) {
		if (that.pcStateManager == null)
			return that.networkSettings;
		int relativeIndex = pcInheritedFieldCount + 3;
		that.pcStateManager.accessingField(relativeIndex);
		return that.networkSettings;
	}

	/**
	 * The object setters follow the same pattern: the StateManager receives the old reference, so
	 * it can act on the relation being replaced.
	 */
	private static final void pcSetnetworkSettings(OftpExchangePoint v, NetworkSettings that) {
		if (v.pcStateManager == null) {
			v.networkSettings = that;
			return;
		}
		v.pcStateManager.settingObjectField(v, pcInheritedFieldCount + 3, v.networkSettings, that, 0);
	}

	private static final long pcGetreadTimeout(OftpExchangePoint that) {
		if (that.pcStateManager == null)
			return that.readTimeout;
		int relativeIndex = pcInheritedFieldCount + 4;
		that.pcStateManager.accessingField(relativeIndex);
		return that.readTimeout;
	}

	private static final void pcSetreadTimeout(OftpExchangePoint v, long that) {
		if (v.pcStateManager == null) {
			v.readTimeout = that;
			return;
		}
		v.pcStateManager.settingLongField(v, pcInheritedFieldCount + 4, v.readTimeout, that, 0);
	}

	private static final boolean pcGetrequiresSecureAuth(OftpExchangePoint that) {
		if (that.pcStateManager == null)
			return that.requiresSecureAuth;
		int relativeIndex = pcInheritedFieldCount + 5;
		that.pcStateManager.accessingField(relativeIndex);
		return that.requiresSecureAuth;
	}

	private static final void pcSetrequiresSecureAuth(OftpExchangePoint v, boolean that) {
		if (v.pcStateManager == null) {
			v.requiresSecureAuth = that;
			return;
		}
		v.pcStateManager.settingBooleanField(v, pcInheritedFieldCount + 5, v.requiresSecureAuth, that, 0);
	}

	private static final String pcGetsecureAuthCertificateId(OftpExchangePoint that) {
		if (that.pcStateManager == null)
			return that.secureAuthCertificateId;
		int relativeIndex = pcInheritedFieldCount + 6;
		that.pcStateManager.accessingField(relativeIndex);
		return that.secureAuthCertificateId;
	}

	private static final void pcSetsecureAuthCertificateId(OftpExchangePoint v, String that) {
		if (v.pcStateManager == null) {
			v.secureAuthCertificateId = that;
			return;
		}
		v.pcStateManager.settingStringField(v, pcInheritedFieldCount + 6, v.secureAuthCertificateId, that, 0);
	}

	private static final boolean pcGetuseRFC2204(OftpExchangePoint that) {
		if (that.pcStateManager == null)
			return that.useRFC2204;
		int relativeIndex = pcInheritedFieldCount + 7;
		that.pcStateManager.accessingField(relativeIndex);
		return that.useRFC2204;
	}

	private static final void pcSetuseRFC2204(OftpExchangePoint v, boolean that) {
		if (v.pcStateManager == null) {
			v.useRFC2204 = that;
			return;
		}
		v.pcStateManager.settingBooleanField(v, pcInheritedFieldCount + 7, v.useRFC2204, that, 0);
	}

	private static final UsernamePasswordCredentials pcGetusernamePasswordOverride(OftpExchangePoint that) {
		if (that.pcStateManager == null)
			return that.usernamePasswordOverride;
		int relativeIndex = pcInheritedFieldCount + 8;
		that.pcStateManager.accessingField(relativeIndex);
		return that.usernamePasswordOverride;
	}

	private static final void pcSetusernamePasswordOverride(OftpExchangePoint v, UsernamePasswordCredentials that) {
		if (v.pcStateManager == null) {
			v.usernamePasswordOverride = that;
			return;
		}
		v.pcStateManager.settingObjectField(v, pcInheritedFieldCount + 8, v.usernamePasswordOverride, that, 0);
	}

	private static final String pcGetversion(OftpExchangePoint that) {
		if (that.pcStateManager == null)
			return that.version;
		int relativeIndex = pcInheritedFieldCount + 9;
		that.pcStateManager.accessingField(relativeIndex);
		return that.version;
	}

	private static final void pcSetversion(OftpExchangePoint v, String that) {
		if (v.pcStateManager == null) {
			v.version = that;
			return;
		}
		v.pcStateManager.settingStringField(v, pcInheritedFieldCount + 9, v.version, that, 0);
	}

	// ========================== By-JDO 2 Externalizable Methods =========================
	public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
		// Reads must mirror writeExternal exactly. The unmanaged part, then detached state and
		// StateManager, then inherited fields in name order, then the ten OFTP fields.
		pcReadUnmanaged(stream);
		pcSetDetachedState(stream.readObject());
		// writeExternal writes null here when there is no StateManager, so a null may be
		// installed.
		pcReplaceStateManager((StateManager) stream.readObject());
		className = (String) stream.readObject();
		consumptionProps = (ConsumptionProperties) stream.readObject();
		dmzZone = (DmzZone) stream.readObject();
		doBackup = stream.readBoolean();
		documentService = (DocumentService) stream.readObject();
		enabled = stream.readBoolean();
		fingerprint = stream.readInt();
		friendlyName = (String) stream.readObject();
		friendlyUrl = (String) stream.readObject();
		holdMessagesForPickup = stream.readBoolean();
		inlinePostProcessors = (InlineProcessorList) stream.readObject();
		inlineProcessors = (InlineProcessorList) stream.readObject();
		integration = stream.readBoolean();
		isSequenced = stream.readBoolean();
		jpaId = stream.readLong();
		jpaVersion = stream.readInt();
		maxConcurrentConnections = stream.readInt();
		maxConsumableFileSize = stream.readLong();
		maxMessagesPerConnection = stream.readInt();
		metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) stream.readObject();
		notifyListeners = stream.readBoolean();
		owningProtocol = (BusinessProtocol) stream.readObject();
		party = (Party) stream.readObject();
		postProcessingScript = (String) stream.readObject();
		privateExchangePoint = (ExchangePoint) stream.readObject();
		remoteUrl = (String) stream.readObject();
		restrictConsumableFileSize = stream.readBoolean();
		retries = stream.readInt();
		schedule = (List) stream.readObject();
		// Tells an attached StateManager that the schedule list was just deserialized, before the
		// remaining fields are read.
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(28);
		security = (ExchangePointSecurity) stream.readObject();
		sequenceTimeout = stream.readLong();
		url = (String) stream.readObject();
		useCommunityMessageDelivery = stream.readBoolean();
		// The OFTP fields follow the inherited ones, in pcFieldNames order and with matching
		// primitive reads.
		connectTimeout = stream.readLong();
		creditCounter = stream.readInt();
		dataExchangeBuffer = stream.readInt();
		networkSettings = (NetworkSettings) stream.readObject();
		readTimeout = stream.readLong();
		requiresSecureAuth = stream.readBoolean();
		secureAuthCertificateId = (String) stream.readObject();
		useRFC2204 = stream.readBoolean();
		usernamePasswordOverride = (UsernamePasswordCredentials) stream.readObject();
		version = (String) stream.readObject();
	}

	protected void pcReadUnmanaged(ObjectInput stream) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(stream);
	}

	/**
	 * Writes in exactly the order readExternal reads. Any field added to either method must be
	 * added to both at the same position.
	 */
	public void writeExternal(ObjectOutput stream) throws IOException {
		pcWriteUnmanaged(stream);
		if (pcStateManager != null) {
			// When the attached StateManager writes the detached form itself, nothing else is
			// written.
			if (pcStateManager.writeDetached(stream))
				return;
		}
		else {
			stream.writeObject(pcGetDetachedState());
			// Without a StateManager, the detached state and a null StateManager are written,
			// matching the two readObject calls in readExternal.
			stream.writeObject(null);
		}
		stream.writeObject(className);
		stream.writeObject(consumptionProps);
		stream.writeObject(dmzZone);
		stream.writeBoolean(doBackup);
		stream.writeObject(documentService);
		stream.writeBoolean(enabled);
		stream.writeInt(fingerprint);
		stream.writeObject(friendlyName);
		stream.writeObject(friendlyUrl);
		stream.writeBoolean(holdMessagesForPickup);
		stream.writeObject(inlinePostProcessors);
		stream.writeObject(inlineProcessors);
		stream.writeBoolean(integration);
		stream.writeBoolean(isSequenced);
		stream.writeLong(jpaId);
		stream.writeInt(jpaVersion);
		stream.writeInt(maxConcurrentConnections);
		stream.writeLong(maxConsumableFileSize);
		stream.writeInt(maxMessagesPerConnection);
		stream.writeObject(metadataTemplateConsumption);
		stream.writeBoolean(notifyListeners);
		stream.writeObject(owningProtocol);
		stream.writeObject(party);
		stream.writeObject(postProcessingScript);
		stream.writeObject(privateExchangePoint);
		stream.writeObject(remoteUrl);
		stream.writeBoolean(restrictConsumableFileSize);
		stream.writeInt(retries);
		stream.writeObject(schedule);
		stream.writeObject(security);
		stream.writeLong(sequenceTimeout);
		stream.writeObject(url);
		stream.writeBoolean(useCommunityMessageDelivery);
		// The long, int and boolean fields use primitive writes, which the reads must match:
		// connectTimeout is written with writeLong and read with readLong.
		stream.writeLong(connectTimeout);
		stream.writeInt(creditCounter);
		stream.writeInt(dataExchangeBuffer);
		stream.writeObject(networkSettings);
		stream.writeLong(readTimeout);
		stream.writeBoolean(requiresSecureAuth);
		stream.writeObject(secureAuthCertificateId);
		stream.writeBoolean(useRFC2204);
		stream.writeObject(usernamePasswordOverride);
		stream.writeObject(version);
	}

	/**
	 * Only the superclass writes unmanaged data; this class adds none, so pcReadUnmanaged likewise
	 * only delegates.
	 */
	protected void pcWriteUnmanaged(ObjectOutput stream) throws IOException {
		super.pcWriteUnmanaged(stream);
	}

}
