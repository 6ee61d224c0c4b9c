package com.elronor.collaboration.profile;
import com.elronor.collaboration.CXMLUser;
import com.elronor.collaboration.CXMLUserManager;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.ebics.users.EbicsSubscription;
import com.elronor.collaboration.transport.ebics.users.EbicsUser;
import com.elronor.collaboration.transport.email.EmailUser;
import com.elronor.collaboration.transport.email.EmailUserManager;
import com.elronor.collaboration.transport.ftp.server.FtpServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.FtpServerExchangePointManager;
import com.elronor.collaboration.transport.ftp.server.FtpUser;
import com.elronor.collaboration.transport.homedirectory.TransportUserHomeDirectory;
import com.elronor.collaboration.transport.homedirectory.TransportUserHomeDirectoryManager;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVServerExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVServerExchangePointManager;
import com.elronor.collaboration.transport.http.WebDAVUser;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePointManager;
import com.elronor.collaboration.transport.ssh.server.SshServerException;
import com.elronor.collaboration.transport.ssh.server.SshUser;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.tradingengine.transport.ssh.server.TrustedSshKey;
import com.elronor.tradingengine.transport.ssh.server.TrustedSshKeyManager;
import com.elronor.webservices.collaboration.ws.WSBPUser;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurityManager;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;
import org.dom4j.Element;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ExportProfile {

    private static final Logger logger = Logger.getLogger(ExportProfile.class);

    /**
     * The root xml element of the exported profile
     */
    protected Element organizationProfileElement;

    /**
     * The collection of details about the export.
     */
    protected ImportExportDetails details = new ImportExportDetails();

    /**
     * Every element is created through util, so it must be set before any export method runs.
     */
    protected ProfileIoUtil util;

    /**
     * This map will contain the transport users as key and their corresponding IDs as value
     */
    protected Map<String, String> transportUsers = new HashMap<String, String>();

    /**
     * This list will contain all the transport user home directories.
     */
    protected Collection<Element> transportUserHomeDirElements = new ArrayList<Element>();

    /**
     * When this is true, no community membership is exported for any transport user type.
     */
    protected boolean isCommunityExport;

    private void addFtpUsers(List<FtpUser> users, String type,
                             Element ftpUsersElement, Element communityMembership,
                             List<String> communityNames) {
        int userCounter = 0;
        Set<FtpServerExchangePoint> visitedEP =
                new HashSet<FtpServerExchangePoint>();
        for (FtpUser user : users) {
            // Add user definition
            Element ftpUserElement = this.util.createCopElement(ProfileConstant.USER);
            // The ID is the type followed by a counter that starts at 1 on every call. With type
            // "ftp" the users get "ftp1", "ftp2" and so on. IDs are unique only within one call,
            // so two calls with the same type would repeat them.
            final String userId = type + ++userCounter;
            ftpUserElement.addAttribute(ProfileConstant.ID.getValue(), userId);
            ftpUserElement.addAttribute(ProfileConstant.TYPE.getValue(), type);
            ftpUserElement.addAttribute(ProfileConstant.NAMESPACE.getValue(), user.getNamespace());

            addUsernamePasswordElements(ftpUserElement, user.getUsernamePasswordCredentials());

            // The password policy element is written only when the user has a policy.
            if (user.getPasswordPolicy() != null) {
                ftpUserElement.add(this.util.createCopElement(ProfileConstant.PASSWORD_POLICY,
                        user.getPasswordPolicy().getPolicyName()));
            }
            ftpUserElement.add(this.util.createCopElement(ProfileConstant.ENABLED, String.valueOf(user.getEnabled())));
            ftpUserElement.add(this.util.createCopElement(ProfileConstant.DISABLED_REASON,
                    String.valueOf(user.getDisabledReason())));
            ftpUsersElement.add(ftpUserElement);
            // The key is the namespace and the name joined with no separator. For example,
            // "ab"+"c" and "a"+"bc" give the same key, and the later put replaces the earlier ID.
            this.transportUsers.put(user.getNamespace() + user.getName(), userId);
        }

        //Export community membership
        for (FtpUser user : users) {
            List<FtpServerExchangePoint> eps = FtpServerExchangePointManager.getAll(user);
            for (FtpServerExchangePoint ep : eps) {
                // Several users can share one exchange point, and this set stops its community
                // membership from being exported once per user.
                if (visitedEP.contains(ep)) {
                    continue;
                }
                Party owningParty = ep.getOwningParty();
                // A membership is written only for a point whose owning party exists and is local.
                // During a community export nothing is written here at all.
                if (owningParty != null && owningParty.isLocal() && !this.isCommunityExport) {
                    addCommunityMembership(owningParty, communityNames, communityMembership, ep);
                    // Only points that produced a membership are marked. A point skipped by the
                    // condition is tested again for every user that shares it, and it still adds
                    // nothing, because the condition does not depend on the user.
                    visitedEP.add(ep);
                }
            }
        }
    }


    private void addEmailUsers(List<EmailUser> users, String type, Element emailUsersElement, Element communityMembership, List<String> communityNames) {
        int userCounter = 0;
        Set<ExchangePoint> visitedEP = new HashSet<ExchangePoint>();
        for (EmailUser user : users) {
            Element emailUserElement = this.util.createCopElement(ProfileConstant.USER);
            final String userId = type + ++userCounter;
            emailUserElement.addAttribute(ProfileConstant.ID.getValue(), userId);
            emailUserElement.addAttribute(ProfileConstant.TYPE.getValue(), type);
            emailUserElement.addAttribute(ProfileConstant.NAMESPACE.getValue(), user.getNamespace());
            // Email users carry a plain username element and no password credentials.
            emailUserElement.add(this.util.createCopElement(ProfileConstant.USERNAME, user.getName()));
            emailUserElement.add(this.util.createCopElement(ProfileConstant.ENABLED, String.valueOf(user.getEnabled())));
            emailUserElement.add(this.util.createCopElement(ProfileConstant.DISABLED_REASON,
                    String.valueOf(user.getDisabledReason())));
            emailUsersElement.add(emailUserElement);
            this.transportUsers.put(user.getNamespace() + user.getName(), userId);
        }

        for (EmailUser user : users) {
            List<ExchangePoint> eps = EmailUserManager.getAllExchangePoints(user);
            for (ExchangePoint ep : eps) {
                if (visitedEP.contains(ep)) {
                    continue;
                }
                Party owningParty = ep.getOwningParty();
                if (owningParty != null && owningParty.isLocal() && !this.isCommunityExport) {
                    addCommunityMembership(owningParty, communityNames, communityMembership, ep);
                    visitedEP.add(ep);
                }
            }
        }
    }

    private void addSftpUsers(List<SshUser> users, String type, Element sftpUsersElement, Element communityMembership, List<String> communityNames) {
        int userCounter = 0;
        Set<SftpServerExchangePoint> visitedEP = new HashSet<SftpServerExchangePoint>();
        for (SshUser user : users) {
            Element sshUserElement = this.util.createCopElement(ProfileConstant.USER);
            final String userId = type + ++userCounter;
            sshUserElement.addAttribute(ProfileConstant.ID.getValue(), userId);
            sshUserElement.addAttribute(ProfileConstant.TYPE.getValue(), type);
            sshUserElement.addAttribute(ProfileConstant.NAMESPACE.getValue(), user.getNamespace());

            addUsernamePasswordElements(sshUserElement, user.getUsernamePasswordCredentials());

            addSshUserAuthenticationKeyElement(sshUserElement, user);

            if (user.getPasswordPolicy() != null) {
                sshUserElement.add(this.util.createCopElement(ProfileConstant.PASSWORD_POLICY, user.getPasswordPolicy().getPolicyName()));
            }

            sshUserElement.add(this.util.createCopElement(ProfileConstant.ENABLED, String.valueOf(user.getEnabled())));
            sshUserElement.add(this.util.createCopElement(ProfileConstant.DISABLED_REASON, String.valueOf(user.getDisabledReason())));
            sftpUsersElement.add(sshUserElement);
            this.transportUsers.put(user.getNamespace() + user.getName(), userId);
        }

        for (SshUser user : users) {
            List<SftpServerExchangePoint> eps = SftpServerExchangePointManager.getAll(user);
            for (SftpServerExchangePoint ep : eps) {
                if (visitedEP.contains(ep)) {
                    continue;
                }
                Party owningParty = ep.getOwningParty();
                if (owningParty != null && owningParty.isLocal() && !this.isCommunityExport) {
                    addCommunityMembership(owningParty, communityNames, communityMembership, ep);
                    visitedEP.add(ep);
                }
            }
        }
    }

    private void addWsbpUsers(List<WSBPUser> users, String type, Element wsbpUsersElement, Element communityMembership, List<String> communityNames) {
        int userCounter = 0;
        Set<ExchangePoint> visitedEP = new HashSet<ExchangePoint>();
        for (WSBPUser user : users) {
            Element wsbpUserElement = this.util.createCopElement(ProfileConstant.USER);
            final String userId = type + ++userCounter;
            wsbpUserElement.addAttribute(ProfileConstant.ID.getValue(), userId);
            wsbpUserElement.addAttribute(ProfileConstant.TYPE.getValue(), type);
            wsbpUserElement.addAttribute(ProfileConstant.NAMESPACE.getValue(), user.getNamespace());
            wsbpUserElement.add(this.util.createCopElement(ProfileConstant.ENABLED, String.valueOf(user.getEnabled())));
            wsbpUserElement.add(this.util.createCopElement(ProfileConstant.DISABLED_REASON, String.valueOf(user.getDisabledReason())));
            addUsernamePasswordElements(wsbpUserElement, user.getUsernamePasswordCredentials());

            if (user.getPasswordPolicy() != null) {
                wsbpUserElement.add(this.util.createCopElement(ProfileConstant.PASSWORD_POLICY, user.getPasswordPolicy().getPolicyName()));
            }
            wsbpUsersElement.add(wsbpUserElement);
            this.transportUsers.put(user.getNamespace() + user.getName(), userId);
        }

        // Export the community membership
        for (WSBPUser user : users) {
            List<ExchangePoint> eps = WebservicesMessageSecurityManager.getAllExchangePoints(user);
            for (ExchangePoint ep : eps) {
                if (visitedEP.contains(ep)) {
                    continue;
                }
                Party owningParty = ep.getOwningParty();
                if (owningParty != null && owningParty.isLocal() && !this.isCommunityExport) {
                    addCommunityMembership(owningParty, communityNames, communityMembership, ep);
                }
                // Here every exchange point seen is marked visited, even when no membership was
                // written for it. Each point is therefore tested only once across all users.
                visitedEP.add(ep);
            }
        }
    }

    private void addCXMLUsers(List<CXMLUser> cxmlUsers, String type, Element cXMLUsersElement, Element communityMembership, List<String> communityNames) {
        int userCounter = 0;
        Set<HttpServerExchangePoint> visitedEP =
                new HashSet<HttpServerExchangePoint>();
        for (CXMLUser user : cxmlUsers) {
            Element cXMLUserElement = this.util.createCopElement(ProfileConstant.USER);
            final String userId = type + ++userCounter;
            cXMLUserElement.addAttribute(ProfileConstant.ID.getValue(), userId);
            cXMLUserElement.addAttribute(ProfileConstant.TYPE.getValue(), type);
            // cXML users always get the fixed "trading" namespace, not one taken from the user.
            cXMLUserElement.addAttribute(ProfileConstant.NAMESPACE.getValue(), "trading");
            cXMLUserElement.add(this.util.createCopElement(ProfileConstant.ENABLED, String.valueOf(user.getEnabled())));
            cXMLUserElement.add(this.util.createCopElement(ProfileConstant.DISABLED_REASON, String.valueOf(user.getDisabledReason())));

            addUsernamePasswordElements(cXMLUserElement, user.getUpc());

            if (user.getPasswordPolicy() != null) {
                cXMLUserElement.add(this.util.createCopElement(ProfileConstant.PASSWORD_POLICY, user.getPasswordPolicy().getPolicyName()));
            }
            cXMLUsersElement.add(cXMLUserElement);
            // cXML users have no namespace of their own, so the key uses the same literal
            // "trading" that is written as their namespace attribute, followed by the routing ID.
            this.transportUsers.put("trading" + user.getRoutingId(), userId);
        }

        //Export community membership
        for (CXMLUser user : cxmlUsers) {
            List<HttpServerExchangePoint> eps = CXMLUserManager.getAllHttpServerExchangePoints(user);
            for (HttpServerExchangePoint ep : eps) {
                if (visitedEP.contains(ep)) {
                    continue;
                }
                Party owningParty = ep.getOwningParty();
                if (owningParty != null && owningParty.isLocal() && !this.isCommunityExport) {
                    addCommunityMembership(owningParty, communityNames, communityMembership, ep);
                    visitedEP.add(ep);
                }
            }
        }
    }

    private void addWebDAVUsers(List<WebDAVUser> users, String type, Element webDAVUsersElement, Element communityMembership, List<String> communityNames) {
        int userCounter = 0;
        Set<WebDAVServerExchangePoint> visitedEP =
                new HashSet<WebDAVServerExchangePoint>();
        for (WebDAVUser user : users) {
            Element webDAVUserElement = this.util.createCopElement(ProfileConstant.USER);
            final String userId = type + ++userCounter;
            webDAVUserElement.addAttribute(ProfileConstant.ID.getValue(), userId);
            webDAVUserElement.addAttribute(ProfileConstant.TYPE.getValue(), type);
            webDAVUserElement.addAttribute(ProfileConstant.NAMESPACE.getValue(), user.getNamespace());

            addUsernamePasswordElements(webDAVUserElement, user.getUsernamePasswordCredentials());

            // WebDAV users are exported without a disabled-reason element, and they have no
            // password policy element.
            webDAVUserElement.add(this.util.createCopElement(ProfileConstant.ENABLED, String.valueOf(user.getEnabled())));
            webDAVUsersElement.add(webDAVUserElement);
            this.transportUsers.put(user.getNamespace() + user.getName(), userId);
        }

        //Export community membership
        for (WebDAVUser user : users) {
            List<WebDAVServerExchangePoint> eps = WebDAVServerExchangePointManager.getAll(user);
            for (WebDAVServerExchangePoint ep : eps) {
                if (visitedEP.contains(ep)) {
                    continue;
                }
                Party owningParty = ep.getOwningParty();
                if (owningParty != null && owningParty.isLocal() && !this.isCommunityExport) {
                    addCommunityMembership(owningParty, communityNames, communityMembership, ep);
                }
                // As in the WSBP export, every exchange point seen is marked visited, whether or
                // not a membership was written for it.
                visitedEP.add(ep);
            }
        }
    }

    private void addEbicsUsers(List<EbicsUser> users, Element ebicsUsersElement) {
        for (EbicsUser user : users) {
            try {
                // The user element stays detached until its last step. If anything below throws,
                // no partial user is left in the document.
                Element ebicsUserElement = this.util.createCopElement(ProfileConstant.USER);
                ebicsUserElement.add(this.util.createCopElement(ProfileConstant.EBICS_USER_NAME, user.getUserName()));
                ebicsUserElement.add(this.util.createCopElement(ProfileConstant.EBICS_USER_ID, user.getUserId()));
                Element signCertEl;
                // The name of the target element decides the flag passed to createKeyInfoElement.
                // Users under EBICS_TRANSPORT_USERS get false and every other container gets true.
                if (ebicsUsersElement.getName().equals(ProfileConstant.EBICS_TRANSPORT_USERS.getValue())) {
                    signCertEl = createKeyInfoElement(ManagedX509Certificate.getInstance(CertificateId.getInstance(user.getCertId())), false);
                } else {
                	signCertEl = createKeyInfoElement(ManagedX509Certificate.getInstance(CertificateId.getInstance(user.getCertId())), true);
                }
                
                Element userCert = this.util.createCopElement(ProfileConstant.EBICS_USER_CERT);
                // The certificate is looked up again here to read its friendly name for the
                // attribute.
                userCert.addAttribute(ProfileConstant.FRIENDLY_NAME.getValue(), ManagedX509Certificate.getInstance(CertificateId.getInstance(user.getCertId())).getFriendlyName());
                userCert.add(signCertEl);
                ebicsUserElement.add(userCert);
                // Ebics users use their own enabled element, not the ENABLED element written for
                // the other user types.
                ebicsUserElement.add(this.util.createCopElement(ProfileConstant.EBICS_USER_ENABLED, Boolean.valueOf(user.isEnabled())));
                // The subscriptions are copied into a new list before they are passed on for
                // export.
                List<EbicsSubscription> list = new ArrayList<EbicsSubscription>(user.getSubscriptions());
                addEbicsSubscriptions(ebicsUserElement, list);
                ebicsUsersElement.add(ebicsUserElement);
            } catch (Exception e) {
                logger.warn("Unable to export user " + user.getUserId(), e);
            }
        }
    }

    /**
     * Writes one subscription element per entry, each with only the attributes and certificates
     * that are non-null. An empty list still adds an empty subscriptions element.
     */
    private void addEbicsSubscriptions(Element transportElement, List<EbicsSubscription> ebicsSubscription)
            throws CertificateManagementException, CertificateEncodingException {
        Element ebicsSubscriptions = this.util.createCopElement(ProfileConstant.EBICS_SUBSCRIPTIONS);
        for (EbicsSubscription ebicsSub : ebicsSubscription) {
            Element ebicsSubElement = this.util.createCopElement(ProfileConstant.EBICS_SUBSCRIPTION);
            // The party must be non-null. A party with no default routing ID is exported without
            // the party attribute.
            RoutingId routingId = ebicsSub.getParty().getDefaultRoutingId();
            if (routingId != null) {
                ebicsSubElement.addAttribute(ProfileConstant.EBICS_SUB_PARTY.getValue(), routingId.getId());
            }
            ebicsSubElement.addAttribute(ProfileConstant.EBICS_SUB_STATE.getValue(), String.valueOf(ebicsSub.getState()));
            ebicsSubElement.addAttribute(ProfileConstant.EBICS_SUB_IS_DEFAULT.getValue(), String.valueOf(ebicsSub.isDefaultUser()));
            ebicsSubElement.addAttribute(ProfileConstant.EBICS_SUB_SIGN_TS_FLOW.getValue(), String.valueOf(ebicsSub.isSignTSFlow()));
            if (ebicsSub.getProtocolSubversion() != null) {
                ebicsSubElement.addAttribute(ProfileConstant.EBICS_SUB_PROTOCOL_VERSION.getValue(), ebicsSub.getProtocolSubversion().name());
            }
            if (ebicsSub.getSignatureVersion() != null) {
                ebicsSubElement.addAttribute(ProfileConstant.EBICS_SUB_SIGNATURE_VERSION.getValue(), ebicsSub.getSignatureVersion().name());
            }
            if (ebicsSub.getPersCertId() != null) {
                Element subCert = this.util.createCopElement(ProfileConstant.EBICS_SUB_PERS_CERT);
                Element keyInfo = createKeyInfoElement(ManagedX509Certificate.getInstance(ebicsSub.getPersCertId()), false);
                subCert.add(keyInfo);
                ebicsSubElement.add(subCert);
            }
            if (ebicsSub.getAuthCertId() != null) {
                Element subCert = this.util.createCopElement(ProfileConstant.EBICS_SUB_AUTH_CERT);
                Element keyInfo = createKeyInfoElement(ManagedX509Certificate.getInstance(ebicsSub.getAuthCertId()), false);
                subCert.add(keyInfo);
                ebicsSubElement.add(subCert);
            }
            if (ebicsSub.getEncrCertId() != null) {
                Element subCert = this.util.createCopElement(ProfileConstant.EBICS_SUB_ENCR_CERT);
                Element keyInfo = createKeyInfoElement(ManagedX509Certificate.getInstance(ebicsSub.getEncrCertId()), false);
                subCert.add(keyInfo);
                ebicsSubElement.add(subCert);
            }
            if (ebicsSub.getHostId() != null) {
                ebicsSubElement.addAttribute(ProfileConstant.EBICS_SUB_HOSTID.getValue(), ebicsSub.getHostId());
            }
            if (ebicsSub.getCustomerId() != null) {
                ebicsSubElement.addAttribute(ProfileConstant.EBICS_SUB_CUSTOMERID.getValue(), ebicsSub.getCustomerId());
            }
            if (ebicsSub.getAuthenticationVersion() != null) {
                ebicsSubElement.addAttribute(ProfileConstant.EBICS_SUB_AUTH_VERSION.getValue(), ebicsSub.getAuthenticationVersion());
            }
            if (ebicsSub.getEncryptionVersion() != null) {
                ebicsSubElement.addAttribute(ProfileConstant.EBICS_SUB_ENCR_VERSION.getValue(), ebicsSub.getEncryptionVersion());
            }
            ebicsSubscriptions.add(ebicsSubElement);
        }
        transportElement.add(ebicsSubscriptions);
    }

    private void storeTransportUsersHomeDirectoryElement(ServerSettings serverSettings) {
        // Home directories are looked up by the server's remote port as a string. The results are
        // only collected in transportUserHomeDirElements, and nothing reaches the document until
        // buildTransportUsersHomeDirectory runs. Calling this twice for the same port collects the
        // entries twice.
        List<TransportUserHomeDirectory> transportUsersHomeDirectories = (List) TransportUserHomeDirectoryManager.getCollectionByPort(Integer.toString(serverSettings.getRemotePort()));
        for (TransportUserHomeDirectory transportUsersHomeDirectory : transportUsersHomeDirectories) {
            Element userServerHomeDirElement = this.util.createCopElement(ProfileConstant.TRANSPORT_USER_HOME_DIRECTORY);
            userServerHomeDirElement.addAttribute(ProfileConstant.TRANSPORT_USER_NAME.getValue(), transportUsersHomeDirectory.getTransportUser());
            userServerHomeDirElement.addAttribute(ProfileConstant.EMBEDDED_SERVER.getValue(), transportUsersHomeDirectory.getServer());
            userServerHomeDirElement.addAttribute(ProfileConstant.TRANSPORT_USER_HOME_DIRECTORY.getValue(), transportUsersHomeDirectory.getHomeDirectory());
            this.transportUserHomeDirElements.add(userServerHomeDirElement);
        }
    }

    /**
     * Writes every home directory collected so far under one wrapper element, so it must run after
     * all store calls. With nothing collected it still adds an empty wrapper.
     * organizationProfileElement must already be set.
     */
    public void buildTransportUsersHomeDirectory() {
        if (logger.isDebugEnabled()) {
            logger.debug("Exporting transport users home directories element.");
        }

        Element transportUserHomeDirectoryElement = this.util.createCopElement(ProfileConstant.TRANSPORT_USERS_HOME_DIRECTORIES);
        for (Object transportUserHomeDirElement : this.transportUserHomeDirElements) {
            transportUserHomeDirectoryElement.add((Element) transportUserHomeDirElement);
        }
        this.organizationProfileElement.add(transportUserHomeDirectoryElement);
    }

    private void addSshUserAuthenticationKeyElement(Element sshUserElement, SshUser user) {
        try {
            for (TrustedSshKey key : new TrustedSshKeyManager(user).getKeys()) {
                // The element text is the key type, key and creator separated by single spaces.
                // The type is also repeated as an attribute.
                Element keyElement = this.util.createCopElement(ProfileConstant.AUTHENTICATION_KEY, key.getType() + " " + key.getKey() + " " + key.getCreator());
                keyElement.addAttribute(ProfileConstant.TYPE.getValue(), key.getType());
                sshUserElement.add(keyElement);
            }
        } catch(SshServerException e) {
            this.details.warn("Unable to export authentication key for " + user.getName(), e);
        }
    }
}
