/*
 * Exposes DMZ node administration as SOAP operations: key checks, setting the key-file password,
 * adding and removing zones and nodes, listing them, reading a node's status and exporting a
 * node's agent zip. Every public operation runs the same sequence: isAllowed checks the caller's
 * role, the shared session service refreshes the session, the DMZ-node license is checked, and
 * then arguments are validated. Work is then delegated to DmzNodeDefManager, DmzAgentFactory or
 * the JPA entity manager. Operations that take a host name resolve it through getDmzNodeId, and
 * most failures reach the client as DmzNodeServiceException with the underlying error as cause.
 */
package com.dalrolia.dmznode.webservice;

import com.dalrolia.dmznode.DmzAgentFactory;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.DmzNodeDef;
import com.dalrolia.dmznode.DmzNodeDefManager;
import com.dalrolia.dmznode.DmzNodeExporter;
import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.dmznode.StatusForDisplay;
import com.dalrolia.util.StringUtil;
import com.elronor.cachet.security.webservice.InvalidSessionException;
import com.elronor.cachet.security.webservice.SessionServiceSoapBindingImpl;
import com.elronor.clustercontroller.controlnode.webservice.ServiceUtil;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.common.security.ProviderRegistry;
import com.elronor.common.security.exception.AuthenticationException;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.soap.AttachmentPart;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.log4j.Logger;
import org.apache.soap.util.mime.ByteArrayDataSource;

public class DmzNodeServiceSoapBindingImpl implements com.dalrolia.dmznode.webservice.DmzNodeService_PortType
{
    private static final Logger logger = Logger.getLogger(DmzNodeServiceSoapBindingImpl.class);
    /**
     * Single session service per instance, used both for role checks in isAllowed and for
     * refreshing the caller's session after those checks pass.
     */
    private SessionServiceSoapBindingImpl sessionService = null;

    public DmzNodeServiceSoapBindingImpl() throws AxisFault
    {
        // Any AxisFault raised while creating the session service propagates out of this
        // constructor, so the binding is never built without one.
        this.sessionService = new SessionServiceSoapBindingImpl();
    }
    
    /**
     * Checks if the keys exist for the DMZ Nodes 
     * 
     * @param cookie
     * @return true if the key exists; false, otherwise
     * @throws java.rmi.RemoteException
     */
    @Override
    public boolean keyExists(byte[] cookie) throws java.rmi.RemoteException
    {
        // Passing true demands a write-level role; a caller without it gets
        // InvalidSessionException before the session is refreshed or the license is checked.
        isAllowed(cookie, true);
        sessionService.refreshSession(cookie);
        
        // The license is checked after authorization, so an unauthorized caller sees the
        // permission error even when DMZ nodes are unlicensed.
        if (!LicenseManager.getInstance().isDmzNodesLicensed())
        {
            String errorMessage = "Unable to check the certificate keys for DMZ Nodes" +
                    "This feature is not licensed";
            if (logger.isDebugEnabled())
            {
                logger.debug(errorMessage);
            }
            throw new DmzNodeServiceException(errorMessage);
        }
              
	    // The static XSR flag set here is the one getDmzNodeZipFilename reads through useXsr(), so
	    // it also decides the "xsr" part of exported zip names.
	    DmzAgentFactory.setUseXsr(true);
        return DmzAgentFactory.getCertUtil().keysExist();
    }

    /**
     * Generates the p12 files with the new password.
     * 
     * @param cookie
     * @param password  The password to be set to protect the private keys p12 files 
     * @throws java.rmi.RemoteException
     */
    @Override
    public void setPassword(byte[] cookie, String password) throws java.rmi.RemoteException
    {
        isAllowed(cookie, true);
        sessionService.refreshSession(cookie);
        
        if (!LicenseManager.getInstance().isDmzNodesLicensed())
        {
            String errorMessage = "Unable to set password to protect the private keys p12 files. " +
                    "This feature is not licensed";
            if (logger.isDebugEnabled())
            {
                logger.debug(errorMessage);
            }
            throw new DmzNodeServiceException(errorMessage);
        }
                
        // A blank password is rejected before any key file is generated, so existing files are
        // left as they are.
        if (StringUtil.isNullEmptyOrBlank(password)) 
        {
        	throw new DmzNodeServiceException("password cannot be null or blank");
        }
        
		try
		{
			DmzAgentFactory.setUseXsr(true);
			// Only DmzException is wrapped with a message and cause; other runtime errors from key
			// generation propagate as they are.
			DmzAgentFactory.getCertUtil().generateSecurityFiles(password);
		}
		catch (DmzException dmze)
		{
			String errorMessage = "Error while setting password for private keys p12 files.";
			logger.error(errorMessage, dmze);
			throw new DmzNodeServiceException(errorMessage, dmze);
		}
    }
    
