package com.elronor.collaboration.transport.sftp.server;

import com.elronor.collaboration.transport.ssh.server.SshServerException;
import com.elronor.collaboration.transport.ssh.server.SshUser;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.util.file.FileUtil;

import java.io.Externalizable;
import java.io.File;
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

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Object which is persisted, in a database via JPA, to maintain
 * knowledge associated with an SFTP user.
 * <p>
 * Each object represents a subdirectory that the SftpUser can send and/or receive files.
 * Typically there's only one, and the subdirectory is "/" and the directory is the user's home directory.
 * </p>
 * <p>
 * If the subdirectory is not "/", the Sftp user can send/receive files in that folder only, not its parent directory or other directories.
 */
@Entity
@Table(name = "SftpSubdirectories")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {
        "UWF_UNWRITTEN_FIELD",
        "DM_NUMBER_CTOR",
        "NP_BOOLEAN_RETURN_NULL"
}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
@SuppressWarnings("serial")
public class SftpSubdirectory extends AbstractPersistableObject implements Copyable, PersistenceCapable, Externalizable {

	/** Static class name for logging information. */
	public static final String CLASS_NAME = "SftpSubdirectory";
	
	/** Logger for this class. */
	private static final Logger logger = Logger.getLogger(SftpSubdirectory.class);
	
	// Criteria attributes.
	/** Criteria string for SFTP user. */
	public static final String ATTR_SFTP_USER = "sshUser";
	/** Criteria string for SFTP username. */
	public static final String ATTR_SFTP_USERNAME = "sshUser.usernamePasswordCredentials.username";
	/** Criteria string for sftp user namespace. */
	public static final String ATTR_SFTP_NAMESPACE = "sshUser.namespace";
	/** Criteria string for user subdirectory. */
	public static final String ATTR_SUBDIR = "subdirectory";
	
	@Id @Column(name = "OID") @GeneratedValue
	private long jpaId; // default of 0 indicates the object has not been persisted yet

	// Nonzero values also make pcIsDetached report the object as detached.
	@Version @Column(name = "JdoVersion")
	private int jpaVersion;
	
	// Relationships
	@OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
	@JoinColumn(name = "SshUsersOID")
	private SshUser sshUser;
	
	// Other properties.
	@Column(name = "Subdirectory")
	private String subdirectory;

