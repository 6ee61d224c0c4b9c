package com.elronor.collaboration.profile;
import com.dalrolia.util.StringUtil;
import com.elronor.cachet.administration.ConfigItem;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.CXMLUser;
import com.elronor.collaboration.CXMLUserManager;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.ebics.users.EbicsUser;
import com.elronor.collaboration.transport.ebics.users.EbicsUserManager;
import com.elronor.collaboration.transport.email.EmailUser;
import com.elronor.collaboration.transport.email.EmailUserException;
import com.elronor.collaboration.transport.email.EmailUserManager;
import com.elronor.collaboration.transport.ftp.server.FtpSubdirectory;
import com.elronor.collaboration.transport.ftp.server.FtpUser;
import com.elronor.collaboration.transport.ftp.server.FtpUserManager;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVServerExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVSubdirectory;
import com.elronor.collaboration.transport.http.WebDAVUser;
import com.elronor.collaboration.transport.http.WebDAVUserManager;
import com.elronor.collaboration.transport.passwordpolicy.PasswordPolicy;
import com.elronor.collaboration.transport.passwordpolicy.PasswordPolicyManager;
import com.elronor.collaboration.transport.sftp.server.SftpSubdirectory;
import com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.ssh.server.SshServerException;
import com.elronor.collaboration.transport.ssh.server.SshUser;
import com.elronor.collaboration.transport.ssh.server.SshUserManager;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.webservices.collaboration.ws.WSBPUser;
import com.elronor.webservices.collaboration.ws.WSBPUserException;
import com.elronor.webservices.collaboration.ws.WSBPUserManager;
import java.util.ArrayList;
import java.util.List;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Abstract base for exporting a party's organization profile as XML. Each build method appends its
 * section to organizationProfileElement, so party, organizationProfileElement and util must be set
 * before any of them runs. The integration and trading flags decide which user sets are exported.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ExportProfile
{
    /**
     * Used for logging information of this class.
     */
    private static final Logger logger = Logger.getLogger(ExportProfile.class);

    /**
     * The party to be exported.
     */
    protected Party party;

    /**
     * The organization profile element that the exported sections are added to.
     */
    protected Element organizationProfileElement;

    /**
     * The utility class used for various IO methods.
     */
    protected ProfileIoUtil util;

    /**
     * Whether or not the community being exported is also participating as a trading party.
     */
    protected boolean isCommunityExportAsPartner;

    /**
     * Whether or not to export integration artifacts.
     */
    protected boolean integration = true;

    /**
     * Whether or not to export Trading artifacts.
     */
    protected boolean trading = true;

    /**
     * Adds the password policies, including the web trader one, to the organization profile.
     */
    protected void buildPasswordPoliciesElement()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Exporting password policies used by transport users element.");
        }

        organizationProfileElement.add(exportPasswordPolicies(util));
    }

    /**
     * Static, so a password policies element can be built without an export instance. It reads
     * every stored policy, whichever party is being exported.
     */
    public static Element exportPasswordPolicies(ProfileIoUtil util)
    {
        Element passwordPoliciesElement = util.createCopElement(ProfileConstant.PASSWORD_POLICIES);

        // Unchecked cast of the raw result; every element is assumed to be a PasswordPolicy.
        List<PasswordPolicy> passwordPolicies = (List) PasswordPolicyManager.getAllPasswordPolicies();
        for (PasswordPolicy passwordPolicy : passwordPolicies)
        {
            Element passwordPolicyNameElement = util.createCopElement(ProfileConstant.PASSWORD_POLICY);
            // String.valueOf writes a null object value as the text "null", never as an empty
            // element.
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_NAME,
                                                                String.valueOf(passwordPolicy.getPolicyName())));
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_DESC,
                                                                String.valueOf(passwordPolicy.getPolicyDesc())));
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_MIN_LENGTH,
                                                                String.valueOf(passwordPolicy.getMinPasswordLength())));
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_HISTORY_DEPTH,
                                                                String.valueOf(passwordPolicy.getPasswordHistoryDepth())));
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_HISTORY_DAYS,
                                                                String.valueOf(passwordPolicy.getPasswordHistoryDays())));
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_DAYS_TO_RESET,
                                                                String.valueOf(passwordPolicy.getDaysToResetPassword())));
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_MUST_CONTAIN_MIXED_CASE,
                                                                String.valueOf(passwordPolicy.isPwdMustContainUpperLowerCase())));
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_MUST_CONTAIN_NUMBER,
                                                                String.valueOf(passwordPolicy.isPwdMustContainNumber())));
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_MUST_CONTAIN_SPEC_CHARS,
                                                                String.valueOf(passwordPolicy.isPwdMustContainSpecialChar())));
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_SPECIAL_CHARS,
                                                                String.valueOf(passwordPolicy.getPwdSpecialChars())));
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_PWD_MUST_NOT_CONTAIN_USERID,
                                                                String.valueOf(passwordPolicy.isPwdMustNotContainUserId())));
            passwordPoliciesElement.add(passwordPolicyNameElement);
        }

        // The Web Trader policy is appended after the stored policies, so when it is present it is
        // always the last child.
        addWebTraderPasswordPolicy(passwordPoliciesElement, util);

        return passwordPoliciesElement;
    }

    private static void addWebTraderPasswordPolicy(Element passwordPoliciesElement, ProfileIoUtil util)
    {
        //Create the Web Trader Password Policy from a set of ConfigItems.
        Element webTraderPasswordPolicyElement = util.createCopElement(ProfileConstant.PASSWORD_POLICY);
        webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.POLICY_NAME,
                                                                 ProfileConstant.WEB_TRADER_PASSWORD_POLICY.getValue()));

        try
        {
            // These values are passed on as the stored strings, not parsed. The Web Trader policy
            // has three fields the stored policies lack (minimum user length, reset on first login
            // and inactive-user disable days) and has no description.
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.MIN_USER_LENGTH,
                                                                     getWebTraderConfigItem("userIdMinLength")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.POLICY_MIN_LENGTH,
                                                                     getWebTraderConfigItem("userPasswordMinLength")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.POLICY_HISTORY_DEPTH,
                                                                     getWebTraderConfigItem("passwordHistoryDepth")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.POLICY_HISTORY_DAYS,
                                                                     getWebTraderConfigItem("passwordHistoryDays")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.POLICY_DAYS_TO_RESET,
                                                                     getWebTraderConfigItem("passwordResetDays")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.RESET_PASSWORD_FIRST_LOGIN,
                                                                     getWebTraderConfigItem("initialLoginPasswordReset")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.USER_DISABLE_DAYS,
                                                                     getWebTraderConfigItem("inactiveUserDisableDays")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.POLICY_MUST_CONTAIN_MIXED_CASE,
                                                                     getWebTraderConfigItem("requirePasswordContainMixedAlpha")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.POLICY_MUST_CONTAIN_NUMBER,
                                                                     getWebTraderConfigItem("requirePasswordContainNumeric")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.POLICY_MUST_CONTAIN_SPEC_CHARS,
                                                                     getWebTraderConfigItem("requirePasswordContainSpecialCharacters")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.POLICY_SPECIAL_CHARS,
                                                                     getWebTraderConfigItem("passwordSpecialCharacters")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.POLICY_PWD_MUST_NOT_CONTAIN_USERID,
                                                                     getWebTraderConfigItem("requirePasswordNotContainUserId")));

        }
        catch (NumberFormatException e)
        {
            logger.error("NumberFormatException while exporting Web Trader Password Policy", e);
            // Returning before the add below means a half-built Web Trader policy is never
            // appended. The other password policies are still exported.
            return;
        }

        passwordPoliciesElement.add(webTraderPasswordPolicyElement);
    }

    private static String getWebTraderConfigItem(String itemName)
    {
        // A blank item name returns null without querying. No call in this class passes a blank
        // name.
        if (StringUtil.isNullEmptyOrBlank(itemName))
        {
            return null;
        }

        // Config items are stored under a "wt" prefix, so "userIdMinLength" is looked up as
        // "wtuserIdMinLength".
        String queryItemName = "wt" + itemName;

        LegacyQuery<ConfigItem> query =
            PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), ConfigItem.class);
        query.appendEQ("itemName", queryItemName);

        ConfigItem configItem = query.findOnly();

        if (configItem == null)
        {
            // A missing config item is reported as a NumberFormatException so that
            // addWebTraderPasswordPolicy catches it. That catch drops the whole Web Trader policy,
            // so a single unset item removes every Web Trader setting from the export.
            throw new NumberFormatException("no value has been set for " + queryItemName);
        }

        return configItem.getItemValue();
    }

    /**
     * Builds a filter element to store the content of a filter in XML.
     *
     * @param isFilter
     *        the value written to the filter condition attribute
     * @param filterValue
     *        the filter pattern; null is written as an empty pattern
     *
     * @param isNegative
     *        whether the filter is a positive (false) or negative (true) filter
     * @return the copElement fragment of the filter
     */
    public Element buildFilterElement(boolean isFilter, String filterValue, boolean isNegative)
    {
        // A null pattern is written as an empty pattern element, so the element is always present.
        if (filterValue == null)
        {
            filterValue = "";
        }

        Element filter = util.createCopElement(ProfileConstant.FILTER);
        // The condition attribute uses the ProfileConstant true and false values, while the
        // negative flag below is written as the literal "true" or "false".
        filter.addAttribute(ProfileConstant.FILTER_CONDITION.getValue(),
                            (isFilter ? ProfileConstant.TRUE.getValue() : ProfileConstant.FALSE.getValue()));

        Element filterPattern = util.createCopElement(ProfileConstant.FILTER_PATTERN);
        filterPattern.addText(filterValue);
        filter.add(filterPattern);

        Element negativeFilter = util.createCopElement(ProfileConstant.FILTER_NEGATIVE);
        if (isNegative)
        {
            negativeFilter.addText("true");
        }
        else
        {
            negativeFilter.addText("false");
        }
        filter.add(negativeFilter);

        return filter;
    }

    /**
     * Builds the transport users section of the XML definition of the party.
     */
    protected void buildTransportUsersElement()
    {
        // No transport users or community membership section is written when the community is
        // exported as a partner, or when neither trading nor integration is exported.
        if (isCommunityExportAsPartner || (!trading && !integration))
        {
            return;
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Exporting transport users elements.");
        }

        Element transportUsersElement = util.createCopElement(ProfileConstant.TRANSPORT_USERS);
        Element communityMembership = util.createCopElement(ProfileConstant.COMMUNITY_MEMBERSHIP);
        // One list and one membership element are shared by all six builders, so what each builder
        // adds is visible to the ones called after it. The call order also fixes the order of the
        // users in the output.
        List<String> communityNames = new ArrayList<String>();

        buildFtpUserElement(transportUsersElement, communityMembership, communityNames);
        buildEmailUserElement(transportUsersElement, communityMembership, communityNames);
        buildSftpUserElement(transportUsersElement, communityMembership, communityNames);
        buildWebDAVUserElement(transportUsersElement, communityMembership, communityNames);
        buildWsbpUserElement(transportUsersElement, communityMembership, communityNames);
        buildCXMLUserElement(transportUsersElement, communityMembership, communityNames);

        // Empty sections are left out, not written as empty elements.
        if (transportUsersElement.hasContent())
        {
            organizationProfileElement.add(transportUsersElement);
        }
        if (communityMembership.hasContent())
        {
            organizationProfileElement.add(communityMembership);
        }
    }

    /**
     * Builds an FTP user element.
     */
    private void buildFtpUserElement(Element transportUsersElement, Element communityMembership,
                                     List<String> communityNames)
    {
        try
        {
            // Starts empty, so the isEmpty check below also works when trading is off.
            List<FtpUser> ftpUsers = new ArrayList<FtpUser>();
            // Without a party, only the integration pick-up users are exported.
            if (party == null)
            {
                // With no party, pick-up users are added whatever the trading and integration
                // flags say.
                addIntegrationPickupUsers(ftpUsers, FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE);
            }
            else
            {
                if (trading)
                {
                    // Trading users are assigned before integration users are appended. Reversing
                    // the two steps would overwrite the integration users with the trading list.
                    ftpUsers = new FtpUserManager("trading").getAllUsers(party);
                }
                if (integration)
                {
                    // Appends to the list returned by the manager, not to a copy made here.
                    addIntegrationDeliveryTransportUsers(ftpUsers, FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE);
                }
            }
            if (!ftpUsers.isEmpty())
            {
                addFtpUsers(ftpUsers, "ftp", transportUsersElement, communityMembership,
                            communityNames);
            }
        }
        catch (FtpException e)
        {
            // A failure here is only logged. The remaining transport types are still exported.
            logger.warn("Error retrieving FTP users: " + e.getMessage(), e);
        }
    }

    /**
     * Builds an Email user element.
     */
    private void buildEmailUserElement(Element transportUsersElement, Element communityMembership,
                                       List<String> communityNames)
    {
        try
        {
            List<EmailUser> emailUsers = new ArrayList<EmailUser>();
            // Email users have no integration variant, and none are exported without a party.
            if (party != null)
            {
                // Email users are only exported when trading is exported.
                if (trading)
                {
                    emailUsers = EmailUserManager.getUsersForParty(party);
                }
            }
            if (!emailUsers.isEmpty())
            {
                addEmailUsers(emailUsers, "email", transportUsersElement, communityMembership,
                              communityNames);
            }
        }
        catch (EmailUserException e)
        {
            logger.warn("Error retrieving Email users: " + e.getMessage(), e);
        }
    }

    /**
     * Builds an SFTP user element.
     */
    private void buildSftpUserElement(Element transportUsersElement, Element communityMembership,
                                      List<String> communityNames)
    {
        try
        {
            List<SshUser> sshUsers = new ArrayList<SshUser>();

            // Without a party, only the integration pick-up users are exported.
            if (party == null)
            {
                addIntegrationPickupUsers(sshUsers, SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE);
            }
            else
            {
                if (trading)
                {
                    sshUsers = new SshUserManager("trading").getAllUsers(party);
                }
                if (integration)
                {
                    addIntegrationDeliveryTransportUsers(sshUsers,
                                                         SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE);
                }
            }
            if (!sshUsers.isEmpty())
            {
                addSftpUsers(sshUsers, "sftp", transportUsersElement, communityMembership,
                             communityNames);
            }
        }
        catch (SshServerException e)
        {
            logger.warn("Error retrieving SFTP users: " + e.getMessage(), e);
        }
    }

    /**
     * Builds an Ws-Bp user element.
     */
    private void buildWsbpUserElement(Element transportUsersElement, Element communityMembership,
                                      List<String> communityNames)
    {
        try
        {
            List<WSBPUser> wsbpUsers = new ArrayList<WSBPUser>();
            if (party != null)
            {
                // WS users are only exported when trading is exported.
                if (trading)
                {
                    wsbpUsers = new WSBPUserManager("trading").getAllUsers(party);
                }
            }
            if (!wsbpUsers.isEmpty())
            {
                addWsbpUsers(wsbpUsers, "wsbp", transportUsersElement, communityMembership,
                             communityNames);
            }
        }
        catch (WSBPUserException e)
        {
            logger.warn("Error retrieving WS users: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a WebDAV user element.
     */
    private void buildWebDAVUserElement(Element transportUsersElement, Element communityMembership,
                                      List<String> communityNames)
    {
        try
        {
            List<WebDAVUser> webDAVUsers = new ArrayList<WebDAVUser>();

            // Without a party, only the integration pick-up users are exported.
            if (party == null)
            {
                addIntegrationPickupUsers(webDAVUsers, WebDAVServerExchangePoint.TRANSPORT_TYPE);
            }
            else
            {
                if (trading)
                {
                    webDAVUsers = new WebDAVUserManager("trading").getAllUsers(party);
                }
                if (integration)
                {
                    addIntegrationDeliveryTransportUsers(webDAVUsers, WebDAVServerExchangePoint.TRANSPORT_TYPE);
                }
            }

            if (!webDAVUsers.isEmpty())
            {
                addWebDAVUsers(webDAVUsers, "webdav", transportUsersElement, communityMembership,
                             communityNames);
            }
        }
        catch (SshServerException e)
        {
            logger.warn("Error retrieving SFTP users: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a CXML user element.
     */
    private void buildCXMLUserElement(Element transportUsersElement, Element communityMembership,
                                      List<String> communityNames)
    {
        if (party != null)
        {
            // CXML users are exported whenever there is a party, whatever the trading and
            // integration flags say. Failures are not caught here.
            List<CXMLUser> cxmlUsers = CXMLUserManager.getAllUsers(party);
            if (!cxmlUsers.isEmpty())
            {
                addCXMLUsers(cxmlUsers, "cxml", transportUsersElement, communityMembership,
                             communityNames);
            }
        }
    }

    /**
     * Builds an EBICS user element.
     */
    public void buildEbicsUserElement()
    {
        try
        {
            // Only local parties have EBICS users. A null party fails this test, so nothing is
            // exported for it.
            if (party instanceof LocalParty)
            {
                Element ebicsUsersElement = util.createCopElement(ProfileConstant.EBICS_USERS);
                EbicsUserManager ebicsUserManager = new EbicsUserManager((LocalParty) party);
                List<EbicsUser> ebicsTransportUsers = ebicsUserManager.getEbicsTransportUsers();
                if (!ebicsTransportUsers.isEmpty())
                {
                    Element transportsElement = util.createCopElement(ProfileConstant.EBICS_TRANSPORT_USERS);
                    addEbicsUsers(ebicsTransportUsers, transportsElement);
                    ebicsUsersElement.add(transportsElement);
                }

                List<EbicsUser> ebicsSigners = ebicsUserManager.getEbicsHumanUsers();
                if (!ebicsSigners.isEmpty())
                {
                    Element signersElement = util.createCopElement(ProfileConstant.EBICS_HUMAN_USERS);
                    addEbicsUsers(ebicsSigners, signersElement);
                    ebicsUsersElement.add(signersElement);
                }

                // The EBICS section is added only at the end, so a failure part-way through adds
                // nothing. It is also left out when both user lists are empty.
                if (ebicsUsersElement.hasContent())
                {
                    organizationProfileElement.add(ebicsUsersElement);
                }
            }
        }
        catch (Exception e)
        {
            logger.warn("Error retrieving Ebics users: " + e.getMessage(), e);
        }
    }

    /**
     * Adds FTP or SFTP pick-up users to the FTP user or SFTP user list.
     */
    private void addIntegrationPickupUsers(List transportUsers, String type)
    {
        try
        {
            for (ExchangePoint ep : getIntegrationExchangePoints())
            {
                // Only exchange points of the requested transport type are scanned.
                if (!ep.getTransportType().equals(type))
                {
                    continue;
                }

                if (type.equals(FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE))
                {
                    FtpEmbeddedServerExchangePoint ftpEmbedded = (FtpEmbeddedServerExchangePoint) ep;
                    for (FtpSubdirectory subDir : ftpEmbedded.getFtpSubdirectories())
                    {
                        FtpUser user = subDir.getFtpUser();
                        // Only users in the "integration" namespace are taken. The contains check
                        // adds a user shared by several subdirectories only once, and skips a user
                        // already in the list; this depends on the user class's equals.
                        if (user.getNamespace().equals("integration"))
                        {
                            if (!transportUsers.contains(user))
                            {
                                transportUsers.add(user);
                            }
                        }
                    }
                }
                else if (type.equals(SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE))
                {
                    SftpEmbeddedServerExchangePoint ftpEmbedded = (SftpEmbeddedServerExchangePoint) ep;
                    for (SftpSubdirectory subDir : ftpEmbedded.getSftpSubdirectories())
                    {
                        SshUser user = subDir.getSshUser();
                        if (user.getNamespace().equals("integration"))
                        {
                            if (!transportUsers.contains(user))
                            {
                                transportUsers.add(user);
                            }
                        }
                    }
                }
            }
        }
        catch (ExchangePointManagerException e)
        {
            logger.warn("Error retrieving integration consumer FTP users: " + e.getMessage(), e);
        }
    }


    /**
     * Adds FTP or SFTP & WebDAV delivery users to the FTP user or SFTP user or WebDAV user lists.
     */
    private void addIntegrationDeliveryTransportUsers(List transportUsers, String type)
    {
        // Needs a non-null party; the callers only reach this in their non-null party branch.
        for (BusinessProtocol bp : party.getBusinessProtocols())
        {
            // AS3 protocols are taken whether or not they are integration protocols; RAW protocols
            // only when they are integration protocols.
            if (bp.getType().equals("AS3")
                || (bp.isIntegration() && bp.getType().equals("RAW")))
            {
                ExchangePoint ep = bp.getExchangePoint();
                if (!ep.getTransportType().equals(type))
                {
                    continue;
                }

                if (type.equals(FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE))
                {
                    FtpEmbeddedServerExchangePoint ftpEmbedded = (FtpEmbeddedServerExchangePoint) ep;
                    for (FtpSubdirectory subDir : ftpEmbedded.getFtpSubdirectories())
                    {
                        FtpUser user = subDir.getFtpUser();
                        if (user.getNamespace().equals("integration"))
                        {
                            if (!transportUsers.contains(user))
                            {
                                transportUsers.add(user);
                            }
                        }
                    }
                }
                else if (type.equals(SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE))
                {
                    SftpEmbeddedServerExchangePoint ftpEmbedded = (SftpEmbeddedServerExchangePoint) ep;
                    for (SftpSubdirectory subDir : ftpEmbedded.getSftpSubdirectories())
                    {
                        SshUser user = subDir.getSshUser();
                        if (user.getNamespace().equals("integration"))
                        {
                            if (!transportUsers.contains(user))
                            {
                                transportUsers.add(user);
                            }
                        }
                    }
                }
                else if (type.equals(WebDAVServerExchangePoint.TRANSPORT_TYPE))
                {
                    WebDAVServerExchangePoint webDav = (WebDAVServerExchangePoint) ep;
                    // Only the exchange point's owner subdirectories are scanned for WebDAV users.
                    for (WebDAVSubdirectory subDir : webDav.getOwnerWebDAVSubdirectories())
                    {
                        WebDAVUser user = subDir.getWebDAVUser();
                        if (user.getNamespace().equals("integration"))
                        {
                            if (!transportUsers.contains(user))
                            {
                                transportUsers.add(user);
                            }
                        }
                    }
                }
            }
        }
    }
}