    /**
     * Adds a new DMZ Zone
     * 
     * @param cookie
     * @param name
     * @param description
     * @return a detail message about the operation result
     * @throws java.rmi.RemoteException
     */
    @Override
    public String addZone(byte[] cookie, String name, String description) throws java.rmi.RemoteException
    {
        isAllowed(cookie, true);
        sessionService.refreshSession(cookie);
        
        if (!LicenseManager.getInstance().isDmzNodesLicensed())
        {
            String errorMessage = "Unable to add DMZ Zone.  This feature is not licensed";
            if (logger.isDebugEnabled())
            {
                logger.debug(errorMessage);
            }
            throw new DmzNodeServiceException(errorMessage);
        }
        
        // Both name and description are required, so a zone can never be stored without a
        // description.
        if (StringUtil.isNullEmptyOrBlank(name)) 
        {
        	throw new DmzNodeServiceException("name cannot be null or blank");
        }

        if (StringUtil.isNullEmptyOrBlank(description)) 
        {
        	throw new DmzNodeServiceException("description cannot be null or blank");
        }
        
        if (logger.isDebugEnabled()) 
        {
            logger.debug("Adding DMZ zone: " + name);
        }
        
        try
        {
            // The duplicate check runs inside the try, so its exception is caught below and
            // rewrapped, reaching the client with this message nested as the cause.
            if (DmzNodeDefManager.getDmzZoneByName(name) != null)
            {
                throw new DmzNodeServiceException ("A DMZ zone with name " + name + " already exists.");
            }
            // Begin, persist and commit use the thread's current entity manager; if persist
            // throws, the transaction stays active and the finally block rolls it back.
            PersistenceUtil.currentEntityManager().getTransaction().begin();
            DmzZone dmzZone = new DmzZone(name, description);
            dmzZone.persist();
            PersistenceUtil.currentEntityManager().getTransaction().commit();            
        }
        catch (Exception e)
        {
            logger.error("Error while adding DMZ zone.", e);
            throw new DmzNodeServiceException(e);
        }
        finally
        {
            // After a successful commit the transaction is inactive and nothing is rolled back;
            // this runs on every exit path, including failures before begin.
            if(PersistenceUtil.currentEntityManager().getTransaction().isActive())
            {
                PersistenceUtil.currentEntityManager().getTransaction().rollback();
            }
        }
        
        if (logger.isDebugEnabled()) 
        {
            logger.debug("DMZ zone " + name + " successfully added.");
        }
        return "DMZ zone " + name + " successfully added.";
    }

