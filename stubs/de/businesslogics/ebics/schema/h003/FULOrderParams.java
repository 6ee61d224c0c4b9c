// EBICS replacement (no registry serves the original client library): the parameters of an FUL order (file format and order parameters).
package de.businesslogics.ebics.schema.h003;

import de.businesslogics.ebics.schema.types.Parameter;

import java.util.ArrayList;
import java.util.List;

public class FULOrderParams {

    private final FileFormat fileFormat;
    private List<Parameter> parameters = new ArrayList<Parameter>();

    public FULOrderParams(FileFormat fileFormat) {
        this.fileFormat = fileFormat;
    }

    public FileFormat getFileFormat() { return fileFormat; }
    public void setParameters(List<Parameter> parameters) { this.parameters = parameters; }
    public List<Parameter> getParameters() { return parameters; }

    @Override
    public String toString() {
        return "FULOrderParams[" + fileFormat + ", " + parameters + "]";
    }
}
