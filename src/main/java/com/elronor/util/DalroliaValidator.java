package com.elronor.util;

import org.owasp.esapi.reference.DefaultValidator;

/**
 * The ESAPI validator that SecurityHelper checks directory paths and file names with. ESAPI reads
 * its settings (ESAPI.properties, validation.properties) when it is first used.
 */
public class DalroliaValidator extends DefaultValidator
{
}
