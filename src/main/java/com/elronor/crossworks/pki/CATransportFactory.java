package com.elronor.crossworks.pki;

import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.CrossworksProperties;

/**
 * Creates CATransport instances. <br>
 */
public class CATransportFactory
{
  /**
   * Direct TCP transport for CMP 2000.<br>
   */
  public static final String CMP2_DIRECT_TCP = "CMP2_DIRECT_TCP";
  /**
   * Direct TCP transport for CMP 1999.<br>
   */
  public static final String CMP_DIRECT_TCP = "CMP_DIRECT_TCP";
  /**
   * Direct TCP transport for SEP.<br>
   */
  public static final String SEP_DIRECT_TCP = "SEP_DIRECT_TCP";

  /**
   * HTTP tunnel transport for CMP.<br>
   */
  public static final String CMP_HTTP_TUNNEL = "CMP_HTTP_TUNNEL";

  /**
   * HTTP tunnel transport for SEP.<br>
   */
  public static final String SEP_HTTP_TUNNEL = "SEP_HTTP_TUNNEL";

  /**
   * get the instance.
   */
  public static CATransport getInstance(String transport, CATransportParameters params)
  {
    CATransport caTransport = null;
    // Names match case-insensitively. The HTTP tunnel names are not handled here, so like any
    // other unknown name they throw IllegalArgumentException. A null name throws
    // NullPointerException.
    if (transport.equalsIgnoreCase(CMP2_DIRECT_TCP))
    {
      caTransport = new DirectTCPTransportForCMP2000();
    }
    else if (transport.equalsIgnoreCase(CMP_DIRECT_TCP))
    {
      caTransport = new DirectTCPTransportForCMP1999();
    }
    else if (transport.equalsIgnoreCase(SEP_DIRECT_TCP))
    {
      caTransport = new DirectTCPTransportForSEP();
    }
    else
    {
      throw new IllegalArgumentException("Unknown transport: " + transport);
    }
    // Every transport made by this overload is initialized with the given parameters before it is
    // returned.
    caTransport.initialize(params);
    return caTransport;
  }

  /**
   * get a SEP transport, tunnelled over HTTP if the properties ask for it. <br> */
  public static CATransport getInstance(String host, int port)
  {
    // The direct transport is always built. When the properties ask for HTTP, it is wrapped by the
    // tunnel rather than returned itself.
    DirectTCPTransportForSEP directTCPTransport = new DirectTCPTransportForSEP(host,port);
    CrossworksProperties props = Crossworks.getInstance().getProperties();
    if (props.isPkiTransportHttp())
    {
      return new HttpTunnelClientTransport(props.getPkiHttpUrl(), 709, props.getPkiHttpMgrIp(), directTCPTransport);      
    }

    return directTCPTransport;
  }


  /**
   * get the instance.
   */
  public static CATransport getInstance(String transport, String host, int port)
  {
    // This overload accepts only the CMP 1999 and SEP names, so CMP2_DIRECT_TCP throws here.
    if (transport.equalsIgnoreCase(CMP_DIRECT_TCP))
    {
      return new DirectTCPTransportForCMP1999(host, port);
    }
    else if (transport.equalsIgnoreCase(SEP_DIRECT_TCP))
    {
      return new DirectTCPTransportForSEP(host, port);
    }
    else
    {
      throw new IllegalArgumentException("Unknown transport: " + transport);
    }
  }
}
