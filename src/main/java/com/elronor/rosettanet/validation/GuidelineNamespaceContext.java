/*
 * Jaxen namespace context that resolves no prefix: every lookup returns null.
 */
package com.elronor.rosettanet.validation;

import org.jaxen.NamespaceContext;

public class GuidelineNamespaceContext implements NamespaceContext {
    public String translateNamespacePrefixToUri(String s) {
        return null;
    }
}
