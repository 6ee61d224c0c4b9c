package com.elronor.api.metadata;

/**
 * Really just a placeholder at this point.  The corresponding interface has constant definitions
 * for well known metadata element names.
 */
public class EbxmlMetadataBag extends CoreMetadataBag
  implements EbxmlMetadata {

    public EbxmlMetadataBag() {
        super();
    }

    /**
     * Preset items whose names are neither ebXML nor core names are skipped.
     */
    public EbxmlMetadataBag(Metadata preset) {
        super(preset);
    }

}
