package com.elronor.collaboration.peernetwork;

import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.common.system.SystemProperties;
import com.elronor.common.system.SystemProperty;
import com.elronor.util.file.FileUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Settings accessor for configurable peer network system properties.
 */
public final class PeerNetworkSettings {

    /**
     * Created lazily under the synchronized getInstance(). It holds no state; every getter reads
     * SystemProperties afresh.
     */
    private static PeerNetworkSettings instance;
    
    private PeerNetworkSettings() {
    }
    
    /**
     * Gets the singleton instance of PeerNetworkSettings.
     * @return the settings object
     */
    public static synchronized PeerNetworkSettings getInstance() {
        if (instance == null) {
            instance = new PeerNetworkSettings();
        }
        return instance;
    }
    
    /**
     * If the peer network is enabled.
     * @return if enabled
     */
    public boolean isEnabled() {
        return getBool("PeerNetwork.enabled", 
                true); 
    }

    /**
     * Sets if the peer network is enabled.
     * @param isEnabled if it is enabled
     */
    public void setEnabled(boolean isEnabled) {
        SystemProperties.setValue("PeerNetwork.enabled", 
                isEnabled); 
    }
    
    /**
     * If pings should be sent.
     * @return if they are sent
     */
    public boolean isSendPings() {
        return getBool("PeerNetwork.sendPings", 
                true); 
    }

    /**
     * Gets the ping interval in minutes.
     * @return the interval
     */
    public int getPingIntervalMins() {
        // Defaults to 5 when unset. No range check is made here; the ping sender multiplies the
        // value into milliseconds.
        return SystemProperties.getValueAsInteger(
                "PeerNetwork.pingIntervalMins", 
                5); 
    }
    
    /**
     * Sets if pings should be sent and the ping interval
     * @param isSendPing if pings should be sent
     * @param pingIntervalMins the ping interval in minutes
     */
    public void setSendPings(boolean isSendPing, int pingIntervalMins) {
        
        // Captured before it is overwritten so a change of interval can be detected below.
        int prevPingIntervalMins = getPingIntervalMins();
        
        SystemProperties.setValue("PeerNetwork.pingIntervalMins", 
                pingIntervalMins); 
        
        // Both properties are written before the sender is touched, because startup() re-reads
        // sendPings and returns early when it is false.
        SystemProperties.setValue("PeerNetwork.sendPings", 
                isSendPing);
        
        if (isSendPing) {

            // A changed interval forces a stop first. That interrupts the running thread, so the
            // restarted sender reads the new interval instead of finishing its current sleep.
            if (prevPingIntervalMins != pingIntervalMins) {
                PeerNetworkPingSender.getInstance().stopNetworkPingSender(); 
            }

            PeerNetworkPingSender.getInstance().startNetworkPingSender();

        } else {
            // Disabling always stops the sender, whatever the interval.
            PeerNetworkPingSender.getInstance().stopNetworkPingSender(); 
        }
            
    }

    /**
     * Gets the tolerance in missed ping minutes.
     * @return the tolerance in minutes
     */
    public int getPingToleranceMins() {
        return SystemProperties.getValueAsInteger(
                "PeerNetwork.pingToleranceMins", 
                3); 
    }

    /**
     * Sets the tolerance in missed ping minutes.
     * @param pingToleranceMins the tolerance in minutes
     */
    public void setPingToleranceMins(int pingToleranceMins) {
        SystemProperties.setValue("PeerNetwork.pingToleranceMins", 
                pingToleranceMins); 
    }

    /**
     * Gets the number of hours the system should wait before deleting received pings.
     * @return hours to wait
     */
    public int getPingKeepHours() {
        return SystemProperties.getValueAsInteger(
                "PeerNetwork.pingKeepHours", 
                24); 
    }
    
    /**
     * Gets the number of hours the system should wait before deleting query and query response messages.
     * @return hours to wait
     */
    public int getResponseAndQueryKeepHours() {
        return SystemProperties.getValueAsInteger(
                "PeerNetwork.queryAndResponseKeepHours",
                1); 
    }

    /**
     * Sets the number of hours the system should wait before deleting received pings.
     * @param pingKeepHours hours to wait
     */
    public void setPingKeepHours(int pingKeepHours) {
        SystemProperties.setValue("PeerNetwork.pingKeepHours", 
                pingKeepHours); 
    }
    
