package com.elronor.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.rules.MessageContext;

import java.io.IOException;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class CounterAction extends Action
{
  /**
   * Declared transient, so JPA does not store the copy count; an action loaded from the database
   * starts at 0 and returns only the original context.
   */
  private transient int copies = 0;

  /**
   * Public method to allow for cloning an Action
   *
   */
  public Object copy()
  {
    Object theCopy = new CounterAction();
    copyInto(theCopy);
    return theCopy;
  }

  /**
   * Helper method used by public copy() method to clone the object.
   * Each class must override and call this method.
   *
   */
  public void copyInto( Object o )
  {
    if ( o == null ) { return; }
    CounterAction theCopy = (CounterAction)o;
    theCopy.setCopies(copies);
    super.copyInto(o);
  }

  public CounterAction() {
  }

  /**
   * Constructor
   */
  public CounterAction( int i ) {
    super();
    copies = i;
  }


  /**
   * Mutator method
   */
  public void setCopies( int i )
  {
    copies = i;
  }


  /**
   * Marks the message as processed, increments its "testActionCount"
   * metadata and returns the context followed by the configured number
   * of copies.
   *
   * @return the original context plus any copies.
   *
   */
  public MessageContext[] doAction(MessageContext ctx)
  {
    ctx.getMessage().setMetadata("testAction", "complete");
    int count = 0;
    // An absent or blank counter counts as 0, so the first call stores "1".
    if(!StringUtil.isNullEmptyOrBlank(ctx.getMessage().getMetadata("testActionCount")))
    {
      count = Integer.parseInt(ctx.getMessage().getMetadata("testActionCount"));
    }
    ctx.getMessage().setMetadata("testActionCount",String.valueOf(count+1));
    MessageContext[] allMsgs = { ctx };
    if( copies > 0 )
    {
      // With copies = 2 the array has 3 slots: the original at index 0 and copies at 1 and 2.
      allMsgs = new MessageContext[copies + 1];
      allMsgs[0] = ctx;
      for( int x = 0; x < copies; x++ )
      {
        try
        {
          allMsgs[x+1] = ctx.copy();
        }
        catch( IOException e )
        {
          // a failed copy leaves its slot empty
        }
      }
    }
    return allMsgs;
  }
}
