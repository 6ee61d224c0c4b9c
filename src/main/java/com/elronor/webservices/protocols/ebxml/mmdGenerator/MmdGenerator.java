/*
 * Builds ebXML message-metadata (MMD) XML files from a CPA document by filling text templates with
 * values read from the CPA and from command-line or UI arguments. Arguments are parsed first, then
 * the CPA is loaded as a DOM, the sender and receiver parties are fixed, and the templates are
 * read from disk. Each sending role's actions are then expanded into numbered entries in shared
 * maps, which the template filler turns into one MMD per action plus a ping and a status-request
 * document. The command line runs all steps at once, the UI stops after the setup half until a
 * sender is chosen through setNamesAndFinish, and findMmdsForDisplay runs the same steps on a CPA
 * fetched by id and returns the maps without writing files; mmdFiles and mmdId are never reset, so
 * a second run on one instance appends further documents and keeps counting ids.
 */
package com.elronor.webservices.protocols.ebxml.mmdGenerator;

import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.VirtualDataInputStreamFreeing;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAExporter;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAExporterException;
import com.elronor.xml.util.XMLDomDocumentFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * MMD Generator class.  This class
 * does all of the work in creating MMD messages.
 *
 */
public class MmdGenerator {

	private static final Logger logger = Logger.getLogger(MmdGenerator.class);

	/**
	 * Namespace used for every element lookup and also for every attribute read; getAttributeNS
	 * with it only finds namespace-qualified attributes and returns an empty string when the
	 * attribute is absent.
	 */
	private static final String CPA_URI = "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd";
	private static final String MMD_TEMPLATE_LOCATION = "../conf/ebXML/templates/mmdTemplate.xml";
	private static final String MESSAGING_CHARS_TEMPLATE_LOCATION = "../conf/ebXML/templates/messagingCharacteristics.xml";
	private static final String PING_TEMPLATE_LOCATION = "../conf/ebXML/templates/pingTemplate.xml";
	private static final String MSR_TEMPLATE_LOCATION = "../conf/ebXML/templates/messageStatusRequest.xml";
	private static final String PAYLOAD_LOCATION = "../conf/ebXML/templates/testPayload.xml";

	/**
	 * Number written into each action MMD's %mmdId% placeholder; it starts at 1 and is incremented
	 * once per filled MMD, so ids run 1 to numbMmds on a first run.
	 */
	private int mmdId;
	/**
	 * Count of action MMDs, equal to the summed CanSend counts of all sending roles; set by
	 * determineCollaborationRoles and used to bound the fill loop and the single-MMD search.
	 */
	private int numbMmds;
	/**
	 * Set by startUI; it switches off the required-argument check, the command-line messaging
	 * values and the matching of the from party against the CPA.
	 */
	private boolean isUI;
	/**
	 * Cleared by setMessagingCharacteristicsUI so the UI path keeps the values supplied there
	 * instead of applying the defaults.
	 */
	private boolean useDefaultMessageChars;
	/**
	 * True when any of -s, -a or -p was given, in which case -s and -a are both required and only
	 * the matching action MMD is written.
	 */
	private boolean generateOneMmd;

	private Element cpa;

	private File outputDir;

	/**
	 * Keyed by the option flags "-s", "-a" and "-p"; any entry here selects single-MMD mode.
	 */
	private Map<String, String> singleMmdValues;
	/**
	 * Values shared by every generated document, keyed by the placeholder name without its percent
	 * signs, such as "from" for %from%; it also holds the raw MMD template under "mmdFileString"
	 * until the fill removes that key.
	 */
	private Map<String, String> mmdLikeInfo = new HashMap<String, String>();
	/**
	 * Per-MMD values keyed by name plus MMD index, for example "action3" or "service3".
	 */
	private Map<String, String> mmdUniqueInfo = new HashMap<String, String>();
	/**
	 * Holds the per-index optional XML fragments (for example "ackRequested2") and the four
	 * boolean values under keys ending in "Value" that are substituted into those fragments.
	 */
	private Map<String, String> reliableMessagingInfo = new HashMap<String, String>();
	/**
	 * The four fragment lines from the messaging-characteristics template, each prefixed with a
	 * newline and tab.
	 */
	private Map<String, String> reliableMessagingTemplate = new HashMap<String, String>();

	/**
	 * Ping and status-request templates; fillInLikeMmdInfo replaces their shared placeholders in
	 * place.
	 */
	private String pingTemplate;
	private String msrTemplate;

	/**
	 * Filled documents in output order: the action MMDs by index, then the ping, then the status
	 * request.
	 */
	private List<String> mmdFiles = new ArrayList<String>();

	/**
	 * Constructor.  Initializes the mmdId, useDefaultMessageChars,
	 * generateOneMmd, and singleMmdValues data members.
	 */
	public MmdGenerator() {
		mmdId = 1;
		useDefaultMessageChars = true;
		isUI = false;
		generateOneMmd = false;
		singleMmdValues = new HashMap<String, String>();
	}

