package com.elronor.clustercontroller.license;

import com.dalrolia.cluster.management.NodeDefinition;
import com.dalrolia.cluster.management.NodeDefinitionManager;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.licensing.ClusterLicense;
import com.elronor.licensing.FeatureLicense;
import com.elronor.licensing.FeatureNotLicensedException;
import com.elronor.licensing.InvalidLicenseException;
import com.elronor.licensing.LicenseException;
import com.elronor.licensing.LicenseExpiredException;
import com.elronor.licensing.NodeTypeNotLicensedException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The LicenseManager is a singleton class. It is a wrapper around the
 * ClusterLicense class. It also contains helper methods that make working with the
 * ClusterLicense class easier.
 *
 */
@SuppressWarnings({"JavaDoc"})
public final class LicenseManager {
    private static final Logger logger = Logger.getLogger(LicenseManager.class);

    private static LicenseManager instance;
    private ClusterLicense license;

    // Keys must match every string getProductFlavor can return, or getDisplayableProductFlavor
    // gives null for that flavor.
    private static final Map<String, String> productFlavors = new HashMap<String, String>() {{
        put("ePedigree", "ePedigree");
        put("b2biCSOS", "B2Bi");
        put("activatorCSOS", "CSOS Activator");
        put("interchangeCSOS", "CSOS Interchange");
        put("b2bi", "B2Bi");
        put("activator", "Activator");
        put("interchange", "Interchange");
    }};

    // Lazily created on first call; the method is synchronized so concurrent first calls still
    // yield a single instance.
    public static synchronized LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    /**
     * This class is a singleton. It cannot be instantiated.
     */
    private LicenseManager() {
    }

    /**
     * This method needs to be called before any other methods in this class are
     * called. It will use the default license file which is set by the constant
     * variable ClusterLicense.defaultLicenseFile.
     *
     * @throws LicenseException
     *      if the license file cannot be found or isn't valid.
     */
    public synchronized void initialize() throws LicenseException {
        initialize(ClusterLicense.defaultLicenseFile);
    }

    /**
     * This method needs to be called before any other methods in this class are
     * called. It will use the specified path to the License file.
     *
     * @param licenseFile
     *            The full path for the license file to use.
     * @throws LicenseException
     *      if the license file cannot be found or isn't valid.
     */
    public synchronized void initialize(String licenseFile)
            throws LicenseException {
        // Boolean.getBoolean reads a system property, so re-initializing is allowed only when
        // cyclone.runningJUnit is set to "true"; otherwise a second call throws.
        if (isInitialized() && !Boolean.getBoolean("cyclone.runningJUnit")) {
            throw new IllegalStateException("The LicenseManager has already been initialized");
        }

        try {
            // The field changes only if construction succeeds. An IOException is rewrapped as a
            // LicenseException; other LicenseExceptions propagate unchanged.
            license = new ClusterLicense(licenseFile);
        } catch (IOException e) {
            throw new LicenseException("The license file " + licenseFile + " could not be found.", e);
        }
    }

    public boolean isInitialized() {
        return license != null;
    }

    public ClusterLicense getLicense() {
        // Every accessor goes through here, so any call before initialize() fails with
        // IllegalStateException rather than a null dereference.
        if (!isInitialized())
            throw new IllegalStateException("The LicenseManager has not been initialized");

        return license;
    }

    public String getLicenseId() {
        return getLicense().getId();
    }

    public String getLicensee() {
        return getLicense().getLicenseeName();
    }

    public String getProductName() {
        return getLicense().getProductName();
    }

    /**
     * Checks if the number of nodes of the given type have exceeded the maximum set by the license
     * file.
     *
     * @param nodeType
     *            The node type you are wanting to check.
     * @return <code>true</code> if you are allowed to create more nodes of the given type or if
     *         there is no restriction on the number of nodes allowed for the given type.
     *         <code>false</code> if you have exceeded the maximum number of nodes allowed or if
     *         the node type is not licensed.
     */
    public boolean canAddNode(String nodeType) {
        int maxNodes = getMaxNodesFromLicense(nodeType);
        try {
            // maxNodes 0 means unlimited and always allows; -1 means not licensed or expired and
            // always refuses. Otherwise the license value must exceed the nodes already defined,
            // e.g. a limit of 3 with 2 TE nodes gives true, and with 3 gives false.
            return maxNodes == 0 ||
                    (maxNodes != -1 && maxNodes > NodeDefinitionManager.getInstance().getByType(nodeType).size());
        } catch (SQLException e) {
            // A failed node lookup refuses the add rather than risk exceeding the limit.
            logger.error("Error getting NodeDefinitions", e);
            return false;
        }
    }

