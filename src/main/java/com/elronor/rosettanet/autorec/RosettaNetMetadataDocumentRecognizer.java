/*
 * Accepts a normalized metadata document as RosettaNet only when its root element's protocol
 * attribute equals RosettaNet in any letter case and its protocolVersion attribute is missing,
 * blank, 1.1 or 2.0. The base recognizer supplies the parsed root attributes.
 */
package com.elronor.rosettanet.autorec;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.collaboration.autorec.recognizers.MessageMetadataDocumentRecognizer;

import java.util.HashMap;

/**
 * Recognize a normalized Message Metadata Document formatted for use with RosettaNet.
 */
public class RosettaNetMetadataDocumentRecognizer extends MessageMetadataDocumentRecognizer {
  /**
   * The MMD mime type this recognizer is looking for
   */
  public static final String ROSETTANET_MMD_MIMETYPE = "xml/mmd-rnif";
  private static final String ROSETTANET = "RosettaNet";

  @Override
  public String getMimeType() {
    return ROSETTANET_MMD_MIMETYPE;
  }

  @Override
  protected boolean isCorrectProtocol(RootElementHandler rootElementHandler) {
    HashMap rootElementAttributes = rootElementHandler.getRootElementAttributes();
    String protocolAttrValue = (String) rootElementAttributes.get("protocol");
    if (StringUtil.isNullEmptyOrBlank(protocolAttrValue)) {
      return false;
    } else if (protocolAttrValue.equalsIgnoreCase(ROSETTANET)) {
      String protocolVersionAttrValue = (String) rootElementAttributes.get("protocolVersion");
      // A missing or blank version is accepted. Otherwise matching is exact and case-sensitive, so
      // 2.00 or a padded 2.0 is rejected.
      if (StringUtil.isNullEmptyOrBlank(protocolVersionAttrValue) ||
          protocolVersionAttrValue.equals("1.1") || protocolVersionAttrValue.equals("2.0")) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }
}
