// Replacement for the Integrator import/export client: the actions the import protocol carries.
package com.dalrolia.integrator.importexport.symbols;

public enum ImportProtocolAction {
    IMPORT_ACTION_IMP_PACKAGE,
    IMPORT_ACTION_DISPLAY_PACKAGE_LIST,
    IMPORT_ACTION_DISPLAY_REPOSITORY_PACKAGE_CONTENT,
    IMPORT_ACTION_REMOVE_PACKAGE,
    IMPORT_ACTION_CLEAN_MAPPING_REPOSITORY
}
