package com.elronor.tradingengine.messaging.tracker;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.globaltracker.GlobalTrackerMessageResponse;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JReader;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Container for results obtained from peers
 * 
 * 
 *         Provides an accessor for result of a query from a single peer
 */
public class TrackerPeerQueryResults {

  private static final Logger logger = Logger.getLogger(TrackerPeerQueryResults.class);

  private long timestamp;

  private Map<String, PeerQueryResults> theResults = new HashMap<String, PeerQueryResults>();

  /**
   * Creates a new container with empty elements
   */
  public TrackerPeerQueryResults() {
    theResults = new HashMap<String, PeerQueryResults>();
    // This is milliseconds since the epoch. update refreshes it on every call, even when it adds
    // nothing.
    timestamp = new Date().getTime();
  }

  /**
   * Builds a new container and add results from a peer
   * 
   * @param theTrackerPeerMessage
   *          response message from a peer for initial query
   */
  public TrackerPeerQueryResults(GlobalTrackerMessageResponse theTrackerPeerMessage) {
    // Save timestamp of when we received this first set of query results
    timestamp = new Date().getTime();

    // create a new single query results object and add the results
    PeerQueryResults theQueryResults = new PeerQueryResults(theTrackerPeerMessage.getQueryGUID(),
      theTrackerPeerMessage.getSenderPartyId());

    // Only DocumentException is caught. A NumberFormatException from a msgId or an OID, or an
    // XStream error, leaves the constructor before the put below. The caller then gets the
    // exception and no object.
    try {
      // Build a DOM4J object out of the string from the
      // GlobalTrackerMessageResponse object
      Document responseElement = parseResponse(theTrackerPeerMessage.getResponseXML());

      // Check for a TrackerMessageDetails Element
      Element trackerMessageDetailsElement = (Element) responseElement
          .selectSingleNode("MessageDetails/TrackerMessageDetails");

      // The three branches are exclusive and are checked in this order: full details first, then a
      // bare MessageDetails whose msgId is recorded as a details id without details, then batch
      // query results.
      if (trackerMessageDetailsElement != null) {
        XStream xstream = createXStream("TrackerMessageDetails", com.elronor.tradingengine.messaging.tracker.TrackerMessageDetails.class);
        // Extract the object and add it to the return objects
        TrackerMessageDetails theTrackerMessageDetails = (TrackerMessageDetails) xstream
            .unmarshal(new Dom4JReader(trackerMessageDetailsElement));
        theQueryResults.addTrackerMessageDetails(theTrackerMessageDetails);
      }
      else if (responseElement.selectSingleNode("MessageDetails") != null) {
        // Cannot get this message locally and requested Message details cannot be found at the peers 
        // then we know that this is linked with an  older message and a previous truncation occured.
        theQueryResults.addNullMsgDetailsId(Long.parseLong(((Element) responseElement.selectSingleNode("MessageDetails"))
            .attributeValue("msgId")));

      }
      else {
        // Fetch the saved OIDs for this batch of messages
        Element el = (Element) responseElement.selectSingleNode("QueryResults/MessageOIDs");
        if (el != null) {
          String allMsgOids = el.getText().trim();
          if (allMsgOids != null) {
            // OIDs are separated by ';'. "12;15;;20" yields 12, 15 and 20, and the empty piece is
            // skipped. Pieces are not trimmed, so "12; 15" makes parseLong throw on " 15".
            String[] msgOIDs = allMsgOids.split(";");
            for (String msgOID : msgOIDs) {
              if (!StringUtil.isNullEmptyOrBlank(msgOID)) {
                theQueryResults.addMessageOID(Long.parseLong(msgOID));
              }
            }
          }
        }

        // Fetch all of the TrackerMessageEntity elements for this batch of
        // tracker messages
        List msgResults = responseElement.selectNodes("QueryResults/Results/TrackerMessage");

        if (msgResults != null) {

          XStream xstream = createXStream("TrackerMessage", com.elronor.tradingengine.messaging.tracker.TrackerMessage.class);

          for (Object result : msgResults) {
            Element element = (Element) result;

            // get an instance of a deserialized TrackerMessageEntity object
            TrackerMessage theTrackerMessage = (TrackerMessage) xstream.unmarshal(new Dom4JReader(element));
            theQueryResults.addTrackerMessage(theTrackerMessage);
          }
        }
      }

    } catch (DocumentException e) {
      logger.error("Could not parse response from peers");
    }
    // This is stored even when parsing failed, so that sender then has an entry that holds
    // nothing.
    theResults.put(theTrackerPeerMessage.getSenderPartyId(), theQueryResults);
  }

