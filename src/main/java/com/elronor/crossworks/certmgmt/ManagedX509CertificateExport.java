/*
 * Writes a managed certificate and each certificate on its path into a profile XML element, one
 * certificate element per path entry. Each element carries the id, friendly name, usage and
 * position flags. It also holds an XML-signature KeyInfo with the issuer name, the serial number
 * and the Base64 form of the encoded certificate. Failures to build the path or encode a
 * certificate are reported as warnings through the profile I/O helper instead of being thrown.
 */
package com.elronor.crossworks.certmgmt;

import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.util.codec.Base64;
import com.elronor.xml.Dom4jUtil;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ManagedX509CertificateExport {

  /**
   * Exports the provided certificate, and all of the certificates in its certificate chain,
   * as child elements of the given element.
   */
  public static void exportCertElement(Element certsElem, String usage,
      ImportExportDetails details, ManagedX509Certificate certificate) {
    ProfileIoUtil util = new ProfileIoUtil(details, false);
    try {
      List<ManagedX509Certificate> certChain = certificate.getPath();
      for (int i = 0; i < certChain.size(); i++) {
        ManagedX509Certificate mCert = certChain.get(i);
        X509Certificate cert = mCert.getCertificate();
        Element certElem = util.createCopElement(ProfileConstant.CERTIFICATE);
        certElem.addAttribute(ProfileConstant.CERT_ID.getValue(), mCert.getId().toString());
        certElem.addAttribute(ProfileConstant.FRIENDLY_NAME.getValue(),  mCert.getFriendlyName());
        // A non-blank usage argument wins; otherwise every element in the chain takes the usage of
        // the starting certificate, not that of its own entry.
        if (!StringUtils.isBlank(usage)) {
          certElem.addAttribute(ProfileConstant.USAGE.getValue(), usage);
        } else if (!StringUtils.isBlank(certificate.getUsage().toString())) {
          certElem.addAttribute(ProfileConstant.USAGE.getValue(), certificate.getUsage().toString());
        }
        // Index 0 is the end entity and the last index the root: a three-entry path gives
        // end-entity, intermediary and root, while a one-entry path gets both end-entity and root.
        if (i == 0) {
          certElem.addAttribute(ProfileConstant.END_ENTITY_CERT.getValue(), ProfileConstant.TRUE.getValue());
        }
        if (i == certChain.size() - 1) {
          certElem.addAttribute(ProfileConstant.ROOT_CERT.getValue(), ProfileConstant.TRUE.getValue());
        } else if (i != 0) {
          certElem.addAttribute(ProfileConstant.INTERMEDIARY_CERT.getValue(), ProfileConstant.TRUE.getValue());
        }

        // Both wrappers are created in the XML-signature namespace, so the KeyInfo and X509Data
        // nesting follows that schema.
        Element keyInfo = Dom4jUtil.createElement(ProfileConstant.KEY_INFO.getValue(), ProfileConstant.NS_DS);
        Element x509Data = Dom4jUtil.createElement(ProfileConstant.X509_DATA.getValue(),  ProfileConstant.NS_DS);
        String issuer = cert.getIssuerDN().toString();
        BigInteger serial = cert.getSerialNumber();
        if (issuer != null && serial != null) {
          Element x509IssuerSerial =
              Dom4jUtil.createElement(ProfileConstant.X509_ISSUER_SERIAL.getValue(),  ProfileConstant.NS_DS);
          Dom4jUtil.addChild(x509Data, x509IssuerSerial);
          Dom4jUtil.addChild(x509IssuerSerial, ProfileConstant.X509_ISSUER_NAME, issuer, ProfileConstant.NS_DS);
          Dom4jUtil.addChild(
              x509IssuerSerial, ProfileConstant.X509_SERIAL_NUMBER,  serial.toString(), ProfileConstant.NS_DS);
        }
        byte[] encodedCert = cert.getEncoded();
        Dom4jUtil.addChild(x509Data, ProfileConstant.X509_CERTIFICATE,
                Base64.encodeWithoutLineSuffix(encodedCert), ProfileConstant.NS_DS);
        Dom4jUtil.addChild(keyInfo, x509Data);
        Dom4jUtil.addChild(certElem, keyInfo);
        Dom4jUtil.addChild(certsElem, certElem);
      }
    } catch (IncompleteCertificatePathException e) {
      util.warn("Error exporting certificate: " + certificate.getId(), e);
    } catch (CertificateManagementException e) {
      util.warn("Error exporting certificate: " + certificate.getId(), e);
    } catch (CertificateEncodingException e) {
      util.warn("Error exporting certificate: " + certificate.getId(), e);
    }  
  }
}
