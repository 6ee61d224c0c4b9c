/*
 * Reads the Action-Type value from a container description document when constructed and keeps it;
 * a missing Action-Type element raises MapContainerParseException, while an empty or blank one
 * leaves the value null.
 */
package com.dalrolia.b2bi.mapproxy.container;

import org.w3c.dom.Document;

public class MapContainerInfo {
    private static final String ACTION_TYPE = "Action-Type";
    private String actionType = null;

    /**
     * @param doc
     */
    public MapContainerInfo(final Document doc) throws MapContainerParseException {
        parse(doc);
    }

    /**
     * @param doc
     */
    private void parse(final Document doc) throws MapContainerParseException {
        actionType = Util.getOptionalText(Util.getRequiredElement(doc.getDocumentElement(), ACTION_TYPE));
    }

    /**
     * @return
     */
    public String getActionType() {
        return actionType;
    }

}
