/*
 * Supplies the SOAP 1.1 parts of fault building to SOAPFaultBuilder, which starts from
 * getDefaultFaultEnvelope, fills the reason, node and WS-RM header through these overrides, and
 * tags the fault message with getContentType after sending. The reason falls back step by step to
 * a fixed text. No fault node is written. A WS-RM sequence fault header is added only when the
 * fault code carries the WS-RM namespace. When the AxisFault has no code, "soapenv:Client" is
 * used.
 */
package com.elronor.webservices.protocols.ws2.axis2.soap;

import com.dalrolia.util.StringUtil;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.AxisFault;
import org.apache.log4j.Logger;
import org.apache.sandesha2.wsrm.FaultCode;
import org.apache.sandesha2.wsrm.SequenceFault;

public class SOAP11FaultBuilder extends SOAPFaultBuilder
{
	private static final Logger logger = Logger.getLogger(SOAP11FaultBuilder.class.getName());

	@Override
	protected SOAPEnvelope getDefaultFaultEnvelope()
	{
		return OMAbstractFactory.getSOAP11Factory().getDefaultFaultEnvelope();
	}

	@Override
	protected void setFaultCode(AxisFault axisFault, SOAPFault fault)
	{
		QName faultCodeQName = axisFault.getFaultCode();

		if (faultCodeQName != null)
		{
			String soapFaultCode;

			// A local part that already holds a colon is treated as a prefixed code and written
			// unchanged. Otherwise it is qualified; for example, local part "Server" with no
			// prefix or namespace becomes "axis2:Server".
			if (!faultCodeQName.getLocalPart().contains(":"))
			{
				String prefix = faultCodeQName.getPrefix();
				String uri = faultCodeQName.getNamespaceURI();

				prefix = (prefix == null || "".equals(prefix)) ? "axis2" : prefix;
				uri = (uri == null || "".equals(uri)) ? "http://ws.apache.org/namespaces/axis2" : uri;

				soapFaultCode = prefix + ":" + faultCodeQName.getLocalPart();
				// Declaring the namespace on the fault element keeps the prefix in the code text
				// resolvable.
				fault.declareNamespace(uri, prefix);
			}
			else
			{
				soapFaultCode = faultCodeQName.getLocalPart();
			}

			fault.getCode().setText(soapFaultCode);
		}
		else
		{
			fault.getCode().setText(getSenderFaultCode());
		}
	}

	@Override
	protected String getSenderFaultCode()
	{
		return "soapenv:Client";
	}

	@Override
	protected void setFaultReason(AxisFault axisFault, SOAPFault fault)
	{
		// The reason falls back from getReason to the exception message and then to "unknown", so
		// the reason text is never blank.
		String message = axisFault.getReason();

		if (StringUtil.isNullEmptyOrBlank(message))
		{
			message = axisFault.getMessage();
		}

		if (StringUtil.isNullEmptyOrBlank(message))
		{
			message = "unknown";
		}

		fault.getReason().setText(message);
	}

	/**
	 * Does nothing, so any fault node carried by the AxisFault is left out of SOAP 1.1 faults.
	 */
	@Override
	protected void setFaultNode(AxisFault axisFault, SOAPFault fault)
	{
	}

	@Override
	protected void setWSRMFault(SOAPHeader header, AxisFault fault)
	{
		try
		{
			// Acts only when the fault code element resolves the WS-RM 200702 namespace under the
			// prefix "wsrm".
			if (fault.getFaultCodeElement() != null
					&& fault.getFaultCodeElement().findNamespace("http://docs.oasis-open.org/ws-rx/wsrm/200702", "wsrm") != null)
			{

				SequenceFault sequenceFault = new SequenceFault("http://docs.oasis-open.org/ws-rx/wsrm/200702");
				FaultCode faultCode = new FaultCode("http://docs.oasis-open.org/ws-rx/wsrm/200702");

				// The code is read as a QName from the text of the first child of the fault code
				// element.
				faultCode.setFaultCode(fault.getFaultCodeElement().getFirstElement().getTextAsQName());
				faultCode.setDetailOMElement(fault.getDetail());
				sequenceFault.setFaultCode(faultCode);
				sequenceFault.toHeader(header);
			}
		}
		catch (Exception e)
		{
			// Any failure is only logged, and the envelope is still returned without the sequence
			// fault header.
			logger.error(e);
		}
	}

	@Override
	protected String getContentType()
	{
		return "text/xml";
	}

}
