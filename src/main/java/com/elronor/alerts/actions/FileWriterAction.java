/*
 * Writes an activated alert to disk in one of four modes, chosen by an int writer type, and
 * persists its pathname, writer type and formatter as a JPA entity in a joined table. Both invoke
 * overloads switch on that type: append (the default branch, which also catches unlisted values),
 * overwrite, a sequence-numbered name, or a hex-hash-plus-counter unique name. With an
 * XmlFormatter, the append branch hands the pathname to the formatter instead of opening a stream.
 * Accessors and invoke read and write fields through static pcGet/pcSet helpers, which go straight
 * to the field when no StateManager is attached and otherwise notify it. Managed field slots 0 to
 * 2 after the inherited count are formatter, pathname and writerType, in the same order as
 * pcFieldNames and the externalized stream.
 */
package com.elronor.alerts.actions;

import com.elronor.alerts.ActiveAlert;
import com.elronor.alerts.AlertDefinition;
import com.elronor.alerts.InprocessAlert;
import com.elronor.alerts.actions.formatters.AlertFormatter;
import com.elronor.alerts.actions.formatters.XmlFormatter;
import com.elronor.persistence.util.Counter;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.file.FileUtil;

import java.io.Externalizable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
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

/**
 * Writes an Alert to a file. The file can be appended to or overwritten. The
 * file is specified directly.
 */
