package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.MessageOrderSemanticsType;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;
import com.elronor.xml.util.datatype.Duration;

import java.text.ParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents the ReliableMessaging element of the CPP/CPA v2.0b
 * specification. It is used to define all the reliable messaging parameters
 * that are required for a given Message. A ReliableMessaging element must
 * contain a MessageOrderSemantics element and may contain a Retries and a
 * RetryInterval element.
 * 
 */
public class ReliableMessaging extends AbstractCpaElement {
	private int retries;
	private Duration retryInterval;

	private MessageOrderSemanticsType msgOrderSemantics;

	/**
	 * This is the default constructor.
	 */
	public ReliableMessaging() {
		// Starts with the same default that populateElement falls back to, so a new object always
		// writes a MessageOrderSemantics value. retries starts at 0 and retryInterval at null.
		this.msgOrderSemantics = MessageOrderSemanticsType.MESSAGE_ORDER_NOT_GUARANTEED;
	}

	/**
	 * This constructor will accept a DOM element, verify that it is in fact a
	 * ReliableMessaging element, and parse it populating its internal data
	 * structures.
	 *
	 * @param reliableMessaging a DOM element that should be a valid
	 *            ReliableMessaging element.
	 * @throws CPPAParserException if the ReliableMessaging element is not
	 *             valid.
	 */
	public ReliableMessaging(Element reliableMessaging) throws CPPAParserException {
		super(reliableMessaging);
		parseReliableMessaging(reliableMessaging);
	}

	/**
	 * This returns the number of times the message should be sent again before
	 * aborting the transaction and notifying the upper layer.
	 *
	 * @return the number of retries.
	 */
	public int getRetries() {
		return this.retries;
	}

	/**
	 * This sets the number of times the message should be sent again before
	 * aborting the transaction and notifying the upper layer.
	 *
	 * @param retries the number of retries.
	 */
	public void setRetries(int retries) {
		this.retries = retries;
	}

	/**
	 * This returns the amount of time to wait before retrying sending a
	 * message.
	 *
	 * @return the time to wait before retries.
	 */
	public Duration getRetryInterval() {
		return this.retryInterval;
	}

	/**
	 * This sets the amount of time to wait before retrying sending a message.
	 *
	 * @param retryInterval the time to wait before retries.
	 */
	public void setRetryInterval(Duration retryInterval) {
		this.retryInterval = retryInterval;
	}

	/**
	 * This returns the order in which the messages for this service should be
	 * delivered.
	 *
	 * @return the message order semantics.
	 */
	public MessageOrderSemanticsType getMessageOrderSemantics() {
		return this.msgOrderSemantics;
	}

	/**
	 * This sets the order in which the messages for this service should be
	 * delivered.
	 *
	 * @param msgOrderSemantics the message order semantics
	 */
	public void setMessageOrderSemantics(MessageOrderSemanticsType msgOrderSemantics) {
		this.msgOrderSemantics = msgOrderSemantics;
	}

	private void parseReliableMessaging(Element reliableMessaging) throws CPPAParserException {
		parseRetries(reliableMessaging);
		parseRetryInterval(reliableMessaging);
		parseMessageOrderSemantics(reliableMessaging);
	}

	private void parseRetries(Element reliableMessaging) throws CPPAParserException {
		Element retries = XMLUtil.getFirstChildElementNS(reliableMessaging,
				"Retries", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
		if (retries == null) {
			return;
		}

		String rs = XMLUtil.getChildCharacterData(retries);
		if (!StringUtil.isNullEmptyOrBlank(rs)) {
			// Absent or blank text leaves the count at its default of 0. Text such as "3x" is
			// reported as a CPPAParserException, as a bad RetryInterval is.
			this.retries = parseIntValue("Retries", rs);
		}

	}

	private void parseRetryInterval(Element reliableMessaging) throws CPPAParserException {
		Element ri = XMLUtil.getFirstChildElementNS(reliableMessaging,
				"RetryInterval", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
		if (ri == null) {
			return;
		}

		String ris = XMLUtil.getChildCharacterData(ri);
		if (!StringUtil.isNullEmptyOrBlank(ris)) {
			try {
				// A value Duration cannot parse becomes a CPPAParserException. Absent or blank
				// text leaves the interval null, and it is then left out when writing.
				this.retryInterval = new Duration(ris);
			} catch (ParseException e) {
				throw new CPPAParserException(e);
			}
		}
	}

	private void parseMessageOrderSemantics(Element reliableMessaging) throws CPPAParserException {
		Element mos = XMLUtil.getFirstChildElementNS(reliableMessaging,
				"MessageOrderSemantics", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
		if (mos == null) {
			// MessageOrderSemantics is the one required child; Retries and RetryInterval may both
			// be missing.
			throw new CPPAParserException("MessageOrderSemantics element is missing");
		}

		this.msgOrderSemantics = MessageOrderSemanticsType.getMessageOrderType(XMLUtil.getChildCharacterData(mos));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isCorrectType(Element element) {
		// Both the namespace URI and the local name must match; the prefix is not checked.
		return element != null && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI())
				&& "ReliableMessaging".equals(element.getLocalName());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Element populateElement(Document owningDocument) throws CPPAException {
		// The setter accepts null, so the default is restored here before writing. The object
		// keeps the restored value afterwards.
		if (this.msgOrderSemantics == null) {
			this.msgOrderSemantics = MessageOrderSemanticsType.MESSAGE_ORDER_NOT_GUARANTEED;
		}

		Element reliableMessaging = createElement(owningDocument);

		// Children are always written in this order. Reading looks each child up by name, so the
		// order in the input does not matter.
		appendRetries(reliableMessaging);
		appendRetryInterval(reliableMessaging);
		appendMessageOrderSemantics(reliableMessaging);

		return reliableMessaging;
	}

	private void appendRetries(Element reliableMessaging) {
		NodeName retriesName = new NodeName("Retries", CPPAConstants.CPPA_NAMESPACE);
		Element retries = reliableMessaging.getOwnerDocument().createElementNS(retriesName.getURI(),
				retriesName.getQualifiedName());
		// Retries is always written, even when it was never set. A profile parsed without a
		// Retries element is therefore written back with a Retries value of 0.
		XMLUtil.setText(retries, Integer.toString(this.retries));
		reliableMessaging.appendChild(retries);
	}

	private void appendRetryInterval(Element reliableMessaging) {
		// RetryInterval is optional
		if (this.retryInterval == null) {
			return;
		}
		NodeName retryIntName = new NodeName("RetryInterval", CPPAConstants.CPPA_NAMESPACE);
		Element retryInt = reliableMessaging.getOwnerDocument().createElementNS(retryIntName.getURI(),
				retryIntName.getQualifiedName());
		XMLUtil.setText(retryInt, this.retryInterval.toString());
		reliableMessaging.appendChild(retryInt);
	}

	private void appendMessageOrderSemantics(Element reliableMessaging) {
		NodeName msgOrderName = new NodeName("MessageOrderSemantics", CPPAConstants.CPPA_NAMESPACE);
		Element msgOrderSem = reliableMessaging.getOwnerDocument().createElementNS(msgOrderName.getURI(),
				msgOrderName.getQualifiedName());
		XMLUtil.setText(msgOrderSem, this.msgOrderSemantics.getValue());
		reliableMessaging.appendChild(msgOrderSem);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected NodeName getNodeName() {
		return new NodeName("ReliableMessaging", CPPAConstants.CPPA_NAMESPACE);
	}
}