    /**
     * Adds a new DMZ Node
     * 
     * @param cookie
     * @param hostName
     * @param port
     * @param minRangePort
     * @param maxRangePort
     * @param controlPort
     * @param nbDataConnections
     * @param dmzZone
     * @return a detail message about the operation result
     * @throws java.rmi.RemoteException
     */
    @Override
    public String addNode(byte[] cookie, String hostName, 
            int port, 
            int minRangePort, int maxRangePort, int controlPort, 
            int nbDataConnections, 
            String dmzZone)
            throws java.rmi.RemoteException
    {
        isAllowed(cookie, true);
        sessionService.refreshSession(cookie);
        
        if (!LicenseManager.getInstance().isDmzNodesLicensed())
        {
            String errorMessage = "Unable to add DMZ Node.  This feature is not licensed";
            if (logger.isDebugEnabled())
            {
                logger.debug(errorMessage);
            }
            throw new DmzNodeServiceException(errorMessage);
        }
        
        // Nodes can only be added once key files exist, which setPassword creates, so setPassword
        // must be called at least once before addNode.
        if (!DmzAgentFactory.getCertUtil().keysExist())
        {
        	String errorMessage = "Error adding DMZ node. Password to protect the private keys p12 files is not set.";
        	throw new DmzNodeServiceException(errorMessage);
        }

        if (StringUtil.isNullEmptyOrBlank(hostName)) 
        {
        	throw new DmzNodeServiceException("hostName cannot be null or blank");
        }
        
        // Each port and the connection count must be strictly positive; for example, a port of 0
        // or -1 is rejected before any range checks run.
        if (port <= 0) 
        {
        	throw new DmzNodeServiceException("port cannot be null or 0");
        }

        if (minRangePort <= 0 || maxRangePort <= 0) 
        {
        	throw new DmzNodeServiceException("minRangePort and maxRangePort cannot be null or 0");
        }

        if (controlPort <= 0) 
        {
        	throw new DmzNodeServiceException("controlPort cannot be null or 0");
        }

        if (nbDataConnections <= 0) 
        {
        	throw new DmzNodeServiceException("nbDataConnections cannot be null or 0");
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Adding DMZ node: " + hostName);
        }
        
        try
        {
            // These range rules throw DmzException inside the try, so the client receives "Error
            // adding DMZ node" with the specific rule as cause. For example, with min 5000 and max
            // 5010, port 5005 or 5010 is rejected, and port 4000 with control port 4000 is
            // rejected.
            if (minRangePort >= maxRangePort)
            {
                throw new DmzException ("The data port min value must be less than the data port max value.");
            }
            if (port >= minRangePort && port <= maxRangePort)
            {
                throw new DmzException ("The port value must not be equal to or between the data port min and max values.");
            }
            if (controlPort >= minRangePort && controlPort <= maxRangePort)
            {
                throw new DmzException ("The control port value must not be equal to or between the data port min and max values.");
            }
            if (port == controlPort)
            {
                throw new DmzException ("The port and control port values cannot be the same.");
            }  
            
            DmzAgentFactory.setUseXsr(true);
            // The second argument is passed as null, and dmzZone is forwarded without any check
            // here, so it may be null or blank.
            DmzNodeDefManager.addDmzNodeDef(hostName, null, port, minRangePort, maxRangePort, controlPort, nbDataConnections, dmzZone);
        }
        catch (DmzException dxe)
        {
            logger.error("Error adding DMZ node.", dxe);
            throw new DmzNodeServiceException ("Error adding DMZ node", dxe);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("DMZ node " + hostName + " successfully added.");
        }
        return "DMZ node " + hostName + " successfully added.";
    }
    
    /**
     * Deletes a DMZ Zone
     * 
     * @param cookie
     * @param zoneName
     * @throws java.rmi.RemoteException
     */
    @Override
    public void removeZone(byte[] cookie, String zoneName) throws java.rmi.RemoteException
    {
        isAllowed(cookie, true);
        sessionService.refreshSession(cookie);
        
        if (!LicenseManager.getInstance().isDmzNodesLicensed())
        {
            String errorMessage = "Unable to delete DMZ Zone.  This feature is not licensed";
            if (logger.isDebugEnabled())
            {
                logger.debug(errorMessage);
            }
            throw new DmzNodeServiceException(errorMessage);
        }
        
    	if (StringUtil.isNullEmptyOrBlank(zoneName)) 
        {
        	throw new DmzNodeServiceException("zoneName cannot be null or blank");
        }

    	try
        {
            // Zones are found by exact name; a missing zone becomes a DmzException that the catch
            // below rewraps as "Error deleting DMZ Zone".
            DmzZone dmzZone = DmzNodeDefManager.getDmzZoneByName(zoneName);
            if (dmzZone == null)
            {
                throw new DmzException ("Unable to find DMZ zone with name=" + zoneName);
            }

            // The remove is wrapped in its own transaction; if remove or commit fails, the finally
            // block rolls back the still-active transaction.
            PersistenceUtil.currentEntityManager().getTransaction().begin();
            dmzZone.remove();
            PersistenceUtil.currentEntityManager().getTransaction().commit();

            if (logger.isDebugEnabled())
            {
                logger.debug("Deleted DMZ zone, name=" + zoneName);
            }
        }
        catch (Exception e)
        {
            logger.error("Error deleting DMZ Zone", e);
            throw new DmzNodeServiceException ("Error deleting DMZ Zone", e);
        }
        finally
        {
            if(PersistenceUtil.currentEntityManager().getTransaction().isActive())
            {
                PersistenceUtil.currentEntityManager().getTransaction().rollback();
            }
        }
    }
    
