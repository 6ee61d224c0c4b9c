package com.elronor.packager.mime;

import com.elronor.packager.mime.util.MimeUtility;

import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * CycloneInternetAddress is an extension of the
 * Address Class.
 *
 * This class models an Internet address, i.e., an RFC822
 * address.  Typical address formats include:
 * "username@host-name", and
 * "Personal Name &lt;username@host-name&gt;".
 *
 * @see javax.mail.Address
 *
 */
public class CycloneInternetAddress extends Address {
  /**
   * The String personal part of an InternetAddress
   */
  protected String personal;

  /**
   * The RFC822 address string.
   */
  protected String address;


  /**
   * Default constructor.
   */
  public CycloneInternetAddress() {
  }

  /**
   * Parses the address string and constructs
   * a CycloneInternetAddress.
   *
   * @param address the address contained in a String.
   *
   * @exception    AddressException when address format errors are found.
   */
  public CycloneInternetAddress(final String address) throws AddressException {
    // A null string leaves both address and personal null. An empty or blank string throws
    // AddressException.
    parse(address);
  }

  /**
   * Sets the address and personal values
   * with the given values.
   *
   * @param address the desired address.
   * @param personal the desired personal field.
   */
  public CycloneInternetAddress(String address, String personal) {
    // No parsing or checking is done; the values are stored as given.
    setAddress(address);
    setPersonal(personal);
  }

  /**
   * The addresses are equal if their address values match,
   * ignoring case.
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"EQ_CHECK_FOR_OPERAND_NOT_COMPATIBLE_WITH_THIS","ES_COMPARING_STRINGS_WITH_EQ"},
      justification="Did equality this way on purpose")
  public boolean equals(Object a) {
    if (a == null) {
      return false;
    }

    String s;

    // Only the address takes part in the comparison; personal is ignored.
    if (a instanceof InternetAddress) {
      s = ((InternetAddress) a).getAddress();
    } else if (a instanceof CycloneInternetAddress) {
      s = ((CycloneInternetAddress) a).getAddress();
    } else {
      return false;
    }

    // The reference check covers both addresses being null. Otherwise a null address on this side
    // is never equal.
    if (s == address) {
      return true;
    } else if ((address == null) || (!address.equalsIgnoreCase(s))) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Gets the address associated with this object.
   *
   * @return the address string.
   */
  public String getAddress() {
    return address;
  }

  /**
   * Gets the personal value (i.e., Personal Name) of this
   * address.
   *
   * @return the personal value of this address.
   */
  public String getPersonal() {
    return personal;
  }

  /**
   * Gets the normalized type associated with this address.
   * This type is used to identify addresses of corresponding
   * kind (e.g., RFC822 addresses).
   *
   * @return the name of the address type.
   */
  public String getType() {
    return "rfc822";
  }


  /**
   * Returns a hashcode for this CycloneInternetAddress.
   *
   * @return  a hash code value for this CycloneInternetAddress.
   */
  public int hashCode() {
    if (address == null) {
      return 0;
    } else {
      // The address is lowercased so that addresses equal under equalsIgnoreCase produce the same
      // hash.
      return address.toLowerCase().hashCode();
    }
  }

  /**
   * Parses the given address String.
   */
  protected void parse(String a) throws AddressException {
    if (a == null) {
      return;
    }

    a = a.trim();

    int start = a.indexOf('<');
    if (start >= 0) {
      // The first '>' is used. For example, "Name <user@host>" gives the address "user@host" and
      // the personal value "Name".
      int end = a.indexOf('>');
      // Rejects a missing '>' and a '>' before '<', as in ">x<".
      if (end < 0 || end <= start) {
        throw new AddressException("Invalid placement of angle brackets in \"" + a + "\"");
      }

      String addressString = a.substring(start + 1, end).trim();
      addressString = MimeUtility.unquoteHeaderValue(addressString);
      setAddress(addressString);

      String personalString = a.substring(0, start).trim();
      // For "<user@host>", personal becomes "", not null, so toString then starts with a space.
      setPersonal(personalString);
    }

    // quoted address
    else if (a.indexOf('"') == 0) {
      // A value starting with a quote is taken whole as the address, and personal stays null.
      setAddress(MimeUtility.unquoteHeaderValue(a));
    }

    // the only hope if they went and broke the email is to assume
    // the first token is the email address to handle any case were they have
    // unquoted spaces in their name
    else {
      // Splits on whitespace and keeps only the first token. For example, "user@host Some Name"
      // gives the address "user@host", and the rest is dropped.
      StringTokenizer st = new StringTokenizer(a);

      int count = st.countTokens();
      if (count > 0) {
        a = st.nextToken();
        setAddress(MimeUtility.unquoteHeaderValue(a));
      } else {
        // Reached only when the trimmed string is empty.
        throw new AddressException("Illegal address: \"" + a + "\"");
      }
    }
  }

  /**
   * Sets this address's address value (i.e., "user@host")
   * as the given value.
   *
   * @param address The address string that establishes the
   *                internet address's user@host value.
   */
  public void setAddress(final String address) {
    this.address = address;
  }

  /**
   * Sets the personal value of this internet address
   * as the string given.
   *
   * @param personal the personal String
   */
  public void setPersonal(final String personal) {
    this.personal = personal;
  }

  /**
   * Gets a String representation of this InternetAddress suitable for use in mail
   * headers. If the personal value is set, format of return value is:
   * Personal Name &lt;username@host-name&gt;, else just the address value
   * (i.e., "username@host-name") returned.
   *
   * @return     Formatted String representation of this internet address.
   */
  public String toString() {
    if (personal != null) {
      // Only the address is quoted; personal is written exactly as stored.
      return personal + " <" + MimeUtility.quoteHeaderValue(address) + ">";
    } else {
      return MimeUtility.quoteHeaderValue(address);
    }
  }

  /**
   * Gets a CycloneInternetAddress object representing the string.
   *
   * @param address the String
   *
   * @return the CycloneInternetAddress object or null if the string
   * is null.
   */
  public static CycloneInternetAddress getInstance(String address) {
    if (address == null) {
      return null;
    }

    // Unlike the String constructor, the text is not parsed; the whole string becomes the address.
    return new CycloneInternetAddress(address, null);
  }

  /**
   * Gets the address from a full email value (i.e. "user@host", "user",
   * "Users Real Name &lt;user@host&gt;"). If <code>fullValue</code> is a string, but
   * it holds no address at all (i.e. ""), then an AddressException is thrown.
   *
   * @param fullValue The value of a header to convert to an email address. Because
   * of problems with broken email servers, illegal addresses may be encountered. See
   * CycloneInternetAddress.parse for details on how this is handled.
   * @return the parsed address
   * @exception AddressException
   */
  public static String parseAddress(String fullValue) throws AddressException {
    // null returns null. "" reaches parse and throws AddressException.
    if (fullValue == null) {
      return null;
    }

    CycloneInternetAddress ma = new CycloneInternetAddress(fullValue);

    return ma.getAddress();
  }
}
