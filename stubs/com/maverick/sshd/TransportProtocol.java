// SSH replacement (no registry serves the original library): the transport layer of a server connection.
package com.maverick.sshd;

public class TransportProtocol {
}
