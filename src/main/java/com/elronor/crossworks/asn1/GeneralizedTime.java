package com.elronor.crossworks.asn1;

/**
 * Java presentation of an ASN.1 GeneralizedTime object.
 *
 * <br><nobr>ASN.1 definition for GeneralizedTime:</nobr>
 * <br><code>GeneralizedTime</code>
 */
public class GeneralizedTime extends ASN1Time {
	/**
	 * Default constructor
	 */
	protected GeneralizedTime( ) {
	}

	/**
	 * Constructor to create an ASN.1 GeneralizedTime with an intial value.
	 *
	 * @param   value    A String with the new time value.  The date and time
	 *                   must be in the format specified by X.208.  That is,
	 *                   GeneralizedTime = YYYYMMDDHHMMSSZ where:
	 *
	 *  YYYY is the four digit year,  MM is two digit moth (01-12), DD is the
	 *  two digit day (01-31) of month, HH is two digit hour (00-23), MM is two
	 *  digit minute (00-59), SS is two digit second (00-59), Z is the literal
	 *  'Z' indicating GMT time.
	 */
	public GeneralizedTime( String value ) {
		super( value );
	}

	/**
	 * @param implicit Sets the implicit tag property
	 * @param value See GeneralizedTime(String) for format.
	 *
	 */
	public GeneralizedTime( String value, boolean implicit ) {
		super( value, implicit );
	}

	/**
	 * @param asn1 The GeneralizedTime object to clone.
	 */
	public GeneralizedTime( ASN1Object asn1 ) {
		// Accepts any ASN1Object; this class does not check that the argument is a
		// GeneralizedTime.
		super( asn1 );
	}

	/**
	 * @return ASN.GeneralizedTime
	 */
	public ASN getAsnType() {
		// Always reports GeneralizedTime, even for an object copied from a UTCTime through the
		// ASN1Object constructor.
		return ASN.GeneralizedTime;
	}
}
