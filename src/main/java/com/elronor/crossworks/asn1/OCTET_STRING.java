package com.elronor.crossworks.asn1;

import com.elronor.crossworks.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Java representation of an ASN.1 OCTET_STRING object.
 *
 * <br><nobr>ASN.1 definition:</nobr>
 * <br><code>OCTET_STRING</code>
 *
 * @see ASN1Type
 * @see ASN1ObjectIdentifier
 * @see BIT_STRING
 *
 */
public class OCTET_STRING extends ASN1BinaryString {
	/**
	 * Defines the size of constructed components allowed before potentially
	 * encoding in a new constructed component.
	 */
	public static final int CONSTRUCTED_PART_SIZE = 4096;

	/*
	 * Inputstream optional value.
	 */
	protected InputStream streamValue;

	public OCTET_STRING( ) {
		super( );
	}

	/**
	 * Constructor to create a new OCTET_STRING with initial value.
	 *
	 * <br><nobr>ASN.1 definition:</nobr>
	 * <br><code>OCTET_STRING</code>
	 *
	 * @param initialValue The new value of this ASN_OCTET_STRING as a deep
	 * copy of initialValue.  Updates to contents of initialValue will not
	 * be reflected in the internal value of this OCTET_STRING.
	 *
	 */
	public OCTET_STRING( byte[] initialValue ) {
		super( initialValue );
	}

	/**
	 * Constructor to create a new OCTET_STRING with initial value and implicit
	 * tag value.  Implicity tag is an example for which a primitive value not
	 * tagged with the universal tag may occur.
	 *
	 * <br><nobr>ASN.1 definition:</nobr>
	 * <br><code>IMPLICIT TAGGED OCTET_STRING</code>
	 *
	 * @param initialValue The new value of this ASN_OCTET_STRING as a deep copy
	 * of initialValue.  Updates to contents of initialValue will not be
	 * reflected in the internal value of this ASN_OCTET_STRING.
	 * @param implicitTag Sets whether this is tagged or not.
	 */
	public OCTET_STRING( byte[] initialValue, boolean implicitTag ) {
		this( initialValue );
		setImplicitlyTagged( implicitTag );
	}

	/**
	 * Constructor to create a new OCTET_STRING whose contents are read from the
	 * given stream when encoded.  If this object is marked as constructed, it
	 * will be encoded using constructed DER encoding.
	 */
	public OCTET_STRING( InputStream inputStream ) {
		this( );
		this.streamValue = inputStream;
	}

	/**
	 * Constructor to create a new OCTET_STRING whose contents are read from the
	 * given stream when encoded.  If this object is marked as constructed, it
	 * will be encoded using constructed DER encoding.
	 *
	 * @param implicitTag Sets whether this is tagged or not.
	 */
	public OCTET_STRING( InputStream inputStream, boolean implicitTag ) {
		this( inputStream );
		setImplicitlyTagged( implicitTag );
	}

	/**
	 * Set the inputstream to be used in encoding of this OCTET_STRING.
	 *
	 * @param inputStream The inputstream to be read and encoded as the contents
	 * of this OCTET_STRING.
	 */
	public void setValue( InputStream inputStream ) {
		// Clearing the array matters because encoding and encodedLength prefer value over
		// streamValue, so a stale array would hide the new stream.
		this.value = null;
		this.streamValue = inputStream;
	}

	/**
	 * @param object
	 * A byte[] to be deep copied into this OCTET_STRING.
	 */
	public void setValue( Object object ) {
		checkValue( object, (new byte[ 0 ]).getClass( ));
		// The array is cloned so later changes by the caller do not reach this object. Passing
		// null clears both the array and the stream.
		this.value
			= (( object == null )? null : (( byte[] )object).clone() );
		this.streamValue = null;
	}

	/**
	 * Encode this OCTET_STRING to provided outputstream.  If this value is not
	 * defined as constructed, it will perform primitive encoding, otherwise
	 * this object will be encoded as a constructed OCTET_STRING.<p>
	 * @param out OutputStream to encode this ASN1Object to.
	 * @throws IOException
	 */
	protected void encode( OutputStream out ) throws IOException {
		if ( this.isConstructed( )) {
			encodeConstructed( out );
		} else {
			encodePrimitive( out );
		}
	}

