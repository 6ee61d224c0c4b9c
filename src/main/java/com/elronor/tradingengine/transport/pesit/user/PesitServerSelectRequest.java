/*
 * Tracks one outgoing PeSIT select transfer: prepareForTransfer clears earlier state and records
 * the queued message OID, then markSuccessful or markFailed ends it. The message and any failure
 * exception are kept until reset or the next prepareForTransfer, so setMessage must be called
 * after prepareForTransfer.
 */
package com.elronor.tradingengine.transport.pesit.user;

public class PesitServerSelectRequest
{
	private PesitMessage message;
	private long queuedMessageOID;
	private PesitTransportException exception;
	private boolean isSuccess;
	private boolean transferOngoing;
	
	
	/**
	 * accessor which 'ensures' to the caller that a PesitTransportException will be returned
	 */
	public PesitTransportException getException()
	{
		if (exception != null)
			return exception;
		
		// Reached when markFailed was given null or never called, so callers always get a non-null
		// exception.
		return new PesitTransportException("Unknown error occurred while producing PeSIT 'select' response message");
	}
	
	public PesitMessage getMessage()
	{
		return message;
	}
	
	public void setMessage(PesitMessage message)
	{
		this.message = message;
	}
	
	public long getQueuedMessageOID()
	{
		return queuedMessageOID;
	}
	
	public void prepareForTransfer(long queuedMessageOID)
	{
		// Clearing first drops the message and exception left by an earlier transfer.
		reset();
		this.queuedMessageOID = queuedMessageOID;
		transferOngoing = true;
	}
	
	public boolean isTransferOngoing()
	{
		return transferOngoing;
	}
	
	public boolean isSuccess()
	{
		return isSuccess;
	}
	
	public void markSuccessful()
	{
		transferOngoing = false;
		isSuccess = true;
	}
	
	public void markFailed(PesitTransportException exception)
	{
		transferOngoing = false;
		isSuccess = false;
		this.exception = exception;
	}
	
	public void reset()
	{
		message = null;
		// -1 marks that no queued message is attached.
		queuedMessageOID = -1;
		isSuccess = false;
		transferOngoing = false;
		exception = null;
	}
}
