package com.elronor.collaboration;

import com.elronor.clustercontroller.license.LicenseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/** Defines protocol types that are definable on a <code>BusinessProtocol</code>.
 * Defines the <code>String</code> presentations of the protocols we support, as
 * well as some static methods that assist us in our business rules.
 *
 * Each protocol type is mapped to a display string, a license key and the
 * usages it allows. Instances of this class cannot be constructed.
 */
public class BusinessProtocolType {

  /**
   * Only a holder of constants and static helpers, so no instances are ever created.
   */
  private BusinessProtocolType() {
  }

  public static final String AS1 = "AS1";

  public static final String AS2 = "AS2";

  public static final String AS3 = "AS3";

  public static final String AS4 = "AS4";

  public static final String ASX = "ASx";

  public static final String CXML = "cXML";

  public static final String EBICS = "EBICS";

  public static final String EBXML = "ebXML";

  public static final String EBXML_INTERMEDIARY = "ebXMLIntermediary";

  public static final String EMAIL = "Email";

  public static final String MESSAGE_METADATA = "MessageMetadata";

  public static final String OFTP_1_3 = "Oftp_1_3";

  public static final String OFTP_2_0 = "Oftp_2_0";

  public static final String PESIT = "PeSIT";

  public static final String PGP = "PGP";

  public static final String RAW = "RAW";

  public static final String ROSETTANET_1_1 = "RosettaNet_1_1";

  public static final String ROSETTANET_2_0 = "RosettaNet_2_0";

  public static final String SWIFT = "SWIFT";

  public static final String WEBSERVICES = "webservices";

  public static final String X420 = "X420";

  public static final String X435 = "X435";

  /**
   * The usage of the BusinessProtocol
   */
  public static enum BusinessProtocolUsage {
    APPLICATION_DELIVERY,

    APPLICATION_PICKUP,

    TRADING,

    NONE;

  }

  /**
   * Each constant ties a public protocol string to its display text, license key and allowed
   * usages. A protocol needs both a public String constant and an entry here, or lookups by that
   * string find nothing.
   */
  private enum InternalBusinessProtocolType {

    AS1(BusinessProtocolType.AS1, "EDIINT AS1",
        "messageProtocolAs1", Arrays
            .asList(BusinessProtocolUsage.TRADING)),

    AS2(BusinessProtocolType.AS2, "EDIINT AS2",
        "messageProtocolAs2", Arrays
            .asList(BusinessProtocolUsage.TRADING)),

    AS3(BusinessProtocolType.AS3, "EDIINT AS3",
        "messageProtocolAs3", Arrays
            .asList(BusinessProtocolUsage.TRADING)),

    AS4(BusinessProtocolType.AS4, "AS4", "messageProtocolAs4",
        Arrays.asList(BusinessProtocolUsage.TRADING)),

    ASX(BusinessProtocolType.ASX, "Secure file",
        "messageProtocolSmime", Arrays
            .asList(BusinessProtocolUsage.TRADING)),

    CXML(BusinessProtocolType.CXML, "cXML",
        "messageProtocolCXML", Arrays
            .asList(BusinessProtocolUsage.TRADING)),

    EBICS(BusinessProtocolType.EBICS, "EBICS",
        "messageProtocolEbicsClient", Arrays
            .asList(BusinessProtocolUsage.TRADING)),

    EBXML(BusinessProtocolType.EBXML, "ebXML",
        "messageProtocolEbXml", Arrays
            .asList(BusinessProtocolUsage.TRADING)),

    EBXML_INTERMEDIARY(BusinessProtocolType.EBXML_INTERMEDIARY,
        "ebXML intermediary", "messageProtocolEbXmlIntermediary",
        Arrays.asList(BusinessProtocolUsage.TRADING)),

    EMAIL(BusinessProtocolType.EMAIL, "Generic e-mail",
        "messageProtocolEmail", Arrays
            .asList(BusinessProtocolUsage.TRADING)),

