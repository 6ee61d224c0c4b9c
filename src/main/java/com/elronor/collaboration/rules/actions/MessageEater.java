package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.rules.MessageContext;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;

/**
 * The message eater is a special rule action that "eats" a message - the message
 * does not get delivered, it just disappears.  This is used in situations where
 * there's no need to store the message anywhere and there's no reason to run the
 * message through a handler.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@SuppressWarnings("serial")
public class MessageEater extends Action 
{
  private static final Logger logger = Logger.getLogger(MessageEater.class);

  /**
   * Eat the message
   */
  @Override
  protected MessageContext[] doAction(MessageContext messageContext) 
      throws ActionException {
      
    // Guard avoids building the log string when debug logging is off.
    if (logger.isDebugEnabled()) 
    {
      logger.debug("Eating message  : Message Core ID = " + 
                  messageContext.getMessage().getCoreId());
    }

    // An empty array means no context continues, so the message goes no further.
    return new MessageContext[] { };
  }

  /** 
   * Make a copy of me
   * @return a new instance with the same attributes
   */
  @Override
  public Object copy() 
  {
    MessageEater rule = new MessageEater();
    copyInto(rule);
    return rule;
  }

  @Override
  public void copyInto(Object dst) 
  {
    // A null destination is ignored rather than passed to the superclass copy.
    if (dst == null) 
    {
      return;
    }
      
    super.copyInto(dst);
  }
}
