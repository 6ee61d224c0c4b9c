/*
 * A transport message for email that carries a VirtualData body and a list of URL addresses. Its
 * accept method dispatches to the visitor's email handler so that transport code can act on each
 * message type.
 */
package com.elronor.tradingengine.transport.email;

import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.TransportMessageVisitor;
import com.elronor.util.VirtualData;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class EmailMessage
  extends TransportMessage
{
  private VirtualData data;
  /**
   * Starts as an empty list. The setter replaces the list reference, and the getter returns that
   * same list, not a copy.
   */
  private List<URL> addressList = new ArrayList<URL>();
  
  public void setData(VirtualData data)
  {
    this.data = data;
  }
  
  public VirtualData getData()
  {
    return this.data;
  }
  
  public List<URL> getAddressList()
  {
    return this.addressList;
  }
  
  public void setAddressList(List<URL> addressList)
  {
    this.addressList = addressList;
  }
  
  public void accept(TransportMessageVisitor visitor)
  {
    visitor.visitEmailMessage(this);
  }
}
