package com.elronor.api.metadata;

/**
 * Really just a placeholder at this point.  The corresponding interface has constant definitions
 * for well known metadata element names.
 */
public class EdiMetadataBag extends CoreMetadataBag
  implements EdiMetadata {

    public EdiMetadataBag() {
        super();
    }

    /**
     * Preset items whose names are neither EDI nor core names are skipped.
     */
    public EdiMetadataBag(Metadata preset) {
        super(preset);
    }

}
