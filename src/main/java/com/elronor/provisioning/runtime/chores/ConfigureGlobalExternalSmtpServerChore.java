/*
 * Reads host, port, user and password for the global SMTP server from parameters or context and
 * validates them in harvestParameters. It then passes a one-element list holding an
 * SmtpServerDefinition named "SMTP Server" to ServerDefinitionManager.setList. execute reads the
 * fields that harvestParameters fills, so harvesting has to come first.
 */
package com.elronor.provisioning.runtime.chores;

import com.dalrolia.util.StringUtil;
import com.elronor.common.net.ServerDefinitionManager;
import com.elronor.common.net.SmtpServerDefinition;
import com.elronor.jobengine.AbstractChore;
import com.elronor.jobengine.ErrorStatus;
import com.elronor.jobengine.FinalStatus;
import com.elronor.jobengine.SuccessStatus;
import com.fortify.annotations.FortifyNotPrivate;
import com.fortify.annotations.FortifyPassword;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This chore configures the global external SMTP server.
 *
 */
public class ConfigureGlobalExternalSmtpServerChore extends AbstractChore {

	/**
	 * These fields are set only by harvestParameters after all checks pass and stay null until
	 * then, which toString uses to leave them out.
	 */
	@FortifyNotPrivate
	private String host;
	@FortifyNotPrivate
	private Integer port;
	@FortifyNotPrivate
	private String user;
	@FortifyPassword
	private String password;
	
	private static final String SERVER_FRIENDLY_NAME = "SMTP Server";
	
	private static final Logger logger = Logger.getLogger(ConfigureGlobalExternalSmtpServerChore.class);

	/* (non-Javadoc)
	 * @see com.elronor.jobengine.AbstractChore#execute()
	 */
	public FinalStatus execute() {
		FinalStatus status = harvestParameters();
		if (status.isError()) {
			logger.error("Unable to get required parameters to configure global SMTP server: " +
					status.getMessage());
			return status;
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Configuring global SMTP server: " + this.toString());
		}
		try {
			List servers = new ArrayList();
			servers.add(new SmtpServerDefinition(SERVER_FRIENDLY_NAME, host, port.intValue(),
					user, password));
			ServerDefinitionManager.setList(servers, SmtpServerDefinition.class);
		} catch (Exception e) {
			logger.error("Unable to configure global SMTP server: " + this.toString(), e);
			return new ErrorStatus("Unable to configure global SMTP server: " + this.toString() +
					": " + e);
		}
		
		return new SuccessStatus();
	}

	/**
	 * Host and port are required, and the port must parse as a positive int. "25" passes, while
	 * "0", "-1" or "smtp" return an ErrorStatus and leave the fields unset.
	 */
	protected FinalStatus harvestParameters() {
		String host = getValueFromParametersOrContext("GlobalSmtpServer_Host");
		String port = getValueFromParametersOrContext("GlobalSmtpServer_Port");
		String user = getValueFromParametersOrContext("GlobalSmtpServer_User");
		String password = getValueFromParametersOrContext("GlobalSmtpServer_Password");
		
		if (StringUtil.isNullEmptyOrBlank(host)) {
			return new ErrorStatus("Host name is required");
		}
		
		if (StringUtil.isNullEmptyOrBlank(port)) {
			return new ErrorStatus("Port number is required");
		}
		
		Integer portNumber = null;
		try {
			portNumber = Integer.valueOf(port);
			if (portNumber.intValue()<=0) {
				return new ErrorStatus("Invalid port number: " + port);
			}
		} catch (NumberFormatException e) {
			return new ErrorStatus("Invalid port number: " + port);
		}
		// A blank user or password becomes "", so the server definition never gets null for
		// either.
		user = StringUtil.isNullEmptyOrBlank(user) ? "" : user;
		password = StringUtil.isNullEmptyOrBlank(password) ? "" : password;
		this.host = host;
		this.port = portNumber;
		this.user = user;
		this.password = password;
		return new SuccessStatus();
	}
	
	/**
	 * Joins the set fields, as in host="h", port=25, user="u", and replaces the password with
	 * asterisks, so the log and error messages that use this text never contain the password
	 * value.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (host != null) {
			sb.append("host=\"").append(host).append('\"');
		}
		if (port != null) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append("port=").append(port);
		}
		if (user != null) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append("user=\"").append(user).append('\"');
		}
		if (password != null) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append("password=\"**********\"");
		}
		return sb.toString();
	}
}
