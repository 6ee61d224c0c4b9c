package com.elronor.webservices.protocols.ebxml.validators;

import com.elronor.collaboration.Message;
import com.elronor.webservices.protocols.UnrecoverableReceiveException;
import com.elronor.webservices.protocols.ebxml.Ebxml2Message;

/**
 * Implementations named by the ebxml.cpa.messageValidator property need an accessible no-argument
 * constructor, because the factory creates them reflectively.
 */
public interface CpaMessageValidator {

    /**
     * Performs a security message validation for a given message and its
     * respective CPA.
     * 
     * @param inMsg message to validate
     * @param cpa the ebXML 2 message
     * @return the validated message
     * @throws CpaMessageValidatorException if the validation fails
     * @throws UnrecoverableReceiveException when error isn't recoverable at E2E.
     */
    public Message validate(Message inMsg, Ebxml2Message cpa)
        throws CpaMessageValidatorException, UnrecoverableReceiveException;
}