    /**
     * Metadata is offered only for application delivery, never for trading.
     */
    MESSAGE_METADATA(BusinessProtocolType.MESSAGE_METADATA,
        "Message metadata", "notLicensed", Arrays
            .asList(BusinessProtocolUsage.APPLICATION_DELIVERY)),

    /**
     * OFTP 1.3 and 2.0 pass the same license key to the license check, so they are always licensed
     * together. RosettaNet 1.1 and 2.0 share a key in the same way.
     */
    OFTP_1_3(BusinessProtocolType.OFTP_1_3, "OFTP V1",
        "messageProtocolOdetteFTP", Arrays
            .asList(BusinessProtocolUsage.TRADING)),

    OFTP_2_0(BusinessProtocolType.OFTP_2_0, "OFTP V2",
        "messageProtocolOdetteFTP", Arrays
            .asList(BusinessProtocolUsage.TRADING)),

    /**
     * PeSIT, RAW and Web services are the only types that allow all three real usages. NONE
     * appears in no usage list, so asking for it yields an empty collection.
     */
    PESIT(BusinessProtocolType.PESIT, "PeSIT",
        "synchronyTransfer", Arrays
            .asList(BusinessProtocolUsage.TRADING,
                BusinessProtocolUsage.APPLICATION_DELIVERY,
                BusinessProtocolUsage.APPLICATION_PICKUP)),

    PGP(BusinessProtocolType.PGP, "PGP", "messageProtocolPGP",
        Arrays.asList(BusinessProtocolUsage.TRADING)),

    RAW(BusinessProtocolType.RAW, "No packaging",
        "notLicensed", Arrays
            .asList(BusinessProtocolUsage.TRADING,
                BusinessProtocolUsage.APPLICATION_DELIVERY,
                BusinessProtocolUsage.APPLICATION_PICKUP)),

    ROSETTANET_1_1(BusinessProtocolType.ROSETTANET_1_1, "RosettaNet 1.1",
        "messageProtocolRosettaNet", Arrays
            .asList(BusinessProtocolUsage.TRADING)),

    ROSETTANET_2_0(BusinessProtocolType.ROSETTANET_2_0, "RosettaNet 2.0",
        "messageProtocolRosettaNet", Arrays
            .asList(BusinessProtocolUsage.TRADING)),

    SWIFT(BusinessProtocolType.SWIFT, "SWIFT",
        "messageProtocolSWIFTNet", Arrays
            .asList(BusinessProtocolUsage.TRADING)),

    WEBSERVICES(BusinessProtocolType.WEBSERVICES, "Web services",
        "messageProtocolWebServices", Arrays
            .asList(BusinessProtocolUsage.TRADING,
                BusinessProtocolUsage.APPLICATION_DELIVERY,
                BusinessProtocolUsage.APPLICATION_PICKUP)),

    X420(BusinessProtocolType.X420, "X.420", "messageProtocolX420",
        Arrays.asList(BusinessProtocolUsage.TRADING)),

    X435(BusinessProtocolType.X435, "X.435", "messageProtocolX435",
        Arrays.asList(BusinessProtocolUsage.TRADING));

    private final String protocolType;

    private final String displayString;

    private final String licenseKey;

    private final Collection<BusinessProtocolUsage> usages;

    /**
     * Keyed by the public protocol string, which is matched case-sensitively: "cxml" does not find
     * "cXML". The keys must stay distinct, since a repeated key would replace the earlier entry.
     */
    private static final Map<String, InternalBusinessProtocolType> lookup = new HashMap<String, InternalBusinessProtocolType>();
    static {
      for (InternalBusinessProtocolType type : EnumSet
          .allOf(InternalBusinessProtocolType.class)) {
        lookup.put(type.protocolType, type);
      }
    }

