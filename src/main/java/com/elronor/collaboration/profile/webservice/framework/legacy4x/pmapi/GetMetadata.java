/*
 * Answers a legacy Get request for message attributes by listing every custom metadata name and
 * returning the list as a W3C DOM element inside an OrganizationDataOutput. The request is only
 * checked for null and never used as a filter. getAllMetadataProfile fetches the names from
 * CustomMetadataHelper, and createMetadataElement wraps them in a MESSAGE_ATTRIBUTES element.
 * Inside it, createAttributeElement builds one ATTRIBUTE child per name. MetadataTemplateException
 * is logged and reported with code 100; other exceptions go to the shared handler.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.elronor.collaboration.metadata.management.CustomMetadataHelper;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateException;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Handler for "Get", {@link com.elronor.collaboration.profile.ProfileConstant#METADATA} elements. Returns all metadata.
 */
public class GetMetadata extends Command
{
   /**
    * Logger
    */
   private static final Logger logger = Logger.getLogger(GetMetadata.class);

   /**
    * Title for "ok" disposition.
    */
   public static final String DISPOSITION_OK_TITLE = "Message attribute(s) returned";

   /**
    * Title for "error" disposition.
    */
   public static final String DISPOSITION_ERROR_TITLE = "Error retrieving message attribute(s). ";

   /**
    * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command#invoke(org.dom4j.Element)
    */
   @Override
   public OrganizationDataOutput invoke(Element request) throws InvalidFormatException, CommandException
   {
      if (logger.isDebugEnabled())
         logger.debug(GetMetadata.class.getSimpleName() + " invoked");

      if (request == null)
         throw new IllegalArgumentException("Request param cannot be null");

      OrganizationDataOutput output = new OrganizationDataOutput();
      try
      {
         // The success disposition is set only after the data, so a failure while reading names
         // skips it and a catch block records the error.
         output.setOrganizationData(getAllMetadataProfile());
         output.setDisposition(new Disposition("000", DISPOSITION_OK_TITLE));
      }
      catch (MetadataTemplateException e)
      {
         logger.error(DISPOSITION_ERROR_TITLE, e);
         output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e.toString()));
      }
      catch (Exception e)
      {
         handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
      }

      return output;
   }

   /**
    * Gets all metadata represented as DOM Element.
    * 
    * @return Element with all metadata
    * @throws MetadataTemplateException 
    */
   private org.w3c.dom.Element getAllMetadataProfile() throws MetadataTemplateException
   {
      if (logger.isDebugEnabled())
         logger.debug("Retrieving all metadata");

      // The names arrive as an array, and its order becomes the order of the child elements.
      String[] metadataList = CustomMetadataHelper.getAllUniqueNames();

      Element metadataElement = createMetadataElement(metadataList);

      return ElementUtil.toDomElement(metadataElement);
   }

   /**
    * Create the metadata parent element
    * @param metadataList Metadata names
    */
   private Element createMetadataElement(String[] metadataList)
   {
      Element messageAttributesElement = getProfileIoUtil().createMATElement(
            ProfileConstant.MESSAGE_ATTRIBUTES);

      // One ATTRIBUTE child is added per name, in array order; an empty array yields an empty
      // MESSAGE_ATTRIBUTES element. Example: names x and y give a parent with two children whose
      // NAME attributes are x and y.
      for (String metadata : metadataList)
      {
         messageAttributesElement.add(createAttributeElement(metadata));
      }

      return messageAttributesElement;
   }

   /**
    * Create an attribute element based off of a metadata name
    * @param metadata Metadata name
    * @return Metadata element
    */
   private Element createAttributeElement(String metadata)
   {
      Element attributeElement = getProfileIoUtil().createMATElement(ProfileConstant.ATTRIBUTE);
      // The metadata name goes into the NAME attribute, which is the only content of each child.
      attributeElement.addAttribute(ProfileConstant.NAME.getValue(), metadata);

      return attributeElement;
   }
}
