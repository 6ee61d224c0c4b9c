// Stand-in for the access manager's client library (no access-manager server is reachable here):
// how a domain's passwords are kept.
package com.dalrolia.passport.security.password;

public enum PasswordFormat { CLEAR, HASHED, EXTERNAL }
