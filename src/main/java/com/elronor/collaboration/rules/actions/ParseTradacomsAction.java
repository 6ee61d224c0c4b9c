/*
 * A persistent rule action that parses EDI content with an X12Parser and takes all its settings
 * and behaviour from ParseEdiAction. The remaining methods implement OpenJPA's PersistenceCapable
 * contract for a subclass that declares no managed fields: any field index below the inherited
 * count is passed up to the superclass, and any other index throws. The Externalizable pair writes
 * and reads the id, version, timestamp and five parse flags in one fixed order. A static block
 * registers the class with PCRegistry when it loads.
 */
package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.parsers.Parser;
import com.elronor.collaboration.parsers.edi.TradacomsParser;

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
public class ParseTradacomsAction extends ParseEdiAction implements PersistenceCapable, Externalizable
{
    /**
     * contentMimeType is not consulted, and a fresh TradacomsParser is returned every time.
     */
    @Override
    protected Parser getParser(String contentMimeType) {
        return new TradacomsParser();
    }
    
    /**
     * {@inheritDoc}
     * @see com.elronor.collaboration.rules.actions.ParseEdiAction#copy()
     */
    @Override
    public Object copy()
    {
        // Building a ParseTradacomsAction first means the copy stays a Tradacoms action after
        // copyInto fills it.
        Object obj = new ParseTradacomsAction();
        copyInto(obj);
        return obj;
    }

	@Override
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * No own fields are declared, so names, types and flags are all zero-length.
	 */
	private static String[] pcFieldNames = new String[0];
	private static Class[] pcFieldTypes = new Class[0];
	private static byte[] pcFieldFlags = new byte[0];
	/**
	 * This is fixed at class load. Indexes smaller than this value belong to ParseEdiAction's
	 * fields.
	 */
	private static int pcInheritedFieldCount = ParseEdiAction.pcGetManagedFieldCount();
	/**
	 * The superclass Class is resolved through the cached static when present, otherwise by name,
	 * and the result is cached.
	 */
	private static Class pcPCSuperclass = ParseTradacomsAction.parseEdiActionClass != null
			? ParseTradacomsAction.parseEdiActionClass
			: (ParseTradacomsAction.parseEdiActionClass = class$("com.elronor.collaboration.rules.actions.ParseEdiAction"));
	protected transient boolean pcVersionInit;

	/**
	 * The checked ClassNotFoundException is turned into NoClassDefFoundError so field initializers
	 * can use this lookup.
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
		ParseTradacomsAction fresh = new ParseTradacomsAction();
		// Only for inserts are the fields reset to defaults, before the state manager is attached.
		if (forInsert)
			fresh.pcClearFields();
		fresh.pcStateManager = sm;
		// Key fields are populated from the given object id.
		fresh.pcCopyKeyFieldsFromObjectId(implDataCache);
		return fresh;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, boolean forInsert) {
		ParseTradacomsAction fresh = new ParseTradacomsAction();
		if (forInsert)
			fresh.pcClearFields();
		fresh.pcStateManager = sm;
		return fresh;
	}

	protected static int pcGetManagedFieldCount() {
		// Zero own fields are added, so the total equals the superclass count.
		return 0 + ParseEdiAction.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int fieldIndex) {
		// For example, with 8 inherited fields, indexes 0 to 7 are delegated upward and 8 or more
		// throw IllegalArgumentException.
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

	protected void pcCopyField(ParseTradacomsAction other, int fieldIndex) {
		if (fieldIndex - pcInheritedFieldCount < 0) {
			super.pcCopyField(other, fieldIndex);
			return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields) {
		ParseTradacomsAction o = (ParseTradacomsAction) other;
		// A different state manager gives IllegalArgumentException, and a shared null manager
		// gives IllegalStateException.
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
		// The read order is unmanaged state, detached state, state manager, id, version,
		// timestamp, then the five flags.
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
			// A true result means the manager has already written the object, so nothing more is
			// written here.
			if (pcStateManager.writeDetached(out))
				return;
		} else {
			// With no manager, the detached state and a null manager slot are written, matching
			// the two readObject calls in readExternal.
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
		// The class, its empty metadata, its superclass, the alias "ParseTradacomsAction" and a
		// template instance are registered with OpenJPA.
		PCRegistry.register(ParseTradacomsAction.parseTradacomsActionClass != null ? ParseTradacomsAction.parseTradacomsActionClass : (ParseTradacomsAction.parseTradacomsActionClass = class$("com.elronor.collaboration.rules.actions.ParseTradacomsAction")), pcFieldNames,
				pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ParseTradacomsAction",
				new ParseTradacomsAction());
	}
	/**
	 * These start as null and are set by the first lookups in the static initializers.
	 */
	static Class parseEdiActionClass;
	static Class parseTradacomsActionClass;

}
