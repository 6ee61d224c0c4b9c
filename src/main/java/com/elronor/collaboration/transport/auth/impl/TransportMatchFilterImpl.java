package com.elronor.collaboration.transport.auth.impl;

import com.elronor.collaboration.transport.auth.TransportMatchFilter;

/**
 * The {@code TransportMatchFilterImpl} implements the {@link TransportMatchFilter} interface for use by {@link com.elronor.collaboration.transport.auth.TransportAuthenticationProvider} implementations.
 * Several common instances are pre-defined for reuse.
 */
public final class TransportMatchFilterImpl
    implements TransportMatchFilter
{
    /** The match-all filter (all match criteria are required). */
    public static final TransportMatchFilterImpl ALL =
        new TransportMatchFilterImpl(true, true, true);

    /** No filter (no match criterion is required). */
    public static final TransportMatchFilterImpl NONE =
        new TransportMatchFilterImpl(false, false, false);

    /** An address-only filter (only the originating address is required). */
    public static final TransportMatchFilterImpl ADDR =
        new TransportMatchFilterImpl(false, false, true);

    /** A string password-only filter (only the plain-text password is required). */
    public static final TransportMatchFilterImpl PASS =
        new TransportMatchFilterImpl(true, false, false);

    /** A binary key-only filter (only the binary key is required). */
    public static final TransportMatchFilterImpl KEY =
        new TransportMatchFilterImpl(false, true, false);

    /** A password/address filter (both the plain-text password and the originating address are required). */
    public static final TransportMatchFilterImpl PASS_ADDR =
        new TransportMatchFilterImpl(true, false, true);

    /** A key/address filter (both the binary key and the originating address are required). */
    public static final TransportMatchFilterImpl KEY_ADDR =
        new TransportMatchFilterImpl(false, true, true);

    /** Indicates whether an exact match on the password String is required. */
    private final boolean password;

    /** Indicates whether an exact match on the Internet address is required. */
    private final boolean address;

    /** Indicates whether an exact match on the key byte array is required. */
    private final boolean key;

    /**
     * Creates an instance of a {@code TransportMatchFilterImpl} with the specified matching criteria.
     *
     * @param password If {@code true}, a perfect match on an authentication password is required.
     * @param key If {@code true}, a perfect match on a binary key is required.
     * @param address If {@code true}, a perfect match on an originating Internet address is required.
     */
    public TransportMatchFilterImpl(
        boolean password,
        boolean key,
        boolean address)
    {
        // The parameter order is password, key, address. ADDR is therefore (false, false, true),
        // although the fields are declared in a different order.
        this.password = password;
        this.key = key;
        this.address = address;
    }

    @Override
    public boolean requiresPasswordMatch()
    {
        return this.password;
    }

    @Override
    public boolean requiresKeyMatch()
    {
        return this.key;
    }

    @Override
    public boolean requiresAddressMatch()
    {
        return this.address;
    }

    @Override
    public boolean equals(
        Object obj)
    {
        // Equality depends only on the three flags. A new instance with the same flags equals the
        // matching constant, so compare with equals(), not ==.
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof TransportMatchFilterImpl)) {
            return false;
        }

        TransportMatchFilterImpl that = (TransportMatchFilterImpl) obj;

        if (that.password != this.password) {
            return false;
        }

        if (that.key != this.key) {
            return false;
        }

        if (that.address != this.address) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Equal flags always give equal hashes. For example, NONE gives 42*31^3 = 1251222 and ALL
        // gives 1252215.
        int result = 42;
        result = (result * 31) + (this.password ? 1 : 0);
        result = (result * 31) + (this.key ? 1 : 0);
        result = (result * 31) + (this.address ? 1 : 0);
        return result;
    }

    @Override
    public String toString()
    {
        // ALL prints "TransportMatchFilter[ password key address ]" and NONE prints
        // "TransportMatchFilter[ ]".
        return new StringBuilder("TransportMatchFilter[ ")
            .append(this.password ? "password " : "")
            .append(this.key ? "key " : "")
            .append(this.address ? "address " : "")
            .append("]")
            .toString();
    }
}
