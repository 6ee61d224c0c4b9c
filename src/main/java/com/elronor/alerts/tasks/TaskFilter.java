package com.elronor.alerts.tasks;

/**
 * Information that can be used to filter results for getting alerts tasks
 * from the {@link TaskManager}.
 */
public class TaskFilter
{
  /**
   * Every field starts null. TaskManager adds no condition for a null field, or for a String field
   * that is empty or blank.
   */
  private String userId;
  private String title;
  private String type;
  private Priority priority;
  private TaskState state;
  private String creatorType;
  private String creatorValue;

  /**
   * Gets the priority for this filter.
   * 
   * @return Returns the priority. <br>
   *         Returns <i>null</i> if no priority is set.
   */
  public Priority getPriority()
  {
    return priority;
  }

  /**
   * Gets the task state for this filter.
   * 
   * @return Returns the state.
   *         <br/>Returns <i>null</i> if no state is set.
   */
  public TaskState getState()
  {
    return state;
  }

  /**
   * Gets the title for this filter
   * @return Returns the title.
   * <br/><i>null</i> if no title is set.
   */
  public String getTitle()
  {
    return title;
  }

  /**
   * Gets the task type for this filter.
   * 
   * @return Returns the type. <br>
   *         Returns <i>null</i> if no type is set.
   */
  public String getType()
  {
    return type;
  }

  /**
   * Returns the user ID for this filter.
   * 
   * @return Returns the user ID.
   * <br> <i>null</i> if no user ID is set.
   */
  public String getUserId()
  {
    return userId;
  }

  /**
   * Sets the priority for this filter.
   * 
   * @param priority The priority to set.
   * 
   * @return Reference to this object so other methods can be chained.
   */
  public TaskFilter setPriority(Priority priority)
  {
    // Chaining example: new TaskFilter().setUserId(id).setState(TaskState.New).
    this.priority = priority;
    return this;
  }

  /**
   * Sets the state for this filter.
   * 
   * @param state The state to set.
   * 
   * @return Reference to this object so other methods can be chained.
   */
  public TaskFilter setState(TaskState state)
  {
    this.state = state;
    return this;
  }

  /**
   * Sets the title for this filter.
   * 
   * @param title The title to filter on.
   * 
   * @return Reference to this object so other methods can be chained.
   */
  public TaskFilter setTitle(String title)
  {
    this.title = title;
    return this;
  }

  /**
   * Sets the type for this filter.
   * 
   * @param type The task type to set.
   * 
   * @return Reference to this object so other methods can be chained.
   */
  public TaskFilter setType(String type)
  {
    this.type = type;
    return this;
  }

  /**
   * Sets the user ID for this filter.
   * 
   * @param userId The ID for the user who owns the tasks.
   * 
   * @return Reference to this object so other methods can be chained.
   */
  public TaskFilter setUserId(String userId)
  {
    this.userId = userId;
    return this;
  }

  /**
   * Gets the creator type for this filter.
   */
  public String getCreatorType()
  {
    return this.creatorType;
  }

  /**
   * Sets the creator type for this filter.
   */
  public void setCreatorType(String creatorType)
  {
    // Unlike the setters above, this returns void, so it cannot sit in a chain. Only
    // TaskManager.getTasksQuery matches on the creator type; getTasks does not read it.
    this.creatorType = creatorType;
  }

  /**
   * Gets the creator value for this filter.
   */
  public String getCreatorValue()
  {
    return this.creatorValue;
  }

  /**
   * Sets the creator value for this filter.
   */
  public void setCreatorValue(String creatorValue)
  {
    // Returns void, like setCreatorType. Only TaskManager.getTasksQuery matches on the creator
    // value.
    this.creatorValue = creatorValue;
  }

}
