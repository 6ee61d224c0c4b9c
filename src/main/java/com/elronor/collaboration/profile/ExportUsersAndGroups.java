/*
 * Reads users, groups, SSO system users, system properties and passport integration items through
 * PersistenceUtil legacy queries, and turns each record into dom4j elements under one root. The
 * constructor builds a ProfileIoUtil and resets a temporary directory. export then creates a fresh
 * rootElement and runs the builders in a fixed order; each builder appends one section to that
 * shared root. Finally the whole tree is written as one document and the stream is closed. Along
 * the way, user passwords are encrypted by util, system-user passwords are copied as already
 * encrypted, and group permissions have trailing ids replaced by names where a lookup succeeds.
 */
package com.elronor.collaboration.profile;

import com.dalrolia.passportintegration.configuration.PassPortIntegrationConfigItem;
import com.dalrolia.util.StringUtil;
import com.elronor.cachet.administration.Group;
import com.elronor.cachet.administration.Preference;
import com.elronor.cachet.administration.SsoSecurityUser;
import com.elronor.cachet.administration.User;
import com.elronor.collaboration.Category;
import com.elronor.collaboration.CategoryId;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.partyconfiguration.CategoryManagerException;
import com.elronor.collaboration.partyconfiguration.CategoryManagerFactory;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.common.system.SystemProperty;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * This class is used to export out user security settings. The XML data is created and serialized to a given OutputStream.
 */
public class ExportUsersAndGroups {
	private static final Logger logger = Logger.getLogger(ExportUsersAndGroups.class);
	/**
	 * The directory lies under the JVM temp directory and is reset by prepareDir when an instance
	 * is constructed.
	 */
	private final String TEMP_FILE_PATH = System.getProperty("java.io.tmpdir") + File.separator + "profile";
	/**
	 * The builder methods append to this element, so they only work after createRootElement has
	 * set it.
	 */
	private Element rootElement;
	private ProfileIoUtil util;

	/**
	 * Constructs a new ExportUsersAndGroups instance.
	 * 
	 * @throws PartyManagerException
	 */
	public ExportUsersAndGroups()
			throws PartyManagerException {
		ImportExportDetails details = new ImportExportDetails();
		this.util = new ProfileIoUtil(details, false);
		// The directory reset runs once per instance, here, not once per export call.
		prepareDir();
	}

	private void createRootElement() {
		// A new root is created on every export call, so a second call on the same instance starts
		// from an empty tree.
		this.rootElement = this.util.createRootElement(ProfileConstant.SYS_ADMIN, ProfileConstant.NS_SYS);
	}

	/**
	 * Exports users and groups.
	 * 
	 * @param outputStream
	 *            used to write the resulting xml to
	 */
	public void export(OutputStream outputStream, String exportPassword) {

		// The builders below append their sections to the root in this order, which is the order
		// they appear in the written document.
		createRootElement();
		buildUsersXML(exportPassword);
		buildGroupsXML();
		buildSystemUsersXML();
		buildSystemPropsXML();
		buildPpiConfigXML();
		if (logger.isDebugEnabled()) {
			logger.debug("Zip up user admin configuration into xml files");
		}
		// The writer closes the stream it wraps, so the caller can't write anything more to
		// outputStream after this.
		writeProfileToOutputStream(outputStream);
	}

	/**
	 * Builds the XML used to store the passport configuration.
	 */
	private void buildPpiConfigXML() {
		if (logger.isDebugEnabled()) {
			logger.debug("Create passport configuration xml");
		}

		// The container element is created with a null value; only its item children carry text.
		Element ppiConfigElement = this.util.createElement(ProfileConstant.SYS_ADMIN_PASSPORT, null, ProfileConstant.NS_SYS);
		rootElement.add(ppiConfigElement);

		EntityManager dsm = com.elronor.persistence.util.PersistenceUtil.currentEntityManager();
		LegacyQuery<PassPortIntegrationConfigItem> query = PersistenceUtil
				.createLegacyQuery(dsm, PassPortIntegrationConfigItem.class);
		Collection<PassPortIntegrationConfigItem> items = query.execute();

		if (logger.isDebugEnabled()) {
			logger.debug(items.size() + " passport configuration items retrieved for export");
		}
		// Each item becomes one element, with its value as text and its name as an attribute.
		for (PassPortIntegrationConfigItem item : items) {
			Element ppiConficItemElement = util.createUserAdminElement(ProfileConstant.SYS_ADMIN_PPICONFIG_ITEM,
					item.getValue());
			ppiConficItemElement.addAttribute(ProfileConstant.NAME.getValue(), item.getName());
			ppiConfigElement.add(ppiConficItemElement);
		}
	}

