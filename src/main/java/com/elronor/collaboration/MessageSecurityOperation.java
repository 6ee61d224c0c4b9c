package com.elronor.collaboration;

import com.elronor.util.IntegerConstant;

import java.util.Hashtable;

/**
 * This class identifies various document security operations applied to a message, such
 * as signing, encryption, or signing and encryption.  It also provides what styles
 * of signing and encrypting operations are supported, for example,
 * detached signature (S/MIME, detached XML signature), enveloping signature
 * (MIME signature, XML signature), or enveloped (MIME encryption, XML encryption).
 * Additionally, objects support an instance of this class for use in specifying their
 * security operations at a finer level of granularity than doing just basic message-level
 * operations.
 */
public class MessageSecurityOperation extends IntegerConstant
{
    /**
     * The set of constants that this class defines.
     */
    private static Hashtable constants = new Hashtable();

    /**
     * The instance that indicates the settings for the message-level enveloped signature.
     */
    public static final MessageSecurityOperation ENVELOPE =
                                                 new MessageSecurityOperation( 0 );

    /**
     * The instance that indicates the settings for the message-level for
     * a detached signature.
     */
    public static final MessageSecurityOperation DETACHED_SIGNATURE =
                                                 new MessageSecurityOperation( 1 );

    /**
     * The instance that indicates the settings for the message-level for
     * an enveloping signature.
     */
    public static final MessageSecurityOperation ENVELOPING_SIGNATURE =
                                                 new MessageSecurityOperation( 2 );

    /**
     * The instance that indicates the settings for the message-level for
     * an enveloped signature.
     */
    public static final MessageSecurityOperation ENVELOPED_SIGNATURE =
                                                 new MessageSecurityOperation( 3 );

    /**
     * The instance that indicates the settings for the object signing.
     */
    public static final MessageSecurityOperation OBJECT_SIGNATURE =
                                                 new MessageSecurityOperation( 4 );

    /**
     * The instance that indicates the settings for the message-level for
     * signed then encrypted (S/MIME signed then S/MIME encrypted, XML detached signature
     * then XML encryption, XML enveloping signature then XML encryption).
     */
    public static final MessageSecurityOperation SIGNED_THEN_ENCRYPTED =
                                                 new MessageSecurityOperation( 5 );

    /**
     * The instance that indicates the settings for the message-level for
     * detached signed then encrypted (XML detached signature then XML encryption).  This
     * will make a signed and encrypted document where the signature is a separate
     * document, but contents are the same.
     */
    public static final MessageSecurityOperation DETACTHED_SIGNED_THEN_ENCRYPTED =
                                                 new MessageSecurityOperation( 6 );

    /**
     * The instance that indicates that there is no message-level or object-level
     * security operation.  This avoids having to set a "dummy" object to this
     * field.
     */
    public static final MessageSecurityOperation PLAIN_TEXT =
                                                 new MessageSecurityOperation( 7 );

    /**
     * Constructs a new message security operation type object and registers it by its value.
     *
     * @param a_nType integer value of constant.
     */
    protected MessageSecurityOperation( int a_nType )
    {
        // Subclasses use this protected constructor too, so their instances land in the same
        // lookup table.
        super( a_nType );

        // Static fields are initialized in textual order, so the table must stay declared above
        // the constants or this put would run against null. The value is boxed to an Integer key,
        // and a second instance with the same value replaces the first in the table.
        constants.put( a_nType, this );
    }


    /**
     * Gets the object of this type that represents the passed in value.
     *
     * @param a_nType value representing instance to get
     * @return the instance of this type representing the passed in value.
     */
    public static MessageSecurityOperation getMessageSecurityOperation( int a_nType )
    {
        // Returns null for a value with no registered instance, for example 8. The cast assumes
        // only this type or its subclasses are stored, which the constructor guarantees.
        return( (MessageSecurityOperation)constants.get( a_nType ) );
    }


}
