package de.ixveza.eclipse.launcher.utils;

import de.ixveza.eclipse.launcher.LogManager;

import java.util.Arrays;
import java.util.Collection;

public class StringUtils {
	
	  public static String escapePath(String path) {
		    try {	        
		    	// Doubles each backslash, e.g. C:\a becomes C:\\a; null yields the text "null".
		    	return (path == null) ? "null" : path.replace("\\", "\\\\");
		    } catch (RuntimeException e) {
		      LogManager.get().getLogger(StringUtils.class.getName()).warning(e + " for escape path " + path);
		      return "undefined";
		    }
	  }
	  
	  public static String camelCaseToSpaces (String text) {
	    // Inserts a space before each uppercase run, e.g. "ProxyHost" becomes "Proxy Host" after
	    // trim.
	    return (text != null) ? text.replaceAll("([A-Z]+)"," $1").trim() : null;
	  }
	  
	  public static String emptyToNull(String s) {
		  return s != null && !"".equals(s) ? s : null;
	  }
	  
	  public static String nullToEmpty(String s) {
		  return s!= null && !"".equals(s) ? s : "";
	  }
	  
	  public static boolean isNullOrEmpty(String s) {
		  return s == null || "".equals(s);
	  }
	  
	  public static boolean equals(String first, String second) {
		  return first == null ? second == null : first.equals(second);
	  }
	  
	  public static String join(String sep, Object... items) {
		  if(items == null) {
			  return null;
		  }
		  if(items.length == 0) {
			  return "";
		  }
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
				  bldr.append(sep);
			  }
			  // Null items are appended as "null", e.g. join(", ", "a", null) gives "a, null".
			  bldr.append(item);
		  }
		  return bldr.toString();
	  }
	  
}
