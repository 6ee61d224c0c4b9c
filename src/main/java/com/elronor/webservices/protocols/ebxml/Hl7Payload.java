package com.elronor.webservices.protocols.ebxml;

/**
 * The HL7 description of a manifest reference's payload: style, encoding and HL7 version.
 */
public class Hl7Payload
{
  private String style;
  private String encoding;
  private String version;

  public Hl7Payload(String style, String encoding, String version)
  {
    this.style = style;
    this.encoding = encoding;
    this.version = version;
  }

  public String getStyle()
  {
    return style;
  }

  public String getEncoding()
  {
    return encoding;
  }

  public String getVersion()
  {
    return version;
  }
}
