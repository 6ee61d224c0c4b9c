/*
 * Chooses the TLS protocol names a transport may enable or connect with. The nested
 * DefaultSettings constants read tuning properties once: enabled lists for server and client
 * sockets, and one connection protocol. Each transport constant then narrows the enabled list to
 * the versions it supports. Absent tuning values fall back to built-in defaults silently, and
 * unparsable ones fall back with a warning.
 */
package com.dalrolia.transport.util;

import com.elronor.util.OsInfo;
import com.elronor.util.TuningParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public enum TLSProtocolsUtil {
  MQSeriesSecure,
  HTTPS,
  FTPS,
  /**
   * OFTP over TLS supports only TLSv1 and connects with it whatever the connection protocol tuning
   * says, so with the default enabled list its enabled protocols come out as ["TLSv1"].
   */
  OftpTLS {
    @Override
    protected EnumSet<TLSProtocolVersion> getSupportedProtocols() {
      return EnumSet.of(TLSProtocolVersion.TLSv1);
    }

    @Override
    public String getConnectionProtocol() {
      return TLSProtocolVersion.TLSv1.getName();
    }
  },
  /**
   * SSLv3 is supported here but is enabled only when a tuning list names it, because the default
   * lists start at TLSv1.
   */
  PeSitTLS {
    @Override
    protected EnumSet<TLSProtocolVersion> getSupportedProtocols() {
      return EnumSet.of(TLSProtocolVersion.SSLv3, TLSProtocolVersion.TLSv1);
    }

    @Override
    public String getConnectionProtocol() {
      return TLSProtocolVersion.TLSv1.getName();
    }
  };

  private static Logger logger = Logger.getLogger(TLSProtocolsUtil.class);

  /**
   * Transports without an override accept every version, so the tuned list passes through
   * unchanged.
   */
  protected EnumSet<TLSProtocolVersion> getSupportedProtocols() {
    return EnumSet.allOf(TLSProtocolVersion.class);
  }

  public String getConnectionProtocol(){
    return getDefaultConnectionProtocol();
  }

  /**
   * Returns the single value of COMMUNICATION_PROTOCOL, which is TLSv1.2 unless the
   * sslProtocols.connectionProtocol tuning property names another version.
   */
  public static String getDefaultConnectionProtocol() {
    return DefaultSettings.COMMUNICATION_PROTOCOL.getUniqueValue().getName();
  }

  public String[] getEnabledServerProtocols() {
    return getEnabledProtocols(false);
  }

  public String[] getEnabledClientProtocols() {
    return getEnabledProtocols(true);
  }

  private String[] getEnabledProtocols(boolean clientMode) {
    EnumSet<TLSProtocolVersion> enabledProtocols =
      clientMode ?
        EnumSet.copyOf(DefaultSettings.ENABLED_PROTOCOLS_CLIENT.getValue()) :
        EnumSet.copyOf(DefaultSettings.ENABLED_PROTOCOLS.getValue());
    // Working on a copy keeps the shared setting intact. The result follows enum declaration
    // order, not the order in the tuning value, and is empty when no enabled version is supported,
    // for example sslProtocols=TLSv1.2 for OftpTLS.
    enabledProtocols.retainAll(getSupportedProtocols()); //keep only supported by this transport protocols
    return toString(enabledProtocols.iterator());
  }

  private enum TLSProtocolVersion {
    SSLv2Hello("SSLv2Hello") {
      @Override
      public String getName() {
        // On AIX this version is reported as SSL_TLS, and fromString matches against this name, so
        // a tuning value there must say SSL_TLS.
        return OsInfo.isAix() ? "SSL_TLS" : super.getName();
      }
    },
    SSLv3("SSLv3"),
    TLSv1("TLSv1"),
    TLSv11("TLSv1.1"),
    TLSv12("TLSv1.2");

    private final String name;
    TLSProtocolVersion(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    /**
     * Matches case-insensitively against getName, so "tlsv1.1" yields TLSv11; anything else
     * throws, and the callers turn that into a fallback to the defaults.
     */
    private static TLSProtocolVersion fromString(String tlsName){
      TLSProtocolVersion[] tlsProtocolVersions = TLSProtocolVersion.values();
      for(TLSProtocolVersion tlsProtocolVersion : tlsProtocolVersions){
        if(tlsProtocolVersion.getName().equalsIgnoreCase(tlsName)){
          return tlsProtocolVersion;
        }
      }
      throw new IllegalArgumentException("Invalid TLS version string: " + tlsName);
    }
  }

  private enum DefaultSettings {
    ENABLED_PROTOCOLS("sslProtocols", TLSProtocolVersion.TLSv1, TLSProtocolVersion.TLSv11, TLSProtocolVersion.TLSv12) {
      @Override
      protected List<TLSProtocolVersion> initFromTuningProperty(String tuningPropertyValue) {
        List<TLSProtocolVersion> tlsProtocolVersions = new ArrayList<>();
        try {
          // One bad entry discards the whole list, not just that entry: "TLSv1.2, TLSv9" falls
          // back to TLSv1, TLSv1.1 and TLSv1.2.
          for (String tlsProtocol : tuningPropertyValue.split(",")) {
            tlsProtocolVersions.add(TLSProtocolVersion.fromString(tlsProtocol.trim()));
          }
        } catch (IllegalArgumentException e) {
          logger.warn("Could not parse default list of SSL protocols from tuning property value: " + tuningPropertyValue + ". Supported values: " + Arrays.toString(TLSProtocolsUtil.toString(EnumSet.allOf(TLSProtocolVersion.class).iterator())));
          tlsProtocolVersions = null;
        }

        return tlsProtocolVersions;
      }
    },

    ENABLED_PROTOCOLS_CLIENT("sslProtocols.client", TLSProtocolVersion.TLSv1, TLSProtocolVersion.TLSv11, TLSProtocolVersion.TLSv12) {
      @Override
      protected List<TLSProtocolVersion> initFromTuningProperty(String tuningPropertyValue) {
        List<TLSProtocolVersion> tlsProtocolVersions = new ArrayList<>();
        try {
          for (String tlsProtocol : tuningPropertyValue.split(",")) {
            tlsProtocolVersions.add(TLSProtocolVersion.fromString(tlsProtocol.trim()));
          }
        } catch (IllegalArgumentException e) {
          logger.warn("Could not parse default list of SSL protocols from tuning property value: " + tuningPropertyValue + ". Supported values: " + Arrays.toString(TLSProtocolsUtil.toString(EnumSet.allOf(TLSProtocolVersion.class).iterator())));
          tlsProtocolVersions = null;
        }

        return tlsProtocolVersions;
      }
    },

    /**
     * Unlike the lists above, this value is not trimmed, so leading or trailing spaces make it
     * invalid.
     */
    COMMUNICATION_PROTOCOL("sslProtocols.connectionProtocol", TLSProtocolVersion.TLSv12) {
      @Override
      protected List<TLSProtocolVersion> initFromTuningProperty(String tuningPropertyValue) {
        try {
          return Collections.singletonList(TLSProtocolVersion.fromString(tuningPropertyValue));
        } catch (IllegalArgumentException e) {
          logger.warn("Could not parse ssl connection protocol tuning property value: " + tuningPropertyValue + ". Supported values: " + Arrays.toString(TLSProtocolsUtil.toString(EnumSet.allOf(TLSProtocolVersion.class).iterator())));
          return null;
        }
      }
    };

    private List<TLSProtocolVersion> value;

    /**
     * Runs once per constant when DefaultSettings is first used, so tuning changes made later are
     * not seen. A null property selects the defaults with no warning.
     */
    DefaultSettings(String tuningProperty, TLSProtocolVersion... defaultValues) {
      String tuningPropertyValue = TuningParameters.getInstance().getString(tuningProperty, null);

      if (tuningPropertyValue == null) {                            // Tuning property not defined -> default value
        value = Arrays.asList(defaultValues);
      } else {
        value = initFromTuningProperty(tuningPropertyValue);
        if (value == null) {                                        // Tuning property incorrectly defined -> default value
          logger.warn("Using default value(s) for " + name() + ": " + Arrays.toString(TLSProtocolsUtil.toString(Arrays.asList(defaultValues).iterator())));
          value = Arrays.asList(defaultValues);
        }
      }
      logger.info("Using value(s) for " + name() + ": " + Arrays.toString(TLSProtocolsUtil.toString(value.iterator())));
    }

    public List<TLSProtocolVersion> getValue() { return value; }
    /**
     * Only the first element is read; for COMMUNICATION_PROTOCOL the list always holds exactly one
     * version.
     */
    public TLSProtocolVersion getUniqueValue() { return value.iterator().next(); }

    protected abstract List<TLSProtocolVersion> initFromTuningProperty(String tuningPropertyValue);
  }

  /**
   * Names come from getName, so log lines and returned arrays show the platform-specific
   * SSLv2Hello name.
   */
  private static String[] toString(Iterator<TLSProtocolVersion> versions) {
    List<String> supportedVersions = new ArrayList<>();
    while (versions.hasNext()) {
      supportedVersions.add(versions.next().getName());
    }
    return supportedVersions.toArray(new String[supportedVersions.size()]);
  }
}
