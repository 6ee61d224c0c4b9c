/*
 * Models a RespondingBusinessActivity element. After the base class parses the shared data, it
 * collects DocumentEnvelope elements into an insertion-ordered map keyed by nameID. Unlike the
 * requesting activity, it accepts zero envelopes and leaves the map empty. The add, get and remove
 * methods work on that same map after parsing.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.v105;

import com.elronor.xml.util.NodeName;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents the Response BusinessActivity.
 *
 */
public class RespondingBusinessActivity extends AbstractBusinessActivity {
	
	private static final Logger logger = 
		Logger.getLogger(RespondingBusinessActivity.class.getName());

	/**
	 * Key = nameID
	 * Value = DocumentEnvelope
	 */
	private Map documentEnvelopes;

	/**
	 * Starts with an empty map, for building the activity in code.
	 */
	public RespondingBusinessActivity() {
		documentEnvelopes = new LinkedHashMap();
	}

	public RespondingBusinessActivity(Element element) throws BPSSParserException {
		super(element);
		// Created after super(element) and before parsing, because parseDocumentEnvelopes writes
		// into it.
		documentEnvelopes = new LinkedHashMap();

		parseRespondingBusinessActivity(element);
	}

	public Collection getDocumentEnvelopes() {
		// A live read-only view in insertion order; changing it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableCollection(documentEnvelopes.values());
	}

	public void addDocumentEnvelope(DocumentEnvelope envelope) {
		// An envelope whose nameID is already a key replaces the old one at its original position.
		documentEnvelopes.put(envelope.getNameID(), envelope);
	}

	public DocumentEnvelope removeDocumentEnvelope(String nameID) {
		return (DocumentEnvelope) documentEnvelopes.remove(nameID);
	}

	public DocumentEnvelope getDocumentEnvelope(String nameID) {
		return (DocumentEnvelope) documentEnvelopes.get(nameID);
	}

	public void removeAllDocumentEnvelopes() {
		documentEnvelopes.clear();
	}

	protected NodeName getNodeName() {
		return new NodeName("RespondingBusinessActivity", BPSSConstants.BPSS_NAMESPACE);
	}

	protected void parseRespondingBusinessActivity(Element activity) throws BPSSParserException {
		// Parse DocumentEnvelopes
		parseDocumentEnvelopes(activity);
	}

	private void parseDocumentEnvelopes(Element activity) throws BPSSParserException {
		// getElementsByTagNameNS matches descendants at any depth, not only direct children, in
		// document order; envelopes with an equal nameID collapse to the last one parsed.
		NodeList nodeList = activity.getElementsByTagNameNS("http://www.ebxml.org/BusinessProcess", 
				"DocumentEnvelope");
		DocumentEnvelope docEnvelope = null;
		for (int i = 0; i < nodeList.getLength(); i++) {
			docEnvelope = new DocumentEnvelope((Element) nodeList.item(i));
			documentEnvelopes.put(docEnvelope.getNameID(), docEnvelope);
		}
	}
}
