package com.elronor.persistence.audit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A merged object containing information about an audit class as specified in the configuration file.  Properties of this class are merged from multiple 
 * <code>AuditedClassMetadata</code> objects.
 */
public class MergedAuditedClassMetadata 
{
  /**
   * Null until the first merge.
   */
  private Class<? extends AuditedObjectBuilder> objectBuilder;
  private String typeName;
  /**
   * A later merge with the same namespace replaces the earlier function class.
   */
  private Map<String, Class<?>> functions = new HashMap<String, Class<?>>();
  /**
   * LinkedHashMap keeps first-insertion order. Merging the same attribute name again updates the
   * expression but keeps its position.
   */
  private Map<String, String> attributeExpressions = new LinkedHashMap<String, String>();
  /**
   * Exclusions only accumulate across merges and are never removed.
   */
  private HashSet<String> excludedFields = new HashSet<String>();
  
  /**
   * Returns the object builder class resulting from the merged metadata.
   * 
   * @return object builder class.
   */
  public Class<? extends AuditedObjectBuilder> getObjectBuilder()
  {
    return this.objectBuilder;
  }
  
  /**
   * Returns the type name expression resulting from the merged metadata.
   * 
   * @return the type name.
   */
  public String getTypeName()
  {
    return this.typeName;
  }
  
  /**
   * Returns a map of functions that are defined in the meta data, where the <code>namespace</code> is the key and 
   * the function class is the value. An empty map will be returned if no functions are defined.
   * 
   * @return a map of functions defined in the meta data.
   */
  public Map<String, Class<?>> getFunctions()
  {
    return this.functions;
  }
  
  /**
   * Returns a map indicating which attributes as defined by the meta data are to be associated with this object. Key of the 
   * map is the attribute name and the value is the expression to run to get associated value.
   * 
   * @return the attribute properties defined by the meta data.
   */
  public Map<String, String> getAttributeExpressions()
  {
    return attributeExpressions;
  }
  
  /**
   * Returns a set of all of the fields (or properties) that should be excluded from any audits done using this meta data information.
   * 
   * @return a set of all of the fields that should be excluded from processing rules.
   */
  public Set<String> getExcludedFields()
  {
    return this.excludedFields;
  }
  
  /**
   * Merges the given audited class metadata object with the current state. This process 
   * relies on the current state vs. the state of the <code>auditedClassMetadata</code> 
   * object when deciding if the <code>objectBuilder</code> and <code>typeName</code> properties 
   * should be overwritten and by what.
   * 
   * @param auditedClassMetadata the audited class metadata to merge with this instance, 
   * must not be <code>null</code>.
   */
  public void merge(AuditedClassMetadata auditedClassMetadata)
  {
    // Default values only replace the current state when nothing has been set yet.
    if (objectBuilder == null || !DefaultAuditedObjectBuilder.class.equals(auditedClassMetadata.getObjectBuilder()))
      objectBuilder = auditedClassMetadata.getObjectBuilder();
    // A null incoming type name also replaces the current one. Example: after "x", the default
    // expression keeps "x", but a following null sets it to null.
    if (typeName == null || !"instance.getClass().getSimpleName()".equals(auditedClassMetadata.getTypeName()))
      typeName = auditedClassMetadata.getTypeName();
    
    // On a namespace collision the last merged metadata wins.
    for (AuditedClassMetadata.Function func : auditedClassMetadata.getFunctions())
      functions.put(func.getNamespace(), func.getFunctionClass());
    
    for (AuditedClassMetadata.Attribute att : auditedClassMetadata.getAttributes())
      attributeExpressions.put(att.getName(), att.getExpression());
    
    // Because this is a set union, the final exclusions do not depend on merge order.
    excludedFields.addAll(auditedClassMetadata.getExcludedFields());
  }
}