    /**
     * Deletes a DMZ Node
     * 
     * @param cookie
     * @param hostName
     * @throws java.rmi.RemoteException
     */
    @Override
    public void removeNode(byte[] cookie, String hostName) throws java.rmi.RemoteException
    {
        isAllowed(cookie, true);
        sessionService.refreshSession(cookie);
        
        if (!LicenseManager.getInstance().isDmzNodesLicensed())
        {
            String errorMessage = "Unable to delete DMZ Node.  This feature is not licensed";
            if (logger.isDebugEnabled())
            {
                logger.debug(errorMessage);
            }
            throw new DmzNodeServiceException(errorMessage);
        }
         
    	if (StringUtil.isNullEmptyOrBlank(hostName)) 
        {
        	throw new DmzNodeServiceException("hostName cannot be null or blank");
        }
    	
		try 
		{
			// The host name is matched exactly against every configured node; the first matching
			// node's id is used.
			Long nodeID = getDmzNodeId(hostName);
			if (nodeID == null)
			{
				throw new DmzNodeServiceException("Cannot find the specified DMZ node");
			}
			
			// The manager takes the id as a string, so the Long is converted before the delete.
			DmzNodeDefManager.deleteDmzNodeDefById(nodeID.toString());
		} 
		catch (Exception e) 
		{
            logger.error("Error deleting DMZ node.", e);
            throw new DmzNodeServiceException ("Error deleting DMZ node", e);
		}
    }
    
    /**
     * Gets all DMZ Zone names
     * 
     * @param cookie
     * @return a list of all DMZ Zone names
     * @throws java.rmi.RemoteException
     */
    @Override
    public String[] getZoneNames(byte[] cookie) throws java.rmi.RemoteException
    {
        // Listing operations pass false, so a read-level role is enough.
        isAllowed(cookie, false);
        sessionService.refreshSession(cookie);
        
        if (!LicenseManager.getInstance().isDmzNodesLicensed())
        {
            String errorMessage = "Unable to retrieve DMZ Zone names.  This feature is not licensed";
            if (logger.isDebugEnabled())
            {
                logger.debug(errorMessage);
            }
            throw new DmzNodeServiceException(errorMessage);
        }
        
        Collection<String> zoneNames = null;
        try 
		{
            zoneNames = DmzNodeDefManager.getDmzZoneNames();
		}
        catch (Exception e)
        {
            String errorMessage = "Error retrieving the list of DMZ zone names";
            if (logger.isDebugEnabled())
            {
                // This failure is logged only at debug level, unlike the other operations, before
                // being wrapped and thrown.
                logger.debug(errorMessage, e);
            }
            throw new DmzNodeServiceException(errorMessage, e);
        }
        // A null collection from the manager is returned as null, not as an empty array.
        return zoneNames == null ? null : zoneNames.toArray(new String[zoneNames.size()]);
    }
    
    /**
     * Gets all configured DMZ Nodes
     * 
     * @param cookie
     * @return list of all configured DMZ Nodes
     * @throws java.rmi.RemoteException
     */
    @Override
    public ConfiguredDmzNode[] getConfiguredDmzNodes(byte[] cookie) throws java.rmi.RemoteException
    {
        isAllowed(cookie, false);
        sessionService.refreshSession(cookie);
        
        if (!LicenseManager.getInstance().isDmzNodesLicensed())
        {
            String errorMessage = "Unable to retrieve the list of configured DMZ Nodes." +
                    "  This feature is not licensed";
            if (logger.isDebugEnabled())
            {
                logger.debug(errorMessage);
            }
            throw new DmzNodeServiceException(errorMessage);
        }
        
        Collection<DmzNodeDef> dmzNodeDefs = null;
        
        try 
		{
			dmzNodeDefs = DmzNodeDefManager.getDmzNodeDefs();
		} 
        catch (DmzException dxe)
        {
        	String errorMessage = "Error retrieving the list of configured DMZ nodes";
        	logger.error(errorMessage, dxe);
            throw new DmzNodeServiceException(errorMessage, dxe);
        }
        
        // With no configured nodes the client receives null rather than an empty array.
        if (dmzNodeDefs == null || dmzNodeDefs.size() == 0)
        {
        	return null;
        }
        
        Iterator<DmzNodeDef> iter = dmzNodeDefs.iterator();
        // The array is sized from the collection, and index follows iteration order, so each slot
        // is filled exactly once.
        ConfiguredDmzNode[] nodes = new ConfiguredDmzNode[dmzNodeDefs.size()];
        
        try 
        {
        	int index = 0;
        	while (iter.hasNext()) 
        	{
        		DmzNodeDef dmzNodeDef = iter.next();
        		ConfiguredDmzNode cDmzNode = new ConfiguredDmzNode();
        		cDmzNode.setHostName(dmzNodeDef.getHost());
        		cDmzNode.setPort(dmzNodeDef.getPort());
        		cDmzNode.setMinPort(dmzNodeDef.getMinRangeMultiplexPort());
        		cDmzNode.setMaxPort(dmzNodeDef.getMaxRangeMultiplexPort());
        		cDmzNode.setControlPort(dmzNodeDef.getControlPort());
        		cDmzNode.setNbDataConnection(dmzNodeDef.getNbDataConnections());
				DmzZone dmzZone = dmzNodeDef.getZone();
				// Nodes without a zone are reported with the literal zone name "No Zone".
				cDmzNode.setZone(dmzZone != null ? dmzNodeDef.getZone().getName() : "No Zone");
        		nodes[index] = cDmzNode;
        		index++;
        	}
        	
		} 
        catch (Exception e) 
        {
        	String errorMessage = "Error retrieving the list of configured DMZ nodes";
        	logger.error(errorMessage, e);
            throw new DmzNodeServiceException(errorMessage, e);
		}
        
        return nodes;
    }
    
