package com.elronor.webservices.soap.util;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * 128 bit universally unique ID.
 */
public final class UUID implements Serializable {
    private long mostSignificant;
    private long leastSignificant;

    private static final SecureRandom secRand = new SecureRandom();

    public UUID(long mostSig, long leastSig) {
        mostSignificant = mostSig;
        leastSignificant = leastSig;
    }

    /**
     * @return String conforming to the Leach-Salz variant,
     * Version 4 UUID spec.
     */
    public String toString() {
        // Produces the 8-4-4-4-12 hex groups. digits() masks each shifted value to its own width,
        // so the shifts need no extra masking; for example, mostSignificant >> 16 gives bits 16-31
        // as 4 digits.
        return digits((mostSignificant >> 32), 8) + "-"
                    + digits((mostSignificant >> 16), 4) + "-"
                    + digits(mostSignificant, 4) + "-"
                    + digits((leastSignificant >> 48), 4) + "-"
                    + digits(leastSignificant, 12);
    }

    /**
     * Transforms the given long integer value to a hex string.
     */
    private static String digits(long value, int digits) {
        // Setting the bit just above the field forces leading zeros, which substring(1) then
        // keeps. Example: value 0xA with 4 digits gives hi = 0x10000, "1000a" and then "000a".
        long hi = 1L << (digits * 4);
        return Long.toHexString(hi | (value & (hi - 1))).substring(1);
    }

    /**
     * @return New UUID conforming to the Leach-Salz variant,
     * Version 4 UUID spec.
     */
    public static UUID newUUID() {
        byte[] secRandBuf16 = new byte[16];
        secRand.nextBytes(secRandBuf16);

        // Per the uuid spec, bits [12-15] of time_hi_and_version
        // must be 0100.
        //
        secRandBuf16[6] &= 0x0F; // time_hi_and_version
        secRandBuf16[6] |= 0x40; // time_hi_and_version

        // Per the Leach-Salz variant the 2-3rd msb of
        // clock_seq_hi_and_reserved is 10.
        //
        secRandBuf16[8] &= 0x3F; // clock_seq_hi_and_reserved
        secRandBuf16[8] |= 0x80; // clock_seq_hi_and_reserved

        secRandBuf16[10] |= 0x80;

        long mostSig = 0;

        // Packs the bytes big-endian. The & 0xff stops negative bytes from sign-extending over the
        // bits already shifted in.
        for (int i = 0; i < 8; i++)
            mostSig = (mostSig << 8) | (secRandBuf16[i] & 0xff);

        long leastSig = 0;

        for (int i = 8; i < 16; i++)
            leastSig = (leastSig << 8) | (secRandBuf16[i] & 0xff);

        return new UUID(mostSig, leastSig);
    }
}
