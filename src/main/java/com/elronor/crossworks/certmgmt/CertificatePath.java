package com.elronor.crossworks.certmgmt;

/**
 * A certificate path is an ordered collection of certificates that creates a chain from an
 * unknown certificate back to a trust anchor, through certificate authorities.
 */
public interface CertificatePath
{

}
