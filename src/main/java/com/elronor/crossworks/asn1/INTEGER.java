package com.elronor.crossworks.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Java representation of an ASN.1 INTEGER object.
 *
 * <br><nobr>ASN.1 definition:</nobr>
 * <br><code>INTEGER</code>
 *
 * @see ASN1Type
 * @see ASN1ObjectIdentifier
 *
 */
public class INTEGER extends ASN1Object {

	/**
	 * Store the INTEGER value as an array of bytes in the same format as a
	 * BigInteger uses natively.
	 */
	byte[] value;

	/**
	 * Constructor to create a new ASN.1 INTEGER.
	 *
	 */
	protected INTEGER( ) {
		super( );
	}

	/**
	 * Constructor to create a new ASN.1 INTEGER with initial value.
	 *
	 * @param  value New value of this INTEGER.
	 *
	 */
	public INTEGER( BigInteger value ) {
		this( );
		setValue( value );
	}

	/**
	 * Constructor to create a new ASN.1 INTEGER with initial value.
	 *
	 * @param  value New value of this INTEGER.
	 *
	 */
	public INTEGER( int value ) {
		this( BigInteger.valueOf( value ));
	}


	/**
	 *
	 * <br><nobr>ASN.1 definition:</nobr>
	 * <br><code>IMPLICIT TAGGED INTEGER</code>
	 *
	 */
	public INTEGER( int value, boolean implicitTag ) {
		this( value );
		setImplicitlyTagged( implicitTag );
	}

	/**
	 * @return A BigInteger with a copy of the INTEGER value.
	 */
	public Object getValue( ) {
		// Returns a new BigInteger on each call, so callers cannot alter the stored bytes. The
		// result is null until a value is set or decoded.
		return ( value == null )? null : new BigInteger( value );
	}

	/**
	 * @return ASN.INTEGER
	 */
	public ASN getAsnType( ) {
		return ASN.INTEGER;
	}

	/**
	 * Set the value of this INTEGER.
	 *
	 * @param object A BigInteger indicating the new value for this INTEGER.
	 */
	public void setValue( Object object ) {
		checkValue( object, BigInteger.class );
		// Stores the minimal big-endian two's-complement bytes, which are written out unchanged as
		// the contents. For example, 255 becomes 00 FF and -1 becomes FF.
		value = (( BigInteger )object).toByteArray( );
	}

	protected void encode( OutputStream out ) throws IOException {
		// value is already a byte array in native BigInteger format.
		out.write( value );
	}

	protected void decode(
		int tag, int length, DerDecodeInputStream in
	) throws IOException {
		byte[] data = readContents( length, in );
		int numRead = data.length;
		// readContents stops early at end of stream, so truncated input is reported here rather
		// than kept as a shorter value.
		if ( numRead != length ) {
			throw new IOException(
				"Short read of ASN.1 INTEGER; expected " + length + " bytes, " +
				"got " + numRead
			);
		}
		value = data;
	}

	private byte[] readContents(
		int length, DerDecodeInputStream in
	) throws IOException {
		ByteArrayOutputStream contents = new ByteArrayOutputStream( );
		byte[] chunk = new byte[ OCTET_STRING.CONSTRUCTED_PART_SIZE ];
		int remaining = length;
		while ( remaining > 0 ) {
			int want = Math.min( remaining, chunk.length );
			// Whole chunks reuse the full-size buffer, and only the final short chunk gets its own
			// array. For example, 5000 bytes are read as 4096, then a fresh 904-byte array.
			byte[] part = ( want == chunk.length )? chunk : new byte[ want ];
			int numRead = fillBuffer( part, in );
			if ( numRead > 0 ) {
				contents.write( part, 0, numRead );
			}
			if ( numRead < want ) {
				break;
			}
			remaining -= numRead;
		}
		return contents.toByteArray( );
	}

	public String toString( ) {
		return getValue( ).toString( );
	}

	public boolean equals( Object obj ) {
		// Compares decimal text, so two objects of the same class with the same numeric value are
		// equal regardless of tagging.
		return
			this == obj ||
			obj != null &&
			this.getClass( ).equals( obj.getClass( )) &&
			toString( ).equals( obj.toString( ));
	}

   public int hashCode( ) {
      assert( false ) : "hashCode not designed";
      return 42; // any arbitrary constant will do
	}

	protected int encodedLength( ) {
		return this.value.length;
	}
}
