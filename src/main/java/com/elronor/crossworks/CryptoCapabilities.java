package com.elronor.crossworks;

/**
 * This class contains Crossworks cryptography capabilities; namely, the algorithms,
 * key sizes, etc. that are supported.
 */
public class CryptoCapabilities {

    /**
     * The getters return these same arrays, not copies, so changes a caller makes to them are
     * visible here.
     */
    String[] hashAlgorithms;

    CipherCapabilities[] symmetricCiphers;

    CipherCapabilities[] asymmetricCiphers;

    /**
     * Default constructor.
     */
    public CryptoCapabilities() {
        // Empty arrays let toString and callers iterate without null checks.
        hashAlgorithms = new String[0];
        symmetricCiphers = new CipherCapabilities[0];
        asymmetricCiphers = new CipherCapabilities[0];
    }

    /**
     * This is a CryptoCapabilities constructor.
     * 
     * @param hashAlgorithms The list of supported hash algorithms.
     * @param symmetricCiphers The list of supported symmetric ciphers.
     * @param asymmetricCiphers The list of supported asymmetric ciphers.
     */
    public CryptoCapabilities(String[] hashAlgorithms,
                              CipherCapabilities[] symmetricCiphers,
                              CipherCapabilities[] asymmetricCiphers) {
        // The arrays are stored as given. All three must be non-null for toString to work.
        this.hashAlgorithms = hashAlgorithms;
        this.symmetricCiphers = symmetricCiphers;
        this.asymmetricCiphers = asymmetricCiphers;
    }

    /**
     * This method returns the list of supported hash algorithms.
     * 
     * @return The supported hash algorithms.
     */
    public String[] getHashAlgorithms() {
        return hashAlgorithms;
    }

    /**
     * This method returns the list of supported symmetric ciphers.
     * 
     * @return The supported symmetric ciphers.
     */
    public CipherCapabilities[] getSymmetricCipherCapabilities() {
        return symmetricCiphers;
    }

    /**
     * This method returns the list of supported asymmetric ciphers.
     * 
     * @return The supported asymmetric ciphers.
     */
    public CipherCapabilities[] getAsymmetricCipherCapabilities() {
        return asymmetricCiphers;
    }

    /** Dump. */
    @Override
    public String toString() {

        // Format: a heading per section, one entry per line, and a blank line between sections.
        // append(Object) goes through String.valueOf, so a null entry prints as "null".
        StringBuilder sb = new StringBuilder();
        sb.append ( "Hash Algorithms:\n" );
        for ( int i = 0; i < hashAlgorithms.length; i++ ) {
            sb.append ( hashAlgorithms[i] ).append ( "\n" );
        }

        sb.append ( "\nSymmetric Ciphers:\n" );
        for ( int i = 0; i < symmetricCiphers.length; i++ ) {
            sb.append ( symmetricCiphers[i] ).append ( "\n" );
        }

        sb.append ( "\nAsymmetric Ciphers:\n" );
        for ( int i = 0; i < asymmetricCiphers.length; i++ ) {
            sb.append ( asymmetricCiphers[i] ).append ( "\n" );
        }

        return sb.toString();
    }
}
