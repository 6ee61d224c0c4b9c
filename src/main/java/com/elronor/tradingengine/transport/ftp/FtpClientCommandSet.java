package com.elronor.tradingengine.transport.ftp;

import com.elronor.xml.tree.AbstractDocument;
import com.elronor.xml.tree.AbstractDocumentException;
import com.elronor.xml.tree.InvalidDocumentException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * This class maps convenience methods to command descriptors in the FTP custom command set.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "SE_BAD_FIELD", "EI_EXPOSE_REP" },
justification = "Nobody is going to maliciously change the contents of this array. "
		+ "This class is never serialized so we can safely ignore serialization warnings.")
public class FtpClientCommandSet extends AbstractDocument {
	// Each operation element must appear exactly once in the document; its command children, in
	// document order, become that operation's constructors.
	private static Logger logger = Logger
			.getLogger("com.elronor.tradingengine.transport.ftp.FtpClientCommandSet");

	private static final String CONN_XPATH = "/FtpClientCommandSet/connect";
	private static final String AUTH_XPATH = "/FtpClientCommandSet/authenticate";
	private static final String AUTH_DMZ_XPATH = "/FtpClientCommandSet/authenticateDMZ";
	private static final String SEND_XPATH = "/FtpClientCommandSet/send";
	private static final String SENDAPPEND_XPATH = "/FtpClientCommandSet/sendappend";
	private static final String LIST_XPATH = "/FtpClientCommandSet/list";
	private static final String FLIST_XPATH = "/FtpClientCommandSet/flist";
	private static final String RECV_XPATH = "/FtpClientCommandSet/receive";
	private static final String DELE_XPATH = "/FtpClientCommandSet/delete";
	private static final String GETCWD_XPATH = "/FtpClientCommandSet/getworkingdir";
	private static final String SETCWD_XPATH = "/FtpClientCommandSet/setworkingdir";
	private static final String DISC_XPATH = "/FtpClientCommandSet/disconnect";
	private static final String MDTM_XPATH = "/FtpClientCommandSet/getmodificationtime";

	private static final String COMMAND_ELEMENT = "command";
	private static final String CLASS_ATTRIBUTE = "class";
	private static final String TYPE_ATTRIBUTE = "type";

	private File file;

	private FtpCommandConstructor[] connectCommandConstructors;
	private FtpCommandConstructor[] authCommandConstructors;
	private FtpCommandConstructor[] authDmzCommandConstructors;
	private FtpCommandConstructor[] sendCommandConstructors;
	private FtpCommandConstructor[] appendCommandConstructors;
	private FtpCommandConstructor[] listCommandConstructors;
	private FtpCommandConstructor[] flistCommandConstructors;
	private FtpCommandConstructor[] recvCommandConstructors;
	private FtpCommandConstructor[] deleCommandConstructors;
	private FtpCommandConstructor[] getCwdCommandConstructors;
	private FtpCommandConstructor[] setCwdCommandConstructors;
	private FtpCommandConstructor[] disconnectCommandConstructors;
	private FtpCommandConstructor[] modificationTimeCommandConstructors;


	/**
	 * Construct based on a command set document file.
	 * 
	 * @param file
	 *            the file that contains the FTP command set.
	 */
	public FtpClientCommandSet(File file) throws AbstractDocumentException {
		super(file);
		logger.debug("Loading: " + file);
		this.file = file;

		// These loaders are overridable and called from the constructor, so overrides run before
		// subclass field initializers and must not rely on subclass state.
		this.connectCommandConstructors = loadConnectCommandConstructors();
		this.authCommandConstructors = loadAuthCommandConstructors();
		this.authDmzCommandConstructors = loadAuthDmzCommandConstructors();
		this.sendCommandConstructors = loadSendCommandConstructors();
		this.appendCommandConstructors = loadAppendCommandConstructors();
		this.listCommandConstructors = loadListCommandConstructors();
		this.flistCommandConstructors = loadFlistCommandConstructors();
		this.recvCommandConstructors = loadRecvCommandConstructors();
		this.deleCommandConstructors = loadDeleCommandConstructors();
		this.getCwdCommandConstructors = loadGetCwdCommandConstructors();
		this.setCwdCommandConstructors = loadSetCwdCommandConstructors();
		this.disconnectCommandConstructors = loadDisconnectCommandConstructors();
		this.modificationTimeCommandConstructors = loadModificationTimeCommandConstructors();
	}// end constructor