	/**
	 * Used by the command line to create the MMDs in one run.
	 *
	 * @param args arguments given to the MMD Generator
	 * @throws MmdGeneratorException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public void startCmdLine(String[] args) throws MmdGeneratorException, IOException, ParserConfigurationException, SAXException {
		// Argument validation has to come first because it sets the output folder, the from party
		// and the messaging values that the later steps read.
		readInCpa(validateArgsAndReturnCpa(args));
		startExecute();
		finishExecute();
	}

	/**
	 * Used by the UI to start the creation of MMDs.  This doesn't finish all
	 * of the execution because a 'fromRole' selection still needs to be made
	 * by the user.
	 *
	 * @param args arguments given to the MMD Generator
	 * @throws MmdGeneratorException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public void startUI(String[] args) throws MmdGeneratorException, IOException, ParserConfigurationException, SAXException {
		isUI = true;
		// Converts the UI's positional values into flag pairs so the same parser can be used, e.g.
		// {cpa, out, svc, act} becomes {-f, cpa, -o, out, -s, svc, -a, act}.
		String[] commandLineLikeArgs = makeCmdLineArgs(args);
		readInCpa(validateArgsAndReturnCpa(commandLineLikeArgs));
		startExecute();
	}

	/**
	 * Order matters: the cpa id and parties need the parsed CPA, and the MMD template and
	 * messaging fragments must be loaded before determineCollaborationRoles copies fragments and
	 * fillInTemplate substitutes into them.
	 */
	private void startExecute() throws MmdGeneratorException, IOException {
		setCpaId();
		setPartyInfo();
		readInMmdTemplate();
		readInPingTemplate();
		readInMsrTemplate();
		readInMessagingCharacteristics();
	}

	/**
	 * Finishes the execution of the MMD Generator.  This is called automatically
	 * from the command line version but from the UI version must be called
	 * manully through {@link #setNamesAndFinish(String) setNamesAndFinish}
	 *
	 * @throws MmdGeneratorException
	 * @throws IOException
	 */
	private void finishExecute() throws MmdGeneratorException, IOException {
		// Payload values must be stored before the fill, and determineCollaborationRoles must set
		// numbMmds and the per-index entries before fillInTemplate reads them.
		setPayloadInfo();
		determineCollaborationRoles();
		fillInTemplate();
		outputMmds();
	}

	/**
	 * Splits the MMD index space into one contiguous range per sending role, one index per CanSend
	 * in that role. Each from role is paired with the to role sharing its ProcessSpecification
	 * uuid, and both PartyInfo elements must hold the same nonzero number of CollaborationRole
	 * elements.
	 */
	private void determineCollaborationRoles() throws MmdGeneratorException {
		Map<String, Element> partyInfos = getPartyInfos();
		NodeList toCollabRoles = partyInfos.get("toParty").getElementsByTagNameNS(CPA_URI, "CollaborationRole");
		NodeList fromCollabRoles = partyInfos.get("fromParty").getElementsByTagNameNS(CPA_URI, "CollaborationRole");

		if (toCollabRoles.getLength() == 0 || fromCollabRoles.getLength() == 0) {
			throw new MmdGeneratorException("Error parsing CPA.  CPA has no CollaborationRole elements.");
		}

		if (toCollabRoles.getLength() != fromCollabRoles.getLength()) {
			throw new MmdGeneratorException("Error Parsing CPA.  There must be the same "+
					"amount of CollaborationRole elements in each of the PartyInfo elements");
		} else {
			// Worked example: if the first from role has 3 CanSend elements and the second has 2,
			// the ranges are [0,3) and [3,5) and numbMmds becomes 5.
			int start = 0;
			int end = 0;
			for (int index = 0; index < fromCollabRoles.getLength(); index++) {
				Element fromCollabRole = (Element)fromCollabRoles.item(index);
				int position = findMatchingCollaborationRole(fromCollabRole, toCollabRoles);
				if (position == -1) {
					throw new MmdGeneratorException("Collaboration roles in CPA do not match correctly in both PartyInfo elements");
				} else {
					Element toMatchingCollabRole = (Element)toCollabRoles.item(position);

					// setAction writes the action names and returns their count, which fixes this
					// role's range end for the role, service and messaging setters that follow.
					int numbActions = setAction(fromCollabRole, start);
					end = start+numbActions;
					setRole(fromCollabRole, toMatchingCollabRole, start, end);
					setService(fromCollabRole, start, end);
					setReliableMessaging(partyInfos,index,  start, end);
					start = end;
				}
			}
			numbMmds = end;
		}
	}

	/**
	 * Fills the four optional fragment entries for indices start to end-1 from the sender's
	 * DeliveryChannel that this role's first ChannelId names.
	 */
	private void setReliableMessaging(Map<String, Element> partyInfos, int index, int start, int end) {
		boolean found = false;
		Element fromPartyInfo = partyInfos.get("fromParty");
		// Re-fetching the role by index works because this NodeList has the same document order as
		// the one iterated in determineCollaborationRoles.
		Element fromCollabRole = (Element)fromPartyInfo.getElementsByTagNameNS(CPA_URI, "CollaborationRole").item(index);
		Element channelId = (Element)fromCollabRole.getElementsByTagNameNS(CPA_URI, "ChannelId").item(0);
		String channelIdString = channelId.getTextContent();
		NodeList deliveryChannels = fromPartyInfo.getElementsByTagNameNS(CPA_URI, "DeliveryChannel");
		// Only the first DeliveryChannel whose channelId matches the role's first ChannelId is
		// used. If none matches, every reliable-messaging line in this range is left empty.
		for (int i = 0; i < deliveryChannels.getLength() && !found; i++) {
			Element deliveryChannel = (Element)deliveryChannels.item(i);
			found = channelIdString.equals(deliveryChannel.getAttributeNS(CPA_URI, "channelId"));
			if (found) {
				setMessagingCharacteristics(deliveryChannel, start, end);
			}
		}
		if (!found) {
			for (int i = start; i < end; i++) {
				reliableMessagingInfo.put("syncReply" + i, "");
				reliableMessagingInfo.put("ackRequested" + i, "");
				reliableMessagingInfo.put("ackSigRequested" + i, "");
				reliableMessagingInfo.put("dupElimination" + i, "");
			}
		}
	}

