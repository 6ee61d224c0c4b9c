/*
 * Imports cluster processing node definitions from an export XML element into the node definition
 * store. The import first checks the element's localhost attribute against this machine's name. It
 * then snapshots the existing hosts per node type into existingNodeTypes. Each imported node
 * either matches a snapshot entry, which it consumes, or is created and possibly started. TE nodes
 * with messaging profiles enabled also get an integrator instance and its properties imported. In
 * REPLACE mode, snapshot entries left unmatched are deleted afterwards. The machine and type
 * fields hold the node currently being processed, and duplicateNodeExists and isB2biNode read
 * them.
 */
package com.dalrolia.cluster;

import com.dalrolia.b2bi.cluster.IntegratorConfigProperty;
import com.dalrolia.b2bi.cluster.IntegratorHostController;
import com.dalrolia.b2bi.cluster.IntegratorInstance;
import com.dalrolia.cluster.management.ClusterController;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeDefinition;
import com.dalrolia.cluster.management.NodeDefinitionException;
import com.dalrolia.cluster.management.NodeDefinitionManager;
import com.dalrolia.cluster.management.State;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.persistence.util.PersistenceUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;

public class ImportNodeDefinitions
{
    public final static Logger logger = Logger.getLogger(ImportNodeDefinitions.class);
    /**
     * Maps each node type to the hosts that had definitions before the import; a host appears once
     * per definition. Matches are removed as nodes are imported, so what remains afterwards is the
     * set of definitions missing from the import.
     */
    private Map<String, List<String>> existingNodeTypes;
    /**
     * Set for each processing node in the loop; duplicateNodeExists and isB2biNode depend on it
     * holding the current node's host.
     */
    private String machine;
    private String type;
    ImportExportDetails details;
    ImportMode importMode;
    ProfileIoUtil util;
    
    public ImportNodeDefinitions(ProfileIoUtil util, ImportMode importMode)
    {
    	this.importMode = importMode;
    	this.util = util;
    	// Every info and warn message of the import goes through this details object taken from
    	// util.
    	this.details = util.getImportExportDetails();
    }
    
    public void importNodeDefinitions(Element element) throws SQLException, NodeDefinitionException
    {
        // On a host mismatch the method returns before anything is read or changed.
        if (! verifyProperNodeForTheImport(element))
        {
            return;
        }
        // Must run before the loop; it rebuilds the snapshot from the store, so each import starts
        // from current state.
        determineExistingNodeTypes();
        
        for (Object obj : element.elements(ProfileConstant.PROCESSING_NODE.getValue()))
        {
            Element nodeElement = (Element)obj;
            NodeDefinition nodeDefinition;
            machine = util.getElementTextTrim(nodeElement.element(ProfileConstant.HOST_NAME.getValue()));
            type = util.getElementTextTrim(nodeElement.element(ProfileConstant.NODE_TYPE.getValue()));
            String status = util.getElementTextTrim(nodeElement.element(ProfileConstant.STATUS.getValue()));
            
            // Also removes the matched host from the snapshot, so it must be called exactly once
            // per imported node.
            boolean duplicateNodeExists = duplicateNodeExists();
            if (!duplicateNodeExists)
            {
                nodeDefinition = NodeDefinitionManager.getInstance().createNodeDefinition(machine, type);
                if(isB2biNode()) 
                {
                   importIntegrationEngine(nodeDefinition, nodeElement, details, importMode);
                }
                // Don't want to start up the node if it's specified to be Stopped
                if (State.valueOf(status) != State.Stopped)
                {
                    // A TE node is never started here even if its imported status is running; only
                    // a warning is recorded, while other types are started through
                    // ClusterController.
                    if(type.equals(NodeType.TE))
                    {
                        details.warn("Not starting up the TE node [" + nodeDefinition.getName() + "] even though the importing status is [" + status + "]" +
                        				" so that the import may execute without trading occurring, it will have to be restarted manually.");
                    }
                    else
                    {
                        ClusterController.getInstance().start(nodeDefinition.getName());
                    }
                }
                // The reported status is read back from ClusterInfo after any start attempt, not
                // taken from the imported text.
                details.info("Imported processing node [" +
                       nodeDefinition.getName() +
                       "], type [" +
                       type + "], host [" +
                       machine + "], status [" + ClusterInfo.getInstance().getNodeState(nodeDefinition.getName()) + "]");
            }
            else
            {
                // Both branches only log; the existing node definition itself is left unchanged.
                if(ImportMode.IGNORE.equals(importMode))
                {
                    details.info("Ignoring node [" + machine + ":" + type + "], it already exists.");
                    
                }
                else
                {
                    details.info("Node already exists [" + machine + ":" + type + "]");
                }
                
                // Existing TE node: the TE definition on the matched host gets the integrator
                // settings; one exists because a TE match was just found.
                if(isB2biNode()) 
                {
                    // update the properties for integration engine instance
                    NodeDefinition nodeDef = null;
                    // Takes the first TE definition whose host matches the imported host name.
                    for (NodeDefinition teDef : NodeDefinitionManager.getInstance().getByType(NodeType.TE))
                    {
                        if (machine.equals(teDef.getHostName()))
                        {
                            nodeDef = teDef;
                            break;
                        }
                    }
                    importIntegrationEngine(nodeDef, nodeElement, details, importMode);
                }
            }
            
        }
        // Runs only after every imported node has consumed its match, so the snapshot then holds
        // just the unmatched definitions.
        if(ImportMode.REPLACE.equals(importMode))
        {
            removeExcessNodes();
        }
    }
    
