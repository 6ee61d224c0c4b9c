/*
 * ASx is a JPA entity in Ediint's single-table hierarchy that fixes its protocol version to "1.0"
 * at construction and limits exchange points to a static set of transport types. The rest is
 * OpenJPA enhancement plumbing: ASx adds no managed fields, so each field-index callback hands
 * indices below the inherited count to Ediint and rejects the rest. writeExternal and readExternal
 * move detached state, the state manager and then each field in one fixed order, which both
 * methods must keep identical. A static block registers the class with PCRegistry, and that
 * registration constructs an ASx while the class is still initializing.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.collaboration.transport.ftp.server.bundled.FtpBundledServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVServerExchangePoint;
import com.elronor.collaboration.transport.jms.AsynchronousJmsExchangePoint;
import com.elronor.collaboration.transport.jms.JmsExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesSslExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.collaboration.transport.sftp.server.bundled.SftpBundledServerExchangePoint;
import com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint;
import com.elronor.xibconnector.exchangepoint.AsynchronousXibExchangePoint;
import com.elronor.xibconnector.exchangepoint.XibExchangePoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Inheritance (strategy=InheritanceType.SINGLE_TABLE)
public class ASx extends Ediint
	implements PersistenceCapable, Externalizable
{
	public static final String PROTOCOL_VERSION = "1.0";

	// One shared set for all ASx instances. Because it is a HashSet, two transports with equal
	// TRANSPORT_TYPE values would produce a single entry.
	private static final Set<String> validExchangePointTypes = new HashSet<String>();


	// This block fills the set during class initialization, before any ASx exists. A new transport
	// is only accepted once its TRANSPORT_TYPE is added here.
	static
	{
		validExchangePointTypes.add(FileSystemExchangePoint.TRANSPORT_TYPE);

		validExchangePointTypes.add(FtpExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(FtpsExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(FtpBundledServerExchangePoint.TRANSPORT_TYPE);

		validExchangePointTypes.add(SftpExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(SftpBundledServerExchangePoint.TRANSPORT_TYPE);

		validExchangePointTypes.add(HttpExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(HttpServerExchangePoint.TRANSPORT_TYPE);

		validExchangePointTypes.add(HttpsExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(HttpsServerExchangePoint.TRANSPORT_TYPE);

		validExchangePointTypes.add(AsynchronousJmsExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(JmsExchangePoint.TRANSPORT_TYPE);

		validExchangePointTypes.add(AsynchronousXibExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(XibExchangePoint.TRANSPORT_TYPE);

		validExchangePointTypes.add(MQSeriesExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(MQSeriesSslExchangePoint.TRANSPORT_TYPE);

		validExchangePointTypes.add(PluggableExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(WebDAVExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(WebDAVServerExchangePoint.TRANSPORT_TYPE);

	}

	
	public ASx()
	{
		super();
		// Runs after Ediint's constructor, so every new ASx, including those made by copy,
		// pcNewInstance and the registry template, starts at PROTOCOL_VERSION.
		setVersion(PROTOCOL_VERSION);
	}

	
	protected String getDefaultProtocolType()
	{
		return "ASx";
	}


	public Object copy()
	{
		// The copy is a fresh ASx, so copyInto fills an object that already carries version "1.0".
		Object theCopy = new ASx();
		copyInto(theCopy);
		return theCopy;
	}


	public boolean isDefaultRouted()
	{
		return true;
	}


	// Returns the static set itself rather than a copy, so a caller that modifies it changes the
	// valid types for every ASx.
	protected Set getValidExchangePointTypes()
	{
		return validExchangePointTypes;
	}
	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}
	
	// Turns a ClassNotFoundException into a NoClassDefFoundError, so an unresolvable name makes
	// the static initializer below fail.
	static Class class$(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException cnf)
		{
			throw new NoClassDefFoundError(cnf.getMessage());
		}
	}
	
	protected void pcClearFields()
	{
		super.pcClearFields();
	}
	// Builds an instance with the given state manager and then copies the key fields out of the
	// object id. With clear false, the constructor's values stay in place.
	public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object oid, boolean clear)
	{
		ASx result = new ASx();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = pcStateManager;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}
	public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clear)
	{
		ASx result = new ASx();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = pcStateManager;
		return result;
	}
	
	// This count is set only in the final static block. Indices below it belong to Ediint, and ASx
	// owns none at or above it.
	private static int pcInheritedFieldCount;
	// This class adds no managed fields of its own
	protected static int pcGetManagedFieldCount (){
		return 0 + Ediint.pcGetManagedFieldCount();
	}
	
	public void pcReplaceField(int fieldIndex)
	{
		// Example: if Ediint manages 18 fields, index 17 gives -1 and is handed to the superclass,
		// while index 18 gives 0 and throws.
		int result = fieldIndex - pcInheritedFieldCount;
		if (result < 0)
		{
			super.pcReplaceField(fieldIndex);
			return;
		}
		throw new IllegalArgumentException();
	}
	public void pcReplaceFields(int[] fields)
	{
		// Fields are processed in array order, so a bad index throws after the earlier entries
		// have already been replaced.
		for (int i = 0; i < fields.length; i++)
			pcReplaceField(fields[i]);
	}
	public void pcProvideField(int fieldIndex)
	{
		int result = fieldIndex - pcInheritedFieldCount;
		if (result < 0)
		{
			super.pcProvideField(fieldIndex);
			return;
		}
		throw new IllegalArgumentException();
	}
	public void pcProvideFields(int[] fields)
	{
		for (int i = 0; i < fields.length; i++)
			pcProvideField(fields[i]);
	}
	protected void pcCopyField(ASx from, int fieldIndex)
	{
		int result = fieldIndex - pcInheritedFieldCount;
		if (result < 0)
		{
			super.pcCopyField(from, fieldIndex);
			return;
		}
		throw new IllegalArgumentException();
	}
	// The cast throws ClassCastException for a non-ASx source. Both objects must share the same
	// state manager, and it must not be null.
	public void pcCopyFields(Object from, int[] fields)
	{
		ASx castobj = (ASx) from;
		if(castobj.pcStateManager != this.pcStateManager)
		throw new IllegalArgumentException();
		if(this.pcStateManager == null)
		throw new IllegalStateException();
		for (int i = 0; i < fields.length; i++)
			pcCopyField(castobj, fields[i]);
	}
	
 	 // Reads must follow writeExternal's order exactly, since the stream carries no field names
 	 // and one shifted read corrupts every later field.
 	 public void readExternal(ObjectInput oi) throws IOException , ClassNotFoundException
	{
		pcReadUnmanaged(oi);
		pcSetDetachedState(oi.readObject());
		// This slot holds null whenever the writer had no state manager, so pcStateManager stays
		// null and the proxy notifications below are skipped.
		pcReplaceStateManager((StateManager) oi.readObject ());
		className = (String) oi.readObject ();
		enabled = oi.readBoolean ();
		exchangePoint = (ExchangePoint) oi.readObject ();
		id = (String) oi.readObject ();
		integration = oi.readBoolean ();
		integrationDeliveries = (List) oi.readObject ();
		// A restored state manager is told about each proxied value right after it is read. Here
		// that value is integrationDeliveries; below they are metadataNames and compressionType.
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(5);
		jpaId = oi.readLong ();
		jpaVersion = oi.readInt ();
		messageSecurity = (MessageSecurity) oi.readObject ();
		metadataNames = (Set) oi.readObject ();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(9);
		name = (String) oi.readObject ();
		party = (Party) oi.readObject ();
		reliableMessaging = (ReliableMessaging) oi.readObject ();
		type = (String) oi.readObject ();
		version = (String) oi.readObject ();
		compressionType = (CompressionType) oi.readObject ();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(15);
		isAckRequested = oi.readBoolean ();
		isCompressed = oi.readBoolean ();
		
	}
	
	protected void pcReadUnmanaged(ObjectInput oi) throws IOException, ClassNotFoundException 
	{
			super.pcReadUnmanaged(oi);
	}
				
	public void writeExternal(ObjectOutput oo) throws IOException
	{
		pcWriteUnmanaged(oo);
		// If writeDetached returns true, the state manager has written everything and no field
		// follows.
		if (pcStateManager != null)
		{
			// The state manager has written the whole detached object itself
			if (pcStateManager.writeDetached(oo))
				return;
		}
		else
		{
			// With no state manager, the detached state and a null take the first two slots, which
			// readExternal reads back.
			oo.writeObject(pcGetDetachedState());
			oo.writeObject(null);
		}
		// Keep this sequence in step with readExternal. For example, adding a field here without
		// the matching read there shifts every later value.
		oo.writeObject(className);
		oo.writeBoolean(enabled);
		oo.writeObject(exchangePoint);
		oo.writeObject(id);
		oo.writeBoolean(integration);
		oo.writeObject(integrationDeliveries);
		oo.writeLong(jpaId);
		oo.writeInt(jpaVersion);
		oo.writeObject(messageSecurity);
		oo.writeObject(metadataNames);
		oo.writeObject(name);
		oo.writeObject(party);
		oo.writeObject(reliableMessaging);
		oo.writeObject(type);
		oo.writeObject(version);
		oo.writeObject(compressionType);
		oo.writeBoolean(isAckRequested);
		oo.writeBoolean(isCompressed);
	}
	
	protected void pcWriteUnmanaged(ObjectOutput oo) throws IOException	
	{
		super.pcWriteUnmanaged(oo);
	}

	
	// The metadata arrays are empty because ASx declares no managed fields. They stay aligned,
	// with length zero each.
	private static String[] pcFieldNames = {};
	
	private static Class[] pcFieldTypes = {};
	
	private static byte[] pcFieldFlags = {};
	
	private static Class pcPCSuperclass;
	protected transient boolean pcVersionInit;
	
	// Register the enhancement metadata with OpenJPA
	static {
		// Static initializers run in text order, so pcInheritedFieldCount is 0 until this line
		// runs. Any field callback made before this point would treat every index as ASx's own.
		pcInheritedFieldCount = Ediint.pcGetManagedFieldCount();
		pcPCSuperclass = class$("com.elronor.collaboration.Ediint");
		pcFieldNames = new String []{};
		pcFieldTypes = new Class []{};
		pcFieldFlags = new byte[]{};
		
		// The new ASx() passed here runs the constructor during class initialization. It comes
		// after validExchangePointTypes has been filled, since that block appears earlier in the
		// text.
		PCRegistry.register(class$("com.elronor.collaboration.ASx"),
			pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
			"ASx", new ASx());
			}
}
