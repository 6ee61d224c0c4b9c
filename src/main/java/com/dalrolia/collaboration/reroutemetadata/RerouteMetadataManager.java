package com.dalrolia.collaboration.reroutemetadata;

import com.dalrolia.haboob.util.FileWatcher;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Class that keeps track of the metadata values that need to be reset when rerouting a file
 * The list of relevent metadata keys is loaded from an xml file. During startup, this will populate
 * the metadata list and then starts a watchdog thread that will check for a changed file and re-parse
 * it when that occurs.
 */
public class RerouteMetadataManager {

    /**
     * The manager is a lazily created singleton that holds the reroute metadata list.
     */
    private static final Logger logger = Logger.getLogger(RerouteMetadataManager.class.getName());

    private static final String REROUTE_METADATA_LIST_FILE = "reroute_metadata_list.xml";
    private static final String ITEM_ELEMENT = "item";
    private static final String PREFIX_ATTRIBUTE = "prefix";

    private static RerouteMetadataManager instance;

    /**
     * A CopyOnWriteArrayList lets callers iterate a snapshot while the watchdog thread replaces
     * the contents.
     */
    private final List<RerouteMetadata> rerouteMetadataList = new CopyOnWriteArrayList<RerouteMetadata>();
    private File rerouteMetadataFile;

    /**
     * Private constructor
     */
    private RerouteMetadataManager() {
    }

    /**
     * Public static method to get the singleton instance of the reroute metadata manager
     * @return This method will return an instance of the metadata manager
     */
    public static synchronized RerouteMetadataManager getInstance() {
        // The instance is assigned before init() runs because init() reaches the list through the
        // static instance field.
        if (instance == null) {
            logger.debug("Creating the RerouteMetadataManager singleton instance");
            instance = new RerouteMetadataManager();
            instance.init();
        }

        return instance;
    }

    /**
     * This method does all of the necessary work during the creation of the metadata manager
     * It will load the metadata and start the watchdog thread that will deal with changes to the xml file
     */
    private void init() {

        // When the file is missing or unreadable at startup, no watchdog is started. The list then
        // stays empty for the life of the singleton, even if the file appears later.
        if (initMetadataFile()) {

            // Now that we know the location of the xml file, go ahead and populate the metadata list
            instance.populateMetadataList();
        }
    }

    /**
     * Method that prepares the xml file for reading and starting the watchdog thread
     * @return This method will return false if the file is not found or cannot be read
     */
    private boolean initMetadataFile() {

        // The file is resolved by name through the FileRegistry, and its absolute path is passed
        // on to the watchdog.
        rerouteMetadataFile = FileRegistry.getInstance().getFile(REROUTE_METADATA_LIST_FILE);
        if (rerouteMetadataFile.exists() && rerouteMetadataFile.canRead()) {

            // Going to check for changes to the file every 60 seconds
            new RerouteMetadataWatchdog(rerouteMetadataFile.getAbsolutePath(), 60000).start();
            return true;
        }

        logger.error("Unable to access the reroute metadata file '" + rerouteMetadataFile.getAbsolutePath()
                + "'. Until this is fixed, no metadata will be applied to messages when rerouting!");
        return false;
    }

    /**
     * Private method that ties together all of the work needed to populate the metadata list
     * This is synchronized because, as part of the file change watchdog, we will be re-reading the xml file and replacing the contents of the metadata list
     */
    private synchronized void populateMetadataList() {

        logger.debug("Starting to populate the metadata list");

        FileInputStream fis = null;
        try {

            // A parse or read failure anywhere in this block is logged and the previous list is
            // kept.
            fis = new FileInputStream(rerouteMetadataFile);
            SAXBuilder builder = new SAXBuilder();
            // Disabling external general and parameter entities stops the parser from pulling in
            // outside content named in the file.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            List<RerouteMetadata> newRerouteMetadataList = buildMetadataItemList(builder.build(fis));

            // The list is only touched after the whole document has been parsed into a new list. A
            // bad file therefore never leaves a half-filled list.
            int oldSize = rerouteMetadataList.size();
            rerouteMetadataList.addAll(newRerouteMetadataList);
            rerouteMetadataList.subList(0, oldSize).clear();

        } catch (Exception e) {
            logger.error("Unable to parse the reroute metadata file '" + rerouteMetadataFile.getAbsolutePath()
                    + "', the metadata set while re-routing will be stale or missing until the file is repaired.", e);
        } finally {
            IoUtil.close(fis);
        }
    }

    /**
     * Retrieves each item element from the xml document and adds it to the returned list
     * @param document
     * @return This method will return a list of reroute metadata
     */
    private List<RerouteMetadata> buildMetadataItemList(Document document) {

        ArrayList<RerouteMetadata> rerouteMetadataItems = new ArrayList<RerouteMetadata>();
        // Only direct children of the root named "item" are read. Other elements are ignored, and
        // a root with no items yields an empty list.
        List<Element> metadataList = document.getRootElement().getChildren(ITEM_ELEMENT);
        if (logger.isDebugEnabled()) {
            logger.debug("Found '" + metadataList.size() + "' item elements to parse from the xml file");
        }

        for (Element metadataItem : metadataList) {
            rerouteMetadataItems.add(createRerouteMetadata(metadataItem));
        }

        return rerouteMetadataItems;
    }

    /**
     * Creates a RerouteMetadata from the text and prefix attribute of the item element
     * @param metadataItem
     * @return This method will return a RerouteMetadata object
     */
    private RerouteMetadata createRerouteMetadata(Element metadataItem) {

        // Whitespace around the item text is dropped. An empty item element gives an empty name.
        String metadataName = metadataItem.getText().trim();
        Attribute prefixAttribute = metadataItem.getAttribute(PREFIX_ATTRIBUTE);
        // A missing prefix attribute means false. Boolean.valueOf is true only for "true" in any
        // letter case, so a value such as "yes" also gives false.
        boolean isPrefix = prefixAttribute == null ? false : Boolean.valueOf(prefixAttribute.getValue());

        if (logger.isDebugEnabled()) {
            logger.debug("Adding new item to list, name='" + metadataName + "' isPrefix='" + isPrefix + "'");
        }
 
        return new RerouteMetadata(metadataName, isPrefix);
    }

    /**
     * Returns the list of reroute metadata for further examination
     * @return This method will return a list of RerouteMetada
     */
    public List<RerouteMetadata> getRerouteMetadataList() {
        // The live shared list is returned, not a copy, so changes made by a caller affect every
        // user.
        return rerouteMetadataList;
    }

    /**
     * Inner class that is used to test for a change to the xml file and then recreate the metadata list if needed
     */
    class RerouteMetadataWatchdog extends FileWatcher {

        /**
         * Constructor that sets up the thread name and the check interval
         */
        RerouteMetadataWatchdog(String filename, long checkInterval) {

            super(filename, false);
            setName("RerouteMetadataWatchdogThread");
            // The interval is in milliseconds; init() passes 60000, which is 60 seconds.
            setCheckInterval(checkInterval);
        }

        /**
         * When the file changes, call the RerouteMetadataManager method that will empty the list and reparse the file
         */
        public void fileChanged() {

            logger.info("The reroute metadata list file has changed, reloading it.");
            // This runs on the watchdog thread. populateMetadataList is synchronized, so two
            // reloads never overlap.
            populateMetadataList();
        }
    }
}
