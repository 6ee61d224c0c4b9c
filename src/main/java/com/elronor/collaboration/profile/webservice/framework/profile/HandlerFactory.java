/*
 * Creates each configured handler once and hands it out by its type string. The first
 * getInstance() call builds the single instance and fills its map from the configuration entry.
 * Later calls, and getHandlerByType(), only read that map; both methods are synchronized.
 * Exceptions while loading are logged rather than thrown, and the factory keeps whichever handlers
 * did load. Because the instance already exists after a failed load, later calls never retry it.
 */
package com.elronor.collaboration.profile.webservice.framework.profile;

import com.elronor.util.file.FileRegistry;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Creates the profile service handlers by type. The handlers are read once from the
 * "ProfileServiceHandlers" entry of the FileRegistry:
 *
 * <pre>
 * &lt;Handlers&gt;
 *   &lt;Handler type="PMAPI_LEGACY" class="..."&gt;&lt;Parameters&gt;...&lt;/Parameters&gt;&lt;/Handler&gt;
 * &lt;/Handlers&gt;
 * </pre>
 *
 * Each class is instantiated with its no-argument constructor and handed its Parameters element.
 */
public class HandlerFactory {

    private static final Logger logger = Logger.getLogger(HandlerFactory.class);

    static final String CONFIG_ENTRY = "ProfileServiceHandlers";

    private static HandlerFactory instance;

    private final Map<String, Handler> handlers = new HashMap<String, Handler>();

    public static synchronized HandlerFactory getInstance() {
        if (instance == null) {
            instance = new HandlerFactory();
            instance.load();
        }
        return instance;
    }

    /**
     * @return the handler registered under the type, or null
     */
    public synchronized Handler getHandlerByType(String type) {
        // A type that was never configured, or whose handler failed to load, gives null.
        return handlers.get(type);
    }

    private void load() {
        try {
            InputStream in = FileRegistry.getInstance().getFileAsStream(CONFIG_ENTRY);
            if (in == null) {
                logger.error("No " + CONFIG_ENTRY + " configuration found; no profile service handlers are available.");
                return;
            }
            try {
                SAXReader reader = new SAXReader();
                // These three settings keep the parser from resolving external general or
                // parameter entities and from loading an external DTD while it reads the
                // configuration.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document document = reader.read(in);
                load(document.getRootElement());
            } finally {
                in.close();
            }
        } catch (Exception e) {
            logger.error("Unable to read the " + CONFIG_ENTRY + " configuration.", e);
        }
    }

    void load(Element root) {
        // Each Handler child of the root is tried on its own, so one bad entry does not stop the
        // rest. When two entries share a type, the later one replaces the earlier in the map.
        for (Iterator it = root.elementIterator("Handler"); it.hasNext();) {
            Element element = (Element) it.next();
            String type = element.attributeValue("type");
            String className = element.attributeValue("class");
            try {
                // A missing class attribute, an unknown class or a class without an accessible
                // no-argument constructor throws here, and the catch below logs it.
                Object obj = Class.forName(className).newInstance();
                if (!(obj instanceof Handler)) {
                    logger.error("Class " + className + " for handler type " + type + " is not a Handler.");
                    continue;
                }
                Handler handler = (Handler) obj;
                // dom4j returns null when there is no Parameters child. If init throws, the
                // handler is never put in the map.
                handler.init(element.element("Parameters"));
                handlers.put(type, handler);
            } catch (Exception e) {
                logger.error("Unable to create handler type " + type + ", class " + className + ".", e);
            }
        }
    }
}
