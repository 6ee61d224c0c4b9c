// Stand-in for the DMZ router agent library (no router agent is reachable here): when the master is
// told of an incoming call.
package com.dalrolia.xsr.agent.cfg;

public enum IncallIndicationType { NONE, ON_ACCEPT }
