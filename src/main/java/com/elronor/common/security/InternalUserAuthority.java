package com.elronor.common.security;

/**
 * InternalUserAuthority is a marker interface for user authorities that
 * handle internal system user cookies.
 *
 */
public interface InternalUserAuthority extends UserAuthority
{
}
