/*
 * Asks the server to reactivate the account and, when the reply says it is no longer disabled,
 * stores the returned e-mail and token as a logged-in session.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;

public class AccountReactivationRequest extends ChckoutRequestTemplateRequest {

    public AccountReactivationRequest(HttpRequestContext requestContext) {
        super(requestContext, "account/reactivate");
    }


    @Override
    protected String handleEntity(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }

        JsonObject jsonObject = new JsonParser().parse(sb.toString()).getAsJsonObject();

        // A still-disabled reply changes nothing; otherwise the delete and disabled dates are also
        // cleared on the session account. The result is null either way.
        if (!jsonObject.get("disabled").getAsBoolean()) {
            getApplication().storeSessionEmail(jsonObject.get("email").getAsString());
            getApplication().storeSessionToken(jsonObject.get("token").getAsString());
            getApplication().storeSessionLoggedIn(true);
            getApplication().getModel().getSession().getAccount().setDeleteDate(null);
            getApplication().getModel().getSession().getAccount().setDisabledDate(null);
        }
        return null;
    }

}