	/**
	 * Stores UI-chosen values in the order syncReply, ackRequested, ackSigRequested,
	 * dupElimination; the array needs at least four elements and the values are not checked to be
	 * booleans. They must be set before setNamesAndFinish, since fillInTemplate reads them there.
	 */
	public void setMessagingCharacteristicsUI(String[] messageValues) {
		reliableMessagingInfo.put("syncReplyValue", messageValues[0]);
		reliableMessagingInfo.put("ackRequestedValue", messageValues[1]);
		reliableMessagingInfo.put("ackSigRequestedValue", messageValues[2]);
		reliableMessagingInfo.put("dupEliminationValue", messageValues[3]);
		useDefaultMessageChars = false;
	}

	/**
	 * For every index in the range, a fragment is included only when the channel's attribute calls
	 * for it: syncReplyMode "none" adds the syncReply fragment, and "perMessage" adds each of the
	 * other three; otherwise the entry is empty and its marker is removed from the MMD.
	 */
	private void setMessagingCharacteristics(Element deliveryChannel, int start, int end) {
		Element messagingCharacteristics = (Element)deliveryChannel.getElementsByTagNameNS(CPA_URI, "MessagingCharacteristics").item(0);
		String syncReply = messagingCharacteristics.getAttributeNS(CPA_URI, "syncReplyMode");
		String ackRequested = messagingCharacteristics.getAttributeNS(CPA_URI, "ackRequested");
		String ackSigRequested = messagingCharacteristics.getAttributeNS(CPA_URI, "ackSignatureRequested");
		String dupElimination = messagingCharacteristics.getAttributeNS(CPA_URI, "duplicateElimination");
		for (int i = start; i < end; i++) {
			if (syncReply.equalsIgnoreCase("none")) {
				// The ping setting is overwritten on every iteration and for every role, so the
				// last role processed with a nonempty range decides %pingSyncReply%.
				mmdLikeInfo.put("pingSyncReply", "false");
				reliableMessagingInfo.put("syncReply" + i, reliableMessagingTemplate.get("syncReply"));

			} else {
				mmdLikeInfo.put("pingSyncReply", "true");
				reliableMessagingInfo.put("syncReply" + i, "");
			}

			if (ackRequested.equalsIgnoreCase("perMessage")) {
				reliableMessagingInfo.put("ackRequested" + i, reliableMessagingTemplate.get("ackRequested"));
			} else {
				reliableMessagingInfo.put("ackRequested" + i, "");
			}

			if (ackSigRequested.equalsIgnoreCase("perMessage")) {
				reliableMessagingInfo.put("ackSigRequested" + i, reliableMessagingTemplate.get("ackSigRequested"));
			} else {
				reliableMessagingInfo.put("ackSigRequested" + i, "");
			}

			if (dupElimination.equalsIgnoreCase("perMessage")) {
				reliableMessagingInfo.put("dupElimination" + i, reliableMessagingTemplate.get("dupElimination"));
			} else {
				reliableMessagingInfo.put("dupElimination" + i, "");
			}
		}
	}

	/**
	 * Returns the sender and receiver PartyInfo under "fromParty" and "toParty". The first PartyId
	 * in the document is compared, ignoring case, with the stored "from" name; on a match the
	 * first PartyInfo is the sender, otherwise the second is.
	 */
	private Map<String, Element> getPartyInfos () {
		Map<String, Element> partyInfos = new HashMap<String, Element>();
		Element partyInfo = (Element)cpa.getElementsByTagNameNS(CPA_URI, "PartyInfo").item(0);
		Element partyId = (Element)cpa.getElementsByTagNameNS(CPA_URI, "PartyId").item(0);
		String routingId = partyId.getTextContent();
		// Case-insensitive match against the first PartyId in the whole CPA. Any other "from"
		// value makes the second PartyInfo the sender.
		if (routingId.equalsIgnoreCase(mmdLikeInfo.get("from"))) {
			partyInfos.put("fromParty", partyInfo);
			partyInfos.put("toParty", (Element)cpa.getElementsByTagNameNS(CPA_URI, "PartyInfo").item(1));
		} else {
			partyInfos.put("toParty", partyInfo);
			partyInfos.put("fromParty", (Element)cpa.getElementsByTagNameNS(CPA_URI, "PartyInfo").item(1));
		}

		return partyInfos;
	}

	/**
	 * Returns the index of the first to role whose first ProcessSpecification uuid equals the from
	 * role's, after checking that their services agree; when no uuid matches it throws rather than
	 * returning.
	 */
	private int findMatchingCollaborationRole(Element fromCollabRole, NodeList toCollabRoles) throws MmdGeneratorException {
		Element fromProcessSpecification = (Element)fromCollabRole.getElementsByTagNameNS(CPA_URI, "ProcessSpecification").item(0);
		String attribute = fromProcessSpecification.getAttributeNS(CPA_URI, "uuid");
		for (int index = 0; index < toCollabRoles.getLength(); index++){
			Element toCollabRole = (Element)toCollabRoles.item(index);
			Element toProcessSpecification = (Element)toCollabRole.getElementsByTagNameNS(CPA_URI, "ProcessSpecification").item(0);
			String atr = toProcessSpecification.getAttributeNS(CPA_URI, "uuid");
			if (attribute.equals(atr)) {
				checkService(toCollabRole, fromCollabRole);
				return index;
			}
		}
		throw new MmdGeneratorException("Could not find two Matching Collaboration Roles.");
	}

