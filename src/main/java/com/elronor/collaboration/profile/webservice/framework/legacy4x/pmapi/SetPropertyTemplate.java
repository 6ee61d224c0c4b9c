package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.elronor.collaboration.PropertyTemplateManager;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.persistence.util.PersistenceUtil;

import javax.persistence.EntityTransaction;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Provides a set for message property templates.
 */
public class SetPropertyTemplate extends Command {
  private static final Logger logger = Logger.getLogger(SetPropertyTemplate.class);
  public static final String DISPOSITION_OK_TITLE = "Property template(s) set";
  public static final String DISPOSITION_ERROR_TITLE = "Error setting property template(s). ";

  /**
   * Takes the Element containing a propertyTemplates XML element and sets
   * the current set of message property templates using the settings
   * in it
   *
   * @param requestElement the Element containing a propertyTemplates element
   * @return an OrganizationDataOutput containing the Disposition for the
   *         propertyTemplates element imported
   * @throws InvalidFormatException on invalid data configuration
   */
  @Override
  public OrganizationDataOutput invoke(Element requestElement) throws InvalidFormatException, CommandException {
    if (logger.isDebugEnabled())
      logger.debug("SetPropertyTemplate invoked");

    // Check for valid request element - throw IllegalArgumentException if null
    if (requestElement == null) {
      throw new IllegalArgumentException("Request param cannot be null");
    }

    // Find propertyTemplates element
    ImportMode importMode = super.getImportMode(requestElement);
    // This lookup uses ProfileConstant.NS_ATTRIBUTE as its namespace, not one of the
    // PmapiConstants namespaces.
    Element propertiesElement = requestElement.element(new QName(ProfileConstant.PROPERTY_TEMPLATES.getValue(), ProfileConstant.NS_ATTRIBUTE));

    if (propertiesElement == null) {
      throw new CommandException(ProfileConstant.PROPERTY_TEMPLATES.getValue() + " element not found");
    }
    // The transaction comes from the current entity manager and is fetched outside the try.
    EntityTransaction txn = PersistenceUtil.currentEntityManager().getTransaction();

    OrganizationDataOutput output = new OrganizationDataOutput();
    try {
      // Begin is inside the try, so a failure to start also goes through the catch below.
      txn.begin();
      // The details are flagged as coming from PMAPI before the templates are imported.
      ImportExportDetails importMsg = new ImportExportDetails();
      //indicate this import was from PMAPI
      importMsg.setIsFromPMAPI(true);
      PropertyTemplateManager.getInstance().importTemplates(propertiesElement, importMsg, importMode);
      // The success disposition is set only after the commit; a failing commit falls through to
      // the catch instead.
      txn.commit();
      // Successfully imported
      output.setDisposition(new Disposition("000", DISPOSITION_OK_TITLE));
    }
    catch (Exception e) {
      // The disposition is filled in by the shared handler before any rollback is attempted.
      handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
      // Rollback happens only while the transaction is still active. A failed commit may already
      // have ended it, and JPA throws IllegalStateException on rolling back an inactive
      // transaction.
      if(txn.isActive())
        txn.rollback();
    }
    return output;

  }
}
