package com.elronor.rosettanet.packaging;

/**
 * A collection of constants needed for different RosettaNet implementations.
 */
public interface PackagingConstants {

    /**
     * PayloadEncryption value meaning that the process should not encrypt payload using
     * this RosettaNet version.
     */
    int ENCRYPT_NONE = -1;

    /**
     * PayloadEncryption value meaning that the process should only encrypt PayloadSection 
     * of the message.
     */
    int ENCRYPT_PAYLOAD = 0;

    /**
     * PayloadEncryption value meaning that the process should only encrypt entire 
     * PayloadContainer of the message.
     */
    int ENCRYPT_PAYLOADCONTAINER = 1;

    /**
     * ResponseType value meaning that the process is in no expected response.
     */
    int RESPONSE_NONE = -1;

    /**
     * ResponseType value meaning that the process should respond asynchronously using
     * this RosettaNet version.
     */
    int RESPONSE_ASYNC = 0;
}
