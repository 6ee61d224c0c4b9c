/*
 * Marks a message as waiting for processing to complete. Entering the state runs the base entry
 * logic and then publishes a wait-processing event that carries the message, and every instance
 * asks for a message backup. The rest of the class meets OpenJPA's PersistenceCapable contract and
 * Externalizable on top of MessageState. It declares no persistent fields of its own, so each
 * field-index method passes indexes below the inherited count to MessageState and rejects the
 * rest. Serialization writes and reads the inherited fields in one fixed order, and a static
 * initializer registers the class with PCRegistry when the class is loaded.
 */
package com.elronor.collaboration;

import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;

/**
 * Message state indicating that the message is waiting for
 * processing to complete.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
@DataCache(name="messages")		//specify the openjpa data cache
public class WaitingProcessingState extends MessageState implements PersistenceCapable, Externalizable
{
    /**
     * State type
     */
    public static final String TYPE = "WaitingProcessing";

    /**
     * Get the name of this state.
     * @return the name of this state.
     */
    public String getName() 
    {
        return TYPE;
    }

    /**
     * Should we do a backup of the message when we enter the state?
     * @return true if a backup is to be performed;
     * otherwise, false.
     */
    public boolean getDoBackup()
    {
        // Returns the constant true, so entering this state always requests a backup.
        // WebFormSubmittedMessageState makes the same choice configurable instead.
        return true;
    }
	
    /**
     * Enter the state and publish the wait-processing event.
     */
    protected void doEnter() 
    {
        super.doEnter();
        // Publishing after super.doEnter means listeners are notified only once the base entry
        // logic has returned without throwing.
        Event.publish(EventType.Messaging_Message_MessageWaitProcessing, getMessage());
    }		
	

    /* IGNORE EVERYTHING BELOW THIS COMMENT!
     * ONLY PCENHANCER-GENERATED METHODS BELOW
     * 
     */

	/**
	 * Static Inherited Field Count
	 */
	private static int pcInheritedFieldCount =
			com.elronor.collaboration.MessageState.pcGetManagedFieldCount (  );
	
	/**
	 * These three arrays are empty, which matches pcGetManagedFieldCount adding zero fields to
	 * MessageState's count. pcInheritedFieldCount, just above, caches that inherited count for the
	 * index checks below.
	 */
	private static String[] pcFieldNames = new String[]
	{ 
	  
	};
	
	private static Class[] pcFieldTypes = new Class[]
	{  
	  
	};
	
	private static byte[] pcFieldFlags = new byte[]
	{ 
	  
	};
	
	/**
	 * Resolved through the messageStateClass cache declared further down. That field has no
	 * initializer, so the value stored here is not reset when Java reaches its declaration during
	 * static initialization.
	 */
	private static Class pcPCSuperclass =
			com.elronor.collaboration.WaitingProcessingState.messageStateClass ==
			null ? ( com.elronor.collaboration.WaitingProcessingState.messageStateClass =
					         WaitingProcessingState.loadClass(
							         "com.elronor.collaboration.MessageState" ) ) :
			com.elronor.collaboration.WaitingProcessingState.messageStateClass;
	
	/**
	 * Method PC Get enhancement contract version 
	 */
	public int pcGetEnhancementContractVersion (  )
	{
		return 2; 
	}
	
	static
	{
		// Java runs static initializers in textual order, so the metadata arrays and
		// pcPCSuperclass are already set here. The prototype instance passed last is built with
		// the no-argument constructor while the class is still initializing.
		PCRegistry.register ( 
				com.elronor.collaboration.WaitingProcessingState.waitingProcessingStateClass ==
				null ? ( com.elronor.collaboration.WaitingProcessingState.waitingProcessingStateClass =
						         WaitingProcessingState.loadClass(
								         "com.elronor.collaboration.WaitingProcessingState" ) ) :
				com.elronor.collaboration.WaitingProcessingState.waitingProcessingStateClass,
				WaitingProcessingState.pcFieldNames,
				WaitingProcessingState.pcFieldTypes,
				WaitingProcessingState.pcFieldFlags,
				WaitingProcessingState.pcPCSuperclass,
				"WaitingProcessingState",
				new WaitingProcessingState ( ) );
	}
	
	/**
	 * Inner class CNFE shim
	 * @return class
	 */
	static Class loadClass ( String the_classname )
	{
		try
		{
			return Class.forName ( the_classname );
		}
		catch ( ClassNotFoundException e )
		{
			// Turns the checked ClassNotFoundException into an unchecked error, so the lookup can
			// be used inside static initializers, which cannot throw checked exceptions.
			throw new NoClassDefFoundError ( e.getMessage (  ) );
		}
	}
	
	@Override
	protected void pcClearFields ( )
	{
		// The class has no fields of its own to reset, so clearing covers only the inherited
		// fields.
		super.pcClearFields (  );
	}
	
	@Override
	public PersistenceCapable pcNewInstance ( StateManager the_sm,
	                                          Object the_objId,
	                                          boolean the_cleared )
	{
		WaitingProcessingState t = new WaitingProcessingState (  );
		if ( the_cleared )
		{
			t.pcClearFields (  );
		}
		t.pcStateManager = the_sm;
		// Key fields are filled from the supplied object id. The two-argument overload below skips
		// this step.
		t.pcCopyKeyFieldsFromObjectId ( the_objId );
		return t;
	}
	
	@Override
	public PersistenceCapable pcNewInstance ( StateManager the_sm,
	                                          boolean the_cleared )
	{
		WaitingProcessingState t = new WaitingProcessingState (  );
		if ( the_cleared )
		{
			t.pcClearFields (  );
		}
		t.pcStateManager = the_sm;
		return t;
	}
	
	/**
	 * Protected Method: PC Get Managed Field Count
	 * @return managed field count
	 */
	protected static int pcGetManagedFieldCount ( )
	{
		return 0
		           + com.elronor.collaboration.MessageState.pcGetManagedFieldCount (  );
	}
	
	@Override
	public void pcReplaceField ( int the_field_index )
	{
		// Field indexes run across the whole hierarchy. With an inherited count of 10, index 4
		// gives i = -6 and goes to MessageState. Index 10 gives i = 0 and throws, because this
		// class owns no fields.
		int i = the_field_index - WaitingProcessingState.pcInheritedFieldCount;
		if ( i < 0 )
		{
			super.pcReplaceField ( the_field_index );
			return;
		}
		throw new IllegalArgumentException (  );
	}
	
	@Override
	public void pcReplaceFields ( int[] the_field_indexs )
	{
		for ( int i = 0; i < the_field_indexs.length; i++ )
		{
			// Indexes are handled one at a time. An out-of-range index throws partway through,
			// after the earlier indexes have already been replaced.
			this.pcReplaceField ( the_field_indexs[i] );
		}
	}
	
	@Override
	public void pcProvideField ( int the_field_index )
	{
		// Same split as pcReplaceField: a negative i means an inherited field, and any other index
		// is rejected.
		int i = the_field_index - WaitingProcessingState.pcInheritedFieldCount;
		if ( i < 0 )
		{
			super.pcProvideField ( the_field_index );
			return;
		}
		throw new IllegalArgumentException (  );
	}
	
	@Override
	public void pcProvideFields ( int[] the_field_indexs )
	{
		for ( int i = 0; i < the_field_indexs.length; i++ )
		{
			this.pcProvideField ( the_field_indexs[i] );
		}
	}
	
	/**
	 * Protected Method: PC Copy Field
	 * @param the_wpss
	 * @param the_field_index
	 */
	protected void pcCopyField ( WaitingProcessingState the_wpss,
	                             int the_field_index )
	{
		// Delegates inherited indexes to MessageState, and any index at or above the inherited
		// count throws IllegalArgumentException.
		int i = the_field_index - WaitingProcessingState.pcInheritedFieldCount;
		if ( i < 0 )
		{
			super.pcCopyField ( the_wpss, the_field_index );
			return;
		}
		throw new IllegalArgumentException (  );
	}
	
	@Override
	public void pcCopyFields ( Object the_pc_obj,
	                           int[] the_field_indexs )
	{
		// The cast throws ClassCastException for any other type. Both instances must share one
		// non-null state manager: a mismatch gives IllegalArgumentException, and a shared null
		// gives IllegalStateException.
		WaitingProcessingState u = ( WaitingProcessingState ) the_pc_obj;
		if ( u.pcStateManager != this.pcStateManager )
		{
			throw new IllegalArgumentException (  );
		}
		if ( this.pcStateManager == null )
		{
			throw new IllegalStateException (  );
		}
		for ( int i = 0; i < the_field_indexs.length; i++ )
		{
			this.pcCopyField ( u, the_field_indexs[i] );
		}
	}
	
	protected transient boolean pcVersionInit;
	
	static Class messageStateClass;
	
	/**
	 * Like messageStateClass, this field has no initializer, so the value the static block stored
	 * in it survives.
	 */
	static Class waitingProcessingStateClass;
	
	@Override
	public void readExternal ( ObjectInput the_in )
	throws IOException, ClassNotFoundException
	{
		// The read order must mirror writeExternal exactly: unmanaged data, detached state, state
		// manager, then the eleven inherited fields in the same sequence. Reordering either side
		// misreads every later value.
		pcReadUnmanaged ( the_in );
		pcSetDetachedState ( the_in.readObject (  ) );
		// This reads back null when writeExternal took its branch for an instance with no state
		// manager.
		pcReplaceStateManager ( ( StateManager ) the_in.readObject (  ) );
		// These fields are inherited from MessageState and are assigned directly, without going
		// through the state manager.
		this.backupFilename = ( java.lang.String ) the_in.readObject (  );
		this.currentExchangePoint = ( com.elronor.collaboration.transport.ExchangePoint ) the_in.readObject (  );
		this.data = ( java.lang.String ) the_in.readObject (  );
		this.index = the_in.readLong (  );
		this.jpaId = the_in.readLong (  );
		this.jpaVersion = the_in.readInt (  );
		this.message = ( com.elronor.collaboration.Message ) the_in.readObject (  );
		this.messageContentSize = the_in.readLong (  );
		this.previousState = ( com.elronor.collaboration.MessageState ) the_in.readObject (  );
		this.transitionTime = the_in.readLong (  );
		this.type = ( java.lang.String ) the_in.readObject (  );
	}
	
	/**
	 * Protected Method: PC Read Unmanaged
	 * @param the_in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	protected void pcReadUnmanaged ( ObjectInput the_in )
	throws IOException, ClassNotFoundException
	{
		// The class has no unmanaged data of its own, so this defers entirely to MessageState.
		super.pcReadUnmanaged ( the_in );
	}
	
	@Override
	public void writeExternal ( ObjectOutput the_out )
	throws IOException
	{
		pcWriteUnmanaged ( the_out );
		// With a state manager, writeDetached may handle the output itself. When it returns true,
		// the fields below are not written at all.
		if ( this.pcStateManager != null )
		{
			if ( this.pcStateManager.writeDetached ( the_out ) )
			{
				return;
			}
		}
		else
		{
			// Without a state manager, the detached state and a null placeholder fill the two
			// slots that readExternal reads before the fields.
			the_out.writeObject ( pcGetDetachedState (  ) );
			the_out.writeObject ( null );
		}
		// Each write must keep the order and the primitive or object kind that readExternal
		// expects. For example, index is a long and jpaVersion is an int.
		the_out.writeObject ( this.backupFilename );
		the_out.writeObject ( this.currentExchangePoint );
		the_out.writeObject ( this.data );
		the_out.writeLong ( this.index );
		the_out.writeLong ( this.jpaId );
		the_out.writeInt ( this.jpaVersion );
		the_out.writeObject ( this.message );
		the_out.writeLong ( this.messageContentSize );
		the_out.writeObject ( this.previousState );
		the_out.writeLong ( this.transitionTime );
		the_out.writeObject ( this.type );
	}
	
	/**
	 * Protected Method: PC Write Unmanaged
	 * @param the_out
	 * @throws IOException
	 */
	protected void pcWriteUnmanaged ( ObjectOutput the_out )
	throws IOException
	{
		// Defers entirely to MessageState, mirroring pcReadUnmanaged.
		super.pcWriteUnmanaged ( the_out );
	}
}
