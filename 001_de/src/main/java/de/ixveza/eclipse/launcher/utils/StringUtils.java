/*
 * Static helpers for strings that tolerate null: path escaping, splitting camel case, converting
 * between null and empty, positional "{n}" formatting and joining with a separator.
 */
package de.ixveza.eclipse.launcher.utils;

import de.ixveza.eclipse.launcher.LogManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	
	  public static String escapePath(String path) {
		    try {	        
		    	// Doubles each backslash, so C:\dir becomes C:\\dir. A null path gives the text
		    	// "null".
		    	return (path == null) ? "null" : path.replace("\\", "\\\\");
		    } catch (RuntimeException e) {
		      LogManager.get().getLogger(StringUtils.class.getName()).warning(e + " for escape path " + path);
		      return "undefined";
		    }
	  }
	  
	  public static String camelCaseToSpaces (String text) {
	    // Each run of capitals gets one leading space, and trim removes the one at the start.
	    // "MaxHeapSize" gives "Max Heap Size", while "JVMArgs" stays "JVMArgs" because JVMA is one
	    // run.
	    return (text != null) ? text.replaceAll("([A-Z]+)"," $1").trim() : null;
	  }
	  
	  public static String emptyToNull(String s) {
		  return s != null && !"".equals(s) ? s : null;
	  }
	  
	  public static String nullToEmpty(String s) {
		  // Returns s unchanged unless it is null, in which case it returns "".
		  return s!= null && !"".equals(s) ? s : "";
	  }
	  
	  public static boolean isNullOrEmpty(String s) {
		  return s == null || "".equals(s);
	  }
	  
	  public static boolean equals(String first, String second) {
		  return first == null ? second == null : first.equals(second);
	  }
	  
	  private static final Pattern FORMAT_TOKEN = Pattern.compile("\\{(\\d+)\\}");
	  
	  /**
	   * Replaces each "{n}" with String.valueOf(args[n]) and nothing else: no quoting rules, no
	   * number formatting, no encoding. A token without an argument stays as it is, e.g.
	   * format("a/{0}/{2}", "x") gives "a/x/{2}".
	   */
	  public static String format(String pattern, Object... args) {
		  Matcher matcher = FORMAT_TOKEN.matcher(pattern);
		  StringBuffer result = new StringBuffer();
		  while (matcher.find()) {
			  // A digit run too large for an int, such as {99999999999}, makes parseInt throw
			  // NumberFormatException.
			  int index = Integer.parseInt(matcher.group(1));
			  String replacement = args != null && index < args.length ? String.valueOf(args[index]) : matcher.group();
			  // quoteReplacement keeps any $ or backslash in the argument text literal instead of
			  // treating it as a group reference.
			  matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		  }
		  matcher.appendTail(result);
		  return result.toString();
	  }
	  
	  public static String join(String sep, Object... items) {
		  if(items == null) {
			  return null;
		  }
		  if(items.length == 0) {
			  return "";
		  }
		  // Null items come out as "null", so join(", ", "a", null) gives "a, null".
		  return join(sep, Arrays.asList(items));
	  }
	  
	  public static String join(String sep, Collection<?> items) {
		  if(items == null) {
			  return null;
		  }
		  if(items.isEmpty()) {
			  return "";
		  }
		  final StringBuilder bldr = new StringBuilder();
		  boolean first = true;
		  for(Object item : items) {
			  if(first) {
				  first = false;
			  } else {
				  // The separator goes only between items, so a single item yields no separator.
				  bldr.append(sep);
			  }
			  bldr.append(item);
		  }
		  return bldr.toString();
	  }
	  
}
