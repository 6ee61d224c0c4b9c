/*
 * Translates an encryption algorithm, its key strength and a digest algorithm into an algorithm
 * suite name through a fixed lookup table filled once when the class loads. Both build overloads
 * end in the three-argument lookup, which wraps the inputs in a private key type whose equality
 * and hash cover all three values, so a match needs every field to agree exactly. A failed lookup
 * throws BuilderException unless both algorithms are null, in which case null is returned.
 */
package com.elronor.webservices.protocols.ws2.axis2.config;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.crossworks.AlgorithmIdentifier;

import java.util.HashMap;

public class AlgorithmSuiteBuilder {

    /**
     * Read-only after static initialisation; digest-only keys store strength 0, so a caller
     * passing no cipher must also pass 0 to match them.
     */
    private static HashMap<AlgorithmWrapper, String> map = new HashMap<AlgorithmWrapper, String>();

    static{
        map.put(new AlgorithmWrapper(null, 0, AlgorithmIdentifier.sha1), "Basic256Rsa15");
        map.put(new AlgorithmWrapper(null, 0, AlgorithmIdentifier.sha256), "Basic256Sha256");
        // Cipher-only entries have a null digest, and the name depends on both cipher and
        // strength, so aes256_CBC with 128 finds nothing.
        map.put(new AlgorithmWrapper(AlgorithmIdentifier.des_EDE3_CBC, 168, null), "TripleDesRsa15");
        map.put(new AlgorithmWrapper(AlgorithmIdentifier.aes256_CBC, 256, null), "Basic256Rsa15");
        map.put(new AlgorithmWrapper(AlgorithmIdentifier.aes192_CBC, 192, null), "Basic192Rsa15");
        map.put(new AlgorithmWrapper(AlgorithmIdentifier.aes128_CBC, 128, null), "Basic128Rsa15");
        map.put(new AlgorithmWrapper(AlgorithmIdentifier.des_EDE3_CBC, 168, AlgorithmIdentifier.sha1), "TripleDesRsa15");
        map.put(new AlgorithmWrapper(AlgorithmIdentifier.aes256_CBC, 256, AlgorithmIdentifier.sha1), "Basic256Rsa15");
        map.put(new AlgorithmWrapper(AlgorithmIdentifier.aes192_CBC, 192, AlgorithmIdentifier.sha1), "Basic192Rsa15");
        map.put(new AlgorithmWrapper(AlgorithmIdentifier.aes128_CBC, 128, AlgorithmIdentifier.sha1), "Basic128Rsa15");
        map.put(new AlgorithmWrapper(AlgorithmIdentifier.des_EDE3_CBC, 168, AlgorithmIdentifier.sha1), "TripleDesRsa15");
        map.put(new AlgorithmWrapper(AlgorithmIdentifier.des_EDE3_CBC, 168, AlgorithmIdentifier.sha256), "TripleDesSha256");
        map.put(new AlgorithmWrapper(AlgorithmIdentifier.aes256_CBC, 256, AlgorithmIdentifier.sha256), "Basic256Sha256");
        map.put(new AlgorithmWrapper(AlgorithmIdentifier.aes192_CBC, 192, AlgorithmIdentifier.sha256), "Basic192Sha256");
        map.put(new AlgorithmWrapper(AlgorithmIdentifier.aes128_CBC, 128, AlgorithmIdentifier.sha256), "Basic128Sha256");
    }

    public static String build(MessageSecurity messageSecurity) throws BuilderException{
        return build(messageSecurity.getEncryptionAlgorithm(), messageSecurity.getEncryptionStrength(), messageSecurity.getDigestAlgorithm());
    }

    public static String build(AlgorithmIdentifier encryptionAlgorithm, int encryptionStrength, AlgorithmIdentifier digestAlgorithm) throws BuilderException{
        // Exact-key lookup: aes128_CBC, 128, sha256 yields Basic128Sha256, while aes128_CBC, 256,
        // sha256 yields null because the strength is part of the key.
        String algorithmSuite = map.get(new AlgorithmWrapper(encryptionAlgorithm, encryptionStrength, digestAlgorithm));

        // A miss is tolerated only when neither algorithm is set: null, 0, null has no entry,
        // skips the throw and returns null, whereas null, 128, sha1 also misses but throws because
        // a digest is given.
        if(StringUtil.isNullEmptyOrBlank(algorithmSuite) && !(encryptionAlgorithm == null && digestAlgorithm == null))
            throw new BuilderException("Error mapping AlgorithmIdentifiers to AlgorithmSuite.");

        return algorithmSuite;
    }

    /**
     * Composite map key whose equals and hashCode use the same three fields null-safely, so a
     * freshly built instance finds the matching entry in the HashMap.
     */
    private static class AlgorithmWrapper{

        private AlgorithmIdentifier encryptionAlgorithm;
        private int encryptionStrength;
        private AlgorithmIdentifier digestAlgorithm;

        public AlgorithmWrapper(AlgorithmIdentifier encryptionAlgorithm, int encryptionStrength, AlgorithmIdentifier digestAlgorithm) {
            this.encryptionAlgorithm = encryptionAlgorithm;
            this.encryptionStrength = encryptionStrength;
            this.digestAlgorithm = digestAlgorithm;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AlgorithmWrapper that = (AlgorithmWrapper) o;

            // Two null algorithms count as equal and a null never equals a non-null, which agrees
            // with hashCode using zero for a null field.
            if (encryptionStrength != that.encryptionStrength) return false;
            if (digestAlgorithm != null ? !digestAlgorithm.equals(that.digestAlgorithm) : that.digestAlgorithm != null)
                return false;
            if (encryptionAlgorithm != null ? !encryptionAlgorithm.equals(that.encryptionAlgorithm) : that.encryptionAlgorithm != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = encryptionAlgorithm != null ? encryptionAlgorithm.hashCode() : 0;
            result = 31 * result + encryptionStrength;
            result = 31 * result + (digestAlgorithm != null ? digestAlgorithm.hashCode() : 0);
            return result;
        }
    }
}
