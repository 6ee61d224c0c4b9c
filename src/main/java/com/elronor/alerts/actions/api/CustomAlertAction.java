package com.elronor.alerts.actions.api;

/**
 * This interface represents a custom alert action.
 * 
 */
public interface CustomAlertAction {

  /**
   * Allows an object implementing this interface to act upon an alert that was fired, 
   * by running the logic as defined by the object that implements this interface. 
   * 
   * @param alertActionMetaData the relevant metadata about the alert definition that 
   * was fired, including all the data included in the source data.  
   */
  public void invoke(AlertActionMetadata alertActionMetaData);
}
