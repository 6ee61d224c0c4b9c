/*
 * Persists, through JPA, one row per pairing of a DMZ front-end host and a forwarding target with
 * a port, in the PrevTargetPortMaps table. The persistence provider generates the row key on
 * insert. The three other fields are plain properties, set through the three-argument constructor
 * or the setters.
 */
package com.dalrolia.dmznode;

import com.elronor.persistence.AbstractPersistableObject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(
    name = "PrevTargetPortMaps"
)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value = {"NP_BOOLEAN_RETURN_NULL", "UWF_UNWRITTEN_FIELD"},
        justification = "these findbugs are in the OpenJPA code, not fixable from our code."
    )
public class PrevTargetPortMap
  extends AbstractPersistableObject
{

  
  // Generated by the provider when the row is inserted, so it reads 0 until the entity has been
  // persisted.
  @Id
  @Column(name = "OID")
  @GeneratedValue
  private long jpaId;

  /**
   * dmz front end
   */
  @Column(name = "HostName")
  private String hostName;

  @Column(name = "ForwardingTarget")
  private String forwardingTarget;

  /**
   * 0 means don't know.
   */
  @Column(name = "Port")
  private int port;

  // JPA needs this no-argument constructor to build instances when rows are read back from the
  // table.
  public PrevTargetPortMap()
  {
  }

  public PrevTargetPortMap(String fe, String target, int port)
  {
    this.setForwardingTarget(target);
    this.setHostName(fe);
    this.setPort(port);
  }

  public long getJpaId() {
    return this.jpaId;
  }

  /**
   * dmz front end (property)
   * 
   * @param value
   */
  public void setHostName(String value)
  {
    this.hostName = value;
  }

  /**
   * dmz front end (property)
   * 
   */
  public String getHostName()
  {
    return this.hostName;
  }

  public void setForwardingTarget(String value)
  {
    this.forwardingTarget = value;
  }

  public String getForwardingTarget()
  {
    return this.forwardingTarget;
  }

  /**
   * 0 means don't know. (property)
   * 
   * @param value
   */
  public void setPort(int value)
  {
    this.port = value;
  }

  /**
   * 0 means don't know. (property)
   * 
   */
  public int getPort()
  {
    return this.port;
  }

}
