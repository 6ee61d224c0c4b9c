package com.elronor.clustercontroller.httpserver;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.dmznode.DmzAgentFactory;
import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Class to start the HTTP server. This class implements the
 * ServiceStarter interface.
 *
 */

public class HttpServiceStarter implements ServiceStarter {
	
    private final static Logger logger = Logger.getLogger(
            "com.elronor.clustercontroller.httpserver.HttpsServiceStarter");

    private HttpServerStarter serverStarter;
    
    private boolean enabled = false;
    
    private String XML_FILENAME = "startup.xml";
    /**
     * Built per instance from the cyclone.confDir system property. The file name is appended
     * directly, so the value must end with a path separator, as the default does.
     */
    private String  STARTUPXML_FILEPATH = System.getProperty("cyclone.confDir", "../conf/") + XML_FILENAME;
    /**
     * Written into startup.xml in place of the removed service entry, so the former setting stays
     * visible there as an XML comment.
     */
    private String COMMENT = "<Service class='com.elronor.clustercontroller.httpserver.HttpServerStarter'"
                              + " param='port=6080'></Service>\n"; 

    public HttpServiceStarter() {
        super();
    }

    private HttpServerStarter getServerStarter() {
        if (serverStarter == null) {
            serverStarter = new HttpServerStarter();
        }
        
        return serverStarter;
    }    
    
    /**
     * Starts the HTTP listener on the configured port.
     */
    @Override
    public void start() throws Exception {
        logger.debug("Starting CnHttpServer");
        
        // Looked up before the transaction begins; only the create or update below runs inside it.
        CnHttpServerSettings settings 
                = CnHttpServerSettingsManager.get("CnHttpServer");
        
        getEntityManager().getTransaction().begin();
        
        try {
            // First start: the record is created enabled and active, with the port taken from
            // startup.xml (6080 if none can be read).
            if (settings == null) {
                settings = new CnHttpServerSettings();
                settings.setName("CnHttpServer");
                settings.setLocalPort(getStartupXMLPort());
                settings.setEnabled(true);
                settings.setActive(true);
                settings.persist();
            } else {
                // Existing record: active simply mirrors the stored enabled flag.
                settings.setActive(settings.isEnabled());
            }
            
            getEntityManager().getTransaction().commit();
        } catch (Exception e) {
            if (getEntityManager().getTransaction().isActive()) {
                getEntityManager().getTransaction().rollback();
            }
            throw e;
        }
            
        // Remembered so that stop does nothing when the listener was never started.
        enabled = settings.isEnabled();
        
        if (!enabled) {
            return;
        }
        
        String params = "port=" + settings.getLocalPort();

        getServerStarter().init(params);
        getServerStarter().start();

        try {
            if (settings.isForwardingEnabled()) {
                // Only the oldest CN node in the cluster removes old CN ports before requesting
                // forwarding. An IllegalStateException from this check is caught below like any
                // other forwarding failure.
                if (firstCNNodeToStart()) { 
                    DmzAgentFactory.getInstance().getAgent().removeOldCNPorts(settings);
                }
                
                DmzAgentFactory.getInstance().getAgent().requestForwarding(
                        settings,
                        "External connections to the UI may fail because " +
                        "could not set up DMZ port forwarding; " + settings);
            }
        } catch (Exception e) {
            // Forwarding failures are only logged; the HTTP listener keeps running.
            logger.error("Unable to request DMZ port forwarding for " + 
                    settings, e);
        }
    }

    /**
     * Determines if the CN node is the oldest node in the cluster
     * 
     * @return boolean True = oldest in cluster; False = NOT oldest
     * in cluster.
     */
    protected static boolean firstCNNodeToStart() {
        // Throws IllegalStateException when the local node is unknown or not of type CN, or when
        // no CN node is known.
        NodeId me = ClusterInfo.getInstance().getLocalNodeId();
        NodeId oldestCN = ClusterInfo.getInstance().getOldest(new String[] {"CN"});
        
        if (me == null || !me.getType().equals("CN") || oldestCN == null) {
            throw new IllegalStateException
                    ("Unexpected condition in HttpServiceStarter " 
                            + me + "   " + oldestCN);
        }
        
        return oldestCN.getName().equals(me.getName());
    }