	/**
	 * Compares the text of the first Service element in each role, ignoring case; a mismatch
	 * aborts generation.
	 */
	private void checkService(Element toCollabRole, Element fromCollabRole) throws MmdGeneratorException {
		Element fromService = (Element)fromCollabRole.getElementsByTagNameNS(CPA_URI, "Service").item(0);
		String fromServiceName = fromService.getTextContent();
		Element toService = (Element)toCollabRole.getElementsByTagNameNS(CPA_URI, "Service").item(0);
		String toServiceName = toService.getTextContent();
		if (!toServiceName.equalsIgnoreCase(fromServiceName)) {
			throw new MmdGeneratorException("The Services in Matching Collaboration Roles are not the same.");
		}
	}


	/**
	 * In multi-file mode every entry of mmdFiles is written, numbered from 1, so N action MMDs
	 * give mmd1.xml to mmdN.xml, the ping as mmd(N+1).xml and the status request as mmd(N+2).xml.
	 */
	private void outputMmds() throws IOException, MmdGeneratorException {
		if (generateOneMmd) {
			outputMmd();
		} else {
			int index = 0;
			for (String mmdFile : mmdFiles) {
				index++;
				writeFile(mmdFile, index);
			}
		}
	}

	/**
	 * Writes the first action MMD whose service and action equal the -s and -a values ignoring
	 * case; it is always saved as mmd1.xml, and the ping and status-request documents are not
	 * written in this mode. Example: "-a Send Order" matches an index whose stored action is "send
	 * order".
	 */
	private void outputMmd() throws IOException, MmdGeneratorException {
		boolean found = false;
		for (int index = 0; index < numbMmds && !found; index++) {
			String service = mmdUniqueInfo.get("service"+index);
			String action = mmdUniqueInfo.get("action"+index);
			if (service.equalsIgnoreCase(singleMmdValues.get("-s")) &&
					action.equalsIgnoreCase(singleMmdValues.get("-a"))) {
				writeFile(mmdFiles.get(index));
				found = true;
			}
		}
		if (!found) {
			throw new MmdGeneratorException("The Service and Action entered are invalid.");
		}
	}

	private void writeFile(String file) throws IOException {
		writeFile(file, 1);
	}

	/**
	 * Writes into outputDir, replacing any existing file of the same name, using FileWriter's
	 * platform default encoding.
	 */
	private void writeFile(String file, int index) throws IOException {
		FileWriter fw = null;
		try {
			String fileName = "mmd" + index;
			fw = new FileWriter(new File(outputDir, fileName + ".xml"));
			fw.write(file);
		}
		finally {
			IoUtil.close(fw);
		}
	}

	/**
	 * Kept in the shared map so fillInLikeMmdInfo can take it out before substituting the other
	 * shared values.
	 */
	private void readInMmdTemplate() throws IOException {
		mmdLikeInfo.put("mmdFileString", readTemplate(MMD_TEMPLATE_LOCATION));
	}

	private void readInPingTemplate() throws IOException {
		pingTemplate = readTemplate(PING_TEMPLATE_LOCATION);
	}

	private void readInMsrTemplate() throws IOException {
		msrTemplate = readTemplate(MSR_TEMPLATE_LOCATION);
	}

	private static String readTemplate(String location) throws IOException {
		// Template paths are relative to the working directory.
		return FileUtils.readFileToString(new File(location), Charset.defaultCharset());
	}

	/**
	 * Reads the template line by line; lines one to four become the syncReply, ackRequested,
	 * ackSigRequested and dupElimination fragments, later lines are ignored, and a shorter file
	 * leaves the missing keys absent.
	 */
	private void readInMessagingCharacteristics() throws MmdGeneratorException {
		int lineNumber = 1;
		FileReader fr = null;
		try {
			fr = new FileReader(MESSAGING_CHARS_TEMPLATE_LOCATION);
			BufferedReader infile = new BufferedReader(fr);
			String line = infile.readLine();
			while (line != null) {
				switch (lineNumber) {
				case 1:
					reliableMessagingTemplate.put("syncReply", "\n\t" + line);
					break;
				case 2:
					reliableMessagingTemplate.put("ackRequested", "\n\t" + line);
					break;
				case 3:
					reliableMessagingTemplate.put("ackSigRequested", "\n\t" + line);
					break;
				case 4:
					reliableMessagingTemplate.put("dupElimination", "\n\t" + line);
					break;
				}
				line = infile.readLine();
				lineNumber++;
			}

			infile.close();
		} catch (FileNotFoundException e) {
			throw new MmdGeneratorException("The Messaging Characteristics template could not be found. "+
					e.getMessage(), e);
		} catch (IOException e) {
			throw new MmdGeneratorException("The Messaging Characteristics template could not be read. "+
					e.getMessage(), e);
		}
		finally {
			IoUtil.close(fr);
		}
	}

	/**
	 * Defaults: sync reply on, the other three off.
	 */
	private void setMessagingCharacteristicValues() {
		reliableMessagingInfo.put("syncReplyValue", "true");
		reliableMessagingInfo.put("ackRequestedValue", "false");
		reliableMessagingInfo.put("ackSigRequestedValue", "false");
		reliableMessagingInfo.put("dupEliminationValue", "false");
	}