@Entity()
@Table(name = "alertsFileWriterActions")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class FileWriterAction extends AbstractAlertAction implements PersistenceCapable, Externalizable {
	private static final Logger logger = Logger.getLogger(FileWriterAction.class.getName());

	/**
	 * Target file path; in the sequenced and unique modes it is only a template from which the
	 * real name is derived.
	 */
	@Column(name = "Pathname")
	private String pathname;

	/**
	 * Name of the shared persistent counter; one counter value is used up for each sequenced or
	 * unique file written.
	 */
	public static final String FILENAME_COUNTER = "AlertWriterFileCounter";
	public static final int FILENAME_COUNTER_PREALLOCATE = 100;
	/**
	 * Writer type codes; setWriterType treats the 0..3 range as valid, and invoke sends anything
	 * else to the append branch.
	 */
	public static final int APPEND_TO_FILE = 0;
	public static final int OVERWRITE_FILE = 1;
	public static final int SEQUENTIALLY_NUMBER_FILE = 2;
	public static final int UNIQUELY_NAMED_FILE = 3;

	@Column(name = "WriterType")
	private int writerType = APPEND_TO_FILE;

	/**
	 * Formatter row is persisted and removed along with this action, and the join column is
	 * declared non-null.
	 */
	@OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
	@JoinColumn(name = "FormatterOID", nullable = false)
	@Dependent()
	private AlertFormatter formatter;

	/**
	 * Count of superclass managed fields; subtracting it from an absolute field index gives this
	 * class's slot, so it must be set before the static registration block runs.
	 */
	private static int pcInheritedFieldCount = AbstractAlertAction.pcGetManagedFieldCount();
	private static String[] pcFieldNames;
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags;
	private static Class pcPCSuperclass;
	/**
	 * Marked transient so this flag is not part of default serialization.
	 */
	protected transient boolean pcVersionInit;
	static Class abstractAlertActionClass;
	static Class alertFormatterClass;
	static Class stringClass;
	static Class fileWriterActionClass;

	/**
	 * Creates FileWriterAction.
	 * 
	 * @param pathname
	 *            Pathname of file.
	 * @param formatter
	 *            Alert formatter to use.
	 */
	public FileWriterAction(String pathname, AlertFormatter formatter) {
		this.pathname = pathname;
		// Restates the field default so this constructor always produces an append writer.
		writerType = APPEND_TO_FILE;
		this.formatter = formatter;
	}

	/**
	 * Creates FileWriterAction.
	 * 
	 * @param pathname
	 *            Pathname of file.
	 * @param writerType
	 *            APPEND_TO_FILE, OVERWRITE_FILE, SEQUENTIALLY_NUMBER_FILE or
	 *            UNIQUELY_NAMED_FILE.
	 * @param formatter
	 *            Alert formatter to use.
	 */
	public FileWriterAction(String pathname, int writerType, AlertFormatter formatter) {
		this.pathname = pathname;
		// Stored unchecked, unlike setWriterType, so an out-of-range value is kept; invoke then
		// falls into the append branch.
		this.writerType = writerType;
		this.formatter = formatter;
	}

	public Object copy() {
		// The formatter passed here is a shared reference, but copyInto below replaces it with an
		// independent copy.
		FileWriterAction theCopy = new FileWriterAction(getPathname(), getWriterType(), getFormatter());
		copyInto(theCopy);
		return theCopy;
	}

	/**
	 * Copies superclass state first and then this class's three fields through the pc setters, so
	 * an attached copy's state manager sees each change; a null destination is ignored.
	 */
	public void copyInto(Object destination) {
		if (destination == null) {
			return;
		}
		super.copyInto(destination);

		FileWriterAction theCopy = (FileWriterAction) destination;
		pcSetpathname(theCopy, pcGetpathname(this));
		pcSetwriterType(theCopy, pcGetwriterType(this));
		// Deep-copies the formatter, so this requires a non-null formatter.
		pcSetformatter(theCopy, (AlertFormatter) pcGetformatter(this).copy());
	}

	/**
	 * Gets FileWriterAction's formatter.
	 * 
	 * @return Formatter.
	 */
	public AlertFormatter getFormatter() {
		return pcGetformatter(this);
	}

	/**
	 * Gets pathname.
	 * 
	 * @return Pathname.
	 */
	public String getPathname() {
		return pcGetpathname(this);
	}

	/**
	 * Gets whether writer appends to file.
	 * 
	 * @return True if writer appends, else false.
	 */
	public boolean isAppendWriter() {
		return pcGetwriterType(this) == APPEND_TO_FILE;
	}

	/**
	 * Sets whether to append to file.
	 */
	public void setAppendWriter() {
		pcSetwriterType(this, APPEND_TO_FILE);
	}

	/**
	 * Sets the writer type. If value is not between APPEND_TO_FILE and
	 * UNIQUELY_NAMED_FILE, then APPEND_TO_FILE is assumed.
	 * 
	 * @param writerType
	 *            APPEND_TO_FILE, OVERWRITE_FILE, SEQUENTIALLY_NUMBER_FILE or
	 *            UNIQUELY_NAMED_FILE.
	 */
	public void setWriterType(int writerType) {
		// Range check against the first and last codes, so 7 or -1 becomes APPEND_TO_FILE and 2
		// stays SEQUENTIALLY_NUMBER_FILE.
		if (writerType < APPEND_TO_FILE || writerType > UNIQUELY_NAMED_FILE) {
			pcSetwriterType(this, APPEND_TO_FILE);
		} else {
			pcSetwriterType(this, writerType);
		}
	}

	/**
	 * @return Returns the writerType.
	 */
	public int getWriterType() {
		return pcGetwriterType(this);
	}

	/**
	 * Gets whether writer overwrites file.
	 * 
	 * @return True if writer overwrite, else false.
	 */
	public boolean isOverwriteWriter() {
		return pcGetwriterType(this) == OVERWRITE_FILE;
	}

	/**
	 * Sets whether to overwrite file.
	 */
	public void setOverwriteWriter() {
		pcSetwriterType(this, OVERWRITE_FILE);
	}

	/**
	 * Gets whether writer creates unique files.
	 * 
	 * @return True if writer creates unique files, else false.
	 */
	public boolean isUniqueFileWriter() {
		return pcGetwriterType(this) == UNIQUELY_NAMED_FILE;
	}

	/**
	 * Sets whether to create unique file.
	 */
	public void setUniqueFileWriter() {
		pcSetwriterType(this, UNIQUELY_NAMED_FILE);
	}

	/**
	 * Gets whether writer sequentially number's file.
	 * 
	 * @return True if writer sequentially number's file, else false.
	 */
	public boolean isSequentialWriter() {
		return pcGetwriterType(this) == SEQUENTIALLY_NUMBER_FILE;
	}

	/**
	 * Sets whether to sequentially number file.
	 */
	public void setSequentialWriter() {
		pcSetwriterType(this, SEQUENTIALLY_NUMBER_FILE);
	}

	/**
	 * Write alert to the file.
	 * 
	 * @param activeAlert
	 *            Alert that was activated.
	 */
	public void invoke(com.elronor.alerts.ActiveAlert activeAlert) {
		try {
			FileOutputStream fos = null;
			// Each branch opens a stream on a path derived from pathname and passes it to the
			// formatter; any exception is logged and not rethrown.
			switch (pcGetwriterType(this)) {
				default:
					// For XML the formatter receives the pathname and does the append itself, so
					// no stream is opened here and the method returns at once.
					if (isAppendXmlToExistingFile()) {
						appendXml(activeAlert);
						return;
					} else {
						// The second argument true opens the file in append mode, so output goes
						// after any existing content.
						fos = new FileOutputStream(pcGetpathname(this), true);
						pcGetformatter(this).format(activeAlert, fos);
					}
					break;

				case OVERWRITE_FILE:
					// The single-argument constructor truncates an existing file.
					fos = new FileOutputStream(pcGetpathname(this));
					pcGetformatter(this).format(activeAlert, fos);
					break;

				case SEQUENTIALLY_NUMBER_FILE:
					// Every call takes a new counter value, so each alert lands in its own
					// numbered file.
					fos = new FileOutputStream(createSequencedFilename(pcGetpathname(this)));
					pcGetformatter(this).format(activeAlert, fos);
					break;

				case UNIQUELY_NAMED_FILE:
					fos = new FileOutputStream(createUniqueFilename(pcGetpathname(this)));
					pcGetformatter(this).format(activeAlert, fos);
					break;
			}
		} catch (Exception e) {
			// Only e.toString() is logged, so the stack trace is lost.
			logger.error("Error formatting alert:" + e.toString());
		}
	}

	/**
	 * Writes alert to file.
	 * 
	 * @param ipa
	 *            <code>InprocessAlert</code> that was activated.
	 */
	public void invoke(com.elronor.alerts.InprocessAlert ipa) {
		try {
			AlertDefinition alertDef = ipa.getAlertDefinition();
			// Same four-way dispatch as the ActiveAlert overload, but the formatter receives the
			// alert definition and the complex source data list.
			List sourceData = ipa.getAllComplexSourceData();
			FileOutputStream fos = null;
			switch (pcGetwriterType(this)) {
				default:
					if (isAppendXmlToExistingFile()) {
						appendXml(ipa);
						return;
					} else {
						fos = new FileOutputStream(pcGetpathname(this), true);
						pcGetformatter(this).format(alertDef, sourceData, fos);
					}
					break;

				case OVERWRITE_FILE:
					fos = new FileOutputStream(pcGetpathname(this));
					pcGetformatter(this).format(alertDef, sourceData, fos);
					break;

				case SEQUENTIALLY_NUMBER_FILE:
					fos = new FileOutputStream(createSequencedFilename(pcGetpathname(this)));
					pcGetformatter(this).format(alertDef, sourceData, fos);
					break;

				case UNIQUELY_NAMED_FILE:
					fos = new FileOutputStream(createUniqueFilename(pcGetpathname(this)));
					pcGetformatter(this).format(alertDef, sourceData, fos);
					break;
			}
		} catch (Exception e) {
			logger.error("Error formatting alert:" + e.toString());
		}
	}

	/**
	 * XML append is decided only by the formatter's type, not by whether the file already exists.
	 */
	private boolean isAppendXmlToExistingFile() {
		return isXmlFormatter();
	}

	private boolean isXmlFormatter() {
		return pcGetformatter(this) instanceof XmlFormatter;
	}

	/**
	 * Casts without a check; callers reach it only after isAppendXmlToExistingFile has confirmed
	 * an XmlFormatter.
	 */
	private void appendXml(com.elronor.alerts.ActiveAlert theAlert) {
		((XmlFormatter) getFormatter()).format(theAlert, getPathname());
	}

	private void appendXml(com.elronor.alerts.InprocessAlert theAlert) {
		((XmlFormatter) getFormatter()).format(theAlert, getPathname());
	}

	/**
	 * Sets formatter.
	 * 
	 * @param formatter
	 *            New formatter.
	 */
	public void setFormatter(AlertFormatter formatter) {
		// meaning we need to notify the old one of its final days
		// This prevents abandoned formatters from resting in
		// the database
		if (pcGetformatter(this) != null) {
			// Reassigning an equal formatter is a no-op, so an equal formatter is never removed.
			if (pcGetformatter(this).equals(formatter)) {
				return;
			}

			// The old formatter's remove() runs before the reference is replaced; a null argument
			// is accepted and simply clears the field afterwards.
			pcGetformatter(this).remove();
		}

		pcSetformatter(this, formatter);

	}

	/**
	 * Sets pathname.
	 * 
	 * @param pathname
	 *            New pathname.
	 */
	public void setPathname(String pathname) {
		pcSetpathname(this, pathname);
	}

	protected String createSequencedFilename(String fileName) {
		// The counter value is narrowed from long to int before FileUtil inserts it into the name.
		return FileUtil.insertSequenceNumber(fileName, (int) getFilenameCounter());
	}

	protected String createUniqueFilename(String fileName) {
		File alertFile = new File(fileName);
		// A bare name such as "out.xml" has no parent, so the result has no directory prefix.
		String directory = alertFile.getParent();

		// create a unique name
		String uniqueHash = Integer.toHexString(GUIDGenerator.getInstance().getGUID().hashCode());

		// For example, "/data/alerts/out.xml" with hash "1f3a" and counter 42 gives
		// "/data/alerts/1f3a_42" followed by whatever FileUtil.getExtension returns for the
		// original name, then passed through beautifyPath.
		return FileUtil.beautifyPath((directory == null ? "" : directory + File.separatorChar) + uniqueHash + '_' + getFilenameCounter()
				+ FileUtil.getExtension(fileName));
	}

	private long getFilenameCounter() {
		// Increments and returns the shared named counter; the preallocate value 100 is passed to
		// Counter.getInstance on every call.
		return (Counter.getInstance(FILENAME_COUNTER, FILENAME_COUNTER_PREALLOCATE)).incrementCounter();
	}

	/**
	 * No-argument constructor used by pcNewInstance and the static registration; it leaves
	 * pathname and formatter null.
	 */
	public FileWriterAction() {
		super();
	}

	/**
	 * Turns ClassNotFoundException into an unchecked NoClassDefFoundError so the static
	 * initializer can call it without a try block.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Resets this class's fields after the superclass's; writerType becomes 0, which equals
	 * APPEND_TO_FILE.
	 */
	protected void pcClearFields() {
		super.pcClearFields();
		this.formatter = null;
		this.pathname = null;
		this.writerType = 0;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		// Creates a fresh instance, optionally clears it, attaches the given StateManager, and
		// copies key fields from the object id.
		FileWriterAction result = new FileWriterAction();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		FileWriterAction result = new FileWriterAction();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}

	/**
	 * Three own fields (formatter, pathname, writerType) plus the inherited count; this must match
	 * the switch cases and pcFieldNames.
	 */
	protected static int pcGetManagedFieldCount() {
		return 3 + AbstractAlertAction.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int index) {
		// Converts the absolute index to a local slot; for example, with 5 inherited fields, index
		// 6 gives slot 1, which is pathname.
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(index);
			return;
		}

		// Loads the new value from the StateManager into the matching field; an index past slot 2
		// throws IllegalArgumentException.
		switch (i) {
		case 0:
			this.formatter = (AlertFormatter) pcStateManager.replaceObjectField(this, index);
			return;
		case 1:
			this.pathname = pcStateManager.replaceStringField(this, index);
			return;
		case 2:
			this.writerType = pcStateManager.replaceIntField(this, index);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcReplaceFields(int[] fields) {
		// Applies pcReplaceField to each index in order.
		for (int i = 0; i < fields.length; i++) {
			pcReplaceField(fields[i]);
		}

	}

	/**
	 * Mirror of pcReplaceField: hands the current field value to the StateManager, using the same
	 * slot mapping.
	 */
	public void pcProvideField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(index);
			return;
		}

		switch (i) {
		case 0:
			pcStateManager.providedObjectField(this, index, formatter);
			return;
		case 1:
			pcStateManager.providedStringField(this, index, pathname);
			return;
		case 2:
			pcStateManager.providedIntField(this, index, writerType);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcProvideFields(int[] fields) {
		for (int i = 0; i < fields.length; i++) {
			pcProvideField(fields[i]);
		}

	}

	/**
	 * Copies one field directly from another instance with no StateManager notification; lower
	 * indices go to the superclass.
	 */
	protected void pcCopyField(FileWriterAction other, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(other, index);
			return;
		}

		switch (i) {
		case 0:
			this.formatter = other.formatter;
			return;
		case 1:
			this.pathname = other.pathname;
			return;
		case 2:
			this.writerType = other.writerType;
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcCopyFields(Object fromObject, int[] fields) {
		FileWriterAction other = (FileWriterAction) fromObject;
		// Both instances must share the same StateManager; if both are null this test passes and
		// the next branch throws IllegalStateException instead.
		if (other.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
		}

		else if (this.pcStateManager == null) {
			throw new IllegalStateException();
		}

		else {
			for (int i = 0; i < fields.length; i++) {
				pcCopyField(other, fields[i]);
			}

		}
	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Getter pattern shared by the three fields: with no StateManager it reads the field directly;
	 * otherwise it first reports the access by absolute index so the manager can load the value.
	 */
	private static final AlertFormatter pcGetformatter(FileWriterAction inst) {
		if (inst.pcStateManager == null) {
			return inst.formatter;
		}

		else {
			int field = pcInheritedFieldCount + 0;
			inst.pcStateManager.accessingField(field);
			return inst.formatter;
		}
	}

	/**
	 * Setter pattern: without a StateManager it assigns directly; otherwise the manager receives
	 * the old and new values and does the assignment itself.
	 */
	private static final void pcSetformatter(FileWriterAction inst, AlertFormatter val) {
		if (inst.pcStateManager == null) {
			inst.formatter = val;
			return;
		}

		else {
			int field = pcInheritedFieldCount + 0;
			inst.pcStateManager.settingObjectField(inst, field, inst.formatter, val, 0);
			return;
		}
	}

	private static final String pcGetpathname(FileWriterAction inst) {
		if (inst.pcStateManager == null) {
			return inst.pathname;
		}

		else {
			int field = pcInheritedFieldCount + 1;
			inst.pcStateManager.accessingField(field);
			return inst.pathname;
		}
	}

	private static final void pcSetpathname(FileWriterAction inst, String val) {
		if (inst.pcStateManager == null) {
			inst.pathname = val;
			return;
		}

		else {
			int field = pcInheritedFieldCount + 1;
			inst.pcStateManager.settingStringField(inst, field, inst.pathname, val, 0);
			return;
		}
	}

	private static final int pcGetwriterType(FileWriterAction inst) {
		if (inst.pcStateManager == null) {
			return inst.writerType;
		}

		else {
			int field = pcInheritedFieldCount + 2;
			inst.pcStateManager.accessingField(field);
			return inst.writerType;
		}
	}

	private static final void pcSetwriterType(FileWriterAction inst, int val) {
		if (inst.pcStateManager == null) {
			inst.writerType = val;
			return;
		}

		else {
			int field = pcInheritedFieldCount + 2;
			inst.pcStateManager.settingIntField(inst, field, inst.writerType, val, 0);
			return;
		}
	}

	static {
		// The order here defines the field slots, so it must stay aligned with the switch cases
		// and the get/set helpers.
		pcFieldNames = new String[]{"formatter", "pathname", "writerType"};
		pcFieldTypes = new Class[]{alertFormatterClass == null
				? (alertFormatterClass = loadClass("com.elronor.alerts.actions.formatters.AlertFormatter"))
				: alertFormatterClass, stringClass == null
				? (stringClass = loadClass("java.lang.String"))
				: stringClass, Integer.TYPE};
		pcFieldFlags = new byte[]{21, 26, 26};
		// Registers the field names, types and flags, the superclass, the alias "FileWriterAction"
		// and a template instance with PCRegistry when the class loads.
		PCRegistry.register(fileWriterActionClass == null
				? (fileWriterActionClass = loadClass("com.elronor.alerts.actions.FileWriterAction"))
				: fileWriterActionClass, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass
				= abstractAlertActionClass == null ? (abstractAlertActionClass = loadClass("com.elronor.alerts.actions.AbstractAlertAction"))
				: abstractAlertActionClass, "FileWriterAction", new FileWriterAction());
	}

	@Override
	public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
		// Reading must mirror writeExternal: superclass unmanaged data, detached state, state
		// manager, the two flags, id, version, then formatter, pathname and writerType.
		pcReadUnmanaged(objectInput);

		pcSetDetachedState(objectInput.readObject());
		pcReplaceStateManager((StateManager) objectInput.readObject());
		isEnabled = objectInput.readBoolean();
		isInternallyDisabled = objectInput.readBoolean();

		jpaId = objectInput.readLong();
		jpaVersion = objectInput.readInt();

		// Assigns the fields directly, with no StateManager notification, because they are being
		// restored from the stream.
		this.formatter = (AlertFormatter) objectInput.readObject();
		this.pathname = (String) objectInput.readObject();
		this.writerType = objectInput.readInt();
	}

	@Override
	protected void pcReadUnmanaged(ObjectInput objectInput) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(objectInput);
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// Superclass unmanaged data comes first, matching pcReadUnmanaged at the start of
		// readExternal.
		pcWriteUnmanaged(output);
		// save the detached state
		if (pcStateManager != null) {
			// When the attached StateManager reports it wrote the detached form, none of the
			// remaining fields are written by this method.
			if (pcStateManager.writeDetached(output))
				return;
		} else {
			// Without a StateManager, the detached state and a null state-manager slot are written
			// so readExternal can read both objects back.
			output.writeObject(pcGetDetachedState());
			// and the state manager
			output.writeObject(null);
		}
		output.writeBoolean(isEnabled);
		output.writeBoolean(isInternallyDisabled);

		output.writeLong(jpaId);
		output.writeInt(jpaVersion);

		output.writeObject(this.formatter);
		output.writeObject(this.pathname);
		output.writeInt(this.writerType);
	}

	@Override
	protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
		super.pcWriteUnmanaged(output);

	}

}
