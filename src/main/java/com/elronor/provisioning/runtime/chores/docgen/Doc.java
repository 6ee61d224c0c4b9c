/*
 * Base type for generated documents, each streaming its own bytes to a caller's output.
 */
package com.elronor.provisioning.runtime.chores.docgen;

import java.io.IOException;
import java.io.OutputStream;

public abstract class Doc
{
    public abstract void writeTo(OutputStream out) throws IOException;
}
