/*
 * Wraps a RosettaNetObject as a single MIME part of subtype x-rosettanet-agent, tagged with a
 * version parameter. It is built empty with version 1.0, around a given object, or from a
 * DataSource whose content-type version is checked before the body is read. Writing streams the
 * wrapped object directly.
 */
package com.elronor.packager.mime.rosettanet;

import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.packager.mime.MimeSinglePartContent;
import com.elronor.packager.rosettanet.RosettaNetObject;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;

/**
 * A RosettaNetAgent MIME object.
 */
public class RosettaNetAgent extends MimeSinglePartContent {
  protected RosettaNetObject content;
  protected String version;

  public RosettaNetAgent() {
    version = "1.0";
  }

  public RosettaNetAgent(RosettaNetObject content) {
    this();
    setContent(content);
  }

  public RosettaNetAgent(DataSource ds)
      throws IOException, MessagingException {
    // This constructor does not call the default one, so the version comes only from the content
    // type.
    ContentType ct = new ContentType(ds.getContentType());
    version = ct.getParameter("version");
    // A missing version parameter is accepted and leaves version null. Only 1.0 and 1.1 pass, so a
    // version of 2.0 throws before the stream is read.
    if (version != null) {
      if (!"1.0".equals(version) && !"1.1".equals(version)) {
        throw new MessagingException(
            "Bad application/x-rosettanet-agent version: " + version);
      }
    }
    setContent(new RosettaNetObject(ds.getInputStream()));
  }

  public String getContentType() {
    // The version is written into the content type on every call, so the header matches the
    // current value.
    setContentTypeParameter("version", getVersion());
    return super.getContentType();
  }

  protected String defaultContentTransferEncoding() {
    return "binary";
  }

  public void writeTo(OutputStream outStream)
      throws IOException, MessagingException, CrossworksMessageException {
    // Content must first be set through a constructor or setContent.
    content.writeTo(outStream);
  }

  public RosettaNetObject getContent() {
    return content;
  }

  public void setContent(RosettaNetObject content) {
    this.content = content;
  }

  public String getSubType() {
    return "x-rosettanet-agent";
  }

  public String getVersion() {
    return version;
  }
}
