/*
 * Holds what an MLLP listener needs on top of the shared server settings. It is persisted through
 * JPA in a joined table keyed by OID, and it is also streamed by hand through Externalizable. Each
 * setter stores the new value and then passes a fixed change name and that value to the inherited
 * addChange. copy, copyInto and readExternal assign the fields directly instead. writeExternal and
 * readExternal must handle the superclass state first and then the five own fields in one shared
 * order, or read bytes land in the wrong fields.
 */
package com.elronor.collaboration.transport.mllp;

import com.elronor.collaboration.transport.ServerSettings;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Settings of an embedded MLLP server: the framing characters of the messages it accepts, how
 * it acknowledges them and its thread pool.
 */
@Entity
@Table(name = "MllpServerSettings")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class MllpServerSettings extends ServerSettings implements Externalizable
{
	/**
	 * The String representation of this Settings type.
	 */
	public static final String SERVER_TYPE = "MLLP_SERVER";

	/**
	 * The default listening port.
	 */
	public static final int DEFAULT_PORT = 2575;

	/**
	 * These bounds supply the defaults of minThreads and maxThreads below. The setters store
	 * whatever int they are given, without comparing it to these bounds or to each other.
	 */
	public static final int MIN_THREADS = 1;
	public static final int MAX_THREADS = 500;

	/**
	 * Stored by constant name rather than by ordinal, so reordering the AcknowledgementMode
	 * constants leaves stored rows readable; renaming a constant does not.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "AcknowledgementMode")
	public AcknowledgementMode acknowledgementMode = AcknowledgementMode.MLLP;

	@Column(name = "EndBlockCharacter")
	public byte endBlockCharacter = 0x1C;

	@Column(name = "MaxThreads")
	public int maxThreads = MAX_THREADS;

	@Column(name = "MinThreads")
	public int minThreads = MIN_THREADS;

	@Column(name = "StartBlockCharacter")
	public byte startBlockCharacter = 0x0B;

	public MllpServerSettings()
	{
		super();
	}

	public String getServerType()
	{
		return SERVER_TYPE;
	}

	/**
	 * MLLP has no global server.
	 */
	@Override
	protected String getGlobalName()
	{
		return null;
	}

	public int getDefaultPort()
	{
		return DEFAULT_PORT;
	}

	public AcknowledgementMode getAcknowledgementMode()
	{
		return this.acknowledgementMode;
	}

	public void setAcknowledgementMode(AcknowledgementMode acknowledgementMode)
	{
		this.acknowledgementMode = acknowledgementMode;
		// Every setter follows this pattern: assign the field first, then record the change under
		// its own name with the new value.
		addChange("SetAcknowledgementMode", acknowledgementMode);
	}

	public byte getStartBlockCharacter()
	{
		return this.startBlockCharacter;
	}

	public void setStartBlockCharacter(byte startBlockCharacter)
	{
		this.startBlockCharacter = startBlockCharacter;
		addChange("SetStartBlockCharacter", startBlockCharacter);
	}

	public byte getEndBlockCharacter()
	{
		return this.endBlockCharacter;
	}

	public void setEndBlockCharacter(byte endBlockCharacter)
	{
		this.endBlockCharacter = endBlockCharacter;
		addChange("SetEndBlockCharacter", endBlockCharacter);
	}

	public int getMinThreads()
	{
		return this.minThreads;
	}

	public void setMinThreads(int minThreads)
	{
		this.minThreads = minThreads;
		addChange("SetMinThreads", minThreads);
	}

	public int getMaxThreads()
	{
		return this.maxThreads;
	}

	public void setMaxThreads(int maxThreads)
	{
		this.maxThreads = maxThreads;
		addChange("SetMaxThreads", maxThreads);
	}

	@Override
	public Object copy()
	{
		// Starts from a fresh instance with the default values. copyInto then overwrites them,
		// including the inherited state that the superclass copies.
		MllpServerSettings theCopy = new MllpServerSettings();
		copyInto(theCopy);
		return theCopy;
	}

	@Override
	public void copyInto(Object destination)
	{
		// A null destination is ignored rather than failing.
		if (destination == null) {
			return;
		}
		super.copyInto(destination);
		// The superclass copy has already run by this point. The cast throws ClassCastException if
		// the destination is any other kind of settings.
		MllpServerSettings theCopy = (MllpServerSettings) destination;
		// Fields are assigned directly, so unlike the setters, copying makes no addChange call.
		theCopy.acknowledgementMode = this.acknowledgementMode;
		theCopy.endBlockCharacter = this.endBlockCharacter;
		theCopy.maxThreads = this.maxThreads;
		theCopy.minThreads = this.minThreads;
		theCopy.startBlockCharacter = this.startBlockCharacter;
	}

	/**
	 * Complete when the server settings are and both framing characters are set.
	 */
	@Override
	public boolean isComplete()
	{
		// Java bytes are signed, so a framing byte of 0, or any byte from 0x80 up (negative in
		// Java), makes this false. For example, the defaults 0x0B and 0x1C are 11 and 28, so they
		// pass.
		return super.isComplete() && this.startBlockCharacter > 0 && this.endBlockCharacter > 0;
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		// Must mirror writeExternal exactly: superclass state, then mode, end, max, min and start.
		// The mode is read back as an object, so a null mode round-trips as null.
		super.readExternal(input);
		this.acknowledgementMode = (AcknowledgementMode) input.readObject();
		this.endBlockCharacter = input.readByte();
		this.maxThreads = input.readInt();
		this.minThreads = input.readInt();
		this.startBlockCharacter = input.readByte();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(this.acknowledgementMode);
		output.writeByte(this.endBlockCharacter);
		output.writeInt(this.maxThreads);
		output.writeInt(this.minThreads);
		output.writeByte(this.startBlockCharacter);
	}
}
