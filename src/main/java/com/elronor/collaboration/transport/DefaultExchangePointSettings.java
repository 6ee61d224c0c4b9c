/*
 * Persists one row of default exchange-point settings through JPA, and getInstance finds that row
 * or creates it while holding a cluster-wide token. Every public getter and setter goes through a
 * static pcGet or pcSet helper. When a StateManager is attached, the helper notifies it of the
 * read or write so OpenJPA can load and track fields; otherwise it touches the field directly. The
 * static block registers field names, types and flags with PCRegistry. The StateManager then moves
 * values in and out through pcReplaceField and pcProvideField, using indices 0 to 6 in the
 * alphabetical order of pcFieldNames. Backup paths are stored in canonical form, with a fixed
 * fallback when canonicalizing fails.
 */
package com.elronor.collaboration.transport;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileRegistryHelper;

import java.io.File;
import java.io.IOException;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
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
 * Persistent default settings for exchange points: backup directory, backup
 * roll algorithm, backup in the message handler and SMTP host and port.
 */
@Entity 
@Table(name="DefaultExchangePointSettings")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
	value={"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
	justification="these findbugs are in the OpenJPA code, not fixable from our code."
)
public class DefaultExchangePointSettings implements PersistenceCapable {
	// Used by initialize for its debug line and by getBackupPathIfIoError for its two error lines.
	private static final Logger logger = 
                    Logger.getLogger(DefaultExchangePointSettings.class);

	// Named values for backupRollAlgorithm; initialize stores AUTOMATIC in a new row, while
	// setBackupRollAlgorithm stores any int without checking it against these.
	public static final int NEVER=0;
	public static final int AUTOMATIC=8;
	public static final int MONTHLY=12;
	public static final int DAILY=14;
	public static final int HOURLY=15;
	public static final int MINUTELY=16;
	
	// Primary key assigned by JPA on persist; pcCopyKeyFieldsFromObjectId also fills it from a
	// LongId object id.
	@Id
	@Column(name="OID")
	@GeneratedValue
	private long jpaId;
	// Optimistic-lock version; pcIsDetached treats a nonzero value as proof the instance was
	// loaded or persisted before.
	@Version
	@Column(name="JdoVersion")
	private int jpaVersion;
	@Column(name="BackupPath")
	private String backupPath;
	@Column(name="BackupRollAlg")
	private int backupRollAlgorithm;
	// True for an instance built by the constructor, but pcClearFields resets it to false, so a
	// cleared instance and a new one differ here.
	@Column(name="BackupInMessageHandler")
	private boolean backupInMessageHandler = true;
	@Column(name="SmtpHost")
	private String smtpHost;
	// The -1 only lasts until initialize writes 0 before the first persist; pcClearFields also
	// writes 0.
	@Column(name="SmtpPort")
	private int smtpPort = -1;

	// Cached identity of the row getInstance found, letting later calls use a direct find instead
	// of a query; volatile so a value written by one thread is seen by others.
	private static volatile DataStoreIdentity<DefaultExchangePointSettings> 
	defaultSettingId = null;

                // Count of managed fields in a persistent superclass; it is never assigned, so it
                // stays 0 and absolute field indices equal the case numbers below.
                private static int pcInheritedFieldCount;
                // Lazily filled Class caches; each use tests for null and calls classForName, so
                // the field is set on first use.
                static Class stringClass;
                static Class settingsClass;
                // The order here must match pcFieldTypes, pcFieldFlags, pcGetManagedFieldCount and
                // the index numbers in every switch and pcGet/pcSet helper; reordering one list
                // alone would pair values with the wrong columns.
                private static String[] pcFieldNames= {
                    "backupInMessageHandler", "backupPath", "backupRollAlgorithm", "jpaId", "jpaVersion", "smtpHost", "smtpPort"
                };
                // Both String entries share the cached stringClass; static initializers run in
                // textual order, so this array is built before the static block reads it.
                private static Class[] pcFieldTypes = {
                    boolean.class,
                    DefaultExchangePointSettings.stringClass != null ? DefaultExchangePointSettings.stringClass
                        : (DefaultExchangePointSettings.stringClass = classForName("java.lang.String")),
                    int.class,
                    long.class,
                    int.class,
                    DefaultExchangePointSettings.stringClass != null ? DefaultExchangePointSettings.stringClass
                        : (DefaultExchangePointSettings.stringClass = classForName("java.lang.String")),
                    int.class
                };
                // Per-field flags handed to PCRegistry, position for position with pcFieldNames.
                private static byte[] pcFieldFlags = {26, 26, 26, 26, 21, 26, 26};
                // Stays null because the class has no persistent superclass, and is passed to
                // PCRegistry that way.
                private static Class pcPCSuperclass;
                // Marks that jpaVersion was loaded or assigned; pcIsDetached consults it when the
                // version is still 0.
                protected transient boolean pcVersionInit;
                // Null while the instance is unmanaged; every pc helper checks it before
                // delegating.
                protected transient StateManager pcStateManager;
                // Opaque detached state, read by pcIsDetached and compared there against
                // DESERIALIZED.
                private transient Object pcDetachedState;

