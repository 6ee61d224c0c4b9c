package com.elronor.alerts.actions.api;

import java.util.List;
import java.util.Properties;

/**
 * This interface represents metadata provided when invoking a custom alert
 * action, such as an alert definition's name and description and the
 * conditions that the alert is configured to be created on.
 * 
 */
public interface AlertActionMetadata {

  /**
   * Retrieves the name of the Alert Definition that fired the alert.
   * 
   * @return the alert definition name.
   */
  public String getAlertDefName();

  /**
   * Retrieves the description of the Alert Definition that fired the alert.
   * 
   * @return the alert definition description.
   */
  public String getAlertDefDescription();

  /**
   * Retrieves the list of Conditions that the Alert Definition that fired the
   * alert evaluated to true on.
   * 
   * @return the list of Conditions that the Alert Definition that fired the
   *         alert evaluated to true on.
   */
  public List<String> getAlertDefConditions();

  /**
   * Retrieves index of the condition that evaluated to false for the condition
   * list. Returns -1 if all the conditions evaluated to true.
   * 
   * @return the index of the condition that evaluated to false for the
   *         condition list. Returns -1 if all the conditions evaluated to true.
   */
  public int getFailedConditionIndex();

  /**
   * Retrieves the string representing the condition that evaluated to false for
   * the condition list. Returns null if all the conditions evaluated to true.
   * 
   * @return the string representing the condition that evaluated to false for
   *         the condition list. Returns null if all the conditions evaluated
   *         to true.
   */
  public String getFailedCondition();

  /**
   * Retrieves all metadata as a list of {@link Properties}. Includes the alert
   * definition's name, description, a list of the conditions it is configured
   * to be created on, the failed condition index, the failed condition, and all
   * data elements included in the source data.
   * 
   * @return all action metadata as a list of {@link Properties}.
   */
  public List<Properties> getAllMetadata();

}
