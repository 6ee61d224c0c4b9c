/*
 * Adapts the X400 subsystem to the managed-subsystem lifecycle. init builds an X400SubsystemRunner
 * from the settings, and that runner prepares the working directory and files. start and stop
 * delegate to the runner and register or deregister it as a cluster membership listener. init must
 * succeed before start or stop, since both use the runner it creates.
 */
package com.elronor.tradingengine.transport.x400.management;

import com.dalrolia.cluster.management.ClusterInfo;
import com.elronor.collaboration.transport.subsystem.SubsystemSettings;
import com.elronor.collaboration.transport.x400.X400SubsystemSettings;
import com.elronor.tradingengine.transport.subsystem.ManagedSubsystem;

import org.apache.log4j.Logger;

public class ManagedX400Subsystem extends ManagedSubsystem 
{
  private static final Logger logger = Logger.getLogger(ManagedX400Subsystem.class);
  private X400SubsystemRunner runner = null;
  private String subsystemName;

  protected boolean init( SubsystemSettings settings ) 
  {
    try 
    {
      subsystemName = settings.getName();
      // The cast requires settings to be X400SubsystemSettings. The runner constructor already
      // deploys and writes configuration, so if it fails, false is returned without calling
      // super.init.
      runner = new X400SubsystemRunner( (X400SubsystemSettings) settings );
    }
    catch( X400SubsystemRunnerException e ) 
    {
      logger.error( "Unable to initialize X400 subsystem [" + subsystemName + "]", e );
      return false;
    }
    return super.init( settings );
  }

  protected boolean start() 
  {
    try 
    {
      runner.startSubsystem();
      // Registration happens only after a successful start, so a failed start leaves the runner
      // unregistered.
      ClusterInfo.getInstance().registerListener(runner);
      return true;
    }
    catch( X400SubsystemRunnerException e ) 
    {
      logger.error( "Unable to start X400 subsystem [" + subsystemName +"]", e );
      return false;
    }
  }

  protected boolean stop() 
  {
    try 
    {
      runner.stopSubsystem();
      ClusterInfo.getInstance().deregisterListener(runner);
      return true;
    }
    catch( X400SubsystemRunnerException e ) 
    {
      logger.error( "Unable to stop X400 subsystem [" + subsystemName +"]", e );
      return false;
    }
  }
}
