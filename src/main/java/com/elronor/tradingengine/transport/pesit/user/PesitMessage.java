/*
 * Holds the parameters and payload of one PeSIT file transfer or receipt and converts them to and
 * from flat string metadata maps. Every metadata read goes through getMetadata, which checks the
 * selected template map before currentMetadataMap. Every write goes through setMetadata, which
 * puts into currentMetadataMap only while that field is set. The build*Map methods point
 * currentMetadataMap at a fresh map, fill it from the fields and then clear it. Outbound,
 * buildPesitMessage reads the caller's map into the fields and derives record attributes, and
 * buildPesitOutboundMetadataMap writes them back under ".out" keys. Inbound, fields are set
 * through setters before prepareRecordAttributesForInbound and the inbound map builders write
 * ".in" keys.
 */
package com.elronor.tradingengine.transport.pesit.user;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.MetadataTemplateSettings;
import com.elronor.collaboration.transport.MetadataTemplateTransportHelper;
import com.elronor.tradingengine.transport.TransportClientUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.TransportMessageVisitor;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess.RecordAttributes;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess.RecordFormat;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileUtil;
import com.elronor.util.VirtualData;
import com.elronor.util.file.FileUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * PeSIT transport specific data carrier.
 */
public class PesitMessage extends TransportMessage {

	/**
	 * Counter name passed to FileUtil.checkFilenameLength when a FETCH file name is shortened to
	 * 76 characters.
	 */
	private static final String PESIT_FILE_NAME_COUNTER = "PeSITFileName";
	private static final Logger logger = Logger.getLogger(PesitMessage.class.getName());

	/**
	 * Payload; its length sizes the allocation in setPI41AndPI42Metadata, so it must be set before
	 * outbound metadata is built unless both allocation keys are supplied.
	 */
	private VirtualData data;

	/**
	 * Reverses the direction of the unicity string, suppresses RestartId and allows the
	 * negative-receipt fields to be read or exported.
	 */
	private boolean isReceipt;
	private boolean negativeResponse;
	/**
	 * Filled by buildPesitMessage from pesit.ack.FailureCode.out, which defaults to 0 when absent.
	 */
	private int negativeResponseErrorCode;
	private String negativeResponseDescription;
	/**
	 * When true, setPesitCompleteInboundMetadata rewrites senderID and receiverID before routing
	 * ids are looked up.
	 */
	private boolean isIntegration;
	/**
	 * Reported by isReceiptFromPolling only when isReceipt is also true.
	 */
	private boolean isReceiptFromPolling = false;
	/**
	 * Exported unchanged as pesit.response.from.fetch.action in the inbound metadata.
	 */
	private boolean isResponseFromFetch = false;

	private String senderID;
	private String receiverID;
	private int fileType;
	private String fileName;
	private int transferID;
	private int fileAttributes;
	private int dataEncoding;
	private int compressionType;
	private int priority;
	private int recordFormat;
	private int recordLength;
	private String fileLabel;
	private int allocationUnit;
	private int allocationSize;
	/**
	 * When defaulted by setDateParams, a 12-character yyMMddHHmmss string of the current local
	 * time.
	 */
	private String creationDateTime;
	private String originator;
	private String destination;
	private String serviceParam;
	/**
	 * Set by selectMetaDataTemplate, either to the file name or to the default template name, and
	 * exported as message.attributes.template.in.
	 */
	private String metadataTemplateName;

	
	/**
	 * Both attribute sets are null until prepareRecordAttributesForOutbound or
	 * prepareRecordAttributesForInbound runs; isFixedTransformation and setPI41AndPI42Metadata
	 * dereference them.
	 */
	private RecordAttributes localRecordAttributes;
	private RecordAttributes virtualRecordAttributes;
	/**
	 * Read before currentMetadataMap, so a key present in the template cannot be overridden by
	 * message metadata.
	 */
	private Map<String, String> metadataTemplateMap;
	/**
	 * Target of setMetadata and fallback source of getMetadata; while null, setMetadata does
	 * nothing.
	 */
	private Map<String, String> currentMetadataMap;

	private String actionType;
	/**
	 * Defaults to 1; setMetadataForMMD maps a metadata value of 0 to Integer.MAX_VALUE.
	 */
	private int maxXfersPerPollingInterval = 1;
	
	/**
	 * When true, the inbound serverId and callerId keys receive senderID and receiverID the other
	 * way round.
	 */
	private boolean isFetch = false;
	private String senderAppName;
	private String senderUser;
	private String receiverAppName;
	private String receiverUser; 

