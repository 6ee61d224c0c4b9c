package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.util.CrossworksStringConstant;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.extensions.KeyUsage;

/**
 * A class representing the current usage of a certificate. Certificate usage is
 * ENCRYPTION, VERIFICATION, ANY, NON_REPUDIATION, DIGITAL_SIGNATURE, OTHER or
 * a custom combination.
 */
public class CertificateUsage extends CrossworksStringConstant
{

	/**
	 * A certificate used for encryption
	 */
	public static final CertificateUsage ENCRYPTION = new CertificateUsage(
			"Encryption");

	/**
	 * A certificate used for signing
	 */
	public static final CertificateUsage VERIFICATION = new CertificateUsage(
			"Verification");

	/**
	 * A certificate used for signing and encryption
	 */
	public static final CertificateUsage ANY = new CertificateUsage("Any");

	/**
	 * A certificate whose purpose cannot be determined
	 */
	public static final CertificateUsage OTHER = new CertificateUsage("Other");

	/**
	 * A certificate used for non-repudiation
	 */
	public static final CertificateUsage NON_REPUDIATION = new CertificateUsage(
			"NonRepudiation");
	
	/**
	 * A certificate used for digital signatures
	 */
	public static final CertificateUsage DIGITAL_SIGNATURE = new CertificateUsage(
			"DigitalSignature");

	/**
	 * String separator used for CertificateUsage bitwise string representations 
	 */
	public static final String SEPARATOR = "|";

	/**
	 * Protected constructor for CertificateUsage. Since this a type-safe enum,
	 * the constructor should not be called by anyone except this class.
	 * 
	 * @param certificateUsage
	 *            The usage the CertificateUsage instance represents(such as
	 *            ENCRYPTION, VERIFICATION, etc.)
	 */
	protected CertificateUsage(String certificateUsage)
	{
		super(certificateUsage);
	}

	/**
	 * For creating custom certificate usages that don't fall in to one of the
	 * predefined constants
	 * 
	 * @param customUsage
	 *            String representing the bitwise combination of
	 *            CertificateUsage (e.g. "DigitalSignature|NonRepudiation")
	 */
	public static CertificateUsage getCustomCertificateUsage(String customUsage)
	{
		return new CertificateUsage(customUsage);
	}
	/**
	 * @return True if certificate can be used for both encryption and signing
	 */
	public boolean isAny()
	{
		return this.equals(ANY);
	}

	/**
	 * @return True if certificate is for verification
	 */
	public boolean isVerification()
	{
		return this.equals(VERIFICATION);
	}

	/**
	 * @return True if certificate is for encryption only
	 */
	public boolean isEncryption()
	{
		return this.equals(ENCRYPTION);
	}

	/**
	 * @return True if certificate usage cannot be determined
	 */
	public boolean isOther()
	{
		return this.equals(OTHER);
	}

	/**
	 * @return True if certificate may be used for non-repudiation
	 */
	public boolean isNonRepudiation()
	{
		return this.equals(NON_REPUDIATION);
	}
	
	/**
	 * @return True if certificate may be used for digital signature
	 */
	public boolean isDigitalSignature()
	{
		return this.equals(DIGITAL_SIGNATURE);
	}

	/**
	 * @return True if the certificate usage is a custom combination of
	 *         CertificateUsage values
	 */
	public boolean isCustom()
	{
		return getValue().contains(SEPARATOR);
	}
	
	/**
	 * Converts a CertificateUsage to a KeyUsage
	 * 
	 * @return the KeyUsage corresponding to this CertificateUsage
	 * @throws IllegalStateException
	 *             if this CertificateUsage is OTHER
	 */
	public KeyUsage toKeyUsage()
	{
		if (isOther())
		{
			throw new IllegalStateException(
					"Can't convert a certificate usage of OTHER into a KeyUsage.");
		}

		KeyUsage keyUsage = null;

		// Key usage bits: 128 = digitalSignature, 64 = nonRepudiation,
		// 32 = keyEncipherment
		if (isAny())
		{
			keyUsage = new KeyUsage(224);
		}

		if (isVerification())
		{
			keyUsage = new KeyUsage(192);
		}

		if (isEncryption())
		{
			keyUsage = new KeyUsage(32);
		}

		if (isNonRepudiation())
		{
			keyUsage = new KeyUsage(64);
		}

		if (isDigitalSignature())
		{
			keyUsage = new KeyUsage(128);
		}
		
		if (isCustom())
		{
			keyUsage = fromCustomCertificateUsage();
		}
		
		return keyUsage;
	}

