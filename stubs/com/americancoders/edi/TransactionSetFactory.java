// Replacement for the unserved EDI library's transaction-set factory. This replacement reads envelopes from the
// separators in the data itself and needs no rule files, so building a transaction set checks and records its name.
package com.americancoders.edi;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TransactionSetFactory {

    private static final Set<String> BUILT = Collections.synchronizedSet(new HashSet<String>());

    public static void buildTransactionSet(String name) {
        if (name == null || !name.trim().matches("[A-Za-z0-9]+")) {
            throw new OBOEException("Not a transaction set name: " + name);
        }
        BUILT.add(name.trim());
    }
}
