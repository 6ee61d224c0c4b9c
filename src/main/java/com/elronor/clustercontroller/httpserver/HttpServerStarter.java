package com.elronor.clustercontroller.httpserver;

import com.dalrolia.transport.http.server.HttpServerException;
import com.dalrolia.transport.http.server.HttpServerSettings;
import com.dalrolia.transport.http.server.HttpServletEngine;
import com.elronor.clustercontroller.StartupService;
import com.elronor.clustercontroller.StartupServiceParamParser;
import com.elronor.util.file.FileRegistry;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Class to start the HTTP server. This class implements the
 * StartupService interface.
 *
 */

public class HttpServerStarter  implements StartupService {
    
    private final static Logger logger = Logger.getLogger(
            "com.elronor.clustercontroller.httpserver.HttpServerStarter");
    /**
     * Filled by init and null until then, so createServletEngine and start depend on init having
     * run.
     */
    protected Map<String,String> params;
    protected HttpServletEngine server;
    /** 
     * Indicates the server has been started. 
     */
    private boolean started;

    /*
     * Must call init after instantiating.
     */
    public HttpServerStarter() {
        super();
    }

    /**
     * Parses the startup parameters and creates the servlet engine on the
     * configured port.
     *
     */
    public void init(String param) 
        throws StartupServiceParamParser.ParseException, HttpServerException {
        logger.debug("Initializing HTTP server starter with param=\""
            + param + '"');
        params = new StartupServiceParamParser(param).parse();
        
        // The parameter string must hold a numeric port entry, e.g. "port=6080". A missing or
        // non-numeric value makes parseInt throw NumberFormatException.
        int port = Integer.parseInt(params.get("port"));
        
        createServletEngine(port);
        
    }

    /**
     * Starts the HTTP listener on the configured port.
     */
    public void start() throws HttpServerException {
        logger.debug("Starting HTTP server starter");
        // server is only created by init, so calling start before init fails with a
        // NullPointerException.
        server.start();
        setStarted(true);
        logger.debug("Started HTTP server starter");
    }

    /* 
     * Stops the server.
     */
    public void stop() throws HttpServerException {

        logger.debug("Stopping HTTP server starter");
        // Allows stop before init. The started flag is cleared before the engine is stopped.
        if (server != null) {
            setStarted(false);
            server.stop();
        }
        logger.debug("Stopped HTTP server starter");
        
    }
    public boolean isStarted() {
        return started;
    }
    public void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * Creates the servlet engine (e.g., embedded Jetty).
     * 
     */
    public void createServletEngine(int port) throws HttpServerException {

        HttpServerSettings settings = createServerSettings();
        populateServerSettings(settings);
        // Setting the port after populateServerSettings means that method cannot change it.
        settings.setPort(port);

        server = HttpServletEngine.createServer(settings);
        
    }

    /**
     * This method is intended to be overridden for customizing the creation of the 
     * settings object. 
     * 
     * @return Created settings object.
     */
    protected HttpServerSettings createServerSettings() {
       return new HttpServerSettings();
    }

    /**
     * Populates the server settings with those specific to the HTTP service. 
     * 
     * @throws HttpServerException 
     * @param settings Server settings to be configured.
     */    
    protected void populateServerSettings(HttpServerSettings settings) 
            throws HttpServerException {
        settings.setTransportType("HTTPCN");
        // A jettyCn.xml registered in the conf directory wins; else the one on the class path, which
        // adds the /cyclone context of the SOAP services.
        settings.setConfigFile(FileRegistry.getInstance().getFile("jettyCn.xml", null, true));
        // These relative web application directories resolve against the process working
        // directory.
        settings.setWebAppDirs(new String[] {"../webapps", "../site/webapps"});
        
    }
}
