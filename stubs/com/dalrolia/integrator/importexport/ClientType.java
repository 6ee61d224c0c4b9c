// Replacement for the Integrator import/export client: the kind of client that connects.
package com.dalrolia.integrator.importexport;

public enum ClientType { COMMAND_LINE, MAPPROXY }
