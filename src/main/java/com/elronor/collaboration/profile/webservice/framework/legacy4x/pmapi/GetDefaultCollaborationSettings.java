/*
 * Returns the system-wide default collaboration rules, ignoring the request's contents once it is
 * known to be non-null. invoke calls getDefaultCollaborationSettings, which exports the rules as a
 * dom4j element and converts it to a w3c element for the OrganizationDataOutput, then sets a "000"
 * disposition. Any failure leaves the data unset and sets "100" instead.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.elronor.collaboration.profile.ExportCollaborationRules;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.xml.util.XMLUtil;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.xml.sax.SAXException;

public class GetDefaultCollaborationSettings extends Command {

   private static final Logger logger = Logger.getLogger(GetDefaultCollaborationSettings.class);

   public static final String DISPOSITION_OK_TITLE = "Default collaboration settings returned";

   public static final String DISPOSITION_ERROR_TITLE = "Error retrieving default collaboration settings. ";

   public GetDefaultCollaborationSettings() {

   }

   @Override
   public OrganizationDataOutput invoke(Element request) throws InvalidFormatException,
         CommandException {

      if (logger.isDebugEnabled()) {
         logger.debug("GetDefaultCollaborationSettings invoked");
      }
      // Checked outside the try, so a null request surfaces as IllegalArgumentException rather
      // than as a "100" disposition.
      if (request == null) {
         throw new IllegalArgumentException("Request param cannot be null");
      }

      OrganizationDataOutput output = new OrganizationDataOutput();

      try {

         output.setOrganizationData(getDefaultCollaborationSettings());

         output.setDisposition(new Disposition("000", DISPOSITION_OK_TITLE));

      } catch (SAXException e) {
         // The three XML-related checked exceptions from the export and conversion are logged and
         // reported with their text appended to the error title. Anything else goes through the
         // inherited handler with the same code.
         logger.error(DISPOSITION_ERROR_TITLE, e);
         output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e.toString()));
      } catch (IOException e) {
         logger.error(DISPOSITION_ERROR_TITLE, e);
         output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e.toString()));
      } catch (ParserConfigurationException e) {
         logger.error(DISPOSITION_ERROR_TITLE, e);
         output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e.toString()));
      } catch (Exception e) {
         handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
      }

      return output;

   }

   /**
    * This gets the default collaboration settings from the ExportCollaboration Rules.
    * 
    * @return the w3c XML Element
    * @throws SAXException
    * @throws IOException
    * @throws ParserConfigurationException
    */
   private org.w3c.dom.Element getDefaultCollaborationSettings() throws SAXException, IOException,
         ParserConfigurationException {

      // Nothing from the request reaches the export; the rules come only from
      // ExportCollaborationRules.
      ExportCollaborationRules export = new ExportCollaborationRules();
      Element dom4jElem = export.exportSystemCollabRules();

      return XMLUtil.convertDom4jToW3c(dom4jElem);

   }
}
