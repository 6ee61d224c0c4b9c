// SSH replacement (no registry serves the original library): the user authentication layer of a server connection.
package com.maverick.sshd;

public class AuthenticationProtocol {
}
