// EBICS replacement (no registry serves the original client library): the subscriber a session runs as: signs, authenticates requests and decrypts responses.
package de.businesslogics.ebics.client;

import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public interface EbicsUser extends EbicsBusinessUser {

    EbicsPartner getPartner();

    byte[] authenticate(byte[] data);

    byte[] decrypt(byte[] data) throws IllegalBlockSizeException, BadPaddingException;

    RSAPublicKey getEncrPubKey();
}
