// Replacement for the static-analysis marker annotation FortifyNotPassword (no registry serves it); it only marks declarations.
package com.fortify.annotations;

public @interface FortifyNotPassword {
}
