// Replacement for the X.420 user-agent API (loopback message store, see X420ApiServer): an
// originator/recipient descriptor.
package com.dalrolia.x420api;

import java.io.Serializable;

public class ORDescriptor implements Serializable {
    private final String formalName;
    private final String freeFormName;
    private final String telephoneNumber;

    public ORDescriptor(String formalName, String freeFormName, String telephoneNumber) {
        this.formalName = formalName;
        this.freeFormName = freeFormName;
        this.telephoneNumber = telephoneNumber;
    }

    public String getFormalName() {
        return formalName;
    }

    public String getFreeFormName() {
        return freeFormName;
    }

    public String getTelephoneNumber() {
        return telephoneNumber;
    }
}
