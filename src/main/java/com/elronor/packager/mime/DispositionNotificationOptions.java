package com.elronor.packager.mime;

import java.util.ArrayList;
import java.util.List;

/**
 * The Disposition-Notification-Options header of a signed receipt request (RFC 3335, RFC 4130):
 * <pre>
 * signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha1, md5
 * </pre>
 */
public class DispositionNotificationOptions {

    public static final String SIGNED_RECEIPT_PROTOCOL = "signed-receipt-protocol";
    public static final String SIGNED_RECEIPT_MICALG = "signed-receipt-micalg";
    public static final String DEFAULT_PROTOCOL = "pkcs7-signature";
    private static final String IMPORTANCE = "optional";

    private String protocol;
    private final List<String> digestAlgorithms = new ArrayList<String>();

    /**
     * Parses a header value; unknown parameters are ignored.
     */
    public DispositionNotificationOptions(String header) {
        if (header == null) {
            return;
        }
        for (String parameter : header.split(";")) {
            int eq = parameter.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = parameter.substring(0, eq).trim();
            String[] values = parameter.substring(eq + 1).split(",");
            // The first value is the importance (required or optional).
            if (SIGNED_RECEIPT_PROTOCOL.equalsIgnoreCase(name) && values.length > 1) {
                protocol = values[1].trim();
            } else if (SIGNED_RECEIPT_MICALG.equalsIgnoreCase(name)) {
                for (int i = 1; i < values.length; i++) {
                    if (values[i].trim().length() > 0) {
                        digestAlgorithms.add(values[i].trim());
                    }
                }
            }
        }
    }

    /**
     * @param protocol the signature protocol, null for pkcs7-signature
     * @param digestAlgorithm the MIC algorithm as named in MIME, e.g. sha1
     */
    public DispositionNotificationOptions(String protocol, String digestAlgorithm) {
        this.protocol = protocol == null ? DEFAULT_PROTOCOL : protocol;
        if (digestAlgorithm != null) {
            digestAlgorithms.add(digestAlgorithm);
        }
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * @return the preferred (first) MIC algorithm, or null.
     */
    public String getDigestAlgorithm() {
        return digestAlgorithms.isEmpty() ? null : digestAlgorithms.get(0);
    }

    public List<String> getDigestAlgorithms() {
        return new ArrayList<String>(digestAlgorithms);
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(SIGNED_RECEIPT_PROTOCOL).append('=').append(IMPORTANCE).append(", ")
            .append(protocol == null ? DEFAULT_PROTOCOL : protocol);
        if (!digestAlgorithms.isEmpty()) {
            buf.append("; ").append(SIGNED_RECEIPT_MICALG).append('=').append(IMPORTANCE);
            for (String algorithm : digestAlgorithms) {
                buf.append(", ").append(algorithm);
            }
        }
        return buf.toString();
    }
}
