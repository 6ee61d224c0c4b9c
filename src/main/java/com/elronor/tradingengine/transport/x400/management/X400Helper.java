/*
 * Reports X.25 availability from the operating system alone: true on Windows or AIX, false
 * everywhere else.
 */
package com.elronor.tradingengine.transport.x400.management;

import com.elronor.util.OsInfo;

public class X400Helper 
{
    public static boolean isX25Available() 
    {
        boolean availableX25 = false;
        if( OsInfo.isWindows() || OsInfo.isAix() ) 
        {
            availableX25 = true;
        }
        return availableX25;
    }
}
