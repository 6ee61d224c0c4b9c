/*
 * Describes the PeSIT business protocol as a persistent entity sharing a single table with its
 * hierarchy. It supplies the protocol type, the version and the set of allowed exchange point
 * transport types through the hooks its superclass calls. The allowed set holds six transport
 * types: plain and TLS variants of client, server and polling exchange points.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSPollingExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSServerExchangePoint;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * Business object that describes the PeSIT protocol.
 *
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class Pesit extends BusinessProtocol {

    /**
     * Pesit protocol version.
     */
    public static final String PROTOCOL_VERSION = "1.0";

    /**
     * Filled once in the static block and returned directly by getValidExchangePointTypes, so
     * every Pesit instance shares this same set.
     */
    private static final Set<String> validExchangePointTypes = new HashSet<String>();

    static {
        validExchangePointTypes.add(PesitExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(PesitTLSExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(PesitServerExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(PesitTLSServerExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes
                .add(PesitPollingExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes
                .add(PesitTLSPollingExchangePoint.TRANSPORT_TYPE);
    }
   
    /**
     * Creates a new Pesit object with defaults
     */
    public Pesit() {
        setVersion(PROTOCOL_VERSION);
    }

    protected String getDefaultProtocolType() {
        return "PeSIT";
    }

    protected Set getValidExchangePointTypes() {
        return validExchangePointTypes;
    }
    
    /**
     * Returns a deep copy of Pesit object
     * 
     * @return a deep copy of this object
     */
    public Object copy() {
        // The new object gets version 1.0 from the constructor, and then copyInto copies this
        // object's state over it.
        Object theCopy = new Pesit();
        this.copyInto(theCopy);
        return theCopy;
    }
    
    public boolean isDefaultRouted() {
        return true;
    }
}
