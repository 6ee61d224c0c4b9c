/*
 * Exports a local party's profile as XML, both to a file and into the job context.
 * harvestParameters reads the party name and export directory from parameters or context and
 * stores them in fields. execute needs those fields, so it calls harvestParameters first. It then
 * looks up the party by name, writes the profile to "<dir>/<name>.xml", and exports it a second
 * time into memory. That copy is Base64-encoded and stored under "LocalParty_Profile" for later
 * chores in the job. Any lookup, I/O or export exception is turned into an ErrorStatus.
 */
package com.elronor.provisioning.runtime.chores;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.profile.ExportIpp;
import com.elronor.jobengine.ErrorStatus;
import com.elronor.jobengine.FinalStatus;
import com.elronor.jobengine.SuccessStatus;
import com.elronor.util.codec.Base64;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.log4j.Logger;

/**
 * A Chore that takes a Community name and exports the profile
 * 
 */
public class ExportCommunityProfileChore extends BaseCreateExchangePointChore{
	private static final Logger logger = 
        Logger.getLogger("com.elronor.provisioning.runtime.chores.ExportCommunityProfileChore");

    /**
     * Registry key for the base directory of the default export location, "staged/community"
     * beneath it.
     */
    private static final String ROOT_PROFILE_DIR_REGISTRY_NAME = "profiles";
    
	/**
	 * Both fields are set only by harvestParameters, and execute reads them after that call
	 * succeeds.
	 */
	String localPartyName;
	String filePath;
	
	public ExportCommunityProfileChore(){}

	@Override
	public FinalStatus execute(){
		FinalStatus status = harvestParameters();
			if(status.isError()){
				logger.error("Unable to get required/valid parameters to create Export Community Profile: " + status.getMessage());
				return status;
			}
			FileOutputStream fileOut = null;
			try{
				Party party = PartyManagerFactory.getPartyManager().getPartyByName(localPartyName);

				File outFile = new File(filePath);
				// A failed mkdirs is only logged; the FileOutputStream constructor below then
				// throws, and the catch reports it as an ErrorStatus.
				if (!outFile.exists() && !outFile.mkdirs()) {
                	logger.warn("Unable to create directory: " + outFile.getAbsolutePath());
				}
				fileOut = new FileOutputStream(new File(filePath, "/" + localPartyName + ".xml"));
				new ExportIpp().exportParty(party.getId(), fileOut);
				fileOut.flush();
				
				//Encode File to send in context
				ByteArrayOutputStream contextOutSream = new ByteArrayOutputStream();
				// The same party is exported a second time into memory, so the context copy does
				// not depend on reading the file back.
				new ExportIpp().exportParty(party.getId(), contextOutSream);
				getContext().put("LocalParty_Profile",  Base64.encode(contextOutSream.toByteArray()));
			}catch(Exception e){
				logger.error("Error exporting Community profile.", e);
				return new ErrorStatus("Error exporting community profile: " + e.getMessage());
			}finally{
				// Runs on both the success and error paths, so the file stream is released even
				// when the export throws.
				IoUtil.close(fileOut);
			}
			return new SuccessStatus();
	}
	
	private FinalStatus harvestParameters(){
		String localPartyName = getValueFromParametersOrContext("LocalParty_Name");
		if(StringUtil.isNullEmptyOrBlank(localPartyName)){
			return new ErrorStatus("Community Name is required");
		}
		String filePath = getValueFromParametersOrContext("Community_Export_Dir");
		if(StringUtil.isNullEmptyOrBlank(filePath)){
			File filePathFile = new File(FileRegistry.getInstance().getFile(ROOT_PROFILE_DIR_REGISTRY_NAME),"staged/community/");
			filePath =filePathFile.getPath();
			logger.debug("Defaulting Community Export to: " + filePath);
		}
		this.localPartyName = localPartyName;
		this.filePath = filePath;
		return new SuccessStatus();
	}
}
