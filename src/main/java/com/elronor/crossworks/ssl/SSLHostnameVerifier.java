package com.elronor.crossworks.ssl;

import com.elronor.crossworks.dnparser.ParseException;
import com.elronor.crossworks.x509.X500Name;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Verifies that a hostname matches the server name in the peer's certificate,
 * allowing <code>*</code> wildcards in the leftmost component of the
 * certificate's name.
 */
public class SSLHostnameVerifier implements HostnameVerifier {

    public boolean verify(String hostname, SSLSession session) {
        try {
            // An unauthenticated peer fails verification instead of throwing.
            return verify(hostname, session.getPeerCertificates());
        } catch (SSLPeerUnverifiedException e) {
            return false;
        }
    }

    public boolean verify(String hostname, Certificate[] chain) {
        // Only the first certificate, the peer's own, is checked against the hostname.
        if (chain == null || chain.length == 0) {
            return false;
        }
        if (!(chain[0] instanceof X509Certificate)) {
            return false;
        }
        X509Certificate serverCert = (X509Certificate) chain[0];
        if (matchesAltName(hostname, serverCert)) {
            return true;
        }
        String serverName = getServername(serverCert);
        if (serverName == null) {
            return false;
        }
        return isMatch(hostname, serverName);
    }

    private boolean matchesAltName(String hostname, X509Certificate cert) {
        try {
            Collection subjectAltNames = cert.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                return false;
            }
            Iterator i = subjectAltNames.iterator();
            while (i.hasNext()) {
                List next = (List) i.next();
                int type = (Integer) next.get(0);
                if ((type == 2 || type == 7) && isMatch(hostname, (String) next.get(1))) {
                    return true;
                }
            }
        } catch (CertificateParsingException e) {
            // no alternative names available
        }
        return false;
    }

    /**
     * Returns the first DNS name or IP address subject alternative name of the
     * certificate, or the subject's common name if there is none.
     * 
     * @param peerCert the peer certificate.
     * @return the server name, or null if the certificate cannot be parsed.
     */
    public static String getServername(X509Certificate peerCert) {
        try {
            Collection subjectAltNames = peerCert.getSubjectAlternativeNames();
            if (subjectAltNames != null) {
                Iterator i = subjectAltNames.iterator();
                while (i.hasNext()) {
                    List next = (List) i.next();
                    // Each entry is a two-element list of type tag and value.
                    int type = (Integer) next.get(0);
                    // 2 = dNSName, 7 = iPAddress
                    if (type == 2 || type == 7) {
                        // Only the first DNS or IP entry is returned; verify compares the others
                        // separately, and the common name is read only when no such entry
                        // exists.
                        return (String) next.get(1);
                    }
                }
            }
            Principal subjectDN = peerCert.getSubjectDN();
            X500Name serverDN = X500Name.getInstance(subjectDN.getName());
            return serverDN.getCommonName();
        } catch (CertificateParsingException e) {
            // no server name available
        } catch (ParseException e) {
            // no server name available
        }
        // Parse failures give null, which makes verify return false.
        return null;
    }

    /*
     * Compares the names component by component, where '*' in the leftmost
     * template component matches any run of characters.
     */
    private boolean isMatch(String name, String template) {
        try {
            name = name.toLowerCase();
            template = template.toLowerCase();
            // StringTokenizer drops empty components, so "host.example.com." has the same three
            // components as "host.example.com".
            StringTokenizer nameSt = new StringTokenizer(name, ".");
            StringTokenizer templateSt = new StringTokenizer(template, ".");
            if (nameSt.countTokens() != templateSt.countTokens()) {
                return false;
            }
            boolean first = true;
            while (nameSt.hasMoreTokens()) {
                String nameComp = nameSt.nextToken();
                String templateComp = templateSt.nextToken();
                String before = "";
                String after = templateComp;
                int idx = after.indexOf("*");
                if (idx == -1) {
                    if (!nameComp.equals(after)) {
                        return false;
                    }
                } else {
                    // A '*' in any component but the leftmost rejects the match outright.
                    if (!first) {
                        return false;
                    }
                    // Example: template "w*b*s" against "webbus". Prefix "w" matches, leaving
                    // "ebbus". Then "b" is found, leaving "bus", which ends with "s", so it
                    // matches.
                    before = after.substring(0, idx);
                    after = after.substring(idx + 1);
                    if (!nameComp.startsWith(before)) {
                        return false;
                    }
                    nameComp = nameComp.substring(before.length());
                    // Each middle fragment is matched at its first occurrence, scanning left to
                    // right.
                    for (idx = after.indexOf("*"); idx != -1; idx = after.indexOf("*")) {
                        before = after.substring(0, idx);
                        after = after.substring(idx + 1);
                        int i;
                        if ((i = nameComp.indexOf(before)) == -1) {
                            return false;
                        }
                        nameComp = nameComp.substring(i + before.length());
                    }
                    if (!nameComp.endsWith(after)) {
                        return false;
                    }
                }
                first = false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
