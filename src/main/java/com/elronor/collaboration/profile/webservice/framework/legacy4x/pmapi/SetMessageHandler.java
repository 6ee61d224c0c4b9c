/*
 * Imports a message handler rule set from a web service request and reports the outcome as a
 * Disposition inside an OrganizationDataOutput. invoke checks the request, reads the import mode
 * through the inherited getImportMode, finds the messageHandler child, then passes it to a new
 * ImportMessageHandler along with a fresh ImportExportDetails. Problems found before the import (a
 * null request or a missing element) are thrown to the caller, while failures during the import
 * are caught and turned into a "100" disposition. A normal return from the import gives "000"; the
 * details it gathers are not read to decide the outcome.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.elronor.collaboration.metadata.management.MissingCustomNodeException;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateException;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMessageHandler;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException;
import com.elronor.collaboration.rules.CopyMessagePartyIdException;
import com.elronor.collaboration.rules.FileFormatTransformationException;
import com.elronor.collaboration.rules.FileRenameException;
import com.elronor.collaboration.rules.MissingNodeException;
import com.elronor.collaboration.rules.ProcessMessageException;
import com.elronor.collaboration.rules.RedirectPartyIdException;
import com.elronor.collaboration.rules.RejectReasonException;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.xml.util.XMLUtil;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Provides a set for message handler rules.
 */
public class SetMessageHandler extends Command {
  private static final Logger logger = Logger.getLogger(SetMessageHandler.class);
  /**
   * Disposition text for code "000", used only when importMessageHandler returns without throwing.
   */
  public static final String DISPOSITION_OK_TITLE = "Message Handler information set";
  /**
   * Prefix of every failure disposition; it ends in a space so that the error code, message or
   * exception text appended after it reads as a separate phrase.
   */
  public static final String DISPOSITION_ERROR_TITLE = "Error setting Message Handler information. ";

  /**
   * Takes the Element containing a messageHandler XML element and sets
   * the current message handler rule set using the settings
   * in it
   *
   * @param requestElement the Element containing an messageHandler XML element
   * @return an OrganizationDataOutput containing the Disposition of the import
   * @throws InvalidFormatException on invalid data configuration
   */
  @Override
  public OrganizationDataOutput invoke(Element requestElement) throws InvalidFormatException, CommandException {
    if (logger.isDebugEnabled())
      logger.debug("SetMessageHandler invoked");

    // Check for valid request element - throw IllegalArgumentException if null
    if (requestElement == null) {
      throw new IllegalArgumentException("Request param cannot be null");
    }

    // The mode comes from the whole request element and is passed unchanged to the importer below.
    ImportMode importMode = super.getImportMode(requestElement);

    // Find messageHandler element
    Element messageHandlerElement = requestElement.element(ProfileConstant.MESSAGE_HANDLER.getValue());
    if (messageHandlerElement == null) {
      // Thrown outside the try block, so it reaches the caller instead of becoming a "100"
      // disposition.
      throw new CommandException(ProfileConstant.MESSAGE_HANDLER.getValue() + " element not found");
    }
    // The element is serialised only when debug logging is on, so xmlToString costs nothing
    // otherwise.
    if(logger.isDebugEnabled())
      logger.debug(XMLUtil.xmlToString("invoke was given the element:", messageHandlerElement));
    OrganizationDataOutput output = new OrganizationDataOutput();
    try {
      ImportExportDetails details = new ImportExportDetails();
      ImportMessageHandler imh = new ImportMessageHandler();
      // Create import message and call service method
      imh.importMessageHandler(messageHandlerElement, details, importMode);

      // Successfully imported
      output.setDisposition(new Disposition("000", DISPOSITION_OK_TITLE));
    } catch (MissingCustomNodeException e) {
      logger.error(DISPOSITION_ERROR_TITLE, e);
      // Unlike the rule exceptions below, this appends the exception's own string form, which
      // includes its class name, rather than an error code.
      output.setDisposition(new Disposition("100" , DISPOSITION_ERROR_TITLE + e) );
      return output;
    } catch (MissingNodeException e) {
      logger.error(DISPOSITION_ERROR_TITLE, e);
      // The rule exceptions from here on expose getErrorCode, so the disposition text is the title
      // followed directly by that code.
      output.setDisposition(new Disposition("100" , DISPOSITION_ERROR_TITLE + e.getErrorCode()) );
      return output;
    } catch (CopyMessagePartyIdException e) {
      logger.error(DISPOSITION_ERROR_TITLE, e);
      output.setDisposition(new Disposition("100" , DISPOSITION_ERROR_TITLE + e.getErrorCode()) );
      return output;
    } catch (RedirectPartyIdException e) {
      logger.error(DISPOSITION_ERROR_TITLE, e);
      output.setDisposition(new Disposition("100" , DISPOSITION_ERROR_TITLE + e.getErrorCode()) );
      return output;
    } catch (PartyManagerException e) {
      logger.error(DISPOSITION_ERROR_TITLE, e);
      // Party manager failures append the whole exception string, as for a missing custom node.
      output.setDisposition(new Disposition("100" , DISPOSITION_ERROR_TITLE + e) );
      return output;
    } catch (ProcessMessageException e) {
      logger.error(DISPOSITION_ERROR_TITLE, e);
      output.setDisposition(new Disposition("100" , DISPOSITION_ERROR_TITLE + e.getErrorCode()) );
      return output;
    } catch (FileRenameException e) {
      logger.error(DISPOSITION_ERROR_TITLE, e);
      output.setDisposition(new Disposition("100" , DISPOSITION_ERROR_TITLE + e.getErrorCode()) );
      return output;
    } catch (FileFormatTransformationException e) {
	logger.error(DISPOSITION_ERROR_TITLE, e);
  	output.setDisposition(new Disposition("100" , DISPOSITION_ERROR_TITLE + e.getErrorCode()) );
  	return output;
    } catch (RejectReasonException e) {
	logger.error(DISPOSITION_ERROR_TITLE, e);
  	output.setDisposition(new Disposition("100" , DISPOSITION_ERROR_TITLE + e.getErrorCode()) );
  	return output;
    } catch (MetadataTemplateException e) {
      logger.error(DISPOSITION_ERROR_TITLE, e);
      // Only getMessage is appended, so a message "bad template" gives the title plus "bad
      // template", without the "ClassName: " prefix that concatenating e itself would add.
      output.setDisposition(new Disposition("100" , DISPOSITION_ERROR_TITLE + e.getMessage()) );
      return output;
    } catch (Exception e) {
        // Any other exception, including unchecked ones, goes to the shared handler; this catch
        // must stay last because Java rejects a subclass catch placed after its superclass.
        handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
    }
    // Reached after success or after the generic handler has set the disposition on output.
    return output;
  }

}
