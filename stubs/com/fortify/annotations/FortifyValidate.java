// Replacement for the static-analysis marker annotation FortifyValidate (no registry serves it); value names what is validated, e.g. "return".
package com.fortify.annotations;

public @interface FortifyValidate {
    String[] value();
}
