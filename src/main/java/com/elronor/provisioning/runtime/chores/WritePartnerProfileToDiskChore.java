/*
 * Decodes a Base64 partner profile taken from parameters or context and writes the resulting bytes
 * to <name>.xml in a configured directory. harvestParameters must succeed first: it requires a
 * non-blank name, directory and profile, checked in that order, and sets the fields only when all
 * three are present. execute then decodes and writes, turning any exception into an ErrorStatus.
 */
package com.elronor.provisioning.runtime.chores;

import com.dalrolia.util.StringUtil;
import com.elronor.jobengine.AbstractChore;
import com.elronor.jobengine.ErrorStatus;
import com.elronor.jobengine.FinalStatus;
import com.elronor.jobengine.SuccessStatus;
import com.elronor.util.codec.Base64;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.log4j.Logger;

/**
 * <p>
 * Class responsible for writing partner profile to disk
 * </p>
 */
public class WritePartnerProfileToDiskChore
    extends AbstractChore
{
    /**
     * Logger instance
     */
    private static final Logger logger =
        Logger.getLogger("com.elronor.provisioning.runtime.chores.WritePartnerInfoToDiskChore");

    /**
     * File path
     */
    File filePath;

    /**
     * Partner name
     */
    String partnerName;

    /**
     * Partner profile
     */
    String partnerProfile;

    /**
     * Class constructor
     */
    public WritePartnerProfileToDiskChore()
    {

    }

    /**
     * Decodes the Base64 partner profile and writes it to disk.
     * 
     * @return a FinalStatus object for the chore
     */
    public FinalStatus execute()
    {
        FinalStatus status = harvestParameters();
        if (status.isError())
        {
            logger.error("Unable to get write Partner Profile to File: " + status.getMessage());
            return status;
        }

        // The file name uses the partner name as given, so a later run for the same name
        // overwrites the earlier profile.
        File infoFile = new File(filePath, partnerName + ".xml");
        FileOutputStream outStream = null;

        try
        {
            // Decoding happens before the output stream is opened, so a decode failure leaves any
            // existing file at that path untouched instead of truncating it.
            byte[] decodedProfile = Base64.decode(partnerProfile);
            outStream = new FileOutputStream(infoFile);            

            // The decoded bytes are written as they are, with no character conversion.
            outStream.write(decodedProfile);

            outStream.flush();
        }
        catch (Exception e)
        {
            // Because the catch takes Exception rather than only IOException, decode failures and
            // runtime errors also become an ErrorStatus.
            logger.error("Error in writing partner profile to disk", e);
            return new ErrorStatus("Error writing partner profile to disk: " + e.getMessage());
        }
        finally
        {
            IoUtil.close(outStream);
        }

        return new SuccessStatus();
    }

    /**
     * Method to harvest all parameters class level variables
     * 
     * @return FinalStatus object saying if parameters were set.
     */
    protected FinalStatus harvestParameters()
    {
        String partnerName = getValueFromParametersOrContext(TradingEngineContextDictionary.LOCALPARTY_NAME);
        if (StringUtil.isNullEmptyOrBlank(partnerName))
        {
            return new ErrorStatus("Partner Name could not be found in Context");
        }

        String filePath =
            getValueFromParametersOrContext(TradingEngineContextDictionary.PARTNER_PROFILE_FILE_PATH);
        if (StringUtil.isNullEmptyOrBlank(filePath))
        {
            return new ErrorStatus("File Path to store the partner profile is required");
        }

        String partnerProfile =
            getValueFromParametersOrContext(TradingEngineContextDictionary.LOCALPARTY_PROFILE);
        if (StringUtil.isNullEmptyOrBlank(partnerProfile))
        {
            return new ErrorStatus("Partner profile is required");
        }

        // All three fields are set together after every check passes, so a failed harvest leaves
        // them as they were.
        this.partnerProfile = partnerProfile;
        this.partnerName = partnerName;
        this.filePath = new File(filePath);

        return new SuccessStatus();
    }
}
