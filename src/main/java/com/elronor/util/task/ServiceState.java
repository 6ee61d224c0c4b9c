package com.elronor.util.task;

/**
 * This class represents the internal state of the TaskScheduler service.
 */
public class ServiceState
{
	/**
	 * Allowed moves are UNINITIALIZED → INITIALIZED → STARTING → STARTED → STOPPING → STOPPED, and
	 * STARTED → PAUSING → PAUSED → RESUMING → STARTED. Nothing leaves STOPPED, and a paused
	 * service cannot be stopped directly.
	 */
	public static final String	UNINITIALIZED	= "UNINITIALIZED";
	public static final String	INITIALIZED		= "INITIALIZED";
	public static final String	STARTED			= "STARTED";
	public static final String	STARTING		= "STARTING";
	public static final String	STOPPING			= "STOPPING";
	public static final String	STOPPED			= "STOPPED";
	public static final String PAUSING = "PAUSING";
	public static final String PAUSED = "PAUSED";
	public static final String RESUMING = "RESUMING";
	private String				state;

	public ServiceState()
	{
		// Every new instance starts UNINITIALIZED, so reuse after STOPPED needs a new instance.
		this.state = UNINITIALIZED;
	}

	/**
	 * Returns a string representation of the state.
	 * 
	 * @see java.lang.Object#toString()
	 * @return a string representation of the state.
	 */
	public String toString()
	{
		return this.state;
	}

	/**
	 * Returns the state.
	 * 
	 * @return the state.
	 */
	public String getState()
	{
		return this.state;
	}

	/**
	 * Sets the state to initialized.
	 */
	public void initialized()
	{
		changeState(UNINITIALIZED, INITIALIZED);
	}

	/**
	 * Sets the state to starting.
	 */
	public void starting()
	{
		changeState(INITIALIZED, STARTING);
	}

	/**
	 * Sets the state to started.
	 */
	public void started()
	{
		changeState(STARTING, STARTED);
	}

	/**
	 * Sets the state to stopping.
	 */
	public void stopping()
	{
		changeState(STARTED, STOPPING);
	}

	/**
	 * Sets the state to stopped.
	 */
	public void stopped()
	{
		changeState(STOPPING, STOPPED);
	}
	
	/**
	 * Sets the state to pausing
	 */
	public void pausing()
	{
		changeState(STARTED, PAUSING);
	}
	
	/**
	 * Sets the state to paused
	 */
	public void paused()
	{
		changeState(PAUSING, PAUSED);
	}
	
	/**
	 * Sets the state to resuming
	 */
	public void resuming()
	{
		changeState(PAUSED, RESUMING);
	}
	
	/**
	 * Sets the state to resumed
	 */
	public void resumed()
	{
		changeState(RESUMING, STARTED);
	}

	/**
	 * A method to change the state.
	 * 
	 * @param previousState
	 *        the previous state.
	 * @param newState
	 *        the new state.
	 */
	private void changeState(String previousState, String newState)
	{
		// The move happens only from the exact expected state; otherwise the state is left
		// unchanged and IllegalStateException is thrown.
		if (this.state.equals(previousState))
		{
			this.state = newState;
		}
		else
		{
			throw new IllegalStateException("Cannot transition to '" + newState + "', must be '" + previousState + "' but is '" + this.state + "'");
		}
	}
}