	@Override
	public Namespace getNamespace() {
		// The XPath constants are unprefixed, which matches elements that carry no namespace.
		return Namespace.NO_NAMESPACE;
	}


	@Override
	public String getSchemaLocation() {
		// No schema and an empty validate(), so the only structural checks are those made by
		// validateSingleInstance while loading.
		return null;
	}


	/**
	 * Return the command set file.
	 * 
	 * @return the file.
	 */
	public File getFile() {
		return file;
	}


	/**
	 * Override this if you don't want default behavior.
	 */
	protected FtpCommandConstructor[] loadConnectCommandConstructors() throws AbstractDocumentException {
		// A subclass may replace any loader, for example to allow an absent element, since only
		// loadCommandConstructors enforces the single-instance rule.
		return loadCommandConstructors(CONN_XPATH);
	}


	/**
	 * Override this if you don't want default behavior.
	 */
	protected FtpCommandConstructor[] loadAuthCommandConstructors() throws AbstractDocumentException {
		return loadCommandConstructors(AUTH_XPATH);
	}


	/**
	 * Override this if you don't want default behavior.
	 */
	protected FtpCommandConstructor[] loadAuthDmzCommandConstructors() throws AbstractDocumentException {
		return loadCommandConstructors(AUTH_DMZ_XPATH);
	}


	/**
	 * Override this if you don't want default behavior.
	 */
	protected FtpCommandConstructor[] loadSendCommandConstructors() throws AbstractDocumentException {
		return loadCommandConstructors(SEND_XPATH);
	}


	/**
	 * Override this if you don't want default behavior.
	 */
	protected FtpCommandConstructor[] loadAppendCommandConstructors() throws AbstractDocumentException {
		return loadCommandConstructors(SENDAPPEND_XPATH);
	}


	/**
	 * Override this if you don't want default behavior.
	 */
	protected FtpCommandConstructor[] loadListCommandConstructors() throws AbstractDocumentException {
		return loadCommandConstructors(LIST_XPATH);
	}


	/**
	 * Override this if you don't want default behavior.
	 */
	protected FtpCommandConstructor[] loadFlistCommandConstructors() throws AbstractDocumentException {
		return loadCommandConstructors(FLIST_XPATH);
	}


	/**
	 * Override this if you don't want default behavior.
	 */
	protected FtpCommandConstructor[] loadRecvCommandConstructors() throws AbstractDocumentException {
		return loadCommandConstructors(RECV_XPATH);
	}


	/**
	 * Override this if you don't want default behavior.
	 */
	protected FtpCommandConstructor[] loadDeleCommandConstructors() throws AbstractDocumentException {
		return loadCommandConstructors(DELE_XPATH);
	}


	/**
	 * Override this if you don't want default behavior.
	 */
	protected FtpCommandConstructor[] loadSetCwdCommandConstructors() throws AbstractDocumentException {
		return loadCommandConstructors(SETCWD_XPATH);
	}


	/**
	 * Override this if you don't want default behavior.
	 */
	protected FtpCommandConstructor[] loadGetCwdCommandConstructors() throws AbstractDocumentException {
		return loadCommandConstructors(GETCWD_XPATH);
	}


	/**
	 * Override this if you don't want default behavior.
	 */
	protected FtpCommandConstructor[] loadModificationTimeCommandConstructors() throws AbstractDocumentException {
		return loadCommandConstructors(MDTM_XPATH);
	}


	/**
	 * Override this if you don't want default behavior.
	 */
	protected FtpCommandConstructor[] loadDisconnectCommandConstructors() throws AbstractDocumentException {
		return loadCommandConstructors(DISC_XPATH);
	}


