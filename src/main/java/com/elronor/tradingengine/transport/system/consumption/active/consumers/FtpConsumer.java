package com.elronor.tradingengine.transport.system.consumption.active.consumers;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpProcessingMode;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.ftp.FtpClient;
import com.elronor.tradingengine.transport.ftp.FtpClientFactory;
import com.elronor.tradingengine.transport.ftp.FtpClientImpl;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionFileDescription;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Specialized class to consume data from an inboundDir.
 *
 */
public class FtpConsumer
    extends Consumer
{

///////////////////////////////////////////////////
//
// CONSTANT, GLOBAL VARIABLE AND HELPER DECLARATIONS
//
///////////////////////////////////////////////////

    /**
     * The <code>Logger</code> for this class.
     */
    @SuppressWarnings({"StaticVariableMayNotBeInitialized"})
    private static final Logger logger = Logger
        .getLogger("com.elronor.tradingengine.transport.system.consumption.active.consumers.FtpConsumer");

    /**
     * A reference to the <code>ExchangePoint</code> from which this
     * <code>Consumer</code> is created.
     */
    FtpExchangePoint exchangePoint;

    /**
     * A reference to the <code>FtpClient</code> performing the actual file-poll
     * operations.
     */
    FtpClient ftpClient;
    
    /**
	 * This is the file name anonymous consumer is consuming
	 */
	String anonymousConsumerFileName;
	
	/**
	 *  Files listed using 'ftpClient.list' may be in time stamp 
	 *  ascending order if time stamp ON
	 */
	LinkedList<String> listedFiles = null;

///////////////////////////////////////////////////
//
// CONSTRUCTOR
//
///////////////////////////////////////////////////

    /**
     * Creates a new <code>FtpConsumer</code> instance.
     *
     * @param exchangePoint The <code>ExchangePoint</code> from which this
     *                      <code>FtpConsumer</code> is created.
     * @throws TransportException
     */
    public FtpConsumer(FtpExchangePoint exchangePoint) throws TransportException
    {
        super(exchangePoint);

        this.exchangePoint = exchangePoint;

        try
        {
            // The settings are built inside the try, so any failure here becomes a
            // TransportException wrapping the original. This includes the missing-server case
            // below.
            FtpClientSettings settings = TransportSettingsBuilder.getSettings(exchangePoint);
            
            // Active FTPS: the server initiates the data connection back to the client,
            // so the client needs a certificate to complete the negotiation
            if (exchangePoint.isSsl() && !exchangePoint.isPassive()) {
                // set ServerExchangePoint to get the certificateId during Active FTPS connection     
                Party owningParty = exchangePoint.getOwningParty();
                // The lookup uses this exchange point's owning party and integration flag.
                ServerExchangePoint serverExchangePoint = 
                    ExchangePointManager.getInstance().getFTPSExchangePoint(
                        owningParty, exchangePoint.isIntegration());                
                if (serverExchangePoint == null) {
                    // The catch below catches this exception and wraps it in a second
                    // TransportException.
                    throw new TransportException("Didn't find FTPS server to use certificate for Active mode client data connection");
                }
                // This must be set before createFtpClient so that the client is built with the
                // server exchange point.
                settings.setServerExchangePoint(serverExchangePoint);
            }
            
            ftpClient = FtpClientFactory.getInstance().createFtpClient(
                settings);
        }
        catch (Exception e)
        {
            logger.error("Error creating FtpClient", e);
            throw new TransportException(e);
        }
    }

///////////////////////////////////////////////////
//
// BUSINESS METHODS - PUBLIC
//
///////////////////////////////////////////////////

    /**
     * Returns whether this <code>Consumer</code> is pollable.
     *
     * @return boolean If this <code>Consumer</code> is pollable.
     */
    public boolean isPollable()
    {
        // Sequenced exchange points are not pollable.
        boolean pollable = !exchangePoint.isSequenced();
        logger.debug("isPollable(): "+pollable);
        return pollable;
    }

    /**
     * Returns the number of <code>TransportMessage</code>s that should be
     * downloaded per polling invocation.
     *
     * @return int
     */
    public int getMaxXfersPerPollingInterval()
    {
        logger.debug("getMaxXfersPerPollingInterval()");
        return exchangePoint.getConsumptionProps()
            .getMaxXfersPerPollingInterval();
    }

    /**
     * Opens a connection to the destination <code>Transporter</code> and
     * authenticates.
     *
     * @throws UnableToConnectException      If unable to connect to the
     *                                                   destination.
     * @throws UnableToAuthenticateException If unable to authenticate with
     *                                                   destination
     *                                                   credentials.
     */
    public void connect()
        throws UnableToConnectException, UnableToAuthenticateException
    {
        if (isConnected() == true)
        {
            return;
        }
        else
        {
            // The order is: initiated event, flag set, connect, established event, then
            // authenticate. The established event comes before authentication, so it does not mean
            // login succeeded.
            publishEvent(EventType.Messaging_Transport_ConnectionInitiated);

            // The flag is set before ftpClient.connect(). If connect or authenticate throws,
            // isConnected() stays true and later connect() calls return early.
            super.connect();
            ftpClient.connect();

            publishEvent(EventType.Messaging_Transport_ConnectionEstablished);

            ftpClient.authenticate();
        }
    }

    /**
     * Polls the <code>Transporter</code> and returns a <code>Set</code> of
     * {@link ConsumptionFileDescription}s.
     * <br/>
     * NOTE: The processing mode (time stamp) decides how the file names
     *        are ordered.
     *        
     * @return A <code>Set</code> of {@link ConsumptionFileDescription}s
     * @throws UnableToConsumeException If unable to poll for and return a set
     *                                  of messages in the form of
     *                                  {@link ConsumptionFileDescription}s.
     */
    public HashSet<ConsumptionFileDescription> poll() throws
        UnableToConsumeException
    {
        // Each poll lists the server afresh; it neither reads nor refreshes the listedFiles queue
        // that consume() uses.
        String[] fileNames = ftpClient.list();
        HashSet<ConsumptionFileDescription> files = null;
        // LIST time stamp analyze
        if(this.ftpClient.getSettings().getFtpProcessingMode() == FtpProcessingMode.USE_TIMESTAMP_PROCESSING){
	        // create a set of ConsumptionFileDescription files depending on timeStamp
        	HashMap<String, Long> fileTimestampMap = createFileTimestampOrderedMap(fileNames);
	        // The map is empty when any file lacked a timestamp, when the client is not an
	        // FtpClientImpl, or when the listing was empty. In all these cases the result is
	        // unordered.
	        if(fileTimestampMap.isEmpty()){
	        	// Got no time stamp functionality, no files with time stamp
	        	files = createConsumptionFileDescriptionSet(fileNames);
	        } else {
	        	// The LinkedHashSet keeps ascending modification-time order for callers that
	        	// iterate it, although the declared type is HashSet.
	        	files = new LinkedHashSet<ConsumptionFileDescription>(fileNames.length);
	        	for(Map.Entry<String,Long> e : fileTimestampMap.entrySet()){
	        		files.add(new ConsumptionFileDescription(e.getKey(),e.getValue()));
	        	}	        	
	        }
        } else {
        	files = createConsumptionFileDescriptionSet(fileNames);
        }
        return files;
    }
       
    /**
     * Downloads the file from the <code>Transporter</code>.
     *
     * @return A <code>TransportMessage</code>
     * @throws UnableToConsumeException If unable to retrieve a file.
     * @throws FileNotFoundException    If unable to do or if the file would not
     *                                  be found in the expected location.
     */
    public TransportMessage consume() throws UnableToConsumeException, FileNotFoundException {     
    	// Assuming and checking listed file names get clean, when all files are consumed
    	if (listedFiles == null || listedFiles.isEmpty()) {
	    	// The server is listed only when the queue is null or drained, and one name is taken
	    	// per call. Files that appear or vanish on the server after this listing are not
	    	// reflected until the queue empties.
	    	String[] fileNames =  ftpClient.list();    		
	    	if(this.ftpClient.getSettings().getFtpProcessingMode() == FtpProcessingMode.USE_TIMESTAMP_PROCESSING){
	        	HashMap<String, Long> fileTimestampMap = createFileTimestampOrderedMap(fileNames);
	        	if (fileTimestampMap.isEmpty()){
	        		listedFiles = new LinkedList<String>(Arrays.asList(fileNames));
	        	} else {
	        		// The keySet of the ordered map iterates oldest first, so the queue is in
	        		// ascending time order.
	        		listedFiles = new LinkedList<String>(fileTimestampMap.keySet());
	        	}	        	
	        } else {
	        	listedFiles = new LinkedList<String>(Arrays.asList(fileNames));
	        }    		
    	}    	
    	if (listedFiles.isEmpty()) {
    		// When nothing is listed, this returns null without publishing any event.
    		return null;
    	}
    	// The name is removed from the queue before receive, so if receive throws, that file is
    	// not retried from this queue.
    	String fileNameToConsume =  listedFiles.pollFirst(); 
    	publishEvent(EventType.Messaging_Transport_InputTransferInitiated);
    	TransportMessage transportMessage =  ftpClient.receive(fileNameToConsume);
    	// This is set only after receive returns and is used by the no-argument delete(). A failed
    	// receive leaves the previous name in place.
    	anonymousConsumerFileName = fileNameToConsume;
        publishEvent(EventType.Messaging_Transport_InputTransferCompleted);
        return transportMessage;
    }

    /**
     * Deletes the file.
     *
     * @throws UnableToDeleteException If unable to delete the named file.
     * @throws FileNotFoundException   If unable to do or if the file would not
     *                                 be found in the expected location.
     */
    public void delete() throws UnableToDeleteException, FileNotFoundException {
    	  // This deletes only when deleteAfterDownload is on, and it clears the name after the
    	  // delete so a repeated delete() does nothing. With the setting off, the name is kept
    	  // until the next consume() overwrites it.
    	  if (ftpClient.getSettings().deleteAfterDownload() == true) {
    		  if(!StringUtil.isNullEmptyOrBlank(anonymousConsumerFileName)){
    			  ftpClient.delete(anonymousConsumerFileName);
    			  anonymousConsumerFileName = null;
    		  }
          }
    }

    /**
     * Downloads an individual file from the <code>Transporter</code>.
     *
     * @param filename The String name of the file to be consumed.
     * @return A <code>TransportMessage</code>
     * @throws UnableToConsumeException If unable to retrieve a file.
     * @throws FileNotFoundException    If unable to do or if the file would not
     *                                  be found in the expected location.
     */
    public TransportMessage consume(String filename) throws
        UnableToConsumeException, FileNotFoundException
    {
        // Neither the remembered name nor the listing queue is involved here. The completed event
        // is skipped if receive throws.
        publishEvent(EventType.Messaging_Transport_InputTransferInitiated);

        TransportMessage transportMessage = ftpClient.receive(filename);

        publishEvent(EventType.Messaging_Transport_InputTransferCompleted);

        return transportMessage;
    }

    /**
     * Deletes the specified file.
     *
     * @param filename The name of the file to delete.
     * @throws UnableToDeleteException If unable to delete the named file.
     * @throws FileNotFoundException   If unable to do or if the file would not
     *                                 be found in the expected location.
     */
    public void delete(String filename)
        throws UnableToDeleteException, FileNotFoundException
    {
        if (ftpClient.getSettings().deleteAfterDownload() == true)
        {
            // This has the same deleteAfterDownload gate as the no-argument delete().
            ftpClient.delete(filename);
        }
    }

    /**
     * Performs any cleanup specific to the <code>Transporter</code>, like
     * closing open connections.
     *
     * @throws UnableToDisconnectException
     */
    public void disconnect() throws UnableToDisconnectException
    {
        // This acts only when connected, so repeated calls are no-ops.
        if (isConnected() == false)
        {
            return;
        }
        else
        {
            // The flag is cleared first, so isConnected() is false even if ftpClient.disconnect()
            // below throws.
            super.disconnect();

            publishEvent(EventType.Messaging_Transport_ConnectionClosed);

            ftpClient.disconnect();
        }
    }
    
    /**
     * This method will attempt to find the time stamp of the files in FTP server
     * and order list of files as per its time stamp. 
     * @param unorderedFiles
     * @return the ordered map of file names to time stamps, or an empty map if
     *         time stamps are unavailable
     */
    private HashMap<String, Long> createFileTimestampOrderedMap(String[] unorderedFiles){
    	HashMap<String, Long> fileTimestampMap = new HashMap<String, Long>();
    	// Timestamps need an FtpClientImpl; any other client yields an empty map and the default
    	// order.
    	if (!(ftpClient instanceof FtpClientImpl)) {
    		return fileTimestampMap;
    	}
    	FtpClientImpl ftpClientImpl = (FtpClientImpl) ftpClient;
    	String fileDir = ftpClientImpl.getSettings().getPickupDir();
    	for(String fileName:unorderedFiles){
    		// This makes one server request per listed file.
    		String timeStamp = ftpClientImpl.getHostFileModificationTime(fileDir,fileName);
    		if(StringUtil.isNullEmptyOrBlank(timeStamp)){
    			logger.warn("Cannot obtain time information from FTP server; Consumption will continue with default behavior.");
    			// This is all or nothing: one file without a timestamp discards every timestamp
    			// collected so far, so ordering is never partial.
    			fileTimestampMap.clear();
    			break;
    		} else {
    			// The stored value is in milliseconds, converted from the server's time string.
    			fileTimestampMap.put(fileName, ftpClientImpl.mdtmToMillis(timeStamp));
    		}    		
    	}    	
    	// The map is also empty when the listing had no files.
    	if (fileTimestampMap.isEmpty()){
    		return fileTimestampMap; 
    	}
    	// sort list of file names in an time order
    	 return sortFilesByTimestamp(fileTimestampMap);
    }
    
    /**
     * Sorts map object and returns ordered map in ascending order
     * @param map
     * @return the map ordered by ascending value
     */
    private HashMap sortFilesByTimestamp(HashMap map)
    {
        List timestampList = new LinkedList(map.entrySet());
        // This sorts ascending by timestamp. Collections.sort is stable, so equal timestamps keep
        // the source HashMap's iteration order, which is unspecified. Example: a=300, b=100, c=200
        // gives b, c, a.
        Collections.sort(timestampList, new Comparator()
        {
            @SuppressWarnings("unchecked")
            public int compare(Object o1, Object o2)
            {
                return ((Comparable) ((Map.Entry) (o1)).getValue()).compareTo(((Map.Entry) (o2)).getValue());
            }
        });
        // put it back into HashMap
        HashMap sortedHashMap = new LinkedHashMap();    // to keep order
        Iterator it = timestampList.iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry)it.next();
            sortedHashMap.put(entry.getKey(), entry.getValue());
        }
        // The LinkedHashMap is returned under a HashMap type; copying it into a plain HashMap
        // would lose the order.
        return sortedHashMap;
    }
    
    private HashSet<ConsumptionFileDescription> createConsumptionFileDescriptionSet(String[] listFiles){
    	// A plain HashSet guarantees no order; this is what poll() returns when not ordering by
    	// timestamp.
    	HashSet<ConsumptionFileDescription> files = new HashSet<ConsumptionFileDescription>(listFiles.length);
        for (String fileName : listFiles)
        {
            files.add(new ConsumptionFileDescription(fileName));
        }
        return files;
    }

}
