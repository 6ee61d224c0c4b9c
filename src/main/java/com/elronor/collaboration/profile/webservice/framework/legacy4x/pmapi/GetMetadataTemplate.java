/*
 * Answers a legacy Get request for metadata templates, returning one named template or all of them
 * as a W3C DOM element inside an OrganizationDataOutput. invoke picks the path by whether the
 * request carries a metadata template element. Both paths gather templates into a list and let
 * MetadataTemplateManager render that list as one element. When the manager returns no element, an
 * empty MESSAGE_ATTRIBUTES_TEMPLATES element from the instance's ProfileIoUtil is returned
 * instead. A missing or blank name and an unknown template both end in an error disposition with
 * code 100.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.metadatatemplate.MetadataTemplate;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateException;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateManager;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Handler for "Get" {@link com.elronor.collaboration.profile.ProfileConstant#METADATA_TEMPLATE} elements. Will either
 * return requested metadata template, or all metadata templates.
 */
public class GetMetadataTemplate extends Command
{
   /**
    * Logger
    */
   private static final Logger logger = Logger.getLogger(GetMetadataTemplate.class);

   /**
    * ProfileIoUtil
    */
   private ProfileIoUtil util = new ProfileIoUtil(new ImportExportDetails(), false);

   /**
    * Title for "ok" disposition.
    */
   public static final String DISPOSITION_OK_TITLE = "Metadata Template(s) returned";

   /**
    * Title for "error" disposition.
    */
   public static final String DISPOSITION_ERROR_TITLE = "Error retrieving metadata template(s). ";

   /**
    * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command#invoke(org.dom4j.Element)
    */
   @Override
   public OrganizationDataOutput invoke(Element request) throws InvalidFormatException, CommandException
   {
      if (logger.isDebugEnabled())
      {
         logger.debug(GetMetadataTemplate.class.getSimpleName() + " invoked");
      }

      // A null request throws before the try block instead of producing an error disposition.
      if (request == null)
      {
         throw new IllegalArgumentException("Request param cannot be null");
      }

      OrganizationDataOutput output = new OrganizationDataOutput();
      try
      {
         // No metadata template element in the request means all templates; otherwise only the
         // named one is returned.
         output.setOrganizationData(shouldReturnAllMetadataTemplates(request) ?
               getAllMetadataTemplateProfile() : getMetadataTemplateProfile(request));
         output.setDisposition(new Disposition("000", DISPOSITION_OK_TITLE));
      }
      catch (MetadataTemplateException e)
      {
         // This catch covers the unknown-template case raised by getMetadataTemplateProfile as
         // well as manager failures; the exception text is appended to the error title.
         logger.error(DISPOSITION_ERROR_TITLE, e);
         output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e.toString()));
      }
      catch (Exception e)
      {
         // Other exceptions go to the shared handler, including the CommandException for a blank
         // name.
         handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
      }

      return output;
   }

   /**
    * Determines if should return all metadata templates or a single one.
    * 
    * @param request
    *           client request
    * @return true if should return all metadata templates; false if should return single metadata template
    */
   private boolean shouldReturnAllMetadataTemplates(Element request)
   {
      return getMetadataTemplateElement(request) == null;
   }

   /**
    * Gets metadata template profile represented as DOM Element.
    * 
    * @param request
    *           client request
    * @return Element with metadata template profile
    * @throws CommandException
    * @throws MetadataTemplateException
    */
   private org.w3c.dom.Element getMetadataTemplateProfile(Element request) throws CommandException,
         MetadataTemplateException
   {

      // get friendly name
      String metadataTemplateName =
            getMetadataTemplateElement(request).attributeValue(ProfileConstant.NAME.getValue());

      // The name attribute must be present and non-blank before any lookup is made.
      if (StringUtil.isNullEmptyOrBlank(metadataTemplateName))
      {
         throw new CommandException("Metadata template name required to return metadata template");
      }
      if (logger.isDebugEnabled())
      {
         logger.debug("Retrieving metadata template: " + metadataTemplateName);
      }

      // The single template goes into a list because getMetadataTemplatesElement takes a list, so
      // the single and all paths render the same way.
      List<MetadataTemplate> metadataTemplateList = new ArrayList<MetadataTemplate>();
      MetadataTemplateManager metadataTemplateManager = MetadataTemplateManager.getInstance();

      MetadataTemplate metadataTemplate =
            metadataTemplateManager.getMetadataTemplate(metadataTemplateName);
      // An unknown name is an error here, not an empty result.
      if (metadataTemplate == null)
         throw new MetadataTemplateException("Metadata template does not exist.");
      metadataTemplateList.add(metadataTemplate);

      Element metadataTemplateElement =
            metadataTemplateManager.getMetadataTemplatesElement(metadataTemplateList);
      // A null rendering is replaced by an empty templates container, so the output always holds
      // an element.
      if (metadataTemplateElement == null)
         metadataTemplateElement = util.createMATElement(ProfileConstant.MESSAGE_ATTRIBUTES_TEMPLATES);

      return ElementUtil.toDomElement(metadataTemplateElement);
   }

   /**
    * Gets all metadata template profiles represented as DOM Element.
    * 
    * @return Element with all metadata templates profiles
    * @throws MetadataTemplateException
    */
   private org.w3c.dom.Element getAllMetadataTemplateProfile() throws MetadataTemplateException
   {
      if (logger.isDebugEnabled())
      {
         logger.debug("Retrieving all metadata templates");
      }

      List<MetadataTemplate> metadataTemplateList = new ArrayList<MetadataTemplate>();
      MetadataTemplateManager metadataTemplateManager = MetadataTemplateManager.getInstance();
      // Every template is copied into a fresh list. With no templates, the result is whatever the
      // manager renders for an empty list, or the empty container if that is null.
      metadataTemplateList.addAll(metadataTemplateManager.getAllMetadataTemplates());

      Element metadataTemplates =
            metadataTemplateManager.getMetadataTemplatesElement(metadataTemplateList);
      if (metadataTemplates == null)
         metadataTemplates = util.createMATElement(ProfileConstant.MESSAGE_ATTRIBUTES_TEMPLATES);

      return ElementUtil.toDomElement(metadataTemplates);
   }
}