	/**
	 * Default constructor, for use of the ORM software.
	 */
public SftpSubdirectory() {
}

/**
 * Constructor to construct an object which links an SftpUser to a subdirectory. 
 * <p>
 * Typically there's only one.
 * If subdirectory is "/", the SftpUser can send/receive files in his home directory.
 * Otherwise, it indicates a subdirectory of his home directory, and the user can send/receive files in it only,
 * not in his home directory nor in any other directory.
 * </p>
 * <p>
 * Keep in mind that normally the ORM software sets all the properties; however this class does not permit
 * null values for some of its properties, so if the ORM software uses this constructor, it must set additional properties.
 * </p>
 * @param sshUser a user
 * @param normSubdir the subdirectory of the user's home directory
 * @throws SshServerException if sshUser is null
 * @throws IOException if the subdirectory is not a proper sub-path of the user's home directory
 */
public SftpSubdirectory(final SshUser sshUser, final String normSubdir)
throws SshServerException, IOException {
	// Order matters: setSubdirectory throws SshServerException when no SshUser is set yet, so the
	// user must be assigned first.
	setSshUser(sshUser);
	setSubdirectory(normSubdir);
}

/**
 * Returns the unique ID assigned to this object. A positive, non-zero value
 * indicates that the object has been persisted to a database.
 * 
 * @return unique ID
 */
public long getJpaId() {
	return pcGetjpaId(this);
}

/**
 * Returns the identifying number associated with the current version of this
 * object. Each time the object is persisted, either updated or inserted,
 * the version number is incremented to identify the currently persisted
 * instance.
 *
 * @return the version number identifying the current version of the object
 */
public int getJpaVersion() {
	return pcGetjpaVersion(this);
}

/**
 * Returns the SshUser which has this subdirectory.
 * 
 * @return SshUser
 */
public SshUser getSshUser() {
	return pcGetsshUser(this);
}

/** 
 * Sets the SftpUser which has this subdirectory.
 * 
 * @param sshUser SFTP user
 * @throws SshServerException if the parameter is null
 */
public void setSshUser(final SshUser sshUser)
throws SshServerException {
	// Checked before assignment, so a rejected call leaves the previous user in place.
	if (sshUser == null) {
		throw new SshServerException("SshUser cannot be null");
	}
	pcSetsshUser(this, sshUser);
}

/** 
 * Returns the subdirectory path which must be prefixed by the home directory of the SftpUser.
 * 
 * @return subdirectory: a directory beneath the user's home directory, or "/" indicating the user's home directory itself
 */
public String getSubdirectory() {
	return pcGetsubdirectory(this);
}

/**
 * Sets the subdirectory path in this object, if it is a proper subdirectory of the user's home directory.
 * 
 * @param normSubdir the subdirectory
 * @throws SshServerException if the SftpUser field is null
 * @throws IOException if the subdirectory here does not exist beneath the user's home directory
 */
public void setSubdirectory(final String normSubdir)
throws SshServerException, IOException {
	if (pcGetsshUser(this) == null) {
		throw new SshServerException("Cannot set subdirectory because SshUser is null; subdirectory=" + pcGetsubdirectory(this));
	}
	// Stores the value before validating because getFullDir reads the subdirectory back from the
	// field. A managed instance stores it through the state manager.
	pcSetsubdirectory(this, normSubdir);
	// Try to get the full dir, so an exception will be thrown now if there's no such dir.
	final File fullDir = getFullDir();
	// Guard avoids building the message and calling getName when debug is off.
	if (logger.isDebugEnabled()) {
		logger.debug("Sftpp subdirectory set to \"" + normSubdir + "\" for SSH user \"" + pcGetsshUser(this).getName() + "\"; full directory=" + fullDir);
	}
}

/** 
 * If the SftpUser and subdirectory properties are not null, returns the full directory for this object.
 * <p>
 * Ensures that the full dir is a sub-path of the user home dir (e.g. fullDir="userHomeDir/fullDir")
 * </p>
 * 
 * @return the full path of the directory
 * @throws IOException if the directory does not exist
 * @throws SshServerException if the SftpUser is null
 */
public File getFullDir()
throws SshServerException, IOException {
	if (pcGetsshUser(this) == null) {
		throw new SshServerException("Cannot determine full directory because SshUser is null; subdirectory=" + pcGetsubdirectory(this));
	}
	File fullDir = pcGetsshUser(this).getHomeDir();
	// "/" maps to the home directory itself and skips validateDirectory. Only the lookup of the
	// home dir can throw IOException on that path.
	if (!isRoot()) {
		// File(parent, child) treats an absolute child as relative to the parent, so home
		// "/data/u1" with subdirectory "/in" gives "/data/u1/in".
		fullDir = new File(fullDir, pcGetsubdirectory(this));
		FileUtil.validateDirectory(fullDir);
	}
	return fullDir;
}

/** 
 * If the SftpUser and subdirectory properties are not null, returns the full directory for this object.
 * 
 * Ensures that the full dir is a sub-path of the user home dir (e.g. fullDir="userHomeDir/fullDir")
 * 
 * @return the full path of the directory
 * @throws SshServerException if the SftpUser is null
 * @throws IOException if the SftpUser home directory does not exist
 */
public String getFullDirectory()
throws SshServerException, IOException {
	return getFullDir().getPath();
}

/** 
 * Returns true if the directory already exists in the underlying filesystem. 
 * @return true if the physical directory already exists
 */
public boolean dirExists() {
	// A null subdirectory counts as absent, so deleteDir does nothing for it.
	if (pcGetsubdirectory(this) == null) { return false; }
	if (!pcGetsshUser(this).homeDirExists()) { return false; }
	try {
		// For the root entry "/" this is the home directory, so the result then only tells whether
		// the home dir exists.
		final File fullDir = new File(pcGetsshUser(this).getHomeDir(), pcGetsubdirectory(this));
		return fullDir.exists();
	} catch (IOException e) {
		logger.warn("dirExists() error: " + e);
		return false;
	}
}

/** 
 * Callback invoked just before this object is removed from the database, 
 * to delete the corresponding directory.
 */
@Override
public void preRemove() {
	if (logger.isDebugEnabled()) {
		logger.debug("Deleting " + this);
	}
	// Runs before the superclass callback. deleteDir never throws, so a filesystem failure cannot
	// stop the database removal.
	deleteDir();
	super.preRemove();
}

/** 
 * Deletes this subdirectory from the underlying filesystem. 
 * If the directory does not exist, returns quickly.
 * If unable to delete the directory, logs the error and moves on.
 * 
 * Ensures that the user home dir is at its expected depth before deleting.
 * 
 * Does not throw any of the exceptions that getFullDir() can throw.
 */
public void deleteDir() {
	if (!dirExists()) { return; }
	// Guard needed because new File(home, "/") resolves to the home directory itself. Without it,
	// deleting a root entry would remove the user's whole home directory.
	if (isRoot()) { return; } // the caller should decide if the home directory should be deleted, we don't want to do that here
	
	logger.debug("Deleting subdirectory \"" + pcGetsubdirectory(this) + "\" for SSH user " + (pcGetsshUser(this) == null? "<null>": pcGetsshUser(this).getName()));
	try {
		// Deletion depends on this check. Any exception it throws skips FileUtil.delete and is
		// only logged, never rethrown.
		pcGetsshUser(this).assertHomeDirIsAtExpectedDepth();
		final File fullDir = new File(pcGetsshUser(this).getHomeDir(), pcGetsubdirectory(this));
		FileUtil.delete(fullDir);
	} catch (Exception e) {
		logger.error("Unable to delete subdirectory \"" + pcGetsubdirectory(this) + "\" for " + pcGetsshUser(this), e);
	}
}

/** 
 * Returns true if this folder is the user's root folder.
 * 
 * The indication of the root folder is that subdirectory is "/".
 * 
 * @return true if user's root folder
 */
public boolean isRoot() {
	return ("/".equals(pcGetsubdirectory(this)));
}

@Override
public boolean equals(final Object o) {
	if (this == o) { return true; }
	if (o == null || getClass() != o.getClass()) { return false; }
	final SftpSubdirectory that = (SftpSubdirectory) o;
	// Compares the user and the subdirectory, not jpaId, so two unsaved instances with the same
	// values are equal. getClass() above makes a subclass never equal this class.
	if (pcGetsshUser(this) != null ? !pcGetsshUser(this).equals(pcGetsshUser(that)) : pcGetsshUser(that) != null) { return false; }
	if (pcGetsubdirectory(this) != null ? !pcGetsubdirectory(this).equals(pcGetsubdirectory(that)) : pcGetsubdirectory(that) != null) { return false; }
	return true;
}

@Override
public int hashCode() {
	int result = (pcGetsshUser(this) != null ? pcGetsshUser(this).hashCode() : 0);
	// Must use the same fields as equals. For example, a null user with subdirectory "/" hashes to
	// 31*0 + 47 = 47.
	result = 31 * result + (pcGetsubdirectory(this) != null? pcGetsubdirectory(this).hashCode(): 0);
	return result;
}

/** @return String representation of this object, for debugging */
@Override
public String toString() {
	final StringBuilder sb = new StringBuilder(CLASS_NAME);
	sb.append(": subdir=").append(pcGetsubdirectory(this)).append(", ");
	if (pcGetsshUser(this) == null) {
		sb.append("sshUser=null");
	} else {
		sb.append(pcGetsshUser(this).toString());
	}
	return sb.toString();
}

