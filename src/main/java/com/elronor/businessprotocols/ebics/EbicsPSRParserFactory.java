package com.elronor.businessprotocols.ebics;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.w3c.dom.Node;

public class EbicsPSRParserFactory
{
    /**
     * Picks the parser from at most 4096 characters returned by a single read. Returns null for an
     * empty file or when neither marker appears in that block, so callers must handle null.
     */
    public static EbicsPSRParser newParserInstance(String psrFileName) throws IOException
    {
        Reader reader = null;
        try
        {
            reader = new InputStreamReader(new FileInputStream(psrFileName), "UTF-8");
            char[] cbuf = new char[4096];
            int max = reader.read(cbuf);
            if (max == -1) return null;
            String blk = new String(cbuf);
            // The check is plain text, so the root tag must appear exactly as written, with no
            // attributes or prefix.
            if (blk.contains("<pain.002.001.02>")) return new EbicsPSRv2(psrFileName);
            if (blk.contains("<CstmrPmtStsRpt>")) return new EbicsPSRv3(psrFileName);
            
            return null;
        }
        finally
        {
            if (reader != null) reader.close();
        }
    }

    
    /**
     * This method returns true if the input pain002 document is PSR-V2
     * The method operates on the assumption that the input XML document is EBICS PSR Version 2.
     * So the Root Element must be <pain.002.001.02>
     * 
     * @param rootElement
     * @return boolean true/false
     */
    public static boolean isEbicsPSRv2(Node rootElement)
    {
        if (rootElement.getNodeName().equalsIgnoreCase("pain.002.001.02"))
            return true;
        return false;
    }
    
    
    /**
     * This method returns true if the input pain002 document is PSR-V3
     * The method operates on the assumption that the input XML document is EBICS PSR Version 3.
     * So the Root Element must be <CstmrPmtStsRpt>
     * 
     * @param rootElement
     * @return boolean true/false
     */
    public static boolean isEbicsPSRv3(Node rootElement)
    {
        if (rootElement.getNodeName().equalsIgnoreCase("CstmrPmtStsRpt"))
            return true;
        return false;
    }


}
