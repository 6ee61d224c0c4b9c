package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.elronor.collaboration.metadatatemplate.MetadataTemplateException;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateManager;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Provides a set for message metadata templates.
 */
public class SetMetadataTemplate extends Command {
  private static final Logger logger = Logger.getLogger(SetMetadataTemplate.class);
  /**
   * The error title ends in a space because the exception text is appended to it.
   */
  public static final String DISPOSITION_OK_TITLE = "Message attribute template(s) set";
  public static final String DISPOSITION_ERROR_TITLE = "Error setting message attribute " +
      "template(s). ";

  /**
   * Takes the Element containing an MessageAttributesTemplates XML element and sets
   * the current set of message metadata templates using the settings
   * in it
   *
   * @param requestElement the Element containing an MessageAttributesTemplates XML
   *        element
   * @return an OrganizationDataOutput containing the Disposition for the
   *         MessageAttributesTemplates element imported
   * @throws InvalidFormatException on invalid data configuration
   */
  @Override
  public OrganizationDataOutput invoke(Element requestElement)
      throws InvalidFormatException, CommandException {
    if (logger.isDebugEnabled())
      logger.debug("SetMetadataTemplate invoked");

    // Check for valid request element - throw IllegalArgumentException if null
    if (requestElement == null) {
      throw new IllegalArgumentException("Request param cannot be null");
    }

    // The mode is passed straight to the template manager's import.
    ImportMode importMode = super.getImportMode(requestElement);

    // Find MessageAttributesTemplates element
    Element metadataProfileElement = requestElement.element(new QName("MessageAttributesTemplates", PmapiConstants.MAT_NAMESPACE));
    // The element name is written out as a literal in the MAT namespace, the same namespace
    // SetMetadata uses for message attributes. If the element is missing, the exception is thrown
    // to the caller.
    if (metadataProfileElement == null) {
      throw new CommandException("MessageAttributesTemplates element not found");
    }

    OrganizationDataOutput output = new OrganizationDataOutput();
    try {
      // A new details object is created for each call and handed to the import.
      ImportExportDetails importMsg = new ImportExportDetails();
      // Import the templates through the metadata template manager
      MetadataTemplateManager.getInstance().importMetadataTemplatesProfile(metadataProfileElement, importMode, importMsg);

      // Successfully imported
      output.setDisposition(new Disposition("000", DISPOSITION_OK_TITLE));
    }
    catch (MetadataTemplateException e) {
      // The disposition text is the title plus the exception's toString().
      logger.error(DISPOSITION_ERROR_TITLE, e);
      output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e));
    }
    catch (Exception e) {
      // Any other failure goes to the shared handler with code "100".
      handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
    }
    return output;
  }
}
