// EBICS replacement (no registry serves the original client library): the parameters of an FDL order (file format and order parameters).
package de.businesslogics.ebics.schema.h003;

import de.businesslogics.ebics.schema.orders.DateRange;
import de.businesslogics.ebics.schema.types.Parameter;

import java.util.ArrayList;
import java.util.List;

public class FDLOrderParams {

    private final FileFormat fileFormat;
    private List<Parameter> parameters = new ArrayList<Parameter>();

    public FDLOrderParams(FileFormat fileFormat) {
        this.fileFormat = fileFormat;
    }

    public FileFormat getFileFormat() { return fileFormat; }
    public void setParameters(List<Parameter> parameters) { this.parameters = parameters; }
    public List<Parameter> getParameters() { return parameters; }

    private DateRange dateRange;

    public void setDateRange(DateRange dateRange) { this.dateRange = dateRange; }
    public DateRange getDateRange() { return dateRange; }

    @Override
    public String toString() {
        return "FDLOrderParams[" + fileFormat + ", " + parameters + "]";
    }
}
