// Replacement for the static-analysis marker annotation FortifyPassword (no registry serves it); it only marks declarations.
package com.fortify.annotations;

public @interface FortifyPassword {
}
