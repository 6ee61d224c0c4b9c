/*
 * Lazily builds one shared ready handler whose container is the registry's FTP directory.
 */
package com.elronor.collaboration.transport.ftp.server;

import com.dalrolia.transport.restarts.ReadyHandler;
import com.elronor.util.file.FileRegistryHelper;

import java.io.File;
import java.io.IOException;

public class FtpReadyHandler extends ReadyHandler
{
  private static FtpReadyHandler instance;

  public synchronized static FtpReadyHandler getInstance() throws IOException
  {
    if(instance == null)
    {
      // If this throws IOException, instance stays null, so a later call retries creation.
      instance = new FtpReadyHandler(
          FileRegistryHelper.getInstance().getFtpDir(false));
    }
    return instance;
  }

  private FtpReadyHandler(File container) throws IOException
  {
    super(container);
  }
}
