package com.elronor.webservices.soap;

import com.elronor.webservices.soap.handler.SOAPHandlerState;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.axis.Constants;
import org.apache.axis.utils.JavaUtils;
import org.apache.log4j.Logger;

/**
 * The SOAPMessageContext holds references to both the Soap Request and Response
 * messages.
 */
public class SOAPMessageContext
{
  static Logger logger = Logger.getLogger ("com.elronor.webservices.soap.SOAPMessageContext");

  /** The request message - may be null */
  private SOAPMessageImpl requestMessage;

  /** The response message - may be null */
  private SOAPMessageImpl responseMessage;

  /** The current SOAP handler state */
  private SOAPHandlerState currentHandlerState;

  /** Holds all the properties */
  private HashMap properties = new HashMap ();

  /**
   * Indicates whether or not the response is a SOAP fault
   */
  private boolean isFaultInResponse;

  /**
   * @return Returns the SOAPConstants of the request, or if the request is null
   *         then of the response. If the request and the response messages are
   *         null, then these are the default constants.
   */
  public org.apache.axis.soap.SOAPConstants getSOAPConstants ()
  {
    // The request's SOAP version takes precedence over the response's. When neither message is
    // set, the Axis default version is used.
    if (requestMessage != null)
    {
      return requestMessage.getSOAPConstants ();
    } else
    {
      if (responseMessage != null)
      {
        return responseMessage.getSOAPConstants ();
      } else
      {
        return Constants.DEFAULT_SOAP_VERSION;
      }
    }
  }

  /**
   * @return Returns the isFaultInResponse.
   */
  public boolean isFaultInResponse ()
  {
    return isFaultInResponse;
  }

  /**
   * @param faultInResponse
   *          The isFaultInResponse to set.
   */
  public void setFaultInResponse (boolean faultInResponse)
  {
    isFaultInResponse = faultInResponse;
  }

  /**
   * @return Returns the requestMessage.
   */
  public SOAPMessageImpl getRequestMessage ()
  {
    return requestMessage;
  }

  /**
   * @param requestMessage
   *          The requestMessage to set.
   */
  public void setRequestMessage (SOAPMessageImpl requestMessage)
  {
    this.requestMessage = requestMessage;
  }

  /**
   * @return Returns the responseMessage.
   */
  public SOAPMessageImpl getResponseMessage ()
  {
    return responseMessage;
  }

  /**
   * @param responseMessage
   *          The responseMessage to set.
   */
  public void setResponseMessage (SOAPMessageImpl responseMessage)
  {
    this.responseMessage = responseMessage;
  }

  /**
   * @return Returns the currentState.
   */
  public SOAPHandlerState getCurrentHandlerState ()
  {
    return currentHandlerState;
  }

  /**
   * @param currentState
   *          The currentState to set.
   */
  public void setCurrentHandlerState (SOAPHandlerState currentState)
  {
    this.currentHandlerState = currentState;
  }

  /**
   * Returns true if an object is bound to the specified propName
   */
  public boolean containsProperty (String name)
  {
    // This is true even when the name is bound to null, which getProperty alone cannot distinguish
    // from an absent name.
    return properties.containsKey (name);
  }

  /** Returns an Iterator for the names of the properties stored */
  public Iterator getPropertyNames ()
  {
    // The iterator is a live view of the keys. Adding a new name during iteration makes the next
    // iterator call fail with ConcurrentModificationException.
    return properties.keySet ().iterator ();
  }

  /**
   * Returns the object bound to a given property name in this context
   */
  public Object getProperty (String name)
  {
    return properties.get (name);
  }

  /**
   * Sets an object to be bound to a specified property name in this context.
   */
  public void setProperty (String name,
    Object value)
  {
    // An existing binding for the name is replaced. A null name or value is stored as given.
    properties.put (name, value);
  }

  /**
   * Returns the string value of the specified property
   */
  public String getStringProperty (String propName)
  {
    // A value that is not a String throws ClassCastException here.
    return (String) getProperty (propName);
  }

  /**
   * Convenience method to return a boolean (True/False) property, evaluated
   * with JavaUtils.isTrue. If there is no property by the given name, then it
   * is considered false.
   *
   * @param propName name of property
   * @return boolean (true/false) value
   */
  public boolean isPropertyTrue (String propName)
  {
    // A missing property, or one bound to null, counts as false.
    return isPropertyTrue (propName, false);
  }

  /**
   * Convenience method to return a boolean (True/False) property, evaluated
   * with JavaUtils.isTrue. If the value is null, then the defaultVal is
   * returned.
   *
   * @param propName name of property
   * @param defaultVal the value to return in the case where the property is not
   *          existent
   * @return boolean (true/false) value
   */
  public boolean isPropertyTrue (
    String propName,
    boolean defaultVal)
  {
    return org.apache.axis.utils.JavaUtils.isTrue (getProperty (propName),
      defaultVal);
  }
}
