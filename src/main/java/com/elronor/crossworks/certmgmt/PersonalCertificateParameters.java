package com.elronor.crossworks.certmgmt;

/**
 * A marker interface for personal certificate parameters.
 *
 */
public interface PersonalCertificateParameters
{
}
