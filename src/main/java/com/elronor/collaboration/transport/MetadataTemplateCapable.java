package com.elronor.collaboration.transport;

/**
 * Interface defining a processor that is capable of using metadata templates.
 */
public interface MetadataTemplateCapable {

    /**
     * Set the metadata template name.
     * @param templateName The template name to set.
     */
    public void setMetadataTemplateName(String templateName);

    /**
     * Get the metadata template name.
     * @return The metadata template name.
     */
    public String getMetadataTemplateName();

    /**
     * Apply the metadata template to a particular exchange point.
     * @param exchangePoint The exchange point to apply the metadata template to.
     * @return True if the template was successfully applied, false otherwise.
     */
    public boolean applyMetadataTemplate(ExchangePoint exchangePoint);

}
