package com.elronor.crossworks.util;

import com.elronor.crossworks.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Helpers for byte arrays, files, streams, certificate arrays and the installed providers.
 */
public final class Util {

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private Util() {
  }

  /**
   * @return the bytes as hexadecimal pairs separated by colons.
   */
  public static String toString(byte[] bytes) {
    return bytes == null ? "null" : toString(bytes, 0, bytes.length);
  }

  /**
   * @return up to len bytes from off as hexadecimal pairs separated by colons; the range is
   * clipped to the array.
   */
  public static String toString(byte[] bytes, int off, int len) {
    if (bytes == null) return "null";
    int start = Math.max(0, off);
    int end = Math.min(bytes.length, start + Math.max(0, len));
    StringBuilder buf = new StringBuilder();
    for (int i = start; i < end; i++) {
      if (i > start) buf.append(':');
      buf.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
    }
    return buf.toString();
  }

  /**
   * @return the byte as a hexadecimal pair.
   */
  public static String toString(byte b) {
    return toString(new byte[] { b });
  }

  public static byte[] concatenate(byte[] first, byte[] second) {
    byte[] result = new byte[first.length + second.length];
    System.arraycopy(first, 0, result, 0, first.length);
    System.arraycopy(second, 0, result, first.length, second.length);
    return result;
  }

  /**
   * Reads the stream to its end; the stream is not closed.
   */
  public static byte[] readStream(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) > 0) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  public static byte[] readFile(String fileName) throws IOException {
    FileInputStream in = new FileInputStream(fileName);
    try {
      return readStream(in);
    } finally {
      in.close();
    }
  }

  public static void saveToFile(byte[] data, String fileName) throws IOException {
    FileOutputStream out = new FileOutputStream(fileName);
    try {
      out.write(data);
    } finally {
      out.close();
    }
  }

  /**
   * @return the certificates as this package's X509Certificates, or null for null.
   */
  public static X509Certificate[] convertToCrossworksX509Certificates(Certificate[] certificates)
    throws CertificateException {
    if (certificates == null) return null;
    X509Certificate[] result = new X509Certificate[certificates.length];
    try {
      for (int i = 0; i < certificates.length; i++) {
        result[i] = X509Certificate.from(certificates[i]);
      }
    } catch (IllegalArgumentException e) {
      throw new CertificateException(e.getMessage(), e);
    }
    return result;
  }

  /**
   * @return the certificates as certificates of the JDK's own X.509 factory, or null for null.
   */
  public static java.security.cert.X509Certificate[] convertFromCrossworksX509Certificates(
    Certificate[] certificates) throws CertificateException {
    if (certificates == null) return null;
    // The JDK's own factory, so the result does not come back as this package's class.
    CertificateFactory factory = Security.getProvider("SUN") != null
      ? CertificateFactory.getInstance("X.509", Security.getProvider("SUN"))
      : CertificateFactory.getInstance("X.509");
    java.security.cert.X509Certificate[] result =
      new java.security.cert.X509Certificate[certificates.length];
    for (int i = 0; i < certificates.length; i++) {
      result[i] = (java.security.cert.X509Certificate) factory.generateCertificate(
        new java.io.ByteArrayInputStream(certificates[i].getEncoded()));
    }
    return result;
  }

  public static void printSecurityProviders(PrintWriter out) {
    Provider[] providers = Security.getProviders();
    for (int i = 0; i < providers.length; i++) {
      out.println((i + 1) + ". " + providers[i].getName() + " " + providers[i].getVersionStr()
        + ": " + providers[i].getInfo());
    }
    out.flush();
  }

  public static String getSecurityProviders() {
    StringWriter sw = new StringWriter();
    printSecurityProviders(new PrintWriter(sw));
    return sw.toString();
  }

  /**
   * @param verbose also list the system properties
   */
  public static String getJvmInfo(boolean verbose) {
    StringBuilder buf = new StringBuilder();
    buf.append("java.version=").append(System.getProperty("java.version")).append("\r\n");
    buf.append("java.vendor=").append(System.getProperty("java.vendor")).append("\r\n");
    buf.append("java.vm.name=").append(System.getProperty("java.vm.name")).append("\r\n");
    buf.append("os.name=").append(System.getProperty("os.name")).append(' ')
      .append(System.getProperty("os.version")).append(' ').append(System.getProperty("os.arch")).append("\r\n");
    Runtime rt = Runtime.getRuntime();
    buf.append("memory: max=").append(rt.maxMemory()).append(" total=").append(rt.totalMemory())
      .append(" free=").append(rt.freeMemory()).append("\r\n");
    if (verbose) {
      for (String name : new java.util.TreeSet<String>(System.getProperties().stringPropertyNames())) {
        buf.append(name).append('=').append(System.getProperty(name)).append("\r\n");
      }
    }
    return buf.toString();
  }
}