	protected void decode(
		int tag, int length, DerDecodeInputStream in
	) throws CodingException, IOException {
		// Bit 0x20 of the identifier octet marks constructed form, whose contents are nested OCTET
		// STRING segments rather than raw bytes.
		if (( tag & 0x20 ) == 0x20 ) {
			decodeConstructed( length, in );
		} else {
			decodePrimitive( length, in );
		}
	}

	protected void decodeConstructed(
		int length, DerDecodeInputStream in
	) throws CodingException, IOException {
		ByteArrayOutputStream tempStream = new ByteArrayOutputStream( );
		// A length of -1 means indefinite length: segments continue until two zero end-of-contents
		// octets.
		if ( length == -1 ) {
			setIndefiniteLength( true );
			int tempInt;
			// Reads one byte ahead. A non-zero byte starts another segment and is pushed back, so
			// the component decoder sees the whole tag.
			while (( tempInt = in.read( )) != 0x00 ) {
				in.unread( tempInt );
				decodeConstructedComponent( in, tempStream );
			}
			// The loop already consumed the first zero octet; the second must also be zero.
			tempInt = in.read( );
			if ( tempInt != 0x00 ) {
				throw new CodingException( "DER decode: indefinite length " +
					"second byte not 0!" );
			}
		} else {
			int len = 0;
			int count = 0;
			// Adds up the lengths reported for each component until the outer length is reached.
			// Segment contents are appended in order.
			while ( len < length ) {
				count = decodeConstructedComponent( in, tempStream );
				len += count;
			}
		}
		// All segments are flattened into one array, so the original segmentation is not kept.
		this.value = tempStream.toByteArray( );
	}

	/**
	 * @return ASN.OCTET_STRING
	 */
	public ASN getAsnType( ) {
		return ASN.OCTET_STRING;
	}

	/**
	 * Return a string description of this OCTET_STRING. If streamed but not
	 * decoded, an indication of this status, and the number of bytes available
	 * to be decoded will be indicated.  If decoded, displays up to 50 of the
	 * bytes as HEX.
	 *
	 * @return String description of this OCTET_STRING.
	 */
	public String toString( ) {
		StringBuffer buf = new StringBuffer( );
		if ( streamValue != null ) {
			// Shows -1 when available() throws.
			int available = -1;
			try {
				available = streamValue.available( );
			} catch ( IOException ioEx ) {
			}
			buf.append( available ).append( " available bytes to be streamed." );
		} else if ( value != null ) {
			int lengthToDisplay = 50;
			buf.append( value.length ).append( " bytes: " ).append(
				Util.toString( value, 0, lengthToDisplay ));
			if ( value.length > lengthToDisplay ) {
				buf.append( "..." );
			}
		} else {
			buf.append( "No OCTET STRING value" );
		}
		return buf.toString( );
	}

	protected int decodeConstructedComponent(
		DerDecodeInputStream in, OutputStream outputStream
	) throws CodingException, IOException {
		int[] componentLength = new int[1];
		ASN1Object o = DerCoder.decodeInternal( in, componentLength );
		// Each nested component must yield a byte[] value; any other value type fails with
		// ClassCastException.
		byte[] data = ( byte[] )o.getValue(); //Must be OCTET_STRING...
		outputStream.write( data, 0, data.length );
		return componentLength[ 0 ];
	}

	protected void decodePrimitive(
		int length, DerDecodeInputStream in
	) throws IOException {
		byte[] data = readContents( length, in );
		int readCount = data.length;
		if ( readCount != length ) {
			throw new IOException(
				"Short read of ASN.1 OCTET STRING; expected " + length + " " +
				"bytes, got " + readCount
			);
		}
		value = data;
	}

