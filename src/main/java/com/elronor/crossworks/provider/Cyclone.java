/*
 * Maps "type.algorithm" service names to implementation class names, so that lookups such as
 * KeyStore.getInstance("pkcs12") made through this provider resolve to those classes. The
 * constructor hands the name, version and info to Provider, then records each mapping with put,
 * with classes given only as strings.
 */
package com.elronor.crossworks.provider;

import java.security.Provider;

/**
 * Security provider for algorithm-specific parameters, key stores,
 * certificate factories, certificate stores and certificate path handling.
 */
public final class Cyclone extends Provider {
	/** Name constant for this provider. */
	private static final String NAME = "Crossworks";
	/** Version constant for this provider. */
	private static final double VERSION = 4.0;
	/** Info constant for this provider. */
	private static final String INFO = "Acme Trading provider for algorithm-specific parameters";

/**
 * Constructor for this provider.
 */
public Cyclone() {
	// The Provider constructor runs first, so the name, version and info are set before any
	// entries are added.
	super(NAME, VERSION, INFO);

	put("Signature.Raw/RSA", "com.elronor.crossworks.provider.RawRSASignature");
	put("AlgorithmParameters.Iv", "com.elronor.crossworks.provider.IvParameters");
	put("AlgorithmParameters.RC2", "com.elronor.crossworks.provider.RC2Parameters");
	put("AlgorithmParameters.PBM", "com.elronor.crossworks.provider.PBMParameters");
	put("AlgorithmParameters.PBE", "com.elronor.crossworks.provider.pkcs12.PBEParameters");
	put("AlgorithmParameters.DSA", "com.elronor.crossworks.provider.DSAParameters");
	put("AlgorithmParameters.PBES2", "com.elronor.crossworks.provider.pkcs5.PBES2Parameters");
	put("KeyStore.pkcs12", "com.elronor.crossworks.provider.pkcs12.P12KeyStore");
	put("KeyStore.dbks", "com.elronor.crossworks.provider.KeyStoreImpl");
	put("CertificateFactory.X509", "com.elronor.crossworks.provider.X509Factory");
	// Both "X509" and "X.509" map to the same factory, so either spelling finds it; the path
	// builder and validator repeat this pairing.
	put("CertificateFactory.X.509", "com.elronor.crossworks.provider.X509Factory");
	put("CertStore.LDAP", "com.elronor.crossworks.provider.certmgmt.LDAPCertificateStore");
	// A "type.algorithm attribute" entry rather than a class mapping; it tags the LDAP store as
	// implemented in software.
	put("CertStore.LDAP ImplementedIn", "Software");
	put("CertStore.JDBC","com.elronor.crossworks.provider.certmgmt.JDBCCertStoreImpl");
	put("CertPathBuilder.X509", "com.elronor.crossworks.provider.X509CertPathBuilderImpl");
	put("CertPathBuilder.X.509", "com.elronor.crossworks.provider.X509CertPathBuilderImpl");
	put("CertPathValidator.X509", "com.elronor.crossworks.provider.X509CertPathValidatorImpl");
	put("CertPathValidator.X.509", "com.elronor.crossworks.provider.X509CertPathValidatorImpl");
	// Cast5CBCParameters DER-encodes a SEQUENCE of an optional IV OCTET STRING followed by the
	// INTEGER key length.
	put("AlgorithmParameters.Cast5CBC", "com.elronor.crossworks.provider.Cast5CBCParameters");
	}
}
