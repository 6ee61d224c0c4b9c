package com.elronor.persistence.audit;

/**
 * One changed field of an audited object: its name, its value at the start of the transaction
 * and its new value. Builders may replace the values with readable forms before logging.
 */
public class AuditedField
{
  private final String name;
  private Object originalValue;
  private Object newValue;

  public AuditedField(String name, Object originalValue, Object newValue)
  {
    this.name = name;
    this.originalValue = originalValue;
    this.newValue = newValue;
  }

  public String getName()
  {
    return name;
  }

  public Object getOriginalValue()
  {
    return originalValue;
  }

  public void setOriginalValue(Object originalValue)
  {
    this.originalValue = originalValue;
  }

  public Object getNewValue()
  {
    return newValue;
  }

  public void setNewValue(Object newValue)
  {
    this.newValue = newValue;
  }

  /**
   * Two fields are equal when name and both values are equal, so the same change recorded at two
   * flushes is kept once.
   */
  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof AuditedField))
    {
      return false;
    }
    AuditedField other = (AuditedField) o;
    return equal(name, other.name) && equal(originalValue, other.originalValue) && equal(newValue, other.newValue);
  }

  @Override
  public int hashCode()
  {
    return name == null ? 0 : name.hashCode();
  }

  private static boolean equal(Object a, Object b)
  {
    return a == null ? b == null : a.equals(b);
  }
}