	/**
	 * Loads all of the CommandConstructors for the specified XPath.
	 * 
	 * @param xPath
	 *            The xPath to find constructors for.
	 * @return An array of CommandConstructor
	 * @throws AbstractDocumentException
	 */
	protected FtpCommandConstructor[] loadCommandConstructors(String xPath) throws AbstractDocumentException {
		// The operation element is checked before its children are read; an element with no
		// command children yields an empty array, not an error.
		validateSingleInstance(xPath);
		XPath xpathSelector = DocumentHelper.createXPath(xPath + "/" + COMMAND_ELEMENT);
		List<FtpCommandConstructor> commandConstructors = new ArrayList<FtpCommandConstructor>();
		for (Object commandElement : xpathSelector.selectNodes(getDocument())) {
			Node node = (Node) commandElement;
			// valueOf returns an empty string for a missing attribute, so a command lacking class
			// or type still produces a constructor here.
			commandConstructors.add(new FtpCommandConstructor(node.valueOf("@" + CLASS_ATTRIBUTE), node.valueOf("@"
					+ TYPE_ATTRIBUTE)));

		}
		// The list keeps document order, which sets the order the commands appear in the array.
		return commandConstructors.toArray(new FtpCommandConstructor[commandConstructors.size()]);
	}// end loadCommandConstructors


	/**
	 * Checks that there is one and only one instance of the element specified by xPath.
	 * 
	 * @param xPath
	 *            xPath of the element we want to check for.
	 * @throws AbstractDocumentException
	 *             if the element is missing or occurs more than once.
	 */
	private void validateSingleInstance(String xPath) throws AbstractDocumentException {
		XPath xpathSelector = DocumentHelper.createXPath(xPath);
		List<?> elements = xpathSelector.selectNodes(getDocument());
		// Zero matches and more than one match are both rejected, so every operation has exactly
		// one defining element.
		if (elements == null || elements.size() == 0) {
			throw new AbstractDocumentException("Missing required element: " + xPath);
		} else if (elements.size() > 1) {
			throw new AbstractDocumentException("Only single instance of: " + xPath + " element allowed.");
		}
	}// end validateSingleInstance


	// These getters return the internal arrays themselves; callers that change elements change
	// them for every user of this command set.
	public FtpCommandConstructor[] getConnectCommandConstructors() {
		return connectCommandConstructors;
	}


	public FtpCommandConstructor[] getAuthCommandConstructors() {
		return authCommandConstructors;
	}


	public FtpCommandConstructor[] getAuthDmzCommandConstructors() {
		return authDmzCommandConstructors;
	}


	public FtpCommandConstructor[] getSendCommandConstructors() {
		return sendCommandConstructors;
	}


	public FtpCommandConstructor[] getAppendCommandConstructors() {
		return appendCommandConstructors;
	}


	public FtpCommandConstructor[] getListCommandConstructors() {
		return listCommandConstructors;
	}


	public FtpCommandConstructor[] getFlistCommandConstructors() {
		return flistCommandConstructors;
	}


	public FtpCommandConstructor[] getRecvCommandConstructors() {
		return recvCommandConstructors;
	}


	public FtpCommandConstructor[] getDeleCommandConstructors() {
		return deleCommandConstructors;
	}


	public FtpCommandConstructor[] getGetCwdCommandConstructors() {
		return getCwdCommandConstructors;
	}


	public FtpCommandConstructor[] getSetCwdCommandConstructors() {
		return setCwdCommandConstructors;
	}


	public FtpCommandConstructor[] getModificationTimeCommandConstructors() {
		return modificationTimeCommandConstructors;
	}


	public FtpCommandConstructor[] getDisconnectCommandConstructors() {
		return disconnectCommandConstructors;
	}


	// //////////////////////////////////
	// ABSTRACT DOCUMENT METHODS //////////
	// //////////////////////////////////

	@Override
	protected void validate() throws InvalidDocumentException {
	}
}// end class
