package com.elronor.webservices.protocols.ws2.axis2.handlers.processors;

import org.apache.axis2.AxisFault;
import org.apache.sandesha2.RMMsgContext;

/**
 * Both methods do nothing, so a MakeConnection message passes through without change or fault.
 */
public class MakeConnectionProcessor implements IProcessor {

	/**
	 * Currently this functionality is not supported.
	 */
	public MakeConnectionProcessor() {
		
    }

	/**
	 * Not Implemented
	 *
	 * @param rmMsgContext
	 * @throws AxisFault
	 */
	public  void processInMessage(RMMsgContext rmMsgContext)throws AxisFault{
		// Not supported
		
	}

	/**
	 * Not Implemented
	 *
	 * @param rmMsgContext
	 * @throws AxisFault
	 */
	public void processOutMessage(RMMsgContext rmMsgContext)throws AxisFault{
		// Not supported
		
	}

}
