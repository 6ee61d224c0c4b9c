// SSH replacement (no registry serves the original library): an RSA private key.
package com.maverick.ssh.components;

import java.math.BigInteger;

public interface SshRsaPrivateKey extends SshPrivateKey {

    BigInteger getModulus();

    BigInteger getPrivateExponent();
}
