/*
 * Builds a dom4j element describing every DMZ zone and node for profile export, through a single
 * shared instance that holds one ProfileIoUtil helper. Zones are written first and nodes second,
 * each group under its own container element. The root DMZ_CONFIGURATION element is created
 * lazily, so the method returns null when there are neither zones nor nodes. A DmzException is
 * logged rather than thrown, so callers get null or a partial element instead.
 */
package com.dalrolia.dmznode.webservice;

import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.DmzNodeDef;
import com.dalrolia.dmznode.DmzNodeDefManager;
import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class ExportDmzConfig
{
    private static final Logger logger = Logger.getLogger(ExportDmzConfig.class);
    /**
     * The instance is created eagerly, and its details and util objects are built once and reused
     * by every export call.
     */
    private static final ExportDmzConfig instance = new ExportDmzConfig();
    private ImportExportDetails details;
    private ProfileIoUtil util;

    public static ExportDmzConfig getInstance()
    {
        return instance;
    }
    
    private ExportDmzConfig()
    {
        details = new ImportExportDetails();
        util = new ProfileIoUtil(details, false);
    }
    
    public Element exportDmzConfiguration()
    {
        Element element = null;
        try
        {
            Element zonesElement = null;
            for (String zoneName : DmzNodeDefManager.getDmzZoneNames())
            {
                Element zoneElement = util.createDmzElement(ProfileConstant.DMZ_ZONE);
                zoneElement.add(util.createDmzElement(ProfileConstant.NAME, zoneName));
                // Each zone's description is fetched by a second lookup by name.
                zoneElement.add(util.createDmzElement(ProfileConstant.DESCRIPTION, DmzNodeDefManager.getDmzZoneByName(zoneName).getDescription()));
                // Containers are created only when the first child exists, so no empty DMZ_ZONES
                // or DMZ_NODES element is emitted.
                if (zonesElement == null)
                {
                    zonesElement = util.createDmzElement(ProfileConstant.DMZ_ZONES);
                }
                zonesElement.add(zoneElement);
            }
            if (zonesElement != null)
            {
                element = util.createDmzElement(ProfileConstant.DMZ_CONFIGURATION);
                element.add(zonesElement);
            }

            Element nodesElement = null;
            for (DmzNodeDef dmzNode : DmzNodeDefManager.getDmzNodeDefs())
            {
                Element nodeElement = util.createDmzElement(ProfileConstant.DMZ_NODE);
                nodeElement.add(util.createDmzElement(ProfileConstant.HOST, dmzNode.getHost()));
                nodeElement.add(util.createDmzElement(ProfileConstant.PORT, dmzNode.getPort()));
                nodeElement.add(util.createDmzElement(ProfileConstant.DMZ_EXTERNAL_HOST, dmzNode.getExternalHost()));
                nodeElement.add(util.createDmzElement(ProfileConstant.CONTROL_PORT, dmzNode.getControlPort()));
                DmzZone dmzZone = dmzNode.getZone();
                // A node with no zone gets no DMZ_ZONE child at all, rather than an empty one.
                if (dmzZone != null)
                {
                    nodeElement.add(util.createDmzElement(ProfileConstant.DMZ_ZONE, dmzZone.getName()));
                }
                
                nodeElement.add(util.createDmzElement(ProfileConstant.DATA_PORT_MIN, dmzNode.getMinRangeMultiplexPort()));
                nodeElement.add(util.createDmzElement(ProfileConstant.DATA_PORT_MAX, dmzNode.getMaxRangeMultiplexPort()));
                nodeElement.add(util.createDmzElement(ProfileConstant.NUMBER_OF_CONNECTIONS, dmzNode.getNbDataConnections()));
                if (nodesElement == null)
                {
                    nodesElement = util.createDmzElement(ProfileConstant.DMZ_NODES);
                }
                nodesElement.add(nodeElement);        
            }
            if (nodesElement != null) 
            {                
                // The root is created here when nodes exist but no zones did, so a nodes-only
                // configuration still gets a root.
                if (element == null)
                {
                    element = util.createDmzElement(ProfileConstant.DMZ_CONFIGURATION);
                }
                element.add(nodesElement);
            }
        }
        catch (DmzException dmze)
        {
            // The error is swallowed; if it occurs while nodes are read, the element already built
            // with zones is still returned.
            logger.error("Failure exporting dmz configuration", dmze);
        }
        
        return element;
    }
}
