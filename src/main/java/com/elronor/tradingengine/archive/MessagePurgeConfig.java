/*
 * Holds one persisted purge-retention setting, made of an enabled flag, a name and an age in
 * years, months and days, and turns that age into a shifted time. Callers either set the three
 * amounts directly or use setPurgeConfig, which keeps a single unit; getUnitOfTime and
 * getNumberOfTime read it back under the same days, months, years priority. Every public accessor
 * goes through the static pcGet/pcSet helpers, which touch the field directly when no OpenJPA
 * StateManager is attached and otherwise notify the manager so it can load values and track
 * changes. The remaining pc methods implement OpenJPA's PersistenceCapable contract, addressing
 * fields by a fixed local index (days 0 through years 6) that the switches and the name and type
 * arrays must all agree on, while Externalizable serialization writes the same fields in that
 * order.
 */
package com.elronor.tradingengine.archive;

import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PersistenceCapable;

/**
 * Message purge configuration that is stored in a DB.
 */
@Entity
@Table(name = "MessagePurgeConfig")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {
		"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"
}, justification = "these findbugs are in the OpenJPA code, not fixable from our code."
)
public class MessagePurgeConfig extends AbstractPersistableObject
		implements PersistenceCapable, Externalizable
{
	/** log4j variable. */
	private static final Logger logger = Logger.getLogger(MessagePurgeConfig.class);

	/** labels for the purge time units. */
	public static final String	yearsLabel  = "years";
	public static final String	monthsLabel = "months";
	public static final String	daysLabel   = "days";

	// Primary key, filled in by the persistence provider on insert; pcCopyKeyFieldsFromObjectId
	// and pcNewObjectIdInstance map it to and from an OpenJPA LongId.
	@Id
	@Column(name = "OID")
	@GeneratedValue
	private long	jpaId;

	// Optimistic-lock version kept by JPA; a nonzero value also makes pcIsDetached report TRUE
	// when no StateManager is attached.
	@Version
	@Column(name = "JdoVersion")
	private int jpaVersion;

	@Column(name = "Enabled")
	private boolean	enabled;
	@Column(name = "Name")
	private String	name;

	// The three amounts are all added to a base time in calculatePurgeOffset; setPurgeConfig
	// leaves at most one of them nonzero, but the setters and the five-argument constructor can
	// set several at once.
	@Column(name = "Years")
	private short years;

	@Column(name = "Months")
	private short months;
	@Column(name = "Days")
	private short days;

	/**
	 * a constructor.
	 */
	public MessagePurgeConfig() {
		super();
	}

	/**
	 * a constructor.
	 *
	 * @param enabled	if true, purge is enabled
	 * @param name      a value for the configuration
	 * @param years     number of years after which to purge.
	 * @param months	number of months after which to purge.
	 * @param days      number of days after which to purge.
	 */
	public MessagePurgeConfig(final boolean enabled,
							  final String  name,
							  final short   years,
							  final short   months,
							  final short   days)
	{
		super();
		this.enabled = enabled;
		this.name    = name;
		this.years   = years;
		this.months  = months;
		this.days    = days;
	}

	/**
	 * @return - the jpaId of the purge configuration.
	 */
	public long getJpaId() {
		return pcGetjpaId(this);
	}

	/**
	 * @return -the JPA version.
	 */
	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	/**
	 * Calculate the purge offset for the given time.  Simply
	 * adjusts the given calculation by the stored y+m+d values
	 * and returns the new time.
	 *
	 * @param time	the time
	 *
	 * @return the calculated purge offset.
	 */
	public long calculatePurgeOffset(final long time) {
		// Reads through the pcGet helpers rather than the raw fields so that an attached
		// StateManager can load the values first.
		return MessagePurgeConfig.calculatePurgeOffset(time, pcGetyears(this), pcGetmonths(this), pcGetdays(this));
	}

	/**
	 * @param time    a time to use a base for the offset
	 * @param years   years offset to add
	 * @param months  months offset to add
	 * @param days    days offset to add
	 * @return the new long time (ms) that is desired
	 */
	public static long calculatePurgeOffset(final long  time,
											final short years,
											final short months,
											final short days)
	{
		// init the object with the time to purge.
		final Calendar purgeTime = Calendar.getInstance();
		// Calendar.getInstance uses the default time zone and locale, so month and year arithmetic
		// follows that zone's calendar.
		purgeTime.setTimeInMillis(time);

		// adjust the time.
		purgeTime.add(Calendar.DATE,  (int)days);
		// Days are added before months and years, and Calendar clamps to the last day of a short
		// month, so the order matters: in a non-leap year, 30 January with days=1 and months=1
		// becomes 31 January, then 28 February, whereas adding the month first would end on 1
		// March. The amounts are signed, so negative values move the time backwards.
		purgeTime.add(Calendar.MONTH, (int)months);
		purgeTime.add(Calendar.YEAR,  (int)years);

		// return the new time.
		return purgeTime.getTimeInMillis();
	}

	/**
	 * @see Object#toString()
	 */
	public String toString() {
		return "MessagePurgeConfig{" +
			   "enabled=" + pcGetenabled(this) +
			   ", name='" + pcGetname(this) + '\'' +
			   ", years=" + pcGetyears(this) +
			   ", months=" + pcGetmonths(this) +
			   ", days=" + pcGetdays(this) + '}';
	}

	/**
	 * @return the unit of time for the purge we are using.
	 */
	public String getUnitOfTime() {
		// Days win over months and months over years, matching getNumberOfTime: months=6 with
		// days=0 gives "months", and all three at zero falls back to "days".
		if (pcGetdays(this) != 0) {
			return daysLabel;
		}
		if (pcGetmonths(this) != 0) {
			return monthsLabel;
		}
		if (pcGetyears(this) != 0) {
			return yearsLabel;
		}
		return daysLabel;

	}

	/**
	 * @return the number of time units for the purge we are using.
	 */
	public int getNumberOfTime() {
		// Same priority as getUnitOfTime, so the two form a pair: years=1 with months and days at
		// zero yields 1 with "years", and all zero yields 0 with "days".
		if (pcGetdays(this) != 0) {
			return pcGetdays(this);
		}
		if (pcGetmonths(this) != 0) {
			return pcGetmonths(this);
		}
		if (pcGetyears(this) != 0) {
			return pcGetyears(this);
		}
		return pcGetdays(this);

	}

	/**
	 * @return true if purge is enabled
	 */
	public boolean isEnabled() {
		return pcGetenabled(this);
	}

	public void setEnabled(final boolean enabled) {
		pcSetenabled(this, enabled);
	}

	/**
	 *
	 * @return the name of the purge config
	 */
	public String getName() {
		return pcGetname(this);
	}

	public void setName(final String name) {
		pcSetname(this, name);
	}

	/**
	 *
	 * @return the number of years after which we purge data
	 */
	public short getYears() {
		return pcGetyears(this);
	}

	public void setYears(final short years) {
		pcSetyears(this, years);
	}

	/**
	 *
	 * @return the number of months after which we purge data
	 */
	public short getMonths() {
		return pcGetmonths(this);
	}

	public void setMonths(final short months) {
		pcSetmonths(this, months);
	}

	/**
	 *
	 * @return the number of days after which we purge data
	 */
	public short getDays() {
		return pcGetdays(this);
	}

	public void setDays(final short days) {
		pcSetdays(this, days);
	}

	/**
	 * Clears the years, months and days and stores the given amount
	 * in the given unit of time.
	 *
	 * @param enabled       if true, purge is enabled
	 * @param numberOfTime  the number of time units
	 * @param unitOfTime    one of the day, month or year labels
	 */
	public synchronized void setPurgeConfig(final boolean enabled, short numberOfTime, final String unitOfTime) {
		if (logger.isInfoEnabled()) {
			logger.info("Updating Message Purge Config Settings");
		}
		// All three amounts are zeroed first so the stored age is exactly the one given, with no
		// units left over from an earlier setting.
		pcSetyears(this, (short)0);
		pcSetmonths(this, (short)0);
		pcSetdays(this, (short)0);

		pcSetenabled(this, enabled);
		// Matching is exact and case-sensitive after trimming; an unrecognised unit leaves all
		// three amounts at zero, and a null unit throws NullPointerException after the zeroing and
		// the enabled flag have already been applied.
		if (unitOfTime.trim().compareTo(daysLabel) == 0) {
			pcSetdays(this, numberOfTime);
		} else if (unitOfTime.trim().compareTo(monthsLabel) == 0) {
			pcSetmonths(this, numberOfTime);
		} else if (unitOfTime.trim().compareTo(yearsLabel) == 0) {
			pcSetyears(this, numberOfTime);
		}
	}

	@Override
	public int pcGetEnhancementContractVersion() {
		return 2 ;
	}
	// Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so it can be
	// called from the static field initialisers and the registration block.
	static Class classForName (String type) {
	try {
	    return Class.forName (type) ;
	} catch (ClassNotFoundException cnfe) {
	    throw new NoClassDefFoundError (cnfe.getMessage ()) ;
	}
	}
	// Resets every managed field to its Java default; pcNewInstance calls it when asked to clear.
	protected void pcClearFields() {
		this.days = (short)0;
		this.enabled = false;
		this.jpaId = 0;
		this.jpaVersion = 0;
		this.months = (short)0;
		this.name = null;
		this.years = (short)0;
	}
	public PersistenceCapable pcNewInstance (org.apache.openjpa.enhance.StateManager sm,
		Object oid, boolean clear) {
		MessagePurgeConfig result = new MessagePurgeConfig() ;
		if (clear) {
			result.pcClearFields () ;
		}
		result.pcStateManager = sm;
		// The new instance takes its key from the given object id, which must be an OpenJPA
		// LongId, as pcCopyKeyFieldsFromObjectId casts it.
		result.pcCopyKeyFieldsFromObjectId (oid) ;
		return (PersistenceCapable)result ;
	}
	public PersistenceCapable pcNewInstance (org.apache.openjpa.enhance.StateManager sm,
		boolean clear) {
		MessagePurgeConfig result = new MessagePurgeConfig () ;
		if (clear) {
			result.pcClearFields () ;
		}
		result.pcStateManager = sm;
		return (PersistenceCapable)result ;
	}
	// Must equal the length of pcFieldNames, pcFieldTypes and pcFieldFlags and the number of cases
	// in each index switch.
	protected static int pcGetManagedFieldCount() {
		return 7 ;
	}
	public void pcReplaceField(int index) {
		// Indexes arrive absolute; subtracting pcInheritedFieldCount, which is 0 here, makes them
		// local, so 0 to 6 are accepted and anything else throws IllegalArgumentException.
		index -= pcInheritedFieldCount;
		if (index < 0) {
			throw (new IllegalArgumentException ()) ;}
		switch (index) {
			case 0: this.days =
				pcStateManager.replaceShortField(this, pcInheritedFieldCount + 0);
				break;
			case 1: this.enabled =
				pcStateManager.replaceBooleanField(this, pcInheritedFieldCount + 1);
				break;
			case 2: this.jpaId =
				pcStateManager.replaceLongField(this, pcInheritedFieldCount + 2);
				break;
			case 3: this.jpaVersion =
				pcStateManager.replaceIntField(this, pcInheritedFieldCount + 3);
				// Records that the version has been set, which pcIsDetached relies on even when
				// the value is 0.
				pcVersionInit = true;
				break;
			case 4: this.months =
				pcStateManager.replaceShortField(this, pcInheritedFieldCount + 4);
				break;
			case 5: this.name =
				pcStateManager.replaceStringField(this, pcInheritedFieldCount + 5);
				break;
			case 6: this.years =
				pcStateManager.replaceShortField(this, pcInheritedFieldCount + 6);
				break;
			default:
				throw (new IllegalArgumentException ()) ;
		}
	}
	public void pcReplaceFields(int[] fields) {
		for (int count = 0; count < fields.length; count++) {
			pcReplaceField(fields[count]) ;
		}
	}
	// Hands the current value of one field to the StateManager, the reverse of pcReplaceField,
	// using the same index mapping.
	public void pcProvideField(int index) {
		index -= pcInheritedFieldCount;
		if (index < 0) {
			throw (new IllegalArgumentException ()) ;}
		switch (index) {
			case 0: pcStateManager.providedShortField(this,
				pcInheritedFieldCount + 0, days);
				break;
			case 1: pcStateManager.providedBooleanField(this,
				pcInheritedFieldCount + 1, enabled);
				break;
			case 2: pcStateManager.providedLongField(this,
				pcInheritedFieldCount + 2, jpaId);
				break;
			case 3: pcStateManager.providedIntField(this,
				pcInheritedFieldCount + 3, jpaVersion);
				break;
			case 4: pcStateManager.providedShortField(this,
				pcInheritedFieldCount + 4, months);
				break;
			case 5: pcStateManager.providedStringField(this,
				pcInheritedFieldCount + 5, name);
				break;
			case 6: pcStateManager.providedShortField(this,
				pcInheritedFieldCount + 6, years);
				break;
			default:
				throw (new IllegalArgumentException ()) ;
		}
	}
	public void pcProvideFields(int[] fields) {
		for (int count = 0; count < fields.length; count++) {
			pcProvideField(fields[count]) ;
		}
	}
	// Copies the raw field from another instance without notifying any StateManager; pcCopyFields
	// performs the checks first.
	protected void pcCopyField(MessagePurgeConfig obj, int index) {
		index -= pcInheritedFieldCount;
		if (index < 0) {
			throw (new IllegalArgumentException ()) ;}
		switch (index) {
			case 0: this.days = obj.days;
				break;
			case 1: this.enabled = obj.enabled;
				break;
			case 2: this.jpaId = obj.jpaId;
				break;
			case 3: this.jpaVersion = obj.jpaVersion;
				break;
			case 4: this.months = obj.months;
				break;
			case 5: this.name = obj.name;
				break;
			case 6: this.years = obj.years;
				break;
			default:
				throw (new IllegalArgumentException ()) ;
		}
	}
	public void pcCopyFields (Object other, int[] fields) {
		MessagePurgeConfig obj = (MessagePurgeConfig)other;
		// Both instances must share the same StateManager, and it must not be null, before any
		// field is copied.
		if (obj.pcStateManager != pcStateManager) {
			throw (new IllegalArgumentException ()) ;
		}
		if (pcStateManager == null) {
			throw (new IllegalStateException ()) ;
		}
		for (int count = 0; count < fields.length; count++) {
			pcCopyField (obj, fields[count]) ;
		}
	}
	public java.lang.Object pcGetGenericContext() {
		return ((pcStateManager == null) ? null : pcStateManager.getGenericContext()) ;
	}
	public java.lang.Object pcFetchObjectId() {
		return ((pcStateManager == null) ? null : pcStateManager.fetchObjectId()) ;
	}
	public boolean pcIsDeleted() {
		return ((pcStateManager == null) ? false : pcStateManager.isDeleted()) ;
	}
	public boolean pcIsDirty() {
		if (pcStateManager == null) {
			return false ;
		}
		org.apache.openjpa.enhance.StateManager sm = pcStateManager;
		org.apache.openjpa.enhance.RedefinitionHelper.dirtyCheck(sm);
		return (sm.isDirty());
	}
	public boolean pcIsNew() {
		return ((pcStateManager == null) ? false : pcStateManager.isNew()) ;
	}
	public boolean pcIsPersistent() {
		return ((pcStateManager == null) ? false : pcStateManager.isPersistent()) ;
	}
	public boolean pcIsTransactional() {
		return ((pcStateManager == null) ? false : pcStateManager.isTransactional()) ;
	}
	public boolean pcSerializing() {
		return ((pcStateManager == null) ? false : pcStateManager.serializing()) ;
	}
	public void pcDirty(java.lang.String fieldName) {
		if (pcStateManager == null) {
			return;
		}
		pcStateManager.dirty(fieldName) ;
	}
	public org.apache.openjpa.enhance.StateManager pcGetStateManager() {
		return pcStateManager ;
	}
	public java.lang.Object pcGetVersion() {
		// With no StateManager the version comes straight from the field, boxed as an Integer.
		return ((pcStateManager == null) ? new java.lang.Integer (jpaVersion) :
			pcStateManager.getVersion()) ;
	}
	public synchronized void pcReplaceStateManager (org.apache.openjpa.enhance.StateManager sm)
		throws java.lang.SecurityException {
		// A manager already attached chooses its successor through replaceStateManager; only an
		// unmanaged instance takes sm directly, and synchronization keeps two callers from racing
		// on the field.
		if (pcStateManager != null) {
			pcStateManager = pcStateManager.replaceStateManager(sm);
			return;
		}
		pcStateManager = sm;
	}
	public void pcCopyKeyFieldsToObjectId (org.apache.openjpa.enhance.FieldSupplier fm,
		java.lang.Object obj) {
		// Copying the key into an id throws InternalException in both overloads; ids are produced
		// from jpaId by pcNewObjectIdInstance.
		throw (new org.apache.openjpa.util.InternalException ()) ;
	}
	public void pcCopyKeyFieldsToObjectId (java.lang.Object obj) {
		throw (new org.apache.openjpa.util.InternalException ()) ;
	}
	public void pcCopyKeyFieldsFromObjectId (org.apache.openjpa.enhance.FieldConsumer fm,
		java.lang.Object obj) {
		org.apache.openjpa.util.LongId oid = (org.apache.openjpa.util.LongId)obj;
		// jpaId is the only key field, at local index 2, so the consumer receives the LongId's
		// value for that slot.
		fm.storeLongField (2 + pcInheritedFieldCount,
			oid.getId ()) ;
	}
	public void pcCopyKeyFieldsFromObjectId (java.lang.Object obj) {
		org.apache.openjpa.util.LongId oid = (org.apache.openjpa.util.LongId)obj;
		this.jpaId = oid.getId ();
	}
	public java.lang.Object pcNewObjectIdInstance (Object oid) {
		// The Class object is looked up once and cached in configClass; this overload builds the
		// id from the key's string form, the other from jpaId.
		return new org.apache.openjpa.util.LongId ((configClass != null ?
			configClass :
			(configClass =
			classForName("com.elronor.tradingengine.archive.MessagePurgeConfig"))), (java.lang.String)oid) ;
	}
	public java.lang.Object pcNewObjectIdInstance () {
		return new org.apache.openjpa.util.LongId ((configClass != null ?
			configClass :
			(configClass =
			classForName("com.elronor.tradingengine.archive.MessagePurgeConfig"))), jpaId) ;
	}
	private static final short pcGetdays (MessagePurgeConfig self) {
		// Without a StateManager the field is read directly; otherwise accessingField lets the
		// manager load it before it is returned. The other pcGet helpers follow the same pattern
		// with their own index.
		if (self.pcStateManager == null) {
			return self.days ;
		}
		self.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return self.days ;
	}
	private static final void pcSetdays (MessagePurgeConfig self, short     val) {
		if (self.pcStateManager == null) {
			self.days = val;
			return;
		}
		// The manager receives both the old and the new value so it can apply the change and mark
		// the field dirty; the other pcSet helpers do the same for their own index.
		self.pcStateManager.settingShortField(self, pcInheritedFieldCount + 0,
			self.days, val, 0) ;
	}
	private static final boolean pcGetenabled (MessagePurgeConfig self) {
		if (self.pcStateManager == null) {
			return self.enabled ;
		}
		self.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return self.enabled ;
	}
	private static final void pcSetenabled (MessagePurgeConfig self, boolean   val) {
		if (self.pcStateManager == null) {
			self.enabled = val;
			return;
		}
		self.pcStateManager.settingBooleanField(self, pcInheritedFieldCount + 1,
			self.enabled, val, 0) ;
	}
	private static final long pcGetjpaId (MessagePurgeConfig self) {
		if (self.pcStateManager == null) {
			return self.jpaId ;
		}
		self.pcStateManager.accessingField(pcInheritedFieldCount + 2);
		return self.jpaId ;
	}
	private static final void pcSetjpaId (MessagePurgeConfig self, long    val) {
		if (self.pcStateManager == null) {
			self.jpaId = val;
			return;
		}
		self.pcStateManager.settingLongField(self, pcInheritedFieldCount + 2,
			self.jpaId, val, 0) ;
	}
	private static final int pcGetjpaVersion (MessagePurgeConfig self) {
		if (self.pcStateManager == null) {
			return self.jpaVersion ;
		}
		self.pcStateManager.accessingField(pcInheritedFieldCount + 3);
		return self.jpaVersion ;
	}
	private static final void pcSetjpaVersion (MessagePurgeConfig self, int     val) {
		if (self.pcStateManager == null) {
			self.jpaVersion = val;
			// Setting the version directly also sets pcVersionInit, as pcReplaceField does for
			// index 3.
			self.pcVersionInit = true;
			return;
		}
		self.pcStateManager.settingIntField(self, pcInheritedFieldCount + 3,
			self.jpaVersion, val, 0) ;
	}
	private static final short pcGetmonths (MessagePurgeConfig self) {
		if (self.pcStateManager == null) {
			return self.months ;
		}
		self.pcStateManager.accessingField(pcInheritedFieldCount + 4);
		return self.months ;
	}
	private static final void pcSetmonths (MessagePurgeConfig self, short     val) {
		if (self.pcStateManager == null) {
			self.months = val;
			return;
		}
		self.pcStateManager.settingShortField(self, pcInheritedFieldCount + 4,
			self.months, val, 0) ;
	}
	private static final java.lang.String pcGetname (MessagePurgeConfig self) {
		if (self.pcStateManager == null) {
			return self.name ;
		}
		self.pcStateManager.accessingField(pcInheritedFieldCount + 5);
		return self.name ;
	}
	private static final void pcSetname (MessagePurgeConfig self, java.lang.String val) {
		if (self.pcStateManager == null) {
			self.name = val;
			return;
		}
		self.pcStateManager.settingStringField(self, pcInheritedFieldCount + 5,
			self.name, val, 0) ;
	}
	private static final short pcGetyears (MessagePurgeConfig self) {
		if (self.pcStateManager == null) {
			return self.years ;
		}
		self.pcStateManager.accessingField(pcInheritedFieldCount + 6);
		return self.years ;
	}
	private static final void pcSetyears (MessagePurgeConfig self, short     val) {
		if (self.pcStateManager == null) {
			self.years = val;
			return;
		}
		self.pcStateManager.settingShortField(self, pcInheritedFieldCount + 6,
			self.years, val, 0) ;
	}
	public Boolean pcIsDetached () {
		if (pcStateManager != null) {
			// With a manager attached its answer is final; otherwise detachment is inferred from a
			// stored detached state other than DESERIALIZED, a nonzero version, or an initialised
			// version, and null means it cannot tell.
			return (pcStateManager.isDetached () ? java.lang.Boolean.TRUE :
				java.lang.Boolean.FALSE) ;
		}
		if (pcGetDetachedState () != null && pcGetDetachedState () !=
			org.apache.openjpa.enhance.PersistenceCapable.DESERIALIZED) {
			return java.lang.Boolean.TRUE;
		}
		if (jpaVersion != 0) {
			return java.lang.Boolean.TRUE ;
		}
		if (pcVersionInit) {
			return java.lang.Boolean.TRUE;
		}
		return null;
	}
	public Object pcGetDetachedState () {
		return pcDetachedState ;
	}
	public void pcSetDetachedState (Object state) {
		pcDetachedState = state ;
	}
	static java.lang.Class stringClass ;
	static java.lang.Class configClass ;
	// Names and types are listed in local index order, days 0 through years 6, and must stay
	// aligned with each other and with the switches.
	private static final String[] pcFieldNames = {
		"days", "enabled", "jpaId", "jpaVersion", "months", "name", "years"} ;
	private static final java.lang.Class[] pcFieldTypes = {
		java.lang.Short.TYPE, java.lang.Boolean.TYPE, java.lang.Long.TYPE, java.lang.Integer.TYPE,
		java.lang.Short.TYPE, (stringClass != null ? stringClass :
		(stringClass = classForName("java.lang.String"))),
		java.lang.Short.TYPE} ;
	private static final byte[] pcFieldFlags = {
		26, 26, 26, 21, 26, 26, 26} ;
	private static final java.lang.Class pcPCSuperclass = null ;
	// Zero because pcPCSuperclass is null, so local and absolute field indexes coincide.
	private static int pcInheritedFieldCount =
		0;
	protected transient boolean pcVersionInit ;
	protected transient org.apache.openjpa.enhance.StateManager pcStateManager ;
	private transient java.lang.Object pcDetachedState ;
	static {
		// Static initialisers run in textual order, so this registration must stay below the
		// arrays it passes; placed above them it would register null arrays. It gives OpenJPA's
		// PCRegistry the field metadata and a prototype instance.
		org.apache.openjpa.enhance.PCRegistry.register ((configClass != null ?
			configClass :
			(configClass =
			classForName("com.elronor.tradingengine.archive.MessagePurgeConfig"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MessagePurgeConfig", new MessagePurgeConfig ()) ;
	}
	public void readExternal (ObjectInput in)
		throws IOException,
		ClassNotFoundException {
		pcReadUnmanaged (in) ;
		// Reads must mirror writeExternal exactly: detached state, StateManager, then days,
		// enabled, jpaId, jpaVersion, months, name and years.
		this.pcSetDetachedState (in.readObject ()) ;
		this.pcReplaceStateManager((org.apache.openjpa.enhance.StateManager)in.readObject());
		this.days = in.readShort();
		this.enabled = in.readBoolean();
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.months = in.readShort();
		this.name = (java.lang.String)in.readObject();
		this.years = in.readShort();
	}
	protected void pcReadUnmanaged (ObjectInput in)
		throws IOException,
		ClassNotFoundException {}
	public void writeExternal (ObjectOutput out)
		throws IOException {
		pcWriteUnmanaged (out) ;
		if (pcStateManager != null) {
			// When the attached manager writes the detached form itself and returns true, nothing
			// more is written here.
			if (pcStateManager.writeDetached(out)) {
				return ;
			}
		}
		else {
			out.writeObject (pcGetDetachedState ()) ;
			out.writeObject (null) ;
		}
		// This field order is the stream format readExternal depends on; adding or reordering a
		// field means changing both methods together.
		out.writeShort(this.days);
		out.writeBoolean(this.enabled);
		out.writeLong(this.jpaId);
		out.writeInt(this.jpaVersion);
		out.writeShort(this.months);
		out.writeObject(this.name);
		out.writeShort(this.years);
	}
	protected void pcWriteUnmanaged (ObjectOutput out)
	throws IOException {}
}