	/**
	 * Convert a custom CertificateUsage bitwise string representation into a
	 * KeyUsage
	 * 
	 * @return The corresponding KeyUsage
	 */
	private KeyUsage fromCustomCertificateUsage()
	{
		int digitalSignatureUsage = 0;
		int nonRepudiationUsage = 0;
		int keyEnciphermentUsage = 0;

		if (getValue().contains(DIGITAL_SIGNATURE.getValue()))
			digitalSignatureUsage = 128;

		if (getValue().contains(NON_REPUDIATION.getValue()))
			nonRepudiationUsage = 64;

		if (getValue().contains(ENCRYPTION.getValue()))
			keyEnciphermentUsage = 32;

		return new KeyUsage(digitalSignatureUsage | nonRepudiationUsage
				| keyEnciphermentUsage);
	}

	/**
	 * Factory method to determine the intended usage for a certificate. What
	 * this method does is check the key usage bits of the certificate based on
	 * the following rules...
	 * <ul>
	 * <li>If no key usage extension exists, it is assumed the certificate is
	 * usable for ANY certificate usage.
	 * <li>If the key usage extension has signing or non-repudiation and
	 * encryption, it is assumed the certificate is usable for ANY certificate
	 * usage.
	 * <li>If the key usage has non-repudiation but not signing enabled, it is
	 * assumed the certficate has certificate usage of NON_REPUDIATION.
	 * <li>If the key usage has signing enabled, it is assumed the certificate
	 * has certificate usage of VERIFICATION.
	 * <li>If the key usage has key encipherment, data encipherment and/or key
	 * agreement enabled, it is assumed the certificate is ENCRYPTION.
	 * </ul>
	 * <b>Note</b>, this method provides a best-guess approximation for
	 * certificate usage and it is STRONGLY suggested that clients determine the
	 * explicit certificate usage requirements from the certificate's usage
	 * instead of relying on the approximation returned by calling this method.
	 * 
	 * @param cert
	 * @return ENCRYPTION, ANY, VERIFICATION, NON_REPUDIATION, OTHER The estimated
	 *         usage of the specified certificate based on the key usage bits.
	 */
	public static CertificateUsage from(X509Certificate cert)
	{
		boolean[] keyUsage = cert.getKeyUsage();

		if (keyUsage == null)
		{
			// All usages allowed...
			return ANY;
		}

		boolean signing = keyUsage[0];
		boolean encryption = keyUsage[2] || keyUsage[3] || keyUsage[4];
		boolean nonRepudiation = keyUsage[1];

		if ((signing || nonRepudiation) && encryption)
		{
			// Signing and encryption is assumed to be ANY
			return ANY;
		}
		else if (nonRepudiation && !signing)
		{
			// Non-repudiation and not signing is assumed to be non-repudiation
			return NON_REPUDIATION;
		}
		else if (signing)
		{
			// Signing flag only...
			return VERIFICATION;
		}
		else if (encryption)
		{
			// The only usages are encipherment or key agreement so
			// this is assumed to be encryption
			return ENCRYPTION;
		}

		// When in doubt, OTHER is returned...
		return OTHER;
	}

	/**
	 * @param index
	 *            key usage index
	 * @return True if the key usage (given by the index) is present in the
	 *         key usage extension. If the KU extension is not present, this
	 *         returns false.
	 */
	public static boolean hasKeyUsage(X509Certificate cert, int index)
	{
		boolean[] keyUsage = cert.getKeyUsage();

		if (keyUsage != null && keyUsage[index])
		{
			return true;
		}
		return false;
	}
}
