package com.elronor.crossworks.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Java representation of an ASN.1 NULL object.
 *
 * <br><nobr>ASN.1 definition:</nobr>
 * <br><code>NULL</code>
 *
 * @see ASN1Type
 * @see ASN1ObjectIdentifier
 *
 */
public class NULL extends ASN1Object {
	
	/**
	 * Constructor.
	 */
	public NULL() {
		super();
	}
	
	/**
	 * Return null...
	 */
	public Object getValue() {
		return null;
	}

	/**
	 * Set a value--does nothing.
	 */
	public void setValue( Object object ) {
		//do nothing.
	}

	/**
	 * NULL has no contents octets, which matches encodedLength returning 0.
	 */
	protected void encode( OutputStream out ) throws IOException {
		//do nothing.
	}

	
	protected void decode(
		int tag, int length, DerDecodeInputStream in
	) {
		//NULL has no contents to read.
	}
	
	/**
	 * @return ASN.NULL
	 */
	public ASN getAsnType() {
		return ASN.NULL;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer( String.valueOf( super.toString() ) );
		buffer.append( "null" );
		return buffer.toString();
	}
	
	public boolean equals(Object obj) {
		// Any two NULL instances, including subclasses, are equal because they carry no value;
		// tagging is not compared.
		return this == obj || obj instanceof NULL;
	}
	
		public int hashCode( ) {
			assert( false ) : "hashCode not designed";
			return 42; // any arbitrary constant will do
		}
	

	protected int encodedLength( ) {
		return 0;
	}
}
