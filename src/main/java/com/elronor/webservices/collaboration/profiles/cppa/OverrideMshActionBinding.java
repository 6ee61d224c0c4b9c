/*
 * Stores an MSH action override as a JPA entity in the MshActionOverrides table, linking an action
 * string to a DeliveryChannel, and implements OpenJPA's PersistenceCapable contract so that an
 * attached StateManager can track every field. Public getters and setters delegate to static
 * pcGet/pcSet helpers. These touch the field directly when no StateManager is attached, and
 * otherwise report the read or write to it by field index. OpenJPA creates and fills instances
 * through pcNewInstance, pcReplaceField and pcProvideField, all keyed by one shared four-slot
 * index order. Externalizable serialization writes and reads the detached state, the StateManager
 * and the four fields in a fixed sequence.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

@Entity
@Table(name = "MshActionOverrides")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
    value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class OverrideMshActionBinding extends AbstractPersistableObject implements PersistenceCapable, Externalizable {
  
  // Surrogate key held in column OID and value-generated on insert; pcCopyKeyFieldsFromObjectId
  // also sets it from a LongId, so it is managed index 2.
  @Id
  @Column(name = "OID")
  @GeneratedValue
  private long jpaId;
  
  // Optimistic-lock version kept in column JdoVersion; a nonzero value also makes pcIsDetached
  // report the instance as detached when no StateManager is attached.
  @Version
  @Column(name = "JdoVersion")
  private int jpaVersion;
  
  @Column(name = "MshAction")
  private String action;
  
  // Persisting this binding cascades the persist to the channel, and the channel is loaded lazily,
  // so reads must go through pcGetdeliveryChannel to give the StateManager a chance to load it.
  @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
  @JoinColumn(name = "DeliveryChannelOID")
  private DeliveryChannel deliveryChannel;

	// Offset added to every local field index; the switches subtract it, so with its default of 0,
	// index 3 maps directly to jpaVersion.
	private static int pcInheritedFieldCount;
	static Class class$Ljava$lang$String;
	static Class class$Lcom$elronor$webservices$collaboration$profiles$cppa$DeliveryChannel;
	// Slot order here fixes each field's index (action 0, deliveryChannel 1, jpaId 2, jpaVersion
	// 3); pcFieldTypes, every switch and pcGetManagedFieldCount must keep the same order and
	// count.
	private static String[] pcFieldNames = { "action", "deliveryChannel", "jpaId", "jpaVersion" };
	// Each Class is loaded once through class$ and cached in its static field, so later lookups
	// reuse it.
	private static Class[] pcFieldTypes = {
			class$Ljava$lang$String != null ? class$Ljava$lang$String
					: (class$Ljava$lang$String = class$("java.lang.String")),
			class$Lcom$elronor$webservices$collaboration$profiles$cppa$DeliveryChannel != null
					? class$Lcom$elronor$webservices$collaboration$profiles$cppa$DeliveryChannel
					: (class$Lcom$elronor$webservices$collaboration$profiles$cppa$DeliveryChannel = class$("com.elronor.webservices.collaboration.profiles.cppa.DeliveryChannel")),
			long.class, int.class };
	private static byte[] pcFieldFlags = { 26, 21, 26, 21 };
	private static Class pcPCSuperclass;
	static Class class$Lcom$elronor$webservices$collaboration$profiles$cppa$OverrideMshActionBinding;

	// Registers the persistent field metadata with OpenJPA
	static
	{
		// Runs after the static arrays above are initialized, because static initializers execute
		// in text order; it hands OpenJPA the field metadata, the alias and a blank prototype
		// instance used later for pcNewInstance.
		PCRegistry.register(
				class$Lcom$elronor$webservices$collaboration$profiles$cppa$OverrideMshActionBinding != null
						? class$Lcom$elronor$webservices$collaboration$profiles$cppa$OverrideMshActionBinding
						: (class$Lcom$elronor$webservices$collaboration$profiles$cppa$OverrideMshActionBinding = class$("com.elronor.webservices.collaboration.profiles.cppa.OverrideMshActionBinding")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "OverrideMshActionBinding",
				new OverrideMshActionBinding());
	}
  
  public OverrideMshActionBinding()
  {
  }

  // Builds the entity from a v20b binding, resolving its channel id to a DeliveryChannel through
  // the repository.
  public OverrideMshActionBinding(CpaObjectRepository repository,
    com.elronor.webservices.collaboration.profiles.cppa.v20b.OverrideMshActionBinding batBinding)
  {
    this();
    
    this.parseOverrideMshActionBinding(repository, batBinding);
  }
  
	public long getJpaId() {
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}
	
  public String getAction()
  {
    return pcGetaction(this);
  }

  public void setAction(String action)
  {
    pcSetaction(this, action);
  }

  public DeliveryChannel getDeliveryChannel()
  {
    return pcGetdeliveryChannel(this);
  }

  public void setDeliveryChannel(DeliveryChannel deliveryChannel)
  {
    pcSetdeliveryChannel(this, deliveryChannel);
  }

  protected void parseOverrideMshActionBinding(CpaObjectRepository repository,
      com.elronor.webservices.collaboration.profiles.cppa.v20b.OverrideMshActionBinding r)
  {
    pcSetaction(this, r.getAction());
    // The channel is looked up rather than copied, so the binding points at the repository's
    // instance for that id.
    pcSetdeliveryChannel(this, repository.getDeliveryChannel(r.getChannelId()));
  }
  
	// Null while the object is unmanaged; every pc accessor tests this first and falls back to
	// plain field access.
	protected transient StateManager pcStateManager;
	// Marks that the version was assigned, so pcIsDetached can still answer TRUE when the version
	// value itself is 0.
	protected transient boolean pcVersionInit;
	private transient Object pcDetachedState;

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	// If a StateManager is already attached, it chooses its own replacement through
	// replaceStateManager; otherwise the argument is attached directly.
	public synchronized void pcReplaceStateManager(StateManager stateManager)
			throws SecurityException
	{
		if (this.pcStateManager != null) {
			this.pcStateManager = this.pcStateManager
					.replaceStateManager(stateManager);
		} else
			this.pcStateManager = stateManager;
	}

	// Resets all four fields to Java defaults, used by pcNewInstance when clearFields is true.
	protected void pcClearFields() {
		this.action = null;
		this.deliveryChannel = null;
		this.jpaId = 0L;
		this.jpaVersion = 0;
	}

	// Creates a managed instance and seeds jpaId from the given object id, which must be a LongId
	// because of the cast in pcCopyKeyFieldsFromObjectId.
	public PersistenceCapable pcNewInstance(StateManager stateManager,
			Object objectId, boolean clearFields)
	{
		com.elronor.webservices.collaboration.profiles.cppa.OverrideMshActionBinding binding = new OverrideMshActionBinding();
		if (clearFields)
			binding.pcClearFields();
		binding.pcStateManager = stateManager;
		binding
				.pcCopyKeyFieldsFromObjectId(objectId);
		return binding;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager,
			boolean clearFields) {
		com.elronor.webservices.collaboration.profiles.cppa.OverrideMshActionBinding binding = new OverrideMshActionBinding();
		if (clearFields)
			binding.pcClearFields();
		binding.pcStateManager = stateManager;
		return binding;
	}

	// Must equal the length of pcFieldNames and the number of switch cases below.
	protected static int pcGetManagedFieldCount()
	{
		return 4;
	}

	public void pcReplaceField(int fieldIndex) {
		// Converts the absolute index OpenJPA passes into this class's slot; a negative or
		// out-of-range slot throws IllegalArgumentException.
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0)
			throw new IllegalArgumentException();
		switch (relativeIndex)
		{
		case 0:
			this.action = this.pcStateManager.replaceStringField(
					this, fieldIndex);
			return;
		case 1:
			this.deliveryChannel = ((DeliveryChannel) this.pcStateManager
					.replaceObjectField(this, fieldIndex));
			return;
		case 2:
			this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);
			return;
		case 3:
			this.jpaVersion = this.pcStateManager.replaceIntField(this,
					fieldIndex);
			// Loading a version from the StateManager also counts as initializing it, which feeds
			// pcIsDetached.
			this.pcVersionInit = true;
			return;
		}
		throw new IllegalArgumentException();
	}

	// Replaces the indices in array order; an invalid index throws partway, leaving the earlier
	// fields already replaced.
	public void pcReplaceFields(int[] fieldIndices) {
		for (int j = 0; j < fieldIndices.length; j++)
			pcReplaceField(fieldIndices[j]);
	}

	// Pushes the current raw value of one field to the StateManager, reading the field directly so
	// no accessingField callback is triggered.
	public void pcProvideField(int fieldIndex) {
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0)
			throw new IllegalArgumentException();
		switch (relativeIndex) {
		case 0:
			this.pcStateManager.providedStringField(this, fieldIndex,
					this.action);
			return;
		case 1:
			this.pcStateManager.providedObjectField(this, fieldIndex,
					this.deliveryChannel);
			return;
		case 2:
			this.pcStateManager.providedLongField(this, fieldIndex,
					this.jpaId);
			return;
		case 3:
			this.pcStateManager.providedIntField(this, fieldIndex,
					this.jpaVersion);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int[] fieldIndices)
	{
		for (int j = 0; j < fieldIndices.length; j++)
			pcProvideField(fieldIndices[j]);
	}

	// Copies raw values from another instance of this class, bypassing the StateManager.
	protected void pcCopyField(
			com.elronor.webservices.collaboration.profiles.cppa.OverrideMshActionBinding binding, int fieldIndex)
	{
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0)
			throw new IllegalArgumentException();
		switch (relativeIndex) {
		case 0:
			this.action = binding.action;
			return;
		case 1:
			this.deliveryChannel = binding.deliveryChannel;
			return;
		case 2:
			this.jpaId = binding.jpaId;
			return;
		case 3:
			this.jpaVersion = binding.jpaVersion;
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcCopyFields(Object source, int[] fieldIndices)
	{
		com.elronor.webservices.collaboration.profiles.cppa.OverrideMshActionBinding binding = (com.elronor.webservices.collaboration.profiles.cppa.OverrideMshActionBinding) source;
		// Both instances must share the same StateManager, and it must not be null; either
		// mismatch throws before any field is copied.
		if (binding.pcStateManager != this.pcStateManager)
		{
			throw new IllegalArgumentException();
		}
		if (this.pcStateManager == null)
			throw new IllegalStateException();
		for (int j = 0; j < fieldIndices.length; j++)
			pcCopyField(binding, fieldIndices[j]);
	}

	public Object pcGetGenericContext()
	{
		if (this.pcStateManager == null) {
			return null;
		}
		return this.pcStateManager.getGenericContext();
	}

	public Object pcFetchObjectId()
	{
		if (this.pcStateManager == null) {
			return null;
		}
		return this.pcStateManager.fetchObjectId();
	}

	public boolean pcIsDeleted()
	{
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.isDeleted();
	}

	public boolean pcIsDirty()
	{
		if (this.pcStateManager == null) {
			return false;
		}
		// Gives the dirty-check helper a chance to compare field values before the StateManager is
		// asked, so changes made by direct field writes can still be seen.
		RedefinitionHelper.dirtyCheck(this.pcStateManager);

		return this.pcStateManager.isDirty();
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

	public boolean pcSerializing()
	{
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.serializing();
	}

	public void pcDirty(String fieldName)
	{
		if (this.pcStateManager == null)
			return;
		this.pcStateManager.dirty(fieldName);
	}

	public StateManager pcGetStateManager() {
		return this.pcStateManager;
	}

	// Unmanaged instances report their own version boxed as an Integer; managed ones ask the
	// StateManager.
	public Object pcGetVersion()
	{
		if (this.pcStateManager == null)
			return new Integer(this.jpaVersion);
		return this.pcStateManager.getVersion();
	}

	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier,
			Object objectId)
	{
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object objectId)
	{
		throw new InternalException();
	}

	// Writes the id's long value into the consumer at jpaId's absolute index (2 plus the inherited
	// offset), for example slot 2 when the offset is 0.
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer,
			Object objectId)
	{
		LongId id = (LongId) objectId;
		consumer.storeLongField(2 + pcInheritedFieldCount,
				id.getId());
	}

	// Sets jpaId directly from a LongId; any other id type fails with ClassCastException.
	public void pcCopyKeyFieldsFromObjectId(Object objectId) {
		LongId id = (LongId) objectId;
		this.jpaId = id.getId();
	}

	// Builds a LongId for this class from a key that must be a String.
	public Object pcNewObjectIdInstance(Object key)
	{
		return new LongId(class$Lcom$elronor$webservices$collaboration$profiles$cppa$OverrideMshActionBinding == null ? (class$Lcom$elronor$webservices$collaboration$profiles$cppa$OverrideMshActionBinding = OverrideMshActionBinding.class$("com.elronor.webservices.collaboration.profiles.cppa.OverrideMshActionBinding"))
				: class$Lcom$elronor$webservices$collaboration$profiles$cppa$OverrideMshActionBinding, (String) key);
	}

	public Object pcNewObjectIdInstance() {
		return new LongId(class$Lcom$elronor$webservices$collaboration$profiles$cppa$OverrideMshActionBinding == null ? (class$Lcom$elronor$webservices$collaboration$profiles$cppa$OverrideMshActionBinding = OverrideMshActionBinding.class$("com.elronor.webservices.collaboration.profiles.cppa.OverrideMshActionBinding"))
						: class$Lcom$elronor$webservices$collaboration$profiles$cppa$OverrideMshActionBinding, this.jpaId);
	}

	private static final String pcGetaction(
			OverrideMshActionBinding binding)
	{
		// Without a StateManager the raw field is returned; with one, accessingField is called
		// first, so a not-yet-loaded value can be fetched before it is read.
		if (binding.pcStateManager == null)
			return binding.action;
		binding.pcStateManager
				.accessingField(pcInheritedFieldCount + 0);
		return binding.action;
	}

	private static final void pcSetaction(
			OverrideMshActionBinding binding, String action) {
		if (binding.pcStateManager == null) {
			binding.action = action;
			return;
		}
		// When managed, the field is not assigned here; the StateManager receives the old and new
		// values and performs the store itself.
		binding.pcStateManager.settingStringField(
				binding, pcInheritedFieldCount + 0,
				binding.action, action, 0);
	}

	private static final DeliveryChannel pcGetdeliveryChannel(
			OverrideMshActionBinding binding) {
		if (binding.pcStateManager == null)
			return binding.deliveryChannel;
		binding.pcStateManager
				.accessingField(pcInheritedFieldCount + 1);
		return binding.deliveryChannel;
	}

	private static final void pcSetdeliveryChannel(
			OverrideMshActionBinding binding,
			DeliveryChannel deliveryChannel) {
		if (binding.pcStateManager == null) {
			binding.deliveryChannel = deliveryChannel;
			return;
		}
		binding.pcStateManager.settingObjectField(
				binding, pcInheritedFieldCount + 1,
				binding.deliveryChannel,
				deliveryChannel, 0);
	}

	private static final long pcGetjpaId(
			OverrideMshActionBinding binding)
	{
		if (binding.pcStateManager == null)
			return binding.jpaId;
		binding.pcStateManager
				.accessingField(pcInheritedFieldCount + 2);
		return binding.jpaId;
	}

	private static final void pcSetjpaId(
			OverrideMshActionBinding binding, long jpaId)
	{
		if (binding.pcStateManager == null) {
			binding.jpaId = jpaId;
			return;
		}
		binding.pcStateManager
				.settingLongField(binding,
						pcInheritedFieldCount + 2,
						binding.jpaId, jpaId, 0);
	}

	private static final int pcGetjpaVersion(
			OverrideMshActionBinding binding) {
		if (binding.pcStateManager == null)
			return binding.jpaVersion;
		binding.pcStateManager
				.accessingField(pcInheritedFieldCount + 3);
		return binding.jpaVersion;
	}

	private static final void pcSetjpaVersion(
			OverrideMshActionBinding binding, int jpaVersion)
	{
		if (binding.pcStateManager == null) {
			binding.jpaVersion = jpaVersion;
			// Outside management, assigning the version also records that it has been initialized.
			binding.pcVersionInit = true;

			return;
		}
		binding.pcStateManager
				.settingIntField(binding,
						pcInheritedFieldCount + 3,
						binding.jpaVersion, jpaVersion, 0);
	}

	// Three-valued result: TRUE or FALSE when a StateManager can tell, otherwise a guess from
	// local state, and null when the state cannot be decided.
	public Boolean pcIsDetached()
	{
		if (this.pcStateManager != null)
		{
			if (this.pcStateManager.isDetached()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
		// A detached-state object other than the DESERIALIZED marker means the instance was
		// detached.
		if ((pcGetDetachedState() != null)
				&& (pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
			return Boolean.TRUE;
		}
		// Example: an unmanaged instance with jpaVersion 5 returns TRUE here, while a new one with
		// version 0 and pcVersionInit false falls through to null.
		if (this.jpaVersion != 0)
			return Boolean.TRUE;
		if (this.pcVersionInit)
			return Boolean.TRUE;
		return null;
	}

	public Object pcGetDetachedState() {
		return this.pcDetachedState;
	}

	public void pcSetDetachedState(Object detachedState)
	{
		this.pcDetachedState = detachedState;
	}

	public void readExternal(ObjectInput input)
			throws IOException, ClassNotFoundException
	{
		// The read order mirrors writeExternal: unmanaged data, detached state, StateManager, then
		// action, deliveryChannel, jpaId and jpaVersion; the two methods must change together.
		pcReadUnmanaged(input);
		pcSetDetachedState(input.readObject());
		pcReplaceStateManager((StateManager) input.readObject());

		// Fields are assigned directly, bypassing pcSet helpers, so no StateManager callbacks fire
		// while reading.
		this.action = ((String) input.readObject());
		this.deliveryChannel = ((DeliveryChannel) input.readObject());
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
	}

	protected void pcReadUnmanaged(ObjectInput input)
			throws IOException, ClassNotFoundException
	{
	}

	// When a StateManager is attached and writeDetached returns true, it has written the object
	// itself and nothing more is written here.
	public void writeExternal(ObjectOutput output)
			throws IOException
	{
		pcWriteUnmanaged(output);
		if (this.pcStateManager != null) {
			if (this.pcStateManager.writeDetached(output))
				return;
		}
		else {
			// An unmanaged instance writes its detached state and a null StateManager, so
			// readExternal finds the two objects it expects.
			output.writeObject(pcGetDetachedState());
			output
					.writeObject(null);
		}
		// Field order must match the reads in readExternal: action, deliveryChannel, jpaId,
		// jpaVersion.
		output.writeObject(this.action);
		output.writeObject(this.deliveryChannel);
		output.writeLong(this.jpaId);
		output.writeInt(this.jpaVersion);
	}

	protected void pcWriteUnmanaged(ObjectOutput output)
			throws IOException
	{
	}

	// Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError, so the
	// static initializers that call it need no checked-exception handling.
	static Class class$(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(
					e.getMessage());
		}
	}

}
