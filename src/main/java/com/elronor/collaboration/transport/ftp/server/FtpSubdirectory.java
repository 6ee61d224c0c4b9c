package com.elronor.collaboration.transport.ftp.server;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.util.file.FileUtil;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;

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
 * Configured data for an FTP subdirectory.  A default
 * subdirectory called "/" is associated with every FTP user 
 * on the system.  Other subdirectories may be configured.
 *
 */
@Entity
@Table(name="FtpSubdirectories")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class FtpSubdirectory extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

    /** Class name, used by the system to do user-friendly logging. */
    public static final String CLASS_NAME = "FtpSubdirectory";


    /** Logger. */
    private static final Logger logger = Logger
        .getLogger(FtpSubdirectory.class);


    // Criteria/attribute constants
    
    /** Constant used for querying and sorting by the parent ftpUser. */
    public static final String ATTR_FTP_USER = "ftpUser";
    
    /** Constant used for querying and sorting by ftp username. */
    public static final String ATTR_FTP_USERNAME = 
        "ftpUser.usernamePasswordCredentials.username";

    /** Constant used for querying and sorting by ftp namespace. */
    public static final String ATTR_FTP_NAMESPACE = 
        "ftpUser.namespace";

    /** Constant used for querying and sorting by the subdirectory. */
    public static final String ATTR_SUBDIR = "subdirectory";


    
    /**
     * OpenJPA ID.
     * 
     * This is typically set to 0 if this object has not yet been persisted.
     */
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;


    /** OpenJPA version ID. */
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;


    /** Owning ftp user. */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "FtpUsersOID")
    private FtpUser ftpUser;

    /** Normalized subdirectory. */
    @Column(name = "Subdirectory")
    private String subdirectory;
    
    
    
    /**
     * Simple copy implementation.
     * 
     * @return the new instance
     */
    public Object copy() {
        // Any failure while copying is logged and reported to the caller as null.
        try {
            FtpSubdirectory theCopy = new FtpSubdirectory();
            copyInto(theCopy);
            return theCopy;
        }
        catch (Exception e) {
            logger.error("Internal error copying FtpSubdirectory object", e);
            return null;
        }
    }


    /**
     * Copies this class's members into the passed object.
     * 
     * @param copyInto the object to copy the values into
     */
    public void copyInto(Object copyInto) {
        if (copyInto == null) {
            return;
        }
        // A non-null argument that is not an FtpSubdirectory fails here with ClassCastException.
        FtpSubdirectory theCopy = (FtpSubdirectory) copyInto;
        // The FTP user is deep-copied through its own copy(). jpaId and jpaVersion are not copied,
        // so the copy carries no persisted identity or version.
        if (pcGetftpUser(this) != null) {
            pcSetftpUser(theCopy, (FtpUser) pcGetftpUser(this).copy());
        }
        pcSetsubdirectory(theCopy, pcGetsubdirectory(this));
    }



    /** Constructor required by JPA. */
    public FtpSubdirectory() {
    }

    /**
     * Constructor.
     * 
     * @param ftpUser user
     * @param normSubdir normalized subdirectory to create
     * @throws FtpServerException if an error occurs
     * @throws IOException on I/O error
     */
    public FtpSubdirectory(FtpUser ftpUser, String normSubdir)
        throws FtpServerException, IOException {
        // TODO set the ftp user in the subdirectory here, or in the ftp user?
        setFtpUser(ftpUser);
        // The user must be set first; setSubdirectory throws when the FTP user is null.
        setSubdirectory(normSubdir);
    }

    /**
     * Returns the JPA ID.
     * 
     * @return the JPA ID.
     */
    public long getJpaId() { return pcGetjpaId(this); }

    /**
     * Returns the JPA version ID.
     * 
     * @return the JPA version ID
     */
    public int getJpaVersion() { return pcGetjpaVersion(this); }

    /**
     * Returns the owning FTP user.
     * 
     * @return the owning FTP user
     */
    public FtpUser getFtpUser() { return pcGetftpUser(this); }

    /** @param ftpUser the owning FTP user */
    public void setFtpUser(FtpUser ftpUser) throws FtpServerException {
        // A null user is rejected, so an owner, once set, can never be cleared through this
        // setter.
        if (ftpUser == null) {
            throw new FtpServerException("FtpUser cannot be null");
        }
        pcSetftpUser(this, ftpUser);
    }

    /** @return the normalized subdirectory */
    public String getSubdirectory() { return pcGetsubdirectory(this); }

    /**
     * Sets the subdirectory.
     *
     * <P>If this object's FTP user is <code>null</code>, then an
     * <code>FtpServerException</code> will be thrown.
     *
     * @param normSubdir subdirectory to create
     * @throws FtpServerException if an error occurs
     * @throws IOException on I/O error
     */
    public void setSubdirectory(String normSubdir)
        throws FtpServerException, IOException {
        if (pcGetftpUser(this) == null) {
            throw new FtpServerException(
                "Cannot set subdirectory because FtpUser is null; " +
                "subdirectory=" + pcGetsubdirectory(this));
        }
        // The field is stored before getFullDir is called, because getFullDir reads it. If
        // getFullDir then throws, the new value stays set.
        pcSetsubdirectory(this, normSubdir);

        // Create the directory in the file system
        File fullDir = this.getFullDir();

        if (logger.isDebugEnabled()) {
            logger.debug("Ftp subdirectory set to \"" + normSubdir + "\"" +
                " for FTP user \"" + pcGetftpUser(this).getName() + "\";" +
                " full directory=" + fullDir);
        }
    }

    /**
     * Returns the full local directory for this user.
     * 
     * @return the full directory
     * @throws FtpServerException if an error occurs
     * @throws IOException on I/O error
     */
    public File getFullDir() throws FtpServerException, IOException {
        if (pcGetftpUser(this) == null) {
            throw new FtpServerException(
                "Cannot determine full directory because FtpUser is null; " +
                "subdirectory=" + pcGetsubdirectory(this));
        }
        // For the root subdirectory, the user's home directory is returned without appending
        // anything or validating it.
        File fullDir = pcGetftpUser(this).getHomeDir();

        // Append the local dir if present
        if (!isRoot()) {
            fullDir = new File(fullDir, pcGetsubdirectory(this));
            // Ensure that it exists.
            FileUtil.validateDirectory(fullDir);
        }

        return fullDir;
    }

    
    /**
     * Returns the full directory for the given user and subdirectory.  If
     * the subdirectory is root, its value will be reflected.  If not, the
     * value of the subdirectory will be appended to the full user dir 
     * directory.  The trailing directory separator will NOT be returned.
     * 
     * @return the full directory
     * @throws FtpServerException if an error occurs
     * @throws IOException on I/O error
     */
    public String getFullDirectory() throws FtpServerException, IOException {
        return getFullDir().getPath();
    }
    
    /**
     * Returns true if and only if the subdirectory full path exists.  Returns
     * false if there is as exception when determining the full path.
     * 
     * @return the dirExists
     */
    public boolean dirExists() {
        // With no subdirectory set there is no path to test, so the answer is false.
        if (pcGetsubdirectory(this) == null) {
            return false;
        }
        //  We set this check first, so we don't get a NPE on the 
        //      user dir construction step.
        if (!pcGetftpUser(this).homeDirExists()) {
            return false;
        }

        try {
            File file = 
                new File(pcGetftpUser(this).getHomeDir(), pcGetsubdirectory(this));
            // Only existence is checked; a plain file at that path also returns true.
            return file.exists();
        }
        catch (IOException e) {
            logger.warn("dirExists() error: " + e);
        }
        return false;
    }

    @Override
    public void preRemove() {
        if (logger.isDebugEnabled()) {
            logger.debug("Deleting " + this);
        }
        // The directory is removed from disk before the superclass hook runs. Failures inside
        // deleteDir are logged, not thrown, so removal of the row goes ahead.
        deleteDir();
        super.preRemove();
    }
    
    /** Deletes the entire subdir and its children, if it exists on the file system. */
    public void deleteDir() {
        if (!dirExists()) {
            //  Nothing to delete
            return;
        }

        //  Paranoid check.
        if (this.isRoot()) {
            //  Do nothing.  This shouldn't happen anyways, and the relationship should prevent it.
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Deleting subdirectory \"" + pcGetsubdirectory(this) + "\"" +
                    " for FTP user " + 
                      ((pcGetftpUser(this) == null) ? "<null>" : pcGetftpUser(this).getName()));
        }

        try {
            //  Check the user's directory and make sure its near the top-level FTP dir,
            //      so we don't delete /etc or the user's home disk.
            //  This is paranoia on top of paranoia, since this.isRoot() already handles the
            //      delete-the-namespace problem.
            pcGetftpUser(this).assertHomeDirIsAtExpectedDepth();
            // Deletes the subdirectory together with everything under it. Any exception, including
            // a failed depth assertion, ends up in the catch below.
            FileUtil.delete(new File(pcGetftpUser(this).getHomeDir(), pcGetsubdirectory(this)));
        }
        catch (Exception e) {
            logger.error("Unable to delete subdirectory \"" + pcGetsubdirectory(this) + "\"" +
                    " for " + pcGetftpUser(this), e);
        }
    }

    /**
     * Returns true if this subdirectory is root.
     * 
     * @return if this subdirectory is the root
     */
    public boolean isRoot() {
        // TODO refine this if we need to check for aliases like "root"
        return "/".equals(pcGetsubdirectory(this));
    }

    @Override
    public boolean equals(Object o) {
        if (this ==  o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        FtpSubdirectory that = (FtpSubdirectory) o;

        // Equality uses only the owning user and the subdirectory string, not jpaId, so a new
        // object can equal a persisted one.
        if (pcGetftpUser(this) != null ? !pcGetftpUser(this).equals(pcGetftpUser(that)) : pcGetftpUser(that) != null) {
            return false;
        }
        if (pcGetsubdirectory(this) != null ?
            !pcGetsubdirectory(this).equals(pcGetsubdirectory(that)) :
            pcGetsubdirectory(that) != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals. For example, with a null user and subdirectory "a", the result
        // is 31 * 0 + "a".hashCode() = 97.
        int result = pcGetftpUser(this) != null ? pcGetftpUser(this).hashCode() : 0;
        result = 31 * result + (pcGetsubdirectory(this) != null ? pcGetsubdirectory(this).hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Example output: "FtpSubdirectory: subdir=/, ftpUser=null".
        StringBuilder sb = new StringBuilder(CLASS_NAME);

        sb.append(": subdir=");
        sb.append(pcGetsubdirectory(this));

        sb.append(", ");
        if (pcGetftpUser(this) == null) {
            sb.append("ftpUser=null");
        }
        else {
            sb.append(pcGetftpUser(this).toString());
        }

        return sb.toString();
    }


public int pcGetEnhancementContractVersion() {
return 2;
}

// Turns the checked exception into an Error because this is called from static initializers, which
// cannot throw checked exceptions.
static Class loadClass(String className) {
try { return Class.forName(className); }
catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
}

protected void pcClearFields() {
this.ftpUser = null;
this.jpaId = 0;
this.jpaVersion = 0;
this.subdirectory = null;
}

// When clear is true, all fields are reset before the key is copied in, so only jpaId carries a
// value from the object id.
public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
FtpSubdirectory p = new FtpSubdirectory();
if (clear) { p.pcClearFields(); }
p.pcStateManager = sm;
p.pcCopyKeyFieldsFromObjectId(oid);
return p;
}

public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
FtpSubdirectory p = new FtpSubdirectory();
if (clear) { p.pcClearFields(); }
p.pcStateManager = sm;
return p;
}

// Must equal the number of entries in pcFieldNames, pcFieldTypes and pcFieldFlags, and the highest
// case in the field switches plus one.
protected static int pcGetManagedFieldCount() { return 4; }

// The index is absolute across the class hierarchy. Subtracting pcInheritedFieldCount gives the
// local slot, following pcFieldNames: 0 ftpUser, 1 jpaId, 2 jpaVersion, 3 subdirectory. For
// example, an index of pcInheritedFieldCount + 3 lands on subdirectory.
public void pcReplaceField(int index) {
index -= pcInheritedFieldCount;
if (index < 0) throw new IllegalArgumentException();
switch (index) {
case 0: this.ftpUser = (FtpUser)pcStateManager.replaceObjectField(this, index+pcInheritedFieldCount); return;
case 1: this.jpaId = pcStateManager.replaceLongField(this, index+pcInheritedFieldCount); return;
// Loading a version value marks the version as initialized, which pcIsDetached later relies on.
case 2: this.jpaVersion = pcStateManager.replaceIntField(this, index+pcInheritedFieldCount); pcVersionInit = true; return;
case 3: this.subdirectory = pcStateManager.replaceStringField(this, index+pcInheritedFieldCount); return;
default: throw new IllegalArgumentException();
}
}

public void pcReplaceFields(int[] indices) {
for (int i = 0; i < indices.length; i++) {
pcReplaceField(indices[i]);
}
}

public void pcProvideField(int index) {
index -= pcInheritedFieldCount;
if (index < 0) throw new IllegalArgumentException();
switch (index) {
case 0: pcStateManager.providedObjectField(this, index+pcInheritedFieldCount, this.ftpUser); return;
case 1: pcStateManager.providedLongField(this, index+pcInheritedFieldCount, this.jpaId); return;
case 2: pcStateManager.providedIntField(this, index+pcInheritedFieldCount, this.jpaVersion); return;
case 3: pcStateManager.providedStringField(this, index+pcInheritedFieldCount, this.subdirectory); return;
default: throw new IllegalArgumentException();
}
}

public void pcProvideFields(int[] indices) {
for (int i = 0; i < indices.length; i++) {
pcProvideField(indices[i]);
}
}

protected void pcCopyField(FtpSubdirectory source, int index) {
index -= pcInheritedFieldCount;
if (index < 0) throw new IllegalArgumentException();
switch(index) {
case 0: this.ftpUser = source.ftpUser; return;
case 1: this.jpaId = source.jpaId; return;
case 2: this.jpaVersion = source.jpaVersion; return;
case 3: this.subdirectory = source.subdirectory; return;
default: throw new IllegalArgumentException (); }
}

public void pcCopyFields(Object obj, int[] indices) {
FtpSubdirectory other = (FtpSubdirectory) obj;
// Fields may only be copied between instances that share the same state manager, and that manager
// must not be null.
if (other.pcStateManager != pcStateManager) throw new IllegalArgumentException();
if (pcStateManager == null) throw new IllegalStateException();
for (int i = 0; i < indices.length; i++) {
pcCopyField(other, indices[i]);
}
}

public Object pcGetGenericContext() {
if (pcStateManager == null) return null;
return pcStateManager.getGenericContext();
}

public Object pcFetchObjectId() {
if (pcStateManager == null)
return null;
return pcStateManager.fetchObjectId();
}

public boolean pcIsDeleted() {
if (pcStateManager == null)
return false;
return pcStateManager.isDeleted();
}

public boolean pcIsDirty() {
if (pcStateManager == null) return false;
StateManager sm = pcStateManager;
RedefinitionHelper.dirtyCheck(sm);
return sm.isDirty();
}

public boolean pcIsNew() {
if (pcStateManager == null) return false;
return pcStateManager.isNew();
}

public boolean pcIsPersistent() {
if (pcStateManager == null) return false;
return pcStateManager.isPersistent();
}

public boolean pcIsTransactional() {
if (pcStateManager == null) return false;
return pcStateManager.isTransactional();
}

public boolean pcSerializing() {
if (pcStateManager == null) return false;
return pcStateManager.serializing();
}

public void pcDirty(String field) {
if (pcStateManager == null) return;
pcStateManager.dirty(field);
}

public StateManager pcGetStateManager() {
return pcStateManager;
}

// Without a state manager, the field value is boxed and returned directly.
public Object pcGetVersion() { if (pcStateManager == null) return new Integer (this.jpaVersion); return pcStateManager.getVersion(); }

// An existing state manager chooses its own replacement; the new one is only taken as-is when none
// is attached.
public synchronized void pcReplaceStateManager(StateManager sm) 
throws SecurityException { 
if (pcStateManager != null) { 
pcStateManager = pcStateManager.replaceStateManager(sm); 
} else { 
pcStateManager = sm; 
} 
}

public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
throw new InternalException();
}

