package com.elronor.crossworks;

import com.elronor.util.OsInfo;
import com.elronor.util.file.FileRegistry;
import com.elronor.xml.tree.AbstractDocument;
import com.elronor.xml.tree.AbstractDocumentException;
import com.elronor.xml.tree.InvalidDocumentException;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.XPath;

// Genie:relax capCondition

/**
 *<br><br>
 *<b> This class reads the list of security providers to load from the security providers configuration file.
 * In its absence, no providers are read and the security providers loaded by the JRE are used by default.</b>
 */
public class SecurityProviders {

    /**
     *<b> Static logger for security providers class.</b>
     */
    private static final Logger logger = Logger.getLogger("com.elronor.crossworks.SecurityProviders");

    /**
     *<b> Static singleton</b>
     */
    private static SecurityProviders instance;

    /**
     *<b> This member holds the instance of the securityProviders Document</b>
     */
    private SecurityProvidersDocument document;

    /**
     *<br><br>
     *<b>This member holds the initialization type the providers were last read with. There are 2 types:
     * 1) default
     * 2) all</b>
     */
    private INITIALIZATION_TYPE currentInitializationType;

    /**
     *<br>
     *<b> This member holds the name of the default configuration security providers file that needs to be read for the
     * crossworks server products.</b>
     */
    static final String DEFAULT_SECURITY_PROVIDERS_CONFIGURATION_FILE = "security_providers.xml";

    /**
     *<b>
     * This enum defines the current initialization type as described above in comments for the currentInitialization Type.
     */
    public enum INITIALIZATION_TYPE {
        /**
         * DEFAULT and ALL only change the debug wording and force a re-read when the requested
         * type changes; the providers selected depend on FIPS mode, not on this type.
         */
        DEFAULT,
        ALL
    }

    /**
     *<b>This enum holds the xpath attributes that we are looking for in the EnabledProviders tag
     * that's within the SecurityProviders.</b>
     *
     *<ul><li>
     *  <b>FIPS ENABLED</b>: providers with loadIf = fips or both, and passportIntegrated = false or both.
     * </li></ul>
     *
     *<ul><li>
     *  <b>DEFAULT </b>: providers with loadIf = regular or both, and passportIntegrated = false or both.
     * </li></ul>
     */
    private enum SECURITY_PROVIDER_ATTRIBUTE {

        /**
         * This text is appended straight after the Providers step, so its leading slash makes
         * EnabledProviders a child of the matching Providers element.
         */
        DEFAULT(
                "/EnabledProviders/Provider[ (@loadIf=\"both\" or @loadIf=\"regular\") and (@passportIntegrated=\"both\" or @passportIntegrated=\"false\") ]"),
        FIPS_ENABLED(
                "/EnabledProviders/Provider[ (@loadIf=\"both\" or @loadIf=\"fips\") and (@passportIntegrated=\"both\" or @passportIntegrated=\"false\") ] ");

        String xpathAttributes;

        private SECURITY_PROVIDER_ATTRIBUTE(String xpathAttrbutes) {
            xpathAttributes = xpathAttrbutes;
        }

        public String getXpathAttributes() {
            return xpathAttributes;
        }
    }

    /**
     *<br><br>
     *<b> This enum class holds the OS name that we want to search for in the security providers if we find that in the Opertaing
     * system section of the security providers</b>
     *
     */
    private enum OS_INFO {

        WINDOWS,
        LINUX,
        MAC,
        HPUX,
        HPUXITANIUM,
        HPUXRISC,
        SOLARIS,
        AIX;

