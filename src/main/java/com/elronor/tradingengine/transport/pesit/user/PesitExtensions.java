package com.elronor.tradingengine.transport.pesit.user;

/**
 * A stateless collection of methods for handling proprietary PeSIT extensions,
 * specifically the impact of those extensions on the D2 version number.
 */
public class PesitExtensions {
	/**
	 * An addition to the D2 version number to indicate the PERM extension.
	 */
	public static final int PESIT_PERM = 0x10;

	/**
	 * An arbitrary addition to the D2 version number to indicate that the
	 * caller does not wish to support data transfer, only message exchange.
	 */
	public static final int PESIT_MSGONLY = 0x20;

	/**
	 * An arbitrary addition to the D2 version number to indicate that the
	 * diagnostic identifier shall be a CDI.
	 */
	public static final int PESIT_CDI = 0x40;

	/**
	 * An arbitrary addition to the D2 version number to indicate that the
	 * caller supports negative acknowledge.
	 */
	public static final int PESIT_NACK = 0x80;

	/**
	 * A composite flag value for negative acknowledge handling by the user.
	 */
	public static final int PESIT_NACK_USER = 254;

	/**
	 * A composite flag value for negative acknowledge handling by the
	 * protocol monitor.
	 */
	public static final int PESIT_NACK_MONITOR = 255;

	/**
	 * A convenience routine to extract the core D2 version from the
	 * extended version number applied by the current implementation's
	 * protocol monitor. The returned number is guaranteed to be 0-3.
	 */
	public static int getProperVersion (int axedVersion) {
		// Keeps only the low two bits. For example, 0x82 (version 2 with NACK) gives 2.
		return axedVersion & 3;
	}

	/**
	 * A convenience routine to extract the PERM flag from the extended version
	 * number applied by the current implementation's protocol monitor.
	 */
	public static boolean isPermSupportSet (int axedVersion) {
		// Each flag is a single bit above the two version bits, so the flags can be tested
		// independently of the version.
		return (axedVersion & PESIT_PERM) != 0;
	}

	/**
	 * A convenience routine to extract the messages-only flag from the extended
	 * version number applied by the current implementation's protocol monitor.
	 */
	public static boolean isMsgOnlySupportSet (int axedVersion) {
		return (axedVersion & PESIT_MSGONLY) != 0;
	}

	/**
	 * A convenience routine to extract the CDI flag from the extended version
	 * number applied by the current implementation's protocol monitor.
	 */
	public static boolean isCdiSupportSet (int axedVersion) {
		return (axedVersion & PESIT_CDI) != 0;
	}

	/**
	 * A convenience routine to extract the negative acknowledge flag from the
	 * extended version number applied by the current implementation's protocol
	 * monitor.
	 */
	public static boolean isNackSupportSet (int axedVersion) {
		return (axedVersion & PESIT_NACK) != 0;
	}

	/**
	 * A convenience routine to calculate a version number based on the proper
	 * version and simple extension flags (e.g. NACK) supported.
	 *
	 * @param properVersion The version as defined by the PeSIT standard.
	 * @param nackSupport	A flag for if negative acknowledge is supported. The
	 * 			flag speaks for the local end, not the remote.
	 *
	 * @return The PeSIT extended version number.
	 */
	public static int buildAxedVersion (int properVersion, boolean nackSupport) {
		// The flag is added rather than ORed, so properVersion must be 0-3 for the result to
		// decode back. For example, (2, true) gives 0x82 = 130, and getProperVersion(130) returns
		// 2. Only NACK is set here; PERM, MSGONLY and CDI are only ever read.
		return properVersion + (nackSupport ? PESIT_NACK : 0);
	}
}
