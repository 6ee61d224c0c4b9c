// SSH replacement (no registry serves the original library): password authentication.
package com.maverick.ssh;

import com.maverick.ssh2.AuthenticationClient;

/**
 * Only stores a username and password, under the method password.
 */
public class PasswordAuthentication implements AuthenticationClient {

    private String username;
    private String password;

    public void setUsername(String username) { this.username = username; }
    public String getUsername() { return username; }
    public void setPassword(String password) { this.password = password; }
    public String getPassword() { return password; }
    public String getMethod() { return "password"; }
}
