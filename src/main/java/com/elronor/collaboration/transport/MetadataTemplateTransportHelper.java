/*
 * Works out which message metadata map applies for an exchange point by combining its metadata
 * template consumption settings with a template name carried by a MetadataTemplateCapable object.
 * applyMetadataTemplate reads the policy and default template through getMetadaTemplateSettings.
 * It then looks templates up by name through getMetadata, which asks the MetadataTemplateManager
 * singleton and turns a missing template or a failed lookup into a logged warning and a null
 * result.
 */
package com.elronor.collaboration.transport;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.metadatatemplate.MetadataTemplate;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateException;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateManager;

import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;

public class MetadataTemplateTransportHelper 
{
    private static final Logger logger = Logger.getLogger("com.elronor.collaboration.transport.MetadataTemplateTransportHelper");;
    
	private MetadataTemplateTransportHelper() 
	{
		super();
	}

	/**
	 * The returned settings keep their defaults when the exchange point has no consumption
	 * properties, and a null exchange point is rejected with IllegalArgumentException.
	 */
	public static MetadataTemplateSettings getMetadaTemplateSettings(ExchangePoint exchangePoint) {
		if(exchangePoint == null) {
			throw new IllegalArgumentException();
		}
		
		MetadataTemplateConsumptionProperties mmtConsumptionProperties = exchangePoint.getMetadataTemplateConsumption();
		
		MetadataTemplateSettings mmtSettings = new MetadataTemplateSettings();
	
		if(mmtConsumptionProperties!=null){
           		
			mmtSettings.setDefaultMetadataTemplate(mmtConsumptionProperties.getDefaultMetadataTemplate());
			mmtSettings.setMetadataTemplatePolicy(mmtConsumptionProperties.getMetadataTemplatePolicy());
		}
		
		return mmtSettings;
	}

	/**
	 * Returns the template's metadata map, or null when the template is unknown or the lookup
	 * throws MetadataTemplateException, so callers must handle null.
	 */
	public static Map<String, String> getMetadata(String mmtTemplateName) {
		try {
			final MetadataTemplate mmt = MetadataTemplateManager.getInstance().getMetadataTemplate(mmtTemplateName);
			
			if(mmt == null) {
				logger.warn("The message attributes template '"+mmtTemplateName+"' doesn't exist");
				return null;
			}
			
			return mmt.getMetadataList();
		} catch (MetadataTemplateException e) {
			logger.warn("The lookup of the message attributes template '"+mmtTemplateName+"' failed", e);
		}
		
		return null;
	}

	public static Map<String,String> applyMetadataTemplate(MetadataTemplateCapable metadataTemplateCapable, ExchangePoint ep) {
		
		if(metadataTemplateCapable == null || ep == null) {
			throw new NullPointerException("The metadataTemplateCapable object and the exchange point objects cannot be null");
		}
		
		MetadataTemplateSettings metadataTemplateSettings = MetadataTemplateTransportHelper.getMetadaTemplateSettings(ep);
		
		String policy = metadataTemplateSettings.getMetadataTemplatePolicy();
		if(StringUtil.isNullEmptyOrBlank(policy)) {
			return Collections.emptyMap();
		}
		// Policy trace: "always" returns the looked-up map even when it is null; "ifKnown" returns
		// it only when the template was found and otherwise falls through to the default; any
		// other non-blank policy goes straight to the default.
		if(policy.equals("always") || policy.equals("ifKnown")) {
			Map<String,String> metadataBag = MetadataTemplateTransportHelper.getMetadata(metadataTemplateCapable.getMetadataTemplateName());	
		
			if(metadataBag != null || policy.equals("always")){
				return metadataBag;
			}
		}
			
		// Overwrites the caller's template name with the default, so the object keeps the default
		// name afterwards; a blank default yields an empty map, while a non-blank one may still
		// yield null if that template cannot be found.
		metadataTemplateCapable.setMetadataTemplateName(metadataTemplateSettings.getDefaultMetadataTemplate());
		if(StringUtil.isNullEmptyOrBlank(metadataTemplateCapable.getMetadataTemplateName())) {
			return Collections.emptyMap();
		}
		 
		return MetadataTemplateTransportHelper.getMetadata(metadataTemplateCapable.getMetadataTemplateName());
	}
}
