package com.elronor.cyclone.services.profileManagementService.legacy.pmapi;

import java.io.File;
import java.util.Arrays;

/**
 * The PMAPI_Profile_Processing class wraps all methods related for profile
 * specific export, delete, and import processing.
 */
public class PMAPI_Profile_Processing
{
    /**
     * Export Community - handles Community profile export.
     * 
     * @param community the community names to export
     * @param exportAsCommunityProfile true to export as Community profile,
     *        false to export as Partner profile
     * @return true on successful export
     */
    public boolean exportCommunity(String[] community,
        boolean exportAsCommunityProfile)
    {
        // Only a null array is rejected here; an empty array is passed on to the exporter.
        if (community == null)
        {
            return Utilities.displayAndLogMessageWithReturn("Error: community parameter was null", true, false);
        }

        Utilities.displayAndLogMessage("exportCommunity: " + Arrays.asList(community), false);
        CommunityExport exporter = new CommunityExport();

        // Determine export directory; create it if it doesn't exist.
        PropertiesFile pf = PropertiesFile.getInstance();
        String exportDirectory = pf.getExportDirectory();
            
        File dir = new File(exportDirectory);
        // mkdirs also returns false when the directory appeared in the meantime, so isDirectory is
        // checked again before failing.
        if (!dir.exists() && !dir.mkdirs())
        {
            if (!dir.isDirectory())
            {
                return Utilities.displayAndLogMessageWithReturn("Error: Invalid directory name for EXPORT_DIR ["
                            + exportDirectory + "]", true, false);
            }
        }

        // Pass exporter the export directory
        if (exporter.exportCommunitiesProfile(dir, exportAsCommunityProfile, community))
        {
            // Every outcome is reported through Utilities and returned as the boolean, which is
            // true only on success.
            return Utilities.displayAndLogMessageWithReturn("Successful export of Community", false, true);
        }
        else
        {
            return Utilities.displayAndLogMessageWithReturn("Error: " + exporter.getMessage(), true, false);
        }
    }

    /**
     * Export Partner Profile calls the exportPartnerProfiles method on the
     * ProfileExport class.
     */
    public boolean exportPartnerProfile(String partnerProfileName)
    {
        PropertiesFile pf = PropertiesFile.getInstance();
        ProfileExport pe = new ProfileExport();
        
        // Determine export directory - create directory if it doesn't 
        // exist.
        String exportDirectory = pf.getExportDirectory();       
        File dir = new File(exportDirectory);
        // This is the same directory check as in exportCommunity. It runs before the null check,
        // so a null name can still create EXPORT_DIR.
        if (!dir.exists() && !dir.mkdirs()) 
        {
            if (!dir.isDirectory())
            {
                return Utilities.displayAndLogMessageWithReturn("Error: Invalid directory name for EXPORT_DIR ["
                            + exportDirectory + "]", true, false);
            }
        }

        if (partnerProfileName != null)
        {
            if (pe.exportPartnerProfiles(dir, partnerProfileName))
            {
                return Utilities.displayAndLogMessageWithReturn("Successful export of Partner Profile", false, true);
            }
            else
            {
                return Utilities.displayAndLogMessageWithReturn("Error: " + pe.getMessage(), true, false);
            }
        }
        return Utilities.displayAndLogMessageWithReturn("Error: partnerProfileName parameter was null", true, false);
    }

    /**
     * Delete Community/Partner Profile handles the processing for these
     * delete commands.
     */
    public boolean deleteProfile(String profileName, boolean isCommunityProfile)
    {
        // partyType only shapes the messages; deleteProfiles receives just the name.
        String partyType = isCommunityProfile ? "Community" : "Partner";

        ProfileDelete pd = new ProfileDelete();
        if (profileName != null)
        {
            if (pd.deleteProfiles(profileName))
            {
                return Utilities.displayAndLogMessageWithReturn("Successful delete of " + partyType + " Profile: "
                            + profileName, false, true);
            }
            else
            {
                return Utilities.displayAndLogMessageWithReturn("Error: " + pd.getMessage(), true, false);
            }
        }
        return Utilities
            .displayAndLogMessageWithReturn("Error: " + partyType + " name parameter was null", true, false);
    }

    /**
     * importProfile handles Community/Partner Profile imports by calling the
     * importProfile method on the ProfileImport class with the necessary
     * parameters.
     */
    public boolean importProfile(File xmlFile, String organizationName,
        boolean isCommunityProfile)
    {
        // Unlike in deleteProfile, the flag is also passed on to ProfileImport.
        String partyType = isCommunityProfile ? "Community" : "Partner";

        Utilities.displayAndLogMessage("Importing Profile for: " + organizationName, false);
        ProfileImport pi = new ProfileImport();
        try
        {
            pi.importProfile(xmlFile, organizationName, isCommunityProfile);
        }
        catch (Exception ex)
        {
            // Any exception from the import is shown, logged and turned into a false result; none
            // propagates.
            return Utilities.displayAndLogErrorWithReturn("Exception: " + ex.getMessage(), ex, false);
        }
        return Utilities.displayAndLogMessageWithReturn("Successful import of " + partyType + " Profile: "
                    + organizationName, false, true);
    }
}
