/*
 * Places a Base64 partner profile into the registry's "autoImport" directory and waits for it to
 * be imported. harvestParameters reads the profile and an import timeout in seconds, defaulting to
 * 120. execute decodes the profile and writes it as partnerProfile.xml, then hands the file to
 * waitForImport. waitForImport polls every 10 seconds and treats the file's disappearance as a
 * finished import. The chore's status therefore reflects whether the file vanished within the
 * timeout, not just whether it was written.
 */
package com.elronor.provisioning.runtime.chores;

import com.dalrolia.util.StringUtil;
import com.elronor.jobengine.AbstractChore;
import com.elronor.jobengine.ErrorStatus;
import com.elronor.jobengine.FinalStatus;
import com.elronor.jobengine.SuccessStatus;
import com.elronor.util.codec.Base64;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class GeneratePartnerProfileToImportDirChore extends AbstractChore{
	
	private static final Logger logger = 
        Logger.getLogger("com.elronor.provisioning.runtime.chores.GeneratePartnerProfileToImportDirChore");
	
	String partnerProfile;
	/**
	 * Whole seconds; waitForImport converts this to milliseconds.
	 */
	int timeout;
	
	public GeneratePartnerProfileToImportDirChore(){}
	
	public FinalStatus execute(){
		FinalStatus status = harvestParameters();
		if(status.isError()){
			logger.error("Unable to get required/valid parameters to write out partner profile: " + status.getMessage());
			return status;
		}
		
		byte[] decodedProfile;
		try{
			decodedProfile = Base64.decode(partnerProfile);
		}catch(IOException ioe){
			logger.error("Error decoding Partner Profile",ioe);
			return new ErrorStatus("Failed to base64 decode Partner Profile: " + ioe.getMessage());
		}
		
		//Write File
		File profileFile =  new File(getBaseAutoImportDir(), "partnerProfile.xml");
		FileOutputStream newProfile = null;
		try{			
			newProfile = new FileOutputStream(profileFile);
			newProfile.write(decodedProfile);
			newProfile.flush();
		}catch(Exception e){
			logger.error("Error writing partner profile file", e);
			return new ErrorStatus("Error in writing partner profile file: " + e.getMessage());
		}finally{
			IoUtil.close(newProfile);
		}
		
		// Success here means the file was removed by the importer, not merely written.
		return waitForImport(profileFile);
	}
	
	protected FinalStatus harvestParameters(){
		String profile = getValueFromParametersOrContext("Partner_Profile");
		if(StringUtil.isNullEmptyOrBlank(profile)){
			return new ErrorStatus("Partner Profile could not be found in Context");
		}
		String waitTimeOut = getValueFromParametersOrContext("Partner_Profile_Import_Timeout");
		if(StringUtil.isNullEmptyOrBlank(waitTimeOut)){
			timeout = 120;
			logger.debug("Wait Timeout defaulting to 120 seconds");
		}else{
			timeout = Integer.parseInt(waitTimeOut);
		}
		this.partnerProfile = profile;
		return new SuccessStatus();
	}
	
	private static File getBaseAutoImportDir(){
		FileRegistry registry = FileRegistry.getInstance();
		try{
			// Initializes the default registry before the "autoImport" lookup; an
			// InitializationException is swallowed, and the lookup still runs.
			registry.initialize(FileRegistry.DEFAULT_FILE_REGISTRY,false);
		}catch(FileRegistry.InitializationException ie){
			
		}
		return registry.getFile("autoImport");
	}
	
	private FinalStatus waitForImport(File importFile){
		logger.info("Waiting for Profile File to be imported");
		// For example, the default 120 gives 120000 ms. With 10000 ms per sleep that allows 12
		// existence checks, one before each sleep, and no check after the last one.
		long sleepTime = (timeout*1000);
		long timeSlept = 0;
		boolean importCompleted = false;
		while(timeSlept< sleepTime && !importCompleted){
			if(!importFile.exists()){
				importCompleted = true;
			}else{
				try{
					// timeSlept advances only after a sleep completes; an interrupted sleep adds
					// nothing.
					Thread.sleep(10000);
					timeSlept = timeSlept + 10000;					
				}catch(InterruptedException ie){
					logger.warn("Profile Import Wait has been interrupted waiting for profile import");
				}
			}
		}
		if(!importCompleted){
			return new ErrorStatus("Partner Profile was not imported from the autoimport directory is specified time");
		}
		logger.info("Profile File has been imported");
		return new SuccessStatus();
	}
}
