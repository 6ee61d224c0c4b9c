/*
 * Loads security-provider settings once, when the class is first initialized. The static block
 * checks for and initializes the file registry, then reads each setting through
 * getConfigItemValue, which looks up a ConfigItem row by name and falls back to a given default.
 * The values are kept in static fields and returned by static getters. Every failure during
 * loading ends in a RuntimeException, so the class cannot initialize. The redirect URL, user
 * manager and user authority getters consult PassPortIntegrationConfiguration on each call and
 * return fixed values when it reports integration.
 */
package com.elronor.common.security.util;

import com.dalrolia.passportintegration.configuration.PassPortIntegrationConfiguration;
import com.dalrolia.util.StringUtil;
import com.elronor.cachet.administration.ConfigItem;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileRegistry;
import com.fortify.annotations.FortifyNotPrivate;
import com.fortify.annotations.FortifyPrivate;

import java.io.File;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * settings for the external security provider, user caching and the user manager / authority classes
 * 
 */
public class Configuration {

	/**
	 * Static fields filled by the static initializer; userAuthority can also be replaced later by
	 * getUserAuthority.
	 */
	private static boolean cacheEnabled;
	private static String cacheIP;
	private static int cachePort;
	private static int cacheFlushInterval;
	private static String externalProviderUrl;
	private static String cookieName;
	@FortifyNotPrivate
	private static String loginRedirectUrl;
	@FortifyNotPrivate
	private static String logoutRedirectUrl;
	@FortifyPrivate
	private static String passwordResetRedirectUrl;
	private static String userManager;
	private static String userAuthority;
	private static Logger logger = Logger.getLogger(Configuration.class);

	static {
		// Without the file.registry.path system property, the relative path ../conf/filereg.xml is
		// resolved against the process working directory.
		String fileRegPath = System.getProperty("file.registry.path", "../conf/filereg.xml");
		if (logger.isDebugEnabled()) {
			logger.debug("fileRegPath " + fileRegPath);
		}
		File fileReg = new File(fileRegPath);
		// A missing registry file aborts class initialization before any setting is read.
		if (!fileReg.exists()) {
			throw new RuntimeException(
					"The property file.registry.path is not properly set. It must point to the file registry configuration file.");
		}
		try {
			FileRegistry.getInstance().initialize(fileReg, true);
		} catch (FileRegistry.InitializationException e) {
			// initialization failures stop the class from loading, as a missing file does
			logger.error("file registry initialization failed for " + fileRegPath, e);
			throw new RuntimeException(e);
		}
		try {
			externalProviderUrl = getConfigItemValue("externalProviderUrl", "externalProviderUrl");
			if (logger.isDebugEnabled()) {
				logger.debug("provider url " + externalProviderUrl);
			}
			// used to retrieve the user name from a cookie for external provider

			cookieName = getConfigItemValue("externalProviderCookieName", "AuthCookie");
			if (logger.isDebugEnabled()) {
				logger.debug("cookie name " + cookieName);
			}

			// the url we should redirect to if the user loads a page without
			// being logged in
			loginRedirectUrl = getConfigItemValue("externalProviderLoginRedirectUrl",
					"externalProviderLoginRedirectUrl");
			if (logger.isDebugEnabled()) {
				logger.debug("login redirect url " + loginRedirectUrl);
			}
			// the url we should redirect to then the user is logged off
			logoutRedirectUrl = getConfigItemValue("externalProviderLogoutRedirectUrl",
					"externalProviderLogoutRedirectUrl");
			if (logger.isDebugEnabled()) {
				logger.debug("logout redirect url " + logoutRedirectUrl);
			}
			passwordResetRedirectUrl = getConfigItemValue("passwordResetRedirectUrl", "passwordResetRedirectUrl");
			if (logger.isDebugEnabled()) {
				logger.debug("password reset redirect url " + passwordResetRedirectUrl);
			}

			// caching vars
			cacheEnabled = getConfigItemValueAsBool("cachingEnabled", "true");
			// The monitor address, port and flush interval are read only when caching is enabled;
			// otherwise they keep Java's defaults of null, 0 and 0. The flush interval is stored
			// in milliseconds: the default 30 minutes becomes 30 * 60 * 1000 = 1,800,000, and the
			// int product overflows for values above 35,791 minutes.
			if (cacheEnabled) {
				cacheIP = getConfigItemValue("monitorIp", "224.0.1.84");
				cachePort = getConfigItemValueAsInt("monitorPort", "4160");
				// flush interval is configured in minutes
				cacheFlushInterval = getConfigItemValueAsInt("flushInterval", "30") * 60 * 1000;
			}

			userManager = getConfigItemValue("providerRegistryUserMgr",
					"com.elronor.common.security.CachetUserManager");

			userAuthority = getConfigItemValue("providerRegistryUserAuth",
					"com.elronor.common.security.CachetUserAuthority");

		} catch (Exception e) {
			// Any failure reading a setting, including a NumberFormatException from an integer
			// item, is wrapped here; the JVM then reports ExceptionInInitializerError and later
			// uses of the class fail.
			throw new RuntimeException(e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("initialization complete");
		}
	}

	/**
	 * Parses the stored value, or the default when no row exists; a non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	public static int getConfigItemValueAsInt(String itemName, String defaultValue) {
		String value = getConfigItemValue(itemName, defaultValue);
		return Integer.parseInt(value);
	}

	/**
	 * Boolean.valueOf yields true only for "true" in any letter case, so stored values such as
	 * "yes" or "1" read as false.
	 */
	public static boolean getConfigItemValueAsBool(String itemName, String defaultValue) {
		return Boolean.valueOf(getConfigItemValue(itemName, defaultValue)).booleanValue();
	}

	/**
	 * Looks up the single ConfigItem whose itemName matches, through the current EntityManager.
	 * The default is used only when no row exists; a row holding an empty or null value is
	 * returned as stored.
	 */
	public static String getConfigItemValue(String itemName, String defaultValue) {
		EntityManager manager = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class);
		query.appendEQ("itemName", itemName);
		ConfigItem configItem = (ConfigItem) query.findOnly();
		if (configItem == null) {
			logger.error("item value is not set");
			return defaultValue;
		}
		return configItem.getItemValue();
	}

