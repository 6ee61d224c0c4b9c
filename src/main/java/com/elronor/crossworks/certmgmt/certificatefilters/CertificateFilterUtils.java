package com.elronor.crossworks.certmgmt.certificatefilters;

/**
 * <code>CertificateFilterUtils</code> contains all the necessary filtering types for use with a filter subclass.
 */
public class CertificateFilterUtils
{
	/**
	 * The KeyUsages enumerates the possible key usages supported for digital certificates.
	 */
	public enum KeyUsages
	{
		/**
		 * These constant names are the string forms Enum.valueOf accepts, so renaming one changes
		 * which strings are recognised.
		 */
		encryption, signing, nonRepudiation, signingAndEncryption, unknown
	}

	/**
	 * The States enumerates the possible states supported for digital certificates.
	 */
	public enum States
	{
		/**
		 * As with KeyUsages, the names are the string forms, and reordering the constants changes
		 * their ordinal() values.
		 */
		pending, operational, expired, failed, revoked, unknown
	}

	/**
	 * CertificateType enumerates the different types of certificates that you can have.
	 */
	public enum CertificateType
	{
		/**
		 * The root certificate of the CA chain.
		 */
		rootCA,

		/**
		 * The intermediate certificate of the CA chain.
		 */
		intermediary,

		/**
		 * The certificate of the entity.
		 */
		endEntity,

		/**
		 * Self-signed certificate.
		 */
		selfSigned
	}

	/**
	 * UsageType enumerates the purposes a certificate can be used for.
	 */
	public enum UsageType
	{
		encryption, signingAsxAndMDNs, signingEpedDocs, ssl, csos, unused
	}
}
