package com.elronor.tradingengine.transport;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.util.StringUtil;
import com.elronor.persistence.util.Counter;
import com.elronor.tradingengine.util.FilenameBeautifier;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.file.FileUtil;

import java.io.File;

import org.apache.log4j.Logger;

public class TransportClientUtil
{
    public static final String BASE_GENERATED_NAME = "in";


    public static final String FILENAME_COUNTER = "Filename";

    /*
     * Number of filename counter values preallocated at a time
     */
    public static final int FILENAME_COUNTER_PREALLOCATE = 100;

    private static Logger logger =
        Logger.getLogger(
            "com.elronor.tradingengine.transport.TransportClientUtil");

    /**
     * Built once when the class loads; null if the config file cannot be read, and then every name
     * passes through beautifyFilename unchanged.
     */
    private static FilenameBeautifier filenameBeautifier = getFilenameBeautifier();

    public static String getOutputFilename(
        String base,
        String extension)
    {
        // The extension is appended as given, with no separator added, and a blank extension
        // yields the base alone.
        String outputFileName =
            StringUtil.isNullEmptyOrBlank(extension)
                ? base
                : base + extension;

        outputFileName = beautifyFilename(outputFileName);

        return outputFileName;
    }

    public static String getOutputFilename(String extension)
    {
        String base;

        // Get a unique filename - concatenate the guid with a counter
        base = Integer.toHexString(
                    GUIDGenerator.getInstance().getGUID().hashCode()) + '_'
                 + getFilenameCounter();

        return getOutputFilename(base, extension);
    }

    public static String getFilenameCounter()
    {
        // Counter values are preallocated 100 at a time under the "Filename" counter name.
        return Long.toHexString(
            Counter.getInstance(FILENAME_COUNTER, FILENAME_COUNTER_PREALLOCATE ).incrementCounter());
    }

    /**
     * Prepends the filename with the name of this node.  If the node name cannot be retrieved,
     * the filename is returned as-is.
     * 
     * @param fileName The fileName to prepend the node name to
     */
    public static String prependNodeName(String fileName) {

        String nodeName = null;

        try {
            nodeName = ClusterInfo.getInstance().getLocalNodeId().getName();
        }
        catch (Exception e) {
            // Any failure here only drops the node prefix; it is logged at debug, not rethrown.
            logger.debug("Unable to retrieve node name from ClusterBus; " + "output file will not be prefixed with node name");
            
        }
        if(StringUtil.isNullEmptyOrBlank(nodeName))
        {
            return fileName;
        }
        return nodeName + '_'+ fileName;
    }
    
    /**
     * Beautify a filename. If the filename beautifier could not be initialized, the original
     * name is returned.
     */
    public static String beautifyFilename(String filename) {
        // If we weren't able to initialize the filename beautifier, don't try to do anything
        if (filenameBeautifier == null) {
            logger.warn("Unable to beautify file due to error in FilenameBeautifier initialization: " + filename);
            return filename;
        }
        return filenameBeautifier.beautify(filename);
    }
    
    /**
     * Build the filename beautifier with the locally cached copy of the
     * filenamebeautifier.xml
     * @return the filename beautifier, or null if it could not be initialized
     */
    private static FilenameBeautifier getFilenameBeautifier() {
        try {
        	FileRegistry fr = FileRegistry.getInstance();

            return new FilenameBeautifier(fr.getFileAsStream("filenamebeautifier.xml",
                    "conf" + File.separator + "filenamebeautifier.xml"));
        }
        catch (Exception e) {
            logger.warn("Unable to initialize FilenameBeautifier: " + e.toString(), e);
            return null;
        }
    }

	/**
	 * Returns the output filename for outgoing messages
	 * @param messageFilename Original incoming filename
	 * @param receiverId Receiver Id of the message
	 * @param preserveFilename If true and messageFilename is not blank, then use the messageFilename
	 * @param prependNodeName If true, prepend the node name in front of the filename
	 * @return The outgoing name of the file
	 */
	public static String getOutputFilename(String messageFilename, String receiverId, boolean preserveFilename, boolean prependNodeName) {

        String fileName;
        
        /*
         * If filename preservation is on and there is a filename to be preserved,
         * then use it
         */
        if ((preserveFilename) && (!StringUtil.isNullEmptyOrBlank(messageFilename))) {
            fileName = messageFilename;
        }
        else {
            // Generated names are receiverId, '_', "in", then the extension of messageFilename;
            // neither branch is beautified here.
            fileName = receiverId + '_' + BASE_GENERATED_NAME + FileUtil.getExtension(messageFilename);
        }
        
        // Node-name failures fall back to the unprefixed name inside prependNodeName.
        if (!prependNodeName) {
            return fileName;
        }
        
        return prependNodeName(fileName);

	}

}
