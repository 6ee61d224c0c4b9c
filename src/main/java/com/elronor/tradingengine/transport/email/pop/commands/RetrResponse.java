package com.elronor.tradingengine.transport.email.pop.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.email.pop.PopResponse;
import com.elronor.tradingengine.transport.email.pop.PopResponseException;
import com.elronor.tradingengine.transport.email.pop.PopStatusIndicator;
import com.elronor.tradingengine.transport.email.smtpserver.commands.Data;
import com.elronor.util.VirtualData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Represents and parses the POP RETR response.<p>
 * 
 * Parsing is done to read the rfc822 message based on the end of message termination line and not the octet count provided by the response first line.
 */
public class RetrResponse {

	private static Logger logger = Logger.getLogger(RetrResponse.class.getName());

	private final static String MESSAGE_TERMINATOR = "\r\n.\r\n";

	private InputStream inputStream;
	private PopResponse popResponse;
    private VirtualData messageData;

    public RetrResponse(InputStream inputStream) throws PopResponseException, IOException {
        this.inputStream = inputStream;
        readResponse();
    }


    public PopResponse getPopResponse() {
        return popResponse;
    }

    public VirtualData getMessageData() {
        return messageData;
    }

    protected void readResponse() throws IOException, PopResponseException {
    	// ISO-8859-1 gives one char a byte, which VirtualData.write(char[]) casts back unchanged.
    	BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StringUtil.getEncodingName()));
    	// readLine strips the line ending. The added CRLF does not change parsing, because the
    	// status and info are trimmed.
    	popResponse = new PopResponse(reader.readLine() + "\r\n");
    	// This is checked before any body is read. An -ERR reply has no body, so the loop below
    	// would wait for a terminator that never comes.
    	if (!PopStatusIndicator.OK.equals(popResponse.getStatusIndicator())) {
    		String errorMessage = "Error or invalid response from POP Server: " + popResponse;
    		logger.error(errorMessage);
			throw new PopResponseException(errorMessage);
		}


        int charsRead = 0;
        VirtualData responseData = new VirtualData();
        // Reads in chunks of 40960 chars and checks only the tail of the data after each chunk.
        char[] data = new char[40960];
        do {
            charsRead = reader.read(data);
            // End of stream before the terminator means the message was cut short.
            if (charsRead == -1) {
                String errorMessage = "Connection closed by POP Server before the end of the message was received.";
                logger.error(errorMessage);
                throw new PopResponseException(errorMessage);
            }
            responseData.write(data, charsRead);
        }
        while (!containsMessageTerminationString(responseData));

        // remove the termination line and reset the read pointer 
        responseData.removeBytes(MESSAGE_TERMINATOR.length());
        // Removing the five terminator bytes also drops the CRLF that ends the last body line,
        // e.g. "Hi\r\n.\r\n" leaves "Hi". The read position is reset because the tail check moved
        // it.
        responseData.setReadPosMarker(0);

        // The server doubled the leading period of each line that starts with one.
        messageData = Data.removeDotStuffing(responseData);
        messageData.setReadPosMarker(0);
    }


    /**
     * Checks whether the data read so far ends with the message termination line.
     */
    protected boolean containsMessageTerminationString(VirtualData responseData) {

        // The last bytes that might possibly contain the message termination string corresponding to the length of the string itself
        byte[] lastBytesRead = new byte[MESSAGE_TERMINATOR.length()];

        // Math.max keeps the start at 0 when fewer than five bytes have arrived, e.g. a length of
        // 3 starts at 0. The rest of the new array then stays zero, so the compare cannot succeed.
        responseData.setReadPosMarker(Math.max(0, responseData.length() - lastBytesRead.length));
        responseData.read(lastBytesRead);

        return MESSAGE_TERMINATOR.equals(new String(lastBytesRead));
    }

}
