/*
 * Reads a version 2 status report file through a SectionedInputStream built on the XML declaration
 * bytes. parse builds one DOM per pass and repeats while releaseNextSection returns true, turning
 * each matching child element into an EbicsPSREntry through newEbicsPSREntry. The file is opened
 * by the constructor and closed by parse in its finally block, whether parsing succeeds or throws.
 */
package com.elronor.businessprotocols.ebics;

import com.dalrolia.util.SectionedInputStream;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EbicsPSRv2 implements EbicsPSRParser
{
    
    /**
     * Collects entries across every pass of the parse loop and is returned as is.
     */
    private final ArrayList<EbicsPSREntry> ebicsPSREntries;

    private final SectionedInputStream stream;

    public EbicsPSRv2(String psrFileName) throws FileNotFoundException
    {
        ebicsPSREntries = new ArrayList<EbicsPSREntry>();
        // The file is opened here rather than in parse, so a missing file fails at construction
        // with FileNotFoundException.
        stream = new SectionedInputStream(new FileInputStream(psrFileName), "<?xml".getBytes(), true);
    }
    
    @Override
    public List<EbicsPSREntry> parse() throws ParserConfigurationException, SAXException, IOException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Turns on JAXP secure processing so the parser applies its processing limits to every
        // document read from the stream.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, Boolean.TRUE);
        try
        {
            do
            {
                // A new DocumentBuilder is created for every pass, and each one reads from the
                // shared stream at its current position.
                Document newPsrDoc = factory.newDocumentBuilder().parse(stream);
                NodeList nodeList = newPsrDoc.getDocumentElement().getChildNodes();
                
                for (int i = 0; i < nodeList.getLength(); i++)
                {
                    Node nodeObj = nodeList.item(i);
                    
                    // Only direct children of the document element are checked, by
                    // case-insensitive name; any other child is ignored.
                    if ( nodeObj.getNodeName().equalsIgnoreCase("pain.002.001.02") )
                    {
                        PSREntry psrEntry_v2 = new PSREntry(nodeObj);
                        EbicsPSREntry psrEntry = newEbicsPSREntry(psrEntry_v2);
                        ebicsPSREntries.add(psrEntry);
                    }
                }
            } while (stream.releaseNextSection());
            return  ebicsPSREntries;
        }
        finally
        {
            // Runs on every exit, so when parse throws the stream is closed and no partial list is
            // returned.
            if (stream != null) stream.forceClose();
        }
    }

    private EbicsPSREntry newEbicsPSREntry(PSREntry psrEntry)
    {
        EbicsPSREntry ebicsPsrEntry = new EbicsPSREntry();
        
        ebicsPsrEntry.setPsrVersion(EbicsPSREntry.PSR_VERSION.PSR_V2);
        ebicsPsrEntry.setHacMessageId(psrEntry.getMessageId());
        ebicsPsrEntry.setHacTimeStamp(psrEntry.getCreditDate());
        ebicsPsrEntry.setHostId(psrEntry.getInitiatorParty());
        ebicsPsrEntry.setOrderId(psrEntry.getOrderId());
        ebicsPsrEntry.setFileFormat(psrEntry.getFileFormat());
        ebicsPsrEntry.setAcknowledged(psrEntry.isAcknowledged());
        ebicsPsrEntry.setStatusInfo(psrEntry.statusInfo());
        
        // Version 2 entries are always recorded as uploads; fields with no version 2 source are
        // set to "" instead of being left null, so they print empty rather than as null.
        ebicsPsrEntry.setActionType(EbicsPSREntry.ACTION_TYPE.FILE_UPLOAD.name());
        ebicsPsrEntry.setPartnerId("");
        ebicsPsrEntry.setUserId("");
        ebicsPsrEntry.setOrderType("");
        ebicsPsrEntry.setTimeStamp("");
        
        return ebicsPsrEntry;
    }
}
