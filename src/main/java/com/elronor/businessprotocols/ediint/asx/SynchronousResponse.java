package com.elronor.businessprotocols.ediint.asx;

import com.elronor.businessprotocols.ediint.as2.SynchronousResponseException;
import com.elronor.collaboration.Message;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.transport.http.HttpResponseCode;

import org.apache.log4j.Logger;

/**
 * This Class is used to process synchronous responses. It should be noted
 * that the message it will process is the message representing the synchronous response.
 */
public class SynchronousResponse {
    private static final Logger logger = Logger.getLogger(SynchronousResponse.class.getName());

    /*========================= PRIVATE ====================================*/


    private Message message;

    /*======================== PUBLIC STATIC =================================*/
    /**
     * This will return an instance of SynchronousResponse class bound to the message provided
     * if it is a synchronous response, or null if it is not.
     */
    public static SynchronousResponse getInstance(Message message) {
        // A null message throws IllegalArgumentException from isSynchronousResponse rather than
        // returning null.
        return isSynchronousResponse(message) ?  new SynchronousResponse(message) : null;
    }

    private SynchronousResponse(Message message) {
        if (message == null) {
            throw new IllegalArgumentException("message cannot be null.");
        }

        this.message = message;
    }

    /*============================= PUBLIC =====================================*/
    /**
     * This method checks the HTTP response code of the response to verify it indicates a successful transmission.
     * In the event it indicates an HTTP error, a SynchronousResponseException will be thrown.
     * @throws SynchronousResponseException
     */
    public void validate() throws SynchronousResponseException {


        // Reads the code stored under the TransportResponseCode metadata key of the response
        // message.
        HttpResponseCode rc = HttpResponseCode.build(message.getMetadata("TransportResponseCode"));
        // Throwing here skips the ignored-state update below and reports a transport send failure
        // event carrying the code.
        if (rc.isHttpErrorResponse()) {
            throw new SynchronousResponseException("HTTP Error response received: " + rc,
                    EventType.Messaging_Transport_SendFailure,
                    new ExtendedEventContent("HTTP Error Response", rc.toString()));
        }

        // Reached only when the code is not an HTTP error, so a failing response is never given
        // this ignored state.
        message.setIgnoredState("Http 2xx response with ignorable content");
    }



    /**
     * returns the original message this synchronous message is a response to.
     */
    public Message getOriginalMessage() {
        // getInstance builds an instance only after this reference was found non-null.
        return message.getRefToMessage();
    }

    /*============================= PRIVATE STATIC =============================*/

    private static boolean isSynchronousResponse(Message message) {
        if (message == null) {
            throw new IllegalArgumentException("message cannot be null.");
        }

        // If in fact this message cross refs a message
        // then it is synch response to that message
        return message.getRefToMessage() != null;
    }
}
