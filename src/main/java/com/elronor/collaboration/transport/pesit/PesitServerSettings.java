/*
 * Holds the stored settings of a PESIT server endpoint on top of those inherited from
 * ServerSettings: thread-pool bounds, an integration flag, buffer and sync-point sizes, and four
 * timeouts. Each public getter and setter goes through a static pcGet/pcSet helper. With no
 * OpenJPA StateManager attached, the helper reads or writes the field directly; otherwise it tells
 * the manager about the access. OpenJPA finds a field by an absolute number: the superclass's
 * managed-field count plus the field's position in pcFieldNames. pcReplaceField, pcProvideField,
 * pcCopyField and the helpers all use those same positions. writeExternal and readExternal stream
 * inherited fields and then this class's fields in one fixed order that the two methods must
 * share.
 */
package com.elronor.collaboration.transport.pesit;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.transport.NetworkSettings;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.util.UnitOfTime;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.SortedSet;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Rows go in the PesitServerSettings table and join to the superclass row through the OID
 * primary-key column; JOINED inheritance gives each subclass level its own table.
 */
@Entity
@Table(name="PesitServerSettings")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class PesitServerSettings
  extends ServerSettings
  implements PersistenceCapable, Externalizable
{
  /**
   * getServerType returns the same text as a literal rather than reading this constant, so the two
   * must be changed together.
   */
  public static final String SERVER_TYPE = "PESIT";
  /**
   * Returned by getDefaultPort; nothing in this class stores it into the inherited local port.
   */
  public static final int DEFAULT_PORT = 1761;
  /**
   * These bounds equal the initial values of minThreads and maxThreads; no setter in this class
   * compares incoming values against them.
   */
  public static final int MIN_THREADS = 1;
  public static final int MAX_THREADS = 500;

  /**
   * Starts at 1; setMinThreads also records a "SetMinThreads" change after storing the value.
   */
  @javax.persistence.Column(name="MinThreads")
  int minThreads = 1;


  /**
   * Starts at 500; like minThreads, its setter records a change through addChange.
   */
  @javax.persistence.Column(name="MaxThreads")
  int maxThreads = 500;


  @javax.persistence.Column(name="IsIntegration")
  boolean isIntegration;


  /**
   * Initial value applies only to instances built with the constructor; pcClearFields resets it to
   * 0 on instances being loaded.
   */
  @javax.persistence.Column(name="BufferSize")
  int bufferSize = 32700;


  @javax.persistence.Column(name="KbPerSyncPoint")
  int kbPerSyncPoint = 1024;


  /**
   * Works alongside kbPerSyncPoint; the class stores both values as given, without checking either
   * one.
   */
  @javax.persistence.Column(name="maxOutstandingSyncPoints")
  int maxOutstandingSyncPoints = 3;


  /**
   * This is the only own timeout whose name says milliseconds; its default of 50000 is 50 seconds
   * in that unit.
   */
  @javax.persistence.Column(name="ServerTimeoutMillisecs")
  int serverTimeoutMillisecs = 50000;


  @javax.persistence.Column(name="ConnectionTimeoutSecs")
  int connectionTimeoutSecs = 90;


  /**
   * Same 165 as protocolTimeoutSecs and as the read timeout the constructor sets, but each is
   * stored separately, so changing one leaves the others alone.
   */
  @javax.persistence.Column(name="TransferTimeoutSecs")
  int transferTimeoutSecs = 165;


  @javax.persistence.Column(name="NetworkTimeoutSecs")
  int networkTimeoutSecs = 45;


  @javax.persistence.Column(name="ProtocolTimeoutSecs")
  int protocolTimeoutSecs = 165;

  protected transient boolean pcVersionInit;

  /**
   * Number of managed fields declared by ServerSettings. Subtracting it from an absolute field
   * number gives the local index 0 to 10. For example, if the superclass manages N fields,
   * bufferSize is field N and transferTimeoutSecs is field N+10.
   */
  private static int pcInheritedFieldCount = ServerSettings.pcGetManagedFieldCount();
  /**
   * The position of each name is the local index used by every switch and by the offsets in the
   * pcGet/pcSet helpers. Adding or reordering a field means updating all of these, plus
   * pcFieldTypes, pcFieldFlags and the 11 in pcGetManagedFieldCount.
   */
  private static String[] pcFieldNames = { "bufferSize", "connectionTimeoutSecs", "isIntegration", "kbPerSyncPoint", "maxOutstandingSyncPoints", "maxThreads", "minThreads", "networkTimeoutSecs", "protocolTimeoutSecs", "serverTimeoutMillisecs", "transferTimeoutSecs" };
  /**
   * Parallel to pcFieldNames; index 2 is the only boolean, matching isIntegration.
   */
  private static Class[] pcFieldTypes = { Integer.TYPE, Integer.TYPE, java.lang.Boolean.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE };

  /**
   * One flag per entry of pcFieldNames, passed unchanged to PCRegistry in the static initializer.
   */
  private static byte[] pcFieldFlags = { 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26 };
  /**
   * Assigned the ServerSettings class in the static initializer and handed to PCRegistry as the
   * persistent superclass.
   */
  private static Class pcPCSuperclass;

  /**
   * Filled on first use by the static initializer so each class is looked up by name only once.
   */
  static Class serverSettingsClass;
  static Class pesitServerSettingsClass;

  /**
   * Returns a new instance on every call, with the same defaults as the public constructor.
   */
  public static PesitServerSettings getInstance()
  {
    return new PesitServerSettings();
  }

  /**
   * pcNewInstance also calls this constructor, so the 165-second read timeout is set there before
   * pcClearFields runs on an instance being loaded.
   */
  public PesitServerSettings()
  {
    setReadTimeout(UnitOfTime.createSeconds(165));
  }

  public int getMinThreads() {
    return pcGetminThreads(this);
  }

  /**
   * Stores the value first, then records a "SetMinThreads" change with the new value through the
   * inherited addChange.
   */
  public void setMinThreads(int minThreads) {
    pcSetminThreads(this, minThreads);
    addChange("SetMinThreads", minThreads);
  }

  public int getMaxThreads() {
    return pcGetmaxThreads(this);
  }

  /**
   * Records a "SetMaxThreads" change the same way; these two setters are the only ones in this
   * class that call addChange.
   */
  public void setMaxThreads(int maxThreads) {
    pcSetmaxThreads(this, maxThreads);
    addChange("SetMaxThreads", maxThreads);
  }


  /**
   * Same text as SERVER_TYPE.
   */
  public String getServerType()
  {
    return "PESIT";
  }


  protected String getGlobalName()
  {
    return null;
  }


  public int getDefaultPort()
  {
    return DEFAULT_PORT;
  }


  /**
   * Delegates to the inherited lookup used by servers that can be owned by a party.
   */
  public Party getOwningParty()
  {
    return getOwningPartyForOwnableServers();
  }


  /**
   * The new instance starts with constructor defaults, and copyInto then overwrites every
   * inherited and own field the copy routines handle.
   */
  public Object copy()
  {
    Object theCopy = new PesitServerSettings();
    copyInto(theCopy);
    return theCopy;
  }


  /**
   * A null destination is ignored. The cast comes after super.copyInto, so a destination of
   * another type gets its inherited fields copied before the ClassCastException is thrown.
   */
  public void copyInto(Object destination)
  {
    if (destination == null) {
      return;
    }
    super.copyInto(destination);
    PesitServerSettings theCopy = (PesitServerSettings)destination;
    // Reads go through the pcGet helpers so a managed source can load lazy values; writes go
    // through pcSet so a managed destination's StateManager sees each change. addChange is not
    // called here.
    pcSetminThreads(theCopy, pcGetminThreads(this));
    pcSetmaxThreads(theCopy, pcGetmaxThreads(this));
    pcSetisIntegration(theCopy, pcGetisIntegration(this));
    pcSetmaxOutstandingSyncPoints(theCopy, pcGetmaxOutstandingSyncPoints(this));
    pcSetkbPerSyncPoint(theCopy, pcGetkbPerSyncPoint(this));
    pcSetbufferSize(theCopy, pcGetbufferSize(this));
    pcSetserverTimeoutMillisecs(theCopy, pcGetserverTimeoutMillisecs(this));
    pcSetconnectionTimeoutSecs(theCopy, pcGetconnectionTimeoutSecs(this));
    pcSettransferTimeoutSecs(theCopy, pcGettransferTimeoutSecs(this));
    pcSetnetworkTimeoutSecs(theCopy, pcGetnetworkTimeoutSecs(this));
    pcSetprotocolTimeoutSecs(theCopy, pcGetprotocolTimeoutSecs(this));
  }


  /**
   * Appends all eleven own values after the superclass text, for example ", minThreads=1,
   * maxThreads=500, isIntegration=false, bufferSize=32700" and so on.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder(super.toString());
    sb.append(", minThreads=");
    sb.append(getMinThreads());
    sb.append(", maxThreads=");
    sb.append(getMaxThreads());
    sb.append(", isIntegration=");
    sb.append(isIntegration());
    sb.append(", bufferSize=");
    sb.append(getBufferSize());
    sb.append(", kbPerSyncPoint=");
    sb.append(getKbPerSyncPoint());
    sb.append(", maxOutstandingSyncPoints=");
    sb.append(getMaxOutstandingSyncPoints());
    sb.append(", serverTimeoutMillisecs=");
    sb.append(getServerTimeoutMillisecs());
    sb.append(", connectionTimeoutSecs=");
    sb.append(getConnectionTimeoutSecs());
    sb.append(", transferTimeoutSecs=");
    sb.append(getTransferTimeoutSecs());
    sb.append(", networkTimeoutSecs=");
    sb.append(getNetworkTimeoutSecs());
    sb.append(", protocolTimeoutSecs=");
    sb.append(getProtocolTimeoutSecs());

    return sb.toString();
  }


  /**
   * True only when the superclass is complete and, if the inherited isUsedByIntegration is true,
   * root certificates are also present. An integration server without root certificates gives
   * false whatever the superclass says.
   */
  public boolean isComplete()
  {
    return (
      (!isUsedByIntegration()) || 
      (hasRootCertificates())) && 
      (super.isComplete());
  }


  /**
   * Requires exactly the same runtime class, so an instance of a subclass is never equal to a
   * plain PesitServerSettings. Inherited fields are compared by super.equals before any own field.
   */
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) return false; if (!super.equals(o)) return false;

    PesitServerSettings that = (PesitServerSettings)o;

    if (pcGetmaxThreads(this) != pcGetmaxThreads(that)) return false;
    if (pcGetminThreads(this) != pcGetminThreads(that)) return false;
    if (pcGetisIntegration(this) != pcGetisIntegration(that)) return false;
    if (pcGetbufferSize(this) != pcGetbufferSize(that)) return false;
    if (pcGetkbPerSyncPoint(this) != pcGetkbPerSyncPoint(that)) return false;
    if (pcGetmaxOutstandingSyncPoints(this) != pcGetmaxOutstandingSyncPoints(that)) return false;
    if (pcGetserverTimeoutMillisecs(this) != pcGetserverTimeoutMillisecs(that)) return false;
    if (pcGetconnectionTimeoutSecs(this) != pcGetconnectionTimeoutSecs(that)) return false;
    if (pcGettransferTimeoutSecs(this) != pcGettransferTimeoutSecs(that)) return false;
    if (pcGetnetworkTimeoutSecs(this) != pcGetnetworkTimeoutSecs(that)) return false;
    if (pcGetprotocolTimeoutSecs(this) != pcGetprotocolTimeoutSecs(that)) return false;

    return true;
  }


  /**
   * Folds in the same eleven fields equals compares, each multiplied on with 31; int overflow
   * simply wraps. The boolean adds 1 for true and 0 for false.
   */
  public int hashCode()
  {
    int result = super.hashCode();
    result = 31 * result + pcGetminThreads(this);
    result = 31 * result + pcGetmaxThreads(this);
    result = 31 * result + (pcGetisIntegration(this) ? 1 : 0);
    result = 31 * result + pcGetbufferSize(this);
    result = 31 * result + pcGetkbPerSyncPoint(this);
    result = 31 * result + pcGetmaxOutstandingSyncPoints(this);
    result = 31 * result + pcGetserverTimeoutMillisecs(this);
    result = 31 * result + pcGetconnectionTimeoutSecs(this);
    result = 31 * result + pcGettransferTimeoutSecs(this);
    result = 31 * result + pcGetnetworkTimeoutSecs(this);
    result = 31 * result + pcGetprotocolTimeoutSecs(this);
    return result;
  }

  /**
   * Boolean accessor named isIntegration instead of getIntegration; it pairs with setIntegration.
   */
  public boolean isIntegration()
  {
    return pcGetisIntegration(this);
  }

  /**
   * This setter and those that follow only store the value; unlike setMinThreads and
   * setMaxThreads, they record no change through addChange.
   */
  public void setIntegration(boolean isIntegration) {
    pcSetisIntegration(this, isIntegration);
  }

  public int getBufferSize()
  {
    return pcGetbufferSize(this);
  }

  public void setBufferSize(int bufferSize) {
    pcSetbufferSize(this, bufferSize);
  }

  public int getKbPerSyncPoint()
  {
    return pcGetkbPerSyncPoint(this);
  }

  public void setKbPerSyncPoint(int kbPerSyncPoint) {
    pcSetkbPerSyncPoint(this, kbPerSyncPoint);
  }

  public int getMaxOutstandingSyncPoints()
  {
    return pcGetmaxOutstandingSyncPoints(this);
  }

  public void setMaxOutstandingSyncPoints(int maxOutstandingSyncPoints) {
    pcSetmaxOutstandingSyncPoints(this, maxOutstandingSyncPoints);
  }

  /**
   * The value is in milliseconds, unlike the other four timeout accessors, which work in seconds.
   */
  public int getServerTimeoutMillisecs()
  {
    return pcGetserverTimeoutMillisecs(this);
  }

  public void setServerTimeoutMillisecs(int serverTimeoutMillisecs) {
    pcSetserverTimeoutMillisecs(this, serverTimeoutMillisecs);
  }

  public int getConnectionTimeoutSecs()
  {
    return pcGetconnectionTimeoutSecs(this);
  }

  public void setConnectionTimeoutSecs(int connectionTimeoutSecs) {
    pcSetconnectionTimeoutSecs(this, connectionTimeoutSecs);
  }

  public int getTransferTimeoutSecs()
  {
    return pcGettransferTimeoutSecs(this);
  }

  public void setTransferTimeoutSecs(int transferTimeoutSecs) {
    pcSettransferTimeoutSecs(this, transferTimeoutSecs);
  }

  public int getNetworkTimeoutSecs()
  {
    return pcGetnetworkTimeoutSecs(this);
  }

  public void setNetworkTimeoutSecs(int networkTimeoutSecs) {
    pcSetnetworkTimeoutSecs(this, networkTimeoutSecs);
  }

  public int getProtocolTimeoutSecs()
  {
    return pcGetprotocolTimeoutSecs(this);
  }

  public void setProtocolTimeoutSecs(int protocolTimeoutSecs) {
    pcSetprotocolTimeoutSecs(this, protocolTimeoutSecs);
  }


  // Registers the persistent fields of this class with OpenJPA.
  static
  {
    // classForName turns a missing class into NoClassDefFoundError, so a lookup failure here stops
    // class initialization.
    pcPCSuperclass = (serverSettingsClass != null ? serverSettingsClass : (serverSettingsClass = classForName("com.elronor.collaboration.transport.ServerSettings")));


    // Registers the field metadata, the superclass and the alias "PesitServerSettings". Creating
    // the prototype instance runs the constructor during class initialization.
    PCRegistry.register((pesitServerSettingsClass != null ? pesitServerSettingsClass : (pesitServerSettingsClass = classForName("com.elronor.collaboration.transport.pesit.PesitServerSettings"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PesitServerSettings", new PesitServerSettings());
  }



  /**
   * Tells OpenJPA which version of the PersistenceCapable contract these pc methods follow.
   */
  public int pcGetEnhancementContractVersion()
  {
    return 2;
  }



  /**
   * Wraps the checked ClassNotFoundException in an error, keeping its message, so the static
   * initializer can call this without a try block.
   */
  static Class classForName(String clsName)
  {
    try
    {
      return Class.forName(clsName);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }



  /**
   * Zeroes every own field after the superclass clears its own, ignoring the field initializers;
   * for example, minThreads goes from 1 to 0. A loading instance therefore holds only what the
   * StateManager later supplies.
   */
  protected void pcClearFields()
  {
    super.pcClearFields();

    this.bufferSize = 0;
    this.connectionTimeoutSecs = 0;
    this.isIntegration = false;
    this.kbPerSyncPoint = 0;
    this.maxOutstandingSyncPoints = 0;
    this.maxThreads = 0;
    this.minThreads = 0;
    this.networkTimeoutSecs = 0;
    this.protocolTimeoutSecs = 0;
    this.serverTimeoutMillisecs = 0;
    this.transferTimeoutSecs = 0;
  }



  /**
   * Builds a fresh instance and clears it when it is about to be loaded. It then attaches the
   * given StateManager and copies primary-key values out of the object id through the inherited
   * pcCopyKeyFieldsFromObjectId.
   */
  public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object forObjectId, boolean pcLoadingInstance)
  {
    PesitServerSettings _pesitServerSettings = new PesitServerSettings();
    if (pcLoadingInstance) {
      _pesitServerSettings.pcClearFields();
    }
    _pesitServerSettings.pcStateManager = pcStateManager;
    _pesitServerSettings.pcCopyKeyFieldsFromObjectId(forObjectId);

    return _pesitServerSettings; }


  /**
   * Same as the overload above, but no key fields are copied because no object id is given.
   */
  public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean pcLoadingInstance) { PesitServerSettings _pesitServerSettings = new PesitServerSettings();
    if (pcLoadingInstance) {
      _pesitServerSettings.pcClearFields();
    }
    _pesitServerSettings.pcStateManager = pcStateManager;

    return _pesitServerSettings;
  }





  /**
   * Eleven own fields on top of the superclass count; this must equal the length of pcFieldNames.
   */
  protected static int pcGetManagedFieldCount()
  {
    return 11 + ServerSettings.pcGetManagedFieldCount();
  }


  /**
   * With N inherited fields, field N+2 gives index 2 and loads isIntegration through
   * replaceBooleanField. A negative index is handed to the superclass, and an index above 10
   * misses every case and reaches the IllegalArgumentException.
   */
  public void pcReplaceField(int fieldNumber)
  {
    int index = fieldNumber - pcInheritedFieldCount;
    if (index < 0) {
      super.pcReplaceField(fieldNumber);
      return;
    }
    switch (index)
    {
      case 0:
        this.bufferSize = this.pcStateManager.replaceIntField(this, fieldNumber); return;


      case 1:
        this.connectionTimeoutSecs = this.pcStateManager.replaceIntField(this, fieldNumber); return;


      case 2:
        this.isIntegration = this.pcStateManager.replaceBooleanField(this, fieldNumber); return;


      case 3:
        this.kbPerSyncPoint = this.pcStateManager.replaceIntField(this, fieldNumber); return;


      case 4:
        this.maxOutstandingSyncPoints = this.pcStateManager.replaceIntField(this, fieldNumber); return;


      case 5:
        this.maxThreads = this.pcStateManager.replaceIntField(this, fieldNumber); return;


      case 6:
        this.minThreads = this.pcStateManager.replaceIntField(this, fieldNumber); return;


      case 7:
        this.networkTimeoutSecs = this.pcStateManager.replaceIntField(this, fieldNumber); return;


      case 8:
        this.protocolTimeoutSecs = this.pcStateManager.replaceIntField(this, fieldNumber); return;


      case 9:
        this.serverTimeoutMillisecs = this.pcStateManager.replaceIntField(this, fieldNumber); return;


      case 10:
        this.transferTimeoutSecs = this.pcStateManager.replaceIntField(this, fieldNumber); return;
    }



    throw new IllegalArgumentException();
  }



  /**
   * Processes the numbers in array order; an empty array changes nothing.
   */
  public void pcReplaceFields(int[] fieldNumbers)
  {
    for (int i = 0; i < fieldNumbers.length; i++) {
      pcReplaceField(fieldNumbers[i]);
    }
  }


  /**
   * Hands the raw field value to the StateManager. It reads the field directly, so no
   * accessingField callback is triggered, and it uses the same index mapping as pcReplaceField.
   */
  public void pcProvideField(int fieldNumber)
  {
    int index = fieldNumber - pcInheritedFieldCount;
    if (index < 0) {
      super.pcProvideField(fieldNumber);
      return;
    }
    switch (index)
    {
      case 0:
        this.pcStateManager.providedIntField(this, fieldNumber, this.bufferSize); return;


      case 1:
        this.pcStateManager.providedIntField(this, fieldNumber, this.connectionTimeoutSecs); return;


      case 2:
        this.pcStateManager.providedBooleanField(this, fieldNumber, this.isIntegration); return;


      case 3:
        this.pcStateManager.providedIntField(this, fieldNumber, this.kbPerSyncPoint); return;


      case 4:
        this.pcStateManager.providedIntField(this, fieldNumber, this.maxOutstandingSyncPoints); return;


      case 5:
        this.pcStateManager.providedIntField(this, fieldNumber, this.maxThreads); return;


      case 6:
        this.pcStateManager.providedIntField(this, fieldNumber, this.minThreads); return;


      case 7:
        this.pcStateManager.providedIntField(this, fieldNumber, this.networkTimeoutSecs); return;


      case 8:
        this.pcStateManager.providedIntField(this, fieldNumber, this.protocolTimeoutSecs); return;


      case 9:
        this.pcStateManager.providedIntField(this, fieldNumber, this.serverTimeoutMillisecs); return;


      case 10:
        this.pcStateManager.providedIntField(this, fieldNumber, this.transferTimeoutSecs); return;
    }



    throw new IllegalArgumentException();
  }



  public void pcProvideFields(int[] fieldNumbers)
  {
    for (int i = 0; i < fieldNumbers.length; i++) {
      pcProvideField(fieldNumbers[i]);
    }
  }



  /**
   * Copies the raw field value from another instance without notifying any StateManager; the index
   * mapping matches pcReplaceField.
   */
  protected void pcCopyField(PesitServerSettings from, int fieldNumber)
  {
    int index = fieldNumber - pcInheritedFieldCount;
    if (index < 0) {
      super.pcCopyField(from, fieldNumber);
      return;
    }
    switch (index) {
      case 0:
        this.bufferSize = from.bufferSize; return;
      case 1:
        this.connectionTimeoutSecs = from.connectionTimeoutSecs; return;
      case 2:
        this.isIntegration = from.isIntegration; return;
      case 3:
        this.kbPerSyncPoint = from.kbPerSyncPoint; return;
      case 4:
        this.maxOutstandingSyncPoints = from.maxOutstandingSyncPoints; return;
      case 5:
        this.maxThreads = from.maxThreads; return;
      case 6:
        this.minThreads = from.minThreads; return;
      case 7:
        this.networkTimeoutSecs = from.networkTimeoutSecs; return;
      case 8:
        this.protocolTimeoutSecs = from.protocolTimeoutSecs; return;
      case 9:
        this.serverTimeoutMillisecs = from.serverTimeoutMillisecs; return;
      case 10:
        this.transferTimeoutSecs = from.transferTimeoutSecs; return;
    }


    throw new IllegalArgumentException();
  }


  /**
   * Both instances must share the same StateManager reference, and it must not be null; both
   * checks run before any field is copied. If both managers are null, the first check passes and
   * the second throws IllegalStateException. A source of another type fails at the cast.
   */
  public void pcCopyFields(Object fromObject, int[] fieldNumbers)
  {
    PesitServerSettings set = (PesitServerSettings)fromObject;
    if (set.pcStateManager != this.pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (this.pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < fieldNumbers.length; i++) {
      pcCopyField(set, fieldNumbers[i]);
    }
  }


  /**
   * Getter pattern used by every helper below: with no manager, the raw field is returned.
   * Otherwise accessingField is called with the absolute number, here N+0, before the read, so the
   * manager can load the value first.
   */
  private static final int pcGetbufferSize(PesitServerSettings _pesitServerSettings)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      return _pesitServerSettings.bufferSize;
    }
    // The local copy hides the static field of the same name and holds the same value.
    int pcInheritedFieldCount = PesitServerSettings.pcInheritedFieldCount;
    _pesitServerSettings.pcStateManager.accessingField(pcInheritedFieldCount + 0);
    return _pesitServerSettings.bufferSize;
  }


  /**
   * Setter pattern: with no manager, the field is written directly. Otherwise the manager receives
   * the absolute number with the old and new values, and no direct write happens here.
   */
  private static final void pcSetbufferSize(PesitServerSettings _pesitServerSettings, int _bufferSize)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      _pesitServerSettings.bufferSize = _bufferSize;
      return;
    }
    _pesitServerSettings.pcStateManager.settingIntField(_pesitServerSettings, pcInheritedFieldCount + 0, _pesitServerSettings.bufferSize, _bufferSize, 0);
  }


  private static final int pcGetconnectionTimeoutSecs(PesitServerSettings _pesitServerSettings)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      return _pesitServerSettings.connectionTimeoutSecs;
    }
    int pcInheritedFieldCount = PesitServerSettings.pcInheritedFieldCount;
    _pesitServerSettings.pcStateManager.accessingField(pcInheritedFieldCount + 1);
    return _pesitServerSettings.connectionTimeoutSecs;
  }


  private static final void pcSetconnectionTimeoutSecs(PesitServerSettings _pesitServerSettings, int _connectionTimeoutSecs)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      _pesitServerSettings.connectionTimeoutSecs = _connectionTimeoutSecs;
      return;
    }
    _pesitServerSettings.pcStateManager.settingIntField(_pesitServerSettings, pcInheritedFieldCount + 1, _pesitServerSettings.connectionTimeoutSecs, _connectionTimeoutSecs, 0);
  }


  /**
   * The boolean variant, at offset 2; its setter uses settingBooleanField instead of
   * settingIntField.
   */
  private static final boolean pcGetisIntegration(PesitServerSettings _pesitServerSettings)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      return _pesitServerSettings.isIntegration;
    }
    int pcInheritedFieldCount = PesitServerSettings.pcInheritedFieldCount;
    _pesitServerSettings.pcStateManager.accessingField(pcInheritedFieldCount + 2);
    return _pesitServerSettings.isIntegration;
  }


  private static final void pcSetisIntegration(PesitServerSettings _pesitServerSettings, boolean _isIntegration)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      _pesitServerSettings.isIntegration = _isIntegration;
      return;
    }
    _pesitServerSettings.pcStateManager.settingBooleanField(_pesitServerSettings, pcInheritedFieldCount + 2, _pesitServerSettings.isIntegration, _isIntegration, 0);
  }


  private static final int pcGetkbPerSyncPoint(PesitServerSettings _pesitServerSettings)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      return _pesitServerSettings.kbPerSyncPoint;
    }
    int pcInheritedFieldCount = PesitServerSettings.pcInheritedFieldCount;
    _pesitServerSettings.pcStateManager.accessingField(pcInheritedFieldCount + 3);
    return _pesitServerSettings.kbPerSyncPoint;
  }


  private static final void pcSetkbPerSyncPoint(PesitServerSettings _pesitServerSettings, int _kbPerSyncPoint)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      _pesitServerSettings.kbPerSyncPoint = _kbPerSyncPoint;
      return;
    }
    _pesitServerSettings.pcStateManager.settingIntField(_pesitServerSettings, pcInheritedFieldCount + 3, _pesitServerSettings.kbPerSyncPoint, _kbPerSyncPoint, 0);
  }


  private static final int pcGetmaxOutstandingSyncPoints(PesitServerSettings _pesitServerSettings)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      return _pesitServerSettings.maxOutstandingSyncPoints;
    }
    int pcInheritedFieldCount = PesitServerSettings.pcInheritedFieldCount;
    _pesitServerSettings.pcStateManager.accessingField(pcInheritedFieldCount + 4);
    return _pesitServerSettings.maxOutstandingSyncPoints;
  }


  private static final void pcSetmaxOutstandingSyncPoints(PesitServerSettings _pesitServerSettings, int _maxOutstandingSyncPoints)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      _pesitServerSettings.maxOutstandingSyncPoints = _maxOutstandingSyncPoints;
      return;
    }
    _pesitServerSettings.pcStateManager.settingIntField(_pesitServerSettings, pcInheritedFieldCount + 4, _pesitServerSettings.maxOutstandingSyncPoints, _maxOutstandingSyncPoints, 0);
  }


  /**
   * Offset 5 matches "maxThreads" in pcFieldNames and case 5 in the switches.
   */
  private static final int pcGetmaxThreads(PesitServerSettings _pesitServerSettings)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      return _pesitServerSettings.maxThreads;
    }
    int pcInheritedFieldCount = PesitServerSettings.pcInheritedFieldCount;
    _pesitServerSettings.pcStateManager.accessingField(pcInheritedFieldCount + 5);
    return _pesitServerSettings.maxThreads;
  }


  private static final void pcSetmaxThreads(PesitServerSettings _pesitServerSettings, int _maxThreads)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      _pesitServerSettings.maxThreads = _maxThreads;
      return;
    }
    _pesitServerSettings.pcStateManager.settingIntField(_pesitServerSettings, pcInheritedFieldCount + 5, _pesitServerSettings.maxThreads, _maxThreads, 0);
  }


  /**
   * Offset 6 matches "minThreads"; getMinThreads, setMinThreads and copyInto go through this pair.
   */
  private static final int pcGetminThreads(PesitServerSettings _pesitServerSettings)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      return _pesitServerSettings.minThreads;
    }
    int pcInheritedFieldCount = PesitServerSettings.pcInheritedFieldCount;
    _pesitServerSettings.pcStateManager.accessingField(pcInheritedFieldCount + 6);
    return _pesitServerSettings.minThreads;
  }


  private static final void pcSetminThreads(PesitServerSettings _pesitServerSettings, int _minThreads)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      _pesitServerSettings.minThreads = _minThreads;
      return;
    }
    _pesitServerSettings.pcStateManager.settingIntField(_pesitServerSettings, pcInheritedFieldCount + 6, _pesitServerSettings.minThreads, _minThreads, 0);
  }


  private static final int pcGetnetworkTimeoutSecs(PesitServerSettings _pesitServerSettings)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      return _pesitServerSettings.networkTimeoutSecs;
    }
    int pcInheritedFieldCount = PesitServerSettings.pcInheritedFieldCount;
    _pesitServerSettings.pcStateManager.accessingField(pcInheritedFieldCount + 7);
    return _pesitServerSettings.networkTimeoutSecs;
  }


  private static final void pcSetnetworkTimeoutSecs(PesitServerSettings _pesitServerSettings, int _networkTimeoutSecs)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      _pesitServerSettings.networkTimeoutSecs = _networkTimeoutSecs;
      return;
    }
    _pesitServerSettings.pcStateManager.settingIntField(_pesitServerSettings, pcInheritedFieldCount + 7, _pesitServerSettings.networkTimeoutSecs, _networkTimeoutSecs, 0);
  }


  private static final int pcGetprotocolTimeoutSecs(PesitServerSettings _pesitServerSettings)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      return _pesitServerSettings.protocolTimeoutSecs;
    }
    int pcInheritedFieldCount = PesitServerSettings.pcInheritedFieldCount;
    _pesitServerSettings.pcStateManager.accessingField(pcInheritedFieldCount + 8);
    return _pesitServerSettings.protocolTimeoutSecs;
  }


  private static final void pcSetprotocolTimeoutSecs(PesitServerSettings _pesitServerSettings, int _protocolTimeoutSecs)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      _pesitServerSettings.protocolTimeoutSecs = _protocolTimeoutSecs;
      return;
    }
    _pesitServerSettings.pcStateManager.settingIntField(_pesitServerSettings, pcInheritedFieldCount + 8, _pesitServerSettings.protocolTimeoutSecs, _protocolTimeoutSecs, 0);
  }


  /**
   * Offset 9, the millisecond timeout; the value passes through unchanged, with no unit
   * conversion.
   */
  private static final int pcGetserverTimeoutMillisecs(PesitServerSettings _pesitServerSettings)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      return _pesitServerSettings.serverTimeoutMillisecs;
    }
    int pcInheritedFieldCount = PesitServerSettings.pcInheritedFieldCount;
    _pesitServerSettings.pcStateManager.accessingField(pcInheritedFieldCount + 9);
    return _pesitServerSettings.serverTimeoutMillisecs;
  }


  private static final void pcSetserverTimeoutMillisecs(PesitServerSettings _pesitServerSettings, int _serverTimeoutMillisecs)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      _pesitServerSettings.serverTimeoutMillisecs = _serverTimeoutMillisecs;
      return;
    }
    _pesitServerSettings.pcStateManager.settingIntField(_pesitServerSettings, pcInheritedFieldCount + 9, _pesitServerSettings.serverTimeoutMillisecs, _serverTimeoutMillisecs, 0);
  }


  private static final int pcGettransferTimeoutSecs(PesitServerSettings _pesitServerSettings)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      return _pesitServerSettings.transferTimeoutSecs;
    }
    int pcInheritedFieldCount = PesitServerSettings.pcInheritedFieldCount;
    _pesitServerSettings.pcStateManager.accessingField(pcInheritedFieldCount + 10);
    return _pesitServerSettings.transferTimeoutSecs;
  }


  /**
   * Offset 10 is the last own field, so the highest absolute number this class handles is N+10.
   */
  private static final void pcSettransferTimeoutSecs(PesitServerSettings _pesitServerSettings, int _transferTimeoutSecs)
  {
    if (_pesitServerSettings.pcStateManager == null) {
      _pesitServerSettings.transferTimeoutSecs = _transferTimeoutSecs;
      return;
    }
    _pesitServerSettings.pcStateManager.settingIntField(_pesitServerSettings, pcInheritedFieldCount + 10, _pesitServerSettings.transferTimeoutSecs, _transferTimeoutSecs, 0);
  }





  /**
   * Must read in exactly the order writeExternal writes: unmanaged data, detached state,
   * StateManager, the inherited fields, then this class's fields. A writer without a manager wrote
   * null in the manager slot, so pcReplaceStateManager receives null here.
   */
  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {

    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager)in.readObject());
    // Inherited fields are assigned directly, bypassing the pcSet helpers, so the restored manager
    // records no change for them.
    this.bindAddresses = ((SortedSet)in.readObject());
    // Runs only when a StateManager was restored, right after the collection field read just
    // before it.
    if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(0);
    this.credentials = ((Credentials)in.readObject());
    this.dmzZone = ((DmzZone)in.readObject());
    this.forwardingEnabled = in.readBoolean();
    this.forwardingRules = ((List)in.readObject());
    if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(4);
    this.id = ((String)in.readObject());
    this.isIpAddressCheckEnabled = in.readBoolean();
    this.isIpAddressPartnerMatchEnabled = in.readBoolean();
    this.isSecurityTerminationEnabled = in.readBoolean();
    this.jpaId = in.readLong();
    this.jpaVersion = in.readInt();
    this.localPort = in.readInt();
    this.name = ((String)in.readObject());
    this.networkSettings = ((NetworkSettings)in.readObject());
    this.readTimeout = in.readLong();
    // Own fields come back in pcFieldNames order, each with the same primitive type writeExternal
    // used.
    this.bufferSize = in.readInt();
    this.connectionTimeoutSecs = in.readInt();
    this.isIntegration = in.readBoolean();
    this.kbPerSyncPoint = in.readInt();
    this.maxOutstandingSyncPoints = in.readInt();
    this.maxThreads = in.readInt();
    this.minThreads = in.readInt();
    this.networkTimeoutSecs = in.readInt();
    this.protocolTimeoutSecs = in.readInt();
    this.serverTimeoutMillisecs = in.readInt();
    this.transferTimeoutSecs = in.readInt();
  }




  /**
   * Delegates entirely to the superclass; this class adds no unmanaged data of its own.
   */
  protected void pcReadUnmanaged(ObjectInput oip)
    throws IOException, ClassNotFoundException
  {
    super.pcReadUnmanaged(oip);
  }



  /**
   * When a StateManager exists and its writeDetached returns true, it has written the instance
   * itself and nothing more is written here. Without a manager, the detached state and a null
   * manager slot are written so the stream keeps the layout readExternal expects.
   */
  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    pcWriteUnmanaged(out);
    if (this.pcStateManager != null) {
      if (this.pcStateManager.writeDetached(out)) {
        return;
      }
    } else {
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
    }
    // The field order and write types must match readExternal entry by entry; jpaId and
    // readTimeout are longs, and the flags are booleans.
    out.writeObject(this.bindAddresses);
    out.writeObject(this.credentials);
    out.writeObject(this.dmzZone);
    out.writeBoolean(this.forwardingEnabled);
    out.writeObject(this.forwardingRules);
    out.writeObject(this.id);
    out.writeBoolean(this.isIpAddressCheckEnabled);
    out.writeBoolean(this.isIpAddressPartnerMatchEnabled);
    out.writeBoolean(this.isSecurityTerminationEnabled);
    out.writeLong(this.jpaId);
    out.writeInt(this.jpaVersion);
    out.writeInt(this.localPort);
    out.writeObject(this.name);
    out.writeObject(this.networkSettings);
    out.writeLong(this.readTimeout);
    // Own fields follow in pcFieldNames order, the same order readExternal uses to read them back.
    out.writeInt(this.bufferSize);
    out.writeInt(this.connectionTimeoutSecs);
    out.writeBoolean(this.isIntegration);
    out.writeInt(this.kbPerSyncPoint);
    out.writeInt(this.maxOutstandingSyncPoints);
    out.writeInt(this.maxThreads);
    out.writeInt(this.minThreads);
    out.writeInt(this.networkTimeoutSecs);
    out.writeInt(this.protocolTimeoutSecs);
    out.writeInt(this.serverTimeoutMillisecs);
    out.writeInt(this.transferTimeoutSecs);
  }


  /**
   * Delegates to the superclass, which writes any unmanaged data before the managed fields.
   */
  protected void pcWriteUnmanaged(ObjectOutput oop)
    throws IOException
  {
    super.pcWriteUnmanaged(oop);
  }
}
