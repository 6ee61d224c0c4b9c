package com.dalrolia.util.persistence;

import com.elronor.persistence.configuration.Encryptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The database settings of the server, kept in datastoreconfig.xml of the configuration directory
 * (system property cyclone.confDir, by default ../conf/); until that file is saved the default
 * settings shipped beside this class count. The root element names the chosen ConnectionInfo in
 * its connectionInfoRef attribute and holds Host, Port, DatabaseName, the Authentication (userName
 * and the stored password), the data store Properties, and one ConnectionInfo per database type:
 * its driverName, its connectionUrl with {host}, {port} and {database} in place of the settings,
 * its Properties and its TableSpace names.
 */
public class DataStoreConfiguration {

	private static final Logger logger = Logger.getLogger(DataStoreConfiguration.class);

	public static final String FILE_NAME = "datastoreconfig.xml";

	private final Document document;

	/**
	 * Reads the saved settings, or the default ones when none were saved.
	 */
	public DataStoreConfiguration() {
		File file = getFile();
		try {
			InputStream in = file.exists() ? new FileInputStream(file) : DataStoreConfiguration.class.getResourceAsStream(FILE_NAME);
			try {
				document = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("Unable to read the data store configuration " + file, e);
		}
	}

	public static File getFile() {
		return new File(System.getProperty("cyclone.confDir", "../conf/"), FILE_NAME);
	}

	public String getHost() {
		return getText("Host");
	}

	public void setHost(String host) {
		setText("Host", host);
	}

	public int getPort() {
		String port = getText("Port");
		return port == null || port.trim().length() == 0 ? 0 : Integer.parseInt(port.trim());
	}

	public void setPort(String port) {
		setText("Port", port);
	}

	public String getDatabaseName() {
		return getText("DatabaseName");
	}

	public void setDataBaseName(String databaseName) {
		setText("DatabaseName", databaseName);
	}

	public void setUserName(String userName) {
		getAuthenticationElement().setAttribute("userName", userName);
	}

	/**
	 * @param password the stored form: encrypted with Encryptor, or Base64-encoded where it can't
	 * encrypt
	 */
	public void setPassword(String password) {
		getAuthenticationElement().setAttribute("password", password);
	}

	public Authentication getAuthentication() {
		Element element = getAuthenticationElement();
		return new Authentication(element.getAttribute("userName"), element.getAttribute("password"));
	}

	/**
	 * The data store properties, handed to the persistence layer.
	 */
	public Properties getProperties() {
		return getProperties(document.getDocumentElement());
	}

	/**
	 * The chosen ConnectionInfo, or null when the configuration names none that it holds.
	 */
	public ConnectionInfo getConnectionInfo() {
		String ref = document.getDocumentElement().getAttribute("connectionInfoRef");
		NodeList list = document.getDocumentElement().getElementsByTagName("ConnectionInfo");
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			if (element.getAttribute("id").equals(ref)) {
				return new ConnectionInfo(element);
			}
		}
		return null;
	}

	/**
	 * Chooses the ConnectionInfo with the id.
	 */
	public void setConnectionInfoRef(String id) {
		document.getDocumentElement().setAttribute("connectionInfoRef", id);
	}

	/**
	 * Writes the settings to datastoreconfig.xml of the configuration directory.
	 */
	public void saveConfiguration() throws IOException {
		File file = getFile();
		File dir = file.getAbsoluteFile().getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Unable to create the directory " + dir);
		}
		OutputStream out = new FileOutputStream(file);
		try {
			Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(out));
		} catch (Exception e) {
			throw new IOException("Unable to write " + file, e);
		} finally {
			out.close();
		}
		logger.info("Saved the data store configuration " + file);
	}

	private Element getAuthenticationElement() {
		return getChild(document.getDocumentElement(), "Authentication", true);
	}

	private String getText(String name) {
		Element element = getChild(document.getDocumentElement(), name, false);
		return element == null ? null : element.getTextContent().trim();
	}

	private void setText(String name, String value) {
		getChild(document.getDocumentElement(), name, true).setTextContent(value);
	}

	private static Element getChild(Element parent, String name, boolean create) {
		for (org.w3c.dom.Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && node.getNodeName().equals(name)) {
				return (Element) node;
			}
		}
		if (!create) {
			return null;
		}
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}

	/**
	 * The name and value attributes of the Property elements in the Properties child.
	 */
	private static Properties getProperties(Element parent) {
		Properties properties = new Properties();
		Element element = getChild(parent, "Properties", false);
		if (element != null) {
			NodeList list = element.getElementsByTagName("Property");
			for (int i = 0; i < list.getLength(); i++) {
				Element property = (Element) list.item(i);
				properties.setProperty(property.getAttribute("name"), property.getAttribute("value"));
			}
		}
		return properties;
	}

	/**
	 * How to reach one type of database.
	 */
	public class ConnectionInfo {

		private final Element element;

		ConnectionInfo(Element element) {
			this.element = element;
		}

		public String getId() {
			return element.getAttribute("id");
		}

		public String getDriverName() {
			return element.getAttribute("driverName");
		}

		/**
		 * The JDBC URL, with the host, port and database name of the configuration.
		 */
		public String getConnectionUrl() {
			return MessageFormat.format(element.getAttribute("connectionUrl"), getHost(), String.valueOf(getPort()), getDatabaseName());
		}

		public Properties getProperties() {
			return DataStoreConfiguration.getProperties(element);
		}

		/**
		 * The table space names by size and use, such as SMALL_TABLE or LARGE_INDEX.
		 */
		public HashMap<String, String> getTableSpaceNames() {
			HashMap<String, String> result = new HashMap<String, String>();
			NodeList list = element.getElementsByTagName("TableSpace");
			for (int i = 0; i < list.getLength(); i++) {
				Element tableSpace = (Element) list.item(i);
				result.put(tableSpace.getAttribute("name"), tableSpace.getAttribute("value"));
			}
			return result;
		}
	}

	/**
	 * The database account of the server.
	 */
	public static class Authentication {

		private final String userName;
		private final String encryptedPassword;

		Authentication(String userName, String encryptedPassword) {
			this.userName = userName;
			this.encryptedPassword = encryptedPassword;
		}

		public String getUserName() {
			return userName;
		}

		/**
		 * The password as stored.
		 */
		public String getEncryptedPassword() {
			return encryptedPassword;
		}

		/**
		 * The clear password: the stored one decrypted, or Base64-decoded where it was only encoded.
		 */
		public String getPassword() {
			if (encryptedPassword == null || encryptedPassword.length() == 0) {
				return encryptedPassword;
			}
			try {
				return Encryptor.decryptString(encryptedPassword);
			} catch (Exception e) {
				try {
					return Encryptor.base64DecodeString(encryptedPassword);
				} catch (IOException e1) {
					throw new IllegalStateException("The stored database password can't be decoded", e1);
				}
			}
		}
	}
}
