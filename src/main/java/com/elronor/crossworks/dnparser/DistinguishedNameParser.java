/*
 * Turns a whole distinguished name string into an X500Name by recursive descent over a cursor.
 * parse reads all the text from the reader, then calls parseType and parseValue for each pair,
 * while skipSpaces, accept and expect move pos over separators. text and pos are shared fields
 * that each parse call resets, so one instance cannot run two parses at once.
 */
package com.elronor.crossworks.dnparser;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.x509.RDN;
import com.elronor.crossworks.x509.X500Name;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a distinguished name string (RFC 2253 / RFC 1779): RDNs separated by ',' or ';',
 * multi-valued RDNs joined by '+', attribute types given as a short name, a name, a
 * dotted-decimal OID or "OID." followed by one, and values unquoted with backslash escapes,
 * quoted, or '#' followed by the hex of a DER encoding. The string lists the most specific RDN
 * first, the X500Name holds it last.
 */
public class DistinguishedNameParser implements DistinguishedNameParserConstants {

  private final Reader reader;
  private String text;
  private int pos;

  public DistinguishedNameParser(Reader reader) {
    this.reader = reader;
  }

  public X500Name parse() throws ParseException {
    text = read();
    pos = 0;
    List<RDN> rdns = new ArrayList<RDN>();
    skipSpaces();
    while (pos < text.length()) {
      RDN rdn = new RDN();
      // Each pass reads one attribute=value pair, and a '+' after a value adds another pair to the
      // same RDN; for example, "CN=a+UID=b" yields one RDN with two pairs.
      do {
        skipSpaces();
        ObjectID type = parseType();
        skipSpaces();
        expect('=');
        skipSpaces();
        rdn.addAVA(type, parseValue());
        skipSpaces();
      } while (accept('+'));
      rdns.add(rdn);
      // After an RDN, only the end of the text, ',' or ';' may follow; anything else is an error.
      if (pos < text.length() && !accept(',') && !accept(';')) {
        throw new ParseException("Expected ',' at position " + pos + " of \"" + text + "\"");
      }
      skipSpaces();
    }
    if (rdns.isEmpty()) {
      throw new ParseException("Empty distinguished name");
    }
    X500Name name = new X500Name();
    // Adding in reverse stores the string's first RDN last, so "CN=x, O=y" is added as O=y and
    // then CN=x.
    for (int i = rdns.size() - 1; i >= 0; i--) {
      name.addRDN(rdns.get(i));
    }
    return name;
  }

  private String read() throws ParseException {
    StringBuilder buf = new StringBuilder();
    char[] chunk = new char[1024];
    try {
      int n;
      while ((n = reader.read(chunk)) > 0) buf.append(chunk, 0, n);
    } catch (IOException e) {
      throw new ParseException("Unable to read distinguished name: " + e.getMessage(), e);
    }
    return buf.toString();
  }

  private ObjectID parseType() throws ParseException {
    int start = pos;
    while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos))
        || text.charAt(pos) == '.' || text.charAt(pos) == '-' || text.charAt(pos) == '_')) {
      pos++;
    }
    String type = text.substring(start, pos);
    if (type.length() == 0) {
      throw new ParseException("Expected attribute type at position " + start + " of \"" + text + "\"");
    }
    if (type.regionMatches(true, 0, "OID.", 0, 4)) {
      type = type.substring(4);
    }
    // Only dotted numbers with at least one dot count as an OID. A lone number such as "3" goes to
    // the name lookup instead, which fails unless that is a registered name.
    if (type.matches("[0-9]+(\\.[0-9]+)+")) {
      return new ObjectID(type);
    }
    ObjectID oid = ObjectID.getNamed(type);
    if (oid == null) {
      throw new ParseException("Unknown attribute type \"" + type + "\" in \"" + text + "\"");
    }
    return oid;
  }

  private String parseValue() throws ParseException {
    if (accept('"')) {
      StringBuilder value = new StringBuilder();
      while (pos < text.length() && text.charAt(pos) != '"') {
        value.append(text.charAt(pos) == '\\' ? escaped() : text.charAt(pos++));
      }
      expect('"');
      return value.toString();
    }
    // Hex form reads the longest run of hex digits and needs an even, non-zero count; six digits,
    // for example, give three octets. The octets are DER-decoded, and the string form of the
    // decoded value is returned.
    if (accept('#')) {
      int start = pos;
      while (pos < text.length() && Character.digit(text.charAt(pos), 16) >= 0) pos++;
      String hex = text.substring(start, pos);
      if (hex.length() == 0 || hex.length() % 2 != 0) {
        throw new ParseException("Invalid hex value in \"" + text + "\"");
      }
      byte[] der = new byte[hex.length() / 2];
      for (int i = 0; i < der.length; i++) {
        der[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      }
      try {
        ASN1Object obj = DerCoder.decode(der);
        return String.valueOf(obj.getValue());
      } catch (Exception e) {
        throw new ParseException("Invalid encoded value in \"" + text + "\"", e);
      }
    }
    // The unquoted form runs to the next unescaped ',', ';' or '+'. lastNonSpace marks the end of
    // the last escaped or non-space character, so trailing plain spaces are cut but an escaped
    // space is kept: "ab  " gives "ab", while "ab\ " gives "ab ".
    StringBuilder value = new StringBuilder();
    int lastNonSpace = 0;
    while (pos < text.length() && ",;+".indexOf(text.charAt(pos)) < 0) {
      if (text.charAt(pos) == '\\') {
        value.append(escaped());
        lastNonSpace = value.length();
      } else {
        char c = text.charAt(pos++);
        value.append(c);
        if (c != ' ') lastNonSpace = value.length();
      }
    }
    value.setLength(lastNonSpace);
    return value.toString();
  }

  /**
   * Reads a backslash escape: a special character, or two hex digits of a UTF-8 octet sequence.
   */
  private String escaped() throws ParseException {
    pos++;
    if (pos >= text.length()) {
      throw new ParseException("Dangling '\\' in \"" + text + "\"");
    }
    if (pos + 1 < text.length() && Character.digit(text.charAt(pos), 16) >= 0
        && Character.digit(text.charAt(pos + 1), 16) >= 0) {
      java.io.ByteArrayOutputStream octets = new java.io.ByteArrayOutputStream();
      // Consecutive \XX escapes are gathered into one octet array so that a multi-octet UTF-8
      // character decodes whole; \C3\A9, for example, becomes a single character. The ++pos in the
      // condition skips each further backslash, and only when the loop goes on.
      do {
        octets.write(Integer.parseInt(text.substring(pos, pos + 2), 16));
        pos += 2;
      } while (pos + 2 < text.length() && text.charAt(pos) == '\\'
          && Character.digit(text.charAt(pos + 1), 16) >= 0
          && Character.digit(text.charAt(pos + 2), 16) >= 0 && ++pos > 0);
      return new String(octets.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }
    // Any other escaped character stands for itself, so \, gives a comma that does not end the
    // value.
    return String.valueOf(text.charAt(pos++));
  }

  private void skipSpaces() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
  }

  private boolean accept(char c) {
    if (pos < text.length() && text.charAt(pos) == c) {
      pos++;
      return true;
    }
    return false;
  }

  private void expect(char c) throws ParseException {
    if (!accept(c)) {
      throw new ParseException("Expected '" + c + "' at position " + pos + " of \"" + text + "\"");
    }
  }
}