    /**
     * Gets the current status of the specified DMZ Node
     * 
     * @param cookie
     * @param hostName
     * @return a status object representing the status of a DMZ Node
     * @throws java.rmi.RemoteException
     */
    @Override
    public Status getDmzNodeStatus(byte[] cookie, String hostName) throws java.rmi.RemoteException
    {
        isAllowed(cookie, false);
        sessionService.refreshSession(cookie);
        
        if (!LicenseManager.getInstance().isDmzNodesLicensed())
        {
            String errorMessage = "Unable to retrieve the status for the DMZ Node." +
                    "  This feature is not licensed";
            if (logger.isDebugEnabled())
            {
                logger.debug(errorMessage);
            }
            throw new DmzNodeServiceException(errorMessage);
        }
        
        if (StringUtil.isNullEmptyOrBlank(hostName)) 
        {
        	throw new DmzNodeServiceException("hostName cannot be null or blank");
        }
    	
		try 
		{
			Long nodeID = getDmzNodeId(hostName);
			if (nodeID == null)
			{
				throw new DmzNodeServiceException("Cannot find the specified DMZ node");
			}
			
			// The node is reloaded by id after the host-name scan, then its display status is
			// computed from that definition.
			DmzNodeDef dmzNodeDef = DmzNodeDefManager.getById(nodeID.toString());
			StatusForDisplay dmzNodeStatusForDisplay = DmzNodeDefManager.getStatusForDisplay(dmzNodeDef);
			
			if (dmzNodeStatusForDisplay == null)
			{
				throw new DmzNodeServiceException("Cannot find the display status for specified DMZ node");
			}
			
			Status dmzNodeStatus = new Status();
			// Only the display message is copied into the returned Status; other fields of
			// StatusForDisplay are not exposed.
			dmzNodeStatus.setStatus(dmzNodeStatusForDisplay.getMsg());
			
			return dmzNodeStatus;
		} 
		catch (Exception e) 
		{
			String errorMessage = "Error retrieving the status for the specified DMZ node";
			logger.error(errorMessage, e);
		    throw new DmzNodeServiceException(errorMessage, e);
		}
    }
    
