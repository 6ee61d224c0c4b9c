// Replacement for the static-analysis marker annotation FortifyNotPrivate (no registry serves it); it only marks declarations.
package com.fortify.annotations;

public @interface FortifyNotPrivate {
}