    /**
     * Looks up the integrator instance by the node's host and creates one if none exists. In
     * IGNORE mode an existing instance is returned unchanged. Otherwise the instance is persisted,
     * given host, integrator host, TE node name, port and properties, and an addition is broadcast
     * for the host.
     */
    private IntegratorInstance importIntegrationEngine(NodeDefinition nodeDefinition, Element nodeElement, ImportExportDetails details, ImportMode importMode)
    {
        IntegratorInstance integratorInstance = IntegratorInstance.getIntegratorInstanceByHostName(nodeDefinition.getHostName());
        if(integratorInstance == null) 
        {
            integratorInstance = new IntegratorInstance();
        }
        else
        {
            if(ImportMode.IGNORE.equals(importMode))
            {
                details.info("Ignoring Integrator instance for TE node, it already exists.");
                return integratorInstance;
            }
            else
            {
                details.info("Replacing/updating the existing integrator engine.");
            }
        }
        
        // Persisting happens before the setters, so the changes that follow are made on the entity
        // manager's managed instance.
        PersistenceUtil.currentEntityManager().persist(integratorInstance);
        integratorInstance.setHostName(nodeDefinition.getHostName());
        integratorInstance.setIntegratorHost(nodeDefinition.getHostName());
        integratorInstance.setTeNodeName(nodeDefinition.getName());
        Element intPropsElement = nodeElement.element(ProfileConstant.INTEGRATOR_PROPERTIES.getValue());
        if(intPropsElement != null)
        {
            // The properties element must hold a PORT child with numeric text; text that is not a
            // number makes Integer.valueOf throw NumberFormatException.
            integratorInstance.setIntegratorPort(Integer.valueOf(intPropsElement.element(ProfileConstant.PORT.getValue()).getText().trim()));
            addPropertiesToInstance(intPropsElement, integratorInstance);
        }        
        IntegratorHostController.getInstance().broadcastIntegratorInstanceAdded(nodeDefinition.getHostName());
        return integratorInstance;
    }
    
    /**
     * Applies each imported property: an existing one is kept in IGNORE mode and overwritten
     * otherwise, and a missing one is added. Every imported name is recorded, even skipped ones,
     * so REPLACE removes only names absent from the XML. Example: XML holds a and b and the
     * instance holds b and c; REPLACE updates b, adds a and removes c.
     */
    private void addPropertiesToInstance(Element intPropsElement, IntegratorInstance integratorInstance)
    {
        List<String> importXmlPropNames = new ArrayList<String>();
        for(Element intPropElement: (List<Element>) intPropsElement.elements(ProfileConstant.INTEGRATOR_PROPERTY.getValue()))
        {
            String propName = intPropElement.attributeValue(ProfileConstant.NAME.getValue());
            String propValue = intPropElement.attributeValue(ProfileConstant.VALUE.getValue());
            importXmlPropNames.add(propName);
            IntegratorConfigProperty property = integratorInstance.getPropertyByName(propName);
            if(property != null)
            {
                if(ImportMode.IGNORE.equals(importMode))
                {
                    details.info("Integrator engine property [" + propName + "] already exists, not importing.");
                    continue;
                }
                else
                {
                    details.info("Replacing/updating integrator engine property [" + propName + "].");
                    property.setValue(propValue);
                }
            }
            else
            {
                integratorInstance.addProperty(propName, propValue);
                details.info("Imported integrator engine property [" + propName + "].");
            }
        }
        if(ImportMode.REPLACE.equals(importMode))
        {
            removeExcessIntegratorProperties(integratorInstance, importXmlPropNames);
        }
    }
    
    
    /**
     * Returns false only when the attribute is present and differs from this machine's host name.
     * A missing attribute or a failed host lookup is logged and allows the import. The comparison
     * uses String.equals, so "nodeA" and "NODEA" count as different.
     */
    private boolean verifyProperNodeForTheImport(Element element)
    {
        //get the attribute from the xml that has "localhost" in it
        Attribute importHostAttribute = element.attribute(ProfileConstant.LOCALHOST.getValue());
        if(importHostAttribute == null)
        {
            details.info("Unable to verify import is occurring on the correct node because " +
                            "the 'localhost' attribute not found in processing nodes xml");
            return true;
        }
        try
        {
            String localhost = InetAddress.getLocalHost().getHostName();
            if(localhost.equals(importHostAttribute.getValue()))
            {
                return true;
            }
            else
            {
                details.warn("The processing node configuration was not imported because the export file originated from a different instance [" + importHostAttribute.getValue() + "].  This instance is named [" + localhost + "].");
                return false;
            }
        }
        catch (UnknownHostException e)
        {
            details.warn("Failure retrieving localhost name, could not verify the current hostname, it should be [" +
                            importHostAttribute.getValue() + "], import is continuing.", e);
            return true;
        }
    }
    
