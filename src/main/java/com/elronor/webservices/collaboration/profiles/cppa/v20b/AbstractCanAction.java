package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract class for representing ThisPartyCanSend and ThisPartyCanReceive.
 */
public abstract class AbstractCanAction extends AbstractCpaElement {
	private ThisPartyActionBinding actionBinding;
	private String otherPartyActionBinding;

	/**
	 * Default constructor.
	 */
	public AbstractCanAction() {
	}
	
	/**
	 * Constructor.  Designed to be called from classes
	 * operating on individual, useful elements from existing profiles.
	 *
	 * @param element				DOM element containing data for class			
	 * @throws CPPAParserException	if problem occurs during parsing CPP or CPA.
	 */
	public AbstractCanAction( Element element ) throws CPPAParserException {
		// The type check and element storage happen in the superclass before the children are
		// parsed.
		super( element );
		parseCanAction( element );
	}
	
	/**
	 * Returns This Party Action Binding.
	 * 
	 * @return This Party Action Binding
	 */
	public ThisPartyActionBinding getThisPartyActionBinding() {
		return actionBinding;
	}
	
	/**
	 * Sets This Party Action Binding.
	 * 
	 * @param actionBinding		This Party Action Binding
	 */
	public void setThisPartyActionBinding( ThisPartyActionBinding actionBinding ) {
		this.actionBinding = actionBinding;
	}
	
	/**
	 * Returns Other Party Action Binding.
	 * 
	 * @return Other Party Action Binding
	 */
	public String getOtherPartyActionBinding() {
		return otherPartyActionBinding;
	}
	
	/**
	 * Sets Other Party Action Binding.
	 * 
	 * @param otherPartyActionBinding	Other Party Action Binding
	 */
	public void setOtherPartyActionBinding( String otherPartyActionBinding ) {
		this.otherPartyActionBinding = otherPartyActionBinding;
	}
	
	/**
	 * Parses <code>AbstractCanAction</code>.
	 * 
	 * @param can	<code>Element</code> containing data
	 * @throws CPPAParserException
	 */
	private void parseCanAction( Element can ) throws CPPAParserException {
		// Parse ThisPartyActionBinding.  It is required.
		parseThisPartyActionBinding( can );
		
		// Parse OtherPartyActionBinding.  It is optional.
		parseOtherPartyActionBinding( can );
	}
	
	/**
	 * Parses ThisPartyActionBinding.
	 * 
	 * @param can					<code>Element</code> containing data
	 * @throws CPPAParserException
	 */
	private void parseThisPartyActionBinding( Element can ) throws CPPAParserException {
		Element temp = XMLUtil.getFirstChildElementNS( 
			can, 
			"ThisPartyActionBinding", 
			"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd" );
		// A missing ThisPartyActionBinding fails the whole parse, while a missing
		// OtherPartyActionBinding only leaves its field null.
		if ( temp == null ) {
			throw new CPPAParserException( 
				"ThisPartyActionBinding" + 
				" element is not present" );
		}
		else {
			actionBinding = new ThisPartyActionBinding( temp );
		}
	}
	
	/**
	 * Parses OtherPartyActionBinding.  If not found, it is left unset since this element is optional. 
	 * 
	 * @param can	<code>Element</code> containing data
	 */
	private void parseOtherPartyActionBinding( Element can ) {
		Element temp = XMLUtil.getFirstChildElementNS( 
			can, 
			"OtherPartyActionBinding", 
			"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd" );
		if ( temp != null ) {
			// Only the character data is kept, as a String, so it is written back as plain text.
			otherPartyActionBinding = XMLUtil.getChildCharacterData( temp );
		}
	}
	
	/**
	 * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement#populateElement(org.w3c.dom.Document)
	 */
	protected Element populateElement( Document owningDocument ) throws CPPAException {
		Element elem = createElement( owningDocument );
		// The check runs before any child is appended, so a failed check leaves the new element
		// empty.
		if ( actionBinding == null ) {
			throw new CPPAException( "actionBinding cannot be null" );
		}
		
		// ThisPartyActionBinding
		elem.appendChild( actionBinding.populateElement( owningDocument ) );
		
		// OtherPartyActionBinding.  It is optional, so it is written only when set.
		if ( !StringUtil.isNullEmptyOrBlank( otherPartyActionBinding ) ) {
			NodeName nodeName = 
				new NodeName( "OtherPartyActionBinding", CPPAConstants.CPPA_NAMESPACE );
			// The owner document of elem is owningDocument, so the new child can be appended without
			// importing it.
			Element other =
				elem.getOwnerDocument().createElementNS( nodeName.getURI(), nodeName.getQualifiedName() );
			XMLUtil.setText( other, otherPartyActionBinding );
			elem.appendChild( other );
		}
		
		return elem;
	}
	
}
