package com.elronor.api.metadata;

/**
 * Really just a placeholder at this point.  The corresponding interface has constant definitions
 * for well known metadata element names.
 */
public class CorePayloadMetadataBag extends ConstrainedMetadataBag 
  implements CorePayloadMetadata {

    public CorePayloadMetadataBag() {
        super();
    }

    /**
     * Preset items named anything other than ContentMimeType are skipped during the copy.
     */
    public CorePayloadMetadataBag(Metadata preset) {
        super(preset);
    }

}
