/*
 * Holds one authenticated session as a JPA entity: session id, owning user id, start and
 * expiration times in epoch milliseconds, and a Base64 key. getSecretKey turns that key into a DES
 * key, which getCookie uses to encrypt a GUID token inside a lazily built SessionCookie. Every
 * read and write of a persistent field goes through the static pcGet and pcSet accessors. These
 * use the field directly while no OpenJPA StateManager is attached, and otherwise notify the
 * manager. The PersistenceCapable methods address the seven persistent fields by index, in the
 * alphabetical order of pcFieldNames, and Externalizable streaming reads and writes them in that
 * same order.
 */
package com.elronor.cachet.security.session;

import com.elronor.cachet.security.util.Encryptor;
import com.elronor.cachet.security.util.SecretKeyGenerator;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.codec.Base64;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.persistence.Column;
import javax.persistence.Entity;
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
 * Represents the state of an authenticated session and the cookie
 * created from it.
 *
 */
@Entity
@Table( name = "AuthenticatedSessions" )
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, 
    justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class AuthenticatedSession extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{
    /**
     * NOTE: OpenJPA version of id, used internally.
     */
    @Id
    @Column( name = "OID" )
    @GeneratedValue
    private long jpaId;
    
    /**
     * NOTE: OpenJPA version of version, used internally.
     */
    @Version
    @Column( name = "JdoVersion" )
    private int jpaVersion;
    
    /**
     * The session id.
     */
    @Column( name = "sessionId" )
    private String sessionId;
    
    /**
     * This session belongs to which user.
     */
    @Column( name = "userId" )
    private String userId;
    
    /**
     * The absolute time (in milliseconds) at which the session expires
     */
    @Column( name = "expiration" )
    private long expiration;
    
    /**
     * When the session started.
     */
    @Column( name = "started" )
    private long started;
    
    /**
     * The base64 encoded key used to encrypt the token in the cookie.
     * 
     * Guaranteed to be non-null always for a valid authenticated session.
     */
    @Column( name = "base64EncodedKey" )
    private String base64EncodedKey;

    /**
     * The cookie that is created with the session information.
     */
    private transient SessionCookie cookie;
    
    // Shared by all instances; getSecretKey logs key decoding failures through it.
    private static Logger logger = Logger.getLogger( AuthenticatedSession.class );

    // Fully qualified class name plus the suffix _sync, that is
    // com.elronor.cachet.security.session.AuthenticatedSession_sync.
    public static final String TOKEN_SYNC_NAME = AuthenticatedSession.class.getName( ) + "_sync";

    /**
     * Create a session for the user.
     * @param sessionId
     * @param userid
     * @param base64EncodedKey 
     */
    /* package */AuthenticatedSession( final String sessionId, final String userid, final String base64EncodedKey )
    {
        // Expiration and start are both set to the current time, read twice, so they can differ by
        // a millisecond. The session therefore counts as expired as soon as the clock passes that
        // instant unless resetExpiration is called. For example, created at t=1000, isExpired
        // returns true at t=1001.
        this( sessionId, userid, base64EncodedKey, new Date( ).getTime( ), new Date( ).getTime( ) );
    }
    
    // The argument order puts expiration before started; only the three strings are checked, so
    // any pair of times is accepted.
    AuthenticatedSession( final String sessionId, final String userid, final String base64EncodedKey, long expiration, long started )
    {
        // A null or empty user id, session id or key raises an IllegalArgumentException with no
        // message, before any field is assigned.
        if ( userid == null || userid.length( ) == 0 || sessionId == null || sessionId.length( ) == 0 || base64EncodedKey == null
                || base64EncodedKey.length( ) == 0 )
        {
            throw new IllegalArgumentException( );
        }

        // Fields are assigned directly rather than through the pcSet accessors; a freshly
        // constructed instance has no StateManager to notify.
        this.sessionId = sessionId;
        this.userId = userid;
        this.base64EncodedKey = base64EncodedKey;
        this.started = started;
        this.expiration = expiration;
        // Decodes the key once at construction, so a key that cannot be decoded or turned into a
        // DES key is logged as fatal here rather than thrown; the returned key is not kept.
        getSecretKey( );
    }

    // Reads through pcGetjpaId so an attached StateManager is told of the access before the
    // generated id is returned.
    public long getJpaId()
    {
        return pcGetjpaId( this );
    }
    
    public int getJpaVersion()
    {
        return pcGetjpaVersion( this );
    }

    /**
     * @return The cookie for this session.
     */
    SessionCookie getCookie( )
    {
        // The cookie is transient, so it is neither persisted nor externalized. It is null on new,
        // loaded and deserialized instances and is built here on first use; later calls return the
        // same object.
        if ( cookie == null )
        {
            // The token is a GUID from GUIDGenerator, requested with this class name and encrypted
            // with the session's DES key. The session id, user id and start time come through the
            // tracked accessors.
            cookie =
                    new SessionCookie( pcGetsessionId( this ), pcGetuserId( this ), pcGetstarted( this ), Encryptor.encryptString( GUIDGenerator.getInstance()
                            .getGUID( AuthenticatedSession.class.getName( ) ), getSecretKey( ) ) );
        }
        return cookie;
    }

    /**
     * @return The SecretKey to encrypt / decrypt data for this session.
     */
    SecretKey getSecretKey( )
    {
        try
        {
            // Decodes the stored Base64 string on every call and builds a DES key from the bytes;
            // nothing is cached, so a changed base64EncodedKey takes effect on the next call.
            return SecretKeyGenerator.generate( Base64.decode( pcGetbase64EncodedKey( this ) ), "DES" );
        }
        catch ( Exception e )
        {
            // Sally forth
            logger.fatal( null, e );
            // Any exception from decoding or key generation is logged at fatal level and becomes a
            // null return, so callers such as getCookie can receive null.
            return null;
        }
    }

    /**
     * @return true if this session has expired.
     */
    boolean isExpired( )
    {
        // The comparison is strict: at exactly the expiration millisecond the session is not yet
        // expired, and one millisecond later it is.
        return new Date( ).after( new Date( pcGetexpiration( this ) ) );
    }
    
    /**
     * Resets the expiration of this session.
     * @param minutesToLive after now to expire the session.
     */
    void resetExpiration( int minutesToLive )
    {
        // Starts from the current time, so the new expiration is relative to now, not to the old
        // expiration or the start. For example, now = 10:00 with minutesToLive = 30 gives 10:30,
        // and a negative value puts expiration in the past.
        Calendar reset = Calendar.getInstance( );
        reset.add( Calendar.MINUTE, minutesToLive );
        // Writes through pcSetexpiration so an attached StateManager sees the change and the new
        // expiration can be persisted.
        pcSetexpiration( this, reset.getTime( ).getTime( ) );
    }
    
    /**
     * @returns the relative number of minutes from now that this session will expire
     */
    int getTimeToLive( )
    {
        // The cast applies to the millisecond difference, and integer division truncates toward
        // zero. So 150000 ms left gives 2, 59999 ms gives 0, and an expired session at -90000 ms
        // gives -1.
        return (int) ( pcGetexpiration( this ) - (new Date( ).getTime( )) ) / 60000;// 60 * 1000;
    }
    
    long getTimeToLiveInMillis()
    {
        // Same difference as getTimeToLive without rounding to minutes; it is negative once the
        // session has expired.
        return pcGetexpiration( this ) - new Date( ).getTime( );
    }

    /**
     * @return When the session was started.
     */
    long getStarted( )
    {
        // Epoch milliseconds as passed to the constructor or loaded from the started column.
        return pcGetstarted( this );
    }

    /**
     * Gets the user id.
     * 
     * @return String
     */
    public String getUserId( )
    {
        return pcGetuserId( this );
    }

    /**
     * Gets the session id.
     * 
     * @return String
     */
    public String getSessionId( )
    {
        return pcGetsessionId( this );
    }

    /**
     * Get the unique expiration time
     * 
     * @return long the runtime expiration of this particular instance
     */
    public long getExpiration( )
    {
        return pcGetexpiration( this );
    }

    /**
     * Returns the debug string for this session.
     * 
     * @return String the debug string for this session
     */
    @Override
    public String toString( )
    {
        // Reads through the tracked accessors, so an attached StateManager is notified of each
        // field access; the key is never included.
        StringBuilder str = new StringBuilder( );
        str.append( "sessionid=" );
        str.append( pcGetsessionId( this ) );
        str.append( ",userid=" );
        str.append( pcGetuserId( this ) );
        str.append( ",started=" );
        // Date.toString renders the instant in the JVM default time zone.
        str.append( new Date( pcGetstarted( this ) ).toString( ) );
        str.append( ",expiration=" );
        str.append( new Date( pcGetexpiration( this ) ).toString( ) );
        return str.toString( );
    }


    // Implementation of the PersistenceCapable interface.
    private static int pcInheritedFieldCount;

    // A name's position here is its field index. That index is used by every switch below, the
    // accessor offsets, pcFieldTypes, pcFieldFlags and the externalized stream order. Adding or
    // reordering a persistent field means updating all of these together.
    private static String[] pcFieldNames = { "base64EncodedKey", "expiration", "jpaId", "jpaVersion", "sessionId", "started", "userId" };
    // Cached class lookups used by the enhancement code.
    static Class cachedStringClass;
    // Parallel to pcFieldNames: String, long, long, int, String, long, String. cachedStringClass
    // is filled by the first lookup and reused by the later entries.
    private static Class[] pcFieldTypes = new Class[] { (cachedStringClass != null) ? cachedStringClass : (cachedStringClass = classForName("java.lang.String")), Long.TYPE, Long.TYPE, Integer.TYPE, (cachedStringClass != null) ? cachedStringClass : (cachedStringClass = classForName("java.lang.String")), Long.TYPE, (cachedStringClass != null) ? cachedStringClass : (cachedStringClass = classForName("java.lang.String")) };
    // One flag byte per field, in the same order as pcFieldNames.
    private static byte[] pcFieldFlags = { 26, 26, 26, 21, 26, 26, 26 };
    // Never assigned, so it is registered as null; pcInheritedFieldCount likewise stays 0, making
    // each absolute field index equal to its local index.
    private static Class pcPCSuperclass;

    // Caches this class's Class object; it is filled lazily by the static block and by
    // pcNewObjectIdInstance.
    static Class cachedSessionClass;
    static
    {
        // Runs at class load after the static arrays above, since static initializers run in
        // textual order. It registers the field metadata with a template instance built by the
        // public no-arg constructor.
        PCRegistry.register((cachedSessionClass != null) ? cachedSessionClass : (cachedSessionClass = classForName("com.elronor.cachet.security.session.AuthenticatedSession")), AuthenticatedSession.pcFieldNames, AuthenticatedSession.pcFieldTypes, AuthenticatedSession.pcFieldFlags, AuthenticatedSession.pcPCSuperclass, "AuthenticatedSession", new AuthenticatedSession());
    }

    @Override
    public int pcGetEnhancementContractVersion()
    {
        return (int) 2L;
    }

    // Used by the PCRegistry registration, both pcNewInstance methods and Externalizable
    // deserialization, which requires a public no-arg constructor. It skips the validation of the
    // other constructors, so fields start at null or zero.
    public AuthenticatedSession()
    {
    }

    // Turns the checked ClassNotFoundException into NoClassDefFoundError so the lookup can be used
    // in static field initializers, which cannot throw checked exceptions.
    static Class classForName(String x) {
          try {
            return Class.forName(x);
          } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
          }
    }

    // Resets every persistent field to its Java default; the cookie, state manager, version flag
    // and detached state are left untouched.
    protected void pcClearFields()
    {

        base64EncodedKey = null;
        expiration = 0L;
        jpaId = 0L;
        jpaVersion = 0;
        sessionId = null;
        started = 0L;
        userId = null;

        return;
    }

    // Builds a fresh instance, optionally clears it, attaches sm, then copies the LongId oid into
    // jpaId; an oid of any other type fails the cast with ClassCastException.
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        AuthenticatedSession result = new AuthenticatedSession();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return (PersistenceCapable) result;
    }

    // Same as the other variant, but jpaId stays at its default because no object id is given.
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        AuthenticatedSession result = new AuthenticatedSession();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return (PersistenceCapable) result;
    }
    
    // Must equal the length of pcFieldNames and the number of cases in the switches below.
    static protected int pcGetManagedFieldCount() {
        return 7;
    }

    // Pulls the current value of one field from the StateManager and stores it directly. The
    // inherited count is subtracted first, and any result outside 0..6 raises
    // IllegalArgumentException.
    public void pcReplaceField(int index) 
        {
            int addfieldindex = (index - pcInheritedFieldCount);
            if (addfieldindex < 0) {
                throw new IllegalArgumentException();
            }
            switch (addfieldindex) 
            {
                case 0: 
                    base64EncodedKey = pcStateManager.replaceStringField(this, index);
                    return;
                
                case 1: 
                    expiration = pcStateManager.replaceLongField(this, index);
                    return;
                
                case 2: 
                    jpaId = pcStateManager.replaceLongField(this, index);
                    return;
                
                case 3: 
                    jpaVersion = pcStateManager.replaceIntField(this, index);
                    // Marks the version as set so pcIsDetached can tell a loaded version of 0 from
                    // one never assigned.
                    pcVersionInit = true;
                    return;
                
                case 4: 
                    sessionId = pcStateManager.replaceStringField(this, index);
                    return;
                
                case 5: 
                    started = pcStateManager.replaceLongField(this, index);
                    return;
                
                case 6: 
                    userId = pcStateManager.replaceStringField(this, index);
                    return;
                default: 
                    throw new IllegalArgumentException();
            } 
        }

        // Replaces fields in array order; an invalid index stops the loop with earlier fields
        // already replaced.
        public void pcReplaceFields(int[] fields) 
        {
            for (int i = 0; i < fields.length; i++) {
                pcReplaceField(fields[i]);
            } 
        }

        // Opposite direction to pcReplaceField: hands the current value of one field to the
        // StateManager, with the same index rules.
        public void pcProvideField(int index) 
        {
            int addfieldindex = (index - pcInheritedFieldCount);
            if (addfieldindex < 0) {
                throw new IllegalArgumentException();
            }
            switch (addfieldindex) 
            {
                case 0: 
                    pcStateManager.providedStringField(this, index, base64EncodedKey);
                    return;
                
                case 1: 
                    pcStateManager.providedLongField(this, index, expiration);
                    return;
                
                case 2: 
                    pcStateManager.providedLongField(this, index, jpaId);
                    return;
                
                case 3: 
                    pcStateManager.providedIntField(this, index, jpaVersion);
                    return;
                
                case 4: 
                    pcStateManager.providedStringField(this, index, sessionId);
                    return;
                
                case 5: 
                    pcStateManager.providedLongField(this, index, started);
                    return;
                
                case 6: 
                    pcStateManager.providedStringField(this, index, userId);
                    return;
                default: 
                    throw new IllegalArgumentException();
            } 
        }

        public void pcProvideFields(int[] fields) 
        {
            for (int i = 0; i < fields.length; i++) {
                pcProvideField(fields[i]);
            } 
        }

        // Copies one field straight from other, bypassing the accessors and any StateManager
        // notification.
        protected void pcCopyField(AuthenticatedSession other, int index) 
        {
            int addfieldindex = (index - pcInheritedFieldCount);
            if (addfieldindex < 0) {
                throw new IllegalArgumentException();
            }
            switch (addfieldindex) 
            {
                case 0: 
                    this.base64EncodedKey = other.base64EncodedKey;
                    return;
                
                case 1: 
                    this.expiration = other.expiration;
                    return;
                
                case 2: 
                    this.jpaId = other.jpaId;
                    return;
                
                case 3: 
                    this.jpaVersion = other.jpaVersion;
                    return;
                
                case 4: 
                    this.sessionId = other.sessionId;
                    return;
                
                case 5: 
                    this.started = other.started;
                    return;
                
                case 6: 
                    this.userId = other.userId;
                    return;
                default: 
                    throw new IllegalArgumentException();
            } 
        }

        // Both instances must share the same non-null StateManager. If both have none, the first
        // check passes and IllegalStateException is thrown instead.
        public void pcCopyFields(Object obj, int[] fields) 
        {
            AuthenticatedSession other = (AuthenticatedSession)obj;
            if (other.pcStateManager != pcStateManager) {
                throw new IllegalArgumentException(  );
            }
            if (pcStateManager == null) {
                throw new IllegalStateException(  );
            }
            for (int i = 0; i < fields.length; i++) {
                pcCopyField(other, fields[i]);
            } 
        }

        // These state queries delegate to the StateManager and fall back to null or false when
        // none is attached. A constructed or deserialized session therefore reports not new, not
        // persistent and not deleted.
        public Object pcGetGenericContext() 
        {
            if (pcStateManager == null) {
                return null;
            }
            return pcStateManager.getGenericContext(  );
        }

        public Object pcFetchObjectId() 
        {
            if (pcStateManager == null) {
                return null;
            }
            return pcStateManager.fetchObjectId(  );
        }

        public boolean pcIsDeleted() 
        {
            if (pcStateManager == null) {
                return false;
            }
            return pcStateManager.isDeleted(  );
        }

        // Runs RedefinitionHelper's dirty check on the StateManager before reading its dirty flag;
        // an unmanaged instance is never dirty.
        public boolean pcIsDirty() 
        {
            if (pcStateManager != null) {
                RedefinitionHelper.dirtyCheck(pcStateManager);
                return pcStateManager.isDirty(  );
            }
            return false;
        }

        public boolean pcIsNew() 
        {
            if (pcStateManager == null) {
                return false;
            }
            return pcStateManager.isNew(  );
        }

        public boolean pcIsPersistent() 
        {
            if (pcStateManager == null) {
                return false;
            }
            return pcStateManager.isPersistent(  );
        }

        public boolean pcIsTransactional() 
        {
            if (pcStateManager == null) {
                return false;
            }
            return pcStateManager.isTransactional(  );
        }

        public boolean pcSerializing() 
        {
            if (pcStateManager == null) {
                return false;
            }
            return pcStateManager.serializing(  );
        }

        // Ignored when no StateManager is attached.
        public void pcDirty(String fieldName) 
        {
            if (pcStateManager == null) {
                return;
            }
            pcStateManager.dirty(fieldName);
        }

        public StateManager pcGetStateManager() 
        {
            return pcStateManager;
        }

        // Without a StateManager the raw jpaVersion is boxed; otherwise the manager supplies the
        // version object.
        public Object pcGetVersion(  ) 
        {
            if (pcStateManager == null) {
                return new Integer(jpaVersion);
            }
            return pcStateManager.getVersion(  );
        }

        // Null while the instance is unmanaged, and every pcGet and pcSet accessor branches on it;
        // writeExternal and readExternal carry it explicitly.
        protected transient StateManager pcStateManager;

        // Set when jpaVersion is assigned through pcReplaceField or the unmanaged path of
        // pcSetjpaVersion; only pcIsDetached reads it.
        protected transient boolean pcVersionInit;

        // Synchronized on this instance; an attached manager chooses its successor through
        // replaceStateManager, and only an unmanaged instance takes sm directly.
        public synchronized void pcReplaceStateManager(StateManager sm)
            throws SecurityException {
            if (this.pcStateManager != null) {
                this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
            } else {
                this.pcStateManager = sm;
            }
        }

        // Object ids are built from jpaId by pcNewObjectIdInstance, and both copy-to variants
        // always throw InternalException.
        public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) 
        {
            throw new InternalException();
        }

        public void pcCopyKeyFieldsToObjectId(Object oid) 
        {
            throw new InternalException();
        }

        // Passes the id into field index 2, jpaId, through the consumer; the oid must be a LongId.
        public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) 
        {
            LongId o = (LongId)oid;
            fc.storeLongField(2 + pcInheritedFieldCount, o.getId());
        }

        // Assigns jpaId directly from the LongId without notifying any StateManager; pcNewInstance
        // calls it right after attaching the manager.
        public void pcCopyKeyFieldsFromObjectId(Object oid) 
        {
            LongId o = (LongId)oid;
            this.jpaId = o.getId();
            
        }

        // Builds a LongId for this class from the id's string form; o must be a String or the cast
        // fails.
        public Object pcNewObjectIdInstance(Object o) 
        {
            return new LongId( (cachedSessionClass != null) ? cachedSessionClass : (cachedSessionClass = classForName("com.elronor.cachet.security.session.AuthenticatedSession")), (String)o );
        }

        // Wraps the current jpaId read directly, so an unpersisted instance yields id 0.
        public Object pcNewObjectIdInstance() 
        {
            return new LongId((cachedSessionClass != null) ? cachedSessionClass : (cachedSessionClass = classForName("com.elronor.cachet.security.session.AuthenticatedSession")), this.jpaId);
        }

        // Read accessor pattern shared by all seven fields. An unmanaged instance reads the field
        // directly; otherwise accessingField is called first with the absolute index, so the
        // StateManager can act before the value is returned.
        private final static String pcGetbase64EncodedKey(AuthenticatedSession objPC) {
            if (objPC.pcStateManager == null) {
                return objPC.base64EncodedKey;
            }
            int i = pcInheritedFieldCount+0;
            objPC.pcStateManager.accessingField(i);
            return objPC.base64EncodedKey;
        }

        // Write accessor pattern shared by all seven fields. An unmanaged instance assigns
        // directly; otherwise the old and new values go to the StateManager, and the field is not
        // assigned here.
        private final static void pcSetbase64EncodedKey(AuthenticatedSession objPC, String val) {
            if (objPC.pcStateManager == null) {
                objPC.base64EncodedKey = val;
                return;
            }
            objPC.pcStateManager.settingStringField(objPC, pcInheritedFieldCount+0, objPC.base64EncodedKey, val, 0);
        }

        private final static long pcGetexpiration(AuthenticatedSession objPC) {
            if (objPC.pcStateManager == null) {
                return objPC.expiration;
            }
            int i = pcInheritedFieldCount+1;
            objPC.pcStateManager.accessingField(i);
            return objPC.expiration;
        }

        private final static void pcSetexpiration(AuthenticatedSession objPC, long val) {
            if (objPC.pcStateManager == null) {
                objPC.expiration = val;
                return;
            }
            objPC.pcStateManager.settingLongField(objPC, pcInheritedFieldCount+1, objPC.expiration, val, 0);
        }

        private final static long pcGetjpaId(AuthenticatedSession objPC) {
            if (objPC.pcStateManager == null) {
                return objPC.jpaId;
            }
            int i = pcInheritedFieldCount+2;
            objPC.pcStateManager.accessingField(i);
            return objPC.jpaId;
        }

        private final static void pcSetjpaId(AuthenticatedSession objPC, long val) {
            if (objPC.pcStateManager == null) {
                objPC.jpaId = val;
                return;
            }
            objPC.pcStateManager.settingLongField(objPC, pcInheritedFieldCount+2, objPC.jpaId, val, 0);
        }

        private final static int pcGetjpaVersion(AuthenticatedSession objPC) {
            if (objPC.pcStateManager == null) {
                return objPC.jpaVersion;
            }
            int i = pcInheritedFieldCount+3;
            objPC.pcStateManager.accessingField(i);
            return objPC.jpaVersion;
        }

        private final static void pcSetjpaVersion(AuthenticatedSession objPC, int val) {
            if (objPC.pcStateManager == null) {
                objPC.jpaVersion = val;
                // Only the unmanaged path sets pcVersionInit here; for a managed instance it is
                // set in pcReplaceField.
                objPC.pcVersionInit = true;
                return;
            }
            objPC.pcStateManager.settingIntField(objPC, pcInheritedFieldCount+3, objPC.jpaVersion, val, 0);
        }

        private final static String pcGetsessionId(AuthenticatedSession objPC) {
            if (objPC.pcStateManager == null) {
                return objPC.sessionId;
            }
            int i = pcInheritedFieldCount+4;
            objPC.pcStateManager.accessingField(i);
            return objPC.sessionId;
        }

        private final static void pcSetsessionId(AuthenticatedSession objPC, String val) {
            if (objPC.pcStateManager == null) {
                objPC.sessionId = val;
                return;
            }
            objPC.pcStateManager.settingStringField(objPC, pcInheritedFieldCount+4, objPC.sessionId, val, 0);
        }

        private final static long pcGetstarted(AuthenticatedSession objPC) {
            if (objPC.pcStateManager == null) {
                return objPC.started;
            }
            int i = pcInheritedFieldCount+5;
            objPC.pcStateManager.accessingField(i);
            return objPC.started;
        }

        private final static void pcSetstarted(AuthenticatedSession objPC, long val) {
            if (objPC.pcStateManager == null) {
                objPC.started = val;
                return;
            }
            objPC.pcStateManager.settingLongField(objPC, pcInheritedFieldCount+5, objPC.started, val, 0);
        }

        private final static String pcGetuserId(AuthenticatedSession objPC) {
            if (objPC.pcStateManager == null) {
                return objPC.userId;
            }
            int i = pcInheritedFieldCount+6;
            objPC.pcStateManager.accessingField(i);
            return objPC.userId;
        }

        private final static void pcSetuserId(AuthenticatedSession objPC, String val) {
            if (objPC.pcStateManager == null) {
                objPC.userId = val;
                return;
            }
            objPC.pcStateManager.settingStringField(objPC, pcInheritedFieldCount+6, objPC.userId, val, 0);
        }

        // Answers TRUE, FALSE or null for unknown; an attached StateManager's answer is used as
        // is. Otherwise, detached state other than the DESERIALIZED marker, a nonzero version or a
        // set version flag each mean detached. A constructed session has none of these and yields
        // null, while one read back with jpaVersion 3 and no manager yields TRUE.
        public Boolean pcIsDetached() 
        {
            if (pcStateManager != null) {
                if (pcStateManager.isDetached())
                    return Boolean.TRUE;
                return Boolean.FALSE;
            }
            if (pcGetDetachedState() != null
                    && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
                return Boolean.TRUE;
            if (jpaVersion != 0)
                return Boolean.TRUE;
            if (pcVersionInit)
            	return Boolean.TRUE;
            // Can't determine.
            return null;
        }

        // Transient; writeExternal and readExternal carry it instead.
        private transient Object pcDetachedState;

        public Object pcGetDetachedState() 
        {
            return pcDetachedState;
        }

        public void pcSetDetachedState(Object state) 
        {
            pcDetachedState = state;
        }

        // Reads in the order writeExternal writes for an unmanaged instance: unmanaged data,
        // detached state, StateManager, then the seven fields in pcFieldNames index order.
        // Reordering either side breaks the other, and the cookie is not in the stream.
        public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException 
        {
            pcReadUnmanaged(in);
            pcSetDetachedState(in.readObject());
            pcReplaceStateManager((StateManager)in.readObject());
            // Fields are assigned directly, without the pcSet accessors, so no StateManager is
            // notified of these values.
            base64EncodedKey = (String)in.readObject();
            expiration = in.readLong();
            jpaId = in.readLong();
            jpaVersion = in.readInt();
            sessionId = (String)in.readObject();
            started = in.readLong();
            userId = (String)in.readObject();
        }

        // Reads nothing; it runs first in readExternal and must stay in step with
        // pcWriteUnmanaged.
        protected void pcReadUnmanaged(ObjectInput in)
        throws IOException, ClassNotFoundException 
        {
        }

        // For a managed instance, writeDetached may write the whole form itself and return true,
        // in which case the field values below are not written.
        public void writeExternal(ObjectOutput out)
        throws IOException 
        {
            pcWriteUnmanaged(out);
            if (pcStateManager != null) {
                if (pcStateManager.writeDetached(out)) {
                    return;
                }
            }
            else {
                // With no manager, writes the detached state and a null in the slot where
                // readExternal expects the StateManager.
                out.writeObject(pcGetDetachedState());
                out.writeObject(null);
            }
            // Same field order as pcFieldNames and readExternal.
            out.writeObject(base64EncodedKey);
            out.writeLong(expiration);
            out.writeLong(jpaId);
            out.writeInt(jpaVersion);
            out.writeObject(sessionId);
            out.writeLong(started);
            out.writeObject(userId);
        }

        // Writes nothing, matching pcReadUnmanaged.
        protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException 
        {
        }


}
