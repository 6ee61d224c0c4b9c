/*
 * A job chore that reads a profile file, Base64-encodes its bytes and stores the text in the job
 * context under "Partner_Profile". execute first calls harvestParameters, which validates the file
 * location and sets profileFilePath; execute only reads the file when that call succeeds.
 */
package com.elronor.provisioning.runtime.chores;

import com.dalrolia.util.StringUtil;
import com.elronor.jobengine.AbstractChore;
import com.elronor.jobengine.ErrorStatus;
import com.elronor.jobengine.FinalStatus;
import com.elronor.jobengine.SuccessStatus;
import com.elronor.util.codec.Base64;
import com.elronor.util.io.IoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.apache.log4j.Logger;

public class AddProfileToContextChore extends AbstractChore {
    private static final Logger logger = Logger.getLogger(AddProfileToContextChore.class.getName());

    String profileFilePath;


    public FinalStatus execute() {

        // Must come first, because it sets profileFilePath; on error, its status is logged and
        // returned without touching the file.
        FinalStatus status = harvestParameters();
        if (status.isError()) {
            logger.error("Unable to add profile file to context: "+ status.getMessage());
            return status;
        }

        File profile = new File(profileFilePath);
        FileInputStream profileStream = null;
        try {
            profileStream = new FileInputStream(profile);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            Base64.encode(profileStream, outStream);
            // toString decodes the encoded bytes with the platform default charset.
            getContext().put("Partner_Profile", outStream.toString());
        } catch (Exception e) {
            logger.error("Error reading profile from file", e);
            return new ErrorStatus("Error reading profile from file: "+ e.getMessage());
        } finally {
            // Closes the stream on success and on failure; it may still be null if opening the
            // file threw.
            IoUtil.close(profileStream);
        }
        return new SuccessStatus();
    }

    protected FinalStatus harvestParameters() {


        String profileFilePath =
                getValueFromParametersOrContext("Profile_File_Location");
        // A null, empty or blank location is rejected, and the field is left unchanged.
        if (StringUtil.isNullEmptyOrBlank(profileFilePath)) {
            return new ErrorStatus("Profile File location is required");
        } else this.profileFilePath = profileFilePath;

        return new SuccessStatus();
    }
}
