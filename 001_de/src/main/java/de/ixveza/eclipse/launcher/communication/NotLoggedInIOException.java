/*
 * Checked IOException subtype that callers can catch apart from other I/O failures; its four
 * constructors pass message and cause straight to IOException.
 */
package de.ixveza.eclipse.launcher.communication;

import java.io.IOException;

public class NotLoggedInIOException extends IOException {

  public NotLoggedInIOException() {
  }

  public NotLoggedInIOException(String message, Throwable cause) {
    super(message, cause);
  }

  public NotLoggedInIOException(String message) {
    super(message);
  }

  public NotLoggedInIOException(Throwable cause) {
    super(cause);
  }
  
}
