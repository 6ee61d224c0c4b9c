/*
 * Accepts a MessageMetadataDocument only when its root element's protocol attribute is
 * webservices, in any letter case, and reports the xml/mmd-ws MIME type. Parsing and the root-name
 * check come from the base class, which calls isCorrectProtocol with the captured attributes.
 */
package com.elronor.webservices.collaboration.autorec.recognizers;

import com.dalrolia.util.StringUtil;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class WSMessageMetadataDocumentRecognizer extends MessageMetadataDocumentRecognizer {
   public static final String WS = "webservices";
   public static final String WS_VERSION_1_0 = "1.0";
   public static final String WS_MMD_MIMETYPE = "xml/mmd-ws";
   private static final Logger logger = Logger.getLogger(
      "com.elronor.webservices.collaboration.autorec.recognizers.WSMessageMetadataDocumentRecognizer");

   public String getMimeType() {
      return "xml/mmd-ws";
   }

   protected boolean isCorrectProtocol(RootElementHandler rootElementHandler) {
      HashMap rootElementAttributes = rootElementHandler.getRootElementAttributes();
      String protocol = (String)rootElementAttributes.get("protocol");
      if (StringUtil.isNullEmptyOrBlank(protocol)) {
         return false;
      } else if (protocol.equalsIgnoreCase("webservices")) {
         String protocolVersion = (String)rootElementAttributes.get("protocolVersion");
         // A missing or blank protocolVersion is accepted. Any other value must equal 1.0 exactly,
         // so 1.0 passes while 1 or 1.00 fails.
         if (!StringUtil.isNullEmptyOrBlank(protocolVersion) && !protocolVersion.equals("1.0")) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }
}
