// EBICS replacement (no registry serves the original client library): plain stand-in for the bank side: no EBICS bank server can be had here and the EBICS
// request/response protocol is not implemented, so every order sent through a session (KeyManagement, FrenchTransfer)
// and every bank key download is refused with EBICS_INTERNAL_ERROR. The session holds the subscriber and settings.
package de.businesslogics.ebics.client;

import de.businesslogics.ebics.schema.request.Product;
import de.businesslogics.ebics.schema.response.EbicsException;
import de.businesslogics.ebics.schema.types.ProtocolVersion;
import de.businesslogics.ebics.schema.types.ReturnCode;

import java.io.File;
import java.security.interfaces.RSAPublicKey;

public class EbicsSession {

    /** Where request and response dumps would be written, or null. */
    public static File logDir;

    private final EbicsUser user;
    private final EbicsHttpEngine httpEngine;
    private ProtocolVersion protocolVersion = ProtocolVersion.H004;
    private Product product;
    private EbicsBusinessUser businessUser;

    public EbicsSession(EbicsUser user, EbicsHttpEngine httpEngine) {
        this.user = user;
        this.httpEngine = httpEngine;
    }

    public EbicsUser getUser() { return user; }
    public void setProtocolVersion(ProtocolVersion protocolVersion) { this.protocolVersion = protocolVersion; }
    public ProtocolVersion getProtocolVersion() { return protocolVersion; }
    public void setProduct(Product product) { this.product = product; }
    public void setBusinessUser(EbicsBusinessUser businessUser) { this.businessUser = businessUser; }

    public String getBankID() {
        return user.getPartner().getBank().getHostID();
    }

    public RSAPublicKey getBankEncrKey() throws EbicsException {
        throw refuse("HPB");
    }

    public RSAPublicKey getBankAuthKey() throws EbicsException {
        throw refuse("HPB");
    }

    /** The error every bank request ends in. */
    EbicsException refuse(String orderType) {
        return new EbicsException(ReturnCode.EBICS_INTERNAL_ERROR, orderType + " for " + user.getUserID() + " at "
            + getBankID() + ": no EBICS bank connection is available in this build");
    }
}
