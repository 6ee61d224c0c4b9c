package com.elronor.businessprotocols.ebics;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Interface to parse EBICS PSR file. All EBICS PSR versions should implement this interface.
 */
public interface EbicsPSRParser
{
    /**
     * Parse the PSR document to build the list of EbicsPSREntry
     */
    List<EbicsPSREntry> parse() throws ParserConfigurationException, SAXException, IOException;
}
