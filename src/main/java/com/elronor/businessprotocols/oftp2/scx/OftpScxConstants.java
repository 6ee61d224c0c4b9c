package com.elronor.businessprotocols.oftp2.scx;

/**
 * Constants used in OFTP SCX.
 */
public abstract class OftpScxConstants
{


  /**
   * Indicates that the request was a OFTP SCX request.
   */
  public static final String OFTP_SCX_TYPE = "OFTP SCX";


  /**
   * Defines the DataSet Name for certificate requests.
   */
  public static final String DSN_CERTIFICATE_REQUEST = "ODETTE_CERTIFICATE_REQUEST";


  /**
   * Defines the DataSet Name for certificate deliveries.
   */
  public static final String DSN_CERTIFICATE_DELIVER = "ODETTE_CERTIFICATE_DELIVER";


  /**
   * Defines the DataSet Name for certificate replacements.
   */
  public static final String DSN_CERTIFICATE_REPLACE = "ODETTE_CERTIFICATE_REPLACE";


  /**
   * Defines the Document Class for requests.
   */
  public static final String OFTP_SCX_REQUEST_DOCUMENT_CLASS = "OFTP-SCX-Request";


  /**
   * Defines the Document Class for request responses.
   */
  public static final String OFTP_SCX_RESPONSE_DOCUMENT_CLASS = "OFTP-SCX-Response";
}
