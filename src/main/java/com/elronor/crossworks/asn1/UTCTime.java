package com.elronor.crossworks.asn1;

/**
 * Java presentation of an ASN.1 UTCTime object.
 * 
 * <br><nobr>ASN.1 definition for UTCTime:</nobr>
 * <br><code>UTCTime</code>
 *
 */
public class UTCTime extends ASN1Time {
	/**
	 * Default constructor
	 */
	protected UTCTime( ) {
	}
	
	/**
	 * Constructor to create an ASN.1 UTCTime with an intial value.
	 * 
	 * @param   time     A String with the new time value.  The date and time 
	 *                   must be in the format specified by X.208.  That is,
	 *                   UTCTime = YYMMDDHHMMZ where: 
	 *   
	 *  YY is year in years "28" (No implied century) , MM is two digit moth (01-12), DD is the two digit day (01-31) of month,
	 *  HH is two digit hour (00-23), MM is two digit minute (00-59), Z is the literal 'Z' indicating GMT time. 
	 */
	public UTCTime( String time ) {
		super( time );
	}

	/**
	 * @param implicitTag Sets the implicit tag property
	 * @param time See UTCTime( String ).
	 * 
	 */
	public UTCTime( String time, boolean implicitTag ) {
		super( time, implicitTag );
	}
	
	/**
	 * @param asn1 The UTCTime object to clone.
	 */
	public UTCTime( ASN1Object asn1 ) {
		// Accepts any ASN1Object; this class does not check that the argument is a UTCTime.
		super( asn1 );
	}
	
	/**
	 * @return ASN.UTCTime
	 */
	public ASN getAsnType() {
		// Always reports UTCTime, even for an object copied from a GeneralizedTime through the
		// ASN1Object constructor.
		return ASN.UTCTime;
	}
}