    /**
     * Checks if the license is clustered, if the number of TE nodes have not exceeded the maximum
     * set by the license file and if a TE node may be added to the given host machine.
     *
     * @param machine The machine name which will host the new TE node
     * @return true if you are allowed to create or start the new node, false otherwise.
     */
    public boolean canAddTeNode(String machine) {
        // Short-circuits, so the host lookup runs only when the license is clustered and the TE
        // count is under its limit.
        return canAddClusterableNodeOfType("TE")
                && canAddTeNodeWithB2B(machine);
    }

    /**
     * Checks if the license is clustered and if the number of TX nodes have not exceeded the
     * maximum set by the license file.
     *
     * @return true if you are allowed to create or start the new node, false otherwise.
     */
    public boolean canAddTxNode() {
        return canAddClusterableNodeOfType("TX");
    }

    private boolean canAddClusterableNodeOfType(String type) {
        return isClusterable() && canAddNode(type);
    }

    /**
     * Checks if a TE node may be added to the given host machine. This is not allowed when the
     * host already has a TE node and B2Bi is licensed, or when the host's nodes cannot be read.
     *
     * This does not check if enough nodes of the specified type are allowed.
     *
     * @param machine The machine name which will host the new TE node
     * @return true if you are allowed to create or start the new node, false otherwise.
     */
    public boolean canAddTeNodeWithB2B(String machine) {
        boolean canAdd = true;
        try {
            Set nodes = NodeDefinitionManager.getInstance().getByHost(machine);
            for (Object node : nodes) {
                // Any TE node already on the host blocks the add while B2Bi is licensed. With no
                // nodes on the host, the add is allowed.
                if (((NodeDefinition) node).getType().equals("TE") && isB2BiLicensed()) {
                    canAdd = false;
                }
            }
        } catch (Exception e) {
            // Any failure, including the host lookup, refuses the add.
            canAdd = false;
        }
        return canAdd;
    }

    /**
     * Gets the maximum allowed nodes for the given type as an integer.
     *
     * @param nodeType
     *            The type of node for which you are getting the representation of the maximum
     *            allowed count.
     * @return 0=unlimited, -1=none, else the maximum allowed count represented as an int.
     */
    public int getMaxNodesFromLicense(String nodeType) {
        try {
            String maxNodesString = getLicense().getMaxNodesAllowed(nodeType);
            // "unlimited" maps to 0. A literal "0" in the license also parses to 0, so it too
            // reads as unlimited.
            if (maxNodesString.equals("unlimited")) {
                return 0;
            } else {
                try {
                    return Integer.parseInt(maxNodesString);
                } catch (NumberFormatException e) {
                    logger.error(null, e);
                    return -1;
                }
            }
        } catch (LicenseExpiredException e) {
            logger.warn(null, e);
            return -1;
        } catch (NodeTypeNotLicensedException e) {
            logger.warn(null, e);
            return -1;
        }
    }

    /**
     * Return the maximum number of sessions allowed by the license.
     *
     * @return The maximum number of sessions as a string.
     *
     * @throws LicenseExpiredException
     *            if the license has expired.
     * @throws InvalidLicenseException
     *            if the license has no value for the maximum sessions.
     *
     */
    public String getMaxSessionsAllowed() throws LicenseExpiredException, InvalidLicenseException {
        // getFeatureValue returns null for an expired license as well as a missing feature, so
        // expiry surfaces here as InvalidLicenseException.
        final String featureValue = getFeatureValue("maxUserSessions");
        if (featureValue == null) {
            throw new InvalidLicenseException("missing value for required feature: maximum sessions");
        }
        return featureValue;
    }

    /**
     * Return the maximum number of users allowed by the license.
     *
     * @return The maximum number of users as a string.
     *
     * @throws LicenseExpiredException
     *            if the license has expired.
     * @throws InvalidLicenseException
     *            if the license has no value for the maximum users.
     *
     */
    public String getMaxUsersAllowed() throws LicenseExpiredException, InvalidLicenseException {
        final String featureValue = getFeatureValue("maxUserAccounts");
        if (featureValue == null) {
            throw new InvalidLicenseException("missing value for required feature: maximum users");
        }
        return featureValue;
    }

