/*
 * Turns off the job-starting service and the product redirect by editing two XML files in place
 * with dom4j. execute resolves startup.xml through FileRegistry and rewrites it, then resolves and
 * rewrites redirect.xml. The order matters: a failure on startup.xml stops the run before
 * redirect.xml is touched. Each rewrite method checks that the file exists, parses it fully into
 * memory, edits the selected elements, closes the reader and writes the whole document back over
 * the same file. execute turns any exception from either step into an ErrorStatus and returns
 * SuccessStatus only when both files have been written.
 */
package com.elronor.provisioning.runtime.chores;

import com.elronor.jobengine.AbstractChore;
import com.elronor.jobengine.ErrorStatus;
import com.elronor.jobengine.FinalStatus;
import com.elronor.jobengine.SuccessStatus;
import com.elronor.jobengine.startup.JobStarter;
import com.elronor.util.file.FileRegistry;
import org.dom4j.DocumentException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * This chore modifies the startup.xml file to turn the job starter
 * service off so that no jobs will run on this box, and turns off
 * the redirect in redirect.xml.
 */
public class UninstallProvisioningChore extends AbstractChore {
    private static final Logger logger = Logger.getLogger(UninstallProvisioningChore.class);

    public final static String STARTUP_FILENAME = "startup.xml";
    public final static String REDIRECT_FILENAME = "redirect.xml";

    public UninstallProvisioningChore() {
    }

    @Override
    public FinalStatus execute() {
        try {
            // The second argument is a fallback relative path passed to FileRegistry; a null
            // result counts as not found and aborts before any file is changed.
            File startupFile
                = FileRegistry.getInstance().getFile(STARTUP_FILENAME, "../conf/startup.xml");
            if (startupFile == null) {
                throw new Exception("unable to find " + STARTUP_FILENAME);
            }
            uninstallStartupXML(startupFile);

            File redirectFile
                = FileRegistry.getInstance().getFile(REDIRECT_FILENAME, "../webapps/ui/product/redirect.xml");
            if (redirectFile == null) {
                throw new Exception("unable to find " + REDIRECT_FILENAME);
            }
            uninstallRedirectXML(redirectFile);
        } catch (Exception e) {
            return new ErrorStatus("unable to uninstall provisioning framework hooks - "
                + e.getMessage());
        }
        return new SuccessStatus();
    }

    public void uninstallRedirectXML(File redirectFile)
        throws Exception {
        FileInputStream input = null;
        XMLWriter output = null;

        try {
            if (! redirectFile.exists()) {
                throw new Exception(redirectFile.getPath() + " does not appear to exist");
            }

            input = new FileInputStream(redirectFile);
            Document document = new SAXReader().read(input);

            // This absolute path, evaluated against the document, matches only when the root
            // element itself is named Redirect, so at most one element is ever changed.
            XPath xpathSelector = DocumentHelper.createXPath("/Redirect");
            List matches = xpathSelector.selectNodes(document.getRootElement());
            if (matches.size() == 0) {
                throw new Exception("unable to find /Redirect element in "
                    + redirectFile.getPath());
            }

            Iterator i = matches.iterator();
            while (i.hasNext()) {
                Element e = (Element)i.next();
                // dom4j replaces an existing attribute of the same name, so a doRedirect of true
                // becomes false and a missing one is added.
                e.addAttribute("doRedirect", "false");
            }

            try {
                // Setting the reference to null after closing stops the finally block from closing
                // it a second time.
                input.close();
                input = null;
            } catch (Exception e) {
                logger.warn("error closing input stream for file:" + redirectFile.getName());
            }
            // Opening the FileOutputStream truncates the file, which is why the document must
            // already be fully parsed and the reader closed before this point.
            output = new XMLWriter(new FileOutputStream(redirectFile));
            output.write(document);
        } catch (DocumentException e) {
            String msg = "Unable to modify redirect.xml - " + e.getMessage();
            logger.error(msg, e);
            throw new Exception(msg, e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    // nothing to be done here
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    // nothing to be done here
                }
            }
        }
    }

    public void uninstallStartupXML(File startupFile)
        throws Exception {
        FileInputStream input = null;
        XMLWriter output = null;

        try {
            if (! startupFile.exists()) {
                throw new Exception(startupFile.getPath() + " does not appear to exist");
            }

            input = new FileInputStream(startupFile);
            Document document = new SAXReader().read(input);

            XPath xpathSelector = DocumentHelper.createXPath("/Startup/TE/Service");
            List matches = xpathSelector.selectNodes(document.getRootElement());
            // Short-circuit evaluation skips the edit when the TE list is empty, and a non-empty
            // TE list with no JobStarter service also falls through to the CN section.
            if (matches.size() == 0 || modifyStartupServiceElement(matches) == null) {
                xpathSelector = DocumentHelper.createXPath("/Startup/CN/Service");
                matches = xpathSelector.selectNodes(document.getRootElement());
                if (matches.size() == 0 || modifyStartupServiceElement(matches) == null) {
                    // Reached when neither section has a JobStarter service; nothing is written
                    // back, so the file stays unchanged.
                    throw new Exception("unable to find /Startup/TE/Service"
                        + " or /Startup/CN/Service elements in " + startupFile.getPath());
                }
            }

            try {
                input.close();
                input = null;
            } catch (Exception e) {
                logger.warn("error closing input stream for file:" + startupFile.getName());
            }
            output = new XMLWriter(new FileOutputStream(startupFile));
            output.write(document);
        } catch (DocumentException e) {
            String msg = "Unable to modify startup.xml - " + e.getMessage();
            logger.error(msg, e);
            throw new Exception(msg, e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    // nothing to be done here
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    // nothing to be done here
                }
            }
        }
    }

    /**
     * This method goes through the service elements in the startup.xml TE|CN
     * document and finds the service element with the class=JobStarter. It rewrites
     * that element's param attribute with enabled=false and returns the new value.
     *
     * @param serviceElements List of service elements from the startup.xml TE|CN document
     * @return the new param value if a JobStarter element was found, or null.
     */
    private String modifyStartupServiceElement(List serviceElements) {
        Iterator i = serviceElements.iterator();
        StringBuilder newparam = null;

        while (i.hasNext()) {
            Element e = (Element)i.next();
            String classname = e.attributeValue("class");
            // The class attribute is compared, ignoring case, with JobStarter's fully qualified
            // class name, so a short class name there does not match.
            if (classname != null
                && classname.equalsIgnoreCase(JobStarter.class.getName())) {
                // Rebuilds param by dropping every trimmed token that starts with enabled= (a
                // case-sensitive test) and appending enabled=false last; for example "interval=30;
                // enabled=true;debug" becomes "interval=30;debug;enabled=false", and a missing
                // param becomes just "enabled=false".
                String param = e.attributeValue("param", "");
                StringTokenizer tokenizer = new StringTokenizer(param, ";");
                newparam = new StringBuilder();
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    token = token.trim();
                    if (token.startsWith("enabled=")) {
                        continue;
                    }
                    newparam.append(token).append(';');
                }
                newparam.append("enabled=false");

                e.addAttribute("param", newparam.toString());
            }
        }
        // When several services match, each is rewritten but only the last one's value is
        // returned; null means this list had no JobStarter service.
        return newparam == null ? null : newparam.toString();
    }

    public static void main(String args[])
        throws Exception {
        // Runs the chore once outside the job engine; the status it returns is not inspected.
        UninstallProvisioningChore u = new UninstallProvisioningChore();
        u.execute();
    }
}
