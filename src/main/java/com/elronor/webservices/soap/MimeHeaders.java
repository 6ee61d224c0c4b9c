package com.elronor.webservices.soap;

/**
 * The MIME headers of a SOAP message part.
 */
public class MimeHeaders extends javax.xml.soap.MimeHeaders {
}
