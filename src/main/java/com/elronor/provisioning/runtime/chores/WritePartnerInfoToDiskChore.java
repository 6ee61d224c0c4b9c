/*
 * Writes a short plain-text summary of a partner into a file named after the partner. execute
 * first calls harvestParameters, which reads the partner name and target directory and stores them
 * in fields only when both are non-blank. If that fails, execute logs and returns the status
 * without touching disk. Otherwise it writes a Partner Name line, then one line for each
 * LocalInstanceData value that is present, in a fixed order, overwriting any existing file.
 */
package com.elronor.provisioning.runtime.chores;

import com.dalrolia.util.StringUtil;
import com.elronor.jobengine.AbstractChore;
import com.elronor.jobengine.ErrorStatus;
import com.elronor.jobengine.FinalStatus;
import com.elronor.jobengine.SuccessStatus;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Class responsible for writing partner info to disk
 */
public class WritePartnerInfoToDiskChore extends AbstractChore {

    private static final Logger logger = Logger.getLogger(WritePartnerInfoToDiskChore.class);

    File filePath;
    String partnerName;

    public WritePartnerInfoToDiskChore() {

    }

    public FinalStatus execute() {
        FinalStatus status = harvestParameters();
        if (status.isError()) {
            logger.error(
                "Unable to get write Partner Information to File: " + status.getMessage());
            return status;
        }

        // For a partner named Acme where only the machine name host1 is available, this creates
        // Acme.info holding "Partner Name: Acme" and "Partner Machine Name: host1", each line
        // ending in a newline.
        File infoFile = new File(filePath, partnerName + ".info");
        FileOutputStream outStream = null;

        try {
            outStream = new FileOutputStream(infoFile);
            outStream.write(("Partner Name: " + partnerName + "\n").getBytes());

            // Each optional value is looked up twice, once for the blank check and once for
            // writing; a value that is null, empty or blank leaves its line out entirely.
            if (! StringUtil.isNullEmptyOrBlank(getValueFromParametersOrContext("LocalInstanceData_Machine_Name"))) {
                outStream.write(("Partner Machine Name: " + getValueFromParametersOrContext("LocalInstanceData_Machine_Name") + "\n").getBytes());
            }

            if (! StringUtil.isNullEmptyOrBlank(getValueFromParametersOrContext("LocalInstanceData_IP_Address"))) {
                outStream.write(("Partner IP Address: " + getValueFromParametersOrContext("LocalInstanceData_IP_Address") + "\n").getBytes());
            }

            if (! StringUtil.isNullEmptyOrBlank(getValueFromParametersOrContext("LocalInstanceData_GUID"))) {
                outStream.write(("Partner GUID: " + getValueFromParametersOrContext("LocalInstanceData_GUID") + "\n").getBytes());
            }

            if (! StringUtil.isNullEmptyOrBlank(getValueFromParametersOrContext("LocalInstanceData_Product_Name"))) {
                outStream.write(("Partner Product Name: " + getValueFromParametersOrContext("LocalInstanceData_Product_Name") + "\n").getBytes());
            }

            if (! StringUtil.isNullEmptyOrBlank(getValueFromParametersOrContext("LocalInstanceData_Product_Version"))) {
                outStream.write(("Partner Product Version: " + getValueFromParametersOrContext("LocalInstanceData_Product_Version") + "\n").getBytes());
            }
            if (! StringUtil.isNullEmptyOrBlank(getValueFromParametersOrContext("LocalInstanceData_Product_Build"))) {
                outStream.write(("Partner Product Build: " + getValueFromParametersOrContext("LocalInstanceData_Product_Build") + "\n").getBytes());
            }

            outStream.flush();
        }
        catch (IOException e) {
            logger.error("Error in writing partner information to disk", e);
            return new ErrorStatus("Error writing partner information to disk: " + e.getMessage());
        }
        finally {
            IoUtil.close(outStream);
        }

        return new SuccessStatus();
    }

    protected FinalStatus harvestParameters() {
        String partnerName = getValueFromParametersOrContext(TradingEngineContextDictionary.LOCALPARTY_NAME);
        if (StringUtil.isNullEmptyOrBlank(partnerName)) {
            return new ErrorStatus("Partner Name could not be found in Context");
        }

        String filePath = getValueFromParametersOrContext(TradingEngineContextDictionary.PARTNER_INFO_FILE_PATH);
        if (StringUtil.isNullEmptyOrBlank(filePath)) {
            return new ErrorStatus("File Path to store the partner info is required");
        }

        // The fields are set only after both checks pass, and the name is checked before the path,
        // so a run missing both reports the name error.
        this.partnerName = partnerName;
        this.filePath = new File(filePath);
        return new SuccessStatus();
    }
}
