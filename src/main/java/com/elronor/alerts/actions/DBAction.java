/*
 * Persists each fired alert as a PersistedAlert record and reads those records back, grouped by
 * alert definition. Either invoke overload stamps the current time, copies the definition's id,
 * name and type, and commits the record in its own transaction through store. The static history
 * methods walk every definition from AlertDefinitionsManager. They skip self-registration approval
 * alerts unless that license feature is enabled, and filter records by definition name and
 * optional inclusive time bounds, returning either counts or record collections keyed by
 * definition id. The pc-prefixed members and the Externalizable methods only delegate to
 * AbstractAlertAction, because this entity adds no persistent fields.
 */
package com.elronor.alerts.actions;

import com.elronor.alerts.ActiveAlert;
import com.elronor.alerts.AlertDefinition;
import com.elronor.alerts.AlertDefinitionsManager;
import com.elronor.alerts.InprocessAlert;
import com.elronor.alerts.PersistedAlert;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * An alert action that stores alerts in the database
 *
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
		value = { "UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
		justification = "these findbugs are in the OpenJPA code, not fixable from our code."
)
public class DBAction extends AbstractAlertAction implements PersistenceCapable, Externalizable {
	// Together with PENDING_APPROVAL, identifies the definitions hidden by the history queries
	// when self-registration is not licensed.
	private static final String TE_ALERT_TYPE = "TE_Alert";
	private static final String PENDING_APPROVAL = "Partner has self-registered";

	private static final Logger logger = Logger.getLogger(DBAction.class);

	// OpenJPA enhancement state; this class adds no managed fields of its own
	private static int pcInheritedFieldCount = com.elronor.alerts.actions.AbstractAlertAction.pcGetManagedFieldCount();

	private static String pcFieldNames[];
	private static Class pcFieldTypes[];

	private static byte pcFieldFlags[];

	private static Class pcPCSuperclass = DBAction.abstractAlertActionClass != null ? DBAction.abstractAlertActionClass : (DBAction.abstractAlertActionClass = loadClass("com.elronor.alerts.actions.AbstractAlertAction"));
	protected transient boolean pcVersionInit;
	static Class abstractAlertActionClass;
	static Class dbActionClass;

