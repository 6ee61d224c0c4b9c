/*
 * Keeps one ReadyHandler per process, created on first use over the WebDAV directory from
 * FileRegistryHelper.
 */
package com.elronor.collaboration.transport.http;

import com.dalrolia.transport.restarts.ReadyHandler;
import com.elronor.util.file.FileRegistryHelper;

import java.io.File;
import java.io.IOException;

public class WebDAVReadyHandler
  extends ReadyHandler
{
  private static WebDAVReadyHandler instance;
  
  /**
   * Synchronized, so concurrent first calls build one instance; if creation throws IOException,
   * instance stays null and the next call tries again.
   */
  public static synchronized WebDAVReadyHandler getInstance()
    throws IOException
  {
    if (instance == null) {
      instance = new WebDAVReadyHandler(FileRegistryHelper.getInstance().getWebDAVDir(false));
    }
    return instance;
  }
  
  private WebDAVReadyHandler(File readyFileDir)
    throws IOException
  {
    super(readyFileDir);
  }
}
