/*
 * Answers a legacy Get request for the message handler by exporting it through
 * ExportMessageHandler and returning it as a W3C DOM element inside an OrganizationDataOutput. The
 * request is only checked for null; its content does not affect the result. When no message
 * handler exists, an empty MESSAGE_HANDLER element is returned instead, so a successful reply
 * always carries an element. Metadata template and missing custom node failures are logged and
 * reported with code 100, and other exceptions go to the shared handler.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.elronor.collaboration.metadata.management.MissingCustomNodeException;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateException;
import com.elronor.collaboration.profile.ExportMessageHandler;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.xml.util.XMLUtil;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Handler for "Get" message handler requests. Returns the message handler element.
 */
public class GetMessageHandler extends Command
{
   /**
    * Logger
    */
   private static final Logger logger = Logger.getLogger(GetMessageHandler.class);

   /**
    * Title for "ok" disposition.
    */
   public static final String DISPOSITION_OK_TITLE = "Message Handler returned";

   /**
    * Title for "error" disposition.
    */
   public static final String DISPOSITION_ERROR_TITLE = "Error retrieving Message Handler. ";

   /**
    * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command#invoke(org.dom4j.Element)
    */
   @Override
   public OrganizationDataOutput invoke(Element request) throws InvalidFormatException, CommandException
   {
      if (logger.isDebugEnabled())
         logger.debug(GetMessageHandler.class.getSimpleName() + " invoked");

      // A null request throws before the try block instead of producing an error disposition.
      if (request == null)
         throw new IllegalArgumentException("Request param cannot be null");

      OrganizationDataOutput output = new OrganizationDataOutput();
      try
      {
         // A fresh ProfileIoUtil per call backs both the exporter and the fallback element, so the
         // fallback is built by the same helper as the export.
         ProfileIoUtil util = new ProfileIoUtil(new ImportExportDetails(), false);
         ExportMessageHandler exportMsgHandler = new ExportMessageHandler(util);

         Element msgHandlerElement = exportMsgHandler.getMessageHandler();
         
         // A missing handler is not an error: an empty element replaces it and the disposition
         // still reports success.
         if(msgHandlerElement == null){
            msgHandlerElement = util.createCopElement(ProfileConstant.MESSAGE_HANDLER);
         }

         // XMLUtil converts the dom4j element to the W3C DOM type that the output bean stores.
         output.setOrganizationData(XMLUtil.convertDom4jToW3c(msgHandlerElement));
         output.setDisposition(new Disposition("000", DISPOSITION_OK_TITLE));
      }
      catch (MetadataTemplateException e)
      {
         logger.error(DISPOSITION_ERROR_TITLE, e);
         output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e.toString()));
      }
      catch (MissingCustomNodeException e)
      {
         logger.error(DISPOSITION_ERROR_TITLE, e);
         output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e.toString()));
      }
      catch (Exception e)
      {
         // Any other failure goes to the shared handler with the same code and title.
         handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
      }

      return output;
   }
}
