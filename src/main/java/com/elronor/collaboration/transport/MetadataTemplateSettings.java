/*
 * Holds a default metadata template name and a policy string as a plain mutable pair; both start
 * null and the setters accept any value without checks. Equality and hashing use both strings,
 * compared null-safely, so two instances with the same texts are interchangeable in comparisons
 * and hashed collections.
 */
package com.elronor.collaboration.transport;

import org.apache.log4j.Logger;

public class MetadataTemplateSettings
{
    private static final Logger logger = Logger.getLogger(MetadataTemplateSettings.class);

    private String defaultMetadataTemplate;
    private String metadataTemplatePolicy;

    public MetadataTemplateSettings()
    {
        super();
    }

    public String getDefaultMetadataTemplate()
    {
        return this.defaultMetadataTemplate;
    }

    public void setDefaultMetadataTemplate(String defaultMetadataTemplate)
    {
        this.defaultMetadataTemplate = defaultMetadataTemplate;
    }

    public String getMetadataTemplatePolicy()
    {
        return this.metadataTemplatePolicy;
    }

    public void setMetadataTemplatePolicy(String metadataTemplatePolicy)
    {
        this.metadataTemplatePolicy = metadataTemplatePolicy;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }

        if (!(o instanceof MetadataTemplateSettings)) {
            return false;
        }

        MetadataTemplateSettings other = (MetadataTemplateSettings) o;
        // Two null values count as equal, while null on only one side makes the objects unequal;
        // the policy check below follows the same rule.
        if (this.defaultMetadataTemplate == null ? other.defaultMetadataTemplate != null
            : !this.defaultMetadataTemplate.equals(other.defaultMetadataTemplate)) {
            return false;
        }

        if (this.metadataTemplatePolicy == null ? other.metadataTemplatePolicy != null
            : !this.metadataTemplatePolicy.equals(other.metadataTemplatePolicy)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, so equal settings hash alike; a null
        // field adds 0, so with both null the result is (17*31+0)*31+0 = 16337.
        int result = 17;
        result = 31 * result + (this.defaultMetadataTemplate == null ? 0 : this.defaultMetadataTemplate.hashCode());
        result = 31 * result + (this.metadataTemplatePolicy == null ? 0 : this.metadataTemplatePolicy.hashCode());

        return result;
    }

}