	public Object copy() {
		try {
			// Uses the no-arg constructor so no filesystem validation runs for the copy.
			SftpSubdirectory theCopy = new SftpSubdirectory();
		    copyInto(theCopy);
			return theCopy;
		} catch (Exception e) {
			SftpSubdirectory.logger.error("Internal error copying SftpSubdirectory object", e);
			// Callers get null, not an exception, when copying fails.
			return null;
		}
	}
	

	// A null destination is ignored. Any other type throws ClassCastException. jpaId and
	// jpaVersion are not copied, so the copy looks unpersisted.
	public void copyInto(Object destination) {
		if (destination == null) { return; }
		
		SftpSubdirectory theCopy = (SftpSubdirectory)destination;
		
		if (this.getSshUser() != null) {
			// The user is copied, not shared. With a null user the destination keeps whatever user
			// it already had.
			pcSetsshUser(theCopy, (SshUser)this.getSshUser().copy());
		}
		// set the field directly; setSubdirectory requires changes to file structure and possibly user homedir
		pcSetsubdirectory(theCopy, this.getSubdirectory());
	}

	// ---------------- bytecode enhanced for persistence -------------------------//
	

    /** Number of managed fields inherited from persistent superclasses. */
    private static int pcInheritedFieldCount;

    // Index into these arrays is the field number: 0 jpaId, 1 jpaVersion, 2 sshUser, 3
    // subdirectory. The same numbering is hard-coded in the switch statements, the pcGet/pcSet
    // accessors, pcClearFields and pcGetManagedFieldCount, so all of them must change together.
    private static String[] pcFieldNames = new String[] {
    	"jpaId", "jpaVersion", "sshUser", "subdirectory"
    };

