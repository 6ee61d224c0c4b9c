// EBICS replacement (no registry serves the original client library): a list of X.509 certificates (each a choice holding the encoded certificate).
package de.businesslogics.ebics.schema.signature;

import de.businesslogics.ebics.schema.Base64Element;

import java.util.ArrayList;
import java.util.List;

public class X509Data {

    /** One entry of the list. */
    public static class Choice {
        private final Base64Element certificate;

        public Choice(Base64Element certificate) {
            this.certificate = certificate;
        }

        public Base64Element getX509Certificate() {
            return certificate;
        }
    }

    private final List<Choice> choices = new ArrayList<Choice>();

    public List<Choice> getChoices() {
        return choices;
    }
}