    /**
     * Return the creation date of the license.
     */
    public Date getCreationDate() {
        return getLicense().getCreationDate();
    }

    /**
     * Return the expiration date of the license.
     */
    public Date getExpirationDate() {
        return getLicense().getExpirationDate();
    }

    /**
     * Returns the tag value for a particular key.
     *
     * @param elementId The name of the tag to retrieve the value of.
     * @return The value of the named tag.
     */
    public String getProductTagValue(String elementId) {
        try {
            return getLicense().getProductTagValue(elementId);
        } catch (LicenseExpiredException e) {
            logger.warn("License expired checking feature: " + elementId);
            return null;
        }
    }

    /**
     * Returns whether there is a Product tag with a name that corresponds to tagName.
     *
     * @param tagName The name of the tag to check.
     * @return <code>true</code> if the tag is present, otherwise <code>false</code>.
     */
    public boolean hasProductTag(String tagName) {
        try {
            return getLicense().hasProductTag(tagName);
        } catch (LicenseExpiredException e) {
            logger.warn("License expired checking feature: " + tagName);
            return false;
        }
    }

    /**
     * Returns the feature tag value for a particular feature element id or null if the element id is
     * not found or is blank.
     *
     * @param elementId
     *            The element id of the feature.
     * @return The value of the feature for the element id.
     */
    public String getFeatureValue(String elementId) {
        try {
            // A blank id returns null without touching the license, so this does not throw even
            // before initialize().
            if (StringUtils.isBlank(elementId)) {
                return null;
            }
            return getLicense().getFeatureValue(elementId);
        } catch (LicenseExpiredException e) {
            logger.warn("License expired checking feature: " + elementId);
            return null;
        } catch (FeatureNotLicensedException e) {
            logger.warn("Feature not licensed: " + elementId);
            return null;
        }
    }

    /**
     * Returns all of the features in the license.
     *
     * @return a collection of the features represented in the current license.
     */
    @SuppressWarnings({"unchecked"})
    public Collection<FeatureLicense> getFeatures() {
        try {
            return getLicense().getFeatures();
        } catch (LicenseExpiredException e) {
            logger.warn("License expired while getting features.");
            // Callers get null, not an empty collection, when the license has expired.
            return null;
        }
    }

    /**
     * Returns whether the given element id should be enabled. Always return true when elementId
     * is blank, null or empty.
     *
     * @param elementId
     *            The element id of the feature.
     *
     * @return true if the feature is enabled, false otherwise
     */
    public boolean isEnabled(String elementId) {
        try {
            // A blank id counts as enabled and short-circuits, so the license is not consulted for
            // it.
            return StringUtils.isBlank(elementId) || getLicense().hasFeature(elementId);
        } catch (LicenseExpiredException e) {
            logger.error("License has expired.", e);
            return false;
        }
    }

    // An empty argument list returns false, and any blank id makes the result true.
    public boolean areAnyEnabled(String... elementIds) {
        for (String elementId : elementIds) {
            if (isEnabled(elementId)) {
                return true;
            }
        }
        return false;
    }

    // An empty argument list returns true, because there is nothing to fail.
    public boolean areAllEnabled(String... elementIds) {
        for (String elementId : elementIds) {
            if (isEnabled(elementId) == false) {
                return false;
            }
        }
        return true;
    }
    public boolean isNodeTypeLicensed(String nodeType) {
        try {
            return getLicense().isNodeTypeLicensed(nodeType);
        } catch (LicenseExpiredException e) {
            // An expired license reports every node type as unlicensed.
            return false;
        }
    }

