/*
 * Pairs a severity with an optional message and its parameters; isOk is true only for OK severity.
 */
package de.ixveza.eclipse.launcher.utils;

public class Status {

    public static enum Severity {
        OK, WARNING, ERROR
    }

    /**
     * Shared instance with a null message and an empty parameter array, since the null in the
     * one-argument constructor binds to message.
     */
    public static final Status OK_STATUS = new Status(Severity.OK);

    private final Severity severity;
    private final String message;
    private String[] messageParameters;

    public Status(Severity severity) {
        this(severity, null);
    }

    public Status(Severity severity, String message, String... messageParameters) {
        this.severity = severity;
        this.message = message;
        this.messageParameters = messageParameters;
    }

    public boolean isOk() {
        return severity == Severity.OK;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getMessage() {
        return message;
    }

    public String[] getMessageParameters() {
        return messageParameters;
    }
}
