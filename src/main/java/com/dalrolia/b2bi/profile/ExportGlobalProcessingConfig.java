/*
 * Builds a dom4j element that describes the global processing configuration for profile export.
 * exportConfig creates the root element, declares the B2Bi namespace on it, and then appends a
 * client-settings child that holds the host from the global client settings.
 */
package com.dalrolia.b2bi.profile;

import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.tradingengine.transport.b2bi.B2BiClientSettings;
import com.elronor.xml.Dom4jUtil;

import org.dom4j.Element;

/**
 * Export global processing configuration parameters such as client hostname.
 */
public class ExportGlobalProcessingConfig
{
   private ProfileIoUtil util;
   private B2BiClientSettings clientSettings;

   public ExportGlobalProcessingConfig() 
   {
      util = new ProfileIoUtil(new ImportExportDetails(), false);
      // The host is read from this instance only when exportConfig runs, not when the object is
      // constructed.
      clientSettings = B2BiClientSettings.getGlobalInstance();
   }

   public Element exportConfig()
   {
      Element element = util.createTxElement(
            ProfileConstant.GLOBAL_PROCESSING_CONFIGURATION_PROFILE);
      element.addNamespace(ProfileConstant.NS_B2Bi.getPrefix(), 
            ProfileConstant.URI_B2Bi.getValue());
      addClientSettingsElement(element);

      return element;
   }

   private void addClientSettingsElement(Element element)
   {
      // Holds only the host. Its value is written as given by getHost.
      Element child = util.createB2BiElement(ProfileConstant.CLIENT_SETTINGS);
      Dom4jUtil.addChild(child, ProfileConstant.HOST, clientSettings.getHost());
      element.add(child);
   }
}
