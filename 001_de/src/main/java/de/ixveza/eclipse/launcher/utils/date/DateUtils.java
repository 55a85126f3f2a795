/*
 * Formats Date and LocalDate values as US-English day-month-year strings, with abbreviated
 * (medium) or full (long) month names. The one-argument overloads delegate with MEDIUM; any width
 * other than LONG, null included, falls back to the medium pattern.
 */
package de.ixveza.eclipse.launcher.utils.date;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
  
  private static final String MEDIUM_DATE_PATTERN = "d MMM yyyy";
  private static final String LONG_DATE_PATTERN = "d MMMM yyyy";
  
  
  private DateUtils() {
    throw new IllegalStateException("Utility class can not be instantiated.");
  }
  
  public static String format(Date date) {
    return format(date, DateWidth.MEDIUM);
  }
  
  public static String format(Date date, DateWidth width) {
    if (width == DateWidth.LONG) {
      // A new SimpleDateFormat is built on each call because instances are not thread-safe, so
      // sharing one static formatter would be unsafe.
      return new SimpleDateFormat(LONG_DATE_PATTERN, Locale.US).format(date);
    } else {
      return new SimpleDateFormat(MEDIUM_DATE_PATTERN, Locale.US).format(date);
    }
  }

  public static String format(LocalDate localDate) {
    return format(localDate, DateWidth.MEDIUM);
  }

  public static String format(LocalDate localDate, DateWidth width) {
    String format = MEDIUM_DATE_PATTERN;
    if (width == DateWidth.LONG) {
      format = LONG_DATE_PATTERN;
    }

    // Locale.US keeps month names in English whatever the default locale is.
    DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(format, Locale.US);
    return localDate.format(dateTimeFormatter);
  }
}
