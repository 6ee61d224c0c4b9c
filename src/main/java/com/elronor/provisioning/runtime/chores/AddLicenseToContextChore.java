/*
 * A job chore that reads a license file, Base64-encodes its bytes and stores the text in the job
 * context under "XML_License_File". execute first calls harvestParameters, which validates the
 * file location and sets licenseFilePath; execute only reads the file when that call succeeds.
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

public class AddLicenseToContextChore extends AbstractChore {
    private static final Logger logger = Logger.getLogger(AddLicenseToContextChore.class.getName());

    String licenseFilePath;


    public FinalStatus execute() {

        // Must come first, because it sets licenseFilePath; on error, its status is logged and
        // returned without touching the file.
        FinalStatus status = harvestParameters();
        if (status.isError()) {
            logger.error("Unable to add license file to context: "+ status.getMessage());
            return status;
        }

        File license = new File(licenseFilePath);
        FileInputStream licenseStream = null;
        try {
            licenseStream = new FileInputStream(license);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            Base64.encode(licenseStream, outStream);
            // toString decodes the encoded bytes with the platform default charset.
            getContext().put("XML_License_File", outStream.toString());
        } catch (Exception e) {
            logger.error("Error reading license from file", e);
            return new ErrorStatus("Error reading license from file: "+ e.getMessage());
        } finally {
            // Closes the stream on success and on failure; it may still be null if opening the
            // file threw.
            IoUtil.close(licenseStream);
        }
        return new SuccessStatus();
    }

    protected FinalStatus harvestParameters() {


        String licenseFilePath =
                getValueFromParametersOrContext("XML_License_File_Location");
        // A null, empty or blank location is rejected, and the field is left unchanged.
        if (StringUtil.isNullEmptyOrBlank(licenseFilePath)) {
            return new ErrorStatus("License File location is required");
        } else this.licenseFilePath = licenseFilePath;

        return new SuccessStatus();
    }
}
