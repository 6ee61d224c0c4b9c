package com.elronor.collaboration.rules;

import com.elronor.collaboration.Message;
import com.elronor.lang.Copyable;

/**
 * @see com.elronor.collaboration.rules.MetadataOperand
 * @see com.elronor.collaboration.rules.ValueOperand
 */

public abstract class Operand implements Copyable
{

/*
 *  Get the value of the operand for a specific message.
 */
public abstract String getValue(Message msg);

/**
 * Stored form of the operand, as opposed to getValue, which resolves against a message.
 */
public abstract String toPersistentForm();
}
