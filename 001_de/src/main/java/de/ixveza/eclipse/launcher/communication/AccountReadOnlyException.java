/*
 * Unchecked exception whose only constructor sets the fixed message "Account is in read only
 * mode".
 */
package de.ixveza.eclipse.launcher.communication;

public class AccountReadOnlyException extends RuntimeException {
  private static final long serialVersionUID = 951655864743043744L;
  public AccountReadOnlyException() {
    super("Account is in read only mode");
  }
  
}