        /**
         * The checks run in this fixed order and the first true one wins. Null means no listed OS
         * matched, and callers must check for it before using name().
         */
        private static OS_INFO getCurrentOSName() {

            return OsInfo.isWindows()
                    ? OS_INFO.WINDOWS
                    : OsInfo.isLinux()
                            ? OS_INFO.LINUX
                            : OsInfo.isMac()
                                    ? OS_INFO.MAC
                                    : OsInfo.isHpux()
                                            ? OS_INFO.HPUX
                                            : OsInfo.isHpuxItanium()
                                                    ? OS_INFO.HPUXITANIUM
                                                    : OsInfo.isHpuxRisc()
                                                            ? OS_INFO.HPUXRISC
                                                            : OsInfo.isSolaris()
                                                                    ? OS_INFO.SOLARIS
                                                                    : OsInfo.isAix() ? OS_INFO.AIX : null;
        }
    }

    /**
     *
     * <br><br>
     *<b> default constructor. The SecurityProviders class does not support extended classes</b>
     *
     */
    private SecurityProviders() {

        return;
    }

    /**
     *
     * <br><br>
     *<b>
     * Delegating static initialization method for the SecurityProviders class. This method ensures
     * that only one instance of the security providers class is created and that too in a thread safe manner.
     * If the requested initialization type differs from the current one, the instance is reset and recreated.</b>
     *
     * @param    initializationType -> the initialization type that we want to use.
     *
     */
    public static synchronized SecurityProviders getInstance(INITIALIZATION_TYPE initializationType) {

        /**
         * The type changed, so let us reset the securityProvider and read the providers again.
         */
        if ((null == instance) || (instance.currentInitializationType != initializationType)) {
            // A different type throws the old instance away and reads the file again, so callers
            // should not keep a reference across type changes.
            if (null != instance) {
                // Clearing the fields makes anyone still holding the old instance see an empty
                // provider list and start position 0.
                instance.aboutToReset();
                // Reset instance. The current type needs to be reset. Garbage should take care of
                // the rest
                instance = null;
            }

            instance = new SecurityProviders();
            // If reading fails, the new instance keeps a null type, so the next call builds
            // another instance and tries the file again.
            instance.initSecurityProviders(initializationType);
        }

        return instance;
    }

    /**
     *<br><br>
     * <b>Reset all members that hold the state for this singleton</b>
     */
    private void aboutToReset() {

        currentInitializationType = null;
        document = null;
    }

    /**
     *<br><br>
     * Responsible for initializing the security providers. This method should only be notified about fresh initialization
     * requests. No reset/resynchronization should be required here.
     *<br><br>
     *<b>Loads the security_providers.xml from the system file registry and reads the providers from it</b>
     */
    private void initSecurityProviders(INITIALIZATION_TYPE initializationType) {

        // On a fresh instance the current type is null, so a null argument matches it and nothing
        // is read.
        if (initializationType == currentInitializationType) {
            return;
        }

        try {
            File configFile = FileRegistry.getInstance().getFile(DEFAULT_SECURITY_PROVIDERS_CONFIGURATION_FILE);

            // When the file is missing, document stays null, so getProviders returns an empty list
            // and getStartPosition returns 0.
            if ((configFile == null) || (!configFile.exists())) {
                logger.error(
                        "No security_providers.xml found. The JRE security providers won't be overridden"
                );
                return;
            }

            // The type is recorded only after the document was built without an exception.
            document = new SecurityProvidersDocument(configFile, initializationType);
            currentInitializationType = initializationType;
        } catch (AbstractDocumentException ex) {
            // A parse failure leaves document null, giving the same empty results as a missing
            // file.
            logger.error("Error parsing security_providers.xml. Could not load overridden security providers", ex);
        }

        return;
    }

    /**
     *<br><br>
     * <b>Get all providers that were set in the security providers document and accumulate it in a list</b>
     *
     * @return
     */
    public LinkedList<String> getProviders() {

        if (null == document) {
            // A new empty list is returned on each call when nothing was read.
            return new LinkedList<String>();
        }
        // This is the document's own list, not a copy, so changes made by callers show up in later
        // calls.
        return document.providers;
    }

    /**
     *<br><br>
     * <b> Get the position of the very first crossworks security provider encountered while reading from the security providers
     * document </b>
     *
     * @return
     */
    public int getStartPosition() {

        if (null == document) {
            return 0;
        }
        return document.startPosition;
    }

