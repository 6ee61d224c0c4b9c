// SSH replacement (no registry serves the original library): an SSH2 authentication method.
package com.maverick.ssh2;

import com.maverick.ssh.SshAuthentication;

public interface AuthenticationClient extends SshAuthentication {
}
