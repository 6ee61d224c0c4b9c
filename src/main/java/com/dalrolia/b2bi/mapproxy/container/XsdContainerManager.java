/*
 * Builds three sorted lookups of business documents from the database and from files on disk,
 * split into input, output and fault types. For each XSD container picked by the query, it reads
 * ObjectDependencies.xml to find RootObject entries, loads each referenced business document file,
 * and takes the document's type from the matching WsdlType in the optional WSProviderConfig.xml.
 * The shared instance loads once on the first getInstance call. getInputBDocs reloads all three
 * maps before returning, so maps returned earlier by any getter are replaced instead of updated.
 */
package com.dalrolia.b2bi.mapproxy.container;

import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.xml.util.XMLDomDocumentFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XsdContainerManager {
    public static final String FILE_OBJECT_DEPENDENCIES = "ObjectDependencies.xml";
    public static final String FILE_WS_PROVIDER_CONFIG = "WSProviderConfig.xml";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static XsdContainerManager instance = null;
    /**
     * Keys are the container name, an underscore and the business document name; one
     * BusinessDocument object appears in all three maps when its type is UNDEFINED.
     */
    public Map<String, BusinessDocument> inputBDocs;
    public Map<String, BusinessDocument> outputBDocs;
    public Map<String, BusinessDocument> faultBDocs;

    private XsdContainerManager() throws IOException, SAXException, ParserConfigurationException {
        loadBusinessDocuments();
    }

    /**
     * @return
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public static XsdContainerManager getInstance() throws IOException, SAXException, ParserConfigurationException {
        // If construction throws, instance stays null and the next call tries the load again.
        if (instance == null) {
            instance = new XsdContainerManager();
        }
        return instance;
    }

    /**
     * @return
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public Map<String, BusinessDocument> getInputBDocs() throws IOException, SAXException, ParserConfigurationException {
        // Rebuilds all three maps from the database and disk on every call, then returns the new
        // input map.
        loadBusinessDocuments();
        return inputBDocs;
    }

    /**
     * @return
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public Map<String, BusinessDocument> getOutputBDocs() throws IOException, SAXException, ParserConfigurationException {
        // Returns what the latest load produced, without reloading.
        return outputBDocs;
    }

    /**
     * @return
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public Map<String, BusinessDocument> getFaultBDocs() throws IOException, SAXException, ParserConfigurationException {
        return faultBDocs;
    }

    /**
     * 
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    private void loadBusinessDocuments() throws IOException, SAXException, ParserConfigurationException {

        // New maps are assigned rather than the old ones cleared, so maps already handed out keep
        // their previous contents.
        inputBDocs = new TreeMap<String, BusinessDocument>();
        outputBDocs = new TreeMap<String, BusinessDocument>();
        faultBDocs = new TreeMap<String, BusinessDocument>();

        // The inner query finds the highest Version for each name across all locations, and the
        // join keeps that row only if its location is XSD. For example, a name with version 1 at
        // XSD and version 2 elsewhere gives no row, because the newest version 2 is not XSD.
        String querySql = "select t1.* from (select Name, max(Version) as MaxB from b2biMapContainers group by name) t2 join b2biMapContainers t1 on t1.Version = t2.MaxB and t1.name = t2.name and t1.location = 'XSD'";

        EntityManager dsm = PersistenceUtil.currentEntityManager();
        Query xsdContainers = dsm.createNativeQuery(querySql, MapContainer.class);
        List<MapContainer> containers = xsdContainers.getResultList();
        for (MapContainer mapContainer : containers) {
            // for every contain look for ObjectDependencies.xml
            File containerDir = mapContainer.getDirectory();
            File objDependencies = new File(containerDir, FILE_OBJECT_DEPENDENCIES);
            // A container without ObjectDependencies.xml contributes nothing.
            if (!objDependencies.isFile()) continue;
            // look for WSProviderConfig.xml
            Document wsConfigDoc = null;
            File wsProviderConfig = new File(containerDir, FILE_WS_PROVIDER_CONFIG);
            if (wsProviderConfig.isFile()) {
                // The stream is closed in finally even when parsing throws; I/O and parse errors
                // are not caught here and end the whole load.
                BufferedInputStream configIn = new BufferedInputStream(new FileInputStream(wsProviderConfig));
                try {
                    wsConfigDoc = XMLDomDocumentFactory.getInstance().getXmlDocument(configIn);
                } finally {
                    configIn.close();
                }
            }
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(objDependencies));
            Document objDependecyDoc;
            try {
                objDependecyDoc = XMLDomDocumentFactory.getInstance().getXmlDocument(in);
            } finally {
                in.close();
            }

            // Only direct RootObject children of the root element are used.
            List<Element> rootObjects = Util.getChildElements(objDependecyDoc.getDocumentElement(), "RootObject");
            for (Element rootObject : rootObjects) {
                // A missing id or fileName gives an empty string, and an empty fileName names the
                // container directory itself, which the isFile check then skips.
                String id = rootObject.getAttribute("id");
                String fileName = rootObject.getAttribute("fileName");

                File businessDocumentFile = new File(containerDir, fileName);
                if (!businessDocumentFile.isFile()) continue;

                try {
                    Util.getElementByXPath(wsConfigDoc, "/Wsdl/WsdlType[@id='" + id + "']");
                    // The type attribute must spell a DOC_TYPE constant exactly. A missing
                    // attribute gives an empty string, and that or any other unknown text makes
                    // valueOf throw IllegalArgumentException, which neither catch below handles,
                    // so the load ends.
                    Element configElement = Util.getElementByXPath(wsConfigDoc, "/Wsdl/WsdlType[@id='" + id + "']");
                    BusinessDocument bDoc = new BusinessDocument(businessDocumentFile,
                            configElement != null ? configElement.getAttribute("type")
                                    : BusinessDocument.DOC_TYPE.UNDEFINED.toString());
                    // UNDEFINED falls through to default and is registered in all three maps; a
                    // later document with the same key replaces the earlier entry.
                    switch (bDoc.getType()) {
                    case INPUT:
                        inputBDocs.put(mapContainer.getName() + "_" + bDoc.getName(), bDoc);
                        break;
                    case OUTPUT:
                        outputBDocs.put(mapContainer.getName() + "_" + bDoc.getName(), bDoc);
                        break;
                    case FAULT:
                        faultBDocs.put(mapContainer.getName() + "_" + bDoc.getName(), bDoc);
                        break;
                    default:
                        inputBDocs.put(mapContainer.getName() + "_" + bDoc.getName(), bDoc);
                        outputBDocs.put(mapContainer.getName() + "_" + bDoc.getName(), bDoc);
                        faultBDocs.put(mapContainer.getName() + "_" + bDoc.getName(), bDoc);
                    }
                } catch (MapContainerParseException e) {
                    // business documents that cannot be parsed are skipped
                } catch (XPathExpressionException e) {
                    // An XPath error prints the stack trace and skips only this root object;
                    // loading goes on with the next one.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Holds the id, name, schema path and schema root element read from one business document
     * file, plus the type taken from the provider configuration.
     */
    public static class BusinessDocument {
        public static enum DOC_TYPE { INPUT, OUTPUT, FAULT, UNDEFINED }

        String id = null;
        String name = null;
        String schemaPath = null;
        String schemaRootElement = null;
        DOC_TYPE type = null;

        public BusinessDocument(File bDocFile, String type)
                throws MapContainerParseException, XPathExpressionException, IOException, SAXException, ParserConfigurationException {
            // parse runs before the type is set, so a file without a BusinessDocument element
            // throws MapContainerParseException before the type text is checked.
            parse(bDocFile);
            this.type = DOC_TYPE.valueOf(type);
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getSchemaPath() {
            return schemaPath;
        }

        public void setSchemaPath(String schemaPath) {
            this.schemaPath = schemaPath;
        }

        public String getSchemaRootElement() {
            return schemaRootElement;
        }

        public void setSchemaRootElement(String schemaRootElement) {
            this.schemaRootElement = schemaRootElement;
        }

        public DOC_TYPE getType() {
            return type;
        }

        public void setType(DOC_TYPE type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        private void parse(File bDocFile)
                throws MapContainerParseException, XPathExpressionException, IOException, SAXException, ParserConfigurationException {

            BufferedInputStream bDocIn = new BufferedInputStream(new FileInputStream(bDocFile));
            Document document;
            try {
                document = XMLDomDocumentFactory.getInstance().getXmlDocument(bDocIn);
            } finally {
                bDocIn.close();
            }

            // The search covers only descendants of the root, so a root element that is itself
            // named BusinessDocument does not match; the first nested one is used.
            Element bDoc = Util.getRequiredElement(document.getDocumentElement(), "BusinessDocument");

            id = bDoc.getAttribute("id");
            name = bDoc.getAttribute("name");
            Element schemaPathElement = Util
                    .getElementByXPath(document, "/BusinessDocuments/BusinessDocument/Properties/Property[@name='schemaPath']");
            if (schemaPathElement != null)
                schemaPath = bDocFile.getParent() + "/Resources/Schema/XSD/" + schemaPathElement.getAttribute("value");
            Element schemaRootElementEl = Util
                    .getElementByXPath(document,
                            "/BusinessDocuments/BusinessDocument/Properties/Property[@name='schemaRootElement']");
            if (schemaRootElementEl != null)
                schemaRootElement = schemaRootElementEl.getAttribute("value");
        }
    }

}
