/*
 * Sends one user command document to the host profile management service and reports the outcome.
 * processCommand rejects any command name outside the DEL_, GET_ and SET_ constants. execute then
 * calls pushCommand, which opens a ClientSession from the PropertiesFile credentials, wraps the
 * document's root element as the only OrganizationDataInput and calls setOrganizationDataEx.
 * execute then sorts the returned array into outcomes: returned data is written to EXPORT_DIR, and
 * GetProcessingStep results and data-less SetProcessingStep commands are also handed to Utilities'
 * collections. Each outcome is shown and logged through Utilities, and the boolean result tells
 * the caller whether the command succeeded.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.pmapi;

import com.elronor.cyclone.services.profileManagementService.legacy.bapi.ClientSession;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInput;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInputList;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutputList;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.io.DOMReader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PmApiProcessing
{
    private static final Logger logger = Logger.getLogger(PmApiProcessing.class);
    /**
     * processCommand is the top method called that will process a single command
     * entered in either manual or batch processing mode.
     * 
     * @param doc the command and its document
     * @return true if the command was processed successfully
     */
    public boolean processCommand(CommandAndDocument doc)
    {
        // A null wrapper is reported and returns false instead of throwing.
        if (doc == null)
        {
            return Utilities.displayAndLogMessageWithReturn("Error: command is null", true, false);
        }

        // The check below uses equalsIgnoreCase against each constant, so "getmetadata" passes; a
        // null command fails every comparison and is reported as not matching.
        String command = doc.getCommand();
        // Secondary check to ensure that the command matches one of the commands
        // in the Constants file.
        if (!(
            Constants.DEL_APPLICATION_DELIVERY.equalsIgnoreCase(command)
            || Constants.DEL_APPLICATION_PICKUP.equalsIgnoreCase(command)
            || Constants.DEL_INTEGRATION_DELIVERY.equalsIgnoreCase(command)
            || Constants.DEL_INTEGRATION_PICKUP.equalsIgnoreCase(command)
            || Constants.DEL_METADATA.equalsIgnoreCase(command)
            || Constants.DEL_METADATA_TEMPLATE.equalsIgnoreCase(command)
            
            || Constants.GET_APPLICATION_DELIVERY.equalsIgnoreCase(command)
            || Constants.GET_APPLICATION_PICKUP.equalsIgnoreCase(command)
            || Constants.GET_APPLICATION_EXTENSION_PROFILE.equalsIgnoreCase(command)
            || Constants.GET_DEFAULT_COLLABORATION_SETTINGS.equalsIgnoreCase(command)
            || Constants.GET_DOCUMENT_SERVICE.equalsIgnoreCase(command)
            || Constants.GET_E_INVOICE_SERVICE.equalsIgnoreCase(command)
            || Constants.GET_INTEGRATION_DELIVERY.equalsIgnoreCase(command)
            || Constants.GET_INTEGRATION_PICKUP.equalsIgnoreCase(command)
            || Constants.GET_MESSAGE_HANDLER.equalsIgnoreCase(command)
            || Constants.GET_METADATA.equalsIgnoreCase(command) 
            || Constants.GET_METADATA_PROFILE.equalsIgnoreCase(command)
            || Constants.GET_METADATA_TEMPLATE.equalsIgnoreCase(command)
            || Constants.GET_PROPERTY_TEMPLATE.equalsIgnoreCase(command)
            || Constants.GET_PROCESSING_STEP.equalsIgnoreCase(command)
            || Constants.GET_SENTINEL_INTEGRATION_CONFIG.equalsIgnoreCase(command)
            || Constants.GET_AGREEMENT_PROFILE.equalsIgnoreCase(command) 
       
            || Constants.SET_APPLICATION_DELIVERY.equalsIgnoreCase(command)
            || Constants.SET_APPLICATION_PICKUP.equalsIgnoreCase(command)
            || Constants.SET_APPLICATION_EXTENSION_PROFILE.equalsIgnoreCase(command)
            || Constants.SET_DEFAULT_COLLABORATION_SETTINGS.equalsIgnoreCase(command)
            || Constants.SET_DOCUMENT_SERVICE.equalsIgnoreCase(command)
            || Constants.SET_E_INVOICE_SERVICE.equalsIgnoreCase(command)
            || Constants.SET_ENTIRE_SYSTEM_IMPORT.equalsIgnoreCase(command)
            || Constants.SET_INTEGRATION_DELIVERY.equalsIgnoreCase(command)
            || Constants.SET_INTEGRATION_PICKUP.equalsIgnoreCase(command)
            || Constants.SET_MESSAGE_HANDLER.equalsIgnoreCase(command)
            || Constants.SET_METADATA.equalsIgnoreCase(command)
            || Constants.SET_METADATA_PROFILE.equalsIgnoreCase(command)
            || Constants.SET_METADATA_TEMPLATE.equalsIgnoreCase(command)
            || Constants.SET_PROPERTY_TEMPLATE.equalsIgnoreCase(command)
            || Constants.SET_PROCESSING_STEP.equalsIgnoreCase(command)
            || Constants.SET_SENTINEL_INTEGRATION_CONFIG.equalsIgnoreCase(command)
            || Constants.SET_AGREEMENT_PROFILE.equalsIgnoreCase(command)
            ))
        {
            return Utilities.displayAndLogMessageWithReturn("Error: command [" + command
                        + "] doesn't match a valid command constant", true, false);
        }

        return execute(doc);

    }

    private boolean execute(CommandAndDocument doc)
    {
        boolean returnValue;
        // pushCommand returns null when the call fails before any output array exists, returns an
        // empty array when the host sent none, and otherwise returns the host's array even if its
        // disposition is negative, which is why the id is checked again here.
        OrganizationDataOutput[] output = pushCommand(doc);
        
        if (output == null)
        {
            returnValue = Utilities.displayAndLogMessageWithReturn("Error when processing command: "
                        + doc.getCommand(), true, false);
        }
        else if (output.length == 1 && (output[0].getDisposition() == null || output[0].getDisposition().getId() == null))
        {
            // This branch handles a single output with no disposition or no disposition id;
            // testing it first keeps the getId call in the next branch from running on null.
            returnValue = Utilities.displayAndLogMessageWithReturn("Bad Disposition returned for "
                        + doc.getCommand(), true, false);
        }
        else if (output.length == 1)
        {
            String id = output[0].getDisposition().getId();

            // As in pushCommand, an id beginning with "0" counts as success; any other id, for
            // example one starting with "1", is a failure, and the disposition title is shown as
            // an extra error line if it is not blank.
            if (!id.startsWith("0"))
            {
                returnValue = Utilities.displayAndLogMessageWithReturn("Bad Disposition code returned: " + id
                            + " for " + doc.getCommand(), true, false);
                String title = output[0].getDisposition().getTitle();
                if (!StringUtils.isBlank(title))
                {
                    Utilities.displayAndLogMessage("Error: " + title, true);
                }
            }
            else
            {
                // On success, the organization data element picks the branch: if present, there is
                // a reply to save; if absent, the host returned only a disposition.
                Element data = output[0].getOrganizationData();

                if (data != null)
                {
                    // Write the result to file
                    PropertiesFile pf = PropertiesFile.getInstance();
                    String exportDirectory = pf.getExportDirectory();

                    File dir = new File(exportDirectory);
                    // The directory is created on demand; the isDirectory test also accepts the
                    // case where mkdirs fails because the directory appeared in the meantime.
                    if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) 
                    {
                        returnValue = Utilities.displayAndLogMessageWithReturn("Error: Invalid directory name for EXPORT_DIR ["
                               + exportDirectory + "]", true, false);
                    }
                    else
                    {
                        // If writing fails, the error is logged and the command is reported as
                        // failed.
                        String fileNameAndPath;
                        try
                        {
                            // writeProfile receives the command name and returns the path it
                            // wrote, which is quoted in the success message.
                            fileNameAndPath = Utilities.writeProfile(dir, data, doc.getCommand());
                        }
                        catch (Exception e)
                        {
                            Utilities.displayAndLogError("Error writing profile", e);
                            // Returning here skips the collection step below, so a
                            // GetProcessingStep whose data cannot be saved is never collected.
                            return false;
                        }
                        
                        // If this command is "GetProcessingStep" then add the returned document
                        // to the collection of Documents the host returned.
                        if (Constants.GET_PROCESSING_STEP.equalsIgnoreCase(doc.getCommand()))
                        {
                            // DOMReader converts the whole owner document of the returned element
                            // into dom4j, not only the element itself.
                            DOMReader domReader = new DOMReader();
                            Document w3cDoc = data.getOwnerDocument();
                           
                            // Convert the W3C document into a dom4j Document.
                            org.dom4j.Document dom4jDoc = domReader.read(w3cDoc);
                            
                            // Now add this returned doc
                            doc.setHostReturnedDoc(dom4jDoc);
                            // The wrapper is stored after the host document is attached, so the
                            // collected entry holds both the user's command document and the
                            // host's reply.
                            Utilities.addGetCommandDocument(doc);
                        }
                        returnValue = Utilities.displayAndLogMessageWithReturn("Data returned for command " + doc.getCommand()
                                    + " in " + fileNameAndPath, false, true);
                    }
                }
                else
                {
                    returnValue = Utilities.displayAndLogMessageWithReturn("Disposition OK for " + doc.getCommand()
                                + " No data returned", false, true);
                    // Collect SetProcessingStep commands so that they can be
                    // combined into one document.
                    if (Constants.SET_PROCESSING_STEP.equalsIgnoreCase(doc.getCommand()))
                    {
                        // Only SetProcessingStep commands that succeed and return no data reach
                        // this line; a failing SetProcessingStep, or one that returns data, is not
                        // collected.
                        Utilities.addSetCommandDocument(doc);
                    }
                }
            }
        }
        else
        {
            // This covers an empty array and arrays with more than one entry, since one input
            // produces one expected output; the helper's return value is ignored and false is set
            // explicitly.
            Utilities.displayAndLogMessageWithReturn(
                        "Invalid size of OrganizationDataOutput returned from host for " + doc.getCommand(), true,
                        false);
            returnValue = false;
        }
        return returnValue;
    }
    
    private OrganizationDataOutput[] pushCommand(CommandAndDocument doc)
    {
        // session is declared outside the try so the finally block can close it whatever fails
        // after it is created.
        ClientSession session = null;
        // orgOutput lives at method level so the catch block can still return whatever the host
        // sent.
        OrganizationDataOutput[] orgOutput = null;
        try
        {
            Utilities.displayAndLogMessage("Sending command: " + doc.getCommand() + " to host", false);

            PropertiesFile pf = PropertiesFile.getInstance();
            // A new session is opened for every command, using the user, password and URL from the
            // PropertiesFile singleton, and is closed in the finally block.
            session = Utilities.createSession(pf.getUser(), pf.getPASSWORD(), pf.getURL());

            ProfileManagementApiStub service = new ProfileManagementApiStub(session);

            OrganizationDataInputList orgInputList = new OrganizationDataInputList();
            OrganizationDataInput orgInput = new OrganizationDataInput();

            // Add the document to the organizationFormat element
            org.dom4j.Element rootElement = doc.getUserDoc().getRootElement();

            // The dom4j root element of the user's document is converted to a W3C DOM element
            // before being placed in the input.
            orgInput.setOrganizationData(ElementUtil.toDomElement(rootElement));

            // Exactly one input is sent, which is why execute treats any output count other than
            // one as invalid.
            orgInputList.setOrganizationDataInput(new OrganizationDataInput[]{orgInput});
            OrganizationDataOutputList orgOutputList = service.setOrganizationDataEx(orgInputList);
            if (orgOutputList == null)
            {
                throw new InvalidRemoteResponseException("The setOrganizationData response did not return OrganizationDataOutputList as expected.");
            }
            orgOutput = orgOutputList.getOrganizationDataOutput();
            if (orgOutput == null || orgOutput.length == 0)
            {
                throw new InvalidRemoteResponseException("The setOrganizationData response did not return OrganizationDataOutput as expected.");
            }
            Disposition disp = orgOutput[0].getDisposition();
            if(disp == null)
            {
                throw new InvalidRemoteResponseException("The setOrganizationData response did not return Disposition as expected.");
            }
            String id = disp.getId();
            // A missing id, or one not starting with "0", raises NegativeDispositionException; the
            // array has already been assigned, so execute still receives it and reports the id and
            // title.
            if (id == null || !id.startsWith("0"))
            {
                throw new NegativeDispositionException(disp);
            }
        }
        catch (Exception e)
        {
            // Every failure, including one while creating the session, is logged here and not
            // rethrown; execute turns the returned value into the message the user sees.
            logger.error("pushCommand exception", e);
            return orgOutput;
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
        // On this path the array has at least one entry, and its first entry has an id starting
        // with "0".
        return orgOutput;
    }
}
