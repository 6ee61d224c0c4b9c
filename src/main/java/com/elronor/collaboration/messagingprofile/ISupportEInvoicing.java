/*
 * Declares get and set pairs for five string e-invoicing settings: document, signature and job
 * type, agreement id and client data. Callers can read and write them on any implementing profile
 * without knowing its concrete class.
 */
package com.elronor.collaboration.messagingprofile;

public abstract interface ISupportEInvoicing
{
  public abstract String getDocTypeEInvoice();
  
  public abstract void setDocTypeEInvoice(String docTypeEInvoice);
  
  public abstract String getSigTypeEInvoice();
  
  public abstract void setSigTypeEInvoice(String sigTypeEInvoice);
  
  public abstract String getJobTypeEInvoice();
  
  public abstract void setJobTypeEInvoice(String jobTypeEInvoice);
  
  public abstract String getAgreementIdEInvoice();
  
  public abstract void setAgreementIdEInvoice(String agreementIdEInvoice);
  
  public abstract String getClientDataEInvoice();
  
  public abstract void setClientDataEInvoice(String clientDataEInvoice);
}
