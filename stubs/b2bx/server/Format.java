// Stand-in for the integration engine's API (the engine is a host program not available here): EDI
// formats of sequence generators.
package b2bx.server;

public enum Format { X12, EDIFACT, TRADACOMS, VDA }