                static {
            // Runs once when the class loads, registering the field metadata together with a
            // prototype instance on which OpenJPA can call pcNewInstance.
            PCRegistry.register(DefaultExchangePointSettings.settingsClass != null?DefaultExchangePointSettings.settingsClass:(
            DefaultExchangePointSettings.settingsClass = classForName(
              "com.elronor.collaboration.transport.DefaultExchangePointSettings"
            )), DefaultExchangePointSettings.pcFieldNames, DefaultExchangePointSettings.pcFieldTypes, DefaultExchangePointSettings.pcFieldFlags, DefaultExchangePointSettings.pcPCSuperclass, "DefaultExchangePointSettings", new DefaultExchangePointSettings());
                }

                // Reading through pcGetjpaId lets a managed instance report the access to its
                // StateManager before the value is returned.
                public long getJpaId() {
                    return this.pcGetjpaId(this);
                }

                public int getJpaVersion() {
                    return this.pcGetjpaVersion(this);
                }
	/**
	 * Returns the default settings, creating and persisting them when none exist.
	 * @return The default setting object.
	 */
	static DefaultExchangePointSettings getInstance() {
            // Fast path through the cached identity in the current entity manager; if find yields
            // null, control falls through to the full query below.
            if (defaultSettingId != null) {
                DefaultExchangePointSettings myEventManagerSettings = defaultSettingId
                                .find(PersistenceUtil.currentEntityManager());
                if (myEventManagerSettings != null) {
                    return myEventManagerSettings;
                }
            }

            // Queries use the caller's current entity manager, while creation uses a separate one
            // further down.
            EntityManager em = PersistenceUtil.currentEntityManager();
            LegacyQuery lq = PersistenceUtil.createLegacyQuery(em,
                            DefaultExchangePointSettings.class);
            // A null result means no row exists yet and leads to the creation path.
            DefaultExchangePointSettings myEventManagerSettings = (DefaultExchangePointSettings) lq.findOnly();
            
            // The query is repeated after getToken, so a row persisted by another holder of the
            // same token between the first query and this point is found instead of a second row
            // being created.
            if ( null == myEventManagerSettings ) {
                try {
                    TokenManager.getInstance().getToken("DefaultExchangePointSettings");
                    lq = PersistenceUtil.createLegacyQuery(em,
                                DefaultExchangePointSettings.class);
                    myEventManagerSettings = (DefaultExchangePointSettings) lq.findOnly();
                    if (null == myEventManagerSettings) {
                        // The new row gets its defaults from initialize before persist; the
                        // constructor alone would leave backupPath and smtpHost null and smtpPort
                        // at -1.
                        myEventManagerSettings = new DefaultExchangePointSettings();
                        myEventManagerSettings.initialize();
                        // Persisting in its own entity manager and transaction commits the row
                        // independently of whatever transaction em may have open.
                        EntityManager newEm = PersistenceUtil.createEntityManager();
                        try {
                            newEm.getTransaction().begin();
                            newEm.persist(myEventManagerSettings);
                            newEm.getTransaction().commit();
                        } finally {
                            // If persist or commit throws, the still-active transaction is rolled
                            // back before close, and the exception propagates after the token is
                            // returned.
                            if (newEm.getTransaction().isActive()) {
                                newEm.getTransaction().rollback();
                            }
                            newEm.close();
                        }
                        
                        // Querying again through em returns an object managed by the caller's
                        // entity manager, not the closed newEm.
                        lq = PersistenceUtil.createLegacyQuery(em,
                            DefaultExchangePointSettings.class);
                        myEventManagerSettings = (DefaultExchangePointSettings) lq.findOnly();
                    }
                } finally {
                    // Sits in finally so the token goes back even when a query or the persist
                    // throws.
                    TokenManager.getInstance().returnToken("DefaultExchangePointSettings");
                }

            } else {
                /*
                 * This keeps us from doing a lookup every time we get called,
                 * we can do a much faster find.
                 */
                defaultSettingId=DataStoreIdentity.getDataStoreIdentity(
                  myEventManagerSettings);
            }
            
            // On the creation path defaultSettingId is left as it was, so the next call runs the
            // query again and caches the identity then.
            return myEventManagerSettings;
	}

	
    public String getBackupPath() {
        return this.pcGetbackupPath(this);
    }

	
    // Stores the canonical form of the argument; for example, a relative "backup/../data" becomes
    // an absolute path under the working directory with the ".." removed. A null argument makes
    // new File throw NullPointerException before anything is stored.
    public void setBackupPath(String backupPath) {
        try {
            backupPath = (new File(backupPath)).getCanonicalPath();
        } catch (IOException e) {
            // On IOException the caller's path is dropped and the fixed fallback path is stored
            // instead.
            backupPath = getBackupPathIfIoError(new File(backupPath), e);
        }
        this.pcSetbackupPath(this, backupPath);
    }

	
    public int getBackupRollAlgorithm() {
        return this.pcGetbackupRollAlgorithm(this);
    }

	
    // Stored without a range check; the constants above are the named values.
    public void setBackupRollAlgorithm(int backupRollAlgorithm) {
        this.pcSetbackupRollAlgorithm(this, backupRollAlgorithm);
    }

	
    public boolean getBackupInMessageHandler() {
        return this.pcGetbackupInMessageHandler(this);
    }

	
    public void setBackupInMessageHandler(boolean backupInMessageHandler) {
        this.pcSetbackupInMessageHandler(this, backupInMessageHandler);
    }

	
    public String getSmtpHost() {
        return this.pcGetsmtpHost(this);
    }

	
    // Stored as given, including null or empty.
    public void setSmtpHost(String smtpHost) {
        this.pcSetsmtpHost(this, smtpHost);
    }

	
    public int getSmtpPort() {
        return this.pcGetsmtpPort(this);
    }

	
    // Stored unchecked; initialize uses 0 for a new row.
    public void setSmtpPort(int smtpPort) {
        this.pcSetsmtpPort(this, smtpPort);
    }

