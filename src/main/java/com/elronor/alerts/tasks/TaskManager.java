package com.elronor.alerts.tasks;

import com.dalrolia.util.StringUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.PagedView;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * The TaskManager is the gateway to the database for creating and managing tasks. 
 * It keeps the database hidden.
 */
public class TaskManager
{
  /**
   * Created on the first getInstance call. It holds no other state.
   */
  private static TaskManager theInstance;
  
  /**
   * Add a new task to the manager.
   * 
   * @param newTask
   *          The task to be added.
   */
  public void addTask(Task newTask)
  {
    newTask.persist();
  }

  /**
   * Find the TaskManager of record (only one should ever be needed).
   * 
   * @return The currently running TaskManager (creates one if none found).
   */
  public static TaskManager getInstance()
  {
    if (theInstance == null)
    {
      theInstance = new TaskManager();
    }
    return theInstance;
  }

  /**
   * Gets a single task.
   * 
   * @param taskId
   *          The ID of the task to get.
   * 
   * @return The Task object for the requested ID.
   * <br/><i>null</i> if the requested task can't be found.
   */
  public Task getTask(String taskId)
  {
    // taskId must parse as a long. Long.valueOf throws NumberFormatException for null or
    // non-numeric text.
    return PersistenceUtil.currentEntityManager().find(Task.class, Long.valueOf(taskId));
  }

  /**
   * Gets the tasks that meet the filter parameters in the given filter.
   *   
   * @param filter The filter that defines the parameters to search on.
   * 
   * @return Returns a collection of tasks based on the filter.
   */
  public Collection getTasks(TaskFilter filter)
  {
    EntityManager mgr = PersistenceUtil.currentEntityManager();
    LegacyQuery query = PersistenceUtil.createLegacyQuery(mgr, Task.class);

    // Every condition after the first is preceded by appendAnd, so the query reads "A and B and C"
    // with no leading AND. If the filter sets nothing, only the ordering is added and every task
    // matches.
    boolean isFirstOperand = true;
    
    if (!StringUtil.isNullEmptyOrBlank(filter.getTitle()))
    {
      if (!isFirstOperand)
      {
        query.appendAnd();
      }
      // Title is a prefix match. Type, state and priority must match exactly.
      query.appendStartsWith("title", filter.getTitle());
      isFirstOperand = false;
    }

    if (!StringUtil.isNullEmptyOrBlank(filter.getType()))
    {
      if (!isFirstOperand)
      {
        query.appendAnd();
      }
      query.appendEQ("type", filter.getType());
      isFirstOperand = false;
    }
    
    if (filter.getState() != null)
    {
      if (!isFirstOperand)
      {
        query.appendAnd();
      }
      query.appendEQ("state", filter.getState());
      isFirstOperand = false;
    }
    
    if (filter.getPriority() != null)
    {
      if (!isFirstOperand)
      {
        query.appendAnd();
      }
      query.appendEQ("priority", filter.getPriority());
      isFirstOperand = false;
    }
    
    if (!StringUtil.isNullEmptyOrBlank(filter.getUserId()))
    {
      if (!isFirstOperand)
      {
        query.appendAnd();
      }
      // Matches tasks whose userIds contain this ID. This is the last condition, so the flag is
      // not updated.
      query.appendContains("userIds", filter.getUserId());
    }
   
    // Newest tasks come first.
    query.appendDescendingOrder("created");
    return query.execute();
  }

  /**
   * Gets the task query based on the filter without executing it. So that it can be enhanced and executed
   * at a higher level.
   * 
   * @param filter The filter that defines the parameters to search on.
   * 
   * @return Returns a query that can be enhanced and executed at a higher level
   */
  public LegacyQuery getTasksQuery(TaskFilter filter)
  {
    EntityManager mgr = PersistenceUtil.currentEntityManager();
    // Builds the same conditions as getTasks, plus the creator type and value. The query is
    // returned unexecuted, so the caller can extend it.
    boolean isFirstOperand = true;
    
    LegacyQuery query = PersistenceUtil.createLegacyQuery(mgr, Task.class);

    
    if (!StringUtil.isNullEmptyOrBlank(filter.getTitle()))
    {
      if (!isFirstOperand)
      {
        query.appendAnd();
      }
      query.appendStartsWith("title", filter.getTitle());
      isFirstOperand = false;
    }

    if (!StringUtil.isNullEmptyOrBlank(filter.getType()))
    {
      if (!isFirstOperand)
      {
        query.appendAnd();
      }
      query.appendEQ("type", filter.getType());
      isFirstOperand = false;
    }
    
    if (filter.getState() != null)
    {
      if (!isFirstOperand)
      {
        query.appendAnd();
      }
      query.appendEQ("state", filter.getState());
      isFirstOperand = false;
    }
    
    if (filter.getPriority() != null)
    {
      if (!isFirstOperand)
      {
        query.appendAnd();
      }
      query.appendEQ("priority", filter.getPriority());
      isFirstOperand = false;
    }
    
    if (!StringUtil.isNullEmptyOrBlank(filter.getUserId()))
    {
      if (!isFirstOperand)
      {
        query.appendAnd();
      }
      query.appendContains("userIds", filter.getUserId());
      isFirstOperand = false;
    }
    
    if (!StringUtil.isNullEmptyOrBlank(filter.getCreatorType()))
    {
      if (!isFirstOperand)
      {
        query.appendAnd();
      }
      query.appendContains("creatorType", filter.getCreatorType());
      isFirstOperand = false;
    }

    if (!StringUtil.isNullEmptyOrBlank(filter.getCreatorValue()))
    {
      if (!isFirstOperand)
      {
        query.appendAnd();
      }
      query.appendContains("creatorValue", filter.getCreatorValue());
    }
 
    query.appendDescendingOrder("created");
    return query;
  }

  /**
   * Remove the specified task.
   * 
   * @param taskId
   *          The ID of the task to be removed.
   */
  public void removeTask(String taskId)
  {
    Task task = getTask(taskId);
    if (task != null)
    {
      task.remove();
    }
  }

  /**
   * Removes all the tasks that fit the given query.
   * 
   * @param query The query that defines which tasks to delete.
   */
  public void removeAllTasks(LegacyQuery query)
  {
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    try
    {
      boolean stop = false;
      while (!stop)
      {
        // A new 100-row view always reads page 1. Each batch is deleted and committed before the
        // next read, so page 1 then holds the next remaining rows. For example, 250 matches are
        // removed as 100, 100 and 50, and the fourth read comes back empty and stops the loop.
        final PagedView pagedView = new PagedView(100, query);
        final List<Task> tasks = pagedView.getPage(1);
        if (tasks.size() == 0)
        {
          stop = true;
        }
        else
        {
          // Each batch has its own transaction. If a later batch fails, earlier batches stay
          // deleted.
          entityManager.getTransaction().begin();
          PersistenceUtil.removeAll(entityManager, tasks);
          entityManager.getTransaction().commit();
        }
      }
    }
    catch (RuntimeException e)
    {
      Logger.getLogger(TaskManager.class).error("Error deleting all tasks", e);
      // A failure while reading a page happens outside any transaction, so rollback runs only when
      // one is active. The exception is rethrown after logging.
      if (entityManager.getTransaction().isActive())
      	entityManager.getTransaction().rollback();
      throw e;
    }
  }
}
