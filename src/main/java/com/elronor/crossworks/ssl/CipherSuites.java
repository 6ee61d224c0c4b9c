/*
 * Keeps one process-wide list of SSL cipher suite names, read from an XML file that FileRegistry
 * locates. getInstance creates the single instance and loads the file once, and get returns the
 * names. If the file is absent or cannot be read, get returns an empty array instead.
 * resetInstance drops the instance so that the next getInstance reads the file again. The private
 * inner document class does the parsing and keeps the text of each matching element in document
 * order.
 */
package com.elronor.crossworks.ssl;

import com.elronor.util.file.FileRegistry;
import com.elronor.xml.tree.AbstractDocument;
import com.elronor.xml.tree.AbstractDocumentException;
import com.elronor.xml.tree.InvalidDocumentException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * This class provides acess to a database of the supported cipher suites
 * that the SSLSecurity implementation should support.
 * 
 */
public class CipherSuites {
    
    private static final Logger logger = Logger.getLogger(CipherSuites.class.getName());
    
    /**
     * Zero-length array shared by two uses: get returns it when nothing was loaded, and toArray
     * receives it so that call allocates a new array of the right size.
     */
    private static final String [] EMPTY_LIST = new String [] {};
    /**
     * Read and written only inside the two synchronized static methods, so the class lock guards
     * it.
     */
    private static CipherSuites instance = null;
    /**
     * Stays null when the file is missing or fails to load, and get checks for that case.
     */
    private CipherSuitesDocument document = null;
    
    public synchronized static CipherSuites getInstance() {
        // Creating and initialising under the class lock means concurrent first callers share one
        // instance and the file is read once.
        if (instance == null) {
            instance = new CipherSuites();
            instance.init();
        }
        return instance;
    }
    
    public synchronized static void resetInstance() {
        // After a reset, the next getInstance builds a new instance and rereads the file. Callers
        // that still hold the old instance keep its list.
        if (instance != null) {
            instance.aboutToReset();
            instance = null;
        }
    }
    
    private CipherSuites() {
    }

    private void aboutToReset() {
    }

    private void init() {
        try {
            File configFile = FileRegistry.getInstance().getFile(
                    "sslciphersuites.xml",
                    "conf/sslciphersuites.xml");
            
            // A null result and a path that does not exist are both treated as having no
            // configuration, which leaves document null.
            if (configFile == null || !configFile.exists()) {
                logger.debug("No sslciphersuites.xml found");
            } else {
                document = new CipherSuitesDocument(configFile);
            }
        } catch (AbstractDocumentException e) {
            // A load failure is logged only at debug level and leaves document null, so get yields
            // the empty list instead of throwing.
            if (logger.isDebugEnabled()) {
                logger.debug("Exception", e);
            }
        }
    }
    
    /**
     * When a file was loaded, this is the document's own field, so every call returns the same
     * array object.
     */
    public String [] get() {
        return (document == null) ? EMPTY_LIST : document.getCipherSuites();
    }
    
    private class CipherSuitesDocument extends AbstractDocument {
        
        private String [] cipherSuites;
        
        public CipherSuitesDocument(File configFile) throws AbstractDocumentException {
            super(configFile);
            if (logger.isDebugEnabled()) {
                logger.debug("Loading supported cipher suites from " + configFile);
            }
            // Must come after super(configFile), because init queries getDocument().
            init();
        }

        private void init() {
            // The path is absolute, so only CipherSuite children of an SslCipherSuites root match.
            // Each node's string value becomes one entry, so <CipherSuite>X</CipherSuite> yields
            // X.
            XPath xpathSelector = DocumentHelper.createXPath( "/SslCipherSuites/CipherSuite" );
            ArrayList<String> suites = new ArrayList<String>();
            List elements = xpathSelector.selectNodes( getDocument() );
            for (Iterator iter = elements.iterator(); iter.hasNext(); ) {
                Node node = (Node) iter.next();
                suites.add(node.getStringValue());
            }
            // Because EMPTY_LIST has length zero, toArray allocates a fresh array. Three matching
            // elements give a String[3], and none gives a new empty array.
            cipherSuites = suites.toArray(EMPTY_LIST);
            if (logger.isDebugEnabled()) {
                logger.debug("Supported cipher suites: " + Arrays.toString(cipherSuites));
            }
        }
        
        public String [] getCipherSuites() {
            return cipherSuites;
        }

        /**
         * Validation is a no-op, so the parsed tree is used without any checks here.
         */
        @Override
        protected void validate() throws InvalidDocumentException {
        }

        @Override
        public Namespace getNamespace() {
            return Namespace.NO_NAMESPACE;
        }

        @Override
        public String getSchemaLocation() {
            return null;
        }
        
    }
}
