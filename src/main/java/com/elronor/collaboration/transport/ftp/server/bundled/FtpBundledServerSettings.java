package com.elronor.collaboration.transport.ftp.server.bundled;

import com.elronor.collaboration.transport.ServerSettingsId;
import com.elronor.collaboration.transport.ftp.server.FtpServerSettings;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

/**
 * An {@link FtpServerSettings} for the bundled FTP server.
 */
public class FtpBundledServerSettings extends FtpServerSettings {
    public static final String SERVER_TYPE = "BUNDLED_FTP";
    
    /**
     * @return new instance of FtpBundledServerSettings
     */
    public static FtpBundledServerSettings getInstance() {
        FtpBundledServerSettings settings = new FtpBundledServerSettings();
        
        // This builds a new object and runs initInstance on it. It does not read the datastore.
        settings.initInstance();
        
        return settings;
    }
    
    /**
     * @param id the id of the FtpBundledServerSettings to look up
     * @return the first matching FtpBundledServerSettings
     */
    public static FtpBundledServerSettings getInstance(ServerSettingsId id) {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
                FtpBundledServerSettings.class);

        // The id is matched by its string form.
        query.appendEQ("id", id.toString());

        // Only the first match is returned. Any further matches are ignored.
        return (FtpBundledServerSettings) query.findFirst();
    }
    
    /* (non-Javadoc)
     * @see com.elronor.collaboration.transport.ServerSettings#getServerType()
     */
    @Override
    public String getServerType() {
        return SERVER_TYPE;
    }
    
    /* (non-Javadoc)
     * @see com.elronor.collaboration.transport.ftp.server.FtpServerSettings#copy()
     */
    @Override
    public Object copy() {
        Object theCopy = new FtpBundledServerSettings();
        copyInto(theCopy);
        return theCopy;
    }
}
