// SSH replacement (no registry serves the original library): a forwarded connection.
package com.maverick.ssh;

public interface SshTunnel {
}