    /* 
     * Stops the server.
     */
    public void stop() throws Exception {
        // Nothing was started, so there is no forwarding to cancel and no engine to stop.
        if (!enabled) {
            return;
        }

        CnHttpServerSettings settings 
                = CnHttpServerSettingsManager.get("CnHttpServer");
       
        if (settings != null) {
            try {
                if (settings.isForwardingEnabled()) {
                    DmzAgentFactory.getInstance().getAgent().cancelForwarding(
                            settings);
                }
            } catch (Exception e) {
                logger.warn("Unable to cancel DMZ port forwarding for " + 
                        settings, e);
            }
        }
            
        getServerStarter().stop();
    }
        
    /**
     * Allows external objects to retrieve values from this class.
     */
    public String getValueAsString(String propertyName){
    	// Returns "" when no record exists or the property name is not one of the three handled.
    	CnHttpServerSettings httpSettings 
    		= CnHttpServerSettingsManager.get("CnHttpServer");
        if(httpSettings != null) {
            if("enableHttp".equals(propertyName)){
	        	return Boolean.toString(httpSettings.isEnabled());
	        } else if("httpUIPort".equals(propertyName)) {
	        	return "" + httpSettings.getLocalPort();
	        } else if("httpActive".equals(propertyName)) {
	        	return Boolean.toString(httpSettings.isActive());
	        }
        }
    	return "";
    }
        
    protected EntityManager getEntityManager() {
        return PersistenceUtil.currentEntityManager();
    }
    
    //Needed to retrieve the port used originally that is in the startup.xml file
    //originally; then we write it to the database
    /**
     * Method get the originally configured UI Port from the startup.xml file
     *  This method also removes the port value from the startup.xml if it found
     * @return port
     */
    private int getStartupXMLPort() {
        // Returns 6080 when startup.xml cannot be found, read or parsed, or when its port value is
        // not an integer.
        int port = CnHttpServerSettings.HTTP_DEFAULT_PORT; //default;
        boolean updateStartupXML = false; //To determine if we need to update the startup XML File
        try {
            FileRegistry registry = FileRegistry.getInstance();
            
            // The file registry is initialized from filereg.xml in the conf directory before
            // startup.xml is looked up through it.
            registry.initialize(new File(System.getProperty("cyclone.confDir", "../conf/") +
                    "filereg.xml"), false);
           
            File xmlfile = registry.getFile(XML_FILENAME, STARTUPXML_FILEPATH);
            if (xmlfile == null) {
                throw new FileNotFoundException("The file called startup.xml"
                        + " cannot be found in the <install directory>\\conf>");
            }
            
            //Now begin reading startup.xml file to get the correct port
            SAXBuilder builder = new SAXBuilder();
            // External entities are turned off, so parsing startup.xml does not pull in other
            // files or URLs.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document startupxmldocument;
            FileInputStream in = new FileInputStream(xmlfile);
            try {
                startupxmldocument = builder.build(in);
            } finally {
                in.close();
            }
            // A startup.xml without a CN element throws here, which ends in the default port.
            // A copy: the loop removes from CN's live child list.
            List nodes = new ArrayList(startupxmldocument.getRootElement().getChild("CN").getChildren("Service"));
            for (Object node : nodes) {
                Element element = (Element) node;
                
                //we attempt to get CN.ClassName attribute of startup.xml
                String ClassParameterValue = element.getAttributeValue("class"); 
                if (ClassParameterValue.contains("HttpServerStarter")) {
                    String paramPort = element.getAttributeValue("param");
                    // Takes everything after the first '=', e.g. "port=6080" gives 6080. Any
                    // further text after the number makes parseInt throw, so the default is
                    // returned and the file is left unchanged.
                    port = Integer.parseInt(paramPort.substring(paramPort.indexOf("=") + 1)); //parse for port number
                    //now remove the content HttpServerStarter
                    startupxmldocument.getRootElement().getChild("CN").removeContent(element);
                    startupxmldocument.getRootElement().getChild("CN").addContent(new Comment(COMMENT));
                    updateStartupXML = true;
                }
            } //end for each
                
            //if we removed HttpServerStarter from the startup.xml file, then we update the document
            if (updateStartupXML) {
                // The file is rewritten only when an entry was found and replaced.
                FileOutputStream out = new FileOutputStream(xmlfile);
                try {
                    new XMLOutputter().output(startupxmldocument, out);
                } finally {
                    out.close();
                }
            }
        } catch (Exception e) {
            String msg = "Could not get port from startup.xml";
            logger.warn(msg, e);
            return CnHttpServerSettings.HTTP_DEFAULT_PORT; //default port
        }
         return port;
    }
}