	/**
	 * Extra percentage added to the KB allocation size only when a record transformation is
	 * needed, for example 20 turns 2.93 KB into 3.516 and then 4.
	 */
	private int allocationSizePercentage = 0;

	/**
	 * Generate the unique ID
	 */
	String buildTransferUnicityString() {
		// For a receipt the originator and destination are taken from the opposite fields, so the
		// string is built in the direction of the transfer being acknowledged; empty originator or
		// destination fall back to the sender or receiver id.
		String fileOriginator, fileDestination;
		
		if (isReceipt) {
			fileOriginator = !StringUtil.isNullOrEmpty(destination) ? destination : receiverID;
			fileDestination = !StringUtil.isNullOrEmpty(originator) ? originator : senderID;   
		} else {
			fileOriginator = !StringUtil.isNullOrEmpty(originator) ? originator : senderID;
			fileDestination = !StringUtil.isNullOrEmpty(destination) ? destination : receiverID;  
		}
		
		// Example: non-receipt, originator empty, senderID "A", receiverID "B", fileName "f",
		// transferID 7 gives beautifyFilename of "A-B-" + beautifyFilename("f") + "-7".
		return TransportClientUtil.beautifyFilename(
			fileOriginator + "-" +
			fileDestination + "-" +
			TransportClientUtil.beautifyFilename(fileName) + "-" + transferID);
	}
	
	/**
	 * Used both as restartId in the inbound search map and as RestartId in inbound metadata, so
	 * the two must stay built the same way.
	 */
	public String buildUniqueID() {
		return "PESIT-" + buildTransferUnicityString();
	}
	
	public RecordAttributes getVirtualRecordAttributes() {
		return virtualRecordAttributes;
	}

	public RecordAttributes getLocalRecordAttributes() {
		return localRecordAttributes;
	}
	
	/* (non-Javadoc)
	 * @see com.elronor.tradingengine.transport.TransportMessage#getData()
	 */
	@Override
	public VirtualData getData() {
		return data;
	}

	/* (non-Javadoc)
	 * @see com.elronor.tradingengine.transport.TransportMessage#setData(com.elronor.util.VirtualData)
	 */
	@Override
	public void setData(VirtualData data) {
		this.data = data;
	}

	/* (non-Javadoc)
	 * @see com.elronor.tradingengine.transport.TransportMessage#accept(com.elronor.tradingengine.transport.TransportMessageVisitor)
	 */
	@Override
	public void accept(TransportMessageVisitor visitor) {
		visitor.visitPesitMessage(this);
	}

  /**
   * Writes only the basic inbound keys through the private overload, which clears
   * currentMetadataMap again afterwards.
   */
  Map<String, String> buildPesitInboundAttributesMap() {
    HashMap<String, String> map = new HashMap<String, String>();
    setPesitInboundMetadata(map);
    return map;
  }

	/**
	 * Build the search map for searching incoming pesit files
	 */
  Map<String, String> buildPesitInboundSearchMap() {
		// Single-entry map keyed restartId, matching the RestartId value written for non-receipt
		// inbound messages.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("restartId", buildUniqueID());
		return map;
	}
  
  /**
   * build extended metadata map for use with message delivery
   * @return map
   */
  public Map<String, String> buildPesitCompleteInboundMetadataMap() {
    HashMap<String, String> map = new HashMap<String, String>();
    // Pointed at the new map only for the duration of the call and then cleared, so later
    // setMetadata calls cannot write into the returned map.
    currentMetadataMap = map;
  	setPesitCompleteInboundMetadata();
  	currentMetadataMap = null;
    return map;
  }

