/*
 * Models the persistent states a Message passes through, stored in the MessageStates table with a
 * class-name discriminator so each row reloads as its concrete subclass. Entering a state records
 * the transition time and content size and, when the message has content, runs a BackupTask.
 * States are ordered by their index and linked to a previous state and an exchange point. The
 * public getters and setters reach each persistent field through static pc accessors, which notify
 * the OpenJPA StateManager when one is attached. The field-index switches, the registry arrays and
 * the Externalizable methods all depend on one fixed, alphabetical field order. A lazily built set
 * gathers the TYPE constants of persistent subclasses that declare one.
 */
package com.elronor.collaboration;

import com.dalrolia.haboob.util.StreamUtil;
import com.elronor.collaboration.transport.BackupTask;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.lang.Copyable;
import com.elronor.persistence.providers.jpa.PersistentClassLoader;
import com.elronor.util.VirtualData;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * Subclasses supply getName and getDoBackup; the name also serves as the type, both as the
 * starting value of the type column and as the value behind getType and isType. The class
 * implements PersistenceCapable itself, so the pc methods below must agree with each other and
 * with the field list registered in the static block.
 */
@Entity
@DataCache(name="messages")
@Table(name="MessageStates")
@DiscriminatorColumn(name="Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
		value={"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
		justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class MessageState implements Serializable, Comparable, Copyable, PersistenceCapable, Externalizable {

	private static final Logger logger = Logger.getLogger(MessageState.class);
	
	// These strings match the Java field names message, type and transitionTime, so they can refer
	// to those persistent fields by name.
	public static final String MESSAGE = "message";
	public static final String TYPE_FIELD = "type";
	public static final String TRANSITION_TIME = "transitionTime";

	// Primary key filled in by the persistence layer on insert; it holds 0 until then. It is also
	// the value wrapped in the LongId built by pcNewObjectIdInstance.
	@Id
	@Column(name="OID")
	@GeneratedValue
	public long jpaId;
	
	// Optimistic-lock version. A non-zero value is one of the signals pcIsDetached uses to report
	// a detached instance.
	@Version
	@Column(name="JdoVersion")
	public int jpaVersion;
	
    // Owning message, loaded lazily, and persisted along with this state because of the PERSIST
    // cascade. reject, canTransitionTo and doEnter all dereference it.
    @ManyToOne(cascade = CascadeType.PERSIST, fetch=FetchType.LAZY)
    @JoinColumn(name="MessageOID")
	public Message message;
    
    @Column(name="BackupFilename")
	public String backupFilename;
    
    @Column(name="Type")
	public String type;

    @Column(name="Data")
	public String data;
    
    @Column(name="TransitionTime")
	public long transitionTime;
    
    @Column(name="MessageContentSize")
	public long messageContentSize;
    
    // Position of this state within its message's sequence of states; compareTo orders states by
    // this value alone.
    @Column(name="StateIndex")
	public long index = 0L;

    // Link to the state that came before this one, so each state points back along its message's
    // chain of states.
    @OneToOne(cascade = CascadeType.PERSIST, fetch=FetchType.LAZY)
    @JoinColumn(name="PreviousStateOID")
	public MessageState previousState;
    
    @OneToOne(cascade = CascadeType.PERSIST, fetch=FetchType.LAZY)
    @JoinColumn(name="CurrentExchangePointOID")
	public ExchangePoint currentExchangePoint;
	
	// Cache for getMessageStateTypes; it stays null until the first call and is then reused for
	// the life of the class.
	private static HashSet<String> messageStateTypes;

	// getType returns the subclass's getName, so a new instance starts with its type column set to
	// the state name rather than null.
	public MessageState() {
		// Give the type field a default value of the name of the state.
		type = getType( );
	}

	// Creates a fresh instance of the same concrete class through its no-argument constructor. Any
	// reflective failure is logged as fatal and rethrown unchecked, so copy never returns null.
	public MessageState newInstance() {
		try {
			return this.getClass().newInstance();
		} catch (Exception e) {
			logger.fatal("Error creating new MessageState instance.", e);
			throw new RuntimeException("Error creating new MessageState instance.", e);
		}
	}
	
	// Instantiates a state from a fully qualified class name. A name that is not a MessageState
	// subclass fails with a ClassCastException after the object has already been built.
	public static MessageState createMessageState(String messageStateName)
	throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		return (MessageState)Class.forName(messageStateName).newInstance();
	}

	/**
	 * Returns a collection containing the values of all the message states' TYPE constant.  All
	 * message states store their TYPE in a static public String field.  This method iterates
	 * through all MessageState subclasses and fishes out the TYPE field so we can build a set
	 * of all MessageStates.
	 * 
	 * @return a Set of Strings containing the string values of the message state types.
	 */
	public static synchronized Set<String>getMessageStateTypes() {
		// The set is built only on the first call; later calls return the same cached set, and the
		// method's lock keeps two threads from building it at once.
		if (messageStateTypes == null) {
			messageStateTypes = new HashSet<String>();
			String messageStateName = MessageState.class.getName();

			// Iterate through all the persistent classes and fetch the TYPE field out
			// of each one that is a MessageState subclass.
			Class[] classes = PersistentClassLoader.getInstance().getPersistentClasses().toArray(new Class[0]);
			// Each persistent class is tested by walking up its superclass chain, so direct and
			// indirect subclasses of MessageState are both found. MessageState itself is skipped
			// because the walk starts at its superclass.
			for (Class clazz : classes ) {
				// check to see whether the current class extends MessageState.class
				Class superClass = clazz.getSuperclass();
				// The walk ends at null, after Object, when a class turns out not to descend from
				// MessageState.
				while (superClass != null) {
					if (messageStateName.equals(superClass.getName())) {
						try {
							// getField also finds public fields inherited from a superclass, so a
							// subclass without its own TYPE contributes its parent's value, and
							// the set removes the duplicate.
							Field field = clazz.getField("TYPE");
							// Passing null reads the field statically. A TYPE that is an instance
							// field or not a String raises an exception that the general catch
							// below logs, and that class is then skipped.
							String type = (String)field.get(null);
							messageStateTypes.add(type);
						}
						catch (NoSuchFieldException nsfe) {
							// No worries, just move along.
						}
						catch (Exception e) {
							logger.warn("Error while building the set of MessageStates while " +
											"processing class " + clazz.getName(), e);
						}
						// Once MessageState is found in the chain the class has been handled, so
						// the walk stops instead of climbing further.
						break;
					}
					superClass = superClass.getSuperclass();
				}
			}
		}

		return messageStateTypes;
	}

	// As with every getter here, the pc accessor lets an attached StateManager load the field
	// before it is read.
	public long getJpaId() {
		return pcGetjpaId(this);
	}
	
	public int getJpaVersion() {
	    return pcGetjpaVersion(this);
	}
		
	
	/**
	 * Returns the name of the state.  This method is abstract because the value of the name varies 
	 * depending on which state is being instantiated.
	 * 
	 * @return the name of the state as a string.
	 */
	public abstract String getName();

	/**
	 * Returns a flag if backup of the message should be done when entering this state.
	 * 
	 * @return true if the message should be backed up when entering this state
	 */
	public abstract boolean getDoBackup();

	/**
	 * Returns true if this state is a final state or false otherwise.  Most states are not final
	 * so we provide a default implementation that always returns false.  A state can
	 * override this in order to be marked final.
	 * 
	 * @return true if this state is final; false if it isn't
	 */
	public boolean isFinal() {
		return false;
	}

	// The stored value is milliseconds since the epoch, and a new Date is built on each call;
	// before doEnter runs, it is the epoch itself.
	public Date getTransitionTime() {
		return new Date(pcGettransitionTime(this));
	}

	public ExchangePoint getCurrentExchangePoint() {
		return pcGetcurrentExchangePoint(this);
	}

	public void setCurrentExchangePoint(ExchangePoint exchangePoint) {
		pcSetcurrentExchangePoint(this, exchangePoint);
	}

	// Returns the subclass name, not the persisted type column, so a type changed by copyInto or
	// by loading from the database does not show here.
	public String getType() {
		return getName();
	}

	/**
	 * Returns true if this states type is the same as the given type.
	 *
	 * @return	true if this state's type is the same as the given type and false if it isn't
	 */
	public boolean isType(final String type) {
		// Compares against getName, so a null argument yields false, while a subclass whose
		// getName returns null throws.
		return getType().equals(type);
	}

	public String getData() {
		return pcGetdata(this);
	}

	public void setData(String data) {
		pcSetdata(this, data);
	}

	public long getIndex() {
		return pcGetindex(this);
	}
	
	public void setIndex(long index) {
		pcSetindex(this, index);
	}
	
	public String getBackupFilename() {
		return pcGetbackupFilename(this);
	}
	
	public void setTransitionTime(long transitionTime) {
		pcSettransitionTime(this, transitionTime);
	}

	public void setBackupFilename(String backupFilename) {
		pcSetbackupFilename(this, backupFilename);
	}

	public long getMessageContentSize() {
		return pcGetmessageContentSize(this);
	}

	public void setMessageContentSize(long messageContentSize) {
		pcSetmessageContentSize(this, messageContentSize);
	}
		
	// Rejection is recorded on the owning message rather than on this state; after that, the base
	// canTransitionTo turns down transitions whenever the message reports itself rejected.
	public void reject(EventType eventType, ExtendedEventContent content) {
		pcGetmessage(this).setRejectedState(eventType, content);
	}

	// Public entry point kept separate from doEnter so subclasses can override the protected step
	// and still be entered the same way.
	public void enter() {
		// Just call doEnter here.
		doEnter();
	}

	// Subclasses that override this and still want the timestamp, size and backup must call it
	// themselves.
	protected void doEnter() {
		if (logger.isDebugEnabled()) {
			logger.debug("Entering " + this.getName() + " state.");
		}

		// save off the transition time of the state and the size of the message content
		pcSettransitionTime(this, System.currentTimeMillis());
		// Content size is the length of the message content, or 0 when there is none. For example,
		// content of length 1200 stores 1200.
		pcSetmessageContentSize(this, getMessage().hasContent()?getMessage().getContent().length() : 0L);
		
		// A backup runs only when the message has content, so a state entered with empty content
		// writes no backup.
		if (getMessage().hasContent()) {
			new BackupTask(getMessage()).execute();
		}
    }
	
	// Only logs at debug level; it touches no persistent field.
	public void leave() {
		if (logger.isDebugEnabled()) {
			logger.debug("Leaving " + this.getName() + " state.");
		}
	}
	
	public Message getMessage() {
		return pcGetmessage(this);
	}

	public void setMessage(Message message) {
		pcSetmessage(this, message);
	}

	public void setPreviousState(MessageState previousState) {
		pcSetpreviousState(this, previousState);
	}
	
	public MessageState getPreviousState() {
		return pcGetpreviousState(this);
	}
	
	// Returns null when no backup file name is set, and throws FileNotFoundException when the name
	// points to nothing or to a directory.
	public VirtualData loadContentFromBackupFile() throws IOException {

		if (pcGetbackupFilename(this) == null) {
			return null;
		}
		
		File backupFile = new File(pcGetbackupFilename(this));
		// The existence and directory checks happen before the stream is opened, so a missing file
		// fails with a clear message instead of a bare open error.
		if (!(backupFile.exists()) || backupFile.isDirectory()) {
			throw new FileNotFoundException("Backup file " + pcGetbackupFilename(this) + " does not exist or is a directory.");
		}
		
		// Read data from the backup file
		FileInputStream backupStream = new FileInputStream(pcGetbackupFilename(this));
		try {
			// The starting buffer is the smaller of the configured start size and the file length.
			// For example, a 1000-byte file with a start size of 4096 gives 1000. Because the
			// minimum is taken first, the int cast only ever receives the smaller of the two
			// values.
			int startBuffSize = (int)Math.min(VirtualData.getStartBufferSize(), backupFile.length());
			VirtualData content = new VirtualData(startBuffSize, VirtualData.getMaxBufferSize());
			content.readFrom(backupStream);
			return content;
		} finally {
			// The finally block closes the stream whether readFrom succeeds or throws.
			StreamUtil.ensureClosed(backupStream);
		}
	}

	// Persists the whole owning message, so this state is saved through the message rather than on
	// its own.
	protected void storeMessage() {
		getMessage().persist();
	}
	
	
	/* ********************************************************** */
	/* Comparable Interface Implementation */
	/* ********************************************************** */
	
	/**
	 * This method compares two states based on their index.  States are always compared relative
	 * to other states for the same message.  Logic to compare two States for different messages
	 * has not been implemented.
	 * 
	 * @param o - the MessageState this state is to be compared to.
	 * @return  int return value indicating the ordering of the states.
	 */
	public int compareTo(Object o) {
		// Only the index is compared. For example, index 2 against 5 gives -1, 5 against 5 gives
		// 0, and 7 against 5 gives 1. A non-MessageState argument throws ClassCastException.
		return pcGetindex(this) < pcGetindex((MessageState)o) ? -1 
			 : pcGetindex(this) == pcGetindex((MessageState)o) ? 0 : 1;
	}
	
	/**
	 * A hook to determine if a transition from this state to the given state should be allowed
	 * to proceed.  States can overwrite this method to prevent invalid transitions and/or disallow
	 * or allow specific operations.  The basic implementation returns false if the message
	 * has been rejected and true otherwise.
	 * 
	 * More complex logic to prevent all invalid transitions could be implemented but is beyond
	 * the scope of this comment.
	 * 
	 * @param messageState the MessageState we're attempting to transition to.
	 * @return true if it is valid to transition to this state and false otherwise.
	 */
	public boolean canTransitionTo(MessageState messageState) {
		// The target state is not examined by this base rule; only the owning message's rejection
		// decides.
		return !pcGetmessage(this).isRejected();
	}

	
	
	/* ********************************************************** */
	/* Copyable Interface Implementation */
	/* ********************************************************** */
	
	public Object copy() {

		// The copy has the same concrete class as this state, then copyInto fills in the shared
		// fields.
		Object copy = newInstance();
		copyInto(copy);
		return copy;
	}

	
	// Copies the eight fields that equals and hashCode use, leaving the target's previousState,
	// jpaId and jpaVersion untouched. That makes a copy equal to its source. A null target is
	// ignored, and a target that is not a MessageState throws ClassCastException.
	public void copyInto(Object o) {

		if (o == null) {
			return;
		}
		
		MessageState messageState = (MessageState) o;
		
		// The setters go through the target's pc accessors, so a managed target's StateManager
		// records each change.
		pcSetmessage(messageState, pcGetmessage(this));
		pcSetbackupFilename(messageState, pcGetbackupFilename(this));
		pcSettype(messageState, pcGettype(this));
		pcSetdata(messageState, pcGetdata(this));
		pcSettransitionTime(messageState, pcGettransitionTime(this));
		pcSetmessageContentSize(messageState, pcGetmessageContentSize(this));
		pcSetindex(messageState, pcGetindex(this));
		pcSetcurrentExchangePoint(messageState, pcGetcurrentExchangePoint(this));
	}
	
	
	/* ********************************************************** */
	/* Standard Class Overrides */
	/* ********************************************************** */
	
	public boolean equals(Object o) {
		// Equality covers the same eight fields that hashCode mixes and copyInto copies; the
		// primary key, version and previousState take no part.
		if (this == o) {
			return true;
		}
		if (!(o instanceof MessageState)) {
			return false;
		}

		final MessageState messageState = (MessageState) o;

		// The cheap primitive comparisons come first, so most unequal pairs are rejected before
		// any string or entity equals is called.
		if (this.pcGetindex(this) != messageState.pcGetindex(messageState)) {
			return false;
		}
		if (this.pcGetmessageContentSize(this) != messageState.pcGetmessageContentSize(messageState)) {
			return false;
		}
		if (this.pcGettransitionTime(this) != messageState.pcGettransitionTime(messageState)) {
			return false;
		}
		if (this.pcGetbackupFilename(this) != null ? 
				!this.pcGetbackupFilename(this).equals(messageState.pcGetbackupFilename(messageState)) : 
					messageState.pcGetbackupFilename(messageState) != null) {
			return false;
		}
		if (this.pcGetdata(this) != null ? !this.pcGetdata(this).equals(messageState.pcGetdata(messageState)) : messageState.pcGetdata(messageState) != null) {
			return false;
		}
		if (this.pcGetmessage(this) != null ? !this.pcGetmessage(this).equals(messageState.pcGetmessage(messageState)) : messageState.pcGetmessage(messageState) != null) {
			return false;
		}
		if (this.pcGettype(this) != null ? !this.pcGettype(this).equals(messageState.pcGettype(messageState)) : messageState.pcGettype(messageState) != null) {
			return false;
		}
		return this.pcGetcurrentExchangePoint(this) != null ? 
			this.pcGetcurrentExchangePoint(this).equals(messageState.pcGetcurrentExchangePoint(messageState)) : 
				messageState.pcGetcurrentExchangePoint(messageState) == null;

	}

	// Combines the eight fields compared in equals, each multiplied in with 29; nulls count as 0.
	// That keeps equal states on equal hash codes.
	public int hashCode() {
		int result = pcGetmessage(this) != null? pcGetmessage(this).hashCode() : 0;
		result = 29 * result + (pcGetbackupFilename(this) != null? pcGetbackupFilename(this).hashCode() : 0);
		result = 29 * result + (pcGettype(this) != null ? pcGettype(this).hashCode() : 0);
		result = 29 * result + (pcGetdata(this) != null ? pcGetdata(this).hashCode() : 0);
		// Long fields are folded into an int by XORing their upper and lower 32 bits. A value
		// below 2^32, such as 1000, folds to itself.
		result = 29 * result + (int) (pcGettransitionTime(this) ^ (pcGettransitionTime(this) >>> 32));
		result = 29 * result + (int) (pcGetmessageContentSize(this) ^ (pcGetmessageContentSize(this) >>> 32));
		result = 29 * result + (int) (pcGetindex(this) ^ (pcGetindex(this) >>> 32));
		result = 29 * result + (pcGetcurrentExchangePoint(this) != null ? pcGetcurrentExchangePoint(this).hashCode() : 0);
		return result;
	}

	// Reads the setting from the default exchange point settings held by the ExchangePointManager
	// singleton, not from this state.
	protected boolean getDoBackupInMessageHandler() {
		return ExchangePointManager.getInstance().getDefaultExchangePointSettings().getBackupInMessageHandler();
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
// Begin PersistenceCapable Methods...

	private static int pcInheritedFieldCount;
	// Class objects cached on first use by the ternary lookups below, so each name is resolved
	// through classForName at most once.
	static Class stringClass;
	static Class exchangePointClass;
	static Class messageClass;
	static Class messageStateClass;
	// Persistent field names in alphabetical order. Position here is the field index that the
	// switch cases, accessor offsets, pcFieldTypes and pcFieldFlags all assume, so adding or
	// reordering a field means changing all of them together.
	private static String[] pcFieldNames = new String[] 
                             { 
        						"backupFilename", 
        						"currentExchangePoint", 
        						"data", 
        						"index", 
        						"jpaId", 
        						"jpaVersion", 
        						"message", 
        						"messageContentSize", 
        						"previousState", 
        						"transitionTime", 
        						"type" 
                             };
	// Field types in the same order as pcFieldNames. Static initializers run in textual order, so
	// the cache fields are still null here and get filled by these expressions.
	private static Class[] pcFieldTypes = new Class[] 
        						{
                          			(stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), 
                          			(exchangePointClass != null) ? exchangePointClass : (exchangePointClass = classForName("com.elronor.collaboration.transport.ExchangePoint")), 
                          			(stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), 
                          			Long.TYPE, 
                          			Long.TYPE, 
                          			Integer.TYPE, 
                          			(messageClass != null) ? messageClass : (messageClass = classForName("com.elronor.collaboration.Message")), 
                          			Long.TYPE, 
                          			(messageStateClass != null) ? messageStateClass : (messageStateClass = classForName("com.elronor.collaboration.MessageState")), 
                          			Long.TYPE, 
                          			(stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String"))
        						};
    // One flag per field, in pcFieldNames order, handed unchanged to the registry with the names
    // and types.
    private static byte[] pcFieldFlags = new byte[] 
                            {
                                26, 21, 26, 26, 26, 21, 21, 26, 21, 26, 26 
                            };
    // Stays null in this class, which tells the registry there is no persistent superclass.
    private static Class pcPCSuperclass;
    
    static {
        // Registers this class's metadata with OpenJPA. It sits after the three arrays because
        // static initialization runs in textual order and the arrays must already be filled.
        PCRegistry.register((messageStateClass != null) ? messageStateClass : (messageStateClass = classForName("com.elronor.collaboration.MessageState")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MessageState", null);
    }
    
    // Set once a version value has been loaded or assigned; pcIsDetached treats it as a sign of a
    // detached instance even while jpaVersion is 0.
    protected transient boolean pcVersionInit;
    // Manager attached by OpenJPA. When it is null, the instance is unmanaged and the accessors
    // read and write fields directly.
    protected transient StateManager pcStateManager;
    // Opaque detached state, stored and returned without inspection, and carried through
    // writeExternal and readExternal.
    private transient Object pcDetachedState;

	public int pcGetEnhancementContractVersion() {
		return 2;
	}
	
	// Turns the checked ClassNotFoundException into a NoClassDefFoundError so the lookup can run
	// inside static initializers, which cannot throw checked exceptions.
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
	
    // Resets every persistent field to its Java default. type becomes null here, unlike in the
    // constructor, which sets it from getName.
    protected void pcClearFields() {
        backupFilename = null;
        currentExchangePoint = null;
        data = null;
        index = 0L;
        jpaId = 0L;
        jpaVersion = 0;
        message = null;
        messageContentSize = 0L;
        previousState = null;
        transitionTime = 0L;
        type = null;
    }

    // MessageState is abstract, so a new instance cannot be made from this class, and both
    // overloads always throw.
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear) {
        throw new UserException();
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clear) {
        throw new UserException();
    }

    // Must equal the length of pcFieldNames, which is 11.
    protected static int pcGetManagedFieldCount() {
        return 11;
    }

    // Stores a value supplied by the StateManager into the field at the given absolute index.
    // pcInheritedFieldCount is never assigned in this class and so stays 0, making the offset
    // equal the index; for example, index 3 selects case 3 and fills index.
    public void pcReplaceField(int fieldIndex) {
    	
        // A negative offset would name a field owned by a superclass, which this class does not
        // handle, so it is rejected.
        int offset = fieldIndex - pcInheritedFieldCount;
        
        if (offset < 0) {
            throw new IllegalArgumentException();
        }

        switch (offset) {

	        case 0:
	            backupFilename = pcStateManager.replaceStringField(this, fieldIndex);
	            break;
	
	        case 1:
	            currentExchangePoint = (ExchangePoint) pcStateManager.replaceObjectField(this, fieldIndex);
	            break;
	
	        case 2:
	            data = pcStateManager.replaceStringField(this, fieldIndex);
	            break;
	
	        case 3:
	            index = pcStateManager.replaceLongField(this, fieldIndex);
	            break;
	
	        case 4:
	            jpaId = pcStateManager.replaceLongField(this, fieldIndex);
	            break;
	
	        case 5:
	            jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
	            // Loading the version through the manager also marks it initialized, matching
	            // pcSetjpaVersion.
	            pcVersionInit = true;
	            break;
	
	        case 6:
	            message = (Message) pcStateManager.replaceObjectField(this, fieldIndex);
	            break;
	
	        case 7:
	            messageContentSize = pcStateManager.replaceLongField(this, fieldIndex);
	            break;
	
	        case 8:
	            previousState = (MessageState) pcStateManager.replaceObjectField(this, fieldIndex);
	            break;
	
	        case 9:
	            transitionTime = pcStateManager.replaceLongField(this, fieldIndex);
	            break;
	
	        case 10:
	            type = pcStateManager.replaceStringField(this, fieldIndex);
	            break;

	        default:
	            throw new IllegalArgumentException();
        }
    }

    // Applies pcReplaceField to each index in order; an invalid index stops the loop with an
    // exception after earlier fields are already replaced.
    public void pcReplaceFields(int fieldIndices[]) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcReplaceField(fieldIndices[i]);
        }
    }

    // Opposite direction from pcReplaceField: it hands the current value of the indexed field to
    // the StateManager. The cases must follow the same order as pcFieldNames.
    public void pcProvideField(int fieldIndex) {
        int offset = fieldIndex - pcInheritedFieldCount;
        if (offset < 0) {
            throw new IllegalArgumentException();
        }

        switch (offset) {

	        case 0:
	            pcStateManager.providedStringField(this, fieldIndex, backupFilename);
	            break;
	
	        case 1:
	            pcStateManager.providedObjectField(this, fieldIndex, currentExchangePoint);
	            break;
	
	        case 2:
	            pcStateManager.providedStringField(this, fieldIndex, data);
	            break;
	
	        case 3:
	            pcStateManager.providedLongField(this, fieldIndex, index);
	            break;
	
	        case 4:
	            pcStateManager.providedLongField(this, fieldIndex, jpaId);
	            break;
	
	        case 5:
	            pcStateManager.providedIntField(this, fieldIndex, jpaVersion);
	            break;
	
	        case 6:
	            pcStateManager.providedObjectField(this, fieldIndex, message);
	            break;
	
	        case 7:
	            pcStateManager.providedLongField(this, fieldIndex, messageContentSize);
	            break;
	
	        case 8:
	            pcStateManager.providedObjectField(this, fieldIndex, previousState);
	            break;
	
	        case 9:
	            pcStateManager.providedLongField(this, fieldIndex, transitionTime);
	            break;
	
	        case 10:
	            pcStateManager.providedStringField(this, fieldIndex, type);
	            break;

	        default:
	            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int fieldIndices[]) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcProvideField(fieldIndices[i]);
        }
    }

    // Copies a single field straight from another instance, bypassing both accessors and manager
    // notification.
    protected void pcCopyField(MessageState source, int fieldIndex) {
        
    	int offset = fieldIndex - pcInheritedFieldCount;
        if (offset < 0) {
            throw new IllegalArgumentException();
        }

        switch (offset) {

	        case 0:
	            backupFilename = source.backupFilename;
	            break;
	
	        case 1:
	            currentExchangePoint = source.currentExchangePoint;
	            break;
	
	        case 2:
	            data = source.data;
	            break;
	
	        case 3:
	            index = source.index;
	            break;
	
	        case 4:
	            jpaId = source.jpaId;
	            break;
	
	        case 5:
	            jpaVersion = source.jpaVersion;
	            break;
	
	        case 6:
	            message = source.message;
	            break;
	
	        case 7:
	            messageContentSize = source.messageContentSize;
	            break;
	
	        case 8:
	            previousState = source.previousState;
	            break;
	
	        case 9:
	            transitionTime = source.transitionTime;
	            break;
	
	        case 10:
	            type = source.type;
	            break;

	        default:
	            throw new IllegalArgumentException();
        }
    }

    // Copying is allowed only between instances that share the same non-null StateManager; a
    // mismatch throws IllegalArgumentException, and two unmanaged instances throw
    // IllegalStateException.
    public void pcCopyFields(Object other, int fieldIndices[]) {
        
    	MessageState pc = (MessageState)other;
        // This is a reference comparison, so two distinct manager objects are treated as different
        // even if they are equivalent.
        if (pc.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }

        for (int i = 0; i < fieldIndices.length; i++) {
            pcCopyField(pc, fieldIndices[i]);
        }
    }
    
    // This and the status queries below return neutral defaults (null or false) for an unmanaged
    // instance and otherwise forward the call to the StateManager.
    public Object pcGetGenericContext() {
        if (pcStateManager == null) {
            return null;
        }
        else {
            return pcStateManager.getGenericContext();
        }
    }
    
    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        }
        else {
            return pcStateManager.fetchObjectId();
        }
    }
    
    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        }
        else {
            return pcStateManager.isDeleted();
        }
    }
    
    // The manager is copied to a local before the library's dirty check runs, and the same manager
    // is then asked whether the instance is dirty.
    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        }
        else {
        	StateManager sm = pcStateManager;
        	RedefinitionHelper.dirtyCheck(sm);
            return sm.isDirty();
        }
    }

    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        }
        else {
            return pcStateManager.isNew();
        }
    }

    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        }
        else {
            return pcStateManager.isPersistent();
        }
    }

    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        }
        else {
            return pcStateManager.isTransactional();
        }
    }

    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        }
        else {
            return pcStateManager.serializing();
        }
    }
    
    public void pcDirty(String fieldName) {
        if (pcStateManager == null) {
            return;
        }
        else {
            pcStateManager.dirty(fieldName);
            return;
        }
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    // Without a manager, the raw version field is returned boxed in an Integer; otherwise the
    // manager supplies it.
    public Object pcGetVersion() {
        if (pcStateManager == null) {
            return new Integer(jpaVersion);
        }
        else {
            return pcStateManager.getVersion();
        }
    }

    // An existing manager decides which manager takes over by returning it from
    // replaceStateManager; only when none is attached is the argument stored directly.
    public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
        if (pcStateManager != null) {
            StateManager pcSmTemp = pcStateManager;
            pcStateManager = pcSmTemp.replaceStateManager(stateManager);
            return;
        }
        else {
            pcStateManager = stateManager;
            return;
        }
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fieldSupplier, Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    // Key field index 4 plus the inherited count names jpaId, the position of jpaId in
    // pcFieldNames.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fieldConsumer, Object oid) {
        LongId id = (LongId) oid;
        fieldConsumer.storeLongField(4 + pcInheritedFieldCount, id.getId());
    }

    // Reads the long key out of a LongId; any other object id type throws ClassCastException.
    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        LongId id = (LongId) oid;
        jpaId = id.getId();
    }

    // Builds an id from its string form; the argument must be a String.
    public Object pcNewObjectIdInstance(Object oid) {
        return new LongId((messageStateClass != null) ? messageStateClass : (messageStateClass = classForName("com.elronor.collaboration.MessageState")), (String) oid);
    }

    // Wraps the current jpaId, which is still 0 before the persistence layer assigns one.
    public Object pcNewObjectIdInstance() {
        return new LongId((messageStateClass != null) ? messageStateClass : (messageStateClass = classForName("com.elronor.collaboration.MessageState")),jpaId);
    }

    // Pattern for every getter below: when managed, the StateManager is told which field is about
    // to be read so it can load it first; the raw field is then returned.
    private static final String pcGetbackupFilename(MessageState instance) {
        if (instance.pcStateManager == null) {
            return instance.backupFilename;
        }
        else {
        	int i = pcInheritedFieldCount + 0;
            instance.pcStateManager.accessingField(i);
            return instance.backupFilename;
        }
    }

    // Pattern for every setter below: when managed, the StateManager receives the old and new
    // values and is responsible for storing the new one; unmanaged instances assign directly.
    private static final void pcSetbackupFilename(MessageState pc, String newValue) {
        if (pc.pcStateManager == null) {
            pc.backupFilename = newValue;
        }
        else {
            pc.pcStateManager.settingStringField(pc, pcInheritedFieldCount + 0, pc.backupFilename, newValue, 0);
        }
    }

    private static final ExchangePoint pcGetcurrentExchangePoint(MessageState instance) {
        if (instance.pcStateManager == null) {
            return instance.currentExchangePoint;
        }
        else {
        	int i = pcInheritedFieldCount + 1;
            instance.pcStateManager.accessingField(i);
            return instance.currentExchangePoint;
        }
    }

    private static final void pcSetcurrentExchangePoint(MessageState pc, ExchangePoint newValue) {
        if (pc.pcStateManager == null) {
            pc.currentExchangePoint = newValue;
        }
        else {
            pc.pcStateManager.settingObjectField(pc, pcInheritedFieldCount + 1, pc.currentExchangePoint, newValue, 0);
        }
    }

    private static final String pcGetdata(MessageState instance) {
        if (instance.pcStateManager == null) {
            return instance.data;
        }
        else {
        	int i = pcInheritedFieldCount + 2;
            instance.pcStateManager.accessingField(i);
            return instance.data;
        }
    }

    private static final void pcSetdata(MessageState pc, String newValue) {
        if (pc.pcStateManager == null) {
            pc.data = newValue;
        }
        else {
            pc.pcStateManager.settingStringField(pc, pcInheritedFieldCount + 2, pc.data, newValue, 0);
        }
    }

    private static final long pcGetindex(MessageState instance) {
        if (instance.pcStateManager == null) {
            return instance.index;
        }
        else {
        	int i = pcInheritedFieldCount + 3;
            instance.pcStateManager.accessingField(i);
            return instance.index;
        }
    }

    private static final void pcSetindex(MessageState pc, long newValue) {
        if (pc.pcStateManager == null) {
            pc.index = newValue;
        }
        else {
            pc.pcStateManager.settingLongField(pc, pcInheritedFieldCount + 3, pc.index, newValue, 0);
        }
    }

    private static final long pcGetjpaId(MessageState instance) {
        if (instance.pcStateManager == null) {
            return instance.jpaId;
        }
        else {
        	int i = pcInheritedFieldCount + 4;
            instance.pcStateManager.accessingField(i);
            return instance.jpaId;
        }
    }

    private static final void pcSetjpaId(MessageState pc, long newValue) {
        if (pc.pcStateManager == null) {
            pc.jpaId = newValue;
        }
        else {
            pc.pcStateManager.settingLongField(pc, pcInheritedFieldCount + 4, pc.jpaId, newValue, 0);
        }
    }

    private static final int pcGetjpaVersion(MessageState instance) {
        if (instance.pcStateManager == null) {
            return instance.jpaVersion;
        }
        else {
        	int i = pcInheritedFieldCount + 5;
            instance.pcStateManager.accessingField(i);
            return instance.jpaVersion;
        }
    }

    // The unmanaged branch also sets pcVersionInit, so an instance with an assigned version is
    // later reported as detached.
    private static final void pcSetjpaVersion(MessageState pc, int newValue) {
        if (pc.pcStateManager == null) {
            pc.jpaVersion = newValue;
            pc.pcVersionInit = true;
        }
        else {
            pc.pcStateManager.settingIntField(pc, pcInheritedFieldCount + 5, pc.jpaVersion, newValue, 0);
        }
    }

    private static final Message pcGetmessage(MessageState instance) {
        if (instance.pcStateManager == null) {
            return instance.message;
        }
        else {
        	int i = pcInheritedFieldCount + 6;
            instance.pcStateManager.accessingField(i);
            return instance.message;
        }
    }

    private static final void pcSetmessage(MessageState pc, Message newValue) {
        if (pc.pcStateManager == null) {
            pc.message = newValue;
        }
        else {
            pc.pcStateManager.settingObjectField(pc, pcInheritedFieldCount + 6, pc.message, newValue, 0);
        }
    }

    private static final long pcGetmessageContentSize(MessageState instance) {
        if (instance.pcStateManager == null) {
            return instance.messageContentSize;
        }
        else {
        	int i = pcInheritedFieldCount + 7;
            instance.pcStateManager.accessingField(i);
            return instance.messageContentSize;
        }
    }

    private static final void pcSetmessageContentSize(MessageState pc, long newValue) {
        if (pc.pcStateManager == null) {
            pc.messageContentSize = newValue;
        }
        else {
            pc.pcStateManager.settingLongField(pc, pcInheritedFieldCount + 7, pc.messageContentSize, newValue, 0);
        }
    }

    private static final MessageState pcGetpreviousState(MessageState instance) {
        if (instance.pcStateManager == null) {
            return instance.previousState;
        }
        else {
        	int i = pcInheritedFieldCount + 8;
            instance.pcStateManager.accessingField(i);
            return instance.previousState;
        }
    }

    private static final void pcSetpreviousState(MessageState pc, MessageState newValue) {
        if (pc.pcStateManager == null) {
            pc.previousState = newValue;
        }
        else {
            pc.pcStateManager.settingObjectField(pc, pcInheritedFieldCount + 8, pc.previousState, newValue, 0);
        }
    }

    private static final long pcGettransitionTime(MessageState instance) {
        if (instance.pcStateManager == null) {
            return instance.transitionTime;
        }
        else {
        	int i = pcInheritedFieldCount + 9;
            instance.pcStateManager.accessingField(i);
            return instance.transitionTime;
        }
    }

    private static final void pcSettransitionTime(MessageState pc, long newValue) {
        if (pc.pcStateManager == null) {
            pc.transitionTime = newValue;
        }
        else {
            pc.pcStateManager.settingLongField(pc, pcInheritedFieldCount + 9, pc.transitionTime, newValue, 0);
        }
    }

    private static final String pcGettype(MessageState instance) {
        if (instance.pcStateManager == null) {
            return instance.type;
        }
        else {
        	int i = pcInheritedFieldCount + 10;
            instance.pcStateManager.accessingField(i);
            return instance.type;
        }
    }

    private static final void pcSettype(MessageState pc, String newValue) {
        if (pc.pcStateManager == null) {
            pc.type = newValue;
        }
        else {
            pc.pcStateManager.settingStringField(pc, pcInheritedFieldCount + 10, pc.type, newValue, 0);
        }
    }

    // Returns a three-valued answer: TRUE or FALSE from the manager when one is attached, TRUE
    // when any unmanaged sign of detachment is present, and null when it cannot tell.
    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }
            else {
                return Boolean.FALSE;
            }
        }
        else if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            // Detached state counts only when it is neither null nor the DESERIALIZED marker.
            return Boolean.TRUE;
        }
        else if (jpaVersion != 0) {
            // A non-zero version means the instance was loaded or saved before.
            return Boolean.TRUE;
        }
        else if (pcVersionInit) {
            return Boolean.TRUE;
        }
        else {
            // No sign either way, as with a fresh transient instance, gives null instead of FALSE.
            return null;
        }
    }

    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state)
    {
        pcDetachedState = state;
    }
	
