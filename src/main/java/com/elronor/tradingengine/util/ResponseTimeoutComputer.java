package com.elronor.tradingengine.util;

import com.elronor.common.system.SystemProperties;
import com.elronor.tradingengine.transport.http.HttpConstants;
import com.elronor.util.ByteFormat;
import com.elronor.util.MillisFormat;
import com.fortify.annotations.FortifyNotPrivate;

import org.apache.log4j.Logger;

/**
 * Useful for an http server to dynamically compute the HTTP response timeout for a message based on
 * its total size in bytes. This is for the case where the http server will queue the http request
 * and deliver the response later.
 *
 * <p>The timeout calculation is based on a number of ms per MB and a minimum response timeout.
 *
 */
public class ResponseTimeoutComputer implements HttpConstants {

  private static final Logger logger = Logger.getLogger(ResponseTimeoutComputer.class);

  /**
   * This is always at least 1 after construction, so every whole MB adds time.
   */
  @FortifyNotPrivate private int msPerMB;
  private int minResponseTimeoutMs;

  /**
   * Default constructor. Uses SystemProperties to determine timeout based on message length; if
   * not found in SystemProperties, uses a default of 40000ms (40sec) per MB.
   *
   * <p>Also uses SystemProperties to determine minimum response timeout. If not found in
   * SystemProperties, uses a default of 1800000ms (30min).
   */
  public ResponseTimeoutComputer() {
    this(
        SystemProperties.getValueAsInteger("http.server.dynamicRspTimeoutMsPerMB", 40000),
        SystemProperties.getValueAsInteger("http.server.minDynamicRspTimeoutMs", 1800000));
  }

  /**
   * Creates a ResponseTimeoutComputer that makes use of a specific processing time per MB and
   * minimum response timeout.
   *
   * @param msPerMB number of processing ms per 1 MB of data; if this parameter is less than 1 it
   *     will be reset to the default of 40000
   * @param minResponseTimeoutMs the minimum response timeout in ms; if this parameter is less than
   *     1 it will be reset to the default of 300000
   */
  public ResponseTimeoutComputer(int msPerMB, int minResponseTimeoutMs) {
    // Values below 1 fall back to 40000 ms/MB and a 300000 ms minimum. These differ from the
    // no-argument defaults of 40000 and 1800000.
    if (msPerMB < 1) {
      // if msPerMB < 1, use default value
      this.msPerMB = 40000;
      if (logger.isDebugEnabled()) logger.debug("Since msPerMB < 1, using default value");
    } else this.msPerMB = msPerMB;

    if (minResponseTimeoutMs < 1) {
      // if minResponseTimeoutMs < 1, use default value
      this.minResponseTimeoutMs = 300000;
      if (logger.isDebugEnabled())
        logger.debug("Since minResponseTimeoutMs < 1, using default value");
    } else this.minResponseTimeoutMs = minResponseTimeoutMs;

    if (logger.isDebugEnabled()) logger.debug(this.toString());
  }

  /**
   * Compute a response timeout based on msgLength.
   *
   * @param msgLength the number of bytes in the HTTP request.
   * @return the computed response timeout, in ms
   */
  public int compute(long msgLength) {
    if (logger.isDebugEnabled())
      logger.debug("Computing response timeout; msgLength=" + new ByteFormat().format2(msgLength));

    // Negative lengths are refused, while 0 bytes returns the minimum.
    if (msgLength < 0) throw new IllegalArgumentException("ResponseTimeoutComputer: msgLength cannot be < 0");

    // 1048576 bytes is 1 MB; anything smaller gets the minimum timeout unchanged.
    if (msgLength < 1048576) { // if msgLength < 1 MB
      if (logger.isDebugEnabled())
        logger.debug(
            "Since msgLength < 1 MB, "
                + "returning minimum response timeout: "
                + new MillisFormat().format(minResponseTimeoutMs));
      return minResponseTimeoutMs;
    }

    // Integer division drops the partial MB, so 2.5 MB (2621440 bytes) counts as 2 MB.
    long megaByteLen = msgLength / 1048576;

    // compute based on # of MB's
    long longResponseTimeoutMs = megaByteLen * msPerMB;
    int responseTimeoutMs;

    // The product is kept in a long, because 100000 MB * 40000 = 4,000,000,000 ms would wrap as an
    // int. It is clamped to Integer.MAX_VALUE instead.
    if (longResponseTimeoutMs > Integer.MAX_VALUE) {
      responseTimeoutMs = Integer.MAX_VALUE;
      logger.warn(
          "Computed response timeout "
              + new MillisFormat().format(longResponseTimeoutMs)
              + " too large for socket API; using Integer.MAX_VALUE instead ("
              + new MillisFormat().format(responseTimeoutMs)
              + ")");
    } else responseTimeoutMs = (int) longResponseTimeoutMs; // cast from long to int

    if (logger.isDebugEnabled())
      logger.debug(
          "Computed response timeout for "
              + new ByteFormat().format2(msgLength)
              + " = "
              + new MillisFormat().format(responseTimeoutMs)
              + " (based on "
              + msPerMB
              + " ms/MB)");

    // now check minimum response timeout
    if (responseTimeoutMs < minResponseTimeoutMs) {
      // With the defaults, 10 MB gives 400000 ms, which is below 1800000, so 1800000 is returned.
      // 50 MB gives 2000000 ms, which is kept.
      responseTimeoutMs = minResponseTimeoutMs;
      if (logger.isDebugEnabled())
        logger.debug(
            "Using fixed minimum timeout of "
                + new MillisFormat().format(responseTimeoutMs)
                + " because computed value was below minimum");
    }

    return responseTimeoutMs;
  }

  @Override
  public String toString() {
    return "ResponseTimeoutComputer: using processing time per MB="
        + new MillisFormat().format(msPerMB)
        + ", minimum response timeout="
        + new MillisFormat().format(minResponseTimeoutMs);
  }
}
