/*
 * A persisted certificate-exchange response that keeps its trust responses in two places: the list
 * inherited from CertExchangeResponse and a dependent EdiintCemResponseDoc. The response doc also
 * holds the request id, origination time, trading partner fields, event content and serialized
 * form, and the accessors here pass straight through to it. The wrapping constructor copies the
 * doc's trust responses into the superclass list, and addTrustResponse keeps the two stores in
 * step.
 */
package com.elronor.ediintmsg.cem;

import com.dalrolia.collaboration.certexchange.CertExchangeResponse;
import com.elronor.events2.event.ExtendedEventContent;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.persistence.Dependent;
import org.dom4j.DocumentException;

@Entity
@Table(name="ediintcemResponses")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class EdiintCemResponse
  extends CertExchangeResponse<EdiintCemTrustResponse>
{
  @OneToOne(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
  @JoinColumn(name="DocumentOID", nullable=false)
  @Dependent(true)
  private EdiintCemResponseDoc document;


  /**
    * Constructor for making a new EdiintCemResponse.
    */
  public EdiintCemResponse()
  {
    // A new response starts with an empty document of its own, so the delegating accessors have a
    // target from the start.
    document = new EdiintCemResponseDoc();
  }


  /**
    * Constructor for making a new EdiintCemResponse from the wrapped doc
    */
  public EdiintCemResponse(EdiintCemResponseDoc doc)
  {
    document = doc;

    // Fill in the superclass with the responses contained in the document
    for (EdiintCemTrustResponseDoc trd : doc.getTrustResponses())
      super.addTrustResponse(new EdiintCemTrustResponse(trd));
  }


  /**
   * Each call appends one entry to both the superclass list and the document, in that order, so
   * the two stay the same length and order.
   */
  public void addTrustResponse(EdiintCemTrustResponse trustResponse)
  {
    super.addTrustResponse(trustResponse);
    document.addTrustResponse(trustResponse.getDocument());
  }


  public EdiintCemResponseDoc getDocument()
  {
    return document;
  }


  public ExtendedEventContent getExtendedEventContent()
  {
    // Event content comes only from the document, so it reflects trust responses that were added
    // through this class.
    return document.getExtendedEventContent();
  }


  public String getRequestId()
  {
    return document.getRequestId();
  }


  public void setRequestId(String requestId)
  {
    document.setRequestId(requestId);
  }


  public Calendar getMessageOriginated()
  {
    return document.getMessageOriginated();
  }


  public void setMessageOriginated(Calendar messageOriginated)
  {
    document.setMessageOriginated(messageOriginated);
  }


  public String getTradingPartnerNameQualifier()
  {
    return document.getTradingPartnerNameQualifier();
  }


  public void setTradingPartnerNameQualifier(String tpNameQualifier)
  {
    document.setTradingPartnerNameQualifier(tpNameQualifier);
  }


  public String getTradingPartnerName()
  {
    return document.getTradingPartnerName();
  }


  public void setTradingPartnerName(String tpName)
  {
    document.setTradingPartnerName(tpName);
  }


  public void writeTo(OutputStream os) throws IOException, DocumentException
  {
    document.writeTo(os);
  }


  public String toString()
  {
    return "EdiintCemResponse wrapping " + document.toString();
  }
}
