/*
 * Accepts a MessageMetadataDocument only when its root element's protocol attribute is ebXML, in
 * any letter case, and reports the xml/mmd-ebxml MIME type. The base class does the parsing and
 * the root-name check, then calls isCorrectProtocol with the root attributes it captured.
 */
package com.elronor.webservices.collaboration.autorec.recognizers;

import com.dalrolia.util.StringUtil;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class EbxmlMessageMetadataDocumentRecognizer extends MessageMetadataDocumentRecognizer {
   public static final String EBXML = "ebXML";
   public static final String EBXML_VERSION_2_0 = "2.0";
   public static final String EBXML_VERSION_3_0 = "3.0";
   public static final String EBXML_MMD_MIMETYPE = "xml/mmd-ebxml";
   private static final Logger logger = Logger.getLogger(
      "com.elronor.webservices.collaboration.autorec.recognizers.EbxmlMessageMetadataDocumentRecognizer");

   public String getMimeType() {
      return "xml/mmd-ebxml";
   }

   protected boolean isCorrectProtocol(RootElementHandler rootElementHandler) {
      HashMap rootElementAttributes = rootElementHandler.getRootElementAttributes();
      String protocol = (String)rootElementAttributes.get("protocol");
      if (StringUtil.isNullEmptyOrBlank(protocol)) {
         return false;
      } else if (protocol.equalsIgnoreCase("ebXML")) {
         String protocolVersion = (String)rootElementAttributes.get("protocolVersion");
         // A missing or blank protocolVersion is accepted. Any other value must equal 2.0 or 3.0
         // exactly, so 3.0 passes while 3 or 2.0.1 is rejected.
         if (!StringUtil.isNullEmptyOrBlank(protocolVersion) && !protocolVersion.equals("2.0") && !protocolVersion.equals("3.0")) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }
}
