/*
 * Collects warning and error messages in two separate lists, appended in call order by warn and
 * error and read back through the getters.
 */
package com.elronor.persistence.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class; collects warnings and errors to be returned in the results.
 *
 */
public class ExportDetails
{
    List<String> warnings;
    List<String> errors;

    public ExportDetails()
    {
        warnings = new ArrayList<String>();
        errors = new ArrayList<String>();
    }

    public List<String> getWarnings()
    {
        // Returns the live list, so changes made by the caller show in later reads.
        return warnings;
    }

    public void warn(String warningMsg)
    {
        warnings.add(warningMsg);
    }

    public List<String> getErrors()
    {
        return errors;
    }

    public void error(String errorMsg)
    {
        errors.add(errorMsg);
    }
}
