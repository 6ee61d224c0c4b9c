package com.elronor.persistence.audit;

import com.elronor.persistence.providers.jpa.openjpa.audit.AuditedObjectState;

import java.util.Map;

/**
 * Provides an implementation of <code>AuditedObjectBuilder</code> interface.
 * <p>
 * Returns an <code>AuditedObject</code> object with the folowing properties set:
 * 
 * <ul>
 * <li><code>oid</code> The <code>oid</code> will be set to the object state's <code>oid</code>.</li>
 * <li><code>type</code> The <code>type</code> will be set to changed object's simple class name or can be overridden via the 
 * metadata type name, whose value will be evaluated as an expression using the <code>instance</code> variable 
 * to reference the changed object.</li>
 * <li><code>version</code> The <code>version</code> will be set to the object state's version, if any.</li>
 * <li><code>action</code> The <code>action</code> will be set to the action associated with this state.</li>
 * <li><code>additionalAttributes</code> The <code>additionalAttributes</code> will be set from the attribute expressions 
 * of the merged metadata, each evaluated using the <code>instance</code> variable. They are only set if at least one 
 * attribute is defined.</li>
 * <li><code>auditedFields</code> The <code>auditedFields</code> will be set from the audited fields of the object state.</li>
 * </ul>
 */
public class DefaultAuditedObjectBuilder implements AuditedObjectBuilder
{
  @Override
  public final AuditedObject build(AuditedObjectState auditedObjectState)
  {
    // A null changed object makes getClass below throw NullPointerException.
    Object object = auditedObjectState.getChangedObject();
    
    ExpressionEvaluator evaluator = new ExpressionEvaluator(auditedObjectState);
    String type = object.getClass().getSimpleName();
    
    // Override the type using the specified meta data.
    MergedAuditedClassMetadata mergeMetadata = auditedObjectState.getMergedAuditedClassMetadata();
    // A null, empty or whitespace-only type name keeps the simple class name.
    if (mergeMetadata.getTypeName() != null && mergeMetadata.getTypeName().trim().length() > 0)
    {
      Object obj = evaluator.evaluate(mergeMetadata.getTypeName());
      // evaluate returns null on failure, so a failing expression gives the type the text "null"
      // instead of the class name.
      type = String.valueOf(obj);
    }
    
    String oid = String.valueOf(auditedObjectState.getOid());
    String version; 
    
    // Version stays a real null rather than the text "null", so the XML handler can leave the
    // version attribute out.
    if(auditedObjectState.getVersion() == null) 
    	version = null;
    else 
    	version = String.valueOf(auditedObjectState.getVersion());
    
    AuditedObject auditedObject = new AuditedObject(oid, type, version, auditedObjectState.getAction()); 
    
    // Copy the audited attributes from the merge audited metadata object into the audited object.
    if (!mergeMetadata.getAttributeExpressions().isEmpty())
    {
      // Only created when at least one expression exists; otherwise additional attributes are
      // never set on the object.
      AuditAttributeMap additionalAttributes = new AuditAttributeMap();
      
      // Iterates in the insertion order of the merged metadata's LinkedHashMap, so attributes keep
      // their configured order.
      for (Map.Entry<String, String> entry : mergeMetadata.getAttributeExpressions().entrySet())
      {
        Object obj = evaluator.evaluate(entry.getValue());
        
        // A failed or null evaluation is stored as the text "null".
        additionalAttributes.put(entry.getKey(), String.valueOf(obj));
      }
      
      auditedObject.setAdditionalAttributes(additionalAttributes);
    }
    
    // Set the list of audited fields for this audited object.
    auditedObject.setAuditedFields(auditedObjectState.getAuditedFields());
    
    // Whatever the hook returns is the build result, so a subclass may replace the object
    // entirely.
    return postBuild(auditedObject, auditedObjectState, evaluator);
  }
  
  /**
   * Provides a <i>template method</i> implementation of a post build hook. This method will get invoked 
   * after the <code>AuditedObject</code> instance has been constructed. Implementations have the 
   * opportunity to react to this event considering the instance of the <code>AuditedObject</code> built and 
   * are responsible for returning the instance to be used as the built object. 
   * 
   * @param auditedObject the built instance of <code>AuditedObject</code>.
   * @param auditedObjectState the audited object state used to built <code>auditedObject</code>.
   * @param evaluator the expression evaluator used in building <code>auditedObject</code>.
   * 
   * @return an instance of <code>AuditedObject</code> to use as the build result.
   */
  protected AuditedObject postBuild(AuditedObject auditedObject, AuditedObjectState auditedObjectState, ExpressionEvaluator evaluator) { return auditedObject; }
}