    // Class objects are looked up once and cached in the static fields declared below. Those start
    // as null, so the first use assigns them.
    private static Class[] pcFieldTypes = new Class[] {
    	long.class, int.class, 
    	(SftpSubdirectory.sshUserClass != null) ? SftpSubdirectory.sshUserClass : (SftpSubdirectory.sshUserClass = SftpSubdirectory.classForName("com.elronor.collaboration.transport.ssh.server.SshUser")),
    	(SftpSubdirectory.stringClass != null) ? SftpSubdirectory.stringClass : (SftpSubdirectory.stringClass = SftpSubdirectory.classForName("java.lang.String"))
    };

    // One flag entry per field, in the same order as pcFieldNames.
    private static byte[] pcFieldFlags = {
    	26, 
    	21, 
    	21, 
    	26
    };

    // Never assigned, so no persistent superclass is registered. pcInheritedFieldCount is likewise
    // never assigned and stays 0, so an absolute field number equals the local index.
    private static Class pcPCSuperclass;

    static {
        // Registers the field metadata plus a prototype instance with OpenJPA. This static block
        // must stay after the pcFieldNames, pcFieldTypes and pcFieldFlags initializers, because
        // static initializers run in textual order and moving it up would register nulls.
        PCRegistry.register((SftpSubdirectory.sftpSubdirectoryClass != null) ? SftpSubdirectory.sftpSubdirectoryClass : (SftpSubdirectory.sftpSubdirectoryClass = SftpSubdirectory.classForName("com.elronor.collaboration.transport.sftp.server.SftpSubdirectory")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "SftpSubdirectory", new SftpSubdirectory());
    }

	
    /** @return contract version */
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /* START JDO SECTION */

    static
    Class sshUserClass, stringClass,
          sftpSubdirectoryClass;
    
    static
    Class classForName(final String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException classnotfoundexception) {
            // Rethrown as an unchecked error so classForName can be called inside static field
            // initializers, which cannot throw checked exceptions.
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
    /* END JDO SECTION */


    /** Method needed by OpenJPA bytecode enhancer, to create a new instance of this object. */
    public PersistenceCapable pcNewInstance(final StateManager sm, final Object oid, final boolean clear) {
        SftpSubdirectory inst = new SftpSubdirectory();
        
        // Resets the fields to their defaults when clear is true. Otherwise they keep what the
        // no-arg constructor left.
        if (clear) {
            inst.pcClearFields();
        }
        inst.pcStateManager = sm;
        // oid must be a LongId, otherwise ClassCastException. This copies the database key into
        // jpaId.
        inst.pcCopyKeyFieldsFromObjectId(oid);
        return inst;
    }

    /** Method needed by OpenJPA bytecode enhancer, to create a new instance of this object. */
    public PersistenceCapable pcNewInstance(final StateManager sm, final boolean clear) {
        SftpSubdirectory inst = new SftpSubdirectory();
        
        if (clear) inst.pcClearFields();
        inst.pcStateManager = sm;
        
        return inst;
    }

    /** Method needed by OpenJPA bytecode enhancer, to clear fields only in this object (excluding superclass fields). */
    protected void pcClearFields() {
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.sshUser = null;
        this.subdirectory = null;
    }

    /** @return number of fields in this object (excluding superclass fields). */
    protected static int pcGetManagedFieldCount() {
        return 4;
    }

    /** Method needed by OpenJPA bytecode enhancer, to replace a field. */
    public void pcReplaceField(final int index) {
        // A negative local index would mean a superclass field. With no inherited fields this only
        // happens for a negative argument.
        final int i = index - pcInheritedFieldCount;
        
        if (i < 0) {
            throw new IllegalArgumentException();
        } else {
            switch (i) {
            case 0:
                this.jpaId = pcStateManager.replaceLongField(this, index);
                return;

            case 1:
                this.jpaVersion = pcStateManager.replaceIntField(this, index);
                // Marks that a version was loaded, which pcIsDetached treats as evidence the
                // object was persisted.
                this.pcVersionInit = true;
                return;

            case 2:
                this.sshUser = (SshUser)pcStateManager.replaceObjectField(this, index);
                return;

            case 3:
                this.subdirectory = pcStateManager.replaceStringField(this, index);
                return;
            }

            throw new IllegalArgumentException();
        }
    }		

    /** Method needed by OpenJPA bytecode enhancer, to replace fields. */
    public void pcReplaceFields(final int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }
    
    /** Method needed by OpenJPA bytecode enhancer, to provide a field. */
    public void pcProvideField(final int index) {
        final int i = index - pcInheritedFieldCount;

        if (i < 0) {
            throw new IllegalArgumentException();
        } else {
            switch (i) {
            case 0:
                pcStateManager.providedLongField(this, index, this.jpaId);
                return;

            case 1:
                pcStateManager.providedIntField(this, index, this.jpaVersion);
                return;

            case 2:
                pcStateManager.providedObjectField(this, index, this.sshUser);
                return;

            case 3:
                pcStateManager.providedStringField(this, index, this.subdirectory);
                return;
            }

            throw new IllegalArgumentException();
        }
    }

    /** Method needed by OpenJPA bytecode enhancer, to provide fields. */
    public void pcProvideFields(final int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    /** Method needed by OpenJPA bytecode enhancer, to copy a field. */
    protected void pcCopyField(final SftpSubdirectory source, final int index) {
        final int i = index - pcInheritedFieldCount;

        if (i < 0) {
            throw new IllegalArgumentException();
        } else {
            switch (i) {
            case 0:
                this.jpaId = source.jpaId;
                return;

            case 1:
                this.jpaVersion = source.jpaVersion;
                return;

            case 2:
                this.sshUser = source.sshUser;
                return;

            case 3:
                this.subdirectory = source.subdirectory;
                return;
            }

            throw new IllegalArgumentException();
        }
    }

    /** Method needed by OpenJPA bytecode enhancer, to copy the given fields. */
    public void pcCopyFields(final Object obj, final int[] fields) {
        final SftpSubdirectory other = (SftpSubdirectory)obj;
        
        // Both objects must share one state manager. When both have none, this check passes and
        // the next one throws IllegalStateException.
        if (other.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }

        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        } else {
            for (int i = 0; i < fields.length; i++) {
                pcCopyField(other, fields[i]);
            }

            return;
        }
    }

    /** Method needed by OpenJPA bytecode enhancer, to get a generic context object. */
    public Object pcGetGenericContext() {
        if (pcStateManager == null) {
            return null;
        } else {
            return pcStateManager.getGenericContext();
        }
    }

    /** @return fetch the persistent object id */
    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        } else {
            return pcStateManager.fetchObjectId();
        }
    }

