/*
 * Wraps an InetAddress so addresses can be built from text, ordered numerically and compared for
 * equality. Ordering compares the raw address bytes as unsigned values and puts every longer IPv6
 * address after every four-byte IPv4 one, while equality and hashing follow InetAddress.
 */
package com.dalrolia.dmznode.addresscheck;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpAddress implements Comparable<IpAddress>
{
    private InetAddress inetAddress = null;

    public IpAddress(String address) throws IpAddressException
    {
        try
        {
            // getByName accepts a literal address or a host name, and a name may trigger a DNS
            // lookup; a failure is rethrown as IpAddressException naming the input.
            inetAddress = InetAddress.getByName(address);
        }
        catch (UnknownHostException e)
        {
            throw new IpAddressException("Unable to parse IpAddress from: " + address, e);
        }
    }

    public IpAddress(InetAddress address)
    {
        inetAddress = address;
    }

    public InetAddress getInetAddress()
    {
        return inetAddress;
    }

    @Override
    public int compareTo(IpAddress o)
    {
        byte[] localAddress = inetAddress.getAddress();
        byte[] remoteAddress = o.getInetAddress().getAddress();

        if (localAddress.length == remoteAddress.length)
        {
            // Compare the numeric values of the IP addresses
            for (int i = 0; i < localAddress.length; i++)
            {
                if ((localAddress[i] & 0xFF) < (remoteAddress[i] & 0xFF))
                    return -1;

                if ((localAddress[i] & 0xFF) > (remoteAddress[i] & 0xFF))
                    return 1;
            }

            return 0;
        }
        else if (localAddress.length > remoteAddress.length)
        {
            // IPv6 is always more
            return 1;
        }
        else
        {
            // IPv6 is always more
            return -1;
        }
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;

        if (!(o instanceof IpAddress))
            return false;

        IpAddress address = (IpAddress)o;

        return inetAddress == null ? address.inetAddress == null :
                inetAddress.equals(address.inetAddress);
    }

    public int hashCode()
    {
        // Falls back to the identity hash when no address is held.
        return inetAddress != null ? inetAddress.hashCode() : super.hashCode();
    }

    public String toString()
    {
        return inetAddress.getHostAddress();
    }
}
