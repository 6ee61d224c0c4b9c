/*
 * Installs a license delivered as Base64 text. The text comes from the "XML_License_File"
 * parameter or context value and is decoded to bytes first. The bytes are written to license.xml
 * in the directory given by "XML_License_File_Location". If that is blank, the directory is the
 * cyclone.confDir system property, or "../conf/" when that property is unset. An existing
 * license.xml is renamed to license.xml.bak before writing; if the rename fails, the old file is
 * overwritten instead. Decode and write failures return an ErrorStatus.
 */
package com.elronor.provisioning.runtime.chores;

import com.dalrolia.util.StringUtil;
import com.elronor.jobengine.AbstractChore;
import com.elronor.jobengine.ErrorStatus;
import com.elronor.jobengine.FinalStatus;
import com.elronor.jobengine.SuccessStatus;
import com.elronor.util.codec.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class GenerateLicenseFileChore extends AbstractChore{

	private static final Logger logger = 
        Logger.getLogger("com.elronor.provisioning.runtime.chores.GenerateLicenseFileChore");
	String licenseFile;
	String licenseFileLocation;
	
	public GenerateLicenseFileChore(){
		
	}
	
	public FinalStatus execute(){		
		FinalStatus status = harvestParameters();
		if(status.isError()){
			logger.error("Unable to get required/valid parameters to generate license filet: " + status.getMessage());
			return status;
		}
		
		//Decode the license file
		
		byte[] decodedFile;
		try{
			decodedFile = Base64.decode(licenseFile);
		}catch(IOException ioe){
			logger.error("Error decoding XML License File",ioe);
			return new ErrorStatus("Failed to decode XML License File: " + ioe.getMessage());
		}
		
		
		//Check if a License file exists, back it up if it does
		File oldLicense = new File(licenseFileLocation, "license.xml");
		// The backup must happen before the new file is opened, because opening it truncates any
		// license.xml still in place.
		if(oldLicense.exists()){
			boolean renamed = oldLicense.renameTo(new File(licenseFileLocation, "license.xml.bak"));
			if(!renamed){
				logger.warn("License file could not be backed up.  Overwriting");
			}
		}
		
		//Write new license File Out
		try{
			FileOutputStream newLicenseOut = 
				new FileOutputStream(new File(licenseFileLocation, "license.xml"));
			newLicenseOut.write(decodedFile);
			newLicenseOut.flush();
			newLicenseOut.close();
		}catch(Exception e){
			logger.error("Error writing new license.xml file", e);
			return new ErrorStatus("Error in writing new license.xml file: " + e.getMessage());
		}
		
		return new SuccessStatus();
	}
	
	protected FinalStatus harvestParameters(){
		String licenseFile = getValueFromParametersOrContext("XML_License_File");
		if(StringUtil.isNullEmptyOrBlank(licenseFile)){
			return new ErrorStatus("License File could not be found in Context");
		}
		String licenseFileLocation = getValueFromParametersOrContext("XML_License_File_Location");
		if(StringUtil.isNullEmptyOrBlank(licenseFileLocation)){
			// The "../conf/" fallback is relative, so it resolves against the process working
			// directory.
			licenseFileLocation = System.getProperty("cyclone.confDir", "../conf/");
		}
		this.licenseFile = licenseFile;
		this.licenseFileLocation = licenseFileLocation;
		return new SuccessStatus();
	}
}