public void pcCopyKeyFieldsToObjectId(Object oid) {
throw new InternalException();
}

// The object id must be a LongId; its value is stored into the jpaId slot, local index 1.
public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
LongId o = (LongId)oid;
fc.storeLongField(1 + pcInheritedFieldCount, o.getId());
}

public void pcCopyKeyFieldsFromObjectId(Object oid) {
LongId o = (LongId)oid;
this.jpaId = o.getId();
}

public Object pcNewObjectIdInstance(Object o) {
// The string form of the id is handed to LongId. A non-String argument fails the cast with
// ClassCastException.
return new LongId((ftpSubdirectoryClass != null ? ftpSubdirectoryClass : (ftpSubdirectoryClass = loadClass("com.elronor.collaboration.transport.ftp.server.FtpSubdirectory"))), (String)o);
}

public Object pcNewObjectIdInstance() {
return new LongId((ftpSubdirectoryClass != null ? ftpSubdirectoryClass : (ftpSubdirectoryClass = loadClass("com.elronor.collaboration.transport.ftp.server.FtpSubdirectory"))), this.jpaId);
}

 // Without a state manager the field is read directly. Otherwise the manager is told about the
 // access first, so the lazily fetched ftpUser can be loaded before it is returned.
 private static final com.elronor.collaboration.transport.ftp.server.FtpUser pcGetftpUser(FtpSubdirectory objPC) {
if (objPC.pcStateManager == null) return objPC.ftpUser;
int index = pcInheritedFieldCount + 0;
objPC.pcStateManager.accessingField(index);
return objPC.ftpUser;
}
 // When managed, the change goes through the state manager with the old and new values, so it can
 // track the change instead of the field being written behind its back.
 private static final void pcSetftpUser(FtpSubdirectory objPC, com.elronor.collaboration.transport.ftp.server.FtpUser val) {
if (objPC.pcStateManager == null) { objPC.ftpUser = val; return; }
objPC.pcStateManager.settingObjectField(objPC, pcInheritedFieldCount + 0, objPC.ftpUser, val, 0);
}
 private static final long pcGetjpaId(FtpSubdirectory objPC) {
if (objPC.pcStateManager == null) return objPC.jpaId;
int index = pcInheritedFieldCount + 1;
objPC.pcStateManager.accessingField(index);
return objPC.jpaId;
}
 private static final void pcSetjpaId(FtpSubdirectory objPC, long val) {
if (objPC.pcStateManager == null) { objPC.jpaId = val; return; }
objPC.pcStateManager.settingLongField(objPC, pcInheritedFieldCount + 1, objPC.jpaId, val, 0);
}
 private static final int pcGetjpaVersion(FtpSubdirectory objPC) {
if (objPC.pcStateManager == null) return objPC.jpaVersion;
int index = pcInheritedFieldCount + 2;
objPC.pcStateManager.accessingField(index);
return objPC.jpaVersion;
}
 private static final void pcSetjpaVersion(FtpSubdirectory objPC, int val) {
// When unmanaged, setting the version also marks it as initialized, so pcIsDetached reports true
// even if the value is 0.
if (objPC.pcStateManager == null) { objPC.jpaVersion = val; objPC.pcVersionInit = true; return; }
objPC.pcStateManager.settingIntField(objPC, pcInheritedFieldCount + 2, objPC.jpaVersion, val, 0);
}
 private static final java.lang.String pcGetsubdirectory(FtpSubdirectory objPC) {
if (objPC.pcStateManager == null) return objPC.subdirectory;
int index = pcInheritedFieldCount + 3;
objPC.pcStateManager.accessingField(index);
return objPC.subdirectory;
}
 private static final void pcSetsubdirectory(FtpSubdirectory objPC, java.lang.String val) {
if (objPC.pcStateManager == null) { objPC.subdirectory = val; return; }
objPC.pcStateManager.settingStringField(objPC, pcInheritedFieldCount + 3, objPC.subdirectory, val, 0);
}

