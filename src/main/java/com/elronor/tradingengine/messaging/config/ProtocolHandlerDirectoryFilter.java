/*
 * Accepts only entries that are directories, skipping any named .svn, when a parent directory is
 * listed.
 */
package com.elronor.tradingengine.messaging.config;

import java.io.File;
import java.io.FilenameFilter;

public class ProtocolHandlerDirectoryFilter implements FilenameFilter {
  public boolean accept(File dir, String name) {
    return !".svn".equals(name) && new File(dir, name).isDirectory();
  }
}
