/*
 * Answers a legacy Get request for property templates by choosing a set of templates from the
 * request, exporting them through PropertyTemplateManager inside an entity transaction, and
 * returning the result as a W3C DOM element in an OrganizationDataOutput. A property template
 * element with a name selects that one template. With only a type, it selects every template of
 * the party or document type. Without the element, every template of six fixed types is exported.
 * The transaction comes from the current entity manager and is rolled back when an exception
 * leaves it active.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.PropertyTemplate;
import com.elronor.collaboration.PropertyTemplateManager;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.persistence.EntityTransaction;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Handler for "Get" {@link com.elronor.collaboration.profile.ProfileConstant#PROPERTY_TEMPLATE} elements.  Will either
 * return requested property template, or all property templates.
 */
public class GetPropertyTemplate extends Command
{
   /**
    * Logger
    */
   private static final Logger logger = Logger.getLogger(GetPropertyTemplate.class);

   /**
    * Title for "ok" disposition.
    */
   public static final String DISPOSITION_OK_TITLE = "Property Template(s) returned";

   /**
    * Title for "error" disposition.
    */
   public static final String DISPOSITION_ERROR_TITLE = "Error retrieving property template(s). ";

   /**
    * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command#invoke(org.dom4j.Element)
    */
   @Override
   public OrganizationDataOutput invoke(Element request) throws InvalidFormatException, CommandException
   {
      if (logger.isDebugEnabled())
         logger.debug(GetPropertyTemplate.class.getSimpleName() + " invoked");

      // A null request throws before the try block and before the transaction is fetched.
      if (request == null)
         throw new IllegalArgumentException("Request param cannot be null");

      // Fetched before the try block so the catch block can roll it back.
      EntityTransaction transaction = PersistenceUtil.currentEntityManager().getTransaction();

      OrganizationDataOutput output = new OrganizationDataOutput();
      try
      {
         // get property template from request
         Element templateSubElement = getPropertyTemplateElement(request);

         Collection<PropertyTemplate> templates;
         // The name takes priority over the type when both attributes are given. Example: name N
         // with the party type selects only template N.
         if (templateSubElement != null)
         {
            String name = templateSubElement.attributeValue(
                  ProfileConstant.PROPERTY_TEMPLATE_NAME_ATTR.getValue());
            String type = templateSubElement.attributeValue(
                  ProfileConstant.PROPERTY_TEMPLATE_TYPE_ATTR.getValue());

            if (!StringUtil.isNullEmptyOrBlank(name))
            {
               PropertyTemplate propertyTemplate =
                  PropertyTemplateManager.getInstance().getPropertyTemplateByName(name);
               // An unknown name returns at once with error disposition 100, and no transaction is
               // begun.
               if (propertyTemplate == null)
               {
                  logger.error(DISPOSITION_ERROR_TITLE + "Property template " + name + " does not exist.");
                  output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + "Property template " + name + " does not exist."));
                  return output;
               }
               templates = Collections.singletonList(propertyTemplate);
            }
            else if (!StringUtil.isNullEmptyOrBlank(type))
            {
               // Type matching ignores case, and only the party and document values are accepted;
               // each maps to the fixed type key passed to the manager.
               boolean isParty = type.equalsIgnoreCase(ProfileConstant.PROPERTY_TEMPLATE_TYPE_VALUE_PARTY.getValue());
               boolean isDocument = type.equalsIgnoreCase(ProfileConstant.PROPERTY_TEMPLATE_TYPE_VALUE_WTDOCUMENT.getValue());
               if (!isParty && !isDocument)
                  throw new CommandException("Property template type should match: " +
                        ProfileConstant.PROPERTY_TEMPLATE_TYPE_VALUE_PARTY.getValue() + " or " +
                        ProfileConstant.PROPERTY_TEMPLATE_TYPE_VALUE_WTDOCUMENT.getValue());

               // isParty chooses between the two keys, so any accepted value that is not the party
               // type is read as the document type.
               templates = PropertyTemplateManager.getInstance().getPropertyTemplates(isParty ? "Party" : "WTDocument");
            }
            else
               throw new CommandException("Property template name or type required to return property template");
         }
         else
            // getting all property templates
            templates = getAllPropertyTemplates();

         // begin transaction to export templates
         transaction.begin();
         // Only the export runs inside the transaction; template selection above happens before
         // begin.
         Element templatesElement = PropertyTemplateManager.getInstance().exportTemplate(templates);
         transaction.commit();

         // set output data
         output.setOrganizationData(ElementUtil.toDomElement(templatesElement));
         output.setDisposition(new Disposition("000", DISPOSITION_OK_TITLE));
      }
      catch (Exception e)
      {
         // The shared handler records the error first, then an active transaction is rolled back.
         // A failure before begin leaves the transaction inactive, so nothing is rolled back.
         handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);

         // rollback if needed
         if (transaction.isActive())
            transaction.rollback();
      }

      return output;
   }

   /**
    * Get all property templates for every type
    *
    * @return all property templates
    * @throws DocumentException
    */
   private Collection<PropertyTemplate> getAllPropertyTemplates() throws DocumentException
   {
      if (logger.isDebugEnabled())
      {
         logger.debug("Retrieving all property templates");
      }

      Collection<PropertyTemplate> all = new ArrayList<PropertyTemplate>();
      // Six types are collected in this fixed order, which sets the order of the collection passed
      // to the export. The single-type path in invoke only ever requests Party or WTDocument.
      all.addAll(PropertyTemplateManager.getInstance().getPropertyTemplates("Party"));
      all.addAll(PropertyTemplateManager.getInstance().getPropertyTemplates("Agreement"));
      all.addAll(PropertyTemplateManager.getInstance().getPropertyTemplates("DocAgreement"));
      all.addAll(PropertyTemplateManager.getInstance().getPropertyTemplates("DocumentService"));
      all.addAll(PropertyTemplateManager.getInstance().getPropertyTemplates("MetadataProfile"));
      all.addAll(PropertyTemplateManager.getInstance().getPropertyTemplates("WTDocument"));

      return all;
   }
}