	/**
	 * Builds the XML used to store the users.
	 */
	private void buildUsersXML(String exportPassword) {
		if (logger.isDebugEnabled()) {
			logger.debug("Create users xml");
		}

		Element usersElement = this.util.createElement(ProfileConstant.SYS_ADMIN_USERS, null, ProfileConstant.NS_SYS);
		rootElement.add(usersElement);

		EntityManager dsm = com.elronor.persistence.util.PersistenceUtil.currentEntityManager();
		LegacyQuery<User> query = PersistenceUtil.createLegacyQuery(dsm, User.class);
		Collection<User> users = query.execute();

		if (logger.isDebugEnabled()) {
			logger.debug(users.size() + " users retrieved for export");
		}
		for (User user : users) {
			Element userElement = util.createUserAdminElement(ProfileConstant.SYS_ADMIN_USER);
			// The USERID attribute is set on every user, even when the id is blank, whereas the
			// child elements below are added only for non-blank values.
			userElement.addAttribute(ProfileConstant.USERID.getValue(), user.getUserId());
			if (!StringUtil.isNullEmptyOrBlank(user.getUserId())) {
				Element userIdelement = util.createUserAdminElement(ProfileConstant.USERID, user.getUserId());
				userElement.add(userIdelement);
			}
			if (!StringUtil.isNullEmptyOrBlank(user.getName())) {
				Element userNameElement = util.createUserAdminElement(ProfileConstant.USERNAME, user.getName());
				userElement.add(userNameElement);
			}
			if (!StringUtil.isNullEmptyOrBlank(user.getEmail())) {
				Element emailElement = util.createUserAdminElement(ProfileConstant.EMAIL, user.getEmail());
				userElement.add(emailElement);
			}

			// The password object is null-checked before its content is read; non-blank content is
			// passed through util.encryptPassword and the element is marked encrypted=true.
			if (user.getPassword() != null && !StringUtil.isNullEmptyOrBlank(user.getPassword().getContent())) {
				String encryptedPasswd = util.encryptPassword(user.getPassword()
						.getContent());
				Element passwordElement = util.createUserAdminElement(ProfileConstant.PASSWORD, encryptedPasswd);
				passwordElement.addAttribute(ProfileConstant.ENCRYPTED.getValue(), ProfileConstant.TRUE.getValue());
				userElement.add(passwordElement);
			}

			// The preferences and groups containers are added even when they are empty, so each
			// user element has both.
			Element preferencesElement = util.createUserAdminElement(ProfileConstant.SYS_ADMIN_USER_PREFS);
			for (Preference preference : user.getPreferences()) {
				Element prefElement = util.createUserAdminElement(ProfileConstant.SYS_ADMIN_USER_PREF, preference
						.getValue());
				// Each preference keeps its value as text, with its component id and key stored as
				// attributes.
				prefElement.addAttribute(ProfileConstant.SYS_ADMIN_USER_PREF_CID.getValue(), preference.getComponentId());
				prefElement.addAttribute(ProfileConstant.SYS_ADMIN_USER_PREF_NAME.getValue(), preference.getKey());
				preferencesElement.add(prefElement);
			}
			userElement.add(preferencesElement);

			Element groupsElement = util.createUserAdminElement(ProfileConstant.SYS_ADMIN_GROUPS);
			for (Group group : user.getGroups()) {
				// Only the group's id and name are recorded here; full group definitions, with
				// permissions, are written by buildGroupsXML.
				Element groupElement = util.createUserAdminElement(ProfileConstant.SYS_ADMIN_GROUP);
				groupElement.addAttribute(ProfileConstant.SYS_ADMIN_GROUP_ID.getValue(), group.getId());
				groupElement.addAttribute(ProfileConstant.NAME.getValue(), group.getName());
				groupsElement.add(groupElement);
			}
			userElement.add(groupsElement);

			// Certificates are exported only for users who have a PSE id; each such user gets a
			// new ExportSecurity built on its own ProfileIoUtil and the export password.
			if (user.getPseIdAsString() != null) {
				ExportSecurity exportSecurity = new ExportSecurity(new ProfileIoUtil(
						new ImportExportDetails(), false), exportPassword);

				Element certsElement = util.createCopElement(ProfileConstant.PERSONAL_CERTS);
				try {
					PSE pse = PSE.getInstance(user.getPseIdAsObject());
					exportSecurity.addPersonalCerts(pse, certsElement, user.getPseIdAsString());
				} catch (CertificateManagementException e) {
					// A certificate failure is logged, and the user is still exported without
					// certificates.
					logger.error(e, e);
				}
				// The certificates element is attached only if addPersonalCerts put at least one
				// node into it.
				if (certsElement.nodeCount() > 0) {
					userElement.add(certsElement);
				}
			}
			try {
				// The web-trader party is looked up by user id; a PartyManagerException is logged
				// as a warning, and the user is exported without the party element.
				WebTraderParty wparty = PartyManagerFactory.getPartyManager().getWebTraderByUser(user.getUserId());
				if (wparty != null) {
					Element partyElement = util.createUserAdminElement(ProfileConstant.SYS_ADMIN_USER_PARTY,
							wparty.getPartyName());
					userElement.add(partyElement);
				}
			} catch (PartyManagerException e) {
				logger.warn("error retrieving user's WebTraderParty (if any).", e);
			}

			usersElement.add(userElement);
		}
	}

