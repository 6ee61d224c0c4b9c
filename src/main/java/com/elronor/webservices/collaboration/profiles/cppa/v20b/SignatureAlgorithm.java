package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.elronor.xml.util.NodeName;

import org.w3c.dom.Element;

/**
 * Class representing the SignatureAlgorithm element within a CPP/A.
 * 
 */
public class SignatureAlgorithm extends AbstractAlgorithm {

	/**
	 * Constructor
	 * 
	 */
	public SignatureAlgorithm() {

		super();
	}

	/**
	 * Constructor
	 * 
	 * @param algorithm
	 *            The algorithm value
	 */
	public SignatureAlgorithm(String algorithm) {

		super(algorithm);
	}

	/**
	 * Constructor
	 * 
	 * @param element
	 *            The SignatureAlgorithm <code>Element</code>
	 */
	public SignatureAlgorithm(Element element) throws CPPAParserException {

		// Parsing is done by AbstractAlgorithm. isCorrectType below limits the accepted element to
		// SignatureAlgorithm in the CPP/A namespace.
		super(element);
	}

	/**
	 * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractAlgorithm#isCorrectType(org.w3c.dom.Element)
	 */
	@Override
	protected boolean isCorrectType(Element element) {

		// The namespace and the local name must both match. The prefix is not checked.
		return (element != null
				&& "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI()) && ("SignatureAlgorithm"
				.equals(element.getLocalName())));
	}

	/**
	 * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractAlgorithm#getNodeName()
	 */
	@Override
	protected NodeName getNodeName() {

		return new NodeName("SignatureAlgorithm", CPPAConstants.CPPA_NAMESPACE);
	}
}
