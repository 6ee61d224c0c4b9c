package com.elronor.collaboration.profile;

import org.dom4j.Element;

/**
 * Security for the socket for connecting with another trading partner.
 */
public final class SocketSecurity {

    private boolean authenticated;
    private String certIssuer;
    private String certSerialNumber;

    /**
     * Construct the class with the parts that are parsed from the Element.
     * @param socketSecurityElement socket security element
     */
    private SocketSecurity(Element socketSecurityElement) {
        // A missing type attribute compares as not equal, so authenticated defaults to false.
        authenticated = ProfileConstant.AUTHENTICATED.getValue().equalsIgnoreCase(socketSecurityElement.attributeValue(
                "type"));
        Element certRefElement = socketSecurityElement.element(ProfileConstant.CERTIFICATE_REF.getValue());
        // Without a certificate reference, issuer and serial number stay null.
        if (certRefElement == null) {
            return;
        }
        Element issuer = certRefElement.element(ProfileConstant.ISSUER.getValue());
        if (issuer != null) {
            // Trimmed so that whitespace from pretty-printed XML does not become part of the
            // value.
            certIssuer = issuer.getText().trim();
        }
        Element serialNumber = certRefElement.element(ProfileConstant.SERIAL_NUMBER.getValue());
        if (serialNumber != null) {
            certSerialNumber = serialNumber.getText().trim();
        }
    }

    /**
     * Parse the transport portion of the profile to extract the Socket Security settings.
     * @param transportElement transport element
     * @return SocketSecurity object, or null if there is no socket security element
     */
    public static SocketSecurity getInstance(Element transportElement) {
        Element socketSecurityElement = transportElement.element(ProfileConstant.SOCKET_SECURITY.getValue());
        // Null, not a default instance, when the transport has no socket security element, so
        // callers must check.
        return socketSecurityElement == null ? null : new SocketSecurity(socketSecurityElement);
    }


    /**
     * Get the Authenticated setting from the object.
     * @return true if the socket security type is authenticated
     */
    boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Get Certificate Run-time Reference: Issuer
     * @return certificate issuer
     */
    String getIssuer() {
        return certIssuer;
    }

    /**
     * Get Certificate Run-time Reference: Serial Number
     * @return Serial Number
     */
    String getSerialNumber() {
        return certSerialNumber;
    }




}
