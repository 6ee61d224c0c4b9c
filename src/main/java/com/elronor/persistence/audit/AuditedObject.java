package com.elronor.persistence.audit;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One object of an audited transaction as it is logged: its id, type, version and action, the
 * additional attributes configured for its class, and its changed fields.
 */
public class AuditedObject
{
  private final String oid;
  private final String type;
  private final String version;
  private final AuditedAction action;
  private AuditAttributeMap additionalAttributes;
  private Collection<AuditedField> auditedFields = new ArrayList<AuditedField>();

  /**
   * @param version may be null when the object has no version
   */
  public AuditedObject(String oid, String type, String version, AuditedAction action)
  {
    this.oid = oid;
    this.type = type;
    this.version = version;
    this.action = action;
  }

  public String getOid()
  {
    return oid;
  }

  public String getType()
  {
    return type;
  }

  public String getVersion()
  {
    return version;
  }

  public AuditedAction getAction()
  {
    return action;
  }

  /**
   * @return the additional attributes, or null when none were configured
   */
  public AuditAttributeMap getAdditionalAttributes()
  {
    return additionalAttributes;
  }

  public void setAdditionalAttributes(AuditAttributeMap additionalAttributes)
  {
    this.additionalAttributes = additionalAttributes;
  }

  public Collection<AuditedField> getAuditedFields()
  {
    return auditedFields;
  }

  /**
   * Keeps a copy of the given fields.
   */
  public void setAuditedFields(Collection<AuditedField> auditedFields)
  {
    this.auditedFields = new ArrayList<AuditedField>(auditedFields);
  }
}
