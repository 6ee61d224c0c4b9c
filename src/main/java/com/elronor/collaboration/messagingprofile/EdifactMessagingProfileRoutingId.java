/*
 * Maps an EDIFACT routing identifier to the MessagingProfileIdsEdifact table, joined to its
 * parent's table through the OID key. It stores four string parts and a boolean flag. routingId
 * joins the parts into one colon-delimited string. buildUniqueIdentifier passes the same parts, in
 * the same order, to MessagingProfilesApi.buildRoutingId with the type literal, and stores the
 * result through the inherited setUniqueIdentifier.
 */
package com.elronor.collaboration.messagingprofile;

import com.dalrolia.util.StringUtil;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@Entity
@Table(name="MessagingProfileIdsEdifact")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class EdifactMessagingProfileRoutingId
  extends MessagingProfileRoutingId
{
  /**
   * setType() and buildUniqueIdentifier write this same literal inline, so changing it here alone
   * leaves both of them on the old value.
   */
  public static final String TYPE = "UN/EDIFACT";
  @Column(name="Qualifier")
  private String qualifier;
  @Column(name="Identification")
  private String identification;
  @Column(name="InternalIdentification")
  private String internalIdentification;
  @Column(name="InternalSubidentification")
  private String internalSubidentification;
  @Column(name="MapEntireInterchange")
  private boolean mapEntireInterchange;
  
  /**
   * This no-argument overload fills the inherited type with the EDIFACT literal.
   */
  public void setType()
  {
    setType("UN/EDIFACT");
  }
  
  public String getQualifier()
  {
    return this.qualifier;
  }
  
  public void setQualifier(String qualifier)
  {
    this.qualifier = qualifier;
  }
  
  public String getIdentification()
  {
    return this.identification;
  }
  
  public void setIdentification(String identification)
  {
    this.identification = identification;
  }
  
  public String getInternalIdentification()
  {
    return this.internalIdentification;
  }
  
  public void setInternalIdentification(String internalIdentification)
  {
    this.internalIdentification = internalIdentification;
  }
  
  public String getInternalSubidentification()
  {
    return this.internalSubidentification;
  }
  
  public void setInternalSubidentification(String internalSubidentification)
  {
    this.internalSubidentification = internalSubidentification;
  }
  
  public boolean isMapEntireInterchange()
  {
    return this.mapEntireInterchange;
  }
  
  public void setMapEntireInterchange(boolean mapEntireInterchange)
  {
    this.mapEntireInterchange = mapEntireInterchange;
  }
  
  /**
   * Joins identification, qualifier, internal identification and internal subidentification in
   * that order, separated by colons. A null or blank part adds nothing, but its separator still
   * appears, so identification ABC with qualifier 14 and the rest blank gives ABC:14::.
   */
  public String routingId()
  {
    StringBuffer theRoutingId = new StringBuffer();
    if (!StringUtil.isNullEmptyOrBlank(this.identification)) {
      theRoutingId.append(this.identification);
    }
    theRoutingId.append(":");
    if (!StringUtil.isNullEmptyOrBlank(this.qualifier)) {
      theRoutingId.append(this.qualifier);
    }
    theRoutingId.append(":");
    if (!StringUtil.isNullEmptyOrBlank(this.internalIdentification)) {
      theRoutingId.append(this.internalIdentification);
    }
    theRoutingId.append(":");
    if (!StringUtil.isNullEmptyOrBlank(this.internalSubidentification)) {
      theRoutingId.append(this.internalSubidentification);
    }
    if (theRoutingId.length() == 0) {
      return null;
    }
    return theRoutingId.toString();
  }
  
  public void buildUniqueIdentifier()
  {
    // The array keeps the same part order as routingId, with identification before qualifier.
    String[] params = {this.identification, this.qualifier, this.internalIdentification, this.internalSubidentification };
    
    setUniqueIdentifier(MessagingProfilesApi.buildRoutingId("UN/EDIFACT", params));
  }
}