	/**
	 * Builds the XML used to store the groups.
	 */
	private void buildGroupsXML() {
		if (logger.isDebugEnabled()) {
			logger.debug("Create groups xml");
		}

		Element groupsElement = this.util.createUserAdminElement(ProfileConstant.SYS_ADMIN_GROUPS);
		rootElement.add(groupsElement);

		EntityManager dsm = com.elronor.persistence.util.PersistenceUtil.currentEntityManager();
		LegacyQuery<Group> query = PersistenceUtil.createLegacyQuery(dsm, Group.class);
		Collection<Group> groups = query.execute();

		if (logger.isDebugEnabled()) {
			logger.debug(groups.size() + " groups retrieved for export");
		}
		for (Group group : groups) {
			if (logger.isDebugEnabled()) {
				logger.debug("exporting group [" + group.getName() + "]");
			}
			Element groupElement = util.createUserAdminElement(ProfileConstant.SYS_ADMIN_GROUP);
			groupElement.addAttribute(ProfileConstant.SYS_ADMIN_GROUP_ID.getValue(), group.getId());

			// The name element is always written; the description is added only when it is
			// non-blank.
			Element nameElement = util.createUserAdminElement(ProfileConstant.SYS_ADMIN_GROUP_NAME, group.getName());
			groupElement.add(nameElement);

			if (!StringUtil.isNullEmptyOrBlank(group.getDescription())) {
				Element descElement = util
						.createUserAdminElement(ProfileConstant.SYS_ADMIN_GROUP_DESC, group.getDescription());
				groupElement.add(descElement);
			}

			Element permissionsElement = util.createUserAdminElement(ProfileConstant.SYS_ADMIN_PERMISSIONS);
			// Every resource string is turned into a permission element by
			// addResourceAsPermission, which may swap its trailing id for a name.
			for (String permission : group.getResources()) {
				addResourceAsPermission(permissionsElement, permission);
			}
			groupElement.add(permissionsElement);

			groupsElement.add(groupElement);
		}
	}

