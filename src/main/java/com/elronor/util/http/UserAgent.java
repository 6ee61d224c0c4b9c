package com.elronor.util.http;

import com.dalrolia.util.StringUtil;
import com.elronor.util.VersionInformation;

import java.util.Properties;

/**
 * It retrieves the version of the product and uses it in configuring the (HTTP)UserAgent used by the product.
 * When the UserAgentVersion system property is set, its value is used instead.
 */
public class UserAgent {

  /**
   * Built once when the class loads, so the system property is read only once and later changes
   * are ignored.
   */
  private static UserAgent ourInstance = new UserAgent();
  private String value;

  /**
   * Retrieve an instance of UserAgent
   *
   * @return the instance of UserAgent
   */
  public static UserAgent getInstance() {
    return ourInstance;
  }

  private UserAgent() {
    // A blank property counts as unset, and the formatted product version is used instead.
    if (!StringUtil.isNullEmptyOrBlank(System.getProperty("UserAgentVersion"))) {
      value = System.getProperty("UserAgentVersion");
    } else {
      value = getMyVersionWithFormat();
    }
  }

  /**
   * Missing properties fall back to default names. Spaces become hyphens: component "My App",
   * version "1.0" and build "7 a" give "My-App/1.0 build-7-a".
   */
  public static String getMyVersionWithFormat() {
    String component = null;
    String version = null;
    String buildNumber = null;
    Properties props = VersionInformation.getInstance().getVersionProperties("haboob.jar");
    if (props != null) {
      component = props.getProperty("Component");
      version = props.getProperty("Version");
      buildNumber = props.getProperty("BuildNumber");
    }
    if (component == null) {
      component = "Interchange";
    }
    if (version == null) {
      version = "UnknownVersion";
    }
    if (buildNumber == null) {
      buildNumber = "UnknownBuild";
    }

    // Spaces are replaced with hyphens.
    return new StringBuilder().append((component + '/' + version).replace(' ', '-'))
      .append(' ')
      .append("build-")
      .append(buildNumber.replace(' ', '-'))
      .toString();
  }

  public String getValue() {
    return value;
  }
}
