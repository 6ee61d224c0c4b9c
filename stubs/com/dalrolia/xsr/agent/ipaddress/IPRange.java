// Stand-in for the DMZ router agent library (no router agent is reachable here): an inclusive range
// of IP addresses given as literals.
package com.dalrolia.xsr.agent.ipaddress;

import java.io.Serializable;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPRange implements Serializable {
    private final InetAddress start;
    private final InetAddress end;

    public IPRange(String start, String end) throws IPAddressException {
        this.start = parse(start);
        this.end = parse(end);
        if (this.start.getAddress().length != this.end.getAddress().length) {
            throw new IPAddressException("Range mixes IPv4 and IPv6: " + start + " - " + end);
        }
        if (toNumber(this.start).compareTo(toNumber(this.end)) > 0) {
            throw new IPAddressException("Range start is after its end: " + start + " - " + end);
        }
    }

    private static InetAddress parse(String literal) throws IPAddressException {
        if (literal == null || !(literal.matches("[0-9.]+") || literal.matches("[0-9a-fA-F:.]+") && literal.contains(":"))) {
            throw new IPAddressException("Not an IP address: " + literal);
        }
        try {
            return InetAddress.getByName(literal);
        } catch (UnknownHostException e) {
            throw new IPAddressException("Not an IP address: " + literal, e);
        }
    }

    private static BigInteger toNumber(InetAddress a) {
        return new BigInteger(1, a.getAddress());
    }

    public InetAddress getStart() {
        return start;
    }

    public InetAddress getEnd() {
        return end;
    }

    public boolean contains(InetAddress address) {
        if (address.getAddress().length != start.getAddress().length) {
            return false;
        }
        BigInteger n = toNumber(address);
        return n.compareTo(toNumber(start)) >= 0 && n.compareTo(toNumber(end)) <= 0;
    }

    public String toString() {
        return start.getHostAddress() + "-" + end.getHostAddress();
    }
}
