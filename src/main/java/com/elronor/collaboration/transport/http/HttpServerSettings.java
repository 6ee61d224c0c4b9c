/*
 * Persistent entity holding one HTTP transfer server's thread-pool, keep-alive and
 * resumable-request settings, stored in its own joined table beside the superclass's server
 * settings. Static lookups fetch the global server record, creating and saving it when absent, or
 * list the other non-SSL servers. Public accessors go through private static pc helpers, which
 * report each read and write to an attached OpenJPA state manager so lazy loading and change
 * tracking work, and touch the fields directly when none is attached. The static initializer
 * registers the five field names with PCRegistry in the order every index switch uses. The
 * Externalizable methods stream superclass fields and then these five in one fixed order that both
 * sides must share.
 */
package com.elronor.collaboration.transport.http;

import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.dmznode.HttpTerminationSecurityParams;
import com.dalrolia.dmznode.TerminationSecurityParams;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.transport.NetworkSettings;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.http.HttpConstants;
import com.elronor.util.file.FileRegistry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Stores settings of one HTTP Transfer server
 */
@Entity
@Table(name="HttpServerSettings")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy= InheritanceType.JOINED)
public class HttpServerSettings extends ServerSettings implements HttpConstants, PersistenceCapable, Externalizable
{
    /**
     * Server type constant for HTTP
     */
    public static final String SERVER_TYPE = "HTTP";
    /**
     * HTTP Global server name
     */
    public static final String GLOBAL_SERVER_NAME = "Global http server";
    /**
     * HTTP default port#
     */
    public static final int DEFAULT_PORT = 4080;

    /**
     * Minimum number of threads allowed
     */
    public static final int MIN_THREADS = 1;
    /**
     * Maximum number of threads allowed
     */
    public static final int MAX_THREADS = 500;
    /**
     * Default for keep-alive time span
     */
    public static final int LINGER_TIME_DEFAULT = -1;

    /**
     * Starts at MIN_THREADS (1), and maxThreads starts at MAX_THREADS (500). The setters take any
     * int, so nothing in this class holds the value within that range or keeps it at or below
     * maxThreads.
     */
    @Column(name="MinThreads")
    public int minThreads = MIN_THREADS;
    @Column(name="MaxThreads")
    public int maxThreads = MAX_THREADS;
    /**
     * The default LINGER_TIME_DEFAULT (-1) is a sentinel that getMaxLingerTimeInSeconds passes
     * through unchanged instead of dividing.
     */
    @Column(name="MaxLingerTimeMs")
    public int maxLingerTimeMs = LINGER_TIME_DEFAULT;
    /**
     * The column name differs from the field name. Renaming the field leaves the column alone, but
     * the matching string in pcFieldNames must change with it. The default of 102400 bytes is 100
     * × 1024.
     */
    @Column(name="RestartableMinimumBytes")
    public int restartableMinBytes = 102400;
    /**
     * The default of 240 minutes is four hours. The value is kept in minutes, unlike
     * maxLingerTimeMs, which is kept in milliseconds.
     */
    @Column(name="TempFileMinutesToLive")
    public int tempFileMinutesToLive = 240;

