package com.elronor.webservices.protocols.ws.security.util;

import com.ibm.xml.enc.AlgorithmFactoryExtn;

/**
 * The algorithm factory that WS-Security encryption and decryption contexts and key resolvers
 * share; it offers the XML Encryption algorithms of its superclass.
 */
public class WSSAlgorithmFactory extends AlgorithmFactoryExtn {

    public WSSAlgorithmFactory() {
        super();
    }
}
