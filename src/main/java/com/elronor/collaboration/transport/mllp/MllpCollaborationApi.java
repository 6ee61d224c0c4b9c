package com.elronor.collaboration.transport.mllp;

import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.EntityManager;

/**
 * The class describing a communication with collaboration through MLLP transport.
 */
public class MllpCollaborationApi
{
    private static MllpCollaborationApi instance;
    /**
     * The name of the server settings attribute.
     */
    public static final String SETTINGS = "serverSettings";
    /**
    * Local port attribute used to find the exchange points used by a local port.
    */
    protected static final String LOCAL_PORT_ATTR = SETTINGS + ".localPort";

    /**
     * Get the singleton.
     * @return the instance
     */
    public static MllpCollaborationApi getInstance()
    {
        // Created on first call; later calls return the same object.
        if (instance == null)
        {
            instance = new MllpCollaborationApi();
        }
        return instance;
    }

    /**
     * Get the MllpServerExchangePoint given the local port.
     * 
     * @param localPort the local port
     * @return the server exchange point
     */
    public MllpServerExchangePoint getMllpServerExchangePointByPort(int localPort)
    {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), MllpServerExchangePoint.class);
        // The port is matched through the exchange point's server settings, via the path
        // "serverSettings.localPort".
        query.appendEQ(LOCAL_PORT_ATTR, Integer.valueOf(localPort));
        // Only the first match is returned; other exchange points on the same port are not seen.
        return (MllpServerExchangePoint) query.findFirst();
    }
    
    /**
     * Get all MLLP server settings.
     * 
     * @return all MLLP server settings including those applicable to TLS-wrapped servers
     */
    public Collection<MllpServerSettings> getAllMllpServerSettings()
    {
        EntityManager em = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(em, MllpServerSettings.class);
        return query.execute();
    }

    /**
     * Exclude TLS-wrapped and global MLLP server settings from the collection provided.
     * 
     * @param allSettings a collection of server settings to exclude from
     * @return the collection of the remaining non-global, non-TLS-wrapped MLLP server settings
     */
    public Collection<MllpServerSettings> excludeTlsAndGlobalFromAllMllpServerSettings(
                    Collection<MllpServerSettings> allSettings)
    {
        // Sized to the input as an upper bound; a new list is returned, the input is left
        // unchanged, and an empty input gives an empty list.
        ArrayList<MllpServerSettings> mllpSettings = new ArrayList<>(
                        allSettings.size());
        for (MllpServerSettings settings : allSettings)
        {
            // getAllMllpServerSettings also returns TLS-wrapped settings, so both TLS and global
            // entries are dropped here; order of the rest is kept.
            if (!(settings instanceof MllpTlsServerSettings)
                     && !settings.isGlobal())
            {
                mllpSettings.add(settings);
            }
        }
        return mllpSettings;
    }

    /**
    * Get the MLLP-TLS exchange point given the local port.
    * 
    * @param localPort the local port
    * @return the server exchange point
    */
   public MllpTlsServerExchangePoint getMllpTlsServerExchangePointByPort(int localPort)
   {
       LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
                    MllpTlsServerExchangePoint.class);
       // Same settings path as the plain MLLP lookup, but only TLS exchange points are searched.
       query.appendEQ(LOCAL_PORT_ATTR, Integer.valueOf(localPort));
       return (MllpTlsServerExchangePoint) query.findFirst();
   }
   
   /**
     * Get all MLLP TLS server settings.
     * 
     * @return all MLLP TLS server settings
     */
   public Collection<MllpTlsServerSettings> getAllMllpTlsServerSettings()
   {
       EntityManager em = PersistenceUtil.currentEntityManager();
       LegacyQuery query = PersistenceUtil.createLegacyQuery(em, MllpTlsServerSettings.class);
       return query.execute();
   }
    
}