    /**
     * Retrieves the global/main Http Server Settings
     */
    public static HttpServerSettings getGlobalInstance()
    {
        // Looks up the global record by its fixed name through the current entity manager.
        LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),HttpServerSettings.class);
        query.appendEQ("name", GLOBAL_SERVER_NAME);

        HttpServerSettings globalSettings = (HttpServerSettings)query.findOnly();

        // With no stored global record, a new one is named, given a local port and saved. Later
        // calls then find it through the query above.
        if (null == globalSettings)
        {
            globalSettings = getInstance();
            globalSettings.setName(GLOBAL_SERVER_NAME);
            globalSettings.autoAssignLocalPort();

            // The commit happens here, inside this getter. EntityTransaction.begin throws
            // IllegalStateException if a transaction is already active on the current entity
            // manager, so callers must not hold one open.
            PersistenceUtil.currentEntityManager().getTransaction().begin();
            PersistenceUtil.currentEntityManager().persist(globalSettings);
            PersistenceUtil.currentEntityManager().getTransaction().commit();

        }
        return globalSettings;
    }

    /**
     * Gets a new instance of the object.
     *
     * @return A new instance.
     */
    public static HttpServerSettings getInstance()
    {
        return new HttpServerSettings();
    }

    /**
     * Gets all HttpServerSettings AS NON-SSL.
     */
    public static Collection getAll()
    {
        EntityManager manager = PersistenceUtil.currentEntityManager();

        // The query is on HttpServerSettings, so it may also return HttpsServerSettings rows. The
        // loop below removes those along with the global record.
        LegacyQuery lq = PersistenceUtil.createLegacyQuery(manager, HttpServerSettings.class);
        List<HttpServerSettings> httpServerSettings = lq.execute();

        // Keep only the non-SSL, non-global server settings objects that have been retrieved in the list
        List<HttpServerSettings> nonSslServerSettings = new ArrayList<HttpServerSettings>(httpServerSettings.size());
        for (HttpServerSettings settings : httpServerSettings)
        {
            // Both conditions must hold. An HTTPS instance is dropped even if it is not global,
            // and the global HTTP record is dropped as well.
            if (!(settings instanceof HttpsServerSettings) && !settings.isGlobal())
            {
                nonSslServerSettings.add(settings);
            }
        }

        return nonSslServerSettings;
    }

    /**
     * Returns minimum number of threads
     *
     * @return minimum number of threads
     */
    public int getMinThreads()
    {
        // The pc accessor lets an attached state manager load the field before it is read. A
        // detached or new instance returns the in-memory value.
        return pcGetminThreads(this);
    }

    /**
     * Sets minimum number of threads
     *
     * @param minThreads minimum number of threads
     */
    public void setMinThreads(int minThreads)
    {
        // The field is set before addChange receives the new value. The restartable and temp-file
        // setters further down do not call addChange.
        pcSetminThreads(this, minThreads);
        addChange("SetMinThreads", minThreads);
    }

    /**
     * Returns maximum number of threads
     *
     * @return maximum number of threads
     */
    public int getMaxThreads()
    {
        return pcGetmaxThreads(this);
    }

    /**
     * Sets maximum number of threads
     *
     * @param maxThreads maximum number of threads
     */
    public void setMaxThreads(int maxThreads)
    {
        pcSetmaxThreads(this, maxThreads);
        addChange("SetMaxThreads", maxThreads);
    }

    /**
     * Returns keep alive time
     *
     * @return maximum amount of time in milliseconds
     */
    public int getMaxLingerTimeMs()
    {
        return pcGetmaxLingerTimeMs(this);
    }

    /**
     * Returns max connection keep-alive time in seconds
     *
     * @return max connection keep-alive
     */
    public int getMaxLingerTimeInSeconds()
    {
        // Example: 2500 ms gives 2 seconds and 999 ms gives 0, because integer division drops the
        // remainder. Exactly -1 is returned as -1, keeping the sentinel.
        if (pcGetmaxLingerTimeMs(this) == -1)
        {
            return -1;
        }
        else
        {
            return pcGetmaxLingerTimeMs(this) / 1000;
        }
    }

    /**
     * Sets keep alive time
     *
     * @param maxLingerTimeMs maximum amount of time in milliseconds
     */
    public void setMaxLingerTimeMs(int maxLingerTimeMs)
    {
        pcSetmaxLingerTimeMs(this, maxLingerTimeMs);
        addChange("SetMaxLingerTimeMs", maxLingerTimeMs);
    }

    /**
     * Gets the path to the config file
     */
    public String getConfigPath()
    {
        // Reads no instance fields, so every instance returns the same path. That path comes from
        // the FileRegistry singleton's entry for the fixed file name.
        return FileRegistry.getInstance().getFile("jettyTe.xml").getPath();
    }

    /**
     * Set the minimum number of bytes a request needs to have to be resumable
     *
     * @param minBytes minimum number of bytes for the request to be resumable
     */
    public void setRestartableMinBytes(int minBytes)
    {
        // Sets the field only. No addChange entry is recorded, unlike the thread and linger
        // setters.
        pcSetrestartableMinBytes(this, minBytes);
    }

    /**
     * Get the minimum number of bytes a request needs to have to be resumable
     *
     * @return minimum number of bytes for the request to be resumable
     */
    public int getRestartableMinBytes()
    {
        return pcGetrestartableMinBytes(this);
    }

    /**
     * Set the amount of time an incomplete resumable request should last
     *
     * @param timeToLiveMins number of minutes the request will last
     */
    public void setTempFileTimeToLive(int timeToLiveMins)
    {
        // The value is in minutes, and the field it sets has a different name from this method.
        pcSettempFileMinutesToLive(this, timeToLiveMins);
    }

    /**
     * Get the amount of time an incomplete resumable request should last
     *
     * @return number of minutes the request will last
     */
    public int getTempFileTimeToLiveMins()
    {
        return pcGettempFileMinutesToLive(this);
    }

    /**
     * Returns the constant for every instance of this class.
     */
    public String getServerType()
    {
        return SERVER_TYPE;
    }

    /**
     * Returns the same name that getGlobalInstance queries for and assigns when it creates the
     * record.
     */
    protected String getGlobalName()
    {
        return GLOBAL_SERVER_NAME;
    }

    /**
     * Returns DEFAULT_PORT (4080) for every instance of this class.
     */
    public int getDefaultPort()
    {
        return DEFAULT_PORT;
    }

    public Party getOwningParty()
    {
        // Delegates fully to the superclass helper for servers that can be owned.
        return getOwningPartyForOwnableServers();
    }

    public boolean isUsedByTrading()
    {
        // The global record always counts as used by trading. Any other record follows the
        // superclass rule.
        return (isGlobal() || super.isUsedByTrading());
    }

    public boolean isUsedByIntegration()
    {
        // The mirror of isUsedByTrading: the global record never counts as used by integration,
        // whatever the superclass reports.
        return (!isGlobal() && super.isUsedByIntegration());
    }

    public Object copy()
    {
        // The copy is a new plain instance with no state manager, filled through copyInto.
        Object theCopy = new HttpServerSettings();
        copyInto(theCopy);
        return theCopy;
    }

    public void copyInto(Object destination)
    {
        // A null destination is ignored silently and nothing is copied.
        if (destination == null)
        {
            return;
        }

        // Superclass fields are copied first. A destination that is not an HttpServerSettings
        // therefore gets its superclass fields copied before the cast below throws
        // ClassCastException.
        super.copyInto(destination);

        HttpServerSettings theCopy = (HttpServerSettings)destination;

        // Values are written through the pc setters, so a managed destination's state manager sees
        // each change.
        pcSetminThreads(theCopy, pcGetminThreads(this));
        pcSetmaxThreads(theCopy, pcGetmaxThreads(this));
        pcSetmaxLingerTimeMs(theCopy, pcGetmaxLingerTimeMs(this));
        // resumable fields
        pcSetrestartableMinBytes(theCopy, pcGetrestartableMinBytes(this));
        pcSettempFileMinutesToLive(theCopy, pcGettempFileMinutesToLive(this));
    }

    public String toString()
    {
        // Uses the public getters, so on a managed instance, building the string may make the
        // state manager load these fields.
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(", minThreads=");
        sb.append(getMinThreads());
        sb.append(", maxThreads=");
        sb.append(getMaxThreads());
        sb.append(", maxLingerTimeMs=");
        sb.append(getMaxLingerTimeMs());
        sb.append(", restartableMinBytes=");
        sb.append(getRestartableMinBytes());
        sb.append(", tempFileMinutesToLive=");
        sb.append(getTempFileTimeToLiveMins());

        return sb.toString();
    }

    public boolean isComplete()
    {
        // Adds no checks of its own. Any thread or time values count as complete if the superclass
        // is satisfied.
        return super.isComplete();
    }

    public boolean equals(Object anotherObject)
    {
        if (this == anotherObject)
        {
            return true;
        }
        if (!(anotherObject instanceof HttpServerSettings))
        {
            return false;
        }
        // Superclass equality is required first, then the five fields below are compared as plain
        // ints.
        if (!super.equals(anotherObject))
        {
            return false;
        }

        HttpServerSettings httpServerSettings = (HttpServerSettings)anotherObject;
        if (pcGetmaxLingerTimeMs(this) != pcGetmaxLingerTimeMs(httpServerSettings))
        {
            return false;
        }
        if (pcGetmaxThreads(this) != pcGetmaxThreads(httpServerSettings))
        {
            return false;
        }
        if (pcGetminThreads(this) != pcGetminThreads(httpServerSettings))
        {
            return false;
        }

        // resumable fields
        if (pcGetrestartableMinBytes(this) != pcGetrestartableMinBytes(httpServerSettings))
        {
            return false;
        }
        if (pcGettempFileMinutesToLive(this) != pcGettempFileMinutesToLive(httpServerSettings))
        {
            return false;
        }

        return true;
    }

    public int hashCode()
    {
        // Mixes the same five fields that equals compares, after the superclass hash, so equal
        // objects hash equally. Multiplying by 29 may overflow int, which wraps silently and is
        // harmless for hashing.
        int result = super.hashCode();

        result = 29 * result + pcGetminThreads(this);
        result = 29 * result + pcGetmaxThreads(this);
        result = 29 * result + pcGetmaxLingerTimeMs(this);
        // resumable fields
        result = 29 * result + pcGetrestartableMinBytes(this);
        result = 29 * result + pcGettempFileMinutesToLive(this);

        return result;
    }

    @Override
    public TerminationSecurityParams getSecurityTerminationParams()
    {
        // Returns null when termination is disabled. Otherwise each call builds a fresh
        // HttpTerminationSecurityParams.
        if (!isSecurityTerminationEnabled())
        {
            return null;
        }
        
        return new HttpTerminationSecurityParams();
    }
    
    /**
     * Caches the class objects that loadClass looks up, so each Class.forName runs at most once.
     */
    static Class serverSettingsClass;
    static Class httpServerSettingsClass;
    /**
     * The number of fields managed by the superclass chain. Adding it to 0–4 turns this class's
     * local field indices into the absolute indices the state manager uses.
     */
    private static int pcInheritedFieldCount;
    private static String pcFieldNames[];
    private static Class pcFieldTypes[];
    private static byte pcFieldFlags[];
    private static Class pcPCSuperclass;

    static 
    {
      // Calling ServerSettings here also initializes the superclass, so its field count is ready
      // before this class's offsets are computed.
      pcInheritedFieldCount = ServerSettings.pcGetManagedFieldCount();
      // The order of these names fixes the local indices 0–4 that every switch and pc accessor
      // below relies on. Adding or reordering a field means changing all of them together.
      pcFieldNames = (new String[] {
            "maxLingerTimeMs", "maxThreads", "minThreads", "restartableMinBytes", "tempFileMinutesToLive"
        });
      pcFieldTypes = (new Class[] {
            Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE
        });
      pcFieldFlags = (new byte[] {
            26, 26, 26, 26, 26
        });
      pcPCSuperclass = serverSettingsClass != null ? serverSettingsClass : (serverSettingsClass = loadClass("com.elronor.collaboration.transport.ServerSettings"));
      // Registers the field metadata and a prototype instance with PCRegistry. pcNewInstance on
      // that prototype produces the instances OpenJPA creates.
      PCRegistry.register(httpServerSettingsClass != null ? httpServerSettingsClass : (httpServerSettingsClass = loadClass("com.elronor.collaboration.transport.http.HttpServerSettings")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "HttpServerSettings", new HttpServerSettings());

    }
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }
    protected transient boolean pcVersionInit;
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the static
     * initializer can call it without declaring the exception.
     */
    static Class loadClass(String s)
    {
        Class class1;
        try
        {
            class1 = Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
        return class1;
    }

    /**
     * Clears the superclass fields too, then sets these five to 0 rather than to their declared
     * defaults.
     */
    protected void pcClearFields()
    {
      super.pcClearFields();
        maxLingerTimeMs = 0;
        maxThreads = 0;
        minThreads = 0;
        restartableMinBytes = 0;
        tempFileMinutesToLive = 0;
    }
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
    	HttpServerSettings result = new HttpServerSettings();
        // Setting clear resets the fields to zero, so the declared defaults, such as 500 maximum
        // threads, do not stay on an instance that is about to be filled from the store.
        if(clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        // Fills the key fields from the given object id, after the state manager is attached.
        result.pcCopyKeyFieldsFromObjectId(oid);

        return result;
    }
    /**
     * The same as the variant above, but without an object id, so no key fields are set.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
    	HttpServerSettings result = new HttpServerSettings();
        if(clear)
            result.pcClearFields();
        result.pcStateManager = sm;

        return result;
    }
    protected static int pcGetManagedFieldCount()
    {
        // The superclass count plus this class's five fields. A subclass's own fields would start
        // numbering after these.
        return ServerSettings.pcGetManagedFieldCount() + 5;
    }
    public void pcReplaceField(int index)
    {
      // Absolute field numbers put the superclass fields first. For example, if the superclass
      // manages 15 fields, index = 17 gives i = 2, which is minThreads. A negative i belongs to the
      // superclass.
      int i = index - pcInheritedFieldCount;
      if(i < 0)
      {
          super.pcReplaceField(index);
          return;
      }
      switch(i)
      {
      case 0:
          maxLingerTimeMs = pcStateManager.replaceIntField(this, index);
          return;

      case 1:
          maxThreads = pcStateManager.replaceIntField(this, index);
          return;

      case 2:
          minThreads = pcStateManager.replaceIntField(this, index);
          return;

      case 3:
          restartableMinBytes = pcStateManager.replaceIntField(this, index);
          return;

      case 4:
          tempFileMinutesToLive = pcStateManager.replaceIntField(this, index);
          return;
      }
      // Reached only for a local index above 4. For example, with 15 inherited fields, index 20
      // gives i = 5.
      throw new IllegalArgumentException();
    }
    public void pcReplaceFields(int fields[])
    {
      // Processes the indices in array order. A duplicate index is simply replaced twice.
      for(int i = 0; i < fields.length; i++)
          pcReplaceField(fields[i]);
        }
    /**
     * Works in the opposite direction from pcReplaceField: the current in-memory value is handed
     * to the state manager, using the same index mapping.
     */
    public void pcProvideField(int index)
    {
      int i = index - pcInheritedFieldCount;
      if(i < 0)
      {
          super.pcProvideField(index);
          return;
      }
      switch(i)
      {
      case 0:
          pcStateManager.providedIntField(this, index, maxLingerTimeMs);
          return;

      case 1:
          pcStateManager.providedIntField(this, index, maxThreads);
          return;

      case 2:
          pcStateManager.providedIntField(this, index, minThreads);
          return;

      case 3:
          pcStateManager.providedIntField(this, index, restartableMinBytes);
          return;

      case 4:
          pcStateManager.providedIntField(this, index, tempFileMinutesToLive);
          return;
      }
      throw new IllegalArgumentException();
    }
    public void pcProvideFields(int fields[])
    {
      for(int i = 0; i < fields.length; i++)
      pcProvideField(fields[i]);
        }
    /**
     * Reads the source's fields directly, without notifying the source's state manager.
     */
    protected void pcCopyField(HttpServerSettings source, int index)
    {
      int i = index - pcInheritedFieldCount;
      if(i < 0)
      {
          super.pcCopyField(source, index);
          return;
      }
      switch(i)
      {
      case 0:
          maxLingerTimeMs = source.maxLingerTimeMs;
          return;

      case 1:
          maxThreads = source.maxThreads;
          return;

      case 2:
          minThreads = source.minThreads;
          return;

      case 3:
          restartableMinBytes = source.restartableMinBytes;
          return;

      case 4:
          tempFileMinutesToLive = source.tempFileMinutesToLive;
          return;
      }
      throw new IllegalArgumentException();
    }
    
    @Override
    public void pcCopyFields(Object obj, int fields[])
    {
      HttpServerSettings other = (HttpServerSettings)obj;
      // Both objects must share the same non-null state manager. A mismatch throws
      // IllegalArgumentException, and a null manager throws IllegalStateException.
      if(other.pcStateManager != pcStateManager)
          throw new IllegalArgumentException();
      if(pcStateManager == null)
          throw new IllegalStateException();
      for(int i = 0; i < fields.length; i++)
          pcCopyField(other, fields[i]);
        }

    /**
     * Each getter below uses the same pattern: with no state manager it reads the field directly,
     * and otherwise it reports the absolute index first so the manager can load the value.
     */
    private static final int pcGetmaxLingerTimeMs(HttpServerSettings instance)
    {
        if(instance.pcStateManager == null)
        {
            return instance.maxLingerTimeMs;
        } else
        {
            int i = pcInheritedFieldCount + 0;
            instance.pcStateManager.accessingField(i);
            return instance.maxLingerTimeMs;
        }
    }

    /**
     * A managed instance passes the old and new values to the state manager, which performs the
     * assignment. Otherwise the field is written directly.
     */
    private static final void pcSetmaxLingerTimeMs(HttpServerSettings instance, int val)
    {
        if(instance.pcStateManager == null)
            instance.maxLingerTimeMs = val;
        else
            instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 0, instance.maxLingerTimeMs, val, 0);
    }

    private static final int pcGetmaxThreads(HttpServerSettings instance)
    {
        if(instance.pcStateManager == null)
        {
            return instance.maxThreads;
        } else
        {
            int i = pcInheritedFieldCount + 1;
            instance.pcStateManager.accessingField(i);
            return instance.maxThreads;
        }
    }

    private static final void pcSetmaxThreads(HttpServerSettings instance, int val)
    {
        if(instance.pcStateManager == null)
            instance.maxThreads = val;
        else
            instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 1, instance.maxThreads, val, 0);
    }

    private static final int pcGetminThreads(HttpServerSettings instance)
    {
        if(instance.pcStateManager == null)
        {
            return instance.minThreads;
        } else
        {
            int i = pcInheritedFieldCount + 2;
            instance.pcStateManager.accessingField(i);
            return instance.minThreads;
        }
    }

    private static final void pcSetminThreads(HttpServerSettings instance, int val)
    {
        if(instance.pcStateManager == null)
            instance.minThreads = val;
        else
            instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 2, instance.minThreads, val, 0);
    }

    private static final int pcGetrestartableMinBytes(HttpServerSettings instance)
    {
        if(instance.pcStateManager == null)
        {
            return instance.restartableMinBytes;
        } else
        {
            int i = pcInheritedFieldCount + 3;
            instance.pcStateManager.accessingField(i);
            return instance.restartableMinBytes;
        }
    }

    private static final void pcSetrestartableMinBytes(HttpServerSettings instance, int val)
    {
        if(instance.pcStateManager == null)
            instance.restartableMinBytes = val;
        else
            instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 3, instance.restartableMinBytes, val, 0);
    }

    private static final int pcGettempFileMinutesToLive(HttpServerSettings instance)
    {
        if(instance.pcStateManager == null)
        {
            return instance.tempFileMinutesToLive;
        } else
        {
            int i = pcInheritedFieldCount + 4;
            instance.pcStateManager.accessingField(i);
            return instance.tempFileMinutesToLive;
        }
    }

    private static final void pcSettempFileMinutesToLive(HttpServerSettings instance, int val)
    {
        if(instance.pcStateManager == null)
            instance.tempFileMinutesToLive = val;
        else
            instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 4, instance.tempFileMinutesToLive, val, 0);
    }

    /**
     * Must read exactly what writeExternal writes, in the same order and with the same types:
     * unmanaged data, detached state, state manager, superclass fields, then these five ints.
     */
    public void readExternal(ObjectInput objectInputStream)
        throws IOException, ClassNotFoundException
    {
        pcReadUnmanaged(objectInputStream);
        pcSetDetachedState(objectInputStream.readObject());

        // Receives the state manager that writeExternal wrote, which is null when the writing side
        // had none attached.
        pcReplaceStateManager((StateManager)objectInputStream.readObject());
        bindAddresses = (SortedSet)objectInputStream.readObject();
        
        // Runs right after a collection field is read, giving a non-null state manager a chance to
        // handle the deserialized collection. The same happens after forwardingRules below.
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(0);

        credentials = (Credentials)objectInputStream.readObject();
        dmzZone = (DmzZone)objectInputStream.readObject();
        forwardingEnabled = objectInputStream.readBoolean();
        forwardingRules = (List)objectInputStream.readObject();

        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(4);

        id = (String)objectInputStream.readObject();
        isIpAddressCheckEnabled = objectInputStream.readBoolean();
        isIpAddressPartnerMatchEnabled = objectInputStream.readBoolean();
        isSecurityTerminationEnabled = objectInputStream.readBoolean();
        jpaId = objectInputStream.readLong();
        jpaVersion = objectInputStream.readInt();
        localPort = objectInputStream.readInt();
        name = (String)objectInputStream.readObject();
        networkSettings = (NetworkSettings)objectInputStream.readObject();
        readTimeout = objectInputStream.readLong();

        // The five own fields are assigned directly, bypassing the state manager, in the order
        // used by writeExternal.
        maxLingerTimeMs = objectInputStream.readInt();
        maxThreads = objectInputStream.readInt();
        minThreads = objectInputStream.readInt();
        restartableMinBytes = objectInputStream.readInt();
        tempFileMinutesToLive = objectInputStream.readInt();
    }

    protected void pcReadUnmanaged(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
    	super.pcReadUnmanaged(in);
    }

    public void writeExternal(ObjectOutput objectOutputStream)
        throws IOException
    {
        pcWriteUnmanaged(objectOutputStream);
        // When the state manager returns true, the object has already been written and nothing
        // more is added here.
        if(pcStateManager != null)
        {
            boolean flag = pcStateManager.writeDetached(objectOutputStream);
            if(flag)
                return;
        } else
        {
            // Without a state manager, the detached state and a null state manager are written,
            // which readExternal reads back in that order.
            objectOutputStream.writeObject(pcGetDetachedState());
            objectOutputStream.writeObject(null);
        }

        objectOutputStream.writeObject(bindAddresses);
        objectOutputStream.writeObject(credentials);
        objectOutputStream.writeObject(dmzZone);
        objectOutputStream.writeBoolean(forwardingEnabled);
        objectOutputStream.writeObject(forwardingRules);
        objectOutputStream.writeObject(id);
        objectOutputStream.writeBoolean(isIpAddressCheckEnabled);
        objectOutputStream.writeBoolean(isIpAddressPartnerMatchEnabled);
        objectOutputStream.writeBoolean(isSecurityTerminationEnabled);
        objectOutputStream.writeLong(jpaId);
        objectOutputStream.writeInt(jpaVersion);
        objectOutputStream.writeInt(localPort);
        objectOutputStream.writeObject(name);
        objectOutputStream.writeObject(networkSettings);
        objectOutputStream.writeLong(readTimeout);

        // These must stay in the same order as the five reads at the end of readExternal.
        // Reordering only one side would shift every int read.
        objectOutputStream.writeInt(maxLingerTimeMs);
        objectOutputStream.writeInt(maxThreads);
        objectOutputStream.writeInt(minThreads);
        objectOutputStream.writeInt(restartableMinBytes);
        objectOutputStream.writeInt(tempFileMinutesToLive);
    }

    protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException
    {
    	super.pcWriteUnmanaged(out);
    }

  
}