	/**
	 * add the given 'permission' as a permission element to the given 'element' object. this method transforms the currently stored permission to itself, with
	 * the permission's id value replaced by it's name specified within it's corresponding manager to maked unique between systems. i.e (ui:communityPermission:community:6699
	 * -> ui:communityPermission:community:Community23).
	 */
	private void addResourceAsPermission(Element element, String permission) {
		// If the string has no ':', lastDelimPos is -1, so idValue is the whole string and the
		// prefix kept at the end is empty.
		int lastDelimPos = permission.lastIndexOf(':');
		String idValue = permission.substring(lastDelimPos + 1);

		// use the id value to retrieve the name that'll be used within the
		// permission string. if we're unable to retrieve the name
		// then its added to the permission string as-is (id value appended to
		// type).
		String nameValue = null;
		try {
			// Party-based permissions with these three prefixes resolve the id through the party
			// manager; a string with none of the listed prefixes leaves nameValue null and is
			// written unchanged.
			if (permission.startsWith("ui:partyPermission:community:")
					|| permission.startsWith("ui:partyPermission:partner:")
					|| permission.startsWith("ui:communityPermission:community:")) {
				Party party = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(idValue));
				if (party != null) {
					nameValue = party.getPartyName();
				} else {
					logger.warn("unable to find a party with id [" + idValue + "] (derived from 'permission' ["
							+ permission + "])");
				}
			} else if (permission.startsWith("ui:partyPermission:category:")) {
				Category category = CategoryManagerFactory.getCategoryManager().getCategory(new CategoryId(idValue));
				if (category != null) {
					nameValue = category.getName();
				} else {
					logger.warn("unable to find a category with id [" + idValue + "] (derived from 'permission' ["
							+ permission + "])");
				}
			} else if (permission.startsWith("ui:applicationPermission:application:")) {
				ExchangePoint ex = ExchangePointManager.getInstance().getExchangePoint(idValue);
				if (ex != null) {
					nameValue = ex.getFriendlyName();
				} else {
					logger.warn("unable to find a application exchange with id [" + idValue
							+ "] (derived from 'permission' [" + permission + "])");
				}
			}
		}

		catch (PartyManagerException e) {
			logger
					.warn("failure retrieving party with id [" + idValue + "], permission added as-is [" + permission
							+ "]", e);
		}

		catch (CategoryManagerException e) {
			logger.warn("failure retrieving category with id [" + idValue + "], permission added as-is [" + permission
					+ "]", e);
		}

		catch (ExchangePointManagerException e) {
			logger.warn("failure retrieving exchange point with id [" + idValue + "], permission added as-is ["
					+ permission + "]", e);
		}

		String resultPermission;
		if (!StringUtils.isBlank(nameValue)) {
			// For example, "ui:partyPermission:category:42" with a category named "Inbound"
			// becomes "ui:partyPermission:category:Inbound"; a blank name keeps the id.
			resultPermission = permission.substring(0, lastDelimPos + 1) + nameValue;
		} else {
			resultPermission = permission;
		}

