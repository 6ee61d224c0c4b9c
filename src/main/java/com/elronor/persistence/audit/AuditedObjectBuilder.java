package com.elronor.persistence.audit;

import com.elronor.persistence.providers.jpa.openjpa.audit.AuditedObjectState;

/**
 * The audited object builder builds an <code>AuditedObject</code> from an <code>AuditedObjectState</code> object. The 
 * assumption is that the builder will take the data present in <code>AuditedObjectState</code> and transform 
 * it into an <code>AuditedObject</code> instance. The builder does not have to use everything present in 
 * <code>AuditedObjectState</code> nor does it have to pass on everything that is present in <code>AuditedObjectState</code>. Nor does it 
 * have to pass on information that was not present in the <code>AuditedObjectState</code> object. This is at the discretion of the 
 * auditable object.  
 */
public interface AuditedObjectBuilder
{
  /**
   * Builds an <code>AuditedObject</code> instance from an <code>AuditedObjectState</code> instance. The returned <code>AuditedObject</code> instance 
   * cannot be <code>null</code>.
   * 
   * @param auditedObjectState the audited object state object, must not be <code>null</code>.
   * 
   * @return <code>AuditedObject</code> instance.
   */
  AuditedObject build(AuditedObjectState auditedObjectState);
}
