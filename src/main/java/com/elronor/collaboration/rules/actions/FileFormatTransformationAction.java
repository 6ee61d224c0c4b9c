package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.RecordFileMetadataHelper;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess.RecordAttributes;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess.RecordFormat;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileFactory;
import com.elronor.util.VirtualData;
import com.elronor.util.codec.HexadecimalCodec;

import java.io.IOException;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;

/**
 * File format transformation action class.
 */

@Entity
@Table(name="ActionFileFormatTransformation")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class FileFormatTransformationAction extends Action
{
	/**
	 * The logger name is built from the package and the simple class name, which gives the same
	 * name as the fully qualified class.
	 */
	private static final Logger logger = Logger.getLogger("com.elronor.collaboration.rules.actions." + FileFormatTransformationAction.class.getSimpleName()); //$NON-NLS-1$

	/**
	 * Enum values are persisted by constant name, so renaming a RecordFormat constant makes
	 * existing rows unreadable. For the source side, null here and -1 in the int columns below
	 * mean "take it from the message".
	 */
	@Column(name="SrcRecordFormat")
	@Enumerated(EnumType.STRING)
	private RecordFormat srcRecFormat = null;
	@Column(name="SrcRecordLength") 
	private int srcRecLength = -1;
	@Column(name="SrcPaddingCode") 
	private int srcPaddingCode = -1;
	@Column(name="SrcCharSet") 
	private String srcCharSet = null;

	/**
	 * Null format or -1 length means "take it from the source" at run time.
	 */
	@Column(name="DstRecordFormat")
	@Enumerated(EnumType.STRING)
	private RecordFormat dstRecFormat;
	@Column(name="DstRecordLength") 
	private int dstRecLength;
	@Column(name="DstPaddingCode") 
	private int dstPaddingCode;
	@Column(name="DstCharSet") 
	private String dstCharSet;

	/**
	 * Executes the transform action on the supplied message.
	 * <p>
	 *
	 * @param msgCtx the message context to execute the action on.
	 * @return a list of message contexts that were created as a result of the action. 
	 * There will always be one message context if an action is successful.
	 * 
	 * @throws ActionException if the transformation fails.
	 */
	protected MessageContext[] doAction(MessageContext msgCtx) throws ActionException
	{
		Message message = msgCtx.getMessage();
		// When the action does not apply, the unchanged context is returned so the rule chain
		// continues normally.
		if(!checkIfApplicable(message))
		{
			return new MessageContext[] {msgCtx};
		}

		// Keep a metadata trail of the action attempt that can be checked for by other actions
		setMetadata(message, "RecordTransformationAttempted", Boolean.TRUE.toString()); //$NON-NLS-1$

		// Grab all the relevent informations based on the source protocol attributes and our configuration
		RecordAttributes srcAttributes = getSourceRecordAttributes(message);
		RecordAttributes dstAttributes = getDestinationRecordAttributesFromSource(srcAttributes);

		// Perform the data content transformation
		transform(message, srcAttributes, dstAttributes);

		// The same context is returned, not a new one; the message inside it has been modified in
		// place.
		return new MessageContext[] {msgCtx};
	}

	/**
	 * Validates if this action can be applied to the supplied message.
	 * <p>
	 * 
	 * @param message the message to validate.
	 * @return true if it can be transformed, false if not.
	 */
	private boolean checkIfApplicable(Message message)
	{
		// Make sure we have actual content to represent
		if(message.getContent() == null)
		{
			StringBuilder msg = new StringBuilder();
			msg.append("Message (coreId="); //$NON-NLS-1$
			msg.append(message.getCoreId());
			msg.append(") has no content, skipping transformation"); //$NON-NLS-1$
			logger.warn(msg.toString());
			return false;
		}

		// Make sure we haven't already processed it
		if(Boolean.TRUE.toString().equals(message.getMetadata("RecordTransformationAttempted"))) //$NON-NLS-1$
		{
			StringBuilder msg = new StringBuilder();
			msg.append("Message (coreId="); //$NON-NLS-1$
			msg.append(message.getCoreId());
			msg.append(" was already subjected to a transformation action."); //$NON-NLS-1$
			msg.append("Please make sure the action criteria are mutually exclusives."); //$NON-NLS-1$
			logger.warn(msg.toString());
			return false;
		}

		return true;
	}

	/**
	 * Returns a record attributes object representing the initial encoding of the content array.
	 * <p>
	 * The encoding of the content is based primarly on the supplied message. If the information is not
	 * present, this method will rely on the same data contained in the action's configuration.
	 * Values configured on the action override those of the message.
	 *
	 * @param message the message supplying the information describing the initial encoding of the content.
	 * @return a source record attributes object.
	 * @throws ActionException if no source record attributes could be found. 
	 */
	RecordAttributes getSourceRecordAttributes(Message message) throws ActionException
	{
		// Get the record description message metadata
		RecordFormat recFormat = RecordFileMetadataHelper.getRecordFormat(message, true);
		// The action's configured value wins over the message, so the message's format is only
		// required when the action has none. Both missing is the only failing case.
		if(recFormat == null && srcRecFormat == null)
		{
			throw new ActionException("Local record format is not set"); //$NON-NLS-1$
		}
		// Overwrite the local format with the action's configuration value if present
		if(srcRecFormat != null)
		{
			if(recFormat != null && !recFormat.equals(srcRecFormat))
			{
				StringBuilder msg = new StringBuilder();
				msg.append("Local record format from message (coreId="); //$NON-NLS-1$
				msg.append(message.getCoreId());
				msg.append(", format="); //$NON-NLS-1$
				msg.append(recFormat);
				msg.append(") overridden by the action's configuration (format="); //$NON-NLS-1$
				msg.append(srcRecFormat);
				msg.append(")"); //$NON-NLS-1$
				logger.warn(msg.toString());
			}
			recFormat = srcRecFormat;
		}

		// Get the record description message metadata
		int recLength = RecordFileMetadataHelper.getRecordLength(message, true);
		// -1 means "not set" for both the message and the action. A message length of 80 with an
		// action length of 120 uses 120 and logs a warning. If both are -1, the action fails.
		if(recLength == -1 && srcRecLength == -1)
		{
			throw new ActionException("Local record length is not set"); //$NON-NLS-1$
		}
		// Overwrite the local length with the action's configuration value if present
		if(srcRecLength != -1)
		{
			if(recLength != -1 && recLength != srcRecLength)
			{
				StringBuilder msg = new StringBuilder();
				msg.append("Local record length from message (coreId="); //$NON-NLS-1$
				msg.append(message.getCoreId());
				msg.append(", length="); //$NON-NLS-1$
				msg.append(recLength);
				msg.append(") overridden by the action's configuration (length="); //$NON-NLS-1$
				msg.append(srcRecLength);
				msg.append(")"); //$NON-NLS-1$
				logger.warn(msg.toString());
			}
			recLength = srcRecLength;
		}

		// Get the record description message metadata
		int paddingCode = RecordFileMetadataHelper.getPaddingCode(message, true);
		// Same rule as the length: -1 means unset, and the action's value overrides the message's.
		if(paddingCode == -1 && srcPaddingCode == -1)
		{
			throw new ActionException("Local padding code is not set"); //$NON-NLS-1$
		}
		// Overwrite the local padding code with the action's configuration value if present
		if(srcPaddingCode != -1)
		{
			if(paddingCode != -1 && paddingCode != srcPaddingCode)
			{
				StringBuilder msg = new StringBuilder();
				msg.append("Local padding code from message (coreId="); //$NON-NLS-1$
				msg.append(message.getCoreId());
				msg.append(", code="); //$NON-NLS-1$
				msg.append(paddingCode);
				msg.append(") overridden by the action's configuration (code="); //$NON-NLS-1$
				msg.append(srcPaddingCode);
				msg.append(")"); //$NON-NLS-1$
				logger.warn(msg.toString());
			}
			paddingCode = srcPaddingCode;
		}

		// Grab the character set from the message and override with the action's configuration
		String charSet = RecordFileMetadataHelper.getCharSet(message, true);
		// Unlike the other attributes, a missing character set is not an error. It may reach
		// RecordAttributes as null.
		if(srcCharSet != null)
		{
			// Character set names are compared ignoring case, so "utf-8" versus "UTF-8" logs no
			// override warning.
			if(charSet != null && !charSet.equalsIgnoreCase(srcCharSet))
			{
				StringBuilder msg = new StringBuilder();
				msg.append("Local character set from message (coreId="); //$NON-NLS-1$
				msg.append(message.getCoreId());
				msg.append(", set="); //$NON-NLS-1$
				msg.append(charSet);
				msg.append(") overridden by the action's configuration (set="); //$NON-NLS-1$
				msg.append(srcCharSet);
				msg.append(")"); //$NON-NLS-1$
				logger.warn(msg.toString());
			}
			charSet = srcCharSet;
		}

		// Return the constructed attributes
		return new RecordAttributes(recFormat, recLength, paddingCode, charSet);
	}

	/**
	 * Returns a record attributes object representing an encoding structure based on the supplied source record attributes.
	 * <p>
	 * The encoding of the new structure is based primarly on the action's configuration. If the information is not
	 * present, this method will rebuild it from the source.
	 *
	 * @param srcAttributes attributes describing the initial encoding of the content.
	 * @return a destination record attributes object.
	 * @throws ActionException declared for subclasses and callers; not thrown here.
	 */
	RecordAttributes getDestinationRecordAttributesFromSource(RecordAttributes srcAttributes) throws ActionException
	{
		// Fallback missing attributes from the source of this message; the action's own settings
		// stay unset for the next message
		RecordFormat recFormat = dstRecFormat;
		if(recFormat == null)
		{
			recFormat = srcAttributes.getRecFmt();
		}
		int recLength = dstRecLength;
		if(recLength == -1)
		{
			recLength = srcAttributes.getRecLen();
		}
		String charSet = dstCharSet;
		if(charSet == null)
		{
			charSet = srcAttributes.getCharSet();
		}
		return new RecordAttributes(recFormat, recLength, dstPaddingCode, charSet);
	}

	/**
	 * Transforms the content of the message, using the supplied source and destination attributes for reference.
	 * <p>
	 * Once completed, the message's content will be replaced with the transformed data, and the following metadata fields will be added:
	 * - LocalFileRecordFormat
	 * - LocalFileRecordLength
	 * - LocalFilePaddingChar
	 * - LocalFileCharSet
	 * 
	 * @param message the message which content will be transformed.
	 * @param srcAttributes the encoding source of the message's content.
	 * @param dstAttributes the desired encoding of the message's content.
	 * @throws ActionException if an error occurs while accessing the message's content or if
	 * the file access errors out, or if anything else goes wrong.
	 */
	private void transform(Message message, RecordAttributes srcAttributes, RecordAttributes dstAttributes) throws ActionException
	{
		// Debug
		if(logger.isDebugEnabled())
		{
			StringBuilder msg = new StringBuilder();
			msg.append("Attempting record transformation for message (coreId="); //$NON-NLS-1$
			msg.append(message.getCoreId());
			msg.append("), source attributes "); //$NON-NLS-1$
			msg.append(srcAttributes);
			msg.append(", destination attributes "); //$NON-NLS-1$
			msg.append(dstAttributes);
			logger.debug(msg.toString());
		}

		VirtualData srcVirtualData = message.getContent();
		VirtualData dstVirtualData = new VirtualData();
		boolean contentReplaced = false;
		try
		{
			// Position the source at the beginning
			srcVirtualData.setReadPosMarker(0L);
			// Create source and destination accessors
			RecordFileAccess src = RecordFileFactory.getReaderInstance(srcVirtualData, srcAttributes, srcAttributes);
			// The writer receives both attribute sets because it must know how the incoming
			// records are laid out as well as how to re-encode them. The reader only needs the
			// source layout, so it gets srcAttributes twice.
			RecordFileAccess dst = RecordFileFactory.getWriterInstance(dstVirtualData, srcAttributes, dstAttributes);
			// Copy the src to the dst until the end is reached
			byte[] buffer = new byte[srcAttributes.getRecLen()];
			int numRead = src.read(buffer, 0, buffer.length);
			// A negative count marks the end of the source. A zero count is still passed to write
			// and the loop keeps going.
			while(numRead >= 0)
			{
				dst.write(buffer, 0, numRead);
				numRead = src.read(buffer, 0, buffer.length);
			}
			// Apply the data to the message
			message.setContent(dstVirtualData);
			contentReplaced = true;
			message.setMetadata("LocalFileRecordFormat", dstAttributes.getRecFmt().name()); //$NON-NLS-1$
			message.setMetadata("LocalFileRecordLength", String.valueOf(dstAttributes.getRecLen())); //$NON-NLS-1$
			// The padding code is stored in decimal, not in the hexadecimal form the UI getters
			// produce.
			message.setMetadata("LocalFilePaddingChar", String.valueOf(dstAttributes.getPaddingCode())); //$NON-NLS-1$
			message.setMetadata("LocalFileCharSet", dstAttributes.getCharSet()); //$NON-NLS-1$
		}
		catch(Exception ex)
		{
			// Every failure is wrapped, runtime exceptions included, so callers only ever see
			// ActionException from the copy.
			throw new ActionException("Couldn't perform file record transformation", ex); //$NON-NLS-1$
		}
		finally
		{
			// Free the backend file if the src is no longer being used
			if(contentReplaced)
			{
				srcVirtualData.free();
			}
			// The source is freed only once the new content is set on the message. The destination
			// overflow is closed in every case.
			try
			{
				// Close the temporary storage in every case (either by freing it or setting it as new content)
				dstVirtualData.closeOverflow();
			}
			catch(IOException ex)
			{
				// Catch and log this as an error
				logger.error("Error while trying to close destination VirtualData when applying action on message (coreId=" + message.getCoreId() + ")", ex); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		// Debug
		if(logger.isDebugEnabled())
		{
			logger.debug("Record transformation completed successfully for message (coreId=" + message.getCoreId() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Creates a copy of this action.
	 * <p>
	 * 
	 * @return a deep copy of this object.
	 */
	public FileFormatTransformationAction copy()
	{
		FileFormatTransformationAction theCopy = new FileFormatTransformationAction();
		this.copyInto(theCopy);
		return theCopy;
	}


	/**
	 * Copies this instance into the supplied object.
	 * <p>
	 * 
	 * @param obj the instance object to perform the copy upon.
	 */
	public void copyInto(Object obj)
	{
		// Null and instances of other classes are both rejected. The null case is reported by
		// name, because getClass would fail on it.
		if(!(obj instanceof FileFormatTransformationAction))
		{
			throw new IllegalArgumentException("Invalid destination object type: " + (obj == null ? "null" : obj.getClass().getCanonicalName())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		FileFormatTransformationAction that = (FileFormatTransformationAction) obj;
		that.srcRecFormat = this.srcRecFormat;
		that.srcRecLength = this.srcRecLength;
		that.srcPaddingCode = this.srcPaddingCode;
		that.srcCharSet = this.srcCharSet;
		that.dstRecFormat = this.dstRecFormat;
		that.dstRecLength = this.dstRecLength;
		that.dstPaddingCode = this.dstPaddingCode;
		that.dstCharSet = this.dstCharSet;

		// Chain
		super.copyInto(obj);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Only this class's eight configuration fields are compared; nothing from the superclass
		// takes part.
		if (this == obj)
		{
			return true;
		}
		else if(!(obj instanceof FileFormatTransformationAction))
		{
			return false;
		}

		FileFormatTransformationAction that = (FileFormatTransformationAction) obj;
		if(this.srcRecFormat == null ? that.srcRecFormat != null : !this.srcRecFormat.equals(that.srcRecFormat))
		{
			return false;
		}
		if(this.srcRecLength != that.srcRecLength)
		{
			return false;
		}
		if(this.srcPaddingCode != that.srcPaddingCode)
		{
			return false;
		}
		if(this.srcCharSet == null ? that.srcCharSet != null : !this.srcCharSet.equals(that.srcCharSet))
		{
			return false;
		}

		if(this.dstRecFormat == null ? that.dstRecFormat != null : !this.dstRecFormat.equals(that.dstRecFormat))
		{
			return false;
		}
		if(this.dstRecLength != that.dstRecLength)
		{
			return false;
		}
		if(this.dstPaddingCode != that.dstPaddingCode)
		{
			return false;
		}
		if(this.dstCharSet == null ? that.dstCharSet != null : !this.dstCharSet.equals(that.dstCharSet))
		{
			return false;
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Uses the same eight fields as equals, so equal actions always get equal hash codes. Null
		// strings and formats contribute 0.
		int result = 0;

		result = 31 * result + (srcRecFormat != null ? srcRecFormat.hashCode() : 0);
		result = 31 * result + srcRecLength;
		result = 31 * result + srcPaddingCode;
		result = 31 * result + (srcCharSet != null ? srcCharSet.hashCode() : 0);

		result = 31 * result + (dstRecFormat != null ? dstRecFormat.hashCode() : 0);
		result = 31 * result + dstRecLength;
		result = 31 * result + dstPaddingCode;
		result = 31 * result + (dstCharSet != null ? dstCharSet.hashCode() : 0);

		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append(", "); //$NON-NLS-1$
		sb.append(FileFormatTransformationAction.class.getSimpleName());
		sb.append("["); //$NON-NLS-1$

		// Record length and padding code are always printed, including -1. Null formats and
		// character sets are left out entirely.
		sb.append("srcRecLength="); //$NON-NLS-1$
		sb.append(srcRecLength);
		if(srcRecFormat != null)
		{
			sb.append(", srcRecFormat="); //$NON-NLS-1$
			sb.append(srcRecFormat);
		}
		sb.append(", srcPaddingCode="); //$NON-NLS-1$
		sb.append(srcPaddingCode);
		if(srcCharSet != null)
		{
			sb.append(", srcCharSet="); //$NON-NLS-1$
			sb.append(srcCharSet);
		}

		if(dstRecFormat != null)
		{
			sb.append(", dstRecFormat="); //$NON-NLS-1$
			sb.append(dstRecFormat);
		}
		sb.append(", dstRecLength="); //$NON-NLS-1$
		sb.append(dstRecLength);
		sb.append(", dstPaddingCode="); //$NON-NLS-1$
		sb.append(dstPaddingCode);
		if(dstCharSet != null)
		{
			sb.append(", dstCharSet="); //$NON-NLS-1$
			sb.append(dstCharSet);
		}

		sb.append("]"); //$NON-NLS-1$

		return sb.toString();
	}

	/**
	 * Returns the source records' format to perform a transformation upon.
	 * <p>
	 * 
	 * @return the records' encoding format.
	 */
	public final RecordFormat getSrcRecFormat()
	{
		return this.srcRecFormat;
	}

	/**
	 * Returns the source records' format as a string for the UI.
	 * <p>
	 * 
	 * @return the records' encoding format.
	 */
	public final String getSrcRecFormatForUI()
	{
		// Null means the format comes from the message protocol at run time, and the UI shows a
		// fixed keyword for it.
		if(this.srcRecFormat == null)
		{
			return "USE_PROTOCOL_VALUE"; //$NON-NLS-1$
		}
		else
		{
			return this.srcRecFormat.name();
		}
	}

	/**
	 * Sets the source records' format to perform a transformation upon.
	 * <p>
	 * Use null value if the format will be determined from the protocol at runtime.
	 * 
	 * @param srcRecFormat the records' encoding format.
	 */
	public final void setSrcRecFormat(RecordFormat srcRecFormat)
	{
		this.srcRecFormat = srcRecFormat;
	}

	/**
	 * Returns the source records' length to perform a transformation upon.
	 * <p>
	 * 
	 * @return the records' encoding length.
	 */
	public final int getSrcRecLength()
	{
		return this.srcRecLength;
	}

	/**
	 * Returns the source records' length as a string for the UI.
	 * <p>
	 * 
	 * @return the records' encoding length.
	 */
	public final String getSrcRecLengthForUI()
	{
		// An unset length (-1) is shown as an empty field.
		if(this.srcRecLength == -1)
		{
			return "";
		}
		else
		{
			return Integer.toString(this.srcRecLength);
		}
	}

	/**
	 * Sets the source records' encoding length to perform a transformation upon.
	 * <p>
	 * Use -1 value if the length will be determined from the protocol at runtime.
	 * 
	 * @param srcRecLength the records' encoding length.
	 */
	public final void setSrcRecLength(int srcRecLength)
	{
		this.srcRecLength = srcRecLength;
	}

	/**
	 * Returns the source records' padding char  to perform a transformation upon.
	 * <p>
	 * 
	 * @return the records' padding char.
	 */
	public final int getSrcPaddingCode()
	{
		return this.srcPaddingCode;
	}

	/**
	 * Returns the source records' padding char as a hexadecimal string.
	 * <p>
	 * 
	 * @return the records' padding char.
	 */
	public final String getSrcPaddingCodeAsHexadecimalString()
	{
		return new HexadecimalCodec().toHexString(getSrcPaddingCode());
	}
	
	/**
	 * Sets the source padding code to perform a transformation upon.
	 * <p>
	 * Use -1 value if the padding code will be determined from the protocol at runtime.
	 * 
	 * @param srcPaddingCode the padding character code.
	 */
	public final void setSrcPaddingCode(int srcPaddingCode)
	{
		this.srcPaddingCode = srcPaddingCode;
	}

	/**
	 * Returns the source records' character set to perform a transformation upon.
	 * <p>
	 * 
	 * @return the records' character set.
	 */
	public final String getSrcCharSet()
	{
		return this.srcCharSet;
	}

	/**
	 * Sets the source records' character set to perform a transformation upon.
	 * <p>
	 * Use null value if the character set will be determined from the protocol at runtime.
	 * 
	 * @param srcCharSet the records' character set.
	 */
	public final void setSrcCharSet(String srcCharSet)
	{
		this.srcCharSet = srcCharSet;
	}

	/**
	 * Returns the desired destination record format as a string.
	 * <p>
	 * 
	 * @return the enum constant as a string.
	 */
	public final String getDstRecFormatForUI()
	{
		// Null means the destination format is copied from the source at run time.
		if(this.dstRecFormat == null)
		{
			return "USE_ORIGINAL_FORMAT_VALUE"; //$NON-NLS-1$
		}
		else
		{
			return this.dstRecFormat.name();
		}
	}

	/**
	 * Returns the desired destination record encoding format.
	 * <p>
	 * 
	 * @return the desired destination record encoding format.
	 */
	public final RecordFormat getDstRecFormat()
	{
		return this.dstRecFormat;
	}

	/**
	 * Sets the desired destination record encoding format.
	 * <p>
	 * Use null value if the format will be determined from the original source at runtime.
	 * 
	 * @param dstRecFormat the desired destination record encoding format.
	 */
	public final void setDstRecFormat(RecordFormat dstRecFormat)
	{
		this.dstRecFormat = dstRecFormat;
	}

	/**
	 * Returns the desired destination record length as a string.
	 * <p>
	 * 
	 * @return the length as a string.
	 */
	public final String getDstRecLengthForUI()
	{
		// An unset length (-1) is shown as an empty field.
		if(this.dstRecLength == -1)
		{
			return "";
		}
		else
		{
			return Integer.toString(this.dstRecLength);
		}
	}

	/**
	 * Returns the desired destination record encoding length.
	 * <p>
	 * 
	 * @return the desired destination record encoding length.
	 */
	public final int getDstRecLength()
	{
		return this.dstRecLength;
	}

	/**
	 * Sets the desired destination record encoding length.
	 * <p>
	 * Use -1 value if the length will be determined from the original source at runtime.
	 * 
	 * @param dstRecLength the desired destination record encoding length.
	 */
	public final void setDstRecLength(int dstRecLength)
	{
		this.dstRecLength = dstRecLength;
	}

	/**
	 * Returns the destination records' padding char. 
	 * <p>
	 * 
	 * @return the records' encoding padding char.
	 */
	public final int getDstPaddingCode()
	{
		return this.dstPaddingCode;
	}

	/**
	 * Returns the destination records' padding char as a hexadecimal string.
	 * <p>
	 * 
	 * @return the records' padding char.
	 */
	public final String getDstPaddingCodeAsHexadecimalString()
	{
		return new HexadecimalCodec().toHexString(getDstPaddingCode());
	}

	/**
	 * Sets the destination padding code to perform a transformation upon.
	 * <p>
	 * 
	 * @param dstPaddingCode the padding character code.
	 */
	public final void setDstPaddingCode(int dstPaddingCode)
	{
		this.dstPaddingCode = dstPaddingCode;
	}

	/**
	 * Returns the destination records' character set. 
	 * <p>
	 * 
	 * @return the records' character set.
	 */
	public final String getDstCharSet()
	{
		return this.dstCharSet;
	}

	/**
	 * Sets the destination records' character set to perform a transformation upon.
	 * <p>
	 * Use null value if the character set will be taken from the source at runtime.
	 * 
	 * @param dstCharSet the records' character set.
	 */
	public final void setDstCharSet(String dstCharSet)
	{
		this.dstCharSet = dstCharSet;
	}
}
