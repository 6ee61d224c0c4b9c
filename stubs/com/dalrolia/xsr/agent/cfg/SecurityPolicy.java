// Stand-in for the DMZ router agent library (no router agent is reachable here): client
// authentication policy.
package com.dalrolia.xsr.agent.cfg;

public enum SecurityPolicy { DISABLED, OPTIONAL, MANDATORY }
