package com.elronor.clustercontroller;

/**
 * All classes that participate in the ClusterController startup processing
 * (by being specified in userDefinedServices.xml) must implement this 
 * interface.
 * 
 */
public interface StartupService
{
   /**
    * Per-service initialization method
    * 
    * @param params    string parameters (name-value pairs) passed in 
    * from the ClusterController's userDefinedServices.xml file
    * 
    * @throws Exception
    */
  public void init (String params)
    throws Exception;

  /**
   * Starts the service.
   */
  public void start()
    throws Exception;

  /**
   * Stops the service.
   */
  public void stop()
    throws Exception;
}
