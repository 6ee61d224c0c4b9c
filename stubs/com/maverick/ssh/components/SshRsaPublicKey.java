// SSH replacement (no registry serves the original library): an RSA public key.
package com.maverick.ssh.components;

import java.math.BigInteger;

public interface SshRsaPublicKey extends SshPublicKey {

    BigInteger getModulus();

    BigInteger getPublicExponent();
}
