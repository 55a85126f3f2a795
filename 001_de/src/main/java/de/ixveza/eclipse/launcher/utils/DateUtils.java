/*
 * Shared formatter for US English dates: full month name, unpadded day, comma, four-digit year.
 */
package de.ixveza.eclipse.launcher.utils;

import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class DateUtils
{
    public static DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("MMMM d, uuuu", Locale.US); 
}
