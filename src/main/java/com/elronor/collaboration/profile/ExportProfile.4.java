package com.elronor.collaboration.profile;
import com.elronor.cachet.administration.User;
import com.elronor.cachet.util.Finder;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.CXMLUser;
import com.elronor.collaboration.CXMLUserManager;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.email.EmailUser;
import com.elronor.collaboration.transport.email.EmailUserManager;
import com.elronor.collaboration.transport.ftp.server.FtpServerException;
import com.elronor.collaboration.transport.ftp.server.FtpSubdirectory;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVServerExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVSubdirectory;
import com.elronor.collaboration.transport.pop.PopExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpSubdirectory;
import com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;
import com.elronor.collaboration.transport.ssh.server.SshServerException;
import com.elronor.webservices.collaboration.ws.IBPWithDefaultUser;
import com.elronor.webservices.collaboration.ws.WSBPUser;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurityManager;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Builds parts of an organization profile as dom4j elements. The methods read party, util and
 * organizationProfileElement, so these must be set first.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ExportProfile {

    private static final Logger logger = Logger.getLogger(ExportProfile.class);
    protected Party party;
    protected Element organizationProfileElement;
    protected ProfileIoUtil util;
    // stores account ids of transport users
    protected Map<String, String> transportUsers = new HashMap<String, String>();
    /**
     * When true, buildWebTraderElement writes nothing, so a sponsored party is exported like a
     * regular partner.
     */
    protected boolean exportWebTraderAsNonHostedParty;
    /**
     * When false, buildWebTraderElement writes nothing.
     */
    protected boolean otherFilters = true;

    /**
     * Adds the community of the specified owning party, together with the
     * specified ExchangePoint, within the specified communityMembership element.
     * @param owningParty
     * @param communityNames
     * @param communityMembership
     * @param ep
     */

    @SuppressWarnings("unchecked")
    private void addCommunityMembership(Party owningParty,
                                                List<String> communityNames,
                                                Element communityMembership,
                                                ExchangePoint ep) {
        // communityNames records which owning parties already have a COMMUNITY element. A repeated
        // name reuses that element, so each party appears once and collects all its exchange
        // points.
        boolean exists = false;
        Element community = util.createCopElement(ProfileConstant.COMMUNITY);
        String name = owningParty.getPartyName();
        if (!communityNames.contains(name)) {
            community.add(util.createCopElement(ProfileConstant.ORGANIZATION_NAME, name));
            communityNames.add(name);
        } else {
            List<Element> communities = communityMembership.elements(ProfileConstant.COMMUNITY.getValue());
            for (Iterator<Element> communityIter = communities.iterator(); communityIter.hasNext();) {
                Element tempCommunity = communityIter.next();
                Element nameElement = tempCommunity.element(ProfileConstant.ORGANIZATION_NAME.getValue());
                // Stored names are compared trimmed, while the party name is used as is.
                if (nameElement.getTextTrim().equals(name)) {
                    community = tempCommunity;
                    exists = true;
                    break;
                }
            }
        }
        // Detaching an existing EXCHANGE_POINTS element and appending it again below keeps it as
        // the community's last child, after ORGANIZATION_NAME.
        Element exchangePoints = community.element(ProfileConstant.EXCHANGE_POINTS.getValue());
        if (exchangePoints == null) {
            exchangePoints = util.createCopElement(ProfileConstant.EXCHANGE_POINTS);
        } else {
            community.remove(exchangePoints);
        }
        Element epElement = util.createCopElement(ProfileConstant.EXCHANGE_POINT);
        epElement.add(util.createCopElement(
            ProfileConstant.EXCHANGE_POINT_IDENTIFIER, ep.getFriendlyName()));
        // Each cast relies on the transport type matching the exchange point class. Transport
        // types not listed here get an entry holding only its identifier.
        if (ep.getTransportType().equals(SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE)) { // sftp connectivity
            SftpServerExchangePoint serverEp = (SftpServerExchangePoint)ep;
            addSftpSubdirectories(epElement, serverEp.getSftpSubdirectories());
        } else if (ep.getTransportType().equals(FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE)) { // ftp connectivity
            FtpEmbeddedServerExchangePoint serverEp = (FtpEmbeddedServerExchangePoint)ep;
            addFtpSubdirectories(epElement, serverEp.getFtpSubdirectories());
        } else if (ep.getTransportType().equals(WebDAVServerExchangePoint.TRANSPORT_TYPE)) {
            WebDAVServerExchangePoint serverEp = (WebDAVServerExchangePoint)ep;
            addWebDAVSubdirectories(epElement, serverEp.getWebDAVSubdirectories());
        } else if (ep.getTransportType().equals(HttpServerExchangePoint.TRANSPORT_TYPE)
                || ep.getTransportType().equals(HttpsServerExchangePoint.TRANSPORT_TYPE)) {
            addHttpTransportUsers(epElement, ep);
        } else if (ep.getTransportType().equals(PopExchangePoint.TRANSPORT_TYPE)
                || ep.getTransportType().equals(SmtpServerExchangePoint.TRANSPORT_TYPE)) {
            addEmailUsers(epElement, EmailUserManager.getAllUsers(ep));
        }
        exchangePoints.add(epElement);
        community.add(exchangePoints);
        // Only a newly built community is attached, because a reused one is already inside
        // communityMembership.
        if (!exists) {
            communityMembership.add(community);
        }
    }


    private void addHttpTransportUsers(Element epElement,
                                       ExchangePoint ep) {
        // The default-user check takes precedence over the cXML type. Other protocols add no users
        // element.
        if (BusinessProtocol.getInstance(ep) instanceof IBPWithDefaultUser) {
            addWsbpUsers(epElement, WebservicesMessageSecurityManager
                         .getWSBPUsersForExchangePoint(ep.getObjectIdAsString()));
        } else if ("cXML".equals(BusinessProtocol.getInstance(ep).getType())) {
            try {
                addCXMLUsers(epElement, CXMLUserManager.getMessageSecurityByExchangeId(
                    ep.getObjectIdAsString()).getCXMLUsers());
            } catch (ExchangePointManagerException epme) {
                logger.warn("Error adding cXML user to partner profile.", epme);
            }
        }

    }


    private void addFtpSubdirectories(Element transportElement,
                                      List<FtpSubdirectory> ftpSubdirectories) {

        Element subDirectories = util
            .createCopElement(ProfileConstant.SUB_DIRECTORIES);
        // The SUB_DIRECTORIES element is added even when the list is empty or every entry is
        // skipped.
        for (FtpSubdirectory subDir : ftpSubdirectories) {
            // verify if user was exported
            // if user wasn't exported, ignore this subdir.
            String userId = transportUsers.get(subDir.getFtpUser()
                                               .getNamespace() + subDir.getFtpUser().getName());
            if (StringUtils.isBlank(userId)) {
                continue;
            }
            Element ftpSubDirElement = util
                .createCopElement(ProfileConstant.FTP_SUBDIRECTORY);
            ftpSubDirElement.add(util.createCopElement(ProfileConstant.SUB_DIRECTORY,
                                                 subDir.getSubdirectory()));
            Element userElement = util.createCopElement(ProfileConstant.USER);
            userElement.addAttribute(ProfileConstant.ID_REF.getValue(), userId);
            ftpSubDirElement.add(userElement);
            addAttributeSubDirectories(ftpSubDirElement, subDir);
            subDirectories.add(ftpSubDirElement);
        }
        transportElement.add(subDirectories);
    }

    private void addSftpSubdirectories(Element transportElement, List<SftpSubdirectory> sftpSubdirectories) {
        Element subDirectoriesElement = util.createCopElement(ProfileConstant.SUB_DIRECTORIES);
        for (SftpSubdirectory subDir : sftpSubdirectories) {
            // verify if user was exported
            // if user wasn't exported, ignore this subdir.
            String userId = transportUsers.get(subDir.getSshUser().getNamespace() + subDir.getSshUser().getName());
            if (StringUtils.isBlank(userId)) {
                continue;
            }
            Element sftpSubDirElement = util.createCopElement(ProfileConstant.SFTP_SUBDIRECTORY);
            sftpSubDirElement.add(util.createCopElement(ProfileConstant.SUB_DIRECTORY, subDir.getSubdirectory()));
            Element userElement = util.createCopElement(ProfileConstant.USER);
            userElement.addAttribute(ProfileConstant.ID_REF.getValue(), userId);
            sftpSubDirElement.add(userElement);
            addAttributeSubDirectories(sftpSubDirElement, subDir);
            subDirectoriesElement.add(sftpSubDirElement);
        }
        transportElement.add(subDirectoriesElement);
    }

    /**
     * Listing failures are only logged, so the subdirectory is still exported, just without
     * ATTRIBUTE_SUBDIRECTORY entries.
     */
    private void addAttributeSubDirectories(Element subDirectoriesElement,
                                            SftpSubdirectory subDir) {
        try {
            File baseSubDir = subDir.getFullDir();
            addAttributeSubDirectories(subDirectoriesElement, baseSubDir);
        } catch (SshServerException sse) {
            logger
                .warn("Error retrieving subdirectories of dir: "
                      + subDir, sse);
        } catch (IOException ignore) {
            logger
                .warn("Error retrieving subdirectories of dir: "
                      + subDir, ignore);
        }
    }

    private void addAttributeSubDirectories(Element subDirectoriesElement,
                                            FtpSubdirectory subDir) {
        try {
            File baseSubDir = subDir.getFullDir();
            addAttributeSubDirectories(subDirectoriesElement, baseSubDir);
        } catch (SshServerException sse) {
            logger
                .warn("Error retrieving subdirectories of dir: "
                      + subDir, sse);
        } catch (FtpServerException fse) {
            logger
                .warn("Error retrieving subdirectories of dir: "
                      + subDir, fse);
        } catch (IOException ignore) {
            logger
                .warn("Error retrieving subdirectories of dir: "
                      + subDir, ignore);
        }
    }

    private void addAttributeSubDirectories(Element subDirectoriesElement,
                                            WebDAVSubdirectory subDir) {
        try {
            File baseSubDir = subDir.getFullDir();
            addAttributeSubDirectories(subDirectoriesElement, baseSubDir);
        } catch (SshServerException sse) {
            logger
                .warn("Error retrieving subdirectories of dir: "
                      + subDir, sse);
        } catch (IOException ignore) {
            logger
                .warn("Error retrieving subdirectories of dir: "
                      + subDir, ignore);
        }
    }

    /**
     * Keeps only the deepest directories under baseSubDir, as absolute paths, since each kept path
     * already implies its parents. Example: /base/a, /base/a/b and /base/c become /base/c and
     * /base/a/b. Listing failures reach the caller.
     */
    private void addAttributeSubDirectories(Element subDirectoriesElement,
                                            File baseSubDir)
        throws IOException, SshServerException {

        List<String> allSubDirs = new ArrayList<String>();
        getSubDirs(allSubDirs, baseSubDir);

        // Sort all subdirs, in reverse order, so that deeper dirs
        // come before their parent dirs.
        String[] allSubDirsArray = allSubDirs.toArray(new String[allSubDirs
                                                                 .size()]);
        Arrays.sort(allSubDirsArray);
        allSubDirs = Arrays.asList(allSubDirsArray);
        // Reversed lexical order puts a child such as /base/a/b ahead of its parent /base/a,
        // because a string sorts after its own prefix.
        Collections.<String> reverse(allSubDirs);

        // Now, traverse through the list discarding dirs that lie on the path
        // of a dir already kept.
        List<String> abridgedDirList = new ArrayList<String>();

        for (String aSubDir : allSubDirs) {
            boolean found = false;
            for (String abridgedListDir : abridgedDirList) {
                // Appending the separator stops /base/a from being dropped because of a sibling
                // /base/ab. Each directory is checked against the whole kept list.
                if (abridgedListDir.startsWith(aSubDir + File.separator)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                abridgedDirList.add(aSubDir);
            }
        }

        for (String aSubDir : abridgedDirList) {
            subDirectoriesElement.add(util.createCopElement(
                ProfileConstant.ATTRIBUTE_SUBDIRECTORY, aSubDir));
        }
    }

    /**
     * Collects every directory below currentDir, depth first, with each child added before its
     * parent. currentDir itself is not added.
     */
    private void getSubDirs(List<String> subDirsList, File currentDir) {
        String[] currentDirFileNames = currentDir.list();
        // list() gives null when currentDir is not a directory or cannot be read, so such a branch
        // adds nothing.
        if (currentDirFileNames == null) {
            return;
        }
        for (String currentDirFileName : currentDirFileNames) {

            File subDir = new File(currentDir, currentDirFileName);
            // Plain files are skipped. The exists check also drops entries that vanished after the
            // listing.
            if ((!subDir.exists()) || (!subDir.isDirectory())) {
                continue;
            }

            getSubDirs(subDirsList, subDir);
            subDirsList.add(subDir.getAbsolutePath());
        }
    }


    private void addWsbpUsers(Element transportElement, List<WSBPUser> wsbpUsers) {
        Element wsUsers = util.createCopElement(ProfileConstant.WS_USERS);
        for (WSBPUser wsbpUser : wsbpUsers) {
            // verify if the user is in the transportUsers map
            // if not, ignore it.
            String userId = transportUsers.get(wsbpUser.getNamespace() + wsbpUser.getName());
            if (StringUtils.isBlank(userId)) {
                continue;
            }
            Element userElement = util.createCopElement(ProfileConstant.USER);
            userElement.addAttribute(ProfileConstant.ID_REF.getValue(), userId);
            Element wsUserElement = util.createCopElement(ProfileConstant.WS_USER);
            wsUserElement.add(userElement);
            wsUsers.add(wsUserElement);
        }
        transportElement.add(wsUsers);
    }

    private void addEmailUsers(Element transportElement,
                               List<EmailUser> emailUsers) {
        Element emailUsersElement = util.createCopElement(ProfileConstant.EMAIL_USERS);
        for (EmailUser emailUser : emailUsers) {
            // skip email users associated with other parties/organizations
            if (emailUser.getParty().getJpaId() != party.getJpaId()) {
                continue;
            }

            // skip nonexported email users
            String userId = transportUsers.get(emailUser.getNamespace() + emailUser.getName());
            if (StringUtils.isBlank(userId)) {
                continue;
            }
            Element userElement = util.createCopElement(ProfileConstant.USER);
            userElement.addAttribute(ProfileConstant.ID_REF.getValue(), userId);
            Element emailUserElement = util.createCopElement(ProfileConstant.EMAIL_USER);
            emailUserElement.add(userElement);
            emailUsersElement.add(emailUserElement);
        }
        transportElement.add(emailUsersElement);
    }

    private void addCXMLUsers(Element transportElement,
                              List<CXMLUser> cXMLUsers) {
        Element cXMLUsersElement = util.createCopElement(ProfileConstant.CXML_USERS);
        for (CXMLUser cXMLUser : cXMLUsers) {
            // verify if the user is in the transportUsers map
            // if not, ignore it.
            String userId = transportUsers.get("trading" + cXMLUser.getRoutingId());
            if (StringUtils.isBlank(userId)) {
                continue;
            }
            Element userElement = util.createCopElement(ProfileConstant.USER);
            userElement.addAttribute(ProfileConstant.ID_REF.getValue(), userId);
            cXMLUsersElement.add(userElement);
        }
        transportElement.add(cXMLUsersElement);
    }

    private void addWebDAVSubdirectories(Element transportElement, List<WebDAVSubdirectory> webDAVSubdirectories) {
        Element subDirectories = util.createCopElement(ProfileConstant.SUB_DIRECTORIES);
        for (WebDAVSubdirectory subDir : webDAVSubdirectories) {
            // verify if user was exported
            // if user wasn't exported, ignore this subdir.
            String userId = transportUsers.get(subDir.getWebDAVUser().getNamespace() + subDir.getWebDAVUser().getName());
            if (StringUtils.isBlank(userId)) {
                continue;
            }
            Element webDAVSubDirElement = util.createCopElement(ProfileConstant.WEBDAV_SUBDIRECTORY);
            webDAVSubDirElement.add(util.createCopElement(ProfileConstant.SUB_DIRECTORY,
                                                       subDir.getSubdirectory()));
            Element userElement = util.createCopElement(ProfileConstant.USER);
            userElement.addAttribute(ProfileConstant.ID_REF.getValue(), userId);
            webDAVSubDirElement.add(userElement);
            addAttributeSubDirectories(webDAVSubDirElement, subDir);
            subDirectories.add(webDAVSubDirElement);
        }
        transportElement.add(subDirectories);
    }

    /**
     * Build up the web trader information within the profile.
     */
    protected void buildWebTraderElement() {
        // Three early exits apply: non-sponsored parties, export as a regular partner, and exports
        // with otherFilters false all get no WEBTRADER_INFO element.
        if (!party.isSponsored()) {
            if (logger.isDebugEnabled()) {
                logger.debug("No web trader element for a non-sponsored party.");
            }
            return;
        }

        if (exportWebTraderAsNonHostedParty) {
            if (logger.isDebugEnabled()) {
                logger.debug("No web trader element when exporting as a regular partner.");
            }
            return;
        }

        if (!otherFilters) {
            if (logger.isDebugEnabled()) {
                logger.debug("No WebTrader element when exporting application pickup / delivery exchanges.");
            }
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Exporting web trader elements.");
        }
        Element webtraderElement = util.createCopElement(ProfileConstant.WEBTRADER_INFO);

        // The WebTraderParty casts rely on every sponsored party being one.
        LocalParty sponsorParty = ((WebTraderParty) party).getSponsor();
        if (sponsorParty != null) {
            webtraderElement.add(util.createCopElement(ProfileConstant.SPONSOR, sponsorParty.getPartyName()));
            // An authorized sponsor gives a plain COMMUNITY_NAME and a pending one gives
            // COMMUNITY_NAME marked pending. Otherwise no community name is written.
            if (party.getAuthorizationLocalParties().contains(sponsorParty)) {
                webtraderElement.add(util.createCopElement(ProfileConstant.COMMUNITY_NAME, sponsorParty.getPartyName()));
            } else if (sponsorParty.getPendingParties().contains(party.getId().toString())) {
                webtraderElement.add(util.createCopElement(ProfileConstant.COMMUNITY_NAME,
                                                                sponsorParty.getPartyName()).addAttribute(ProfileConstant.COMMUNITY_PENDING.getValue(), "yes"));
            }
        }
        String tradingRestrictions;
        // Restricted trading takes precedence over representing the sponsor.
        if (((WebTraderParty) party).isRestrictedTrading()) {
            tradingRestrictions = "limitToSponsor";
        } else if (((WebTraderParty) party).isRepresentsSponsor()) {
            tradingRestrictions = "isSponsor";
        } else {
            tradingRestrictions = "default";
        }
        webtraderElement.add(util.createCopElement(ProfileConstant.TRADING_RESTRICTIONS, tradingRestrictions));
        webtraderElement.add(util.createCopElement(ProfileConstant.B2BI_PROCESSING,
                                                        Boolean.valueOf(((WebTraderParty) party).getB2BiProcessing())));

        String defaultContactId = ((WebTraderParty) party).getDefaultContactId();

        Element userAcctsElement = null;
        List<Element> userAccts = new ArrayList<Element>();
        String userid;
        for (Iterator<String> it = ((WebTraderParty) party).getUserIdsIterator(); it.hasNext();) {
            userid = it.next();
            // equalsIgnoreCase is false for a null default contact id, so then no user is moved to
            // the front.
            boolean defaultUser = userid.equalsIgnoreCase(defaultContactId);
            User user = Finder.findUser(userid);
            if (user != null) {
                Element userAcctElement = buildWebTraderUser(user, defaultUser);
                if (defaultUser) {
                    // The default contact goes first in USER_ACCTS. Ids with no matching user are
                    // skipped.
                    userAccts.add(0, userAcctElement);
                } else {
                    userAccts.add(userAcctElement);
                }
            }
        }
        // USER_ACCTS is written only when at least one user was found.
        if (userAccts.size() > 0) {
            userAcctsElement = util.createCopElement(ProfileConstant.USER_ACCTS);
            for (Element userAcct : userAccts) {
                userAcctsElement.add(userAcct);
            }
        }
        if (userAcctsElement != null) {
            webtraderElement.add(userAcctsElement);
        }
        organizationProfileElement.add(webtraderElement);
    }
}
