/*
 * Persistent settings for a B2Bi server that add minimum and maximum thread counts to the
 * inherited server settings, stored in their own table joined to the parent row by OID.
 * getGlobalInstance looks up the settings row named "Global B2Bi Server". When no such row is
 * found, it creates one, names it, assigns it a port and persists it in its own transaction.
 * Setters record each change through addChange, and copy builds a fresh instance and fills it
 * through copyInto.
 */
package com.elronor.collaboration.transport.b2bi;

import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@Entity
@Table(name="B2BiServerSettings")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class B2BiServerSettings extends ServerSettings implements Externalizable {

  public static final String          SERVER_TYPE       = "B2Bi_SERVER";
  public static final String          GLOBAL_SERVER_NAME = "Global B2Bi Server";

  public static final int             DEFAULT_PORT      = 6070;
  public static final int             MIN_THREADS       = 1;
  public static final int             MAX_THREADS       = 50;
  
  /**
   * Both fields start at the class bounds, 1 and 50, so a new instance keeps that range until a
   * setter changes it.
   */
  @Column(name="MinThreads")
  private int minThreads = MIN_THREADS;
  
  @Column(name="MaxThreads")
  private int maxThreads = MAX_THREADS;

  public static B2BiServerSettings getGlobalInstance() {
    LegacyQuery<B2BiServerSettings> query =
          PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), B2BiServerSettings.class);
    query.appendEQ("name", GLOBAL_SERVER_NAME);

    B2BiServerSettings global = query.findOnly();

    // A row is created only when the lookup finds none, and the name is set before persisting so
    // that later calls find this same row by name.
    if (null == global) {
      global = getInstance();
      global.setName(GLOBAL_SERVER_NAME);
      global.autoAssignLocalPort();
      // The begin/commit pair wraps only the persist; an exception from commit propagates and
      // nothing is returned.
      PersistenceUtil.currentEntityManager().getTransaction().begin();
      PersistenceUtil.currentEntityManager().persist(global);
      PersistenceUtil.currentEntityManager().getTransaction().commit();
    }
    return global;
  }

  public static B2BiServerSettings getInstance() {
    return new B2BiServerSettings();
  }

  public B2BiServerSettings() {
    super();
  }

  public String getServerType() {
    return SERVER_TYPE;
  }

  protected String getGlobalName() {
    return GLOBAL_SERVER_NAME;
  }

  public int getDefaultPort() {
    return DEFAULT_PORT;
  }

  public int getMinThreads() {
    return minThreads;
  }

  public void setMinThreads(int minThreads) {
    this.minThreads = minThreads;
    this.addChange("SetMinThreads", minThreads);
  }

  public int getMaxThreads() {
    return maxThreads;
  }

  public void setMaxThreads(int maxThreads) {
    this.maxThreads = maxThreads;
    this.addChange("SetMaxThreads", maxThreads);
  }

  /**
   * Implementation of <code>{@link com.elronor.util.Copyable#copy()}</code>
   * @return copy of Object
   */
  public Object copy()
  {
    B2BiServerSettings theCopy = new B2BiServerSettings();
    this.copyInto(theCopy);
    return theCopy;
  }

  public void copyInto(Object object)
  {
    // A null target is ignored quietly and is never passed to super.copyInto.
    if (object == null)
    {
      return;
    }

    super.copyInto(object);
    
    // Inherited fields are already copied by this point; a target that is not a B2BiServerSettings
    // makes this cast throw ClassCastException before the thread counts are copied.
    B2BiServerSettings theCopy = (B2BiServerSettings) object;
    theCopy.maxThreads = this.maxThreads;
    theCopy.minThreads = this.minThreads;
  }
}