  /**
   * Parses a peer response without resolving document type declarations
   * 
   * @param xml
   *          the response XML received from a peer
   * @return the parsed document
   */
  private static Document parseResponse(String xml) throws DocumentException {
    // With the feature set, a response containing a DOCTYPE makes read throw DocumentException,
    // which the callers log. If the parser rejects the feature, only a warning is logged and
    // parsing goes on with declarations allowed.
    SAXReader reader = new SAXReader();
    try {
      reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (SAXException e) {
      logger.warn("Could not disable document type declarations for peer responses");
    }
    return reader.read(new StringReader(xml));
  }

  /**
   * Creates an XStream instance restricted to standard types and the product's own classes
   * 
   * @param alias
   *          the element name of the root type
   * @param type
   *          the root type to unmarshal
   * @return the configured XStream instance
   */
  private static XStream createXStream(String alias, Class<?> type) {
    XStream xstream = new XStream(new DomDriver());
    // After this call, only XStream's default whitelist of basic types and the wildcard below can
    // be unmarshalled.
    XStream.setupDefaultSecurity(xstream);
    // '**' matches com.elronor and every subpackage. A single '*' would match only classes
    // directly in that package.
    xstream.allowTypesByWildcard(new String[] { "com.elronor.**" });
    xstream.alias(alias, type);
    return xstream;
  }

  /**
   * Returns the time when this object was created or when last actualized
   * 
   * @return time in millis since 1/1/1970 when this object was created or when last actualized
   */
  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Add results from a peer to the current results
   * 
   * @param theTrackerPeerMessage
   *          response message from a peer for batches of tracker messages
   */
  public void update(GlobalTrackerMessageResponse theTrackerPeerMessage) {
    // Save timestamp of when we received this batch of results
    timestamp = new Date().getTime();

    // add the query results where we sent the request
    PeerQueryResults theQueryResults = theResults.get(theTrackerPeerMessage.getSenderPartyId());

    try {
      Document responseElement = parseResponse(theTrackerPeerMessage.getResponseXML());
      boolean addedNewElements = false;
      // need to create a new peerQueryResults object for a newly added peer
      if (theQueryResults == null) {
        // create a new single query results object and add the results
        theQueryResults = new PeerQueryResults(theTrackerPeerMessage.getQueryGUID(),
          theTrackerPeerMessage.getSenderPartyId());
        // retrieve the messageOIds for a new PeerQueryResults object
        Element el = (Element) responseElement.selectSingleNode("QueryResults/MessageOIDs");
        // MessageOIDs are read only when this sender had no entry yet; for a known sender the
        // element is ignored. An empty element still counts as something added.
        if (el != null) {
          String allMsgOids = el.getText().trim();
          if (allMsgOids != null) {
            String[] msgOIDs = allMsgOids.split(";");
            for (String msgOID : msgOIDs) {
              if (!StringUtil.isNullEmptyOrBlank(msgOID)) {
                theQueryResults.addMessageOID(Long.parseLong(msgOID));
              }
            }
          }
          addedNewElements = true;
        }
      }

      // add the TrackerMessageDetails information. If it exists. 
      Element trackerMessageDetailsElement = (Element) responseElement
          .selectSingleNode("MessageDetails/TrackerMessageDetails");
      if (trackerMessageDetailsElement != null) {
        XStream xstream = createXStream("TrackerMessageDetails",
          com.elronor.tradingengine.messaging.tracker.TrackerMessageDetails.class);
        TrackerMessageDetails theTrackerMessageDetails = null;
        // A deserialization failure is logged with its cause and no details are added.
        try {
         
          theTrackerMessageDetails = (TrackerMessageDetails) xstream
              .unmarshal(new Dom4JReader(trackerMessageDetailsElement));
        } catch (Exception e) {
          logger.error("Could not deserialize the received TrackerMessageDetails", e);
        }
        if (theTrackerMessageDetails != null) {
          theQueryResults.addTrackerMessageDetails(theTrackerMessageDetails);
          addedNewElements = true;
        }
      }
      else if (responseElement.selectSingleNode("MessageDetails") != null) {
        // Cannot get this message locally and requested Message details cannot be found at the peers then we know that this is linked with an
        // older message and a previous truncation occured.
        theQueryResults.addNullMsgDetailsId(Long.parseLong(((Element) responseElement.selectSingleNode("MessageDetails"))
            .attributeValue("msgId")));
        addedNewElements = true;
      }
      else {

        // Fetch all of the TrackerMessageEntity elements for this batch of
        // tracker messages
        List msgResults = responseElement.selectNodes("QueryResults/Results/TrackerMessage");
        XStream xstream = createXStream("TrackerMessage", com.elronor.tradingengine.messaging.tracker.TrackerMessage.class);
        if (msgResults != null) {
          for (Object result : msgResults) {
            Element element = (Element) result;

            // get an instance of a deserialized TrackerMessageEntity object
            TrackerMessage theTrackerMessage = (TrackerMessage) xstream.unmarshal(new Dom4JReader(element));

            theQueryResults.addTrackerMessage(theTrackerMessage);
            addedNewElements = true;
          }
        }

        // check if the remote peer sends a list of removed message oids; if this is the case add them to the peer query results object
        if (responseElement.selectSingleNode("QueryResults/Results/RemovedMessagesOids") != null) {
          // This uses the same ';' format as MessageOIDs, but the text is not trimmed first. Any
          // non-null text, even empty, counts as something added.
          String removedMsgOids = responseElement.selectSingleNode("QueryResults/Results/RemovedMessagesOids").getText();
          if (removedMsgOids != null) {
            String[] msgOIDS = removedMsgOids.split(";");
            for (String msgOid : msgOIDS) {
              if (!StringUtil.isNullEmptyOrBlank(msgOid)) {
                theQueryResults.addRemovedMsgOid(Long.parseLong(msgOid));
              }
            }
            addedNewElements = true;
          }
        }

        // Only batch responses clear the waiting flag; detail responses leave it unchanged.
        theQueryResults.setWaitingForResults(false);
      }

      // A new sender's object is kept only if something was added. For a known sender the object
      // was already changed in place, so this put only stores it again.
      if (addedNewElements) {
        theResults.put(theTrackerPeerMessage.getSenderPartyId(), theQueryResults);
      }

    } catch (DocumentException e) {
      // The parse runs before anything is changed, so the sender's results stay as they were and
      // only the timestamp has moved.
      logger.error("Error updating results from peers");
    }
   
  }

  /**
   * Retrieve the PeerQueryResults object for a give tracker party Id
   * 
   * @param partyId
   *          partyId to search on
   * @return the PeerQueryResults object for a specific party Id
   */
  public PeerQueryResults getPeerQueryResultsByPartyId(String partyId) {

    return theResults.get(partyId);
  }

  /**
   * Set the timestamp for these results
   * 
   * @param timestamp
   *          new time of last modification of these results
   */
  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * Retrieves all the results received for this query from remote tracker peers
   * 
   * @return Map where key is the partyId, value is the PeerQueryResults
   */
  public Map<String, PeerQueryResults> getTheResults() {
    // This is the live map, not a copy; changes made by the caller affect these results.
    return theResults;
  }

  /**
   * Replaces the results for all parties with the results from a new Map
   * 
   * @param theResults
   *          new results for query
   */
  public void setResultsForAllParties(Map<String, PeerQueryResults> theResults) {
    // This keeps the caller's map itself, so later updates write into it.
    this.theResults = theResults;
  }

  /**
   * Set new results for a given party
   * 
   * @param partyOid
   * @param theResults
   */
  public void setResultsForParty(String partyOid, PeerQueryResults theResults) {
    this.theResults.put(partyOid, theResults);
  }

  /**
   * Retrieves the results for a given party
   * 
   * @param partyOid
   *          partyOid to retrieve data for
   * @return PeerQueryResults object for that party
   */
  public PeerQueryResults getResultsForParty(String partyOid) {
    return theResults.get(partyOid);
  }

  /**
   * Removed previous results for a party
   * 
   * @param partyId
   *          partyId to delete old results for
   */
  public void removeResultsForParty(String partyId) {
    Iterator<String> it = theResults.keySet().iterator();
  
    while (it.hasNext()) {
      String thePartyId = it.next();
      // partyId must not be null, because null throws NullPointerException here. The loop stops at
      // the first match, since map keys are unique.
      if (partyId.equals(thePartyId)) {
        it.remove();
        break;
      }
    }
  }
}
