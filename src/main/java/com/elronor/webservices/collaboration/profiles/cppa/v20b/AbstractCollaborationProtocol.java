package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig.Signature;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig.XmldsigConstants;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig.XmldsigParserException;
import com.elronor.xml.util.XMLDomDocumentFactory;
import com.elronor.xml.util.XMLUtil;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Abstract class common to both CollaborationProtocolProfile and CollaborationProtocolAgreement.
 * Parts in this class are common to both CPP and CPA.
 */
public abstract class AbstractCollaborationProtocol extends AbstractCpaElement {
	// Version is required and stored as a String
	private String version;
	
	// PartyInfos keyed by party name; at most two can be added
	protected HashMap partyInfos = new LinkedHashMap();
	
	// SimpleParts keyed by id
	private HashMap simpleParts = new LinkedHashMap();
	
	// Packagings keyed by id
	private HashMap packagings = new LinkedHashMap();
	
	// Can have a Signature if it is signed
	private HashMap signatures = new LinkedHashMap();
	
	// Can have zero or more comments
	private List comments = new LinkedList();
	
	/**
	 * Set parameter within parsing method dtermining whether or not to parse as a template,
	 * which means the elements can exist without values.
	 */
	protected boolean parseAsTemplate;
	
	/**
	 * Default constructor.
	 */
	public AbstractCollaborationProtocol() {
	}
	
	/**
	 * Constructor allowing the element to be parsed as a template.
	 *
	 * @param element				DOM element containing data for class
	 * @param parseAsTemplate		if true, elements do not require values
	 * @throws CPPAParserException	if problem occurs during parsing CPP or CPA.
	 */
	public AbstractCollaborationProtocol( Element element, boolean parseAsTemplate ) throws CPPAParserException {
		// parseAsTemplate is set before parseCPPA runs, so overridden protected parse methods can
		// read it during construction.
		super( element );
		this.parseAsTemplate = parseAsTemplate;
		parseCPPA( element );
	}
	
	/**
	 * Constructor.  Designed to be called from classes
	 * operating on individual, useful elements from existing profiles.
	 *
	 * @param element				DOM element containing data for class			
	 * @throws CPPAParserException	if problem occurs during parsing CPP or CPA.
	 */
	public AbstractCollaborationProtocol( Element element ) throws CPPAParserException {
		// Delegates with parseAsTemplate false.
		this( element, false );
	}	
	
	/**
	 * Returns version.
	 * 
	 * @return	version
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * Sets version.
	 * 
	 * @param version	version
	 */
	public void setVersion( String version ) {
		this.version = version;
	}
	
	/**
	 * Returns a list of all defined party names.
	 * @return list of Strings of party names
	 */
	public String[] getPartyNames(){
		// The array is sized from the map, and names come out in insertion order because the map
		// is a LinkedHashMap.
		String[] names = new String[ partyInfos.size() ];
		
		int i = 0;
		for ( Iterator iter = getPartyInfos().iterator(); iter.hasNext(); i++ ){
			names[ i ] = (( PartyInfo )iter.next()).getPartyName();
		}
		
		return names;
	}
	
	/**
	 * Returns Party Infos.
	 * 
	 * @return Party Infos
	 */
	public Collection getPartyInfos() {
		// A read-only view backed by the map: later adds and removes show through it, but callers
		// cannot change it directly.
		return Collections.unmodifiableCollection( partyInfos.values() );
	}
	
	/**
	 * Adds Party Info.
	 * 
	 * @param partyInfo		Party Info
	 */
	public void addPartyInfo( PartyInfo partyInfo ) {
		// The limit of two is enforced only here; parsing puts entries directly. At size two, even
		// a PartyInfo whose name is already present is rejected, though put would only replace it.
		if (partyInfos.size() == 2){
			throw new IllegalArgumentException("CPA already contains two PartyInfo elements");
		}
		
		// Keyed by party name, so a PartyInfo with an existing name replaces the old one and keeps
		// its original position.
		partyInfos.put( partyInfo.getPartyName(), partyInfo );
	}
	