    /**
     * Determines if the system should ever save received ping messages.
     * @return if save them
     */
    public boolean isSaveInboundPings() {
        return getBool("PeerNetwork.inbound.savePings", 
                false); 
    }

    /**
     * Sets if ping messages should be saved by the system once received.
     * @param isSave save them if true
     */
    public void setSaveInboundPings(boolean isSave) {
        SystemProperties.setValue("PeerNetwork.inbound.savePings", 
                isSave); 
    }

    /**
     * Determines if the system should ever save inbound peer network messages.
     * @return if save them
     */
    public boolean isSaveInboundMessages() {
        return getBool("PeerNetwork.inbound.saveMessages", 
                false); 
    }

    /**
     * Sets if peer network messages should be saved by the system once received.
     * @param isSave save if true
     */
    public void setSaveInboundMessages(boolean isSave) {
        SystemProperties.setValue("PeerNetwork.inbound.saveMessages", 
                isSave); 
    }
    
    /**
     * Determines if the community help has been viewed in the GUI by a particular user.
     * @param userId user Id
     * @return if the user has viewed the community help
     */
    public boolean isCommunityHelpViewed(String userId) {
        
        // Blank or null ids are rejected before any property key is built from them.
        if (StringUtil.isNullEmptyOrBlank(userId)) {
            throw new IllegalArgumentException("UserId is null or empty");
        }
        
        // The key uses the beautified name, so export writes that form back out and import passes
        // it through beautifyName again.
        String beautifulUser = FileUtil.beautifyName(userId);
        
        return getBool("PeerNetwork.communityHelpViewed." + 
                beautifulUser,
                false); 
    }

    /**
     * Saves if the community help has been viewed in the GUI.
     * @param isViewed if it has been viewed
     * @param userId user Id
     */
    public void setCommunityHelpViewed(boolean isViewed, String userId) {
        
        if (StringUtil.isNullEmptyOrBlank(userId)) {
            throw new IllegalArgumentException("UserId is null or empty");
        }
        
        String beautifulUser = FileUtil.beautifyName(userId);
        
        SystemProperties.setValue("PeerNetwork.communityHelpViewed." + 
                beautifulUser,
               isViewed); 
    }
    
    /**
     * Exports enabled and the save flags as attributes. The interval is the text of the send-pings
     * element, which carries its own enabled attribute. Keep hours and tolerance are child
     * elements. The query/response keep hours are not exported.
     */
    public Element exportSettings(ProfileIoUtil util) {
        Element element = util.createCopElement(ProfileConstant.PEER_NETWORKING);
        
        element.addAttribute(ProfileConstant.ENABLED.getValue(), Boolean.toString(isEnabled()));
        Element sendPingsElement = util.createCopElement(ProfileConstant.PEER_SEND_PINGS, 
                getPingIntervalMins());
        sendPingsElement.addAttribute(ProfileConstant.ENABLED.getValue(), Boolean.toString(isSendPings()));
        element.add(sendPingsElement);
        element.add(util.createCopElement(ProfileConstant.PEER_PING_KEEP_HRS, getPingKeepHours()));
        element.add(util.createCopElement(ProfileConstant.PEER_PING_TOLERANCE_MINS, getPingToleranceMins()));
        
        element.addAttribute(ProfileConstant.PEER_IS_SAVE_INBOUND_MSGS_ATTR.getValue(), 
                Boolean.toString(isSaveInboundMessages()));
        element.addAttribute(ProfileConstant.PEER_IS_SAVE_INBOUND_PINGS_ATTR.getValue(), 
                Boolean.toString(isSaveInboundPings()));
        
        // Community Help Viewed
        Element communityHelpElement = util.createCopElement(
                ProfileConstant.PEER_COMMUNITY_HELP_VIEWED);
        // Each per-user property becomes one child element, named by the key suffix after the
        // prefix.
        for (SystemProperty property : SystemProperties.getAllPropertiesThatStartWith(
                "PeerNetwork.communityHelpViewed.")) {
            String propertyName = property.getName();
            String userName = StringUtils.removeStart(propertyName, 
                    "PeerNetwork.communityHelpViewed.");
            String propertyValue = property.getValueAsString();
            Element viewedElement = util.createCopElement(ProfileConstant.PEER_IS_COMM_HELP_VIEWED, 
                    propertyValue);
            viewedElement.addAttribute(ProfileConstant.NAME.getValue(), userName);
            communityHelpElement.add(viewedElement);
        }
        // The container element is added only when at least one user entry exists.
        if (communityHelpElement.hasContent()) {
            element.add(communityHelpElement);
        }
        
        return element;
    }
    
