/*
 * Abstract clone-command content that places a "SystemSetting" element under the clone element and
 * nests further children beneath it. Parsing goes through getContentInstance, which checks the
 * element name and hands the single child to PingSetting, the only setting type it tries.
 */
package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;

import org.dom4j.Element;

public abstract class SystemSetting extends Clone
{
   private static final String SYSTEM_SETTING_EL = "SystemSetting";

   private Element systemSettingEl;

   SystemSetting()
   {
      systemSettingEl = XmlUtil.createElement(SYSTEM_SETTING_EL);
      // super.addChild is used so the element goes under the clone element; this class's override
      // would add systemSettingEl to itself.
      super.addChild(systemSettingEl);
   }

   SystemSetting(Element contentEl
                ,Element commandEl
                ,Element cloneEl
                ,Element systemSettingEl)
   {
      super(contentEl, commandEl, cloneEl);
      this.systemSettingEl = systemSettingEl;
   }

   static SystemSetting getContentInstance(Element contentEl
                                          ,Element commandEl
                                          ,Element cloneEl
                                          ,Element systemSettingEl)
      throws PeerNetworkException
   {
      if (!systemSettingEl.getName().equals(SYSTEM_SETTING_EL))
         return null;

      Element systemSettingChildEl = XmlUtil.getOnlyElement(systemSettingEl);
      SystemSetting systemSetting = PingSetting.getContentInstance(contentEl
                            ,commandEl, cloneEl, systemSettingEl, systemSettingChildEl);
      // When PingSetting does not recognise the child, no other type is tried, so the exception
      // below is thrown.
      if (systemSetting != null)
         return systemSetting;
      
      throw new PeerNetworkException(
             "Unexpected child element found beneath 'SystemSetting' element: "
                 + systemSettingChildEl.getName());
   }
   
   //------------ package protected methods ------------
   void addChild(Element childEl)
   {
      systemSettingEl.add(childEl);
   }
}