    /** @return true if the object is deleted */
    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        } else {
            return pcStateManager.isDeleted();
        }
    }

    /** @return true if the object is dirty */
    public boolean pcIsDirty() {
        if (this.pcStateManager == null) {
            return false;
        }

        StateManager inst = this.pcStateManager;

        // Lets OpenJPA detect changes made outside the accessors before the dirty state is
        // reported.
        RedefinitionHelper.dirtyCheck(inst);

        return inst.isDirty();
    }

    /** @return true if the object is new */
    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        } else {
            return pcStateManager.isNew();
        }
    }

    /** @return true if the object is persistent */
    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        } else {
            return pcStateManager.isPersistent();
        }
    }

    /** @return true if the object is transactional */
    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        } else {
            return pcStateManager.isTransactional();
        }
    }

    /** @return true if the object is being serialized */
    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        } else {
            return pcStateManager.serializing();
        }
    }

    /** Mark the given field as dirty in the state manager. */
    @SuppressWarnings({"UNUSED_SYMBOL"})
    public void pcDirty(final String fieldName) {
        if (pcStateManager == null) {
            return;
        } else {
            pcStateManager.dirty(fieldName);
            return;
        }
    }

    /** @return the state manager for this object. */
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }	

    /** @return the version number for this object. */ 
    public Object pcGetVersion() {
        if (pcStateManager == null) {
            // Without a state manager the version is taken straight from the field, boxed.
            return new Integer(jpaVersion);
        } else {
            return pcStateManager.getVersion();
        }
    }

    /** Method needed by OpenJPA bytecode enhancer, to replace the current state manager with the given one. */
    public synchronized void pcReplaceStateManager(final StateManager sm) throws SecurityException {

        // An existing state manager decides what replaces it. Only an unmanaged object takes the
        // argument directly.
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(sm);
        } else  {
            pcStateManager = sm;
        }
    }

    /** Method needed by OpenJPA bytecode enhancer, to copy key fields to the given object id. */
    public void pcCopyKeyFieldsToObjectId(final FieldSupplier fs, final Object oid) {
        // Key fields are never copied into an object id for this class; both overloads always
        // throw.
        throw new InternalException();
    }

    /** Method needed by OpenJPA bytecode enhancer, to copy key fields to the given object id. */
    public void pcCopyKeyFieldsToObjectId(final Object oid) {
        throw new InternalException();
    }

    /** Method needed by OpenJPA bytecode enhancer, to copy key fields from the given object id. */
    public void pcCopyKeyFieldsFromObjectId(final FieldConsumer fc, final Object oid) {
        final LongId o = (LongId) oid;
        // 0 + pcInheritedFieldCount is the absolute field number of jpaId.
        fc.storeLongField(0 + pcInheritedFieldCount, o.getId());
    }

    /** Method needed by OpenJPA bytecode enhancer, to copy key fields from the given object id. */
    public void pcCopyKeyFieldsFromObjectId(final Object oid) {
        LongId longOid = (LongId)oid;
        this.jpaId = longOid.getId();
    }

    /** Method needed by OpenJPA bytecode enhancer, to create a new object id instance. */
    public Object pcNewObjectIdInstance(final Object oid) {
        // The id arrives in string form and is parsed by LongId.
        return new LongId((sftpSubdirectoryClass != null) ? sftpSubdirectoryClass : (sftpSubdirectoryClass = SftpSubdirectory.classForName("com.elronor.collaboration.transport.sftp.server.SftpSubdirectory")), (String) oid);
    }

    /** Method needed by OpenJPA bytecode enhancer, to create a new object id instance. */
    public Object pcNewObjectIdInstance() {
        return new LongId((sftpSubdirectoryClass != null) ? sftpSubdirectoryClass : (sftpSubdirectoryClass = SftpSubdirectory.classForName("com.elronor.collaboration.transport.sftp.server.SftpSubdirectory")), this.jpaId);
    }

    /** Method needed by OpenJPA bytecode enhancer, to get a field. */
    private static final long pcGetjpaId(final SftpSubdirectory instance) {

        // With a state manager, accessingField is called before the read so that lazily fetched
        // fields, such as sshUser, are loaded first.
        if (instance.pcStateManager == null) {
            return instance.jpaId;
        } else {
            int i = pcInheritedFieldCount + 0;
            instance.pcStateManager.accessingField(i);
            return instance.jpaId;
        }

    }


    /** Method needed by OpenJPA bytecode enhancer, to set a field. */
    private static final void pcSetjpaId(final SftpSubdirectory instance, final long val) {
    	
        if (instance.pcStateManager == null) {
            instance.jpaId = val;
            return;  
        }

        instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 0, instance.jpaId, val, 0);
    }


    /** Method needed by OpenJPA bytecode enhancer, to get a field. */
    private static final int pcGetjpaVersion(final SftpSubdirectory instance) {

        if (instance.pcStateManager == null) {
            return instance.jpaVersion;
        } else {
            final int i = pcInheritedFieldCount + 1;
        	instance.pcStateManager.accessingField(i);
        	return instance.jpaVersion;
        }
    }

    /**
     * Method needed by OpenJPA bytecode enhancer, to set a field.
     * @param obj the object whose field is set
     */
    private static final void pcSetjpaVersion(final SftpSubdirectory instance, final int val) {

        if (instance.pcStateManager == null) {
            instance.jpaVersion = val;
            // Same marker as in pcReplaceField, so a version set without a state manager also
            // makes pcIsDetached report detached.
            instance.pcVersionInit = true;
            return;
        } else {
            instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 1, instance.jpaVersion, val, 0);
            return;
        }
    }

    /** Method needed by OpenJPA bytecode enhancer, to get a field. */
    private static final SshUser pcGetsshUser(final SftpSubdirectory instance) {
        if (instance.pcStateManager == null) {
            return instance.sshUser;
        } else {
            final int i = pcInheritedFieldCount + 2;
        	instance.pcStateManager.accessingField(i);
        	return instance.sshUser;
        }
    }

    /** Method needed by OpenJPA bytecode enhancer, to set a field. */
    private static final void pcSetsshUser(final SftpSubdirectory instance, final SshUser value) {

        if (instance.pcStateManager == null) {
            instance.sshUser = value;
            return;
        }
        
        // When managed, the field is never assigned here. The new value reaches the field only
        // through the state manager.
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 2, instance.sshUser, value, 0);
    }

    /** Method needed by OpenJPA bytecode enhancer, to get a field. */
    private static final String pcGetsubdirectory(final SftpSubdirectory instance) {
        if (instance.pcStateManager == null) {
            return instance.subdirectory;
        } else {
            final int i = pcInheritedFieldCount + 3;
        	instance.pcStateManager.accessingField(i);
        	return instance.subdirectory;
        }
    }

    /** Method needed by OpenJPA bytecode enhancer, to set a field. */
    private static final void pcSetsubdirectory(final SftpSubdirectory instance, final String val) {

        if (instance.pcStateManager == null) {
            instance.subdirectory = val;
            return;
        }
        
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 3, instance.subdirectory, val, 0);
    }

    /* END JPA SECTION */

    private transient Object pcDetachedState;

    transient protected boolean pcVersionInit;

    transient protected StateManager pcStateManager;

    /**
     * Returns whether this PersistentCapable object is detached.
     * @return null means not detached, otherwise it is detached
     */
    public Boolean pcIsDetached() {
        // Tri-state result. TRUE/FALSE comes from the state manager when one is present. Without
        // one, a detached state other than DESERIALIZED, a nonzero jpaVersion or a loaded version
        // means detached. Otherwise null is returned, meaning unknown.
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } else if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        } else if (jpaVersion != 0) {
            return Boolean.TRUE;
        } else if (pcVersionInit) {
            return Boolean.TRUE;
        } else {
            return null;
        }
    }

    /** @return the detached state for this object. */
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    /** @param obj Method needed by OpenJPA bytecode enhancer, to set the detached state. */
    public void pcSetDetachedState(final Object obj) {
        pcDetachedState = obj;
    }

    /**
     * Internal method used by JPA to create this object. User code should not
     * change the detached state. Method needed by OpenJPA bytecode enhancer, for externalizing this object.
     * @param objectinput reading stream
     * @throws java.io.IOException
     * @throws ClassNotFoundException
     */
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads must mirror writeExternal exactly: unmanaged fields, detached state, state
        // manager, id, version, user, subdirectory.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.sshUser = (SshUser) in.readObject();
        this.subdirectory = (String)in.readObject();
    }

    /** protected method for readExternal to override and read unmanaged fields. Method needed by OpenJPA bytecode enhancer. */
    protected void pcReadUnmanaged(final ObjectInput in) throws IOException, ClassNotFoundException { 
        //do nothing; provided for subclasses
    }

    /**
     * Method needed by OpenJPA bytecode enhancer, to write this object to the specified output.
     * @param objectoutput traditional java Externalizable writing
     * @throws java.io.IOException
     */
    public void writeExternal(final ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            // A true result means the state manager wrote the object itself, so the fields below
            // must not be written again.
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            out.writeObject(pcGetDetachedState());
            // A null is written in the state-manager slot so readExternal's pcReplaceStateManager
            // leaves the object unmanaged.
            out.writeObject(null);
        }
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.sshUser);
        out.writeObject(this.subdirectory);
    }

    
    /** protected method "to be overridden" by subclass when writeExternal, to write unmanaged fields. Method needed by OpenJPA bytecode enhancer. */
    protected void pcWriteUnmanaged(final ObjectOutput out) throws IOException { 
       //do nothing; provided for subclasses
    }
}
