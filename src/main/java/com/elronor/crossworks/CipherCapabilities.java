package com.elronor.crossworks;

/**
 * This class packages up common minimum information which has proven useful when working with algorithms. You can
 * store a common algorithm name, algorithm id (sometimes these are the same), plus any common key lengths to work with
 * as well as any minimum or maximum key lengths associated with the algorithm. Both the algorithm id and display name
 * associated with a cipher will be returned by instances of this class in addition to any set key length.
 */
public class CipherCapabilities {
    /**
     * A more meaningful name if available for the cipher.
     */
    public String displayName;
    /**
     * String common algorithm id, well mostly.
     */
    public String algorithmID;
    /**
     * The minimum key length in bits that can be used or generated for the cipher associated with algorithm id.
     */
    public int minKeyLengthInBits;
    /**
     * The maximum key length in bits for the cipher associated with algorithm id.
     */
    public int maxKeyLengthInBits;
    /**
     * An array of key lengths that may be commonly used with the algorithm specified.
     */
    public int[] commonKeyLengths;

    /**
     * Create an empty cipher capabilities instance for later configuration.
     */
    public CipherCapabilities() {
        // Empty id with 0 bits, so the minimum equals the maximum and the common lengths are {0}.
        this("", 0);
    }

    /**
     * Instantiate a Cipher Capabilities instance for an algorithm that can only use a single key length. Set the
     * display name equal to the algorithmID in such case.
     * 
     * @param algorithmID common algorithm id like "RSA".
     * @param keyLengthInBits key length in bits
     */
    public CipherCapabilities(String algorithmID, int keyLengthInBits) {
        // The display name falls back to the algorithm id.
        this(algorithmID, algorithmID, keyLengthInBits);
    }

    /**
     * Instantiates an object that can store information about a cipher with similar properties.
     * 
     * @param algorithmID the algorithm id used by other APIs common for working with an algorithm.
     * @param minKeyLengthInBits the minimum key lengths associated with this cipher
     * @param maxKeyLengthInBits the maximum key length available for this cipher
     * @param commonKeyLengths an array of entries which represent the bit lengths of the commonly used keys with this
     *                 cipher.
     */
    public CipherCapabilities(String algorithmID, int minKeyLengthInBits, int maxKeyLengthInBits,
            int[] commonKeyLengths) {
        // Same fallback for the display name; the array is stored as given, not copied.
        this(algorithmID, algorithmID, minKeyLengthInBits, maxKeyLengthInBits, commonKeyLengths);
    }

    /**
     * Returns an array of integers that represent the most commonly used key lengths associated with this cipher.
     */
    public int[] getCommonKeyLengths() {
        // Returns the stored array itself, so changes made by the caller alter this object.
        return commonKeyLengths;
    }

    /**
     * Overridden to describe the cipher capabilities.
     */
    @Override
    public String toString() {
        // The display name is left out of the text; a null algorithmID makes StringBuilder throw
        // NullPointerException.
        StringBuilder str = new StringBuilder(algorithmID);
        // Fixed-length ciphers print one length and skip the common list. For example, 128 and 128
        // with id AES gives "AES 128 bit key length".
        if (minKeyLengthInBits == maxKeyLengthInBits) {
            str.append(" ");
            str.append(maxKeyLengthInBits);
            str.append(" bit key length");
        } else {
            // For example, 1024 to 4096 with common {1024, 2048} gives "RSA 1024-4096 bit key
            // length", then a new line, then "Common key lengths: 1024 2048 " with a trailing
            // space.
            str.append(" ");
            str.append(minKeyLengthInBits);
            str.append("-");
            str.append(maxKeyLengthInBits);
            str.append(" bit key length");
            str.append("\nCommon key lengths: ");
            // A null commonKeyLengths throws NullPointerException here, but only for a range of
            // lengths.
            for (int keyLength : commonKeyLengths) {
                str.append(keyLength);
                str.append(" ");
            }
        }
        return str.toString();
    }

    /**
     * Create a CipherCapabilities object with a display name, algorithm and a fixed key length.
     * 
     * @param displayName more informative display name like AES-128
     * @param algorithmID names like AES, RSA etc
     * @param keyLengthInBits length in bits.
     */
    public CipherCapabilities(String displayName, String algorithmID, int keyLengthInBits) {
        // The minimum and maximum both equal the single length, and it is the only common length.
        this(displayName, algorithmID, keyLengthInBits, keyLengthInBits, new int[] {keyLengthInBits});
    }

    /**
     * Create a CipherCapabilities object for this key length and display name.
     * 
     * @param displayName more informative display name like AES/CBC/PKCS#5Padding
     * @param algorithmID names like AES, RSA etc
     * @param minKeyLengthInBits minimum size for the key in bits
     * @param maxKeyLengthInBits maximum size of the key in bits
     * @param commonKeyLengths set commonly used key lengths for this cipher.
     */
    public CipherCapabilities(String displayName, String algorithmID, int minKeyLengthInBits, int maxKeyLengthInBits,
            int[] commonKeyLengths) {
        // Nothing checks that min is no more than max, or that the common lengths lie between
        // them.
        this.displayName = displayName;
        this.algorithmID = algorithmID;
        this.minKeyLengthInBits = minKeyLengthInBits;
        this.maxKeyLengthInBits = maxKeyLengthInBits;
        this.commonKeyLengths = commonKeyLengths;
    }
}
