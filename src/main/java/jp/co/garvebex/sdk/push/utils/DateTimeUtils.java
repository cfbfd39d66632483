/*
 * Converts between Date and String with SimpleDateFormat in the Japanese locale. On bad input,
 * both methods fall back to the current time instead of failing.
 */
package jp.co.garvebex.sdk.push.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateTimeUtils {

  private DateTimeUtils() {
  }

  public static final String DATETIME_FORMAT_FULL = "yyyy-MM-dd HH:mm:ss";
  public static final String DATE_FORMAT = "yyyy/MM/dd";

  /**
   * If formatting throws, for example for a null date, the current time is formatted in the same
   * pattern.
   */
  public static String dateToString(final Date date, final String dateFormat) {
    final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.JAPAN);
    try {
      return sdf.format(date);
    } catch (Exception e) {
      return sdf.format(new Date());
    }
  }

  /**
   * An unparsable string is logged and the current time is returned. For "2020/01/31" with
   * DATE_FORMAT, the result is midnight on that day.
   */
  public static Date formatDate(final String date, final String dateFormat) {
    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.JAPAN);
    final Calendar calendar = Calendar.getInstance();
    Date formattedDate = calendar.getTime();
    try {
      formattedDate = sdf.parse(date);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return formattedDate;
  }
}
