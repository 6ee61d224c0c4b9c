package com.elronor.crossworks.certmgmt;

/**
 * Allows you to set the default revocation checking policy for new certificate
 * path validator instances.
 */
public class DefaultRevocationCheckingPolicy {

	private static RevocationCheckingPolicy defaultPolicy = RevocationCheckingPolicy.MAYBE;
		
	public static void setPolicy(RevocationCheckingPolicy policy) {
		DefaultRevocationCheckingPolicy.defaultPolicy = policy;
	}
	
	public static RevocationCheckingPolicy getPolicy() {
		return DefaultRevocationCheckingPolicy.defaultPolicy;
	}
}
