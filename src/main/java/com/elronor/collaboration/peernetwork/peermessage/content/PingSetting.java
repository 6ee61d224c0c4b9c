/*
 * Carries ping settings from one peer to another as a PingSetting element with four attributes:
 * whether pings are enabled, the send interval in minutes, the keep time in hours and a tolerance
 * in minutes. The public constructor writes those values as attributes for sending. The package
 * constructor parses them back, and getContentInstance picks this type only when the element name
 * matches. On receipt the superclass receive runs first, then the values are written into the
 * shared PeerNetworkSettings instance. The setting is never relayed to other peers.
 */
package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.PeerNetworkSettings;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class PingSetting
  extends SystemSetting
{
  private static final Logger logger = Logger.getLogger(PingSetting.class);
  private static final String PING_SETTING_EL = "PingSetting";
  private static final String ENABLED_ATTR = "enabled";
  private static final String INTERVAL_ATTR = "intervalMins";
  /**
   * XML attribute names are case-sensitive, so these two capitalised names must match exactly on
   * the sending and parsing sides.
   */
  private static final String KEEP_HOURS_ATTR = "KeepHours";
  private static final String TOLERANCE_MINS_ATTR = "ToleranceMins";
  private boolean enabled;
  private int intervalMins;
  private int keepHours;
  private int toleranceMins;
  
  public PingSetting(boolean enabled, int intervalMins, int keepHours, int toleranceMins)
  {
    this.enabled = enabled;
    this.intervalMins = intervalMins;
    this.keepHours = keepHours;
    this.toleranceMins = toleranceMins;
    
    Element pingSettingEl = XmlUtil.createElement("PingSetting");
    // The flag and the numbers are written as true/false and decimal text, the forms read back by
    // getAttributeAsBool and getAttributeAsInt in the parsing constructor.
    pingSettingEl.addAttribute("enabled", Boolean.valueOf(enabled).toString());
    pingSettingEl.addAttribute("intervalMins", Integer.valueOf(intervalMins).toString());
    pingSettingEl.addAttribute("KeepHours", Integer.valueOf(keepHours).toString());
    pingSettingEl.addAttribute("ToleranceMins", Integer.valueOf(toleranceMins).toString());
    super.addChild(pingSettingEl);
  }
  
  PingSetting(Element contentEl, Element commandEl, Element cloneEl, Element profileEl, Element pingSettingEl)
    throws PeerNetworkException
  {
    super(contentEl, commandEl, cloneEl, profileEl);
    
    this.enabled = XmlUtil.getAttributeAsBool(pingSettingEl, "enabled");
    this.intervalMins = XmlUtil.getAttributeAsInt(pingSettingEl, "intervalMins");
    this.keepHours = XmlUtil.getAttributeAsInt(pingSettingEl, "KeepHours");
    this.toleranceMins = XmlUtil.getAttributeAsInt(pingSettingEl, "ToleranceMins");
  }
  
  static PingSetting getContentInstance(Element contentEl, Element commandEl, Element cloneEl, Element systemSettingEl, Element pingSettingEl)
    throws PeerNetworkException
  {
    if (!pingSettingEl.getName().equals("PingSetting")) {
      return null;
    }
    return new PingSetting(contentEl, commandEl, cloneEl, systemSettingEl, pingSettingEl);
  }
  
  public Collection<RemotePeerParty> getRelayPeers()
  {
    return new ArrayList(0);
  }
  
  public String toString()
  {
    // Example: enabled with values 15, 48 and 10 gives text starting "Set pings: enable,
    // interval=15m, keep=48h".
    return new StringBuilder().append("Set pings: ").append(this.enabled ? "enable" : "disable").append(", interval=").append(this.intervalMins).append("m, keep=").append(this.keepHours).append("h").append("tolerance=").append(this.toleranceMins).append("m").toString();
  }
  
  public void receive(Message message)
    throws PeerNetworkException
  {
    // The superclass receive runs before any setting changes, so local settings stay untouched if
    // it throws.
    super.receive(message);
    PeerNetworkSettings settings = PeerNetworkSettings.getInstance();
    settings.setPingKeepHours(this.keepHours);
    // The enable flag and the interval are applied together in one call, between the keep-hours
    // and tolerance updates.
    settings.setSendPings(this.enabled, this.intervalMins);
    settings.setPingToleranceMins(this.toleranceMins);
  }
}