	/**
	 * With fewer than four supplied values the defaults are loaded first, then each supplied value
	 * overrides its key. Values must read "true" or "false" in any case: "-ar TRUE" stores "TRUE",
	 * while "-ar yes" throws.
	 */
	private void setMessagingCharacteristicValuesFromParams(Map<String, String> paramValues) throws MmdGeneratorException {
		if (paramValues.size() < 4) {
			setMessagingCharacteristicValues();
		}

		for (Map.Entry<String, String> entry : paramValues.entrySet()) {
			String value = entry.getValue();
			if (value != null) {
				if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
					reliableMessagingInfo.put(entry.getKey(), value);
				}
				else {
					throw new MmdGeneratorException("Invalid value " + value + " for " + entry.getKey() + ", must be a boolean value");
				}
			}
		}
	}

	/**
	 * Shared values first produce one partially filled MMD string, which is then copied and
	 * completed once per index.
	 */
	private void fillInTemplate() {
		String mmdLikeInfoString = fillInLikeMmdInfo();
		fillInUniqueMmdInfo(mmdLikeInfoString);
	}

	/**
	 * Replaces every %key% placeholder in the MMD, ping and status-request templates with its
	 * shared value.
	 */
	private String fillInLikeMmdInfo() {
		String mmdString = mmdLikeInfo.get("mmdFileString");
		Set<String> keySet = mmdLikeInfo.keySet();
		// keySet is a live view, so this removes "mmdFileString" from mmdLikeInfo itself; the raw
		// template is therefore not used as a placeholder value, and afterwards the map no longer
		// holds it.
		keySet.remove("mmdFileString");
		for (String key : keySet) {
			Object value = mmdLikeInfo.get(key);
			mmdString = mmdString.replace("%"+key+"%", (String)value);
			pingTemplate = pingTemplate.replace("%"+key+"%", (String)value);
			msrTemplate = msrTemplate.replace("%"+key+"%", (String)value);
		}

		return mmdString;
	}

	/**
	 * Each copy gets its index-specific values, and each *name* marker becomes the stored fragment
	 * with its %name% set to the chosen boolean, or vanishes when the fragment is empty. Example:
	 * with ackRequested "perMessage" and value "false", *ackRequested* becomes the template's
	 * second line with %ackRequested% replaced by false.
	 */
	private void fillInUniqueMmdInfo(String mmdLikeInfoString) {
		for (int index = 0; index < numbMmds; index++) {
			String likeStringCopy = mmdLikeInfoString;
			// mmdId advances once per copy, so a first run numbers the MMDs 1, 2, 3 and so on.
			likeStringCopy = likeStringCopy.replace("%mmdId%", String.valueOf(mmdId++));
			likeStringCopy = likeStringCopy.replace("%fromRole%", mmdUniqueInfo.get("fromRole"+index));
			likeStringCopy = likeStringCopy.replace("%toRole%", mmdUniqueInfo.get("toRole"+index));
			likeStringCopy = likeStringCopy.replace("%service%", mmdUniqueInfo.get("service"+index));
			likeStringCopy = likeStringCopy.replace("%serviceType%", mmdUniqueInfo.get("serviceType"+index));
			likeStringCopy = likeStringCopy.replace("%action%", mmdUniqueInfo.get("action"+index));
			likeStringCopy = likeStringCopy.replace("*syncReply*",
					reliableMessagingInfo.get("syncReply"+index).replace("%syncReply%", reliableMessagingInfo.get("syncReplyValue")));
			likeStringCopy = likeStringCopy.replace("*ackRequested*",
					reliableMessagingInfo.get("ackRequested"+index).replace("%ackRequested%", reliableMessagingInfo.get("ackRequestedValue")));
			likeStringCopy = likeStringCopy.replace("*ackSigRequested*",
					reliableMessagingInfo.get("ackSigRequested"+index).replace("%ackSigRequested%", reliableMessagingInfo.get("ackSigRequestedValue")));
			likeStringCopy = likeStringCopy.replace("*dupElimination*",
					reliableMessagingInfo.get("dupElimination"+index).replace("%dupElimination%", reliableMessagingInfo.get("dupEliminationValue")));
			mmdFiles.add(likeStringCopy);
		}
		// Ping and status request follow the action MMDs, once each per fill.
		mmdFiles.add(pingTemplate);
		mmdFiles.add(msrTemplate);
	}

	/**
	 * Maps the extension returned by FileUtil.getExtension to a MIME type; only ".xml" and ".edi"
	 * are recognised, and anything else gives application/octet-stream.
	 */
	private String determineMimeContent(String fileName) {
		String fileExtension = FileUtil.getExtension(fileName);
		if (fileExtension.equalsIgnoreCase(".xml")) {
			return "application/xml";
		}
		else if (fileExtension.equalsIgnoreCase(".edi")) {
			return "application/EDI-X12";
		}
		else {
		return "application/octet-stream";
		}
	}

	/**
	 * Payload ids are fixed values shared by every MMD; without -p the bundled test payload's
	 * canonical path is used with an XML type, otherwise the -p path and a type derived from its
	 * extension.
	 */
	private void setPayloadInfo() throws IOException {
		mmdLikeInfo.put("locationType", "filePath");
		mmdLikeInfo.put("payloadId", "1234");
		mmdLikeInfo.put("mimeContentId", "5678");
		if (singleMmdValues.get("-p") == null) {
			mmdLikeInfo.put("location", new File(PAYLOAD_LOCATION).getCanonicalPath());
			mmdLikeInfo.put("mimeContentType", "application/xml");
		} else {
			mmdLikeInfo.put("location", singleMmdValues.get("-p"));
			mmdLikeInfo.put("mimeContentType", determineMimeContent(singleMmdValues.get("-p")));
		}
	}

	/**
	 * Stores one action per CanSend under "action" plus a running index and returns the CanSend
	 * count; each name comes from the ThisPartyActionBinding at the same position in document
	 * order. Example: start 3 with two CanSend elements fills action3 and action4 and returns 2.
	 */
	private int setAction(Element fromCollabRole, int start) {
		NodeList canSends = fromCollabRole.getElementsByTagNameNS(CPA_URI, "CanSend");
		for (int index = 0; index < canSends.getLength(); index++) {
			Element action = (Element)fromCollabRole.getElementsByTagNameNS(CPA_URI, "ThisPartyActionBinding").item(index);
			String actionName = action.getAttributeNS(CPA_URI, "action");
			mmdUniqueInfo.put("action"+start++, actionName);
		}
		return canSends.getLength();
	}

	/**
	 * Every index in the role's range gets the same text and type attribute from the role's first
	 * Service.
	 */
	private void setService(Element fromCollabRole, int start, int end) {
		Element service = (Element)fromCollabRole.getElementsByTagNameNS(CPA_URI, "Service").item(0);
		String serviceName = service.getTextContent();
		String serviceType = service.getAttributeNS(CPA_URI, "type");
		for(int index = start; index < end; index++) {
			mmdUniqueInfo.put("service"+index, serviceName);
			mmdUniqueInfo.put("serviceType"+index, serviceType);
		}
	}

	/**
	 * Every index in the range gets the first Role name of the from role and of its matched to
	 * role.
	 */
	private void setRole(Element fromCollabRole, Element toMatchingCollabRole,
			int start, int end) {
		Element fromRole = (Element)fromCollabRole.getElementsByTagNameNS(CPA_URI, "Role").item(0);
		String fromRoleName = fromRole.getAttributeNS(CPA_URI, "name");
		Element toRole = (Element)toMatchingCollabRole.getElementsByTagNameNS(CPA_URI, "Role").item(0);
		String toRoleName = toRole.getAttributeNS(CPA_URI, "name");

		for (int index = start; index < end; index++) {
			mmdUniqueInfo.put("fromRole"+index, fromRoleName);
			mmdUniqueInfo.put("toRole"+index, toRoleName);
		}
	}

	/**
	 * Requires exactly two PartyInfo elements and reads each one's first PartyId text and type.
	 * The command line then orders them by the -fr name; the UI provisionally takes the first as
	 * sender until setNamesAndFinish.
	 */
	private void setPartyInfo() throws MmdGeneratorException {
		String[] partyNames = new String[2];
		String[] partyNameTypes = new String[2];
		NodeList parties = cpa.getElementsByTagNameNS(CPA_URI, "PartyInfo");
		int numbParties = parties.getLength();
		if (numbParties != 2) {
			throw new MmdGeneratorException("InvalidCPA.  There can only be two party info elements");
		}
		for (int i = 0; i < numbParties; i++) {
			Element party = (Element)parties.item(i);
			Element partyId = (Element)party.getElementsByTagNameNS(CPA_URI, "PartyId").item(0);
			partyNames[i] = partyId.getTextContent();
			partyNameTypes[i] = partyId.getAttributeNS(CPA_URI, "type");
		}

		if (!isUI) {
			choosePartyRoles(partyNames, partyNameTypes);
		} else {
			mmdLikeInfo.put("from", partyNames[0]);
			mmdLikeInfo.put("fromType", partyNameTypes[0]);
			mmdLikeInfo.put("to", partyNames[1]);
			mmdLikeInfo.put("toType", partyNameTypes[1]);
		}
	}

	/**
	 * Returns the current sender then receiver names, for the UI to offer as sender choices.
	 */
	public String[] getNames() {
		String[] nameArray = new String[2];
		nameArray[0] = mmdLikeInfo.get("from");
		nameArray[1] = mmdLikeInfo.get("to");
		return nameArray;
	}

	/**
	 * Any selection other than the current sender, compared ignoring case, swaps the sender and
	 * receiver names and types; the remaining steps then run and the files are written.
	 */
	public void setNamesAndFinish(String selectedParty) throws MmdGeneratorException, IOException {
		if (!selectedParty.equalsIgnoreCase(mmdLikeInfo.get("from"))) {
			String temp = mmdLikeInfo.get("from");
			String temp2 = mmdLikeInfo.get("fromType");
			mmdLikeInfo.put("from", mmdLikeInfo.get("to"));
			mmdLikeInfo.put("fromType", mmdLikeInfo.get("toType"));
			mmdLikeInfo.put("to", temp);
			mmdLikeInfo.put("toType", temp2);
		}

		finishExecute();
	}

	/**
	 * Keeps "from" as typed when it equals the first party; when it equals the second, it is
	 * replaced with the CPA's spelling. Example: "-fr acme" with parties "Acme" and "Beta" keeps
	 * "acme" as from and sets to to "Beta".
	 */
	private void choosePartyRoles(String[] names, String[] nameTypes) throws MmdGeneratorException {
		if (names[0].equalsIgnoreCase(mmdLikeInfo.get("from"))
				|| names[1].equalsIgnoreCase(mmdLikeInfo.get("from"))) {
			if (names[0].equalsIgnoreCase(mmdLikeInfo.get("from"))) {
				mmdLikeInfo.put("fromType", nameTypes[0]);
				mmdLikeInfo.put("to", names[1]);
				mmdLikeInfo.put("toType", nameTypes[1]);
			} else {
				mmdLikeInfo.put("from", names[1]);
				mmdLikeInfo.put("fromType", nameTypes[1]);
				mmdLikeInfo.put("to", names[0]);
				mmdLikeInfo.put("toType", nameTypes[0]);
			}
		} else {
			throw new MmdGeneratorException("The from party specified does not appear in the CPA.");
		}
	}

	/**
	 * Reads the root's cpaid attribute in the CPA namespace for %cpaId%.
	 */
	private void setCpaId() {
		mmdLikeInfo.put("cpaId", cpa.getAttributeNS(CPA_URI, "cpaid"));
	}

	/**
	 * Reads flag/value pairs two at a time, skipping unknown flags together with their value, and
	 * returns the -f file, or null when -f is missing.
	 */
	private File validateArgsAndReturnCpa(String[] args) throws MmdGeneratorException {
		File cpaFile = null;

		areArgsValid(args);

		Map<String, String> messagingChar = new HashMap<String, String>();

		for (int index = 0; index < args.length; index = index+2) {
			if (args[index].equalsIgnoreCase("-f")) {
				cpaFile = checkCpa(args[index+1]);
			} else if (args[index].equalsIgnoreCase("-o")) {
				checkOutputFolder(args[index+1]);
			} else if (args[index].equalsIgnoreCase("-sr")) {
				messagingChar.put("syncReplyValue", args[index+1]);
			} else if (args[index].equalsIgnoreCase("-ar")) {
				messagingChar.put("ackRequestedValue", args[index+1]);
			} else if (args[index].equalsIgnoreCase("-as")) {
				messagingChar.put("ackSigRequestedValue", args[index+1]);
			} else if (args[index].equalsIgnoreCase("-de")) {
				messagingChar.put("dupEliminationValue", args[index+1]);
			} else if (args[index].equalsIgnoreCase("-p")) {
				singleMmdValues.put("-p", args[index+1]);
			} else if (args[index].equalsIgnoreCase("-a")) {
				// -a, -s and -fr may take several words: the following tokens are joined with
				// spaces until one starts with '-' or the arguments end. Example: "-fr Acme Corp
				// -f x" stores from as "Acme Corp".
				StringBuilder action = new StringBuilder();
				int count;
				for (count = 1; args[index+count].charAt(0) != '-'; count++) {
					action.append(args[index+count]).append(" ");
					if ((index+count) >= args.length-1) break;
				}
				// The loop then adds 2, so index ends at index+count and lands on the next flag;
				// in the example count is 3, index becomes 1 and then 3, which is "-f". When the
				// arguments run out, the break leaves index on the last value word, which matches
				// no flag and ends the loop.
				index += count-2;
				String actionString = action.toString().trim();
				singleMmdValues.put("-a", actionString);
			} else if (args[index].equalsIgnoreCase("-s")) {
				StringBuilder service = new StringBuilder();
				int count;
				for (count = 1; args[index+count].charAt(0) != '-'; count++) {
					service.append(args[index+count]).append(" ");
					if ((index+count) >= args.length-1) break;
				}
				index += count-2;
				String serviceString = service.toString().trim();
				singleMmdValues.put("-s", serviceString);
			} else if (args[index].equalsIgnoreCase("-fr")){
				StringBuilder name = new StringBuilder();
				int count;
				for (count = 1; args[index+count].charAt(0) != '-'; count++) {
					name.append(args[index+count]).append(" ");
					if ((index+count) >= args.length-1) break;
				}
				index += count-2;
				String nameString = name.toString().trim();
				mmdLikeInfo.put("from", nameString);
			}
		}
		// Runs after parsing because it decides single-MMD mode from whatever -s, -a or -p values
		// were found.
		checkSingleMmdValues();
		// The command line always validates its -sr, -ar, -as and -de values; the UI applies
		// defaults only when no values came from setMessagingCharacteristicsUI.
		if (!isUI) {
			setMessagingCharacteristicValuesFromParams(messagingChar);
		} else if (useDefaultMessageChars) {
			setMessagingCharacteristicValues();
		}
		return cpaFile;
	}

	private void checkSingleMmdValues() throws MmdGeneratorException {
		generateOneMmd = singleMmdValues.size() > 0;
		if (generateOneMmd) {
			if (singleMmdValues.get("-a") == null) {
				throw new MmdGeneratorException("No Action was found.");
			} else if (singleMmdValues.get("-s") == null) {
				throw new MmdGeneratorException("No Service was found.");
			}
		}
	}

	/**
	 * checkSingleMmdValues recomputes this flag during argument parsing, so a value set before
	 * startCmdLine or startUI is replaced.
	 */
	public void setGenerateOneMmd(boolean generateOneMmd) {
		this.generateOneMmd = generateOneMmd;
	}

	/**
	 * Output array is twice the input length; positions 0 to 4 map to -f, -o, -s, -a and -p, and
	 * any further position is only logged, leaving its slots null.
	 */
	private String[] makeCmdLineArgs(String[] args) {
		String[] commandLineFormedArgs = new String[args.length*2];
		for (int index = 0; index < args.length; index++) {
			switch (index) {
			case 0:
				commandLineFormedArgs[index] = "-f";
				commandLineFormedArgs[index+1] = args[index];
				break;
			case 1:
				commandLineFormedArgs[index+1] = "-o";
				commandLineFormedArgs[index+2] = args[index];
				break;
			case 2:
				commandLineFormedArgs[index+2] = "-s";
				commandLineFormedArgs[index+3] = args[index];
				break;
			case 3:
				commandLineFormedArgs[index+3] = "-a";
				commandLineFormedArgs[index+4] = args[index];
				break;
			case 4:
				commandLineFormedArgs[index+4] = "-p";
				commandLineFormedArgs[index+5] = args[index];
				break;
			default:
				logger.warn("index outside of expected range (0-4): " + index);
				break;
			}
		}
		return commandLineFormedArgs;
	}

	/**
	 * Sets outputDir, the target folder of writeFile; the path must be an existing directory.
	 */
	private void checkOutputFolder(String folderPath) throws MmdGeneratorException {
		outputDir = new File(folderPath);
		if (!outputDir.isDirectory()) {
			throw new MmdGeneratorException("The Output folder Selected is not a valid folder.");
		}
	}

	private File checkCpa(String filePath) throws MmdGeneratorException {
		File cpaFile = new File(filePath);
		if (!cpaFile.isFile()) {
			throw new MmdGeneratorException("The CPA selected is not a valid file");
		}
		return cpaFile;
	}

	/**
	 * Only the command line is checked: the joined lower-case arguments must contain "-f " and "-o
	 * " each followed by a space, and "-fr". It is a text search, so these strings inside a value
	 * also satisfy it.
	 */
	private void areArgsValid(String[] args) throws MmdGeneratorException {
		StringBuilder buffer = new StringBuilder();
		for (String arg : args) {
			buffer.append(arg).append(" ");
		}
		String input = buffer.toString().toLowerCase();
		if (!isUI) {
			if (!(input.contains("-f ") && input.contains("-o ") && input.contains("-fr"))) {
				throw new MmdGeneratorException("The parameters given are not valid.");
			}
		}
	}

	/**
	 * Parses the whole CPA file into a DOM and keeps its root element; parse and read failures are
	 * all reported with the same message.
	 */
	private void readInCpa(File cpaFile) throws MmdGeneratorException {
		if (cpaFile == null) {
			throw new MmdGeneratorException("The CPA selected is not a valid file.");
		}
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(cpaFile);
			Document doc = XMLDomDocumentFactory.getInstance().getXmlDocument(inputStream);
			cpa = doc.getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new MmdGeneratorException("Error reading in CPA.  The CPA that was chosen could not be parsed.", e);
		} catch (SAXException e) {
			throw new MmdGeneratorException("Error reading in CPA.  The CPA that was chosen could not be parsed.", e);
		} catch (IOException e) {
			throw new MmdGeneratorException("Error reading in CPA.  The CPA that was chosen could not be parsed.", e);
		} finally {
			IoUtil.close(inputStream);
		}
	}

	/**
	 * Gets the CPA by id from CPPAExporter into an in-memory stream and parses that instead of a
	 * file.
	 */
	private void readInCpaById(String cpaId) throws MmdGeneratorException {
		try {
			VirtualDataOutputStream outputStream = new VirtualDataOutputStream();
			CPPAExporter.getInstance().exportCpa(cpaId, outputStream);
			VirtualDataInputStream inputStream = new VirtualDataInputStreamFreeing(outputStream.getVirtualData());
			Document doc = XMLDomDocumentFactory.getInstance().getXmlDocument(inputStream);
			cpa = doc.getDocumentElement();
		} catch (CPPAExporterException e) {
			throw new MmdGeneratorException("Error reading in CPA.  The CPA that was chosen could not be parsed.", e);
		} catch (ParserConfigurationException e) {
			throw new MmdGeneratorException("Error reading in CPA.  The CPA that was chosen could not be parsed.", e);
		} catch (SAXException e) {
			throw new MmdGeneratorException("Error reading in CPA.  The CPA that was chosen could not be parsed.", e);
		} catch (IOException e) {
			throw new MmdGeneratorException("Error reading in CPA.  The CPA that was chosen could not be parsed.", e);
		}
	}

	/**
	 * Prints the command-line options that validateArgsAndReturnCpa accepts.
	 */
	public void printUsage() {
		System.out.println("Usage: MmdGenerator");
		System.out.println("Required parameters: [-f CPAFilePath] [-o outputDirectory] [-fr fromParty]");
		System.out.println("Optional Messaging Characteristics parameters:  " +
				"[-sr SyncReply] [-ar AckRequested] [-as AckSignatureRequested] [-de DuplicateElimination]");
		System.out.println("Note: The values of the optional Messaging Characteristics parameters must be boolean values.");
		System.out.println("Optional Service and Action parameters: [-s service] [-a action] [-p payload]");
		System.out.println("Note: Although the Service and Action parameters are optional, " +
				"if one is included the other must also be included.  The payload is completely optional and does not need to be included.");
	}

	/**
	 * Runs the setup and role expansion for a stored CPA and a given sender without writing files;
	 * isUI stays as set, so on a fresh instance the sender must match a CPA party. The result
	 * holds the shared and per-index maps under "likeInfo" and "uniqueInfo", or an error message
	 * under "invalidCpa".
	 */
	public HashMap findMmdsForDisplay(String cpaId, String fromParty) {
		HashMap<String, Object> returnedInfo = new HashMap<String, Object>();
		try {
			mmdLikeInfo.put("from", fromParty);
			readInCpaById(cpaId);
			startExecute();
			setPayloadInfo();
			determineCollaborationRoles();
			// Defaults are applied after setup here, so the fill always uses sync reply true and
			// the other three false.
			setMessagingCharacteristicValues();
			fillInTemplate();
			returnedInfo.put("likeInfo", mmdLikeInfo);
			returnedInfo.put("uniqueInfo", mmdUniqueInfo);
		} catch (IOException e) {
			returnedInfo.put("invalidCpa", e.getMessage());
		} catch (MmdGeneratorException e) {
			returnedInfo.put("invalidCpa", e.getMessage());
		}
		return returnedInfo;
	}

}
