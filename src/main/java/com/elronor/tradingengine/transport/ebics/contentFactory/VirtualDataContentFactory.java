/*
 * Serves as a ContentFactory for an EBICS upload: it holds one VirtualData and returns a fresh
 * VirtualDataInputStream over it on each getContent call.
 */
package com.elronor.tradingengine.transport.ebics.contentFactory;

import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import de.businesslogics.io.ContentFactory;

import java.io.IOException;
import java.io.InputStream;

public class VirtualDataContentFactory
  implements ContentFactory
{
  VirtualData virtualData = null;
  
  public VirtualDataContentFactory(VirtualData virtualData)
  {
    this.virtualData = virtualData;
  }
  
  public InputStream getContent()
    throws IOException
  {
    return new VirtualDataInputStream(this.virtualData);
  }
}
