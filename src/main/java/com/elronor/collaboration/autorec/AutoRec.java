package com.elronor.collaboration.autorec;

import com.elronor.collaboration.autorec.config.AutoRecConfigDocument;
import com.elronor.util.VirtualData;
import com.elronor.util.file.FileRegistry;
import com.elronor.xml.tree.AbstractDocumentException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * AutoRec provides MIME type determination based on the content. The
 * configuration for the module can be found in the etc/autorec.xml file. This
 * file lists the recognizers used to determine the MIME type. The order of the
 * recognizers is maintained as they are loaded in. The determineMimeType(...)
 * method will take the input data and feed it to each recognizer in order. The
 * return value of the first recognizer to recognize the MIME type is returned.
 * 
 */
public class AutoRec
{

    private static final Logger logger = Logger.getLogger(AutoRec.class.getName());

    private static final String CONFIG_NAME = "autorec.xml";

    /*
     * List of recognizers.
     */
    private List<Recognizer> recognizers = new ArrayList<Recognizer>();

    /**
     * Default constructor.
     */
    public AutoRec()
    {
        // Looks up autorec.xml through the file registry, with etc/autorec.xml as the second
        // argument; a null stream makes the constructor throw.
        this(FileRegistry.getInstance().getFileAsStream(CONFIG_NAME, "etc" + File.separator + CONFIG_NAME));
    }

    /**
     * Optional constructor.
     * 
     * @param configFile
     *            The file containing the AutoRec configuration.
     */
    public AutoRec(InputStream configFile)
    {
        initialize(configFile);
    }

    /**
     * Gets the MIME type based on the given content.
     * 
     * @param content
     *            The content to use to find the MIME type.
     */
    public String determineMimeType(VirtualData content)
    {
        // Every recognizer starts from this position, and the marker is restored after each
        // attempt, matched or not, so the caller gets the content back where it was.
        long saveReadPosMarker = content.getReadPosMarker();

        for (Recognizer r : this.recognizers)
        {
            boolean success = r.recognize(content);

            // Reset the content back to the original read position.
            content.setReadPosMarker(saveReadPosMarker);

            if (success)
            {
                // First match wins, so the order of recognizers in the config decides when several
                // would match.
                return r.getMimeType();
            }
        }

        // Not found.
        return null;
    }

    /*
     * Loads the given config document into the recognizers list.
     */
    private void initialize(InputStream configStream)
    {
        if (configStream == null)
        {
            logger.error("Could not load AutoRec configuration file");

            throw new IllegalArgumentException();
        }

        // A bad config document is only logged: the object is still built, and with no recognizers
        // every lookup returns null.
        try
        {
            AutoRecConfigDocument config = new AutoRecConfigDocument(configStream);
            String[] recognizerNames = config.getRecognizerClassNames();

            if (logger.isDebugEnabled())
            {
                logger.debug("Loading " + recognizerNames.length + " recognizers.");
            }

            for (int i = 0; i < recognizerNames.length; ++i)
            {
                try
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Loading recognizer: " + recognizerNames[i]);
                    }

                    // Each class needs a public no-argument constructor and must implement
                    // Recognizer; one that fails is logged and skipped while the rest still load
                    // in order.
                    Recognizer r = (Recognizer) Class.forName(recognizerNames[i]).newInstance();

                    this.recognizers.add(r);
                }
                catch (Exception e)
                {
                    logger.error("Could not load recognizer class: " + recognizerNames[i], e);
                }
            }
        }
        catch (AbstractDocumentException e)
        {
            logger.error("Error loading config document", e);
        }
        finally
        {
            // The stream is closed here whatever happened; a failure to close is ignored.
            try
            {
                configStream.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
