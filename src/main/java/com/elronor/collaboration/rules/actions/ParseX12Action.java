package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.parsers.Parser;
import com.elronor.collaboration.parsers.edi.X12Parser;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ParseX12Action extends ParseEdiAction implements PersistenceCapable, Externalizable
{
    /**
     * The MIME type argument is ignored, and each call builds a new X12Parser.
     */
    @Override
    protected Parser getParser(String contentMimeType) {
        return new X12Parser();
    }
    
    /**
     * {@inheritDoc}
     * @see com.elronor.collaboration.rules.actions.ParseEdiAction#copy()
     */
    @Override
    public Object copy()
    {
        // The new object is an X12 instance before it reaches copyInto, so the copy keeps this
        // subclass's parser choice.
        Object obj = new ParseX12Action();
        copyInto(obj);
        return obj;
    }

	@Override
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * These arrays are empty because this class adds no persistent fields, so every managed index
	 * refers to an inherited field.
	 */
	private static String[] pcFieldNames = new String[0];
	private static Class[] pcFieldTypes = new Class[0];
	private static byte[] pcFieldFlags = new byte[0];
	/**
	 * This is read when the class loads. An index under this number is owned by ParseEdiAction or
	 * one of its superclasses.
	 */
	private static int pcInheritedFieldCount = ParseEdiAction.pcGetManagedFieldCount();
	/**
	 * The cached static is reused if it is already set. Otherwise ParseEdiAction is looked up by
	 * name and the result is stored for later reads.
	 */
	private static Class pcPCSuperclass = ParseX12Action.parseEdiActionClass != null
			? ParseX12Action.parseEdiActionClass
			: (ParseX12Action.parseEdiActionClass = class$("com.elronor.collaboration.rules.actions.ParseEdiAction"));
	protected transient boolean pcVersionInit;

	/**
	 * A missing class is rethrown as the unchecked NoClassDefFoundError, so static field
	 * initializers can call this directly.
	 */
	static Class class$(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	@Override
	protected void pcClearFields() {
		super.pcClearFields();
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, Object implDataCache,
			boolean forInsert) {
		ParseX12Action fresh = new ParseX12Action();
		// Only an instance meant for insert has its fields reset, and the state manager is
		// attached after that.
		if (forInsert)
			fresh.pcClearFields();
		fresh.pcStateManager = sm;
		// Key fields are taken from the supplied object id rather than left at their defaults.
		fresh.pcCopyKeyFieldsFromObjectId(implDataCache);
		return fresh;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, boolean forInsert) {
		ParseX12Action fresh = new ParseX12Action();
		if (forInsert)
			fresh.pcClearFields();
		fresh.pcStateManager = sm;
		return fresh;
	}

	protected static int pcGetManagedFieldCount() {
		// This class contributes zero fields, so the result is the same as ParseEdiAction's count.
		return 0 + ParseEdiAction.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int fieldIndex) {
		// For example, if the inherited count were 6, indexes 0 to 5 would be delegated and index
		// 6 would throw.
		if (fieldIndex - pcInheritedFieldCount < 0) {
			super.pcReplaceField(fieldIndex);
			return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcReplaceFields(int[] fields) {
		for (int i = 0; i < fields.length; i++)
			pcReplaceField(fields[i]);
	}

	@Override
	public void pcProvideField(int fieldIndex) {
		if (fieldIndex - pcInheritedFieldCount < 0) {
			super.pcProvideField(fieldIndex);
			return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcProvideFields(int[] fields) {
		for (int i = 0; i < fields.length; i++)
			pcProvideField(fields[i]);
	}

	protected void pcCopyField(ParseX12Action other, int fieldIndex) {
		if (fieldIndex - pcInheritedFieldCount < 0) {
			super.pcCopyField(other, fieldIndex);
			return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields) {
		ParseX12Action o = (ParseX12Action) other;
		// The two instances must share the same state manager, and that manager must be non-null
		// before any field is copied.
		if (o.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < fields.length; i++)
			pcCopyField(o, fields[i]);
	}

	@Override
	public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException {
		// Each value must be read in exactly the order writeExternal writes it, or later values
		// are decoded from the wrong bytes.
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager) in.readObject());
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		updateTimestamp = in.readLong();
		parseEdiControlId = in.readBoolean();
		parseEnhancedReceiverRoutingId = in.readBoolean();
		parseEnhancedSenderRoutingId = in.readBoolean();
		parseReceiverRoutingId = in.readBoolean();
		parseSenderRoutingId = in.readBoolean();
	}

	@Override
	protected void pcReadUnmanaged(ObjectInput in)
			throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		if (pcStateManager != null) {
			// When writeDetached reports true, the manager has written the whole object, and the
			// plain field values are skipped.
			if (pcStateManager.writeDetached(out))
				return;
		} else {
			// A null is written where the state manager would go, which is why readExternal always
			// reads two objects here.
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeLong(updateTimestamp);
		out.writeBoolean(parseEdiControlId);
		out.writeBoolean(parseEnhancedReceiverRoutingId);
		out.writeBoolean(parseEnhancedSenderRoutingId);
		out.writeBoolean(parseReceiverRoutingId);
		out.writeBoolean(parseSenderRoutingId);
	}

	@Override
	protected void pcWriteUnmanaged(ObjectOutput out)
			throws IOException {
		super.pcWriteUnmanaged(out);
	}

	//								Static block to initialize and
	//								register metadata to the registry.
	static {
		// The class, its empty field metadata, its superclass, the alias "ParseX12Action" and one
		// template instance are handed to OpenJPA's PCRegistry.
		PCRegistry.register(ParseX12Action.parseX12ActionClass != null ? ParseX12Action.parseX12ActionClass : (ParseX12Action.parseX12ActionClass = class$("com.elronor.collaboration.rules.actions.ParseX12Action")), pcFieldNames,
				pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ParseX12Action",
				new ParseX12Action());
	}
	/**
	 * These are filled on first lookup by the static initializers above.
	 */
	static Class parseEdiActionClass;
	static Class parseX12ActionClass;

}
