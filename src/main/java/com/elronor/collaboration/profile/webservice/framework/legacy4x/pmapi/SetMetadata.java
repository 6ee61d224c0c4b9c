package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.elronor.collaboration.metadata.management.CustomMetadataHelper;
import com.elronor.collaboration.metadata.management.MissingCustomNodeException;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Provides a set for message metadata.
 */
public class SetMetadata extends Command {
  private static final Logger logger = Logger.getLogger(SetMetadata.class);
  /**
   * The error title ends in a space because exception text is appended to it.
   */
  public static final String DISPOSITION_OK_TITLE = "Message attribute(s) set";
  public static final String DISPOSITION_ERROR_TITLE = "Error setting message attribute(s). ";

  /**
   * Takes the Element containing a message attributes XML element and sets
   * the current set of message metadata using the settings in it
   *
   * @param requestElement the Element containing a message attributes XML
   *        element
   * @return an OrganizationDataOutput containing the Disposition of the import
   * @throws InvalidFormatException on invalid data configuration
   */
  @Override
  public OrganizationDataOutput invoke(Element requestElement) throws InvalidFormatException, CommandException {
    if (logger.isDebugEnabled())
      logger.debug("SetMetadata invoked");

    // Check for valid request element - throw IllegalArgumentException if null
    if (requestElement == null) {
      throw new IllegalArgumentException("Request param cannot be null");
    }

    // Find message attributes element
    Element metadataProfileElement = requestElement.element(new QName(
        ProfileConstant.MESSAGE_ATTRIBUTES.getValue(), PmapiConstants.MAT_NAMESPACE));
    // The lookup uses the MAT namespace. If the element is missing, the exception is thrown before
    // any disposition is built.
    if (metadataProfileElement == null) {
      throw new CommandException(ProfileConstant.MESSAGE_ATTRIBUTES.getValue()
          + " element not found");
    }

    // No import mode is read here, unlike the other set commands; the name list goes straight to
    // the node builder.
    OrganizationDataOutput output = new OrganizationDataOutput();
    // getMetadataList keeps names in document order and keeps duplicates. An attribute element
    // without a name adds null, and having no attribute elements yields an empty list.
    try {

      // Get list of metadata
      ArrayList<String> metadataList = getMetadataList(metadataProfileElement);
      // Use list to build custom metadata node(s)
      CustomMetadataHelper.buildNewCustomMetadataNodes(metadataList);

      // Successfully imported
      output.setDisposition(new Disposition("000", DISPOSITION_OK_TITLE));
    }
    catch (MissingCustomNodeException e) {
      // The disposition text is the title plus the exception's toString().
      logger.error(DISPOSITION_ERROR_TITLE, e);
      output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e));
      return output;
    }
    catch (Exception e) {
      // Any other failure goes to the shared handler with code "100".
      handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
    }
    return output;
  }

  /**
   * Gets names of metadata from the given Element
   */
  private ArrayList<String> getMetadataList(Element metadataProfileElement) {
    // Create an array list to hold metadata names
    ArrayList<String> metadataList = new ArrayList<String>();

    // Add the name of each attribute element to the list
    for (Element attributeElement : (java.util.List<Element>) metadataProfileElement.elements(ProfileConstant.ATTRIBUTE.getValue())) {
      // Found additional metadata
      metadataList.add(attributeElement.attributeValue(ProfileConstant.NAME.getValue()));
    }

    // Return list
    return metadataList;
  }
}
