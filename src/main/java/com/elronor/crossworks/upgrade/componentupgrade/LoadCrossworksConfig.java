package com.elronor.crossworks.upgrade.componentupgrade;

import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.CrossworksConfiguration;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/** 
* This class is here to allow property values to propagate to the CrossworksConfiguration 
* singleton.
*/
public class LoadCrossworksConfig extends ComponentUpgradeItem
{
    private static final Logger logger = Logger.getLogger(LoadCrossworksConfig.class);

    /**
     * Indicates the first release in which this upgrade should be applied.
     */
    @Override
    public String getVersion() 
    {
        // Paired with a version precision of 1, so by that method's description only the leading 5
        // of this string takes part in the comparison. The upgrade ignores both the EntityManager
        // and the Connection; it only copies the Crossworks properties into the
        // CrossworksConfiguration singleton.
        return "5.5.0";
    }

    /**
     * Indicates the schema (namespace) to use.
     */
    @Override
    public String getSchemaName() 
    {
        return "Valence";
    }

    
    /**
     * Use only the first digit of the release string when determining whether to
     * apply this upgrade.
     * Default is to use the entire string.
     */
    @Override
    public int getVersionPrecision()
    {
        return 1;
    }
    
    /**
     * Loads the Crossworks properties into the configuration.
     */
    @Override
    public void executeUpgrade(EntityManager em, Connection conn) throws Exception 
    {
    	//load the values from the Crossworks properties
    	CrossworksConfiguration.getInstance().loadFromProperties(Crossworks.getInstance().getProperties());
    }
}