  /**
   * Writes only while currentMetadataMap is set. In integration mode it changes senderID and
   * receiverID on the object itself, so a second call starts from the rewritten ids.
   */
  void setPesitCompleteInboundMetadata() {
  	
  	// The no-argument overload is used so the keys go into the map already selected by the caller.
  	setPesitInboundMetadata();
  	setMetadata("pesit.isAck.in", Boolean.toString(isReceipt));
  	
  	// Failure text is exported only for a receipt flagged negative; the error code is not exported
  	// here.
  	if (isReceipt && negativeResponse) {
  		setMetadata("pesit.ack.NegativeReceipt.in", Boolean.TRUE.toString());
  		setMetadata("pesit.ack.FailureText.in", negativeResponseDescription);
  	}
  	
  	// The file label takes precedence; the file name is used only when the label is null or empty.
  	setMetadata("ConsumptionFilename", !StringUtil.isNullOrEmpty(fileLabel) ? fileLabel : fileName);
  	
    if (logger.isDebugEnabled()) {
      logger.debug("Building PeSIT collaboration message with: "
          + " isIntegration=" + isIntegration() + ", senderID=" + senderID
          + ", receiverID=" + receiverID + ", destination=" + destination);
    }
    
    // Example: senderID "S", receiverID "R", destination "D" on a non-receipt becomes sender "R"
    // and receiver "D"; on a receipt the receiver becomes the empty string.
    if (isIntegration()) {
      senderID = receiverID;
      if (!isReceipt) {
        receiverID = destination;
      } else {
        receiverID = "";
      }
    }
    
    RoutingId receiverRoutingId = RoutingId.getRoutingId(receiverID);
    RoutingId senderRoutingId = RoutingId.getRoutingId(senderID);
    if (logger.isDebugEnabled()) {
      logger.debug("Pesit Message receiver route ID= "
          + RoutingId.getRoutingId(receiverID));
      logger.debug("Pesit Message sender route ID= "
          + RoutingId.getRoutingId(senderID));
    }

    // A null routing id from either lookup leaves both of its keys out of the map.
    if (receiverRoutingId != null) {
      setMetadata("ReceiverRoutingId", receiverRoutingId.getId());
      setMetadata("ReceiverRoutingIdType", receiverRoutingId.getType());
    }
    if (senderRoutingId != null) {
      setMetadata("SenderRoutingId", senderRoutingId.getId());
      setMetadata("SenderRoutingIdType", senderRoutingId.getType());
    }
  }
  
	/**
	 * The metadata map must not be null, because setDateParams reads currentMetadataMap directly
	 * before any null check. The map remains the current map after return.
	 */
	public void buildPesitMessage(Map<String, String> metadataMap) {
    currentMetadataMap = metadataMap;
    setDateParams();
		// With an empty map the identity and file fields keep their previous values, but record
		// attributes are still prepared and may come from the template map.
		if (metadataMap != null && metadataMap.size() > 0) {
			getPesitOutboundMetadata();
		}	
		// Derives recordFormat, recordLength and dataEncoding, overwriting any values set earlier
		// through setters.
		prepareRecordAttributesForOutbound();
		
		// A non-numeric pesit.ack.FailureCode.out makes Integer.valueOf throw
		// NumberFormatException out of this method.
		if (isReceipt && Boolean.valueOf(getMetadata("pesit.ack.NegativeReceipt.out", "false")).booleanValue()) {
			negativeResponse = true;
			negativeResponseErrorCode = Integer.valueOf(getMetadata("pesit.ack.FailureCode.out", "0")).intValue();
			negativeResponseDescription = getMetadata("pesit.ack.FailureText.out");
		}
	}
	
	/**
	 * Take the creation date and time from the metadata, defaulting to the current time.
	 */
	private void setDateParams() {
		// Reads the caller's map directly, not through getMetadata, so a template map cannot
		// supply this key.
		creationDateTime = currentMetadataMap.get("pesit.creation.datetime.out");
		if (StringUtil.isNullEmptyOrBlank(creationDateTime)) {
			SimpleDateFormat dateFormatter =
				new SimpleDateFormat("yyMMddHHmmss");
			creationDateTime = dateFormatter.format(new Date());
		}
	}

	private void getPesitOutboundMetadata() {
		
		senderID = getMetadata("pesit.callerId.out");
		receiverID = getMetadata("pesit.serverId.out");
		originator = getMetadata("pesit.originalSenderId.out");
		destination = getMetadata("pesit.finalDestinationId.out");
		// No default here: a missing or non-numeric transfer id makes Integer.parseInt throw
		// NumberFormatException.
		transferID = Integer.parseInt(getMetadata("pesit.transferId.out"));
		serviceParam = getMetadata("pesit.serviceParam.out");
		fileName = getMetadata("pesit.filename.out");
		fileLabel = getMetadata("pesit.filelabel.out");
		// Unparseable or absent values fall back to the defaults passed in: priority 1,
		// compression 0 and file type 0.
		priority = StringUtil.stringToInt(getMetadata("pesit.priority.out"), 1);
		compressionType = StringUtil.stringToInt(getMetadata("pesit.CompressionType.out"), 0);
		fileType = StringUtil.stringToInt(getMetadata("pesit.fileType.out"), 0);
		
		senderAppName = getMetadata("pesit.senderApplicationName.out");
		senderUser = getMetadata("pesit.senderUser.out");
		receiverAppName = getMetadata("pesit.receiverApplicationName.out");
		receiverUser = getMetadata("pesit.receiverUser.out");
	}
	
