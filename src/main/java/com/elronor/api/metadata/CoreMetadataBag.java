package com.elronor.api.metadata;

/**
 * Really just a placeholder at this point.  The corresponding interface has constant definitions
 * for well known metadata element names.
 */
public class CoreMetadataBag extends ConstrainedMetadataBag implements CoreMetadata {

    /**
     * Accepts the CoreMetadata names plus the inherited CorePayloadMetadata name.
     */
    public CoreMetadataBag() {
        super();
    }

    public CoreMetadataBag(Metadata preset) {
        super(preset);
    }

}
