package com.elronor.alerts.tasks;

/**
 * <p>This class implements TypeSafeEnum pattern. </p>
 */
public class TaskState
{
  public static final TaskState New = new TaskState("New");
  public static final TaskState InProgress = new TaskState("InProgress");
  public static final TaskState Deferred = new TaskState("Deferred");
  public static final TaskState Complete = new TaskState("Complete");
  
  private final String state;
  
  /**
   * Private constructor for enumerated values.
   */
  private TaskState(String state)
  {
    this.state = state;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object o)
  {
    if (o instanceof TaskState) 
     {
       return state.equals(((TaskState) o).state);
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
    return state == null ? 0 : state.hashCode();
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    return state;
  }

  /**
   * Creates a TaskState object from a String.
   * @param value The String value of the Object to create.
   * @return A new TaskState object holding the given value.
   */
  public static TaskState fromString(String value)
  {
    return new TaskState(value);
  }
}