	/**
   * build extended metadata map for use with message delivery
   * @return map
   */
  public Map<String, String> buildPesitOutboundMetadataMap() {
    HashMap<String, String> map = new HashMap<String, String>();
    // Same pattern as the inbound builder: fill a fresh map, then clear currentMetadataMap so the
    // returned map is no longer written.
    currentMetadataMap = map;
    setPesitOutboundMetadata();
    currentMetadataMap = null;
    return map;
  }
	

	private void setPesitOutboundMetadata() {
		setMetadata("pesit.isAck.out", Boolean.toString(isReceipt));
		setMetadata("pesit.transferId.out", String.valueOf(transferID));
		setMetadata("pesit.isCompressed.out", Boolean.toString(isCompressed()));
		setMetadata("pesit.CompressionType.out", String.valueOf(compressionType));
		setMetadata("pesit.serverId.out", receiverID);
		setMetadata("pesit.callerId.out", senderID);
		setMetadata("pesit.originalSenderId.out", originator);
		setMetadata("pesit.finalDestinationId.out", destination);
		setMetadata("pesit.filename.out", fileName);
		setMetadata("pesit.filelabel.out", fileLabel);
		setMetadata("pesit.recordFormat.out", String.valueOf(recordFormat));
		setMetadata("pesit.recordLength.out", String.valueOf(recordLength));
		setMetadata("pesit.serviceParam.out", serviceParam);
		setMetadata("pesit.priority.out", String.valueOf(priority));
		setMetadata("pesit.fileEncoding.out", String.valueOf(dataEncoding));
		setMetadata("pesit.fileType.out", String.valueOf(fileType));
		// Record attributes must be prepared first; a null attribute set is simply skipped.
		setRecordAttributesMetadata();
		// When called from buildPesitOutboundMetadataMap the new map has no allocation keys yet,
		// so only the template map can make the check see supplied values.
		setPI41AndPI42Metadata();
		// Written after the computation so the exported values reflect it.
		setMetadata("pesit.allocationUnit.out", String.valueOf(allocationUnit));
		setMetadata("pesit.allocationSize.out", String.valueOf(allocationSize));
	}

	/**
	 * Compute allocation unit and size from the data length unless both are already given.
	 */
	private void setPI41AndPI42Metadata() {
		// Computation happens only when both keys are blank; if either is present, the current
		// allocationUnit and allocationSize fields are exported unchanged.
		if (StringUtil.isNullEmptyOrBlank(getMetadata("pesit.allocationUnit.out")) &&
				StringUtil.isNullEmptyOrBlank(getMetadata("pesit.allocationSize.out"))) {
			if (isFixedTransformation()) {
				allocationUnit = 1;
				// Unit 1 counts records, for example 1000 bytes with a record length of 80 gives
				// ceil(12.5) = 13.
				allocationSize = (int) Math.ceil((double)data.length()/localRecordAttributes.getRecLen());
			}else {
				// Unit 0 counts kilobytes, for example 3000 bytes gives ceil(2.93) = 3 without a
				// transform and 4 with allocationSizePercentage 20.
				allocationUnit = 0;
				if(!RecordFileUtil.needTransform(virtualRecordAttributes,
						localRecordAttributes))
					allocationSize = (int) Math.ceil(data.length()/1024.0);
				else
					allocationSize = (int) Math.ceil((data.length()/1024.0)*
							(1.0+allocationSizePercentage/100.0));
			}
		}
	}

	/**
	 * True only when both the local and the virtual format are fixed, text or binary in any
	 * combination; both attribute sets must be non-null.
	 */
	private boolean isFixedTransformation() {
		return (RecordFormat.FIXED_TEXT.equals(localRecordAttributes.getRecFmt()) ||
				RecordFormat.FIXED_BINARY.equals(localRecordAttributes.getRecFmt())) &&
			   (RecordFormat.FIXED_TEXT.equals(virtualRecordAttributes.getRecFmt()) ||
					RecordFormat.FIXED_BINARY.equals(virtualRecordAttributes.getRecFmt()));
	}

  /**
   * Temporarily redirects writes to the given map and clears currentMetadataMap afterwards.
   */
  private void setPesitInboundMetadata(HashMap<String, String> map) {
    currentMetadataMap = map;
  	setPesitInboundMetadata();
    currentMetadataMap = null;
  }

