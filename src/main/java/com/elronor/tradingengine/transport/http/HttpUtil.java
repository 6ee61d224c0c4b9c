package com.elronor.tradingengine.transport.http;

import javax.servlet.http.HttpServletRequest;

/**
 *  Utility methods for the HTTP package.
 */

public class HttpUtil {

    /**
     * Return the remote host for the given servlet request, using both
     * the "remoteHost" and "remoteAddr" servlet properties
     * 
     * @param req servlet request to extract from
     * @return String remote host
     */
    public static String getRemoteHost (HttpServletRequest req)
    {
        String fromHost = req.getRemoteHost();
        String fromAddr = req.getRemoteAddr();
    
        // Both values are shown only when they differ, for example "name (addr)". An equal pair
        // appears once. If both are null the result is "<unknown host>".
        if (fromHost == null)
            if (fromAddr == null)
                return "<unknown host>"; //NON-NLS
            else
                return fromAddr;
        else if (fromAddr == null)
            return fromHost;
        else if (fromHost.equals(fromAddr))
            return fromAddr;
        else 
            return fromHost + " (" + fromAddr + ')'; //NON-NLS
    }

}
