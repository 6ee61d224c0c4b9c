/*
 * Maps one subdirectory of a WebDAV user's home directory to a row in the WebDAVSubdirectories
 * table, and resolves, checks and deletes that directory on disk. Every read and write of the four
 * persistent fields goes through the static pcGet/pcSet accessors. When no OpenJPA StateManager is
 * attached, these accessors touch the field directly; otherwise they report the access to the
 * manager. The user must be set before the subdirectory, because setSubdirectory and getFullDir
 * both refuse to work without one. Removing the entity through JPA triggers preRemove, which
 * deletes the directory tree first, and Externalizable serialization uses one fixed field order
 * shared by writeExternal and readExternal.
 */
package com.elronor.collaboration.transport.http;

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
 * Entity mapped to the WebDAVSubdirectories table; its identity is the generated jpaId, which is
 * wrapped in an OpenJPA LongId whenever the framework asks for an object ID.
 */
@Entity
@Table(name = "WebDAVSubdirectories")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class WebDAVSubdirectory extends AbstractPersistableObject implements Copyable, PersistenceCapable,
		Externalizable {
	/** Log4J logger for this class */
	private static final Logger logger = Logger.getLogger(WebDAVSubdirectory.class);
	public static final String ATTR_WEBDAV_USER = "webDAVUser"; // proterty name for webDAVUser
	// Property paths are built on ATTR_WEBDAV_USER, so this one is
	// "webDAVUser.usernamePasswordCredentials.username"; they match the webDAVUser field only by
	// the literal, so the constant must follow any rename of that field.
	public static final String ATTR_WEBDAV_USERNAME = ATTR_WEBDAV_USER + ".usernamePasswordCredentials.username";
	public static final String ATTR_WEBDAV_NAMESPACE = ATTR_WEBDAV_USER + ".namespace";
	public static final String ATTR_SUBDIR = "subdirectory";
	
	/**
	 * Copy this object.
	 *
	 *@return                            The copy, or null if there is an
	 *      error (none thrown).
	 */
	public Object copy() {
		// Any exception from construction or copyInto is logged and turned into a null return, so
		// callers must check the result for null.
		try {
			WebDAVSubdirectory theCopy = new WebDAVSubdirectory();
			copyInto(theCopy);
			return theCopy;
		} catch (Exception e) {
			logger.error("Internal error copying WebDAVSubdirectory object", e);
			return null;
		}
	}
	
	/**
	 * Copy this object into another.
	 *
	 *@param  destination  The destination object of the copy (nothing is done
	 *      if it is null).
	 */
	public void copyInto( Object destination ) {
		if ( destination == null ) {
			return;
		}
		// A destination of another type fails here with ClassCastException; copy() never hits this
		// because it always passes a WebDAVSubdirectory.
		WebDAVSubdirectory theCopy = (WebDAVSubdirectory)destination;
		// The user is deep-copied through its own copy(), while the subdirectory string is shared.
		// jpaId and jpaVersion are not copied, so a new copy keeps 0 for both.
		if ( pcGetwebDAVUser(this) != null )
			pcSetwebDAVUser( theCopy, (WebDAVUser)pcGetwebDAVUser(this).copy() );
		// Set through the accessor rather than setSubdirectory, so no disk validation runs on the
		// destination and a null user there is not rejected.
		pcSetsubdirectory( theCopy, pcGetsubdirectory(this) );
	}
		
	/** Default constructor */
	public WebDAVSubdirectory() {}
		
	/** Constructor establishing settings */
	public WebDAVSubdirectory(WebDAVUser webDAVUser, String normSubdir) throws WebDAVServerException, IOException {
		// Order matters here: setSubdirectory throws while the user is still null.
		setWebDAVUser(webDAVUser);
		setSubdirectory(normSubdir);
	}
	
	/**
	 * Get the ID value of this object.
	 *
	 * @return the database ID
	 */
	public long getJpaId() {
		return pcGetjpaId(this);
	}
	
	/** Get the database version of this object. */
	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}
	
	/** Get the WebDAV user associated with this subdir. */
	public WebDAVUser getWebDAVUser() { return pcGetwebDAVUser(this); }
	
	/**
	 * Set the WebDAV user associated with this subdir.
	 * @param webDAVUser the WebDAV server user session, must be non-null
	 * @throws WebDAVServerException if webDAVUser is null
	 **/
	public void setWebDAVUser(WebDAVUser webDAVUser) throws WebDAVServerException {
		if ( webDAVUser == null ) {
			throw new WebDAVServerException("WebDAVUser cannot be null");
		}
		pcSetwebDAVUser(this, webDAVUser);
	}
	
	public String getSubdirectory() { return pcGetsubdirectory(this); }
	
	/**
	 * Set the subdirectory of the specified WebDAV user.
	 * @param normSubdir the subdirectory (relative to the user's
	 * home dir) e.g. "", "/", "dir1/dir2/dir3"; "/" means the home dir.
	 *<p> The resulting full directory is validated.</p>
	 *@throws WebDAVServerException if the WebDAVUser is null, or if validation fails.
	 *@throws IOException if a disk error occurs
	 **/
	public void setSubdirectory(String normSubdir) throws WebDAVServerException, IOException {
		// The user is required because the full path is built from the user's home directory.
		if ( pcGetwebDAVUser(this) == null ) {
			throw new WebDAVServerException("Cannot set subdirectory because WebDAVUser is null;"
							+ " subdirectory=" + pcGetsubdirectory(this) );
		}
		// The value is stored before getFullDir runs, so if validation throws, the new
		// subdirectory stays set on this object.
		pcSetsubdirectory(this, normSubdir);
		// Calculate full path (also validates subdir);
		File fullDir = getFullDir();
		if ( logger.isDebugEnabled() ) {
			logger.debug("WebDAV subdirectory set to \"" + normSubdir + "\" for WEBDAV user \""
									 + pcGetwebDAVUser(this).getName() + "\";"
									 + " full directory=" + fullDir
								 );
		}
	}

	/**
	 *Get file handle for this subdirectory of the WebDAV user's home directory.
	 *
	 * @return                      a File object for this subdirectory (the home
	 *      directory itself if this is the root).
	 * @throws  IOException                        if a disk error occurs or the
	 *      directory can't be created
	 * @throws  WebDAVServerException                if the WebDAV user is null
	 */
	public File getFullDir() throws WebDAVServerException, IOException {
		if ( pcGetwebDAVUser(this) == null ) {
			throw new WebDAVServerException("Cannot determine full directory because"
							+ " WebDAVUser is null; subdirectory=" + pcGetsubdirectory(this) );
		}
		File fullDir = pcGetwebDAVUser(this).getHomeDir();
		// Only the exact value "/" skips the child path and FileUtil.validateDirectory. Both ""
		// and "dir1/dir2" are resolved against the home dir and validated; for example, home /h
		// with "dir1/dir2" gives /h/dir1/dir2.
		if ( !isRoot() ) {
			fullDir = new File( fullDir, pcGetsubdirectory(this) );
			FileUtil.validateDirectory(fullDir);
		}
		return fullDir;
	}

	/**
	 * Get the full path of this subdirectory of the WebDAV user's home directory.
	 *
	 * @return the full directory
	 * @throws  WebDAVServerException                if the WebDAV user is null
	 * @throws  IOException                        if a disk error occurs or the
	 *      directory can't be created
	 */
	public String getFullDirectory() throws WebDAVServerException, IOException {
		// Same checks and exceptions as getFullDir; returns File.getPath of that result.
		return getFullDir().getPath();
	}

	/**
	 * Check if the subdirectory exists.
	 * Causes false if the home directory can't be determined.
	 *
	 * @return true if the subdirectory exists
	 */
	public boolean dirExists() {
		// These would be a programming error, but don't error out:
		if ( pcGetsubdirectory(this) == null ) {
			return false;
		}
		// Returns false without building the subdirectory path when the home directory is missing.
		if ( !pcGetwebDAVUser(this).homeDirExists() ) {
			return false;
		}
		try {
			// Builds the path without FileUtil validation, so checking existence never depends on
			// validateDirectory. getHomeDir may throw IOException, which is caught below and
			// reported as false.
			File dir = new File( pcGetwebDAVUser(this).getHomeDir(), pcGetsubdirectory(this) );
			return dir.exists();
		} catch ( IOException e ) {
			logger.warn( "dirExists() error: " + e );
			return false;
		}
	}

	/**
	 * Overrides AbstractPersistableObject#preRemove()
	 *
	 * Before removing the WebDAVSubdirectory, deletes the subdirectory.
	 */
	@Override
	public void preRemove() {
		if ( logger.isDebugEnabled() ) {
			logger.debug("Deleting " + this);
		}
		// The directory is handled before super.preRemove. deleteDir logs a failed delete instead
		// of throwing it, so the rest of preRemove still runs.
		deleteDir();
		super.preRemove();
	}
	
	/**
	 * Delete the subdirectory and all files in it, unless it is the home directory itself.
	 * Failures are logged, not thrown.
	 */
	public void deleteDir() {
		// Returns early when there is nothing on disk to delete. Only "/" and "" are then protected
		// from deletion.
		if ( !dirExists() ) {
			return;
		}
		// Both "/" and "" name the home directory, but isRoot alone only matches "/", which is why
		// the second test is needed.
		if ( isRoot() || "".equals( pcGetsubdirectory(this) ) ) {
			return;	// Alias for root dir: don't delete the home.
		}
		if ( logger.isDebugEnabled() ) {
			logger.debug("Deleting subdirectory \"" + pcGetsubdirectory(this) + "\" for WEBDAV user "
									 + (pcGetwebDAVUser(this) == null ? "<null>" : pcGetwebDAVUser(this).getName()) );
		}
		try {
			// If this call throws, the delete below never runs and the catch only logs the error.
			pcGetwebDAVUser(this).assertHomeDirIsAtExpectedDepth();
			// FileUtil.delete receives the home dir plus the subdirectory, the same path that
			// dirExists just checked.
			FileUtil.delete( new File( pcGetwebDAVUser(this).getHomeDir(), pcGetsubdirectory(this) ) );
		} catch ( Exception e ) {
			logger.error("Unable to delete subdirectory \"" + pcGetsubdirectory(this) + "\" for "
									 + pcGetwebDAVUser(this), e );
		}
	}
	
	/**
	 * Does this subdir correspond to the root of the WebDAV user's home directory?
	 *
	 * @return true if this subdir corresponds to the root of the WebDAV user's home directory
	 */
	public boolean isRoot() {
		// Exact match only: "", "dir" and "/dir" are not root, and a null subdirectory gives
		// false.
		return ( "/".equals( pcGetsubdirectory(this) ) );
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		if ( this == o ) return true;
		// The getClass comparison makes instances of subclasses unequal to instances of this
		// class.
		if ( o == null || getClass() != o.getClass() ) return false;
		
		WebDAVSubdirectory that = (WebDAVSubdirectory) o;
		// Null-safe comparison of the user by WebDAVUser.equals, then of the subdirectory string;
		// both must match for equality.
		if ( (pcGetwebDAVUser(this) != null) ? !pcGetwebDAVUser(this).equals( pcGetwebDAVUser(that) ) : pcGetwebDAVUser(that) != null )
			return false;
		if ( (pcGetsubdirectory(this) != null) ? !pcGetsubdirectory(this).equals( pcGetsubdirectory(that) ) : pcGetsubdirectory(that) != null )
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Combines the same two fields as equals, so equal objects hash alike; for example, a null
		// user with subdirectory "/" gives 31*0 + 47 = 47.
		int result = (pcGetwebDAVUser(this) != null ? pcGetwebDAVUser(this).hashCode() : 0);
		result = 31 * result + (pcGetsubdirectory(this) != null ? pcGetsubdirectory(this).hashCode() : 0);
		return result;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Produces, for example, "com.elronor.collaboration.transport.http.WebDAVSubdirectory:
		// subdir=dir1, " followed by the user's toString or "webDAVUser=null".
		StringBuilder sb = new StringBuilder( getClass().getName() );
		sb.append( ": subdir=" );
		sb.append( pcGetsubdirectory(this) );
		sb.append( ", ");
		if ( pcGetwebDAVUser(this) == null ) {
			sb.append( "webDAVUser=null" );
		} else {
			sb.append( pcGetwebDAVUser(this).toString() );
		}
		return sb.toString();
	}
	
	/** ID of this WebDAVSubdirectory object, assigned by the database */
	@Id
	@Column(name = "OID")
    @GeneratedValue
    @SuppressWarnings("unused")
	private long jpaId;

    // Optimistic-locking version kept by JPA in column JdoVersion. A nonzero value also makes
    // pcIsDetached report TRUE when no StateManager is attached.
    @Version
    @Column(name = "JdoVersion")
    @SuppressWarnings("unused")
	private int jpaVersion;

	 
	/** WebDAV user of this subdir*/
	@OneToOne ( cascade={CascadeType.PERSIST},
			fetch=FetchType.LAZY)
	@JoinColumn(name="WebDAVUsersOID")
	private WebDAVUser webDAVUser;
	
	/** subdirectory of this user (e.g. "", "/", "dir1/dir2/dir3") */
	@Column(name = "Subdirectory")
	private String subdirectory;	
	
 	// Contract level reported to OpenJPA for the PersistenceCapable methods below.
 	public int pcGetEnhancementContractVersion()
	{
		return 2;
	} 	
 	
    // Zero because no superclass contributes managed fields, so absolute and relative indices
    // coincide: jpaId 0, jpaVersion 1, subdirectory 2, webDAVUser 3.
    private static int pcInheritedFieldCount = 0;
	// This order defines those indices; pcFieldTypes, pcFieldFlags and every switch below must
	// keep the same order.
	private static String[] pcFieldNames = {"jpaId","jpaVersion","subdirectory","webDAVUser" };
	
	// Class cache filled lazily by class$ on first use.
	static Class class$java$lang$String; // Class cache
	static Class class$com$elronor$collaboration$transport$http$WebDAVUser; // Class cache
	static Class class$com$elronor$collaboration$transport$http$WebDAVSubdirectory; // Class cache
	
	private static Class[] pcFieldTypes = {Long.TYPE,Integer.TYPE,(class$java$lang$String != null ? 
	class$java$lang$String : (class$java$lang$String =
	class$("java.lang.String"))),(class$com$elronor$collaboration$transport$http$WebDAVUser != null ? class$com$elronor$collaboration$transport$http$WebDAVUser :
	(class$com$elronor$collaboration$transport$http$WebDAVUser = class$("com.elronor.collaboration.transport.http.WebDAVUser")))
	};
	// One flag byte per field, in pcFieldNames order, handed to PCRegistry and not read anywhere
	// else in this class.
	private static byte[] pcFieldFlags = {26,21,26,21 };
	
	// Never assigned, so PCRegistry receives null as the persistent superclass.
	private static Class pcPCSuperclass;
	// Set when a version value is loaded by the StateManager or set while unmanaged; pcIsDetached
	// treats it as evidence of detachment even when the version is 0.
	protected transient boolean pcVersionInit;
	
	// Null while the object is unmanaged; every pc accessor checks it to choose between direct
	// field access and notifying the manager.
	protected transient StateManager pcStateManager;
	
	// Looks up a class by name and turns ClassNotFoundException into NoClassDefFoundError, so
	// static initializers can call it without handling a checked exception.
	static Class class$( String className)
	{
		Class clazz = null;
		try
		{
			clazz = Class.forName(className);
		}
		catch ( ClassNotFoundException exception )
		{
			throw new NoClassDefFoundError(exception.getMessage());
		}
		return clazz;
	}
	
	// Resets all four managed fields to Java defaults; pcNewInstance calls it when clearFields is
	// true.
	protected void pcClearFields()
	{
		this.jpaId = 0L;
		this.jpaVersion = 0;
		this.subdirectory = null;
		this.webDAVUser = null;
	}
	
	// Builds an instance bound to stateManager and loads jpaId from objectId, which must be a
	// LongId or the cast fails.
	public PersistenceCapable pcNewInstance( StateManager stateManager, Object objectId, boolean clearFields)
	{
		WebDAVSubdirectory instance = new WebDAVSubdirectory();
		if (clearFields) instance.pcClearFields();
		instance.pcStateManager = stateManager;
		instance.pcCopyKeyFieldsFromObjectId(objectId);
		return instance;
	}
	
	public PersistenceCapable pcNewInstance( StateManager stateManager, boolean clearFields)
	{
		WebDAVSubdirectory instance = new WebDAVSubdirectory();
		if (clearFields) instance.pcClearFields();
		instance.pcStateManager = stateManager;
		return instance;
	}
	
	// Must equal the length of pcFieldNames and the number of switch cases below.
	protected static int pcGetManagedFieldCount()
	{
		return 4;
	}
	
	// Lets the StateManager push a value into one field; the index is absolute, and any value
	// outside 0 to 3 throws IllegalArgumentException.
	public void pcReplaceField( int fieldIndex)
	{
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if ( relativeIndex < 0 ) {
			throw new IllegalArgumentException();
		}
		switch ( relativeIndex ) {
			case 0: {
				this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);
				return;
			}
			case 1: {
				this.jpaVersion = this.pcStateManager.replaceIntField(this, fieldIndex);
				this.pcVersionInit = true;
				return;
			}
			case 2: {
				this.subdirectory = this.pcStateManager.replaceStringField(this, fieldIndex);
				return;
			}
			case 3: {
				this.webDAVUser = (WebDAVUser)this.pcStateManager.replaceObjectField(this, fieldIndex);
				return;
			}
			default:
				break;
		}
		throw new IllegalArgumentException();
	}
	
	public void pcReplaceFields( int[] fieldIndices)
	{
		for (int i = 0; i < fieldIndices.length; ++i) {
			this.pcReplaceField(fieldIndices[i]);
		}
	}
	
	// Mirror of pcReplaceField: hands the current value of one field to the StateManager, with the
	// same index range.
	public void pcProvideField( int fieldIndex)
	{
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			throw new IllegalArgumentException();
		}
		switch(relativeIndex) {
			case 0: {
				this.pcStateManager.providedLongField( this, fieldIndex, this.jpaId );
				return;
			}
			case 1: {
				this.pcStateManager.providedIntField( this, fieldIndex, this.jpaVersion );
				return;
			}
			case 2: {
				this.pcStateManager.providedStringField( this, fieldIndex, this.subdirectory );
				return;
			}
			case 3: {
				this.pcStateManager.providedObjectField( this, fieldIndex, this.webDAVUser );
				return;
			}
			default:
				break;
		}
		throw new IllegalArgumentException();
	}
	
	public void pcProvideFields( int[] fieldIndices)
	{
		for (int i = 0; i < fieldIndices.length; ++i) {
			this.pcProvideField(fieldIndices[i]);
		}
	}
	
	// Plain field copy with no StateManager notification, sharing the webDAVUser reference itself;
	// indices past 3 throw.
	protected void pcCopyField(WebDAVSubdirectory source, int fieldIndex)
	{
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if ( relativeIndex < 0 ) {
			throw new IllegalArgumentException();
		}
		switch ( relativeIndex ) {
			case 0: {
				this.jpaId = source.jpaId;
				break;
			}
			case 1: {
				this.jpaVersion = source.jpaVersion;
				break;
			}
			case 2: {
				this.subdirectory = source.subdirectory;
				break;
			}
			case 3: {
				this.webDAVUser = source.webDAVUser;
				break;
			}
			default:
				throw new IllegalArgumentException();
		}
	}
	
	public void pcCopyFields( Object sourceObject, int[] fieldIndices)
	{
		WebDAVSubdirectory source = (WebDAVSubdirectory)sourceObject;
		// Both objects must share the same StateManager and it must be non-null, otherwise
		// IllegalArgumentException or IllegalStateException is thrown before any field is copied.
		if (source.pcStateManager != this.pcStateManager) throw new IllegalArgumentException();
		if (this.pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fieldIndices.length; ++i) {
			this.pcCopyField(source, fieldIndices[i]);
		}
	}
	
	public Object pcGetGenericContext()
	{
		return (this.pcStateManager == null) ? null : this.pcStateManager.getGenericContext();
	}
	
	public Object pcFetchObjectId()
	{
		return (this.pcStateManager == null) ? null : this.pcStateManager.fetchObjectId();
	}
	
	public boolean pcIsDeleted()
	{
		return (this.pcStateManager == null) ? false : this.pcStateManager.isDeleted();
	}
	
	public boolean pcIsDirty()
	{
		if (this.pcStateManager == null) {
			return false;
		}
		StateManager stateManager = this.pcStateManager;
		// Lets OpenJPA's RedefinitionHelper compare field values before the dirty flag is read.
		RedefinitionHelper.dirtyCheck(stateManager);
		return stateManager.isDirty();
	}
	
	public boolean pcIsNew()
	{
		return (this.pcStateManager == null) ? false : this.pcStateManager.isNew();
	}
	
	public boolean pcIsPersistent()
	{
		return (this.pcStateManager == null) ? false : this.pcStateManager.isPersistent();
	}
	
	public boolean pcIsTransactional()
	{
		return (this.pcStateManager == null) ? false : this.pcStateManager.isTransactional();
	}
	
	public boolean pcSerializing()
	{
		return (this.pcStateManager == null) ? false : this.pcStateManager.serializing();
	}
	
	public void pcDirty( String fieldName)
	{
		if (this.pcStateManager == null) {
			return;
		}
		this.pcStateManager.dirty(fieldName);
	}
	
	public StateManager pcGetStateManager()
	{
		return this.pcStateManager;
	}
	
	public Object pcGetVersion()
	{
		// Unmanaged objects report their own field, boxed; managed ones defer to the StateManager.
		return (this.pcStateManager == null) ? new Integer(this.jpaVersion) : this.pcStateManager.getVersion();
	}
	
	// Synchronized so that concurrent replacements cannot interleave; an already attached manager
	// decides what replaces it.
	public synchronized void pcReplaceStateManager( StateManager stateManager)
		throws SecurityException
	{
		if (this.pcStateManager != null) {
			this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
			return;
		}
		this.pcStateManager = stateManager;
	}
	
	public void pcCopyKeyFieldsToObjectId( FieldSupplier supplier, Object objectId)
	{
		throw new InternalException();
	}
	
	public void pcCopyKeyFieldsToObjectId( Object objectId)
	{
		throw new InternalException();
	}
	
	// The key index is 0 plus pcInheritedFieldCount, which is jpaId; objectId must be a LongId.
	public void pcCopyKeyFieldsFromObjectId( FieldConsumer consumer, Object objectId)
	{
		LongId id = (LongId)objectId;
		consumer.storeLongField( 0 + pcInheritedFieldCount, id.getId());
	}
	
	public void pcCopyKeyFieldsFromObjectId( Object objectId)
	{
		LongId id = (LongId)objectId;
		this.jpaId = id.getId();
	}
	
	// Builds a LongId for this class from a String key.
	public Object pcNewObjectIdInstance( Object key)
	{
		return new LongId( (class$com$elronor$collaboration$transport$http$WebDAVSubdirectory != null ? class$com$elronor$collaboration$transport$http$WebDAVSubdirectory : (class$com$elronor$collaboration$transport$http$WebDAVSubdirectory = class$( "com.elronor.collaboration.transport.http.WebDAVSubdirectory" ))), (String) key );
	}
	
	// Uses the current jpaId, which stays 0 until the database assigns one.
	public Object pcNewObjectIdInstance()
	{
		return new LongId( (class$com$elronor$collaboration$transport$http$WebDAVSubdirectory != null ? class$com$elronor$collaboration$transport$http$WebDAVSubdirectory : (class$com$elronor$collaboration$transport$http$WebDAVSubdirectory = class$( "com.elronor.collaboration.transport.http.WebDAVSubdirectory" ))), this.jpaId );
	}
	
	// Returns the field directly when unmanaged; otherwise accessingField first lets the
	// StateManager load it, which matters for the lazily fetched webDAVUser.
	private static final long pcGetjpaId( WebDAVSubdirectory instance)
	{
		if (instance.pcStateManager == null) {
			return instance.jpaId;
		}
		instance.pcStateManager.accessingField( pcInheritedFieldCount + 0 );
		return instance.jpaId;
	}

	private static final void pcSetjpaId( WebDAVSubdirectory instance, long jpaId)
	{
		if (instance.pcStateManager == null) {
			instance.jpaId = jpaId;

			return;
		}
		// When managed, the field is not written here; the old and new values go to the
		// StateManager, which is then responsible for updating it.
		instance.pcStateManager.settingLongField( instance, pcInheritedFieldCount + 0, instance.jpaId, jpaId, 0 );
	}

	private static final int pcGetjpaVersion( WebDAVSubdirectory instance)
	{
		if (instance.pcStateManager == null) {
			return instance.jpaVersion;
		}
		instance.pcStateManager.accessingField( pcInheritedFieldCount + 1 );
		return instance.jpaVersion;
	}
	
	private static final void pcSetjpaVersion( WebDAVSubdirectory instance, int jpaVersion)
	{
		if (instance.pcStateManager == null) {
			instance.jpaVersion = jpaVersion;
			// Only the unmanaged path sets pcVersionInit here; managed loads set it through
			// pcReplaceField case 1.
			instance.pcVersionInit = true;
			return;
		}
		instance.pcStateManager.settingIntField( instance, pcInheritedFieldCount + 1, instance.jpaVersion, jpaVersion, 0 );
	}
	
	private static final String pcGetsubdirectory( WebDAVSubdirectory instance)
	{
		if (instance.pcStateManager == null) {
			return instance.subdirectory;
		}
		instance.pcStateManager.accessingField( pcInheritedFieldCount + 2 );
		return instance.subdirectory;
	}
	
	private static final void pcSetsubdirectory( WebDAVSubdirectory instance, String subdirectory)
	{
		if (instance.pcStateManager == null) {
			instance.subdirectory = subdirectory;
			return;
		}
		instance.pcStateManager.settingStringField( instance, pcInheritedFieldCount + 2, instance.subdirectory, subdirectory, 0 );
	}

	private static final WebDAVUser pcGetwebDAVUser( WebDAVSubdirectory instance)
	{
		if (instance.pcStateManager == null) {
			return instance.webDAVUser;
		}
		instance.pcStateManager.accessingField( pcInheritedFieldCount + 3 );
		return instance.webDAVUser;
	}

	private static final void pcSetwebDAVUser( WebDAVSubdirectory instance, WebDAVUser webDAVUser)
	{
		if (instance.pcStateManager == null) {
			instance.webDAVUser = webDAVUser;
			return;
		}
		instance.pcStateManager.settingObjectField( instance, pcInheritedFieldCount + 3, instance.webDAVUser, webDAVUser, 0 );
	}
	
	// Java runs static initializers in text order, so this block sees the arrays above already
	// filled; moving it earlier would register null metadata. It also passes a default-constructed
	// instance to PCRegistry.
	static
	{
		PCRegistry.register((class$com$elronor$collaboration$transport$http$WebDAVSubdirectory != null ? class$com$elronor$collaboration$transport$http$WebDAVSubdirectory :
(class$com$elronor$collaboration$transport$http$WebDAVSubdirectory = class$("com.elronor.collaboration.transport.http.WebDAVSubdirectory"))), pcFieldNames,pcFieldTypes,pcFieldFlags, pcPCSuperclass ,"WebDAVSubdirectory",
(new WebDAVSubdirectory()));
	}
	
	// Returns TRUE or FALSE from an attached StateManager. Otherwise it returns TRUE if any
	// detached state other than the DESERIALIZED marker is held, if jpaVersion is nonzero, or if
	// pcVersionInit is set. A new WebDAVSubdirectory() has none of these and yields null, meaning
	// undetermined.
	public Boolean pcIsDetached()
	{
		if (this.pcStateManager != null) {
			return ((this.pcStateManager.isDetached()) ? Boolean.TRUE : Boolean.FALSE);
		}
		if ((this.pcGetDetachedState() != null) && (this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
			return Boolean.TRUE;
		}
		if ( this.jpaVersion != 0 ) {
			return Boolean.TRUE;
		}

		if(this.pcVersionInit){
			return Boolean.TRUE;
		}		

		return null;
	}
	
	public Object pcGetDetachedState()
	{
		return this.pcDetachedState;
	}
	
	public void pcSetDetachedState( Object detachedState)
	{
		this.pcDetachedState = detachedState;
	}
	
	// Transient, so default Java serialization skips it; writeExternal writes it explicitly when
	// no StateManager is attached.
	private transient Object pcDetachedState;
	
	// Reads in exactly the order writeExternal writes: unmanaged hook, detached state,
	// StateManager, jpaId, jpaVersion, subdirectory, webDAVUser. Fields are assigned directly,
	// bypassing the pcSet accessors.
	public void readExternal( java.io.ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		pcReadUnmanaged( in );
		pcSetDetachedState( in.readObject() );
		// Goes through pcReplaceStateManager, so a null read here leaves the object unmanaged.
		pcReplaceStateManager( (StateManager)in.readObject() );
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		subdirectory = (String)in.readObject();
		webDAVUser = (WebDAVUser)in.readObject();
	}
	
	// Empty hook for unmanaged state; any override must read exactly what pcWriteUnmanaged writes.
	protected void pcReadUnmanaged( ObjectInput in)
		throws IOException, ClassNotFoundException
	{
	}
	
	public void writeExternal( java.io.ObjectOutput out)
		throws IOException
	{
		pcWriteUnmanaged( out );
		if (this.pcStateManager != null) {
			// When the StateManager writes the detached form itself and returns true, nothing else
			// is written.
			if ( ( ( this.pcStateManager.writeDetached( out ) ) ) ) {
				return;
			}
		} else {
			// Writes the detached state and a null StateManager, filling the two slots that
			// readExternal reads before the fields.
			out.writeObject( pcGetDetachedState() );
			out.writeObject( null );
		}
		out.writeLong( jpaId );
		out.writeInt( jpaVersion );
		out.writeObject( subdirectory );
		out.writeObject( webDAVUser );
	}
	
	protected void pcWriteUnmanaged( ObjectOutput out)
		throws IOException
	{
	}
	
}
