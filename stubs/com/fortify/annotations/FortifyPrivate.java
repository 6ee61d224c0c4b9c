// Replacement for the static-analysis marker annotation FortifyPrivate (no registry serves it); it only marks declarations.
package com.fortify.annotations;

public @interface FortifyPrivate {
}