	/**
	 * Initializes the settings to their default values.
	 */
	private void initialize() {
            // Starts from the backup directory supplied by FileRegistryHelper and stores its
            // canonical path, or the fallback if canonicalizing fails.
            File defaultBackupDir = FileRegistryHelper.getInstance()
                            .getBackupDir(true);
                try {
                    // Writes go through the pcSet helpers; on the fresh instance from getInstance
                    // the StateManager is still null, so they assign the fields directly.
                    this.pcSetbackupPath(this, defaultBackupDir.getCanonicalPath());
                } catch (IOException e) {
                    this.pcSetbackupPath(this, getBackupPathIfIoError(defaultBackupDir, e));
                }
                // The guard avoids building the message string when debug logging is off.
                if (logger.isDebugEnabled()) {
                    logger.debug("Backup directory root is: " + this.pcGetbackupPath(this));
                }
                
                // A new row starts with AUTOMATIC rolling, an empty SMTP host and port 0;
                // backupInMessageHandler keeps its field default of true.
                this.pcSetbackupRollAlgorithm(this, DefaultExchangePointSettings.AUTOMATIC);
                this.pcSetsmtpHost(this, "");
                this.pcSetsmtpPort(this, 0);
	}
	
        // Logs the path that could not be canonicalized and the error text, then returns a path
        // built from the user.dir system property and fixed subdirectories joined with
        // File.separator. Both callers store the returned path.
        private String getBackupPathIfIoError(File defaultBackupDir, IOException e) {
            logger.error
            (
                "Error calling getCanonicalFile() for root backup directory name \""
                + defaultBackupDir.getAbsolutePath()
                + "\": " + e.toString()
            );
            // If user.dir is unset, System.getProperty returns null and the concatenation begins
            // with the text "null".
            String backupPath = System.getProperty("user.dir") 
                    + File.separator + "cyclone" + File.separator + "data" 
                    + File.separator + "backup";
            logger.error
            (
                "Using default backup root directory instead: " + backupPath
            );
            return backupPath;
        }

