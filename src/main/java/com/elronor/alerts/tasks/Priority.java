package com.elronor.alerts.tasks;

/*
 * <p>This class implements TypeSafeEnum pattern. </p>
 */
public class Priority
{
  /**
   * Each constant's name is its value. equals compares by that value, so the constants and
   * fromString results can be matched against each other.
   */
  public static final Priority Low = new Priority("Low");
  public static final Priority Normal = new Priority("Normal");
  public static final Priority High = new Priority("High");
  public static final Priority Alert = new Priority("Alert");
  
  private final String priority;
  
  /**
   * Private constructor for enumerated values.
   */
  private Priority(String priority)
  {
    this.priority = priority;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object o)
  {
    if (o instanceof Priority) 
     {
       // Matches by name, so an instance from fromString equals the constant with the same name.
       // Any non-Priority argument falls back to identity.
       return priority.equals(((Priority) o).priority);
     }
     else
     {
        return super.equals(o);
      }
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  public int hashCode()
  {
    return priority == null ? 0 : priority.hashCode();
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    return priority;
  }

  /**
   * Creates a Priority object from a String.
   * @param value The String value of the Object to create.
   * @return A new Priority object holding the given value.
   */
  public static Priority fromString(String value)
  {
    // Every call makes a new instance, even for a known name. Compare with equals, not ==.
    return new Priority(value);
  }
}
