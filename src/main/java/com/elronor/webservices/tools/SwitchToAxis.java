package com.elronor.webservices.tools;

import com.dalrolia.cluster.extentions.persistence.ClusterRemoteCommitProvider;
import com.elronor.clustercontroller.controlnode.startup.ClusterInitHelper;
import com.elronor.events2.EventConfiguration;
import com.elronor.events2.EventManager;
import com.elronor.events2.EventSystemException;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;
import com.elronor.util.task.TaskScheduler;
import com.elronor.webservices.collaboration.ws.Webservices;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Switch Webservices between Axis versions
 */
public abstract class SwitchToAxis {
  /**
   * The Webservices configuration directory location.
   */
  public static final String CONFIG_DIR = "../conf/businessprotocols/webservices";
  
  /**
   * The logger
   */
  private final static Logger logger = Logger.getLogger(
      SwitchToAxis.class.getName());
  
  /**
   * Runs the switch in a fixed order: initialise, point every Webservices row at the new handler
   * files, rewrite config.xml, then release resources. If initialisation throws, the stack trace
   * is printed and the JVM exits with -1 before anything is changed.
   */
  protected void run(String sendHandler, String receiveHandler, String protocolSender,
      String protocolReceiver) {
    
    try {
      init();
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(-1);
    }
  
    //set the send and receive handlers
    setHandlers(sendHandler, receiveHandler);
    // The database update and the file rewrite are independent. A failure in the file rewrite is
    // only logged, so cleanup still runs.
    setProtocolSenderAndReceiver(protocolSender, protocolReceiver);
    
    cleanup();
  }

  /**
   * Initialize the file registry, event system, task scheduler and cluster connection
   */
  protected void init() throws FileRegistry.InitializationException, 
                                            EventSystemException {
    
    //initialize the FileRegistry
    FileRegistry.getInstance().initialize(new File("../conf/filereg.xml"), false);
        
    //load the event configuration file (the file name comes from the 
    //File Registry)
    File eventsFile = FileRegistry.getInstance().getFile("events.xml");
    
    // startup the local event manager
    EventManager.getInstance().start();
    // The event manager is started before its configuration is loaded from the file the registry
    // resolved for "events.xml".
    EventConfiguration.getInstance().load(eventsFile);
    
    // Start TaskScheduler
    TaskScheduler.getInstance().start();

    //connect to the cluster
    ClusterInitHelper.connect();
  }

  /**
   * Cleanup local resources
   */
  protected void cleanup() {
    //shutdown the event system
    EventManager.getInstance().stop();
    // Resources are released after the event system stops: the cluster connection first, then the
    // commit provider instance, then the task scheduler.
    ClusterInitHelper.disconnect();
    ClusterRemoteCommitProvider.resetInstance();
    TaskScheduler.getInstance().stop();
  }

  /**
   * Set the send and receive handlers for all Webservices instances in the 
   * database
   * @param sendHandler The name of the send handler
   * @param receiveHandler The name of the receive handler
   */
  protected void setHandlers(String sendHandler, String receiveHandler) {
    // Every Webservices row is updated inside one transaction and committed together. With no
    // rows, the commit changes nothing.
    EntityManager dsm = PersistenceUtil.currentEntityManager();
    dsm.getTransaction().begin();
    
    LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, Webservices.class);
    List list = query.execute();
    logger.info("Setting send and receive handlers for " + list.size() +
        " Webservices instances to '" + sendHandler + "' and '" + receiveHandler + "'");
    for (Iterator iter = list.iterator(); iter.hasNext();) {
      Webservices webservices = (Webservices)iter.next();
      webservices.setWsddSendConfigFile(sendHandler);
      webservices.setWsddReceiveConfigFile(receiveHandler);
    }
    
    dsm.getTransaction().commit();
  }

  /**
   * Set the protocol sender and receiver in the Webservices configuration file
   * @param protocolSender The name of the protocol sender
   * @param protocolReceiver The name of the protocol receiver
   */
  protected void setProtocolSenderAndReceiver(String protocolSender,
      String protocolReceiver) {
    // config.xml is copied line by line into config.tmp in the same directory, which then replaces
    // the original.
    File inFile = new File(CONFIG_DIR, "config.xml");
    File outFile = new File(CONFIG_DIR, "config.tmp");
    logger.info("Setting protocol sender and receiver to '" + protocolSender + "' and '"
        + protocolReceiver + "' in " + inFile.getAbsolutePath());
    BufferedReader reader = null;
    BufferedWriter writer = null;
    String readLine;
    
    try {
      reader = new BufferedReader(new InputStreamReader(
          new FileInputStream(inFile)));
      writer = new BufferedWriter(new OutputStreamWriter(
          new FileOutputStream(outFile)));
      
      // Matching is per line. A line containing both elements takes the sender value because
      // ProtocolSender is tested first. The space or tab after the name keeps longer element names
      // from matching. The value waits for the next line with a class attribute.
      String senderReceiver = null;
      while ((readLine = reader.readLine()) != null) {
        //determine which element we are looking at
        if ((readLine.indexOf("<ProtocolSender ") > -1) || 
            (readLine.indexOf("<ProtocolSender\t") > -1)) {
          senderReceiver = protocolSender;
        }
        else if ((readLine.indexOf("<ProtocolReceiver ") > -1) || 
            (readLine.indexOf("<ProtocolReceiver\t") > -1)) {
          senderReceiver = protocolReceiver;
        }
        
        //update the class attribute as appropriate
        StringBuilder writeLine = new StringBuilder();
        if (senderReceiver != null && readLine.indexOf("class=") > -1) {
          // Example: `<ProtocolSender class="a.B" id="1"/>` becomes `<ProtocolSender class="x.Y"
          // id="1"/>`. This assumes the class attribute and its double-quoted value sit on one
          // line.
          int i = readLine.indexOf("class=");
          writeLine.append(readLine.substring(0, i + 6));          
          writeLine.append('"').append(senderReceiver).append('"');

          // Drop everything through `class=`, then skip past the opening quote and the old value
          // up to the closing quote.
          readLine = readLine.substring(i + 6);
          i = readLine.indexOf('"');
          readLine = readLine.substring(i + 1);
          i = readLine.indexOf('"');
          writeLine.append(readLine.substring(i + 1));
          senderReceiver = null;
        } else {
          writeLine.append(readLine);
        }
        writer.write(writeLine.toString());
        writer.newLine();
      }
      
      // Closing here and nulling the references releases the files before the delete and rename.
      // It also leaves nothing for the finally block to close a second time.
      IoUtil.close(reader);
      reader = null;
      IoUtil.close(writer);
      writer = null;
      
      // The original is removed first so the temporary file can take its name. Both failures are
      // only logged.
      if (inFile.exists() && !inFile.delete()) {
        logger.warn("Unable to delete file: " + inFile.getAbsolutePath());
      }
      if (!outFile.renameTo(inFile)) {
        logger.warn("Unable to rename file (" + outFile.getAbsolutePath() +
            ") to " + inFile.getAbsolutePath());
      }
      
    } catch (IOException e) {
      // The error is logged and not rethrown, so the caller goes on to cleanup.
      logger.error("Unable to set protocol sender and receiver", e);
      e.printStackTrace();
    }
    finally {
      IoUtil.close(reader);
      IoUtil.close(writer);
    }
  }
}
