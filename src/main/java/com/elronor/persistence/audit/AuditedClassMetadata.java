package com.elronor.persistence.audit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The audied class meta data.
 */
public class AuditedClassMetadata {

  /**
   * The default expression that is going to be used for the type, as it would be set up below
   * <code>
   *   &lt;AuditedClass class="org.example.AuditedBean" type-name="<b>instance.getClass().getSimpleName()</b>"&gt;
   * </code>
   */
  public static final String TYPE_DEFAULT_EXPRESSION = "instance.getClass().getSimpleName()";

  /**
   * Binds a namespace to a function class. Both are required, and a blank namespace is rejected as
   * well as null.
   */
  public static class Function {

    private String namespace;
    private Class<?> functionClass;

    public Function(String namespace, Class<?> functionClass) {
      if (namespace == null || namespace.trim().length() == 0) {
        throw new IllegalArgumentException("Namespace cannot be null.");
      }

      if (functionClass == null) {
        throw new IllegalArgumentException("Function class cannot be null.");
      }

      this.namespace = namespace;
      this.functionClass = functionClass;
    }

    public String getNamespace() {
      return namespace;
    }

    public Class<?> getFunctionClass() {
      return functionClass;
    }
  }

  /**
   * Both name and expression must be non-blank. They are stored exactly as given, not trimmed.
   */
  public static class Attribute {

    private String name;
    private String expression;

    public Attribute(String name, String expression) {
      if (name == null || name.trim().length() == 0) {
        throw new IllegalArgumentException("Name cannot be null.");
      }

      if (expression == null || expression.trim().length() == 0) {
        throw new IllegalArgumentException("Expression cannot be null.");
      }

      this.name = name;
      this.expression = expression;
    }

    public String getName() {
      return name;
    }

    public String getExpression() {
      return expression;
    }
  }

  /**
   * State holder of if the object is enabled.
   */
  private boolean enabled = true;

  /**
   * The audited class.
   */
  private Class auditedClass;

  /**
   * The expression used to generate the type name for the audit record. Defaults to:
   * <code>instance.getClass().getSimpleName()</code> and can be overridden in the auditing XML
   * code as follows:
   * <code>
   *   &lt;AuditedClass class="org.example.AuditedBean" type-name="instance.someType"&gt;
   * </code>
   */
  private String typeName = TYPE_DEFAULT_EXPRESSION;

  /**
   * The object builder to attempt to build the object for auditing purposes.
   */
  private Class<? extends AuditedObjectBuilder> objectBuilder = DefaultAuditedObjectBuilder.class;

  /**
   * The functions for the audited object.
   */
  private List<Function> functions = new ArrayList<Function>();

  /**
   * The attributes to be created for the audit element for the audited object.
   */
  private List<Attribute> attributes = new ArrayList<Attribute>();

  /**
   * Set of field names that are excluded from auditing.
   */
  private Set<String> excludedFields = new HashSet<String>();

  /**
   * Contains meta data about an object to be audited.
   */
  public AuditedClassMetadata(Class auditedClass) {
    // The class is stored unchecked. Everything else starts at its default: enabled, the
    // simple-name type expression, the default builder and empty lists.
    this.auditedClass = auditedClass;
  }

  /**
   * Retrieves whether this audited class is enabled.
   *
   * @return whether this audited class is enabled.
   */
  public boolean isEnabled() {
    return this.enabled;
  }

  /**
   * Sets whether auditing is enabled for the class.
   *
   * @param enabled <code>true</code> to enable auditing for the class,<code>false</code> to disable it.
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Returns the audited class.
   *
   * @return the audited class.
   */
  public Class getAuditedClass() {
    return this.auditedClass;
  }

  /**
   * Returns the expression which is used for the type name, defaulting to
   * <code>TYPE_DEFAULT_EXPRESSION</code>.
   *
   * @return the expression which is used for the type name.
   */
  public String getTypeName() {
    return typeName;
  }

  /**
   * Sets the expression which is used to generate the type name.
   *
   * @param typeName the expression to be used for the type name.
   */
  public void setTypeName(String typeName) {
    this.typeName = typeName;
  }

  /**
   * Retrieves the <code>AuditedObjectBuilder</code> class used to instantiate an instance of
   * the audited object.
   *
   * @return the <code>AuditedObjectBuilder</code> class used to instantiate an instance of
   *         the audited object.
   */
  public Class<? extends AuditedObjectBuilder> getObjectBuilder() {
    return objectBuilder;
  }

  /**
   * Sets the <code>AuditedObjectBuilder</code> class for bulding the object in order to query it.
   *
   * @param objectBuilder the <code>AuditedObjectBuilder</code> class for bulding the object for
   *                      querying.
   */
  public void setObjectBuilder(Class<? extends AuditedObjectBuilder> objectBuilder) {
    this.objectBuilder = objectBuilder;
  }

  /**
   * Adds a function for use in retrieving calucated fields along with their extensions for the
   * object.
   *
   * @param namespace     the namespace uri of the functions.
   * @param functionClass the function class.
   * @return the created <code>Function</code> object.
   */
  public Function addFunction(String namespace, Class<?> functionClass) {
    // Functions keep insertion order. The same namespace may be added more than once.
    Function function = new Function(namespace, functionClass);
    functions.add(function);
    return function;
  }

  /**
   * Retrieves an unmodifiable list of the functions added to the audited class meta data.
   *
   * @return an unmodifiable list of the functions added to the audited class meta data.
   */
  public List<Function> getFunctions() {
    // The view reflects later additions but cannot be changed through it.
    return Collections.unmodifiableList(functions);
  }

  /**
   * Adds an attribute definition.
   *
   * @param name       the name of the attribute.
   * @param expression the XPath for the attribute.
   * @return the created <code>Attribute</code> object.
   */
  public Attribute addAttribute(String name, String expression) {
    // Attributes keep insertion order. Duplicate names are not rejected.
    Attribute att = new Attribute(name, expression);
    attributes.add(att);
    return att;
  }

  /**
   * Retrieves an unmodifiable list of the attributes for the auditied class meta data.
   *
   * @return an unmodifiable list of the attributes for the audited class meta data.
   */
  public List<Attribute> getAttributes() {
    return Collections.unmodifiableList(attributes);
  }

  /**
   * Adds a field to be excluded from the auditing
   * @param name the name of the field to be excluded
   */
  public void addExcludedField(String name) {
    // Stored in a set, so adding the same field twice has no further effect.
    this.excludedFields.add(name);
  }

  /**
   * Retrieves the list of excluded fields from the audited class.
   * @return the list of excluded fields from the audited class.
   */
  public Set<String> getExcludedFields() {
    return Collections.unmodifiableSet(this.excludedFields);
  }
}
