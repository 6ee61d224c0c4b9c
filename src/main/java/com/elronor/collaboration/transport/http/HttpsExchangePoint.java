/*
 * Persists and serializes an HTTPS exchange point. On top of its HTTP parent it adds a flag and an
 * ordered list of cipher suites that, when the flag is set, replace the globally applied suites
 * for the handshake. Every read and write of those two fields goes through the static pcGet and
 * pcSet accessors, which notify an attached OpenJPA StateManager so that lazy loading and change
 * tracking happen. With no state manager, the accessors touch the fields directly. The field index
 * tables, the replace, provide and copy switches, and the readExternal and writeExternal streams
 * must all list the fields in one fixed order. Deleting the point outside an import queues a
 * post-commit action that removes the business protocols of dependent EBICS polling points.
 */
package com.elronor.collaboration.transport.http;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.haboob.util.DBUtil;
import com.elronor.clustercontroller.ciphersuites.CipherSuite;
import com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.collaboration.transport.ebics.EbicsPollingExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Represents an HTTPS exchange point.
 */
@Entity
@Table(name = "HttpsExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class HttpsExchangePoint extends HttpExchangePoint implements CipherSuiteConfigurable, PersistenceCapable,
		Externalizable {

	/**
	 * Used only by NotifyDelete to log failures of its post-commit cleanup.
	 */
	private static final Logger logger = Logger.getLogger(HttpsExchangePoint.class);
	/**
	 * The transport type name for the represented type of exchange point.
	 */
	public static final String TRANSPORT_TYPE = ExchangePointType.HTTPS.name();

	/**
	 * Backs both isOverrideSSL and isOverrideCipherSuites; read and write it through
	 * pcGetoverrideSSL and pcSetoverrideSSL so an attached state manager sees each access.
	 */
	@Column(name = "OverrideSSL")
	public boolean overrideSSL;

	/**
	 * List order is stored in the Sequence column of the SelectedCipherSuites join table, so
	 * positions survive a round trip. The list is fetched lazily, and only persist cascades to the
	 * suites.
	 */
	@JoinTable(name = "SelectedCipherSuites",
		joinColumns = @JoinColumn(name = "ServerOID"), 
		inverseJoinColumns = @JoinColumn(name = "SSLCipherOID"))
	@OneToMany(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
	@OrderColumn(name = "Sequence")
	public List<RestrictedAvailableCipherSuite> cipherSuites = new ArrayList<RestrictedAvailableCipherSuite>();

	@Override
	public String getTransportType() {
		return TRANSPORT_TYPE;
	}

	@Override
	public boolean isSsl() {
		return true;
	}

	@Override
	public void setOverrideCipherSuites(boolean overrideSSL) {
		// Writes through pcSetoverrideSSL rather than assigning the field, so a managed instance
		// records the change and flushes the new value.
		pcSetoverrideSSL(this, overrideSSL);
	}

	@Override
	public boolean isOverrideCipherSuites() {
		// Gives the same value as isOverrideSSL, exposed through the CipherSuiteConfigurable view
		// of the flag.
		return isOverrideSSL();
	}

	/**
	 * Returns whether to use the CipherSuites that are set on this
	 * HttpsExchangePoint, rather than the global CipherSuites that are applied
	 * to all connections.
	 * 
	 * @return {@code true} if using CipherSuites that are set on this
	 *         HttpsExchangePoint, {@code false} otherwise.
	 */
	public boolean isOverrideSSL() {
		return pcGetoverrideSSL(this);
	}

	/**
	 * Returns the List of {@link CipherSuite}s that are applied
	 * during the SSL handshake.
	 * 
	 * @return The List of {@link CipherSuite}s that are available
	 */
	public List<RestrictedAvailableCipherSuite> getCipherSuites() {
		// Returns the field's list itself, so callers' edits change the persisted selection; going
		// through pcGetcipherSuites lets the lazy list load first.
		return pcGetcipherSuites(this);
	}

	/**
	 * Returns the names of the {@link CipherSuite}s that are applied
	 * during the SSL handshake. Note this returns true names of the Cipher Suites
	 * not user friendly names.
	 * 
	 * @return The names of the {@link CipherSuite}s that are available
	 */
	public String[] getCiphersAsArray() {
		List<String> restrictedCipherSuites = new ArrayList <String>();
		// Null entries are skipped, so for suites [A, null, B] the result holds the names of A and
		// B only; an empty list gives an empty array.
		for (RestrictedAvailableCipherSuite restrictedAvailableCipherSuite : (List<RestrictedAvailableCipherSuite>) pcGetcipherSuites(this)) {
			if (restrictedAvailableCipherSuite != null) {
				restrictedCipherSuites.add(restrictedAvailableCipherSuite.getCipherSuitesName());
			}
		}

		return restrictedCipherSuites.toArray(new String[0]);
	}

	/**
	 * Adds a {@link CipherSuite} to the List of ciphers used during the SSL
	 * handshake of this exchange point.
	 * 
	 * @param suite
	 *            The Cipher to add.
	 * @return {@code true} if a Cipher was actually added, {@code false}
	 *         otherwise.
	 * @throws IllegalArgumentException
	 *             - If the cipher is null.
	 */
	@Override
	public boolean addCipherSuite(CipherSuite suite) {
		if (suite == null) {
			throw new IllegalArgumentException("The Cipher cannot be null");
		}
		// The cast means only RestrictedAvailableCipherSuite instances can be stored; any other
		// CipherSuite type fails with ClassCastException. The suite is appended, so its position
		// becomes its Sequence value.
		return pcGetcipherSuites(this).add((RestrictedAvailableCipherSuite) suite);
	}

	/**
	 * Removes the specified Cipher from this exchange point's cipher List.
	 * 
	 * @param suite
	 *            The Cipher to remove.
	 * @return {@code true} if the cipher was removed from the List.
	 */
	@Override
	public boolean removeCipherSuite(CipherSuite suite) {
		// List.remove(Object) drops only the first equal element and returns false when none
		// matches.
		return pcGetcipherSuites(this).remove(suite);
	}

	/**
	 * Clears the List of Ciphers associated with this exchange point that will
	 * be defined to use on the SSL handshake for every request.
	 */
	@Override
	public void clearCipherSuites() {
		// Empties the managed list in place and leaves the override flag unchanged.
		pcGetcipherSuites(this).clear();
	}

	/**
	 * Returns a copy of this HttpsExchangePoint
	 */
	@Override
	public Object copy() {
		// The fresh instance starts with an empty cipher list, so the appending done by copyInto
		// yields exactly this point's suites.
		Object theCopy = new HttpsExchangePoint();
		copyInto(theCopy);
		return theCopy;
	}

	/**
	 * Copies the state of this HttpsExchangePoint into the provided Object.
	 */
	@Override
	public void copyInto(Object destination) {
		if (destination == null) {
			return;
		}

		// Parent state is copied first; the cast below requires the destination to be an
		// HttpsExchangePoint.
		super.copyInto(destination);

		HttpsExchangePoint theCopy = (HttpsExchangePoint) destination;

		pcSetoverrideSSL(theCopy, pcGetoverrideSSL(this));

		// copy over cipher suites
		if (pcGetcipherSuites(this) != null) {
			// Each suite is duplicated with its own copy(), so the two points share no suite
			// objects. The copies are appended to whatever list the destination already holds.
			for (RestrictedAvailableCipherSuite cipherSuite : (List<RestrictedAvailableCipherSuite>) pcGetcipherSuites(this)) {
				pcGetcipherSuites(theCopy).add((RestrictedAvailableCipherSuite) cipherSuite.copy());
			}
		}
	}

	/**
	 * Accept a visitor of type ExchangePointVisitor, and visit this type.
	 * 
	 * @param visitor
	 *            the visitor to accept
	 * @exception VisitException
	 *                if a problem occurs visiting this interface implementation
	 */
	@Override
	public void accept(ExchangePointVisitor visitor) throws VisitException {
		visitor.visitHttpsExchangePoint(this);
	}

	@Override
	protected void preRemove() {
		// outside of an import, remove the protocols of dependent EBICS polling
		// exchange points once the deletion has been committed
		if (!isDuringImport()) {
			// The object id is captured now because the action runs only after the removal
			// commits; during an import no action is registered at all.
			PersistenceUtil.registerTransactionAction(getEntityManager(), new NotifyDelete(getIdentity().getObjectId()));
		}

		super.preRemove();
	}

	/**
	 * Post-transaction hook keyed by the removed point's OID. After commit it finds EBICS polling
	 * points whose ExchangePointOID equals that OID and removes their business protocols from the
	 * owning parties.
	 */
	private static final class NotifyDelete implements PostTransactionAction {
		/**
		 * Set from the removed point's object id and bound as the query's ExchangePointOID
		 * parameter.
		 */
		private long ebicsExchangePointOID;

		private NotifyDelete(long ebicsExchangePointOID) {
			this.ebicsExchangePointOID = ebicsExchangePointOID;
		}

		@Override
		public void postCommit() {
			// The cleanup runs on a separate EventedThread, which looks up its own current entity
			// manager and connection inside run().
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					EntityManager entityManager = PersistenceUtil.currentEntityManager();
					Connection conn = null;
					PreparedStatement queryStmt = null;
					ResultSet results = null;
					try {
						// A plain JDBC query finds the dependent rows, and each returned OID is
						// then resolved through ExchangePointManager.
						conn = PersistenceUtil.getConnection(entityManager);

						queryStmt = conn.prepareStatement(
								"SELECT OID FROM EbicsPollingExchangePoints WHERE ExchangePointOID = ?");
						queryStmt.setLong(1, ebicsExchangePointOID);

						results = queryStmt.executeQuery();
						// The transaction opens after the query, so all protocol removals commit
						// together. The cast assumes that every matching row is an EBICS polling
						// point.
						entityManager.getTransaction().begin();
						while (results.next()) {
							EbicsPollingExchangePoint ep = (EbicsPollingExchangePoint) ExchangePointManager.getInstance()
									.getExchangePoint(results.getString(1));
							// Integration points keep their business protocols; only the others
							// lose theirs.
							if (!ep.isIntegration()) {
								BusinessProtocol bp = BusinessProtocol.getInstance(ep);
								bp.getOwningParty().removeBusinessProtocol(bp);
							}
						}
						entityManager.getTransaction().commit();
					} catch (SQLException | ExchangePointManagerException e) {
						// Failures are only logged, because the deletion that triggered this has
						// already committed.
						logger.error("Error running HttpsExchangePoint postCommit", e);
					} finally {
						// Rolls back any transaction left open by a failure, then closes the
						// result set, statement and connection in reverse order of opening.
						if (entityManager.getTransaction().isActive()) {
							entityManager.getTransaction().rollback();
						}
						DBUtil.close(results);
						DBUtil.close(queryStmt);
						DBUtil.close(conn);
					}
				}
			};

			EventedThread eventedThread = new EventedThread(runnable,
					"HttpsExchangePoint$NotifyDelete.postCommit");
			eventedThread.start();

			try {
				// Joining makes postCommit block until the cleanup finishes. On interrupt the wait
				// ends early and the interrupt flag is restored for the caller.
				eventedThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public void postRollback() {}
	}

	/**
	 * Class caches filled lazily by class$ while the static metadata below initializes.
	 */
	static Class listClass;
	static Class httpExchangePointClass;
	static Class httpsExchangePointClass;

	/**
	 * Count of managed fields declared in the superclass chain. Local index i maps to absolute
	 * index pcInheritedFieldCount + i.
	 */
	private static int pcInheritedFieldCount = HttpExchangePoint.pcGetManagedFieldCount();
	/**
	 * Names, types and flags are parallel arrays in local-index order, with index 0 for
	 * cipherSuites and index 1 for overrideSSL. Every switch and accessor below uses the same
	 * order.
	 */
	private static String[] pcFieldNames = {
		"cipherSuites",
		"overrideSSL",
	};
	private static java.lang.Class[] pcFieldTypes = {
		listClass != null ? listClass : (listClass = com.elronor.collaboration.transport.http.HttpsExchangePoint.class$("java.util.List")),
		Boolean.TYPE,
	};
	/**
	 * Holds one flag byte per field, matching pcFieldNames position for position.
	 */
	private static byte[] pcFieldFlags = {
		5,
		26,
	};
	/**
	 * Superclass handed to PCRegistry so its managed fields are indexed ahead of these.
	 */
	private static java.lang.Class pcPCSuperclass = (httpExchangePointClass != null) ? httpExchangePointClass : (httpExchangePointClass = com.elronor.collaboration.transport.http.HttpsExchangePoint.class$("com.elronor.collaboration.transport.http.HttpExchangePoint"));
	protected transient boolean pcVersionInit;

	/**
	 * Resolves a class by name and turns a missing class into NoClassDefFoundError, an Error that
	 * can escape the static initializers.
	 */
	static Class class$(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException classNotFoundException) {
			throw new NoClassDefFoundError(classNotFoundException.getMessage());
		}
	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Parent fields are cleared first; here the cipher list becomes null, not empty.
	 */
	protected void pcClearFields() {
		super.pcClearFields();
		this.cipherSuites = null;
		this.overrideSSL = false;
	}

	/**
	 * When clear is true the fields are cleared, which leaves cipherSuites null and overrideSSL
	 * false.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		// The instance is bound to sm, and its key fields are taken from oid, so it stands for
		// that persistent identity.
		HttpsExchangePoint httpsExchangePoint = new HttpsExchangePoint();
		if (clear)
			httpsExchangePoint.pcClearFields();
		httpsExchangePoint.pcStateManager = sm;
		httpsExchangePoint.pcCopyKeyFieldsFromObjectId(oid);
		return httpsExchangePoint;
	}

	/**
	 * Works like the overload above but leaves key fields unset, for use when no object id is at
	 * hand.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		HttpsExchangePoint httpsExchangePoint = new HttpsExchangePoint();
		if (clear)
			httpsExchangePoint.pcClearFields();
		httpsExchangePoint.pcStateManager = sm;
		return httpsExchangePoint;
	}

	protected static int pcGetManagedFieldCount() {
		// Adds two local fields to the parent's count; this 2 must change whenever a persistent
		// field is added or removed.
		return 2 + HttpExchangePoint.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int index) {
		// With 10 inherited fields, index 11 gives i = 1 and replaces overrideSSL, while index 4
		// gives i = -1 and is handled by the parent.
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(index);
			return;
		}
		switch (i) {
			case 0:
				// The state manager supplies the value to store, for example when loading or
				// refreshing the instance.
				this.cipherSuites = (List<RestrictedAvailableCipherSuite>) this.pcStateManager.replaceObjectField(this, index);
				break;
		case 1:
			this.overrideSSL = this.pcStateManager.replaceBooleanField(this, index);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcReplaceFields(int[] fields) {
		int i = 0;
		while (i < fields.length) {
			this.pcReplaceField(fields[i]);
			i++;
		}
	}

	/**
	 * Hands the current value to the state manager, using the same index mapping as
	 * pcReplaceField.
	 */
	public void pcProvideField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(index);
			return;
		}
		switch (i) {
			case 0 :
				this.pcStateManager.providedObjectField(this, index, this.cipherSuites);
				break;
		case 1:
			this.pcStateManager.providedBooleanField(this, index, this.overrideSSL);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(int[] fields) {
		int i = 0;
		while (i < fields.length) {
			this.pcProvideField(fields[i]);
			i++;
		}
	}

	/**
	 * Copies references only, so both instances then share one cipher list object; copyInto, by
	 * contrast, duplicates each suite.
	 */
	protected void pcCopyField(HttpsExchangePoint httpsExchangePoint, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(httpsExchangePoint, index);
			return;
		}
		switch (i) {
			case 0 :
				this.cipherSuites = httpsExchangePoint.cipherSuites;
				break;
		case 1:
			this.overrideSSL = httpsExchangePoint.overrideSSL;
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Both instances must share the same non-null state manager, or an IllegalArgumentException or
	 * IllegalStateException is thrown.
	 */
	public void pcCopyFields(Object object, int[] fields) {
		HttpsExchangePoint httpsExchangePoint = (HttpsExchangePoint) object;
		if (httpsExchangePoint.pcStateManager != this.pcStateManager)
			throw new IllegalArgumentException();
		if (this.pcStateManager == null)
			throw new IllegalStateException();
		int i = 0;
		while (i < fields.length) {
			this.pcCopyField(httpsExchangePoint, fields[i]);
			i++;
		}
	}

	/**
	 * With no state manager the field is read directly. Otherwise accessingField first lets the
	 * manager load the lazy list.
	 */
	private static final List pcGetcipherSuites(HttpsExchangePoint httpsExchangePoint) {
		if (httpsExchangePoint.pcStateManager == null)
			return httpsExchangePoint.cipherSuites;
		httpsExchangePoint.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return httpsExchangePoint.cipherSuites;
	}

	/**
	 * Passes the old and new lists to settingObjectField, which stores the value and records the
	 * change; with no state manager the field is assigned directly.
	 */
	private static final void pcSetcipherSuites(HttpsExchangePoint httpsExchangePoint, List list) {
		if (httpsExchangePoint.pcStateManager == null) {
			httpsExchangePoint.cipherSuites = list;
			return;
		}
		httpsExchangePoint.pcStateManager.settingObjectField(httpsExchangePoint, pcInheritedFieldCount + 0, httpsExchangePoint.cipherSuites, list, 0);
	}

	private static final boolean pcGetoverrideSSL(HttpsExchangePoint httpsExchangePoint) {
		if (httpsExchangePoint.pcStateManager == null)
			return httpsExchangePoint.overrideSSL;
		httpsExchangePoint.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return httpsExchangePoint.overrideSSL;
	}

	/**
	 * Follows the same pattern for the boolean flag; setOverrideCipherSuites and copyInto both
	 * write through here.
	 */
	private static final void pcSetoverrideSSL(HttpsExchangePoint httpsExchangePoint, boolean val) {
		if (httpsExchangePoint.pcStateManager == null) {
			httpsExchangePoint.overrideSSL = val;
			return;
		}
		httpsExchangePoint.pcStateManager.settingBooleanField(httpsExchangePoint, pcInheritedFieldCount + 1, httpsExchangePoint.overrideSSL, val, 0);
	}

	static {
		// Runs once at class load, after the static arrays above exist, and registers the field
		// metadata together with a prototype instance with PCRegistry.
		PCRegistry.register(httpsExchangePointClass != null ? httpsExchangePointClass : (httpsExchangePointClass = com.elronor.collaboration.transport.http.HttpsExchangePoint.class$("com.elronor.collaboration.transport.http.HttpsExchangePoint")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "HttpsExchangePoint", new HttpsExchangePoint());
	}

	/**
	 * Must read exactly what writeExternal writes, in the same order: unmanaged data, detached
	 * state, state manager, the inherited fields, and finally cipherSuites and overrideSSL.
	 */
	public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
		pcReadUnmanaged(objectInput);
		pcSetDetachedState(objectInput.readObject());
		pcReplaceStateManager((StateManager) objectInput.readObject());
		this.className = (String) objectInput.readObject();
		this.consumptionProps = (ConsumptionProperties) objectInput.readObject();
		this.dmzZone = (DmzZone) objectInput.readObject();
		this.doBackup = objectInput.readBoolean();
		this.documentService = (DocumentService) objectInput.readObject();
		this.enabled = objectInput.readBoolean();
		this.fingerprint = objectInput.readInt();
		this.friendlyName = (String) objectInput.readObject();
		this.friendlyUrl = (String) objectInput.readObject();
		this.holdMessagesForPickup = objectInput.readBoolean();
		this.inlinePostProcessors = (InlineProcessorList) objectInput.readObject();
		this.inlineProcessors = (InlineProcessorList) objectInput.readObject();
		this.integration = objectInput.readBoolean();
		this.isSequenced = objectInput.readBoolean();
		this.jpaId = objectInput.readLong();
		this.jpaVersion = objectInput.readInt();
		this.maxConcurrentConnections = objectInput.readInt();
		this.maxConsumableFileSize = objectInput.readLong();
		this.maxMessagesPerConnection = objectInput.readInt();
		this.metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) objectInput.readObject();
		this.notifyListeners = objectInput.readBoolean();
		this.owningProtocol = (BusinessProtocol) objectInput.readObject();
		this.party = (Party) objectInput.readObject();
		this.postProcessingScript = (String) objectInput.readObject();
		this.privateExchangePoint = (ExchangePoint) objectInput.readObject();
		this.remoteUrl = (String) objectInput.readObject();
		this.restrictConsumableFileSize = objectInput.readBoolean();
		this.retries = objectInput.readInt();
		this.schedule = (List) objectInput.readObject();
		// When a state manager is present, it is notified right after each deserialized list
		// field: schedule here and cipherSuites below.
		if (this.pcStateManager != null)
			this.pcStateManager.proxyDetachedDeserialized(28);
		this.security = (ExchangePointSecurity) objectInput.readObject();
		this.sequenceTimeout = objectInput.readLong();
		this.url = (String) objectInput.readObject();
		this.useCommunityMessageDelivery = objectInput.readBoolean();
		this.attemptRestarts = objectInput.readBoolean();
		this.connectTimeoutMs = objectInput.readLong();
		this.customType = objectInput.readInt();
		this.dynamicResponseTimeoutMsPerMB = objectInput.readLong();
		this.enable102Processing = objectInput.readBoolean();
		this.readTimeoutMs = objectInput.readLong();
		this.responseTimeoutMs = objectInput.readLong();
		this.sendChunked = objectInput.readBoolean();
		this.sendChunkedIfLarge = objectInput.readBoolean();
		this.useDynamicResponseTimeout = objectInput.readBoolean();
		this.cipherSuites = (List) objectInput.readObject();
		if (this.pcStateManager != null)
			this.pcStateManager.proxyDetachedDeserialized(43);
		this.overrideSSL = objectInput.readBoolean();
	}

	protected void pcReadUnmanaged(ObjectInput objectInput) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(objectInput);
	}

	public void writeExternal(ObjectOutput objectOutput) throws IOException {
		pcWriteUnmanaged(objectOutput);
		// An attached state manager may write the instance itself through writeDetached; if that
		// returns true, nothing more is written.
		if (this.pcStateManager != null) {
			if (this.pcStateManager.writeDetached(objectOutput))
				return;
		} else {
			// With no state manager, the detached state and a null fill the two slots that
			// readExternal reads back as detached state and state manager.
			objectOutput.writeObject(pcGetDetachedState());
			objectOutput.writeObject(null);
		}
		objectOutput.writeObject(this.className);
		objectOutput.writeObject(this.consumptionProps);
		objectOutput.writeObject(this.dmzZone);
		objectOutput.writeBoolean(this.doBackup);
		objectOutput.writeObject(this.documentService);
		objectOutput.writeBoolean(this.enabled);
		objectOutput.writeInt(this.fingerprint);
		objectOutput.writeObject(this.friendlyName);
		objectOutput.writeObject(this.friendlyUrl);
		objectOutput.writeBoolean(this.holdMessagesForPickup);
		objectOutput.writeObject(this.inlinePostProcessors);
		objectOutput.writeObject(this.inlineProcessors);
		objectOutput.writeBoolean(this.integration);
		objectOutput.writeBoolean(this.isSequenced);
		objectOutput.writeLong(this.jpaId);
		objectOutput.writeInt(this.jpaVersion);
		objectOutput.writeInt(this.maxConcurrentConnections);
		objectOutput.writeLong(this.maxConsumableFileSize);
		objectOutput.writeInt(this.maxMessagesPerConnection);
		objectOutput.writeObject(this.metadataTemplateConsumption);
		objectOutput.writeBoolean(this.notifyListeners);
		objectOutput.writeObject(this.owningProtocol);
		objectOutput.writeObject(this.party);
		objectOutput.writeObject(this.postProcessingScript);
		objectOutput.writeObject(this.privateExchangePoint);
		objectOutput.writeObject(this.remoteUrl);
		objectOutput.writeBoolean(this.restrictConsumableFileSize);
		objectOutput.writeInt(this.retries);
		objectOutput.writeObject(this.schedule);
		objectOutput.writeObject(this.security);
		objectOutput.writeLong(this.sequenceTimeout);
		objectOutput.writeObject(this.url);
		objectOutput.writeBoolean(this.useCommunityMessageDelivery);
		objectOutput.writeBoolean(this.attemptRestarts);
		objectOutput.writeLong(this.connectTimeoutMs);
		objectOutput.writeInt(this.customType);
		objectOutput.writeLong(this.dynamicResponseTimeoutMsPerMB);
		objectOutput.writeBoolean(this.enable102Processing);
		objectOutput.writeLong(this.readTimeoutMs);
		objectOutput.writeLong(this.responseTimeoutMs);
		objectOutput.writeBoolean(this.sendChunked);
		objectOutput.writeBoolean(this.sendChunkedIfLarge);
		objectOutput.writeBoolean(this.useDynamicResponseTimeout);
		// These two fields come last in the stream; keep them in step with readExternal when
		// adding fields.
		objectOutput.writeObject(this.cipherSuites);
		objectOutput.writeBoolean(this.overrideSSL);
	}

	protected void pcWriteUnmanaged(ObjectOutput objectOutput) throws IOException {
		super.pcWriteUnmanaged(objectOutput);
	}
}
