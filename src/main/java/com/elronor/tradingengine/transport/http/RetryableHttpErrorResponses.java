/*
 * Decides whether an HTTP response code counts as retryable, using one process-wide instance. The
 * first getInstance call fixes the list of codes: 503 by default, or the codes read from an XML
 * file in which each /HttpResponseCodes/Code element holds one code. Later calls ignore their
 * argument until resetInstance clears the instance.
 */
package com.elronor.tradingengine.transport.http;

import com.elronor.xml.tree.AbstractDocument;
import com.elronor.xml.tree.AbstractDocumentException;
import com.elronor.xml.tree.InvalidDocumentException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;

public class RetryableHttpErrorResponses{

    private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.http.RetryableHttpErrorResponses");
    private static RetryableHttpErrorResponses instance;
    /**
     * Codes are stored as decimal strings such as "503" and matched by exact string equality
     * against the response's integer value converted to text.
     */
    private List responseCodes = new ArrayList();
    
    public static synchronized RetryableHttpErrorResponses getInstance(File doc){
        if (instance == null){
            instance = new RetryableHttpErrorResponses(doc);
        }
        return instance;
    }
    
    public static void resetInstance(){
        instance = null;
    }
    
    private RetryableHttpErrorResponses(File doc){
        //Add 503 (Service Unavailable)
        responseCodes.add(Integer.toString(HttpResponseCode.SERVICE_UNAVAILABLE.getIntegerValue()));
        // A file that loads replaces the default list rather than adding to it, so 503 stays
        // retryable only if the file lists it. If loading fails, the default list is kept.
        if ((doc != null) && (doc.exists())){
            try{
                XmlConfig xmlConfig = new XmlConfig(doc);
                responseCodes = xmlConfig.loadResponseCodes();
            } catch (AbstractDocumentException e){
                logger.error("Error loading config file: " + doc.getAbsolutePath(), e);
            }
        }
    }
    
    public boolean isRetryable(HttpResponseCode responseCode){
        if (responseCode == null){
            //No response code so cannot match, so return false!
            return false;
        }
        return responseCodes.contains(Integer.toString(responseCode.getIntegerValue()));
    }
    
    private class XmlConfig extends AbstractDocument{
        
        private static final String XPATH = "/HttpResponseCodes/Code";
        /**
         * This initializer runs right after super(doc) returns, so the codes are read once here
         * and again by the outer constructor's explicit call to loadResponseCodes.
         */
        private List responseCodes = loadResponseCodes();

        public XmlConfig(File doc) throws AbstractDocumentException{
            super(doc);
        }

        private List loadResponseCodes(){
            XPath xpathSelector = DocumentHelper.createXPath(XPATH);
            ArrayList responseCodes = new ArrayList();
            List responseCodeElements = xpathSelector.selectNodes(getDocument());
            Iterator iter = responseCodeElements.iterator();
            while (iter.hasNext()){
                Node node = (Node) iter.next();
                responseCodes.add(node.getStringValue()); 
            }
            return responseCodes;
        }
        
        @Override
        protected void validate() throws InvalidDocumentException{
        }

        @Override
        public Namespace getNamespace(){
            return Namespace.NO_NAMESPACE;
        }

        @Override
        public String getSchemaLocation(){
            return null;
        }
        
        public List getResponseCodes(){
            return responseCodes;
        }
    }
}
