/*
 * Defines the node type codes as string constants. MAINTENANCE_NODE_TYPES lists the CN, TE and TX
 * codes. ALL_NODE_TYPES lists all five codes and is the list determineExistingNodeTypes walks to
 * build its per-type host snapshot.
 */
package com.dalrolia.cluster;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "MS_MUTABLE_ARRAY", "MS_PKGPROTECT" }, justification = "Nobody is going to maliciously change the contents of this array.")  //$NON-NLS-1$//$NON-NLS-2$
public abstract class NodeType
{
    public static final String CN = "CN"; //$NON-NLS-1$
    public static final String TE = "TE"; //$NON-NLS-1$
    public static final String TX = "TX"; //$NON-NLS-1$
    public static final String B2B = "B2B"; //$NON-NLS-1$
    public static final String TOOL = "TOOL"; //$NON-NLS-1$
    
    public static final String[] MAINTENANCE_NODE_TYPES = { NodeType.CN, NodeType.TE, NodeType.TX };
    public static final String[] ALL_NODE_TYPES = { CN, TE, TX, B2B, TOOL };
}
