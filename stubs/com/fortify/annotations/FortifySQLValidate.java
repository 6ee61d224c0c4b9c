// Replacement for the static-analysis marker annotation FortifySQLValidate (no registry serves it); value names what is validated, e.g. "return".
package com.fortify.annotations;

public @interface FortifySQLValidate {
    String[] value();
}
