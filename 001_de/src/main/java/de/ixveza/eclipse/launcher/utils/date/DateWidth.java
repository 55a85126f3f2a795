/*
 * Chooses full or abbreviated month names for DateUtils output.
 */
package de.ixveza.eclipse.launcher.utils.date;

public enum DateWidth {
  LONG,
  MEDIUM;
}