    /**
     *
     * <b>A security providers document that stores the enabled providers read from the configuration file
     * </b>
     */
    private static class SecurityProvidersDocument extends AbstractDocument {

        /**
         *<b> Holds all the security providers that we have been able to parse from the security_providers.xml
         * in document order</b>
         */
        private LinkedList<String> providers;

        /**
         *<br><br>
         * <b>Holds the position where the first Xpasspasswordprovider is found in a sorted list.
         *</b>
         *
         */
        private int startPosition;

        /**
         *<b> default constructor</b>
         *
         * @param    configFile -> passed the configuration file to read
         *
         * @throws   AbstractDocumentException
         */
        private SecurityProvidersDocument(File configFile, INITIALIZATION_TYPE initializationType)
                throws AbstractDocumentException {

            // Failures in the base constructor surface as AbstractDocumentException, which
            // initSecurityProviders catches and logs.
            super(configFile);
            // The list must exist before init runs, because init appends to it.
            providers = new LinkedList<String>();
            startPosition = 0;

            if (logger.isDebugEnabled()) {
                logger.debug("Reading security providers from " + configFile);
            }
            init(initializationType);
        }

        private String createXpathSecurityProviders(INITIALIZATION_TYPE initializationType) {

            String xPath = "/SecurityProviders/Providers[OperatingSystem/@name=\"" + OS_INFO.getCurrentOSName().name()
                    + "\"" + "]";

            if (Crossworks.getInstance().isFipsMode()) {
                xPath += SECURITY_PROVIDER_ATTRIBUTE.FIPS_ENABLED.getXpathAttributes();
            } else {
                xPath += SECURITY_PROVIDER_ATTRIBUTE.DEFAULT.getXpathAttributes();
            }
            return xPath;
        }

        /**
         *<b> determine the os first and then see how we can carve the xpath expression</b>
         */
        private void init(INITIALIZATION_TYPE initializationType) {
            /**
             * first get the os name
             */

            if (null == OS_INFO.getCurrentOSName()) {
                // The document is still created, but with an empty provider list.
                logger.error(
                        "No Operating System matching found, could not read overridden security providers, use the JRE defaults"
                );
                return;
            }

            String xpathSecurityProviders = createXpathSecurityProviders(initializationType);

            if (logger.isDebugEnabled()) {
                logger.debug(
                        "Searching for "
                                + (initializationType == INITIALIZATION_TYPE.DEFAULT ? "default" : "all")
                                + " security providers"
                );
            }
            XPath xpathSelector = DocumentHelper.createXPath(xpathSecurityProviders);
            // Matching Provider elements come back in document order, which sets the order of the
            // providers list.
            List<Element> securityProviders = xpathSelector.selectNodes(getDocument());

            for (Element securityProvider : securityProviders) {
                // getStringValue returns the element's text content as written, so surrounding
                // whitespace stays in the provider name.
                providers.add(securityProvider.getStringValue());
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Read security providers: " + Arrays.toString(providers.toArray()));
            }

            return;
        }

        /***
         * find the location for this provider
         * @param providerElement
         */
        private void setPosition(Element providerElement) {

            // This is the position among all siblings under the same parent, not only Provider
            // elements. The loop does not stop at the first match, so the last equal sibling's
            // index wins. If nothing matches, startPosition is left unchanged.
            List elements = providerElement.getParent().elements();

            for (int i = 0; i < elements.size(); i++) {
                if (elements.get(i).equals(providerElement)) {
                    this.startPosition = i;
                }
            }

            return;
        }

        /**
         *<br>
         * <b>The SecutiryDocument is a simple document and needs no validation of its own.</b>
         */
        protected void validate() throws InvalidDocumentException {

            return;
        }

        public Namespace getNamespace() {

            // No namespace means the unprefixed names in the XPath expressions match the elements.
            return Namespace.NO_NAMESPACE;
        }

        public String getSchemaLocation() {

            return null;
        }
    }
}