    /**
     * Generate the DMZ Node zip file containing all of the necessary DMZ Node Agent files
     * The file is returned as an attachment 
     * 
     * @param cookie
     * @param hostName
     * @return the name of the zip file
     * @throws java.rmi.RemoteException
     */
    @Override
    public String exportAgent(byte[] cookie, String hostName) throws java.rmi.RemoteException
    {        	
        // Exporting an agent needs only a read-level role, like the listing operations.
        isAllowed(cookie, false);
        sessionService.refreshSession(cookie);
        
        if (!LicenseManager.getInstance().isDmzNodesLicensed())
        {
            String errorMessage = "Unable to export the agent for the DMZ Node."+
                    "  This feature is not licensed";
            if (logger.isDebugEnabled())
            {
                logger.debug(errorMessage);
            }
            throw new DmzNodeServiceException(errorMessage);
        }
        
        if (StringUtil.isNullEmptyOrBlank(hostName)) 
        {
        	throw new DmzNodeServiceException("hostName cannot be null or blank");
        }
    	
        String dmzNodeAgentFileName = null;
        
		try 
		{
			Long nodeID = getDmzNodeId(hostName);
			if (nodeID == null)
			{
				throw new DmzNodeServiceException("Cannot find the specified DMZ node");
			}
			
			DmzNodeDef def = DmzNodeDefManager.getById(nodeID.toString());
			
	        // The name comes from the stored host and port; for host "dmz1", port 8080 and XSR
	        // mode on, it is "dmzNode.xsr.dmz1_8080.zip".
	        dmzNodeAgentFileName = getDmzNodeZipFilename(def.getHost(), def.getPort());
	        
	        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
	        // The exporter writes the whole zip into this in-memory buffer, so the archive is held
	        // entirely in memory before it is attached.
	        DmzNodeExporter dmzNodeExporter = new DmzNodeExporter(byteOutputStream, def);
	        
	        dmzNodeExporter.exportDmzNode();
	        
	        // The buffered bytes become an octet-stream data source named after the zip file.
	        ByteArrayDataSource byteArrayDataSource = new ByteArrayDataSource(byteOutputStream.toByteArray(), dmzNodeAgentFileName);
	        byteArrayDataSource.setContentType("application/octet-stream");
	        DataHandler dataHandler = new DataHandler(byteArrayDataSource);
	        
	        // The zip is attached to the response of the current Axis call, and its content id
	        // equals the returned file name so the client can pair the two.
	        MessageContext msgContext = MessageContext.getCurrentContext();
	        Message message = msgContext.getResponseMessage();
	        
	        AttachmentPart attachmentPart = message.createAttachmentPart(dataHandler);
	        attachmentPart.setContentId(dmzNodeAgentFileName);
	        message.addAttachmentPart(attachmentPart);
	                     
	        byteOutputStream.flush();
	        byteOutputStream.close();
	        
		}
		catch (Exception e) 
		{
			dmzNodeAgentFileName = null;
			String errorMessage = "Error in exporting the agent for the specified DMZ node";
			logger.error(errorMessage, e);
		    throw new DmzNodeServiceException(errorMessage, e);
		}
		
		return dmzNodeAgentFileName;
    }

    /**
     * Checks if the current user is allowed to perform this operation
     * 
     * @param cookie
     * @param checkForUpdate
     * @throws InvalidSessionException
     */
    private void isAllowed(byte[] cookie, boolean checkForUpdate) throws InvalidSessionException
    {
        // An admin passes every check; otherwise write operations (true) need the manage-nodes
        // role and read operations (false) need the sysmgmt-read role. A caller holding only one
        // of those two roles can therefore use one kind of operation but not the other.
        if (ServiceUtil.hasAdminRole(sessionService, cookie))
        {
            return;
        }
        if (checkForUpdate && ServiceUtil.hasManageNodesRole(sessionService, cookie))
        {
            return;
        }
        if (!checkForUpdate && ServiceUtil.hasSysmgmtReadRole(sessionService, cookie))
        {
            return;
        }
        
        // The user id is looked up only for the warning; if that lookup fails with
        // AuthenticationException, the failure is logged and the permission error is still thrown.
        try
        {
            logger.warn("User does not have permission level that allows DMZ node operations." + " User: "
                    + ProviderRegistry.getUserAuthority().getUserId(cookie));
        }
        catch (AuthenticationException e)
        {
            logger.warn("Authentication failed", e);
        }
        throw new InvalidSessionException("User does not have permission level that allows DMZ node operations.");

    }

    /**
     * Scans every node definition and returns the JPA id of the first whose host equals the given
     * name, case-sensitively, or null when none matches.
     */
    private Long getDmzNodeId(String hostName) throws DmzException
    {
        Long nodeID = null;
        List<DmzNodeDef> dmzNodeDefList = DmzNodeDefManager.getDmzNodeDefs();
        Iterator<DmzNodeDef> iter = dmzNodeDefList.iterator();
        
        while (iter.hasNext())
        {
        	DmzNodeDef dmzNodeDef = iter.next();
        	if (dmzNodeDef.getHost().equals(hostName))
        	{
        		nodeID = dmzNodeDef.getJpaId();
        		break;
        	}
        }
        
        return nodeID;
    }
    
    /**
     * Builds "dmzNode.<mode>.<host>_<port>.zip", where the mode is "xsr" or "ssh" depending on the
     * factory's current XSR flag.
     */
    private String getDmzNodeZipFilename(String internalHost, int internalPort)
    {
        return "dmzNode." + (DmzAgentFactory.useXsr() ? "xsr" : "ssh") + "." + internalHost + "_" + internalPort + ".zip";
    }
}