	static  {
		// Empty metadata arrays register the class with OpenJPA as a subclass of
		// AbstractAlertAction that has no persistent fields of its own.
		pcFieldNames = (new String[0]);
		pcFieldTypes = (new Class[0]);
		pcFieldFlags = (new byte[0]);
		PCRegistry.register(dbActionClass != null ? dbActionClass : (dbActionClass = loadClass("com.elronor.alerts.actions.DBAction")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "DBAction", new DBAction());
	}

	public Object copy() {
		DBAction actionClone = new DBAction();
		copyInto(actionClone);
		return actionClone;
	}

	// There is no subclass state to copy, so this only guards against null and delegates.
	public void copyInto(Object pcObject) {
		if (pcObject == null) return;
		super.copyInto(pcObject);
	}

	// Synchronized per action instance, so concurrent alerts through the same action store their
	// records one at a time. The timestamp is epoch milliseconds at store time, not the alert's
	// own time.
	public synchronized void invoke(ActiveAlert a) {
		if (logger.isDebugEnabled() && a.getAlertDefinition() != null) {
			logger.debug("Store alertsPersistedAlerts: " + 
					a.getAlertDefinition().getName() + "; " + a.getAlertDefinition().getType());
		}
		PersistedAlert pAlert = new PersistedAlert();
		pAlert.setTimestamp(new java.util.Date().getTime());
		pAlert.setAlertDefId(a.getAlertDefinition().getId());
		pAlert.setName(a.getAlertDefinition().getName());
		pAlert.setType(a.getAlertDefinition().getType());
		store(pAlert);
	}

	// Builds the same record as the ActiveAlert overload.
	public synchronized void invoke(InprocessAlert a) {
		if (logger.isDebugEnabled() && a.getAlertDefinition() != null) {
			logger.debug("Store alertsPersistedAlerts: " + 
					a.getAlertDefinition().getName() + "; " + a.getAlertDefinition().getType());
		}
		PersistedAlert pAlert = new PersistedAlert();
		pAlert.setTimestamp(new java.util.Date().getTime());
		pAlert.setAlertDefId(a.getAlertDefinition().getId());
		pAlert.setName(a.getAlertDefinition().getName());
		pAlert.setType(a.getAlertDefinition().getType());
		store(pAlert);
	}

	// Persists the record in its own transaction, rolled back if persisting or committing fails.
	private static void store(PersistedAlert pAlert) {
		EntityManager dataStore = PersistenceUtil.currentEntityManager();
		dataStore.getTransaction().begin();
		try {
			dataStore.persist(pAlert);
			dataStore.getTransaction().commit();
		} catch (Exception e) {
			// Rolls back only if the transaction is still active, since a failed commit may
			// already have ended it. The exception is rethrown so the caller sees the failure.
			if (dataStore.getTransaction().isActive()) dataStore.getTransaction().rollback();
			throw e;
		}
	}

	// Returns definition id to record count. The LinkedHashMap keeps the order in which the
	// manager lists definitions. Each definition gets its own query, so N definitions mean N count
	// queries.
	public static Map getAlertHistoryBrief(
				java.util.Date startTime, java.util.Date endTime) {
		Map retval = new LinkedHashMap();
		// Checked once per call, so a license change takes effect on the next call, not partway
		// through.
		final boolean allowPendingApprovalAlerts = LicenseManager.getInstance().isEnabled("webtraderSelfRegistration");

		for (AlertDefinition def : AlertDefinitionsManager.getInstance().getAlertDefinitions()) {
			if (!allowPendingApprovalAlerts && isPendingApprovalAlert(def)) {
				continue;
			}
			EntityManager dsm = PersistenceUtil.currentEntityManager();
			LegacyQuery q = PersistenceUtil.createLegacyQuery(dsm, PersistedAlert.class);

			// The name clause always comes first, and an AND is added only before each bound that
			// is present. With only endTime set, the query is name = X AND timestamp <= end in
			// milliseconds. With both bounds null, all records for that name are counted.
			q.appendEQ("name", def.getName());
			if (startTime != null) {
				q.appendAnd();
				q.appendGE("timestamp", startTime.getTime());
			}
			if (endTime != null) {
				q.appendAnd();
				q.appendLE("timestamp", endTime.getTime());
			}
			retval.put(def.getId(), q.executeCountQuery());
		}

		return retval;
	}

	// Same filtering as getAlertHistoryBrief, but each value is the matching PersistedAlert
	// collection rather than a count.
	public static Map getAlertHistory(java.util.Date startTime, java.util.Date endTime) {
		Map retval = new LinkedHashMap();
		// Obtained once and reused for every definition's query, unlike the brief variant, which
		// fetches it inside the loop.
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		final boolean allowPendingApprovalAlerts = LicenseManager.getInstance().isEnabled("webtraderSelfRegistration");

		for(AlertDefinition def : AlertDefinitionsManager.getInstance().getAlertDefinitions()) {
			if (!allowPendingApprovalAlerts && isPendingApprovalAlert(def)) {
				continue;
			}
			LegacyQuery<PersistedAlert> q = PersistenceUtil.createLegacyQuery(dsm, PersistedAlert.class);
			q.appendEQ("name", def.getName());
			if (startTime != null) {
				q.appendAnd();
				q.appendGE("timestamp", startTime.getTime());
			}
			if (endTime != null) {
				q.appendAnd();
				q.appendLE("timestamp", endTime.getTime());
			}
			final Collection alerts = q.execute();
			retval.put(def.getId(), alerts);
		}

		return retval;
	}

	// Both conditions must hold. For example, type "TE_Alert" with the name "Partner has
	// self-registered: acme" matches, while the same name under any other type does not.
	private static boolean isPendingApprovalAlert(AlertDefinition def) {
		return def.getType().equals(TE_ALERT_TYPE)
				&& def.getName().contains(PENDING_APPROVAL);
	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	protected void pcClearFields() {
		super.pcClearFields();
	}

	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		DBAction result = new DBAction();
		if (clear)
		    result.pcClearFields();
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		DBAction result = new DBAction();
		if (clear)
		    result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}

	// Adds zero because this class declares no managed fields, so its numbering is identical to
	// the superclass's.
	protected static int pcGetManagedFieldCount() {
		return 0 + com.elronor.alerts.actions.AbstractAlertAction.pcGetManagedFieldCount();
	}

	// Every valid index belongs to the superclass; any index at or beyond the inherited count
	// throws IllegalArgumentException.
	public void pcReplaceField(int index) {
		if (index - pcInheritedFieldCount < 0) {
			super.pcReplaceField(index);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int fields[]) {
		for (int i = 0; i < fields.length; i++) {
			pcReplaceField(fields[i]);
		}
	}

	public void pcProvideField(int index) {
		if (index - pcInheritedFieldCount < 0) {
			super.pcProvideField(index);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int fields[]) {
		for (int i = 0; i < fields.length; i++) {
			pcProvideField(fields[i]);
		}
	}

	protected void pcCopyField(DBAction source, int index) {
		if (index - pcInheritedFieldCount < 0) {
			super.pcCopyField(source, index);
			return;
		}
		throw new IllegalArgumentException();
	}

	// Requires both objects to share one non-null state manager before delegating each index to
	// the superclass.
	public void pcCopyFields(Object other, int fields[]) {
		DBAction theCopy = (DBAction) other;
		if (theCopy.pcStateManager != pcStateManager)
		    throw new IllegalArgumentException();
		if (pcStateManager == null)
		    throw new IllegalStateException();
		for (int i = 0; i < fields.length; i++) {
			pcCopyField(theCopy, fields[i]);
		}
	}

	protected void pcReadUnmanaged(ObjectInput stream) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(stream);
	}

	// Mirrors writeExternal field by field; the two must change together or deserialization will
	// misread the stream.
	public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
		pcReadUnmanaged(stream);
		pcSetDetachedState(stream.readObject());
		pcReplaceStateManager((StateManager) stream.readObject());
		isEnabled = stream.readBoolean();
		isInternallyDisabled = stream.readBoolean();
		jpaId = stream.readLong();
		jpaVersion = stream.readInt();
	}

	protected void pcWriteUnmanaged(ObjectOutput stream) throws IOException {
		super.pcWriteUnmanaged(stream);
	}

	// Stops early when an attached state manager writes the detached form. Otherwise it writes
	// detached state and a null manager, then the base fields.
	public void writeExternal(ObjectOutput stream) throws IOException {
		pcWriteUnmanaged(stream);
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(stream))
			    return;
		} else {
			stream.writeObject(pcGetDetachedState());
			stream.writeObject(null);
		}
		stream.writeBoolean(isEnabled);
		stream.writeBoolean(isInternallyDisabled);
		stream.writeLong(jpaId);
		stream.writeInt(jpaVersion);
	}

	// Lets the static initializers resolve classes without a checked exception by rethrowing a
	// failure as NoClassDefFoundError.
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
