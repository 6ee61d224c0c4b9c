// Stand-in for the DMZ router agent library (no router agent is reachable here): kinds of key and
// trust managers.
package com.dalrolia.xsr.agent.cfg;

public enum SecurityType { SSH, TLS }