	/**
	 * Removes Party Info with <code>partyName</code> specified.
	 * 
	 * @param partyName				party name
	 * @return the <code>PartyInfo</code> object associated with the specified 
	 * 		   <code>partyName</code>
	 */
	public PartyInfo removePartyInfo( String partyName ) {
		// Blank names are rejected with an exception rather than simply matching nothing.
		if ( StringUtil.isNullEmptyOrBlank( partyName ) ) {
			throw new IllegalArgumentException( "partyName cannot be " + partyName );
		}
		return ( PartyInfo )partyInfos.remove( partyName );
	}
	
	/**
	 * Removes all <code>PartyInfo</code> objects.
	 */
	public void removeAllPartyInfos() {
		partyInfos.clear();
	}
	
	/**
	 * Returns Party Info with <code>partyName</code> specified.
	 * 
	 * @param partyName			party name
	 * @return the <code>PartyInfo</code> object associated with the specified 
	 * 		   <code>partyName</code>
	 */
	public PartyInfo getPartyInfo( String partyName ) {
		return ( PartyInfo )partyInfos.get( partyName );
	}
	
	/**
	 * Returns Party Info with <code>index</code> specified.
	 * <p>Only valid for indices of zero (0) and one (1).</p> 
	 * 
	 * @param index			the Party Info to return
	 * @return the <code>PartyInfo</code> object at the specified 
	 * 		   <code>index</code>
	 */
	public PartyInfo getPartyInfo( int index ) {
		// The index maps to insertion order via toArray; 0 is the first PartyInfo added or parsed,
		// and an index at or past the current size throws ArrayIndexOutOfBoundsException.
		if( index > 1 ){
			throw new IllegalArgumentException( "index " + index + 
				" is invalid, only two PartyInfo elements can exist in a CPA" );
		}
		
		return ( PartyInfo )partyInfos.values().toArray()[ index ];
	}
	
	/**
	 * Returns Simple Parts.
	 * 
	 * @return Simple Parts
	 */
	public Collection getSimpleParts() {
		return Collections.unmodifiableCollection( simpleParts.values() );
	}
	
	/**
	 * Adds a Simple Part.
	 * 
	 * @param simplePart		a simple part
	 */
	public void addSimplePart( SimplePart simplePart ) {
		if ( simplePart == null ) {
			throw new IllegalArgumentException( "simplePart cannot be null" );
		}
		// Keyed by getId(), so a part whose id is already present replaces the earlier one.
		simpleParts.put( simplePart.getId(), simplePart );
	}
	
	/**
	 * Removes Simple Part with <code>id</code> specified.
	 * 
	 * @param id				ID
	 * @return the <code>SimplePart</code> object associated with the specified 
	 * 		   <code>id</code>
	 */
	public SimplePart removeSimplePart( String id ) {
		if ( StringUtil.isNullEmptyOrBlank( id ) ) {
			throw new IllegalArgumentException( "id cannot be " + id );
		}
		return ( SimplePart )simpleParts.remove( id );
	}
	
	/**
	 * Removes all <code>SimplePart</code> objects.
	 */
	public void removeAllSimpleParts() {
		simpleParts.clear();
	}
	
	/**
	 * Returns SimplePart with <code>id</code> specified.
	 * 
	 * @param id 				ID
	 * @return the <code>SimplePart</code> object associated with the specified 
	 * 		   <code>id</code>
	 */
	public SimplePart getSimplePart( String id ) {
		return ( SimplePart )simpleParts.get( id );
	}
	
	/**
	 * Gets Packagings.
	 * 
	 * @return Packagings
	 */
	public Collection getPackagings() {
		return Collections.unmodifiableCollection( packagings.values() );
	}
	
	/**
	 * Adds Packaging.
	 * 
	 * @param packaging 		Packaging to add
	 */
	public void addPackaging( Packaging packaging ) {
		if ( packaging == null ) {
			throw new IllegalArgumentException( "packaging cannot be null" );
		}
		// Keyed by getId(); a duplicate id replaces the earlier packaging in place.
		packagings.put( packaging.getId(), packaging );
	}
	
	/**
	 * Remove packaging with <code>id</code> specified.
	 * 
	 * @param id						ID
	 * @return the <code>Packaging</code> object associated with the specified 
	 * 		   <code>id</code>
	 */
	public Packaging removePackaging( String id ) {
		if ( StringUtil.isNullEmptyOrBlank( id ) ) {
			throw new IllegalArgumentException( "id cannot be " + id );
		}
		return ( Packaging )packagings.remove( id );
	}
	
