/*
 * Supplies the SOAP 1.2 parts of fault building to SOAPFaultBuilder. The code goes into the Value
 * child of Code. The reason becomes an en-US text entry, reusing an empty one if present. A Node
 * element is added only when the AxisFault names a non-blank node. No WS-RM header is produced,
 * and the content type is "application/soap+xml".
 */
package com.elronor.webservices.protocols.ws2.axis2.soap;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.SOAPConstants;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultNode;
import org.apache.axiom.soap.SOAPFaultText;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.AxisFault;
import org.apache.log4j.Logger;

public class SOAP12FaultBuilder extends SOAPFaultBuilder
{
	private static final Logger logger = Logger.getLogger(SOAP12FaultBuilder.class.getName());

	@Override
	protected SOAPEnvelope getDefaultFaultEnvelope()
	{
		SOAPEnvelope envelope = OMAbstractFactory.getSOAP12Factory().getDefaultFaultEnvelope();
		// Adds an xmlns:xml attribute to the envelope, bound to the URI of
		// SOAPConstants.XML_NAMESPACE. setFaultReason later sets a language on the reason text.
		envelope.addAttribute("xmlns:xml", SOAPConstants.XML_NAMESPACE.getURI(), null);
		return envelope;
	}

	@Override
	protected String getSenderFaultCode()
	{
		return "soapenv:Sender";
	}

	/**
	 * Sets the SOAP 1.2 fault code. A code without a prefix is qualified with the axis2 prefix and namespace, which are then declared
	 * on the fault; without a fault code the sender fault code is used.
	 */
	@Override
	protected void setFaultCode(AxisFault axisFault, SOAPFault fault)
	{
		QName faultCodeQName = axisFault.getFaultCode();

		String soapFaultCode;

		if (faultCodeQName != null)
		{
			// This uses the same qualifying rule as the SOAP 1.1 builder: for example, local part
			// "Receiver" with no prefix becomes "axis2:Receiver", and the axis2 namespace is
			// declared on the fault.
			if (!faultCodeQName.getLocalPart().contains(":"))
			{
				String prefix = faultCodeQName.getPrefix();
				String uri = faultCodeQName.getNamespaceURI();

				prefix = (prefix == null || "".equals(prefix)) ? "axis2" : prefix;
				uri = (uri == null || "".equals(uri)) ? "http://ws.apache.org/namespaces/axis2" : uri;

				soapFaultCode = prefix + ":" + faultCodeQName.getLocalPart();
				fault.declareNamespace(uri, prefix);
			}
			else
			{
				soapFaultCode = faultCodeQName.getLocalPart();
			}
		}
		else
		{
			soapFaultCode = getSenderFaultCode();
		}

		// Unlike SOAP 1.1, the code text is written into the Value child of the Code element.
		fault.getCode().getValue().setText(soapFaultCode);
	}

	@Override
	protected void setFaultReason(AxisFault axisFault, SOAPFault fault)
	{
		String reasonMessage = axisFault.getReason();

		if (StringUtil.isNullEmptyOrBlank(reasonMessage))
		{
			reasonMessage = axisFault.getMessage();
		}

		if (StringUtil.isNullEmptyOrBlank(reasonMessage))
		{
			reasonMessage = "unknown";
		}

		SOAPFaultText soapFaultText;

		// reuse an existing empty reason text instead of adding another one

		if (fault.getReason().getFirstSOAPText() != null && fault.getReason().getFirstSOAPText().getText().length() <= 0)
		{
			soapFaultText = fault.getReason().getFirstSOAPText();
		}
		else
		{
			soapFaultText = OMAbstractFactory.getSOAP12Factory().createSOAPFaultText();
		}

		// Every reason text written here is tagged with the en-US language.
		soapFaultText.setLang("en-US");
		soapFaultText.setText(reasonMessage);
		// The identity check stops a reused first text from being added twice. A newly created
		// text is appended after any non-empty text already present.
		if (fault.getReason().getFirstSOAPText() != soapFaultText)
		{
			fault.getReason().addSOAPText(soapFaultText);
		}
	}

	@Override
	protected void setFaultNode(AxisFault axisFault, SOAPFault fault)
	{
		// The node value is copied into a newly created SOAP 1.2 fault node only when it is
		// present and not blank.
		if (axisFault.getFaultNodeElement() != null && !StringUtil.isNullEmptyOrBlank(axisFault.getFaultNodeElement().getNodeValue()))
		{
			SOAPFaultNode soapFaultNode = OMAbstractFactory.getSOAP12Factory().createSOAPFaultNode();
			soapFaultNode.setNodeValue(axisFault.getFaultNodeElement().getNodeValue());
			fault.setNode(soapFaultNode);
		}
	}

	/**
	 * Does nothing, so SOAP 1.2 faults never get a WS-RM sequence fault header from this builder.
	 */
	@Override
	protected void setWSRMFault(SOAPHeader header, AxisFault fault)
	{
	}

	@Override
	protected String getContentType()
	{
		return "application/soap+xml";
	}

}
