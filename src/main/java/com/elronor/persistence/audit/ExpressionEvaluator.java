package com.elronor.persistence.audit;

import com.elronor.persistence.providers.jpa.openjpa.audit.AuditedObjectState;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;
import org.apache.log4j.Logger;

/**
 * Evaluates parsed expressions given an audited state instance.
 * 
 */
public class ExpressionEvaluator 
{
	private static final Logger logger = Logger.getLogger(ExpressionEvaluator.class);

  /**
   * Each evaluator owns its own engine, so registered functions apply only to this instance.
   */
  private JexlEngine jexlEngine;  
  private Map<String, Object> context; 
  
  /**
   * Creates an JEXL engine expression evaluator from the given <code>auditedObjectState</code> instance. The variable 
   * <code>instance</code> is always available for use in expressions. 
   * 
   * @param auditedObjectState the audited object state instance to create the JEXL engine expression evaluator from.
   */
  public ExpressionEvaluator(AuditedObjectState auditedObjectState)
  {
    Object object = auditedObjectState.getChangedObject();
    
    this.jexlEngine = new JexlEngine();
    this.context = new HashMap<String, Object>();
    
    // Expressions reach the changed object through this name, for example
    // instance.getClass().getSimpleName().
    context.put("instance", object);
    
    Map<String, Object> functions = new HashMap<String, Object>();
    
    MergedAuditedClassMetadata mergedAuditedClassMetadata = auditedObjectState.getMergedAuditedClassMetadata();
    
    // Each namespace maps to its class, so expressions can call functions as ns:method(...).
    for (Map.Entry<String, Class<?>> entry : mergedAuditedClassMetadata.getFunctions().entrySet())
      functions.put(entry.getKey(), entry.getValue());
    this.jexlEngine.setFunctions(functions);
  }
  
  /**
   * Creates a JEXL engine expression evaluator from the given context and functions. The <code>funcs</code> variable can be 
   * <code>null</code>.
   * 
   * @param context the contex to create the JEXL engine from, must not be <code>null</code>.
   * @param funcs a map of functions to include in the JEXL engine, can be <code>null</code>. 
   */
  public ExpressionEvaluator(Map<String, Object> context, Map<String, Object> funcs)
  {
    this.jexlEngine = new JexlEngine();
    
    // With null funcs the engine has no custom namespaces.
    if (funcs != null)
      this.jexlEngine.setFunctions(funcs);
    
    // The caller's map is kept by reference, not copied; getContext returns the same map.
    this.context = context;
  }
  
  /**
   * Evaluates the given expression. Returns the result of evaluation or <code>null</code> if the expression cannot be evaluated for any reason or 
   * the result value is <code>null</code>.
   * 
   * @param expression the expression to evaluate, must not be <code>null</code>.
   * 
   * @return result of expression evaluation or <code>null</code> if the expression cannot be evaluted.
   */
  public Object evaluate(String expression)
  {
    try 
    {
      // The expression is parsed again on every call; nothing is cached.
      Expression e = jexlEngine.createExpression(expression);

      // MapContext wraps the map directly, so assignments inside an expression write into this
      // evaluator's context.
      return e.evaluate(new MapContext(context));
    }
    catch(Exception e)
    {
      // Any exception, including a parse error, is logged at warn level and yields null. Callers
      // cannot tell a failure from a null result.
      logger.warn("Unable to evaluate expresssion: " + expression + ", cause: " + e, e);
    }
    return null;
  }
  
  /**
   * Returns the context map that was used to build this expression evaluator.
   * 
   * @return the expression evaluator context map.
   */
  public Map<String, Object> getContext()
  {
    return this.context;
  }
}
