package com.elronor.cyclone.services.profileManagementService.legacy.pmapi;

import com.dalrolia.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.bind.PropertyException;

/**Represents the properties file that the user provides.
  
The object in the file must be in the following form:
<p>
URL = 'value'<br>
USER = 'value'<br>
PASSWORD = 'value'<br>
EXPORT_DIR = 'absolute-path-of-directory-containing-profile-data'<br>
<br>           
PARTNER_PROFILE_DELETE     = 'code-or-filename'<br>
PARTNER_PROFILE_EXPORT     = 'code-or-filename'<br>
PARTNER_PROFILE_IMPORT     = 'code-or-filename'<br>
COMMUNITY_EXPORT_AS_PARTNER_PROFILE = 'xml-filename'<br>
                           
GET.FILE                   = 'filename'<br>
SET.FILE                   = 'filename'<br>
DEL.FILE                   = 'filename'<br>
*/
public class PropertiesFile {

    /** The URL to use to connect the Profile Management API */
    private String URL;
    
    /** The user name to use to connect the Profile Management API */
    private String USER;
    
    /** The password to use to connect the Profile Management API */
    private String PASSWORD;
    
    /** The name of the file that holds the necessary properties **/
    private String propertiesFileName;
    
    /** The directory that holds the files used by the Profile Management API */
    private String exportDirectory;
    
    /** Specifies the values of the partner and community objects to import or export */
    private Map<String, String> exportImportValues = new LinkedHashMap<String, String>();

    
    /** Shared instance returned by getInstance(). */
    private static PropertiesFile instance = null;
    
    
    /**
     * Synchronized so that concurrent first calls create only one shared instance.
     */
    public static synchronized PropertiesFile getInstance() {
        if (instance == null) {
            Utilities.displayAndLogMessage("creating new PropertiesFile object...", false);
            instance = new PropertiesFile();
        }
        return instance;
    }
    
    
    /**
     * Loads the properties file, validates the connection settings and
     * collects the export/import entries.
     */
    public boolean readPropertiesFile() throws IOException, PropertyException {
        
        Properties properties = new Properties();
        // setPropertiesFileName must be called first; a null name makes the File constructor throw
        // NullPointerException.
        File propertiesFile = new File(propertiesFileName);
        if (!propertiesFile.exists()) {
            throw new FileNotFoundException("PMAPI_TestTool.properties file does not exist: ");
        }
        
        FileInputStream fis = null;
        // The finally block closes the stream even when load fails.
        try {
            fis = new FileInputStream(propertiesFile);
            properties.load(fis);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }

        // The "" default means trim never sees null. The checks run in order, so each field is
        // assigned before it is validated and the first bad value stops the read.
        URL = properties.getProperty("URL", "").trim();
        if (StringUtil.isNullEmptyOrBlank(URL)) {
            throw new PropertyException("Invalid value ["+URL+"] for URL in properties file");
        }
        
        USER = properties.getProperty("USER", "").trim();
        if (StringUtil.isNullEmptyOrBlank(USER)) {
            throw new PropertyException("Invalid value ["+USER+"] for USER in properties file");
        }
        
        PASSWORD = properties.getProperty("PASSWORD", "").trim();
        if (StringUtil.isNullEmptyOrBlank(PASSWORD)) {
            // The password value is not echoed in the message.
            throw new PropertyException("Invalid value for PASSWORD in properties file");
        }
        
        exportDirectory = properties.getProperty("EXPORT_DIR", "").trim();
        if (StringUtil.isNullEmptyOrBlank(exportDirectory)) {
            throw new PropertyException("Invalid value ["+exportDirectory+"] for EXPORT_DIR in properties file");
        }
        
        return extractExportImportValues(properties);
    }

    
    public String getURL() {
        return URL;
    }
    

    public String getUser() {
        return USER;
    }

    public String getPASSWORD() {
        return PASSWORD;
    }
    
    
    public String getExportDirectory() {
        return exportDirectory;
    }


    public void setPropertiesFileName(String propertiesFileName) {
        this.propertiesFileName = propertiesFileName;
    }
    
    
    /**
     * Returns null for a key that was not collected.
     */
    public String getExportImportValue(String key) {
        return exportImportValues.get(key);
    }
    

    
    public Map<String, String> getExportImportValues() {
        // Returns the live map, not a copy.
        return exportImportValues;
    }

    
    public void setExportImportValues(Map<String, String> exportImportValues) {
        this.exportImportValues = exportImportValues;
    }


    /**
     * Collects the recognised export/import entries, sorted by key; XML file
     * names are resolved against the QA tools configuration directory.
     */
    private boolean extractExportImportValues(Properties properties) throws PropertyException {
        
        Map<String, String> export_import_values = new HashMap<String, String>();
        
        for (Object obj : properties.keySet()) {
            String key = (String)obj;
            // Keys are matched by substring, so a key such as "2.PARTNER_PROFILE_EXPORT" is
            // collected too, which lets several entries of one kind exist under distinct keys.
            if (key.contains("COMMUNITY_EXPORT_AS_PARTNER_PROFILE") || key.contains("COMMUNITY_EXPORT_PROFILE") || 
                key.contains("COMMUNITY_PROFILE_DELETE") || key.contains("COMMUNITY_PROFILE_IMPORT") || 
                key.contains("COMMUNITY_REQUEST_FILENAME") || key.contains("PARTNER_PROFILE_DELETE") || 
                key.contains("PARTNER_PROFILE_EXPORT") || key.contains("PARTNER_PROFILE_IMPORT") ||
                key.contains("DEL.FILE") || key.contains("GET.FILE") || key.contains("SET.FILE")) {
                    String value = properties.getProperty(key).trim();
                    if (StringUtil.isNullEmptyOrBlank(value)) {
                        // A blank value is only reported here; the entry is still stored below.
                        Utilities.displayAndLogMessageWithReturn("\nInvalid value ["+value+"] for key ["+key+"]", true, false);
                    }
                    // A value ending in ".xml" becomes dalrolia.qatools.home/conf/xml/value; other
                    // values are kept as given.
                    if (value.endsWith(".xml")) {
                        value = System.getProperty("dalrolia.qatools.home") +File.separator+ "conf" +File.separator+ "xml" +File.separator+ value;
                    }
                    export_import_values.put(key, value);
            }
        }

        Set<String> keys = export_import_values.keySet();
        String[] keysArray = keys.toArray(new String[keys.size()]);
        // Plain String order sets the processing order, so "10.GET.FILE" sorts before
        // "2.GET.FILE".
        Arrays.sort(keysArray);
        
        // LinkedHashMap keeps the sorted insertion order for later iteration.
        Map<String, String> sortedExportImportValues = new LinkedHashMap<String, String>();
        for (String key : keysArray) {
            sortedExportImportValues.put(key, export_import_values.get(key));
        }

        int size = sortedExportImportValues.size();
        // Replaces the whole map, so entries from an earlier read are dropped.
        setExportImportValues(sortedExportImportValues);
        
        return Utilities.displayAndLogMessageWithReturn("\nFound "+size+" entities for Profile Management API processing", false, true);
    }
}