private static int pcInheritedFieldCount;
protected transient boolean pcVersionInit;
static Class ftpUserClass;
static Class stringClass;
static Class ftpSubdirectoryClass;
protected transient StateManager pcStateManager;

private static String[] pcFieldNames = {
"ftpUser",
"jpaId",
"jpaVersion",
"subdirectory", };
private static Class [] pcFieldTypes =
{
(ftpUserClass != null ? ftpUserClass : (ftpUserClass = loadClass("com.elronor.collaboration.transport.ftp.server.FtpUser"))) ,
Long.TYPE ,
Integer.TYPE ,
(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))) };
private static byte [] pcFieldFlags =
{
21 ,
26 ,
21 ,
26 };
private static Class pcPCSuperclass;
static {
// Registers field names, types and flags with OpenJPA, together with a prototype instance. This
// must run after the static arrays above are initialized, which textual order guarantees.
PCRegistry.register(ftpSubdirectoryClass != null ? ftpSubdirectoryClass : (ftpSubdirectoryClass = loadClass("com.elronor.collaboration.transport.ftp.server.FtpSubdirectory")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "FtpSubdirectory", new FtpSubdirectory());
}

private transient Object pcDetachedState;

// The checks run in order, and the first one that decides wins. An attached state manager answers
// directly. Otherwise a stored detached state (other than the deserialized marker), a non-zero
// version or an initialized version means detached. Null means the state cannot be determined.
public Boolean pcIsDetached() {
if (pcStateManager != null) {
if (pcStateManager.isDetached()) {
return Boolean.TRUE;
}
return Boolean.FALSE;
}
if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
return Boolean.TRUE;
}
if (this.jpaVersion != 0) {
return Boolean.TRUE;
}
if (pcVersionInit) {
return Boolean.TRUE;
}
return null;
}