    /**
     * Constructs an InternalBusinessProtocolType created with the internal
     * type string, the string to display, the specified license key and the
     * allowed usages.
     *
     * @param protocolType
     *          internal type
     * @param displayString
     *          string to display
     * @param licenseKey
     *          license key for this type
     * @param usages
     *          usages allowed for this type
     */
    InternalBusinessProtocolType(String protocolType, String displayString,
        String licenseKey, Collection<BusinessProtocolUsage> usages) {
      this.protocolType = protocolType;
      this.displayString = displayString;
      this.licenseKey = licenseKey;
      this.usages = usages;
    }

    /**
     * Returns true if the protocol is licensed, otherwise false.
     *
     * @return true if the protocol is licensed, otherwise false
     */
    static boolean isLicensed(String protocolType) {
      // The type must be one of the public constants. An unknown or null string finds no entry,
      // and reading its license key then throws NullPointerException.
      return (LicenseManager.getInstance().isProtocolLicensed(
          lookup.get(protocolType).licenseKey));
    }

    /**
     * Returns the type of the protocol formatted for screen display.
     *
     * @param protocolType
     *          type to get formatted type for display
     * @return type formatted for display or empty string if protocolType does
     *         not correspond a valid BP type
     */
    static String getTypeForDisplay(String protocolType) {
      InternalBusinessProtocolType type = lookup.get(protocolType);
      // Unlike isLicensed, an unknown or null type is tolerated here and gives the empty string.
      return (type == null ? "" : type.displayString);
    }

    /**
     * Returns the licensed types that allow the given usage.
     *
     * @param usage
     *          protocol usage type
     * @return collection containing the licensed types that allow the usage
     */
    static Collection<String> getAvailableTypesByUsage(
        BusinessProtocolUsage usage) {
      // Licensing is filtered first, then usage. Results keep enum declaration order, and the
      // license manager is asked once per declared type on every call.
      Collection<String> licensedTypes = getLicensedTypes();
      Collection<String> results = new ArrayList<String>();
      for (String type : licensedTypes) {
        if (isUsageAllowed(type, usage)) {
          results.add(type);
        }
      }
      return results;
    }

    private static boolean isUsageAllowed(String protocolType,
        BusinessProtocolUsage usage) {
      InternalBusinessProtocolType type = lookup.get(protocolType);
      return (type != null && type.usages.contains(usage));
    }

    static Collection<String> getLicensedTypes() {
      Collection<String> results = new ArrayList<String>();
      // values() follows declaration order, so the returned list does too.
      for (InternalBusinessProtocolType type : values()) {
        if (isLicensed(type.protocolType)) {
          results.add(type.protocolType);
        }
      }
      return results;
    }
  }

  /**
   * Returns true if the given protocol is licensed, otherwise false
   *
   * @param protocolType
   *          check if this protocol is licensed
   * @return true if the given protocol is licensed, otherwise false
   */
  public static boolean isLicensed(String protocolType) {
    // Throws NullPointerException for a string that is not one of the constants above.
    return InternalBusinessProtocolType.isLicensed(protocolType);
  }

  /**
   * Returns the currently licensed protocol types.
   *
   * @return collection containing the currently licensed protocolTypes
   */
  public static Collection<String> getLicensedTypes() {
    return InternalBusinessProtocolType.getLicensedTypes();
  }

  /**
   * Returns the type of the protocol formatted for screen display.
   *
   * @param protocolType
   *          type to get formatted type for display
   * @return type formatted for display or empty string if protocolType does not
   *         correspond to a valid BP type
   */
  public static String getTypeForDisplay(String protocolType) {
    return InternalBusinessProtocolType.getTypeForDisplay(protocolType);
  }

  /**
   * Returns a collection of String of the licensed protocols that allow
   * the given usage
   *
   * @param usage
   *          business protocol usage
   * @return a collection of String of the licensed protocols that allow the
   *         given usage
   */
  public static Collection<String> getAvailableTypesByUsage(
      BusinessProtocolUsage usage) {
    return InternalBusinessProtocolType.getAvailableTypesByUsage(usage);
  }
}
