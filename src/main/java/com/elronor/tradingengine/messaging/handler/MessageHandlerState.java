package com.elronor.tradingengine.messaging.handler;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.ResubmitInfo;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * State used for processing a message.
 *
 */
public abstract class MessageHandlerState {
	private static Logger logger = Logger.getLogger(MessageHandlerState.class.getName());
	
	/**
	 * Not set state
	 */
	public final static int NOT_SET_STATE = -1;

	/**
	 * State used for receiving a message
	 */
	public final static int PROTOCOL_RECEIVER_STATE = 0;
	
	/**
	 * State used for executing the action tree
	 */
	public final static int EXECUTE_ACTION_TREE_STATE = 100;

	/**
	 * State used for sending a message
	 */
	public final static int PROTOCOL_SENDER_STATE = 200;
	
	/**
	 * State used when a message is in the production transaction tree
	 */
	public final static int PRODUCTION_STATE = 250;

	/**
	 * Completed state
	 */
	public final static int COMPLETED_STATE = 300;

	/**
	 * Maps stored type codes to classes. Each class needs a public no-argument constructor, and
	 * NOT_SET_STATE has no entry.
	 */
	private static HashMap<Integer, Class> types = new HashMap<Integer, Class>();
	static {
		types.put(PROTOCOL_RECEIVER_STATE, ProtocolReceiverState.class);
		types.put(EXECUTE_ACTION_TREE_STATE, ExecuteActionTreeState.class);
		types.put(PROTOCOL_SENDER_STATE, ProtocolSenderState.class);
		types.put(PRODUCTION_STATE, ProductionState.class);
		types.put(COMPLETED_STATE, CompletedState.class);
	}

	/**
	 * This creates an instance from the type information stored in the DB. It is used as
	 * a factory method for creating new States.
	 * 
	 * @param stateType The type of "State" to create
	 * @return MessageHandlerState
	 */
	public static MessageHandlerState createInstance(int stateType) {
		// Unknown codes, including NOT_SET_STATE, throw, so callers must initialize the job first.
		Class state = types.get(stateType);
		if (state == null) {
			logger.error("Error mapping stateType to state. Type code = " + stateType);
			throw new IllegalArgumentException("Error mapping stateType to state. Type code = " + stateType);
		}

		try {
			return (MessageHandlerState) state.newInstance();
		} catch (Exception e) {
			// The original exception is not attached as the cause.
			throw new RuntimeException("Error loading " + state.getName());
		}
	}
	
	/**
	 * Returns this state's type code.
	 * 
	 * @return int.
	 */
	abstract public int getType();
	

	/**
	 * Used to set the owning MessageHandlerJob for this MessageHandlerState. When a state
	 * is owned by a job, that job will run the state machine on behalf of the state.
	 * 
	 * @param owner
	 */
	protected void setOwner(MessageHandlerJob owner) {
		this.owner = owner;
	}
	
	protected MessageHandlerJob getOwner() {
		return owner;
	}

	private MessageHandlerJob owner;

	/**
	 * Returns true if this MessageHandlerState implies the Job owning this state has
	 * completed processing and will not be run again.
	 *
	 * @return boolean
	 */
	public boolean isCompleted() {
		// Only states that override this end the owning job's run loop.
		return false;
	}

	/**
	 * Abstract method for handlingMessages and schedule handling for other messages output
	 * during this state.
	 * 
	 * @throws ProtocolHandlerException
	 */
	public abstract void handleMessage() throws ProtocolHandlerException;

	/**
	 * Gets the next state to be executed.
	 * 
	 * @return MessageHandlerState
	 */
	protected abstract MessageHandlerState getNextState();

	/**
	 * Creates a new MessageHandlerJob for execution that runs from the MessageHandlerState returned
	 * by getNextState().
	 */
	protected void scheduleMessageHandlerJobs(Message[] messages) {
		//Schedule necessary messages to be sent:
		setNextState(new CompletedState());
		// The job defaults to completed. Only the owned message moves it to getNextState. Messages
		// waiting processing or in a final state are skipped, and the rest get their own scheduled
		// job.
		for (Message m : messages) {
			if (!m.getCurrentStateType().equals("WaitingProcessing") && !m.isFinalState()) {
				if (isOwnedMessage(m))
					setNextState(getNextState());
				else
					createJob(m).schedule();
			}
		}
	}

	/**
	 * Moves the owning job to the completed state.
	 */
	protected void stopJob() {
		setNextState(new CompletedState());
	}

	/*
	 * Determines whether or not a Message is owned by this instance.  A Message is
	 * considered <i>owned</i> if the MessageHandlerJob for this MessageHandlerState
	 * is in the process of handling this Message.
	 */
	private boolean isOwnedMessage(Message m) {
		// Ownership is decided by equality with the owning job's message.
		return m.equals(getMessage());
	}
	
	/**
	 * Sets the next state of the process state machine on the owning MessageHandlerJob
	 * 
	 * @param state
	 */
	protected void setNextState(MessageHandlerState state) {
		getOwner().setNextState(state);
	}

	/**
	 * Returns the Message that this MessageHandlerState is processing. This uses the
	 * Message being handled by the owning job.
	 * 
	 * @return Message
	 */
	public Message getMessage() {
		// setOwner must be called first.
		return owner.getMessage();
	}

	/**
	 * This method creates a new MessageHandlerJob.  The new Job will be started using the next state in the
	 * flow as returned by getNextState().
	 * 
	 * @param m The message to run on
	 * @return MessageHandlerJob
	 */
	private MessageHandlerJob createJob(Message m) {
		if (logger.isDebugEnabled())
			logger.debug("Creating a MessageHandlerJob for message: " + m.getCoreId());
		// The new job gets its starting state before scheduling, so it never runs initialize.
		MessageHandlerJob job = new MessageHandlerJob(m);
		job.setNextState(getNextState());
		// Records where the new job starts, together with the message's current state.
		m.setResubmitInfo(buildResubmitInfo(m));
		return job;
	}

	private ResubmitInfo buildResubmitInfo(Message m) {
		// getNextState is called again here; only the type of the returned state is used.
		return new ResubmitInfo(getNextState().getType(), m.getCurrentStateType());
	}

}
