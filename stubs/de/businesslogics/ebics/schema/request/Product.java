// EBICS replacement (no registry serves the original client library): the client product named in EBICS requests.
package de.businesslogics.ebics.schema.request;

public class Product {

    private final String name;
    private final String language;
    private final String instituteId;

    public Product(String name, String language, String instituteId) {
        this.name = name;
        this.language = language;
        this.instituteId = instituteId;
    }

    public String getName() { return name; }
    public String getLanguage() { return language; }
    public String getInstituteId() { return instituteId; }
}
