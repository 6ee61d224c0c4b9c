/*
 * Reads the optional Debug child of a Sender element and copies six of its attributes into fields,
 * so that Sender's parsing constructor can debug-log which version, build, network, node and
 * machine sent a hop; only toString reads these fields.
 */
package com.elronor.collaboration.peernetwork.peermessage.history;

import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;

import org.apache.log4j.Logger;
import org.dom4j.Element;

class Debug {
    private static final Logger logger = Logger.getLogger(Debug.class.getName());
    private static final String ELEMENT_NAME = "Debug";

    private Element debugEl;
    private String version;
    private String build;
    private String networkName;
    private String longNetworkName;
    private String nodeName;
    private String machineName;

    Debug(Element senderElement) throws PeerNetworkException {
        debugEl = XmlUtil.getElement(senderElement, ELEMENT_NAME, false);
        // A Sender without a Debug child is allowed: every field then stays null and toString
        // reports that the element is absent.
        if (debugEl == null) return;

        version = XmlUtil.getAttribute(debugEl, "version");
        build = XmlUtil.getAttribute(debugEl, "build");
        networkName = XmlUtil.getAttribute(debugEl, "networkName");
        longNetworkName = XmlUtil.getAttribute(debugEl, "longNetworkName");
        nodeName = XmlUtil.getAttribute(debugEl, "nodeName");
        machineName = XmlUtil.getAttribute(debugEl, "machineName");

        // Guarded so toString's string building only runs when debug logging is on.
        if (logger.isDebugEnabled()) {
            logger.debug(toString());
        }
    }

    @Override
    public String toString() {
        return debugEl == null
            ? "(no Debug element present)"
            : "version=" + version
                + ", build=" + build
                + ", networkName=" + networkName
                + ", longNetworkName=" + longNetworkName
                + ", nodeName=" + nodeName
                + ", machineName=" + machineName;
    }
}
