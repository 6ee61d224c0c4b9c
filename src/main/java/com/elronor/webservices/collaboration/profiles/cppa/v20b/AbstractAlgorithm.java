package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class for algorithms such as DigestAlgorithm and EncryptionAlgorithm.
 */
public abstract class AbstractAlgorithm extends AbstractCpaElement {
	private String oid;
	private String w3c;
	private String enumerationType;
	private String algorithm;
	
	/**
	 * Default constructor.
	 */
	public AbstractAlgorithm() {
	}
	
	/**
	 * Alternate constructor.
	 * 
	 * @param algorithm			algorithm implementation such as MD5
	 */
	public AbstractAlgorithm( String algorithm ) {
		this.algorithm = algorithm;
	}
	
	/**
	 * Constructor.  Designed to be called from classes
	 * operating on individual, useful elements from existing profiles.
	 *
	 * @param element				DOM element containing data for class			
	 * @throws CPPAParserException	if problem occurs during parsing CPP or CPA.
	 */
	public AbstractAlgorithm( Element element ) throws CPPAParserException {
		// The superclass type check runs first, so an element of the wrong type fails before any
		// attribute is read.
		super( element );
		parseAlgorithm( element );
	}
	
	/**
	 * Returns OID.
	 * 
	 * @return	OID
	 */
	public String getOid() {
		return oid;
	}
	
	/**
	 * Sets OID.
	 * 
	 * @param oid	OID
	 */
	public void setOid( String oid ) {
		this.oid = oid;
	}
	
	/**
	 * Returns W3C value.
	 * 
	 * @return	W3C value
	 */
	public String getW3c() {
		return w3c;
	}
	
	/**
	 * Sets W3C value.
	 * 
	 * @param w3c	W3C value
	 */
	public void setW3c( String w3c ) {
		this.w3c = w3c;
	}
	
	/**
	 * Returns enumeration type.
	 * 
	 * @return	enumeration type
	 */
	public String getEnumerationType() {
		return enumerationType;
	}
	
	/**
	 * Sets enumeration type.
	 *  
	 * @param enumerationType	enumeration type
	 */
	public void setEnumerationType( String enumerationType ) {
		this.enumerationType = enumerationType;
	}
	
	/**
	 * Returns algorithm.
	 * 
	 * @return algorithm
	 */
	public String getAlgorithm() {
		return algorithm;
	}
	
	/**
	 * Sets algorithm.
	 * 
	 * @param algorithm		algorithm
	 */
	public void setAlgorithm( String algorithm ) {
		this.algorithm = algorithm;
	}
	
	/**
	 * Parses algorithm.
	 * 
	 * @param alg			<code>Element</code> containing data
	 * @throws CPPAParserException
	 */
	private void parseAlgorithm( Element alg ) throws CPPAParserException {
		// Parse attributes
		parseOID( alg );
		parseW3C( alg );
		parseEnumerationType( alg );
		
		// Parse text data
		algorithm = XMLUtil.getChildCharacterData( alg );
		// Only the text is required; the three attributes stay null when absent, so a blank body
		// rejects the whole element.
		if ( StringUtil.isNullEmptyOrBlank( algorithm ) ) {
			// Algorithm is required
			throw new CPPAParserException( alg.getLocalName() + " element text is empty" );
		}
	}
	
	/**
	 * Parses OID.
	 * 
	 * @param alg	<code>Element</code> containing data
	 */
	private void parseOID( Element alg ) {
		String value = 
			alg.getAttributeNS( "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "oid" );
		// getAttributeNS returns an empty string for a missing attribute, so both blank and
		// missing leave the field null.
		if ( !StringUtil.isNullEmptyOrBlank( value ) ) {
			oid = value;
		}
	}
	
	/**
	 * Parses W3C.
	 * 
	 * @param alg	<code>Element</code> containing data
	 */
	private void parseW3C( Element alg ) {
		String value = 
			alg.getAttributeNS( "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "w3c" );
		if ( !StringUtil.isNullEmptyOrBlank( value ) ) {
			w3c = value;
		}
	}
	
	/**
	 * Parses enumeration type.
	 * 
	 * @param alg	<code>Element</code> containing data
	 */
	private void parseEnumerationType( Element alg ) {
		String value = 
			alg.getAttributeNS( "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "enumerationType" );
		if ( !StringUtil.isNullEmptyOrBlank( value ) ) {
			enumerationType = value;
		}
	}

	/**
	 * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement#populateElement(org.w3c.dom.Document)
	 */
	protected Element populateElement( Document owningDocument ) throws CPPAException {
		// Attributes are written only when non-blank, matching the parser, so a blank value set
		// through a setter produces no attribute at all.
		Element elem = createElement( owningDocument );
		NodeName nodeName = null;
		if ( !StringUtil.isNullEmptyOrBlank( oid ) ) {
			nodeName = new NodeName( "oid", CPPAConstants.CPPA_NAMESPACE );
			elem.setAttributeNS(
					"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
					nodeName.getQualifiedName(),
					oid );
		}
		if ( !StringUtil.isNullEmptyOrBlank( w3c ) ) {
			nodeName = new NodeName( "w3c", CPPAConstants.CPPA_NAMESPACE );
			elem.setAttributeNS(
					"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
					nodeName.getQualifiedName(),
					w3c );
		}
		
		if ( !StringUtil.isNullEmptyOrBlank( enumerationType ) ) {
			nodeName = new NodeName( "enumerationType", CPPAConstants.CPPA_NAMESPACE );
			elem.setAttributeNS(
					"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
					nodeName.getQualifiedName(),
					enumerationType );
		}
		
		// Required
		XMLUtil.setText( elem, algorithm );
		
		return elem;
	}
	
}
