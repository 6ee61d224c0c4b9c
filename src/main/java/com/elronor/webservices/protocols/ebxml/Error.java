package com.elronor.webservices.protocols.ebxml;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.webservices.soap.util.MessageUtil;

import org.apache.log4j.Logger;

/**
 * A Error consists of a code and a description.
 */
public class Error extends AbstractEbxmlElement
{
  private static final Logger logger = Logger.getLogger(Error.class.getName());
  
  private String id;
  private String codeContext;
  private String errorCode;
  private String severity;
  private String location;

  private Description description;

/**
 * Chains with a null id, so a generated id is used.
 */
public Error() {
	this (null);
  }

  public Error(String id)
  {
    setId(id);
    setElementName(SOAPName.create(EbxmlConstants.ERROR_ELEM,
                                   EbxmlConstants.EBXML_NAMESPACE));
  }

  public String getId() {
	  return id;
  }

  /**
   * Sets the the id attribute of the Error element
   * @param newId the string key
   */
  void setId(String newId)
  {
    // Ids for which StringUtil.isNullEmptyOrBlank holds are replaced by a generated value. This is
    // wider than the null-or-empty check the other elements use.
    if (StringUtil.isNullEmptyOrBlank(newId))
    {
        newId = MessageUtil.generateIDValue();
    }
    this.id = newId;
  }

  /**
   * Gets the error code context
   * @return the error code context
   */
  public String getCodeContext() {
	  return this.codeContext;
  }
  public void setCodeContext( String newErrorContext ) {
	  this.codeContext = newErrorContext;
  }

  /**
   * Gets the error specific error code
   * @return the error code
   */
  public ErrorCodeType getErrorCode()
  {
    // Stored as a string and converted back on each read. What an unset or unknown code yields
    // depends on getErrorCodeType.
    return ErrorCodeType.getErrorCodeType(errorCode);
  }

  /**
   * Sets the error specific error code
   * @param code the error code
   */
  public void setErrorCode(ErrorCodeType code)
  {
    // A null code throws NullPointerException. Only the string value is kept.
    errorCode = code.getValue();
  }

  public SeverityType getSeverity()
  {
    return SeverityType.getSeverityType(severity);
  }

  public void setSeverity(SeverityType value)
  {
    // A null severity throws NullPointerException. Only the string value is stored and mapped back
    // in getSeverity.
    severity = value.getValue();
  }

  public String getLocation() {
	  return this.location;
  }
  public void setLocation(String newLocation) {
	  this.location = newLocation;
  }

  public Description getDescription() {
	  return this.description;
  }
  public void setDescription( Description newDescription) {
	  this.description = newDescription;
  }
}
