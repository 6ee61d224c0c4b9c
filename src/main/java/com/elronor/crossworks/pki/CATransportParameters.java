package com.elronor.crossworks.pki;

/**
 * Empty interface which must be implemented by all CATransportParameters classes. <br>
 * There should be a one-to-one correspondence between implementations of
 * CATransport and implementations of CATransportParameters. <br>
 * The only purpose of an implementation of CATransportParameters should be
 * as an argument to <code>CATransport.initialize</code>. <br>
 * <br>
 */
public interface CATransportParameters
{
}