public Object pcGetDetachedState() {
return pcDetachedState;
}

public void pcSetDetachedState(Object state) {
pcDetachedState = state;
}

// Reads back exactly what writeExternal wrote, in the same order. Fields are assigned directly, so
// no state manager is notified of these values.
public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
pcReadUnmanaged(in);
pcSetDetachedState(in.readObject());
pcReplaceStateManager((StateManager)in.readObject());
this.ftpUser = (FtpUser)in.readObject();
this.jpaId = in.readLong();
this.jpaVersion = in.readInt();
this.subdirectory = (String)in.readObject();
}

protected void pcReadUnmanaged(java.io.ObjectInput in) 
throws IOException, ClassNotFoundException { }

// The write order here must match the read order in readExternal: detached state, state manager,
// then ftpUser, jpaId, jpaVersion and subdirectory. When an attached state manager's writeDetached
// returns true, it has written the object itself and nothing more follows.
public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
pcWriteUnmanaged(out);
if (pcStateManager != null) {
if (pcStateManager.writeDetached(out)) {
return;
}
} else {
out.writeObject(pcGetDetachedState());
// A null state manager is written so that readExternal's second readObject lines up and hands null
// to pcReplaceStateManager.
out.writeObject(null);
}
out.writeObject(this.ftpUser);
out.writeLong(this.jpaId);
out.writeInt(this.jpaVersion);
out.writeObject(this.subdirectory);
}

protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException { }

}
