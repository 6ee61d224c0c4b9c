// XML Signature replacement (no registry serves the original library): the result of checking a signature: the signature value and each reference.
package com.ibm.xml.dsig;

import java.util.ArrayList;
import java.util.List;

public class Validity {

    private final boolean signedInfoValid;
    private final String signedInfoMessage;
    private final List<Object[]> references = new ArrayList<Object[]>();

    Validity(boolean signedInfoValid, String signedInfoMessage) {
        this.signedInfoValid = signedInfoValid;
        this.signedInfoMessage = signedInfoMessage;
    }

    void addReference(String uri, String type, boolean valid, String message) {
        references.add(new Object[] {uri, type, valid, message});
    }

    public boolean getCoreValidity() {
        if (!signedInfoValid) {
            return false;
        }
        for (Object[] r : references) {
            if (!(Boolean) r[2]) {
                return false;
            }
        }
        return true;
    }

    public boolean getSignedInfoValidity() { return signedInfoValid; }
    public String getSignedInfoMessage() { return signedInfoMessage; }
    public int getNumberOfReferences() { return references.size(); }
    public String getReferenceURI(int i) { return (String) references.get(i)[0]; }
    public String getReferenceType(int i) { return (String) references.get(i)[1]; }
    public boolean getReferenceValidity(int i) { return (Boolean) references.get(i)[2]; }
    public String getReferenceMessage(int i) { return (String) references.get(i)[3]; }
}