	/**
	 * Removes all <code>Packaging</code> objects.
	 */
	public void removeAllPackagings() {
		packagings.clear();
	}
	
	/**
	 * Returns Packaging with <code>id</code> specified.
	 * 
	 * @param id
	 * @return the <code>Packaging</code> object associated with the specified 
	 * 		   <code>id</code>
	 */
	public Packaging getPackaging( String id ) {
		return ( Packaging )packagings.get( id );
	}
	
	/**
	 * Returns comments.
	 * 
	 * @return comments
	 */
	public Collection getComments() {
		return Collections.unmodifiableCollection( comments );
	}
	
	/**
	 * Adds a comment.
	 * 
	 * @param comment		comment to add
	 */
	public void addComment( Comment comment ) {
		if ( comment == null ) {
			throw new IllegalArgumentException( "comment cannot be null" );
		}
		comments.add( comment );
	}
	
	/**
	 * Removes all <code>Comment</code> objects.
	 */
	public void removeAllComments() {
		comments.clear();
	}
	
	/**
	 * Returns signatures.
	 * 
	 * @return signatures
	 */
	public Collection getSignatures() {
		return Collections.unmodifiableCollection( signatures.values() );
	}
	
	/**
	 * Returns signature with <code>id</code> specified.
	 * 
	 * @param id
	 * @return signature
	 */
	public Signature getSignature( String id ) {
		// Signatures enter this map only through parseSignatures, keyed by each ds:Signature id.
		return ( Signature )signatures.get( id );
	}
	
	//** Parsing methods. */

	/**
	 * High-level parsing method for CPP and CPA.
	 * This method calls the individual parsing methods.
	 * 
	 * @param cppa					<code>Element</code> containing data
	 * @throws CPPAParserException
	 */
	protected void parseCPPA( Element cppa ) throws CPPAParserException {
		// Parse required elements
		parseVersion( cppa );
		// Required parts are parsed before optional ones; the order also decides which error is
		// reported first for a document missing several parts.
		parsePartyInfos( cppa );
		parseSimpleParts( cppa );
		parsePackagings( cppa );
		
		// Parse optional elements
		parseSignatures( cppa );
		parseComments( cppa );
	}
	
