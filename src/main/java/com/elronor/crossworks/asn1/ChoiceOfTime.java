/*
 * Converts between a point in time, kept as a GMT Calendar, and the ASN.1 Time choice. decode
 * accepts only an ASN1Time. It parses the time's text with a strict SimpleDateFormat whose pattern
 * is built to fit the digits present, then adds any fractional seconds. toASN1Object formats the
 * stored time back as UTCTime or GeneralizedTime depending on the year, always with seconds and a
 * trailing Z, so milliseconds are dropped on encoding.
 */
package com.elronor.crossworks.asn1;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * <code>Time ::= CHOICE { utcTime UTCTime, generalTime GeneralizedTime }</code>. Dates from 1950
 * through 2049 are encoded as UTCTime, others as GeneralizedTime (RFC 5280).
 */
public class ChoiceOfTime implements ASN1Type {

  private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

  private Calendar _date;

  public ChoiceOfTime() {
    this(new Date());
  }

  public ChoiceOfTime(Date date) {
    _date = Calendar.getInstance(GMT);
    _date.setTime(date);
  }

  public ChoiceOfTime(Calendar date) {
    this(date.getTime());
  }

  public ChoiceOfTime(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * @return the time, in GMT.
   */
  public Calendar getDate() {
    return _date;
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!(obj instanceof ASN1Time)) {
      throw new CodingException("Time must be UTCTime or GeneralizedTime, got " + obj.getTypeName());
    }
    String value = ((String) obj.getValue()).trim();
    boolean utc = obj.isA(ASN.UTCTime);
    try {
      _date = Calendar.getInstance(GMT);
      _date.setTime(parse(value, utc));
    } catch (ParseException e) {
      throw new CodingException("Invalid " + obj.getTypeName() + " '" + value + "'", e);
    }
  }

  private static Date parse(String value, boolean utc) throws ParseException {
    int yearDigits = utc ? 2 : 4;
    // Split off the zone: Z, +hhmm, -hhmm, or none (local time, read as GMT).
    String zone = "+0000";
    String time = value;
    if (time.endsWith("Z")) {
      time = time.substring(0, time.length() - 1);
    } else if (time.length() > 5 && (time.charAt(time.length() - 5) == '+' || time.charAt(time.length() - 5) == '-')) {
      zone = time.substring(time.length() - 5);
      time = time.substring(0, time.length() - 5);
    }
    String fraction = "";
    int dot = time.indexOf('.') >= 0 ? time.indexOf('.') : time.indexOf(',');
    if (dot >= 0) {
      fraction = time.substring(dot + 1);
      time = time.substring(0, dot);
    }
    String pattern = (utc ? "yy" : "yyyy") + "MMddHH";
    // rest counts the digits after year, month, day and hour. For a 12-digit UTCTime, rest is 12 -
    // 2 - 6 = 4, so both mm and ss are added; with 10 digits, rest is 2 and only minutes are
    // added.
    int rest = time.length() - yearDigits - 6;
    if (rest >= 2) pattern += "mm";
    if (rest >= 4) pattern += "ss";
    SimpleDateFormat format = new SimpleDateFormat(pattern + "Z");
    format.setLenient(false);
    if (utc) {
      // UTCTime years 50..99 are 1950..1999, 00..49 are 2000..2049.
      Calendar start = Calendar.getInstance(GMT);
      start.clear();
      start.set(1950, Calendar.JANUARY, 1);
      format.set2DigitYearStart(start.getTime());
    }
    Date date = format.parse(time + zone);
    if (fraction.length() > 0) {
      // A fraction of 5 gives 0.5 * 1000 = 500 ms. Digits finer than a millisecond are rounded.
      long millis = Math.round(Double.parseDouble("0." + fraction) * 1000);
      date = new Date(date.getTime() + millis);
    }
    return date;
  }

  public ASN1Object toASN1Object() {
    int year = _date.get(Calendar.YEAR);
    // Years 1950 through 2049 use UTCTime, whose two-digit year the parser maps back into this
    // same window.
    boolean utc = year >= 1950 && year < 2050;
    SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
    format.setTimeZone(GMT);
    String value = format.format(_date.getTime());
    return utc ? (ASN1Object) new UTCTime(value) : new GeneralizedTime(value);
  }

  public String toString() {
    return _date.getTime().toString();
  }

  public boolean equals(Object obj) {
    return obj instanceof ChoiceOfTime && _date.getTimeInMillis() == ((ChoiceOfTime) obj)._date.getTimeInMillis();
  }

  public int hashCode() {
    // Uses the low 32 bits of the millisecond time, which agrees with equals comparing
    // milliseconds.
    return (int) _date.getTimeInMillis();
  }
}
