package com.elronor.collaboration.transport.auth.impl;

import com.elronor.collaboration.transport.auth.TransportCredentials;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * TransportCredentialsImpl implements, as its name suggests, the
 * {@link com.elronor.collaboration.transport.auth.TransportCredentials}
 * interface.
 * Supported credentials are various depending on the transport used by the
 * client to connect.
 */
public class TransportCredentialsImpl
    implements TransportCredentials
{
    /*-------------------------------------------------*\
    |*              private attributes                 *|
    \*-------------------------------------------------*/
    /** The plain-text password. */
    private String password;

    /**
     * Each setter recomputes its flag from the argument, so passing null clears the flag.
     */
    private boolean passwordSet;
    
    /** The arbitrary binary key. */
    private byte[] key;

    private boolean keySet;
    
    /** The client's Internet address. */
    private InetAddress address;

    private boolean addressSet;
    
    /*-------------------------------------------------*\
    |*           Interface Implementation              *|
    \*-------------------------------------------------*/
    @Override
    public final String getPassword()
    {
        return password;
    }

    /**
     * Sets the password corresponding to this instance.
     *
     * <p>Passing a null {@code String} as parameter will unset the
     * password
     *
     * @param password password corresponding to this instance.
     * @return a reference to this Object, required for call chaining.
     */
    public final TransportCredentialsImpl setPassword(
        String password)
    {
        this.password = password;
        passwordSet = (password != null);
        return this;
    }   

    @Override
    public final byte[] getKey()
    {
        // Returns the stored array itself, so changes made by the caller are visible in this
        // instance.
        return key;
    }

    /**
     * Set a key corresponding to this instance.
     *
     * <p>Passing a null {@code byte} array as parameter will unset the key.</p>
     *
     * <p>
     * No copy of the provided byte array is made: any changes done to the provided array will be visible in this instance too.
     * </p>
     *
     * @param key binary key corresponding to this instance.
     * @return a reference to this Object, required for call chaining.
     */
    public final TransportCredentialsImpl setKey(
        byte[] key)
    {
        return setKey(key, false);
    }

    /**
     * Set a key corresponding to this instance.
     *
     * <p>Passing a null {@code byte} array as parameter will unset the key.</p>
     *
     * <p>
     * If <code>makeCopy</code> is true, a defensive copy of the provided byte array is made: no change done to the provided array will be visible in this instance. Otherwise, no copy is made: any changes done to the provided array will be visible in this instance too.
     * </p>
     *
     * @param key binary key corresponding to this instance.
     * @param makeCopy if set to true, a defensive copy of the provided byte array is performed.
     * @return a reference to this Object, required for call chaining.
     */
    public final TransportCredentialsImpl setKey(
        byte[] key,
        boolean makeCopy)
    {
        // Copy only when asked and there is something to copy. A zero-length key yields an empty
        // copy and still counts as set.
        if (makeCopy && key != null)
        {
            this.key = new byte[key.length];
            System.arraycopy(key, 0, this.key, 0, this.key.length);
        }
        else
        {
            this.key = key;
        }
        keySet = (key != null);
        return this;
    }

    @Override
    public final InetAddress getAddress()
    {
        return address;
    }

    /**
     * Sets the Internet address corresponding to this instance.
     *
     * <p>Passing a null {@code InetAddress} as parameter will unset
     * the Internet address.
     *
     * @param address Internet address corresponding to this instance.
     * @return a reference to this Object, required for call chaining.
     */
    public final TransportCredentialsImpl setAddress(
        InetAddress address)
    {
        this.address = address;
        addressSet = (address != null);
        return this;
    }   

    /**
     * Sets the Internet address corresponding to this instance.
     *
     * <p>Passing a null {@code SocketAddress} as parameter will unset
     * the Internet address. {@code address} must be either null or a
     * {@link java.net.InetSocketAddress}.</p>
     *
     * @param address Internet address corresponding to this instance,
     *    either null or an actual {@code InetSocketAddress}.
     * @return a reference to this Object, required for call chaining.
     * @throws IllegalArgumentException if address is not null and not an
     * {@link java.net.InetSocketAddress}
     */
    public final TransportCredentialsImpl setAddress(
        SocketAddress address) throws IllegalArgumentException
    {
        // The check runs before any field changes, so a rejected argument leaves the current
        // address untouched.
        if (address != null && !(address instanceof InetSocketAddress)) {
            throw new IllegalArgumentException(
                "Invalid socket address type: "
                + address.getClass().getCanonicalName());
        }
        // Only the host address is kept and the port is dropped. An unresolved InetSocketAddress
        // gives a null InetAddress, which leaves the address unset.
        setAddress((address != null) ?
            ((InetSocketAddress) address).getAddress()
            : (InetAddress) null);
        return this;
    }   

    @Override
    public final boolean isPasswordSet()
    {
        return passwordSet;
    }

    @Override
    public final boolean isKeySet()
    {
        return keySet;
    }

    @Override
    public final boolean isAddressSet()
    {
        return addressSet;
    }

    @Override
    public String toString()
    {
        // Reports only whether the password and key are present, never their values. For example:
        // "TransportCredentials[password, no key, no address]".
        StringBuilder sb = new StringBuilder("TransportCredentials[");
        if (!passwordSet) {
            sb.append("no ");
        }
        sb.append("password, ");
        if (!keySet) {
            sb.append("no ");
        }
        sb.append("key, ");
        if (addressSet) {
            sb.append("address=").append(address);
        } else {
            sb.append("no address");
        }
        sb.append("]");
        return sb.toString();
    }
}