  private void setPesitInboundMetadata() {
  	setMetadata("pesit.isAck.in", Boolean.toString(isReceipt));
  	setMetadata("pesit.transferId.in", String.valueOf(transferID));
		setMetadata("pesit.isCompressed.in", Boolean.toString(isCompressed()));
		setMetadata("pesit.CompressionType.in", String.valueOf(compressionType));
		// For a fetch the local side is the caller, so serverId takes senderID and callerId takes
		// receiverID.
		if (isFetch) {
			setMetadata("pesit.serverId.in", senderID);
			setMetadata("pesit.callerId.in", receiverID);
		}
		else {
			setMetadata("pesit.serverId.in", receiverID);
			setMetadata("pesit.callerId.in", senderID);
		}
		setMetadata("pesit.originalSenderId.in", originator);
		setMetadata("pesit.finalDestinationId.in", destination);
		setMetadata("pesit.creation.datetime.in", creationDateTime);
		setMetadata("pesit.filename.in", fileName);
		setMetadata("pesit.filelabel.in", fileLabel);
		setMetadata("pesit.recordLength.in", String.valueOf(recordLength));
		setMetadata("pesit.recordFormat.in", String.valueOf(recordFormat));
		setMetadata("pesit.serviceParam.in", serviceParam);
		setMetadata("pesit.priority.in", String.valueOf(priority));
		setMetadata("pesit.fileEncoding.in", String.valueOf(dataEncoding));
		setMetadata("pesit.fileType.in", String.valueOf(fileType));
		setMetadata("pesit.allocationUnit.in", String.valueOf(allocationUnit));
		setMetadata("pesit.allocationSize.in", String.valueOf(allocationSize));
		
		/* get restartID from unique string of the message. */
		if(!isReceipt)
			setMetadata("RestartId", buildUniqueID());		
		// May be written as null when no template has been selected.
		setMetadata("message.attributes.template.in", metadataTemplateName);
		setMetadata("pesit.response.from.fetch.action", Boolean.toString(isResponseFromFetch));
		
		setMetadata("pesit.senderApplicationName.in", senderAppName);
		setMetadata("pesit.senderUser.in", senderUser);
		setMetadata("pesit.receiverApplicationName.in", receiverAppName);
		setMetadata("pesit.receiverUser.in", receiverUser);
		if (logger.isDebugEnabled()){
			logger.debug("Added following metadata: SAPPL: pesit.senderApplicationName.in; SUSER: pesit.senderUser.in; RAPPL: pesit.receiverApplicationName.in; RUSER: pesit.receiverUser.in");
		}
		setRecordAttributesMetadata();
	}

	/**
	 * @return if the file is compressed.
	 */
	boolean isCompressed() {
		return compressionType != 0;
	}

	/* ---------- Member access below this line  ---------- */

	public boolean isReceipt() {
		return isReceipt;
	}

	public void setReceipt(boolean isReceipt) {
		this.isReceipt = isReceipt;
	}

	public boolean isNegativeResponse() {
		return negativeResponse;
	}

	public void setNegativeResponse(boolean negativeResponse) {
		this.negativeResponse = negativeResponse;
	}

	public int getNegativeResponseErrorCode() {
		return negativeResponseErrorCode;
	}

	public void setNegativeResponseErrorCode(int negativeResponseErrorCode) {
		this.negativeResponseErrorCode = negativeResponseErrorCode;
	}

	public String getNegativeResponseDescription() {
		return negativeResponseDescription;
	}

	public void setNegativeResponseDescription(String negativeResponseDescription) {
		this.negativeResponseDescription = negativeResponseDescription;
	}

	public boolean isIntegration() {
		return isIntegration;
	}

	public void setIntegration(boolean isIntegration) {
		this.isIntegration = isIntegration;
	}

	public String getSenderID() {
		return senderID;
	}

	public void setSenderID(String senderID) {
		this.senderID = senderID;
	}

	public String getReceiverID() {
		return receiverID;
	}

