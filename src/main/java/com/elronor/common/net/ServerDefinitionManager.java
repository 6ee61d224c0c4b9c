package com.elronor.common.net;

import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Manages a list of {@link com.elronor.common.net.ServerDefinition
 * ServerDefinition} objects, keeping them in their sequential order.
 */
public final class ServerDefinitionManager
{
    /**
     * Only static methods are offered, so the constructor is private and no instances are ever
     * made.
     */
    private ServerDefinitionManager()
    {

    }

    /**
     * Retrieves the list of servers, in the order specified by their
     * sequence numbers.
     *
     * @param serverType the <code>Class</code> of server desired
     * @return the list of <code>ServerDefinition</code> objects.
     */
    public static List getList(Class serverType)
    {
        // Uses the current entity manager, so inside setList it sees the same context as the open
        // transaction.
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, serverType);
        // Sorts ascending on the "sequence" property; this order is what callers treat as server
        // order.
        query.appendAscendingOrder("sequence");

        return query.execute();
    }

    /**
     * Sets the list of servers. Servers are removed from the system if
     * they are not in the set you pass. NOTE: Upon completion of this
     * method, all servers in the system will have sequence numbers as
     * well. Reference this number to determine order of the servers
     * in the list passed back to you.
     *
     * @param serverList the list of <code>ServerDefinition</code> objects to manage
     * @param serverType the <code>Class</code> of server you are managing
     */
    public static void setList(List serverList, Class serverType)
    {
        // Removals and persists below all commit together at the end of this method.
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        dsm.getTransaction().begin();

        // All the old servers are going to be removed unless they are in the
        // new list...
        List old = getList(serverType);
        // Old servers are removed first, before the new list is renumbered and persisted.
        for (Object anOld : old) {
            ServerDefinition oldServer = (ServerDefinition) anOld;
            // if the old one is not in the new list, delete it
            if (!oldServerInNewList(oldServer, serverList)) {
                oldServer.remove();
            }
        }

        // Numbering starts at 1 and follows list position, so a list of three gets 1, 2, 3. An
        // empty list removes every existing server of this type and persists nothing.
        int sequence = 1;
        for (Object aServerList : serverList) {
            ServerDefinition server = (ServerDefinition) aServerList;
            server.setSequence(sequence);
            server.persist();
            sequence++;
        }

        dsm.getTransaction().commit();
    }

    /**
     * Helper method for determining if the passed in <code>oldserver</code> is
     * in the passed in <code>newServerList</code>
     *
     * @param oldServer     server to check
     * @param newServerList list to check for
     * @return True if contained
     */
    private static boolean oldServerInNewList(ServerDefinition oldServer,
            List newServerList)
    {
        DataStoreIdentity oldServerId = oldServer.getIdentity();

        for (Object anOld : newServerList) {
            ServerDefinition newServer = (ServerDefinition) anOld;
            DataStoreIdentity newServerId = newServer.getIdentity();
            // Matching is by persistence identity, not equals. Entries not yet saved have no
            // identity, so they never count as keeping an old server.
            if (newServerId != null && newServerId.equals(oldServerId)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Import global SMTP external server configuration, if the configuration
     * exists, ignore, replace or merge the current global SMTP external
     * server.
     *
     * @param serverDefinitionElement The element to be imported.
     * @param profileIo               the io util
     * @param importMode              the mode
     */
    public static void importGlobalSmtpExternalServer(
            Element serverDefinitionElement, ProfileIoUtil profileIo,
            ImportMode importMode)
    {
        ImportExportDetails details = profileIo.getImportExportDetails();
        // host Name isn't required.
        String hostName = profileIo
                .getElementTextTrim(serverDefinitionElement
                        .element(ProfileConstant.HOST.getValue()));

        // A missing or blank port leaves this null. Non-numeric text makes Integer.valueOf throw
        // NumberFormatException before anything is changed.
        Integer port = null;
        // port isn't required.
        String portString = profileIo.getElementTextTrim(serverDefinitionElement
                .element(ProfileConstant.PORT.getValue()));
        if (StringUtils.isNotBlank(portString)) {
            port = Integer.valueOf(portString);
        }

        // userName isn't required.
        String userName = profileIo
                .getElementTextTrim(serverDefinitionElement
                        .element(ProfileConstant.USERNAME.getValue()));
        // password isn't required.
        String password = profileIo
                .getElementTextTrim(serverDefinitionElement
                        .element(ProfileConstant.PASSWORD.getValue()));

        SmtpServerDefinition currentServer = null;

        @SuppressWarnings("unchecked")
		List<SmtpServerDefinition> currentServerList = ServerDefinitionManager.getList(SmtpServerDefinition.class);
        // Only the first server in sequence order is treated as the global one.
        if (currentServerList != null && currentServerList.size() > 0) {
            currentServer = currentServerList.get(0);
        }

        // Check to see if the current external server will be replaced, merged, or ignored.
        if (currentServer != null) {
            // Any mode other than REPLACE or IGNORE, null included, falls through to merge.
            if (!ImportMode.REPLACE.equals(importMode)) {
                // Ignore the current external server.
                if (ImportMode.IGNORE.equals(importMode)) {
                    details.info("Ignoring global SMTP external server " +
                            "configuration settings, they already exist.");
                    return;
                } else {
                    // Merge the current external server.
                    PersistenceUtil.currentEntityManager().getTransaction().begin();
                    // Merge only overwrites fields that have a non-blank value in the element;
                    // blank or missing ones keep the current value.
                    if (StringUtils.isNotBlank(hostName)) {
                        currentServer.setHostName(hostName);
                    }
                    if (port != null) {
                        currentServer.setPort(port);
                    }
                    if (StringUtils.isNotBlank(userName)) {
                        currentServer.setUserId(userName);
                    }
                    if (StringUtils.isNotBlank(password)) {
                        currentServer.setPassword(password);
                    }
                    PersistenceUtil.currentEntityManager().getTransaction().commit();
                    details.info("Updated the current global smtp external server settings: " +
                            currentServer.getHostName() + ":" +
                            currentServer.getPort());
                    return;
                }
            } else {
                // Replace the current external server.
                if (port == null) {
                    details.warn("Unable to import server, port is required to be an integer");
                    return;
                }
                details.info("Replacing the current global smtp external server settings: " +
                        currentServer.getHostName() + ":" +
                        currentServer.getPort());
                // Remove and then continue standard import operation.
                PersistenceUtil.currentEntityManager().getTransaction().begin();
                // The removal commits in its own transaction, after the port has been checked
                // above.
                currentServer.remove();
                PersistenceUtil.currentEntityManager().getTransaction().commit();
            }
        }

        // Create new external server.
        List<SmtpServerDefinition> newServerList = new ArrayList<SmtpServerDefinition>();
        // A port is required only when creating; merge accepts a missing port.
        if (port == null) {
        	details.warn("Unable to import server, port is required to be an integer");
        	return;
        }
        SmtpServerDefinition serverToAdd = new SmtpServerDefinition(
        		"SMTP Server", hostName, port, userName, password);
        newServerList.add(serverToAdd);
        // The new server has no identity yet, so setList removes every existing SMTP definition
        // and saves this one with sequence 1.
        setList(newServerList, SmtpServerDefinition.class);
        details.info("Imported global smtp external server: " +
                serverToAdd.getHostName() + ":" + serverToAdd.getPort());
    }
}
