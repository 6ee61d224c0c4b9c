// Stand-in for the DMZ router agent library (no router agent is reachable here): application
// protocols the router can terminate.
package com.dalrolia.xsr.agent.cfg;

public enum Protocol { TCP, HTTP, FTP, SFTP }