	private byte[] readContents(
		int length, DerDecodeInputStream in
	) throws IOException {
		ByteArrayOutputStream contents = new ByteArrayOutputStream( );
		byte[] chunk = new byte[ CONSTRUCTED_PART_SIZE ];
		int remaining = length;
		while ( remaining > 0 ) {
			int want = Math.min( remaining, chunk.length );
			// Same chunking as INTEGER: 5000 bytes are read as 4096, then a separate 904-byte
			// array.
			byte[] part = ( want == chunk.length )? chunk : new byte[ want ];
			int readCount = fillBuffer( part, in );
			if ( readCount > 0 ) {
				contents.write( part, 0, readCount );
			}
			if ( readCount < want ) {
				break;
			}
			remaining -= readCount;
		}
		return contents.toByteArray( );
	}

	protected void encodeConstructed( OutputStream out ) throws IOException {
		// An array value takes precedence over the stream. This method reads the stream to its end
		// but does not close it, unlike encodePrimitive.
		InputStream inStream
			= ( this.value != null )? new ByteArrayInputStream( this.value )
			: this.streamValue;
		byte[] partBytes = new byte[ CONSTRUCTED_PART_SIZE ];
		int totalCount, readCount, nextRead;
		while ( true ) {
			totalCount = 0;
			nextRead = partBytes.length;
			// Fills the part completely before writing it, so every segment except the last holds
			// exactly 4096 bytes. For example, 10000 bytes give segments of 4096, 4096 and 1808.
			while ( nextRead > 0 && ( readCount
				= inStream.read( partBytes, totalCount, nextRead ))>0 ) {
				totalCount += readCount;
				nextRead -= readCount;
			}
			// An empty value or empty stream produces no segments at all.
			if ( totalCount == 0 ) {
				break;
			}
			// universal OCTET STRING tag for each component
			DerCoder.encodeTag( 4, out );
			DerCoder.encodeLength( totalCount, out );
			out.write( partBytes, 0, totalCount );
		}
	}

	protected int encodedLength( ) {
		// A return of -1 means the contents length cannot be known before encoding.
		if ( isConstructed( )) {
			return -1; // not possible to know this until it is encoded...
		} else if ( value != null ) {
			return value.length; // "trivial" case
		} else if ( streamValue instanceof ByteArrayInputStream ) {
			try {
				// Using available is cheap on ByteArrayInputStream
				return streamValue.available( );
			} catch ( IOException e ) { // ignore
			}
		}
		return -1; // for generic streams, this is not possible
	}

	protected void encodePrimitive( OutputStream out ) throws IOException {
		if ( this.value != null ) {
			out.write( this.value );
		} else if ( this.streamValue != null ) {
			byte[] buffer = new byte[ 2056 ];
			int numRead = 0;
			// Copies until read returns -1. The stream is then closed, so its contents are
			// available to the first encoding only.
			while (( numRead = streamValue.read( buffer )) > -1 ) {
				out.write( buffer, 0, numRead );
			}
			streamValue.close( );
		} else {
			// With neither an array nor a stream set, encoding fails rather than writing empty
			// contents.
			throw new IOException( "No OCTET_STRING value to encode." );
		}
	}

	public boolean equals( Object obj ) {
		if ( this != obj && obj instanceof OCTET_STRING
			&& streamValue == null && ( ( OCTET_STRING )obj ).streamValue == null
			&& value != null && ( ( OCTET_STRING )obj ).value != null ) {
			return Arrays.equals( value, ( ( OCTET_STRING )obj ).value );
		}
		return this == obj || obj instanceof OCTET_STRING && toString()
			.equals( ( ( OCTET_STRING )obj ).toString() );
	}

    public int hashCode( ) {
        assert( false ) : "hashCode not designed";
		return 42; // any arbitrary constant will do
	}

	public void setIndefiniteLength( boolean indefiniteLength ) {
        super.setIndefiniteLength( indefiniteLength );
        // Indefinite length requires constructed form, so enabling it forces constructed encoding.
        // Disabling it leaves the constructed flag unchanged.
        if ( indefiniteLength == true ) {
            setConstructed( true );
        }
    }
}
