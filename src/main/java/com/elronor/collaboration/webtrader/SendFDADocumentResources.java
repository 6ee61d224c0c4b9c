/*
 * Loads the submission types offered for each center from an XML file that FileRegistry locates.
 * getInstance keeps one shared instance and builds a new one whenever the file's modification time
 * differs from the time recorded at the last parse. The constructor parses the file into the list
 * of center ids and a map from each center id to its Submission entries, which callers then read
 * through getCenterInfo and getSubmissionList.
 */
package com.elronor.collaboration.webtrader;

import com.dalrolia.util.StringUtil;
import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultElement;
import org.xml.sax.SAXException;

public class SendFDADocumentResources {
    private static final Logger logger = Logger.getLogger("com.elronor.collaboration.webtrader.SendFDADocumentResources");
    private static final String filePath =
            FileRegistry.getInstance().getFile("sendDocumentResource.xml", "../conf/eSubmissions/sendDocumentResource.xml").getPath();
    
    private static File file = new File(filePath);
    /**
     * Modification time recorded at the last parse; it is static so getInstance can compare it
     * before any instance exists.
     */
    private static long timestamp;

    private static SendFDADocumentResources instance;
    org.dom4j.Document document;
    List<String> centerInfo = new ArrayList<String>();
    Map<String, List<Submission>> submissionTypeMap = new HashMap<String, List<Submission>>();

    /**
     * Synchronized on the class so a rebuild and a reset cannot interleave. A missing file reports
     * a lastModified of 0, the same value a failed load of it records, so no rebuild happens until
     * the file appears or changes.
     */
    public static synchronized SendFDADocumentResources getInstance() {
        if (instance == null
                || timestamp != file.lastModified()) {
            instance = new SendFDADocumentResources();
        }
        return instance;
    }

    /**
     * Drops the instance so the next getInstance parses the file again.
     */
    public static synchronized void resetInstance() {
        if (instance != null) {
            instance.aboutToReset();
            instance = null;
        }
    }

    private SendFDADocumentResources() {
        parseXmlFile();
    }

    private void aboutToReset() {

    }

    private void parseXmlFile() {
        try {
            // Recorded before reading, so a parse that fails still counts as done for this
            // modification time.
            timestamp = file.lastModified();
            SAXReader reader = new SAXReader();
            // Do not resolve external entities
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            document = reader.read(filePath);
            String centerPath = "//@centerId";
            List<String> centerAttributeList = new ArrayList<String>();
            // Collects every centerId attribute anywhere in the document, in document order; a
            // repeated id is added more than once.
            for (Object centerAttribute : document.selectNodes(centerPath)) {
                centerAttributeList.add(((Attribute) centerAttribute).getValue());
            }
            setCenterInfo(centerAttributeList);

            for (Object center : getCenterInfo()) {
                List<Submission> submissionsList = new ArrayList<Submission>();
                // Selects the SubmissionType children of every Center with this id, so a repeated
                // id yields the same list again and the put below overwrites the entry with equal
                // content.
                String path = "//Center[@centerId='" + center + "']/SubmissionType";
                for (Object submission : document.selectNodes(path)) {
                    String submissionId = null;
                    if (((DefaultElement) (Node) submission).attribute("submissionId") != null) {
                        submissionId = ((DefaultElement) (Node) submission).attribute("submissionId").getValue();
                    }
                    String submissionDisplay = ((Node) submission).getText();
                    submissionsList.add(new Submission(center.toString(), submissionId, submissionDisplay));
                }
                submissionTypeMap.put(center.toString(), submissionsList);
            }
        } catch (DocumentException docEx) {
            // On a parse error the fields not yet assigned stay empty and the error is only logged.
            logger.error(docEx);
        } catch (SAXException saxEx) {
            logger.error(saxEx);
        }

    }

    public List<String> getCenterInfo() {
        return centerInfo;
    }

    public void setCenterInfo(List<String> centerInfo) {
        this.centerInfo = centerInfo;
    }


    /**
     * Returns null for a center id that the file does not contain.
     */
    public List<Submission> getSubmissionList(String center) {
        return submissionTypeMap.get(center);
    }

    public class Submission {
        private final String centerId;
        private final String submissionTypeId;
        private final String submissionTypeDisplayName;

        Submission(String centerId, String submissionTypeId, String submissionTypeDisplayName) {
            this.centerId = centerId;
            // The id falls back to the display text when the submissionId attribute is absent or
            // blank, so <SubmissionType>X</SubmissionType> gets id X.
            this.submissionTypeId = StringUtil.isNullEmptyOrBlank(submissionTypeId) ? submissionTypeDisplayName : submissionTypeId;
            this.submissionTypeDisplayName = submissionTypeDisplayName;
        }

        public String getCenterId() {
            return centerId;
        }

        public String getSubmissionTypeId() {
            return submissionTypeId;
        }

        public String getSubmissionTypeDisplayName() {
            return submissionTypeDisplayName;
        }

    }
}
