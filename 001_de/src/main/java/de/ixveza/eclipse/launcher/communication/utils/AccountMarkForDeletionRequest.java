package de.ixveza.eclipse.launcher.communication.utils;

/**
 * Asks the server to disable the session's account and delete it after the grace period. Posts
 * {"token":...}; the answer is not read (the disabled details are fetched afterwards).
 */
public class AccountMarkForDeletionRequest extends ChckoutRequestTemplateRequest {

    public AccountMarkForDeletionRequest(HttpRequestContext requestContext) {
        super(requestContext, "account/markForDeletion");
    }

}