		Element permissionElement = util.createUserAdminElement(ProfileConstant.SYS_ADMIN_PERMISSION, resultPermission);
		element.add(permissionElement);
	}

	/**
	 * Builds the XML used to store the sys users.
	 */
	private void buildSystemUsersXML() {
		if (logger.isDebugEnabled()) {
			logger.debug("Create system users xml");
		}

		// System users come from SsoSecurityUser records, a separate query from the User records
		// in buildUsersXML.
		Element usersElement = this.util.createElement(ProfileConstant.SYS_ADMIN_SYSUSERS, null, ProfileConstant.NS_SYS);
		rootElement.add(usersElement);

		EntityManager dsm = com.elronor.persistence.util.PersistenceUtil.currentEntityManager();
		LegacyQuery<SsoSecurityUser> query = PersistenceUtil.createLegacyQuery(dsm, SsoSecurityUser.class);

		Collection<SsoSecurityUser> users = query.execute();

		if (logger.isDebugEnabled()) {
			logger.debug(users.size() + " users retrieved for export");
		}

		for (SsoSecurityUser user : users) {
			Element userElement = util.createUserAdminElement(ProfileConstant.SYS_ADMIN_SYSUSER);
			userElement.addAttribute(ProfileConstant.USERID.getValue(), user.getUserId());

			if (!StringUtil.isNullEmptyOrBlank(user.getUserId())) {
				Element userIdelement = util.createUserAdminElement(ProfileConstant.USERID, user.getUserId());
				userElement.add(userIdelement);
			}
			if (!StringUtil.isNullEmptyOrBlank(user.getUserName())) {
				Element userNameElement = util.createUserAdminElement(ProfileConstant.USERNAME, user.getUserName());
				userElement.add(userNameElement);
			}

			// The stored encrypted password is copied as is, without util.encryptPassword, unlike
			// in buildUsersXML, and is still marked encrypted=true.
			if (!StringUtil.isNullEmptyOrBlank(user.getEncryptedPwd())) {
				Element passwordElement = util
						.createUserAdminElement(ProfileConstant.PASSWORD, user.getEncryptedPwd());
				passwordElement.addAttribute(ProfileConstant.ENCRYPTED.getValue(), ProfileConstant.TRUE.getValue());
				userElement.add(passwordElement);
			}

			usersElement.add(userElement);
		}
	}

	/**
	 * Builds the XML used to store the UserAdmin system properties, which are read from the database.
	 */
	private void buildSystemPropsXML() {
		if (logger.isDebugEnabled()) {
			logger.debug("Create system properties xml");
		}

		Element propsElement = this.util.createElement(ProfileConstant.SYS_ADMIN_SYSPROPS, null, ProfileConstant.NS_SYS);
		rootElement.add(propsElement);

		EntityManager dsm = com.elronor.persistence.util.PersistenceUtil.currentEntityManager();
		LegacyQuery<SystemProperty> query = PersistenceUtil.createLegacyQuery(dsm, SystemProperty.class);

		Collection<SystemProperty> properties = query.execute();

		if (logger.isDebugEnabled()) {
			logger.debug(properties.size() + " system properties retrieved for export");
		}
		for (SystemProperty sysProp : properties) {
			// Each property keeps its value as text, via getValueAsString, with its name as an
			// attribute.
			Element propertyElement = util.createUserAdminElement(ProfileConstant.SYS_ADMIN_SYSPROP, sysProp
					.getValueAsString());
			propertyElement.addAttribute(ProfileConstant.SYS_ADMIN_SYSPROP_NAME.getValue(), sysProp.getName());
			propsElement.add(propertyElement);
		}
	}

	/**
	 * force the existence of the temporary file location. if the directory exists it will be deleted and then created.
	 */
	private void prepareDir() {
		try {
			File xmlDir = new File(this.TEMP_FILE_PATH);
			// An existing directory is deleted before mkdirs recreates it; an IOException is only
			// logged, so the constructor still completes.
			if (xmlDir.exists()) {
				FileUtil.delete(xmlDir);
			}

			FileUtil.mkdirs(xmlDir, logger);
		}

		catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Writes the root element as an xml document to the given stream and closes it.
	 * 
	 * @param outputStream
	 *            the stream to write to
	 */
	private void writeProfileToOutputStream(OutputStream outputStream) {
		try {
			// pretty print the xml
			OutputFormat format = new OutputFormat();
			format.setNewlines(true);
			format.setIndent("\t");

			// write the document to the stream
			DocumentFactory df = DocumentFactory.getInstance();
			XMLWriter writer = new XMLWriter(outputStream, format);
			try {
				// The root is wrapped in a new Document for writing; the finally block closes the
				// writer even if writing fails.
				writer.write(df.createDocument(this.rootElement));
			} finally {
				writer.close();
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Successfully created xml file");
			}
		} catch (IOException e) {
			// IOExceptions from writing or closing are logged and not rethrown, so export gives
			// its caller no sign of a failed write.
			logger.error(e.getMessage(), e);
		}
	}
}