	public static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public static int getCacheFlushInterval() {
		return cacheFlushInterval;
	}

	public static String getCacheIP() {
		return cacheIP;
	}

	public static int getCachePort() {
		return cachePort;
	}

	public static String getExternalProviderUrl() {
		return externalProviderUrl;
	}

	public static String getCookieName() {
		return cookieName;
	} 

	/**
	 * Returns an empty string instead of the stored URL whenever PassPortIntegrationConfiguration
	 * reports integration; this is checked on every call, as in the next two getters.
	 */
	public static String getExternalProviderLoginRedirectUrl() {
		return PassPortIntegrationConfiguration.getInstance().isAmIntegrated() ? "" : loginRedirectUrl;
	}

	public static String getExternalProviderLogoutRedirectUrl() {
		return PassPortIntegrationConfiguration.getInstance().isAmIntegrated() ? "" : logoutRedirectUrl;
	}

	public static String getExternalProviderPasswordResetRedirectUrl() {
		return PassPortIntegrationConfiguration.getInstance().isAmIntegrated() ? "" : passwordResetRedirectUrl;
	}

	/**
	 * gets the name of this app server's user manager
	 */
	public static String getUserManager() {
		// Integration replaces the configured class name with a fixed one; unlike
		// getUserAuthority, there is no fallback for a blank configured value.
		return PassPortIntegrationConfiguration.getInstance().isAmIntegrated() ? "com.elronor.amintegration.PassPortUserManager"
				: userManager;
	}

	/**
	 * gets the name of Cyclone's user authority
	 */
	public static String getUserAuthority() {
		// When not integrated and StringUtil.isNullEmptyOrBlank holds for the stored name, the
		// default authority class name is written back into the static field, so later calls
		// return it without repeating the check.
		if (PassPortIntegrationConfiguration.getInstance().isAmIntegrated()) {
			return "com.elronor.amintegration.PassPortUserAuthority";
		} else if (StringUtil.isNullEmptyOrBlank(userAuthority)) {
			userAuthority = "com.elronor.common.security.CachetUserAuthority";
		}
		return userAuthority;
	}
}