    /**
     * Check if the specified protocol is licensed
     *
     * @param featureNames
     *            features required by the protocol.
     * @return true if any of the features is enabled or marked as not needing a license.
     */
    public boolean isProtocolLicensed(String... featureNames) {
        for (String featureName : featureNames) {
            // The "notLicensed" marker grants access before any license lookup. The first match in
            // the list wins, and an empty list returns false.
            if ("notLicensed".equals(featureName)) {
                return true;
            }
            if (isEnabled(featureName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if the license that is currently in use is a basic product license.
     *
     * @return true if the license is a basic product license, false otherwise.
     */
    public boolean isActivator() {
        return getLicense().isBasicProduct();
    }

    /**
     * Returns whether messaging profiles are enabled.
     */
    public boolean isB2BiLicensed() {
        // This reads the messaging profile setting, not the license file.
        return MessagingProfilesApi.areMessagingProfilesEnabled();
    }

    /**
     * Returns if this is a clustered license.
     *
     * @return <code>true</code> if the license supports clustering, otherwise <code>false</code>.
     */
    public boolean isClusterable() {
        try {
            return getLicense().isClustered();
        } catch (LicenseExpiredException e) {
            logger.warn("License expired checking for clustering");
            return false;
        }
    }

    public boolean isCsosLicensed() {
        try {
            return getLicense().hasProductTag("csos-tebasic") ||
                   getLicense().hasProductTag("csos-tetx");
        } catch (LicenseExpiredException e) {
            logger.warn("CSOS License expired.", e);
            return false;
        }
    }

    public boolean isDmzNodesLicensed() {
        return isEnabled("DMZNodes");
    }

    public boolean isEpedigreeLicensed() {
        return isEnabled("ePedigree");
    }

    public boolean isPeerNetworkLicensed() {
        return isEnabled("peerNetwork");
    }

    public boolean isTeLicensed() {
        return isNodeTypeLicensed("TE");
    }

    public boolean isTxLicensed() {
        return isNodeTypeLicensed("TX");
    }

    public boolean isTeTxLicensed() {
        return isTeLicensed() && isTxLicensed();
    }

    /**
     * Convenience method to check if the webtrader feature is set
     *
     * @return the state of the webtrader feature in the loaded license file
     */
    public boolean isWebTraderLicensed() {
        return isEnabled("webtrader");
    }

    /**
     * Compute the product flavor from the license file.
     *
     * @return a string describing the product flavor, one of: ePedigree, b2bi, activatorCSOS,
     *         interchangeCSOS, activator, or interchange
     */
    public String getProductFlavor() {
        // Order sets precedence: ePedigree beats B2Bi, which beats CSOS. isActivator only splits
        // the CSOS and plain cases. Each return value must be a key in productFlavors.
        if (isEpedigreeLicensed()) {
            return "ePedigree";
        } else if (isB2BiLicensed()) {
            return "b2bi";
        } else if (isCsosLicensed()) {
            if (isActivator()) {
                return "activatorCSOS";
            } else {
                return "interchangeCSOS";
            }
        } else if (isActivator()) {
            return "activator";
        }
        return "interchange";
    }

    /**
     * Returns the product flavor in a format that can be used in the ui.
     *
     * @return a string describing the product flavor, one of: ePedigree, B2Bi, CSOS Activator,
     *         CSOS Interchange, Activator, or Interchange
     */
    public String getDisplayableProductFlavor() {
        return productFlavors.get(getProductFlavor());
    }

    /**
     * Change the license to be a configurable license and remove all of its current data.
     *
     * @throws IOException
     *             if the configurable license could not be created
     * @throws InvalidLicenseException
     *             if the license is not valid
     * @throws LicenseExpiredException
     *             if the license has expired
     *
     * @return a configurable license
     */
    public ClusterLicense.ConfigurableLicense setConfigurableLicense() throws IOException, InvalidLicenseException,
            LicenseExpiredException {
        // getLicense() throws if the manager is not initialized. A new configurable license
        // replaces the current one only when it is not already configurable; in both cases its
        // data is then cleared.
        if (!(getLicense() instanceof ClusterLicense.ConfigurableLicense)) {
            license = new ClusterLicense.ConfigurableLicense();
        }

        ((ClusterLicense.ConfigurableLicense)getLicense()).clear();

        return (ClusterLicense.ConfigurableLicense)getLicense();
    }


    /**
     * Returns true if the webtrader, signing upload applet and FIPS compliant features are all
     * enabled.
     *
     * @return true if all three features are enabled, false otherwise.
     */
    public boolean isWebTraderFDAFileUploadLicensed() {
        // All three features are required; a blank name among them would count as enabled.
        return areAllEnabled("webtrader", "signingUploadApplet", "FIPSCompliant");
    }

}
