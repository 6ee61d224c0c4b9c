// SSH replacement (no registry serves the original library): a DSA public key.
package com.maverick.ssh.components;

import java.math.BigInteger;

public interface SshDsaPublicKey extends SshPublicKey {

    BigInteger getP();

    BigInteger getQ();

    BigInteger getG();

    BigInteger getY();
}