            // Reports to OpenJPA that this class follows version 2 of the PersistenceCapable
            // contract.
            public int pcGetEnhancementContractVersion() {
                    return 2;
                }
            // Converts ClassNotFoundException into NoClassDefFoundError, an Error, so the caller
            // can use it in field initializers and the static block without a checked exception.
            static Class classForName(String className) {
                    try {
                        return Class.forName(className);
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }
                }
            // Resets every persistent field to its Java zero value, not to the declared defaults:
            // backupInMessageHandler becomes false and smtpPort becomes 0, not true and -1.
            protected void pcClearFields() {
                this.backupInMessageHandler = false;
                this.backupPath = null;
                this.backupRollAlgorithm = 0;
                this.jpaId = 0L;
                this.jpaVersion = 0;
                this.smtpHost = null;
                this.smtpPort = 0;
            }
            // Builds a fresh instance bound to stateManager, clears it on request, then copies the
            // primary key from objectId; objectId must be a LongId or the cast fails.
            public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
                DefaultExchangePointSettings settings = new DefaultExchangePointSettings();
                if(clearFields) {
                    settings.pcClearFields();
                }

                settings.pcStateManager = stateManager;
                settings.pcCopyKeyFieldsFromObjectId(objectId);
                return settings;
            }
            // Same as the overload above, except no key is copied, so jpaId keeps its constructor
            // value of 0.
            public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
                DefaultExchangePointSettings settings = new DefaultExchangePointSettings();
                if(clearFields) {
                    settings.pcClearFields();
                }

                settings.pcStateManager = stateManager;
                return settings;
            }
            // Must equal the length of pcFieldNames and change with it.
            protected static int pcGetManagedFieldCount() {
                return 7;
            }
            // The StateManager calls this to load one field; for example, fieldIndex 4 minus
            // pcInheritedFieldCount 0 gives case 4, which loads jpaVersion and sets pcVersionInit.
            // A negative index or one above 6 throws IllegalArgumentException.
            public void pcReplaceField(int fieldIndex) {
                int relativeIndex = fieldIndex - pcInheritedFieldCount;
                if(relativeIndex < 0) {
                    throw new IllegalArgumentException();
                } else {
                    switch(relativeIndex) {
                    case 0:
                        this.backupInMessageHandler = this.pcStateManager.replaceBooleanField(this, fieldIndex);
                        return;
                    case 1:
                        this.backupPath = this.pcStateManager.replaceStringField(this, fieldIndex);
                        return;
                    case 2:
                        this.backupRollAlgorithm = this.pcStateManager.replaceIntField(this, fieldIndex);
                        return;
                    case 3:
                        this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);
                        return;
                    case 4:
                        this.jpaVersion = this.pcStateManager.replaceIntField(this, fieldIndex);
                        // Records that the version is known, so pcIsDetached can answer true even
                        // if the loaded version is 0.
                        this.pcVersionInit = true;
                        return;
                    case 5:
                        this.smtpHost = this.pcStateManager.replaceStringField(this, fieldIndex);
                        return;
                    case 6:
                        this.smtpPort = this.pcStateManager.replaceIntField(this, fieldIndex);
                        return;
                    default:
                        throw new IllegalArgumentException();
                    }
                }
            }
            // Loads the indices in array order; an invalid index throws partway through and leaves
            // the earlier fields already replaced.
            public void pcReplaceFields(int[] fieldIndices) {
                for(int i = 0; i < fieldIndices.length; ++i) {
                    this.pcReplaceField(fieldIndices[i]);
                }

            }
            // The reverse of pcReplaceField: hands the raw field value to the StateManager without
            // calling accessingField.
            public void pcProvideField(int fieldIndex) {
                int relativeIndex = fieldIndex - pcInheritedFieldCount;
                if(relativeIndex < 0) {
                    throw new IllegalArgumentException();
                } else {
                    switch(relativeIndex) {
                    case 0:
                        this.pcStateManager.providedBooleanField(this, fieldIndex, this.backupInMessageHandler);
                        return;
                    case 1:
                        this.pcStateManager.providedStringField(this, fieldIndex, this.backupPath);
                        return;
                    case 2:
                        this.pcStateManager.providedIntField(this, fieldIndex, this.backupRollAlgorithm);
                        return;
                    case 3:
                        this.pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
                        return;
                    case 4:
                        this.pcStateManager.providedIntField(this, fieldIndex, this.jpaVersion);
                        return;
                    case 5:
                        this.pcStateManager.providedStringField(this, fieldIndex, this.smtpHost);
                        return;
                    case 6:
                        this.pcStateManager.providedIntField(this, fieldIndex, this.smtpPort);
                        return;
                    default:
                        throw new IllegalArgumentException();
                    }
                }
            }
            // Provides the indices in array order, with the same partial effect on an invalid
            // index.
            public void pcProvideFields(int[] fieldIndices) {
                for(int i = 0; i < fieldIndices.length; ++i) {
                    this.pcProvideField(fieldIndices[i]);
                }

            }
            // Copies raw values from another instance index by index, without notifying any
            // StateManager.
            protected void pcCopyField(DefaultExchangePointSettings source, int fieldIndex) {
                int relativeIndex = fieldIndex - pcInheritedFieldCount;
                if(relativeIndex < 0) {
                    throw new IllegalArgumentException();
                } else {
                    switch(relativeIndex) {
                    case 0:
                        this.backupInMessageHandler = source.backupInMessageHandler;
                        return;
                    case 1:
                        this.backupPath = source.backupPath;
                        return;
                    case 2:
                        this.backupRollAlgorithm = source.backupRollAlgorithm;
                        return;
                    case 3:
                        this.jpaId = source.jpaId;
                        return;
                    case 4:
                        this.jpaVersion = source.jpaVersion;
                        return;
                    case 5:
                        this.smtpHost = source.smtpHost;
                        return;
                    case 6:
                        this.smtpPort = source.smtpPort;
                        return;
                    default:
                        throw new IllegalArgumentException();
                    }
                }
            }
            // The source must hold the same StateManager by reference, or IllegalArgumentException
            // is thrown; if both are null the check passes but IllegalStateException follows. An
            // argument of another type fails the cast.
            public void pcCopyFields(Object other, int[] fieldIndices) {
                DefaultExchangePointSettings source = (DefaultExchangePointSettings)other;
                if(source.pcStateManager != this.pcStateManager) {
                    throw new IllegalArgumentException();
                } else {
                    if(this.pcStateManager == null) {
                        throw new IllegalStateException();
                    } else {
                        for(int i = 0; i < fieldIndices.length; ++i) {
                            this.pcCopyField(source, fieldIndices[i]);
                        }

                    }
                }
            }
            // This and the state queries below answer null or false for an unmanaged instance
            // instead of failing.
            public Object pcGetGenericContext() {
                return this.pcStateManager == null?null:this.pcStateManager.getGenericContext();
            }
            public Object pcFetchObjectId() {
                return this.pcStateManager == null?null:this.pcStateManager.fetchObjectId();
            }
            public boolean pcIsDeleted() {
                return this.pcStateManager == null?false:this.pcStateManager.isDeleted();
            }
            // Runs RedefinitionHelper.dirtyCheck on the StateManager before reading its dirty
            // flag.
            public boolean pcIsDirty() {
                if(this.pcStateManager == null) {
                    return false;
                } else {
                    StateManager stateManager = this.pcStateManager;
                    RedefinitionHelper.dirtyCheck(stateManager);
                    return stateManager.isDirty();
                }
            }
            public boolean pcIsNew() {
                return this.pcStateManager == null?false:this.pcStateManager.isNew();
            }
            public boolean pcIsPersistent() {
                return this.pcStateManager == null?false:this.pcStateManager.isPersistent();
            }
            public boolean pcIsTransactional() {
                return this.pcStateManager == null?false:this.pcStateManager.isTransactional();
            }
            public boolean pcSerializing() {
                return this.pcStateManager == null?false:this.pcStateManager.serializing();
            }
            // Does nothing when the instance is unmanaged.
            public void pcDirty(String fieldName) {
                if(this.pcStateManager != null) {
                    this.pcStateManager.dirty(fieldName);
                }
            }
            public StateManager pcGetStateManager() {
                return this.pcStateManager;
            }
            // Unmanaged instances return their raw jpaVersion boxed; managed ones return whatever
            // the StateManager reports.
            public Object pcGetVersion() {
                return this.pcStateManager == null?new Integer(this.jpaVersion):this.pcStateManager.getVersion();
            }
            // Synchronized so concurrent replacements are serialized; an existing StateManager
            // chooses its successor through replaceStateManager, otherwise the argument is stored
            // directly.
            public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
                if(this.pcStateManager != null) {
                    this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
                } else {
                    this.pcStateManager = stateManager;
                }
            }
            // Both overloads that copy keys into an object id throw InternalException; keys are
            // only copied from an id into this class.
            public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
                throw new InternalException();
            }
            public void pcCopyKeyFieldsToObjectId(Object objectId) {
                throw new InternalException();
            }
            // Stores the LongId's value through the consumer at absolute index 3 +
            // pcInheritedFieldCount, which is jpaId.
            public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
                LongId id = (LongId)objectId;
                consumer.storeLongField(3 + pcInheritedFieldCount, id.getId());
            }
            // Assigns jpaId directly, without notifying the StateManager.
            public void pcCopyKeyFieldsFromObjectId(Object objectId) {
                LongId id = (LongId)objectId;
                this.jpaId = id.getId();
            }
            // Builds a LongId from a key that must be a String; any other key type throws
            // ClassCastException.
            public Object pcNewObjectIdInstance(Object key) {
                return new LongId( DefaultExchangePointSettings.settingsClass!=null?DefaultExchangePointSettings.settingsClass:
                ( DefaultExchangePointSettings.settingsClass=classForName(
                        "com.elronor.collaboration.transport.DefaultExchangePointSettings"
                    ) )
                ,(String) key);
            }
            // Builds a LongId from the current jpaId, which is 0 until the row has a key.
            public Object pcNewObjectIdInstance() {
                return new LongId(DefaultExchangePointSettings.settingsClass!=null?DefaultExchangePointSettings.settingsClass:
                (DefaultExchangePointSettings.settingsClass= classForName(
                        "com.elronor.collaboration.transport.DefaultExchangePointSettings"
                    ))
                , this.jpaId);
            }
            // Pattern shared by every pcGet helper: when managed, accessingField is called first
            // so the StateManager can load the field before the raw value is read.
            private static final boolean pcGetbackupInMessageHandler(DefaultExchangePointSettings settings) {
                if(settings.pcStateManager == null) {
                    return settings.backupInMessageHandler;
                } else {
                    int fieldIndex = pcInheritedFieldCount + 0;
                    settings.pcStateManager.accessingField(fieldIndex);
                    return settings.backupInMessageHandler;
                }
            }

	    // Pattern shared by every pcSet helper: when managed, the field is not assigned here; the
	    // old and new values go to the StateManager's settingXField call instead.
	    private static final void pcSetbackupInMessageHandler(DefaultExchangePointSettings settings, boolean value) {
            if(settings.pcStateManager == null) {
                settings.backupInMessageHandler = value;
            } else {
                int fieldIndex = pcInheritedFieldCount + 0;
                settings.pcStateManager.settingBooleanField(settings, fieldIndex, settings.backupInMessageHandler, value, 0);
            }

        }

	    // Field index 1, used by getBackupPath and the debug line in initialize.
	    private static final String pcGetbackupPath(DefaultExchangePointSettings settings) {
            if(settings.pcStateManager == null) {
                return settings.backupPath;
            } else {
                int fieldIndex = pcInheritedFieldCount + 1;
                settings.pcStateManager.accessingField(fieldIndex);
                return settings.backupPath;
            }
        }

        // Index 1; setBackupPath and initialize both canonicalize the value before calling this.
        private static final void pcSetbackupPath(DefaultExchangePointSettings settings, String value) {
            if(settings.pcStateManager == null) {
                settings.backupPath = value;
            } else {
                int fieldIndex = pcInheritedFieldCount + 1;
                settings.pcStateManager.settingStringField(settings, fieldIndex, settings.backupPath, value, 0);
            }

        }

        // Index 2.
        private static final int pcGetbackupRollAlgorithm(DefaultExchangePointSettings settings) {
            if(settings.pcStateManager == null) {
                return settings.backupRollAlgorithm;
            } else {
                int fieldIndex = pcInheritedFieldCount + 2;
                settings.pcStateManager.accessingField(fieldIndex);
                return settings.backupRollAlgorithm;
            }
        }

        // Index 2; stores the value unchecked.
        private static final void pcSetbackupRollAlgorithm(DefaultExchangePointSettings settings, int value) {
            if(settings.pcStateManager == null) {
                settings.backupRollAlgorithm = value;
            } else {
                int fieldIndex = pcInheritedFieldCount + 2;
                settings.pcStateManager.settingIntField(settings, fieldIndex, settings.backupRollAlgorithm, value, 0);
            }

        }

                        // Index 3, read only by getJpaId.
                        private static final long pcGetjpaId(DefaultExchangePointSettings settings) {
                            if(settings.pcStateManager == null) {
                                return settings.jpaId;
                            } else {
                                int fieldIndex = pcInheritedFieldCount + 3;
                                settings.pcStateManager.accessingField(fieldIndex);
                                return settings.jpaId;
                            }
                        }

                    // Index 3; routes through settingLongField when managed.
                    private static final void pcSetjpaId(DefaultExchangePointSettings settings, long value) {
                        if(settings.pcStateManager == null) {
                            settings.jpaId = value;
                        } else {
                            int fieldIndex = pcInheritedFieldCount + 3;
                            settings.pcStateManager.settingLongField(settings, fieldIndex, settings.jpaId, value, 0);
                        }

                    }

                        // Index 4, read only by getJpaVersion.
                        private static final int pcGetjpaVersion(DefaultExchangePointSettings settings) {
                            if(settings.pcStateManager == null) {
                                return settings.jpaVersion;
                            } else {
                                int fieldIndex = pcInheritedFieldCount + 4;
                                settings.pcStateManager.accessingField(fieldIndex);
                                return settings.jpaVersion;
                            }
                        }

                    // Unmanaged assignment also sets pcVersionInit, matching case 4 of
                    // pcReplaceField.
                    private static final void pcSetjpaVersion(DefaultExchangePointSettings settings, int value) {
                        if(settings.pcStateManager == null) {
                            settings.jpaVersion = value;
                            settings.pcVersionInit = true;
                        } else {
                            int fieldIndex = pcInheritedFieldCount + 4;
                            settings.pcStateManager.settingIntField(settings, fieldIndex, settings.jpaVersion, value, 0);
                        }

                    }

	    // Index 5.
	    private static final String pcGetsmtpHost(DefaultExchangePointSettings settings) {
            if(settings.pcStateManager == null) {
                return settings.smtpHost;
            } else {
                int fieldIndex = pcInheritedFieldCount + 5;
                settings.pcStateManager.accessingField(fieldIndex);
                return settings.smtpHost;
            }
        }

        // Index 5; initialize passes an empty string.
        private static final void pcSetsmtpHost(DefaultExchangePointSettings settings, String value) {
            if(settings.pcStateManager == null) {
                settings.smtpHost = value;
            } else {
                int fieldIndex = pcInheritedFieldCount + 5;
                settings.pcStateManager.settingStringField(settings, fieldIndex, settings.smtpHost, value, 0);
            }

        }

        // Index 6.
        private static final int pcGetsmtpPort(DefaultExchangePointSettings settings) {
            if(settings.pcStateManager == null) {
                return settings.smtpPort;
            } else {
                int fieldIndex = pcInheritedFieldCount + 6;
                settings.pcStateManager.accessingField(fieldIndex);
                return settings.smtpPort;
            }
        }

        // Index 6; initialize passes 0.
        private static final void pcSetsmtpPort(DefaultExchangePointSettings settings, int value) {
            if(settings.pcStateManager == null) {
                settings.smtpPort = value;
            } else {
                int fieldIndex = pcInheritedFieldCount + 6;
                settings.pcStateManager.settingIntField(settings, fieldIndex, settings.smtpPort, value, 0);
            }

        }
	
            // Checks in order: a StateManager answers directly; detached state other than null or
            // DESERIALIZED means detached; a nonzero version means detached; otherwise
            // pcVersionInit decides between TRUE and null. For example, a new unmanaged instance
            // with version 0 and pcVersionInit false returns null.
            public Boolean pcIsDetached() {
                if(this.pcStateManager != null) {
                    return this.pcStateManager.isDetached()?Boolean.TRUE:Boolean.FALSE;
                } else if(this.pcGetDetachedState() != null && this.pcGetDetachedState() != DESERIALIZED) {
                    return Boolean.TRUE;
                } else if(this.jpaVersion != 0) {
                    return Boolean.TRUE;
                } else {
                    return this.pcVersionInit?Boolean.TRUE:null;
                }
            }
            // Returns the raw detached-state object, which may be null or DESERIALIZED.
            public Object pcGetDetachedState() {
                return this.pcDetachedState;
            }
            // Stores the detached-state object as given; pcIsDetached reads it back.
            public void pcSetDetachedState(Object detachedState) {
                this.pcDetachedState = detachedState;
            }

}