// Begin Externalizable Methods...
	public void readExternal(ObjectInput in)
	throws IOException, ClassNotFoundException {
		// Reads in the same order writeExternal writes: unmanaged data, detached state,
		// StateManager, then the fields in pcFieldNames order.
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager) in.readObject());

		// Fields are assigned directly, without accessors, since the stream holds the full values;
		// the types and order must match the writes exactly.
		backupFilename =  (String) in.readObject();
		currentExchangePoint =  (ExchangePoint) in.readObject();
		data =  (String) in.readObject();
		index =  in.readLong();
		jpaId =  in.readLong();
		jpaVersion =  in.readInt();
		message =  (Message) in.readObject();
		messageContentSize =  in.readLong();
		previousState =  (MessageState) in.readObject();
		transitionTime =  in.readLong();
		type =  (String) in.readObject();
	}

	// Hook for subclasses to read their own unmanaged data first; it must mirror pcWriteUnmanaged.
	protected void pcReadUnmanaged(ObjectInput in)
	throws IOException, ClassNotFoundException {
	    // no-op.
	}

	// Writes the unmanaged data first, then either lets the StateManager write the detached form
	// or writes the detached state and a null manager itself, followed by every field.
	public void writeExternal(ObjectOutput out)
	throws IOException{
		 pcWriteUnmanaged(out);

		 if (pcStateManager != null) {
			 	 
			 // When the manager reports it wrote the detached form, this method returns without
			 // writing the fields.
			 if (pcStateManager.writeDetached(out)) {
				 return;
			 }
		 }
		 else {
			 // The null written after the detached state stands in for the StateManager, so
			 // readExternal finds an object in that position.
			 out.writeObject(pcGetDetachedState());
			 out.writeObject(null);
		 }
		 
		out.writeObject( backupFilename ); 
		out.writeObject( currentExchangePoint ); 
		out.writeObject( data ); 
		out.writeLong( index ); 
		out.writeLong( jpaId ); 
		out.writeInt( jpaVersion ); 
		out.writeObject( message ); 
		out.writeLong( messageContentSize ); 
		out.writeObject( previousState ); 
		out.writeLong( transitionTime ); 
		out.writeObject( type ); 
	}

	// Hook for subclasses to write unmanaged data ahead of the persistent fields; it must mirror
	// pcReadUnmanaged.
	@SuppressWarnings("unused")
	protected void pcWriteUnmanaged(ObjectOutput out)
	throws IOException {
	    // no-op.
	}
}