	public void setReceiverID(String receiverID) {
		this.receiverID = receiverID;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getTransferID() {
		return transferID;
	}

	public void setTransferID(int transferID) {
		this.transferID = transferID;
	}

	public int getFileAttributes() {
		return fileAttributes;
	}

	public void setFileAttributes(int fileAttributes) {
		this.fileAttributes = fileAttributes;
	}

	public int getDataEncoding() {
		return dataEncoding;
	}

	public void setDataEncoding(int dataEncoding) {
		this.dataEncoding = dataEncoding;
	}

	public int getCompressionType() {
		return compressionType;
	}

	public void setCompressionType(int compressionType) {
		this.compressionType = compressionType;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getRecordFormat() {
		return recordFormat;
	}

	public void setRecordFormat(int recordFormat) {
		this.recordFormat = recordFormat;
	}

	public int getRecordLength() {
		return recordLength;
	}

	public void setRecordLength(int recordLength) {
		this.recordLength = recordLength;
	}

	public String getFileLabel() {
		return fileLabel;
	}

	public void setFileLabel(String fileLabel) {
		this.fileLabel = fileLabel;
	}

	public int getAllocationUnit() {
		return allocationUnit;
	}

	public void setAllocationUnit(int allocationUnit) {
		this.allocationUnit = allocationUnit;
	}

	public int getAllocationSize() {
		return allocationSize;
	}

	public void setAllocationSize(int allocationSize) {
		this.allocationSize = allocationSize;
	}

	public String getCreationDateTime() {
		return creationDateTime;
	}

	public void setCreationDateTime(String creationDateTime) {
		this.creationDateTime = creationDateTime;
	}

	public String getOriginator() {
		return originator;
	}

	public void setOriginator(String originator) {
		this.originator = originator;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getServiceParam() {
		return serviceParam;
	}

	public void setServiceParam(String serviceParam) {
		this.serviceParam = serviceParam;
	}

	public String getSenderAppName() {
		return senderAppName;
	}
	
	public void setSenderAppName(String senderAppName) {
		this.senderAppName = senderAppName;
	}
	
	public String getSenderUser() {
		return senderUser;
	}
	
	public void setSenderUser(String senderUser) {
		this.senderUser = senderUser;
	}
	
	public String getReceiverAppName() {
		return receiverAppName;
	}
	
	public void setReceiverAppName(String receiverAppName) {
		this.receiverAppName = receiverAppName;
	}
	
	public String getReceiverUser() {
		return receiverUser;
	}
	
	public void setReceiverUser(String receiverUser) {
		this.receiverUser = receiverUser;
	}
	
	/**
	 * Each value comes from the template map first, then from the current map;
	 * PesitRecordAttributes interprets the raw strings, null included.
	 */
	private RecordAttributes getLocalRecordAttributesFromMetadata() {
		String recFmtS = getMetadata("LocalFileRecordFormat");
		String recLenS = getMetadata("LocalFileRecordLength");
		String paddingCodeS = getMetadata("LocalFilePaddingChar");
		String charSet = getMetadata("LocalFileCharSet");
		return PesitRecordAttributes.buildFromMetadata(recFmtS, recLenS, paddingCodeS, charSet);
	}

	private RecordAttributes getVirtualRecordAttributesFromMetadata() {
		String recFmtS = getMetadata("VirtualFileRecordFormat");
		String recLenS = getMetadata("VirtualFileRecordLength");
		String paddingCodeS = getMetadata("VirtualFilePaddingChar");
		String charSet = getMetadata("VirtualFileCharSet");

		return PesitRecordAttributes.buildFromMetadata(recFmtS, recLenS, paddingCodeS, charSet);
	} 
	
	/**
	 * Null attributes leave the map untouched; the charset key is written only when a charset is
	 * present.
	 */
	private void setLocalRecordAttributesMetadata() {
		if (localRecordAttributes == null) {
			return;
		}
		setMetadata("LocalFileRecordFormat",localRecordAttributes.getRecFmt().name());
		setMetadata("LocalFileRecordLength",String.valueOf(localRecordAttributes.getRecLen()));
		setMetadata("LocalFilePaddingChar",String.valueOf(localRecordAttributes.getPaddingCode()));
		String s;
		if ((s = localRecordAttributes.getCharSet()) != null) {
			setMetadata("LocalFileCharSet", s);
		}
	}
	
	private void setVirtualRecordAttributesMetadata() {
		if (virtualRecordAttributes == null) {
			return;
		}
		setMetadata("VirtualFileRecordFormat",virtualRecordAttributes.getRecFmt().name());
		setMetadata("VirtualFileRecordLength",String.valueOf(virtualRecordAttributes.getRecLen()));
		setMetadata("VirtualFilePaddingChar",String.valueOf(virtualRecordAttributes.getPaddingCode()));
		String s;
		if ((s = virtualRecordAttributes.getCharSet()) != null) {
			setMetadata("VirtualFileCharSet", s);
		}
	} 
	
	private void setRecordAttributesMetadata() {
		setLocalRecordAttributesMetadata();
		setVirtualRecordAttributesMetadata();
	}
	
	/**
	 * Gaps are filled in order: the legacy pesit.recordLength.out (default 32000) and
	 * pesit.fileEncoding.out fill the local attributes, and the local attributes fill the virtual
	 * ones. The protocol values then come from the virtual attributes alone.
	 */
	private void prepareRecordAttributesForOutbound() {
		localRecordAttributes = getLocalRecordAttributesFromMetadata();
		virtualRecordAttributes = getVirtualRecordAttributesFromMetadata();
		
		int compatRecordLength = StringUtil.stringToInt(getMetadata("pesit.recordLength.out"), 32000);
		String compatFileEncoding = getMetadata("pesit.fileEncoding.out");
		RecordAttributes compatRecordAttributes = 
			PesitRecordAttributes.buildFromFileEncodingString(compatFileEncoding, compatRecordLength);
		
		localRecordAttributes = PesitRecordAttributes.promoteMissingMembers(compatRecordAttributes, localRecordAttributes);
		virtualRecordAttributes = PesitRecordAttributes.promoteMissingMembers(localRecordAttributes, virtualRecordAttributes);
		
		recordFormat = PesitRecordAttributes.getProtocolRecordFormat(virtualRecordAttributes);
		recordLength = PesitRecordAttributes.getProtocolRecordLength(virtualRecordAttributes);
		dataEncoding = PesitRecordAttributes.getProtocolDataEncoding(virtualRecordAttributes);
	} 
	
	/**
	 * Reverse of the outbound order; recordFormat, recordLength and dataEncoding must already hold
	 * the values received from the protocol, because they override the virtual attributes.
	 */
	public void prepareRecordAttributesForInbound() {
		localRecordAttributes = getLocalRecordAttributesFromMetadata();
		virtualRecordAttributes = getVirtualRecordAttributesFromMetadata();
		
		// regenerate virtual record attributes based on information received from pesit variables
		virtualRecordAttributes = PesitRecordAttributes.buildFromProtocolParameters(
				virtualRecordAttributes, 
				recordFormat, 
				recordLength, 
				dataEncoding);
		
		// fill members missing from the local attributes with the virtual ones
		localRecordAttributes = PesitRecordAttributes.promoteMissingMembers(virtualRecordAttributes, localRecordAttributes);
	} 

	/**
	 * Returns false only when the policy is "always" and no template exists under the file name. A
	 * blank policy returns true and keeps any previously selected template map.
	 */
	public boolean selectMetaDataTemplate(ExchangePoint ep) {
	  // add metadatatemplate information, if defined for this file.
		MetadataTemplateSettings metadataTemplateSettings = 
		  MetadataTemplateTransportHelper.getMetadaTemplateSettings(ep);
	  String policy = metadataTemplateSettings.getMetadataTemplatePolicy();
		if (StringUtil.isNullEmptyOrBlank(policy)) {
			return true;
		}			
		metadataTemplateMap = null;
		// With "ifKnown", or any other non-blank policy, a missing template falls through to the
		// default template. The template name stays set to the file name when neither is found.
		if (policy.equals("always") || policy.equals("ifKnown")) {
			setMetadataTemplateName(getFileName());
			metadataTemplateMap = MetadataTemplateTransportHelper.getMetadata(getMetadataTemplateName());
			if (metadataTemplateMap == null && policy.equals("always")) {
				return false;
			}
		}
				
		if (metadataTemplateMap == null 
				&& !StringUtil.isNullEmptyOrBlank(metadataTemplateSettings.getDefaultMetadataTemplate())) {
			// The warning names the file name even when the policy was neither "always" nor
			// "ifKnown" and no lookup by file name was made.
			logger.warn("Specified metadata template '" + getFileName() + "' not found, " +
					"applying default metadata template '" + metadataTemplateSettings.getDefaultMetadataTemplate() + "'");
			
			metadataTemplateMap = MetadataTemplateTransportHelper
				.getMetadata(metadataTemplateSettings.getDefaultMetadataTemplate());
			setMetadataTemplateName(metadataTemplateSettings.getDefaultMetadataTemplate());
		}
		return true;
	}

	String getMetadataTemplateName() {
		return metadataTemplateName;
	}

	void setMetadataTemplateName(String metadataTemplateName) {
		this.metadataTemplateName = metadataTemplateName;
	}

	/**
	 * Template values win over message values; null is returned when neither map holds the key.
	 */
	private String getMetadata(String name) {
		String s = null;
		if (metadataTemplateMap != null) {
			s = metadataTemplateMap.get(name);
		}
		if (s == null && currentMetadataMap != null) {
			s = currentMetadataMap.get(name);
		}
		return s;
	}
	
	/**
	 * The default replaces only null; an empty string is returned as is.
	 */
	private String getMetadata(String name, String defaultValue) {
		String value = getMetadata(name);
		return (value != null) ? value : defaultValue;
	}
	
	private void setMetadata(String name, String value) {
		if (currentMetadataMap != null) {
			currentMetadataMap.put(name, value);
		}
	}		
	
	/**
	 * Only a FETCH action, compared case-insensitively, is validated and read. Any other action
	 * only records actionType, and a missing Action leaves everything unchanged.
	 */
	public void setMetadataForMMD(Message message) throws TransportException {
		
 		this.actionType = message.getMetadata("Action");
		if (this.actionType == null) return;
		
		if (this.actionType.equalsIgnoreCase("FETCH")) {
			String errorText = null;
			
			try {
				String pesitMetadata = message.getMetadata("pesit.fileType");
				// errorText is set before each parse so the catch block reports the key whose
				// value failed to parse.
				errorText =  "Unexpected value \"" + pesitMetadata + "\" for " +
				"pesit.fileType" + " metadata. The value must be a number greater or equal to 0.";
				// A blank or missing value means file type 0; negative numbers are rejected just
				// below.
				this.fileType = !StringUtil.isNullEmptyOrBlank(pesitMetadata) ? Integer.valueOf(pesitMetadata).intValue() : 0;
				if (this.fileType < 0) {
					throw (new PesitFatalTransportException(errorText)); 
				}
				
				String maxXFers = message.getMetadata("pesit.max.xfers.per.polling.interval");
				errorText = "Unexpected value \"" + maxXFers + "\" for " +
					"pesit.max.xfers.per.polling.interval" + " metadata. The value must be a number greater or equal to 0.";
				// 0 means no limit; a missing value means one transfer
				this.maxXfersPerPollingInterval = !StringUtil.isNullEmptyOrBlank(maxXFers) ? 
						Integer.valueOf(maxXFers).intValue() != 0 ? Integer.valueOf(maxXFers).intValue() : Integer.MAX_VALUE : 1;
				// Examples: "5" gives 5, "0" gives Integer.MAX_VALUE, blank gives 1, "-2" raises
				// the fatal exception.
				if (this.maxXfersPerPollingInterval < 0) {
					throw (new PesitFatalTransportException(errorText)); 
				}
			} catch (NumberFormatException e) {
				throw (new PesitFatalTransportException(errorText)); 
			}
			
			// the FETCH action requires a file name for the F.SELECT request
			this.fileName = message.getMetadata("pesit.filename");
			// A null or blank name fails before the length check is applied.
			if (StringUtil.isNullEmptyOrBlank(fileName)) { 
				errorText = "Parameter fileName is required for the F.SELECT PeSIT service";
				throw (new PesitFatalTransportException(errorText));
			}
			
			// limit the file name to 76 characters
			this.fileName = FileUtil.checkFilenameLength(fileName, 76, PESIT_FILE_NAME_COUNTER); 
		}
	}
	
	public String getActionType() {
		return this.actionType;
	}
	
	public void setActionType(String actionType) {
		this.actionType = actionType;
	}
	
	public boolean isReceiptFromPolling() {
		// False for any non-receipt, whatever was passed to setReceiptFromPolling.
		return isReceipt && isReceiptFromPolling;
	}
	
	public void setReceiptFromPolling(boolean receiptFromPolling) {
		this.isReceiptFromPolling = receiptFromPolling;
	}
	
	public void setResponseFromFetch(boolean responseFromFetch) {
		this.isResponseFromFetch = responseFromFetch;
	}
	
	public int getMaxXfersPerPollingInterval() {
		return maxXfersPerPollingInterval;
	}

	public void setMaxXfersPerPollingInterval(int maxXfersPerPollingInterval) {
		this.maxXfersPerPollingInterval = maxXfersPerPollingInterval;
	}
	
	/**
	 * Changes only how the inbound serverId and callerId keys are filled.
	 */
	public void setFetch(boolean isFetch) {
		this.isFetch = isFetch;	
	}

	/**
	 * Used only for non-fixed transfers that need a record transformation; the percentage divided
	 * by 100.0 is a floating-point factor.
	 */
	public void setAllocationSizePercentage(int allocationSizePercentage) {
		this.allocationSizePercentage = allocationSizePercentage;
	}
}
