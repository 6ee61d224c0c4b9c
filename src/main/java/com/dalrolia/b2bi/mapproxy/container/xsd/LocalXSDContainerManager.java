/*
 * Keeps an in-memory index of the business documents of every container folder under the XSD
 * directory, and deploys new XSD containers into that directory. deployXSDContainer stages a
 * container in the temporary XSD directory, writes its BusinessDocuments.xml and version files,
 * moves its schema folders in and finally moves the staged folder into place. The instance from
 * getInstance reads each deployed folder through LocalBusinessDocumentLoader into three maps by
 * direction, keyed "container_document", and reloads them when a folder's modification time
 * changes or a new folder appears. The getXSDPath methods then resolve such a key to an existing
 * schema file inside its container.
 */
package com.dalrolia.b2bi.mapproxy.container.xsd;

import com.dalrolia.b2bi.mapproxy.MapProxyUtil;
import com.dalrolia.b2bi.mapproxy.container.MapContainer;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LocalXSDContainerManager
{
    private static final Logger logger = Logger.getLogger(LocalXSDContainerManager.class);
    /**
     * Shared instance, created and refreshed only inside the synchronized getInstance.
     */
    private static LocalXSDContainerManager instance = null;
    /**
     * Container folder name mapped to the folder's lastModified value at the last load;
     * shouldReload compares against these values.
     */
    private Map<String, Long> loadedFolders;
    /**
     * Keyed by container folder name, "_" and document name; documents of type UNDEFINED appear in
     * all three maps.
     */
    private Map<String,BusinessDocument> inputBDocs;
    private Map<String,BusinessDocument> outputBDocs;
    private Map<String,BusinessDocument> faultBDocs;
    
    /**
     * Loads everything at construction, so it throws if the XSD directory is missing or any
     * container folder lacks a readable BusinessDocuments.xml.
     */
    public LocalXSDContainerManager() throws IOException, BusinessDocumentBuilderException 
    {
        loadBusinessDocuments();
    }
    
    /**
     * Being static and synchronized, creation and reload checks by concurrent callers run one at a
     * time; every call after the first scans the XSD directory to decide whether to reload.
     */
    public synchronized static LocalXSDContainerManager getInstance() throws IOException, BusinessDocumentBuilderException
    {
        if(instance == null)
        {
            instance = new LocalXSDContainerManager();
        }
        else if(instance.shouldReload())
        {
            instance.loadBusinessDocuments();
        }
        
        return instance;
    }
    
    /**
     * This method will create a container, version file and add the business document definitions.
     * If a newer version of the container already exists, it will not replace it and return false. 
     * @param container
     * @param tempMapContainer
     * @param results
     * @return true on success.
     */
    public static boolean deployXSDContainer(MapContainer container, File tempMapContainer, List<String> results)
    {
        String containerName = container.getName();
        
        File localContainerDir = new File(MapProxyUtil.getXSDDirectory(), containerName);
        File tempContainerDir = new File(MapProxyUtil.getTempXSDDirectory(), containerName);
        
        try
        {
            // Both folders must canonicalize to strict children of their base directories, so
            // names such as "../x" or "." are rejected before anything is written.
            if (!isWithin(MapProxyUtil.getXSDDirectory(), localContainerDir)
                || !isWithin(MapProxyUtil.getTempXSDDirectory(), tempContainerDir))
            {
                results.add("ERROR:Invalid XSD Container name " + containerName);
                return false;
            }
        }
        catch (IOException e)
        {
            results.add("ERROR:Invalid XSD Container name " + containerName);
            return false;
        }
        
        // refuse to replace a newer deployed version of the XSD container
        if (localContainerDir.exists())
        {
            File currentVersion = new File(localContainerDir, "version");
            if (currentVersion.exists())
            {
                // A missing number, unreadable file or non-numeric content leaves -1 and skips the
                // check; only a strictly higher deployed version blocks, so deployed 6 with new 5
                // fails while deployed 5 with new 5 is replaced.
                int version = -1;
                
                try
                {
                    version = getVersion(currentVersion);
                }
                catch (Exception e)
                {
                }
                
                if (version != -1)
                {
                    if (version > container.getVersion())
                    {
                        results.add("ERROR:XSD Container " + containerName + " with version " + container.getVersion() + " already exists.");
                        return false;
                    }
                }
            }
        }
        
        // Delete the temporary XSD container if it already exists.
        if (tempContainerDir.exists())
        {
            // A leftover staging folder is removed so the helpers below start from an empty
            // folder; their createNewFile calls fail on files that already exist.
            try
            {
                FileUtil.delete(tempContainerDir);
            } 
            catch (IOException e)
            {
                results.add("ERROR:Temp XSD Container exists and cannot be removed.");
                return false;
            }
        }
        
        // Create temporary container directory
        if(!tempContainerDir.mkdir())
        {
            // mkdir creates only the last folder, so it fails when the temporary XSD directory
            // itself does not exist.
            results.add("ERROR:Temp XSD Container could not be created.");
            return false;
        }
        
        // Create container and update bDocs definitions
        try
        {
            // Documents are read from the unpacked map container, and their schemaPath values stay
            // relative, such as "Common/po.xsd".
            MapContainerBusinessDocumentLoader loader = new MapContainerBusinessDocumentLoader(tempMapContainer);
            List<BusinessDocument> businessDocuments = loader.loadBusinessDocuments();

             // Generate the BusinessDocuments.xml file
            createBDocConfigFile(tempContainerDir, businessDocuments);
            // Generate the version file
            if (!createVersionFile(container, tempContainerDir))
            {
                throw new Exception("Version file could not be created");
            }
           
            // Each folder moved is the first segment of a schemaPath, so for "Common/po.xsd" the
            // folder Resources/Schema/XSD/Common of the map container becomes Common inside the
            // staging folder, where getXSDPath later finds Orders/Common/po.xsd for a container
            // named Orders.
            Set<File> xsdDirectories = getXsdDirectories(tempMapContainer, businessDocuments);
            
            for (File resourceDir : xsdDirectories)
            {
                if (resourceDir.isDirectory())
                {
                    MapProxyUtil.rename(resourceDir, new File(tempContainerDir, resourceDir.getName()), true);
                }
            }
        } 
        catch(Exception e) 
        {
            // Any exception in this block, such as a missing schema folder or an invalid schema
            // path, ends in one generic error result after logging, with the staging folder left
            // in place.
            logger.error(e);
            results.add("ERROR:Unknown error while deploying XSD Container");
            return false;
        }

        // Rename temp container to final name
        if (!MapProxyUtil.rename(tempContainerDir, localContainerDir, true))
        {
            // Only this last move touches the deployed folder, so every earlier failure leaves the
            // deployed container unchanged.
            results.add("ERROR:File error: Unable to deploy XSD Container");
            return false;
        }
        
        return true;
    }

    /**
     * Writes the index LocalBusinessDocumentLoader reads back: a BusinessDocuments root with one
     * BusinessDocument element per document, indented and UTF-8 encoded. createNewFile returns
     * false when the file exists, which becomes an exception.
     */
    private static void createBDocConfigFile(File directoryLocation, List<BusinessDocument> businessDocuments) throws Exception
    {
        File bDocsFile = new File(directoryLocation, "BusinessDocuments.xml");
        
        if(!bDocsFile.createNewFile())
        {
            throw new Exception("BusinessDocuments.xml could not be created");
        }
        
        FileOutputStream out = new FileOutputStream(bDocsFile);
        
        try
        {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, Boolean.TRUE);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
    
            // root element
            Document doc = docBuilder.newDocument();
            
            Element root = doc.createElement("BusinessDocuments");
            doc.appendChild(root);
            for (BusinessDocument businessDocument : businessDocuments)
            {
                root.appendChild(businessDocument.addAsLocalElementToDocument(doc));
            }
            // Output document to file
            OutputFormat of = new OutputFormat("XML","UTF-8", true);
            XMLSerializer serializer = new XMLSerializer();
            serializer.setOutputFormat(of);
            serializer.setOutputByteStream(out);
            serializer.serialize(doc);
        }
        finally
        {
            // Closed in finally so the file handle is released even when serialization throws.
            out.close();
        }
    }
    
    /**
     * Collects the distinct top-level schema folders named by the documents' schemaPath values;
     * the set drops duplicates when several documents share a folder. A schemaPath without "/"
     * makes indexOf return -1 and substring throw, and a null one throws NullPointerException,
     * either of which ends the deploy through its catch block.
     */
    private static Set<File> getXsdDirectories(File containerDirectory, List<BusinessDocument> businessDocuments) throws Exception
    {
        Set<File> xsdDirectories = new HashSet<File>();
        File xsdBaseDirectory = new File(containerDirectory, "/Resources/Schema/XSD/");
        
        for (BusinessDocument businessDocument : businessDocuments)
        {
            File xsdDirectory = new File(containerDirectory, "/Resources/Schema/XSD/" + 
                   businessDocument.getSchemaPath().substring(0, 
                   businessDocument.getSchemaPath().indexOf("/")));
            // Rejects a first segment such as ".." that would resolve outside
            // Resources/Schema/XSD.
            if (!isWithin(xsdBaseDirectory, xsdDirectory))
            {
                throw new Exception("Invalid schema path for business document: " + businessDocument.getName());
            }
            if(xsdDirectory.exists() && xsdDirectory.isDirectory())
            {
                xsdDirectories.add(xsdDirectory);
            }
            else
            {
                throw new Exception("XSD directory cannot be found for business document: " + xsdDirectory.getAbsolutePath());
            }
        }
        
        return xsdDirectories;
    }
    
    /**
     * Compares canonical paths and requires the base plus a separator as prefix, so "/xsd/a" is
     * within "/xsd" while "/xsd2/a" and "/xsd" itself are not.
     */
    private static boolean isWithin(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }
    
    /**
     * Logs a warning and returns false, instead of throwing, when the file exists already or
     * cannot be written; the content is the version in decimal, such as "5", which getVersion
     * reads back.
     */
    private static boolean createVersionFile(MapContainer container, File containerDir)
    {
        boolean success = true;
        FileOutputStream out = null;
        File versionFile = new File(containerDir, "version");
        try
        {
            if(!versionFile.createNewFile())
            {
                throw new Exception("Version file could not be created");
            }
            
            out = new FileOutputStream(versionFile);
            out.write(Integer.toString(container.getVersion()).getBytes());
        } 
        catch(Exception e)
        {
            logger.warn("Unable to create version file for container: " + container.getName(), e);
            success = false;
        } 
        finally
        {
            if(out != null)
            {
                try
                {
                    out.close();
                } 
                catch(IOException e) { /* ignore */ }
            }
        }
        
        return success;
    }
    
    /**
     * Parses only the first line as an int: "5" gives 5, while an empty file, an unreadable file
     * or text such as " 5" gives -1, which deployXSDContainer treats as no known version.
     */
    private static int getVersion(File versionFile)
    {
        int version = -1;

        BufferedReader reader = null;
        FileReader fileReader = null;

        try
        {
            fileReader = new FileReader(versionFile);
            reader = new BufferedReader(fileReader);
            String line = reader.readLine();
            if (line != null)
            {
                version = Integer.parseInt(line);
            }
        }
        catch (NumberFormatException e)
        { }
        catch (IOException e)
        { }
        finally
        {
            IoUtil.close(reader);
            IoUtil.close(fileReader);
        }
        return version;
    }

    /**
     * Each getter returns a new TreeMap copy sorted by key, so callers can change it without
     * affecting the index, and the lock keeps it from being copied while a reload replaces the
     * maps.
     */
    public synchronized Map<String, BusinessDocument> getInputBDocs()
    {
        return new TreeMap<String, BusinessDocument>(inputBDocs);
    }

    public synchronized Map<String, BusinessDocument> getOutputBDocs()
    {
        return new TreeMap<String, BusinessDocument>(outputBDocs);
    }

    public synchronized Map<String, BusinessDocument> getFaultBDocs()
    {
        return new TreeMap<String, BusinessDocument>(faultBDocs);
    }

    /**
     * Starts from new empty maps on every call, so documents of removed containers do not survive
     * a reload. Only direct subfolders are read, and one failing folder stops the whole load with
     * its exception.
     */
    private synchronized void loadBusinessDocuments() throws FileNotFoundException, BusinessDocumentBuilderException
    {
        inputBDocs = new TreeMap<String, BusinessDocument>();
        outputBDocs = new TreeMap<String, BusinessDocument>();
        faultBDocs = new TreeMap<String, BusinessDocument>();
        loadedFolders = new HashMap<String, Long>();
        
        BusinessDocument businessDocument;
        IBusinessDocumentLoader loader;
        File xsdDir = MapProxyUtil.getXSDDirectory();
        
        if(xsdDir.exists() && xsdDir.isDirectory())
        {
            for (File container : xsdDir.listFiles())// per container folder
            {
                if (container.isDirectory())
                {
                    loadedFolders.put(container.getName(), container.lastModified());
                    loader = new LocalBusinessDocumentLoader(container);
                    List<BusinessDocument> businessDocuments = loader.loadBusinessDocuments();
                    
                    for (BusinessDocument loadedDocument : businessDocuments)
                    {
                        businessDocument = loadedDocument;
                        // Document "PO" in folder "Orders" gets key "Orders_PO"; a second document
                        // with the same name in that folder overwrites the first.
                        String key = container.getName() + "_" + businessDocument.getName();
                        switch (businessDocument.getType())
                        {
                            case INPUT :
                                inputBDocs.put(key, businessDocument);
                                break;
                            case OUTPUT :
                                outputBDocs.put(key, businessDocument);
                                break;
                            case FAULT :
                                faultBDocs.put(key, businessDocument);
                                break;
                            // UNDEFINED documents, those without a matching WsdlType type, go into
                            // all three maps so a lookup in any direction finds them.
                            default :
                                inputBDocs.put(key, businessDocument);
                                outputBDocs.put(key, businessDocument);
                                faultBDocs.put(key, businessDocument);
                        }
                    }
                }
            }
        }
        else
        {
            throw new FileNotFoundException("XSD directory not found: " + xsdDir.getAbsolutePath());
        }
    }
    
    public String getInputXSDPath(String bDocKey)
    {
        return getXSDPath(bDocKey, getInputBDocs());
    }

    public String getOutputXSDPath(String bDocKey)
    {
        return getXSDPath(bDocKey, getOutputBDocs());
    }

    public String getFaultXSDPath(String bDocKey)
    {
        return getXSDPath(bDocKey, getFaultBDocs());
    }
    
    /**
     * Returns null when the key is unknown, when the path resolves outside the container folder,
     * or when no regular file exists there; otherwise the XSD directory, container name and
     * schemaPath joined with "/".
     */
    private String getXSDPath(String bDocKey, Map<String, BusinessDocument> bDocMap)
    {
        String xsdFolderLocation = MapProxyUtil.getXSDDirectory().getAbsolutePath();
        
        BusinessDocument businessDocument = bDocMap.get(bDocKey);
        
        if(businessDocument == null)
        {
            return null;
        }
        // Removing "_" plus the document name from the end keeps underscores in container names:
        // key "My_Orders_PO" with name "PO" loses 3 characters, giving "My_Orders".
        String containerName = bDocKey.substring(0, bDocKey.length() - ("_" + businessDocument.getName()).length());
        String schemaFile = xsdFolderLocation + "/" + containerName + "/" + businessDocument.getSchemaPath();

        File file = new File(schemaFile);

        try
        {
            if (!isWithin(new File(xsdFolderLocation, containerName), file))
            {
                return null;
            }
        }
        catch (IOException e)
        {
            return null;
        }

        if(file.exists() && file.isFile())
        {
            return schemaFile;            
        }
        
        return null;
    }

    /**
     * True as soon as a current subfolder is missing from loadedFolders or its modification time
     * differs; folders removed since the last load are not checked here. A missing XSD directory
     * throws, and getInstance passes that on.
     */
    private boolean shouldReload() throws FileNotFoundException
    {
        File xsdDir = MapProxyUtil.getXSDDirectory();
        if (xsdDir.exists() && xsdDir.isDirectory())
        {
            for (File container : xsdDir.listFiles())// per container folder
            {
                if (container.isDirectory())
                {
                    Long lastModified = loadedFolders.get(container.getName());
                    // The Long is unboxed and compared by value with the long.
                    if(lastModified == null || lastModified != container.lastModified())
                    {
                        return true;
                    }
                }
            }
        }
        else
        {
            throw new FileNotFoundException("XSD directory not found: " + xsdDir.getAbsolutePath());
        }
        return false;
    }
}