    @SuppressWarnings(value = "unchecked")
    public void importSettings(Element element, ProfileIoUtil util) {

        // When unlicensed, nothing is imported; only a warning is recorded in the import details.
        if (!LicenseManager.getInstance().isPeerNetworkLicensed()) {
            util.getImportExportDetails().warn("Peer Network settings were not import because "
                    + "this server is not licensed for the peer network.");
            return;
        }

        // Unknown attributes are ignored. Boolean.valueOf yields true only for "true" in any case,
        // so any other text, or a missing value, becomes false.
        for (Attribute attribute : (List<Attribute>) element.attributes()) {
            if (ProfileConstant.ENABLED.getValue().equals(attribute.getName())) {
                setEnabled(Boolean.valueOf(attribute.getValue()));
            } else if (ProfileConstant.PEER_IS_SAVE_INBOUND_MSGS_ATTR.
                getValue().equals(attribute.getName())) {
                setSaveInboundMessages(Boolean.valueOf(attribute.getValue()));
            } else if (ProfileConstant.PEER_IS_SAVE_INBOUND_PINGS_ATTR.
                getValue().equals(attribute.getName())) {
                setSaveInboundPings(Boolean.valueOf(attribute.getValue()));
            }
        }

        // A missing element leaves the current value unchanged. Non-numeric text makes
        // Integer.valueOf throw NumberFormatException, and settings already applied by then stay
        // written.
        if (element.element(ProfileConstant.PEER_SEND_PINGS.getValue()) != null) {
            Element sendPingsElement = element.element(ProfileConstant.PEER_SEND_PINGS.getValue());
            // This restarts or stops the ping sender as a side effect. A missing enabled attribute
            // reads as false and stops it.
            setSendPings(Boolean.valueOf(sendPingsElement.
                attributeValue(ProfileConstant.ENABLED.getValue())),
                    Integer.valueOf(sendPingsElement.getText()));
        }
        if (element.element(ProfileConstant.PEER_PING_KEEP_HRS.getValue()) != null) {
            setPingKeepHours(Integer.valueOf(element.element(ProfileConstant.
                PEER_PING_KEEP_HRS.getValue()).getText()));
        }
        if (element.element(ProfileConstant.PEER_PING_TOLERANCE_MINS.getValue()) != null) {
            setPingToleranceMins(Integer.valueOf(element.element(ProfileConstant.
                PEER_PING_TOLERANCE_MINS.getValue()).getText()));
        }
        
        Element communityHelpElement = element.element(
                ProfileConstant.PEER_COMMUNITY_HELP_VIEWED.getValue());
        if (communityHelpElement != null) {
            for (Element communityElement : (List<Element>) communityHelpElement.elements()) {
                // An entry without a name attribute makes setCommunityHelpViewed throw
                // IllegalArgumentException.
                setCommunityHelpViewed(Boolean.valueOf(communityElement.getText()),
                        communityElement.attributeValue(ProfileConstant.NAME.getValue()));
            }
        }
        
        util.getImportExportDetails().info("Peer networking settings have been imported.");
    }
    
    @Override
    public String toString() {
        // Each value is read from SystemProperties at call time.
        return "enabled=" + isEnabled()
        + ", isSendPings=" + isSendPings()  
        + ", pingIntervalMins=" + getPingIntervalMins() 
        + ", pingToleranceMins=" + getPingToleranceMins()  
        + ", pingKeepHours=" + getPingKeepHours()
        + ", responseAndQueryKeepHours=" + getResponseAndQueryKeepHours()
        + ", isSaveInboundPings=" + isSaveInboundPings()  
        + ", isSaveInboundMessages=" + isSaveInboundMessages();
    }

    private boolean getBool(String key, boolean defaultValue) {
        return SystemProperties.getValueAsBoolean(key, defaultValue); 
    }

    
}