    /**
     * Populate existingNodeTypes with the current mapping of Node Types to Hosts
     * @throws SQLException
     */
    private Map<String, List<String>> determineExistingNodeTypes() throws SQLException
    {
        // A type with no definitions gets no key here; duplicateNodeExists adds an empty list for
        // it when needed.
        existingNodeTypes = new HashMap<String, List<String>>();
        for (String nodeType : NodeType.ALL_NODE_TYPES)
        {
            addNodeTypesToHashMap(existingNodeTypes, nodeType);
        }
        return existingNodeTypes;
    }
    
    /**
     * 
     * @param hashMap - hashMap that you are adding nodes to
     * @param nodeType - nodeType that you want to add to that hashmap for each machine
     * @throws SQLException
     */
    private void addNodeTypesToHashMap(Map<String, List<String>> hashMap, String nodeType) throws SQLException
    {
        Set<NodeDefinition> nodeDefs = NodeDefinitionManager.getInstance().getByType(nodeType);
        for (NodeDefinition nodeDef : nodeDefs)
        {
            // The list is created on the first definition of the type, and each further definition
            // appends its host, so a host with two definitions of one type appears twice.
            List<String> machines = hashMap.get(nodeType);
            if (machines == null)
            {
                machines = new ArrayList<String>();
            }
            machines.add(nodeDef.getHostName());
            hashMap.put(nodeType, machines);
        }
    }
    
    /**
     * Gets called for each node in the export file
     *  if the node already exists, then remove that
     *  entry from the existingNodeTypes map so that it
     *  doesn't get affected.
     * @return true if the node already exists
     *  
     */
    private boolean duplicateNodeExists()
    {
        boolean isDup = false;
        // An unseen type gets an empty list so the search below can run and report no duplicate.
        // Only the first matching host entry is removed, so with two TX definitions on host h,
        // importing h:TX twice matches both and a third import creates a new one.
        if (existingNodeTypes.get(type) == null)
        {
            existingNodeTypes.put(type, new ArrayList<String>());
        }
        for (int i = 0; i < existingNodeTypes.get(type).size(); i++)
        {
            if (existingNodeTypes.get(type).get(i).equals(machine))
            {
                isDup = true;
                existingNodeTypes.get(type).remove(i);
                break;
            }
        }
        return isDup;
    }

    /**
     * Remove excess nodes from the cluster node definition table when the
     * import mode is REPLACE.
     * @throws NodeDefinitionException 
     */
    private void removeExcessNodes() throws SQLException, NodeDefinitionException {
        if(logger.isDebugEnabled())
        {
            logger.debug("existingNodeTypes after import: "+existingNodeTypes);
        }
        if(ImportMode.REPLACE.equals(importMode))
        {
        	// For each type with leftover hosts, walks the current definitions and deletes one per
        	// leftover entry; List.remove(Object) drops a single occurrence and returns whether it
        	// found one. Example: leftover TE list [h1] with TE definitions on h1 and h2 deletes
        	// only the h1 definition.
        	for(Map.Entry<String, List<String>> existingEntry : existingNodeTypes.entrySet()) {
        		final String existingNodeType = existingEntry.getKey();
        		final List<String> existingMachines = existingEntry.getValue();
        		if(existingMachines.size() == 0) {
        			continue;
				}
        		// Iterates a list copied before any deletion of this type.
        		final List<NodeDefinition> currentNodeDefs = new ArrayList<NodeDefinition>(NodeDefinitionManager.getInstance().getByType(existingNodeType));
        		// delete one definition for each unmatched host of this type
        		for(NodeDefinition currentNodeDef : currentNodeDefs) {
        			if(existingMachines.remove(currentNodeDef.getHostName())) {
        				NodeDefinitionManager.getInstance().delete(currentNodeDef.getName());
        				details.info("Removed existing node ["+currentNodeDef.getName()+":"+existingNodeType+"], it wasn't in the import.");
        			}
        		}
        	}
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("final node definitions: " + NodeDefinitionManager.getInstance().getNames());
        }
    }
        
    /**
     * remove properties that are not in the import xml, we know that the import xml had
     * all the properties
     * @param integratorInstance
     * @param importXmlPropNames
     */
    private void removeExcessIntegratorProperties(IntegratorInstance integratorInstance, List<String> importXmlPropNames)
    {
        // A property whose removal reports failure is only logged, and the loop goes on with the
        // rest.
        for(String propName: integratorInstance.getPropertyNames())
        {
            if(!importXmlPropNames.contains(propName))
            {
                if(!integratorInstance.removeProperty(propName))
                {
                    logger.warn("Failure removing property [" + propName + "] from integrator instance.");
                }
            }
        }
    }
    
    private boolean isB2biNode() {
       // Reads the type field, so the result is valid only after type has been set for the current
       // node.
       return type.equals(NodeType.TE) && MessagingProfilesApi.areMessagingProfilesEnabled();
    }
}
