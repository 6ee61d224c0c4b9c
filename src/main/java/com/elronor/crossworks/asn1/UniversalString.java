package com.elronor.crossworks.asn1;

/**
 * Java representation of an ASN.1 UniversalString object. 
 * 
 * <b>Note: This implementation relies on the Unicode character 
 *    encoding scheme provided by the Java platform.</b>
 * <p> 
 * UniversalString is defined by ASN.1 as 
 * "A basic character set containing coded characters 
 *  of the international standard" ASN.1 refers to the 
 *  ISO/IEC 10646-1:1993 Universal Multiple-Octet 
 *  Coded Character Set.  
 * 
 * <br><nobr>ASN.1 definition:</nobr>
 * <br><code>UniversalString</code>
 *
 * @see ASN1Type
 * @see ASN1ObjectIdentifier
 * 
 */
public class UniversalString extends ASN1String {
	/**
	 * Default constructor
	 */
	protected UniversalString( ) {
		super( );
	}
	
	/**
	 * Constructor to create a new ASN.1 UniversalString with an initial value.
	 * The contents of <code>initialValue</code> must be composed of characters
	 * in the UniversalString character set, as defined by the ISO/IEC
	 * 10646-1:1993 Universal Multiple-Octet-Coded Character Set.
	 * @param  initialValue The new value of this UniversalString.
	 */
	public UniversalString( String initialValue ) {
		super( initialValue );
	}

	/**
	 * Returns the name of the Unicode encoding scheme provided by the Java
	 * platform.
	 */
	protected String getCharacterEncoding( ) {
		// UTF-32BE is the Java name for four-byte big-endian characters written without
		// a byte-order mark. For example, "A" encodes as 00 00 00 41.
		return "UTF-32BE";
	}
	
	/**
	 * @return ASN.UniversalString
	 */
	public ASN getAsnType( ) {
		return ASN.UniversalString;
	}

}
