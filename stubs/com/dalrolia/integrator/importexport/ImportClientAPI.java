// Replacement for the Integrator import/export client API: keeps the settings its caller gives
// and runs each action through Importer.
package com.dalrolia.integrator.importexport;

import com.dalrolia.common.core.util.NamedObject;
import com.dalrolia.integrator.importexport.symbols.ImportProtocolAction;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ImportClientAPI {

    private static final Logger logger = Logger.getLogger(ImportClientAPI.class);

    private ClientType clientType = ClientType.COMMAND_LINE;
    private boolean remote;
    private String host;
    private String port;
    private boolean includeResources;
    private boolean ignoreDate;
    private boolean ignoreResources;
    private boolean recursiveRemove;
    private boolean updateMode;
    private boolean debugMode;
    private String user;
    private String password;
    private String domain;
    private String packageName;
    private String inputDirectory;
    private String packageZipFile;
    private ImportProtocolAction importAction;
    private Importer importer;
    private int timeoutMillis = 60000;

    public void setClientType(ClientType clientType) {
        this.clientType = clientType;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setIncludeResources(boolean includeResources) {
        this.includeResources = includeResources;
    }

    public void setIgnoreDate(boolean ignoreDate) {
        this.ignoreDate = ignoreDate;
    }

    public void setIgnoreResources(boolean ignoreResources) {
        this.ignoreResources = ignoreResources;
    }

    public void setRecursiveRemove(boolean recursiveRemove) {
        this.recursiveRemove = recursiveRemove;
    }

    public void setUpdateMode(boolean updateMode) {
        this.updateMode = updateMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /** A directory package and a zip package exclude each other; the last one set counts. */
    public void setInputDirectory(String inputDirectory) {
        this.inputDirectory = inputDirectory;
        this.packageZipFile = null;
    }

    public void setPackageZipFile(String packageZipFile) {
        this.packageZipFile = packageZipFile;
        this.inputDirectory = null;
    }

    public void setImportAction(ImportProtocolAction importAction) {
        this.importAction = importAction;
    }

    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void initImporter() {
        importer = new Importer();
    }

    public Importer getImporter() {
        if (importer == null) {
            initImporter();
        }
        return importer;
    }

    /** Runs the action set last; false when it fails (see getServerMessage for why). */
    public boolean executeAction() {
        Importer imp = getImporter();
        if (importAction == null || host == null || port == null) {
            imp.getClientLogger().clear();
            imp.getClientLogger().log("ERROR", "Action, host and port must be set before executing");
            return false;
        }
        int portNumber;
        try {
            portNumber = Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            imp.getClientLogger().clear();
            imp.getClientLogger().log("ERROR", "Invalid Integrator port: " + port);
            return false;
        }
        Map<String, String> request = new LinkedHashMap<String, String>();
        request.put("action", importAction.name());
        request.put("clientType", clientType.name());
        request.put("remote", String.valueOf(remote));
        request.put("user", user);
        request.put("password", password);
        request.put("domain", domain);
        request.put("packageName", packageName);
        request.put("inputDirectory", inputDirectory);
        request.put("includeResources", String.valueOf(includeResources));
        request.put("ignoreDate", String.valueOf(ignoreDate));
        request.put("ignoreResources", String.valueOf(ignoreResources));
        request.put("recursiveRemove", String.valueOf(recursiveRemove));
        request.put("updateMode", String.valueOf(updateMode));
        if (debugMode && logger.isDebugEnabled()) {
            logger.debug("Executing " + importAction + " on " + host + ":" + portNumber);
        }
        File zip = importAction == ImportProtocolAction.IMPORT_ACTION_IMP_PACKAGE && packageZipFile != null
                ? new File(packageZipFile) : null;
        return imp.execute(host, portNumber, request, zip, timeoutMillis);
    }

    /** The (level, text) lines of the last action. */
    public List<NamedObject> getServerMessage() {
        return getImporter().getClientLogger().getLines();
    }
}