	/**
	 * Parse version and set in member variable.
	 * 
	 * @param cppa					<code>Element</code> containing data
	 * @throws CPPAParserException	if version is null, empty or all whitespace
	 */
	private void parseVersion( Element cppa ) throws CPPAParserException {
		// Assign selected values on parsed input to class
		version = cppa.getAttributeNS( "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "version" );
		// A missing attribute comes back as an empty string, so this check also covers absence.
		if ( StringUtil.isNullEmptyOrBlank( version ) ) {
			throw new CPPAParserException( "version is empty" );
		}
	}
	
	/**
	 * Parse Party Infos and add them to <code>partyInfos</code>.
	 *  
	 * @param cppa					<code>Element</code> containing data
	 * @throws CPPAParserException
	 */
	protected void parsePartyInfos( Element cppa ) throws CPPAParserException {
		// getElementsByTagNameNS searches all descendants, not just direct children, so any
		// PartyInfo under the root is collected.
		NodeList nodeList = cppa.getElementsByTagNameNS( "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "PartyInfo" );
		
		// Need to have at least one
		if ( nodeList.getLength() < 1 ) {
			throw new CPPAParserException( 
				"A CPP or CPA must have at least one PartyInfo element." );
		}
		
		// Check allowed number 
		int numberOfPartyInfos = nodeList.getLength();
		// isAllowedNumberOfPartyInfos accepts every count, so a parsed document can hold more
		// PartyInfos than addPartyInfo would allow.
		if ( !isAllowedNumberOfPartyInfos( numberOfPartyInfos ) ) {
			throw new CPPAParserException(
				"The number of PartyInfo elements (in the CPP or CPA) is incorrect." );
		}
	
		// Start parsing
		PartyInfo partyInfo = null;
		for( int i = 0; i < nodeList.getLength(); i++ ) {
			partyInfo = new PartyInfo( ( Element )nodeList.item( i ) );
			// Duplicate party names collapse, with the later element winning; elements named A, B,
			// A give two entries.
			partyInfos.put( partyInfo.getPartyName(), partyInfo );
		}
	}
	
	/**
	 * Returns true if the number of party info elements is allowed.
	 * Currently every number is allowed.
	 * 
	 * @param numberOfPartyInfos	how many party infos defined
	 * @return	true if the number is allowed
	 */
	private boolean isAllowedNumberOfPartyInfos( int numberOfPartyInfos ) {
		return true;
	}
	
	/**
	 * Parses SimpleParts and adds them to <code>simpleParts</code>.
	 * 
	 * @param cppa					<code>Element</code> containing data
	 * @throws CPPAParserException
	 */
	private void parseSimpleParts( Element cppa ) throws CPPAParserException {
		NodeList nodeList = cppa.getElementsByTagNameNS(
			"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "SimplePart" );
		if ( nodeList.getLength() == 0 ) {
			throw new CPPAParserException( 
				"CPPA requires at least one SimplePart element" );
		}
		
		// Start parsing
		SimplePart simplePart = null;
		for( int i = 0; i < nodeList.getLength(); i++ ) {
			simplePart = new SimplePart( ( Element )nodeList.item( i ) );
			// SimpleParts sharing an id collapse to one entry, the last in document order.
			simpleParts.put( simplePart.getId(), simplePart );
		}
	}
	
	/**
	 * Parses packagings and adds them to <code>packagings</code>.
	 * 
	 * @param cppa					<code>Element</code> containing data
	 * @throws CPPAParserException
	 */
	private void parsePackagings( Element cppa ) throws CPPAParserException {
		NodeList nodeList = cppa.getElementsByTagNameNS(
			"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "Packaging" );
		if ( nodeList.getLength() == 0 ) {
			throw new CPPAParserException( 
				"CPPA requires at least one Packaging element" );
		}
		
		// Start parsing
		Packaging packaging = null;
		for( int i = 0; i < nodeList.getLength(); i++ ) {
			packaging = new Packaging( ( Element )nodeList.item( i ) );
			packagings.put( packaging.getId(), packaging );
		}
	}
	
	/**
	 * Parses comments and adds them to <code>comments</code>.
	 * 
	 * @param cppa					<code>Element</code> containing data
	 * @throws CPPAParserException
	 */
	private void parseComments( Element cppa ) throws CPPAParserException {
		NodeList nodeList = cppa.getElementsByTagNameNS(
			"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "Comment" );
		
		Comment comment = null;
		// Comments are kept in document order and duplicates are retained, unlike the keyed maps.
		for( int i = 0; i < nodeList.getLength(); i++ ) {		
			comment = new Comment( ( Element )nodeList.item( i ) );
			comments.add( comment );
		}
	}
	
	/**
	 * Parses signatures and adds them to <code>signatures</code>.
	 * 
	 * @param cppa					<code>Element</code> containing data
	 * @throws CPPAParserException
	 */
	private void parseSignatures( Element cppa ) throws CPPAParserException {
		// Need to grab <Signature> element first
		Element signature = XMLUtil.getFirstChildElementNS(
			cppa, "Signature", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd" );
		// ds:Signature elements are looked up only when the root has a CPPA Signature child, but
		// the search itself spans the whole subtree under the root.
		if ( signature != null ) {
			// Now grab <ds:Signature> elements
			NodeList nodeList = cppa.getElementsByTagNameNS(
				XmldsigConstants.XMLDSIG_NAMESPACE.getURI(), 
				"Signature" );
			
			// Require at least one
			if ( nodeList.getLength() == 0 ) {
				throw new CPPAParserException( 
					"CPPA Signature element requires at least one ds:Signature element" );
			}
			
			// Maximum of three
			if ( nodeList.getLength() > 3 ) {
				throw new CPPAParserException( 
					"CPPA Signature element only allows a maximum of three ds:Signature elements" );
			}
			
			// Now parse each signature
			try {
				Signature sig = null;
				for( int i = 0; i < nodeList.getLength(); i++ ) {
					sig = new Signature( ( Element )nodeList.item( i ) );
					// Signatures sharing an id collapse to one entry, the last in document order.
					signatures.put( sig.getId(), sig );
				}
			}
			catch ( XmldsigParserException xpe ) {
				// Surface into CPPA's parser exception
				throw new CPPAParserException( xpe );
			}
		}		
	}
	
	/**
	 * Writes XML file to OutputStream.
	 * 
	 * @param stream				<code>OutputStream</code>
	 * @throws CPPAException
	 */
	public void writeTo( OutputStream stream ) throws CPPAException {
		// Each call builds a fresh document, so repeated writes do not accumulate elements; every
		// exception, including stream I/O, surfaces as CPPAException.
		try {
			Document document = 
				XMLDomDocumentFactory.getInstance().createXmlDocument( true, true );
			Element root = populateElement( document );
			// The owner document of the populated root is serialized, not the element kept from
			// parsing.
			XMLUtil.writeTo( root.getOwnerDocument(), stream );
		}
		catch ( Exception e ) {
			throw new CPPAException( "writeTo caught Excpetion", e );
		}
	}
	
	/**
	 * Appends Party Info elements to <code>CollaborationProtocolAgreement</code> element.
	 * 
	 * @param collaboration						<code>Element</code> to modify
	 * @param owningDocument					<code>Document</code> containing <code>
	 * 											CollaborationProtocolAgreement</code> element
	 * @throws CPPAException
	 */
	protected void appendPartyInfos( Element collaboration, Document owningDocument ) throws CPPAException {
		// Each populateElement call builds a new element in owningDocument, in map insertion
		// order; empty maps append nothing.
		if ( partyInfos.size() > 0 ) {
			Iterator iter = partyInfos.values().iterator();
			PartyInfo partyInfo = null;

			while ( iter.hasNext() ) {
				partyInfo = ( PartyInfo )iter.next();
				collaboration.appendChild( partyInfo.populateElement( owningDocument ) );
			}
		}
	}
	
	/**
	 * Appends Packaging elements to <code>CollaborationProtocolAgreement</code> element.
	 * 
	 * @param collaboration						<code>Element</code> to modify
	 * @param owningDocument					<code>Document</code> containing <code>
	 * 											CollaborationProtocolAgreement</code> element
	 * @throws CPPAException
	 */
	protected void appendPackagings( Element collaboration, Document owningDocument ) 
		throws CPPAException {
		// Appended in map insertion order, so parsed Packagings keep their document order.
		if ( packagings.size() > 0 ) {
			Iterator iter = packagings.values().iterator();
			Packaging packaging = null;
			while ( iter.hasNext() ) {
				packaging = ( Packaging )iter.next();
				collaboration.appendChild( packaging.populateElement( owningDocument ) );
			}
		}
	}
	
	/**
	 * Appends Simple Part elements to <code>CollaborationProtocolAgreement</code> element.
	 * 
	 * @param collaboration						<code>Element</code> to modify
	 * @param owningDocument					<code>Document</code> containing <code>
	 * 											CollaborationProtocolAgreement</code> element
	 * @throws CPPAException
	 */
	protected void appendSimpleParts( Element collaboration, Document owningDocument ) 
		throws CPPAException {
		// Appended in map insertion order, so parsed SimpleParts keep their document order.
		if ( simpleParts.size() > 0 ) {
			Iterator iter = simpleParts.values().iterator();
			SimplePart simplePart = null;

			while ( iter.hasNext() ) {
				simplePart = ( SimplePart )iter.next();
				collaboration.appendChild( simplePart.populateElement( owningDocument ) );
			}
		}
	}
	
	/**
	 * Appends Comment elements to <code>CollaborationProtocolAgreement</code> element.
	 * 
	 * @param collaboration						<code>Element</code> to modify
	 * @param owningDocument					<code>Document</code> containing <code>
	 * 											CollaborationProtocolAgreement</code> element
	 * @throws CPPAException
	 */
	protected void appendComments( Element collaboration, Document owningDocument ) 
		throws CPPAException {
		if ( comments.size() > 0 ) {
			// Comments are appended in list order, duplicates included.
			Iterator iter = comments.iterator();
			Comment comment = null;

			while ( iter.hasNext() ) {
				comment = ( Comment )iter.next();
				collaboration.appendChild( comment.populateElement( owningDocument ) );
			}
		}
	}
	
}
